package com.evdatra.app

import android.webkit.JavascriptInterface
import org.json.JSONException
import org.json.JSONObject

/**
 * JavaScript-facing data lifecycle stage probe entry points. Each one runs its data
 * lifecycle probe with the application context and returns the result as text, or a
 * fixed locked-off report if the probe fails.
 */
class OfflineBridgeJs(private val activity: MainActivity) {

    /**
     * Page scripts call this by its exact method name, so renaming it breaks every script that
     * uses it. WebView runs bridge methods on its own background thread, not the main thread, and
     * passes only primitives and strings across, so the result goes back as JSON text.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage239DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        // Only Exception is caught, so an Error thrown by the probe still reaches the bridge. The
        // caught exception is dropped, and the page only ever sees this stage's fixed error code,
        // never the cause.
        return try {
            // optionsJson is passed through unchanged, including null. The probe gets the
            // application context rather than the activity, so it holds no reference to the
            // activity.
            OfflineBridgeStage239DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            // This fallback is built outside the try, so a JSONException from these puts would
            // reach the caller. The Throws annotation declares that. Every flag here is fixed
            // whatever the options held: delete and purge are false, and release_blocked,
            // final_no_go, dry_run_only and report_only are true. Stages 239 to 250 share the
            // range STAGE226_TO_STAGE250 and app_version_code 514.
            JSONObject()
                .put("ok", false)
                .put("stage", 239)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage239_data_lifecycle_probe_failed")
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
     * Same contract as stage 239. Only the probe, the stage number and the error code change, here
     * 240 and stage240_data_lifecycle_probe_failed.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage240DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage240DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            // Same fixed report as stage 239, with stage 240 in the same 226 to 250 range and
            // version code 514.
            JSONObject()
                .put("ok", false)
                .put("stage", 240)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage240_data_lifecycle_probe_failed")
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
     * Same contract as stage 239, calling the stage 241 probe and reporting stage 241 on failure.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage241DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage241DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 241)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage241_data_lifecycle_probe_failed")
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
     * Same contract as stage 239, calling the stage 242 probe and reporting stage 242 on failure.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage242DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage242DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 242)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage242_data_lifecycle_probe_failed")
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
     * Same contract as stage 239, calling the stage 243 probe and reporting stage 243 on failure.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage243DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage243DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 243)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage243_data_lifecycle_probe_failed")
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
     * Same contract as stage 239, calling the stage 244 probe and reporting stage 244 on failure.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage244DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage244DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 244)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage244_data_lifecycle_probe_failed")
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
     * Same contract as stage 239, calling the stage 245 probe and reporting stage 245 on failure.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage245DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage245DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 245)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage245_data_lifecycle_probe_failed")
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
     * Same contract as stage 239, calling the stage 246 probe and reporting stage 246 on failure.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage246DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage246DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 246)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage246_data_lifecycle_probe_failed")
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
     * Same contract as stage 239, calling the stage 247 probe and reporting stage 247 on failure.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage247DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage247DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 247)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage247_data_lifecycle_probe_failed")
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
     * Same contract as stage 239, calling the stage 248 probe and reporting stage 248 on failure.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage248DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage248DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 248)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage248_data_lifecycle_probe_failed")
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
     * Same contract as stage 239, calling the stage 249 probe and reporting stage 249 on failure.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage249DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage249DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 249)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage249_data_lifecycle_probe_failed")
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
     * This is the last of the MegaRehearsal entry points. Stage 250 is the top of the
     * STAGE226_TO_STAGE250 range named in its fallback.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage250DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage250DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 250)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage250_data_lifecycle_probe_failed")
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
     * This is the first ProductionReadiness entry point. Its method name differs in that word as
     * well as the stage number, so scripts must use it exactly. The error handling matches the
     * earlier stages: any Exception from the probe yields the fixed report below.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage251DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage251DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            // Stages 251 to 256 report the range STAGE251_TO_STAGE300 and app_version_code 515
            // instead of 514. app_db_version stays 65 and every lifecycle flag keeps the same
            // locked-off value as the earlier stages.
            JSONObject()
                .put("ok", false)
                .put("stage", 251)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage251_data_lifecycle_probe_failed")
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
     * Same contract as stage 251, calling the stage 252 probe. Its fallback uses the 251 to 300
     * range and version code 515.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage252DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage252DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 252)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage252_data_lifecycle_probe_failed")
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
     * Same contract as stage 251, calling the stage 253 probe and reporting stage 253 on failure.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage253DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage253DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 253)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage253_data_lifecycle_probe_failed")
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
     * Same contract as stage 251, calling the stage 254 probe and reporting stage 254 on failure.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage254DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage254DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 254)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage254_data_lifecycle_probe_failed")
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
     * Same contract as stage 251, calling the stage 255 probe and reporting stage 255 on failure.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage255DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage255DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 255)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage255_data_lifecycle_probe_failed")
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
     * Same contract as stage 251, calling the stage 256 probe and reporting stage 256 on failure.
     * This is the last entry point on the bridge, so a script naming any other stage finds no such
     * method.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage256DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage256DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 256)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage256_data_lifecycle_probe_failed")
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
