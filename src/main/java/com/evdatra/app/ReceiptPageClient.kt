/*
 * Starts or ends the receipt capture chain from WebView load events. When a page finishes, the
 * ready-wait stage is scheduled on the main looper. When the main-frame load fails, the capture
 * ends through finishError, using the same finished flag, continuation, WebView and host.
 */
package com.evdatra.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation

class ReceiptPageClient(
    private val activity: MainActivity,
    private val webView: WebView,
    private val paper: String,
    private val thermalAware: Boolean,
    private val targetPrintWidthPx: Int,
    private val effectiveRenderScale: Float,
    private val host: FrameLayout,
    private val finished: Ref.BooleanRef,
    private val cont: CancellableContinuation<List<Bitmap>>,
) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) {
        // The 260 ms delay runs on the main looper, so the next stage reaches the WebView from the
        // main thread. Each onPageFinished call posts its own runnable.
        Handler(Looper.getMainLooper()).postDelayed(
            ReadyWaitRunnable(
                activity,
                webView,
                paper,
                thermalAware,
                targetPrintWidthPx,
                effectiveRenderScale,
                host,
                finished,
                cont,
            ),
            260,
        )
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        // A null request or a failed subresource leaves the capture running. Only a failing
        // main-frame load ends it.
        if (request?.isForMainFrame != true) return
        finishError(finished, cont, webView, host, IllegalStateException("WebView lỗi khi render hóa đơn"))
    }
}
