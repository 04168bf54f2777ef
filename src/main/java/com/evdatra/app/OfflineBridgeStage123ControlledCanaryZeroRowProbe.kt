/*
 * Builds a fixed stage 123 report and passes it, under a fixed key, to
 * OfflineBridgeLockedOffStageProbe.record, returning that call's result. canary_mode is
 * ZERO_ROW_PRECHECK_ONLY, and candidate_rows, rows_selected, rows_mutated and rows_to_delete are
 * each the literal 0, so no count comes from data. app_version_code is 443, one above stage 122's
 * 442, while app_db_version stays 65 and sql_file_count stays 1.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

/**
 * Records a locked-off stage 123 report locally. Every flag and row count is a constant; the
 * options are not read.
 */
object OfflineBridgeStage123ControlledCanaryZeroRowProbe {
    /**
     * optionsJson is never read, so any input, null included, yields the same report.
     * real_arm_token_issued, controlled_canary_allowed, controlled_canary_started and
     * ready_for_stage124_small_real_batch are always false here.
     */
    fun run(context: Context, optionsJson: String?): JSONObject = OfflineBridgeLockedOffStageProbe.record(
        context,
        "stage123_controlled_canary_zero_row_precheck_locked_off",
        JSONObject()
            .put("stage", 123)
            .put("stage_name", "OFFLINE_STAGE123_CONTROLLED_CANARY_ZERO_ROW_PRECHECK_LOCKED_OFF")
            .put("stage_range", "STAGE23_TO_STAGE123")
            .put("system_package_name", "ob123_sys.zip")
            .put("app_package_name", "ob123_app.zip")
            .put("sql_cumulative_name", "ob123_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 443)
            .put("app_db_version", 65)
            .put("runtime_state", "LOCKED/OFF")
            .put("real_arm_token_issued", false)
            .put("controlled_canary_allowed", false)
            .put("controlled_canary_started", false)
            .put("canary_mode", "ZERO_ROW_PRECHECK_ONLY")
            .put("candidate_rows", 0)
            .put("rows_selected", 0)
            .put("rows_mutated", 0)
            .put("rows_to_delete", 0)
            .put("ready_for_stage124_small_real_batch", false)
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
