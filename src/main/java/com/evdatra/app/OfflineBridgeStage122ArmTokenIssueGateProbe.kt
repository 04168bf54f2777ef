/*
 * Builds a fixed stage 122 report and passes it, under a fixed key, to
 * OfflineBridgeLockedOffStageProbe.record, returning that call's result. Besides the gate flags,
 * it carries package and SQL file names, sql_file_count 1, app_version_code 442 and app_db_version
 * 65, all literals. Every token flag is false and token_status is NOT_ISSUED_LOCKED_OFF. The only
 * true flags are token_value_never_generated, release_blocked, final_no_go, dry_run_only and
 * report_only.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

/**
 * Records a locked-off stage 122 report locally. Every flag and row count is a constant; the
 * options are not read.
 */
object OfflineBridgeStage122ArmTokenIssueGateProbe {
    /**
     * optionsJson is ignored, so null or malformed input can neither change nor break the payload,
     * and ready_for_stage123_controlled_canary stays false on every call. Each key is put once; a
     * repeated key would replace its earlier value.
     */
    fun run(context: Context, optionsJson: String?): JSONObject = OfflineBridgeLockedOffStageProbe.record(
        context,
        "stage122_arm_token_issue_gate_not_issued_locked_off",
        JSONObject()
            .put("stage", 122)
            .put("stage_name", "OFFLINE_STAGE122_ARM_TOKEN_ISSUE_GATE_NOT_ISSUED_LOCKED_OFF")
            .put("stage_range", "STAGE23_TO_STAGE122")
            .put("system_package_name", "ob122_sys.zip")
            .put("app_package_name", "ob122_app.zip")
            .put("sql_cumulative_name", "ob122_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 442)
            .put("app_db_version", 65)
            .put("runtime_state", "LOCKED/OFF")
            .put("owner_go", false)
            .put("dual_control_satisfied", false)
            .put("arm_token_issue_allowed", false)
            .put("arm_token_material_present", false)
            .put("arm_token_hash_present", false)
            .put("real_arm_token_issued", false)
            .put("token_value_never_generated", true)
            .put("token_status", "NOT_ISSUED_LOCKED_OFF")
            .put("ready_for_stage123_controlled_canary", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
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
