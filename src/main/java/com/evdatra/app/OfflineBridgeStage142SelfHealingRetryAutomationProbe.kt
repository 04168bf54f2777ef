/*
 * Assesses a list of offline sync queue items and builds a report-only JSON proof of the retry,
 * hold or suppression action each item would get, without changing any queue data. run parses the
 * options and passes every item through assess. assess derives the item's issues, an action and a
 * backoff delay from backoffSeconds, and run then tallies the resulting events. The events are
 * hashed into a key that also includes the run timestamp. The payload is optionally posted through
 * postJson, and the full report is saved locally under that key before being returned. All working
 * state is local to each run call, and the object holds only constants.
 */
package com.evdatra.app

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/*
 * OfflineBridge Stage 142.
 * SELF-HEALING / RETRY / IDEMPOTENCY AUTOMATION - locked/off, report-only.
 * No owner token, no delete/purge, not production release.
 */
object OfflineBridgeStage142SelfHealingRetryAutomationProbe {
    /**
     * These constants are written into both the server payload and the returned report; PROOF_TYPE
     * is also the record type given to the store when the report is saved.
     */
    private const val STAGE = 142
    private const val STAGE_NAME = "OFFLINE_STAGE142_SELF_HEALING_RETRY_AUTOMATION_LOCKED_OFF"
    private const val PROOF_TYPE = "stage142_self_healing_retry_automation_locked_off"

    /**
     * Entry point that returns the report with local_proof_saved and local_proof_key added after
     * the save. Network failures are caught inside, but an exception from the store save is not
     * caught here.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        val now = nowIso()
        // Blank, null or unparsable options all fall back to an empty object, so every option
        // below takes its default.
        val options = try { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) } catch (_: Throwable) { JSONObject() }
        // Without a queue_items array, the five built-in sample items are assessed instead.
        val queue = options.optJSONArray("queue_items") ?: defaultQueueItems()
        val events = JSONArray()
        var retryCount = 0
        var holdCount = 0
        var duplicateSuppressed = 0
        var stuckCandidates = 0
        var proofMismatch = 0
        for (i in 0 until queue.length()) {
            // A non-object entry becomes a placeholder with entity unknown and an index-based id,
            // so it is still counted and reported rather than skipped.
            val item = queue.optJSONObject(i) ?: JSONObject().put("entity", "unknown").put("local_id", "invalid_queue_item_" + i)
            val assessed = assess(item)
            val action = assessed.getString("action")
            // The retry and hold counters read the action string, so RETRY_SCHEDULED and
            // STUCK_QUEUE_BACKOFF count as retries, while HOLD covers both conflict and
            // proof-mismatch holds. The other counters read issues, so one item can raise several
            // counters. With the default items this gives one retry, three holds, one duplicate,
            // one stuck item and two proof mismatches.
            if (action.contains("RETRY") || action.contains("BACKOFF")) retryCount++
            if (action.contains("HOLD")) holdCount++
            if (assessed.getJSONArray("issues").contains("DUPLICATE_DETECTED")) duplicateSuppressed++
            if (assessed.getJSONArray("issues").contains("STUCK_QUEUE_DETECTED")) stuckCandidates++
            if (assessed.getJSONArray("issues").contains("CHECKSUM_MISMATCH_HOLD") || assessed.getJSONArray("issues").contains("RECEIPT_MISMATCH_HOLD") || assessed.getJSONArray("issues").contains("READBACK_MISMATCH_HOLD")) proofMismatch++
            events.put(assessed)
        }
        // The hash covers every assessed event, and each event carries its own next_retry_after
        // time, so the hash differs between runs even for the same queue.
        val selfHealingHash = sha256(events.toString())
        // Mixing in the run timestamp gives each run its own key, which is also the key the local
        // proof is saved under.
        val selfHealingKey = sha256("stage142|self_healing|" + selfHealingHash + "|" + now)
        // This payload is sent only when posting is requested; client_claims restates that none of
        // the release, delete or purge permissions are granted.
        val serverPayload = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE23_TO_STAGE142")
            .put("system_package_name", "ob142_sys.zip")
            .put("app_package_name", "ob142_app.zip")
            .put("sql_cumulative_name", "ob142_cumulative.sql")
            .put("sql_file_count", 1)
            .put("baseline_stage", 141)
            .put("app_version_code", 462)
            .put("app_version_name", "462.0-offline-stage142-self-healing-retry-automation-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("queue_items", queue)
            .put("assessed_events", events)
            .put("self_healing_hash", selfHealingHash)
            .put("self_healing_key", selfHealingKey)
            .put("client_claims", JSONObject().put("production_release_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("owner_go", false).put("real_arm_token_issued", false))
        val postToServer = options.optBoolean("post_to_server", false)
        // A caller-supplied endpoint_url replaces the built-in address.
        val endpoint = options.optString("endpoint_url", "https://offline-bridge.example".trimEnd('/') + "/api/offline/stage142_self_healing_retry_automation_locked_off.php")
        var serverResponse: JSONObject? = null
        var networkError: String? = null
        if (postToServer) {
            // Failures thrown by postJson, such as a connection error or timeout, are caught here;
            // their message becomes network_error and serverResponse stays null.
            try { serverResponse = postJson(endpoint, serverPayload) } catch (t: Throwable) { networkError = t.message }
        }
        // The report repeats the payload metadata and adds the counters. server_post_ok is true
        // only when the server's JSON has ok set to true. When nothing came back, server_response
        // records whether posting was skipped or failed.
        val out = JSONObject()
            .put("ok", true)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE23_TO_STAGE142")
            .put("system_package_name", "ob142_sys.zip")
            .put("app_package_name", "ob142_app.zip")
            .put("sql_cumulative_name", "ob142_cumulative.sql")
            .put("sql_file_count", 1)
            .put("baseline_stage", 141)
            .put("app_version_code", 462)
            .put("app_version_name", "462.0-offline-stage142-self-healing-retry-automation-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("self_healing_active", true)
            .put("auto_retry_active", true)
            .put("backoff_active", true)
            .put("idempotency_guard_active", true)
            .put("duplicate_prevention_active", true)
            .put("conflict_hold_active", true)
            .put("stuck_queue_detector_active", true)
            .put("checksum_mismatch_detector_active", true)
            .put("receipt_mismatch_detector_active", true)
            .put("queue_item_count", events.length())
            .put("retry_scheduled_count", retryCount)
            .put("hold_count", holdCount)
            .put("duplicate_suppressed_count", duplicateSuppressed)
            .put("stuck_queue_count", stuckCandidates)
            .put("proof_mismatch_count", proofMismatch)
            .put("assessed_events", events)
            .put("self_healing_hash", selfHealingHash)
            .put("self_healing_key", selfHealingKey)
            .put("server_post_attempted", postToServer)
            .put("server_post_ok", serverResponse?.optBoolean("ok", false) ?: false)
            .put("server_response", serverResponse ?: JSONObject().put("not_posted", true).put("reason", if (postToServer) "post_failed" else "post_to_server_false"))
            .put("network_error", networkError)
            .put("auto_sync_shadow_active", true)
            .put("auto_sync_active", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("production_release_executed", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("worker_execution_allowed", false)
            .put("scheduler_execution_allowed", false)
            .put("server_mutation_allowed", false)
            .put("rollback_execution_allowed", false)
            .put("kill_switch_execution_allowed", false)
            .put("owner_go", false)
            .put("real_arm_token_issued", false)
            .put("rows_selected", events.length())
            .put("rows_mutated", 0)
            .put("rows_purged", 0)
            .put("open_blocker_count", 11)
            .put("cleared_blocker_count", 5)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("created_at", now)
        // The report is saved before the proof flags are added, so the stored copy has no
        // local_proof_saved or local_proof_key fields.
        store.saveRecord(PROOF_TYPE, selfHealingKey, out.toString(), 0, 1, 1)
        return out.put("local_proof_saved", true).put("local_proof_key", selfHealingKey)
    }

    /**
     * The sample queue covers one clean retry, a conflict, a duplicate, a checksum mismatch that
     * has also been stuck for 12 minutes, and a receipt mismatch.
     */
    private fun defaultQueueItems(): JSONArray = JSONArray()
        .put(JSONObject().put("entity", "order").put("local_id", "stage142_order_retry").put("retry_count", 1).put("pending_retry", true).put("idempotency_key", "idem_order_142").put("duplicate_count", 0).put("conflict", false).put("receipt_ok", true).put("readback_ok", true).put("checksum_ok", true).put("stuck_minutes", 0))
        .put(JSONObject().put("entity", "trip").put("local_id", "stage142_trip_conflict").put("retry_count", 2).put("pending_retry", true).put("idempotency_key", "idem_trip_142").put("duplicate_count", 0).put("conflict", true).put("receipt_ok", true).put("readback_ok", true).put("checksum_ok", true).put("stuck_minutes", 5))
        .put(JSONObject().put("entity", "message").put("local_id", "stage142_message_duplicate").put("retry_count", 0).put("pending_retry", true).put("idempotency_key", "idem_msg_142").put("duplicate_count", 2).put("conflict", false).put("receipt_ok", true).put("readback_ok", true).put("checksum_ok", true).put("stuck_minutes", 1))
        .put(JSONObject().put("entity", "order").put("local_id", "stage142_order_checksum_mismatch").put("retry_count", 3).put("pending_retry", true).put("idempotency_key", "idem_order_checksum_142").put("duplicate_count", 0).put("conflict", false).put("receipt_ok", true).put("readback_ok", true).put("checksum_ok", false).put("stuck_minutes", 12))
        .put(JSONObject().put("entity", "message").put("local_id", "stage142_message_receipt_mismatch").put("retry_count", 2).put("pending_retry", true).put("idempotency_key", "idem_msg_receipt_142").put("duplicate_count", 0).put("conflict", false).put("receipt_ok", false).put("readback_ok", true).put("checksum_ok", true).put("stuck_minutes", 8))

    /**
     * Builds one report row per item: issues are collected from the item's flags, then the action
     * is picked by fixed precedence. Missing fields default to the benign value, so an empty
     * object is assessed as an unknown entity with a scheduled retry.
     */
    private fun assess(item: JSONObject): JSONObject {
        val entity = normalizeEntity(item.optString("entity", item.optString("entity_type", "unknown")))
        // The id falls back from local_id to record_id to entity_ref.
        val localId = item.optString("local_id", item.optString("record_id", item.optString("entity_ref", "unknown_local_id")))
        // Clamped to 0..10, so a negative or huge value still produces a bounded backoff and
        // reported retry_count.
        val retryCount = item.optInt("retry_count", 0).coerceIn(0, 10)
        val duplicateCount = item.optInt("duplicate_count", 0)
        val stuckMinutes = item.optInt("stuck_minutes", 0)
        val pendingRetry = item.optBoolean("pending_retry", true)
        val conflict = item.optBoolean("conflict", false)
        val receiptOk = item.optBoolean("receipt_ok", true)
        val readbackOk = item.optBoolean("readback_ok", true)
        val checksumOk = item.optBoolean("checksum_ok", true)
        // Without an explicit idempotency_key, the key is the hash of the normalized entity and
        // local id, so the same record maps to the same key across runs.
        val idem = item.optString("idempotency_key", sha256(entity + "|" + localId))
        val issues = JSONArray()
        if (entity == "unknown") issues.put("ENTITY_UNKNOWN")
        if (duplicateCount > 0) issues.put("DUPLICATE_DETECTED")
        if (conflict) issues.put("CONFLICT_HOLD")
        if (!checksumOk) issues.put("CHECKSUM_MISMATCH_HOLD")
        if (!receiptOk) issues.put("RECEIPT_MISMATCH_HOLD")
        if (!readbackOk) issues.put("READBACK_MISMATCH_HOLD")
        // Ten minutes or more marks an item as stuck; nine does not.
        if (stuckMinutes >= 10) issues.put("STUCK_QUEUE_DETECTED")
        // NO_PENDING_RETRY is added only when nothing else was found, so a non-pending item that
        // has any problem is still judged by that problem.
        if (!pendingRetry && issues.length() == 0) issues.put("NO_PENDING_RETRY")
        var action = "RETRY_SCHEDULED_REPORT_ONLY"
        // Later checks overwrite earlier ones, so proof mismatch beats conflict, which beats
        // duplicate. For example, an item that is both a duplicate and in conflict ends as
        // CONFLICT_HOLD, and adding a failed receipt turns it into PROOF_MISMATCH_HOLD.
        if (issues.contains("DUPLICATE_DETECTED")) action = "DUPLICATE_SUPPRESSED_REPORT_ONLY"
        if (issues.contains("CONFLICT_HOLD")) action = "CONFLICT_HOLD_REPORT_ONLY"
        if (issues.contains("CHECKSUM_MISMATCH_HOLD") || issues.contains("RECEIPT_MISMATCH_HOLD") || issues.contains("READBACK_MISMATCH_HOLD")) action = "PROOF_MISMATCH_HOLD_REPORT_ONLY"
        // A stuck item switches to backoff only when no hold or duplicate action was chosen; the
        // default checksum-mismatch item is stuck but stays a proof-mismatch hold.
        if (issues.contains("STUCK_QUEUE_DETECTED") && action == "RETRY_SCHEDULED_REPORT_ONLY") action = "STUCK_QUEUE_BACKOFF_REPORT_ONLY"
        // This can fire only when the issues list holds nothing else, so it never overrides a
        // hold.
        if (issues.contains("NO_PENDING_RETRY")) action = "READY_NO_ACTION_REPORT_ONLY"
        // The delay is computed for every action, including holds, even though only retry and
        // backoff rows are marked for shadow replay.
        val backoffSeconds = backoffSeconds(retryCount)
        // The event key also hashes the item's full JSON text, so any extra field changes it,
        // while two identical entries in one queue share a key.
        val row = JSONObject()
            .put("event_key", sha256("stage142|event|" + entity + "|" + localId + "|" + idem + "|" + item.toString()))
            .put("entity", entity)
            .put("local_id", localId)
            .put("idempotency_key", idem)
            .put("retry_count", retryCount)
            .put("backoff_seconds", backoffSeconds)
            .put("next_retry_after", nowPlusSeconds(backoffSeconds))
            .put("action", action)
            .put("issues", issues)
            .put("pending_retry", pendingRetry)
            .put("duplicate_count", duplicateCount)
            .put("conflict", conflict)
            .put("receipt_ok", receiptOk)
            .put("readback_ok", readbackOk)
            .put("checksum_ok", checksumOk)
            .put("stuck_minutes", stuckMinutes)
            .put("queue_item_payload", item)
            .put("allow_network_replay_shadow_only", action == "RETRY_SCHEDULED_REPORT_ONLY" || action == "STUCK_QUEUE_BACKOFF_REPORT_ONLY")
            .put("allow_production_sync", false)
            .put("allow_business_write", false)
            .put("allow_actual_delete", false)
            .put("allow_data_lfr_purge", false)
            .put("runtime_state", "LOCKED/OFF")
            .put("dry_run_only", true)
            .put("report_only", true)
        return row
    }

    // Exponential backoff from 30s, doubling per retry, capped at one hour.
    private fun backoffSeconds(retryCount: Int): Int {
        // Each retry doubles the delay. Retry 2 gives 30·4 = 120 seconds and retry 6 gives 1920,
        // while retry 7 would give 3840 and is capped to 3600. With n at most 10 the product peaks
        // at 30720, so it cannot overflow an Int.
        var base = 30
        val n = retryCount.coerceIn(0, 10)
        for (i in 0 until n) base *= 2
        return if (base > 3600) 3600 else base
    }

    /**
     * A linear scan comparing each element's string form; here it only searches the short issues
     * lists.
     */
    private fun JSONArray.contains(value: String): Boolean {
        for (i in 0 until length()) if (optString(i) == value) return true
        return false
    }

    /**
     * Matching ignores case and surrounding spaces and maps plural and alternative spellings to
     * one of five canonical entities. Anything else becomes unknown, which assess flags as
     * ENTITY_UNKNOWN.
     */
    private fun normalizeEntity(input: String): String {
        return when (input.trim().lowercase(Locale.US)) {
            "order", "orders", "don_hang" -> "order"
            "trip", "trips", "cuoc_xe" -> "trip"
            "driver", "drivers", "tai_xe" -> "driver"
            "store", "stores", "cua_hang", "shop" -> "store"
            "message", "messages", "tin_nhan", "messenger" -> "message"
            else -> "unknown"
        }
    }

    /**
     * Sends the payload as one UTF-8 JSON POST with 4.5-second connect and read timeouts and a
     * stage header. Errors while opening, writing or reading the status code propagate to the
     * caller.
     */
    private fun postJson(endpoint: String, payload: JSONObject): JSONObject {
        val url = URL(endpoint)
        val conn = (url.openConnection() as HttpURLConnection)
        conn.requestMethod = "POST"
        conn.connectTimeout = 4500
        conn.readTimeout = 4500
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("X-LK24H-Offline-Stage", "142")
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(payload.toString()) }
        val code = conn.responseCode
        val text = try {
            // Non-2xx bodies are read from the error stream; if reading fails for any reason, the
            // body is treated as an empty JSON object.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
        } catch (_: Throwable) { "{}" }
        // A non-JSON body is wrapped with ok derived from the status, so a plain-text 200 reply
        // yields ok true and a plain-text 500 reply yields ok false, both with the raw text kept.
        return try { JSONObject(text) } catch (_: Throwable) { JSONObject().put("ok", code in 200..299).put("http_code", code).put("raw", text) }
    }

    private fun nowIso(): String { val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US); f.timeZone = TimeZone.getTimeZone("UTC"); return f.format(Date()) }
    /**
     * The 1000L multiplier keeps the millisecond arithmetic in Long; the timestamp uses the same
     * UTC format as nowIso.
     */
    private fun nowPlusSeconds(seconds: Int): String { val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US); f.timeZone = TimeZone.getTimeZone("UTC"); return f.format(Date(System.currentTimeMillis() + (seconds * 1000L))) }
    /**
     * Returns the digest as 64 lowercase hex characters, two per byte.
     */
    private fun sha256(input: String): String { val d = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8)); return d.joinToString("") { "%02x".format(it) } }
}
