/*
 * Adapts cleanup to a (Throwable?) -> Unit handler. The throwable is ignored, so every call runs
 * cleanup on the same WebView and host, whether or not it has a cause.
 */
package com.evdatra.app

import android.widget.FrameLayout
import android.webkit.WebView

class ReceiptCleanupCallback(
    private val webView: WebView,
    private val host: FrameLayout,
) : (Throwable?) -> Unit {
    override fun invoke(throwable: Throwable?) {
        cleanup(webView, host)
    }
}
