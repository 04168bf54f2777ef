/*
 * Produces a report-only JSON description of the stage 180 step that collects and verifies real
 * canary evidence. run builds a ready map listing each kind of evidence a canary must supply, a
 * locked map whose verification results and action permissions are all false, and a list of
 * blockers. It hashes the stage name with those three serialized pieces and returns them with
 * packaging and version fields. run gathers and inspects no evidence itself, and every call
 * returns the same content.
 */
package com.evdatra.app

import android.content.Context

import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state; all output is created inside run.
 */
object OfflineBridgeStage180RealCanaryEvidenceCollectAndVerifyProbe {
    /**
     * Exposed as "stage"; the hashed text uses STAGE_NAME instead.
     */
    private const val STAGE = 180
    /**
     * First part of the proof_hash input, so renaming it changes the hash.
     */
    private const val STAGE_NAME =
        "OFFLINE_STAGE180_REAL_CANARY_EVIDENCE_COLLECT_AND_VERIFY_LOCKED_OFF"
    /**
     * Shared with the stage 178 and 179 probes.
     */
    private const val STAGE_RANGE = "STAGE177_TO_STAGE185"

    /**
     * Digest of the UTF-8 bytes written as 64 lowercase hex characters. "%02x" treats each byte as
     * unsigned and zero-pads it, so -128 gives "80" and 5 gives "05".
     */
    private fun sha256(value: String): String {
        // Obtained per call because MessageDigest instances are stateful.
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    /**
     * Built only from literals and constants, so repeated calls produce equal objects and the same
     * proof_hash.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        // Evidence kinds a canary would have to supply: device-local commit, server receipt,
        // readback, checksum, idempotency, retry and backoff, duplicate guard, rollback and kill
        // switch reactions, and data_lfr candidates. All are reported as required; none is read or
        // checked here.
        val ready = JSONObject()
            .put("canary_evidence_collection_ready", true)
            .put("device_local_commit_evidence_required", true)
            .put("server_receipt_evidence_required", true)
            .put("readback_evidence_required", true)
            .put("checksum_evidence_required", true)
            .put("idempotency_evidence_required", true)
            .put("retry_backoff_evidence_required", true)
            .put("duplicate_guard_evidence_required", true)
            .put("rollback_reaction_evidence_required", true)
            .put("kill_switch_reaction_evidence_required", true)
            .put("data_lfr_candidate_evidence_required", true)

        // runtime_evidence_verified, canary_runtime_verified and canary_evidence_clean are fixed
        // at false. So are the start, release, delete, purge, mutation, rollback and kill switch
        // permissions. release_blocked, final_no_go, dry_run_only and report_only are true.
        val locked = JSONObject()
            .put("runtime_evidence_verified", false)
            .put("canary_runtime_verified", false)
            .put("canary_evidence_clean", false)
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

        // Same four blocker codes as the stage 178 and 179 reports.
        val blockers = JSONArray()
            .put("OWNER_AND_RUNTIME_EVIDENCE_REQUIRED")
            .put("SQL_IMPORT_DOES_NOT_ENABLE_PRODUCTION")
            .put("SQL_IMPORT_DOES_NOT_ALLOW_SERVER_CLEANUP")
            .put("SQL_IMPORT_DOES_NOT_ALLOW_DATA_LFR_PURGE")

        // Concatenates STAGE_NAME with the compact JSON of ready, locked and blockers. Android's
        // JSONObject serializes in insertion order, so reordering puts also changes the hash.
        val proofHash = sha256("${STAGE_NAME}${ready}${locked}${blockers}")

        // The repeated top-level flags, such as owner_go and actual_delete, are not part of the
        // hashed text. Only the nested locked copies affect proof_hash, so edit both together.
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
                "Collect and verify device/server/runtime canary evidence"
            )
            .put(
                "status",
                "REAL_CANARY_EVIDENCE_COLLECT_VERIFY_LOCKED_REPORT_ONLY"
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
