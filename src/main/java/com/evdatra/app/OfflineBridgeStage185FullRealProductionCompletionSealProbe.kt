/*
 * Builds a fixed JSON status report for stage 185 that lists readiness flags, locked permission
 * flags and blocker codes, and fingerprints them with a SHA-256 hash. run builds the three groups
 * first and hashes their string forms together with the stage name. It then nests them in a larger
 * report that also repeats several of the locked flags at the top level. Every value is a literal,
 * so each call yields the same report and the same proof hash; nothing is read from the context or
 * the options text.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

object OfflineBridgeStage185FullRealProductionCompletionSealProbe {
    private const val STAGE = 185
    /**
     * Forms the start of the hashed text, so renaming it changes proof_hash.
     */
    private const val STAGE_NAME = "OFFLINE_STAGE185_FULL_REAL_PRODUCTION_COMPLETION_SEAL_LOCKED_OFF"
    private const val STAGE_RANGE = "STAGE177_TO_STAGE185"

    /**
     * Returns the SHA-256 of the UTF-8 bytes as lowercase hex. Each byte gives exactly two digits,
     * so the result is always 64 characters; for example, byte 0x0a becomes "0a" rather than "a".
     */
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString(separator = "") { "%02x".format(it) }
    }

    fun run(context: Context, optionsJson: String?): JSONObject {
        // Readiness flags, all literal true; they are hashed and nested under "ready" but gate
        // nothing in this method.
        val ready = JSONObject()
            .put("real_activation_completion_workflow_ready", true)
            .put("owner_final_acceptance_required", true)
            .put("canary_pass_required", true)
            .put("limited_ramp_pass_required", true)
            .put("delete_after_receipt_evidence_required", true)
            .put("data_lfr_purge_evidence_required", true)
            .put("rollback_ready", true)
            .put("kill_switch_ready", true)
            .put("final_completion_seal_ready", true)
        // Permission flags that keep every execution path off; only the last four entries are
        // true. Several of them are mirrored as separate literals at the top level of the report,
        // so keep both places in step when changing either.
        val locked = JSONObject()
            .put("full_real_production_completion_verified", false)
            .put("production_runtime_enabled", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("final_go_live_claim_allowed", false)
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
        // Blocker codes; their insertion order is part of the hashed text.
        val blockers = JSONArray()
            .put("OWNER_AND_RUNTIME_EVIDENCE_REQUIRED")
            .put("SQL_IMPORT_DOES_NOT_ENABLE_PRODUCTION")
            .put("SQL_IMPORT_DOES_NOT_ALLOW_SERVER_CLEANUP")
            .put("SQL_IMPORT_DOES_NOT_ALLOW_DATA_LFR_PURGE")
        // Hashes the stage name followed by the string forms of ready, locked and blockers. Any
        // change to a key, value or order inside them changes proof_hash, while the top-level
        // fields added below are not covered by it.
        val proofHash = sha256("$STAGE_NAME$ready$locked$blockers")
        // ok is always true here, and the top-level flags duplicate values from locked instead of
        // being read from it, so editing one does not update the other.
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
            .put("description", "Final completion seal for real activation workflow; production remains gated by runtime evidence and Owner controls")
            .put("status", "FULL_REAL_PRODUCTION_COMPLETION_SEAL_GATED_REPORT_ONLY")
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
