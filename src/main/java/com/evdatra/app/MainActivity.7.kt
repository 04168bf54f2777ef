package com.evdatra.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import android.app.AlertDialog
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.zing.zalo.zalosdk.oauth.LoginVia
import com.zing.zalo.zalosdk.oauth.OAuthCompleteListener
import com.zing.zalo.zalosdk.oauth.OauthResponse
import com.zing.zalo.zalosdk.oauth.ZaloSDK
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var pendingCaptureImageUri: Uri? = null
    private var pendingCaptureVideoUri: Uri? = null
    private var pendingMediaPermissionRequest: android.webkit.PermissionRequest? = null
    private var pendingMediaResources: Array<String>? = null
    private var pendingRingtoneKind: String? = null
    private var inAppUpdateStarted = false

    private val fileChooserLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = filePathCallback ?: return@registerForActivityResult
            callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data))
            filePathCallback = null
            pendingCaptureImageUri = null
            pendingCaptureVideoUri = null
        }

    private var zaloCodeVerifier: String? = null
    private var zaloTriedWebFallback = false

    private fun showLocationRequiredDialog() {
        AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle("Vị trí là bắt buộc")
            .setMessage("Ứng dụng cần quyền Vị trí để hoạt động đúng (hiển thị dịch vụ gần bạn, bản đồ, điểm đón).\n\nBạn có thể bật lại trong Cài đặt > Quyền ứng dụng.")
            .setPositiveButton("Mở cài đặt") { _, _ -> openAppSettings() }
            .setNegativeButton("Thoát") { _, _ -> finish() }
            .show()
    }

    private fun openAppSettings() {
        try {
            val intent = Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null)
            )
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (_: Exception) {
            Toast.makeText(this, "Không mở được cài đặt ứng dụng", Toast.LENGTH_SHORT).show()
        }
    }


    private fun ensureNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        if (granted) return
        val shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)
        if (shouldExplain) {
            AlertDialog.Builder(this)
                .setTitle("Cho phép thông báo")
                .setMessage("Ứng dụng cần bật thông báo để nhận cuộc gọi đến và các cảnh báo quan trọng.")
                .setPositiveButton("Cho phép") { _, _ ->
                    requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 102)
                }
                .setNegativeButton("Để sau", null)
                .show()
        } else {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 102)
        }
    }

    fun isCameraGranted(): Boolean = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    fun isMicGranted(): Boolean = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    private fun filterGrantableWebResources(resources: Array<String>?): Array<String> {
        if (resources.isNullOrEmpty()) return emptyArray()
        val out = ArrayList<String>()
        for (r in resources) {
            if (r == PermissionRequest.RESOURCE_AUDIO_CAPTURE || r == PermissionRequest.RESOURCE_VIDEO_CAPTURE) {
                out.add(r)
            }
        }
        return out.toTypedArray()
    }

    private fun hasMediaPermissionsFor(resources: Array<String>): Boolean {
        var needCam = false
        var needMic = false
        for (r in resources) {
            if (r == PermissionRequest.RESOURCE_VIDEO_CAPTURE) needCam = true
            if (r == PermissionRequest.RESOURCE_AUDIO_CAPTURE) needMic = true
        }
        if (needCam && !isCameraGranted()) return false
        if (needMic && !isMicGranted()) return false
        return true
    }

    // =========================
    // Google Sign-In
    // =========================
    private lateinit var googleSignInClient: GoogleSignInClient

    fun startGoogleSignIn() {
        val signInIntent = googleSignInClient.signInIntent
        try { startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN) } catch (_: Throwable) {
            Toast.makeText(this, "Không mở được Google Sign-In", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Zalo SDK callback
        try { ZaloSDK.Instance.onActivityResult(this, requestCode, resultCode, data) } catch (_: Exception) {}

        when (requestCode) {
            RC_GOOGLE_SIGN_IN -> {
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                handleGoogleSignInResult(task)
            }
            RC_FILE_CHOOSER -> {
                val callback = filePathCallback ?: return
                val results = WebChromeClient.FileChooserParams.parseResult(resultCode, data)
                callback.onReceiveValue(results)
                filePathCallback = null
            }
            RC_PICK_RINGTONE -> {
                val kind = pendingRingtoneKind ?: return
                pendingRingtoneKind = null
                if (resultCode == RESULT_OK) {
                    val picked: Uri? = try {
                        data?.getParcelableExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                    } catch (_: Exception) { null }
                    if (picked != null) {
                try {
                    RingtonePrefs.setCustomUri(applicationContext, kind, picked)
                    val label = RingtonePrefs.getLabel(applicationContext, kind)
                    notifyJsRingtonePicked(kind, label, picked.toString())
                } catch (e: Exception) {
                    Log.w("MainActivity", "Save picked ringtone failed: ${e.message}")
                }
                    }
                }
            }
            RC_IN_APP_UPDATE -> {
                inAppUpdateStarted = false
                if (resultCode != RESULT_OK) {
                    Log.w("InAppUpdate", "Update flow cancelled/failed: resultCode=$resultCode")
                }
            }
        }
    }

    private fun handleGoogleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            val idToken = account.idToken
            if (idToken.isNullOrEmpty()) {
                Toast.makeText(this, "Không lấy được ID token Google", Toast.LENGTH_SHORT).show()
                return
            }
            loginToBackendWithGoogle(idToken)
        } catch (e: ApiException) {
            Log.e("GoogleSignIn", "signInResult:failed code=" + e.statusCode, e)
            Toast.makeText(this, "Đăng nhập Google thất bại: ${e.statusCode}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun loginToBackendWithGoogle(idToken: String) {
        lifecycleScope.launch(Dispatchers.IO) {
        }
    }

    // =========================
    // Zalo OAuth + PKCE
    // =========================

    private fun shouldForceZaloWebOnThisDevice(): Boolean {
        // Android 14 (API 34) trở lên: ép đăng nhập Zalo bằng WEB.
        return Build.VERSION.SDK_INT >= 34
    }

    fun startZaloLogin() {
        val forceWeb = shouldForceZaloWebOnThisDevice()
        startZaloLoginInternal(forceWeb = forceWeb)
    }

    private fun startZaloLoginInternal(forceWeb: Boolean) {
        val verifier = genCodeVerifier()
        val challenge = genCodeChallenge(verifier)
        zaloCodeVerifier = verifier
        zaloTriedWebFallback = forceWeb

        val loginVia = if (forceWeb) LoginVia.WEB else LoginVia.APP_OR_WEB
        val listener = object : OAuthCompleteListener() {
            override fun onGetOAuthComplete(response: OauthResponse?) {
                try {
                    val code = response?.oauthCode
                    val verifierLocal = zaloCodeVerifier
                    if (code.isNullOrBlank() || verifierLocal.isNullOrBlank()) {
                        runOnUiThread {
                            Toast.makeText(this@MainActivity, "Không lấy được mã Zalo", Toast.LENGTH_LONG).show()
                        }
                        if (!zaloTriedWebFallback) startZaloLoginInternal(forceWeb = true)
                        return
                    }
                    loginToBackendWithZalo(code, verifierLocal)
                } catch (_: Throwable) {
                    runOnUiThread {
                        Toast.makeText(this@MainActivity, "Lỗi đăng nhập Zalo", Toast.LENGTH_LONG).show()
                    }
                }
            }

            override fun onAuthenError(errorCode: Int, message: String?) {
                runOnUiThread {
                    Toast.makeText(
                        this@MainActivity,
                        "Đăng nhập Zalo thất bại ($errorCode): ${message ?: ""}".trim(),
                        Toast.LENGTH_LONG
                    ).show()
                }
                if (!forceWeb) startZaloLoginInternal(forceWeb = true)
            }
        }

        try {
            ZaloSDK.Instance.authenticateZaloWithAuthenType(
                this,
                loginVia,
                challenge,
                listener
            )
        } catch (e: Exception) {
            Log.e("ZaloLogin", "Error calling authenticateZaloWithAuthenType", e)
            Toast.makeText(this, "Không thể mở Zalo để đăng nhập", Toast.LENGTH_SHORT).show()
            if (!forceWeb) startZaloLoginInternal(forceWeb = true)
        }
    }

    private fun loginToBackendWithZalo(oauthCode: String, codeVerifier: String) {
        lifecycleScope.launch(Dispatchers.IO) {
        }
    }

    fun createWebChromeClient(): WebChromeClient {
        return object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: android.webkit.GeolocationPermissions.Callback?) {
                handleGeolocationPermission(origin, callback)
            }

            override fun onPermissionRequest(request: PermissionRequest?) {
                if (request == null) return
                runOnUiThread {
                    val raw = request.resources ?: emptyArray()
                    val resources = filterGrantableWebResources(raw)
                    Log.d("WebRTC", "onPermissionRequest raw=${raw.joinToString()} grantable=${resources.joinToString()}")

                    if (resources.isEmpty()) {
                        try { request.deny() } catch (_: Exception) {}
                        return@runOnUiThread
                    }

                    // Nếu đã cấp quyền OS trước đó -> grant ngay cho WebView
                    if (hasMediaPermissionsFor(resources)) {
                        try { request.grant(resources) } catch (_: Exception) { try { request.deny() } catch (_: Exception) {} }
                        return@runOnUiThread
                    }

                    val perms = ArrayList<String>()
                    for (r in resources) {
                        if (r == PermissionRequest.RESOURCE_VIDEO_CAPTURE) {
                            if (!isCameraGranted()) perms.add(Manifest.permission.CAMERA)
                        } else if (r == PermissionRequest.RESOURCE_AUDIO_CAPTURE && !isMicGranted()) {
                            perms.add(Manifest.permission.RECORD_AUDIO)
                        }
                    }

                    if (perms.isEmpty()) {
                        // không cần hỏi runtime (đã có), grant luôn
                        try { request.grant(resources) } catch (_: Exception) { try { request.deny() } catch (_: Exception) {} }
                        return@runOnUiThread
                    }

                    // Tránh treo request cũ
                    try { pendingMediaPermissionRequest?.deny() } catch (_: Exception) {}
                    pendingMediaPermissionRequest = request
                    pendingMediaResources = resources

                    val showRationale = perms.any { ActivityCompat.shouldShowRequestPermissionRationale(this@MainActivity, it) }
                    if (showRationale) {
                        AlertDialog.Builder(this@MainActivity)
                            .setTitle("Cho phép sử dụng camera/micro")
                            .setMessage("Ứng dụng cần camera/micro để live, gọi video hoặc dùng các tính năng liên quan (quét QR/chụp ảnh).")
                            .setPositiveButton("Cho phép") { _, _ ->
                                ActivityCompat.requestPermissions(this@MainActivity, perms.distinct().toTypedArray(), 103)
                            }
                            .setNegativeButton("Từ chối") { _, _ ->
                                try { pendingMediaPermissionRequest?.deny() } catch (_: Exception) {}
                                pendingMediaPermissionRequest = null
                                pendingMediaResources = null
                            }
                            .show()
                    } else {
                        ActivityCompat.requestPermissions(this@MainActivity, perms.distinct().toTypedArray(), 103)
                    }
                }
            }

            override fun onPermissionRequestCanceled(request: PermissionRequest?) {
                super.onPermissionRequestCanceled(request)
                runOnUiThread {
                    if (pendingMediaPermissionRequest === request) {
                        pendingMediaPermissionRequest = null
                        pendingMediaResources = null
                    }
                }
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                if (consoleMessage != null) {
                    val msg = "${consoleMessage.messageLevel()} ${consoleMessage.sourceId()}:${consoleMessage.lineNumber()} ${consoleMessage.message()}"
                    Log.d("WebConsole", msg)
                }
                return super.onConsoleMessage(consoleMessage)
            }

            // Allow target=_blank / window.open by creating a temporary WebView and opening the URL
            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: android.os.Message?): Boolean {
                val hrWebView = view ?: return false
                val msg = resultMsg ?: return false
                val transport = msg.obj as? WebView.WebViewTransport ?: return false
                val temp = WebView(hrWebView.context)
                temp.settings.javaScriptEnabled = true
                temp.settings.domStorageEnabled = true
                temp.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(v: WebView?, request: WebResourceRequest?): Boolean {
                        val url = request?.url?.toString() ?: return false
                        // Open the requested URL in the source WebView
                        hrWebView.loadUrl(url)
                        return true
                    }
                }
                transport.setWebView(temp)
                msg.sendToTarget()
                return true
            }

            override fun onCloseWindow(window: WebView?) {
                try { window?.destroy() } catch (_: Exception) {}
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                this@MainActivity.filePathCallback?.onReceiveValue(null)
                this@MainActivity.filePathCallback = filePathCallback

                val allowMultiple = (fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
                val req = try {
                    fileChooserParams.createIntent().apply {
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                        addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
                    }
                } catch (_: Exception) {
                    null
                }

                val chooser = buildWebFileChooserIntent(allowMultiple, req)
                return try {
                    fileChooserLauncher.launch(chooser)
                    true
                } catch (_: Exception) {
                    Toast.makeText(this@MainActivity, "Không thể mở trình chọn ảnh/video", Toast.LENGTH_SHORT).show()
                    this@MainActivity.filePathCallback = null
                    pendingCaptureImageUri = null
                    pendingCaptureVideoUri = null
                    false
                }
            }
        }
    }

    companion object {
        private const val RC_GOOGLE_SIGN_IN = 9001
        private const val RC_FILE_CHOOSER = 9002
        private const val RC_PICK_RINGTONE = 9003
        private const val RC_IN_APP_UPDATE = 9010
    }
}
