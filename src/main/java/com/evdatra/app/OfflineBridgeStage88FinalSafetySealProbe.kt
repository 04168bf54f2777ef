/*
 * Builds a fixed stage 88 final safety seal payload and passes it, with the context and a report
 * key, to OfflineBridgeLockedOffStageProbe.record, returning whatever that call yields. Every flag
 * and count is a literal, so the content does not vary between calls or devices.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

/**
 * Records a locked-off stage 88 report locally. Every flag and row count is a constant; the
 * options are not read.
 */
object OfflineBridgeStage88FinalSafetySealProbe {
    /**
     * One JSONObject filled by chained puts. The report key, stage and stage_name all carry 88 and
     * must stay in step. The final_safety_seal keys follow the same ready, plan, allowed, executed
     * and two row count pattern as the stage 86 and 87 reports.
     */
    fun run(context: Context, optionsJson: String?): JSONObject = OfflineBridgeLockedOffStageProbe.record(
        context,
        "stage88_final_safety_seal_locked_off",
        JSONObject()
            .put("stage", 88)
            .put("stage_name", "OFFLINE_STAGE88_FINAL_SAFETY_SEAL_LOCKED_OFF")
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("final_safety_seal_ready", false)
            .put("final_safety_seal_plan_ready", false)
            .put("final_safety_seal_execution_allowed", false)
            .put("final_safety_seal_executed", false)
            .put("final_safety_seal_rows", 0)
            .put("final_safety_seal_target_rows", 0)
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
