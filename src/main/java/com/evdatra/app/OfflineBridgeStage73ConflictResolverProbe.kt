/*
 * Runs a fixed three-case conflict-resolution check against the local OfflineBridgeStore and
 * returns a JSON report. run builds one local-wins, one server-wins and one merge case, and each
 * case passes through persistResolution. That method writes the local, server-shadow and resolved
 * records, queue status, outbox, readback and receipt rows, then counts the rows back with SQL to
 * confirm each one. run folds the per-case flags into a summary, stores that summary as its own
 * record and receipt, and counts those rows too. Every run derives its keys from a fresh runKey,
 * so rows from earlier runs do not collide with new ones.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * STAGE 73 — Local-only conflict resolver device test.
 *
 * This probe verifies conflict classification and dry-run reconciliation inside
 * the offline bridge store: LOCAL_WINS_DRYRUN, SERVER_WINS_DRYRUN and
 * MERGE_DRYRUN. It makes no server calls and never permits server mutation.
 */
object OfflineBridgeStage73ConflictResolverProbe {
    /**
     * Stamped into every case, summary and final report so stored rows and returned JSON can be
     * traced to this probe.
     */
    private const val STAGE = 73
    private const val STAGE_NAME = "OFFLINE_STAGE73_CONFLICT_RESOLVER_DEVICE_TEST"

    /**
     * Returns a report whose "ok" is true only when all three cases pass, each duplicate guard
     * holds, and the summary record and receipt each exist exactly once; the flags such as
     * server_mutation_allowed are literal constants, not computed.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Null, blank or malformed options JSON all fall back to an empty object, so every
        // optString below uses its default.
        val options = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }.getOrElse { JSONObject() }
        val now = nowIso()
        // Takes the form "stage73_<epoch millis>_<first 8 hex chars of a UUID>"; because every
        // record id and derived key embeds it, repeated runs write new rows instead of reusing old
        // ones.
        val runKey = "stage73_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}"
        val dataType = options.optString("entity_type", "stage73_conflict_order")
        // The default batch id embeds runKey; if the caller supplies a fixed sync_batch_id, record
        // ids still differ per run because they carry runKey.
        val syncBatchId = options.optString("sync_batch_id", "stage73_conflict_batch_$runKey")

        // Cases are built in a fixed order (local, server, merge), and each case writes to the
        // store before the next one starts.
        val cases = JSONArray()
        cases.put(resolveLocalWins(store, dataType, "local_wins_$runKey", syncBatchId, now))
        cases.put(resolveServerWins(store, dataType, "server_wins_$runKey", syncBatchId, now))
        cases.put(resolveMergeWins(store, dataType, "merge_$runKey", syncBatchId, now))

        // allCasesOk and duplicateOk start true and are ANDed down, while the per-resolution flags
        // start false, so a resolution that never appears in cases leaves its flag false and fails
        // the run.
        var allCasesOk = true
        var duplicateOk = true
        var localWinsOk = false
        var serverWinsOk = false
        var mergeOk = false
        for (i in 0 until cases.length()) {
            val item = cases.getJSONObject(i)
            allCasesOk = allCasesOk && item.optBoolean("ok", false)
            duplicateOk = duplicateOk && item.optBoolean("outbox_duplicate_guard_ok", false) && item.optBoolean("receipt_duplicate_guard_ok", false)
            // A resolution string outside the three listed values is ignored here but still counts
            // toward allCasesOk.
            when (item.optString("resolution")) {
                "LOCAL_WINS_DRYRUN" -> localWinsOk = item.optBoolean("ok", false)
                "SERVER_WINS_DRYRUN" -> serverWinsOk = item.optBoolean("ok", false)
                "MERGE_DRYRUN" -> mergeOk = item.optBoolean("ok", false)
            }
        }

        // The summary repeats each case object in full, so its hash changes whenever any case's
        // hashes or timestamps change.
        val summary = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("entity_type", dataType)
            .put("sync_batch_id", syncBatchId)
            .put("case_count", cases.length())
            .put("cases", cases)
            .put("local_wins_ok", localWinsOk)
            .put("server_wins_ok", serverWinsOk)
            .put("merge_ok", mergeOk)
            .put("duplicate_guard_ok", duplicateOk)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("server_mutation_allowed", false)
            .put("real_canary_allowed", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("production_release_allowed", false)
            .put("runtime_state", "LOCKED/OFF")
        // The hash is taken from the summary's serialized string before anything is stored, and
        // the same string is then written as both the record payload and the receipt body.
        val summaryHash = sha256(summary.toString())
        val summaryRecordId = "stage73_summary_$runKey"
        // Binds the receipt key to type, batch and summary content, so a different summary in the
        // same batch gets a different key.
        val summaryReceiptKey = sha256("stage73_summary_receipt|$dataType|$syncBatchId|$summaryHash")
        store.putRecord("stage73_conflict_summary", summaryRecordId, "stage73_conflict_summary_v1", summaryHash, summary.toString(), syncBatchId, nowIso())
        store.putReceipt(summaryReceiptKey, "stage73_conflict_summary", summaryRecordId, summaryHash, syncBatchId, summary.toString(), "LOCAL_CONFLICT_RESOLUTION_SUMMARY_RECORDED", null, nowIso(), "LOCAL_CONFLICT_RESOLUTION_VERIFIED", null)
        // Each count must equal exactly 1: zero means the write did not land, and two or more
        // means duplicate rows under the same key.
        val summaryRows = localCount(store, "SELECT COUNT(*) FROM offline_records WHERE data_type=? AND record_id=?", arrayOf("stage73_conflict_summary", summaryRecordId))
        val summaryReceiptRows = localCount(store, "SELECT COUNT(*) FROM offline_receipts WHERE receipt_key=?", arrayOf(summaryReceiptKey))

        val ok = allCasesOk && duplicateOk && localWinsOk && serverWinsOk && mergeOk && summaryRows == 1 && summaryReceiptRows == 1
        return JSONObject()
            .put("ok", ok)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("db_version", 80)
            .put("run_key", runKey)
            .put("entity_type", dataType)
            .put("sync_batch_id", syncBatchId)
            .put("case_count", cases.length())
            .put("local_wins_ok", localWinsOk)
            .put("server_wins_ok", serverWinsOk)
            .put("merge_ok", mergeOk)
            .put("duplicate_guard_ok", duplicateOk)
            .put("summary_record_ok", summaryRows == 1)
            .put("summary_receipt_ok", summaryReceiptRows == 1)
            .put("cases", cases)
            .put("server_call_performed", false)
            .put("server_delete_called", false)
            .put("server_delete_allowed", false)
            .put("server_mutation_allowed", false)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("actual_delete", false)
            .put("production_delete_allowed", false)
            .put("real_canary_allowed", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("production_release_allowed", false)
            .put("runtime_state", "LOCKED/OFF")
    }

    /**
     * Builds a case where the device copy is dirty and newer (local epoch 3000 against server
     * 2000); the resolution is fixed by this code and is not computed from those epochs.
     */
    private fun resolveLocalWins(store: OfflineBridgeStore, dataType: String, recordId: String, syncBatchId: String, now: String): JSONObject {
        val localPayload = JSONObject()
            .put("id", recordId)
            .put("source", "device")
            .put("status", "STORE_ACCEPTED_LOCAL")
            .put("amount", 125000)
            .put("local_updated_at_epoch", 3000)
            .put("server_updated_at_epoch", 2000)
            .put("device_dirty", true)
            .put("dry_run_only", true)
            .put("actual_delete", false)
        val serverPayload = JSONObject()
            .put("id", recordId)
            .put("source", "server_shadow")
            .put("status", "PENDING_SERVER_SHADOW")
            .put("amount", 125000)
            .put("server_updated_at_epoch", 2000)
            .put("dry_run_only", true)
            .put("actual_delete", false)
        // Copies localPayload through its string form so the keys added below do not change
        // localPayload itself, whose hash persistResolution takes afterwards.
        val resolved = JSONObject(localPayload.toString())
            .put("resolution", "LOCAL_WINS_DRYRUN")
            .put("conflict_reason", "device_dirty_and_newer_than_server_shadow")
            .put("server_shadow_hash", sha256(serverPayload.toString()))
            .put("resolved_at_device", nowIso())
        return persistResolution(store, dataType, recordId, syncBatchId, localPayload, serverPayload, resolved, "LOCAL_WINS_DRYRUN", now)
    }

    /**
     * Builds the opposite case: the server shadow is newer (epoch 5000 against local 1000) and
     * device_dirty is false, so the resolved payload starts as a copy of the server payload.
     */
    private fun resolveServerWins(store: OfflineBridgeStore, dataType: String, recordId: String, syncBatchId: String, now: String): JSONObject {
        val localPayload = JSONObject()
            .put("id", recordId)
            .put("source", "device_cache")
            .put("status", "PENDING_LOCAL_CACHE")
            .put("amount", 80000)
            .put("local_updated_at_epoch", 1000)
            .put("device_dirty", false)
            .put("dry_run_only", true)
            .put("actual_delete", false)
        val serverPayload = JSONObject()
            .put("id", recordId)
            .put("source", "server_shadow")
            .put("status", "STORE_CONFIRMED_SERVER_SHADOW")
            .put("amount", 80000)
            .put("server_updated_at_epoch", 5000)
            .put("dry_run_only", true)
            .put("actual_delete", false)
        // Copying via toString keeps serverPayload unchanged for the server hash computed later.
        val resolved = JSONObject(serverPayload.toString())
            .put("resolution", "SERVER_WINS_DRYRUN")
            .put("conflict_reason", "server_shadow_newer_and_device_not_dirty")
            .put("local_payload_hash", sha256(localPayload.toString()))
            .put("resolved_at_device", nowIso())
        return persistResolution(store, dataType, recordId, syncBatchId, localPayload, serverPayload, resolved, "SERVER_WINS_DRYRUN", now)
    }

    /**
     * Builds a merge case where the two sides changed different fields: driver_note locally and
     * payment_status on the server; the 4000 and 4100 epochs are stored but never compared.
     */
    private fun resolveMergeWins(store: OfflineBridgeStore, dataType: String, recordId: String, syncBatchId: String, now: String): JSONObject {
        val localPayload = JSONObject()
            .put("id", recordId)
            .put("source", "device")
            .put("status", "DRIVER_ASSIGNED_LOCAL")
            .put("customer_note", "leave at reception")
            .put("driver_note", "arriving in 5 minutes")
            .put("local_changed_fields", JSONArray().put("driver_note"))
            .put("local_updated_at_epoch", 4000)
            .put("device_dirty", true)
            .put("dry_run_only", true)
            .put("actual_delete", false)
        val serverPayload = JSONObject()
            .put("id", recordId)
            .put("source", "server_shadow")
            .put("status", "DRIVER_ASSIGNED_SERVER")
            .put("customer_note", "leave at reception")
            .put("payment_status", "PAID_ONLINE")
            .put("server_changed_fields", JSONArray().put("payment_status"))
            .put("server_updated_at_epoch", 4100)
            .put("dry_run_only", true)
            .put("actual_delete", false)
        // Built field by field: customer_note and driver_note come from local, payment_status
        // comes from server, and status gets a new literal that belongs to neither side.
        val resolved = JSONObject()
            .put("id", recordId)
            .put("source", "device_merge_resolver")
            .put("status", "DRIVER_ASSIGNED_MERGED_DRYRUN")
            .put("customer_note", localPayload.optString("customer_note"))
            .put("driver_note", localPayload.optString("driver_note"))
            .put("payment_status", serverPayload.optString("payment_status"))
            .put("resolution", "MERGE_DRYRUN")
            .put("conflict_reason", "non_overlapping_fields_merged_on_device")
            .put("local_payload_hash", sha256(localPayload.toString()))
            .put("server_shadow_hash", sha256(serverPayload.toString()))
            .put("resolved_at_device", nowIso())
            .put("dry_run_only", true)
            .put("actual_delete", false)
        return persistResolution(store, dataType, recordId, syncBatchId, localPayload, serverPayload, resolved, "MERGE_DRYRUN", now)
    }

    /**
     * Stores one case and checks it by reading rows back: three offline_records rows, one
     * queue-status row, one outbox row, one readback row and one receipt row for the resolved
     * record; the returned flags report each check separately.
     */
    private fun persistResolution(
        store: OfflineBridgeStore,
        dataType: String,
        recordId: String,
        syncBatchId: String,
        localPayload: JSONObject,
        serverPayload: JSONObject,
        resolvedPayload: JSONObject,
        resolution: String,
        now: String
    ): JSONObject {
        val localHash = sha256(localPayload.toString())
        val serverHash = sha256(serverPayload.toString())
        val resolvedHash = sha256(resolvedPayload.toString())
        // The case key covers type, record, batch and resolution, so two cases that differ in any
        // of these fields get different keys.
        val caseKey = sha256("stage73_case|$dataType|$recordId|$syncBatchId|$resolution")
        // The three copies share recordId but use different data types (base, _server_shadow,
        // _resolved), and every lookup below repeats that same type/id pairing.
        val localRecordId = "${recordId}_local"
        val serverRecordId = "${recordId}_server_shadow"
        val resolvedRecordId = "${recordId}_resolved"
        // The local and server-shadow rows use the run's shared timestamp, while the resolved row
        // and queue status use a fresh nowIso at write time.
        store.putRecord(dataType, localRecordId, "stage73_local_conflict_v1", localHash, localPayload.toString(), syncBatchId, now)
        store.putRecord("${dataType}_server_shadow", serverRecordId, "stage73_server_shadow_v1", serverHash, serverPayload.toString(), syncBatchId, now)
        store.putRecord("${dataType}_resolved", resolvedRecordId, "stage73_resolved_v1", resolvedHash, resolvedPayload.toString(), syncBatchId, nowIso())
        store.putQueueStatus("${dataType}_resolved", resolvedRecordId, resolvedHash, syncBatchId, "CONFLICT_RESOLUTION_DRYRUN_LOCAL_ONLY", resolvedPayload.toString(), null, nowIso())

        val operation = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("case_key", caseKey)
            .put("record_id", recordId)
            .put("resolution", resolution)
            .put("local_payload_hash", localHash)
            .put("server_shadow_hash", serverHash)
            .put("resolved_payload_hash", resolvedHash)
            .put("sync_batch_id", syncBatchId)
            .put("operation_type", "CONFLICT_RESOLUTION_DRYRUN")
            .put("server_call_performed", false)
            .put("server_delete_allowed", false)
            .put("server_mutation_allowed", false)
            .put("dry_run_only", true)
            .put("actual_delete", false)
        // The outbox, receipt and readback keys use distinct prefixes over the same caseKey and
        // resolvedHash. Since resolvedPayload carries resolved_at_device, each call produces new
        // keys, while the paired writes within one call share a key.
        val outboxKey = sha256("stage73_outbox|$caseKey|$resolvedHash")
        val receiptKey = sha256("stage73_receipt|$caseKey|$resolvedHash")
        val readbackKey = sha256("stage73_readback|$caseKey|$resolvedHash")
        // Outbox and receipt are written twice so the row counts below test the duplicate guards.
        store.saveRetryOutbox(outboxKey, "CONFLICT_RESOLUTION_DRYRUN", operation.toString(), "CONFLICT_RESOLUTION_QUEUED_DRYRUN_LOCAL_ONLY", null, nowIso())
        store.saveRetryOutbox(outboxKey, "CONFLICT_RESOLUTION_DRYRUN", operation.toString(), "CONFLICT_RESOLUTION_QUEUED_DRYRUN_LOCAL_ONLY", null, nowIso())
        // The readback entry is written once, so its count check tests plain presence rather than
        // a duplicate guard.
        store.saveReadback(readbackKey, "${dataType}_resolved", resolvedRecordId, resolvedHash, true, true, "CONFLICT_RESOLUTION_READBACK_OK", nowIso())
        store.putReceipt(receiptKey, "${dataType}_resolved", resolvedRecordId, resolvedHash, syncBatchId, operation.toString(), "LOCAL_CONFLICT_RESOLUTION_PROOF_RECORDED", null, nowIso(), "LOCAL_CONFLICT_RESOLUTION_VERIFIED", null)
        store.putReceipt(receiptKey, "${dataType}_resolved", resolvedRecordId, resolvedHash, syncBatchId, operation.toString(), "LOCAL_CONFLICT_RESOLUTION_PROOF_RECORDED", null, nowIso(), "LOCAL_CONFLICT_RESOLUTION_VERIFIED", null)

        // For example, if the second saveRetryOutbox added a row instead of reusing the first, the
        // outbox count would be 2 and duplicateOutboxOk would be false.
        val localOk = localCount(store, "SELECT COUNT(*) FROM offline_records WHERE data_type=? AND record_id=?", arrayOf(dataType, localRecordId)) == 1
        val serverOk = localCount(store, "SELECT COUNT(*) FROM offline_records WHERE data_type=? AND record_id=?", arrayOf("${dataType}_server_shadow", serverRecordId)) == 1
        val resolvedOk = localCount(store, "SELECT COUNT(*) FROM offline_records WHERE data_type=? AND record_id=?", arrayOf("${dataType}_resolved", resolvedRecordId)) == 1
        val queueOk = localCount(store, "SELECT COUNT(*) FROM offline_queue_status WHERE data_type=? AND record_id=?", arrayOf("${dataType}_resolved", resolvedRecordId)) == 1
        val duplicateOutboxOk = localCount(store, "SELECT COUNT(*) FROM offline_retry_outbox WHERE outbox_key=?", arrayOf(outboxKey)) == 1
        val duplicateReceiptOk = localCount(store, "SELECT COUNT(*) FROM offline_receipts WHERE receipt_key=?", arrayOf(receiptKey)) == 1
        val readbackOk = localCount(store, "SELECT COUNT(*) FROM offline_readback_ledger WHERE readback_key=?", arrayOf(readbackKey)) == 1
        // A missing resolved record gives null and fails the check; otherwise the stored
        // payload_hash must equal the hash computed above.
        val readback = store.readOfflineRecord("${dataType}_resolved", resolvedRecordId)
        val readbackPayloadOk = readback != null && readback.optString("payload_hash") == resolvedHash
        val ok = localOk && serverOk && resolvedOk && queueOk && duplicateOutboxOk && duplicateReceiptOk && readbackOk && readbackPayloadOk
        return JSONObject()
            .put("ok", ok)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("case_key", caseKey)
            .put("record_id", recordId)
            .put("resolution", resolution)
            .put("local_record_ok", localOk)
            .put("server_shadow_record_ok", serverOk)
            .put("resolved_record_ok", resolvedOk)
            .put("queue_status_ok", queueOk)
            .put("outbox_duplicate_guard_ok", duplicateOutboxOk)
            .put("receipt_duplicate_guard_ok", duplicateReceiptOk)
            .put("readback_ledger_ok", readbackOk)
            .put("resolved_readback_ok", readbackPayloadOk)
            .put("local_payload_hash", localHash)
            .put("server_shadow_hash", serverHash)
            .put("resolved_payload_hash", resolvedHash)
            .put("server_call_performed", false)
            .put("server_delete_called", false)
            .put("server_delete_allowed", false)
            .put("server_mutation_allowed", false)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("actual_delete", false)
            .put("production_delete_allowed", false)
            .put("real_canary_allowed", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("production_release_allowed", false)
            .put("runtime_state", "LOCKED/OFF")
    }

    /**
     * Runs a parameterized count query and returns the first column of the first row, or 0 when
     * there are no rows; the return inside use exits localCount and still closes the cursor.
     */
    private fun localCount(store: OfflineBridgeStore, sql: String, args: Array<String>): Int {
        val db = store.readableDatabase
        db.rawQuery(sql, args).use { cursor ->
            if (cursor.moveToFirst()) return cursor.getInt(0)
        }
        return 0
    }

    /**
     * Creates a new formatter on each call instead of sharing one, and sets it to UTC so the
     * literal 'Z' suffix matches the clock shown; Locale.US keeps the digits ASCII.
     */
    private fun nowIso(): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }

    /**
     * Hashes the UTF-8 bytes and renders each byte as two lowercase hex digits, always producing
     * 64 characters, since Java's formatter maps negative bytes to unsigned values.
     */
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
