/*
 * Builds a report-only dossier in which every dual-control, canary, arm-token and release flag is
 * false, stores it through OfflineBridgeStore, and proves the local write by reading it back and
 * counting rows. run drives the whole sequence in a fixed order: put the record, read it back,
 * save the readback and the receipt, optionally POST to the server with postDossier, then save the
 * retry outbox and queue status, and finally count rows. The readback, receipt and outbox keys are
 * SHA-256 hashes of strings built from recordId, payloadHash and syncBatchId. The counting step
 * rebuilds the same strings to find those rows. The result JSON merges local checks, flag checks
 * and the server reply into one ok value.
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

/**
 * OFFLINE BRIDGE Stage 84 — Dual-Control / Preflight Dossier REPORT-ONLY / UNSATISFIED.
 *
 * Records a local dossier, its readback, receipt, retry outbox and queue status, optionally
 * reports it to the server, and always keeps every release / canary / arm-token flag off.
 */
object OfflineBridgeStage84DualControlPreflightDossierProbe {
    private const val STAGE = 84
    private const val STAGE_NAME = "OFFLINE_STAGE84_DUAL_CONTROL_PREFLIGHT_DOSSIER_UNSATISFIED"
    /**
     * Sent as dossier_scope in readiness, envelope, proof and request payload, and echoed in the
     * returned summary.
     */
    private const val DOSSIER_SCOPE = "DUAL_CONTROL_PREFLIGHT_DOSSIER_REPORT_ONLY_UNSATISFIED"
    /**
     * postDossier appends this to AppConfig.BASE_URL. The stage number 84 is also sent there as a
     * literal header value, so changing STAGE does not change that header.
     */
    private const val ENDPOINT = "/api/offline/stage84_dual_control_preflight_dossier_unsatisfied.php"

    /**
     * Bad options never make this throw, because parsing errors fall back to an empty object.
     * Storage or hashing exceptions are not caught here. The summary's ok is true only when local
     * rows, payload flags, network rules and the server reply all pass.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Null, blank or malformed option text all yield an empty JSONObject, so every opt call
        // below takes its default. For example, the network check then runs but is not required
        // for ok.
        val options = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }.getOrDefault(JSONObject())
        val now = System.currentTimeMillis()
        // Combines millisecond time with the first 8 characters of a random UUID, so two runs in
        // the same millisecond still get distinct keys. The defaults for sync_batch_id and
        // record_id embed this key.
        val runKey = "stage84_${now}_${UUID.randomUUID().toString().take(8)}"
        val syncBatchId = options.optString("sync_batch_id", "stage84_batch_$runKey")
        // Together with networkRequiredForOk, this decides networkOk and serverProofOk near the
        // end. With the check off, a synthetic skipped result replaces the POST.
        val performNetworkCheck = options.optBoolean("perform_network_preflight_check", true)
        val networkRequiredForOk = options.optBoolean("network_required_for_ok", false)

        val offlineDataType = options.optString("data_type", "stage84_dual_control_preflight_dossier_unsatisfied")
        val recordId = options.optString("record_id", "stage84_dual_control_preflight_dossier_$runKey")
        // ISO-8601 UTC text shared by readiness and envelope, so both carry the same device
        // timestamp.
        val createdAt = nowIso()

        // JSONObject.put replaces an existing key, so the repeated signature and dual-control puts
        // leave one entry per key, each false. This object is nested into both the envelope and
        // the request payload.
        val readiness = JSONObject()
            .put("dossier_scope", DOSSIER_SCOPE)
            .put("dossier_status", "DUAL_CONTROL_PREFLIGHT_DOSSIER_RECORDED_REPORT_ONLY_UNSATISFIED")
            .put("dual_control_preflight_ready", false)
            .put("real_arm_token_issued", false)
            .put("dual_control_preflight_ready", false)
            .put("dual_control_satisfied", false)
            .put("owner_signature_present", false)
            .put("operator_signature_present", false)
            .put("dual_control_unsatisfied_reason", "OWNER_SIGNATURE_AND_OPERATOR_SIGNATURE_REQUIRED")
            .put("dual_control_preflight_ready", false)
            .put("dual_control_satisfied", false)
            .put("owner_signature_present", false)
            .put("operator_signature_present", false)
            .put("dual_control_preflight_ready", false)
            .put("dual_control_satisfied", false)
            .put("owner_signature_present", false)
            .put("operator_signature_present", false)
            .put("dual_control_preflight_ready", false)
            .put("dual_control_satisfied", false)
            .put("owner_signature_present", false)
            .put("operator_signature_present", false)
            .put("owner_go_ready", false)
            .put("owner_go", false)
            .put("arm_token_blocked_reason", "NO_OWNER_GO_NO_DUAL_CONTROL_NO_REAL_CANARY_NO_PRODUCTION_RELEASE")
            .put("required_before_arm_token", "owner_go_dual_control_nonce_phrase_hash_real_canary_precheck_release_governance")
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("created_at_device", createdAt)

        // This is the stored record. Its JSON text is what gets hashed, so any key or value added
        // here changes payloadHash and every key derived from it.
        val envelope = JSONObject()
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
            .put("created_at_device", createdAt)

        // Both strings come from the same unmodified envelope, so the hash describes exactly the
        // JSON text stored as payloadJson. run_key and created_at make the hash differ between
        // runs.
        val payloadHash = sha256(envelope.toString())
        val payloadJson = envelope.toString()
        // Must run before the readback below, which looks up the row by the same data type and
        // record id.
        store.putRecord(offlineDataType, recordId, "stage84_dual_control_preflight_dossier_unsatisfied_v1", payloadHash, payloadJson, syncBatchId, createdAt)

        val readbackRecord = store.readOfflineRecord(offlineDataType, recordId)
        // Passes only when a row came back and its payload_hash field equals the hash just
        // written. A missing row or a differing value gives false, which later also makes
        // localProofOk false.
        val localReadbackOk = readbackRecord != null && readbackRecord.optString("payload_hash") == payloadHash
        // The key string format here must match the one rebuilt for readbackCount, or that count
        // returns 0.
        store.saveReadback(
            sha256("stage84_readback|$recordId|$payloadHash|$syncBatchId"),
            offlineDataType,
            recordId,
            payloadHash,
            localReadbackOk,
            localReadbackOk,
            if (localReadbackOk) "LOCAL_DUAL_CONTROL_PREFLIGHT_READBACK_OK_UNSATISFIED" else "LOCAL_DUAL_CONTROL_PREFLIGHT_READBACK_MISS",
            nowIso()
        )

        // Stored as text in the receipt and embedded as an object in the request payload, so the
        // server sees the same local_readback_ok value the receipt holds.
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

        // The key format here must match the one used for receiptCount below.
        store.putReceipt(
            sha256("stage84_receipt|$recordId|$payloadHash|$syncBatchId"),
            offlineDataType,
            recordId,
            payloadHash,
            syncBatchId,
            proof.toString(),
            "LOCAL_DUAL_CONTROL_PREFLIGHT_DOSSIER_PROOF_READY_UNSATISFIED",
            null,
            nowIso(),
            if (localReadbackOk) "LOCAL_READBACK_VERIFIED_DUAL_CONTROL_UNSATISFIED" else "LOCAL_DUAL_CONTROL_PREFLIGHT_READBACK_MISS",
            null
        )

        // app_version, bridge_version and the database version 80 are repeated as literals in the
        // returned summary, so a change here needs the same change there.
        val requestPayload = JSONObject()
            .put("client_type", "APP_CLIENT")
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("local_db_version", 80)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("data_type", offlineDataType)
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

        // postDossier catches its own exceptions, so a network failure yields ok=false with error
        // and message instead of escaping run.
        val serverResult = if (performNetworkCheck) {
            postDossier(ENDPOINT, requestPayload)
        } else {
            // Has the same flag shape as a postDossier reply but no json member. serverJson below
            // therefore becomes empty, and server_dossier_recorded reads false.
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

        // True only for an HTTP 2xx reply. The skipped branch and any exception leave it false.
        val serverOk = serverResult.optBoolean("ok", false)
        // The json member is missing when the call was skipped or threw, and a non-JSON body
        // arrives wrapped under raw. In those cases the dossier flag below is absent.
        val serverJson = serverResult.optJSONObject("json") ?: JSONObject()
        val serverDossierRecorded = serverJson.optBoolean("dual_control_preflight_dossier_recorded", false)
        // Each default matches the safe value, so an empty reply passes; with the check skipped,
        // serverJson is empty and this is true. It fails only when the server returns a go,
        // release, canary, arm-token or dual_control_satisfied flag as true, or release_blocked or
        // final_no_go as false.
        val serverNoGoOk = !serverJson.optBoolean("owner_go_ready", false) &&
            !serverJson.optBoolean("owner_go", false) &&
            serverJson.optBoolean("release_blocked", true) &&
            serverJson.optBoolean("final_no_go", true) &&
            !serverJson.optBoolean("production_release_allowed", false) &&
            !serverJson.optBoolean("production_release_started", false) &&
            !serverJson.optBoolean("real_canary_allowed", false) &&
            !serverJson.optBoolean("real_canary_started", false) &&
            !serverJson.optBoolean("real_arm_token_issued", false) &&
            !serverJson.optBoolean("dual_control_satisfied", false)

        // The error text prefers message, then error, then the fixed fallback. A skipped call has
        // neither, so it records dual_control_preflight_dossier_not_verified. The key format must
        // match outboxCount.
        store.saveRetryOutbox(
            sha256("stage84_dual_control_preflight_outbox|$recordId|$payloadHash|$syncBatchId"),
            "DUAL_CONTROL_PREFLIGHT_DOSSIER_REPORT_ONLY_UNSATISFIED",
            requestPayload.toString(),
            if (serverOk) "DUAL_CONTROL_PREFLIGHT_DOSSIER_ACK_RECORDED_UNSATISFIED" else "DUAL_CONTROL_PREFLIGHT_DOSSIER_RETRYABLE_OR_SKIPPED",
            if (serverOk) null else serverResult.optString("message", serverResult.optString("error", "dual_control_preflight_dossier_not_verified")),
            nowIso()
        )

        // Unlike the outbox, the error here reads error first. A thrown exception is therefore
        // recorded here by its class simple name, while the outbox holds its message.
        store.putQueueStatus(
            offlineDataType,
            recordId,
            payloadHash,
            syncBatchId,
            if (serverOk) "DUAL_CONTROL_PREFLIGHT_ACKED_UNSATISFIED" else "DUAL_CONTROL_PREFLIGHT_RETRYABLE_OR_SKIPPED",
            serverResult.toString(),
            if (serverOk) null else serverResult.optString("error", "dual_control_preflight_dossier_not_verified"),
            nowIso()
        )

        // Each count must be exactly 1 for localProofOk. The key strings are rebuilt and hashed
        // again, so they must stay identical to the ones used when writing.
        val recordCount = count(store, "SELECT COUNT(*) FROM offline_records WHERE data_type=? AND record_id=?", arrayOf(offlineDataType, recordId))
        val receiptCount = count(store, "SELECT COUNT(*) FROM offline_receipts WHERE receipt_key=?", arrayOf(sha256("stage84_receipt|$recordId|$payloadHash|$syncBatchId")))
        val readbackCount = count(store, "SELECT COUNT(*) FROM offline_readback_ledger WHERE readback_key=?", arrayOf(sha256("stage84_readback|$recordId|$payloadHash|$syncBatchId")))
        val outboxCount = count(store, "SELECT COUNT(*) FROM offline_retry_outbox WHERE outbox_key=?", arrayOf(sha256("stage84_dual_control_preflight_outbox|$recordId|$payloadHash|$syncBatchId")))

        // For example, with all four rows present once but a hash mismatch on readback, this is
        // false even though the counts pass.
        val localProofOk = recordCount == 1 && receiptCount == 1 && readbackCount == 1 && outboxCount == 1 && localReadbackOk
        // Checks only the top-level keys of the request payload. Keys that live only inside
        // readiness, such as dual_control_satisfied, are absent at that level, so optBoolean
        // returns the default false and their negated checks pass.
        val safeFlagsOk = requestPayload.optBoolean("dry_run_only", false) &&
            requestPayload.optBoolean("report_only", false) &&
            !requestPayload.optBoolean("dual_control_preflight_ready", false) &&
            !requestPayload.optBoolean("dual_control_satisfied", false) &&
            !requestPayload.optBoolean("owner_signature_present", false) &&
            !requestPayload.optBoolean("operator_signature_present", false) &&
            !requestPayload.optBoolean("owner_go_ready", false) &&
            !requestPayload.optBoolean("owner_go", false) &&
            requestPayload.optBoolean("release_blocked", false) &&
            requestPayload.optBoolean("final_no_go", false) &&
            !requestPayload.optBoolean("actual_delete", false) &&
            !requestPayload.optBoolean("server_delete_allowed", false) &&
            !requestPayload.optBoolean("server_business_mutation_allowed", false) &&
            !requestPayload.optBoolean("business_write_allowed", false) &&
            !requestPayload.optBoolean("production_delete_allowed", false) &&
            !requestPayload.optBoolean("real_canary_requested", false) &&
            !requestPayload.optBoolean("real_canary_allowed", false) &&
            !requestPayload.optBoolean("real_canary_started", false) &&
            !requestPayload.optBoolean("real_arm_token_requested", false) &&
            !requestPayload.optBoolean("real_arm_token_issued", false) &&
            !requestPayload.optBoolean("production_release_requested", false) &&
            !requestPayload.optBoolean("production_release_allowed", false) &&
            !requestPayload.optBoolean("production_release_started", false)

        // Fails only when both hold: the call was skipped or did not return 2xx, and network was
        // required. For example, with performNetworkCheck=true, serverOk=false and
        // networkRequiredForOk=false, this is still true.
        val networkOk = !(!serverOk && networkRequiredForOk)
        // With the check on and network not required, this gives true. With the check on and
        // network required, the server body must report dual_control_preflight_dossier_recorded.
        // With the check off, it is false when network is required and true otherwise.
        val serverProofOk = if (performNetworkCheck) serverDossierRecorded || !networkRequiredForOk else !networkRequiredForOk
        // Example with default options and an unreachable server: serverOk is false, networkOk and
        // serverProofOk are true, and serverNoGoOk is true on the empty reply. ok then rests on
        // localProofOk and safeFlagsOk.
        val ok = localProofOk && safeFlagsOk && networkOk && serverProofOk && serverNoGoOk

        // server_call_attempted mirrors the option, not whether a connection was made. The full
        // serverResult is attached as the last member.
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
            .put("server_call_succeeded", serverOk)
            .put("server_dossier_recorded", serverDossierRecorded)
            .put("server_no_go_ok", serverNoGoOk)
            .put("record_rows", recordCount)
            .put("receipt_rows", receiptCount)
            .put("readback_rows", readbackCount)
            .put("outbox_rows", outboxCount)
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
     * Posts the payload as UTF-8 JSON and returns a result object in every case. An HTTP reply
     * sets ok by its status code, and any exception gives ok=false with error details.
     */
    private fun postDossier(path: String, payload: JSONObject): JSONObject {
        // trimEnd removes trailing slashes from the base, so joining it with a path that starts
        // with a slash gives a single separator.
        val endpoint = AppConfig.BASE_URL.trimEnd('/') + path
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // The connect phase and the read phase are each limited to 8000 ms separately.
                connectTimeout = 8000
                readTimeout = 8000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("X-LK24H-Offline-Bridge-Stage", "84")
            }
            // The body is fully written and the stream closed before responseCode is requested.
            // The use block closes the stream even if the write throws.
            BufferedOutputStream(connection.outputStream).use { out ->
                out.write(payload.toString().toByteArray(Charsets.UTF_8))
            }
            val code = connection.responseCode
            val body = runCatching {
                // For non-2xx codes the error stream is read, falling back to the input stream
                // when it is null. If reading throws, runCatching substitutes the default given to
                // getOrDefault.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream ?: connection.inputStream
                stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            }.getOrDefault("")
            // A body that is not a JSON object is kept as text under raw rather than failing the
            // call.
            val parsed = runCatching { JSONObject(body) }.getOrElse { JSONObject().put("raw", body) }
            // ok follows the status code only, so a 2xx reply with an unexpected body still counts
            // as success here.
            JSONObject()
                .put("ok", code in 200..299)
                .put("http_code", code)
                .put("endpoint", path)
                .put("json", parsed)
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
        } catch (e: Exception) {
            // Timeouts, unknown hosts and I/O errors all land here. message falls back to
            // network_error when the exception has none.
            JSONObject()
                .put("ok", false)
                .put("endpoint", path)
                .put("error", e.javaClass.simpleName)
                .put("message", e.message ?: "network_error")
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
        } finally {
            // Runs after both the success branch and the catch branch. runCatching keeps a
            // disconnect failure from replacing the result already chosen.
            runCatching { connection?.disconnect() }
        }
    }

    /**
     * Returns the first column of the first row, or 0 when the query yields no rows. use closes
     * the cursor on both paths, including the early return.
     */
    private fun count(store: OfflineBridgeStore, sql: String, args: Array<String>): Int {
        store.readableDatabase.rawQuery(sql, args).use { c ->
            if (c.moveToFirst()) return c.getInt(0)
        }
        return 0
    }

    private fun nowIso(): String {
        // Creates a new formatter on each call, since SimpleDateFormat is not thread-safe. The Z
        // is literal text, made accurate by setting the zone to UTC below.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }

    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so the result is always 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
