package com.evdatra.app

import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.util.Base64
import android.util.Log
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    private var mainWebView: WebView? = null
    // Lưu FCM token hiện tại trong RAM để đăng ký push với server.
    private var currentFcmToken: String? = null

    // Version name của app, gửi kèm khi đăng ký push.
    private var appVersionName: String = ""

    // Yêu cầu quyền camera/micro của WebView (WebRTC) đang chờ người dùng cấp quyền runtime.
    private var pendingMediaPermissionRequest: PermissionRequest? = null
    private var pendingMediaResources: Array<String>? = null

    // Cấu hình phát live native chờ cấp quyền camera/micro xong.
    private var pendingNativeLivePublishConfig: String? = null

    // GPS callback khi WebView xin vị trí
    private var pendingGeoCallback: GeolocationPermissions.Callback? = null
    private var pendingGeoOrigin: String? = null

    // === In hóa đơn: yêu cầu in đang chờ cấp quyền Bluetooth ===
    private val pendingPrintTimestamp = AtomicLong(0L)
    private var pendingPrintJson: String? = null
    private var pendingRenderedPrint: RenderedReceipt? = null

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            100 -> {
                // Vị trí: chỉ cần một quyền (chính xác hoặc gần đúng) được cấp là đủ.
                val granted = grantResults.any { it == PackageManager.PERMISSION_GRANTED }
                // retain = false, so the WebView asks again on the next geolocation request from
                // this origin.
                pendingGeoCallback?.invoke(pendingGeoOrigin, granted, false)
                pendingGeoOrigin = null
                pendingGeoCallback = null
                if (!granted) {
                    showLocationRequiredDialog()
                }
            }
            101 -> {
                // Bluetooth để in hóa đơn: cần cấp đủ tất cả quyền.
                val granted = grantResults.isNotEmpty() &&
                        grantResults.all { it == PackageManager.PERMISSION_GRANTED }
                // Pending state is cleared before the print starts, so a new print request made
                // meanwhile is not replayed or cleared by this one.
                if (granted && pendingPrintJson != null) {
                    val ts = pendingPrintTimestamp.get()
                    val pendingJson = pendingPrintJson
                    val pendingRendered = pendingRenderedPrint
                    pendingPrintJson = null
                    pendingRenderedPrint = null
                    pendingPrintTimestamp.set(0L)
                    // Yêu cầu in chỉ còn hiệu lực trong 2 phút.
                    if (ts > 0L && System.currentTimeMillis() - ts <= 120_000L) {
                        if (pendingRendered != null) {
                            lifecycleScope.launch {
                                doPrintRenderedReceipt(pendingRendered)
                            }
                        } else if (pendingJson != null) {
                            handlePrintReceiptFromJs(pendingJson)
                        }
                    } else {
                        // An expired rendered receipt will never be printed, so its resources are
                        // released here before the reference is lost.
                        recycleRenderedReceipt(pendingRendered)
                        Toast.makeText(
                            this,
                            "Yêu cầu in đã hết hạn. Vui lòng bấm in lại.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    return
                }
                // Empty grantResults (a cancelled dialog) counts as denied. Any pending rendered
                // receipt is released before its reference is cleared.
                if (!granted) {
                    recycleRenderedReceipt(pendingRenderedPrint)
                    Toast.makeText(
                        this,
                        "Không có đủ quyền Bluetooth để in hóa đơn",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // This runs on denial, or when permission was granted with nothing pending, so no
                // stale print request survives.
                pendingRenderedPrint = null
                pendingPrintJson = null
                pendingPrintTimestamp.set(0L)
            }
            102 -> {
                val granted = grantResults.isNotEmpty() &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED
                if (!granted) {
                    Toast.makeText(
                        this,
                        "Bạn đã tắt quyền thông báo. Một số cuộc gọi/nhắc nhở có thể không hiển thị.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            103 -> {
                val allGranted = grantResults.isNotEmpty() &&
                        grantResults.all { it == PackageManager.PERMISSION_GRANTED }
                if (!allGranted) {
                    Toast.makeText(
                        this,
                        "Bạn chưa cấp đủ quyền camera/micro, một số tính năng có thể không hoạt động đầy đủ.",
                        Toast.LENGTH_LONG
                    ).show()
                    pendingNativeLivePublishConfig = null
                }
                // The replay config is taken before the media request is answered and before the
                // pending field is cleared. It is only kept when every permission was granted.
                val replayNativePublish = if (allGranted) pendingNativeLivePublishConfig else null

                val request = pendingMediaPermissionRequest
                if (request != null) {
                    try {
                        if (allGranted) {
                            // Resources saved when the request was deferred take priority.
                            // Otherwise they are filtered again from the request.
                            val grantable = pendingMediaResources
                                ?: filterGrantableWebResources(request.resources)
                            if (grantable.isNotEmpty()) {
                                request.grant(grantable)
                            } else {
                                request.deny()
                            }
                        } else {
                            request.deny()
                        }
                    } catch (e: Exception) {
                        Log.e("MainActivity", "Lỗi grant WebRTC permission", e)
                        try {
                            request.deny()
                        } catch (_: Exception) {}
                    } finally {
                        // This runs even if grant or deny throws, so a media request is answered
                        // at most once and never held across results.
                        pendingMediaPermissionRequest = null
                        pendingMediaResources = null
                    }
                }

                // This runs whether or not a WebView media request was waiting, so the page always
                // learns the new permission state.
                injectLiveNativeState()

                // Phát lại yêu cầu live native đã chờ quyền.
                if (!replayNativePublish.isNullOrBlank()) {
                    // The field is cleared before launching, so a permission prompt raised by the
                    // launch can store a fresh config.
                    pendingNativeLivePublishConfig = null
                    launchNativeLivePublisher(replayNativePublish)
                }
            }
            else -> {}
        }
    }

    /**
     * Sinh code verifier ngẫu nhiên cho PKCE.
     */
    private fun genCodeVerifier(): String {
        val sr = SecureRandom()
        val code = ByteArray(32)
        sr.nextBytes(code)
        // 32 random bytes encode to 43 URL-safe characters without padding, the minimum verifier
        // length PKCE allows.
        return Base64.encodeToString(code, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    /**
     * Sinh code challenge từ code verifier.
     */
    private fun genCodeChallenge(codeVerifier: String): String {
        return try {
            // The verifier is hashed as ASCII. Its URL-safe Base64 alphabet is all ASCII, so no
            // bytes are lost.
            val bytes = codeVerifier.toByteArray(Charset.forName("US-ASCII"))
            val md = MessageDigest.getInstance("SHA-256")
            md.update(bytes, 0, bytes.size)
            val digest = md.digest()
            // A 32-byte SHA-256 digest encodes to a 43-character challenge.
            Base64.encodeToString(digest, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Lấy DEVICE_ID riêng cho app. Lần mở đầu tạo UUID và lưu lại;
     * các lần sau dùng lại UUID này cho push register / unregister.
     */
    private fun getOrCreateDeviceId(): String {
        val p = getPrefs()
        val existing = p.getString("device_id", null)
        // A blank stored id is treated as missing and replaced.
        if (!existing.isNullOrBlank()) return existing

        val newId = UUID.randomUUID().toString()
        // apply() writes asynchronously. The new id is returned at once and reused from memory by
        // later reads of the same prefs.
        p.edit().putString("device_id", newId).apply()
        return newId
    }

    fun registerPushTokenIfPossible() {
        // current FCM token đã được lưu trong biến currentFcmToken
        LkPushRegistrationHelper.registerKnownTokenIfPossible(
            this,
            currentFcmToken,
            appVersionName.takeIf { it.isNotBlank() }
        )
    }

    /**
     * This uses blocking HttpURLConnection I/O without switching dispatcher, so callers must run
     * it off the main thread.
     */
    private suspend fun callPushRegisterApi(token: String, cookieHeader: String) {
        try {
            val url = URL("https://backend.example/api/push_register.php")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Cookie", cookieHeader)
                connectTimeout = 15_000
                readTimeout = 15_000
            }

            val body = JSONObject().apply {
                put("token", token)
                put("platform", "android")
                put("device_id", getOrCreateDeviceId())
                put("device_model", Build.MODEL ?: "")
                // When the version name is blank, "1.0" is sent instead.
                put("app_version", if (appVersionName.isNotBlank()) appVersionName else "1.0")
                put("os_version", Build.VERSION.RELEASE ?: "")
                put("provider", "fcm")
            }

            BufferedOutputStream(conn.outputStream).use { out ->
                out.write(body.toString().toByteArray(Charsets.UTF_8))
                out.flush()
            }

            val code = conn.responseCode
            val resp = try {
                // Non-2xx responses are read from errorStream. If that is null, inputStream is
                // tried, and any read failure yields an empty log body.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                BufferedReader(InputStreamReader(stream ?: conn.inputStream)).use { it.readText() }
            } catch (_: Exception) { "" }

            Log.d("PushRegister", "HTTP $code, body=$resp")
            conn.disconnect()
        } catch (e: Exception) {
            Log.e("PushRegister", "Lỗi call /api/push_register.php", e)
        }
    }

    // Gọi API để xóa token của thiết bị trên server
    private fun unregisterPushForCurrentDevice() {
        val p = getPrefs()
        val deviceId = p.getString("device_id", null)
        val token = currentFcmToken

        // Unregistering is skipped only when both are missing. Either one alone is enough for the
        // server call.
        if (deviceId.isNullOrBlank() && token.isNullOrBlank()) {
            Log.d("PushUnregister", "Không có device_id/token, bỏ qua unregister.")
            return
        }

        // The network request runs on the IO dispatcher so the UI thread is not blocked.
        lifecycleScope.launch(Dispatchers.IO) {
            unregisterPushRequest(
                deviceId = deviceId,
                token = token
            )
        }
    }


    /**
     * Tính safe-bottom (px). Hiện luôn trả về 0.
     */
    private fun computeSafeBottomPx(): Int = 0

    /**
     * Giá trị safe-bottom đẩy xuống WebView lần cuối (px).
     */
    private var lastSafeBottomPx = 0

    /**
     * Giá trị safe-bottom cho JS. Hiện luôn trả về 0.
     */
    fun getSafeBottomPxForJs(): Int = 0

    /**
     * Đẩy safe-bottom xuống WebView qua window.__LK_SAFE_BOTTOM__ và các biến CSS
     * --safe-bottom / --sys_safe_bottom. Gọi ở onPageFinished.
     * Hiện safe-bottom luôn là 0; tham số bottomPx không được dùng.
     */
    fun applySafeBottomToWeb(bottomPx: Int? = null) {
        val b = 0
        lastSafeBottomPx = b
        // The script is wrapped in try/catch so an error inside it never surfaces to the page.
        val js = "(function(){try{var b=" + b + ";" +
                 "window.__LK_SAFE_BOTTOM__=b;" +
                 "document.documentElement.style.setProperty(\"--safe-bottom\", b+\"px\");" +
                 "document.documentElement.style.setProperty(\"--sys_safe_bottom\", b+\"px\");" +
                 "}catch(e){}})();"
        // evaluateJavascript must run on the UI thread, and this method may be called from other
        // threads.
        runOnUiThread {
            try {
                mainWebView?.evaluateJavascript(js, null)
            } catch (_: Exception) {}
        }
    }

    // -------------------- Bridge / helper functions --------------------
    fun onWebPageFinishedFromWebView(url: String) {
        // Đẩy safe-bottom xuống trước.
        applySafeBottomToWeb()
        // Mỗi lần WebView tải/chuyển trang phải áp lại cách hiển thị trang live.
        syncLiveWebViewPresentation(url)
        // Khi trang web load xong, đăng ký push với server.
        registerPushTokenIfPossible()
        // Ghi nhớ URL scope cuối cùng.
        rememberLastScopeUrl(url)
        // Seed trạng thái môi trường app cho trang.
        injectAppEnvState()
        // Injected hooks do not survive a navigation, so they are installed again after every page
        // finish.
        installWebViewVisualSafeMode()
        installLogoutPreserveHook()
        installScopeCaptureHook()
        installCurrentUserSyncHook()
        // Chuẩn bị các trang live studio, live hợp nhất và shorts nếu URL khớp.
        maybePrepareLiveStudioPage(url)
        maybePrepareUnifiedLivePage(url)
        maybePrepareShortsPage(url)
    }

    // Phân biệt Phone và Tablet:
    // - Tablet: smallestScreenWidthDp >= 600, hoặc screenLayout cỡ LARGE/XLARGE.
    fun isTabletDevice(): Boolean {
        val cfg = resources.configuration
        // For example, a phone with smallestScreenWidthDp 411 counts as a tablet only if its
        // screenLayout size is LARGE or XLARGE.
        return (cfg.smallestScreenWidthDp >= 600)
            || (cfg.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK ==
                Configuration.SCREENLAYOUT_SIZE_LARGE
            ) || (cfg.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK ==
                Configuration.SCREENLAYOUT_SIZE_XLARGE)
    }

}
