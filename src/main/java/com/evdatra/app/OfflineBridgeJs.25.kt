package com.evdatra.app

import android.webkit.JavascriptInterface
import org.json.JSONObject

// JavaScript-callable bridge methods for stages 194 to 205. Each one runs a probe
// against the application context and returns its JSON, or a fallback JSON
// report when the probe fails.
@Suppress("unused")
class OfflineBridgeJs internal constructor(private val activity: MainActivity) {

    /**
     * Page script can reach only methods that carry this annotation. WebView calls them on its own
     * bridge thread, not the main thread, so the probe must not touch views directly. The result
     * reaches JavaScript as a plain string, and the page has to parse it.
     */
    @JavascriptInterface
    fun runStage194TransitCleanupPlanOrphanReconDryrunLockedOff(optionsJson: String?): String {
        // Only Exception is caught, so an Error such as OutOfMemoryError still escapes to the
        // bridge. Any ordinary probe failure comes back as a parseable JSON string rather than a
        // thrown exception.
        return try {
            // The probe gets the application context, not the activity, so it holds nothing tied
            // to the activity's lifecycle. optionsJson is passed through as given, null included.
            // The probe alone decides what an absent or malformed value means.
            OfflineBridgeStage194TransitCleanupPlanOrphanReconDryrunProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            // This fallback repeats the success report's keys so the page reads one shape either
            // way, and "ok" false tells them apart. Every allow flag is fixed false and every
            // block, dry-run and report-only flag true, so a failed probe never reports cleanup,
            // delete or purge as permitted. A null exception message becomes "unknown" so the
            // field is always a string.
            JSONObject()
                .put("ok", false)
                .put("stage", 194)
                .put("stage_name", "OFFLINE_STAGE194_TRANSIT_CLEANUP_PLAN_ORPHAN_RECON_DRYRUN_LOCKED_OFF")
                .put("error", "stage194_data_lifecycle_probe_failed")
                .put("message", error.message ?: "unknown")
                .put("stage_range", "STAGE191_TO_STAGE195")
                .put("system_package_name", "data_lifecycle_stage191_to_stage195_sys.zip")
                .put("app_package_name", "data_lifecycle_stage191_to_stage195_app.zip")
                .put("sql_cumulative_name", "data_lifecycle_stage191_to_stage195_cumulative.sql")
                .put("app_version_code", 507)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("server_cleanup_allowed", false)
                .put("actual_delete", false)
                .put("data_lfr_purge_allowed", false)
                .put("actual_purge", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    @JavascriptInterface
    fun runStage195DataLfrRetentionReconciliationHandoffSealLockedOff(optionsJson: String?): String {
        return try {
            // Stage 195 follows the same pattern as stage 194. The probe's own report is returned
            // unchanged on success, and only a thrown exception leads to the fixed fallback.
            OfflineBridgeStage195DataLfrRetentionReconciliationHandoffSealProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            // Stage 195 shares its stage range, all three file names and version code 507 with
            // stage 194. A change to one fallback must be made to the other.
            JSONObject()
                .put("ok", false)
                .put("stage", 195)
                .put("stage_name", "OFFLINE_STAGE195_DATA_LFR_RETENTION_RECONCILIATION_HANDOFF_SEAL_LOCKED_OFF")
                .put("error", "stage195_data_lifecycle_probe_failed")
                .put("message", error.message ?: "unknown")
                .put("stage_range", "STAGE191_TO_STAGE195")
                .put("system_package_name", "data_lifecycle_stage191_to_stage195_sys.zip")
                .put("app_package_name", "data_lifecycle_stage191_to_stage195_app.zip")
                .put("sql_cumulative_name", "data_lifecycle_stage191_to_stage195_cumulative.sql")
                .put("app_version_code", 507)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("server_cleanup_allowed", false)
                .put("actual_delete", false)
                .put("data_lfr_purge_allowed", false)
                .put("actual_purge", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    @JavascriptInterface
    fun runStage196RealRecordEvidenceProbeMatrixLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage196RealRecordEvidenceProbeMatrixProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            // Stage 196 opens the STAGE196_TO_STAGE200 set at version code 508. The fallbacks for
            // stages 197 to 200 repeat the same range and file names, so edit all five together.
            JSONObject()
                .put("ok", false)
                .put("stage", 196)
                .put("stage_name", "OFFLINE_STAGE196_REAL_RECORD_EVIDENCE_PROBE_MATRIX_LOCKED_OFF")
                .put("error", "stage196_data_lifecycle_probe_failed")
                .put("message", error.message ?: "unknown")
                .put("stage_range", "STAGE196_TO_STAGE200")
                .put("system_package_name", "data_lifecycle_stage196_to_stage200_sys.zip")
                .put("app_package_name", "data_lifecycle_stage196_to_stage200_app.zip")
                .put("sql_cumulative_name", "data_lifecycle_stage196_to_stage200_cumulative.sql")
                .put("app_version_code", 508)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("server_cleanup_allowed", false)
                .put("actual_delete", false)
                .put("data_lfr_purge_allowed", false)
                .put("actual_purge", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    @JavascriptInterface
    fun runStage197DeviceLocalStoreReadbackCanaryQueueLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage197DeviceLocalStoreReadbackCanaryQueueProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            // The stage number appears three times: in "stage", in "stage_name" and in the "error"
            // code (stage197_data_lifecycle_probe_failed). When copying this block for a new
            // stage, change all three together.
            JSONObject()
                .put("ok", false)
                .put("stage", 197)
                .put("stage_name", "OFFLINE_STAGE197_DEVICE_LOCAL_STORE_READBACK_CANARY_QUEUE_LOCKED_OFF")
                .put("error", "stage197_data_lifecycle_probe_failed")
                .put("message", error.message ?: "unknown")
                .put("stage_range", "STAGE196_TO_STAGE200")
                .put("system_package_name", "data_lifecycle_stage196_to_stage200_sys.zip")
                .put("app_package_name", "data_lifecycle_stage196_to_stage200_app.zip")
                .put("sql_cumulative_name", "data_lifecycle_stage196_to_stage200_cumulative.sql")
                .put("app_version_code", 508)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("server_cleanup_allowed", false)
                .put("actual_delete", false)
                .put("data_lfr_purge_allowed", false)
                .put("actual_purge", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    @JavascriptInterface
    fun runStage198ServerEvidenceCohortAckRetryLedgerLockedOff(optionsJson: String?): String {
        return try {
            // A probe's success report is passed to the page untouched. The page should not assume
            // the fixed flags of the fallback also appear, with the same values, on success.
            OfflineBridgeStage198ServerEvidenceCohortAckRetryLedgerProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 198)
                .put("stage_name", "OFFLINE_STAGE198_SERVER_EVIDENCE_COHORT_ACK_RETRY_LEDGER_LOCKED_OFF")
                .put("error", "stage198_data_lifecycle_probe_failed")
                .put("message", error.message ?: "unknown")
                .put("stage_range", "STAGE196_TO_STAGE200")
                .put("system_package_name", "data_lifecycle_stage196_to_stage200_sys.zip")
                .put("app_package_name", "data_lifecycle_stage196_to_stage200_app.zip")
                .put("sql_cumulative_name", "data_lifecycle_stage196_to_stage200_cumulative.sql")
                .put("app_version_code", 508)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("server_cleanup_allowed", false)
                .put("actual_delete", false)
                .put("data_lfr_purge_allowed", false)
                .put("actual_purge", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    @JavascriptInterface
    fun runStage199CleanupPurgeShadowRollbackTombstonePlanLockedOff(optionsJson: String?): String {
        return try {
            // The file names in the fallback are fixed strings. They stay the same even if the
            // probe could not find or open those files.
            OfflineBridgeStage199CleanupPurgeShadowRollbackTombstonePlanProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 199)
                .put("stage_name", "OFFLINE_STAGE199_CLEANUP_PURGE_SHADOW_ROLLBACK_TOMBSTONE_PLAN_LOCKED_OFF")
                .put("error", "stage199_data_lifecycle_probe_failed")
                .put("message", error.message ?: "unknown")
                .put("stage_range", "STAGE196_TO_STAGE200")
                .put("system_package_name", "data_lifecycle_stage196_to_stage200_sys.zip")
                .put("app_package_name", "data_lifecycle_stage196_to_stage200_app.zip")
                .put("sql_cumulative_name", "data_lifecycle_stage196_to_stage200_cumulative.sql")
                .put("app_version_code", 508)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("server_cleanup_allowed", false)
                .put("actual_delete", false)
                .put("data_lfr_purge_allowed", false)
                .put("actual_purge", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    @JavascriptInterface
    fun runStage200DataLifecycleRuntimeReadinessSealLockedNoGo(optionsJson: String?): String {
        return try {
            OfflineBridgeStage200DataLifecycleRuntimeReadinessSealLockedNoGoProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            // The method and stage_name say NO_GO, yet runtime_state stays "LOCKED/OFF" as in
            // every other stage. Here the no-go is carried by final_no_go and release_blocked, not
            // by runtime_state.
            JSONObject()
                .put("ok", false)
                .put("stage", 200)
                .put("stage_name", "OFFLINE_STAGE200_DATA_LIFECYCLE_RUNTIME_READINESS_SEAL_LOCKED_NO_GO")
                .put("error", "stage200_data_lifecycle_probe_failed")
                .put("message", error.message ?: "unknown")
                .put("stage_range", "STAGE196_TO_STAGE200")
                .put("system_package_name", "data_lifecycle_stage196_to_stage200_sys.zip")
                .put("app_package_name", "data_lifecycle_stage196_to_stage200_app.zip")
                .put("sql_cumulative_name", "data_lifecycle_stage196_to_stage200_cumulative.sql")
                .put("app_version_code", 508)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("server_cleanup_allowed", false)
                .put("actual_delete", false)
                .put("data_lfr_purge_allowed", false)
                .put("actual_purge", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    @JavascriptInterface
    fun runStage201RealEvidenceCapturePipelinePrearmLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage201RealEvidenceCapturePipelinePrearmProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            // Stage 201 opens the STAGE201_TO_STAGE205 set, whose file names carry FIXED_R1, at
            // version code 509. app_db_version stays 65 in all three sets, so a database version
            // change touches every fallback in this class.
            JSONObject()
                .put("ok", false)
                .put("stage", 201)
                .put("stage_name", "OFFLINE_STAGE201_REAL_EVIDENCE_CAPTURE_PIPELINE_PREARM_LOCKED_OFF")
                .put("error", "stage201_data_lifecycle_probe_failed")
                .put("message", error.message ?: "unknown")
                .put("stage_range", "STAGE201_TO_STAGE205")
                .put("system_package_name", "data_lifecycle_stage201_to_stage205_FIXED_R1_sys.zip")
                .put("app_package_name", "data_lifecycle_stage201_to_stage205_FIXED_R1_app.zip")
                .put("sql_cumulative_name", "data_lifecycle_stage201_to_stage205_FIXED_R1_cumulative.sql")
                .put("app_version_code", 509)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("server_cleanup_allowed", false)
                .put("actual_delete", false)
                .put("data_lfr_purge_allowed", false)
                .put("actual_purge", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    @JavascriptInterface
    fun runStage202DeviceAckTokenServerReceiptPairingLockedOff(optionsJson: String?): String {
        return try {
            // The fallback puts can't throw. Every key is a non-null literal and every value is a
            // string, int or boolean. JSONObject.put rejects only null names and non-finite
            // doubles.
            OfflineBridgeStage202DeviceAckTokenServerReceiptPairingProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 202)
                .put("stage_name", "OFFLINE_STAGE202_DEVICE_ACK_TOKEN_SERVER_RECEIPT_PAIRING_LOCKED_OFF")
                .put("error", "stage202_data_lifecycle_probe_failed")
                .put("message", error.message ?: "unknown")
                .put("stage_range", "STAGE201_TO_STAGE205")
                .put("system_package_name", "data_lifecycle_stage201_to_stage205_FIXED_R1_sys.zip")
                .put("app_package_name", "data_lifecycle_stage201_to_stage205_FIXED_R1_app.zip")
                .put("sql_cumulative_name", "data_lifecycle_stage201_to_stage205_FIXED_R1_cumulative.sql")
                .put("app_version_code", 509)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("server_cleanup_allowed", false)
                .put("actual_delete", false)
                .put("data_lfr_purge_allowed", false)
                .put("actual_purge", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    @JavascriptInterface
    fun runStage203CleanupIntentQuarantineConflictReviewLockedOff(optionsJson: String?): String {
        return try {
            // The fallback carries no detail of which probe step failed beyond the exception
            // message. The "error" code names only the stage.
            OfflineBridgeStage203CleanupIntentQuarantineConflictReviewProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 203)
                .put("stage_name", "OFFLINE_STAGE203_CLEANUP_INTENT_QUARANTINE_CONFLICT_REVIEW_LOCKED_OFF")
                .put("error", "stage203_data_lifecycle_probe_failed")
                .put("message", error.message ?: "unknown")
                .put("stage_range", "STAGE201_TO_STAGE205")
                .put("system_package_name", "data_lifecycle_stage201_to_stage205_FIXED_R1_sys.zip")
                .put("app_package_name", "data_lifecycle_stage201_to_stage205_FIXED_R1_app.zip")
                .put("sql_cumulative_name", "data_lifecycle_stage201_to_stage205_FIXED_R1_cumulative.sql")
                .put("app_version_code", 509)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("server_cleanup_allowed", false)
                .put("actual_delete", false)
                .put("data_lfr_purge_allowed", false)
                .put("actual_purge", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    @JavascriptInterface
    fun runStage204DataLfrPurgeCandidateShadowBatchLockedOff(optionsJson: String?): String {
        return try {
            // Even for a stage named for purge candidates, the fallback keeps
            // data_lfr_purge_allowed and actual_purge false. A failed probe cannot be read as a
            // purge going ahead.
            OfflineBridgeStage204DataLfrPurgeCandidateShadowBatchProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 204)
                .put("stage_name", "OFFLINE_STAGE204_DATA_LFR_PURGE_CANDIDATE_SHADOW_BATCH_LOCKED_OFF")
                .put("error", "stage204_data_lifecycle_probe_failed")
                .put("message", error.message ?: "unknown")
                .put("stage_range", "STAGE201_TO_STAGE205")
                .put("system_package_name", "data_lifecycle_stage201_to_stage205_FIXED_R1_sys.zip")
                .put("app_package_name", "data_lifecycle_stage201_to_stage205_FIXED_R1_app.zip")
                .put("sql_cumulative_name", "data_lifecycle_stage201_to_stage205_FIXED_R1_cumulative.sql")
                .put("app_version_code", 509)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("server_cleanup_allowed", false)
                .put("actual_delete", false)
                .put("data_lfr_purge_allowed", false)
                .put("actual_purge", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    @JavascriptInterface
    fun runStage205OwnerDataGatePrearmKillSwitchDrillLockedNoGo(optionsJson: String?): String {
        return try {
            OfflineBridgeStage205OwnerDataGatePrearmKillSwitchDrillProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            // As with stage 200, the NO_GO in the name is not reflected in runtime_state, which
            // stays "LOCKED/OFF". final_no_go and release_blocked carry it.
            JSONObject()
                .put("ok", false)
                .put("stage", 205)
                .put("stage_name", "OFFLINE_STAGE205_OWNER_DATA_GATE_PREARM_KILL_SWITCH_DRILL_LOCKED_NO_GO")
                .put("error", "stage205_data_lifecycle_probe_failed")
                .put("message", error.message ?: "unknown")
                .put("stage_range", "STAGE201_TO_STAGE205")
                .put("system_package_name", "data_lifecycle_stage201_to_stage205_FIXED_R1_sys.zip")
                .put("app_package_name", "data_lifecycle_stage201_to_stage205_FIXED_R1_app.zip")
                .put("sql_cumulative_name", "data_lifecycle_stage201_to_stage205_FIXED_R1_cumulative.sql")
                .put("app_version_code", 509)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("server_cleanup_allowed", false)
                .put("actual_delete", false)
                .put("data_lfr_purge_allowed", false)
                .put("actual_purge", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

}
