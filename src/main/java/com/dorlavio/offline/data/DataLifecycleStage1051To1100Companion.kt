/*
 * Builds JSON status reports for the stage 1051–1100 data lifecycle step from the constants in
 * DataLifecycleStage1051To1100Config plus a fixed set of required-check flags. status() assembles
 * the base report, and companionProbe() starts from a fresh status() result and adds probe fields,
 * with allowed always false. Neither method reads or changes shared state, so they can be called
 * in any order.
 */
package com.dorlavio.offline.data

import org.json.JSONObject

object DataLifecycleStage1051To1100Companion {
    /**
     * Returns a new JSONObject on each call. The config values are copied in, while the *_required
     * flags and final_no_go are written here as literal true rather than read from config.
     */
    fun status(): JSONObject {
        return JSONObject()
            .put("ok", true)
            .put("stage_start", DataLifecycleStage1051To1100Config.STAGE_START)
            .put("stage_end", DataLifecycleStage1051To1100Config.STAGE_END)
            .put("version_code", DataLifecycleStage1051To1100Config.VERSION_CODE)
            .put("version_name", DataLifecycleStage1051To1100Config.VERSION_NAME)
            .put("db_version", DataLifecycleStage1051To1100Config.DB_VERSION)
            .put("runtime_state", DataLifecycleStage1051To1100Config.RUNTIME_STATE)
            .put("report_only", DataLifecycleStage1051To1100Config.REPORT_ONLY)
            .put("dry_run_only", DataLifecycleStage1051To1100Config.DRY_RUN_ONLY)
            .put("canary_scope", DataLifecycleStage1051To1100Config.CANARY_SCOPE)
            .put("owner_gate_required", true)
            .put("one_time_arm_required", true)
            .put("rollback_required", true)
            .put("killswitch_required", true)
            .put("app_local_commit_required", true)
            .put("app_receipt_required", true)
            .put("app_readback_required", true)
            .put("app_checksum_required", true)
            .put("offline_queue_retry_required", true)
            .put("quarantine_on_mismatch_required", true)
            .put("actual_delete", DataLifecycleStage1051To1100Config.ACTUAL_DELETE)
            .put("actual_purge", DataLifecycleStage1051To1100Config.ACTUAL_PURGE)
            .put("production_release_allowed", DataLifecycleStage1051To1100Config.PRODUCTION_RELEASE_ALLOWED)
            .put("final_no_go", true)
    }

    fun companionProbe(optionsJson: String?): JSONObject {
        val options = try {
            // Null, blank or unparsable options all fall back to an empty object, because any
            // Throwable from the JSONObject constructor is caught. The probe therefore never fails
            // on bad input, and record_type defaults to user_related.
            if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        } catch (_: Throwable) {
            JSONObject()
        }
        // Extends a fresh status() object, so probe fields never reach other status() callers. For
        // example, options {"record_type":"trip"} gives record_type trip, with allowed still
        // false.
        return status()
            .put("probe", "real_canary_companion_sync_gated")
            .put("record_type", options.optString("record_type", "user_related"))
            .put("local_commit_status", "required_not_assumed")
            .put("receipt_status", "required_not_assumed")
            .put("readback_status", "required_not_assumed")
            .put("checksum_status", "required_not_assumed")
            .put("idempotency_status", "required_not_assumed")
            .put("allowed", false)
    }
}
