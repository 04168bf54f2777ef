/*
 * Builds a report-only readiness dossier and records it in the local offline store as a record,
 * readback ledger entry, receipt, retry outbox entry and queue status, then optionally POSTs it to
 * a server endpoint. run drives the whole sequence in a fixed order: write the record, read it
 * back, store the receipt, make the network call, then store the outbox and queue status, and
 * finally count the stored rows. The derived keys are SHA-256 hashes of a prefix joined with
 * recordId, payloadHash and syncBatchId by '|'. The payload carries a run key built from the clock
 * and a random UUID, so each run gets a fresh hash and fresh keys. The returned JSON combines the
 * local checks, the flag checks and the server checks into one ok value.
 */
package com.evdatra.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONObject

/**
 * Holds no mutable state; every call to run works only through the OfflineBridgeStore it creates
 * from the given Context.
 */
object OfflineBridgeStage82OwnerGoReadinessDossierProbe {
    /**
     * Sent both in the JSON bodies and as the stage request header in postDossier.
     */
    private const val STAGE = 82
    private const val STAGE_NAME = "OFFLINE_STAGE82_OWNER_GO_READINESS_DOSSIER_NO_OWNER_GO"
    /**
     * Appended to AppConfig.BASE_URL by postDossier and echoed as "endpoint" in every server
     * result, including the skipped one.
     */
    private const val ENDPOINT = "/api/offline/stage82_owner_go_readiness_dossier_no_owner_go.php"
    private const val DOSSIER_SCOPE = "OWNER_GO_READINESS_DOSSIER_REPORT_ONLY_NO_OWNER_GO"

    /**
     * Runs the full dossier flow synchronously, including a blocking HTTP call when the network
     * check is on. It returns a summary whose "ok" requires all of the following: local rows
     * present, request flags matching, the server conditions met and no owner-go signals from the
     * server.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Null, blank or malformed options all fall back to an empty object. For example, "{x"
        // fails to parse, so every option below takes its default.
        val options = runCatching { JSONObject(optionsJson?.takeIf { it.isNotBlank() } ?: "{}") }.getOrDefault(JSONObject())
        val ts = System.currentTimeMillis()
        val uuid = UUID.randomUUID().toString()
        // For example, ts=1000 gives "stage82_1000_" followed by the first 8 characters of the
        // UUID string.
        val runKey = "stage82_" + ts + "_" + uuid.take(8)
        // The defaults for sync_batch_id and record_id are derived from runKey, so without options
        // each run writes a new record and batch.
        val syncBatchId = options.optString("sync_batch_id", "stage82_batch_" + runKey)
        val performNetworkCheck = options.optBoolean("perform_network_preflight_check", true)
        // Defaults to false, which lets ok stay true even when the POST fails or is skipped.
        val networkRequiredForOk = options.optBoolean("network_required_for_ok", false)
        val dataType = options.optString("data_type", "stage82_owner_go_readiness_dossier_no_owner_go")
        val recordId = options.optString("record_id", "stage82_owner_go_readiness_dossier_" + runKey)
        // This one timestamp is shared by readiness, payload and putRecord. Later steps call
        // nowIso again and may carry slightly later times.
        val now = nowIso()

        // The same readiness object is nested in both payload and requestPayload.
        val readiness = JSONObject()
            .put("dossier_scope", DOSSIER_SCOPE)
            .put("dossier_status", "OWNER_GO_READINESS_DOSSIER_RECORDED_REPORT_ONLY")
            .put("owner_go_ready", false)
            .put("owner_go", false)
            .put("owner_go_blocked_reason", "NO_OWNER_SIGNATURE_NO_ARM_TOKEN_NO_REAL_CANARY_NO_PRODUCTION_RELEASE")
            .put("required_before_owner_go", "manual_owner_signature_dual_control_real_arm_token_real_canary_precheck_release_governance")
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("created_at_device", now)

        val payload = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("sync_batch_id", syncBatchId)
            .put("dossier_scope", DOSSIER_SCOPE)
            .put("readiness", readiness)
            .put("owner_go_ready", false)
            .put("owner_go", false)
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
            .put("production_release_requested", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("runtime_state", "LOCKED/OFF")
            .put("created_at_device", now)

        // The hash of this exact serialized payload is the identity used by readback, receipt,
        // outbox and queue rows.
        val payloadHash = sha256(payload.toString())
        store.putRecord(dataType, recordId, "stage82_owner_go_readiness_dossier_no_owner_go_v1", payloadHash, payload.toString(), syncBatchId, now)
        val localReadback = store.readOfflineRecord(dataType, recordId)
        // A missing record, or one whose stored payload_hash differs, makes localReadbackOk false,
        // which in turn forces localProofOk false.
        val localReadbackOk = localReadback != null && localReadback.optString("payload_hash") == payloadHash
        val readbackKey = sha256("stage82_readback|" + recordId + "|" + payloadHash + "|" + syncBatchId)
        // The readback row is written even when the read missed; only its status text changes.
        store.saveReadback(readbackKey, dataType, recordId, payloadHash, localReadbackOk, localReadbackOk, if (localReadbackOk) "LOCAL_OWNER_GO_DOSSIER_READBACK_OK_NO_OWNER_GO" else "LOCAL_OWNER_GO_DOSSIER_READBACK_MISS", nowIso())

        // The proof is stored as the receipt body and also sent to the server inside
        // requestPayload.
        val proof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("dossier_scope", DOSSIER_SCOPE)
            .put("local_readback_ok", localReadbackOk)
            .put("owner_go_ready", false)
            .put("owner_go", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("real_arm_token_issued", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("proof_created_at", nowIso())

        // Uses the same join pattern as readbackKey but a different prefix, so the two keys never
        // collide for the same inputs.
        val receiptKey = sha256("stage82_receipt|" + recordId + "|" + payloadHash + "|" + syncBatchId)
        store.putReceipt(receiptKey, dataType, recordId, payloadHash, syncBatchId, proof.toString(), "LOCAL_OWNER_GO_READINESS_DOSSIER_PROOF_READY_NO_OWNER_GO", null, nowIso(), if (localReadbackOk) "LOCAL_READBACK_VERIFIED_NO_OWNER_GO" else "LOCAL_OWNER_GO_DOSSIER_READBACK_MISS", null)

        // The flags set here are checked one by one by safeFlagsOk below. Flipping or dropping any
        // of them makes ok false.
        val requestPayload = JSONObject()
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
            .put("dossier_scope", DOSSIER_SCOPE)
            .put("readiness", readiness)
            .put("proof", proof)
            .put("owner_go_ready", false)
            .put("owner_go", false)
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
            .put("production_release_requested", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("runtime_state", "LOCKED/OFF")

        // The skipped result has no "json" key. That makes serverDossierRecorded false, so ok can
        // only be true when networkRequiredForOk is false.
        val serverResult = if (performNetworkCheck) {
            postDossier(ENDPOINT, requestPayload)
        } else {
            JSONObject()
                .put("ok", false)
                .put("skipped", true)
                .put("endpoint", ENDPOINT)
                .put("dry_run_only", true)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("owner_go_ready", false)
                .put("owner_go", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("production_release_allowed", false)
                .put("real_canary_allowed", false)
                .put("real_arm_token_issued", false)
        }

        // True only for a 2xx response from postDossier; exceptions and the skipped branch both
        // give false.
        val serverCallSucceeded = serverResult.optBoolean("ok", false)
        // Non-JSON response bodies arrive here as {"raw": text}, which carries none of the checked
        // keys.
        val serverJson = serverResult.optJSONObject("json") ?: JSONObject()
        val serverDossierRecorded = serverJson.optBoolean("owner_go_readiness_dossier_recorded", false)
        // Missing keys default to passing values, so an empty, skipped or raw response passes.
        // Only an explicit contrary value fails the check. For example, a response of {"owner_go":
        // true} makes this false, and ok false, whatever the options say.
        val serverNoOwnerGoOk = !serverJson.optBoolean("owner_go_ready", false) && !serverJson.optBoolean("owner_go", false) && serverJson.optBoolean("release_blocked", true) && serverJson.optBoolean("final_no_go", true) && !serverJson.optBoolean("production_release_allowed", false) && !serverJson.optBoolean("production_release_started", false) && !serverJson.optBoolean("real_canary_allowed", false) && !serverJson.optBoolean("real_canary_started", false) && !serverJson.optBoolean("real_arm_token_issued", false)

        val outboxKey = sha256("stage82_owner_go_dossier_outbox|" + recordId + "|" + payloadHash + "|" + syncBatchId)
        // The message text falls back from "message" to "error" to a fixed string. A non-2xx HTTP
        // response carries neither key, so it gets "owner_go_dossier_not_verified".
        store.saveRetryOutbox(
            outboxKey,
            "OWNER_GO_READINESS_DOSSIER_REPORT_ONLY_NO_OWNER_GO",
            requestPayload.toString(),
            if (serverCallSucceeded) "OWNER_GO_READINESS_DOSSIER_ACK_RECORDED_NO_OWNER_GO" else "OWNER_GO_READINESS_DOSSIER_RETRYABLE_OR_SKIPPED",
            if (serverCallSucceeded) null else serverResult.optString("message", serverResult.optString("error", "owner_go_dossier_not_verified")),
            nowIso()
        )
        // The whole serverResult is stored as text. Unlike the outbox, the error column reads only
        // "error", so an exception's message is not stored here.
        store.putQueueStatus(
            dataType,
            recordId,
            payloadHash,
            syncBatchId,
            if (serverCallSucceeded) "OWNER_GO_DOSSIER_ACKED_NO_OWNER_GO" else "OWNER_GO_DOSSIER_RETRYABLE_OR_SKIPPED",
            serverResult.toString(),
            if (serverCallSucceeded) null else serverResult.optString("error", "owner_go_dossier_not_verified"),
            nowIso()
        )

        // Each local artifact must exist exactly once for the proof to count
        val recordRows = count(store, "SELECT COUNT(*) FROM offline_records WHERE data_type=? AND record_id=?", arrayOf(dataType, recordId))
        // The receipt, readback and outbox rows are looked up by their hashed key alone, while the
        // record row is looked up by data_type and record_id.
        val receiptRows = count(store, "SELECT COUNT(*) FROM offline_receipts WHERE receipt_key=?", arrayOf(receiptKey))
        val readbackRows = count(store, "SELECT COUNT(*) FROM offline_readback_ledger WHERE readback_key=?", arrayOf(readbackKey))
        val outboxRows = count(store, "SELECT COUNT(*) FROM offline_retry_outbox WHERE outbox_key=?", arrayOf(outboxKey))
        // localReadbackOk is checked again here, so a row count of 1 with a mismatched hash still
        // fails.
        val localProofOk = recordRows == 1 && receiptRows == 1 && readbackRows == 1 && outboxRows == 1 && localReadbackOk

        // optBoolean returns false for missing keys, so a removed "dry_run_only", "report_only",
        // "release_blocked" or "final_no_go" fails this check just as a flipped value would.
        val safeFlagsOk = requestPayload.optBoolean("dry_run_only") && requestPayload.optBoolean("report_only") && !requestPayload.optBoolean("owner_go_ready") && !requestPayload.optBoolean("owner_go") && requestPayload.optBoolean("release_blocked") && requestPayload.optBoolean("final_no_go") && !requestPayload.optBoolean("actual_delete") && !requestPayload.optBoolean("server_delete_allowed") && !requestPayload.optBoolean("server_business_mutation_allowed") && !requestPayload.optBoolean("business_write_allowed") && !requestPayload.optBoolean("production_delete_allowed") && !requestPayload.optBoolean("real_canary_requested") && !requestPayload.optBoolean("real_canary_allowed") && !requestPayload.optBoolean("real_canary_started") && !requestPayload.optBoolean("real_arm_token_requested") && !requestPayload.optBoolean("real_arm_token_issued") && !requestPayload.optBoolean("production_release_requested") && !requestPayload.optBoolean("production_release_allowed") && !requestPayload.optBoolean("production_release_started")
        // The network result only matters when network_required_for_ok is set. With perform=true
        // and required=false, a failed call still leaves this true.
        val networkOk = serverCallSucceeded || !networkRequiredForOk
        // When network_required_for_ok is set, a 2xx response is not enough: the body must also
        // contain owner_go_readiness_dossier_recorded=true.
        val serverProofOk = serverDossierRecorded || !networkRequiredForOk
        // Example: with perform=false and required=false, networkOk and serverProofOk are true and
        // serverNoOwnerGoOk passes on the empty JSON, so ok depends only on the local checks and
        // the request flags.
        val ok = localProofOk && safeFlagsOk && networkOk && serverProofOk && serverNoOwnerGoOk

        // server_call_attempted reports the option value, not whether a connection actually
        // opened.
        return JSONObject()
            .put("ok", ok)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("marker", STAGE_NAME)
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("db_version", 80)
            .put("dossier_scope", DOSSIER_SCOPE)
            .put("local_proof_ok", localProofOk)
            .put("safe_flags_ok", safeFlagsOk)
            .put("server_call_attempted", performNetworkCheck)
            .put("server_call_succeeded", serverCallSucceeded)
            .put("server_dossier_recorded", serverDossierRecorded)
            .put("server_no_owner_go_ok", serverNoOwnerGoOk)
            .put("record_rows", recordRows)
            .put("receipt_rows", receiptRows)
            .put("readback_rows", readbackRows)
            .put("outbox_rows", outboxRows)
            .put("owner_go_ready", false)
            .put("owner_go", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("real_canary_requested", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("real_arm_token_requested", false)
            .put("real_arm_token_issued", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("production_release_requested", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("runtime_state", "LOCKED/OFF")
            .put("server_result", serverResult)
    }

    /**
     * Sends one JSON POST with 8000 ms connect and read timeouts. Any Exception becomes an
     * ok=false result with the exception's class name and message, so run never sees a throw from
     * here.
     */
    private fun postDossier(path: String, payload: JSONObject): JSONObject {
        // A trailing '/' on the base URL is trimmed because every path passed in starts with '/'.
        val endpoint = AppConfig.BASE_URL.trimEnd('/') + path
        var conn: HttpURLConnection? = null
        return try {
            val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8000
                readTimeout = 8000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("X-LK24H-Offline-Bridge-Stage", STAGE.toString())
            }
            // Assigned only after configuration succeeds; if openConnection throws, conn stays
            // null and finally has nothing to disconnect.
            conn = connection
            connection.outputStream.buffered().use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            // Reading responseCode sends the request and waits for the status line; from here on,
            // the read timeout applies.
            val code = connection.responseCode
            // A body that cannot be read is treated as empty
            val text = runCatching {
                (if (code in 200..299) connection.inputStream else connection.errorStream ?: connection.inputStream).bufferedReader(Charsets.UTF_8).use { it.readText() }
            }.getOrDefault("")
            // An empty body makes the JSONObject constructor throw, so it is stored as {"raw":
            // ""}.
            JSONObject()
                .put("ok", code in 200..299)
                .put("http_code", code)
                .put("endpoint", path)
                .put("json", runCatching { JSONObject(text) }.getOrElse { JSONObject().put("raw", text) })
                .put("dry_run_only", true)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("owner_go_ready", false)
                .put("owner_go", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("production_release_allowed", false)
                .put("real_canary_allowed", false)
                .put("real_arm_token_issued", false)
        } catch (t: Exception) {
            // Unlike the success path, this result has no http_code and no json, so run treats it
            // as an empty server response.
            JSONObject().put("ok", false).put("endpoint", path).put("error", t.javaClass.simpleName).put("message", t.message ?: "network_error").put("dry_run_only", true).put("actual_delete", false).put("server_delete_allowed", false).put("owner_go_ready", false).put("owner_go", false).put("release_blocked", true).put("final_no_go", true).put("production_release_allowed", false).put("real_canary_allowed", false).put("real_arm_token_issued", false)
        } finally {
            // A failure during disconnect is ignored so it cannot replace the result being
            // returned.
            runCatching { conn?.disconnect() }
        }
    }

    /**
     * Returns 0 when the query yields no row; use closes the cursor after reading the first
     * column.
     */
    private fun count(store: OfflineBridgeStore, sql: String, args: Array<String>): Int = store.readableDatabase.rawQuery(sql, args).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

    /**
     * Builds a new formatter on each call. The output is UTC with millisecond precision and a
     * literal Z suffix.
     */
    private fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    /**
     * Returns 64 lowercase hex characters. "%02x" turns each of the 32 digest bytes, negative ones
     * included, into exactly two digits.
     */
    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
