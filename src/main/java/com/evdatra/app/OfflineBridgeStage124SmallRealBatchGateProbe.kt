/*
 * Builds a fixed stage 124 payload and hands it, under a single event key, to the shared
 * locked-off recorder, so the stage 124 result is whatever that recorder returns for this payload.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

/**
 * Records a locked-off stage 124 report locally. Every flag and row count is a constant; the
 * options are not read.
 */
object OfflineBridgeStage124SmallRealBatchGateProbe {
    /**
     * The payload is assembled fresh on each call from literals only, so every call passes an
     * identical object and a field can only change by editing it here. Every permission, start,
     * execution and readiness flag is false, and the four row counts are zero. Only
     * release_blocked, final_no_go, dry_run_only and report_only are true. The event key and
     * stage_name must be kept in step by hand.
     */
    fun run(context: Context, optionsJson: String?): JSONObject = OfflineBridgeLockedOffStageProbe.record(
        context,
        "stage124_small_real_batch_gate_blocked_locked_off",
        JSONObject()
            .put("stage", 124)
            .put("stage_name", "OFFLINE_STAGE124_SMALL_REAL_BATCH_GATE_BLOCKED_LOCKED_OFF")
            .put("stage_range", "STAGE23_TO_STAGE124")
            .put("system_package_name", "ob124_sys.zip")
            .put("app_package_name", "ob124_app.zip")
            .put("sql_cumulative_name", "ob124_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 444)
            .put("app_db_version", 65)
            .put("runtime_state", "LOCKED/OFF")
            .put("owner_go", false)
            .put("real_arm_token_issued", false)
            .put("stage123_controlled_canary_started", false)
            .put("small_real_batch_allowed", false)
            .put("small_real_batch_started", false)
            .put("small_real_batch_executed", false)
            .put("batch_mode", "GATE_BLOCKED_PRECHECK_ONLY")
            .put("candidate_rows", 0)
            .put("rows_selected", 0)
            .put("rows_mutated", 0)
            .put("rows_to_delete", 0)
            .put("ready_for_stage125_live_proof", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("worker_execution_allowed", false)
            .put("server_mutation_allowed", false)
            .put("rollback_execution_allowed", false)
            .put("rollback_executed", false)
            .put("kill_switch_execution_allowed", false)
            .put("kill_switch_executed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
    )
}
