/*
 * Shows the web portal in one WebView inside Compose, with pull-to-refresh, a splash overlay until
 * the first page appears, and a two-press exit on back. WebViewScreen builds and configures the
 * WebView once and registers it with the activity. It routes every navigation through handleUrl,
 * which decides whether the WebView loads a URL or the app handles it itself (calls, live rooms,
 * logout, other apps). The WebViewClient callbacks flip the Compose flags for refreshing and
 * splash, so the page lifecycle drives what is drawn. A failed main-frame load stores its URL in a
 * file-level variable, which showOfflinePage reads to build a retry button.
 */
package com.evdatra.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.accompanist.swiperefresh.SwipeRefresh
import com.google.accompanist.swiperefresh.rememberSwipeRefreshState

import java.util.Locale

// ================== CONSTANTS ==================
const val BASE_URL = "https://portal.example"

private const val DEFAULT_PRINTER_MAC = ""

private const val GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID"
private const val JWT_COOKIE_NAME = "lk_jwt"

private const val PAPER_K58_CHARS = 32
private const val PAPER_K80_CHARS = 40

private const val PREF_KEY_APP_MESS_INCOMING_CALL_ENABLED = "app_mess_incoming_call_enabled"
private const val PREF_KEY_APP_SYSTEM_ALERT_ENABLED = "app_system_alert_enabled"
private const val PREF_KEY_DEVICE_ID = "device_id"
private const val PREF_KEY_FSI_PROMPT_SHOWN = "fsi_prompt_shown_v1"
private const val PREF_KEY_LAST_SCOPE_URL_PREFIX = "last_scope_url_"
private const val PREF_KEY_LOCATION_DISCLOSURE_SHOWN = "location_disclosure_shown"
private const val PREF_KEY_RETENTION_USER_ID = "retention_user_id"

private const val PRINTER_DOTS_K58 = 384
private const val PRINTER_DOTS_K80 = 576

private const val RC_LOCATION_PERMISSION = 100
private const val RC_BLUETOOTH_PERMISSION = 101
private const val RC_NOTIFICATION_PERMISSION = 102
private const val RC_MEDIA_PERMISSIONS = 103
private const val RC_GOOGLE_SIGN_IN = 9001
private const val RC_FILE_CHOOSER = 9002
private const val RC_RINGTONE_PICKER = 9003
private const val RC_INAPP_UPDATE = 9010

private const val USB_PERMISSION_ACTION = "com.evdatra.app.USB_PERMISSION"

/** Đặt = true để bật inset/padding thanh đáy Android cho WebView. */
private const val WEB_SAFE_BOTTOM_ENABLED = false

/**
 * The activity passed in must provide the callbacks used here, such as setMainWebView,
 * applySafeBottomToWeb and createWebChromeClient, because the WebView hands page events and bridge
 * calls back to it.
 */
@Composable
fun WebViewScreen(url: String, activity: MainActivity) {
    val context = LocalContext.current
    // Held so the back handler and pull-to-refresh can reach the WebView, which is created later
    // in the AndroidView factory; it stays null until that factory runs.
    var webViewState by remember { mutableStateOf<WebView?>(null) }
    // Time of the last back press that showed the exit toast. Because it starts at 0, the first
    // press with no page history always shows the toast rather than exiting.
    var lastBackPress by remember { mutableStateOf(0L) }
    var showSplash by remember { mutableStateOf(true) }
    var isRefreshing by remember { mutableStateOf(false) }

    // Back: lùi trang trong WebView, hết lịch sử thì nhấn 2 lần trong 2 giây để thoát
    BackHandler(enabled = true) {
        val wv = webViewState
        if (wv != null && wv.canGoBack()) {
            wv.goBack()
        } else {
            val now = System.currentTimeMillis()
            // Example: a press at 10000 ms stores that time and shows the toast. A second press at
            // 11500 ms gives 1500 < 2000 and finishes the activity, while one at 12500 ms only
            // starts a new window.
            if (now - lastBackPress < 2000L) {
                (context as? Activity)?.finish()
            } else {
                lastBackPress = now
                Toast.makeText(context, "Nhấn lần nữa để thoát", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Keyed to isRefreshing, which onPageStarted and onPageFinished set, so the indicator also
    // shows for loads the user did not start by pulling.
    val swipeState = rememberSwipeRefreshState(isRefreshing)
    val isTablet = activity.isTabletDevice()

    Box(modifier = Modifier.fillMaxSize().background(Color.White)) {
        SwipeRefresh(
            state = swipeState,
            onRefresh = { webViewState?.reload() },
            modifier = Modifier.fillMaxSize().background(Color.White)
        ) {
            // The factory runs when the AndroidView first enters composition, so the WebView, its
            // settings and its bridges are set up there once rather than on every recomposition.
            AndroidView(
                factory = { ctx ->
                    WebView(ctx).apply {
                        try {
                            if (isTablet) {
                                setLayerType(View.LAYER_TYPE_NONE, null)
                            } else {
                                setLayerType(View.LAYER_TYPE_NONE, null)
                            }
                            setBackgroundColor(android.graphics.Color.WHITE)
                        } catch (_: Exception) {}

                        // Publishing the instance here lets the back handler, pull-to-refresh and
                        // the activity all work on the same WebView.
                        webViewState = this
                        activity.setMainWebView(this)

                        setOnTouchListener { v, event ->
                            when (event.actionMasked) {
                                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> {
                                    // Asks ancestor views, such as the swipe-refresh container,
                                    // not to intercept down and up events so these gestures reach
                                    // the page. Returning false below leaves the WebView's own
                                    // touch handling in place.
                                    v.parent?.requestDisallowInterceptTouchEvent(true)
                                    if (!v.hasFocus()) {
                                        v.clearFocus()
                                        v.isPressed = false
                                    }
                                }
                            }
                            false
                        }

                        if (WEB_SAFE_BOTTOM_ENABLED) {
                            ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
                                val navB = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                                val mandB = insets.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures()).bottom
                                // The bottom inset is the larger of the navigation bar and
                                // mandatory gesture areas, floored at 0; for example, navB 48 and
                                // mandB 0 give 48. The insets are returned unconsumed so other
                                // listeners still see them.
                                val bottom = maxOf(0, maxOf(navB, mandB))
                                activity.applySafeBottomToWeb(bottom)
                                insets
                            }
                        } else {
                            // With the flag off, the page is always told the bottom safe area is
                            // 0.
                            activity.applySafeBottomToWeb(0)
                        }

                        try {
                            val cookieManager = CookieManager.getInstance()
                            cookieManager.setAcceptCookie(true)
                            // Cookies are accepted for the portal itself, but third-party cookies
                            // are refused for this WebView.
                            cookieManager.setAcceptThirdPartyCookies(this, false)
                        } catch (_: Exception) {}

                        settings.apply {
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            databaseEnabled = true
                            loadWithOverviewMode = true
                            useWideViewPort = true
                            setSupportZoom(false)
                            setGeolocationEnabled(true)
                            allowFileAccess = true
                            allowContentAccess = true
                            allowFileAccessFromFileURLs = false
                            allowUniversalAccessFromFileURLs = false
                            // Pages loaded over https may not load http subresources.
                            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                safeBrowsingEnabled = true
                            }
                            mediaPlaybackRequiresUserGesture = false
                            setSupportMultipleWindows(true)
                            javaScriptCanOpenWindowsAutomatically = true
                            // The app marker is appended to the system user agent so requests from
                            // this WebView carry the app name and version. With a blank version
                            // name the suffix becomes LKAppAndroid/1.0.
                            val baseUa = userAgentString ?: ""
                            val versionName = activity.getAppVersionName().ifBlank { "1.0" }
                            userAgentString = "$baseUa LKAppAndroid/$versionName"
                        }

                        WebMediaGuard.attachTo(this)
                        // Each bridge object is exposed to page JavaScript as a global under the
                        // given name, for example window.LKApp. They are added before the loadUrl
                        // below so the first page can already see them.
                        addJavascriptInterface(LoginBridge(activity), "LKApp")
                        addJavascriptInterface(CallBridge(activity), "LKCallBridge")
                        addJavascriptInterface(NotifyBridge(activity), "LKNotifyBridge")
                        addJavascriptInterface(SoundBridge(activity), "LKSoundBridge")
                        addJavascriptInterface(LiveStudioBridge(activity), "LKLiveApp")
                        webChromeClient = activity.createWebChromeClient()
                        // Downloads are not handled by the WebView itself. The URL, user agent,
                        // content disposition and MIME type go to the activity, and the content
                        // length is ignored.
                        setDownloadListener { downloadUrl, userAgent, contentDisposition, mimeType, _ ->
                            activity.enqueueDeviceLocalDownload(downloadUrl, userAgent, contentDisposition, mimeType)
                        }

                        webViewClient = object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(
                                view: WebView?,
                                request: WebResourceRequest?
                            ): Boolean {
                                // A null request lets the WebView load normally. Otherwise a true
                                // result from handleUrl cancels the WebView's own navigation.
                                val uri = request?.url ?: return false
                                return handleUrl(ctx, uri)
                            }

                            @Deprecated("Deprecated in Java")
                            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                                if (url == null) return false
                                return handleUrl(ctx, Uri.parse(url))
                            }

                            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                                // The start of any navigation, including a link click, turns on
                                // the refresh indicator.
                                isRefreshing = true
                            }

                            override fun onPageCommitVisible(view: WebView?, url: String?) {
                                super.onPageCommitVisible(view, url)
                                // The splash is dropped as soon as the first content is drawn,
                                // before onPageFinished. The activity then applies its visual
                                // mode, and live room URLs also get extra interaction handling.
                                showSplash = false
                                activity.installWebViewVisualSafeMode()
                                if (activity.isUnifiedLiveRoomUrl(url)) {
                                    activity.stabilizeUnifiedLiveInteraction()
                                }
                            }

                            override fun onPageFinished(view: WebView?, url: String?) {
                                isRefreshing = false
                                showSplash = false
                                activity.onWebPageFinishedFromWebView(url)
                            }

                            override fun onReceivedError(
                                view: WebView?,
                                request: WebResourceRequest?,
                                error: WebResourceError?
                            ) {
                                // Only main-frame failures show the offline page; failed images,
                                // scripts or other subresources leave the current page as it is.
                                if (request != null && request.isForMainFrame) {
                                    // Saved in a file-level variable, so it is shared by every
                                    // WebView in the process and overwritten by the latest
                                    // failure.
                                    lastFailedMainFrameUrl = request.url?.toString()
                                    isRefreshing = false
                                    showSplash = false
                                    showOfflinePage(view)
                                }
                            }
                        }

                        // A URL pending on the activity is loaded instead of the url parameter
                        // when there is one.
                        loadUrl(activity.consumePendingOpenUrl() ?: url)
                    }
                },
                modifier = Modifier.fillMaxSize().background(Color.White)
            )
        }

        // Drawn after the SwipeRefresh inside the Box, so it covers the WebView until a page
        // becomes visible or fails.
        if (showSplash) {
            SplashOverlay()
        }
    }
}

/**
 * A full-screen white cover with the logo and an indeterminate spinner in the centre. It holds no
 * state of its own and disappears only when the caller stops composing it.
 */
@Composable
fun SplashOverlay() {
    Box(
        modifier = Modifier.fillMaxSize().background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painter = painterResource(R.drawable.splash_logo),
                contentDescription = "Logo",
                modifier = Modifier.height(140.dp)
            )
            Spacer(modifier = Modifier.height(24.dp))
            CircularProgressIndicator()
        }
    }
}

/** Trả về true nếu URL đã được xử lý ngoài WebView (cuộc gọi, live, app ngoài...). */
private fun handleUrl(ctx: Context, uri: Uri): Boolean {
    // The scheme is lowercased with the root locale, so "LKCALL" and "lkcall" match the same way
    // whatever the device language.
    val scheme = (uri.scheme ?: "").lowercase(Locale.ROOT)

    if (scheme == "lkcall") {
        val room = uri.getQueryParameter("room") ?: uri.host ?: uri.lastPathSegment
        if (!room.isNullOrEmpty()) {
            try {
                val callId = uri.getQueryParameter("id")?.toLongOrNull() ?: 0L
                val callTypeRaw = uri.getQueryParameter("call_type") ?: uri.getQueryParameter("type")
                // Any type other than video, including a missing one, becomes audio.
                val callType = if (callTypeRaw?.lowercase(Locale.ROOT) == "video") "video" else "audio"
                val callUrl = "https://portal.example/call.php?room=" + Uri.encode(room)
                if (ctx is MainActivity) {
                    ctx.openCallInIncomingActivity(room, callId, callType, callUrl)
                } else {
                    val intent = Intent(ctx, IncomingCallActivity::class.java).apply {
                        putExtra("room_key", room)
                        putExtra("call_id", callId)
                        putExtra("call_type", callType)
                        putExtra("call_url", callUrl)
                        putExtra("start_direct_in_webview", true)
                    }
                    ctx.startActivity(intent)
                }
            } catch (e: Exception) {
                Log.e("MainActivity", "Không xử lý được lkcall://", e)
                Toast.makeText(ctx, "Không mở được màn hình cuộc gọi", Toast.LENGTH_SHORT).show()
            }
        }
        // The WebView never loads lkcall links, even when no room is found and nothing opens.
        return true
    }

    // Besides lkcall, only mailto, tel and zalo go to other apps. Page-internal schemes such as
    // about, data, blob and javascript are left to the WebView; any other scheme is dropped.
    if (scheme != "http" && scheme != "https") {
        when (scheme) {
            "mailto", "tel", "zalo" -> {
                try {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: Exception) {
                    if (scheme == "zalo") {
                        Toast.makeText(ctx, "Không tìm thấy Zalo", Toast.LENGTH_SHORT).show()
                    }
                }
                return true
            }
            "about", "data", "blob", "javascript", "file" -> return false
            else -> return true
        }
    }

    val host = uri.host?.lowercase(Locale.ROOT)
    val path = (uri.path ?: "").lowercase(Locale.ROOT)

    // The host must equal the portal or end with the dot-prefixed suffix. So a.portal.example
    // matches, while xportal.example does not and is treated as an external link.
    if (host != null && (host == "portal.example" || host.endsWith(".portal.example"))) {
        // Logout is intercepted only inside MainActivity; from other contexts the URL falls
        // through to the checks below.
        if (path.endsWith("/logout.php") && ctx is MainActivity) {
            ctx.clearSessionAndReload(false)
            return true
        }

        val isLiveRoomPath = path.endsWith("/live.php") ||
            path.endsWith("/live_room.php") ||
            path.endsWith("/live/room.php") ||
            path.endsWith("/live/index.php") ||
            path == "/live" ||
            path == "/live/"
        // The activity decides for each URL whether to open a native live room, and its result is
        // passed back. If it returns false, the WebView loads the page itself.
        if (isLiveRoomPath && ctx is MainActivity && ctx.shouldOpenNativeLiveRoom(uri.toString())) {
            return ctx.openNativeLiveRoom(uri.toString())
        }

        if (path.endsWith("/call.php")) {
            // Unlike lkcall, the room may stay null here and is still passed on, and the full
            // original URL is used as the call URL.
            val room = uri.getQueryParameter("room")
                ?: uri.getQueryParameter("room_key")
                ?: uri.lastPathSegment?.takeUnless { it.equals("call.php", ignoreCase = true) }
            try {
                val callId = uri.getQueryParameter("id")?.toLongOrNull() ?: 0L
                val callTypeRaw = uri.getQueryParameter("call_type") ?: uri.getQueryParameter("type")
                val callType = if (callTypeRaw?.lowercase(Locale.ROOT) == "video") "video" else "audio"
                val callUrl = uri.toString()
                if (ctx is MainActivity) {
                    ctx.openCallInIncomingActivity(room, callId, callType, callUrl)
                } else {
                    val intent = Intent(ctx, IncomingCallActivity::class.java).apply {
                        putExtra("room_key", room)
                        putExtra("call_id", callId)
                        putExtra("call_type", callType)
                        putExtra("call_url", callUrl)
                        putExtra("start_direct_in_webview", true)
                    }
                    ctx.startActivity(intent)
                }
            } catch (e: Exception) {
                Log.e("MainActivity", "Không mở được cuộc gọi từ call.php", e)
                Toast.makeText(ctx, "Không mở được màn hình cuộc gọi", Toast.LENGTH_SHORT).show()
            }
            return true
        }
        // Other portal pages load in the WebView.
        return false
    }

    // Link ngoài: mở bằng ứng dụng khác
    return try {
        // Links to other hosts always leave the WebView. The result is true even when no app can
        // open them, so the WebView never navigates to a foreign site.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
        true
    } catch (e: Exception) {
        Log.w("MainActivity", "Không mở được link ngoài: $uri", e)
        true
    }
}

/**
 * Written by onReceivedError and read by showOfflinePage. When it is null, no failed URL is known
 * and the retry button reloads instead.
 */
private var lastFailedMainFrameUrl: String? = null

private fun showOfflinePage(view: WebView?) {
    // The URL is percent-encoded, and single quotes become %27 because Uri.encode leaves them as
    // they are. This keeps the JavaScript string literal and the onclick attribute intact, and
    // decodeURIComponent restores the original URL when the user retries.
    val retryJs = lastFailedMainFrameUrl?.let {
        "location.replace(decodeURIComponent('" + Uri.encode(it).replace("'", "%27") + "'))"
    } ?: "location.reload()"
    val html = "<html><head><meta charset=\"utf-8\"/><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>\n" +
        "<style>body{font-family:sans-serif;text-align:center;padding:40px;color:#333} button{padding:10px 20px;background:#c62828;color:#fff;border:none;border-radius:4px}</style>\n" +
        "</head><body><h3>Không thể tải trang</h3><p>Vui lòng kiểm tra mạng.</p><button onclick=\"" + retryJs + "\">Thử lại</button></body></html>"
    // Loaded with the portal as base URL, so the retry script runs with that origin.
    // location.replace then swaps out the offline page rather than adding a history entry.
    view?.loadDataWithBaseURL(BASE_URL, html, "text/html", "UTF-8", null)
}
