/*
 * Builds a fixed, report-only JSON description of the stage 178 gate for issuing a canary-only arm
 * token. run assembles three pieces: a ready map of declared requirements, a locked map of
 * disabled actions and a blockers list. It hashes their serialized text together with the stage
 * name, then wraps them with packaging and version fields in one result object. Nothing is stored
 * between calls, and every value is a literal, so each call yields an equal report with the same
 * proof_hash.
 */
package com.evdatra.app

import android.content.Context

import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject

object OfflineBridgeStage178RealArmTokenIssueCanaryOnlyProbe {
    /**
     * Reported under "stage" only; unlike STAGE_NAME it is not part of the hashed text.
     */
    private const val STAGE = 178
    /**
     * Leading part of the text fed to sha256, so renaming it changes proof_hash.
     */
    private const val STAGE_NAME = "OFFLINE_STAGE178_REAL_ARM_TOKEN_ISSUE_CANARY_ONLY_LOCKED_OFF"
    /**
     * Copied into stage_range; the stage 179 and 180 probes use the same value.
     */
    private const val STAGE_RANGE = "STAGE177_TO_STAGE185"

    /**
     * Returns the SHA-256 of the UTF-8 bytes as 64 lowercase hex characters. "%02x" pads each byte
     * to two digits and prints negative bytes as unsigned, so byte 10 becomes "0a" and byte -1
     * becomes "ff".
     */
    private fun sha256(value: String): String {
        // A fresh MessageDigest per call, because a digest instance carries state and is not meant
        // to be shared across threads.
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    /**
     * The result depends only on literals and constants, so two calls return equal objects.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        // Requirements a token would have to meet: canary-only scope, TTL, one-time use, replay
        // protection, and owner go, signature and request hash. run reports them as true without
        // evaluating any of them.
        val ready = JSONObject()
            .put("arm_token_issue_gate_ready", true)
            .put("token_scope_canary_only_required", true)
            .put("token_ttl_required", true)
            .put("token_one_time_use_required", true)
            .put("token_replay_protection_required", true)
            .put("owner_go_required", true)
            .put("owner_signature_required", true)
            .put("owner_request_hash_required", true)

        // Token issue and consumption, canary start and run, production release, deletes, purges,
        // server mutation, rollback and kill switch are all false here. release_blocked,
        // final_no_go, dry_run_only and report_only are true.
        val locked = JSONObject()
            .put("owner_real_go_verified", false)
            .put("owner_go", false)
            .put("real_arm_token_issue_allowed", false)
            .put("real_arm_token_issued", false)
            .put("arm_token_consumed", false)
            .put("arm_token_replay_detected", false)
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

        // Fixed reasons the release stays blocked; the same four strings appear in the stage 179
        // and 180 reports.
        val blockers = JSONArray()
            .put("OWNER_AND_RUNTIME_EVIDENCE_REQUIRED")
            .put("SQL_IMPORT_DOES_NOT_ENABLE_PRODUCTION")
            .put("SQL_IMPORT_DOES_NOT_ALLOW_SERVER_CLEANUP")
            .put("SQL_IMPORT_DOES_NOT_ALLOW_DATA_LFR_PURGE")

        // Joins STAGE_NAME and the compact JSON of ready, locked and blockers with no separators.
        // Android's JSONObject keeps insertion order, so changing, adding or reordering a put in
        // these three changes the hash. The top-level fields below are not covered.
        val proofHash = sha256("${STAGE_NAME}${ready}${locked}${blockers}")

        // owner_go, real_arm_token_issued and other locked flags are repeated at top level. Only
        // the nested copies feed proof_hash, so edit both copies together.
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
                "Canary-only real arm token issue gate, TTL one-time scope, " +
                    "blocked until verified Owner GO"
            )
            .put(
                "status",
                "REAL_ARM_TOKEN_ISSUE_CANARY_ONLY_LOCKED_REPORT_ONLY"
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
