/*
 * Takes the crop rectangle reported by the readiness wait and requests a visual-state callback
 * from the WebView. This defers the capture until the content drawn up to that point is ready to
 * be shown.
 */
package com.evdatra.app

import android.graphics.Bitmap
import android.webkit.WebView
import android.widget.FrameLayout

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation

class WebViewReadyCallback(
    private val webView: WebView,
    private val activity: MainActivity,
    private val thermalAware: Boolean,
    private val targetPrintWidthPx: Int,
    private val effectiveRenderScale: Float,
    private val host: FrameLayout,
    private val finished: Ref.BooleanRef,
    private val cont: CancellableContinuation<List<Bitmap>>,
) : (Int, Int, Int, Int) -> Unit {
    override fun invoke(cropLeft: Int, cropTop: Int, cssWidth: Int, cssHeight: Int) {
        // The current wall-clock time serves as the request id. VisualStateReadyCallback never
        // compares it, so its value has no effect on the chain.
        webView.postVisualStateCallback(
            System.currentTimeMillis(),
            VisualStateReadyCallback(
                cropLeft,
                cropTop,
                cssWidth,
                cssHeight,
                activity,
                thermalAware,
                targetPrintWidthPx,
                effectiveRenderScale,
                webView,
                host,
                finished,
                cont,
            ),
        )
    }
}
