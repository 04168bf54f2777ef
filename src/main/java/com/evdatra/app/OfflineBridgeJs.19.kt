package com.evdatra.app

import android.webkit.JavascriptInterface
import org.json.JSONObject

/**
 * JavaScript-facing stage entry points. Each one runs its probe against the application context
 * and returns the JSON result, or a fixed failure summary if the probe throws.
 */
class OfflineBridgeJs(
    private val activity: MainActivity
) {

    /**
     * Only methods carrying this annotation can be called from page script through the WebView.
     * The returned String reaches JavaScript as a plain string, so the page has to parse it as
     * JSON. The WebView calls these methods on its own bridge thread, not on the main thread.
     */
    @JavascriptInterface
    fun runStage128PostProductionGateBlockerClosureIndexLockedOff(optionsJson: String?): String {
        // The try is an expression, so any Exception from the probe still yields a JSON string for
        // the page. Errors such as OutOfMemoryError are not Exceptions and propagate out of this
        // method.
        return try {
            // optionsJson is passed through unchanged, including null, and is never parsed here.
            // The probe receives the application context, which outlives the activity, so it holds
            // no reference to the activity.
            OfflineBridgeStage128GateBlockerClosureIndexProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Fallback report built from constants. Only message comes from the failure, and it
            // becomes "unknown" when the exception has no message. None of the probe's partial
            // output survives, so the flags state this stage's fixed expectations, not what was
            // observed. ok is the only field that marks the failure, so callers must check it
            // before trusting the rest. app_version_code is 320 plus the stage number (128 gives
            // 448). stage_range always ends at the current stage, and app_db_version is 65 in
            // every stage here.
            JSONObject()
                .put("ok", false)
                .put("stage", 128)
                .put("stage_name", "OFFLINE_STAGE128_POST_PRODUCTION_GATE_BLOCKER_CLOSURE_INDEX_LOCKED_OFF")
                .put("error", "stage128_gate_blocker_closure_index_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE128")
                .put("system_package_name", "ob128_sys.zip")
                .put("app_package_name", "ob128_app.zip")
                .put("sql_cumulative_name", "ob128_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 448)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("production_release_executed", false)
                .put("open_blocker_count", 12)
                .put("cleared_blocker_count", 0)
                .put("rows_mutated", 0)
                .put("rows_purged", 0)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("server_mutation_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * Same contract as stage 128, with activation_allowed added to the fallback.
     * open_blocker_count is still 12.
     */
    @JavascriptInterface
    fun runStage129FinalLockedOffContinuationSealNoActivation(optionsJson: String?): String {
        return try {
            OfflineBridgeStage129ContinuationSealProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Version code 449 is 320 + 129, and stage_range widens to STAGE23_TO_STAGE129.
            JSONObject()
                .put("ok", false)
                .put("stage", 129)
                .put("stage_name", "OFFLINE_STAGE129_FINAL_LOCKED_OFF_CONTINUATION_SEAL_NO_ACTIVATION")
                .put("error", "stage129_locked_off_continuation_seal_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE129")
                .put("system_package_name", "ob129_sys.zip")
                .put("app_package_name", "ob129_app.zip")
                .put("sql_cumulative_name", "ob129_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 449)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("activation_allowed", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("production_release_executed", false)
                .put("open_blocker_count", 12)
                .put("cleared_blocker_count", 0)
                .put("rows_mutated", 0)
                .put("rows_purged", 0)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("server_mutation_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * The fallback reports the activation request as received but not accepted. It says this even
     * when the probe threw before handling any request.
     */
    @JavascriptInterface
    fun runStage130ActivationRequestIntakeBlockedLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage130ActivationRequestIntakeProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Version code 450 is 320 + 130. open_blocker_count stays 12, as in stages 128 and
            // 129.
            JSONObject()
                .put("ok", false)
                .put("stage", 130)
                .put("stage_name", "OFFLINE_STAGE130_ACTIVATION_REQUEST_INTAKE_BLOCKED_LOCKED_OFF")
                .put("error", "stage130_activation_request_intake_blocked_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE130")
                .put("system_package_name", "ob130_sys.zip")
                .put("app_package_name", "ob130_app.zip")
                .put("sql_cumulative_name", "ob130_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 450)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("activation_request_received", true)
                .put("activation_request_accepted", false)
                .put("activation_allowed", false)
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("production_release_executed", false)
                .put("open_blocker_count", 12)
                .put("cleared_blocker_count", 0)
                .put("rows_mutated", 0)
                .put("rows_purged", 0)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("server_mutation_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * The fallback marks evidence as received and queued but neither accepted nor approved. These
     * are fixed values, whatever the probe reached before failing.
     */
    @JavascriptInterface
    fun runStage131ActivationEvidenceReviewQueueBlockedLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage131ActivationEvidenceReviewQueueProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Version code 451 is 320 + 131. This is the last stage whose fallback reports 12 open
            // blockers.
            JSONObject()
                .put("ok", false)
                .put("stage", 131)
                .put("stage_name", "OFFLINE_STAGE131_ACTIVATION_EVIDENCE_REVIEW_QUEUE_BLOCKED_LOCKED_OFF")
                .put("error", "stage131_activation_evidence_review_queue_blocked_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE131")
                .put("system_package_name", "ob131_sys.zip")
                .put("app_package_name", "ob131_app.zip")
                .put("sql_cumulative_name", "ob131_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 451)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("evidence_received", true)
                .put("evidence_review_queued", true)
                .put("evidence_review_accepted", false)
                .put("evidence_review_approved", false)
                .put("activation_allowed", false)
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("production_release_executed", false)
                .put("open_blocker_count", 12)
                .put("cleared_blocker_count", 0)
                .put("rows_mutated", 0)
                .put("rows_purged", 0)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("server_mutation_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * From this stage on, the fallback's open_blocker_count rises by one per stage: 13 here, 14 at
     * 133, up to 17 at 136. cleared_blocker_count stays 0 throughout.
     */
    @JavascriptInterface
    fun runStage132ActivationEvidenceDecisionLedgerBlockedLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage132ActivationEvidenceDecisionLedgerProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // decision_status BLOCKED_NOT_APPROVED and decision_approved false describe the same
            // outcome. Keep the two in step if either changes.
            JSONObject()
                .put("ok", false)
                .put("stage", 132)
                .put("stage_name", "OFFLINE_STAGE132_ACTIVATION_EVIDENCE_DECISION_LEDGER_BLOCKED_LOCKED_OFF")
                .put("error", "stage132_activation_evidence_decision_ledger_blocked_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE132")
                .put("system_package_name", "ob132_sys.zip")
                .put("app_package_name", "ob132_app.zip")
                .put("sql_cumulative_name", "ob132_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 452)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("decision_status", "BLOCKED_NOT_APPROVED")
                .put("decision_approved", false)
                .put("activation_allowed", false)
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("production_release_executed", false)
                .put("open_blocker_count", 13)
                .put("cleared_blocker_count", 0)
                .put("rows_mutated", 0)
                .put("rows_purged", 0)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("server_mutation_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * The fallback records a metadata-only recheck that neither approves nor reopens the decision.
     * The status after the recheck is still BLOCKED_NOT_APPROVED.
     */
    @JavascriptInterface
    fun runStage133ActivationDecisionRecheckLedgerBlockedLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage133ActivationDecisionRecheckLedgerProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Version code 453 is 320 + 133, with 14 open blockers.
            JSONObject()
                .put("ok", false)
                .put("stage", 133)
                .put("stage_name", "OFFLINE_STAGE133_ACTIVATION_DECISION_RECHECK_LEDGER_BLOCKED_LOCKED_OFF")
                .put("error", "stage133_activation_decision_recheck_ledger_blocked_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE133")
                .put("system_package_name", "ob133_sys.zip")
                .put("app_package_name", "ob133_app.zip")
                .put("sql_cumulative_name", "ob133_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 453)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("recheck_mode", "RECHECK_LEDGER_METADATA_ONLY_BLOCKED")
                .put("decision_recheck_approved", false)
                .put("decision_reopened", false)
                .put("decision_status_after_recheck", "BLOCKED_NOT_APPROVED")
                .put("activation_allowed", false)
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("production_release_executed", false)
                .put("open_blocker_count", 14)
                .put("cleared_blocker_count", 0)
                .put("rows_mutated", 0)
                .put("rows_purged", 0)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("server_mutation_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * The fallback names a metadata-only governance freeze. It reports the freeze as not approved
     * and the decision as not reopened.
     */
    @JavascriptInterface
    fun runStage134ActivationGovernanceFreezeLedgerBlockedLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage134ActivationGovernanceFreezeLedgerProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Version code 454 is 320 + 134, with 15 open blockers.
            JSONObject()
                .put("ok", false)
                .put("stage", 134)
                .put("stage_name", "OFFLINE_STAGE134_ACTIVATION_GOVERNANCE_FREEZE_LEDGER_BLOCKED_LOCKED_OFF")
                .put("error", "stage134_activation_governance_freeze_ledger_blocked_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE134")
                .put("system_package_name", "ob134_sys.zip")
                .put("app_package_name", "ob134_app.zip")
                .put("sql_cumulative_name", "ob134_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 454)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("governance_mode", "GOVERNANCE_FREEZE_METADATA_ONLY_BLOCKED")
                .put("governance_freeze_approved", false)
                .put("decision_reopened", false)
                .put("decision_status_after_freeze", "BLOCKED_NOT_APPROVED")
                .put("activation_allowed", false)
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("production_release_executed", false)
                .put("open_blocker_count", 15)
                .put("cleared_blocker_count", 0)
                .put("rows_mutated", 0)
                .put("rows_purged", 0)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("server_mutation_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * The fallback reports the audit seal as not approved. The decision status after the seal
     * stays BLOCKED_NOT_APPROVED.
     */
    @JavascriptInterface
    fun runStage135ActivationGovernanceAuditSealBlockedLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage135ActivationGovernanceAuditSealProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Version code 455 is 320 + 135, with 16 open blockers.
            JSONObject()
                .put("ok", false)
                .put("stage", 135)
                .put("stage_name", "OFFLINE_STAGE135_ACTIVATION_GOVERNANCE_AUDIT_SEAL_BLOCKED_LOCKED_OFF")
                .put("error", "stage135_activation_governance_audit_seal_blocked_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE135")
                .put("system_package_name", "ob135_sys.zip")
                .put("app_package_name", "ob135_app.zip")
                .put("sql_cumulative_name", "ob135_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 455)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("governance_mode", "GOVERNANCE_AUDIT_SEAL_METADATA_ONLY_BLOCKED")
                .put("audit_seal_approved", false)
                .put("decision_reopened", false)
                .put("decision_status_after_audit_seal", "BLOCKED_NOT_APPROVED")
                .put("activation_allowed", false)
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("production_release_executed", false)
                .put("open_blocker_count", 16)
                .put("cleared_blocker_count", 0)
                .put("rows_mutated", 0)
                .put("rows_purged", 0)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("server_mutation_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * The fallback reports the immutable archive as not approved. The decision stays blocked and
     * not reopened.
     */
    @JavascriptInterface
    fun runStage136ActivationGovernanceImmutableArchiveBlockedLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage136ActivationGovernanceImmutableArchiveProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Version code 456 is 320 + 136, with 17 open blockers. That is the highest count in
            // this class.
            JSONObject()
                .put("ok", false)
                .put("stage", 136)
                .put("stage_name", "OFFLINE_STAGE136_ACTIVATION_GOVERNANCE_IMMUTABLE_ARCHIVE_BLOCKED_LOCKED_OFF")
                .put("error", "stage136_activation_governance_immutable_archive_blocked_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE136")
                .put("system_package_name", "ob136_sys.zip")
                .put("app_package_name", "ob136_app.zip")
                .put("sql_cumulative_name", "ob136_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 456)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("archive_mode", "GOVERNANCE_IMMUTABLE_ARCHIVE_METADATA_ONLY_BLOCKED")
                .put("immutable_archive_approved", false)
                .put("decision_reopened", false)
                .put("decision_status_after_archive", "BLOCKED_NOT_APPROVED")
                .put("activation_allowed", false)
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("production_release_executed", false)
                .put("open_blocker_count", 17)
                .put("cleared_blocker_count", 0)
                .put("rows_mutated", 0)
                .put("rows_purged", 0)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("server_mutation_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * This fallback has a different key set from the earlier stages. It adds baseline_stage 136
     * and the rollback and kill-switch execution flags. It drops open_blocker_count,
     * cleared_blocker_count and server_mutation_allowed, so a caller reading those keys must
     * handle their absence.
     */
    @JavascriptInterface
    fun runStage137FullAutomationTrackStartLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage137FullAutomationTrackStartProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // automation_track_started is true in this fallback even though the probe failed.
            // Version code 457 is 320 + 137.
            JSONObject()
                .put("ok", false)
                .put("stage", 137)
                .put("stage_name", "OFFLINE_STAGE137_FULL_AUTOMATION_TRACK_START_LOCKED_OFF")
                .put("error", "stage137_full_automation_track_start_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE137")
                .put("system_package_name", "ob137_sys.zip")
                .put("app_package_name", "ob137_app.zip")
                .put("sql_cumulative_name", "ob137_cumulative.sql")
                .put("sql_file_count", 1)
                .put("baseline_stage", 136)
                .put("app_version_code", 457)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("automation_track_mode", "FULL_AUTOMATION_TRACK_START_METADATA_ONLY_LOCKED_OFF")
                .put("automation_track_started", true)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("production_release_executed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("rollback_execution_allowed", false)
                .put("kill_switch_execution_allowed", false)
                .put("rows_mutated", 0)
                .put("rows_purged", 0)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }
}
