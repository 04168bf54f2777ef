/*
 * Writes one locked-off post-completion install audit record to the local offline store, reads it
 * back to confirm it, and can also report it to a server. `run` serializes the record, hashes it,
 * and stores it through `OfflineBridgeStore`. It then reads the record back, compares hashes, and
 * saves a readback entry and a receipt under SHA-256 keys. If requested, it POSTs a preflight copy
 * through `postPreflight`. The returned summary is ok when the local readback matched and, if the
 * options require it, the server also answered ok; every release, delete and go flag is written as
 * a fixed literal.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Holds only constants and has no mutable state, so every call to `run` is independent of earlier
 * calls.
 */
object OfflineBridgeStage101PostCompletionInstallAuditProbe {
    private const val STAGE = 101
    private const val STAGE_NAME = "OFFLINE_STAGE101_POST_COMPLETION_INSTALL_AUDIT_LOCKED_OFF"
    private const val ENDPOINT = "/api/offline/stage101_post_completion_install_audit_locked_off.php"
    private const val PREFLIGHT_SCOPE = "POST_COMPLETION_INSTALL_AUDIT_REPORT_ONLY_LOCKED_OFF"

    /**
     * Makes a blocking HTTP call on the caller's thread when the network check is on, so callers
     * must run it off the main thread. If they don't, Android's network-on-main-thread exception
     * is caught in `postPreflight` and comes back as a failed server result.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Malformed options fall back to defaults
        val options = runCatching { optionsJson?.takeIf { it.isNotBlank() }?.let { JSONObject(it) } ?: JSONObject() }
            .getOrElse { JSONObject() }
        val now = System.currentTimeMillis()
        // The run key joins the millisecond clock and the first 8 characters of a random UUID,
        // giving a shape like stage101_<millis>_<8 chars>. Two runs in the same millisecond still
        // get different keys.
        val runKey = "stage101_${now}_${UUID.randomUUID().toString().take(8)}"
        // Caller options override each default. The defaults for batch id and record id embed the
        // run key, so each run gets its own id unless the caller supplies one.
        val syncBatchId = options.optString("sync_batch_id", "stage101_batch_$runKey")
        val performNetwork = options.optBoolean("perform_network_preflight_check", true)
        // Defaults to false, so a failed or skipped server call does not by itself make the
        // overall result fail.
        val networkRequired = options.optBoolean("network_required_for_ok", false)
        val dataType = options.optString("data_type", "stage101_post_completion_install_audit_locked_off")
        val recordId = options.optString("record_id", "stage101_post_completion_install_audit_locked_off_$runKey")
        // One timestamp is reused by the snapshot, the record and the stored row, so all three
        // carry the same creation time.
        val snapshotCreated = nowIso()

        // The snapshot is nested inside the stored record and also sent separately in the server
        // request.
        val snapshot = JSONObject()
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("post_completion_install_audit_status", "POST_COMPLETION_INSTALL_AUDIT_RECORDED_REPORT_ONLY_LOCKED_OFF")
            .put("app_version_code", 421)
            .put("local_db_version", 80)
            .put("offline_bridge_schema_marker", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("latest_stage_marker", "OFFLINE_STAGE101_POST_COMPLETION_INSTALL_AUDIT_LOCKED_OFF")
            .put("stage93_final_installable_app_build_preflight_locked_off", true)
            .put("stage94_final_apk_aab_handoff_preflight_locked_off", true)
            .put("stage95_final_qa_acceptance_dossier_no_production_release", true)
            .put("stage96_final_owner_handoff_dossier_no_owner_go", true)
            .put("stage99_final_system_freeze_index_locked_off", true)
            .put("stage101_post_completion_install_audit_locked_off", true)
            .put("post_completion_install_audit_ready", false)
            .put("post_completion_install_audit_recorded", true)
            .put("owner_go", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("created_at_device", snapshotCreated)

        val record = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("snapshot", snapshot)
            .put("post_completion_install_audit_ready", false)
            .put("post_completion_install_audit_recorded", true)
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
            .put("rollback_execution_allowed", false)
            .put("rollback_executed", false)
            .put("kill_switch_execution_allowed", false)
            .put("kill_switch_executed", false)
            .put("dual_control_satisfied", false)
            .put("real_arm_token_requested", false)
            .put("real_arm_token_issued", false)
            .put("owner_go_ready", false)
            .put("owner_go", false)
            .put("real_canary_requested", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("production_release_requested", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("runtime_state", "LOCKED/OFF")
            .put("created_at_device", snapshotCreated)

        // The hash covers the exact serialized text of the record, including the run key and
        // timestamp, so it differs on every run.
        val payloadJson = record.toString()
        val payloadHash = sha256(payloadJson)
        val schemaVersion = "stage101_post_completion_install_audit_locked_off_v1"
        // The record must be stored before the readback on the next step, which looks it up by the
        // same data type and record id.
        store.putRecord(dataType, recordId, schemaVersion, payloadHash, record.toString(), syncBatchId, snapshotCreated)

        val readback = store.readOfflineRecord(dataType, recordId)
        // False when nothing is found for the id, or when the stored `payload_hash` differs from
        // the hash computed here.
        val localReadbackOk = readback != null && readback.optString("payload_hash") == payloadHash
        // The key is derived from record id, hash and batch id. Because the hash changes per run,
        // keys from different runs do not collide.
        val readbackKey = sha256("stage101_readback|$recordId|$payloadHash|$syncBatchId")
        // The same readback result fills both boolean arguments and chooses between the OK and
        // MISS status labels.
        store.saveReadback(readbackKey, dataType, recordId, payloadHash, localReadbackOk, localReadbackOk,
            if (localReadbackOk) "LOCAL_STAGE101_POST_COMPLETION_INSTALL_AUDIT_OK" else "LOCAL_STAGE101_POST_COMPLETION_INSTALL_AUDIT_MISS",
            nowIso())

        // The proof condenses the run's outcome. It is saved in the receipt and also sent to the
        // server inside the preflight request.
        val proof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", localReadbackOk)
            .put("post_completion_install_audit_ready", false)
            .put("post_completion_install_audit_recorded", true)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("proof_created_at", nowIso())

        // A different prefix from the readback key keeps the receipt key distinct even though both
        // hash the same record id, payload hash and batch id.
        val receiptKey = sha256("stage101_receipt|$recordId|$payloadHash|$syncBatchId")
        store.putReceipt(receiptKey, dataType, recordId, payloadHash, syncBatchId, proof.toString(),
            "LOCAL_STAGE101_POST_COMPLETION_INSTALL_AUDIT_PROOF_READY_LOCKED_OFF", null, nowIso(),
            "LOCAL_STAGE101_POST_COMPLETION_INSTALL_AUDIT_VERIFIED_LOCKED_OFF", null)

        // The network call is on by default; the caller disables it with
        // `perform_network_preflight_check` set to false.
        val serverResult = if (performNetwork) {
            postPreflight(ENDPOINT, JSONObject()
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
                .put("snapshot", snapshot)
                .put("proof", proof)
                .put("post_completion_install_audit_ready", false)
                .put("post_completion_install_audit_recorded", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("server_business_mutation_allowed", false)
                .put("business_write_allowed", false)
                .put("production_delete_allowed", false)
                .put("rollback_execution_allowed", false)
                .put("rollback_executed", false)
                .put("kill_switch_execution_allowed", false)
                .put("kill_switch_executed", false)
                .put("dual_control_satisfied", false)
                .put("real_arm_token_requested", false)
                .put("real_arm_token_issued", false)
                .put("owner_go_ready", false)
                .put("owner_go", false)
                .put("real_canary_requested", false)
                .put("real_canary_allowed", false)
                .put("real_canary_started", false)
                .put("production_release_requested", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("runtime_state", "LOCKED/OFF"))
        } else {
            // A skipped call reports ok false. With `network_required_for_ok` true and the network
            // check off, the overall result is therefore always false.
            JSONObject().put("ok", false).put("skipped", true).put("endpoint", ENDPOINT)
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("post_completion_install_audit_recorded", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("runtime_state", "LOCKED/OFF")
        }

        // A missing `ok` field counts as false.
        val serverOk = serverResult.optBoolean("ok", false)
        // ok is true when local readback matched and either the server is not required or it
        // answered ok. For example, readback true with a 500 response gives true if not required
        // and false if required.
        return JSONObject()
            .put("ok", localReadbackOk && (!networkRequired || serverOk))
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("marker", STAGE_NAME)
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("db_version", 80)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", localReadbackOk)
            .put("server_preflight", serverResult)
            .put("server_ok", serverOk)
            .put("network_required_for_ok", networkRequired)
            .put("post_completion_install_audit_ready", false)
            .put("post_completion_install_audit_recorded", true)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("runtime_state", "LOCKED/OFF")
    }

    /**
     * Returns a result object instead of throwing for I/O failures. `ok` is true only for a 2xx
     * status whose body parses as JSON with `ok` true. A 200 response with `{"ok":false}`, or with
     * a non-JSON body, gives false.
     */
    private fun postPreflight(endpoint: String, json: JSONObject): JSONObject {
        val url = AppConfig.BASE_URL.trimEnd('/') + endpoint
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("X-LK24H-Offline-Bridge-Stage", STAGE_NAME)
        // Both connecting and reading wait at most 15 seconds each before throwing a timeout,
        // which the catch block turns into a failed result.
        connection.connectTimeout = 15000
        connection.readTimeout = 15000
        return try {
            // The inner stream is closed first, which flushes the buffered bytes before the outer
            // stream closes and before the response is requested.
            connection.outputStream.use { out ->
                BufferedOutputStream(out).use { buffered -> buffered.write(json.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading the status completes the request. For a non-2xx status the body is read from
            // the error stream, falling back to the input stream when there is no error stream.
            val code = connection.responseCode
            // An unreadable response body is treated as empty
            val body = runCatching {
                (if (code in 200..299) connection.inputStream else (connection.errorStream ?: connection.inputStream)).use { stream ->
                    BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).readText()
                }
            }.getOrDefault("")
            // A parse failure yields null rather than an exception, so an HTML error page still
            // produces a result, with ok false.
            val parsed = runCatching { JSONObject(body) }.getOrNull()
            // The raw body is always kept for diagnosis; `json` is added only when the body
            // parsed.
            JSONObject().put("ok", code in 200..299 && parsed?.optBoolean("ok", false) == true).put("http_code", code).put("raw", body)
                .apply { if (parsed != null) put("json", parsed) }
        } catch (e: Exception) {
            // Records the exception's simple class name and its message, or "unknown" when the
            // message is null, so callers can tell a timeout from other failures.
            JSONObject().put("ok", false).put("endpoint", endpoint).put("error", e.javaClass.simpleName).put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("production_release_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("runtime_state", "LOCKED/OFF")
        } finally {
            // Runs after either the success or the failure branch. The wrapper keeps a failing
            // disconnect from replacing the result already chosen.
            runCatching { connection.disconnect() }
        }
    }

    /**
     * A new formatter is built on each call because `SimpleDateFormat` is not thread-safe. The
     * time zone is set to UTC so the literal Z suffix is correct, giving a shape like
     * yyyy-MM-ddTHH:mm:ss.SSSZ.
     */
    private fun nowIso(): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }

    private fun sha256(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        // Each of the 32 digest bytes becomes two lowercase hex digits, for 64 characters in all.
        // A negative byte is formatted as unsigned, so -1 becomes ff and 10 becomes 0a.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
