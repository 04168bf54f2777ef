/*
 * Produces a report-only JSON description of the stage 179 gate for a controlled canary run capped
 * at a 0.1 percent cohort. run builds a ready map of prerequisites (cohort limit, arm token,
 * runtime evidence, abort, rollback and kill switch readiness), a locked map that keeps every
 * execution and release action off, and a list of blockers. It hashes the stage name with those
 * three serialized pieces and returns them inside a larger object with packaging and version
 * fields. No state is shared between calls.
 */
package com.evdatra.app

import android.content.Context

import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless singleton; each run call builds new objects, so concurrent callers do not interfere.
 */
object OfflineBridgeStage179ControlledCanaryExecution01PercentProbe {
    /**
     * Goes only into the "stage" field and not into proof_hash.
     */
    private const val STAGE = 179
    /**
     * Hashed ahead of the JSON pieces, so any edit here yields a different proof_hash.
     */
    private const val STAGE_NAME =
        "OFFLINE_STAGE179_CONTROLLED_CANARY_EXECUTION_0_1_PERCENT_LOCKED_OFF"
    /**
     * Same range label as the stage 178 and 180 probes.
     */
    private const val STAGE_RANGE = "STAGE177_TO_STAGE185"

    /**
     * Hex-encodes the SHA-256 of the UTF-8 bytes. Each byte becomes exactly two lowercase digits,
     * so the result is always 64 characters; for example, byte 15 gives "0f".
     */
    private fun sha256(value: String): String {
        // A new instance per call keeps digest state from leaking between calls.
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    /**
     * Returns an equal report on every call, since every value is a literal or constant.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        // Prerequisites for starting the canary, all reported as true. The 0.1 percent cap is
        // expressed only as a flag name and in the description; no cohort is measured here.
        val ready = JSONObject()
            .put("controlled_canary_gate_ready", true)
            .put("canary_cohort_limit_required", true)
            .put("cohort_percent_max_0_1", true)
            .put("arm_token_required", true)
            .put("runtime_evidence_required", true)
            .put("auto_abort_ready", true)
            .put("rollback_ready", true)
            .put("kill_switch_ready", true)

        // canary_start_allowed, canary_execution_allowed, controlled_canary_started and
        // controlled_canary_live stay false, along with release, delete, purge, mutation, rollback
        // and kill switch permissions. The four safety markers at the end are true.
        val locked = JSONObject()
            .put("real_arm_token_issued", false)
            .put("canary_start_allowed", false)
            .put("canary_execution_allowed", false)
            .put("controlled_canary_started", false)
            .put("controlled_canary_live", false)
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

        // Blocker codes shared with the neighbouring stage reports.
        val blockers = JSONArray()
            .put("OWNER_AND_RUNTIME_EVIDENCE_REQUIRED")
            .put("SQL_IMPORT_DOES_NOT_ENABLE_PRODUCTION")
            .put("SQL_IMPORT_DOES_NOT_ALLOW_SERVER_CLEANUP")
            .put("SQL_IMPORT_DOES_NOT_ALLOW_DATA_LFR_PURGE")

        // The input is the stage name followed by the compact JSON text of ready, locked and
        // blockers. Insertion order matters, because Android's JSONObject serializes keys in the
        // order they were put.
        val proofHash = sha256("${STAGE_NAME}${ready}${locked}${blockers}")

        // The top-level flags after completion_bundle_ready repeat values from locked but sit
        // outside the hashed text. Changing one copy leaves the other copy and the hash as they
        // were.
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
            .put(
                "app_version_name",
                "505.0-offline-stage177-to-stage185-real-activation-completion-gated-r1"
            )
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put(
                "description",
                "Controlled canary execution gate limited to 0.1 percent cohort, " +
                    "blocked until real arm-token"
            )
            .put(
                "status",
                "CONTROLLED_CANARY_EXECUTION_0_1_PERCENT_LOCKED_REPORT_ONLY"
            )
            .put("ready", ready)
            .put("locked", locked)
            .put("blockers", blockers)
            .put("proof_hash", proofHash)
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
