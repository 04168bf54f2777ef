/*
 * Rate-limits WebView renderer recovery and keeps counters about renderer loss and memory trims in
 * one private SharedPreferences file. decide picks a route, reads the current window's start and
 * count, and writes the updated window back before returning its verdict. recordGone,
 * recordRecoveryCommitted and recordMemoryTrim each add to their own counters in the same file,
 * and snapshot reads everything back as JSON. Both decide and recordGone write last_decision_code,
 * so the value reflects whichever of them ran last.
 */
package com.evdatra.app

import android.content.Context
import android.webkit.RenderProcessGoneDetail

import org.json.JSONObject

object WebViewRendererRecovery {
    private const val PREFS = "lk24h_webview_renderer_recovery_b23"

    data class Decision(val allowed: Boolean, val route: String, val code: String)

    fun decide(context: Context, currentUrl: String?, fallbackUrl: String?): Decision {
        /**
         * The route falls back from the current URL to the fallback URL to BASE_URL, and the
         * literal is used only if none of them passes sanitizeRoute.
         */
        val route = RuntimeContinuityGuard.sanitizeRoute(currentUrl)
            ?: RuntimeContinuityGuard.sanitizeRoute(fallbackUrl)
            ?: RuntimeContinuityGuard.sanitizeRoute(AppConfig.BASE_URL)
            ?: "https://portal.example/"
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        /**
         * Both keys default to zero on first use, and a start of 0 makes sameWindow false.
         */
        val start = prefs.getLong("window_started_at_ms", 0L)
        val count = prefs.getInt("window_recovery_count", 0)
        // At most 3 recoveries per 5-minute window
        val sameWindow = start > 0L && now - start <= WebViewRendererRecoveryContract.RECOVERY_WINDOW_MS
        /**
         * Once the window has expired, the count restarts at 0 and the window start moves to now.
         */
        val nextCount = if (sameWindow) count else 0
        /**
         * If the maximum were 3, a fourth call inside one window would see a stored count of 3 and
         * be refused, and the count would stay at 3 because refusals are not counted.
         */
        val allowed = nextCount < WebViewRendererRecoveryContract.MAX_RECOVERIES_PER_WINDOW
        /**
         * The window start is kept until it expires, so the window is fixed from its first
         * recovery rather than sliding. apply writes asynchronously.
         */
        prefs.edit()
            .putLong("window_started_at_ms", if (sameWindow) start else now)
            .putInt("window_recovery_count", if (allowed) nextCount + 1 else nextCount)
            .putLong("last_decision_at_ms", now)
            .putString("last_safe_route", route)
            .putString("last_decision_code", if (allowed) "RECOVERY_ALLOWED" else "RECOVERY_RATE_LIMITED")
            .apply()
        return Decision(
            allowed,
            route,
            if (allowed) "RECOVERY_ALLOWED" else "RECOVERY_RATE_LIMITED"
        )
    }

    /**
     * Leaves the window counters untouched and stores only the given decision's allowed flag and
     * code next to the crash data.
     */
    fun recordGone(context: Context, detail: RenderProcessGoneDetail?, decision: Decision) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val crash = RendererProcessGoneCompat.didCrash(detail)
        val priority = RendererProcessGoneCompat.rendererPriorityAtExit(detail)
        prefs.edit()
            .putLong("renderer_gone_count", prefs.getLong("renderer_gone_count", 0L) + 1L)
            .putLong("renderer_crash_count", prefs.getLong("renderer_crash_count", 0L) + if (crash) 1L else 0L)
            .putLong("last_renderer_gone_at_ms", System.currentTimeMillis())
            .putBoolean("last_did_crash", crash)
            .putInt("last_renderer_priority", priority)
            .putBoolean("last_recovery_allowed", decision.allowed)
            .putString("last_decision_code", decision.code)
            .apply()
    }

    /**
     * Counts recoveries actually carried out, which can differ from the number decide allowed.
     */
    fun recordRecoveryCommitted(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit()
            .putLong("recovery_committed_count", prefs.getLong("recovery_committed_count", 0L) + 1L)
            .putLong("last_recovery_committed_at_ms", System.currentTimeMillis())
            .apply()
    }

    fun recordMemoryTrim(context: Context, level: Int, evictedEntries: Int) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit()
            .putLong("memory_trim_count", prefs.getLong("memory_trim_count", 0L) + 1L)
            .putLong("last_memory_trim_at_ms", System.currentTimeMillis())
            .putInt("last_memory_trim_level", level)
            .putInt("last_memory_evicted_entries", evictedEntries.coerceAtLeast(0))
            .apply()
    }

    /**
     * window_recovery_count is reported as stored, even if its window has since expired, because
     * snapshot does not check the time.
     */
    fun snapshot(context: Context): JSONObject {
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // When nothing has been recorded, the code is "NONE" and the trim level is -1.
        return JSONObject()
            .put("contract_version", "LK24H_WEBVIEW_RENDERER_RECOVERY_CONTRACT_V1")
            .put("release", "LK24H_APP_WEBVIEW_RENDERER_MEMORY_RESILIENCE_B23_R1_FIXED_R1")
            .put("renderer_gone_count", p.getLong("renderer_gone_count", 0L))
            .put("renderer_crash_count", p.getLong("renderer_crash_count", 0L))
            .put("recovery_committed_count", p.getLong("recovery_committed_count", 0L))
            .put("last_recovery_allowed", p.getBoolean("last_recovery_allowed", false))
            .put("last_decision_code", p.getString("last_decision_code", "NONE") ?: "NONE")
            .put("window_recovery_count", p.getInt("window_recovery_count", 0))
            .put("max_recoveries_per_window", WebViewRendererRecoveryContract.MAX_RECOVERIES_PER_WINDOW)
            .put("recovery_window_ms", WebViewRendererRecoveryContract.RECOVERY_WINDOW_MS)
            .put("memory_trim_count", p.getLong("memory_trim_count", 0L))
            .put("last_memory_trim_level", p.getInt("last_memory_trim_level", -1))
            .put("last_memory_evicted_entries", p.getInt("last_memory_evicted_entries", 0))
            .put("safe_route_only", true)
            .put("query_replay", false)
            .put("form_replay", false)
            .put("business_action_replay", false)
            .put("payment_replay", false)
            .put("server_delete_allowed", false)
            .put("remote_recovery_command_allowed", false)
            .put("database_migration", false)
    }
}
