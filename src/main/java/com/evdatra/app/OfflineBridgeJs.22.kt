package com.evdatra.app

import android.webkit.JavascriptInterface
import org.json.JSONObject

// JavaScript-callable entry points that run the offline stage probes and return a JSON
// report, or an error report if the probe fails.
class OfflineBridgeJs(private val activity: MainActivity) {

    /**
     * Only methods with this annotation can be called from page script. WebView invokes them on
     * its own bridge thread, not the main thread, so nothing here may touch views directly.
     */
    @JavascriptInterface
    fun runStage161ControlledCanaryTokenIssuanceLockLockedOff(optionsJson: String?): String {
        // try is used as an expression, so the probe's report and the fallback both come back as
        // the single String the bridge can pass to script.
        return try {
            // The probe gets the application context, not the activity, so whatever it keeps
            // cannot hold the activity alive. optionsJson is passed through unchanged, null
            // included. This class neither parses it nor supplies defaults.
            OfflineBridgeStage161ControlledCanaryTokenIssuanceLockProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // If the probe throws any Exception, this fallback still gives script a JSON string
            // with ok=false, so no exception crosses the bridge. Errors such as OutOfMemoryError
            // are not caught. Every *_allowed, *_issued, *_verified and actual_delete flag is
            // fixed to false, and release_blocked and final_no_go are fixed to true. A failed
            // probe therefore never reads as permission to proceed. message falls back to
            // "unknown" when the exception has none.
            JSONObject()
                .put("ok", false)
                .put("stage", 161)
                .put("stage_name", "OFFLINE_STAGE161_CONTROLLED_CANARY_TOKEN_ISSUANCE_LOCK_LOCKED_OFF")
                .put("error", "stage161_controlled_canary_token_issuance_lock_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE137_TO_STAGE161")
                .put("system_package_name", "ob161_sys.zip")
                .put("app_package_name", "ob161_app.zip")
                .put("sql_cumulative_name", "ob161_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 481)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("controlled_canary_token_issuance_lock_active", true)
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
    fun runStage162CanaryTokenEscrowAndAuditProofLockedOff(optionsJson: String?): String {
        return try {
            // Same shape as stage 161. Only the probe object, the stage constants and the
            // stage-specific flags change.
            OfflineBridgeStage162CanaryTokenEscrowAndAuditProofProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // The fallback constants move in step with the stage number. stage_range always starts
            // at 137 and ends at this stage. app_version_code is the stage plus 320, so 162 gives
            // 482. Package and SQL names use the ob<stage> prefix. sql_file_count stays 1, and
            // app_db_version stays 65 for every stage from 161 to 171. A new stage must change all
            // of these together with the method name and the probe object it calls.
            JSONObject()
                .put("ok", false)
                .put("stage", 162)
                .put("stage_name", "OFFLINE_STAGE162_CANARY_TOKEN_ESCROW_AND_AUDIT_PROOF_LOCKED_OFF")
                .put("error", "stage162_canary_token_escrow_audit_proof_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE137_TO_STAGE162")
                .put("system_package_name", "ob162_sys.zip")
                .put("app_package_name", "ob162_app.zip")
                .put("sql_cumulative_name", "ob162_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 482)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("canary_token_escrow_and_audit_proof_active", true)
                .put("token_plaintext_persisted", false)
                .put("escrow_release_allowed", false)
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
    fun runStage163CanaryTokenReleaseDryRunReconciliationLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage163CanaryTokenReleaseDryRunReconciliationProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 163)
                .put("stage_name", "OFFLINE_STAGE163_CANARY_TOKEN_RELEASE_DRY_RUN_RECONCILIATION_LOCKED_OFF")
                .put("error", "stage163_canary_token_release_dry_run_reconciliation_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE137_TO_STAGE163")
                .put("system_package_name", "ob163_sys.zip")
                .put("app_package_name", "ob163_app.zip")
                .put("sql_cumulative_name", "ob163_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 483)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("canary_token_release_dry_run_reconciliation_active", true)
                .put("escrow_release_allowed", false)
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
    fun runStage164CanaryReleaseWindowAndAbortLockLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage164CanaryReleaseWindowAndAbortLockProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // stage_name is written by hand, not derived from the method name. Here it lacks the
            // "LOCK" word the method name carries, so copy each string exactly rather than
            // building it from the function name.
            JSONObject()
                .put("ok", false)
                .put("stage", 164)
                .put("stage_name", "OFFLINE_STAGE164_CANARY_RELEASE_WINDOW_AND_ABORT_LOCKED_OFF")
                .put("error", "stage164_canary_release_window_abort_lock_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE137_TO_STAGE164")
                .put("system_package_name", "ob164_sys.zip")
                .put("app_package_name", "ob164_app.zip")
                .put("sql_cumulative_name", "ob164_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 484)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("canary_release_window_and_abort_lock_active", true)
                .put("canary_window_open_allowed", false)
                .put("canary_execution_allowed", false)
                .put("auto_abort_execution_allowed", false)
                .put("real_arm_token_issued", false)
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
    fun runStage165CanaryEvidenceReplayAndExitCriteriaLockLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage165CanaryEvidenceReplayAndExitCriteriaLockProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // canary_pass_verified first appears at this stage and stays false in every later
            // fallback.
            JSONObject()
                .put("ok", false)
                .put("stage", 165)
                .put("stage_name", "OFFLINE_STAGE165_CANARY_EVIDENCE_REPLAY_AND_EXIT_CRITERIA_LOCKED_OFF")
                .put("error", "stage165_canary_evidence_replay_exit_criteria_lock_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE137_TO_STAGE165")
                .put("system_package_name", "ob165_sys.zip")
                .put("app_package_name", "ob165_app.zip")
                .put("sql_cumulative_name", "ob165_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 485)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("canary_evidence_replay_and_exit_criteria_lock_active", true)
                .put("canary_pass_verified", false)
                .put("canary_exit_allowed", false)
                .put("rollback_execution_allowed", false)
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
    fun runStage166CanaryExitDecisionDossierLockLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage166CanaryExitDecisionDossierLockProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // The key set changes here: abort_execution_allowed and promote_to_production_allowed
            // appear, while real_arm_token_issued and canary_execution_allowed are left out.
            JSONObject()
                .put("ok", false)
                .put("stage", 166)
                .put("stage_name", "OFFLINE_STAGE166_CANARY_EXIT_DECISION_DOSSIER_LOCKED_OFF")
                .put("error", "stage166_canary_exit_decision_dossier_lock_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE137_TO_STAGE166")
                .put("system_package_name", "ob166_sys.zip")
                .put("app_package_name", "ob166_app.zip")
                .put("sql_cumulative_name", "ob166_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 486)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("canary_exit_decision_dossier_lock_active", true)
                .put("canary_exit_decision_allowed", false)
                .put("canary_pass_verified", false)
                .put("promote_to_production_allowed", false)
                .put("rollback_execution_allowed", false)
                .put("abort_execution_allowed", false)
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
    fun runStage167PostCanaryPromotionPrecheckLockLockedOff(optionsJson: String?): String {
        return try {
            // This fallback adds promotion_precheck_allowed but, unlike stages 161 to 165, drops
            // real_arm_token_issued and canary_execution_allowed.
            OfflineBridgeStage167PostCanaryPromotionPrecheckLockProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 167)
                .put("stage_name", "OFFLINE_STAGE167_POST_CANARY_PROMOTION_PRECHECK_LOCKED_OFF")
                .put("error", "stage167_post_canary_promotion_precheck_lock_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE137_TO_STAGE167")
                .put("system_package_name", "ob167_sys.zip")
                .put("app_package_name", "ob167_app.zip")
                .put("sql_cumulative_name", "ob167_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 487)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("post_canary_promotion_precheck_lock_active", true)
                .put("promotion_precheck_allowed", false)
                .put("promote_to_production_allowed", false)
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

    @JavascriptInterface
    fun runStage168ProductionPromotionOwnerFinalLockLockedOff(optionsJson: String?): String {
        return try {
            // owner_final_approval_allowed and production_promotion_allowed are specific to this
            // stage and are always false in this report.
            OfflineBridgeStage168ProductionPromotionOwnerFinalLockProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 168)
                .put("stage_name", "OFFLINE_STAGE168_PRODUCTION_PROMOTION_OWNER_FINAL_LOCKED_OFF")
                .put("error", "stage168_production_promotion_owner_final_lock_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE137_TO_STAGE168")
                .put("system_package_name", "ob168_sys.zip")
                .put("app_package_name", "ob168_app.zip")
                .put("sql_cumulative_name", "ob168_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 488)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("production_promotion_owner_final_lock_active", true)
                .put("owner_final_approval_allowed", false)
                .put("production_promotion_allowed", false)
                .put("promote_to_production_allowed", false)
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

    @JavascriptInterface
    fun runStage169ProductionReleaseFinalNoGoSealLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage169ProductionReleaseFinalNoGoSealProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // This fallback leaves out real_arm_token_issued and canary_execution_allowed, which
            // several earlier stages include. The key set differs from stage to stage, so script
            // that reads a failure report must handle missing keys.
            JSONObject()
                .put("ok", false)
                .put("stage", 169)
                .put("stage_name", "OFFLINE_STAGE169_PRODUCTION_RELEASE_FINAL_NO_GO_SEAL_LOCKED_OFF")
                .put("error", "stage169_production_release_final_no_go_seal_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE137_TO_STAGE169")
                .put("system_package_name", "ob169_sys.zip")
                .put("app_package_name", "ob169_app.zip")
                .put("sql_cumulative_name", "ob169_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 489)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("production_release_final_no_go_seal_active", true)
                .put("production_release_allowed", false)
                .put("production_runtime_enabled", false)
                .put("canary_pass_verified", false)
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
    fun runStage170FinalActivationBoundaryHandoffLockLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage170FinalActivationBoundaryHandoffLockProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Unlike the earlier fallbacks, this one reports technical_readiness_handoff_ready,
            // activation_boundary_closed and owner_activation_required as true even though the
            // probe failed. Only the allow, issued and verified flags stay false.
            JSONObject()
                .put("ok", false)
                .put("stage", 170)
                .put("stage_name", "OFFLINE_STAGE170_FINAL_ACTIVATION_BOUNDARY_AND_HANDOFF_LOCKED_OFF")
                .put("error", "stage170_final_activation_boundary_handoff_lock_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE137_TO_STAGE170")
                .put("system_package_name", "ob170_sys.zip")
                .put("app_package_name", "ob170_app.zip")
                .put("sql_cumulative_name", "ob170_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 490)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("final_activation_boundary_and_handoff_lock_active", true)
                .put("technical_readiness_handoff_ready", true)
                .put("activation_boundary_closed", true)
                .put("owner_activation_required", true)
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

    @JavascriptInterface
    fun runStage171OwnerRealActivationRequestIntakeLockedOff(optionsJson: String?): String {
        return try {
            // This is the last stage in the class. Adding stage 172 means a new annotated method
            // with its own probe, and a fallback whose stage_range ends at 172 and whose
            // app_version_code is 492.
            OfflineBridgeStage171OwnerRealActivationRequestIntakeProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // The owner requirements (phrase, signature, nonce) are reported as true, while
            // owner_real_activation_request_received and owner_go stay false. This fallback
            // therefore never reports a request as received or approved.
            JSONObject()
                .put("ok", false)
                .put("stage", 171)
                .put("stage_name", "OFFLINE_STAGE171_OWNER_REAL_ACTIVATION_REQUEST_INTAKE_LOCKED_OFF")
                .put("error", "stage171_owner_real_activation_request_intake_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE137_TO_STAGE171")
                .put("system_package_name", "ob171_sys.zip")
                .put("app_package_name", "ob171_app.zip")
                .put("sql_cumulative_name", "ob171_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 491)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("owner_real_activation_request_intake_active", true)
                .put("request_intake_ledger_ready", true)
                .put("explicit_owner_phrase_required", true)
                .put("owner_signature_required", true)
                .put("owner_nonce_required", true)
                .put("owner_real_activation_request_received", false)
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

}
