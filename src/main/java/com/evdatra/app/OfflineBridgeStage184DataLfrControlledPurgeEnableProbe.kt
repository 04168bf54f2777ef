/*
 * Builds a fixed status report for the DATA_LFR controlled purge stage. run fills a ready map with
 * six purge prerequisites set to true, such as retention policy and candidate hashing. It also
 * fills a locked map whose flags are false except the four blocking markers, which are true, and a
 * blocker list. These are hashed with the stage name into proof_hash, and the result adds package,
 * version and state fields plus top-level copies of several locked flags.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Only constants and functions live here, so no state carries between calls.
 */
object OfflineBridgeStage184DataLfrControlledPurgeEnableProbe {
    /**
     * Reported as the stage field, inside the span named by STAGE_RANGE.
     */
    private const val STAGE = 184
    /**
     * First part of the hashed text, so any edit here alters proof_hash.
     */
    private const val STAGE_NAME = "OFFLINE_STAGE184_DATA_LFR_CONTROLLED_PURGE_ENABLE_LOCKED_OFF"
    private const val STAGE_RANGE = "STAGE177_TO_STAGE185"

    /**
     * Produces the SHA-256 digest of value's UTF-8 bytes as a 64-character lowercase hex string.
     */
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each of the 32 digest bytes is written as two hex digits, with negative bytes shown
        // unsigned, for example -16 gives f0.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Every call returns a newly built report, so callers may alter it freely.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        // Evidence the purge handoff expects, each entry recorded as true.
        val ready = JSONObject()
            .put("data_lfr_purge_policy_ready", true)
            .put("cleanup_evidence_required", true)
            .put("retention_policy_required", true)
            .put("purge_candidate_hash_required", true)
            .put("purge_shadow_verify_required", true)
            .put("purge_rollback_reference_required", true)

        // data_lfr_purge_allowed is put twice, and since put replaces a key, the 21 puts give 20
        // keys; if the two values ever differ, only the later one survives.
        val locked = JSONObject()
            .put("data_lfr_purge_allowed", false)
            .put("data_lfr_purge_executed", false)
            .put("purge_claim_allowed", false)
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

        // Matches the blocker lists in the stage 181 to 183 probes.
        val blockers = JSONArray()
            .put("OWNER_AND_RUNTIME_EVIDENCE_REQUIRED")
            .put("SQL_IMPORT_DOES_NOT_ENABLE_PRODUCTION")
            .put("SQL_IMPORT_DOES_NOT_ALLOW_SERVER_CLEANUP")
            .put("SQL_IMPORT_DOES_NOT_ALLOW_DATA_LFR_PURGE")

        // The stage name and the serialized ready, locked and blockers text are joined without
        // separators and hashed, so any change to those parts changes proof_hash, while top-level
        // result fields do not.
        val proof = sha256(STAGE_NAME + ready.toString() + locked.toString() + blockers.toString())

        // data_lfr_purge_allowed and the other repeated flags appear both here and in locked, but
        // only the locked copies feed proof_hash, so change both together.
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
            .put("description", "Controlled DATA_LFR purge handoff gate, blocked without verified cleanup evidence")
            .put("status", "DATA_LFR_CONTROLLED_PURGE_ENABLE_GATED_REPORT_ONLY")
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
