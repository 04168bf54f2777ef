/*
 * Builds a report-only JSON proof for a canary token release dry run, saves it locally and returns
 * it. run turns optional JSON options into named boolean checks and makes a blocker from each
 * failed check. It then appends fixed lock blockers and hashes the checks, the reconciliation
 * summary and the blockers together with SHA-256. That hash is a field of the result and also the
 * key under which the serialized result is saved through OfflineBridgeStore. Every release,
 * issuance, canary, delete and purge flag in the output is a fixed false, whatever the options
 * say.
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
 * Holds no mutable state; each run call creates its own OfflineBridgeStore.
 */
object OfflineBridgeStage163CanaryTokenReleaseDryRunReconciliationProbe {
    private const val STAGE = 163
    private const val STAGE_NAME = "OFFLINE_STAGE163_CANARY_TOKEN_RELEASE_DRY_RUN_RECONCILIATION_LOCKED_OFF"
    private const val PROOF_TYPE = "stage163_canary_token_release_dry_run_reconciliation_locked_off"

    /**
     * Bad options never make this throw, but nothing here catches an exception raised while
     * creating the store or saving the record, so such errors reach the caller.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Null, blank or unparsable input all become an empty object, so every check below then
        // takes its default.
        val options = try { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) } catch (_: Throwable) { JSONObject() }
        // Each check reads a boolean option and falls back to its default when the key is absent
        // or not a boolean. Seven checks default to true and fourteen to false, so empty options
        // give fourteen failing checks.
        val checks = JSONObject()
            .put("stage137_to_162_rebuilt", options.optBoolean("stage137_to_162_rebuilt", true))
            .put("escrow_audit_proof_present", options.optBoolean("escrow_audit_proof_present", true))
            .put("controlled_token_issuance_lock_present", options.optBoolean("controlled_token_issuance_lock_present", true))
            .put("canary_start_final_gate_present", options.optBoolean("canary_start_final_gate_present", true))
            .put("activation_preflight_frozen", options.optBoolean("activation_preflight_frozen", true))
            .put("sql_preflight_passed", options.optBoolean("sql_preflight_passed", true))
            .put("app_static_checker_passed", options.optBoolean("app_static_checker_passed", true))
            .put("vps_checker_passed", options.optBoolean("vps_checker_passed", false))
            .put("owner_go_explicit", options.optBoolean("owner_go_explicit", false))
            .put("owner_signature_verified", options.optBoolean("owner_signature_verified", false))
            .put("token_release_request_hash_valid", options.optBoolean("token_release_request_hash_valid", false))
            .put("token_release_nonce_unique", options.optBoolean("token_release_nonce_unique", false))
            .put("token_ttl_valid", options.optBoolean("token_ttl_valid", false))
            .put("one_time_token_unused", options.optBoolean("one_time_token_unused", false))
            .put("token_scope_canary_only", options.optBoolean("token_scope_canary_only", false))
            .put("escrow_hash_envelope_present", options.optBoolean("escrow_hash_envelope_present", false))
            .put("escrow_release_authorized", options.optBoolean("escrow_release_authorized", false))
            .put("canary_scope_verified", options.optBoolean("canary_scope_verified", false))
            .put("rollback_ready", options.optBoolean("rollback_ready", false))
            .put("kill_switch_ready", options.optBoolean("kill_switch_ready", false))
            .put("clean_metrics_verified", options.optBoolean("clean_metrics_verified", false))
        val blockers = JSONArray()
        // A blocker name is the check key upper-cased with Locale.US. For example,
        // sql_preflight_passed set to false gives
        // TOKEN_RELEASE_DRY_RUN_GATE_MISSING_SQL_PREFLIGHT_PASSED. Checks that pass add nothing.
        checks.keys().forEach { if (!checks.optBoolean(it)) blockers.put("TOKEN_RELEASE_DRY_RUN_GATE_MISSING_" + it.uppercase(Locale.US)) }
        // These seven lock blockers are appended on every run, so the array is never empty even
        // when all checks pass. With empty options it holds 14 + 7 = 21 entries.
        blockers
            .put("REAL_TOKEN_RELEASE_LOCKED_BY_STAGE163")
            .put("REAL_TOKEN_ISSUANCE_LOCKED_BY_STAGE163")
            .put("OWNER_GO_NOT_ACCEPTED_BY_SQL_IMPORT")
            .put("CANARY_EXECUTION_LOCKED_BY_STAGE163")
            .put("PRODUCTION_RELEASE_EXECUTION_LOCKED_BY_STAGE163")
            .put("SERVER_DELETE_EXECUTION_LOCKED_BY_STAGE163")
            .put("DATA_LFR_PURGE_EXECUTION_LOCKED_BY_STAGE163")
        // Fixed summary of the dry-run rules; no value here depends on options, so it adds the
        // same text to every hash.
        val reconciliation = JSONObject()
            .put("release_mode", "DRY_RUN_RECONCILIATION_ONLY")
            .put("token_scope", "CANARY_ONLY")
            .put("escrow_hash_envelope_required", true)
            .put("release_request_hash_valid", false)
            .put("release_nonce_unique_required", true)
            .put("ttl_required", true)
            .put("one_time_use_required", true)
            .put("real_token_material_present", false)
            .put("token_plaintext_persisted", false)
            .put("real_token_issued", false)
            .put("escrow_release_allowed", false)
        // The hash covers the serialized text of checks, reconciliation and blockers but not
        // created_at. Two runs with the same options therefore give the same hash and the same
        // record key, while any change to a key name, value or put order changes it.
        val hash = sha256(checks.toString() + reconciliation + blockers)
        // ok is true and every gate flag is false on each run. The top-level
        // owner_signature_verified is written as false even when the matching check is true.
        val result = JSONObject()
            .put("ok", true).put("stage", STAGE).put("stage_name", STAGE_NAME).put("stage_range", "STAGE137_TO_STAGE163")
            .put("system_package_name", "ob163_sys.zip").put("app_package_name", "ob163_app.zip").put("sql_cumulative_name", "ob163_cumulative.sql").put("sql_file_count", 1)
            .put("app_version_code", 483).put("app_version_name", "483.0-offline-stage163-canary-token-release-dry-run-reconciliation-locked-off-r1").put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("canary_token_release_dry_run_reconciliation_active", true)
            .put("token_release_reconciliation_status", "RELEASE_DRY_RUN_LOCKED_REPORT_ONLY")
            .put("checks", checks).put("blockers", blockers)
            .put("token_release_dry_run_reconciliation", reconciliation).put("token_release_reconciliation_hash", hash)
            .put("escrow_release_allowed", false).put("real_arm_token_issue_allowed", false).put("real_arm_token_issued", false)
            .put("token_plaintext_persisted", false).put("token_secret_material_present", false)
            .put("canary_start_allowed", false).put("canary_execution_allowed", false).put("controlled_canary_started", false)
            .put("controlled_canary_live", false).put("full_production_automation_ready", false)
            .put("production_release_allowed", false).put("production_release_started", false)
            .put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false)
            .put("server_mutation_allowed", false).put("owner_go", false).put("owner_signature_verified", false)
            .put("canary_pass_verified", false).put("rollback_execution_allowed", false).put("kill_switch_execution_allowed", false)
            .put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true)
            .put("safety_verdict", "TOKEN_RELEASE_DRY_RUN_RECONCILED_NO_REAL_TOKEN_NO_CANARY_NO_PRODUCTION_NO_DELETE_NO_PURGE")
            .put("created_at", isoNow())
        // Serialized before local_proof_saved and local_proof_key are added, so the stored payload
        // lacks those two fields while the returned object has them.
        val payload = result.toString()
        store.saveRecord(PROOF_TYPE, hash, payload, 0, 1, 1)
        // local_proof_saved is set only after saveRecord returns normally, and the returned key
        // equals token_release_reconciliation_hash.
        return result.put("local_proof_saved", true).put("local_proof_key", hash)
    }

    /**
     * A new formatter is made on each call, so the non-thread-safe SimpleDateFormat is never
     * shared. Output is UTC with milliseconds and a literal Z.
     */
    private fun isoNow(): String { val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US); f.timeZone = TimeZone.getTimeZone("UTC"); return f.format(Date()) }
    /**
     * Returns 64 lowercase hex characters, two per digest byte, because %02x prints a negative
     * byte as its unsigned value.
     */
    private fun sha256(input: String): String { val b = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8)); return b.joinToString("") { "%02x".format(it) } }
}
