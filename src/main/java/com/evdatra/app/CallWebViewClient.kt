package com.evdatra.app

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity

/**
 * WebView client of the in-call WebView: the call bridges follow the top-level URL (attached only
 * on /call.php), and links leaving the trusted call origin go to the call screen's URL policy.
 */
class CallWebViewClient(
    private val activity: IncomingCallActivity,
    private val scriptController: PrivilegedWebBridgeControllerB47,
    private val owner: ComponentActivity,
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (request == null || !request.isForMainFrame) return false
        // A closing screen loads nothing more.
        if (owner.isFinishing) return true
        return activity.handleCallWebViewUrl(request.url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        scriptController.updateForTopLevelUrl(view, url)
        super.onPageStarted(view, url, favicon)
    }
}
