/*
 * Builds a fixed stage 116 report and passes it, under a fixed key, to
 * OfflineBridgeLockedOffStageProbe.record, returning that call's result. No field depends on
 * input, so every call yields the same payload. Only dry_run_only, report_only,
 * duplicate_detected, release_blocked and final_no_go are true, and runtime_state is the literal
 * LOCKED/OFF.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

/**
 * Records a locked-off stage 116 report locally. Every flag and row count is a constant; the
 * options are not read.
 */
object OfflineBridgeStage116DuplicateRetryIdempotencyFinalHardeningProbe {
    /**
     * optionsJson is never read, so null, empty or malformed text gives the same result and cannot
     * fail parsing here. Each put returns the same JSONObject, so the chain builds one object, and
     * a repeated key would overwrite its earlier value.
     */
    fun run(context: Context, optionsJson: String?): JSONObject = OfflineBridgeLockedOffStageProbe.record(
        context,
        "stage116_duplicate_retry_idempotency_final_hardening_locked_off",
        JSONObject()
            .put("stage", 116)
            .put("stage_name", "OFFLINE_STAGE116_DUPLICATE_RETRY_IDEMPOTENCY_FINAL_HARDENING_LOCKED_OFF")
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("duplicate_detected", true)
            .put("retry_safe", false)
            .put("idempotency_pass", false)
            .put("queue_lock_acquired", false)
            .put("replay_blocked", false)
            .put("server_mutation_performed", false)
            .put("server_delete_real", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("rollback_execution_allowed", false)
            .put("rollback_executed", false)
            .put("kill_switch_execution_allowed", false)
            .put("kill_switch_executed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("runtime_state", "LOCKED/OFF")
    )
}
