package com.evdatra.app

// JavaScript-callable entry points that run the stage 221 to 238 data lifecycle probes
// and return their JSON reports, or a locked-off failure report if a probe throws.
// The class holds the activity used to reach the application context.
class OfflineBridgeJs(private val activity: MainActivity) {
    /**
     * Callable from page JavaScript through the WebView bridge. WebView runs such calls on its own
     * background thread, not the main thread, so the probe runs off the UI thread. The return type
     * is String because only primitives and strings cross the bridge. Every stage method below
     * follows the same pattern: run the probe, or return a fixed failure report.
     */
    @android.webkit.JavascriptInterface
    fun runStage221EvidenceCompletenessGateMatrixLockedOff(optionsJson: String?): String {
        // Only Exception is caught. An Error thrown inside the probe, such as OutOfMemoryError, is
        // not turned into a report and reaches the bridge caller unchanged. For anything caught,
        // the caller gets ok false and a fixed error code. The exception's type and message are
        // not copied into the report.
        return try {
            // optionsJson may be null and is passed through unchanged, so the probe decides how a
            // null or malformed options string is treated. The probe gets the application context,
            // not the activity, so it never receives the activity itself.
            OfflineBridgeStage221EvidenceCompletenessGateMatrixProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            // Every value in this fallback is a literal. JSONObject.put only rejects a null name
            // or a non-finite number, so building this report cannot itself throw and the bridge
            // call always returns a string. The lifecycle flags are pinned to their locked
            // positions: cleanup, delete and purge are not allowed and did not happen, release is
            // blocked, the verdict is final no-go, and the run is dry-run and report-only. A
            // failed probe therefore never reads as a go. The same key set is used by every
            // method, so a script can read any failure with one shape.
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 221)
                .put("stage_range", "STAGE221_TO_STAGE225")
                .put("error", "stage221_data_lifecycle_probe_failed")
                .put("app_version_code", 513)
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
     * Stage 222 bridge entry. It follows the stage 221 pattern and falls back under the same
     * STAGE221_TO_STAGE225 range and app version code 513.
     */
    @android.webkit.JavascriptInterface
    fun runStage222ServerCleanupExecutionRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage222ServerCleanupExecutionRehearsalProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            // Only "stage" and "error" differ from the stage 221 fallback. The error code is built
            // as "stage" plus the number plus "_data_lifecycle_probe_failed", e.g.
            // stage222_data_lifecycle_probe_failed.
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 222)
                .put("stage_range", "STAGE221_TO_STAGE225")
                .put("error", "stage222_data_lifecycle_probe_failed")
                .put("app_version_code", 513)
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
     * Stage 223 bridge entry, still in the 221 to 225 group with version code 513.
     */
    @android.webkit.JavascriptInterface
    fun runStage223DataLfrPurgeExecutionRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage223DataLfrPurgeExecutionRehearsalProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 223)
                .put("stage_range", "STAGE221_TO_STAGE225")
                .put("error", "stage223_data_lifecycle_probe_failed")
                .put("app_version_code", 513)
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
     * Stage 224 bridge entry, still in the 221 to 225 group with version code 513.
     */
    @android.webkit.JavascriptInterface
    fun runStage224RollbackKillswitchRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage224RollbackKillswitchRehearsalProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 224)
                .put("stage_range", "STAGE221_TO_STAGE225")
                .put("error", "stage224_data_lifecycle_probe_failed")
                .put("app_version_code", 513)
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
     * Stage 225 bridge entry, the last in the 221 to 225 group. Its failure report is the last one
     * to carry app version code 513.
     */
    @android.webkit.JavascriptInterface
    fun runStage225PreproductionNoGoSealLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage225PreproductionNoGoSealProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 225)
                .put("stage_range", "STAGE221_TO_STAGE225")
                .put("error", "stage225_data_lifecycle_probe_failed")
                .put("app_version_code", 513)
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
     * From stage 226 on, failure reports switch to stage_range STAGE226_TO_STAGE250 and
     * app_version_code 514. app_db_version stays 65 in both groups, so a script can tell the two
     * groups apart by range or version code but not by database version.
     */
    @android.webkit.JavascriptInterface
    fun runStage226DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            // From here the probe classes share the DataLifecycleProbe naming while the bridge
            // methods keep the MegaRehearsal name. A script calls the bridge name, so renaming a
            // method here changes what the page must call.
            OfflineBridgeStage226DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            // Same locked flags as the earlier group. Only stage, stage_range, error and
            // app_version_code differ from the stage 221 fallback.
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 226)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage226_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Stage 227 bridge entry in the 226 to 250 group, version code 514.
     */
    @android.webkit.JavascriptInterface
    fun runStage227DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage227DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 227)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage227_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Stage 228 bridge entry in the 226 to 250 group, version code 514.
     */
    @android.webkit.JavascriptInterface
    fun runStage228DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage228DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 228)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage228_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Stage 229 bridge entry in the 226 to 250 group, version code 514.
     */
    @android.webkit.JavascriptInterface
    fun runStage229DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage229DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 229)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage229_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Stage 230 bridge entry in the 226 to 250 group, version code 514.
     */
    @android.webkit.JavascriptInterface
    fun runStage230DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage230DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 230)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage230_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Stage 231 bridge entry in the 226 to 250 group, version code 514.
     */
    @android.webkit.JavascriptInterface
    fun runStage231DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage231DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 231)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage231_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Stage 232 bridge entry in the 226 to 250 group, version code 514.
     */
    @android.webkit.JavascriptInterface
    fun runStage232DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage232DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 232)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage232_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Stage 233 bridge entry in the 226 to 250 group, version code 514.
     */
    @android.webkit.JavascriptInterface
    fun runStage233DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage233DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 233)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage233_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Stage 234 bridge entry in the 226 to 250 group, version code 514.
     */
    @android.webkit.JavascriptInterface
    fun runStage234DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage234DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 234)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage234_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Stage 235 bridge entry in the 226 to 250 group, version code 514.
     */
    @android.webkit.JavascriptInterface
    fun runStage235DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage235DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 235)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage235_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Stage 236 bridge entry in the 226 to 250 group, version code 514.
     */
    @android.webkit.JavascriptInterface
    fun runStage236DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage236DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 236)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage236_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Stage 237 bridge entry in the 226 to 250 group, version code 514.
     */
    @android.webkit.JavascriptInterface
    fun runStage237DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage237DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 237)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage237_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Stage 238 bridge entry, the highest stage exposed here. Its failure report still names the
     * STAGE226_TO_STAGE250 range, so the range string does not mark which stages have entries.
     */
    @android.webkit.JavascriptInterface
    fun runStage238DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            // The probe result's toString is the whole success payload. The bridge adds no fields
            // of its own on success, so ok, stage and the flags come only from the probe.
            OfflineBridgeStage238DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 238)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage238_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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

}
