package com.evdatra.app

import android.content.Context
import android.webkit.JavascriptInterface
import org.json.JSONObject

// JavaScript-callable bridge methods that run the offline stage probes and return their JSON
// reports. When a probe throws, a locked-off fallback report is returned instead.
class OfflineBridgeJs(private val activity: MainActivity) {

    @JavascriptInterface
    fun runStage149DeviceStorageHealthAndExportImportProofLockedOff(optionsJson: String?): String {
        // On success the probe's own report is returned through its toString. The fields listed in
        // the catch appear only on failure, so success reports are shaped by the probe alone.
        return try {
            // The application context is passed, not the activity, so a probe that keeps it cannot
            // hold this MainActivity alive. optionsJson is handed over unchanged, including null.
            OfflineBridgeStage149DeviceStorageHealthAndExportImportProofProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for a probe that threw. ok is false, runtime_state is LOCKED/OFF, and every
            // allow flag is false, so a failure never reads as permissive. The message falls back
            // to "unknown" because JSONObject.put with a null value removes the key instead of
            // storing it. Only Exception is caught, so an Error such as OutOfMemoryError still
            // leaves the bridge.
            JSONObject().put("ok", false).put("stage", 149).put("stage_name", "OFFLINE_STAGE149_DEVICE_STORAGE_HEALTH_AND_EXPORT_IMPORT_PROOF_LOCKED_OFF").put("error", "stage149_device_storage_health_export_import_proof_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE137_TO_STAGE149").put("system_package_name", "ob149_sys.zip").put("app_package_name", "ob149_app.zip").put("sql_cumulative_name", "ob149_cumulative.sql").put("sql_file_count", 1).put("app_version_code", 469).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("device_storage_health_active", true).put("export_import_proof_active", true).put("server_writeback_allowed", false).put("admin_registration_writeback_only", true).put("production_release_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString()
        }
    }

    @JavascriptInterface
    fun runStage150MultiDeviceConflictResolutionLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage150MultiDeviceConflictResolutionProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Fallback numbers track the stage. app_version_code is 320 plus the stage (150 gives
            // 470), stage_range runs from STAGE137 up to this stage, and the package and SQL names
            // use the ob150 prefix. app_db_version stays 65 in every fallback here, and
            // sql_file_count stays 1. Keep these in step when a stage is added.
            JSONObject().put("ok", false).put("stage", 150).put("stage_name", "OFFLINE_STAGE150_MULTI_DEVICE_CONFLICT_RESOLUTION_LOCKED_OFF").put("error", "stage150_multi_device_conflict_resolution_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE137_TO_STAGE150").put("system_package_name", "ob150_sys.zip").put("app_package_name", "ob150_app.zip").put("sql_cumulative_name", "ob150_cumulative.sql").put("sql_file_count", 1).put("app_version_code", 470).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("multi_device_conflict_resolution_active", true).put("deterministic_conflict_hold_active", true).put("server_overwrite_allowed", false).put("production_release_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString()
        }
    }

        @JavascriptInterface
    fun runStage151DataLfrPurgeEvidenceReconciliationLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage151DataLfrPurgeEvidenceReconciliationProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // sql_cumulative_name and stage_range both span stages 137 to 151, yet sql_file_count
            // is 1: the cumulative SQL is one file.
            JSONObject().put("ok", false).put("stage", 151).put("stage_name", "OFFLINE_STAGE151_DATA_LFR_PURGE_EVIDENCE_RECONCILIATION_LOCKED_OFF").put("error", "stage151_data_lfr_purge_evidence_reconciliation_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE137_TO_STAGE151").put("system_package_name", "ob151_sys.zip").put("app_package_name", "ob151_app.zip").put("sql_cumulative_name", "ob151_cumulative.sql").put("sql_file_count", 1).put("app_version_code", 471).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("purge_evidence_reconciliation_active", true).put("purge_execution_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("production_release_allowed", false).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString()
        }
    }

    @JavascriptInterface
    fun runStage152LongTermAuditArchiveChainLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage152LongTermAuditArchiveChainProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Archive delivery and archive purge are reported as not allowed. The hash-chain and
            // tamper-evidence flags are still reported true when the probe itself failed.
            JSONObject().put("ok", false).put("stage", 152).put("stage_name", "OFFLINE_STAGE152_LONG_TERM_AUDIT_ARCHIVE_CHAIN_LOCKED_OFF").put("error", "stage152_long_term_audit_archive_chain_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE137_TO_STAGE152").put("system_package_name", "ob152_sys.zip").put("app_package_name", "ob152_app.zip").put("sql_cumulative_name", "ob152_cumulative.sql").put("sql_file_count", 1).put("app_version_code", 472).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("audit_archive_chain_active", true).put("hash_chain_active", true).put("tamper_evidence_active", true).put("archive_retention_policy_active", true).put("external_archive_delivery_allowed", false).put("archive_purge_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("production_release_allowed", false).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString()
        }
    }

    @JavascriptInterface
    fun runStage153Performance10MDailySimulationLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage153Performance10MDailySimulationProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Stage 153 gives app_version_code 473. simulation_only and synthetic_load_only are
            // true and ten_m_production_claim_allowed is false, so a failed simulation report
            // makes no claim of real load.
            JSONObject().put("ok", false).put("stage", 153).put("stage_name", "OFFLINE_STAGE153_PERFORMANCE_10M_DAILY_SIMULATION_LOCKED_OFF").put("error", "stage153_performance_10m_daily_simulation_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE137_TO_STAGE153").put("system_package_name", "ob153_sys.zip").put("app_package_name", "ob153_app.zip").put("sql_cumulative_name", "ob153_cumulative.sql").put("sql_file_count", 1).put("app_version_code", 473).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("performance_10m_simulation_active", true).put("simulation_only", true).put("synthetic_load_only", true).put("ten_m_production_claim_allowed", false).put("production_traffic_injection_allowed", false).put("server_mutation_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("production_release_allowed", false).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString()
        }
    }

    @JavascriptInterface
    fun runStage154AdminZeroDailyWorkVerificationLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage154AdminZeroDailyWorkVerificationProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("stage", 154).put("stage_name", "OFFLINE_STAGE154_ADMIN_ZERO_DAILY_WORK_VERIFICATION_LOCKED_OFF").put("error", "stage154_admin_zero_daily_work_verification_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE137_TO_STAGE154").put("system_package_name", "ob154_sys.zip").put("app_package_name", "ob154_app.zip").put("sql_cumulative_name", "ob154_cumulative.sql").put("sql_file_count", 1).put("app_version_code", 474).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("admin_zero_daily_work_verification_active", true).put("admin_daily_manual_work", false).put("manual_daily_watch_required", false).put("production_release_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString()
        }
    }

    @JavascriptInterface
    fun runStage155FinalPostProductionStabilitySealLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage155FinalPostProductionStabilitySealProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // owner_go and real_arm_token_issued first appear in this fallback. They stay false in
            // the fallback of every later stage.
            JSONObject().put("ok", false).put("stage", 155).put("stage_name", "OFFLINE_STAGE155_FINAL_POST_PRODUCTION_STABILITY_SEAL_LOCKED_OFF").put("error", "stage155_final_post_production_stability_seal_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE137_TO_STAGE155").put("system_package_name", "ob155_sys.zip").put("app_package_name", "ob155_app.zip").put("sql_cumulative_name", "ob155_cumulative.sql").put("sql_file_count", 1).put("app_version_code", 475).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("final_post_production_stability_seal_active", true).put("full_production_automation_ready", false).put("production_release_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("owner_go", false).put("real_arm_token_issued", false).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString()
        }
    }

    @JavascriptInterface
    fun runStage156RealReleaseGovernanceReconciliationLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage156RealReleaseGovernanceReconciliationProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // canary_pass_verified first appears in this fallback and stays false in every later
            // stage here.
            JSONObject().put("ok", false).put("stage", 156).put("stage_name", "OFFLINE_STAGE156_REAL_RELEASE_GOVERNANCE_RECONCILIATION_LOCKED_OFF").put("error", "stage156_real_release_governance_reconciliation_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE137_TO_STAGE156").put("system_package_name", "ob156_sys.zip").put("app_package_name", "ob156_app.zip").put("sql_cumulative_name", "ob156_cumulative.sql").put("sql_file_count", 1).put("app_version_code", 476).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("release_governance_reconciliation_active", true).put("full_production_automation_ready", false).put("production_release_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("owner_go", false).put("real_arm_token_issued", false).put("canary_pass_verified", false).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString()
        }
    }

    @JavascriptInterface
    fun runStage157ActivationPreflightFreezeEvidencePackLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage157ActivationPreflightFreezeEvidencePackProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("stage", 157).put("stage_name", "OFFLINE_STAGE157_ACTIVATION_PREFLIGHT_FREEZE_AND_EVIDENCE_PACK_LOCKED_OFF").put("error", "stage157_activation_preflight_freeze_evidence_pack_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE137_TO_STAGE157").put("system_package_name", "ob157_sys.zip").put("app_package_name", "ob157_app.zip").put("sql_cumulative_name", "ob157_cumulative.sql").put("sql_file_count", 1).put("app_version_code", 477).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("activation_preflight_freeze_active", true).put("full_production_automation_ready", false).put("production_release_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("owner_go", false).put("real_arm_token_issued", false).put("canary_pass_verified", false).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString()
        }
    }

    @JavascriptInterface
    fun runStage158RealActivationDryRunRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage158RealActivationDryRunRehearsalProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("stage", 158).put("stage_name", "OFFLINE_STAGE158_REAL_ACTIVATION_DRY_RUN_REHEARSAL_LOCKED_OFF").put("error", "stage158_real_activation_dry_run_rehearsal_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE137_TO_STAGE158").put("system_package_name", "ob158_sys.zip").put("app_package_name", "ob158_app.zip").put("sql_cumulative_name", "ob158_cumulative.sql").put("sql_file_count", 1).put("app_version_code", 478).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("real_activation_dry_run_rehearsal_active", true).put("full_production_automation_ready", false).put("production_release_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("owner_go", false).put("real_arm_token_issued", false).put("canary_pass_verified", false).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString()
        }
    }

    @JavascriptInterface
    fun runStage159OwnerActivationPacketFinalReviewLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage159OwnerActivationPacketFinalReviewProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("stage", 159).put("stage_name", "OFFLINE_STAGE159_OWNER_ACTIVATION_PACKET_FINAL_REVIEW_LOCKED_OFF").put("error", "stage159_owner_activation_packet_final_review_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE137_TO_STAGE159").put("system_package_name", "ob159_sys.zip").put("app_package_name", "ob159_app.zip").put("sql_cumulative_name", "ob159_cumulative.sql").put("sql_file_count", 1).put("app_version_code", 479).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("owner_activation_packet_final_review_active", true).put("full_production_automation_ready", false).put("production_release_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("owner_go", false).put("real_arm_token_issued", false).put("canary_pass_verified", false).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString()
        }
    }

    @JavascriptInterface
    fun runStage160CanaryStartReadinessFinalGateLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage160CanaryStartReadinessFinalGateProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Last stage in this class: range STAGE137_TO_STAGE160, version 480.
            // canary_start_allowed and canary_execution_allowed are false here even though the
            // stage name is a start gate.
            JSONObject().put("ok", false).put("stage", 160).put("stage_name", "OFFLINE_STAGE160_CANARY_START_READINESS_FINAL_GATE_LOCKED_OFF").put("error", "stage160_canary_start_readiness_final_gate_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE137_TO_STAGE160").put("system_package_name", "ob160_sys.zip").put("app_package_name", "ob160_app.zip").put("sql_cumulative_name", "ob160_cumulative.sql").put("sql_file_count", 1).put("app_version_code", 480).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("canary_start_readiness_final_gate_active", true).put("canary_start_allowed", false).put("canary_execution_allowed", false).put("full_production_automation_ready", false).put("production_release_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("owner_go", false).put("real_arm_token_issued", false).put("canary_pass_verified", false).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString()
        }
    }


}
