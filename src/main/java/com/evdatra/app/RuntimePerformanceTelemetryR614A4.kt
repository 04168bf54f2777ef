/*
 * Persists startup, dashboard, renderer-loss and memory-trim measurements in one private
 * SharedPreferences file and exposes them as sample lists and a JSON snapshot. Each record method
 * reads the current values and writes them back in one asynchronous apply(), with counters clamped
 * to 0..1,000,000. Sample windows are comma-separated strings that keep the latest 20 values in
 * 0..120000 ms. onProcessStart must run first in each process, or the process-relative first-frame
 * time is stored as -1. onFirstFrame must run before onFirstContent, or the startup tier is
 * computed without this launch's frame time.
 */
package com.evdatra.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Debug
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local-only bounded operational samples. No URL, response body or business data
 * is stored here; only timings, counters and memory levels.
 */
object RuntimePerformanceTelemetryR614A4 {
    private const val PREFS = "yoren_runtime_performance_r614_a4"
    private const val MAX_SAMPLES = 20
    private const val MAX_COUNTER = 1_000_000L
    private const val KEY_FIRST_FRAME_SAMPLES = "first_frame_samples_ms"
    private const val KEY_FIRST_CONTENT_SAMPLES = "first_content_samples_ms"
    private const val KEY_DASHBOARD_SAMPLES = "dashboard_samples_ms"
    @Volatile private var processStartedAtElapsedMs: Long = 0L

    fun onProcessStart(context: Context, elapsedMs: Long = SystemClock.elapsedRealtime()) {
        processStartedAtElapsedMs = elapsedMs
        val p = prefs(context)
        p.edit()
            .putLong("process_start_count", bounded(p.getLong("process_start_count", 0L) + 1L))
            .putLong("last_process_started_at_wall_ms", System.currentTimeMillis())
            .apply()
    }

    fun onFirstFrame(context: Context, activityElapsedMs: Long) {
        val activity = activityElapsedMs.coerceAtLeast(0L)
        // Is -1 when onProcessStart has not run in this process.
        val process = elapsedFromProcessStart()
        val p = prefs(context)
        p.edit()
            .putLong("last_activity_first_frame_ms", activity)
            .putLong("last_process_first_frame_ms", process)
            .putString(KEY_FIRST_FRAME_SAMPLES, appendSample(p.getString(KEY_FIRST_FRAME_SAMPLES, null), activity))
            .apply()
    }

    fun onFirstContent(context: Context, activityElapsedMs: Long) {
        val activity = activityElapsedMs.coerceAtLeast(0L)
        val p = prefs(context)
        // Reads the stored value, which may still come from an earlier launch. If no frame was
        // ever recorded, it is -1, and content at 2000 ms yields ACCEPTABLE rather than GOOD.
        val firstFrame = p.getLong("last_activity_first_frame_ms", -1L)
        p.edit()
            .putLong("last_activity_first_content_ms", activity)
            .putString("last_startup_tier", RuntimePerformancePolicyR614A4.startupTier(firstFrame, activity))
            .putLong("last_startup_captured_at_ms", System.currentTimeMillis())
            .putString(KEY_FIRST_CONTENT_SAMPLES, appendSample(p.getString(KEY_FIRST_CONTENT_SAMPLES, null), activity))
            .apply()
    }

    fun recordDashboardLoad(
        context: Context,
        latencyMs: Long,
        ok: Boolean,
        notModified: Boolean
    ) {
        val p = prefs(context)
        // The tier uses the raw latency, while the stored latency is clamped to zero. Error and
        // 304 counts add 0 or 1 on each call.
        val editor = p.edit()
            .putLong("dashboard_load_count", bounded(p.getLong("dashboard_load_count", 0L) + 1L))
            .putLong("dashboard_error_count", bounded(p.getLong("dashboard_error_count", 0L) + if (ok) 0L else 1L))
            .putLong("dashboard_304_count", bounded(p.getLong("dashboard_304_count", 0L) + if (notModified) 1L else 0L))
            .putLong("last_dashboard_latency_ms", latencyMs.coerceAtLeast(0L))
            .putString("last_dashboard_tier", RuntimePerformancePolicyR614A4.dashboardTier(latencyMs, ok))
            .putLong("last_dashboard_captured_at_ms", System.currentTimeMillis())
        // Failed or negative-latency loads are still counted and tiered, but they never enter the
        // sample window.
        if (ok && latencyMs >= 0L) {
            editor.putString(KEY_DASHBOARD_SAMPLES, appendSample(p.getString(KEY_DASHBOARD_SAMPLES, null), latencyMs))
        }
        editor.apply()
    }

    fun recordRendererGone(context: Context, didCrash: Boolean): Int {
        val p = prefs(context)
        val previousAt = p.getLong("last_renderer_gone_at_ms", 0L)
        val now = System.currentTimeMillis()
        // A loss within 5 minutes of wall-clock time after the previous one continues the run. If
        // the previous loss was at T, a loss at T+4 min stores the old count plus one, and a loss
        // at T+6 min restarts at 1.
        val consecutive = if (previousAt > 0L && now - previousAt <= 5 * 60_000L) {
            p.getInt("renderer_consecutive_count", 0) + 1
        } else 1
        p.edit()
            .putLong("renderer_gone_count", bounded(p.getLong("renderer_gone_count", 0L) + 1L))
            .putLong("renderer_crash_count", bounded(p.getLong("renderer_crash_count", 0L) + if (didCrash) 1L else 0L))
            .putInt("renderer_consecutive_count", consecutive.coerceAtMost(20))
            .putLong("last_renderer_gone_at_ms", now)
            .putBoolean("last_renderer_did_crash", didCrash)
            .apply()
        // Returns the same capped value that was stored, so the run length never exceeds 20.
        return consecutive.coerceAtMost(20)
    }

    fun recordRendererRecovery(context: Context, delayMs: Long, allowed: Boolean) {
        val p = prefs(context)
        p.edit()
            .putLong("renderer_recovery_count", bounded(p.getLong("renderer_recovery_count", 0L) + if (allowed) 1L else 0L))
            .putLong("last_renderer_recovery_delay_ms", delayMs.coerceAtLeast(0L))
            .putBoolean("last_renderer_recovery_allowed", allowed)
            .apply()
    }

    fun recordMemoryTrim(
        context: Context,
        level: Int,
        action: RuntimePerformancePolicyR614A4.MemoryAction,
        evictedEntries: Int
    ) {
        val runtime = Runtime.getRuntime()
        // Java heap in use is the total minus the free memory. Debug.getPss reports kilobytes, and
        // -1 is stored if it throws.
        val usedHeap = (runtime.totalMemory() - runtime.freeMemory()).coerceAtLeast(0L)
        val pssKb = runCatching { Debug.getPss() }.getOrDefault(-1L)
        val p = prefs(context)
        p.edit()
            .putLong("memory_trim_count", bounded(p.getLong("memory_trim_count", 0L) + 1L))
            .putInt("last_memory_trim_level", level)
            .putString("last_memory_action", action.name)
            .putInt("last_memory_evicted_entries", evictedEntries.coerceAtLeast(0))
            .putLong("last_used_heap_bytes", usedHeap)
            .putLong("last_pss_kb", pssKb)
            .putLong("last_memory_captured_at_ms", System.currentTimeMillis())
            .apply()
    }

    /**
     * Clears the sample windows and the cumulative counters. It leaves process_start_count,
     * renderer_consecutive_count and all last_* values untouched.
     */
    fun resetCertificationWindow(context: Context) {
        prefs(context).edit()
            .remove(KEY_FIRST_FRAME_SAMPLES)
            .remove(KEY_FIRST_CONTENT_SAMPLES)
            .remove(KEY_DASHBOARD_SAMPLES)
            .putLong("dashboard_load_count", 0L)
            .putLong("dashboard_error_count", 0L)
            .putLong("dashboard_304_count", 0L)
            .putLong("renderer_gone_count", 0L)
            .putLong("renderer_crash_count", 0L)
            .putLong("renderer_recovery_count", 0L)
            .putLong("memory_trim_count", 0L)
            .putLong("certification_window_reset_at_ms", System.currentTimeMillis())
            .apply()
    }

    fun firstFrameSamples(context: Context): List<Long> =
        parseSamples(prefs(context).getString(KEY_FIRST_FRAME_SAMPLES, null))

    fun firstContentSamples(context: Context): List<Long> =
        parseSamples(prefs(context).getString(KEY_FIRST_CONTENT_SAMPLES, null))

    fun dashboardSamples(context: Context): List<Long> =
        parseSamples(prefs(context).getString(KEY_DASHBOARD_SAMPLES, null))

    /**
     * The startup tier is recomputed from the stored last timings rather than read from
     * last_startup_tier. With nothing recorded, both timings are -1 and the tier is PENDING. The
     * four trailing flags are constants, not read from storage.
     */
    fun snapshot(context: Context): JSONObject {
        val p = prefs(context)
        val firstFrame = p.getLong("last_activity_first_frame_ms", -1L)
        val firstContent = p.getLong("last_activity_first_content_ms", -1L)
        val firstFrameSamples = firstFrameSamples(context)
        val firstContentSamples = firstContentSamples(context)
        val dashboardSamples = dashboardSamples(context)
        return JSONObject()
            .put("release", RuntimePerformancePolicyR614A4.RELEASE)
            .put("contract_version", RuntimePerformancePolicyR614A4.CONTRACT_VERSION)
            .put("process_start_count", p.getLong("process_start_count", 0L))
            .put("first_frame_ms", firstFrame)
            .put("first_content_ms", firstContent)
            .put("startup_tier", RuntimePerformancePolicyR614A4.startupTier(firstFrame, firstContent))
            .put("first_frame_samples_ms", JSONArray(firstFrameSamples))
            .put("first_content_samples_ms", JSONArray(firstContentSamples))
            .put("dashboard_samples_ms", JSONArray(dashboardSamples))
            .put("sample_window_max", MAX_SAMPLES)
            .put("dashboard_load_count", p.getLong("dashboard_load_count", 0L))
            .put("dashboard_error_count", p.getLong("dashboard_error_count", 0L))
            .put("dashboard_304_count", p.getLong("dashboard_304_count", 0L))
            .put("last_dashboard_latency_ms", p.getLong("last_dashboard_latency_ms", -1L))
            .put("last_dashboard_tier", p.getString("last_dashboard_tier", "NONE") ?: "NONE")
            .put("renderer_gone_count", p.getLong("renderer_gone_count", 0L))
            .put("renderer_crash_count", p.getLong("renderer_crash_count", 0L))
            .put("renderer_recovery_count", p.getLong("renderer_recovery_count", 0L))
            .put("renderer_consecutive_count", p.getInt("renderer_consecutive_count", 0))
            .put("last_renderer_recovery_delay_ms", p.getLong("last_renderer_recovery_delay_ms", 0L))
            .put("memory_trim_count", p.getLong("memory_trim_count", 0L))
            .put("last_memory_trim_level", p.getInt("last_memory_trim_level", -1))
            .put("last_memory_action", p.getString("last_memory_action", "NONE") ?: "NONE")
            .put("last_memory_evicted_entries", p.getInt("last_memory_evicted_entries", 0))
            .put("last_used_heap_bytes", p.getLong("last_used_heap_bytes", -1L))
            .put("last_pss_kb", p.getLong("last_pss_kb", -1L))
            .put("certification_window_reset_at_ms", p.getLong("certification_window_reset_at_ms", 0L))
            .put("local_only", true)
            .put("server_ingest", false)
            .put("raw_url_storage", false)
            .put("business_payload_storage", false)
    }

    /**
     * The -1 sentinel marks an unknown start. Clamping to zero keeps the result non-negative.
     */
    private fun elapsedFromProcessStart(): Long {
        val start = processStartedAtElapsedMs
        return if (start > 0L) {
            (SystemClock.elapsedRealtime() - start).coerceAtLeast(0L)
        } else -1L
    }

    /**
     * An out-of-range sample is dropped, but the existing list is still re-parsed and rewritten.
     * With 20 stored values, adding one drops the oldest.
     */
    private fun appendSample(raw: String?, sample: Long): String {
        val values = parseSamples(raw).toMutableList()
        if (sample in 0L..120_000L) values += sample
        return values.takeLast(MAX_SAMPLES).joinToString(",")
    }

    /**
     * For null, the empty string splits into one blank entry, which toLongOrNull rejects, so the
     * result is an empty list. Malformed or out-of-range entries are skipped rather than failing.
     */
    private fun parseSamples(raw: String?): List<Long> = (raw ?: "")
        .split(',')
        .mapNotNull { it.trim().toLongOrNull() }
        .filter { it in 0L..120_000L }
        .takeLast(MAX_SAMPLES)

    /**
     * A negative sum becomes 0, and counters stop rising at 1,000,000.
     */
    private fun bounded(value: Long): Long = value.coerceIn(0L, MAX_COUNTER)
    /**
     * Uses the application context, so any Context the caller passes opens the same file.
     */
    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
