/*
 * Records a report-only smoke run in the local offline store, confirms it by reading it back,
 * writes a receipt, and can then post the same data to a server endpoint, folding both outcomes
 * into one result object. run builds a fixed snapshot and nests it in a payload. The SHA-256 hash
 * of that payload ties together the stored record, the readback cursor, the receipt and the server
 * request. All three store writes finish before any network call. The object holds only constants,
 * so each run builds a new run key and new records.
 */
package com.evdatra.app

import android.content.Context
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
import org.json.JSONObject

object OfflineBridgeStage108PostCompletionAdminPolicySmokeProbe {

    private const val STAGE = 108
    /**
     * Serves as the stage name and marker in every JSON object built here, and as the value of the
     * stage header on the HTTP request.
     */
    private const val STAGE_NAME =
        "OFFLINE_STAGE108_POST_COMPLETION_ADMIN_POLICY_SMOKE_LOCKED_OFF"
    /**
     * Path only; postPreflight appends it to the configured base URL.
     */
    private const val ENDPOINT =
        "/api/offline/stage108_post_completion_admin_policy_smoke_locked_off.php"
    private const val PREFLIGHT_SCOPE =
        "POST_COMPLETION_ADMIN_POLICY_SMOKE_REPORT_ONLY_LOCKED_OFF"

    /**
     * Takes optional JSON options and returns a summary whose "ok" depends on the local readback
     * and, only when the caller asks, on the server preflight. Calls must come in this order:
     * write the record, read it back, save the readback, save the receipt, then post.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Blank or malformed option text does not throw here; it falls back to an empty object, so
        // every option below takes its default.
        val options = runCatching {
            if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        }.getOrDefault(JSONObject())

        val now = System.currentTimeMillis()
        // Takes the form stage108_<epoch millis>_<first 8 hex chars of a random UUID>. The random
        // suffix keeps two runs in the same millisecond apart.
        val runId = "stage108_${now}_${UUID.randomUUID().toString().take(8)}"
        val syncBatchId =
            options.optString("sync_batch_id", "stage108_batch_$runId")
        // The server is contacted by default. Passing false swaps in a local placeholder result
        // marked skipped.
        val performNetworkPreflight =
            options.optBoolean("perform_network_preflight_check", true)
        // Off by default, so a failed or unreachable server alone does not clear "ok".
        val networkRequiredForOk =
            options.optBoolean("network_required_for_ok", false)

        val dataType =
            options.optString("data_type", "stage108_post_completion_admin_policy_smoke_locked_off")
        // The default id includes runId, so each run gets a new key. A caller-supplied record_id
        // makes the key the same across runs.
        val recordId =
            options.optString("record_id", "stage108_post_completion_admin_policy_smoke_locked_off_$runId")
        // Shared by the snapshot, the payload and putRecord. Later steps call nowIso again, so
        // their timestamps can be slightly later.
        val ts = nowIso()

        // Fixed flags plus the device timestamp. The same object is nested in both the stored
        // payload and the server request.
        val snapshot = JSONObject()
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("post_completion_admin_policy_smoke_status", "POST_COMPLETION_ADMIN_POLICY_SMOKE_RECORDED_REPORT_ONLY_LOCKED_OFF")
            .put("app_version_code", 428)
            .put("local_db_version", 80)
            .put("offline_bridge_schema_marker", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("latest_stage_marker", STAGE_NAME)
            .put("stage93_final_installable_app_build_preflight_locked_off", true)
            .put("stage94_final_apk_aab_handoff_preflight_locked_off", true)
            .put("stage95_final_qa_acceptance_dossier_no_production_release", true)
            .put("stage96_final_owner_handoff_dossier_no_owner_go", true)
            .put("stage99_final_system_freeze_index_locked_off", true)
            .put("stage100_final_offline_bridge_completion_seal_locked_off", true)
            .put("stage101_post_completion_install_audit_locked_off", true)
            .put("stage103_post_completion_sync_loop_smoke_locked_off", true)
            .put("stage104_post_completion_offline_queue_smoke_locked_off", true)
            .put("stage105_post_completion_receipt_readback_smoke_locked_off", true)
            .put("stage106_post_completion_server_transit_smoke_locked_off", true)
            .put("stage108_post_completion_admin_policy_smoke_locked_off", true)
            .put("post_completion_admin_policy_smoke_ready", false)
            .put("post_completion_admin_policy_smoke_recorded", true)
            .put("admin_policy_readonly", true)
            .put("admin_policy_mutation_allowed", false)
            .put("owner_go", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("created_at_device", ts)

        // Because runId and ts are inside, the serialized payload and its hash differ on every
        // run, even when the options are the same.
        val payload = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runId)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("snapshot", snapshot)
            .put("post_completion_admin_policy_smoke_ready", false)
            .put("post_completion_admin_policy_smoke_recorded", true)
            .put("admin_policy_readonly", true)
            .put("admin_policy_mutation_allowed", false)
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
            .put("created_at_device", ts)

        // The hash covers this exact serialization, including key order. Any field added to
        // payload above changes the hash.
        val payloadJson = payload.toString()
        val payloadHash = sha256(payloadJson)

        // The payload is serialized a second time for storage, from the same object that was
        // hashed and has not been changed since.
        store.putRecord(
            dataType,
            recordId,
            "stage108_post_completion_admin_policy_smoke_locked_off_v1",
            payloadHash,
            payload.toString(),
            syncBatchId,
            ts
        )

        // Reads back by the same dataType and recordId used for the write.
        val localReadback = store.readOfflineRecord(dataType, recordId)
        // True only when a record comes back and its stored payload_hash equals the hash just
        // computed. A missing record or any other hash counts as a miss.
        val localReadbackOk =
            localReadback != null &&
            localReadback.optString("payload_hash") == payloadHash
        // Deterministic: the same record id, hash and batch always give the same 64-character hex
        // cursor.
        val readbackCursor = sha256("stage108_readback|$recordId|$payloadHash|$syncBatchId")

        // localReadbackOk is passed in two argument slots. The status string is chosen from the
        // same flag, so all three always agree.
        store.saveReadback(
            readbackCursor,
            dataType,
            recordId,
            payloadHash,
            localReadbackOk,
            localReadbackOk,
            if (localReadbackOk) {
                "LOCAL_STAGE108_POST_COMPLETION_ADMIN_POLICY_SMOKE_OK"
            } else {
                "LOCAL_STAGE108_POST_COMPLETION_ADMIN_POLICY_SMOKE_MISS"
            },
            nowIso()
        )

        // Summarizes the local outcome. It is stored as the receipt body and also sent inside the
        // preflight request.
        val proof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runId)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", localReadbackOk)
            .put("post_completion_admin_policy_smoke_ready", false)
            .put("post_completion_admin_policy_smoke_recorded", true)
            .put("admin_policy_readonly", true)
            .put("admin_policy_mutation_allowed", false)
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

        // Built like the readback cursor but with a different prefix, so for the same record the
        // two keys differ.
        val receiptKey = sha256("stage108_receipt|$recordId|$payloadHash|$syncBatchId")

        // Both the client and "server" verify statuses are fixed local strings. They are written
        // before any network call, and no server response or last error is attached.
        store.putReceipt(
            receiptKey,
            dataType,
            recordId,
            payloadHash,
            syncBatchId,
            proof.toString(),
            "LOCAL_STAGE108_POST_COMPLETION_ADMIN_POLICY_SMOKE_PROOF_READY_LOCKED_OFF",
            null,
            nowIso(),
            "LOCAL_STAGE108_POST_COMPLETION_ADMIN_POLICY_SMOKE_VERIFIED_LOCKED_OFF",
            null
        )

        // Bundles the snapshot and proof with the same lock flags as the stored payload. The
        // app_version and db version literals are repeated in the return object and must be
        // changed together.
        val preflightPayload = JSONObject()
            .put("client_type", "APP_CLIENT")
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("local_db_version", 80)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runId)
            .put("data_type", dataType)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("snapshot", snapshot)
            .put("proof", proof)
            .put("post_completion_admin_policy_smoke_ready", false)
            .put("post_completion_admin_policy_smoke_recorded", true)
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

        // Either path yields a JSONObject. postPreflight turns failures during the exchange into
        // an ok=false result instead of throwing.
        val serverPreflight: JSONObject = if (performNetworkPreflight) {
            postPreflight(ENDPOINT, preflightPayload)
        } else {
            // Placeholder used when the network check is turned off. Its "ok" is false, so the
            // result depends on networkRequiredForOk.
            JSONObject()
                .put("ok", false)
                .put("skipped", true)
                .put("endpoint", ENDPOINT)
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("post_completion_admin_policy_smoke_recorded", false)
                .put("admin_policy_readonly", true)
                .put("admin_policy_mutation_allowed", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("runtime_state", "LOCKED/OFF")
        }

        val serverOk = serverPreflight.optBoolean("ok", false)
        // With local=true: required=false gives true whatever the server says; required=true and
        // server=false gives false. With local=false the result is always false.
        val ok = localReadbackOk && (!networkRequiredForOk || serverOk)

        // Echoes the inputs and both sub-results so the caller can tell a local miss from a server
        // failure.
        return JSONObject()
            .put("ok", ok)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("marker", STAGE_NAME)
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("db_version", 80)
            .put("run_key", runId)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", localReadbackOk)
            .put("server_preflight", serverPreflight)
            .put("server_ok", serverOk)
            .put("network_required_for_ok", networkRequiredForOk)
            .put("post_completion_admin_policy_smoke_ready", false)
            .put("post_completion_admin_policy_smoke_recorded", true)
            .put("admin_policy_readonly", true)
            .put("admin_policy_mutation_allowed", false)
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
     * Sends one JSON POST and returns a result object. Only an HTTP 2xx reply whose body is JSON
     * with "ok": true counts as success.
     */
    private fun postPreflight(endpoint: String, payload: JSONObject): JSONObject {
        // Trailing slashes are trimmed so the endpoint's leading slash does not double up. URL
        // building and openConnection sit outside the try, so an exception from them leaves run
        // without a result.
        val base = AppConfig.BASE_URL.trimEnd('/')
        val url = URL("$base$endpoint")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("X-LK24H-Offline-Bridge-Stage", STAGE_NAME)
        // Connect and read each get 15 seconds. A timeout lands in the catch branch as an ok=false
        // result.
        conn.connectTimeout = 15000
        conn.readTimeout = 15000

        return try {
            val bytes = payload.toString().toByteArray(Charsets.UTF_8)
            // use closes the request stream after the write, even if the write fails.
            BufferedOutputStream(conn.outputStream).use { output ->
                output.write(bytes)
                output.flush()
            }

            // Reading the code waits for the server reply. Errors from here on go to the catch
            // branch.
            val code = conn.responseCode
            val body = runCatching {
                // For non-2xx codes the error stream is read. If it is null the input stream is
                // tried, which usually throws for error codes; runCatching then leaves the body as
                // "".
                val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            }.getOrDefault("")

            // Unparseable text, including an empty body, gives null. Example: 200 with
            // {"ok":false} yields false, and 500 with {"ok":true} also yields false.
            val parsed = runCatching { JSONObject(body) }.getOrNull()
            JSONObject()
                .put("ok", code in 200..299 && parsed?.optBoolean("ok", false) == true)
                .put("http_code", code)
                .put("raw", body)
                .also { result ->
                    if (parsed != null) result.put("json", parsed)
                }
        } catch (e: Exception) {
            // Records only the exception's simple class name and message, with "unknown" when the
            // message is null, and no stack trace.
            JSONObject()
                .put("ok", false)
                .put("endpoint", endpoint)
                .put("error", e.javaClass.simpleName)
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("production_release_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("runtime_state", "LOCKED/OFF")
        } finally {
            // Runs on both the success and the error path. runCatching stops a failing disconnect
            // from replacing the result already built.
            runCatching { conn.disconnect() }
        }
    }

    /**
     * UTC time with millisecond precision and a literal Z suffix. A new formatter is made on each
     * call, so no SimpleDateFormat instance is shared between threads.
     */
    private fun nowIso(): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }

    /**
     * Returns 64 lowercase hex characters. Each of the 32 digest bytes is formatted as two digits,
     * and negative bytes print as their unsigned value.
     */
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
