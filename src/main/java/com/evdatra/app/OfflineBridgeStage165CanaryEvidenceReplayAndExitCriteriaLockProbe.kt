/*
 * Builds a stage 165 canary evidence replay report from optional JSON flags and stores it locally
 * as a proof record. run parses the options, turns each flag into a check with a fixed default,
 * lists every failed check plus a fixed set of lock blockers, and describes a replay lock whose
 * values never depend on input. The checks, lock and blockers are hashed with SHA-256, and that
 * hash is both the record key in the store and the key returned to the caller. The object holds no
 * mutable state, so calls need no ordering.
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

object OfflineBridgeStage165CanaryEvidenceReplayAndExitCriteriaLockProbe {
    private const val STAGE = 165
    private const val STAGE_NAME = "OFFLINE_STAGE165_CANARY_EVIDENCE_REPLAY_AND_EXIT_CRITERIA_LOCKED_OFF"
    /**
     * Passed to saveRecord as the record type.
     */
    private const val PROOF_TYPE = "stage165_canary_evidence_replay_exit_criteria_lock_locked_off"

    /**
     * Returns the same JSONObject that was saved, with two fields added after saving; ok is always
     * true and every allow flag is a literal false, so only checks, blockers, the hash and
     * created_at vary with the options.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Missing, blank or malformed options fall back to an empty object.
        val options = runCatching {
            if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        }.getOrElse { JSONObject() }
        // optBoolean falls back to the given default when a key is absent or its value cannot be
        // read as a boolean; with empty options 8 checks default to true and 12 to false.
        val checks = JSONObject()
            .put("stage137_to_164_rebuilt", options.optBoolean("stage137_to_164_rebuilt", true))
            .put("release_window_abort_lock_present", options.optBoolean("release_window_abort_lock_present", true))
            .put("token_release_dry_run_reconciled", options.optBoolean("token_release_dry_run_reconciled", true))
            .put("escrow_audit_proof_present", options.optBoolean("escrow_audit_proof_present", true))
            .put("canary_start_final_gate_present", options.optBoolean("canary_start_final_gate_present", true))
            .put("activation_preflight_frozen", options.optBoolean("activation_preflight_frozen", true))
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
        // Blockers follow the order keys() yields, and the hash covers that order too.
        val keys = checks.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Locale.US keeps the uppercased keys stable under locales with special casing, such
            // as the i in kill_switch_ready; vps_checker_passed false gives
            // CANARY_EVIDENCE_REPLAY_GATE_MISSING_VPS_CHECKER_PASSED.
            if (!checks.optBoolean(key)) blockers.put("CANARY_EVIDENCE_REPLAY_GATE_MISSING_${key.uppercase(Locale.US)}")
        }
        // These seven are appended whatever the checks say, so the list is never empty: empty
        // options give 12 missing-gate entries plus 7, for 19, and all checks true still leave 7.
        blockers
            .put("CANARY_PASS_CLAIM_LOCKED_BY_STAGE165")
            .put("CANARY_EXIT_LOCKED_BY_STAGE165")
            .put("ROLLBACK_EXECUTION_LOCKED_BY_STAGE165")
            .put("REAL_TOKEN_RELEASE_LOCKED_BY_STAGE165")
            .put("PRODUCTION_RELEASE_EXECUTION_LOCKED_BY_STAGE165")
            .put("SERVER_DELETE_EXECUTION_LOCKED_BY_STAGE165")
            .put("DATA_LFR_PURGE_EXECUTION_LOCKED_BY_STAGE165")

        // Built from constants only; required_clean_windows names the same four windows whose
        // clean or verified flags appear among the checks.
        val replayLock = JSONObject()
            .put("mode", "CANARY_EVIDENCE_REPLAY_DRY_RUN_REPORT_ONLY")
            .put("evidence_replay_required", true)
            .put("canary_exit_criteria_defined", true)
            .put("canary_pass_claim_allowed", false)
            .put("canary_exit_allowed", false)
            .put("canary_pass_verified", false)
            .put("required_clean_windows", JSONArray()
                .put("receipt_readback_checksum")
                .put("duplicate_retry")
                .put("error_budget")
                .put("data_lfr_no_purge")
            )
            .put("rollback_decision_ready", true)
            .put("rollback_execution_allowed", false)
            .put("kill_switch_execution_allowed", false)
            .put("real_traffic_allowed", false)
            .put("real_token_material_present", false)
            .put("actual_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)

        // The three JSON strings are joined without separators and created_at is left out, so
        // identical options give the same hash and so the same record key on every run.
        val proofHash = sha256("$checks$replayLock$blockers")
        val resultCore = JSONObject()
            .put("ok", true).put("stage", STAGE).put("stage_name", STAGE_NAME).put("stage_range", "STAGE137_TO_STAGE165")
            .put("system_package_name", "ob165_sys.zip").put("app_package_name", "ob165_app.zip")
            .put("sql_cumulative_name", "ob165_cumulative.sql").put("sql_file_count", 1)
            .put("app_version_code", 485).put("app_version_name", "485.0-offline-stage165-canary-evidence-replay-exit-criteria-lock-locked-off-r1")
            .put("app_db_version", 80).put("runtime_state", "LOCKED/OFF")
            .put("canary_evidence_replay_and_exit_criteria_lock_active", true)
            .put("evidence_replay_status", "REPLAY_LOCKED_REPORT_ONLY")
            .put("checks", checks).put("blockers", blockers)
            .put("canary_evidence_replay_exit_criteria_lock", replayLock)
            .put("canary_evidence_replay_exit_hash", proofHash)
            .put("canary_exit_criteria_defined", true)
            .put("canary_pass_claim_allowed", false).put("canary_pass_verified", false).put("canary_exit_allowed", false)
            .put("rollback_decision_ready", true).put("rollback_execution_allowed", false).put("kill_switch_execution_allowed", false)
            .put("canary_window_open_allowed", false).put("canary_window_currently_open", false).put("auto_abort_ready", true).put("auto_abort_execution_allowed", false).put("abort_execution_performed", false)
            .put("escrow_release_allowed", false)
            .put("real_arm_token_issue_allowed", false).put("real_arm_token_issued", false).put("token_plaintext_persisted", false).put("token_secret_material_present", false)
            .put("canary_start_allowed", false).put("canary_execution_allowed", false).put("controlled_canary_started", false).put("controlled_canary_live", false)
            .put("full_production_automation_ready", false).put("production_release_allowed", false).put("production_release_started", false)
            .put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("server_mutation_allowed", false)
            .put("owner_go", false).put("owner_signature_verified", false).put("release_blocked", true).put("final_no_go", true)
            .put("dry_run_only", true).put("report_only", true)
            .put("safety_verdict", "CANARY_EVIDENCE_REPLAY_EXIT_LOCKED_NO_CANARY_PASS_NO_EXIT_NO_ROLLBACK_EXECUTION_NO_PRODUCTION_NO_DELETE_NO_PURGE")
            .put("created_at", nowIso())
        // Saved before local_proof_saved and local_proof_key are added, so the stored JSON lacks
        // those two fields while the returned object carries them.
        store.saveRecord(PROOF_TYPE, proofHash, resultCore.toString(), 0, 1, 1)
        return resultCore.put("local_proof_saved", true).put("local_proof_key", proofHash)
    }

    /**
     * A new formatter is made per call, so no SimpleDateFormat instance is shared between threads.
     */
    private fun nowIso(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        // The literal Z in the pattern is correct only because the zone is set to UTC here;
        // otherwise local time would be labelled as UTC.
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    private fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // %02x pads each byte to two lowercase hex digits, a negative byte printing as its
        // unsigned value, so the 32-byte digest always yields 64 characters; 0x0a becomes 0a.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
