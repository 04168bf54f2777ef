/*
 * Builds a fixed status report for the canary pass-or-abort decision stage. run fills a ready map
 * with nine prerequisites set to true and a locked map whose flags are false except
 * release_blocked, final_no_go, dry_run_only and report_only, which are true. It also builds a
 * list of blocker codes, then hashes the stage name with those three parts into proof_hash. The
 * returned object wraps them with package, version and state fields and repeats several locked
 * flags at top level.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only constants and functions, so separate calls share no mutable state.
 */
object OfflineBridgeStage181CanaryPassOrAbortRealDecisionProbe {
    /**
     * Reported as the numeric stage field; 181 lies inside the span named by STAGE_RANGE.
     */
    private const val STAGE = 181
    /**
     * Forms the start of the hashed text, so renaming it changes proof_hash as well as the
     * stage_name field.
     */
    private const val STAGE_NAME = "OFFLINE_STAGE181_CANARY_PASS_OR_ABORT_REAL_DECISION_LOCKED_OFF"
    private const val STAGE_RANGE = "STAGE177_TO_STAGE185"

    /**
     * Returns the SHA-256 digest of the UTF-8 bytes of value as 64 lowercase hex characters, two
     * for each of the 32 digest bytes.
     */
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // %02x pads each byte to two digits and prints negative bytes as unsigned, so byte 10
        // gives 0a and byte -1 gives ff.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Each call builds new JSON objects, so a caller may change the returned report without
     * affecting later calls.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        // Marks the parts the decision gate expects, such as rollback and kill switch, as
        // prepared, while the matching execution flags in locked stay false.
        val ready = JSONObject()
            .put("real_canary_decision_engine_ready", true)
            .put("runtime_evidence_clean_required", true)
            .put("error_budget_required", true)
            .put("latency_budget_required", true)
            .put("abort_criteria_ready", true)
            .put("auto_abort_ready", true)
            .put("rollback_ready", true)
            .put("kill_switch_ready", true)
            .put("decision_hash_chain_required", true)

        // JSONObject.put replaces an existing key, so canary_pass_verified, which is put twice,
        // ends up as one entry; the 22 puts leave 21 keys, and if the two values ever differ, the
        // later one wins.
        val locked = JSONObject()
            .put("canary_pass_eligible", false)
            .put("canary_pass_verified", false)
            .put("canary_pass_claim_allowed", false)
            .put("auto_abort_executed", false)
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

        // Same four codes as the blocker lists in the stage 182, 183 and 184 probes.
        val blockers = JSONArray()
            .put("OWNER_AND_RUNTIME_EVIDENCE_REQUIRED")
            .put("SQL_IMPORT_DOES_NOT_ENABLE_PRODUCTION")
            .put("SQL_IMPORT_DOES_NOT_ALLOW_SERVER_CLEANUP")
            .put("SQL_IMPORT_DOES_NOT_ALLOW_DATA_LFR_PURGE")

        // The stage name and the serialized ready, locked and blockers text are joined with no
        // separator. Any edit to those keys, values or their order changes the hash, but fields
        // added only to the returned object stay outside it.
        val proof = sha256(STAGE_NAME + ready.toString() + locked.toString() + blockers.toString())

        // The top-level owner_go, actual_delete and similar flags copy entries from locked and are
        // not covered by proof_hash, so change both places together to keep the report consistent.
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
            .put("description", "Real decision gate: pass only on clean evidence, otherwise auto-abort/rollback/kill-switch")
            .put("status", "CANARY_PASS_OR_ABORT_REAL_DECISION_LOCKED_REPORT_ONLY")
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
