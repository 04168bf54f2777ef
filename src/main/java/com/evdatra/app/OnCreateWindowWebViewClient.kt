/*
 * Sends every URL seen by a temporary WebView to onCreateWindowConsume, together with the shared
 * consumed flag, the activity, the source WebView, the chrome client and the temporary WebView.
 * Both URL-override overloads and onPageStarted share this path, so a navigation reaches the
 * helper however the WebView reports it.
 */
package com.evdatra.app

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlin.jvm.internal.Ref

class OnCreateWindowWebViewClient(
    private val consumed: Ref.BooleanRef,
    private val activity: MainActivity,
    private val src: WebView,
    private val host: CreateWindowChromeClient,
    private val tempWebView: WebView,
) : WebViewClient() {
    /**
     * A null request passes a null URL. Returning true tells WebView not to load the URL itself.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
        return onCreateWindowConsume(consumed, activity, src, host, tempWebView, request?.url?.toString())
    }

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean =
        onCreateWindowConsume(consumed, activity, src, host, tempWebView, url)

    /**
     * The helper's return value is ignored here, so page loading continues whatever it decides.
     */
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        onCreateWindowConsume(consumed, activity, src, host, tempWebView, url)
    }
}
