/*
 * Reports the final app/admin sync monitoring state as a new JSON object built from the public
 * constants below plus fixed flags.
 */
package com.evdatra.app

import org.json.JSONObject

/**
 * Final APP/ADMIN sync monitoring status for stages 1801 to 1820.
 *
 * This object contains no destructive APIs; it only reports the app-side
 * release state.
 */
object OfflineBridgeStage1801To1820FinalAppAdminSyncProbe {
    const val RELEASE = "DATA_LIFECYCLE_STAGE1801_TO_STAGE1820_FINAL_APP_ADMIN_SYNC_MONITORING"
    const val RUNTIME_STATE = "FINAL_APP_ADMIN_SYNC_MONITORING_ACTIVE"
    const val SYSTEM_VERSION = "564.0-offline-data-lifecycle-stage1801-to-stage1820-final-app-admin-sync-monitoring-r1"
    const val APP_VERSION_CODE = 528
    const val APP_VERSION_NAME = "528.0-offline-data-lifecycle-final-sync-r1"
    const val DB_VERSION = 65

    /**
     * A new JSONObject is built per call, so a caller that modifies it does not affect later
     * calls. The version appears under "db_version", not the "app_db_version" key used by the
     * stage 178 to 180 reports.
     */
    fun status(): JSONObject = JSONObject().apply {
        put("ok", true)
        put("release", RELEASE)
        put("system_version", SYSTEM_VERSION)
        put("runtime_state", RUNTIME_STATE)
        put("app_version_code", APP_VERSION_CODE)
        put("app_version_name", APP_VERSION_NAME)
        put("db_version", DB_VERSION)
        put("device_first_storage_enforced", true)
        put("delete_after_app_receipt_enforced", true)
        // Scheduler and worker execution and the purge guard are reported as active.
        put("scheduler_execution_allowed", true)
        put("worker_execution_allowed", true)
        put("controlled_lfr_purge_guard_active", true)
        put("final_completion_go", true)
        put("final_automation_seal", true)
        // Global delete, global purge, bulk purge and unsafe cleanup stay false regardless of the
        // true flags above.
        put("global_actual_delete", false)
        put("global_actual_purge", false)
        put("bulk_purge_allowed", false)
        put("unsafe_cleanup_allowed", false)
    }
}
