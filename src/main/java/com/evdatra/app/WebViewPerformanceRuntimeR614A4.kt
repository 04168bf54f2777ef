/*
 * Tunes a WebView once through configure and reacts to memory pressure through onTrimMemory. The
 * trim level is mapped by RuntimePerformancePolicyR614A4.memoryAction, and stronger actions clear
 * more WebView state. Each WebView call is wrapped in runCatching, so one failing call does not
 * skip the others.
 */
package com.evdatra.app

import android.content.Context
import android.os.Build
import android.webkit.WebView

/** Applies WebView renderer priority, pre-raster settings and memory-trim handling. */
object WebViewPerformanceRuntimeR614A4 {
    private const val WAIVED_WHEN_NOT_VISIBLE = true

    fun configure(webView: WebView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The bound priority is waived while the view is not visible, letting its renderer be
            // treated as lower priority. The call is made only on API 26 and above.
            runCatching { webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_BOUND, WAIVED_WHEN_NOT_VISIBLE) }
        }
        runCatching { webView.settings.offscreenPreRaster = false }
    }

    fun onTrimMemory(context: Context, webView: WebView?, level: Int, imageEntriesEvicted: Int) {
        val action = RuntimePerformancePolicyR614A4.memoryAction(level)
        when (action) {
            RuntimePerformancePolicyR614A4.MemoryAction.NONE -> Unit
            RuntimePerformancePolicyR614A4.MemoryAction.RELEASE_TRANSIENT ->
                runCatching { webView?.clearMatches() }
            RuntimePerformancePolicyR614A4.MemoryAction.TRIM_CACHES -> {
                runCatching { webView?.clearMatches() }
                runCatching { webView?.clearFormData() }
            }
            RuntimePerformancePolicyR614A4.MemoryAction.AGGRESSIVE -> {
                runCatching { webView?.stopLoading() }
                runCatching { webView?.clearMatches() }
                runCatching { webView?.clearFormData() }
            }
        }
        // Telemetry is recorded for every level, including NONE and a null webView, and
        // imageEntriesEvicted is passed through unchanged.
        RuntimePerformanceTelemetryR614A4.recordMemoryTrim(context, level, action, imageEntriesEvicted)
    }
}
