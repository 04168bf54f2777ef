/*
 * Builds a fixed stage 87 kill switch preflight payload and hands it, with the context and a
 * report key, to OfflineBridgeLockedOffStageProbe.record, returning that call's result. Nothing is
 * read from the device or the context before the call, so the payload is identical on every run.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

/**
 * Records a locked-off stage 87 report locally. Every flag and row count is a constant; the
 * options are not read.
 */
object OfflineBridgeStage87KillSwitchPreflightProbe {
    /**
     * The payload is one object built by chained puts, with booleans as JSON true or false and row
     * counts as numbers. Keep 87 consistent across the report key, stage and stage_name. The four
     * kill_switch keys take the place of the rollback keys in stage 86; the shared tail of keys is
     * the same.
     */
    fun run(context: Context, optionsJson: String?): JSONObject = OfflineBridgeLockedOffStageProbe.record(
        context,
        "stage87_kill_switch_preflight_no_real_kill_switch_execution",
        JSONObject()
            .put("stage", 87)
            .put("stage_name", "OFFLINE_STAGE87_KILL_SWITCH_PREFLIGHT_NO_REAL_KILL_SWITCH_EXECUTION")
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("kill_switch_preflight_ready", false)
            .put("kill_switch_plan_ready", false)
            .put("kill_switch_execution_allowed", false)
            .put("kill_switch_executed", false)
            .put("kill_switch_rows", 0)
            .put("kill_switch_target_rows", 0)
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
