/*
 * Builds a fixed, report-only record for the stage 176 canary pass-or-auto-abort decision. It
 * follows the same steps as the stage 175 probe: parse the options, fill a decision-requirements
 * object, a lock object, a blocker list and a request packet, hash them, and return everything
 * plus flat copies. The decision side is only described: canary_pass_eligible,
 * canary_pass_verified and auto_abort_executed are literal false, and no evidence input is
 * evaluated. Option values only change the two rebuild flags, the four request IDs and the
 * resulting hash. Calls are independent and keep no state.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object OfflineBridgeStage176CanaryPassOrAutoAbortDecisionLockProbe {
    private const val STAGE = 176
    private const val STAGE_RANGE = "STAGE137_TO_STAGE176"
    /**
     * This name is the first piece of the hashed string, so changing it changes
     * canary_decision_hash for the same input.
     */
    private const val STAGE_NAME = "OFFLINE_STAGE176_CANARY_PASS_OR_AUTO_ABORT_DECISION_LOCK_LOCKED_OFF"

    /**
     * Returns the digest as 64 lowercase hex characters, with each byte printed as unsigned
     * two-digit hex (byte -16 becomes "f0").
     */
    private fun sha256(input: String): String { val digest=MessageDigest.getInstance("SHA-256"); return digest.digest(input.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) } }

    /**
     * Each call returns a new JSONObject. Malformed non-blank JSON in optionsJson throws
     * JSONException from the parse below.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        // A null or blank string gives an empty object, so every lookup falls back to its default.
        val o=if(optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        // Only stage137_to_175_rebuilt and stage175_vps_passed are read from options, defaulting
        // to true. Every readiness and requirement entry is a literal true, and every pass or
        // abort outcome is a literal false. So the requirements can read as met while the pass
        // stays ineligible, whatever the input.
        val decision=JSONObject()
            .put("stage137_to_175_rebuilt", o.optBoolean("stage137_to_175_rebuilt", true))
            .put("stage175_vps_passed", o.optBoolean("stage175_vps_passed", true))
            .put("canary_decision_engine_ready", true)
            .put("runtime_evidence_required", true)
            .put("runtime_evidence_clean_required", true)
            .put("receipt_evidence_required", true)
            .put("readback_evidence_required", true)
            .put("checksum_evidence_required", true)
            .put("idempotency_evidence_required", true)
            .put("duplicate_guard_evidence_required", true)
            .put("retry_backoff_evidence_required", true)
            .put("data_lfr_candidate_evidence_required", true)
            .put("error_budget_required", true)
            .put("abort_criteria_ready", true)
            .put("auto_abort_ready", true)
            .put("rollback_ready", true)
            .put("kill_switch_ready", true)
            .put("decision_hash_chain_required", true)
            .put("decision_replay_ready", true)
            .put("canary_pass_eligible", false)
            .put("canary_pass_verified", false)
            .put("canary_pass_claim_allowed", false)
            .put("auto_abort_required_if_evidence_fail", true)
            .put("auto_abort_executed", false)
        // The lock set is fully literal, and unlike stage 175 it also includes rollback and
        // kill-switch execution. None of these values can be changed through options.
        val locks=JSONObject()
            .put("owner_real_activation_request_verified", false)
            .put("owner_signature_verified", false)
            .put("owner_go", false)
            .put("real_arm_token_issued", false)
            .put("canary_start_allowed", false)
            .put("canary_execution_allowed", false)
            .put("controlled_canary_started", false)
            .put("controlled_canary_live", false)
            .put("production_release_allowed", false)
            .put("production_runtime_enabled", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("rollback_execution_allowed", false)
            .put("kill_switch_execution_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
        // The list is ordered, and its JSON text goes into the hash, so adding, removing or
        // reordering a code changes canary_decision_hash.
        val blockers=JSONArray()
            .put("OWNER_REAL_ACTIVATION_REQUEST_NOT_VERIFIED_BY_STAGE176")
            .put("OWNER_SIGNATURE_NOT_VERIFIED_BY_STAGE176")
            .put("OWNER_GO_NOT_GRANTED_BY_STAGE176")
            .put("REAL_ARM_TOKEN_NOT_ISSUED_BY_STAGE176")
            .put("CONTROLLED_CANARY_NOT_STARTED_BY_STAGE176")
            .put("RUNTIME_EVIDENCE_NOT_VERIFIED_BY_STAGE176")
            .put("CANARY_PASS_NOT_VERIFIED_BY_STAGE176")
            .put("CANARY_PASS_CLAIM_BLOCKED_BY_STAGE176")
            .put("PRODUCTION_RELEASE_LOCKED_BY_STAGE176")
            .put("SERVER_DELETE_EXECUTION_LOCKED_BY_STAGE176")
            .put("DATA_LFR_PURGE_EXECUTION_LOCKED_BY_STAGE176")
        // runtime_evidence_hash is taken as an opaque string and only copied into the packet and
        // the hash; it is not compared with the stage 175 output. Each missing key falls back to a
        // fixed placeholder.
        val request=JSONObject()
            .put("mode","CANARY_PASS_OR_AUTO_ABORT_DECISION_REPORT_ONLY")
            .put("canary_session_id", o.optString("canary_session_id","stage176_canary_not_started"))
            .put("runtime_evidence_hash", o.optString("runtime_evidence_hash","stage176_runtime_evidence_not_verified"))
            .put("decision_window_id", o.optString("decision_window_id","stage176_decision_window_not_open"))
            .put("error_budget_snapshot_hash", o.optString("error_budget_snapshot_hash","stage176_error_budget_not_verified"))
        // The hashed text is compact JSON from each part's toString(), joined in this order. For
        // example, changing only decision_window_id changes this hash but no flag in the result.
        val hash=sha256(STAGE_NAME+request+decision+locks+blockers)
        // The flat fields repeat the nested decision and lock values as independent literals, so
        // edits must be made in both places to keep them matching.
        // rollback_required_if_critical_fail, kill_switch_required_if_critical_fail and
        // server_mutation_allowed appear only at this level and are not part of the hashed text.
        return JSONObject()
            .put("ok", true)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", STAGE_RANGE)
            .put("system_package_name", "ob176_sys.zip")
            .put("app_package_name", "ob176_app.zip")
            .put("sql_cumulative_name", "ob176_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 496)
            .put("app_version_name", "496.0-offline-stage176-canary-pass-or-auto-abort-decision-lock-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("canary_pass_or_auto_abort_decision_lock_active", true)
            .put("canary_decision_status", "CANARY_PASS_OR_AUTO_ABORT_DECISION_LOCKED_REPORT_ONLY")
            .put("canary_decision_engine_ready", true)
            .put("request_packet", request)
            .put("decision_requirements", decision)
            .put("execution_locks", locks)
            .put("blockers", blockers)
            .put("canary_decision_hash", hash)
            .put("runtime_evidence_required", true)
            .put("runtime_evidence_clean_required", true)
            .put("receipt_evidence_required", true)
            .put("readback_evidence_required", true)
            .put("checksum_evidence_required", true)
            .put("idempotency_evidence_required", true)
            .put("duplicate_guard_evidence_required", true)
            .put("retry_backoff_evidence_required", true)
            .put("data_lfr_candidate_evidence_required", true)
            .put("error_budget_required", true)
            .put("abort_criteria_ready", true)
            .put("auto_abort_ready", true)
            .put("rollback_ready", true)
            .put("kill_switch_ready", true)
            .put("decision_hash_chain_required", true)
            .put("decision_replay_ready", true)
            .put("canary_pass_eligible", false)
            .put("canary_pass_verified", false)
            .put("canary_pass_claim_allowed", false)
            .put("auto_abort_required_if_evidence_fail", true)
            .put("auto_abort_executed", false)
            .put("rollback_required_if_critical_fail", true)
            .put("kill_switch_required_if_critical_fail", true)
            .put("owner_real_activation_request_verified", false)
            .put("owner_signature_verified", false)
            .put("owner_go", false)
            .put("real_arm_token_issued", false)
            .put("canary_start_allowed", false)
            .put("canary_execution_allowed", false)
            .put("controlled_canary_started", false)
            .put("controlled_canary_live", false)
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
            .put("safety_verdict", "CANARY_DECISION_ENGINE_READY_BUT_LOCKED_NO_OWNER_GO_NO_TOKEN_NO_CANARY_NO_PASS_NO_PRODUCTION_NO_DELETE_NO_PURGE")
    }
}
