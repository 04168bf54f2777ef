/*
 * Builds a report-only rehearsal of a real activation, in which every execution, delete and purge
 * flag stays false and the runtime state stays LOCKED/OFF. run reads caller options into boolean
 * checks, turns each false check into a blocker code, and always adds three fixed lock blockers.
 * The rehearsal object is hashed with SHA-256 and can be posted as JSON to a caller-given
 * endpoint. It is then wrapped in a larger result, saved through OfflineBridgeStore under that
 * hash, and returned. Network failures are recorded in the result instead of being thrown.
 */
package com.evdatra.app

import android.content.Context
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

object OfflineBridgeStage158RealActivationDryRunRehearsalProbe {
    private const val STAGE = 158
    private const val STAGE_NAME = "OFFLINE_STAGE158_REAL_ACTIVATION_DRY_RUN_REHEARSAL_LOCKED_OFF"
    /**
     * Record type passed to OfflineBridgeStore.saveRecord for every result this object writes.
     */
    private const val PROOF_TYPE = "stage158_real_activation_dry_run_rehearsal_locked_off"

    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Blank or malformed options fall back to an empty object, so every check takes its
        // default and run does not fail on bad input.
        val options = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }.getOrDefault(JSONObject())

        // Of the 20 checks, the first five default to true and the other fifteen to false, so
        // empty options yield 15 missing-check blockers plus the 3 fixed ones, 18 in all.
        val checks = JSONObject()
            .put("stage137_to_157_rebuilt", options.optBoolean("stage137_to_157_rebuilt", true))
            .put("stage157_preflight_frozen", options.optBoolean("stage157_preflight_frozen", true))
            .put("evidence_pack_hash_present", options.optBoolean("evidence_pack_hash_present", true))
            .put("sql_preflight_passed", options.optBoolean("sql_preflight_passed", true))
            .put("app_static_checker_passed", options.optBoolean("app_static_checker_passed", true))
            .put("vps_checker_passed", options.optBoolean("vps_checker_passed", false))
            .put("owner_go_explicit", options.optBoolean("owner_go_explicit", false))
            .put("real_arm_token_issued", options.optBoolean("real_arm_token_issued", false))
            .put("one_time_arm_token_unused", options.optBoolean("one_time_arm_token_unused", false))
            .put("canary_scope_verified", options.optBoolean("canary_scope_verified", false))
            .put("canary_pass_verified", options.optBoolean("canary_pass_verified", false))
            .put("clean_metrics_verified", options.optBoolean("clean_metrics_verified", false))
            .put("receipt_readback_checksum_ok", options.optBoolean("receipt_readback_checksum_ok", false))
            .put("no_pending_retry", options.optBoolean("no_pending_retry", false))
            .put("no_conflict", options.optBoolean("no_conflict", false))
            .put("no_duplicate", options.optBoolean("no_duplicate", false))
            .put("admin_policy_allows", options.optBoolean("admin_policy_allows", false))
            .put("data_lfr_eligible", options.optBoolean("data_lfr_eligible", false))
            .put("rollback_ready", options.optBoolean("rollback_ready", false))
            .put("kill_switch_ready", options.optBoolean("kill_switch_ready", false))

        val blockers = JSONArray()
        // Each false check becomes one blocker code, for example no_conflict=false gives
        // REAL_ACTIVATION_REHEARSAL_MISSING_NO_CONFLICT; Locale.US keeps uppercase conversion
        // independent of the device language.
        for (k in checks.keys()) if (!checks.optBoolean(k)) blockers.put("REAL_ACTIVATION_REHEARSAL_MISSING_${k.uppercase(Locale.US)}")
        // These three lock blockers are added unconditionally, so blockers is never empty even
        // when every check passes.
        blockers.put("PRODUCTION_RELEASE_EXECUTION_LOCKED_BY_STAGE158")
            .put("SERVER_DELETE_EXECUTION_LOCKED_BY_STAGE158")
            .put("DATA_LFR_PURGE_EXECUTION_LOCKED_BY_STAGE158")

        // The rehearsal holds no timestamp, so the same options produce the same JSON text and
        // therefore the same hash and storage key on repeated runs.
        val rehearsal = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE137_TO_STAGE158")
            .put("checks", checks)
            .put("blockers", blockers)
            .put("runtime_state", "LOCKED/OFF")
            .put("dry_run_sequence", JSONArray()
                .put(JSONObject().put("step", "owner_go_check").put("mode", "DRY_RUN").put("execution_allowed", false))
                .put(JSONObject().put("step", "one_time_arm_token_check").put("mode", "DRY_RUN").put("execution_allowed", false))
                .put(JSONObject().put("step", "canary_scope_check").put("mode", "DRY_RUN").put("execution_allowed", false))
                .put(JSONObject().put("step", "shadow_sync_replay").put("mode", "DRY_RUN").put("business_write_allowed", false))
                .put(JSONObject().put("step", "delete_after_receipt_gate").put("mode", "DRY_RUN").put("actual_delete", false))
                .put(JSONObject().put("step", "data_lfr_eligibility_gate").put("mode", "DRY_RUN").put("purge_allowed", false))
                .put(JSONObject().put("step", "rollback_kill_switch_gate").put("mode", "DRY_RUN").put("execution_allowed", false))
                .put(JSONObject().put("step", "metrics_clean_gate").put("mode", "DRY_RUN").put("release_allowed", false))
            )
            .put("production_release_allowed", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)

        // The hash covers only the rehearsal, not the outer result, and serves both as
        // rehearsal_hash and as the local record key.
        val rehearsalHash = sha256(rehearsal.toString())
        val postToServer = options.optBoolean("post_to_server", false)
        val endpoint = options.optString("endpoint", "")
        var serverResponse: JSONObject? = null
        var networkError: String? = null
        // Posting is optional; a failed post is reported instead of thrown.
        if (postToServer && endpoint.isNotBlank()) {
            try {
                serverResponse = postJson(endpoint, rehearsal)
            } catch (ex: Throwable) {
                // Falls back to the exception class name when the exception carries no message.
                networkError = ex.message ?: ex.javaClass.simpleName
            }
        }

        // server_post_ok comes from the response's own ok field and is false when nothing was
        // posted or the post threw. Putting a null network_error with org.json removes the key
        // instead of storing null.
        val out = JSONObject()
            .put("ok", true)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE137_TO_STAGE158")
            .put("system_package_name", "ob158_sys.zip")
            .put("app_package_name", "ob158_app.zip")
            .put("sql_cumulative_name", "ob158_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 478)
            .put("app_version_name", "478.0-offline-stage158-real-activation-dry-run-rehearsal-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("real_activation_dry_run_rehearsal_active", true)
            .put("activation_rehearsal_status", "REHEARSED_LOCKED_REPORT_ONLY")
            .put("checks", checks)
            .put("blockers", blockers)
            .put("rehearsal_hash", rehearsalHash)
            .put("rehearsal", rehearsal)
            .put("full_production_automation_ready", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("server_mutation_allowed", false)
            .put("owner_go", false)
            .put("real_arm_token_issued", false)
            .put("canary_pass_verified", false)
            .put("rollback_execution_allowed", false)
            .put("kill_switch_execution_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("server_post_attempted", postToServer && endpoint.isNotBlank())
            .put("server_post_ok", serverResponse?.optBoolean("ok", false) ?: false)
            .put("server_response", serverResponse ?: JSONObject().put("not_posted", true))
            .put("network_error", networkError)
            .put("safety_verdict", "REAL_ACTIVATION_DRY_RUN_REHEARSED_NO_PRODUCTION_NO_DELETE_NO_PURGE")
            .put("created_at", nowIso())

        // The full result is stored before the local_proof fields are added, so the saved copy
        // lacks local_proof_saved and local_proof_key.
        store.saveRecord(PROOF_TYPE, rehearsalHash, out.toString(), 0, 1, 1)
        return out.put("local_proof_saved", true).put("local_proof_key", rehearsalHash)
    }

    /**
     * Sends the payload as a UTF-8 JSON POST and returns the parsed reply; connection or write
     * failures propagate to the caller in run.
     */
    private fun postJson(endpointUrl: String, payload: JSONObject): JSONObject {
        val conn = (URL(endpointUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // Connect and read are each limited to 4.5 seconds, which bounds how long a post can
            // block the calling thread.
            connectTimeout = 4500
            readTimeout = 4500
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-LK24H-Offline-Stage", "158")
        }
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(payload.toString()) }
        val code = conn.responseCode
        // Reads the normal stream for 2xx codes and the error stream otherwise; if reading fails,
        // for example because the error stream is null, the body becomes "{}".
        val body = runCatching { (if (code in 200..299) conn.inputStream else conn.errorStream).bufferedReader(Charsets.UTF_8).use { it.readText() } }.getOrDefault("{}")
        // A non-JSON body is wrapped instead of rejected, for example a 502 HTML page becomes
        // {"ok":false,"http_code":502,"raw":"<html>..."}.
        return runCatching { JSONObject(body) }.getOrNull() ?: JSONObject().put("ok", code in 200..299).put("http_code", code).put("raw", body)
    }

    /**
     * Formats the current time in UTC with milliseconds and a literal Z suffix; a new formatter is
     * built on each call.
     */
    private fun nowIso() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
    /**
     * Returns the digest as 64 lowercase hex characters, two per byte.
     */
    private fun sha256(input: String): String = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
