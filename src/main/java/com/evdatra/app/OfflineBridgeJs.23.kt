package com.evdatra.app

import android.content.Context
import android.webkit.JavascriptInterface
import org.json.JSONObject

// JavaScript-facing bridge: each stage method runs its probe and, if the probe fails,
// returns a locked-off fallback report as a JSON string.
class OfflineBridgeJs(private val activity: MainActivity) {

    /**
     * Exposed to page JavaScript through the WebView bridge. Calls arrive on a WebView background
     * thread, not the main thread, so the probe runs there too. The report comes back as a JSON
     * string because the bridge passes strings and primitives, not JSONObject.
     */
    @JavascriptInterface
    fun runStage172OwnerSignatureAndArmTokenPreissueLockLockedOff(optionsJson: String?): String {
        // Only Exception is caught. An Error thrown by the probe still escapes to the bridge, and
        // no JSON report is returned.
        try {
            // The application context is passed rather than the activity, so the probe gets a
            // context that is not bound to the activity lifecycle. optionsJson is forwarded
            // unchanged, including null when the page passes nothing.
            return OfflineBridgeStage172OwnerSignatureAndArmTokenPreissueLockProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // This fallback report is built when the probe throws. Every allowed, verified, issued
            // and go flag is false, and release_blocked and final_no_go are true, so a failure can
            // never read as permission to proceed. Any key added here must keep that rule. The
            // ready and active flags stay true, so a failed probe still shows the lock in place.
            return JSONObject()
                .put("ok", false)
                .put("stage", 172)
                .put("stage_name", "OFFLINE_STAGE172_OWNER_SIGNATURE_AND_ARM_TOKEN_PREISSUE_LOCKED_OFF")
                .put("error", "stage172_owner_signature_and_arm_token_preissue_lock_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE137_TO_STAGE172")
                .put("system_package_name", "ob172_sys.zip")
                .put("app_package_name", "ob172_app.zip")
                .put("sql_cumulative_name", "ob172_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 492)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("owner_signature_and_arm_token_preissue_lock_active", true)
                .put("signature_preissue_status", "SIGNATURE_PREISSUE_LOCKED_REPORT_ONLY")
                .put("owner_signature_validation_ready", true)
                .put("arm_token_preissue_ready", true)
                .put("owner_real_activation_request_verified", false)
                .put("owner_signature_verified", false)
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
                .toString()
        }
    }

    /**
     * Stage 173 wrapper. Its fallback requires a canary-only scope, a TTL and one-time use for the
     * token, yet real_arm_token_issue_allowed and real_arm_token_issued both stay false.
     */
    @JavascriptInterface
    fun runStage173RealArmTokenIssueCanaryOnlyLockLockedOff(optionsJson: String?): String {
        try {
            return OfflineBridgeStage173RealArmTokenIssueCanaryOnlyLockProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // For stages 172 to 176, app_version_code is the stage number plus 320; for example,
            // 173 + 320 = 493. app_db_version stays at 65 for every stage. stage_range always
            // starts at STAGE137 and ends at this stage.
            return JSONObject()
                .put("ok", false)
                .put("stage", 173)
                .put("stage_name", "OFFLINE_STAGE173_REAL_ARM_TOKEN_ISSUE_CANARY_ONLY_LOCKED_OFF")
                .put("error", "stage173_real_arm_token_issue_canary_only_lock_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE137_TO_STAGE173")
                .put("system_package_name", "ob173_sys.zip")
                .put("app_package_name", "ob173_app.zip")
                .put("sql_cumulative_name", "ob173_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 493)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("real_arm_token_issue_canary_only_lock_active", true)
                .put("token_issue_status", "REAL_ARM_TOKEN_ISSUE_LOCKED_REPORT_ONLY")
                .put("arm_token_issue_gate_ready", true)
                .put("token_scope_canary_only_required", true)
                .put("token_ttl_required", true)
                .put("token_one_time_use_required", true)
                .put("owner_real_activation_request_verified", false)
                .put("owner_signature_verified", false)
                .put("owner_go", false)
                .put("real_arm_token_issue_allowed", false)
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
                .toString()
        }
    }

    /**
     * Stage 174 wrapper. It follows the same pattern: the probe report on success, or a fixed
     * locked-off report on any Exception.
     */
    @JavascriptInterface
    fun runStage174ControlledCanaryStartDryRunToRuntimeGateLockedOff(optionsJson: String?): String {
        try {
            return OfflineBridgeStage174ControlledCanaryStartDryRunToRuntimeGateProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // canary_cohort_percent_max is put as the string "0.1", not a number. Page code
            // reading it gets text and has to parse it before any numeric comparison. The start
            // gate reports ready while canary_start_allowed stays false.
            return JSONObject()
                .put("ok", false)
                .put("stage", 174)
                .put("stage_name", "OFFLINE_STAGE174_CONTROLLED_CANARY_START_DRY_RUN_TO_RUNTIME_GATE_LOCKED_OFF")
                .put("error", "stage174_controlled_canary_start_gate_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE137_TO_STAGE174")
                .put("system_package_name", "ob174_sys.zip")
                .put("app_package_name", "ob174_app.zip")
                .put("sql_cumulative_name", "ob174_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 494)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("controlled_canary_start_dry_run_to_runtime_gate_active", true)
                .put("canary_start_gate_status", "CANARY_START_GATE_LOCKED_REPORT_ONLY")
                .put("canary_start_gate_ready", true)
                .put("canary_cohort_percent_max", "0.1")
                .put("runtime_evidence_required", true)
                .put("receipt_required", true)
                .put("readback_required", true)
                .put("checksum_required", true)
                .put("auto_abort_ready", true)
                .put("rollback_ready", true)
                .put("kill_switch_ready", true)
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("canary_start_allowed", false)
                .put("canary_execution_allowed", false)
                .put("production_release_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * Stage 175 wrapper. Its fallback lists each kind of runtime evidence as required.
     * runtime_evidence_verified, canary_runtime_verified and canary_pass_verified stay false, so
     * nothing counts as verified on failure.
     */
    @JavascriptInterface
    fun runStage175CanaryRuntimeEvidenceVerificationLockLockedOff(optionsJson: String?): String {
        try {
            return OfflineBridgeStage175CanaryRuntimeEvidenceVerificationLockProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // The message is e.message, or "unknown" when the exception has none. The exception
            // type is not included in the report.
            return JSONObject()
                .put("ok", false)
                .put("stage", 175)
                .put("stage_name", "OFFLINE_STAGE175_CANARY_RUNTIME_EVIDENCE_VERIFICATION_LOCK_LOCKED_OFF")
                .put("error", "stage175_canary_runtime_evidence_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE137_TO_STAGE175")
                .put("system_package_name", "ob175_sys.zip")
                .put("app_package_name", "ob175_app.zip")
                .put("sql_cumulative_name", "ob175_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 495)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("canary_runtime_evidence_verification_lock_active", true)
                .put("runtime_evidence_status", "RUNTIME_EVIDENCE_VERIFICATION_LOCKED_REPORT_ONLY")
                .put("runtime_evidence_verifier_ready", true)
                .put("receipt_evidence_required", true)
                .put("readback_evidence_required", true)
                .put("checksum_evidence_required", true)
                .put("idempotency_evidence_required", true)
                .put("retry_backoff_evidence_required", true)
                .put("duplicate_guard_evidence_required", true)
                .put("rollback_reaction_evidence_required", true)
                .put("kill_switch_reaction_evidence_required", true)
                .put("runtime_evidence_verified", false)
                .put("canary_runtime_verified", false)
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("canary_execution_allowed", false)
                .put("canary_pass_verified", false)
                .put("production_release_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * Stage 176 wrapper. Its fallback marks the decision engine, abort criteria, auto-abort,
     * rollback and kill switch as ready. canary_pass_eligible, canary_pass_claim_allowed and
     * auto_abort_executed stay false, so a failure reports neither a pass nor an abort.
     */
    @JavascriptInterface
    fun runStage176CanaryPassOrAutoAbortDecisionLockLockedOff(optionsJson: String?): String {
        try {
            return OfflineBridgeStage176CanaryPassOrAutoAbortDecisionLockProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Beyond the stage 175 evidence set, this stage also requires runtime_evidence_clean
            // and an error budget.
            return JSONObject()
                .put("ok", false)
                .put("stage", 176)
                .put("stage_name", "OFFLINE_STAGE176_CANARY_PASS_OR_AUTO_ABORT_DECISION_LOCK_LOCKED_OFF")
                .put("error", "stage176_canary_pass_or_auto_abort_decision_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE137_TO_STAGE176")
                .put("system_package_name", "ob176_sys.zip")
                .put("app_package_name", "ob176_app.zip")
                .put("sql_cumulative_name", "ob176_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 496)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("canary_pass_or_auto_abort_decision_lock_active", true)
                .put("canary_decision_status", "CANARY_PASS_OR_AUTO_ABORT_DECISION_LOCKED_REPORT_ONLY")
                .put("canary_decision_engine_ready", true)
                .put("runtime_evidence_required", true)
                .put("runtime_evidence_clean_required", true)
                .put("receipt_evidence_required", true)
                .put("readback_evidence_required", true)
                .put("checksum_evidence_required", true)
                .put("idempotency_evidence_required", true)
                .put("error_budget_required", true)
                .put("abort_criteria_ready", true)
                .put("auto_abort_ready", true)
                .put("rollback_ready", true)
                .put("kill_switch_ready", true)
                .put("canary_pass_eligible", false)
                .put("canary_pass_verified", false)
                .put("canary_pass_claim_allowed", false)
                .put("auto_abort_executed", false)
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
                .toString()
        }
    }

    @JavascriptInterface
    fun runStage177OwnerRealGoInputAndSignatureVerifyLockedOff(optionsJson: String?): String {
        try {
            return OfflineBridgeStage177OwnerRealGoInputAndSignatureVerifyProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // From stage 177 on, all five stages share one bundle: stage_range
            // STAGE177_TO_STAGE185, the same package and SQL names, and version code 505. These
            // fallbacks omit sql_file_count and every stage-specific readiness flag. They carry
            // only the common locked-off flags, so page code must not expect those keys.
            return JSONObject()
                .put("ok", false)
                .put("stage", 177)
                .put("stage_name", "OFFLINE_STAGE177_OWNER_REAL_GO_INPUT_AND_SIGNATURE_VERIFY_LOCKED_OFF")
                .put("error", "stage177_owner_real_go_input_and_signature_verify_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE177_TO_STAGE185")
                .put("system_package_name", "ob177_to_ob185_real_activation_completion_sys.zip")
                .put("app_package_name", "ob177_to_ob185_real_activation_completion_app.zip")
                .put("sql_cumulative_name", "ob177_to_ob185_cumulative.sql")
                .put("app_version_code", 505)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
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
                .toString()
        }
    }

    /**
     * Stage 178 wrapper. It shares the stage 177 bundle fields and version code 505.
     */
    @JavascriptInterface
    fun runStage178RealArmTokenIssueCanaryOnlyLockedOff(optionsJson: String?): String {
        try {
            return OfflineBridgeStage178RealArmTokenIssueCanaryOnlyProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // A failed token issue still reports real_arm_token_issued as false.
            return JSONObject()
                .put("ok", false)
                .put("stage", 178)
                .put("stage_name", "OFFLINE_STAGE178_REAL_ARM_TOKEN_ISSUE_CANARY_ONLY_LOCKED_OFF")
                .put("error", "stage178_real_arm_token_issue_canary_only_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE177_TO_STAGE185")
                .put("system_package_name", "ob177_to_ob185_real_activation_completion_sys.zip")
                .put("app_package_name", "ob177_to_ob185_real_activation_completion_app.zip")
                .put("sql_cumulative_name", "ob177_to_ob185_cumulative.sql")
                .put("app_version_code", 505)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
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
                .toString()
        }
    }

    @JavascriptInterface
    fun runStage179ControlledCanaryExecution01PercentLockedOff(optionsJson: String?): String {
        try {
            // The method name writes 0.1 percent as "01Percent", while stage_name and error spell
            // the same value "0_1_PERCENT".
            return OfflineBridgeStage179ControlledCanaryExecution01PercentProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // The fallback gives no cohort percentage; canary_execution_allowed stays false.
            return JSONObject()
                .put("ok", false)
                .put("stage", 179)
                .put("stage_name", "OFFLINE_STAGE179_CONTROLLED_CANARY_EXECUTION_0_1_PERCENT_LOCKED_OFF")
                .put("error", "stage179_controlled_canary_execution_0_1_percent_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE177_TO_STAGE185")
                .put("system_package_name", "ob177_to_ob185_real_activation_completion_sys.zip")
                .put("app_package_name", "ob177_to_ob185_real_activation_completion_app.zip")
                .put("sql_cumulative_name", "ob177_to_ob185_cumulative.sql")
                .put("app_version_code", 505)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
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
                .toString()
        }
    }

    /**
     * Stage 180 wrapper. It shares the stage 177 bundle fields and version code 505.
     */
    @JavascriptInterface
    fun runStage180RealCanaryEvidenceCollectAndVerifyLockedOff(optionsJson: String?): String {
        try {
            return OfflineBridgeStage180RealCanaryEvidenceCollectAndVerifyProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // The collect-and-verify failure carries no evidence flags; only the common locked-off
            // flags are reported.
            return JSONObject()
                .put("ok", false)
                .put("stage", 180)
                .put("stage_name", "OFFLINE_STAGE180_REAL_CANARY_EVIDENCE_COLLECT_AND_VERIFY_LOCKED_OFF")
                .put("error", "stage180_real_canary_evidence_collect_and_verify_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE177_TO_STAGE185")
                .put("system_package_name", "ob177_to_ob185_real_activation_completion_sys.zip")
                .put("app_package_name", "ob177_to_ob185_real_activation_completion_app.zip")
                .put("sql_cumulative_name", "ob177_to_ob185_cumulative.sql")
                .put("app_version_code", 505)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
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
                .toString()
        }
    }

    /**
     * Stage 181 wrapper. It shares the stage 177 bundle fields and version code 505.
     */
    @JavascriptInterface
    fun runStage181CanaryPassOrAbortRealDecisionLockedOff(optionsJson: String?): String {
        try {
            return OfflineBridgeStage181CanaryPassOrAbortRealDecisionProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Even on a failed real decision, the report claims neither a pass nor an abort. It
            // carries only the blocked release and no-go flags.
            return JSONObject()
                .put("ok", false)
                .put("stage", 181)
                .put("stage_name", "OFFLINE_STAGE181_CANARY_PASS_OR_ABORT_REAL_DECISION_LOCKED_OFF")
                .put("error", "stage181_canary_pass_or_abort_real_decision_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE177_TO_STAGE185")
                .put("system_package_name", "ob177_to_ob185_real_activation_completion_sys.zip")
                .put("app_package_name", "ob177_to_ob185_real_activation_completion_app.zip")
                .put("sql_cumulative_name", "ob177_to_ob185_cumulative.sql")
                .put("app_version_code", 505)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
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
                .toString()
        }
    }

}
