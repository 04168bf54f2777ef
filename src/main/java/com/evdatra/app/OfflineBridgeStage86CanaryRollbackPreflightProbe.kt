/*
 * Builds a fixed stage 86 canary rollback preflight payload and passes it, with the context and a
 * report key, to OfflineBridgeLockedOffStageProbe.record; run returns whatever record returns.
 * Every value comes from a literal, so each call hands record the same content whatever the device
 * state.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

/**
 * Records a locked-off stage 86 report locally. Every flag and row count is a constant; the
 * options are not read.
 */
object OfflineBridgeStage86CanaryRollbackPreflightProbe {
    /**
     * JSONObject.put returns the same object, so the chain fills one payload. The 86 in the report
     * key, in stage and in stage_name must change together if this is copied for another stage.
     * The keys from controlled_canary_zero_row_only to runtime_state match those of the stage 87
     * and 88 reports.
     */
    fun run(context: Context, optionsJson: String?): JSONObject = OfflineBridgeLockedOffStageProbe.record(
        context,
        "stage86_canary_rollback_preflight_no_real_rollback_execution",
        JSONObject()
            .put("stage", 86)
            .put("stage_name", "OFFLINE_STAGE86_CANARY_ROLLBACK_PREFLIGHT_NO_REAL_ROLLBACK_EXECUTION")
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("canary_rollback_preflight_ready", false)
            .put("canary_rollback_plan_ready", false)
            .put("rollback_execution_allowed", false)
            .put("rollback_executed", false)
            .put("rollback_rows", 0)
            .put("rollback_target_rows", 0)
            .put("controlled_canary_zero_row_only", true)
            .put("candidate_rows", 0)
            .put("canary_rows", 0)
            .put("affected_rows", 0)
            .put("real_canary_requested", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("production_release_allowed", false)
            .put("runtime_state", "LOCKED/OFF")
    )
}
