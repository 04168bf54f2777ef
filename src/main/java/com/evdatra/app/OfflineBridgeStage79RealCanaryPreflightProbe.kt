/*
 * Builds a locked, report-only preflight record, keeps a local proof trail for it, optionally
 * posts it to a server endpoint, and returns one JSON summary of the outcome. The run method does
 * the work in a fixed order. It writes the record, reads it back by its hash, writes a receipt
 * that uses that readback result, and then calls the server. It then stores the retry outbox and
 * queue status, and only after every write does it count the rows. The helpers handle HTTP, row
 * counts, UTC timestamps and SHA-256 hex, and the object holds no state between runs.
 */
package com.evdatra.app

import android.content.Context
import java.io.BufferedOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.io.use
import org.json.JSONObject

object OfflineBridgeStage79RealCanaryPreflightProbe {

    private const val STAGE = 79
    private const val STAGE_NAME = "OFFLINE_STAGE79_REAL_CANARY_PREFLIGHT_NO_REAL_CANARY"
    private const val PREFLIGHT_SCOPE = "REAL_CANARY_PREFLIGHT_REPORT_ONLY_NO_REAL_CANARY"
    private const val ENDPOINT = "/api/offline/stage79_real_canary_preflight_no_real_canary.php"

    /**
     * Returns a summary whose ok is true only when local rows and readback check out, the request
     * flags match their fixed values, the server body reports no canary, and any server gates the
     * caller made mandatory also pass.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Blank or malformed options JSON becomes an empty object, so every option falls back to
        // its default instead of throwing.
        val options = runCatching {
            if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        }.getOrDefault(JSONObject())

        val now = System.currentTimeMillis()
        // Wall-clock millis plus the first 8 hex characters of a random UUID, so two runs in the
        // same millisecond still get distinct keys.
        val runKey = "stage79_" + now + "_" + UUID.randomUUID().toString().take(8)
        val syncBatchId = options.optString("sync_batch_id", "stage79_batch_" + runKey)
        // The server call is on by default but not required by default, so a failed or skipped
        // call alone does not make ok false.
        val performNetworkCheck = options.optBoolean("perform_network_preflight_check", true)
        val networkRequired = options.optBoolean("network_required_for_ok", false)

        val dataType = options.optString("data_type", "stage79_real_canary_preflight_no_real_canary")
        // Unless the caller passes record_id, each run gets a fresh id derived from runKey, which
        // also changes every hash-derived key below.
        val recordId = options.optString("record_id", "stage79_canary_preflight_" + runKey)
        val createdAt = nowIso()
        // This nested object is placed in both the stored payload and the server request, so both
        // carry the same preflight block and timestamp.
        val preflightPayload = JSONObject()
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("preflight_status", "REAL_CANARY_PREFLIGHT_BUILT_REPORT_ONLY_NO_CANARY")
            .put("real_canary_requested", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("real_canary_cohort_size", 0)
            .put("real_arm_token_requested", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("production_release_allowed", false)
            .put("required_future_steps", "separate_owner_go_plus_separate_arm_token_plus_separate_canary_stage_required")
            .put("created_at_device", createdAt)

        val payload = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("preflight", preflightPayload)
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
            .put("created_at_device", createdAt)

        val payloadJson = payload.toString()
        // The hash covers the exact serialized string, and putRecord stores it next to the payload
        // for the readback comparison.
        val payloadHash = sha256(payloadJson)
        store.putRecord(dataType, recordId, "stage79_real_canary_preflight_no_real_canary_v1", payloadHash, payloadJson, syncBatchId, createdAt)

        // Verification compares the stored payload_hash field with the hash just computed. It does
        // not rehash the stored payload, and a missing row counts as a miss.
        val readback = store.readOfflineRecord(dataType, recordId)
        val readbackVerified = readback != null && readback.optString("payload_hash") == payloadHash
        // The key is deterministic from record id, hash and batch id, so count() below can find
        // this exact ledger row again.
        val readbackKey = sha256("stage79_readback|" + recordId + "|" + payloadHash + "|" + syncBatchId)
        val readbackStatus = if (readbackVerified) "LOCAL_CANARY_PREFLIGHT_READBACK_OK_NO_REAL_CANARY" else "LOCAL_CANARY_PREFLIGHT_READBACK_MISS"
        store.saveReadback(readbackKey, dataType, recordId, payloadHash, readbackVerified, readbackVerified, readbackStatus, nowIso())

        val deviceProof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", readbackVerified)
            .put("real_canary_requested", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("real_arm_token_requested", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("proof_created_at", nowIso())

        // The receipt key uses its own prefix, so it never equals the readback or outbox key built
        // from the same three values.
        val receiptKey = sha256("stage79_receipt|" + recordId + "|" + payloadHash + "|" + syncBatchId)
        store.putReceipt(receiptKey, dataType, recordId, payloadHash, syncBatchId, deviceProof.toString(), "LOCAL_REAL_CANARY_PREFLIGHT_PROOF_READY_NO_CANARY", null, nowIso(), if (readbackVerified) "LOCAL_READBACK_VERIFIED_NO_REAL_CANARY" else "LOCAL_CANARY_PREFLIGHT_READBACK_MISS", null)

        val request = JSONObject()
            .put("client_type", "APP_CLIENT")
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("local_db_version", 80)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("data_type", dataType)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("preflight", preflightPayload)
            .put("proof", deviceProof)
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

        // With the check disabled, a local result with ok false and skipped true is used, so
        // networkOk is false and serverJson ends up empty.
        val serverResult = if (performNetworkCheck) postPreflight(ENDPOINT, request) else JSONObject()
            .put("ok", false)
            .put("skipped", true)
            .put("reason", "perform_network_preflight_check_false")
            .put("endpoint", ENDPOINT)
            .put("dry_run_only", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("real_arm_token_issued", false)

        val networkOk = serverResult.optBoolean("ok", false)
        // A missing or non-object "json" gives an empty object. Because every optBoolean here
        // defaults to false, that makes serverRecorded false and serverNoCanary true.
        val serverJson = serverResult.optJSONObject("json") ?: JSONObject()
        val serverRecorded = serverJson.optBoolean("canary_preflight_recorded", false)
        val serverNoCanary = serverJson.optBoolean("real_canary_allowed", false) == false
            && serverJson.optBoolean("real_canary_started", false) == false
            && serverJson.optBoolean("real_arm_token_issued", false) == false
            && serverJson.optBoolean("owner_go", false) == false

        val outboxKey = sha256("stage79_canary_preflight_outbox|" + recordId + "|" + payloadHash + "|" + syncBatchId)
        // The full request is saved for retry. Its error text prefers "message", then "error",
        // then a fixed fallback, while the queue status below uses "error" only.
        store.saveRetryOutbox(
            outboxKey,
            PREFLIGHT_SCOPE,
            request.toString(),
            if (networkOk) "CANARY_PREFLIGHT_ACK_RECORDED_NO_CANARY" else "CANARY_PREFLIGHT_RETRYABLE_OR_SKIPPED",
            if (networkOk) null else serverResult.optString("message", serverResult.optString("error", "canary_preflight_not_verified")),
            nowIso()
        )
        store.putQueueStatus(dataType, recordId, payloadHash, syncBatchId, if (networkOk) "CANARY_PREFLIGHT_ACKED_NO_CANARY" else "CANARY_PREFLIGHT_RETRYABLE_OR_SKIPPED", serverResult.toString(), if (networkOk) null else serverResult.optString("error", "canary_preflight_not_verified"), nowIso())

        // Each count must be exactly 1 for localProofOk, so a missing row or a duplicate under the
        // same key both fail.
        val recordCount = count(store, "SELECT COUNT(*) FROM offline_records WHERE data_type=? AND record_id=?", arrayOf(dataType, recordId))
        val receiptCount = count(store, "SELECT COUNT(*) FROM offline_receipts WHERE receipt_key=?", arrayOf(receiptKey))
        val readbackCount = count(store, "SELECT COUNT(*) FROM offline_readback_ledger WHERE readback_key=?", arrayOf(readbackKey))
        val outboxCount = count(store, "SELECT COUNT(*) FROM offline_retry_outbox WHERE outbox_key=?", arrayOf(outboxKey))
        val localProofOk = recordCount == 1 && receiptCount == 1 && readbackCount == 1 && outboxCount == 1 && readbackVerified
        // Re-reads the flags from the request built above; optBoolean without a default returns
        // false for a missing key, so a missing dry_run_only or report_only fails this check.
        val safeFlagsOk = request.optBoolean("dry_run_only")
            && request.optBoolean("report_only")
            && request.optBoolean("actual_delete") == false
            && request.optBoolean("server_delete_allowed") == false
            && request.optBoolean("server_business_mutation_allowed") == false
            && request.optBoolean("business_write_allowed") == false
            && request.optBoolean("production_delete_allowed") == false
            && request.optBoolean("real_canary_requested") == false
            && request.optBoolean("real_canary_allowed") == false
            && request.optBoolean("real_canary_started") == false
            && request.optBoolean("real_arm_token_requested") == false
            && request.optBoolean("real_arm_token_issued") == false
            && request.optBoolean("owner_go") == false
            && request.optBoolean("production_release_allowed") == false

        // The server call only gates the result when the caller asked for it to be required.
        val networkGateOk = !(!networkOk && networkRequired)
        // With networkRequired false this is always true. With it true, the server body must
        // contain canary_preflight_recorded true; for example, a 200 response without that key
        // gives false here and ok false.
        val serverProofOk = !(!serverRecorded && networkRequired)
        // serverNoCanary is not gated by networkRequired, so a server body reporting
        // real_canary_allowed true makes ok false even when the network was optional.
        val ok = localProofOk && safeFlagsOk && networkGateOk && serverProofOk && serverNoCanary

        return JSONObject()
            .put("ok", ok)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("marker", STAGE_NAME)
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("db_version", 80)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_proof_ok", localProofOk)
            .put("safe_flags_ok", safeFlagsOk)
            .put("server_call_attempted", performNetworkCheck)
            .put("server_call_succeeded", networkOk)
            .put("server_preflight_recorded", serverRecorded)
            .put("server_no_canary_ok", serverNoCanary)
            .put("record_rows", recordCount)
            .put("receipt_rows", receiptCount)
            .put("readback_rows", readbackCount)
            .put("outbox_rows", outboxCount)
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
            .put("server_result", serverResult)
    }

    /**
     * Joins the base URL and the path after trimming trailing slashes, so a base ending in "/"
     * plus "/api/..." yields a single slash. Any Exception becomes an ok false result instead of
     * propagating.
     */
    private fun postPreflight(path: String, payload: JSONObject): JSONObject {
        val url = AppConfig.BASE_URL.trimEnd('/') + path
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // Connect and read each have their own 8-second limit.
                connectTimeout = 8000
                readTimeout = 8000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("X-LK24H-Offline-Bridge-Stage", STAGE.toString())
            }
            // The body is written and its stream closed before responseCode is read, and reading
            // the code is what completes the exchange.
            BufferedOutputStream(conn!!.outputStream).use { out ->
                out.write(payload.toString().toByteArray(Charsets.UTF_8))
            }
            val code = conn!!.responseCode
            val text = runCatching {
                // Non-2xx responses read errorStream, falling back to inputStream when it is null.
                // Any failure while reading leaves the text empty.
                val stream = if (code in 200..299) conn!!.inputStream else (conn!!.errorStream ?: conn!!.inputStream)
                stream.bufferedReader().use { it.readText() }
            }.getOrDefault("")
            // A body that is not a JSON object, including an empty one, is wrapped as {"raw":
            // text}, so the "json" key is always an object.
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject().put("raw", text))
            // ok reflects the HTTP status only; whether the server recorded anything is judged by
            // run from the parsed body.
            JSONObject()
                .put("ok", code in 200..299)
                .put("http_code", code)
                .put("endpoint", path)
                .put("json", json)
                .put("dry_run_only", true)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("real_canary_allowed", false)
                .put("real_canary_started", false)
                .put("real_arm_token_issued", false)
        } catch (e: Exception) {
            // Reports the exception's simple class name as error and its message, or
            // "network_error" when the message is null.
            JSONObject()
                .put("ok", false)
                .put("endpoint", path)
                .put("error", e.javaClass.simpleName)
                .put("message", e.message ?: "network_error")
                .put("dry_run_only", true)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("real_canary_allowed", false)
                .put("real_canary_started", false)
                .put("real_arm_token_issued", false)
        } finally {
            // Disconnect failures are swallowed so they cannot replace the result already chosen
            // by try or catch.
            runCatching { conn?.disconnect() }
        }
    }

    /**
     * Returns the first column of the first row, or 0 for an empty cursor; use closes the cursor
     * on every path.
     */
    private fun count(store: OfflineBridgeStore, sql: String, args: Array<String>): Int {
        store.readableDatabase.rawQuery(sql, args).use { c ->
            return if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    /**
     * Makes a new formatter per call so no formatter instance is shared. Each call reads the clock
     * again, so timestamps in one run can differ slightly.
     */
    private fun nowIso(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    /**
     * Encodes each digest byte as two lowercase hex digits, giving a 64-character string.
     */
    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
