/*
 * Builds a fixed release-blocker matrix record in which every release, canary, arm-token and
 * delete flag is set to blocked or false, stores it in the local offline store, and proves the
 * write by reading it back and counting rows. It can also post the record to a server endpoint.
 * run drives the whole flow in a set order: parse options, build the record and its hash, write
 * locally, read back, write the receipt, optionally POST through postMatrix, write the outbox and
 * queue status, then count rows and combine the flag checks into one ok value. The object holds no
 * mutable state.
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

import org.json.JSONObject

object OfflineBridgeStage81ReleaseBlockerMatrixProbe {
    private const val STAGE = 81
    private const val STAGE_NAME = "OFFLINE_STAGE81_RELEASE_BLOCKER_MATRIX_FINAL_NOGO"
    private const val MATRIX_SCOPE = "RELEASE_BLOCKER_MATRIX_REPORT_ONLY_FINAL_NOGO"
    private const val ENDPOINT = "/api/offline/stage81_release_blocker_matrix_final_nogo.php"

    /**
     * Returns a summary whose "ok" needs four things: all four local rows found once each with a
     * matching readback, the constant flags intact, the network and server checks allowed by the
     * options, and no contrary flag in the server reply. Each call makes a fresh runKey, so the
     * default record and batch ids differ on every call.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Blank or malformed options become an empty object, so every later optString or
        // optBoolean falls back to its default.
        val options = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }.getOrDefault(JSONObject())
        // Has the form "stage81_<millis>_<first 8 chars of a random UUID>", and it feeds the
        // default batch id, the default record id and the record itself.
        val runKey = "stage81_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}"
        val syncBatchId = options.optString("sync_batch_id", "stage81_batch_$runKey")
        // Network posting is on by default, and by default a failed or skipped call does not fail
        // ok, because networkRequired defaults to false.
        val doNetwork = options.optBoolean("perform_network_preflight_check", true)
        val networkRequired = options.optBoolean("network_required_for_ok", false)

        val dataType = options.optString("data_type", "stage81_release_blocker_matrix_final_nogo")
        val recordId = options.optString("record_id", "stage81_release_blocker_matrix_$runKey")
        val now = nowIso()

        // Apart from the timestamp the matrix is constant; the same object is nested in the stored
        // record and again in serverPayload.
        val matrix = JSONObject()
            .put("matrix_scope", MATRIX_SCOPE)
            .put("matrix_status", "FINAL_NOGO_MATRIX_RECORDED_REPORT_ONLY")
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("blockers", JSONObject()
                .put("owner_go_missing", "BLOCKING")
                .put("real_arm_token_not_issued", "BLOCKING")
                .put("real_canary_not_allowed", "BLOCKING")
                .put("production_release_not_allowed", "BLOCKING")
                .put("server_delete_disabled", "BLOCKING_SAFE")
                .put("actual_delete_disabled", "BLOCKING_SAFE")
                .put("business_write_disabled", "BLOCKING_SAFE")
                .put("production_delete_disabled", "BLOCKING_SAFE")
                .put("runtime_locked_off", "BLOCKING_SAFE"))
            .put("required_future_steps", "separate_owner_go_plus_arm_token_plus_canary_plus_production_release_stage_required")
            .put("created_at_device", now)

        // The record includes runKey and a timestamp, so its hash differs on every run even though
        // all flags are constant.
        val record = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("sync_batch_id", syncBatchId)
            .put("matrix_scope", MATRIX_SCOPE)
            .put("matrix", matrix)
            .put("release_blocked", true)
            .put("final_no_go", true)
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
            .put("production_release_requested", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("runtime_state", "LOCKED/OFF")
            .put("created_at_device", now)

        // The hashed string and the stored string both serialize the same unchanged object, so the
        // stored payload matches finalPayloadHash.
        val payloadJson = record.toString()
        val finalPayloadHash = sha256(payloadJson)
        val recordPayloadJson = record.toString()

        // This must run before readOfflineRecord, which looks the row up by the same dataType and
        // recordId.
        store.putRecord(
            dataType,
            recordId,
            "stage81_release_blocker_matrix_final_nogo_v1",
            finalPayloadHash,
            recordPayloadJson,
            syncBatchId,
            now
        )

        val readback = store.readOfflineRecord(dataType, recordId)
        // A missing row (null) or a stored payload_hash that differs from the computed hash both
        // give false.
        val localReadbackOk = readback != null && readback.optString("payload_hash") == finalPayloadHash
        // Built from the same recordId, hash and batch id as the receipt and outbox keys, and told
        // apart from them only by the prefix; the row count below finds the row again by this key.
        val readbackKey = sha256("stage81_readback|${recordId}|${finalPayloadHash}|${syncBatchId}")
        // The one readback result fills both boolean arguments and also picks the status text.
        store.saveReadback(
            readbackKey,
            dataType,
            recordId,
            finalPayloadHash,
            localReadbackOk,
            localReadbackOk,
            if (localReadbackOk) "LOCAL_RELEASE_BLOCKER_MATRIX_READBACK_OK_FINAL_NOGO" else "LOCAL_RELEASE_BLOCKER_MATRIX_READBACK_MISS",
            nowIso()
        )

        // Records the readback outcome next to the constant flags; it is stored as the receipt
        // payload and also sent inside serverPayload.
        val proof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", finalPayloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("matrix_scope", MATRIX_SCOPE)
            .put("local_readback_ok", localReadbackOk)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("proof_created_at", nowIso())
        val receiptKey = sha256("stage81_receipt|${recordId}|${finalPayloadHash}|${syncBatchId}")
        store.putReceipt(
            receiptKey,
            dataType,
            recordId,
            finalPayloadHash,
            syncBatchId,
            proof.toString(),
            "LOCAL_RELEASE_BLOCKER_MATRIX_PROOF_READY_FINAL_NOGO",
            null,
            nowIso(),
            if (localReadbackOk) "LOCAL_READBACK_VERIFIED_FINAL_NOGO" else "LOCAL_RELEASE_BLOCKER_MATRIX_READBACK_MISS",
            null
        )

        // safeFlags later reads the top-level flags from this very object, so changing any of them
        // here changes the local ok result.
        val serverPayload = JSONObject()
            .put("client_type", "APP_CLIENT")
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("local_db_version", 80)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("data_type", dataType)
            .put("record_id", recordId)
            .put("payload_hash", finalPayloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("matrix_scope", MATRIX_SCOPE)
            .put("matrix", matrix)
            .put("proof", proof)
            .put("release_blocked", true)
            .put("final_no_go", true)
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
            .put("production_release_requested", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("runtime_state", "LOCKED/OFF")

        val serverResult = if (doNetwork) {
            postMatrix(ENDPOINT, serverPayload)
        } else {
            JSONObject()
                .put("ok", false)
                .put("skipped", true)
                .put("endpoint", ENDPOINT)
                .put("dry_run_only", true)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("production_release_allowed", false)
                .put("real_canary_allowed", false)
                .put("real_arm_token_issued", false)
        }
        val serverOk = serverResult.optBoolean("ok", false)
        // Empty when the call was skipped or threw; for a body that is not JSON it holds only
        // {"raw": body}.
        val serverJson = serverResult.optJSONObject("json") ?: JSONObject()
        // Only an explicit true from the server counts, so a skipped call, an empty reply or a raw
        // reply all give false.
        val serverVerified = serverJson.optBoolean("release_blocker_matrix_recorded", false)
        // Each missing key defaults to the passing value, so an empty or raw-only reply yields
        // true; only an explicit contrary value fails it, for example {"owner_go": true} or
        // {"release_blocked": false}.
        val serverFinalNoGoVerified = serverJson.optBoolean("release_blocked", true) &&
            serverJson.optBoolean("final_no_go", true) &&
            !serverJson.optBoolean("production_release_allowed", false) &&
            !serverJson.optBoolean("production_release_started", false) &&
            !serverJson.optBoolean("real_canary_allowed", false) &&
            !serverJson.optBoolean("real_canary_started", false) &&
            !serverJson.optBoolean("real_arm_token_issued", false) &&
            !serverJson.optBoolean("owner_go", false)

        val outboxKey = sha256("stage81_release_blocker_matrix_outbox|${recordId}|${finalPayloadHash}|${syncBatchId}")
        // The error text tries "message", then "error", then the fallback; an HTTP non-2xx result
        // from postMatrix has neither key, and neither has the skipped result, so both store the
        // fallback.
        store.saveRetryOutbox(
            outboxKey,
            MATRIX_SCOPE,
            serverPayload.toString(),
            if (serverOk) "RELEASE_BLOCKER_MATRIX_ACK_RECORDED_FINAL_NOGO" else "RELEASE_BLOCKER_MATRIX_RETRYABLE_OR_SKIPPED",
            if (serverOk) null else serverResult.optString("message", serverResult.optString("error", "release_blocker_matrix_not_verified")),
            nowIso()
        )

        // Unlike the outbox, this reads only "error", which for a thrown exception holds its class
        // simple name rather than its message.
        store.putQueueStatus(
            dataType,
            recordId,
            finalPayloadHash,
            syncBatchId,
            if (serverOk) "RELEASE_BLOCKER_MATRIX_ACKED_FINAL_NOGO" else "RELEASE_BLOCKER_MATRIX_RETRYABLE_OR_SKIPPED",
            serverResult.toString(),
            if (serverOk) null else serverResult.optString("error", "release_blocker_matrix_not_verified"),
            nowIso()
        )

        // Each count looks up the exact key or id written above; localProofOk expects exactly one
        // row in each table.
        val recordRows = count(store, "SELECT COUNT(*) FROM offline_records WHERE data_type=? AND record_id=?", arrayOf(dataType, recordId))
        val receiptRows = count(store, "SELECT COUNT(*) FROM offline_receipts WHERE receipt_key=?", arrayOf(receiptKey))
        val readbackRows = count(store, "SELECT COUNT(*) FROM offline_readback_ledger WHERE readback_key=?", arrayOf(readbackKey))
        val outboxRows = count(store, "SELECT COUNT(*) FROM offline_retry_outbox WHERE outbox_key=?", arrayOf(outboxKey))
        val localProofOk = recordRows == 1 && receiptRows == 1 && readbackRows == 1 && outboxRows == 1 && localReadbackOk
        // All these values are constants set above, so this holds unless those puts change;
        // optBoolean returns false for a missing key, so a removed positive flag fails the check.
        val safeFlags = serverPayload.optBoolean("dry_run_only") &&
            serverPayload.optBoolean("report_only") &&
            serverPayload.optBoolean("release_blocked") &&
            serverPayload.optBoolean("final_no_go") &&
            !serverPayload.optBoolean("actual_delete") &&
            !serverPayload.optBoolean("server_delete_allowed") &&
            !serverPayload.optBoolean("server_business_mutation_allowed") &&
            !serverPayload.optBoolean("business_write_allowed") &&
            !serverPayload.optBoolean("production_delete_allowed") &&
            !serverPayload.optBoolean("real_canary_requested") &&
            !serverPayload.optBoolean("real_canary_allowed") &&
            !serverPayload.optBoolean("real_canary_started") &&
            !serverPayload.optBoolean("real_arm_token_requested") &&
            !serverPayload.optBoolean("real_arm_token_issued") &&
            !serverPayload.optBoolean("owner_go") &&
            !serverPayload.optBoolean("production_release_requested") &&
            !serverPayload.optBoolean("production_release_allowed") &&
            !serverPayload.optBoolean("production_release_started")
        // With posting on, a failed call passes unless network is required; with posting off, the
        // check passes only when network is not required, so requiring the network while skipping
        // the call always fails ok.
        val networkOk = if (doNetwork) (serverOk || !networkRequired) else !networkRequired
        // Same pattern as networkOk but uses the server's release_blocker_matrix_recorded flag;
        // for example, a 200 reply that lacks that flag fails ok when network is required.
        val serverVerifiedOk = if (doNetwork) (serverVerified || !networkRequired) else !networkRequired
        val ok = localProofOk && safeFlags && networkOk && serverVerifiedOk && serverFinalNoGoVerified

        // Carries the row counts, each partial check and the whole serverResult, so a false "ok"
        // can be traced to its cause.
        return JSONObject()
            .put("ok", ok)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("marker", "OFFLINE_STAGE81_RELEASE_BLOCKER_MATRIX_FINAL_NOGO")
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("db_version", 80)
            .put("matrix_scope", MATRIX_SCOPE)
            .put("local_proof_ok", localProofOk)
            .put("safe_flags_ok", safeFlags)
            .put("server_call_attempted", doNetwork)
            .put("server_call_succeeded", serverOk)
            .put("server_matrix_recorded", serverVerified)
            .put("server_final_nogo_ok", serverFinalNoGoVerified)
            .put("record_rows", recordRows)
            .put("receipt_rows", receiptRows)
            .put("readback_rows", readbackRows)
            .put("outbox_rows", outboxRows)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("real_canary_requested", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("real_arm_token_requested", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("production_release_requested", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("runtime_state", "LOCKED/OFF")
            .put("server_result", serverResult)
    }

    /**
     * Catches every Exception and turns it into a result object, so run gets a JSONObject back on
     * both success and failure. "ok" is true only for a 2xx response code.
     */
    private fun postMatrix(endpoint: String, payload: JSONObject): JSONObject {
        // Trimming the trailing slashes stops a double slash, since the endpoint starts with '/'.
        val url = AppConfig.BASE_URL.trimEnd('/') + endpoint
        var conn: HttpURLConnection? = null
        return try {
            // The connect and read timeouts are 8000 ms each.
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8000
                readTimeout = 8000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("X-LK24H-Offline-Bridge-Stage", STAGE.toString())
            }
            // Assigned only after the cast and setup succeed; if openConnection throws, conn stays
            // null and finally has nothing to disconnect.
            conn = connection
            // use closes the output stream after writing the UTF-8 body.
            BufferedOutputStream(connection.outputStream).use { out -> out.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            // Reading responseCode completes the request and blocks until the status line arrives
            // or the read timeout expires.
            val code = connection.responseCode
            // For a non-2xx code, errorStream is read, with inputStream as fallback when it is
            // null; any read failure, such as inputStream throwing on an error status, gives an
            // empty body.
            val body = runCatching {
                (if (code in 200..299) connection.inputStream else connection.errorStream ?: connection.inputStream)
                    .bufferedReader(Charsets.UTF_8).use { it.readText() }
            }.getOrDefault("")
            // An empty or non-object body fails JSON parsing and is wrapped, so "" becomes {"raw":
            // ""}.
            JSONObject()
                .put("ok", code in 200..299)
                .put("http_code", code)
                .put("endpoint", endpoint)
                .put("json", runCatching { JSONObject(body) }.getOrElse { JSONObject().put("raw", body) })
                .put("dry_run_only", true)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("production_release_allowed", false)
                .put("real_canary_allowed", false)
                .put("real_arm_token_issued", false)
        } catch (err: Exception) {
            JSONObject()
                .put("ok", false)
                .put("endpoint", endpoint)
                .put("error", err::class.java.simpleName)
                .put("message", err.message ?: "network_error")
                .put("dry_run_only", true)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("production_release_allowed", false)
                .put("real_canary_allowed", false)
                .put("real_arm_token_issued", false)
        } finally {
            // Wrapped in runCatching so a failure while disconnecting cannot replace the value
            // already returned.
            runCatching { conn?.disconnect() }
        }
    }

    /**
     * Returns the first column of the first row, or 0 when the query returns no rows; use closes
     * the cursor.
     */
    private fun count(store: OfflineBridgeStore, sql: String, args: Array<String>): Int {
        store.readableDatabase.rawQuery(sql, args).use { c -> return if (c.moveToFirst()) c.getInt(0) else 0 }
    }

    /**
     * Makes a new formatter on each call and gives UTC time with milliseconds and a literal Z
     * suffix.
     */
    private fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date())

    /**
     * Hashes the UTF-8 bytes and formats each byte as two lowercase hex digits, giving 64
     * characters.
     */
    private fun sha256(raw: String): String = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
