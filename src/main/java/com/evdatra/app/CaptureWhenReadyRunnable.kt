/*
 * Binds a crop rectangle and the render settings to one captureWhenReady call, so that the capture
 * can be posted as a Runnable. Every field is passed on unchanged.
 */
package com.evdatra.app

import android.graphics.Bitmap
import android.webkit.WebView
import android.widget.FrameLayout

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CancellableContinuation

class CaptureWhenReadyRunnable(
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
) : Runnable {
    override fun run() {
        // The four crop values are the first constructor parameters, but captureWhenReady takes
        // them last, after the continuation. If either list is reordered, the pairs must stay
        // matched.
        captureWhenReady(
            activity,
            thermalAware,
            targetPrintWidthPx,
            effectiveRenderScale,
            webView,
            host,
            finished,
            cont,
            cropLeft,
            cropTop,
            cssWidth,
            cssHeight,
        )
    }
}
