/*
 * Produces and saves locally a report-only JSON proof that the canary release window and automatic
 * abort are defined but locked off. run turns optional JSON options into named boolean checks,
 * makes a blocker from each failing one and appends seven fixed lock blockers. It also builds a
 * fixed window-and-abort policy object. SHA-256 over checks, window and blockers gives the hash
 * that is returned in the result and used as the storage key for the serialized result. Window
 * opening, abort execution, token release, canary, production, delete and purge flags are fixed
 * false regardless of input.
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

/**
 * Keeps no fields between calls; each run builds its own store, options and output.
 */
object OfflineBridgeStage164CanaryReleaseWindowAndAbortLockProbe {
    private const val STAGE = 164
    private const val STAGE_NAME = "OFFLINE_STAGE164_CANARY_RELEASE_WINDOW_AND_ABORT_LOCKED_OFF"
    private const val PROOF_TYPE = "stage164_canary_release_window_and_abort_lock_locked_off"

    /**
     * Malformed options cannot make this fail, but an exception from creating the store or from
     * saveRecord is not caught and reaches the caller.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Null, blank or invalid JSON all yield an empty object, leaving each check at its
        // default.
        val options = try { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) } catch (_: Throwable) { JSONObject() }
        // Twenty checks in all: eight default to true and twelve to false, so empty options leave
        // twelve failing. The twelve include the window start, window end, abort threshold and
        // no-purge checks.
        val checks = JSONObject()
            .put("stage137_to_163_rebuilt", options.optBoolean("stage137_to_163_rebuilt", true))
            .put("token_release_dry_run_reconciled", options.optBoolean("token_release_dry_run_reconciled", true))
            .put("escrow_audit_proof_present", options.optBoolean("escrow_audit_proof_present", true))
            .put("controlled_token_issuance_lock_present", options.optBoolean("controlled_token_issuance_lock_present", true))
            .put("canary_start_final_gate_present", options.optBoolean("canary_start_final_gate_present", true))
            .put("activation_preflight_frozen", options.optBoolean("activation_preflight_frozen", true))
            .put("sql_preflight_passed", options.optBoolean("sql_preflight_passed", true))
            .put("app_static_checker_passed", options.optBoolean("app_static_checker_passed", true))
            .put("vps_checker_passed", options.optBoolean("vps_checker_passed", false))
            .put("owner_go_explicit", options.optBoolean("owner_go_explicit", false))
            .put("owner_signature_verified", options.optBoolean("owner_signature_verified", false))
            .put("real_token_release_verified", options.optBoolean("real_token_release_verified", false))
            .put("canary_window_start_verified", options.optBoolean("canary_window_start_verified", false))
            .put("canary_window_end_verified", options.optBoolean("canary_window_end_verified", false))
            .put("canary_scope_verified", options.optBoolean("canary_scope_verified", false))
            .put("abort_thresholds_verified", options.optBoolean("abort_thresholds_verified", false))
            .put("rollback_ready", options.optBoolean("rollback_ready", false))
            .put("kill_switch_ready", options.optBoolean("kill_switch_ready", false))
            .put("clean_metrics_verified", options.optBoolean("clean_metrics_verified", false))
            .put("data_lfr_no_purge_verified", options.optBoolean("data_lfr_no_purge_verified", false))
        val blockers = JSONArray()
        // Only failing checks add a blocker, named from the upper-cased key. For example,
        // canary_window_end_verified set to true in options drops
        // CANARY_RELEASE_WINDOW_GATE_MISSING_CANARY_WINDOW_END_VERIFIED from the list.
        checks.keys().forEach { if (!checks.optBoolean(it)) blockers.put("CANARY_RELEASE_WINDOW_GATE_MISSING_" + it.uppercase(Locale.US)) }
        // Appended on every run: empty options give 12 + 7 = 19 blockers, and when all twenty
        // checks pass only these seven remain.
        blockers
            .put("CANARY_WINDOW_OPEN_LOCKED_BY_STAGE164")
            .put("CANARY_EXECUTION_LOCKED_BY_STAGE164")
            .put("REAL_TOKEN_RELEASE_LOCKED_BY_STAGE164")
            .put("AUTO_ABORT_EXECUTION_LOCKED_BY_STAGE164")
            .put("PRODUCTION_RELEASE_EXECUTION_LOCKED_BY_STAGE164")
            .put("SERVER_DELETE_EXECUTION_LOCKED_BY_STAGE164")
            .put("DATA_LFR_PURGE_EXECUTION_LOCKED_BY_STAGE164")
        // Fixed policy that lists the abort triggers and marks abort as ready but not executable.
        // max_canary_percent is stored as a string label, not a number.
        val window = JSONObject()
            .put("mode", "CANARY_RELEASE_WINDOW_DRY_RUN_REPORT_ONLY")
            .put("token_scope", "CANARY_ONLY")
            .put("canary_window_defined", true)
            .put("canary_window_open_allowed", false)
            .put("canary_window_currently_open", false)
            .put("max_canary_percent", "0.1_REPORT_ONLY")
            .put("auto_abort_policy_active", true)
            .put("auto_abort_ready", true)
            .put("auto_abort_execution_allowed", false)
            .put("abort_on_checksum_mismatch", true)
            .put("abort_on_receipt_mismatch", true)
            .put("abort_on_duplicate_spike", true)
            .put("abort_on_error_budget_breach", true)
            .put("abort_on_data_lfr_policy_violation", true)
            .put("real_traffic_allowed", false)
            .put("real_token_material_present", false)
            .put("actual_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
        // created_at is left out of the hashed text, so identical options give an identical hash
        // and record key on every run. Changing any check, window field or blocker changes the
        // hash.
        val hash = sha256(checks.toString() + window + blockers)
        // Several window fields are repeated here with the same fixed values. auto_abort_ready is
        // the only field ending in _ready that is true, and none of these values reacts to the
        // checks.
        val result = JSONObject()
            .put("ok", true).put("stage", STAGE).put("stage_name", STAGE_NAME).put("stage_range", "STAGE137_TO_STAGE164")
            .put("system_package_name", "ob164_sys.zip").put("app_package_name", "ob164_app.zip").put("sql_cumulative_name", "ob164_cumulative.sql").put("sql_file_count", 1)
            .put("app_version_code", 484).put("app_version_name", "484.0-offline-stage164-canary-release-window-abort-lock-locked-off-r1").put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("canary_release_window_and_abort_lock_active", true)
            .put("release_window_status", "WINDOW_LOCKED_REPORT_ONLY")
            .put("checks", checks).put("blockers", blockers)
            .put("canary_release_window_and_abort_lock", window).put("canary_release_window_abort_hash", hash)
            .put("canary_window_open_allowed", false).put("canary_window_currently_open", false)
            .put("auto_abort_ready", true).put("auto_abort_execution_allowed", false).put("abort_execution_performed", false)
            .put("escrow_release_allowed", false).put("real_arm_token_issue_allowed", false).put("real_arm_token_issued", false)
            .put("token_plaintext_persisted", false).put("token_secret_material_present", false)
            .put("canary_start_allowed", false).put("canary_execution_allowed", false).put("controlled_canary_started", false)
            .put("controlled_canary_live", false).put("full_production_automation_ready", false)
            .put("production_release_allowed", false).put("production_release_started", false)
            .put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false)
            .put("server_mutation_allowed", false).put("owner_go", false).put("owner_signature_verified", false)
            .put("canary_pass_verified", false).put("rollback_execution_allowed", false).put("kill_switch_execution_allowed", false)
            .put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true)
            .put("safety_verdict", "CANARY_RELEASE_WINDOW_ABORT_LOCKED_NO_WINDOW_OPEN_NO_REAL_TOKEN_NO_CANARY_NO_PRODUCTION_NO_DELETE_NO_PURGE")
            .put("created_at", isoNow())
        // Captured before the two local_proof fields are added, so the saved copy does not contain
        // them.
        val payload = result.toString()
        // The hash is passed as the record key, tying the stored payload to
        // canary_release_window_abort_hash.
        store.saveRecord(PROOF_TYPE, hash, payload, 0, 1, 1)
        // Reports the save as done only when saveRecord returns without throwing; the key returned
        // is the same hash.
        return result.put("local_proof_saved", true).put("local_proof_key", hash)
    }

    /**
     * Creates a fresh formatter per call so no SimpleDateFormat is shared across threads; the
     * result is a UTC timestamp with milliseconds.
     */
    private fun isoNow(): String { val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US); f.timeZone = TimeZone.getTimeZone("UTC"); return f.format(Date()) }
    /**
     * Hex-encodes the SHA-256 digest of the UTF-8 input as 64 lowercase characters, two per byte.
     */
    private fun sha256(input: String): String { val b = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8)); return b.joinToString("") { "%02x".format(it) } }
}
