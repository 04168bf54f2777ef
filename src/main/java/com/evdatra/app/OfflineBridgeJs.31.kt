package com.evdatra.app

import android.webkit.JavascriptInterface
import com.dorlavio.offline.data.DataLifecycleStage1051To1100Companion
import org.json.JSONObject

// This file holds one part of the OfflineBridgeJs class: the JavaScript bridge
// entry points for data lifecycle probes, final admin sync, and native archive
// operations. Members used here but declared in other parts of the class:
//   private fun getStore(): OfflineBridgeStore
//   private fun getNativeArchiveBridgeCore(): NativeArchiveBridgeCore
//   private fun getLocalFirstSyncCoordinator(): LocalFirstSyncCoordinator
class OfflineBridgeJs(
    private val activity: MainActivity
) {

    /**
     * Called from page JavaScript on the WebView bridge thread, not the main thread. It returns a
     * JSON string because the bridge hands back only primitives and strings.
     */
    @JavascriptInterface
    fun runStage293DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            // The application context is passed, so the probe is given no reference to the
            // activity.
            OfflineBridgeStage293DataLifecycleProbe
                .run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // When the probe throws, the reply sets every lifecycle flag to its locked value: no
            // delete, no purge, release blocked, dry-run and report only. A failing probe
            // therefore can never be read by the page as permission to clean up. The exception
            // text is dropped and only the fixed error code is returned. The version fields are
            // literals, not read from the running build.
            JSONObject()
                .put("ok", false)
                .put("stage", 293)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage293_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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

    /**
     * Same contract as stage 293. Only the stage number and error code differ in the fallback.
     */
    @JavascriptInterface
    fun runStage294DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage294DataLifecycleProbe
                .run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 294)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage294_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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

    /**
     * Same contract as stage 293. Only the stage number and error code differ in the fallback.
     */
    @JavascriptInterface
    fun runStage295DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage295DataLifecycleProbe
                .run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 295)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage295_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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

    /**
     * Same contract as stage 293. Only the stage number and error code differ in the fallback.
     */
    @JavascriptInterface
    fun runStage296DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage296DataLifecycleProbe
                .run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 296)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage296_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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

    /**
     * Same contract as stage 293. Only the stage number and error code differ in the fallback.
     */
    @JavascriptInterface
    fun runStage297DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage297DataLifecycleProbe
                .run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 297)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage297_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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

    /**
     * Same contract as stage 293. Only the stage number and error code differ in the fallback.
     */
    @JavascriptInterface
    fun runStage298DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage298DataLifecycleProbe
                .run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 298)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage298_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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

    /**
     * Same contract as stage 293. Only the stage number and error code differ in the fallback.
     */
    @JavascriptInterface
    fun runStage299DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage299DataLifecycleProbe
                .run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 299)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage299_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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

    /**
     * Same contract as stage 293. Only the stage number and error code differ in the fallback.
     */
    @JavascriptInterface
    fun runStage300DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage300DataLifecycleProbe
                .run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 300)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage300_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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

    // Stages 1051-1100 JavaScript surface: status and companion probe.
    @JavascriptInterface
    fun dataLifecycleStage1051To1100Status(): String {
        // Takes no options, so the only failure path is the companion itself throwing. The
        // fallback keeps delete, purge and production release all false.
        return try {
            DataLifecycleStage1051To1100Companion.status().toString()
        } catch (e: Exception) {
            // Uses stage_start and stage_end instead of the stage_range string the stage 293-300
            // fallbacks use. A caller reading both families must handle both shapes.
            JSONObject()
                .put("ok", false)
                .put("stage_start", 1051)
                .put("stage_end", 1100)
                .put("error", "stage1051_to_1100_status_failed")
                .put("actual_delete", false)
                .put("actual_purge", false)
                .put("production_release_allowed", false)
                .toString()
        }
    }

    @JavascriptInterface
    fun dataLifecycleStage1051To1100CanaryCompanionProbe(optionsJson: String?): String {
        return try {
            // The options string is passed on unparsed, null included. Any Exception from the
            // companion yields the fixed failure reply below.
            DataLifecycleStage1051To1100Companion.companionProbe(optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage_start", 1051)
                .put("stage_end", 1100)
                .put("error", "stage1051_to_1100_companion_probe_failed")
                .put("actual_delete", false)
                .put("actual_purge", false)
                .put("production_release_allowed", false)
                .toString()
        }
    }

    @JavascriptInterface
    fun getFinalAppAdminSyncStatus(): String {
        // runCatching catches every Throwable, not only Exception as the stage probes do. The
        // reply carries the throwable's own message, and the fixed code is used only when that
        // message is null.
        return runCatching { getStore().getFinalAppAdminSyncMonitoringStatus().toString() }
            .getOrElse { error ->
                JSONObject()
                    .put("ok", false)
                    .put("error", error.message ?: "final_sync_status_error")
                    .toString()
            }
    }

    /**
     * Builds a constant reply without touching the store. ok is always true, so a successful call
     * shows only that the bridge answers, not any real sync state.
     */
    @JavascriptInterface
    fun runStage1801To1820FinalAppAdminSyncSmoke(): String {
        // These version values (545 and 77) are literals separate from the 515 and 65 in the stage
        // 293-300 fallbacks.
        return JSONObject()
            .put("ok", true)
            .put("stage_range", "1801_to_1820")
            .put("release", "DATA_LIFECYCLE_STAGE1801_TO_STAGE1820_FINAL_APP_ADMIN_SYNC_MONITORING")
            .put(
                "system_version",
                "564.0-offline-data-lifecycle-stage1801-to-stage1820-final-app-admin-sync-monitoring-r1"
            )
            .put("runtime_state", "FINAL_APP_ADMIN_SYNC_MONITORING_ACTIVE")
            .put("app_version_code", 545)
            .put("app_version_name", "545.0-workmanager-task-engine-b4-r1")
            .put("db_version", 77)
            .put("device_first_storage_enforced", true)
            .put("delete_after_app_receipt_enforced", true)
            .put("final_completion_go", true)
            .put("final_automation_seal", true)
            .put("global_actual_delete", false)
            .put("global_actual_purge", false)
            .put("bulk_purge_allowed", false)
            .put("unsafe_cleanup_allowed", false)
            .toString()
    }

    /**
     * The nine checks are positional, so JavaScript must pass them in exactly this order. Nothing
     * is caught here, so an exception from the store reaches the bridge instead of coming back as
     * JSON with ok false.
     */
    @JavascriptInterface
    fun canAcknowledgeFinalServerTransitCleanup(
        appReceived: Boolean,
        localCommitOk: Boolean,
        readbackOk: Boolean,
        checksumOk: Boolean,
        idempotencyOk: Boolean,
        noConflict: Boolean,
        notInDispute: Boolean,
        rollbackSnapshotReady: Boolean,
        killSwitchReady: Boolean
    ): String {
        return getStore().canAcknowledgeFinalServerTransitCleanup(
            appReceived,
            localCommitOk,
            readbackOk,
            checksumOk,
            idempotencyOk,
            noConflict,
            notInDispute,
            rollbackSnapshotReady,
            killSwitchReady
        ).toString()
    }

    /**
     * The archive calls from here on forward the raw request string, null included, and catch
     * nothing. Validation and any error JSON come only from the core.
     */
    @JavascriptInterface
    fun saveCanonicalRecord(requestJson: String?): String {
        return getNativeArchiveBridgeCore().saveCanonicalRecord(requestJson)
    }

    @JavascriptInterface
    fun saveFullPage(requestJson: String?): String {
        return getNativeArchiveBridgeCore().saveFullPage(requestJson)
    }

    @JavascriptInterface
    fun readCanonicalRecord(requestJson: String?): String {
        return getNativeArchiveBridgeCore().readCanonicalRecord(requestJson)
    }

    @JavascriptInterface
    fun readFullPage(requestJson: String?): String {
        return getNativeArchiveBridgeCore().readFullPage(requestJson)
    }

    @JavascriptInterface
    fun verifyCanonicalRecord(requestJson: String?): String {
        return getNativeArchiveBridgeCore().verifyCanonicalRecord(requestJson)
    }

    @JavascriptInterface
    fun listCanonicalRecords(requestJson: String?): String {
        return getNativeArchiveBridgeCore().listCanonicalRecords(requestJson)
    }

    /**
     * Like the other archive calls, an exception from the core is not turned into a JSON reply
     * here.
     */
    @JavascriptInterface
    fun deleteLocalRecord(requestJson: String?): String {
        return getNativeArchiveBridgeCore().deleteLocalRecord(requestJson)
    }

    @JavascriptInterface
    fun setLocalState(requestJson: String?): String {
        return getNativeArchiveBridgeCore().setLocalState(requestJson)
    }

    @JavascriptInterface
    fun getLocalState(requestJson: String?): String {
        return getNativeArchiveBridgeCore().getLocalState(requestJson)
    }

    /**
     * Reconcile and restore are separate calls running in opposite directions between IndexedDB
     * and native storage. The page chooses which one runs.
     */
    @JavascriptInterface
    fun reconcileIndexedDbToNative(requestJson: String?): String {
        return getNativeArchiveBridgeCore().reconcileIndexedDbToNative(requestJson)
    }

    @JavascriptInterface
    fun restoreNativeToIndexedDb(requestJson: String?): String {
        return getNativeArchiveBridgeCore().restoreNativeToIndexedDb(requestJson)
    }

    @JavascriptInterface
    fun exportArchive(requestJson: String?): String {
        return getNativeArchiveBridgeCore().exportArchive(requestJson)
    }

    @JavascriptInterface
    fun importArchive(requestJson: String?): String {
        return getNativeArchiveBridgeCore().importArchive(requestJson)
    }

    @JavascriptInterface
    fun getStorageHealth(requestJson: String?): String {
        return getNativeArchiveBridgeCore().getStorageHealth(requestJson)
    }

    @JavascriptInterface
    fun getDeviceId(requestJson: String?): String {
        return getNativeArchiveBridgeCore().getDeviceId(requestJson)
    }

    /**
     * From here the calls go to MainActivity on the bridge thread. Any view work they need has to
     * be moved to the main thread by the activity.
     */
    @JavascriptInterface
    fun getBackupProviderCapabilitiesBuild35(requestJson: String?): String {
        return activity.getBackupProviderCapabilitiesBuild35(requestJson)
    }

    @JavascriptInterface
    fun beginGoogleDriveBackupBuild35(requestJson: String?): String {
        return activity.beginGoogleDriveBackupBuild35(requestJson)
    }

    @JavascriptInterface
    fun getRestoreCertificationCapabilitiesBuild36(requestJson: String?): String {
        return activity.getRestoreCertificationCapabilitiesBuild36(requestJson)
    }

    @JavascriptInterface
    fun beginGoogleDriveRestoreDiscoveryBuild36(requestJson: String?): String {
        return activity.beginGoogleDriveRestoreDiscoveryBuild36(requestJson)
    }

    @JavascriptInterface
    fun beginGoogleDriveRestoreCertificationBuild36(requestJson: String?): String {
        return activity.beginGoogleDriveRestoreCertificationBuild36(requestJson)
    }

    @JavascriptInterface
    fun getNativeArchiveR9Capabilities(requestJson: String?): String {
        return activity.getNativeArchiveR9Capabilities(requestJson)
    }

    @JavascriptInterface
    fun beginNativeArchiveR9Export(requestJson: String?): String {
        return activity.beginNativeArchiveR9Export(requestJson)
    }

    @JavascriptInterface
    fun beginNativeArchiveR9Import(requestJson: String?): String {
        return activity.beginNativeArchiveR9Import(requestJson)
    }

    @JavascriptInterface
    fun getCanonicalArchiveR12Capabilities(requestJson: String?): String {
        return activity.getCanonicalArchiveR12Capabilities(requestJson)
    }

    @JavascriptInterface
    fun beginCanonicalArchiveR12Export(requestJson: String?): String {
        return activity.beginCanonicalArchiveR12Export(requestJson)
    }

    /**
     * The R12 export is split into begin, append, commit and cancel bridge calls. This part of the
     * class holds no state between them.
     */
    @JavascriptInterface
    fun appendCanonicalArchiveR12ExportChunk(requestJson: String?): String {
        return activity.appendCanonicalArchiveR12ExportChunk(requestJson)
    }

    @JavascriptInterface
    fun commitCanonicalArchiveR12Export(requestJson: String?): String {
        return activity.commitCanonicalArchiveR12Export(requestJson)
    }

    @JavascriptInterface
    fun cancelCanonicalArchiveR12Export(requestJson: String?): String {
        return activity.cancelCanonicalArchiveR12Export(requestJson)
    }

    @JavascriptInterface
    fun getDeviceArchiveAutomationCapabilitiesR15(requestJson: String?): String {
        return activity.getDeviceArchiveAutomationCapabilitiesR15(requestJson)
    }

    @JavascriptInterface
    fun saveDeviceArchiveAutomationPolicyR15(requestJson: String?): String {
        return activity.saveDeviceArchiveAutomationPolicyR15(requestJson)
    }

    @JavascriptInterface
    fun chooseDeviceArchiveAutomationTargetR15(requestJson: String?): String {
        return activity.chooseDeviceArchiveAutomationTargetR15(requestJson)
    }

    @JavascriptInterface
    fun runDeviceArchiveAutomationNowR15(requestJson: String?): String {
        return activity.runDeviceArchiveAutomationNowR15(requestJson)
    }

    @JavascriptInterface
    fun pauseDeviceArchiveAutomationR15(requestJson: String?): String {
        return activity.pauseDeviceArchiveAutomationR15(requestJson)
    }

    /**
     * The R8 and unsuffixed retention proof entry points are both exposed and forward to different
     * core methods.
     */
    @JavascriptInterface
    fun createRetentionProofR8(requestJson: String?): String {
        return getNativeArchiveBridgeCore().createRetentionProofR8(requestJson)
    }

    @JavascriptInterface
    fun createRetentionProof(requestJson: String?): String {
        return getNativeArchiveBridgeCore().createRetentionProof(requestJson)
    }

    @JavascriptInterface
    fun recordRetentionProofServerResult(requestJson: String?): String {
        return getNativeArchiveBridgeCore().recordRetentionProofServerResult(requestJson)
    }

    @JavascriptInterface
    fun runArchiveMaintenance(requestJson: String?): String {
        return getNativeArchiveBridgeCore().runArchiveMaintenance(requestJson)
    }

    @JavascriptInterface
    fun runArchiveFinalSelfCheck(requestJson: String?): String {
        return getNativeArchiveBridgeCore().runArchiveFinalSelfCheck(requestJson)
    }

    @JavascriptInterface
    fun getArchiveReadiness(requestJson: String?): String {
        return getNativeArchiveBridgeCore().getArchiveReadiness(requestJson)
    }

    /**
     * Local-first sync goes to its own coordinator rather than to the archive core, and nothing is
     * caught here either.
     */
    @JavascriptInterface
    fun localFirstSnapshot(requestJson: String?): String {
        return getLocalFirstSyncCoordinator().localSnapshot(requestJson)
    }

    @JavascriptInterface
    fun applyLocalFirstServerEnvelope(requestJson: String?): String {
        return getLocalFirstSyncCoordinator().applyServerEnvelope(requestJson)
    }

    companion object
}
