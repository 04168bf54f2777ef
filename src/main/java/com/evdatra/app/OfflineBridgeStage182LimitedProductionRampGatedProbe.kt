/*
 * Builds a fixed status report for the limited production ramp stage. run fills a ready map with
 * seven ramp prerequisites set to true and a locked map whose flags are false except the four
 * blocking markers, which are true. It also builds a blocker list, then hashes the stage name with
 * those three parts into proof_hash. The result wraps these with package, version and state fields
 * and repeats several locked flags at top level.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only constants and functions, so repeated calls see no shared mutable state.
 */
object OfflineBridgeStage182LimitedProductionRampGatedProbe {
    /**
     * Reported as the numeric stage field, one of the stages named by STAGE_RANGE.
     */
    private const val STAGE = 182
    /**
     * Forms the first part of the hashed text, so editing it changes proof_hash too.
     */
    private const val STAGE_NAME = "OFFLINE_STAGE182_LIMITED_PRODUCTION_RAMP_GATED_LOCKED_OFF"
    private const val STAGE_RANGE = "STAGE177_TO_STAGE185"

    /**
     * Hashes the UTF-8 bytes of value with SHA-256 and returns 64 lowercase hex characters.
     */
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes exactly two hex digits even when negative, for example byte -128 gives
        // 80.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Each call allocates fresh JSON objects, so the returned report belongs to the caller.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        // Prerequisites for the ramp, including a canary pass and an owner final go, recorded as
        // required or ready.
        val ready = JSONObject()
            .put("limited_ramp_precheck_ready", true)
            .put("canary_pass_required", true)
            .put("owner_final_go_required", true)
            .put("ramp_percent_ladder_required", true)
            .put("ramp_observability_required", true)
            .put("ramp_rollback_ready", true)
            .put("ramp_kill_switch_ready", true)

        // production_release_allowed and production_runtime_enabled are each put twice; because
        // put overwrites a key, the 23 puts yield 21 keys, and the second value of each pair is
        // the one kept.
        val locked = JSONObject()
            .put("limited_ramp_started", false)
            .put("limited_ramp_live", false)
            .put("production_release_allowed", false)
            .put("production_runtime_enabled", false)
            .put("full_production_enabled", false)
            .put("owner_go", false)
            .put("real_arm_token_issued", false)
            .put("canary_start_allowed", false)
            .put("canary_execution_allowed", false)
            .put("controlled_canary_live", false)
            .put("canary_pass_verified", false)
            .put("production_release_allowed", false)
            .put("production_runtime_enabled", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("server_mutation_allowed", false)
            .put("rollback_execution_allowed", false)
            .put("kill_switch_execution_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)

        // Identical to the blocker lists in the stage 181, 183 and 184 probes.
        val blockers = JSONArray()
            .put("OWNER_AND_RUNTIME_EVIDENCE_REQUIRED")
            .put("SQL_IMPORT_DOES_NOT_ENABLE_PRODUCTION")
            .put("SQL_IMPORT_DOES_NOT_ALLOW_SERVER_CLEANUP")
            .put("SQL_IMPORT_DOES_NOT_ALLOW_DATA_LFR_PURGE")

        // Concatenates the stage name with the serialized ready, locked and blockers text and no
        // separator, so any edit to those maps or the list changes the digest. Top-level fields of
        // the result are not part of it.
        val proof = sha256(STAGE_NAME + ready.toString() + locked.toString() + blockers.toString())

        // Flags such as owner_go and production_release_allowed appear both here and inside
        // locked; proof_hash covers only the locked copy, so changing one copy alone lets the two
        // disagree unnoticed.
        return JSONObject()
            .put("ok", true)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", STAGE_RANGE)
            .put("system_package_name", "ob177_to_ob185_real_activation_completion_sys.zip")
            .put("app_package_name", "ob177_to_ob185_real_activation_completion_app.zip")
            .put("sql_cumulative_name", "ob177_to_ob185_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 505)
            .put("app_version_name", "505.0-offline-stage177-to-stage185-real-activation-completion-gated-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("description", "Limited production ramp precheck/gate, never opens full production by SQL import")
            .put("status", "LIMITED_PRODUCTION_RAMP_GATED_REPORT_ONLY")
            .put("ready", ready)
            .put("locked", locked)
            .put("blockers", blockers)
            .put("proof_hash", proof)
            .put("completion_bundle_ready", true)
            .put("stage177_to_stage185_packaging_active", true)
            .put("owner_go", false)
            .put("real_arm_token_issued", false)
            .put("canary_execution_allowed", false)
            .put("production_release_allowed", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("safety_verdict", "READY_GATED_LOCKED_OFF_REPORT_ONLY_NO_AUTO_PRODUCTION_NO_SERVER_CLEANUP_NO_PURGE")
    }
}
