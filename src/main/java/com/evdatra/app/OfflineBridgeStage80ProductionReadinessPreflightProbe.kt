/*
 * Builds a report-only production readiness preflight record, stores it on the device through
 * OfflineBridgeStore, reads it back, and can post a summary to the server. run does everything in
 * one pass. It first writes the record, then a readback ledger entry and a receipt. Once the
 * server result is known it writes a retry-outbox entry and a queue status. It then counts the
 * rows under each key and combines those counts with the request flags and the server reply into a
 * single ok. Every release and canary flag it sends or returns is a fixed false, and network
 * failures come back inside the JSON summary rather than as exceptions.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject
import java.io.BufferedOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

object OfflineBridgeStage80ProductionReadinessPreflightProbe {
    private const val STAGE = 80
    private const val STAGE_NAME = "OFFLINE_STAGE80_PRODUCTION_READINESS_PREFLIGHT_NO_RELEASE"
    private const val PREFLIGHT_SCOPE = "PRODUCTION_READINESS_PREFLIGHT_REPORT_ONLY_NO_RELEASE"
    /**
     * Appended to AppConfig.BASE_URL in postPreflight, and echoed as endpoint in every server
     * result, including the skipped one.
     */
    private const val ENDPOINT = "/api/offline/stage80_production_readiness_preflight_no_release.php"

    /**
     * Everything, including the optional HTTP call, runs on the calling thread and blocks it until
     * the whole sequence is done.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Null, blank or malformed options all fall back to an empty object, so every opt read
        // below then takes its default.
        val options = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }.getOrElse { JSONObject() }
        val now = System.currentTimeMillis()
        // Unique per call: the time in milliseconds plus the first 8 hex characters of a random
        // UUID; for example, now 1234 gives stage80_1234_ followed by 8 hex characters. It feeds
        // the default batch id and record id, so a call without options writes fresh keys.
        val runKey = "stage80_${now}_" + UUID.randomUUID().toString().take(8)
        val batchId = options.optString("sync_batch_id", "stage80_batch_$runKey")
        // The check is on by default, but with the default for the next option a failed or skipped
        // call does not fail ok.
        val networkCheck = options.optBoolean("perform_network_preflight_check", true)
        val requireNetworkOk = options.optBoolean("network_required_for_ok", false)
        val dataType = options.optString("data_type", "stage80_production_readiness_preflight_no_release")
        val recordId = options.optString("record_id", "stage80_production_readiness_preflight_$runKey")
        // A single timestamp is shared by preflight and payload, so both carry the same
        // created_at_device; later steps call nowIso again and may get a later time.
        val iso = nowIso()
        val preflight = JSONObject()
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("preflight_status", "PRODUCTION_READINESS_PREFLIGHT_BUILT_REPORT_ONLY_NO_RELEASE")
            .put("real_canary_requested", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("real_canary_cohort_size", 0)
            .put("real_arm_token_requested", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("production_release_allowed", false)
            .put("required_future_steps", "separate_owner_go_plus_separate_arm_token_plus_separate_production_stage_required")
            .put("created_at_device", iso)

        // This is the object that gets hashed and stored locally; it repeats the preflight's false
        // flags at top level and adds the transit-only and no-delete markers.
        val payload = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("sync_batch_id", batchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("preflight", preflight)
            .put("device_first_required", true)
            .put("server_transit_mode", "TRANSIT_ONLY")
            .put("server_storage_allowed", false)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("server_business_mutation_allowed", false)
            .put("business_write_allowed", false)
            .put("production_delete_allowed", false)
            .put("real_canary_requested", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("real_arm_token_requested", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("production_release_allowed", false)
            .put("runtime_state", "LOCKED/OFF")
            .put("created_at_device", iso)

        // The hash is taken over the exact string stored on the next line, so the readback can be
        // matched against it. Because the payload includes runKey and a timestamp, two runs give
        // different hashes even with the same record_id.
        val payloadHash = sha256(payload.toString())
        store.putRecord(dataType, recordId, "stage80_production_readiness_preflight_no_release_v1", payloadHash, payload.toString(), batchId, iso)
        val localReadback = store.readOfflineRecord(dataType, recordId)
        // A missing row gives false, and so does a row that reports any other payload_hash.
        val readbackOk = localReadback != null && localReadback.optString("payload_hash") == payloadHash
        // The readback, receipt and outbox keys all hash record id, payload hash and batch id with
        // different prefixes, so the three keys differ from one another but repeat for identical
        // inputs.
        val readbackKey = sha256("stage80_readback|$recordId|$payloadHash|$batchId")
        // The ledger row is written even on a miss, with the MISS status, so readbackRows can
        // still be 1 while readbackOk is false; in that case localProof fails on readbackOk
        // itself.
        store.saveReadback(readbackKey, dataType, recordId, payloadHash, readbackOk, readbackOk, if (readbackOk) "LOCAL_PRODUCTION_READINESS_PREFLIGHT_READBACK_OK_NO_RELEASE" else "LOCAL_PRODUCTION_READINESS_PREFLIGHT_READBACK_MISS", nowIso())

        val proof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", batchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", readbackOk)
            .put("real_canary_requested", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("real_arm_token_requested", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("proof_created_at", nowIso())
        val receiptKey = sha256("stage80_receipt|$recordId|$payloadHash|$batchId")
        // Like the ledger row, the receipt is written whether or not the readback matched; only
        // its status text reflects the outcome.
        store.putReceipt(receiptKey, dataType, recordId, payloadHash, batchId, proof.toString(), "LOCAL_PRODUCTION_READINESS_PREFLIGHT_PROOF_READY_NO_RELEASE", null, nowIso(), if (readbackOk) "LOCAL_READBACK_VERIFIED_NO_RELEASE" else "LOCAL_PRODUCTION_READINESS_PREFLIGHT_READBACK_MISS", null)

        // Bundles preflight and proof with the same fixed flags; flagsOk below reads those flags
        // back from this object.
        val request = JSONObject()
            .put("client_type", "APP_CLIENT")
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("local_db_version", STAGE)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("data_type", dataType)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", batchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("preflight", preflight)
            .put("proof", proof)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("server_business_mutation_allowed", false)
            .put("business_write_allowed", false)
            .put("production_delete_allowed", false)
            .put("real_canary_requested", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("real_arm_token_requested", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("production_release_allowed", false)
            .put("runtime_state", "LOCKED/OFF")

        // When skipped, the result has no "json" object, so serverRecorded is false.
        val server = if (networkCheck) postPreflight(ENDPOINT, request) else JSONObject()
            .put("ok", false).put("skipped", true).put("reason", "perform_network_preflight_check_false").put("endpoint", ENDPOINT)
            .put("dry_run_only", true).put("actual_delete", false).put("server_delete_allowed", false).put("real_canary_allowed", false).put("real_canary_started", false).put("real_arm_token_issued", false)
        val serverOk = server.optBoolean("ok", false)
        // A transport error or the skipped branch has no json, so this empty fallback makes every
        // optBoolean below take its default of false.
        val payloadJson = server.optJSONObject("json") ?: JSONObject()
        val serverRecorded = payloadJson.optBoolean("production_readiness_preflight_recorded", false)
        // True unless the reply explicitly sets one of these four fields to true. A missing reply
        // therefore passes; for example, a skipped call yields true.
        val serverNoCanaryOk = !payloadJson.optBoolean("real_canary_allowed", false) && !payloadJson.optBoolean("real_canary_started", false) && !payloadJson.optBoolean("real_arm_token_issued", false) && !payloadJson.optBoolean("owner_go", false)

        val outboxKey = sha256("stage80_production_readiness_preflight_outbox|$recordId|$payloadHash|$batchId")
        // The error text prefers message, then error, then the default. A non-2xx HTTP reply has
        // neither at top level, and the skipped result has only reason, so both record the default
        // string.
        store.saveRetryOutbox(outboxKey, PREFLIGHT_SCOPE, request.toString(), if (serverOk) "PRODUCTION_READINESS_PREFLIGHT_ACK_RECORDED_NO_RELEASE" else "PRODUCTION_READINESS_PREFLIGHT_RETRYABLE_OR_SKIPPED", if (serverOk) null else server.optString("message", server.optString("error", "production_readiness_preflight_not_verified")), nowIso())
        // The queue status stores the whole server result but takes its text only from error, so
        // for the same failure it can differ from the outbox text.
        store.putQueueStatus(dataType, recordId, payloadHash, batchId, if (serverOk) "PRODUCTION_READINESS_PREFLIGHT_ACKED_NO_RELEASE" else "PRODUCTION_READINESS_PREFLIGHT_RETRYABLE_OR_SKIPPED", server.toString(), if (serverOk) null else server.optString("error", "production_readiness_preflight_not_verified"), nowIso())

        // These counts run after all writes. Any count other than exactly 1, including 0 from a
        // failed write, makes localProof false.
        val recordRows = count(store, "SELECT COUNT(*) FROM offline_records WHERE data_type=? AND record_id=?", arrayOf(dataType, recordId))
        val receiptRows = count(store, "SELECT COUNT(*) FROM offline_receipts WHERE receipt_key=?", arrayOf(receiptKey))
        val readbackRows = count(store, "SELECT COUNT(*) FROM offline_readback_ledger WHERE readback_key=?", arrayOf(readbackKey))
        val retryRows = count(store, "SELECT COUNT(*) FROM offline_retry_outbox WHERE outbox_key=?", arrayOf(outboxKey))
        val localProof = recordRows == 1 && receiptRows == 1 && readbackRows == 1 && retryRows == 1 && readbackOk
        // The flags are read back from request rather than taken from constants. optBoolean
        // returns false for a missing key, so a dropped dry_run_only or report_only fails this
        // check, while a dropped false flag still passes.
        val flagsOk = request.optBoolean("dry_run_only") && request.optBoolean("report_only") && !request.optBoolean("actual_delete") && !request.optBoolean("server_delete_allowed") && !request.optBoolean("server_business_mutation_allowed") && !request.optBoolean("business_write_allowed") && !request.optBoolean("production_delete_allowed") && !request.optBoolean("real_canary_requested") && !request.optBoolean("real_canary_allowed") && !request.optBoolean("real_canary_started") && !request.optBoolean("real_arm_token_requested") && !request.optBoolean("real_arm_token_issued") && !request.optBoolean("owner_go") && !request.optBoolean("production_release_allowed")
        // Equivalent to serverOk || !requireNetworkOk. With network_required_for_ok false this is
        // always true; with it true, a skipped check, a thrown error or any non-2xx reply makes it
        // false.
        val networkOk = !(!serverOk && requireNetworkOk)
        // Same shape as networkOk, but it requires the server to confirm
        // production_readiness_preflight_recorded only when network_required_for_ok is true.
        val serverRecordedOk = !(!serverRecorded && requireNetworkOk)
        val ok = localProof && flagsOk && networkOk && serverRecordedOk && serverNoCanaryOk
        // The summary repeats the fixed false flags and embeds the full server result, so
        // http_code, error and message stay visible to the caller.
        return JSONObject()
            .put("ok", ok)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("marker", STAGE_NAME)
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("db_version", STAGE)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_proof_ok", localProof)
            .put("safe_flags_ok", flagsOk)
            .put("server_call_attempted", networkCheck)
            .put("server_call_succeeded", serverOk)
            .put("server_preflight_recorded", serverRecorded)
            .put("server_no_release_ok", serverNoCanaryOk)
            .put("record_rows", recordRows)
            .put("receipt_rows", receiptRows)
            .put("readback_rows", readbackRows)
            .put("outbox_rows", retryRows)
            .put("real_canary_requested", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("real_arm_token_requested", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("production_release_allowed", false)
            .put("runtime_state", "LOCKED/OFF")
            .put("server_result", server)
    }

    /**
     * Sends payload as UTF-8 JSON and never throws for network or HTTP failures. It returns ok
     * true only for codes 200..299, with the parsed reply under json, or ok false with the
     * exception's simple class name and message.
     */
    private fun postPreflight(path: String, payload: JSONObject): JSONObject {
        // trimEnd drops any trailing slashes from BASE_URL, so joining it with path's leading
        // slash leaves exactly one; for example, host/ plus /api/x becomes host/api/x.
        val endpoint = AppConfig.BASE_URL.trimEnd('/') + path
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // Connect and read each wait at most 8 seconds, so an unresponsive server blocks
                // the caller for roughly that long per phase.
                connectTimeout = 8000
                readTimeout = 8000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("X-LK24H-Offline-Bridge-Stage", STAGE.toString())
            }
            // The body is written and its stream closed before responseCode, which is the call
            // that waits for the reply.
            BufferedOutputStream(conn.outputStream).use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // Any failure while reading the body leaves an empty string, which then fails JSON
            // parsing and is stored under raw.
            val body = runCatching {
                // Error responses are read from the error stream when one is available.
                val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
                stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            }.getOrDefault("")
            // A body that is not a JSON object, such as an HTML error page, is kept as text under
            // raw so the caller still sees it.
            val json = runCatching { JSONObject(body) }.getOrElse { JSONObject().put("raw", body) }
            return JSONObject().put("ok", code in 200..299).put("http_code", code).put("endpoint", path).put("json", json).put("dry_run_only", true).put("actual_delete", false).put("server_delete_allowed", false).put("real_canary_allowed", false).put("real_canary_started", false).put("real_arm_token_issued", false)
        } catch (e: Exception) {
            // Catches failures from URL parsing, connecting, writing and reading the status;
            // message falls back to network_error when the exception has none.
            return JSONObject().put("ok", false).put("endpoint", path).put("error", e.javaClass.simpleName).put("message", e.message ?: "network_error").put("dry_run_only", true).put("actual_delete", false).put("server_delete_allowed", false).put("real_canary_allowed", false).put("real_canary_started", false).put("real_arm_token_issued", false)
        } finally {
            // Runs after both returns and after the exception path. conn stays null if opening the
            // connection failed, which is why the ?. call is used.
            conn?.disconnect()
        }
    }

    /**
     * Returns the first column of the first row, or 0 when the query yields no rows; use closes
     * the cursor either way.
     */
    private fun count(store: OfflineBridgeStore, sql: String, args: Array<String>): Int = store.readableDatabase.rawQuery(sql, args).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }
    /**
     * Builds a new formatter on each call, so no instance is shared between threads. The time zone
     * is UTC, and the Z is a literal, with milliseconds included.
     */
    private fun nowIso(): String { val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US); fmt.timeZone = TimeZone.getTimeZone("UTC"); return fmt.format(Date()) }
    /**
     * Produces lowercase hex with two digits per byte (%02x prints a negative Byte as its unsigned
     * value), so the result is always 64 characters.
     */
    private fun sha256(value: String): String { val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)); return digest.joinToString("") { "%02x".format(it) } }
}
