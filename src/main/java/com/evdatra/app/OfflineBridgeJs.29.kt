package com.evdatra.app

import android.webkit.JavascriptInterface
import org.json.JSONException
import org.json.JSONObject

// Each stage bridge method runs its data lifecycle probe and returns the JSON result.
// If the probe fails, it returns a failure report that keeps every action locked off.
class OfflineBridgeJs(private val activity: MainActivity) {

    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage257DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        // Only Exception is caught. An Error thrown by the probe, such as OutOfMemoryError, is not
        // turned into the fallback JSON.
        return try {
            // The application context is passed, not the activity, so the probe never holds the
            // Activity instance. optionsJson is forwarded unchanged, including null. Whatever run
            // returns reaches the page through toString().
            OfflineBridgeStage257DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // This fallback is built only from constant keys and values, so put cannot fail here.
            // Every allowed or actual flag is false, and release_blocked, final_no_go,
            // dry_run_only and report_only are true, so a failed probe is always reported as
            // locked off and never as permitted. The exception itself is dropped: the page sees
            // only ok false and the fixed error code.
            JSONObject()
                .put("ok", false)
                .put("stage", 257)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage257_data_lifecycle_probe_failed")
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
     * Stage 258 wrapper. The same rules as stage 257 apply. The number 258 in the method name,
     * probe class, stage field and error code must all agree.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage258DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage258DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // app_version_code 515 and app_db_version 65 are literals repeated in all eighteen
            // fallbacks, stages 257 to 274. A change to either value has to be made in each one to
            // keep failure reports consistent.
            JSONObject()
                .put("ok", false)
                .put("stage", 258)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage258_data_lifecycle_probe_failed")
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
     * Stage 259 wrapper. The stage field and error code below must carry 259 to match this name
     * and its probe.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage259DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage259DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // The fallback matches stage 257 except for the stage number, so the locked-off flags
            // stay identical across stages.
            JSONObject()
                .put("ok", false)
                .put("stage", 259)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage259_data_lifecycle_probe_failed")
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
     * Stage 260 wrapper. The stage field and error code below must carry 260.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage260DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage260DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Only the stage number differs from the other fallbacks. The flags stay locked off.
            JSONObject()
                .put("ok", false)
                .put("stage", 260)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage260_data_lifecycle_probe_failed")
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
     * Stage 261 wrapper. The stage field and error code below must carry 261.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage261DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage261DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 261)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage261_data_lifecycle_probe_failed")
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
     * Stage 262 wrapper. The stage field and error code below must carry 262.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage262DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage262DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 262)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage262_data_lifecycle_probe_failed")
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
     * Stage 263 wrapper. The stage field and error code below must carry 263.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage263DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage263DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 263)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage263_data_lifecycle_probe_failed")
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
     * Stage 264 wrapper. The stage field and error code below must carry 264.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage264DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage264DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 264)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage264_data_lifecycle_probe_failed")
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
     * Stage 265 wrapper. The stage field and error code below must carry 265.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage265DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage265DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 265)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage265_data_lifecycle_probe_failed")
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
     * Stage 266 wrapper. The stage field and error code below must carry 266.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage266DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage266DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 266)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage266_data_lifecycle_probe_failed")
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
     * Stage 267 wrapper. The stage field and error code below must carry 267.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage267DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage267DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 267)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage267_data_lifecycle_probe_failed")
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
     * Stage 268 wrapper. The stage field and error code below must carry 268.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage268DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage268DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 268)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage268_data_lifecycle_probe_failed")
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
     * Stage 269 wrapper. The stage field and error code below must carry 269.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage269DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage269DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 269)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage269_data_lifecycle_probe_failed")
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
     * Stage 270 wrapper. The stage field and error code below must carry 270.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage270DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage270DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 270)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage270_data_lifecycle_probe_failed")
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
     * Stage 271 wrapper. The stage field and error code below must carry 271.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage271DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage271DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 271)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage271_data_lifecycle_probe_failed")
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
     * Stage 272 wrapper. The stage field and error code below must carry 272.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage272DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage272DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 272)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage272_data_lifecycle_probe_failed")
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
     * Stage 273 wrapper. The stage field and error code below must carry 273.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage273DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage273DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 273)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage273_data_lifecycle_probe_failed")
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
     * Stage 274 wrapper, the last one here, although stage_range still names STAGE251_TO_STAGE300.
     * The stage field and error code below must carry 274.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage274DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage274DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // stage_range is the same literal in every fallback. Only stage and error vary, so a
            // caller can tell the stages apart only by those two fields.
            JSONObject()
                .put("ok", false)
                .put("stage", 274)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage274_data_lifecycle_probe_failed")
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
