/*
 * Declares fixed settings for recovering the WebView renderer: release tags, flags that are all
 * false except SAFE_ROUTE_ONLY, a request header name, and a limit of at most three recoveries per
 * window.
 */
package com.evdatra.app

internal object WebViewRendererRecoveryContract {
    const val RELEASE = "LK24H_APP_WEBVIEW_RENDERER_MEMORY_RESILIENCE_B23_R1_FIXED_R1"
    const val VERSION = "v20260720_app_webview_renderer_memory_resilience_b23_r1_fixed_r1_locked"
    const val CONTRACT_VERSION = "LK24H_WEBVIEW_RENDERER_RECOVERY_CONTRACT_V1"

    const val DATABASE_MIGRATION = false
    const val SERVER_DELETE_ALLOWED = false
    const val BUSINESS_ACTION_REPLAY = false
    const val QUERY_REPLAY = false
    const val FORM_REPLAY = false
    const val PAYMENT_REPLAY = false
    const val SAFE_ROUTE_ONLY = true

    const val REQUEST_HEADER = "X-LK24H-WebView-Renderer-Recovery"
    /**
     * 5 × 60 × 1000 gives 300,000 ms, which is five minutes; the Long suffix keeps the product a
     * Long.
     */
    const val RECOVERY_WINDOW_MS = 5 * 60 * 1000L
    const val MAX_RECOVERIES_PER_WINDOW = 3

    // Không cho server/backend phát lệnh khôi phục renderer từ xa.
    const val REMOTE_RECOVERY_COMMAND_ALLOWED = false
}
