package com.evdatra.app

import android.webkit.JavascriptInterface
import org.json.JSONException
import org.json.JSONObject

// JavaScript-facing entry points for the stage 275 to 292 data lifecycle probes. Each
// entry point runs its probe against the application context and returns the result
// as a string, or a fixed locked-off report if the probe throws.
class OfflineBridgeJs(private val activity: MainActivity) {
    /**
     * Exposed to page JavaScript by the WebView under this method name, so renaming it breaks
     * every page script that calls it. The WebView calls these methods on its own bridge thread,
     * not the main thread, so a probe must not touch views directly. A plain String is returned
     * because that crosses the bridge as a JS string; the page has to JSON.parse it itself.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage275DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        // Only Exception is caught. An Error such as OutOfMemoryError still propagates into the
        // bridge call. Nothing from the exception, including its message, reaches the returned
        // JSON, so the page only ever sees the fixed stage error code.
        return try {
            // Passing the application context rather than the activity keeps the probe from
            // holding on to an activity that may be destroyed while the call runs. optionsJson is
            // handed over unchanged, including null when the page omits the argument, so the probe
            // decides what a missing or malformed options string means.
            OfflineBridgeStage275DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // This fallback is built fresh on each failure and carries only constants: ok false,
            // plus every cleanup and purge flag false and every blocking flag true. A failed probe
            // can therefore never read as permission to delete or purge. The only fields that
            // differ between stages are "stage" and the "error" code, which must match the
            // method's own number. The @Throws covers these put calls, which stay outside the try.
            JSONObject()
                .put("ok", false)
                .put("stage", 275)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage275_data_lifecycle_probe_failed")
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
     * Same contract as stage 275: the probe result on success, the fixed locked-off report on
     * failure.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage276DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        // Exception only; Errors still reach the bridge.
        return try {
            OfflineBridgeStage276DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 276. Stage number and error code must both say 276.
            JSONObject()
                .put("ok", false)
                .put("stage", 276)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage276_data_lifecycle_probe_failed")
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
     * Stage 277 entry point; it has the same shape as the others.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage277DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage277DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 277. The version fields are literals, so they do not follow the
            // running build.
            JSONObject()
                .put("ok", false)
                .put("stage", 277)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage277_data_lifecycle_probe_failed")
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
     * Stage 278 entry point.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage278DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage278DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 278. Stage number and error code must both say 278.
            JSONObject()
                .put("ok", false)
                .put("stage", 278)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage278_data_lifecycle_probe_failed")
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
     * Stage 279 entry point.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage279DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage279DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 279.
            JSONObject()
                .put("ok", false)
                .put("stage", 279)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage279_data_lifecycle_probe_failed")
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
     * Stage 280 entry point.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage280DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage280DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 280.
            JSONObject()
                .put("ok", false)
                .put("stage", 280)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage280_data_lifecycle_probe_failed")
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
     * Stage 281 entry point.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage281DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage281DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 281.
            JSONObject()
                .put("ok", false)
                .put("stage", 281)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage281_data_lifecycle_probe_failed")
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
     * Stage 282 entry point.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage282DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage282DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 282.
            JSONObject()
                .put("ok", false)
                .put("stage", 282)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage282_data_lifecycle_probe_failed")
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
     * Stage 283 entry point.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage283DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage283DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 283.
            JSONObject()
                .put("ok", false)
                .put("stage", 283)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage283_data_lifecycle_probe_failed")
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
     * Stage 284 entry point.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage284DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage284DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 284.
            JSONObject()
                .put("ok", false)
                .put("stage", 284)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage284_data_lifecycle_probe_failed")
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
     * Stage 285 entry point.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage285DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage285DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 285.
            JSONObject()
                .put("ok", false)
                .put("stage", 285)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage285_data_lifecycle_probe_failed")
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
     * Stage 286 entry point.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage286DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage286DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 286.
            JSONObject()
                .put("ok", false)
                .put("stage", 286)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage286_data_lifecycle_probe_failed")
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
     * Stage 287 entry point.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage287DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage287DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 287.
            JSONObject()
                .put("ok", false)
                .put("stage", 287)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage287_data_lifecycle_probe_failed")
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
     * Stage 288 entry point.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage288DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage288DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 288.
            JSONObject()
                .put("ok", false)
                .put("stage", 288)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage288_data_lifecycle_probe_failed")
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
     * Stage 289 entry point.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage289DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage289DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 289.
            JSONObject()
                .put("ok", false)
                .put("stage", 289)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage289_data_lifecycle_probe_failed")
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
     * Stage 290 entry point.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage290DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage290DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 290.
            JSONObject()
                .put("ok", false)
                .put("stage", 290)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage290_data_lifecycle_probe_failed")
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
     * Stage 291 entry point.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage291DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage291DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 291.
            JSONObject()
                .put("ok", false)
                .put("stage", 291)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage291_data_lifecycle_probe_failed")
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
     * Last entry point in this class. Stages 293 to 300 of the stated range have no method here,
     * so a page call to one of them is undefined on the JS side rather than returning a report.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage292DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage292DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 292. "stage_range" reports the full 251 to 300 span even though
            // this class only covers 275 to 292.
            JSONObject()
                .put("ok", false)
                .put("stage", 292)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage292_data_lifecycle_probe_failed")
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
}
