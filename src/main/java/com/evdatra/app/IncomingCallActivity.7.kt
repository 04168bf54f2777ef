package com.evdatra.app

import android.net.Uri
import android.os.Build
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

class IncomingCallActivity : ComponentActivity() {
    private var callWebView: WebView? = null

    companion object {
        private val BASE_URL: String get() = AppConfig.BASE_URL
    }

    @Composable
    private fun CallWebViewScreen(url: String, activity: IncomingCallActivity) {
        BackHandler(enabled = true) {
            activity.handleInCallBackPressed()
        }

        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).also { wv ->
                    callWebView = wv
                    try {
                        wv.setLayerType(android.view.View.LAYER_TYPE_NONE, null)
                        wv.setBackgroundColor(android.graphics.Color.BLACK)
                    } catch (_: Exception) {
                    }

                    val settings = wv.settings
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.databaseEnabled = true
                    settings.loadWithOverviewMode = true
                    settings.useWideViewPort = true
                    settings.setSupportZoom(false)
                    settings.allowFileAccess = false
                    settings.allowContentAccess = false
                    settings.allowFileAccessFromFileURLs = false
                    settings.allowUniversalAccessFromFileURLs = false
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        settings.safeBrowsingEnabled = true
                    }
                    settings.mediaPlaybackRequiresUserGesture = false
                    settings.javaScriptCanOpenWindowsAutomatically = false
                    val defaultUa = settings.userAgentString.orEmpty()
                    settings.userAgentString = "$defaultUa LKAppAndroidCall/1.0"

                    try {
                        val cookieManager = android.webkit.CookieManager.getInstance()
                        cookieManager.setAcceptCookie(true)
                        cookieManager.setAcceptThirdPartyCookies(wv, false)
                    } catch (_: Throwable) {
                        // Cookie policy is optional hardening only.
                    }

                    // The call bridges are exposed only while the top-level URL path is /call.php.
                    val androidCallBridge = IncomingAndroidCallBridge(activity)
                    val scriptController = PrivilegedWebBridgeControllerB47(
                        activity,
                        linkedMapOf(
                            "AndroidCallBridge" to androidCallBridge,
                            "LKCallBridge" to androidCallBridge,
                            "LKMediaGuard" to WebMediaGuard.bridgeObjectB47()
                        ),
                        { candidate: String? ->
                            runCatching {
                                Uri.parse(candidate ?: "").path == "/call.php"
                            }.getOrDefault(false)
                        }
                    )
                    scriptController.updateForTopLevelUrl(wv, url)

                    wv.webChromeClient = CallWebChromeClient(this@IncomingCallActivity, activity)
                    wv.webViewClient = CallWebViewClient(
                        activity,
                        scriptController,
                        this@IncomingCallActivity
                    )
                    wv.loadUrl(url)
                }
            }
        )
    }
}
