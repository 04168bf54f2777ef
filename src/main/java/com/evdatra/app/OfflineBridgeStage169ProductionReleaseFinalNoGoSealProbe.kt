/*
 * Builds a fixed dry-run report for stage 169. Caller options become a set of boolean checks, and
 * each failing check becomes a blocker string. A fixed list of lock blockers is always appended,
 * and a seal object with every release, delete and purge permission set to false is attached. A
 * SHA-256 over the stage name and the three JSON texts ties the parts together. Only the blockers
 * list and the hash depend on the checks; every permission flag is a constant.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Locale

object OfflineBridgeStage169ProductionReleaseFinalNoGoSealProbe {
    private const val STAGE_RANGE = "STAGE137_TO_STAGE169"
    private const val STAGE_NAME = "OFFLINE_STAGE169_PRODUCTION_RELEASE_FINAL_NO_GO_SEAL_LOCKED_OFF"
    private const val STAGE = 169

    /**
     * Returns the same shape on every call and always reports ok as true, whatever the checks say.
     * Non-blank but malformed optionsJson makes the JSONObject constructor throw JSONException,
     * which is not caught here.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        // Null, empty or whitespace-only options give an empty object, so every check takes its
        // default.
        val input = if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        // Six checks default to true and seven to false. With no options, the owner, token,
        // canary, metrics and error-budget checks fail.
        val checks = JSONObject()
            .put("stage137_to_168_rebuilt", input.optBoolean("stage137_to_168_rebuilt", true))
            .put("stage168_vps_passed", input.optBoolean("stage168_vps_passed", true))
            .put("owner_final_lock_present", input.optBoolean("owner_final_lock_present", true))
            .put("app_static_checker_passed", input.optBoolean("app_static_checker_passed", true))
            .put("owner_go_explicit", input.optBoolean("owner_go_explicit", false))
            .put("owner_signature_verified", input.optBoolean("owner_signature_verified", false))
            .put("owner_final_signature_verified", input.optBoolean("owner_final_signature_verified", false))
            .put("real_arm_token_verified", input.optBoolean("real_arm_token_verified", false))
            .put("canary_pass_verified", input.optBoolean("canary_pass_verified", false))
            .put("post_canary_metrics_clean", input.optBoolean("post_canary_metrics_clean", false))
            .put("error_budget_clean", input.optBoolean("error_budget_clean", false))
            .put("rollback_ready", input.optBoolean("rollback_ready", true))
            .put("kill_switch_ready", input.optBoolean("kill_switch_ready", true))
        val blockers = JSONArray()
        val keys = checks.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            // Each failed check adds one blocker named after its key, so owner_go_explicit false
            // gives PRODUCTION_RELEASE_FINAL_NO_GO_MISSING_OWNER_GO_EXPLICIT. Locale.ROOT keeps
            // the uppercasing independent of the device language.
            if (!checks.optBoolean(k, false)) blockers.put("PRODUCTION_RELEASE_FINAL_NO_GO_MISSING_" + k.uppercase(Locale.ROOT))
        }
        // These seven entries are added unconditionally, so blockers is never empty. Default
        // options give 7 missing entries plus these 7, making 14, and all-true checks still leave
        // 7.
        blockers.put("FINAL_NO_GO_SEALED_BY_STAGE169")
        blockers.put("OWNER_FINAL_APPROVAL_LOCKED_BY_STAGE169")
        blockers.put("CANARY_PASS_CLAIM_LOCKED_BY_STAGE169")
        blockers.put("PROMOTE_TO_PRODUCTION_LOCKED_BY_STAGE169")
        blockers.put("PRODUCTION_RELEASE_LOCKED_BY_STAGE169")
        blockers.put("SERVER_DELETE_EXECUTION_LOCKED_BY_STAGE169")
        blockers.put("DATA_LFR_PURGE_EXECUTION_LOCKED_BY_STAGE169")
        // The seal is built from constants only. A caller passing canary_pass_verified true still
        // sees false here.
        val seal = JSONObject()
            .put("mode", "PRODUCTION_RELEASE_FINAL_NO_GO_SEAL_DRY_RUN_REPORT_ONLY")
            .put("final_no_go_seal_status", "FINAL_NO_GO_SEALED_REPORT_ONLY")
            .put("production_release_final_review_ready", true)
            .put("owner_final_approval_allowed", false)
            .put("production_promotion_allowed", false)
            .put("promote_to_production_allowed", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("production_runtime_enabled", false)
            .put("canary_pass_verified", false)
            .put("canary_pass_claim_allowed", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("rollback_execution_allowed", false)
            .put("kill_switch_execution_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
        // Concatenation uses each JSON value's compact text, so changing any check, seal field,
        // blocker or their order changes the hash.
        val sealHash = sha256(STAGE_NAME + checks + seal + blockers)
        return JSONObject()
            .put("ok", true)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", STAGE_RANGE)
            .put("system_package_name", "ob169_sys.zip")
            .put("app_package_name", "ob169_app.zip")
            .put("sql_cumulative_name", "ob169_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 489)
            .put("app_version_name", "489.0-offline-stage169-production-release-final-no-go-seal-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("production_release_final_no_go_seal_active", true)
            .put("checks", checks)
            .put("blockers", blockers)
            .put("production_release_final_no_go_seal", seal)
            .put("production_release_final_no_go_seal_hash", sealHash)
            .put("owner_go", false)
            .put("owner_signature_verified", false)
            .put("owner_final_signature_verified", false)
            .put("real_arm_token_issued", false)
            .put("canary_pass_verified", false)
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
            .put("safety_verdict", "PRODUCTION_RELEASE_FINAL_NO_GO_SEALED_NO_CANARY_PASS_CLAIM_NO_PRODUCTION_NO_DELETE_NO_PURGE")
    }
    /**
     * Returns lowercase hex, two characters per byte, 64 in all. The formatter treats a Byte as
     * unsigned, so -1 becomes ff.
     */
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
