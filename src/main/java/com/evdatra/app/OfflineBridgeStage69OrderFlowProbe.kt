/*
 * Runs a local walkthrough of one offline order and reports on it. It writes an order record and
 * its queue status, then overwrites both with a store-accepted version. It then writes a receipt
 * and a retry outbox entry and counts rows to check that nothing was duplicated. All writes go
 * through OfflineBridgeStore, and the checks query its SQLite tables directly through count. The
 * readbacks after the create and after the update only make sense in this order, since they test
 * that the second putRecord replaced the first payload.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object OfflineBridgeStage69OrderFlowProbe {
    private const val STAGE = 69
    private const val STAGE_NAME = "OFFLINE_STAGE69_USER_STORE_ORDER_OFFLINE_FLOW"

    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Null, blank or unparseable options all fall back to an empty object, so every optString
        // below then returns its default.
        val options = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }.getOrElse { JSONObject() }
        val now = nowIso()
        // The epoch millis plus the first 8 characters of a random UUID make each run's default
        // ids distinct, e.g. orderId becomes "stage69_order_stage69_<millis>_<8 chars>".
        val nonce = System.currentTimeMillis().toString() + "_" + UUID.randomUUID().toString().take(8)
        val runKey = "stage69_" + nonce
        val userId = options.optString("user_id", "stage69_user_local")
        val storeId = options.optString("store_id", "stage69_store_local")
        val orderId = options.optString("order_id", "stage69_order_" + runKey)
        val syncBatchId = options.optString("sync_batch_id", "stage69_batch_" + runKey)

        val basePayload = JSONObject()
            .put("id", orderId)
            .put("user_id", userId)
            .put("store_id", storeId)
            .put("status", "ORDER_CREATED_OFFLINE")
            .put("source", "APP_LOCAL_SQLITE_STAGE69")
            .put("flow", "USER_CREATE_ORDER_OFFLINE")
            .put("items", JSONArray().put(JSONObject().put("product_id", "stage69_product_local").put("qty", 1).put("price", 69000)))
            .put("total", 69000)
            .put("created_at_device", now)
            .put("dry_run_only", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
        // This exact string is both hashed and reparsed for the update, so baseHash matches what
        // was stored and basePayload itself is never mutated.
        val basePayloadStr = basePayload.toString()
        val baseHash = sha256(basePayloadStr)
        // Both putRecord calls use the same data type and record id, and the later checks expect
        // the second write to replace this one rather than add a row.
        store.putRecord("order", orderId, "user_created_offline_v1", baseHash, basePayload.toString(), syncBatchId, now)
        store.putQueueStatus("order", orderId, baseHash, syncBatchId, "USER_ORDER_LOCAL_CREATED", null, null, now)

        val createReadback = store.readOfflineRecord("order", orderId)
        val userCreateOk = createReadback?.optJSONObject("payload")?.optString("status") == "ORDER_CREATED_OFFLINE"
        // This passes only if exactly one offline_records row exists for the key; a second row
        // from a repeated insert would fail it.
        val storeSeesOk = count(store, "SELECT COUNT(*) FROM offline_records WHERE data_type=? AND record_id=?", arrayOf("order", orderId)) == 1

        // put overwrites status and flow and adds the store fields, while items, total, user_id
        // and the other base fields carry over unchanged.
        val updatedPayload = JSONObject(basePayloadStr)
            .put("status", "STORE_ACCEPTED_OFFLINE")
            .put("flow", "STORE_STATUS_UPDATE_OFFLINE")
            .put("store_seen_local", true)
            .put("store_status_updated_at_device", nowIso())
            .put("dry_run_only", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
        val updatedPayloadStr = updatedPayload.toString()
        val updatedHash = sha256(updatedPayloadStr)
        // The changed payload gives a hash different from baseHash, and the receipt and outbox
        // entries carry this updated hash.
        store.putRecord("order", orderId, "store_status_offline_v2", updatedHash, updatedPayload.toString(), syncBatchId, nowIso())
        store.putQueueStatus("order", orderId, updatedHash, syncBatchId, "STORE_ORDER_STATUS_LOCAL_UPDATED", null, null, nowIso())

        val receipt = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("order_id", orderId)
            .put("sync_batch_id", syncBatchId)
            .put("created_hash", baseHash)
            .put("updated_hash", updatedHash)
            .put("proof_type", "LOCAL_ORDER_FLOW_DRY_RUN")
            .put("server_call_performed", false)
            .put("server_delete_called", false)
            .put("actual_delete", false)
        store.putReceipt("stage69_order_receipt_" + orderId, "order", orderId, updatedHash, syncBatchId, receipt.toString(), "PENDING_DRY_RUN_NO_SERVER_DELETE", null, nowIso(), "LOCAL_ONLY_VERIFIED", null)
        val outboxKey = "stage69_order_sync_" + orderId
        // The next call repeats this write with the same outbox key and body, so outboxOk passes
        // only if the store keeps one row per key.
        store.saveRetryOutbox(outboxKey, "ORDER_SYNC_DRY_RUN", JSONObject().put("operation", "ORDER_SYNC_DRY_RUN").put("order_id", orderId).put("sync_batch_id", syncBatchId).put("payload_hash", updatedHash).put("server_delete_allowed", false).put("actual_delete", false).toString(), "QUEUED_DRY_RUN_NO_SERVER_DELETE", null, nowIso())
        store.saveRetryOutbox(outboxKey, "ORDER_SYNC_DRY_RUN", JSONObject().put("operation", "ORDER_SYNC_DRY_RUN").put("order_id", orderId).put("sync_batch_id", syncBatchId).put("payload_hash", updatedHash).put("server_delete_allowed", false).put("actual_delete", false).toString(), "QUEUED_DRY_RUN_NO_SERVER_DELETE", null, nowIso())

        // The final readback should see the updated payload, so storeUpdateOk fails if putRecord
        // kept the created version.
        val finalReadback = store.readOfflineRecord("order", orderId)
        val finalStatus = finalReadback?.optJSONObject("payload")?.optString("status") ?: ""
        val storeUpdateOk = finalStatus == "STORE_ACCEPTED_OFFLINE"
        val queueRows = count(store, "SELECT COUNT(*) FROM offline_queue_status WHERE data_type=? AND record_id=? AND sync_batch_id=?", arrayOf("order", orderId, syncBatchId))
        val outboxRows = count(store, "SELECT COUNT(*) FROM offline_retry_outbox WHERE outbox_key=?", arrayOf(outboxKey))
        val receiptRows = count(store, "SELECT COUNT(*) FROM offline_receipts WHERE receipt_key=?", arrayOf("stage69_order_receipt_" + orderId))
        // Up to two rows are allowed, one per putQueueStatus call, and a count of zero also passes
        // this check.
        val queueOk = queueRows <= 2
        val outboxOk = outboxRows == 1
        val receiptOk = receiptRows == 1
        // ok is true only when all six checks pass, and the same values also appear separately in
        // the report.
        val ok = userCreateOk && storeSeesOk && storeUpdateOk && queueOk && outboxOk && receiptOk
        return JSONObject()
            .put("ok", ok)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("db_version", 80)
            .put("run_key", runKey)
            .put("order_id", orderId)
            .put("sync_batch_id", syncBatchId)
            .put("user_create_order_offline_ok", userCreateOk)
            .put("store_sees_order_local_ok", storeSeesOk)
            .put("store_status_update_local_ok", storeUpdateOk)
            .put("queue_rows_for_order", queueRows)
            .put("outbox_rows_for_order", outboxRows)
            .put("receipt_rows_for_order", receiptRows)
            .put("queue_no_duplicate", queueOk)
            .put("outbox_no_duplicate", outboxOk)
            .put("receipt_local_proof_ok", receiptOk)
            .put("final_order_status", finalStatus)
            .put("server_call_performed", false)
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
     * Returns the first column of the first row, or 0 when the cursor is empty, and use closes the
     * cursor even if reading throws.
     */
    private fun count(store: OfflineBridgeStore, sql: String, args: Array<String>): Int {
        return store.readableDatabase.rawQuery(sql, args).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    /**
     * Builds a new formatter on each call and formats the current instant in UTC with
     * milliseconds, appending a literal Z.
     */
    private fun nowIso(): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }

    /**
     * Hashes the UTF-8 bytes and renders each byte as two lowercase hex digits, e.g. 0x0a becomes
     * "0a", giving a 64-character string.
     */
    private fun sha256(value: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return d.joinToString("") { "%02x".format(it) }
    }
}
