/*
 * Runs a local dry run of an offline message flow through OfflineBridgeStore and reports whether
 * each step left the expected rows behind. It writes one message through three versions: outbox,
 * send attempt and acked. Along the way it adds a retry outbox entry, a local ack record and a
 * receipt, all tied to one sync batch id. Each payload is serialized, hashed with SHA-256 and
 * stored with its hash. Readbacks and raw COUNT queries then check statuses and single-row
 * presence. Steps must keep this order, because later payloads copy earlier ones and the checks
 * read the last version written.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONObject

/**
 * Holds no state between runs; every call builds fresh ids unless the options supply them.
 */
object OfflineBridgeStage71MessageFlowProbe {
    /**
     * STAGE and STAGE_NAME go into both the receipt payload and the returned report.
     */
    private const val STAGE = 71
    private const val STAGE_NAME = "OFFLINE_STAGE71_MESSAGE_OFFLINE_FLOW"

    /**
     * Returns the report object rather than throwing on failed checks; a run passes only when "ok"
     * is true.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // A null, blank or malformed options string yields an empty object, so every id and the
        // body fall back to their defaults.
        val options = try {
            if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        } catch (_: Throwable) {
            JSONObject()
        }
        val now = nowIso()
        // Gives a value like "<millis>_<first 8 hex chars of a UUID>", so two runs in the same
        // millisecond still get distinct default ids.
        val runToken = System.currentTimeMillis().toString() + "_" + UUID.randomUUID().toString().take(8)
        val runKey = "stage71_$runToken"
        val threadId = options.optString("thread_id", "stage71_thread_$runKey")
        val senderId = options.optString("sender_id", "stage71_sender_local")
        val recipientId = options.optString("recipient_id", "stage71_recipient_local")
        val messageId = options.optString("message_id", "stage71_message_$runKey")
        // The default ack id is built from messageId, so a caller-supplied message_id also changes
        // the ack id unless ack_id is given too.
        val ackId = options.optString("ack_id", "stage71_ack_$messageId")
        val syncBatchId = options.optString("sync_batch_id", "stage71_batch_$runKey")

        val messagePayload = JSONObject()
            .put("id", messageId)
            .put("thread_id", threadId)
            .put("sender_id", senderId)
            .put("recipient_id", recipientId)
            .put("body", options.optString("body", "Stage71 offline message dry-run payload"))
            .put("message_kind", "TEXT")
            .put("client_guid", messageId)
            .put("status", "OUTBOX_PENDING_OFFLINE")
            .put("source", "APP_LOCAL_SQLITE_STAGE71")
            .put("flow", "MESSAGE_SEND_OFFLINE_SAVE_TO_OUTBOX")
            .put("created_at_device", now)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("message_send_server_performed", false)
        // The hash covers the exact string passed to putRecord, so any change to keys, values or
        // their order changes the hash.
        val messageHash = sha256(messagePayload.toString())
        store.putRecord("message", messageId, "message_outbox_offline_v1", messageHash, messagePayload.toString(), syncBatchId, now)
        store.putQueueStatus("message", messageId, messageHash, syncBatchId, "MESSAGE_OUTBOX_LOCAL_STORED", null, null, now)
        val messageOutboxReadback = store.readOfflineRecord("message", messageId)
        // False when readback returns null, when it has no "payload" object, or when its status
        // differs from the value written above.
        val messageSavedOfflineOk = messageOutboxReadback?.optJSONObject("payload")?.optString("status") == "OUTBOX_PENDING_OFFLINE"

        // The outbox key, like the receipt key below, depends only on messageId, so a repeated run
        // with the same message_id reuses the same key.
        val outboxKey = "stage71_message_outbox_$messageId"
        val retryPayload = JSONObject()
            .put("operation", "MESSAGE_SEND_DRY_RUN_RETRYABLE")
            .put("message_id", messageId)
            .put("thread_id", threadId)
            .put("sender_id", senderId)
            .put("recipient_id", recipientId)
            .put("sync_batch_id", syncBatchId)
            .put("payload_hash", messageHash)
            .put("network_available_simulated", true)
            .put("server_endpoint", "/messenger/send.php")
            .put("server_call_performed", false)
            .put("message_send_server_performed", false)
            .put("server_delete_allowed", false)
            .put("actual_delete", false)
        // Saved twice with the same key; the row count check below expects a single outbox row.
        store.saveRetryOutbox(outboxKey, "MESSAGE_SEND_DRY_RUN_RETRYABLE", retryPayload.toString(), "QUEUED_OFFLINE_WAITING_NETWORK_DRY_RUN", null, nowIso())
        store.saveRetryOutbox(outboxKey, "MESSAGE_SEND_DRY_RUN_RETRYABLE", retryPayload.toString(), "QUEUED_OFFLINE_WAITING_NETWORK_DRY_RUN", null, nowIso())

        // Copying through toString leaves messagePayload untouched, so messageHash still matches
        // the first stored version.
        val sendHashPayload = JSONObject(messagePayload.toString())
            .put("status", "SEND_ATTEMPT_RECORDED_DRY_RUN")
            .put("flow", "NETWORK_RESTORED_SEND_RETRY_DRY_RUN")
            .put("network_available_simulated", true)
            .put("message_send_server_performed", false)
            .put("server_call_performed", false)
            .put("server_delete_allowed", false)
            .put("actual_delete", false)
            .put("updated_at_device", nowIso())
        val sendHash = sha256(sendHashPayload.toString())
        // Uses the same data_type and record_id as the outbox write but a different schema name.
        // The later messageRows == 1 check passes only if the store keeps one row for this pair.
        store.putRecord("message", messageId, "message_send_attempt_dry_run_v2", sendHash, sendHashPayload.toString(), syncBatchId, nowIso())
        store.putQueueStatus("message", messageId, sendHash, syncBatchId, "MESSAGE_SEND_RETRY_DRY_RUN_RECORDED", null, null, nowIso())

        val ackPayload = JSONObject()
            .put("id", ackId)
            .put("message_id", messageId)
            .put("thread_id", threadId)
            .put("ack_status", "ACK_RECEIVED_DRY_RUN_LOCAL")
            .put("ack_source", "LOCAL_SIMULATED_READBACK_NO_SERVER_MUTATION")
            .put("ack_processed_at_device", nowIso())
            .put("duplicate_message_created", false)
            .put("server_call_performed", false)
            .put("server_delete_allowed", false)
            .put("actual_delete", false)
        // The ack payload includes a fresh timestamp, so ackHash differs on every run even with
        // the same ids.
        val ackHash = sha256(ackPayload.toString())
        store.putRecord("message_ack", ackId, "message_ack_local_v1", ackHash, ackPayload.toString(), syncBatchId, nowIso())
        store.putQueueStatus("message_ack", ackId, ackHash, syncBatchId, "MESSAGE_ACK_LOCAL_PROCESSED", null, null, nowIso())
        // The queueRows >= 2 check holds whether or not this repeat adds a row. The three message
        // writes and two ack writes give at least one row per data type either way.
        store.putQueueStatus("message_ack", ackId, ackHash, syncBatchId, "MESSAGE_ACK_LOCAL_PROCESSED", null, null, nowIso())

        // Built from the send-attempt copy, so the final version keeps fields such as
        // network_available_simulated that the outbox version never had.
        val finalMessagePayload = JSONObject(sendHashPayload.toString())
            .put("status", "ACKED_DRY_RUN_LOCAL_NO_DUPLICATE")
            .put("ack_id", ackId)
            .put("ack_hash", ackHash)
            .put("flow", "ACK_READBACK_NO_DUPLICATE")
            .put("duplicate_message_created", false)
            .put("updated_at_device", nowIso())
            .put("server_call_performed", false)
            .put("message_send_server_performed", false)
            .put("server_delete_allowed", false)
            .put("actual_delete", false)
        val finalHash = sha256(finalMessagePayload.toString())
        // This is the last putRecord for the message, so the final readback below should return
        // this payload's status.
        store.putRecord("message", messageId, "message_acked_dry_run_v3", finalHash, finalMessagePayload.toString(), syncBatchId, nowIso())
        store.putQueueStatus("message", messageId, finalHash, syncBatchId, "MESSAGE_ACKED_LOCAL_NO_DUPLICATE", null, null, nowIso())

        val receiptPayload = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("message_id", messageId)
            .put("thread_id", threadId)
            .put("ack_id", ackId)
            .put("sync_batch_id", syncBatchId)
            .put("message_hash", messageHash)
            .put("send_attempt_hash", sendHash)
            .put("ack_hash", ackHash)
            .put("final_hash", finalHash)
            .put("proof_type", "LOCAL_MESSAGE_OFFLINE_FLOW_DRY_RUN")
            .put("server_call_performed", false)
            .put("message_send_server_performed", false)
            .put("server_delete_called", false)
            .put("duplicate_message_created", false)
            .put("actual_delete", false)
        val ackReceiptKey = "stage71_message_receipt_$messageId"
        // The receipt is tied to finalHash, so it refers to the acked version and not to the
        // outbox or send-attempt payloads.
        store.putReceipt(ackReceiptKey, "message", messageId, finalHash, syncBatchId, receiptPayload.toString(), "PENDING_DRY_RUN_NO_SERVER_DELETE", null, nowIso(), "LOCAL_ONLY_VERIFIED", null)

        val finalReadback = store.readOfflineRecord("message", messageId)
        val ackReadback = store.readOfflineRecord("message_ack", ackId)
        // Missing records or fields collapse to an empty string, so the status comparisons below
        // fail instead of throwing.
        val finalStatus = finalReadback?.optJSONObject("payload")?.optString("status") ?: ""
        val ackStatus = ackReadback?.optJSONObject("payload")?.optString("ack_status") ?: ""
        val messageRows = countRows(store, "SELECT COUNT(*) FROM offline_records WHERE data_type=? AND record_id=?", arrayOf("message", messageId))
        val ackRows = countRows(store, "SELECT COUNT(*) FROM offline_records WHERE data_type=? AND record_id=?", arrayOf("message_ack", ackId))
        // Counts every status row of this batch for both data types, not only rows for this
        // messageId.
        val queueRows = countRows(store, "SELECT COUNT(*) FROM offline_queue_status WHERE sync_batch_id=? AND data_type IN ('message','message_ack')", arrayOf(syncBatchId))
        val outboxRows = countRows(store, "SELECT COUNT(*) FROM offline_retry_outbox WHERE outbox_key=?", arrayOf(outboxKey))
        val receiptRows = countRows(store, "SELECT COUNT(*) FROM offline_receipts WHERE receipt_key=?", arrayOf(ackReceiptKey))
        val messageNoDuplicate = messageRows == 1
        val ackNoDuplicate = ackRows == 1
        val outboxNoDuplicate = outboxRows == 1
        // Needs both the ack record and the final message version to read back with the statuses
        // written above.
        val ackProcessedOk = ackStatus == "ACK_RECEIVED_DRY_RUN_LOCAL" && finalStatus == "ACKED_DRY_RUN_LOCAL_NO_DUPLICATE"
        val receiptOk = receiptRows == 1
        // Combines the batch queue-row count with the single-outbox-row check; the outbox check
        // alone is also reported as outbox_local_stored_ok.
        val networkRetryRecordedOk = queueRows >= 2 && outboxNoDuplicate
        // A single failed check makes ok false; the separate flags in the report show which check
        // failed.
        val ok = messageSavedOfflineOk && networkRetryRecordedOk && ackProcessedOk && messageNoDuplicate && ackNoDuplicate && receiptOk

        // Only ok, the check flags, the counts, the ids and the two statuses come from this run.
        // The version strings and the remaining false/true flags are fixed literals.
        return JSONObject()
            .put("ok", ok)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("db_version", 80)
            .put("run_key", runKey)
            .put("thread_id", threadId)
            .put("message_id", messageId)
            .put("ack_id", ackId)
            .put("sync_batch_id", syncBatchId)
            .put("message_saved_offline_ok", messageSavedOfflineOk)
            .put("outbox_local_stored_ok", outboxNoDuplicate)
            .put("network_retry_recorded_ok", networkRetryRecordedOk)
            .put("ack_processed_local_ok", ackProcessedOk)
            .put("message_no_duplicate", messageNoDuplicate)
            .put("ack_no_duplicate", ackNoDuplicate)
            .put("receipt_local_proof_ok", receiptOk)
            .put("queue_rows_for_message_flow", queueRows)
            .put("outbox_rows_for_message", outboxRows)
            .put("message_rows", messageRows)
            .put("ack_rows", ackRows)
            .put("receipt_rows_for_message", receiptRows)
            .put("final_message_status", finalStatus)
            .put("ack_status", ackStatus)
            .put("server_call_performed", false)
            .put("message_send_server_performed", false)
            .put("server_delete_called", false)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("production_delete_allowed", false)
            .put("real_canary_allowed", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("production_release_allowed", false)
            .put("runtime_state", "LOCKED/OFF")
    }

    /**
     * Returns 0 when the query yields no row; use closes the cursor even though the value is
     * returned from inside the block.
     */
    private fun countRows(store: OfflineBridgeStore, sql: String, args: Array<String>): Int {
        store.readableDatabase.rawQuery(sql, args).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
    }

    /**
     * Builds a new formatter on every call and pins it to UTC with a literal 'Z'. Because each
     * step calls nowIso again, timestamps inside one run can differ.
     */
    private fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date())

    /**
     * Every byte becomes two lowercase hex digits, so the result is always 64 characters long.
     */
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
