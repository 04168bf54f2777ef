/*
 * Hosts the app's main web content in a Compose-wrapped WebView and routes the page lifecycle and
 * error callbacks of that WebView to the activity. WebViewScreen builds and configures the
 * WebView, registers the script bridges through a controller that every navigation and commit
 * callback re-evaluates against the current top-level URL, and picks the first URL to load.
 * Remembered Compose state lives outside the WebView, so it survives a renderer crash. The crash
 * handler stores a recovery URL and bumps a generation counter, which rebuilds the WebView through
 * key(). Main-frame load errors lead to the offline helpers at the bottom, which either open a
 * native POS activity or render an HTML fallback page.
 */
package com.evdatra.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.SystemClock
import android.text.TextUtils
import android.view.View
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SafeBrowsingResponse
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import java.io.ByteArrayInputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Composable that owns one WebView per renderer generation; the activity is passed in because
 * nearly every callback reports to it, and activity.mainWebView is pointed at whichever WebView is
 * current.
 */
@Composable
fun WebViewScreen(
    url: String,
    activity: MainActivity
) {
    // Used by the back handler; the WebView itself is built from the factory's ctx instead.
    val context = LocalContext.current
    // Current WebView for the back handler, set in the factory and cleared to null when the
    // renderer dies, so back presses made during recovery fall through to the exit logic.
    val webViewState = remember { mutableStateOf<WebView?>(null) }
    // Wall-clock millis of the last back press that showed the exit toast; starting at 0 means the
    // first press never exits.
    val lastBackPress = remember { mutableStateOf(0L) }
    // Starts true so the splash covers the first load; hidden on commit, finish, main-frame error
    // or TLS rejection, and set true again when the renderer is lost.
    val showSplash = remember { mutableStateOf(true) }
    // Incremented only by the renderer-gone handler; as the key below, each new value throws away
    // the old AndroidView and runs the factory again.
    val rendererGeneration = remember { mutableStateOf(0) }
    // Null until a renderer loss; then either the route chosen by the recovery decision or
    // about:blank when recovery is refused. When non-null, the rebuilt factory loads it instead of
    // the normal start URL.
    val rendererRecoveryUrl = remember { mutableStateOf<String?>(null) }
    // Set from the recovery decision; when true, the next factory shows a static protection page
    // and loads no URL.
    val rendererRecoveryBlocked = remember { mutableStateOf(false) }

    // Web history is unwound first; only when the WebView cannot go back does the
    // double-press-to-exit rule apply.
    BackHandler(enabled = true) {
        val wv = webViewState.value
        if (wv != null && wv.canGoBack()) {
            wv.goBack()
        } else {
            val now = System.currentTimeMillis()
            // For example, a press at 10,000 ms after one at 9,000 ms gives 1,000 < 2,000 and
            // finishes the activity. A press at 12,500 ms after one at 10,000 ms gives 2,500, so
            // the toast is shown again and the timer is reset.
            if (now - lastBackPress.value < 2000L) {
                (context as? Activity)?.finish()
            } else {
                lastBackPress.value = now
                Toast.makeText(context, "Nhấn lần nữa để thoát", Toast.LENGTH_SHORT).show()
            }
        }
    }

    val isTablet = activity.isTabletDevice()

    Box(modifier = Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.TopStart) {
        // Because key() changes with rendererGeneration, a bump disposes this subtree and calls
        // the factory again, while the remember-ed state above is kept.
        key(rendererGeneration.value) {
        // Runs once per generation. It builds the WebView, wires every client and bridge, and then
        // loads exactly one of three starting documents before returning the view.
        AndroidView(factory = { ctx ->
            val safeBottomDp = 0
            val webView = WebView(ctx).apply {
                try {
                    if (isTablet) {
                        setLayerType(View.LAYER_TYPE_NONE, null)
                    } else {
                        setLayerType(View.LAYER_TYPE_NONE, null)
                    }
                    setBackgroundColor(android.graphics.Color.WHITE)
                } catch (_: Exception) {}

                // Performance configuration runs before the WebView is published to state or to
                // the activity.
                WebViewPerformanceRuntimeR614A4.configure(this)
                // Both references are written here, so the back handler and the activity see the
                // new instance before any page loads.
                webViewState.value = this
                activity.mainWebView = this
                // Touch bridge: on touch down/up, ask parents not to
                // intercept the WebView's touch events.
                setOnTouchListener { v, event ->
                    when (event.actionMasked) {
                        android.view.MotionEvent.ACTION_DOWN,
                        android.view.MotionEvent.ACTION_UP -> {
                            if (event.actionMasked == android.view.MotionEvent.ACTION_DOWN) {
                                // Only ACTION_DOWN counts as a user interaction; ACTION_UP just
                                // repeats the intercept request below.
                                activity.noteWebUserInteractionFix17()
                            }
                            // Without this, a scrolling parent could take over a drag that began
                            // inside the page.
                            v.parent?.requestDisallowInterceptTouchEvent(true)
                            if (!v.hasFocus()) {
                                v.clearFocus()
                                v.isPressed = false
                            }
                        }
                    }
                    // Returning false leaves the event unconsumed, so the WebView still handles
                    // taps and scrolling itself.
                    false
                }
                // Called with 0 at creation time; applyWebInsets is the only shown code that
                // passes a measured bottom inset.
                activity.applySafeBottomToWeb(safeBottomDp)
            }

            try {
                // Wrapped in try/catch like the layer setup, so a cookie setup failure does not
                // stop the WebView from being built.
                val cm = CookieManager.getInstance()
                cm.setAcceptCookie(true)

                // Keep first-party/session cookies while refusing third-party cookies.
                cm.setAcceptThirdPartyCookies(webView, false)
            } catch (_: Exception) {}

            webView.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                databaseEnabled = true
                loadWithOverviewMode = true
                useWideViewPort = true
                setSupportZoom(false)
                setGeolocationEnabled(true)

                // Web security boundary: no file-URL access and no mixed content.
                allowFileAccess = false
                allowContentAccess = true
                allowFileAccessFromFileURLs = false
                allowUniversalAccessFromFileURLs = false
                // An https page may not load any http subresource at all, rather than only some
                // types of it.
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The flag is set only on API 26+, the level this setting needs;
                    // onSafeBrowsingHit below handles the hits.
                    safeBrowsingEnabled = true
                }

                // Media may start without a user tap, which pages such as the live room rely on.
                mediaPlaybackRequiresUserGesture = false
                // Multiple windows are enabled, but scripts cannot open them without a user
                // gesture.
                setSupportMultipleWindows(true)
                javaScriptCanOpenWindowsAutomatically = false

                // UA append: allow server to detect Android app
                val base = this.userAgentString ?: ""
                // A blank version name becomes "1.0", so the agent ends with " LKAppAndroid/1.0"
                // instead of an empty version.
                val ver = activity
                    .getAppVersionName()
                    .ifBlank { "1.0" }
                // The token is appended to the system agent, so anything that matches the stock
                // agent still matches.
                this.userAgentString = "$base LKAppAndroid/$ver"
            }

            val webBridgeFeatures = linkedMapOf<String, Any>(
                "LKApp" to LoginBridge(activity),
                "LKCallBridge" to CallBridge(activity),
                "LKNotifyBridge" to NotifyBridge(activity),
                "LKSoundBridge" to SoundBridge(activity),
                "LKDeviceSettingsBridge" to DeviceSettingsBridgeR613W1(activity),
                "LKNavigationBridge" to NavigationBridgeR614A2(activity),
                "LKLiveApp" to LiveStudioBridge(activity),
                "LKOfflineBridge" to OfflineBridgeJs(activity),
                "LKLocalCore" to UserLocalFirstBridgeR617Fix19(activity),
                "LKLocalComms" to UserCommunicationsBridgeR617Fix20(activity),
                "LKLocalTransactions" to UserTransactionsBridgeR617Fix22(activity),
                "LKMediaGuard" to WebMediaGuard.bridgeObjectB47(),
                "LKWifiSync" to YorenWifiSyncBridge(activity)
            )

            val privilegedWebBridgeController =
                PrivilegedWebBridgeControllerB47(
                    context = activity,
                    bindings = webBridgeFeatures,
                    bindingPredicate = { featureName, topLevelUrl ->
                        YorenOnlineCapabilityBridgeAuthorizerR617Build32
                            .interfaceAllowed(activity, featureName, topLevelUrl)
                    }
                )
            privilegedWebBridgeController.detach(webView)

            DriverNativePresenceR689Bridge.install(activity, webView)

            webView.webChromeClient = MainActivityWebChromeClient(activity)

            webView.setDownloadListener { dlUrl, userAgent, contentDisposition, mimeType, _ ->
                activity.enqueueDeviceLocalDownload(dlUrl, userAgent, contentDisposition, mimeType)
            }

            webView.webViewClient = object : WebViewClient() {
                // Elapsed-realtime timestamp of the latest onPageStarted; it stays 0 until a page
                // starts, and the journal entries then record -1 instead of a duration.
                private var pageStartedAtMs = 0L

                @Deprecated("Deprecated in Java")
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    // Legacy overload with no frame information, so every URL it sees is treated
                    // as a top-level navigation.
                    if (url == null) return false
                    activity.onBuild32TopLevelNavigationStarted(url)
                    privilegedWebBridgeController.updateForTopLevelUrl(view, url)
                    // Whatever handleUrl returns decides the outcome: true keeps the WebView from
                    // loading the URL, false lets it load.
                    return handleUrl(ctx, Uri.parse(url))
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // A request without a URL is left for the WebView to load normally.
                    val uri = request?.url ?: return false

                    // For main-frame navigations, bridge permissions are re-evaluated for the new
                    // URL before handleUrl decides whether the load proceeds.
                    if (request.isForMainFrame) {
                        activity.onBuild32TopLevelNavigationStarted(uri.toString())
                        privilegedWebBridgeController.updateForTopLevelUrl(view, uri.toString())
                    } else if (!SecurityPenetrationSupplyChainB47.isExactPrivilegedOrigin(uri.toString())) {
                        // Subframe navigation to a non-privileged origin is
                        // blocked and recorded.
                        SecurityPenetrationSupplyChainB47.recordEvent(
                            activity,
                            "cross_origin_subframe_blocked",
                            uri.host.orEmpty()
                        )
                        // Returning true cancels the subframe navigation without sending it to
                        // handleUrl.
                        return true
                    }

                    return handleUrl(ctx, uri)
                }

                // Called for every resource request, including subresources, on a WebView
                // background thread, so it only reads the request and calls static helpers.
                override fun shouldInterceptRequest(
                    view: WebView?,
                    request: WebResourceRequest?
                ): WebResourceResponse? {
                    val req = request ?: return null
                    val target = req.url?.toString().orEmpty()
                    // Detection relies on the Accept header; a subframe request without text/html
                    // or xhtml in it is not treated as a document and passes through.
                    val accept = req.requestHeaders["Accept"].orEmpty().lowercase()
                    val isHtmlRequest = accept.contains("text/html") ||
                        accept.contains("application/xhtml+xml")
                    // Main-frame documents are never blocked here; only HTML loaded into frames
                    // from origins other than the exact privileged ones.
                    if (!req.isForMainFrame &&
                        isHtmlRequest &&
                        !SecurityPenetrationSupplyChainB47.isExactPrivilegedOrigin(target)
                    ) {
                        SecurityPenetrationSupplyChainB47.recordEvent(
                            activity,
                            "cross_origin_document_blocked",
                            req.url?.host.orEmpty()
                        )
                        // An empty 403 body with no-store replaces the document, so the frame
                        // shows nothing and the response is not cached.
                        return WebResourceResponse(
                            "text/plain",
                            "UTF-8",
                            403,
                            "Blocked by Yoren security",
                            mapOf("Cache-Control" to "no-store"),
                            ByteArrayInputStream(ByteArray(0))
                        )
                    }
                    // Every other request uses the default behaviour, which lets the network load
                    // it.
                    return super.shouldInterceptRequest(view, req)
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    // Resets the load timer used by the commit and error journal entries for this
                    // page.
                    pageStartedAtMs = SystemClock.elapsedRealtime()
                    activity.noteMainWebTopLevelUrlFix18(url)
                    activity.onDriverNativePresenceR689Navigation(url)
                    activity.onBuild32TopLevelNavigationStarted(url)
                    // Bridge capability follows the document as soon as
                    // navigation starts.
                    privilegedWebBridgeController.updateForTopLevelUrl(view, url)
                    activity.onMainWebPermissionNavigationStarted(url)
                    activity.rotateNativeArchiveSession(url)
                }

                override fun onPageCommitVisible(view: WebView?, url: String?) {
                    // Commit is the first point where the new page is painted, so the splash is
                    // hidden here instead of waiting for onPageFinished.
                    super.onPageCommitVisible(view, url)
                    activity.noteMainWebTopLevelUrlFix18(url)
                    activity.onBuild32TopLevelCommitted(url)
                    privilegedWebBridgeController.updateForTopLevelUrl(view, url)
                    activity.applyBuild31OnlineWebAuthorityChrome(view)
                    showSplash.value = false
                    activity.markFirstContentVisibleFromWebView(url)
                    // POS startup preparation runs on the IO dispatcher and only when a URL is
                    // known, keeping disk work off the main thread.
                    activity.lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                        if (url != null) PosOfflineStartupGateR617Fix6.prepareFromCommittedPos(activity, url)
                    }
                    activity.lifecycleScope.launch(kotlinx.coroutines.Dispatchers.IO) {
                        // Duration from page start to first visible paint, for example started at
                        // 12,000 ms and visible at 12,450 ms gives 450. A 0 start records -1, and
                        // a negative difference is clamped to 0.
                        ProductionObservabilityJournal.record(
                            activity.applicationContext,
                            "webview_page",
                            "VISIBLE",
                            "MAIN_CONTENT",
                            if (pageStartedAtMs > 0L) (SystemClock.elapsedRealtime() - pageStartedAtMs).coerceAtLeast(0L) else -1L,
                            detail = JSONObject().put("route", ProductionObservabilityJournal.routeLabel(url))
                        )
                    }
                    // Posted to the view's queue so the visual safe mode and live-room fixes run
                    // after this callback returns.
                    view?.post {
                        activity.installWebViewVisualSafeMode()
                        if (activity.isUnifiedLiveRoomUrl(url)) {
                            activity.stabilizeUnifiedLiveInteraction()
                        }
                    }
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    // Repeats the commit-time steps, so the splash, bridge state and authority
                    // chrome are updated even when no onPageCommitVisible call arrives for a load.
                    showSplash.value = false
                    activity.onBuild32TopLevelCommitted(url)
                    privilegedWebBridgeController.updateForTopLevelUrl(view, url)
                    activity.applyBuild31OnlineWebAuthorityChrome(view)
                    activity.recordRuntimeContinuityRoute(url)
                    activity.onWebPageFinishedFromWebView(url)
                }

                override fun onReceivedHttpError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    errorResponse: WebResourceResponse?
                ) {
                    super.onReceivedHttpError(view, request, errorResponse)
                    // Only main-frame HTTP errors are reported; a missing response is passed as
                    // status 0.
                    if (request != null && request.isForMainFrame) {
                        activity.onSocialLoginHttpErrorFromWebView(
                            request.url?.toString(),
                            errorResponse?.statusCode ?: 0
                        )
                    }
                }

                override fun onReceivedSslError(
                    view: WebView?,
                    handler: SslErrorHandler?,
                    error: SslError?
                ) {
                    // Capability authority is revoked and bridges detached before the handshake is
                    // cancelled, so no bridge stays usable on the failing page.
                    activity.revokeBuild32WebCapabilityAuthority("ssl_error")
                    // Fail closed on every TLS certificate error; a certificate
                    // error never falls back to offline POS.
                    privilegedWebBridgeController.detach(view)
                    // cancel() rejects the certificate, so the load never proceeds past the error.
                    handler?.cancel()
                    SecurityPenetrationSupplyChainB47.recordEvent(
                        activity,
                        "webview_ssl_rejected",
                        error?.url.orEmpty().take(100)
                    )
                    // The splash is dropped so the blocked page below is visible instead of the
                    // loading overlay.
                    showSplash.value = false
                    showSecurityBlockedPage(
                        view,
                        "Kết nối bảo mật bị từ chối",
                        "Ứng dụng không chuyển sang POS offline từ lỗi chứng chỉ/TLS."
                    )
                }

                override fun onSafeBrowsingHit(
                    view: WebView?,
                    request: WebResourceRequest?,
                    threatType: Int,
                    callback: SafeBrowsingResponse?
                ) {
                    // Same revoke-then-detach order as the TLS path before the threat is reported.
                    activity.revokeBuild32WebCapabilityAuthority("safe_browsing")
                    privilegedWebBridgeController.detach(view)
                    SecurityPenetrationSupplyChainB47.recordEvent(
                        activity,
                        "safe_browsing_blocked",
                        "threat_" + threatType
                    )
                    // The backToSafety call is made only on API 27+.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        callback?.backToSafety(true)
                    }
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?
                ) {
                    // Subresource and subframe failures are ignored, so only a failed top-level
                    // document replaces the page.
                    if (request == null || !request.isForMainFrame) return
                    showSplash.value = false
                    ProductionObservabilityJournal.recordAsync(
                        activity,
                        "webview_page",
                        "ERROR",
                        "WEB_" + (error?.errorCode ?: 0),
                        if (pageStartedAtMs > 0L) (SystemClock.elapsedRealtime() - pageStartedAtMs).coerceAtLeast(0L) else -1L,
                        detail = JSONObject()
                            .put("route", ProductionObservabilityJournal.routeLabel(request.url?.toString()))
                            .put("main_frame", true)
                    )
                    val failedUrl = request.url?.toString()
                    // A null error becomes code 0, which is not a connectivity code, so it gets
                    // the generic failure page instead of the offline path.
                    if (isConnectivityFailure(error?.errorCode ?: 0)) {
                        showOfflinePage(view, failedUrl)
                    } else {
                        showWebFailurePage(
                            view,
                            "Không thể tải trang",
                            "Lỗi web không phải mất kết nối mạng. POS offline không được tự kích hoạt từ lỗi này.",
                            failedUrl
                        )
                    }
                }

                override fun onRenderProcessGone(
                    view: WebView?,
                    detail: RenderProcessGoneDetail?
                ): Boolean {
                    // Bridges are cut off first, because this WebView must not be used again after
                    // its renderer is gone.
                    activity.revokeBuild32WebCapabilityAuthority("renderer_gone")
                    privilegedWebBridgeController.detach(view)
                    // Crash versus system kill feeds both the breadcrumb and the delay policy
                    // below.
                    val crashed = RendererProcessGoneCompat.didCrash(detail)
                    val rendererPriority = RendererProcessGoneCompat.rendererPriorityAtExit(detail)
                    RuntimeBreadcrumbStoreB46.recordAsync(
                        activity,
                        "WEBVIEW_RENDERER_DIED",
                        if (crashed) "crashed" else "system_killed"
                    )
                    // The decision supplies allowed and route; it is given both the WebView's last
                    // URL and the screen's start URL.
                    val decision = WebViewRendererRecovery.decide(
                        activity,
                        view?.url,
                        url
                    )
                    val rendererGoneCount =
                        RuntimePerformanceTelemetryR614A4.recordRendererGone(
                            activity,
                            crashed
                        )
                    // The delay depends on crash type, on the consecutive-loss count returned just
                    // above, and on whether recovery is allowed.
                    val recoveryDelayMs =
                        RuntimePerformancePolicyR614A4.rendererRecoveryDelayMs(
                            didCrash = crashed,
                            consecutiveGoneCount = rendererGoneCount,
                            allowed = decision.allowed
                        )
                    RuntimePerformanceTelemetryR614A4.recordRendererRecovery(
                        activity,
                        recoveryDelayMs,
                        decision.allowed
                    )
                    WebViewRendererRecovery.recordGone(activity, detail, decision)
                    val recoveryStatus = if (decision.allowed) "RECOVERING" else "RATE_LIMITED"
                    val recoveryMsg = if (crashed) "CRASHED" else "SYSTEM_KILLED"
                    ProductionObservabilityJournal.recordAsync(
                        activity,
                        "webview_renderer",
                        recoveryStatus,
                        recoveryMsg,
                        detail = JSONObject()
                            .put("did_crash", crashed)
                            .put("priority", rendererPriority)
                            .put("safe_route_only", true)
                            .put("recovery_allowed", decision.allowed)
                            .put("recovery_delay_ms", recoveryDelayMs)
                    )
                    // The splash covers the gap until the rebuilt WebView commits its first page.
                    showSplash.value = true
                    webViewState.value = null
                    if (activity.mainWebView === view) activity.mainWebView = null
                    // Each teardown step runs inside runCatching, so a failure while removing or
                    // destroying the dead view does not stop the recovery state updates below.
                    runCatching { view?.parent?.let { (it as? android.view.ViewGroup)?.removeView(view) } }
                    runCatching { view?.stopLoading(); view?.removeAllViews(); view?.destroy() }
                    // These two values must be set before the generation bump, because the next
                    // factory call reads them to choose its first document.
                    rendererRecoveryBlocked.value = !decision.allowed
                    rendererRecoveryUrl.value = if (decision.allowed) decision.route else "about:blank"
                    // With a delay, the rebuild is posted on the window's decor view. If recovery
                    // is refused or the delay is 0, the rebuild happens at once, so a refused
                    // recovery immediately shows the protection page.
                    if (decision.allowed && recoveryDelayMs > 0L) {
                        activity.window.decorView.postDelayed(
                            {
                                rendererGeneration.value = rendererGeneration.value + 1
                            },
                            recoveryDelayMs
                        )
                    } else {
                        // Returning false instead would make the WebView system kill the whole app
                        // process.
                        rendererGeneration.value = rendererGeneration.value + 1
                    }
                    // The app handles the renderer loss itself by recreating the WebView.
                    return true
                }
            }

            val initialUrl = rendererRecoveryUrl.value ?: (activity.consumePendingOpenUrl() ?: url)
            if (rendererRecoveryBlocked.value) {
                // The blocked page loads with the base URL but with authority revoked and bridges
                // detached, so its static HTML has no bridge access.
                activity.revokeBuild32WebCapabilityAuthority("renderer_recovery_blocked")
                privilegedWebBridgeController.detach(webView)
                webView.loadDataWithBaseURL(
                    AppConfig.BASE_URL,
                    "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"></head><body style=\"font-family:sans-serif;text-align:center;padding:40px\"><h3>WebView đang được bảo vệ</h3><p>Hệ thống đã dừng phục hồi lặp để bảo vệ ứng dụng. Hãy đóng và mở lại app.</p></body></html>",
                    "text/html",
                    "UTF-8",
                    null
                )
            } else if (rendererRecoveryUrl.value?.isNotBlank() == true) {
                // Permissions are set for the recovery route before loading it, like the normal
                // start path below.
                privilegedWebBridgeController.updateForTopLevelUrl(webView, initialUrl)
                webView.loadUrl(initialUrl)
                // Recorded when the recovery load is issued, not when the page commits.
                WebViewRendererRecovery.recordRecoveryCommitted(activity)
            } else if (!activity.restoreRuntimeContinuity(webView)) {
                privilegedWebBridgeController.updateForTopLevelUrl(webView, initialUrl)
                webView.loadUrl(initialUrl)
            }
            webView
        }, modifier = Modifier.fillMaxSize().background(Color.White))
        }

        // Drawn after the WebView inside the same Box, so it covers the page while visible.
        if (showSplash.value) {
            SplashOverlay()
        }
    }
}

/**
 * Reports the larger of the navigation-bar and mandatory-gesture bottom insets to the page and
 * returns the insets unchanged, so later listeners still receive them.
 */
private fun applyWebInsets(activity: MainActivity, view: View, insets: WindowInsetsCompat): WindowInsetsCompat {

    val navBottom = insets.getInsets(
        WindowInsetsCompat.Type.navigationBars()
    ).bottom
    val gestureBottom = insets.getInsets(
        WindowInsetsCompat.Type.mandatorySystemGestures()
    ).bottom
    // For example, a 48 px navigation bar and a 60 px gesture area give 60; negative values are
    // clamped to 0.
    val safeBottom = max(navBottom, gestureBottom).coerceAtLeast(0)
    activity.applySafeBottomToWeb(safeBottom)
    return insets
}

/**
 * Full-screen white layer with the logo and a spinner; it has no state of its own and is shown or
 * hidden only by showSplash.
 */
@Composable
fun SplashOverlay(
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            androidx.compose.foundation.Image(
                painter = androidx.compose.ui.res.painterResource(
                    id = R.drawable.splash_logo
                ),
                contentDescription = "Logo",
                modifier = Modifier.height(140.dp)
            )

            Spacer(Modifier.height(24.dp))
            CircularProgressIndicator()
        }
    }
}

/**
 * Only DNS, timeout, connect and I/O errors count as connectivity failures; every other code,
 * including 0, does not.
 */
internal fun isConnectivityFailure(errorCode: Int): Boolean =
    errorCode in setOf(
        WebViewClient.ERROR_HOST_LOOKUP,
        WebViewClient.ERROR_TIMEOUT,
        WebViewClient.ERROR_CONNECT,
        WebViewClient.ERROR_IO
    )

/**
 * Replaces the page with a static notice; title and detail are HTML-escaped before insertion.
 */
private fun showSecurityBlockedPage(
    view: WebView?,
    title: String,
    detail: String
) {
    val html = "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"></head><body style=\"font-family:sans-serif;padding:28px;text-align:center\"><h3>${TextUtils.htmlEncode(title)}</h3><p>${TextUtils.htmlEncode(detail)}</p><p>Không có quyền nghiệp vụ nào được mở từ lỗi bảo mật.</p></body></html>"
    // The about:blank base gives the notice no app origin, and it has no retry button, unlike the
    // failure page.
    view?.loadDataWithBaseURL("about:blank", html, "text/html", "UTF-8", null)
}

/**
 * Shows a non-connectivity failure with a retry button that goes back to failedUrl, or reloads
 * when it is null.
 */
private fun showWebFailurePage(
    view: WebView?,
    title: String,
    detail: String,
    failedUrl: String? = null
) {
    val html = "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"></head><body style=\"font-family:sans-serif;padding:28px;text-align:center\"><h3>${TextUtils.htmlEncode(title)}</h3><p>${TextUtils.htmlEncode(detail)}</p><button onclick=\"${retryScript(failedUrl)}\">Thử lại</button></body></html>"
    // Loaded with the app base URL, so the retry script runs in the app's origin.
    view?.loadDataWithBaseURL(BASE_URL, html, "text/html", "UTF-8", null)
}

/**
 * The retry button's script. These pages are loaded as data, so location.reload() would only show
 * the same page again; with a known failed URL the button loads that URL instead.
 */
internal fun retryScript(failedUrl: String?): String =
    failedUrl?.let { "location.replace(decodeURIComponent('" + Uri.encode(it).replace("'", "%27") + "'))" } ?: "location.reload()"

/**
 * Handles connectivity failures. POS routes may launch a native offline activity, rate-limited
 * through shared preferences, and every other case renders an HTML fallback.
 */
private fun showOfflinePage(view: WebView?, failedUrl: String? = null) {
    val context = view?.context
    // The failed request URL wins; the WebView's current URL is only used when the request had
    // none.
    val route = failedUrl ?: view?.url
    // Only a known context and a POS route can lead to a native launch; anything else goes
    // straight to renderFallback.
    if (context != null && PosOfflineSnapshotContractR617A5.isPosRoute(route)) {
        val prefs = context.getSharedPreferences("yoren_pos_offline_r617a5_fallback", Context.MODE_PRIVATE)
        val now = SystemClock.elapsedRealtime()
        val last = prefs.getLong("last_launch_elapsed", -10_000L)
        // The default of -10,000 lets the first call through. A call 1,000 ms after the last is
        // throttled, since it is below 1,500, and now < last covers a counter reset by a reboot,
        // because elapsedRealtime restarts while prefs persist.
        if (now - last >= 1_500L || now < last) {
            prefs.edit().putLong("last_launch_elapsed", now).apply()
            // A fresh flag always passes launchNative's compareAndSet, so this call launches at
            // most once.
            val launched = AtomicBoolean(false)
            launchNative(launched, context, route, view, null)
            return
        }
    }
    // Reached when throttled, when the route is not POS, or when the context is null.
    renderFallback(context, route, view)
}

/**
 * Chooses fallback HTML by what exists: a plain retry page without a context, the R617A5 page when
 * a verified R617A5 snapshot exists, and otherwise the R617A4 page.
 */
private fun renderFallback(context: Context?, target: String?, view: WebView?) {
    val html = when {
        // The no-context page still includes the retry button, but it has no view context behind
        // it, so the final loadDataWithBaseURL call does nothing when view is null.
        context == null -> "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"></head><body><h3>Không thể tải trang</h3><p>Vui lòng kiểm tra mạng.</p><button onclick=\"${retryScript(target)}\">Thử lại</button></body></html>"
        PosOfflineSnapshotStoreR617A5.hasVerifiedSnapshot(context) -> PosOfflineSnapshotStoreR617A5.offlineFallbackHtml(context, target)
        else -> PosOfflineSnapshotStoreR617A4.offlineFallbackHtml(context, target)
    }
    view?.loadDataWithBaseURL(BASE_URL, html, "text/html", "UTF-8", null)
}

/**
 * Starts at most one native offline activity per flag, preferring the operational screen, then the
 * order screen, then the read-only screen, based on stored profile and snapshots.
 */
private fun launchNative(
    launched: AtomicBoolean,
    context: Context,
    target: String?,
    view: WebView?,
    escrow: PosOfflineSeamlessRuntimeR617Fix10.EscrowResult?
) {
    // A second call with the same flag returns here before launching or rendering anything.
    if (!launched.compareAndSet(false, true)) return
    // A failure while checking stores or starting an activity is swallowed, so the fallback page
    // below is still rendered.
    runCatching {
        if (PosOfflineOperationalProfileStoreR617A17.record(context) != null &&
            PosOfflineSnapshotStoreR617A5.hasVerifiedSnapshot(context)
        ) {
            context.startActivity(
                Intent(context, PosOfflineOperationalActivityR617A18::class.java)
                    .putExtra("a17_from_pos_fallback", true)
            )
        } else if (PosOfflineSnapshotStoreR617A5.hasVerifiedSnapshot(context)) {
            context.startActivity(
                android.content.Intent(context, PosOfflineOrderActivityR617A5::class.java)
                    .putExtra("opened_from_offline_fallback_r617a5", true)
            )
        } else if (PosOfflineSnapshotStoreR617A4.hasVerifiedSnapshot(context)) {
            context.startActivity(
                android.content.Intent(context, PosOfflineReadOnlyActivityR617A4::class.java)
                    .putExtra("opened_from_offline_fallback_r617a4", true)
            )
        }
    }

    // The WebView gets fallback HTML even after an activity starts, so returning to it does not
    // show the broken page.
    renderFallback(context, target, view)
}

/**
 * Wraps launchNative with a fixed escrow result carrying both flags false and a deadline label,
 * sharing the same once-only flag.
 */
private fun launchNativeWithEscrowDeadline(
    launched: AtomicBoolean,
    context: Context,
    target: String?,
    view: WebView?
) {
    launchNative(
        launched,
        context,
        target,
        view,
        PosOfflineSeamlessRuntimeR617Fix10.EscrowResult(
            false,
            false,
            "FIX10_WEB_ESCROW_DEADLINE"
        )
    )
}
