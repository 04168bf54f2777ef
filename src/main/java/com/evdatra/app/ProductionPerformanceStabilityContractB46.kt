/*
 * Builds a performance and stability report by taking the breadcrumb snapshot from
 * RuntimeBreadcrumbStoreB46 and stamping it with fixed release identifiers, version codes and
 * capability flags. The remaining constants declare timing budgets, breadcrumb limits and event
 * names for other code to use.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONException
import org.json.JSONObject

object ProductionPerformanceStabilityContractB46 {
    const val RELEASE = "LK24H_APP_PRODUCTION_PERFORMANCE_STABILITY_CERTIFICATION_B46_R1_FIXED_R1"
    const val VERSION = "v20260722_app_production_performance_stability_certification_b46_r1_fixed_r1_locked"
    const val CONTRACT_VERSION = "LK24H_PRODUCTION_PERFORMANCE_STABILITY_CERTIFICATION_CONTRACT_V1"
    const val RECOMMENDED_VERSION_CODE = 588
    const val PREVIOUS_VERSION_CODE = 587
    const val MAX_BREADCRUMBS = 128
    /**
     * The timing budgets are plain constants, and nothing in this object compares measurements
     * against them.
     */
    const val MAIN_THREAD_STALL_MS = 2_000L
    const val COLD_TTID_BUDGET_MS = 1_800.0
    const val WARM_TTID_BUDGET_MS = 900.0
    const val HOT_TTID_BUDGET_MS = 500.0
    const val TTFD_BUDGET_MS = 3_500.0
    const val FRAME_OVERRUN_P95_BUDGET_MS = 8.0
    const val FRAME_P95_BUDGET_MS = 32.0
    const val BASELINE_PROFILE_PLUGIN_VERSION = "1.4.1"
    const val PROFILE_INSTALLER_VERSION = "1.4.1"
    const val BENCHMARK_LIBRARY_VERSION = "1.4.1"

    /**
     * These are the event names for runtime breadcrumbs, shared so that writers and readers use
     * identical strings.
     */
    object Event {
        const val APP_START = "APP_START"
        const val ACTIVITY_OPENED = "ACTIVITY_OPENED"
        const val FOREGROUND_SESSION_START = "FOREGROUND_SESSION_START"
        const val FOREGROUND_SESSION_STOP = "FOREGROUND_SESSION_STOP"
        const val WEBVIEW_READY = "WEBVIEW_READY"
        const val WEBVIEW_RENDERER_DIED = "WEBVIEW_RENDERER_DIED"
        const val FCM_RECEIVED = "FCM_RECEIVED"
        const val CRASH_LAST_STAGE = "CRASH_LAST_STAGE"
        const val MAIN_THREAD_STALL = "MAIN_THREAD_STALL"
    }

    @Throws(JSONException::class)
    fun snapshot(context: Context): JSONObject = RuntimeBreadcrumbStoreB46.snapshot(context).apply {
        put("contract_version", CONTRACT_VERSION)
        put("release", RELEASE)
        put("version", VERSION)
        put("recommended_version_code", RECOMMENDED_VERSION_CODE)
        put("previous_version_code", PREVIOUS_VERSION_CODE)
        put("baseline_profile_enabled", true)
        put("startup_profile_enabled", true)
        put("macrobenchmark_module", true)
        put("device_evidence_required", true)
        put("server_ingest", false)
        put("raw_payload_storage", false)
        put("local_only", true)
    }
}
