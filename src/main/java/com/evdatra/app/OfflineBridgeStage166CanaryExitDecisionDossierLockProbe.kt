/*
 * Assembles a stage 166 canary exit decision dossier report and stores it locally under its own
 * SHA-256 hash. run reads optional JSON flags into checks with fixed defaults, turns every false
 * check into a missing-gate blocker, appends a fixed list of lock blockers, and adds a dossier
 * whose fields are constants. Checks, dossier and blockers are hashed together, the report is
 * saved through OfflineBridgeStore under that hash, and the same object is returned with the key
 * attached. No state is kept between calls.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

// Stage 166 - Canary Exit Decision Dossier Lock / Locked-Off.
// Closed gate: consolidates canary exit decision evidence into a report-only dossier.
object OfflineBridgeStage166CanaryExitDecisionDossierLockProbe {
    private const val STAGE = 166
    private const val STAGE_NAME = "OFFLINE_STAGE166_CANARY_EXIT_DECISION_DOSSIER_LOCKED_OFF"
    private const val PROOF_TYPE = "stage166_canary_exit_decision_dossier_lock_locked_off"

    /**
     * The options change only checks, blockers, the hash and created_at; the decision fields and
     * every allow flag in the result are literals.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Missing, blank or malformed options fall back to an empty object.
        val options = runCatching {
            if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        }.getOrElse { JSONObject() }
        // Unlike the stage 165 probe, this list has evidence_replay_exit_lock_present and lacks
        // canary_start_final_gate_present and activation_preflight_frozen; with empty options 7
        // checks default to true and 12 to false.
        val checks = JSONObject()
            .put("stage137_to_165_rebuilt", options.optBoolean("stage137_to_165_rebuilt", true))
            .put("evidence_replay_exit_lock_present", options.optBoolean("evidence_replay_exit_lock_present", true))
            .put("release_window_abort_lock_present", options.optBoolean("release_window_abort_lock_present", true))
            .put("token_release_dry_run_reconciled", options.optBoolean("token_release_dry_run_reconciled", true))
            .put("escrow_audit_proof_present", options.optBoolean("escrow_audit_proof_present", true))
            .put("sql_preflight_passed", options.optBoolean("sql_preflight_passed", true))
            .put("app_static_checker_passed", options.optBoolean("app_static_checker_passed", true))
            .put("vps_checker_passed", options.optBoolean("vps_checker_passed", false))
            .put("owner_go_explicit", options.optBoolean("owner_go_explicit", false))
            .put("owner_signature_verified", options.optBoolean("owner_signature_verified", false))
            .put("real_token_release_verified", options.optBoolean("real_token_release_verified", false))
            .put("canary_started_evidence_present", options.optBoolean("canary_started_evidence_present", false))
            .put("canary_metric_sample_present", options.optBoolean("canary_metric_sample_present", false))
            .put("receipt_readback_checksum_clean", options.optBoolean("receipt_readback_checksum_clean", false))
            .put("duplicate_retry_clean", options.optBoolean("duplicate_retry_clean", false))
            .put("error_budget_clean", options.optBoolean("error_budget_clean", false))
            .put("data_lfr_no_purge_verified", options.optBoolean("data_lfr_no_purge_verified", false))
            .put("rollback_ready", options.optBoolean("rollback_ready", false))
            .put("kill_switch_ready", options.optBoolean("kill_switch_ready", false))

        val blockers = JSONArray()
        val keys = checks.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Each false check becomes one entry, for example rollback_ready false gives
            // CANARY_EXIT_DECISION_GATE_MISSING_ROLLBACK_READY; Locale.US keeps keys containing i
            // in plain ASCII under any default locale.
            if (!checks.optBoolean(key)) blockers.put("CANARY_EXIT_DECISION_GATE_MISSING_${key.uppercase(Locale.US)}")
        }
        // Seven fixed blockers follow the gate entries, so empty options yield 12 plus 7, or 19,
        // and even all checks true leave 7.
        blockers
            .put("CANARY_PASS_CLAIM_LOCKED_BY_STAGE166")
            .put("CANARY_EXIT_DECISION_LOCKED_BY_STAGE166")
            .put("PROMOTE_TO_PRODUCTION_LOCKED_BY_STAGE166")
            .put("ROLLBACK_EXECUTION_LOCKED_BY_STAGE166")
            .put("ABORT_EXECUTION_LOCKED_BY_STAGE166")
            .put("SERVER_DELETE_EXECUTION_LOCKED_BY_STAGE166")
            .put("DATA_LFR_PURGE_EXECUTION_LOCKED_BY_STAGE166")

        // selected_path is always hold_for_more_evidence, one of the four decision_paths listed,
        // and each ready flag is true while its matching allowed flag is false.
        val decisionDossier = JSONObject()
            .put("mode", "CANARY_EXIT_DECISION_DOSSIER_DRY_RUN_REPORT_ONLY")
            .put("selected_path", "hold_for_more_evidence")
            .put("decision_paths", JSONArray().put("pass_to_next_gate").put("rollback").put("abort").put("hold_for_more_evidence"))
            .put("canary_exit_decision_ready", true)
            .put("canary_exit_decision_allowed", false)
            .put("canary_pass_verified", false)
            .put("canary_pass_claim_allowed", false)
            .put("promote_to_production_allowed", false)
            .put("rollback_decision_ready", true)
            .put("rollback_execution_allowed", false)
            .put("abort_decision_ready", true)
            .put("abort_execution_allowed", false)
            .put("actual_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)

        // The hash leaves out created_at, so repeated runs with the same options produce the same
        // key.
        val proofHash = sha256("$checks$decisionDossier$blockers")
        // Several dossier flags are repeated here at top level, alongside the nested dossier
        // itself.
        val resultCore = JSONObject()
            .put("ok", true).put("stage", STAGE).put("stage_name", STAGE_NAME).put("stage_range", "STAGE137_TO_STAGE166")
            .put("system_package_name", "ob166_sys.zip").put("app_package_name", "ob166_app.zip")
            .put("sql_cumulative_name", "ob166_cumulative.sql").put("sql_file_count", 1)
            .put("app_version_code", 486).put("app_version_name", "486.0-offline-stage166-canary-exit-decision-dossier-lock-locked-off-r1")
            .put("app_db_version", 80).put("runtime_state", "LOCKED/OFF")
            .put("canary_exit_decision_dossier_lock_active", true)
            .put("decision_dossier_status", "DOSSIER_LOCKED_REPORT_ONLY")
            .put("checks", checks).put("blockers", blockers)
            .put("canary_exit_decision_dossier", decisionDossier)
            .put("canary_exit_decision_dossier_hash", proofHash)
            .put("canary_exit_decision_ready", true)
            .put("canary_exit_decision_allowed", false).put("canary_pass_verified", false).put("canary_pass_claim_allowed", false).put("canary_exit_allowed", false).put("promote_to_production_allowed", false)
            .put("rollback_decision_ready", true).put("rollback_execution_allowed", false).put("abort_decision_ready", true).put("abort_execution_allowed", false)
            .put("kill_switch_execution_allowed", false)
            .put("real_arm_token_issued", false)
            .put("canary_start_allowed", false).put("canary_execution_allowed", false).put("controlled_canary_started", false).put("controlled_canary_live", false)
            .put("production_release_allowed", false).put("production_release_started", false)
            .put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("server_mutation_allowed", false)
            .put("owner_go", false).put("owner_signature_verified", false).put("full_production_automation_ready", false)
            .put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true)
            .put("safety_verdict", "CANARY_EXIT_DECISION_DOSSIER_LOCKED_NO_PASS_CLAIM_NO_EXIT_NO_PRODUCTION_NO_DELETE_NO_PURGE")
            .put("created_at", nowIso())
        // Saving happens before the two local_proof fields are added, so they appear only in the
        // returned object, not in the stored JSON.
        store.saveRecord(PROOF_TYPE, proofHash, resultCore.toString(), 0, 1, 1)
        return resultCore.put("local_proof_saved", true).put("local_proof_key", proofHash)
    }

    private fun nowIso(): String {
        // Each call builds its own formatter rather than sharing one across threads.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        // UTC must be set because the pattern writes a literal Z instead of the real offset.
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    private fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, negative bytes printing as unsigned, giving
        // a 64-character string for the 32-byte digest.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
