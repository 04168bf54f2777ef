/*
 * Produces a report-only canary-start readiness record: caller options fill twenty-four named
 * checks, failed checks become blockers, and the result is hashed and saved locally. run builds
 * the checks, derives blockers from every false check plus five that are always appended, and
 * wraps them in a gate object. The gate's SHA-256 digest keys the stored record and appears in the
 * returned report. All canary, release, delete, purge and token permission fields are fixed values
 * that the options cannot change, and runtime_state is a constant LOCKED/OFF.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stage160 OFFLINE_STAGE160_CANARY_START_READINESS_FINAL_GATE_LOCKED_OFF
 * report-only canary-start readiness gate.
 * No token, no canary execution, no production, no delete, no purge.
 */
object OfflineBridgeStage160CanaryStartReadinessFinalGateProbe {
    private const val PROOF_TYPE = "stage160_canary_start_readiness_final_gate_locked_off"
    private const val STAGE = 160
    private const val STAGE_NAME = "OFFLINE_STAGE160_CANARY_START_READINESS_FINAL_GATE_LOCKED_OFF"

    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Null, blank or malformed options, or a JSON array, fall back to an empty object, so
        // every check uses its default; unknown option keys are ignored.
        val options = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }.getOrDefault(JSONObject())
        // Six checks default to true and eighteen to false. canary_batch_percent_lte_0_1 is taken
        // as a caller-supplied boolean; no percentage is measured here.
        val checks = JSONObject()
            .put("stage137_to_159_rebuilt", options.optBoolean("stage137_to_159_rebuilt", true))
            .put("owner_packet_final_review_done", options.optBoolean("owner_packet_final_review_done", true))
            .put("preflight_freeze_active", options.optBoolean("preflight_freeze_active", true))
            .put("evidence_pack_hash_present", options.optBoolean("evidence_pack_hash_present", true))
            .put("sql_preflight_passed", options.optBoolean("sql_preflight_passed", true))
            .put("app_static_checker_passed", options.optBoolean("app_static_checker_passed", true))
            .put("vps_checker_passed", options.optBoolean("vps_checker_passed", false))
            .put("owner_identity_verified", options.optBoolean("owner_identity_verified", false))
            .put("owner_signature_verified", options.optBoolean("owner_signature_verified", false))
            .put("owner_go_explicit", options.optBoolean("owner_go_explicit", false))
            .put("real_arm_token_issued", options.optBoolean("real_arm_token_issued", false))
            .put("one_time_arm_token_unused", options.optBoolean("one_time_arm_token_unused", false))
            .put("canary_scope_verified", options.optBoolean("canary_scope_verified", false))
            .put("canary_test_accounts_ready", options.optBoolean("canary_test_accounts_ready", false))
            .put("canary_batch_percent_lte_0_1", options.optBoolean("canary_batch_percent_lte_0_1", false))
            .put("receipt_readback_checksum_ok", options.optBoolean("receipt_readback_checksum_ok", false))
            .put("no_pending_retry", options.optBoolean("no_pending_retry", false))
            .put("no_conflict", options.optBoolean("no_conflict", false))
            .put("no_duplicate", options.optBoolean("no_duplicate", false))
            .put("admin_policy_allows", options.optBoolean("admin_policy_allows", false))
            .put("data_lfr_eligible", options.optBoolean("data_lfr_eligible", false))
            .put("rollback_ready", options.optBoolean("rollback_ready", false))
            .put("kill_switch_ready", options.optBoolean("kill_switch_ready", false))
            .put("clean_metrics_verified", options.optBoolean("clean_metrics_verified", false))
        val blockers = JSONArray()
        val it = checks.keys()
        // Each false check becomes a blocker built from its key, uppercased with Locale.US;
        // no_conflict left false yields CANARY_START_GATE_MISSING_NO_CONFLICT.
        while (it.hasNext()) { val k = it.next(); if (!checks.optBoolean(k)) blockers.put("CANARY_START_GATE_MISSING_${k.uppercase(Locale.US)}") }
        // These five are appended unconditionally: no options give 18 + 5 = 23 blockers, and all
        // checks passing still leaves 5.
        blockers.put("CANARY_START_EXECUTION_LOCKED_BY_STAGE160")
            .put("REAL_ARM_TOKEN_NOT_ISSUED_BY_STAGE160")
            .put("PRODUCTION_RELEASE_EXECUTION_LOCKED_BY_STAGE160")
            .put("SERVER_DELETE_EXECUTION_LOCKED_BY_STAGE160")
            .put("DATA_LFR_PURGE_EXECUTION_LOCKED_BY_STAGE160")
        // The gate holds no timestamp, so the same options reproduce the same hash;
        // canary_start_allowed and canary_execution_allowed stay false even when every check
        // passes.
        val gate = JSONObject().put("stage", STAGE).put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE137_TO_STAGE160").put("checks", checks).put("blockers", blockers)
            .put("canary_start_status", "READY_CHECK_LOCKED_REPORT_ONLY").put("canary_start_allowed", false).put("canary_execution_allowed", false)
            .put("controlled_canary_started", false).put("controlled_canary_live", false).put("production_release_allowed", false)
            .put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false)
            .put("real_arm_token_issued", false).put("release_blocked", true).put("final_no_go", true)
        // The digest is taken over the gate's JSON text, so it depends on every check value, every
        // blocker and the order of keys.
        val gateHash = sha256(gate.toString())
        // checks and blockers are the same objects already nested in the gate, so the report
        // carries them twice; the version and package fields are constants.
        val out = JSONObject().put("ok", true).put("stage", STAGE).put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE137_TO_STAGE160").put("system_package_name", "ob160_sys.zip").put("app_package_name", "ob160_app.zip")
            .put("sql_cumulative_name", "ob160_cumulative.sql").put("sql_file_count", 1)
            .put("app_version_code", 480).put("app_version_name", "480.0-offline-stage160-canary-start-readiness-final-gate-locked-off-r1")
            .put("app_db_version", 80).put("runtime_state", "LOCKED/OFF")
            .put("canary_start_readiness_final_gate_active", true)
            .put("canary_start_status", "READY_CHECK_LOCKED_REPORT_ONLY")
            .put("checks", checks).put("blockers", blockers)
            .put("canary_start_gate_hash", gateHash).put("canary_start_gate", gate)
            .put("canary_start_allowed", false).put("canary_execution_allowed", false)
            .put("controlled_canary_started", false).put("controlled_canary_live", false)
            .put("full_production_automation_ready", false).put("production_release_allowed", false)
            .put("production_release_started", false).put("actual_delete", false).put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false).put("server_mutation_allowed", false).put("owner_go", false)
            .put("owner_signature_verified", false).put("real_arm_token_issued", false).put("canary_pass_verified", false)
            .put("rollback_execution_allowed", false).put("kill_switch_execution_allowed", false)
            .put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true)
            .put("safety_verdict", "CANARY_START_READINESS_REVIEW_READY_NO_TOKEN_NO_CANARY_NO_PRODUCTION_NO_DELETE_NO_PURGE")
            .put("created_at", nowIso())
        // out is serialized before the two local_proof fields are put on it, so the saved record
        // and the returned object differ by those fields.
        store.saveRecord(PROOF_TYPE, gateHash, out.toString(), 0, 1, 1)
        return out.put("local_proof_saved", true).put("local_proof_key", gateHash)
    }
    /**
     * A fresh formatter is created per call and set to UTC, so the literal Z suffix matches the
     * zone used.
     */
    private fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
    /**
     * Each digest byte is written as two lowercase hex digits, a negative byte such as -1 becoming
     * ff, giving a 64-character key.
     */
    private fun sha256(input: String): String = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
