/*
 * Produces a report-only owner-final lock record for production promotion and stores nothing. run
 * reads boolean options into thirteen checks, adds a blocker for each false check plus six fixed
 * blockers, and builds a constant lock object. It then hashes the stage name, checks, lock and
 * blockers with SHA-256 and returns that hash with hardcoded false permission flags. Options
 * therefore change only the checks, the blocker list and the hash, never the verdict.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only constants; each call of run works on its own locals.
 */
object OfflineBridgeStage168ProductionPromotionOwnerFinalLockProbe {
    private const val STAGE = 168
    private const val STAGE_NAME = "OFFLINE_STAGE168_PRODUCTION_PROMOTION_OWNER_FINAL_LOCKED_OFF"
    private const val PROOF_TYPE = "stage168_production_promotion_owner_final_lock_locked_off"
    private const val STAGE_RANGE = "STAGE137_TO_STAGE168"

    fun run(context: Context, optionsJson: String?): JSONObject {
        // Null or blank text gives empty options and thus all defaults; non-blank text that is not
        // a valid JSON object is not caught, so the JSONException from the constructor reaches the
        // caller.
        val options = if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)

        // Five build gates and rollback and kill-switch readiness default to true; the six owner,
        // token, canary and metrics gates default to false, so empty options leave six checks
        // failing.
        val checks = JSONObject()
            .put("stage137_to_167_rebuilt", options.optBoolean("stage137_to_167_rebuilt", true))
            .put("post_canary_promotion_precheck_present", options.optBoolean("post_canary_promotion_precheck_present", true))
            .put("canary_exit_decision_dossier_present", options.optBoolean("canary_exit_decision_dossier_present", true))
            .put("canary_evidence_replay_present", options.optBoolean("canary_evidence_replay_present", true))
            .put("app_static_checker_passed", options.optBoolean("app_static_checker_passed", true))
            .put("owner_go_explicit", options.optBoolean("owner_go_explicit", false))
            .put("owner_signature_verified", options.optBoolean("owner_signature_verified", false))
            .put("owner_final_signature_verified", options.optBoolean("owner_final_signature_verified", false))
            .put("real_arm_token_verified", options.optBoolean("real_arm_token_verified", false))
            .put("canary_pass_verified", options.optBoolean("canary_pass_verified", false))
            .put("post_canary_metrics_clean", options.optBoolean("post_canary_metrics_clean", false))
            .put("rollback_ready", options.optBoolean("rollback_ready", true))
            .put("kill_switch_ready", options.optBoolean("kill_switch_ready", true))

        val blockers = JSONArray()
        val keys = checks.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Every value in checks is a boolean, so the false default only covers the lookup; for
            // example canary_pass_verified false yields
            // PRODUCTION_PROMOTION_OWNER_FINAL_GATE_MISSING_CANARY_PASS_VERIFIED, with Locale.ROOT
            // keeping the casing locale-independent.
            if (!checks.optBoolean(key, false)) {
                blockers.put("PRODUCTION_PROMOTION_OWNER_FINAL_GATE_MISSING_${key.uppercase(Locale.ROOT)}")
            }
        }
        // The six fixed blockers are appended after the derived ones, so blockers is never empty;
        // default options give twelve entries, the six derived ones first.
        blockers.put("OWNER_FINAL_APPROVAL_LOCKED_BY_STAGE168")
        blockers.put("CANARY_PASS_CLAIM_LOCKED_BY_STAGE168")
        blockers.put("PROMOTE_TO_PRODUCTION_LOCKED_BY_STAGE168")
        blockers.put("PRODUCTION_RELEASE_LOCKED_BY_STAGE168")
        blockers.put("SERVER_DELETE_EXECUTION_LOCKED_BY_STAGE168")
        blockers.put("DATA_LFR_PURGE_EXECUTION_LOCKED_BY_STAGE168")

        // All values are constants, so this block is the same on every call; review is marked
        // ready while owner final approval and every execution path stay disallowed.
        val lock = JSONObject()
            .put("mode", "PRODUCTION_PROMOTION_OWNER_FINAL_LOCK_DRY_RUN_REPORT_ONLY")
            .put("owner_final_lock_status", "OWNER_FINAL_LOCKED_REPORT_ONLY")
            .put("promotion_owner_final_review_ready", true)
            .put("owner_final_approval_allowed", false)
            .put("production_promotion_allowed", false)
            .put("promote_to_production_allowed", false)
            .put("promote_to_production_started", false)
            .put("canary_pass_verified", false)
            .put("canary_pass_claim_allowed", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("rollback_execution_allowed", false)
            .put("kill_switch_execution_allowed", false)

        // The hashed text is the stage name followed by the toString forms of checks, lock and
        // blockers. With no timestamp, equal options give an equal hash, and the key order of
        // checks shapes both the serialized checks and the blocker order.
        val proofHash = sha256("${STAGE_NAME}${checks}${lock}${blockers}")

        // Nothing is persisted and no creation time is added; every flag after the hash is a
        // literal, and ok is true regardless of how many blockers exist.
        return JSONObject()
            .put("ok", true)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", STAGE_RANGE)
            .put("system_package_name", "ob168_sys.zip")
            .put("app_package_name", "ob168_app.zip")
            .put("sql_cumulative_name", "ob168_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 488)
            .put("app_version_name", "488.0-offline-stage168-production-promotion-owner-final-lock-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("production_promotion_owner_final_lock_active", true)
            .put("checks", checks)
            .put("blockers", blockers)
            .put("production_promotion_owner_final_lock", lock)
            .put("production_promotion_owner_final_lock_hash", proofHash)
            .put("owner_go", false)
            .put("owner_signature_verified", false)
            .put("owner_final_signature_verified", false)
            .put("real_arm_token_issued", false)
            .put("canary_pass_verified", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("safety_verdict", "PRODUCTION_PROMOTION_OWNER_FINAL_LOCKED_NO_CANARY_PASS_CLAIM_NO_PRODUCTION_NO_DELETE_NO_PURGE")
    }

    /**
     * Returns 64 lowercase hex characters, two per digest byte, with negative bytes formatted as
     * their unsigned value, for instance -16 as f0.
     */
    private fun sha256(input: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest(input.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
