/*
 * Produces a fixed dry-run report for stage 170. Caller options feed sixteen boolean checks, and
 * every false check becomes a named blocker. Nine lock blockers are then always appended. A
 * handoff object marks technical readiness and a closed activation boundary as true while every
 * token, canary, promotion, release, delete and purge permission stays false. A SHA-256 over the
 * stage name, checks, handoff and blockers binds the report's contents. Apart from the blockers
 * and that hash, the returned values do not vary with the input.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Locale

object OfflineBridgeStage170FinalActivationBoundaryHandoffLockProbe {
    private const val STAGE_RANGE = "STAGE137_TO_STAGE170"
    private const val STAGE_NAME = "OFFLINE_STAGE170_FINAL_ACTIVATION_BOUNDARY_AND_HANDOFF_LOCKED_OFF"
    private const val STAGE = 170

    /**
     * Always returns ok true with the same keys. Malformed non-blank optionsJson throws
     * JSONException from the JSONObject constructor, which propagates to the caller.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        // Null or blank options fall back to an empty object, so each check uses its default.
        val input = if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        // Eight checks default to true and eight to false. An omitted key therefore counts as
        // passed for the rebuild, VPS, seal, boundary, handoff, checker, rollback and kill-switch
        // items, but as failed for the owner, token, canary, metrics, receipt and purge items.
        val checks = JSONObject()
            .put("stage137_to_169_rebuilt", input.optBoolean("stage137_to_169_rebuilt", true))
            .put("stage169_vps_passed", input.optBoolean("stage169_vps_passed", true))
            .put("final_no_go_seal_present", input.optBoolean("final_no_go_seal_present", true))
            .put("activation_boundary_closed", input.optBoolean("activation_boundary_closed", true))
            .put("handoff_packet_ready", input.optBoolean("handoff_packet_ready", true))
            .put("app_static_checker_passed", input.optBoolean("app_static_checker_passed", true))
            .put("owner_go_explicit", input.optBoolean("owner_go_explicit", false))
            .put("owner_signature_verified", input.optBoolean("owner_signature_verified", false))
            .put("owner_final_signature_verified", input.optBoolean("owner_final_signature_verified", false))
            .put("real_arm_token_verified", input.optBoolean("real_arm_token_verified", false))
            .put("canary_pass_verified", input.optBoolean("canary_pass_verified", false))
            .put("post_canary_metrics_clean", input.optBoolean("post_canary_metrics_clean", false))
            .put("receipt_readback_checksum_clean", input.optBoolean("receipt_readback_checksum_clean", false))
            .put("data_lfr_no_purge_verified", input.optBoolean("data_lfr_no_purge_verified", false))
            .put("rollback_ready", input.optBoolean("rollback_ready", true))
            .put("kill_switch_ready", input.optBoolean("kill_switch_ready", true))
        val blockers = JSONArray()
        val keys = checks.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            // The blocker name is the prefix plus the key in upper case. For example,
            // receipt_readback_checksum_clean false yields
            // FINAL_ACTIVATION_BOUNDARY_MISSING_RECEIPT_READBACK_CHECKSUM_CLEAN. Locale.ROOT stops
            // a device locale from changing how the letter i is uppercased.
            if (!checks.optBoolean(k, false)) blockers.put("FINAL_ACTIVATION_BOUNDARY_MISSING_" + k.uppercase(Locale.ROOT))
        }
        // These nine locks are appended on every call. With default options the list holds 8
        // missing entries plus 9, giving 17, and it never drops below 9 even when every check
        // passes.
        blockers.put("ACTIVATION_BOUNDARY_CLOSED_BY_STAGE170")
        blockers.put("OWNER_ACTIVATION_REQUIRED_BY_STAGE170")
        blockers.put("REAL_ARM_TOKEN_NOT_ISSUED_BY_STAGE170")
        blockers.put("CANARY_NOT_STARTED_BY_STAGE170")
        blockers.put("CANARY_PASS_CLAIM_LOCKED_BY_STAGE170")
        blockers.put("PRODUCTION_PROMOTION_LOCKED_BY_STAGE170")
        blockers.put("PRODUCTION_RELEASE_LOCKED_BY_STAGE170")
        blockers.put("SERVER_DELETE_EXECUTION_LOCKED_BY_STAGE170")
        blockers.put("DATA_LFR_PURGE_EXECUTION_LOCKED_BY_STAGE170")
        // Every handoff field is a literal. activation_boundary_closed stays true even if the
        // caller reports the matching check as false. The allow and issued flags stay false even
        // if the owner, token and canary checks are all true.
        val handoff = JSONObject()
            .put("mode", "FINAL_ACTIVATION_BOUNDARY_HANDOFF_DRY_RUN_REPORT_ONLY")
            .put("activation_boundary_status", "BOUNDARY_HANDOFF_LOCKED_REPORT_ONLY")
            .put("technical_readiness_handoff_ready", true)
            .put("activation_boundary_closed", true)
            .put("activation_handoff_packet_ready", true)
            .put("owner_activation_required", true)
            .put("owner_go", false)
            .put("real_arm_token_issue_allowed", false)
            .put("real_arm_token_issued", false)
            .put("canary_start_allowed", false)
            .put("canary_execution_allowed", false)
            .put("canary_pass_verified", false)
            .put("canary_pass_claim_allowed", false)
            .put("production_promotion_allowed", false)
            .put("promote_to_production_allowed", false)
            .put("production_release_allowed", false)
            .put("production_runtime_enabled", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("rollback_execution_allowed", false)
            .put("kill_switch_execution_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
        // The hash covers the compact text of checks, handoff and blockers in that order. Any
        // change to a value, a blocker or the key order gives a different hash.
        val hash = sha256(STAGE_NAME + checks + handoff + blockers)
        // Top-level flags mirror the handoff values and add a few more, such as
        // server_mutation_allowed. The package names, version code 490 and database version 80 are
        // fixed literals.
        return JSONObject()
            .put("ok", true)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", STAGE_RANGE)
            .put("system_package_name", "ob170_sys.zip")
            .put("app_package_name", "ob170_app.zip")
            .put("sql_cumulative_name", "ob170_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 490)
            .put("app_version_name", "490.0-offline-stage170-final-activation-boundary-handoff-lock-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("final_activation_boundary_and_handoff_lock_active", true)
            .put("checks", checks)
            .put("blockers", blockers)
            .put("final_activation_boundary_handoff", handoff)
            .put("final_activation_boundary_handoff_hash", hash)
            .put("technical_readiness_handoff_ready", true)
            .put("activation_boundary_closed", true)
            .put("activation_handoff_packet_ready", true)
            .put("owner_activation_required", true)
            .put("owner_go", false)
            .put("owner_signature_verified", false)
            .put("owner_final_signature_verified", false)
            .put("real_arm_token_issue_allowed", false)
            .put("real_arm_token_issued", false)
            .put("canary_start_allowed", false)
            .put("canary_execution_allowed", false)
            .put("canary_pass_verified", false)
            .put("canary_pass_claim_allowed", false)
            .put("production_promotion_allowed", false)
            .put("promote_to_production_allowed", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("production_runtime_enabled", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("server_mutation_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("safety_verdict", "FINAL_ACTIVATION_BOUNDARY_CLOSED_HANDOFF_READY_NO_OWNER_GO_NO_TOKEN_NO_CANARY_NO_PRODUCTION_NO_DELETE_NO_PURGE")
    }
    /**
     * Hashes the UTF-8 bytes and writes each as two lowercase hex digits, giving 64 characters. A
     * negative byte such as -1 prints as ff, not as a sign-extended value.
     */
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
