package com.evdatra.app

import android.content.Context
import android.webkit.JavascriptInterface
import org.json.JSONException
import org.json.JSONObject

// JavaScript-callable entry points for the offline bridge stages. Each one runs its stage probe and
// returns the result as JSON, or a locked-off error report if the probe throws.
class OfflineBridgeJs(
    private val activity: MainActivity
) {
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage182LimitedProductionRampGatedLockedOff(optionsJson: String?): String = try {
        // The probe gets the application context rather than the activity, so a probe that keeps
        // the context does not keep the activity alive. optionsJson is passed on unchanged,
        // including null when the page sends null or nothing.
        OfflineBridgeStage182LimitedProductionRampGatedProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (error: Exception) {
        // Only Exception is caught, so an Error still goes back through the bridge. The fallback
        // is built from literals and never reads probe output. The page always gets ok false,
        // every permission flag false, and release_blocked and final_no_go true, so a failed run
        // reads as blocked. A null exception message is reported as "unknown".
        JSONObject()
            .put("ok", false)
            .put("stage", 182)
            .put("stage_name", "OFFLINE_STAGE182_LIMITED_PRODUCTION_RAMP_GATED_LOCKED_OFF")
            .put("error", "stage182_limited_production_ramp_gated_failed")
            .put("message", error.message ?: "unknown")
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


    /**
     * Same contract as stage 182; only the probe and the stage-specific fields differ.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage183DeleteAfterReceiptControlledEnableLockedOff(optionsJson: String?): String = try {
        OfflineBridgeStage183DeleteAfterReceiptControlledEnableProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (error: Exception) {
        // Apart from stage, stage_name and error, these fields repeat stage 182's: range
        // STAGE177_TO_STAGE185, app_version_code 505, app_db_version 65. A change to this group's
        // names or versions has to be made in all four of its methods.
        JSONObject()
            .put("ok", false)
            .put("stage", 183)
            .put("stage_name", "OFFLINE_STAGE183_DELETE_AFTER_RECEIPT_CONTROLLED_ENABLE_LOCKED_OFF")
            .put("error", "stage183_delete_after_receipt_controlled_enable_failed")
            .put("message", error.message ?: "unknown")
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


    /**
     * Same contract as stage 182.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage184DataLfrControlledPurgeEnableLockedOff(optionsJson: String?): String = try {
        OfflineBridgeStage184DataLfrControlledPurgeEnableProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (error: Exception) {
        // Group fields match stages 182, 183 and 185; keep the four copies in step.
        JSONObject()
            .put("ok", false)
            .put("stage", 184)
            .put("stage_name", "OFFLINE_STAGE184_DATA_LFR_CONTROLLED_PURGE_ENABLE_LOCKED_OFF")
            .put("error", "stage184_data_lfr_controlled_purge_enable_failed")
            .put("message", error.message ?: "unknown")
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


    /**
     * Same contract as stage 182.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage185FullRealProductionCompletionSealLockedOff(optionsJson: String?): String = try {
        OfflineBridgeStage185FullRealProductionCompletionSealProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (error: Exception) {
        // Last of the STAGE177_TO_STAGE185 group; its group fields match the other three.
        JSONObject()
            .put("ok", false)
            .put("stage", 185)
            .put("stage_name", "OFFLINE_STAGE185_FULL_REAL_PRODUCTION_COMPLETION_SEAL_LOCKED_OFF")
            .put("error", "stage185_full_real_production_completion_seal_failed")
            .put("message", error.message ?: "unknown")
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


    /**
     * First method of the STAGE186_TO_STAGE190 group, with the same try-or-fallback contract.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage186DataLifecycleOrchestratorPrecheckLockedOff(optionsJson: String?): String = try {
        OfflineBridgeStage186DataLifecycleOrchestratorPrecheckProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (error: Exception) {
        // This group's fallback has app_version_code 506 and a different flag set.
        // server_cleanup_allowed and actual_purge appear, while owner_go, real_arm_token_issued,
        // canary_execution_allowed, production_release_allowed, server_delete_allowed and the
        // version-505 names do not. A page that reads those keys must handle their absence from
        // stage 186 onward. From here the error code follows the form
        // stageNNN_data_lifecycle_probe_failed instead of a stage-specific phrase.
        JSONObject().put("ok", false).put("stage", 186).put("stage_name", "OFFLINE_STAGE186_DATA_LIFECYCLE_ORCHESTRATOR_PRECHECK_LOCKED_OFF")
            .put("error", "stage186_data_lifecycle_probe_failed").put("message", error.message ?: "unknown")
            .put("stage_range", "STAGE186_TO_STAGE190")
            .put("system_package_name", "data_lifecycle_stage186_to_stage190_sys.zip")
            .put("app_package_name", "data_lifecycle_stage186_to_stage190_app.zip")
            .put("sql_cumulative_name", "data_lifecycle_stage186_to_stage190_cumulative.sql")
            .put("app_version_code", 506)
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

    /**
     * Same contract as stage 186.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage187AppLocalCommitReceiptReadbackChecksumProofLockedOff(optionsJson: String?): String = try {
        OfflineBridgeStage187AppLocalCommitReceiptReadbackChecksumProofProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (error: Exception) {
        // Group fields match stage 186; only stage, stage_name and error differ.
        JSONObject().put("ok", false).put("stage", 187).put("stage_name", "OFFLINE_STAGE187_APP_LOCAL_COMMIT_RECEIPT_READBACK_CHECKSUM_PROOF_LOCKED_OFF")
            .put("error", "stage187_data_lifecycle_probe_failed").put("message", error.message ?: "unknown")
            .put("stage_range", "STAGE186_TO_STAGE190")
            .put("system_package_name", "data_lifecycle_stage186_to_stage190_sys.zip")
            .put("app_package_name", "data_lifecycle_stage186_to_stage190_app.zip")
            .put("sql_cumulative_name", "data_lifecycle_stage186_to_stage190_cumulative.sql")
            .put("app_version_code", 506)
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

    /**
     * Same contract as stage 186.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage188ServerTransitCleanupEligibilityLockedOff(optionsJson: String?): String = try {
        OfflineBridgeStage188ServerTransitCleanupEligibilityProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (error: Exception) {
        // Group fields match stage 186; keep the five copies of this group in step.
        JSONObject().put("ok", false).put("stage", 188).put("stage_name", "OFFLINE_STAGE188_SERVER_TRANSIT_CLEANUP_ELIGIBILITY_LOCKED_OFF")
            .put("error", "stage188_data_lifecycle_probe_failed").put("message", error.message ?: "unknown")
            .put("stage_range", "STAGE186_TO_STAGE190")
            .put("system_package_name", "data_lifecycle_stage186_to_stage190_sys.zip")
            .put("app_package_name", "data_lifecycle_stage186_to_stage190_app.zip")
            .put("sql_cumulative_name", "data_lifecycle_stage186_to_stage190_cumulative.sql")
            .put("app_version_code", 506)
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

    /**
     * Same contract as stage 186.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage189DataLfrPurgeEligibilityAndExecutionGateLockedOff(optionsJson: String?): String = try {
        OfflineBridgeStage189DataLfrPurgeEligibilityAndExecutionGateProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (error: Exception) {
        // Group fields match stage 186.
        JSONObject().put("ok", false).put("stage", 189).put("stage_name", "OFFLINE_STAGE189_DATA_LFR_PURGE_ELIGIBILITY_AND_EXECUTION_GATE_LOCKED_OFF")
            .put("error", "stage189_data_lifecycle_probe_failed").put("message", error.message ?: "unknown")
            .put("stage_range", "STAGE186_TO_STAGE190")
            .put("system_package_name", "data_lifecycle_stage186_to_stage190_sys.zip")
            .put("app_package_name", "data_lifecycle_stage186_to_stage190_app.zip")
            .put("sql_cumulative_name", "data_lifecycle_stage186_to_stage190_cumulative.sql")
            .put("app_version_code", 506)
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

    /**
     * Same contract as stage 186.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage190FinalRealDataLifecycleCompletionSealLockedOff(optionsJson: String?): String = try {
        OfflineBridgeStage190FinalRealDataLifecycleCompletionSealProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (error: Exception) {
        // Last of the STAGE186_TO_STAGE190 group; its group fields match stage 186.
        JSONObject().put("ok", false).put("stage", 190).put("stage_name", "OFFLINE_STAGE190_FINAL_REAL_DATA_LIFECYCLE_COMPLETION_SEAL_LOCKED_OFF")
            .put("error", "stage190_data_lifecycle_probe_failed").put("message", error.message ?: "unknown")
            .put("stage_range", "STAGE186_TO_STAGE190")
            .put("system_package_name", "data_lifecycle_stage186_to_stage190_sys.zip")
            .put("app_package_name", "data_lifecycle_stage186_to_stage190_app.zip")
            .put("sql_cumulative_name", "data_lifecycle_stage186_to_stage190_cumulative.sql")
            .put("app_version_code", 506)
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

    /**
     * First method of the STAGE191_TO_STAGE195 group, with the same try-or-fallback contract.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage191RecordTypeEvidenceContractRoutingIndexLockedOff(optionsJson: String?): String = try {
        OfflineBridgeStage191RecordTypeEvidenceContractRoutingIndexProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (error: Exception) {
        // Same flag set as stages 186 to 190, but with app_version_code 507 and this group's own
        // package and SQL names. app_db_version stays 65 in every group.
        JSONObject().put("ok", false).put("stage", 191).put("stage_name", "OFFLINE_STAGE191_RECORD_TYPE_EVIDENCE_CONTRACT_ROUTING_INDEX_LOCKED_OFF")
            .put("error", "stage191_data_lifecycle_probe_failed").put("message", error.message ?: "unknown")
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

    /**
     * Same contract as stage 191.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage192AppBatchEvidenceQueueRetryBackoffDryrunLockedOff(optionsJson: String?): String = try {
        OfflineBridgeStage192AppBatchEvidenceQueueRetryBackoffDryrunProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (error: Exception) {
        // Group fields match stage 191; only stage, stage_name and error differ.
        JSONObject().put("ok", false).put("stage", 192).put("stage_name", "OFFLINE_STAGE192_APP_BATCH_EVIDENCE_QUEUE_RETRY_BACKOFF_DRYRUN_LOCKED_OFF")
            .put("error", "stage192_data_lifecycle_probe_failed").put("message", error.message ?: "unknown")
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

    /**
     * Same contract as stage 191.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage193ServerEvidenceVerifyAckDryrunLedgerLockedOff(optionsJson: String?): String = try {
        OfflineBridgeStage193ServerEvidenceVerifyAckDryrunLedgerProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (error: Exception) {
        // Group fields match stage 191; a change to this group's names or versions must be made in
        // each of its methods.
        JSONObject().put("ok", false).put("stage", 193).put("stage_name", "OFFLINE_STAGE193_SERVER_EVIDENCE_VERIFY_ACK_DRYRUN_LEDGER_LOCKED_OFF")
            .put("error", "stage193_data_lifecycle_probe_failed").put("message", error.message ?: "unknown")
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
