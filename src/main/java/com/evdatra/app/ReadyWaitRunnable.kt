/*
 * Second stage of the receipt capture chain, posted 260 ms after the page finishes loading. It
 * asks MainActivity to wait until the WebView content for the given paper is ready. It then hands
 * the reported crop rectangle to a WebViewReadyCallback, which starts the visual-state step.
 */
package com.evdatra.app

import android.graphics.Bitmap
import android.webkit.WebView
import android.widget.FrameLayout

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation

class ReadyWaitRunnable(
    private val activity: MainActivity,
    private val webView: WebView,
    private val paper: String,
    private val thermalAware: Boolean,
    private val targetPrintWidthPx: Int,
    private val effectiveRenderScale: Float,
    private val host: FrameLayout,
    private val finished: Ref.BooleanRef,
    private val cont: CancellableContinuation<List<Bitmap>>,
) : Runnable {
    override fun run() {
        // Built before the wait starts, so the callback holds the same finished flag and
        // continuation that every other stage shares by reference.
        val onReady = WebViewReadyCallback(
            webView,
            activity,
            thermalAware,
            targetPrintWidthPx,
            effectiveRenderScale,
            host,
            finished,
            cont,
        )
        // The two wait parameters between paper and the callback keep their defaults.
        activity.waitForWebViewContentReady(webView, paper) { cropLeft, cropTop, cssWidth, cssHeight ->
            onReady(cropLeft, cropTop, cssWidth, cssHeight)
        }
    }
}
