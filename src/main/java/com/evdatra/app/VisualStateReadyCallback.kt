/*
 * Handles the WebView's visual-state notification for a ready receipt. It posts
 * CompleteCaptureRunnable on the main looper after 120 ms, carrying the crop rectangle and render
 * settings unchanged. The requestId given to onComplete is not checked.
 */
package com.evdatra.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation

class VisualStateReadyCallback(
    private val cropLeft: Int,
    private val cropTop: Int,
    private val cssWidth: Int,
    private val cssHeight: Int,
    private val activity: MainActivity,
    private val thermalAware: Boolean,
    private val targetPrintWidthPx: Int,
    private val effectiveRenderScale: Float,
    private val webView: WebView,
    private val host: FrameLayout,
    private val finished: Ref.BooleanRef,
    private val cont: CancellableContinuation<List<Bitmap>>,
) : WebView.VisualStateCallback() {
    override fun onComplete(requestId: Long) {
        // postDelayed returns at once, so onComplete does not wait for the capture. The 120 ms is
        // added on top of the visual-state signal before captureWhenReady runs.
        Handler(Looper.getMainLooper()).postDelayed(
            CompleteCaptureRunnable(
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
            120,
        )
    }
}
