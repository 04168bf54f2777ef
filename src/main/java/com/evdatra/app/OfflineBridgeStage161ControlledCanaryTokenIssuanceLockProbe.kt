/*
 * Builds a report-only record for canary token issuance. Caller options are read into a fixed set
 * of boolean checks, and each false check becomes a blocker, added ahead of six blockers that are
 * always present. A SHA-256 over the checks, a fixed dry-run token request and the blockers then
 * serves as the key for saving the record through OfflineBridgeStore. Every permission flag in the
 * output is a literal, so options change only the checks, the blocker list and the hash.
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

// ===== OFFLINE-STAGE161 CONTROLLED CANARY TOKEN ISSUANCE LOCK / LOCKED OFF =====
object OfflineBridgeStage161ControlledCanaryTokenIssuanceLockProbe {
    private const val STAGE = 161
    private const val STAGE_NAME = "OFFLINE_STAGE161_CONTROLLED_CANARY_TOKEN_ISSUANCE_LOCK_LOCKED_OFF"
    /**
     * Passed to saveRecord as the record type, with the gate hash as the record key.
     */
    private const val PROOF_TYPE = "stage161_controlled_canary_token_issuance_lock_locked_off"

    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Null, blank or unparseable input falls back to an empty object, as does a JSON array or
        // a bare value, so every check below takes its default.
        val options = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }.getOrNull() ?: JSONObject()
        // When an option is absent its default applies: true for the first seven checks and false
        // for the other twelve. An empty options object therefore leaves twelve checks failing.
        val checks = JSONObject()
            .put("stage137_to_160_rebuilt", options.optBoolean("stage137_to_160_rebuilt", true))
            .put("canary_start_readiness_final_gate_present", options.optBoolean("canary_start_readiness_final_gate_present", true))
            .put("owner_activation_packet_reviewed", options.optBoolean("owner_activation_packet_reviewed", true))
            .put("preflight_freeze_active", options.optBoolean("preflight_freeze_active", true))
            .put("evidence_pack_hash_present", options.optBoolean("evidence_pack_hash_present", true))
            .put("sql_preflight_passed", options.optBoolean("sql_preflight_passed", true))
            .put("app_static_checker_passed", options.optBoolean("app_static_checker_passed", true))
            .put("vps_checker_passed", options.optBoolean("vps_checker_passed", false))
            .put("owner_identity_verified", options.optBoolean("owner_identity_verified", false))
            .put("owner_nonce_verified", options.optBoolean("owner_nonce_verified", false))
            .put("owner_phrase_verified", options.optBoolean("owner_phrase_verified", false))
            .put("owner_hash_verified", options.optBoolean("owner_hash_verified", false))
            .put("owner_signature_verified", options.optBoolean("owner_signature_verified", false))
            .put("owner_go_explicit", options.optBoolean("owner_go_explicit", false))
            .put("token_request_unique", options.optBoolean("token_request_unique", false))
            .put("one_time_token_unused", options.optBoolean("one_time_token_unused", false))
            .put("token_scope_canary_only", options.optBoolean("token_scope_canary_only", false))
            .put("token_ttl_lte_15m", options.optBoolean("token_ttl_lte_15m", false))
            .put("clean_metrics_verified", options.optBoolean("clean_metrics_verified", false))

        val blockers = JSONArray()
        // Adds one blocker per false check in the order the checks serialize. Locale.US keeps the
        // uppercasing independent of the device locale, so vps_checker_passed=false gives
        // TOKEN_ISSUANCE_GATE_MISSING_VPS_CHECKER_PASSED.
        checks.keys().forEach { key -> if (!checks.optBoolean(key)) blockers.put("TOKEN_ISSUANCE_GATE_MISSING_${key.uppercase(Locale.US)}") }
        // These six are always appended, so the list is never empty even when every check passes;
        // with default options it holds 12 + 6 = 18 entries.
        blockers
            .put("REAL_TOKEN_ISSUANCE_LOCKED_BY_STAGE161")
            .put("OWNER_GO_NOT_ACCEPTED_BY_SQL_IMPORT")
            .put("CANARY_EXECUTION_LOCKED_BY_STAGE161")
            .put("PRODUCTION_RELEASE_EXECUTION_LOCKED_BY_STAGE161")
            .put("SERVER_DELETE_EXECUTION_LOCKED_BY_STAGE161")
            .put("DATA_LFR_PURGE_EXECUTION_LOCKED_BY_STAGE161")

        // Every value here is fixed, and none is read from options.
        val tokenRequest = JSONObject()
            .put("request_mode", "DRY_RUN_REVIEW_ONLY")
            .put("token_scope", "CANARY_ONLY")
            .put("ttl_minutes", 15)
            .put("one_time_use_required", true)
            .put("token_reuse_allowed", false)
            .put("real_token_material_present", false)
            .put("real_token_issued", false)
        // Concatenation serializes the three JSON values as compact text. created_at is left out,
        // so identical options give an identical hash and the same save key on each run.
        val gateHash = sha256(checks.toString() + tokenRequest + blockers)
        // The allow, started and ready flags below are literals that ignore checks and blockers.
        // The top-level owner_signature_verified stays false even when the check of that name is
        // true.
        val out = JSONObject()
            .put("ok", true)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE137_TO_STAGE161")
            .put("system_package_name", "ob161_sys.zip")
            .put("app_package_name", "ob161_app.zip")
            .put("sql_cumulative_name", "ob161_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 481)
            .put("app_version_name", "481.0-offline-stage161-controlled-canary-token-issuance-lock-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("controlled_canary_token_issuance_lock_active", true)
            .put("token_issuance_status", "TOKEN_REQUEST_REVIEW_LOCKED_REPORT_ONLY")
            .put("checks", checks)
            .put("blockers", blockers)
            .put("token_request", tokenRequest)
            .put("gate_hash", gateHash)
            .put("real_arm_token_issue_allowed", false)
            .put("real_arm_token_issued", false)
            .put("canary_start_allowed", false)
            .put("canary_execution_allowed", false)
            .put("controlled_canary_started", false)
            .put("controlled_canary_live", false)
            .put("full_production_automation_ready", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("server_mutation_allowed", false)
            .put("owner_go", false)
            .put("owner_signature_verified", false)
            .put("canary_pass_verified", false)
            .put("rollback_execution_allowed", false)
            .put("kill_switch_execution_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("safety_verdict", "TOKEN_ISSUANCE_REVIEW_READY_NO_REAL_TOKEN_NO_CANARY_NO_PRODUCTION_NO_DELETE_NO_PURGE")
            .put("created_at", nowIso())
        // The stored JSON lacks local_proof_saved and local_proof_key, which are added to the
        // returned object only after the save.
        store.saveRecord(PROOF_TYPE, gateHash, out.toString(), 0, 1, 1)
        // Reached only if saveRecord returns normally, since an exception from it propagates out
        // of run.
        return out.put("local_proof_saved", true).put("local_proof_key", gateHash)
    }

    private fun nowIso(): String {
        // A fresh formatter is built on each call because SimpleDateFormat holds mutable state.
        // The pattern prints time to the millisecond with a literal Z.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        // Without this the device time zone would be printed under the Z suffix.
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    /**
     * Each of the 32 digest bytes becomes two lowercase hex digits, 64 characters in all. A byte
     * of -1 prints as ff, because %x formats a Byte as unsigned.
     */
    private fun sha256(input: String): String =
        MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
// ===== END OFFLINE-STAGE161 CONTROLLED CANARY TOKEN ISSUANCE LOCK / LOCKED OFF =====
