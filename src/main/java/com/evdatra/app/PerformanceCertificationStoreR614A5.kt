/*
 * Reads the runtime telemetry snapshot, turns its sample arrays and counters into inputs for the
 * certification contract's evaluate, and wraps the result in a JSON document with app, platform
 * and fixed policy fields. Each call recomputes everything, and nothing is kept between calls.
 * writeReceipt writes such a snapshot into the cache directory. resetWindow clears the telemetry
 * window and then deletes that receipt directory.
 */
package com.evdatra.app

import android.content.Context
import android.os.Build
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object PerformanceCertificationStoreR614A5 {
    private const val RECEIPT_DIR = "performance_cert"
    private const val RECEIPT_FILE = "r614a5_internal_receipt.json"

    fun snapshot(context: Context): JSONObject {
        val app = context.applicationContext
        val runtime = RuntimePerformanceTelemetryR614A4.snapshot(app)
        // A missing array becomes an empty list. sample_counts reports these list sizes, which
        // still include values over 120000 ms and more than 20 entries, even though the contract's
        // percentiles exclude them.
        val frames = runtime.optJSONArray("first_frame_samples_ms").toLongList()
        val content = runtime.optJSONArray("first_content_samples_ms").toLongList()
        val dashboard = runtime.optJSONArray("dashboard_samples_ms").toLongList()
        val eval = PerformanceCertificationContractR614A5.evaluate(
            firstFrameSamplesMs = frames,
            firstContentSamplesMs = content,
            dashboardSamplesMs = dashboard,
            dashboardLoadCount = runtime.optLong("dashboard_load_count", 0L),
            dashboardErrorCount = runtime.optLong("dashboard_error_count", 0L),
            rendererCrashCount = runtime.optLong("renderer_crash_count", 0L)
        )
        // The version fields are literals rather than values read at runtime. The manufacturer and
        // model strings are cut to 48 and 64 characters. The boolean flags at the end are
        // constants that do not depend on the evaluation.
        return JSONObject()
            .put("release", PerformanceCertificationContractR614A5.RELEASE)
            .put("contract_version", PerformanceCertificationContractR614A5.CONTRACT_VERSION)
            .put("created_at_ms", System.currentTimeMillis())
            .put("app", JSONObject()
                .put("application_id", "com.evdatra.app")
                .put("version_code", 689)
                .put("version_name", "689.0-driver-native-presence-r1"))
            .put("platform", JSONObject()
                .put("sdk_int", Build.VERSION.SDK_INT)
                .put("manufacturer", Build.MANUFACTURER.take(48))
                .put("model", Build.MODEL.take(64)))
            .put("sample_counts", JSONObject()
                .put("first_frame", frames.size)
                .put("first_content", content.size)
                .put("dashboard", dashboard.size))
            .put("metrics", JSONObject()
                .put("first_frame_p50_ms", eval.firstFrameP50Ms)
                .put("first_frame_p95_ms", eval.firstFrameP95Ms)
                .put("first_content_p50_ms", eval.firstContentP50Ms)
                .put("first_content_p95_ms", eval.firstContentP95Ms)
                .put("dashboard_p50_ms", eval.dashboardP50Ms)
                .put("dashboard_p95_ms", eval.dashboardP95Ms)
                .put("dashboard_error_rate", eval.dashboardErrorRate)
                .put("renderer_gone_count", runtime.optLong("renderer_gone_count", 0L))
                .put("renderer_crash_count", runtime.optLong("renderer_crash_count", 0L))
                .put("renderer_recovery_count", runtime.optLong("renderer_recovery_count", 0L))
                .put("memory_trim_count", runtime.optLong("memory_trim_count", 0L))
                .put("last_pss_kb", runtime.optLong("last_pss_kb", -1L)))
            .put("internal_state", eval.state.name)
            .put("blockers", JSONArray(eval.blockers))
            .put("warnings", JSONArray(eval.warnings))
            .put("external_device_certification_required", true)
            .put("routing_eligibility", false)
            .put("local_only", true)
            .put("server_ingest", false)
            .put("contains_account_id", false)
            .put("contains_device_id", false)
            .put("contains_fcm_token", false)
            .put("contains_business_payload", false)
    }

    fun writeReceipt(context: Context): File {
        // The result of mkdirs is ignored, so if the directory cannot be created the write below
        // throws instead.
        val dir = File(context.cacheDir, RECEIPT_DIR).apply { mkdirs() }
        val file = File(dir, RECEIPT_FILE)
        // Each call overwrites the same file with a fresh snapshot, indented by 2 spaces.
        file.writeText(snapshot(context).toString(2), Charsets.UTF_8)
        return file
    }

    fun resetWindow(context: Context) {
        RuntimePerformanceTelemetryR614A4.resetCertificationWindow(context.applicationContext)
        // The telemetry reset runs first, and any failure while deleting the receipt is swallowed.
        runCatching { File(context.cacheDir, RECEIPT_DIR).deleteRecursively() }
    }

    private fun JSONArray?.toLongList(): List<Long> {
        if (this == null) return emptyList()
        // Entries that optLong cannot read as a number get the -1 fallback and are dropped along
        // with any negative values.
        return (0 until length()).mapNotNull { index ->
            optLong(index, -1L).takeIf { it >= 0L }
        }
    }
}
