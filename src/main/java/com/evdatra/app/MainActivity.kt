package com.evdatra.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import android.text.InputType
import android.util.Base64
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.ServiceWorkerController
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import com.evdatra.app.ui.theme.EvdatraTheme
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.firebase.messaging.FirebaseMessaging
import com.zing.zalo.zalosdk.oauth.LoginVia
import com.zing.zalo.zalosdk.oauth.OAuthCompleteListener
import com.zing.zalo.zalosdk.oauth.OauthResponse
import com.zing.zalo.zalosdk.oauth.ZaloSDK
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.Charset
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.math.max
import kotlin.math.min
import kotlin.text.Regex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

@Suppress("DEPRECATION")
class MainActivity : ComponentActivity() {
    companion object {
        private const val TAG = "MainActivity"
        private const val RC_LOCATION = 100
        private const val RC_RINGTONE_PICKER = 9003
        private const val RC_GOOGLE_SIGN_IN = 9001
        private const val RC_FILE_CHOOSER = 9002
        private const val RC_PICK_RINGTONE = 9003
        private const val RC_IN_APP_UPDATE = 9010

        private const val KEY_PRINTER_MAC = "printer_mac"
        private const val KEY_PRINTER_NAME = "printer_name"
        private const val KEY_WIFI_PRINTER_HOST = "wifi_printer_host"
        private const val KEY_WIFI_PRINTER_PORT = "wifi_printer_port"
        private const val KEY_USB_PRINTER_VENDOR_ID = "usb_printer_vid"
        private const val KEY_USB_PRINTER_PRODUCT_ID = "usb_printer_pid"
        private const val KEY_USB_PRINTER_NAME = "usb_printer_name"
        private const val KEY_PRINTER_TYPE = "printer_type"
    }


    private val startUrl: String = BuildConfig.WEB_START_URL

    internal var filePathCallback: ValueCallback<Array<Uri>>? = null
    var mainWebView: WebView? = null

    // The property's own getter has this JVM name, so the function takes another.
    @JvmName("mainWebViewForCallers")
    fun getMainWebView(): WebView? = mainWebView

    // Fix17 login-first: until the user is signed in (a login cookie, or verified local data while
    // offline), the login screen stands over the web shell.
    internal val fix17LoginSatisfied = mutableStateOf(false)

    // Build 32: the top-level URL the main WebView last committed (null while a navigation is
    // under way or after authority was revoked); bridge calls are judged against it.
    @Volatile private var build32CommittedUrl: String? = null

    internal var pendingCaptureImageUri: Uri? = null
    internal var pendingCaptureVideoUri: Uri? = null
    // The chooser request being answered (a single .yoren archive, or media of the accepted
    // types) and the capture files behind the capture URIs, for clean-up after the answer.
    internal var pendingCaptureImageFile: File? = null
    internal var pendingCaptureVideoFile: File? = null
    internal var pendingChooserArchiveOnly = false
    internal var pendingChooserAcceptTypes: List<String> = SecureFileTransferPolicy.DEFAULT_ACCEPT_TYPES
    internal var pendingChooserAllowMultiple = false

    // =========================
    // Google Sign-In
    // =========================
    private var googleSignInClient: GoogleSignInClient? = null

    private var activePreviewDialog: AlertDialog? = null
    private var appUpdateListener: InstallStateUpdatedListener? = null
    private var appUpdateManager: AppUpdateManager? = null
    /**
     * Giá trị safe-bottom đẩy xuống WebView lần cuối (px).
     */
    private var lastSafeBottomPx: Int = 0

    // Native print — pending print payload and its timestamp.
    // === In hóa đơn: yêu cầu in đang chờ cấp quyền Bluetooth ===
    internal var pendingPrintJson: String? = null
    internal val pendingPrintTimestamp = AtomicLong(0L)
    internal var pendingRenderedPrint: RenderedReceipt? = null

    // USB print waiting for the USB permission result.
    // Chunks + config tạm thời khi chờ user cấp quyền USB
    // Lưu lại dữ liệu in khi cần xin quyền USB, sau khi được cấp quyền sẽ in lại
    private var pendingUsbPrint: Pair<List<ByteArray>, ReceiptFormatter.PrinterConfig>? = null
    // Receiver nhận kết quả xin quyền USB
    private var usbPermissionReceiver: BroadcastReceiver? = null

    // Geolocation — pending geolocation permission request
    // GPS callback khi WebView xin vị trí
    private var pendingGeoOrigin: String? = null
    private var pendingGeoCallback: GeolocationPermissions.Callback? = null

    // Camera/microphone permission request from the WebView
    // Yêu cầu quyền camera/micro của WebView (WebRTC) đang chờ người dùng cấp quyền runtime.
    internal var pendingMediaPermissionRequest: PermissionRequest? = null
    internal var pendingMediaResources: Array<String>? = null
    // The origin and navigation generation a pending media request was made under; -1 when none.
    internal var pendingMediaOrigin: String? = null
    internal var pendingMediaGeneration: Long = -1L
    // Bumped on every main-frame navigation, so a grant that arrives after the page changed is
    // refused.
    internal var webPermissionNavigationGeneration: Long = 0L
        private set
    private var webPermissionTopLevelUrl: String? = null
    private var liveMediaPreflightAsked = false
    // Cấu hình phát live native chờ cấp quyền camera/micro xong.
    private var pendingNativeLivePublishConfig: String? = null
    // URL of the main WebView, read on the UI thread when a native publish is launched.
    @Volatile private var nativeLivePublishWebUrl: String? = null

    private var pendingRingtoneKind: String? = null

    // Zalo login state
    internal var zaloCodeVerifier: String? = null
    internal var zaloTriedWebFallback = false

    private var pendingOpenUrl: String? = null
    private var lastInAppUpdateCheckAtMs: Long = 0L
    private var inAppUpdateStarted = false
    private var inAppUpdateDialogShowing = false

    // Cached FCM token
    // Lưu FCM token hiện tại trong RAM để đăng ký push với server.
    private var currentFcmToken: String? = null

    private val printerManager: BluetoothPrinterManager by lazy { BluetoothPrinterManager(this) }
    private val usbPrinterManager: UsbPrinterManager by lazy { UsbPrinterManager(this) }
    private val wifiPrinterManager: WifiPrinterManager by lazy { WifiPrinterManager(this) }
    private val sunmiPrinterManager: SunmiPrinterManager by lazy { SunmiPrinterManager(this) }

    // The print pipeline reaches the printer managers through these getters.
    @JvmName("printerManagerForPrint")
    private fun getPrinterManager(): BluetoothPrinterManager = printerManager
    @JvmName("usbPrinterManagerForPrint")
    private fun getUsbPrinterManager(): UsbPrinterManager = usbPrinterManager
    @JvmName("wifiPrinterManagerForPrint")
    private fun getWifiPrinterManager(): WifiPrinterManager = wifiPrinterManager
    @JvmName("sunmiPrinterManagerForPrint")
    internal fun getSunmiPrinterManager(): SunmiPrinterManager = sunmiPrinterManager

    // Version name của app, gửi kèm khi đăng ký push.
    var appVersionName: String = ""

    private val prefs: SharedPreferences by lazy { getSharedPreferences("lk24h_prefs", MODE_PRIVATE) }

    @JvmName("prefsForCallers")
    private fun getPrefs(): SharedPreferences = prefs

    @JvmName("appVersionNameForCallers")
    fun getAppVersionName(): String = appVersionName

    private fun createChooserTempUri(kind: String): Uri? {
        return try {
            val dir = File(cacheDir, "web_chooser").apply { mkdirs() }
            val ext = if (kind == "video") ".mp4" else ".jpg"
            val file = File.createTempFile("lk24h_${kind}_", ext, dir)
            // The authority must match the FileProvider declared for this package. Any failure is
            // logged and returns null instead of throwing.
            FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        } catch (e: Exception) {
            Log.e("MainActivity", "createChooserTempUri error", e)
            null
        }
    }

    internal fun buildWebFileChooserIntent(allowMultiple: Boolean, pickerIntent: Intent?): Intent {
        // Document picker as the base chooser, plus camera and video capture intents
        // writing to temp URIs.
        val contentIntent = pickerIntent ?: Intent(Intent.ACTION_OPEN_DOCUMENT)
        // These settings are also applied to a picker intent passed in by the WebView, overriding
        // its type and multi-select flag.
        contentIntent.apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
        }

        val extras = ArrayList<Intent>()
        // Each launch creates fresh temp files and replaces the previous pending URIs. If creation
        // fails, the URI is null and that capture option is left out.
        pendingCaptureImageUri = createChooserTempUri("image")
        pendingCaptureVideoUri = createChooserTempUri("video")

        pendingCaptureImageUri?.let { uri ->
            val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // The grant flags apply only to URIs in data or clipData, so the EXTRA_OUTPUT URI
                // is mirrored here to let the camera app write to it.
                clipData = ClipData.newRawUri("lk24h_image", uri)
            }
            extras.add(camera)
        }

        pendingCaptureVideoUri?.let { uri ->
            val video = Intent(MediaStore.ACTION_VIDEO_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, uri)
                // The limit is 120 seconds. A quality of 1 requests high quality, and 0 would
                // request low.
                putExtra(MediaStore.EXTRA_DURATION_LIMIT, 120)
                putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                clipData = ClipData.newRawUri("lk24h_video", uri)
            }
            extras.add(video)
        }

        return Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, contentIntent)
            putExtra(Intent.EXTRA_TITLE, "Chọn ảnh/video")
            putExtra(Intent.EXTRA_INITIAL_INTENTS, extras.toTypedArray())
        }
    }

    /**
     * The chooser for a web file input as MainActivityWebChromeClient asks for it: one .yoren
     * archive (the system picker alone), or media of the accepted types with a camera and/or video
     * capture option for the kinds those types allow. The request is kept in the pendingChooser*
     * and pendingCapture* fields until the result answers it.
     */
    internal fun buildWebFileChooserIntent(
        allowMultiple: Boolean,
        systemIntent: Intent?,
        acceptTypes: List<String>,
        archiveOnly: Boolean
    ): Intent {
        pendingChooserArchiveOnly = archiveOnly
        pendingChooserAcceptTypes = acceptTypes
        pendingChooserAllowMultiple = allowMultiple
        pendingCaptureImageFile = null
        pendingCaptureVideoFile = null
        pendingCaptureImageUri = null
        pendingCaptureVideoUri = null
        val picker = systemIntent ?: Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = SecureFileTransferPolicy.primaryMimeType(acceptTypes)
            putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes.toTypedArray())
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        if (archiveOnly) return picker

        val dir = File(cacheDir, "web_chooser").apply { mkdirs() }
        SecureFileTransferPolicy.cleanupStaleChooserFiles(dir)
        fun captureTarget(kind: String, action: String): Intent? = runCatching {
            val file = File.createTempFile("lk24h_${kind}_", if (kind == "video") ".mp4" else ".jpg", dir)
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            if (kind == "video") {
                pendingCaptureVideoFile = file
                pendingCaptureVideoUri = uri
            } else {
                pendingCaptureImageFile = file
                pendingCaptureImageUri = uri
            }
            Intent(action).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, uri)
                if (kind == "video") putExtra(MediaStore.EXTRA_DURATION_LIMIT, 120)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                clipData = ClipData.newRawUri("lk24h_$kind", uri)
            }
        }.getOrNull()
        val extras = listOfNotNull(
            if (SecureFileTransferPolicy.acceptsImageCapture(acceptTypes)) captureTarget("image", MediaStore.ACTION_IMAGE_CAPTURE) else null,
            if (SecureFileTransferPolicy.acceptsVideoCapture(acceptTypes)) captureTarget("video", MediaStore.ACTION_VIDEO_CAPTURE) else null
        )
        return Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, picker)
            putExtra(Intent.EXTRA_TITLE, SecureFileTransferPolicy.chooserTitle(acceptTypes))
            putExtra(Intent.EXTRA_INITIAL_INTENTS, extras.toTypedArray())
        }
    }

    // File chooser result: document picks and camera/video captures.
    internal val fileChooserLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val cb = filePathCallback ?: return@registerForActivityResult

        val uris = mutableListOf<Uri>()

        try {
            val parsed = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            if (parsed != null && parsed.isNotEmpty()) {
                uris.addAll(parsed.filterNotNull())
            }
        } catch (_: Exception) {
            // Fall through to the manual handling below.
        }

        // Manual handling runs only for RESULT_OK when parseResult yielded nothing. A cancelled
        // result leaves the list empty and ends in null.
        if (result.resultCode == Activity.RESULT_OK && uris.isEmpty()) {
            // Use ClipData or data when present; otherwise fall back to the temp
            // capture URIs handed to the camera/video intents.
            val data = result.data
            when {
                data?.clipData != null -> {
                    val clip = data.clipData!!
                    // Clip items without a URI are skipped.
                    for (i in 0 until clip.itemCount) {
                        clip.getItemAt(i)?.uri?.let { uris.add(it) }
                    }
                }
                data?.data != null -> data.data?.let { uris.add(it) }
                pendingCaptureImageFile != null || pendingCaptureVideoFile != null -> {
                    // The capture whose file was actually written (the newest one).
                    uris.addAll(
                        SecureFileTransferPolicy.resolveCapturedUris(
                            pendingCaptureImageFile,
                            pendingCaptureImageUri,
                            pendingCaptureVideoFile,
                            pendingCaptureVideoUri,
                            pendingChooserAllowMultiple
                        )
                    )
                }
                else -> {
                    // Only one capture URI is returned: the video one when it was created,
                    // otherwise the image one. Both are created before every chooser launch.
                    pendingCaptureVideoUri?.let { uris.add(it) }
                    if (uris.isEmpty()) pendingCaptureImageUri?.let { uris.add(it) }
                }
            }
        }

        // An archive request takes one checked .yoren file only.
        if (pendingChooserArchiveOnly) {
            val archive = SecureFileTransferPolicy.validateArchiveSelection(this, uris)
            uris.clear()
            uris.addAll(archive)
        }
        // Duplicate URIs, such as a repeated clip item, are collapsed.
        val finalUris = uris.distinct().toTypedArray()
        // The WebView callback must be answered once per chooser. Null tells the page nothing was
        // picked, which covers cancellation and an empty result.
        cb.onReceiveValue(if (finalUris.isNotEmpty()) finalUris else null)

        // Cleared after answering, so a later result without a pending callback is ignored, and
        // the capture URIs from this launch are not reused.
        filePathCallback = null
        SecureFileTransferPolicy.cleanupUnusedCaptures(
            pendingCaptureImageFile,
            pendingCaptureImageUri,
            pendingCaptureVideoFile,
            pendingCaptureVideoUri,
            finalUris.toList()
        )
        pendingCaptureImageUri = null
        pendingCaptureVideoUri = null
        pendingCaptureImageFile = null
        pendingCaptureVideoFile = null
        pendingChooserArchiveOnly = false
        pendingChooserAcceptTypes = SecureFileTransferPolicy.DEFAULT_ACCEPT_TYPES
        pendingChooserAllowMultiple = false
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appVersionName = try {
            val pm = packageManager
            val pInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The PackageInfoFlags overload exists only from API 33.
                pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(packageName, 0)
            }
            // A null versionName, or any lookup failure, becomes an empty string.
            pInfo.versionName ?: ""
        } catch (e: Exception) {
            Log.w("MainActivity", "Không lấy được versionName: ${e.message}")
            ""
        }

        // ✅ Set màu status bar + navigation bar
        try {
            // Status bar: nền đỏ
            window.statusBarColor = Color.parseColor("#C62828")

            // Navigation bar dưới: nền trắng
            window.navigationBarColor = Color.parseColor("#FFFFFF")
        } catch (_: Exception) {
            // nếu không đặt được màu, để hệ thống tự xử lý
        }

        // ✅ Init font in (PrinterFonts)
        try {
            // Font setup failure is only logged, and startup continues.
            PrinterFonts.init(applicationContext)
        } catch (e: Exception) {
            Log.w("MainActivity", "Không thể init PrinterFonts: ${e.message}")
        }

        // ✅ Khởi tạo USB permission receiver 1 lần
        try {
            val filter = IntentFilter("com.evdatra.app.USB_PERMISSION")
            usbPermissionReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (intent?.action != "com.evdatra.app.USB_PERMISSION") return

                    val granted = intent?.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) ?: false
                    if (!granted) {
                        Toast.makeText(
                            this@MainActivity,
                            "Bạn đã từ chối quyền USB, không thể in.",
                            Toast.LENGTH_LONG
                        ).show()
                        // On denial the queued job is dropped, so a later grant with nothing new
                        // queued prints nothing.
                        pendingUsbPrint = null
                        return
                    }

                    // Quyền đã được cấp → in ngay bằng dữ liệu đang pending
                    val pending = pendingUsbPrint
                    // Pending data is cleared before printing, so a repeated grant broadcast
                    // cannot print the same chunks twice, and a print that fails is not retried.
                    pendingUsbPrint = null
                    if (pending != null) {
                        val (chunks, cfg) = pending
                        doPrintUsb(chunks, cfg)
                    }
                }
            }

            // A mutable property cannot be smart-cast, so a local copy is taken. It was assigned
            // just above, so this return is not reached in practice.
            val receiver = usbPermissionReceiver ?: return

            // Registered as not exported, so other apps cannot send this action and start a print.
            ContextCompat.registerReceiver(
                this,
                receiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        } catch (e: Exception) {
            Log.w("MainActivity", "Không đăng ký được USB receiver: ${e.message}")
        }

        // ✅ Enable WebView debugging on debuggable builds (chrome://inspect).
        try {
            // WebView inspection is turned on only for builds with the debuggable flag.
            val isDebuggable =
                (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
            if (isDebuggable) {
                android.webkit.WebView.setWebContentsDebuggingEnabled(true)
            }
        } catch (_: Exception) {}

        configurePersistentWebRuntime()

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
            .requestEmail()
            .build()
        googleSignInClient = GoogleSignIn.getClient(this, gso)


        // Xin quyền POST_NOTIFICATIONS trên Android 13+
        ensureNotificationPermissionIfNeeded()
        ensureFullScreenIntentAccessIfNeeded()

        // Xin quyền vị trí
        ensureLocationPermissionRequired()
        // ✅ lấy FCM token mỗi lần mở app -> nếu login rồi thì tự register lên server
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("LkFcmService", "Lấy FCM token thất bại", task.exception)
                return@addOnCompleteListener
            }
            val token = task.result
            currentFcmToken = token
            // The token is kept in memory and stored before registration is attempted.
            LkPushRegistrationHelper.saveLatestToken(this, token)
            Log.d("LkFcmService", "FCM token (MainActivity): $token")
            registerPushTokenIfPossible()
        }

        // Entry intents from outside pass the exported-entry policy first (B29).
        setIntent(ExportedEntryIntentPolicyB29.sanitize(this, intent))

        // 1) Lấy URL từ deep link nếu có
        val deeplink = intent?.dataString
        // A null result from normalizing the deep link falls back to the configured start URL.
        val initialUrl = normalizeInAppUrl(deeplink) ?: startUrl

        fix17LoginSatisfied.value = YorenLoginFirstR617Fix17.canSkipLogin(this)

        // 2) Set UI
        setContent {
            EvdatraTheme {
                // The startup chain: logo splash, login-first, then the startup gate; when the gate
                // finds no online session, the Build 37 router picks the offline home.
                val fix17HasOnlineSession = remember { mutableStateOf(false) }
                val startupGateDecision = remember { mutableStateOf<PosOfflineStartupGateR617Fix6.Decision?>(null) }
                val build42ReconnectRequired = remember { mutableStateOf(false) }
                val liveValidatedNetworkFix24 = remember { mutableStateOf(YorenLoginFirstR617Fix17.isNetworkAvailable(this@MainActivity)) }
                val instantShellFirstContentEpochFix21 = remember { mutableStateOf(0L) }
                val build37CertificationGate = remember { mutableStateOf<YorenOfflineRouterR617Build37.CertificationGate?>(null) }
                val cloudStatusFix20 = remember {
                    mutableStateOf(UserHistoricalCatchupR617Fix24.CloudUiStatus("IDLE", 0L, 0, "", "", 0L, 0L, 0L, 0L, 0L, ""))
                }
                val startupGateAttempt = remember { mutableStateOf(0) }
                val logoSplashDone = remember { mutableStateOf(false) }
                LaunchedEffect(fix17LoginSatisfied.value, startupGateAttempt.value) {
                    runStartupGateSequence(
                        fix17LoginSatisfied, false, liveValidatedNetworkFix24, fix17HasOnlineSession,
                        build42ReconnectRequired, instantShellFirstContentEpochFix21, startupGateDecision, this@MainActivity
                    )
                }
                val gate = startupGateDecision.value
                val build31Runtime = YorenRuntimeCoordinatorR617Build31.decide(
                    YorenRuntimeCoordinatorR617Build31.Input(
                        authenticatedIdentity = fix17LoginSatisfied.value,
                        validatedNetwork = liveValidatedNetworkFix24.value,
                        onlineSessionAuthority = fix17HasOnlineSession.value,
                        webRuntimeValidated = false,
                        startupGateResolved = gate != null,
                        startupGateOnline = gate?.mode == PosOfflineStartupGateR617Fix6.Mode.ONLINE,
                        localOfflineReady = gate?.local?.ready == true
                    )
                )
                LaunchedEffect(build31Runtime.mode, fix17LoginSatisfied.value) {
                    runStartupGateDecision(build37CertificationGate, fix17LoginSatisfied, build31Runtime, this@MainActivity)
                }
                LaunchedEffect(fix17LoginSatisfied.value, fix17HasOnlineSession.value, gate) {
                    // A secure store that cannot be read (key lost, no signer) leaves the last status.
                    runCatching {
                        CloudStatusRefresher(fix17LoginSatisfied, fix17HasOnlineSession, startupGateDecision, cloudStatusFix20, this@MainActivity).run()
                    }
                }
                val offlineSurface = YorenOfflineRouterPolicyR617Build37.decide(
                    YorenOfflineRouterPolicyR617Build37.Input(
                        runtimeMode = build31Runtime.mode,
                        verifiedRestorePass = build37CertificationGate.value?.verified == true,
                        authenticatedIdentity = fix17LoginSatisfied.value
                    )
                ).surface
                val retryOnline = {
                    liveValidatedNetworkFix24.value = YorenLoginFirstR617Fix17.isNetworkAvailable(this@MainActivity)
                    startupGateAttempt.value += 1
                    mainWebView?.reload()
                    Unit
                }
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(androidx.compose.ui.graphics.Color.White),
                    contentAlignment = Alignment.TopStart
                ) {
                    WebViewScreen(
                        url = initialUrl,
                        activity = this@MainActivity
                    )
                    when (offlineSurface) {
                        YorenOfflineRouterPolicyR617Build37.Surface.BUILD37_OFFLINE_HOME -> YorenOfflineHomeR617Build37(
                            decision = gate,
                            cloudStatus = cloudStatusFix20.value,
                            certification = build37CertificationGate.value ?: YorenOfflineRouterR617Build37.CertificationGate(false),
                            onOpenPos = { openOfflinePosFromHome() },
                            onOpenDeviceData = { startActivity(Intent(this@MainActivity, YorenDevicesAndDataActivityR617Build30::class.java)) },
                            onOpenNotifications = { openNotificationInbox() },
                            onOpenOfflineHistory = { startActivity(Intent(this@MainActivity, YorenUnifiedOfflineHistoryActivityR617Build45::class.java)) },
                            onRetryOnline = retryOnline
                        )
                        YorenOfflineRouterPolicyR617Build37.Surface.LEGACY_OFFLINE_SAFE_HOME -> YorenOfflineHomeR617Build24(
                            decision = gate,
                            cloudStatus = cloudStatusFix20.value,
                            posUiAvailable = gate?.local?.posBrowseAvailable == true,
                            onOpenPos = { openOfflinePosFromHome() },
                            onOpenDeviceData = { startActivity(Intent(this@MainActivity, YorenDevicesAndDataActivityR617Build30::class.java)) },
                            onOpenNotifications = { openNotificationInbox() },
                            onRetryOnline = retryOnline
                        )
                        else -> Unit
                    }
                    if (!fix17LoginSatisfied.value) {
                        YorenLoginFirstScreenR617Fix17(
                            onGoogle = { startGoogleSignIn() },
                            onZalo = { startZaloLogin() },
                            onTerms = {
                                YorenLoginFirstR617Fix17.openLegalInExternalBrowser(this@MainActivity, YorenLoginFirstR617Fix17.TERMS_URL)
                            },
                            onPrivacy = {
                                YorenLoginFirstR617Fix17.openLegalInExternalBrowser(this@MainActivity, YorenLoginFirstR617Fix17.PRIVACY_URL)
                            }
                        )
                    }
                    if (!logoSplashDone.value) {
                        YorenLogoActivationSplash(
                            reducedMotion = Settings.Global.getFloat(contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f,
                            onFinished = { logoSplashDone.value = true }
                        )
                    }
                }
            }
        }

        // Xử lý intent in lúc app khởi động
        handlePrinterIntentActions(intent)
        handleEntryAction(intent)
        // Starts the web side with a 0 bottom inset until real insets are known.
        applySafeBottomToWeb(0)

        initInAppUpdates()
    }
    private fun handleWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // Lấy độ cao thanh điều hướng dưới cùng
        val navBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        val mandatoryGestureBottom =
            insets.getInsets(WindowInsetsCompat.Type.mandatorySystemGestures()).bottom

        // Lấy cao nhất của 2 giá trị (navBottom hoặc gesture area)
        val bottomPx = max(0, max(navBottom, mandatoryGestureBottom))

        // Gửi khoảng an toàn xuống WebView (CSS / padding web)
        applySafeBottomToWeb(bottomPx)

        return insets
    }
    // ===================== FULLSCREEN INTENT PROMPT =====================

    private fun ensureFullScreenIntentAccessIfNeeded() {
        // Android < 14 không có canUseFullScreenIntent
        if (android.os.Build.VERSION.SDK_INT < 34) return

        try {
            val nm = getSystemService(android.app.NotificationManager::class.java) ?: return
            // When access is already allowed the flag stays unset, so the prompt can still appear
            // once if access is revoked later.
            if (nm.canUseFullScreenIntent()) return

            val prefs = getSharedPreferences("lk24h_prefs", MODE_PRIVATE)
            val shown = prefs.getBoolean("fsi_prompt_shown_v1", false)
            if (shown) return

            // đánh dấu đã hỏi 1 lần để không spam
            prefs.edit().putBoolean("fsi_prompt_shown_v1", true).apply()

            val activity = this

            android.app.AlertDialog.Builder(this)
                .setTitle("Bật hiển thị toàn màn hình")
                .setMessage(
                    "Để cuộc gọi, cuốc xe và đơn mới bật thành màn hình đến, " +
                            "hãy cho phép LK24H hiển thị toàn màn hình."
                )
                .setNegativeButton("Để sau", null)
                .setPositiveButton("Mở cài đặt") { _, _ ->
                    try {
                        val intent =
                            android.content.Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
                                data = android.net.Uri.parse("package:" + activity.packageName)
                            }
                        activity.startActivity(intent)
                    } catch (_: Exception) {
                        // Fallback: một số máy/OEM không hỗ trợ ACTION trên -> mở app settings
                        try {
                            // If the full-screen settings screen cannot be opened, the general app
                            // details screen is used instead, and a failure there is ignored.
                            activity.startActivity(
                                android.content.Intent(
                                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    android.net.Uri.parse("package:" + activity.packageName)
                                )
                            )
                        } catch (_: Exception) {
                        }
                    }
                }
                .show()
        } catch (_: Exception) {
        }
    }

    private fun configurePersistentWebRuntime() {
        // ServiceWorkerController exists only from API 24.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return
        try {
            val swSettings = ServiceWorkerController.getInstance().serviceWorkerWebSettings
            swSettings.allowContentAccess = true
            // Service workers may read content URIs but not local files.
            swSettings.allowFileAccess = false
            swSettings.blockNetworkLoads = false
            // A failure setting cacheMode is swallowed here and does not reach the warning log.
            runCatching {
                // Dùng cache mặc định.
                swSettings.cacheMode = WebSettings.LOAD_DEFAULT
            }
        } catch (e: Exception) {
            Log.w("MainActivity", "Service worker runtime not configured: ${e.message}")
        }
    }

    fun getStableDeviceId(): String = getOrCreateDeviceId()

    // Device id the offline bridge and the native archive scope their records by.
    @get:JvmName("stableDeviceIdValue")
    val stableDeviceId: String get() = getStableDeviceId()

    // ---- Native archive, archive documents and backups (LKOfflineBridge, device_archive.php) ----

    // The archive bridge session: a fresh token for each top-level document, valid only for that URL.
    @Volatile private var nativeArchiveSessionToken: String = ""
    @Volatile private var nativeArchiveTopLevelUrl: String = ""

    fun rotateNativeArchiveSession(url: String?) {
        nativeArchiveTopLevelUrl = url.orEmpty()
        nativeArchiveSessionToken = UUID.randomUUID().toString() + UUID.randomUUID().toString()
    }

    fun currentNativeArchiveTopLevelUrl(): String = nativeArchiveTopLevelUrl

    fun currentNativeArchiveSessionToken(): String = nativeArchiveSessionToken

    val nativeArchiveR9Transfer by lazy { NativeArchiveDocumentTransferR9(applicationContext, OfflineBridgeStore(applicationContext)) }
    val nativeArchiveR9Busy = java.util.concurrent.atomic.AtomicBoolean(false)
    private var nativeArchiveR9PendingRequest: JSONObject? = null
    private val nativeArchiveR9ExportLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument(NativeArchiveDocumentTransferR9.MIME_TYPE)) { uri -> onNativeArchiveR9Document(uri, true) }
    private val nativeArchiveR9ImportLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> onNativeArchiveR9Document(uri, false) }

    val canonicalArchiveR12Bridge by lazy { CanonicalArchiveDocumentBridgeR12(applicationContext) }
    val canonicalArchiveR12Busy = java.util.concurrent.atomic.AtomicBoolean(false)
    private var canonicalArchiveR12Pending: Pair<String, JSONObject>? = null
    private val canonicalArchiveR12Launcher = registerForActivityResult(ActivityResultContracts.CreateDocument(CanonicalArchiveDocumentBridgeR12.MIME_TYPE)) { uri ->
        val (transferId, request) = canonicalArchiveR12Pending ?: return@registerForActivityResult
        canonicalArchiveR12Pending = null
        if (uri == null) {
            runCatching { canonicalArchiveR12Bridge.cancel(transferId) }
            canonicalArchiveR12Busy.set(false)
            dispatchCanonicalArchiveR12Result(canonicalArchiveR12Response(false, "CANONICAL_ARCHIVE_R12_EXPORT_CANCELLED", request, null, "cancelled"))
        } else lifecycleScope.launch(Dispatchers.IO) { exportCanonicalArchiveR12(transferId, uri, request) }
    }

    private val deviceArchiveAutomationTargetLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument(DeviceArchiveAutomationContractR15.MIME_TYPE)) { uri ->
        val result = if (uri == null) JSONObject().put("ok", false).put("code", "AUTOMATION_TARGET_CANCELLED")
        else runCatching { JSONObject().put("ok", true).put("code", "AUTOMATION_TARGET_SAVED").put("data", DeviceArchiveAutomationPolicyStoreR15(this).saveTarget(uri)) }
            .getOrElse { JSONObject().put("ok", false).put("code", "AUTOMATION_TARGET_FAILED").put("error", JSONObject().put("message", it.message ?: "automation_target_failed")) }
        dispatchArchiveEvent("lk24h:device-archive-automation-r15-result", result)
    }

    // Every archive call from the page carries the session of the document it was made from.
    private fun nativeArchiveRequest(requestJson: String?): JSONObject {
        val request = runCatching { JSONObject(requestJson.orEmpty().ifBlank { "{}" }) }.getOrElse { throw IllegalArgumentException("request_json_invalid") }
        val verdict = NativeArchiveSessionGuard.validate(
            nativeArchiveSessionToken.trim(), request.optString("bridge_session_token").trim(), nativeArchiveTopLevelUrl.trim(),
            request.optString("source_page").trim(), AppConfig.BASE_URL, setOf("/device_archive.php"),
        )
        if (!verdict.ok) throw SecurityException(verdict.detail)
        return request
    }

    private fun nativeArchiveAccountId(request: JSONObject): Long =
        request.optString("account_id").trim().toLongOrNull()?.takeIf { it > 0 } ?: throw IllegalArgumentException("account_id_required")

    // Runs one archive call: its JSON reply, or a failure carrying the error's message.
    private fun nativeArchiveCall(requestJson: String?, code: String, block: (JSONObject) -> JSONObject): String {
        var request = JSONObject()
        return runCatching {
            request = nativeArchiveRequest(requestJson)
            nativeArchiveR9Response(true, code, request, block(request), "")
        }.getOrElse { nativeArchiveR9Response(false, code + "_FAILED", request, null, it.message ?: "native_archive_call_failed") }.toString()
    }

    fun nativeArchiveR9Response(ok: Boolean, code: String, request: JSONObject, data: JSONObject?, error: String): JSONObject = JSONObject()
        .put("ok", ok)
        .put("code", code)
        .put("request_id", request.optString("request_id"))
        .put("data", data ?: JSONObject.NULL)
        .put("error", if (ok) JSONObject.NULL else JSONObject().put("message", error))
        .put("server_mutation", false)

    fun canonicalArchiveR12Response(ok: Boolean, code: String, request: JSONObject, manifest: JSONObject?, error: String): JSONObject =
        nativeArchiveR9Response(ok, code, request, manifest, error)

    private fun dispatchArchiveEvent(name: String, detail: JSONObject) {
        runOnUiThread { runCatching { mainWebView?.evaluateJavascript("window.dispatchEvent(new CustomEvent(${JSONObject.quote(name)},{detail:$detail}));", null) } }
    }

    fun dispatchNativeArchiveR9Result(response: JSONObject) = dispatchArchiveEvent("lk24h:native-archive-r9-result", response)

    fun dispatchCanonicalArchiveR12Result(response: JSONObject) = dispatchArchiveEvent("lk24h:canonical-archive-r12-result", response)

    private fun onNativeArchiveR9Document(uri: Uri?, export: Boolean) {
        val request = nativeArchiveR9PendingRequest ?: return
        nativeArchiveR9PendingRequest = null
        if (uri == null) {
            nativeArchiveR9Busy.set(false)
            dispatchNativeArchiveR9Result(nativeArchiveR9Response(false, if (export) "NATIVE_ARCHIVE_EXPORT_CANCELLED" else "NATIVE_ARCHIVE_IMPORT_CANCELLED", request, null, "cancelled"))
        } else lifecycleScope.launch(Dispatchers.IO) { if (export) runNativeArchiveR9Export(uri, request) else runNativeArchiveR9Import(uri, request) }
    }

    fun getNativeArchiveR9Capabilities(requestJson: String?): String = nativeArchiveCall(requestJson, "NATIVE_ARCHIVE_R9_CAPABILITIES") {
        nativeArchiveR9Transfer.capabilities(nativeArchiveAccountId(it).toString(), stableDeviceId)
    }

    // Opens the system picker for the document; the export or import runs when it returns.
    private fun beginNativeArchiveR9(requestJson: String?, export: Boolean): String = nativeArchiveCall(requestJson, if (export) "NATIVE_ARCHIVE_EXPORT_PICKER_LAUNCHED" else "NATIVE_ARCHIVE_IMPORT_PICKER_LAUNCHED") { request ->
        val accountId = nativeArchiveAccountId(request).toString()
        if (!nativeArchiveR9Busy.compareAndSet(false, true)) throw IllegalStateException("native_archive_transfer_busy")
        nativeArchiveR9PendingRequest = request
        runOnUiThread {
            runCatching {
                if (export) nativeArchiveR9ExportLauncher.launch(NativeArchiveDocumentTransferR9.suggestedFileName(accountId, request.optString("scope", "full_device_data")))
                else nativeArchiveR9ImportLauncher.launch(arrayOf("*/*"))
            }.onFailure { nativeArchiveR9PendingRequest = null; nativeArchiveR9Busy.set(false) }
        }
        JSONObject().put("picker_launched", true)
    }

    fun beginNativeArchiveR9Export(requestJson: String?): String = beginNativeArchiveR9(requestJson, true)

    fun beginNativeArchiveR9Import(requestJson: String?): String = beginNativeArchiveR9(requestJson, false)

    fun getCanonicalArchiveR12Capabilities(requestJson: String?): String = nativeArchiveCall(requestJson, "CANONICAL_ARCHIVE_R12_CAPABILITIES") {
        canonicalArchiveR12Bridge.capabilities(nativeArchiveAccountId(it).toString(), stableDeviceId)
    }

    fun beginCanonicalArchiveR12Export(requestJson: String?): String = nativeArchiveCall(requestJson, "R12_EXPORT_STAGING_READY") { canonicalArchiveR12Bridge.begin(it) }

    fun appendCanonicalArchiveR12ExportChunk(requestJson: String?): String = nativeArchiveCall(requestJson, "R12_EXPORT_CHUNK_ACCEPTED") { canonicalArchiveR12Bridge.append(it) }

    // Seals the staged archive and asks where to save it; the page hears the outcome as an event.
    fun commitCanonicalArchiveR12Export(requestJson: String?): String = nativeArchiveCall(requestJson, "R12_EXPORT_PICKER_LAUNCHED") { request ->
        if (!canonicalArchiveR12Busy.compareAndSet(false, true)) throw IllegalStateException("canonical_archive_transfer_busy")
        val sealed = runCatching { canonicalArchiveR12Bridge.seal(request) }.onFailure { canonicalArchiveR12Busy.set(false) }.getOrThrow()
        val transferId = request.optString("transfer_id")
        canonicalArchiveR12Pending = transferId to request
        runOnUiThread {
            runCatching { canonicalArchiveR12Launcher.launch(canonicalArchiveR12Bridge.fileName(transferId)) }
                .onFailure { canonicalArchiveR12Pending = null; canonicalArchiveR12Busy.set(false) }
        }
        sealed
    }

    fun cancelCanonicalArchiveR12Export(requestJson: String?): String = nativeArchiveCall(requestJson, "R12_EXPORT_CANCELLED") {
        canonicalArchiveR12Bridge.cancel(it.optString("transfer_id"))
    }

    fun getDeviceArchiveAutomationCapabilitiesR15(requestJson: String?): String = nativeArchiveCall(requestJson, "AUTOMATION_CAPABILITIES") {
        val store = DeviceArchiveAutomationPolicyStoreR15(this)
        store.capabilities().put("policy", store.readPolicy() ?: JSONObject.NULL).put("status", store.statusJson())
    }

    // Saves the policy (and the archive password, when given) and schedules its next run.
    fun saveDeviceArchiveAutomationPolicyR15(requestJson: String?): String = nativeArchiveCall(requestJson, "AUTOMATION_POLICY_SAVED") { request ->
        val policy = request.optJSONObject("policy") ?: throw IllegalArgumentException("automation_policy_required")
        require(policy.optString("owner_user_id") == nativeArchiveAccountId(request).toString()) { "automation_policy_owner_mismatch" }
        val store = DeviceArchiveAutomationPolicyStoreR15(this)
        store.validatePolicy(policy)
        request.optString("password").takeIf { it.isNotEmpty() }?.let { DeviceArchiveAutomationSecretStoreR15.savePassword(this, it.toCharArray()) }
        store.savePolicy(policy)
        val next = if (policy.optBoolean("enabled", false)) DeviceArchiveAutomationSchedulerR15.scheduleNext(this, policy, System.currentTimeMillis(), false)
        else { DeviceArchiveAutomationSchedulerR15.cancel(this); "" }
        JSONObject().put("next_run_at", next).put("password_ready", DeviceArchiveAutomationSecretStoreR15.hasPassword(this))
    }

    fun chooseDeviceArchiveAutomationTargetR15(requestJson: String?): String = nativeArchiveCall(requestJson, "AUTOMATION_TARGET_PICKER_LAUNCHED") {
        runOnUiThread { runCatching { deviceArchiveAutomationTargetLauncher.launch(DeviceArchiveAutomationContractR15.DEFAULT_FILE_NAME) } }
        JSONObject().put("picker_launched", true)
    }

    fun runDeviceArchiveAutomationNowR15(requestJson: String?): String = nativeArchiveCall(requestJson, "AUTOMATION_RUN_QUEUED") {
        DeviceArchiveAutomationSchedulerR15.runNow(this)
        JSONObject().put("queued", true)
    }

    fun pauseDeviceArchiveAutomationR15(requestJson: String?): String = nativeArchiveCall(requestJson, "AUTOMATION_PAUSED") {
        DeviceArchiveAutomationPolicyStoreR15(this).pause(it.optString("reason", "user_paused"))
        DeviceArchiveAutomationSchedulerR15.cancel(this)
        JSONObject().put("paused", true)
    }

    fun getBackupProviderCapabilitiesBuild35(requestJson: String?): String = nativeArchiveCall(requestJson, "BUILD35_PROVIDER_CAPABILITIES") {
        OfflineBridgeStore(applicationContext).use { store -> YorenBackupProviderManagerR617Build35.capabilities(this, store.writableDatabase, nativeArchiveAccountId(it), stableDeviceId) }
    }

    fun getRestoreCertificationCapabilitiesBuild36(requestJson: String?): String = nativeArchiveCall(requestJson, "BUILD36_RESTORE_CERTIFICATION_CAPABILITIES") {
        OfflineBridgeStore(applicationContext).use { store -> YorenRestoreCertificationR617Build36(applicationContext, store).capabilities(nativeArchiveAccountId(it), stableDeviceId) }
    }

    // Google sign-in, the Drive upload and the restore certification run in their own screen.
    private fun openRestoreCertification(requestJson: String?, code: String): String = nativeArchiveCall(requestJson, code) {
        nativeArchiveAccountId(it)
        runOnUiThread {
            startActivity(Intent(YorenRestoreCertificationFieldPolicyR617Build36Fix1.ACTION_OPEN).setClass(this, YorenRestoreCertificationActivityR617Build36Fix1::class.java))
        }
        JSONObject().put("screen_opened", true)
    }

    fun beginGoogleDriveBackupBuild35(requestJson: String?): String = openRestoreCertification(requestJson, "BUILD35_GOOGLE_DRIVE_BACKUP_OPENED")

    fun beginGoogleDriveRestoreDiscoveryBuild36(requestJson: String?): String = openRestoreCertification(requestJson, "BUILD36_RESTORE_DISCOVERY_OPENED")

    fun beginGoogleDriveRestoreCertificationBuild36(requestJson: String?): String = openRestoreCertification(requestJson, "BUILD36_RESTORE_CERTIFICATION_OPENED")

    private fun safeDirSize(file: File?, depth: Int = 0): Long {
        // Depth is capped at 24, which stops runaway recursion. Anything deeper, or any file that
        // throws, counts as 0 bytes.
        if (file == null || !file.exists() || depth > 24) return 0L
        return try {
            if (file.isFile) {
                file.length().coerceAtLeast(0L)
            } else {
                (file.listFiles()?.sumOf { safeDirSize(it, depth + 1) } ?: 0L).coerceAtLeast(0L)
            }
        } catch (_: Exception) {
            0L
        }
    }

    private fun getCurrentRetentionUserId(): Long {
        // A missing, negative or unreadable value becomes 0, which means anonymous.
        return runCatching { getPrefs().getLong("retention_user_id", 0L) }.getOrDefault(0L).coerceAtLeast(0L)
    }

    /** The signed-in local user id that the store-public surfaces are bound to; 0 when anonymous. */
    val currentRetentionUserId: Long @JvmName("currentRetentionUserIdValue") get() = getCurrentRetentionUserId()

    /** Resume kicks that the store-public item list lifecycle (Fix105) and its observer (Fix106) leave here. */
    internal var fix105StorePublicResumeKick: (() -> Unit)? = null
    internal var fix106StorePublicResumeKick: (() -> Unit)? = null

    /**
     * True for the app's own https store list page (/stores.php), the only route the native
     * store-public surfaces are mounted over.
     */
    fun isStorePublicNativeRouteFix18(url: String?): Boolean {
        val target = runCatching { Uri.parse(url?.trim().orEmpty()) }.getOrNull() ?: return false
        val base = runCatching { Uri.parse(AppConfig.BASE_URL) }.getOrNull() ?: return false
        return target.scheme.equals("https", ignoreCase = true) &&
            target.host.equals(base.host, ignoreCase = true) &&
            target.port == base.port &&
            target.userInfo == null &&
            target.path == UserCertifiedModuleAdapterPolicyR617Fix79.EXACT_ROUTE
    }

    private fun setCurrentRetentionUserId(userId: Long) {
        runCatching {
            getPrefs().edit().putLong("retention_user_id", userId.coerceAtLeast(0L)).apply()
        }
    }

    private fun currentRetentionNamespace(userId: Long = getCurrentRetentionUserId()): String {
        // For example, 42 gives "u_42", and 0 gives "u_anon".
        return if (userId > 0L) "u_$userId" else "u_anon"
    }

    private fun scopePrefKey(scope: String, userId: Long = getCurrentRetentionUserId()): String {
        // For example, scope "orders" for user 42 gives "last_scope_url_u_42_orders".
        return "last_scope_url_${currentRetentionNamespace(userId)}_$scope"
    }

    private fun getDeviceLocalDownloadsRootDir(): File {
        // External app storage is preferred, with internal storage used when it is unavailable.
        val baseDir = (getExternalFilesDir(null) ?: filesDir)
        val dir = File(baseDir, "device_local_downloads")
        // The mkdirs result is not checked, so the returned directory may not exist.
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    private fun getDeviceLocalDownloadsDir(userId: Long = getCurrentRetentionUserId()): File {
        val dir = File(getDeviceLocalDownloadsRootDir(), currentRetentionNamespace(userId))
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    private fun getDeviceLocalProofsRootDir(): File {
        val baseDir = (getExternalFilesDir(null) ?: filesDir)
        val dir = File(baseDir, "device_local_proofs")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    private fun getDeviceLocalProofsUserDir(userId: Long = getCurrentRetentionUserId()): File {
        val dir = File(getDeviceLocalProofsRootDir(), currentRetentionNamespace(userId))
        if (!dir.exists()) dir.mkdirs()
        return dir
    }


    private fun getDeviceLocalProofsDir(jobId: String?, userId: Long): File {
        // For example, "a/b c" gives "job_a_b_c", and null or blank gives "job_unknown".
        val clean = (jobId ?: "unknown").trim().ifBlank { "unknown" }.replace(Regex("[^A-Za-z0-9_.-]+"), "_")
        val base = getDeviceLocalProofsUserDir(userId)
        return File(base, "job_$clean").apply { if (!exists()) mkdirs() }
    }

    private fun migrateLegacyLocalDownloadsToUser(userId: Long) {
        if (userId <= 0L) return
        val root = getDeviceLocalDownloadsRootDir()
        val nsDir = getDeviceLocalDownloadsDir(userId)
        root.listFiles()?.forEach { item ->
            if (item.name == currentRetentionNamespace(userId)) return@forEach
            if (!item.isFile) return@forEach
            try {
                val target = File(nsDir, item.name)
                // An existing target wins. The legacy item then stays in the root, and a failed
                // rename is ignored.
                if (!target.exists()) item.renameTo(target)
            } catch (_: Exception) {}
        }
    }

    private fun migrateLegacyLocalProofsToUser(userId: Long) {
        if (userId <= 0L) return
        val root = getDeviceLocalProofsRootDir()
        val nsDir = getDeviceLocalProofsUserDir(userId)
        root.listFiles()?.forEach { item ->
            if (item.name == currentRetentionNamespace(userId)) return@forEach
            if (!item.isDirectory) return@forEach
            if (!item.name.startsWith("job_")) return@forEach
            try {
                val target = File(nsDir, item.name)
                if (!target.exists()) item.renameTo(target)
            } catch (_: Exception) {}
        }
    }

    private fun migrateLegacyScopePrefsToUser(userId: Long) {
        if (userId <= 0L) return
        listOf("mess", "calls", "orders", "jobs", "notifications").forEach { scope ->
            val scopedKey = scopePrefKey(scope, userId)
            // A user's existing scoped value is never overwritten by the shared legacy key.
            if (getPrefs().contains(scopedKey)) return@forEach
            val legacyUrl = getPrefs().getString("last_scope_url_$scope", null)?.trim().orEmpty()
            if (legacyUrl.isNotEmpty()) {
                getPrefs().edit().putString(scopedKey, legacyUrl).apply()
            }
        }
    }

    fun updateCurrentRetentionUserId(rawUserId: String?) {
        // Null, blank or non-numeric input becomes 0, and negative ids are clamped to 0, which
        // skips every migration below.
        val newUserId = rawUserId?.trim()?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
        val oldUserId = getCurrentRetentionUserId()
        // Equal ids return before migrating or dispatching, so repeated calls with the same user
        // do nothing.
        if (oldUserId == newUserId) return
        setCurrentRetentionUserId(newUserId)
        if (newUserId > 0L) {
            migrateLegacyLocalDownloadsToUser(newUserId)
            migrateLegacyLocalProofsToUser(newUserId)
            migrateLegacyScopePrefsToUser(newUserId)
        }
        dispatchDeviceRetentionChanged()
    }

    // Recursion stops below 16 levels of nesting.
    private fun countFilesRecursive(file: File?, depth: Int = 0): Long {
        if (file == null || !file.exists() || depth > 16) return 0L
        return try {
            // Only regular files count, so directories add 0 but their children are summed. Any
            // exception makes this subtree count 0.
            if (file.isFile) 1L else 0L + (file.listFiles()?.sumOf { countFilesRecursive(it, depth + 1) } ?: 0L)
        } catch (_: Exception) {
            0L
        }
    }

    private fun clearDirContents(dir: File?): Boolean {
        // A missing directory counts as success. The directory itself is always kept.
        if (dir == null || !dir.exists()) return true
        var ok = true
        try {
            dir.listFiles()?.forEach { item ->
                ok = if (item.isDirectory) {
                    // Contents go first because a non-empty directory cannot be deleted; if they
                    // fail, the && stops before delete(). With ok last, later items are still
                    // tried after a failure.
                    clearDirContents(item) && item.delete() && ok
                } else {
                    item.delete() && ok
                }
            }
        } catch (_: Exception) {
            ok = false
        }
        return ok
    }

    private fun getLocalDownloadsInfoObject(): JSONObject {
        val userId = getCurrentRetentionUserId()
        val localDir = getDeviceLocalDownloadsDir(userId)
        val localBytes = safeDirSize(localDir)
        val localFiles = countFilesRecursive(localDir)
        val latestFile = runCatching {
            // Unlike countFilesRecursive, this walk has no depth limit. Any error makes
            // latest_name and latest_mtime null.
            localDir.walkTopDown().filter { it.isFile }.maxByOrNull { it.lastModified() }
        }.getOrNull()
        return JSONObject().apply {
            put("ok", true)
            put("dir", localDir.absolutePath)
            put("current_user_id", userId)
            put("local_namespace", currentRetentionNamespace(userId))
            put("total_files", localFiles)
            put("total_bytes", localBytes)
            // JSONObject.NULL keeps the key present, because put with null would remove it.
            put("latest_name", latestFile?.name ?: JSONObject.NULL)
            put("latest_mtime", latestFile?.lastModified() ?: JSONObject.NULL)
        }
    }

    fun getLocalDownloadsInfoJson(): String {
        return try {
            getLocalDownloadsInfoObject().toString()
        } catch (_: Exception) {
            "{\"ok\":false}"
        }
    }

    private fun sanitizeDownloadFileName(raw: String?): String {
        val base = raw?.trim().orEmpty().ifBlank { "tep_tai_xuong" }
        // Each run of reserved characters becomes one underscore, and whitespace runs become one
        // space.
        val cleaned = base.replace(Regex("[\\/:*?\"<>|]+"), "_").replace(Regex("\\s+"), " ").trim()
        val fallback = cleaned.ifBlank { "tep_tai_xuong" }
        return runCatching {
            Normalizer.normalize(fallback, Normalizer.Form.NFKC)
        }.getOrNull()?.take(120) ?: fallback.take(120)
    }

    private fun uniqueFileInDir(dir: File, preferred: String?): File {
        val clean = sanitizeDownloadFileName(preferred)
        val dotIndex = clean.lastIndexOf('.')
        // dotIndex > 0 keeps a leading-dot name like ".env" whole as the base. If "report.pdf"
        // exists, the next tries are "report_1.pdf", then "report_2.pdf".
        val name = if (dotIndex > 0) clean.substring(0, dotIndex) else clean
        val ext = if (dotIndex > 0) clean.substring(dotIndex) else ""
        var candidate = File(dir, clean)
        var i = 1
        while (candidate.exists()) {
            candidate = File(dir, "${name}_${i}${ext}")
            i++
        }
        return candidate
    }

    private fun getLocalProofsInfoObject(): JSONObject {
        val userId = getCurrentRetentionUserId()
        val dir = getDeviceLocalProofsUserDir(userId)
        val bytes = safeDirSize(dir)
        val files = countFilesRecursive(dir)
        return JSONObject().apply {
            put("ok", true)
            put("dir", dir.absolutePath)
            put("current_user_id", userId)
            put("local_namespace", currentRetentionNamespace(userId))
            put("total_files", files)
            put("total_bytes", bytes)
        }
    }

    fun getLocalProofsInfoJson(): String {
        return try {
            getLocalProofsInfoObject().toString()
        } catch (_: Exception) {
            "{\"ok\":false}"
        }
    }

    private fun downloadToAppScopedFile(url: String, target: File, webUserAgent: String?, cookieHeader: String?): Boolean {
        var connection: HttpURLConnection? = null
        return try {
            // A URL that opens a non-HTTP connection returns false.
            connection = (URL(url).openConnection() as? HttpURLConnection) ?: return false
            connection.instanceFollowRedirects = true
            connection.connectTimeout = 20000
            connection.readTimeout = 30000
            connection.requestMethod = "GET"
            connection.setRequestProperty("Accept", "*/*")
            connection.setRequestProperty("Referer", "https://webportal.example")
            if (!webUserAgent.isNullOrBlank()) connection.setRequestProperty("User-Agent", webUserAgent)
            if (!cookieHeader.isNullOrBlank()) connection.setRequestProperty("Cookie", cookieHeader)
            connection.connect()
            val status = connection.responseCode
            // A non-2xx status returns before the target file is created.
            if (status !in 200..299) return false
            target.parentFile?.mkdirs()
            connection.inputStream.use { input ->
                FileOutputStream(target).use { output ->
                    input.copyTo(output)
                }
            }
            // An empty body counts as failure even though the file now exists.
            target.exists() && target.length() > 0L
        } catch (e: Exception) {
            Log.w(TAG, "downloadToAppScopedFile failed: ${e.message}")
            false
        } finally {
            try { connection?.disconnect() } catch (_: Exception) {}
        }
    }

    // Saving and clearing delivery proof images and device-local downloads, and remembering,
    // looking up and restoring the last URL per retention scope.

    fun saveDeliveryProofUrls(jobId: String?, urlsJson: String?) {
        // A null or blank job id files proofs under job "0".
        val normalizedJobId = (jobId ?: "0").trim().ifBlank { "0" }
        val currentUserId = getCurrentRetentionUserId()
        val urls = try {
            val arr = JSONArray(urlsJson ?: "[]")
            buildList {
                for (i in 0 until arr.length()) {
                    val item = arr.optString(i).trim()
                    if (item.isNotBlank()) add(item)
                }
            }
        } catch (_: Throwable) {
            // Malformed JSON is treated like an empty list, so nothing is launched and no toast is
            // shown.
            emptyList()
        }

        if (urls.isEmpty()) return

        lifecycleScope.launch(Dispatchers.IO) {
            val targetDir = getDeviceLocalProofsDir(normalizedJobId, currentUserId)
            val userAgent = runCatching { mainWebView?.settings?.userAgentString }.getOrNull()
            var savedCount = 0

            // A failing item is logged and skipped; only successful downloads are counted.
            urls.forEachIndexed { index, rawUrl ->
                try {
                    // Relative entries are resolved against the app host; absolute URLs keep their
                    // own host.
                    val absoluteUrl = URL(URL("https://apphub.example"), rawUrl).toString()
                    val cookie = runCatching { CookieManager.getInstance().getCookie(absoluteUrl) }.getOrNull()
                    val preferredName = URLUtil.guessFileName(absoluteUrl, null, null)
                        .ifBlank { "proof_${normalizedJobId}_${index + 1}.webp" }
                    val targetFile = uniqueFileInDir(targetDir, preferredName)
                    if (downloadToAppScopedFile(absoluteUrl, targetFile, userAgent, cookie)) {
                        savedCount += 1
                    }
                } catch (e: Exception) {
                    Log.w("MainActivity", "saveDeliveryProofUrls item failed: ${e.message}")
                }
            }

            // Fires even when nothing was saved, so listeners refresh after every attempt.
            dispatchDeviceRetentionChanged()
            // Toast must be shown on the main thread, not the IO dispatcher.
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    this@MainActivity,
                    "Đã lưu $savedCount ảnh proof vào thiết bị",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    fun clearLocalProofs(jobId: String?) {
        val currentUserId = getCurrentRetentionUserId()
        val userRoot = getDeviceLocalProofsUserDir(currentUserId)
        val target = if (!jobId.isNullOrBlank()) {
            getDeviceLocalProofsDir(jobId, currentUserId)
        } else {
            userRoot
        }
        // The user root is only emptied; a job directory is emptied and removed.
        val ok = if (target.absolutePath == userRoot.absolutePath) {
            clearDirContents(target)
        } else {
            clearDirContents(target) && target.delete()
        }
        dispatchDeviceRetentionChanged()
        Toast.makeText(
            this,
            if (ok) "Đã xóa ảnh proof local trên thiết bị" else "Không xóa được proof local",
            Toast.LENGTH_SHORT
        ).show()
    }

    fun enqueueDeviceLocalDownload(url: String, userAgent: String?, contentDisposition: String?, mimeType: String?) {
        try {
            val targetDir = getDeviceLocalDownloadsDir(getCurrentRetentionUserId())
            val preferredName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            val targetFile = uniqueFileInDir(targetDir, preferredName)
            val req = DownloadManager.Request(Uri.parse(url)).apply {
                setTitle(targetFile.name)
                setDescription("AppHub lưu vào thiết bị")
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // Without a supplied MIME type, it is guessed from the file extension. Locale.ROOT
                // keeps lowercasing independent of the device language.
                val resolvedMime = if (mimeType.isNullOrBlank()) {
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(targetFile.extension.lowercase(Locale.ROOT))
                } else {
                    mimeType
                }
                if (!resolvedMime.isNullOrBlank()) {
                    setMimeType(resolvedMime)
                }
                val cookie = CookieManager.getInstance().getCookie(url)
                if (!cookie.isNullOrBlank()) addRequestHeader("Cookie", cookie)
                if (!userAgent.isNullOrBlank()) addRequestHeader("User-Agent", userAgent)
                addRequestHeader("Referer", "https://apphub.example")
                setDestinationUri(Uri.fromFile(targetFile))
            }
            // Safe cast, so a missing service ends with a toast instead of a ClassCastException.
            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
            if (dm == null) {
                Toast.makeText(this, "Thiết bị không hỗ trợ tải tệp", Toast.LENGTH_SHORT).show()
                return
            }
            dm.enqueue(req)
            Toast.makeText(this, "Đang lưu tệp vào thiết bị: ${targetFile.name}", Toast.LENGTH_LONG).show()
            // Signals after enqueueing, before the file has actually finished downloading.
            dispatchDeviceRetentionChanged()
        } catch (e: Exception) {
            Log.e("MainActivity", "enqueueDeviceLocalDownload error", e)
            Toast.makeText(this, "Không tải được tệp về máy", Toast.LENGTH_SHORT).show()
        }
    }

    fun openLatestLocalDownload() {
        try {
            val dir = getDeviceLocalDownloadsDir()
            // Searches subdirectories too and picks the most recently modified file.
            val latest = dir.walkTopDown()
                .filter { it.isFile }
                .maxByOrNull { it.lastModified() }
            if (latest == null) {
                Toast.makeText(this, "Chưa có tệp local nào trên thiết bị", Toast.LENGTH_SHORT).show()
                return
            }

            val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", latest)
            val ext = latest.extension.lowercase(Locale.ROOT)
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "*/*"
            val viewIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mime)
                // The receiving app needs this grant to read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(Intent.createChooser(viewIntent, latest.name))
        } catch (e: Exception) {
            Log.e("MainActivity", "openLatestLocalDownload error", e)
            Toast.makeText(this, "Không mở được tệp local", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Maps aliases to canonical scope names; unrecognized or null input gives null, which makes
     * callers return early.
     */
    private fun normalizeRetentionScope(scope: String?): String? {
        return when (scope?.trim()?.lowercase(Locale.ROOT)) {
            "mess", "chat", "messages" -> "mess"
            "calls", "call" -> "calls"
            "orders", "order" -> "orders"
            "jobs", "job", "driver", "trip", "trips" -> "jobs"
            "notifications", "notification", "alerts", "alert" -> "notifications"
            else -> null
        }
    }

    private fun classifyRetentionScope(url: String?): String? {
        // Lowercased first, so path matching is case-insensitive. A URL rejected by normalization
        // yields no scope.
        val safeUrl = normalizeInAppUrl(url)?.lowercase(Locale.ROOT).orEmpty()
        if (safeUrl.isBlank()) return null
        return when {
            // Order of checks decides overlaps: a URL containing both "/chat" and "/order" is
            // "mess". "/call" already matches "/calls".
            safeUrl.contains("/mess") || safeUrl.contains("/chat") -> "mess"
            safeUrl.contains("/call") || safeUrl.contains("/calls") -> "calls"
            // Driver paths must be tested before the generic "/orders" check, or "/driver/orders"
            // would be classified as "orders" instead of "jobs".
            safeUrl.contains("/driver/orders")
                || safeUrl.contains("/history_order_driver")
                || safeUrl.contains("/driver/jobs")
                || safeUrl.contains("/driver/trips") -> "jobs"
            safeUrl.contains("/orders") || safeUrl.contains("/order") -> "orders"
            safeUrl.contains("/notifications") || safeUrl.contains("/alerts") -> "notifications"
            else -> null
        }
    }

    fun rememberLastScopeUrl(url: String?) {
        try {
            // Only URLs that both normalize and map to a scope are stored; failures are ignored
            // silently.
            val safeUrl = normalizeInAppUrl(url) ?: return
            val scope = classifyRetentionScope(safeUrl) ?: return
            getPrefs().edit().putString(scopePrefKey(scope), safeUrl).apply()
        } catch (_: Exception) {
        }
    }

    fun getLastScopeUrl(scope: String?): String? {
        val normalizedScope = normalizeRetentionScope(scope) ?: return null
        return try {
            // A stored value that is blank after trimming is reported as absent.
            getPrefs().getString(scopePrefKey(normalizedScope), null)?.trim()?.takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
            null
        }
    }

    fun clearLastScopeUrl(scope: String?) {
        val normalizedScope = normalizeRetentionScope(scope) ?: return
        try {
            getPrefs().edit().remove(scopePrefKey(normalizedScope)).apply()
            dispatchDeviceRetentionChanged()
        } catch (_: Exception) {
        }
    }

    fun restoreLastScope(scope: String?) {
        val normalizedScope = normalizeRetentionScope(scope) ?: return
        // Passing the canonical name is fine, since normalization maps it to itself.
        val lastUrl = getLastScopeUrl(normalizedScope)
        if (!lastUrl.isNullOrBlank()) {
            openUrlInMainWebView(lastUrl)
        } else {
            Toast.makeText(this, "Chưa có dữ liệu local gần nhất cho mục này", Toast.LENGTH_SHORT).show()
        }
    }

    private fun buildLastScopeUrlsObject(): JSONObject {
        return JSONObject().apply {
            // JSONObject.NULL keeps every scope key present even when no URL is stored.
            listOf("mess", "calls", "orders", "jobs", "notifications").forEach { scope ->
                put(scope, getLastScopeUrl(scope) ?: JSONObject.NULL)
            }
        }
    }

    private fun buildDeviceRetentionInfoObject(): JSONObject {
        // If dataDir cannot be read, the app_webview paths stay null.
        val appDataDir = runCatching { java.io.File(applicationInfo.dataDir) }.getOrNull()
        val appWebViewDir = appDataDir?.let { java.io.File(it, "app_webview") }
        val appWebViewDefaultDir = appWebViewDir?.let { java.io.File(it, "Default") }
        val cacheBytes = safeDirSize(cacheDir)
        val filesBytes = safeDirSize(filesDir)
        val deviceUserId = getCurrentRetentionUserId()
        val downloadsDir = getDeviceLocalDownloadsDir(deviceUserId)
        val downloadsBytes = safeDirSize(downloadsDir)
        val downloadsFiles = countFilesRecursive(downloadsDir)
        val proofsDirNative = getDeviceLocalProofsUserDir(deviceUserId)
        val proofsBytes = safeDirSize(proofsDirNative)
        val proofsFiles = countFilesRecursive(proofsDirNative)
        val appWebViewBytes = safeDirSize(appWebViewDir)
        val appWebViewDefaultBytes = safeDirSize(appWebViewDefaultDir)
        return JSONObject().apply {
            put("ok", true)
            put("device_id", getStableDeviceId())
            put("current_user_id", deviceUserId)
            put("local_namespace", currentRetentionNamespace(deviceUserId))
            put("platform", "android-webview")
            put("local_first", true)
            put("indexeddb", true)
            // WebView supports service workers only from API 24.
            put("service_worker", android.os.Build.VERSION.SDK_INT >= 24)
            put("clear_on_logout", false)
            put("app_scoped_storage", true)
            put("logout_preserves_local", true)
            put("manual_delete_required", true)
            put("last_scope_urls", buildLastScopeUrlsObject())
            put(
                "usage",
                JSONObject().apply {
                    put("cache_bytes", cacheBytes)
                    put("files_bytes", filesBytes)
                    put("downloads_bytes", downloadsBytes)
                    put("downloads_files", downloadsFiles)
                    put("proofs_bytes", proofsBytes)
                    put("proofs_files", proofsFiles)
                    put("app_webview_bytes", appWebViewBytes)
                    put("app_webview_default_bytes", appWebViewDefaultBytes)
                    // app_webview_default_bytes is left out because its Default directory lies
                    // inside app_webview and is already counted in app_webview_bytes.
                    put("total_bytes", cacheBytes + filesBytes + downloadsBytes + proofsBytes + appWebViewBytes)
                }
            )
        }
    }

    fun getDeviceRetentionInfoJson(): String {
        // Any failure while gathering sizes or ids collapses to {"ok":false} instead of throwing
        // to the caller.
        return try {
            buildDeviceRetentionInfoObject().toString()
        } catch (_: Exception) {
            "{\"ok\":false}"
        }
    }

    private fun buildDeviceLocalClearJs(scope: String): String {
        // quote() yields a valid JS string literal, so the scope value cannot break out of the
        // generated call.
        val scopeJs = JSONObject.quote(scope)
        return """
            (function(scope){
              try {
                var tasks = [];
                var uid = 0;
                try { uid = parseInt((window.__LK24H_DEVICE_VAULT_CFG__ && window.__LK24H_DEVICE_VAULT_CFG__.user_id) || 0, 10) || 0; } catch(_e) {}
                function dropDb(name){
                  tasks.push(new Promise(function(resolve){
                    try {
                      var req = indexedDB.deleteDatabase(name);
                      req.onsuccess = function(){ resolve(true); };
                      req.onerror = function(){ resolve(false); };
                      req.onblocked = function(){ resolve(false); };
                    } catch(_x) { resolve(false); }
                  }));
                }
                if (scope === 'vault' || scope === 'all') {
                  try {
                    if (window.LK24HDeviceVault && typeof window.LK24HDeviceVault.clearUser === 'function' && uid > 0) {
                      tasks.push(Promise.resolve(window.LK24HDeviceVault.clearUser(uid)));
                    }
                  } catch(_a) {}
                  try {
                    if (window.caches && typeof caches.keys === 'function') {
                      tasks.push(caches.keys().then(function(keys){
                        return Promise.all((keys||[]).filter(function(k){
                          var s = String(k||'');
                          return /^lk24h-device-assets/i.test(s) || /^lk24h-cache/i.test(s);
                        }).map(function(k){ return caches.delete(k); }));
                      }));
                    }
                  } catch(_b) {}
                }
                if (scope === 'all') {
                  dropDb('lk24h_device_vault_v1');
                  dropDb('lk_mess_v4');
                  try { if (window.localStorage) localStorage.clear(); } catch(_c) {}
                  try { if (window.sessionStorage) sessionStorage.clear(); } catch(_d) {}
                  try {
                    if (window.caches && typeof caches.keys === 'function') {
                      tasks.push(caches.keys().then(function(keys){
                        return Promise.all((keys||[]).map(function(k){ return caches.delete(k); }));
                      }));
                    }
                  } catch(_e2) {}
                }
                return Promise.allSettled(tasks).then(function(){
                  return JSON.stringify({ ok:true, scope:scope, user_id:uid, task_count:tasks.length });
                });
              } catch (e) {
                return JSON.stringify({ ok:false, scope:scope, error:String((e && e.message) || e || '') });
              }
            })($scopeJs);
        """.trimIndent()
    }

    fun clearDeviceLocalData(scope: String?) {
        // A null or unrecognised scope falls back to "vault", the narrowest of the JS-backed
        // scopes.
        var safeScope = (scope ?: "vault").trim().lowercase()
        safeScope = when (safeScope) {
            "downloads", "download", "attachments", "files", "media" -> "downloads"
            "proofs", "proof", "delivery_proofs", "delivery_proof" -> "proofs"
            "all", "everything", "full", "device_all" -> "all"
            else -> "vault"
        }
        // Wiping all WebView origin storage happens only for "all"; the other scopes clear
        // selected files or keys.
        if (safeScope == "all") {
            try {
                WebStorage.getInstance().deleteAllData()
            } catch (err: Exception) {
                Log.w(TAG, "WebStorage deleteAllData error: ${err.message}")
            }
        }
        if (safeScope == "downloads" || safeScope == "all") {
            clearDirContents(getDeviceLocalDownloadsDir(getCurrentRetentionUserId()))
        }
        if (safeScope == "proofs" || safeScope == "all") {
            clearDirContents(getDeviceLocalProofsUserDir(getCurrentRetentionUserId()))
        }
        // The file deletions above run on the calling thread. WebView calls and the Toast need the
        // UI thread.
        runOnUiThread {
            val wv = mainWebView
            // clearCache(true) also removes disk cache files; clearCache(false) clears only the
            // in-memory cache. The "downloads" and "proofs" scopes leave the WebView cache alone.
            val finish = { message: String ->
                if (safeScope == "all") {
                    runCatching { wv?.clearCache(true) }
                    runCatching { wv?.clearFormData() }
                } else if (safeScope == "vault") {
                    runCatching { wv?.clearCache(false) }
                }
                dispatchDeviceRetentionChanged()
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
            // With no WebView the JS cleanup cannot run, so this reports with the "app" wording
            // after only the native steps.
            if (wv == null) {
                val fallbackMessage = when (safeScope) {
                    "all" -> "Đã xóa dữ liệu local trên app"
                    "downloads" -> "Đã xóa tệp local đã tải trên app"
                    else -> "Đã xóa bản lưu local của tài khoản trên app"
                }
                finish(fallbackMessage)
                return@runOnUiThread
            }
            try {
                // Downloads are plain files already removed above, so no script is needed.
                if (safeScope == "downloads") {
                    finish("Đã xóa tệp local đã tải trên thiết bị")
                    return@runOnUiThread
                }
                wv.evaluateJavascript(buildDeviceLocalClearJs(safeScope)) {
                    finish(
                        if (safeScope == "all") "Đã xóa dữ liệu local trên thiết bị"
                        else "Đã xóa bản lưu local của tài khoản trên thiết bị"
                    )
                }
            } catch (err: Exception) {
                Log.e(TAG, "clearDeviceLocalData error", err)
                val fallbackMessage = when (safeScope) {
                    "all" -> "Đã xóa dữ liệu local trên app"
                    "downloads" -> "Đã xóa tệp local đã tải trên app"
                    else -> "Đã xóa bản lưu local của tài khoản trên app"
                }
                finish(fallbackMessage)
            }
        }
    }

    /**
     * Opens this package's system details page. If no activity can handle it, a toast is shown
     * instead of crashing.
     */
    fun openAppStorageSettingsScreen() {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:$packageName")
            }
            startActivity(intent)
        } catch (err: Exception) {
            Log.e(TAG, "openAppStorageSettingsScreen error", err)
            Toast.makeText(this, "Không mở được cài đặt ứng dụng", Toast.LENGTH_SHORT).show()
        }
    }

    // ===== App Health, background tasks and role dashboard (LKApp) =====
    fun openAppHealthCenter() {
        startActivity(Intent(this, AppHealthActivity::class.java))
    }

    /** Local checks only; the server probe runs on the App Health screen itself. */
    fun getAppHealthStatusJson(): String = AppHealthCollector.collectLocal(applicationContext)
        .put("contract_version", AppHealthContract.CONTRACT_VERSION)
        .put("release", AppHealthContract.RELEASE)
        .toString()

    fun openBackgroundTasks() {
        startActivity(Intent(this, BackgroundTaskActivity::class.java))
    }

    /** A store that cannot be read reports ok=false with its error instead of throwing to the page. */
    fun getBackgroundTaskStatusJson(): String = runCatching { BackgroundTaskScheduler.statusJson(applicationContext) }
        .getOrElse { JSONObject().put("ok", false).put("error", it.message ?: "status_failed") }
        .toString()

    fun openNativeRoleDashboard() {
        startActivity(Intent(this, NativeRoleDashboardActivity::class.java))
    }

    /** Describes the cached dashboard of the current account; the body itself is not returned. */
    fun getNativeRoleDashboardStatusJson(): String {
        val accountId = getCurrentRetentionUserId()
        val cached = NativeRoleDashboardCache.load(this, accountId)
        return JSONObject()
            .put("ok", true)
            .put("contract_version", NativeRoleDashboardContract.CONTRACT_VERSION)
            .put("release", NativeRoleDashboardContract.RELEASE)
            .put("account_id", accountId)
            .put("cache_present", cached != null)
            .put("cache_state", cached?.state?.name ?: DashboardRecoveryPolicyR614A3.CacheState.NONE.name)
            .put("saved_at_ms", cached?.savedAt ?: 0L)
            .put("verified_at_ms", cached?.verifiedAt ?: 0L)
            .put("roles", cached?.body?.optJSONArray("roles")?.length() ?: 0)
            .toString()
    }

    override fun onResume() {
        super.onResume()
        applySafeBottomToWeb()
        resumeInAppUpdates()
        // A WebView failure here must not abort the rest of onResume.
        runCatching {
            mainWebView?.onResume()
            mainWebView?.resumeTimers()
            if (isUnifiedLiveRoomUrl(mainWebView?.url)) {
                stabilizeUnifiedLiveInteraction()
            }
        }
        // Runs off the main thread so the preference sync cannot block resume.
        lifecycleScope.launch(Dispatchers.IO) {
            NotifyPrefsSync.syncIfNeeded(this@MainActivity)
        }
        // An incoming event that a stopped process left unhandled reopens in the inbox (R679).
        IncomingRecoveryControllerR679.reclaimIfNeeded(this)
    }

    private fun initInAppUpdates() {
        // Repeat calls are no-ops once a manager exists.
        if (appUpdateManager != null) return
        try {
            val manager = AppUpdateManagerFactory.create(this)
            appUpdateManager = manager
            // Lets a FLEXIBLE download that finishes while the app is open raise the install
            // prompt.
            appUpdateListener = InstallStateUpdatedListener { state ->
                if (state.installStatus() == InstallStatus.DOWNLOADED) {
                    promptCompleteUpdateIfDownloaded()
                }
            }
            appUpdateListener?.let { manager.registerListener(it) }
            Log.i("InAppUpdate", "init installer=${getInstallerPackageNameCompat()}")
            checkForUpdates(force = true)
        } catch (err: Exception) {
            Log.w("InAppUpdate", "initInAppUpdates error: ${err.message}")
        }
    }

    private fun getInstallerPackageNameCompat(): String {
        return try {
            // getInstallSourceInfo exists from API 30; earlier versions need the deprecated call.
            // Any failure reports "unknown", since the value is only logged.
            if (Build.VERSION.SDK_INT >= 30) {
                packageManager.getInstallSourceInfo(packageName).installingPackageName ?: "unknown"
            } else {
                @Suppress("DEPRECATION")
                packageManager.getInstallerPackageName(packageName) ?: "unknown"
            }
        } catch (_: Exception) {
            "unknown"
        }
    }

    private fun checkForUpdates(force: Boolean = false) {
        val manager = appUpdateManager ?: return
        val now = SystemClock.elapsedRealtime()
        // Throttles checks to one per 15 s; elapsedRealtime is monotonic, so clock changes cannot
        // skip or stall it. force=true (first check after init) bypasses the window, and the
        // timestamp is still recorded.
        if (!force && now - lastInAppUpdateCheckAtMs < 15_000L) return
        lastInAppUpdateCheckAtMs = now

        manager.appUpdateInfo
            .addOnSuccessListener { info ->
                if (info.installStatus() == InstallStatus.DOWNLOADED) {
                    promptCompleteUpdateIfDownloaded()
                    return@addOnSuccessListener
                }

                if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) {
                    inAppUpdateStarted = false
                    return@addOnSuccessListener
                }

                // A null staleness counts as 0 days, so on its own it never makes an update high
                // priority.
                val staleness = info.clientVersionStalenessDays() ?: 0
                // A failure to read the priority is treated as 0, so only staleness can then mark
                // the update urgent.
                val priority = try {
                    info.updatePriority()
                } catch (_: Exception) {
                    0
                }
                // Either condition forces IMMEDIATE. For example, priority 2 with staleness 8 days
                // gives IMMEDIATE; priority 3 with staleness 6 gives FLEXIBLE.
                val highPriority = priority >= 4 || staleness >= 7

                val preferredType = if (highPriority) AppUpdateType.IMMEDIATE else AppUpdateType.FLEXIBLE
                // The fallback is always the other type, so an update still starts if Play allows
                // only one of the two.
                val fallbackType = if (preferredType == AppUpdateType.IMMEDIATE) AppUpdateType.FLEXIBLE else AppUpdateType.IMMEDIATE

                when {
                    info.isUpdateTypeAllowed(preferredType) -> startUpdateFlow(info, preferredType)
                    info.isUpdateTypeAllowed(fallbackType) -> startUpdateFlow(info, fallbackType)
                    else -> {
                        Log.w(
                            "InAppUpdate",
                            "Update available but no allowed type. priority=$priority staleness=$staleness installer=${getInstallerPackageNameCompat()}"
                        )
                    }
                }
            }
            .addOnFailureListener { err ->
                Log.w("InAppUpdate", "checkForUpdates failed: ${err.message}")
            }
    }

    private fun startUpdateFlow(info: AppUpdateInfo, updateType: Int) {
        val manager = appUpdateManager ?: return
        // Only one update flow may be in flight. The flag is cleared when the launch throws, or
        // when a later check finds no update available.
        if (inAppUpdateStarted) return
        inAppUpdateStarted = true
        try {
            Log.i("InAppUpdate", "startUpdateFlow type=$updateType installer=${getInstallerPackageNameCompat()}")
            // Uses the same request code as the resume path in resumeInAppUpdates.
            manager.startUpdateFlowForResult(info, updateType, this, RC_IN_APP_UPDATE)
        } catch (err: Exception) {
            inAppUpdateStarted = false
            Log.w("InAppUpdate", "startUpdateFlow error: ${err.message}")
        }
    }

    private fun resumeInAppUpdates() {
        val manager = appUpdateManager ?: return
        manager.appUpdateInfo
            .addOnSuccessListener { info ->
                when {
                    info.installStatus() == InstallStatus.DOWNLOADED -> promptCompleteUpdateIfDownloaded()
                    // An IMMEDIATE flow that was already started is in progress; relaunch it on
                    // resume so the user returns to the update screen. The flag is set before the
                    // call so a concurrent check cannot start a second flow.
                    info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                        if (info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                            try {
                                inAppUpdateStarted = true
                                manager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, this, RC_IN_APP_UPDATE)
                            } catch (_: Exception) {
                                inAppUpdateStarted = false
                            }
                        }
                    }
                    // Goes through the throttled path and only when no flow is running, so
                    // frequent resumes do not spam Play.
                    info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && !inAppUpdateStarted -> {
                        checkForUpdates(force = false)
                    }
                }
            }
            .addOnFailureListener { }
    }

    /** The page's "check for update": a check now, past the throttle window. */
    fun requestAppUpdateCheck() {
        if (appUpdateManager == null) initInAppUpdates() else checkForUpdates(force = true)
    }

    /** The install source and signing facts the page shows beside the update button. */
    fun getAppUpdateStatusJson(): String = PlayUpdateCompatibility.statusJson(this)

    fun openGooglePlayListing() {
        if (!PlayUpdateCompatibility.openPlayListing(this)) {
            Toast.makeText(this, "Không mở được Google Play", Toast.LENGTH_SHORT).show()
        }
    }

  /**
   * In-app update UX: asks the user to restart and complete a downloaded update.
   */
  private fun promptCompleteUpdateIfDownloaded() {
    val mgr = appUpdateManager ?: return
    // The flag is set before posting to the UI thread, so repeated calls cannot stack dialogs.
    // Dismissing the dialog clears it again.
    if (inAppUpdateDialogShowing) return
    inAppUpdateDialogShowing = true
    runOnUiThread {
      try {
        AlertDialog.Builder(this)
          .setTitle("Cập nhật sẵn sàng")
          .setMessage("Đã tải xong bản cập nhật. Khởi động lại để hoàn tất?")
          .setPositiveButton("Cập nhật") { _, _ ->
            try {
              mgr.completeUpdate()
            } catch (_: Exception) {}
          }
          .setNegativeButton("Để sau", null)
          .setCancelable(true)
          .setOnDismissListener { inAppUpdateDialogShowing = false }
          .show()
      } catch (_: Exception) {
        // If the dialog cannot be shown, the update is completed without asking.
        inAppUpdateDialogShowing = false
        try { mgr.completeUpdate() } catch (_: Exception) {}
      }
    }
  }

  override fun onTrimMemory(level: Int) {
    super.onTrimMemory(level)
    // The app keeps no image cache that is trimmed on memory pressure, so none is evicted here.
    WebViewPerformanceRuntimeR614A4.onTrimMemory(this, mainWebView, level, 0)
  }

  override fun onDestroy() {
    setLiveKeepScreenOn(false)
    try {
      try {
        appUpdateListener?.let { l -> appUpdateManager?.unregisterListener(l) }
      } catch (_: Exception) {}
      appUpdateListener = null
      appUpdateManager = null
      inAppUpdateStarted = false
      CallRingtoneManager.stop()

      // WebView: best-effort cleanup.
      mainWebView?.let { wv ->
        try {
          wv.stopLoading()
          wv.loadUrl("about:blank")
          wv.removeAllViews()
          wv.clearHistory()
          // destroy comes last because the WebView cannot be used after it.
          wv.destroy()
        } catch (_: Exception) {}
      }

      try { activePreviewDialog?.dismiss() } catch (_: Exception) {}
      activePreviewDialog = null

      try {
        usbPermissionReceiver?.let { r -> unregisterReceiver(r) }
      } catch (_: Exception) {}
      usbPermissionReceiver = null

      try { getSunmiPrinterManager().release() } catch (_: Exception) {}
    } finally {
      mainWebView = null
      super.onDestroy()
    }
  }

  /** The shortcut and internal entry actions open their native screens. */
  private fun handleEntryAction(intent: Intent?) {
    when (intent?.action) {
      ExportedEntryIntentPolicyB29.ACTION_OPEN_HEALTH -> openAppHealthCenter()
      ExportedEntryIntentPolicyB29.ACTION_OPEN_INBOX -> openNotificationInbox()
      ExportedEntryIntentPolicyB29.ACTION_OPEN_DASHBOARD -> openNativeRoleDashboard()
      ExportedEntryIntentPolicyB29.ACTION_OPEN_BACKGROUND_TASKS -> openBackgroundTasks()
    }
  }

  private fun handlePrinterIntentActions(intent: Intent?) {
    val openChooser = intent?.getBooleanExtra(
      "extra_open_printer_chooser",
      false,
    ) == true ||
      // The POS success screens ask for the printer chooser under their own extra.
      intent?.getBooleanExtra(PosOfflineOrderSuccessActivityR617A18.EXTRA_OPEN_PRINTER_SETTINGS, false) == true
    if (openChooser) {
      // Removing the extra stops the same intent from opening the chooser a second time.
      intent?.removeExtra("extra_open_printer_chooser")
      intent?.removeExtra(PosOfflineOrderSuccessActivityR617A18.EXTRA_OPEN_PRINTER_SETTINGS)
      // Posting to the decor view runs the chooser on a later turn of the UI thread, not inside
      // this call.
      window.decorView.post {
        try {
          showPrinterChooserDialog()
        } catch (e: Exception) {
          Log.e("PrinterChooser", "Không mở được trình chọn máy in", e)
          Toast.makeText(this, "Không mở được trình chọn máy in.", Toast.LENGTH_SHORT).show()
        }
      }
    }
    // The POS success screens hand over an offline receipt to print.
    handleOfflineReceiptPrintIntent(intent)
  }

  /**
   * A17, A18 and Fix32 hand over only the order's uuid (and paper) in a sealed intent; the payload
   * is built again here from the local store, and A18's attempt is recorded in its print ledger.
   */
  private fun handleOfflineReceiptPrintIntent(intent: Intent?) {
    intent ?: return
    val a18 = intent.getStringExtra(PosOfflineOrderSuccessActivityR617A18.EXTRA_A18_PRINT_UUID)
    val a17 = intent.getStringExtra(PosOfflineOrderSuccessActivityR617A17.EXTRA_A17_PRINT_UUID)
    val fix32 = intent.getStringExtra(PosOfflineOrderSuccessActivityR617Fix32.EXTRA_PRINT_OPERATION_UUID)
    if (a18 == null && a17 == null && fix32 == null) return
    val paper = intent.getStringExtra(PosOfflineOrderSuccessActivityR617A18.EXTRA_A18_PRINT_PAPER)
      ?: intent.getStringExtra(PosOfflineOrderSuccessActivityR617Fix32.EXTRA_PRINT_PAPER) ?: "K58"
    val correlation = a18?.let {
      PosOfflinePrintLedgerR617Build40.Correlation(it.lowercase(Locale.ROOT), if (paper.equals("K80", true)) "K80" else "K58",
        intent.getStringExtra(PosOfflineOrderSuccessActivityR617A18.EXTRA_A18_PRINT_BUILD40_ATTEMPT_ID).orEmpty(),
        intent.getStringExtra(PosOfflineOrderSuccessActivityR617A18.EXTRA_A18_PRINT_BUILD40_FINGERPRINT).orEmpty())
    }
    listOf(PosOfflineOrderSuccessActivityR617A18.EXTRA_A18_PRINT_UUID, PosOfflineOrderSuccessActivityR617A17.EXTRA_A17_PRINT_UUID,
      PosOfflineOrderSuccessActivityR617Fix32.EXTRA_PRINT_OPERATION_UUID).forEach { intent.removeExtra(it) }
    lifecycleScope.launch {
      val payload = withContext(Dispatchers.IO) {
        runCatching {
          when {
            a18 != null -> PosOfflineReceiptParityR617A18.buildPrintPayload(this@MainActivity, a18, paper)
            a17 != null -> PosOfflineOperationalTenderR617A17.buildPrintPayload(this@MainActivity, a17)
            else -> UserPosOfflineUiReceiptR617Fix32.buildPrintPayload(this@MainActivity, getCurrentRetentionUserId(), fix32!!, paper)
          }
        }.getOrNull()
      }
      if (payload == null) {
        correlation?.let { PosOfflinePrintLedgerR617Build40.recordOutcome(this@MainActivity, it, false, "payload", "BUILD40_PRINT_PAYLOAD_BUILD_FAILED") }
        Toast.makeText(this@MainActivity, "Không dựng được payload in.", Toast.LENGTH_LONG).show()
        return@launch
      }
      val result = PrintReceiptInternalWork(payload.toString(), this@MainActivity).run()
      correlation?.let { PrintOutcomeRecorder(this@MainActivity, it, result).run() }
    }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Makes getIntent() return this newer intent, once it passed the exported-entry policy.
    val entry = ExportedEntryIntentPolicyB29.sanitize(this, intent)
    setIntent(entry)
    handlePrinterIntentActions(entry)
    handleEntryAction(entry)
    val next = normalizeInAppUrl(entry.dataString)
    if (!next.isNullOrBlank()) openUrlInMainWebView(next)
  }

  private fun normalizeInAppUrl(raw: String?): String? {
    val v = raw?.trim().orEmpty()
    if (v.isBlank()) return null
    val base = BuildConfig.PORTAL_URL
    if (v.startsWith("/")) return base + v
    if (v.startsWith("https://") || v.startsWith("http://")) {
      return if (isBaseHostUrl(v, base)) v else null
    }
    return null
  }

  private fun isBaseHostUrl(url: String, base: String): Boolean {
    return try {
      val u = java.net.URI(url)
      val host = u.host ?: return false
      u.rawUserInfo == null && host.equals(java.net.URI(base).host, ignoreCase = true)
    } catch (_: Exception) {
      false
    }
  }

  private fun openUrlInMainWebView(url: String?) {
    // Normalizes again, so callers may pass raw intent data.
    val safe = normalizeInAppUrl(url) ?: return
    rememberLastScopeUrl(safe)
    val wv = mainWebView
    if (wv != null) {
      runOnUiThread { try { wv.loadUrl(safe) } catch (_: Exception) {} }
    } else {
      // The WebView does not exist yet, so the URL is held for consumePendingOpenUrl. Only the
      // latest URL is kept.
      pendingOpenUrl = safe
    }
  }

  /**
   * Returns the held URL once, then clears it.
   */
  fun consumePendingOpenUrl(): String? {
    val u = pendingOpenUrl
    pendingOpenUrl = null
    return u
  }

  fun getSystemAlertEnabledLocal(): Boolean {
    return getPrefs().getBoolean("app_system_alert_enabled", true)
  }

  fun setSystemAlertEnabledLocal(enabled: Boolean) {
    getPrefs().edit().putBoolean("app_system_alert_enabled", enabled).apply()
  }

  fun setMessIncomingCallEnabledLocal(enabled: Boolean) {
    getPrefs().edit().putBoolean("app_mess_incoming_call_enabled", enabled).apply()
  }

  fun getMessIncomingCallEnabledLocal(): Boolean {
    return getPrefs().getBoolean("app_mess_incoming_call_enabled", true)
  }

  fun getMoneyReceiveEnabledLocal(): Boolean {
    return MoneyVoicePrefs.isReceiveEnabled(applicationContext)
  }

  fun setMoneyReceiveEnabledLocal(enabled: Boolean) {
    MoneyVoicePrefs.setReceiveEnabled(applicationContext, enabled)
  }

  fun getMoneyReadEnabledLocal(): Boolean {
    return MoneyVoicePrefs.isReadEnabled(applicationContext)
  }

  fun setMoneyReadEnabledLocal(enabled: Boolean) {
    MoneyVoicePrefs.setReadEnabled(applicationContext, enabled)
    // Turning reading off also stops speech already queued.
    if (!enabled) {
      try { MoneySpeechQueue.stop() } catch (_: Exception) {}
    }
  }

  fun testMoneyReadNative(amount: String?, orderCode: String?) {
    if (!getMoneyReadEnabledLocal()) {
      Toast.makeText(this, "Đang tắt đọc số tiền", Toast.LENGTH_SHORT).show()
      return
    }
    // Separators are stripped, so "120.000" gives 120000 and "1,5" gives 15. Null input, input
    // with no digits, or a value past the Long range falls back to 120000.
    val digits = amount
      ?.replace(".", "")
      ?.replace(",", "")
      ?.replace(Regex("[^0-9]"), "")
      ?.toLongOrNull()
      ?: 120000L
    MoneySpeechQueue.enqueue(
      applicationContext,
      digits,
      orderCode?.trim()?.takeIf { it.isNotBlank() } ?: "LKTEST24H",
    )
  }

  fun openAppNotificationSettings() {
    try {
      val i = Intent().apply {
        action = "android.settings.APP_NOTIFICATION_SETTINGS"
        // Both the platform extra key and the app_package/app_uid pair are sent, so either reader
        // finds this package.
        putExtra("android.provider.extra.APP_PACKAGE", packageName)
        putExtra("app_package", packageName)
        putExtra("app_uid", applicationInfo.uid)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      }
      startActivity(i)
    } catch (_: Exception) {
      Toast.makeText(this, "Không mở được cài đặt thông báo", Toast.LENGTH_SHORT).show()
    }
  }

  /** Counts of the native notification inbox for the current account, for LKApp.getNotificationInboxStatus. */
  fun getNotificationInboxStatusJson(): String {
    val accountId = NotificationInboxStore.currentAccountId(applicationContext)
    val summary = runCatching { NotificationInboxStore.get(applicationContext).summary(accountId) }.getOrNull()
    return JSONObject()
      .put("ok", summary != null)
      .put("contract_version", NotificationInboxContract.CONTRACT_VERSION)
      .put("account_bound", accountId > 0L)
      .put("total", summary?.total ?: 0)
      .put("unread", summary?.unread ?: 0)
      .put("actionable", summary?.actionable ?: 0)
      .put("expired", summary?.expired ?: 0)
      .toString()
  }

  /** The offline home's POS button opens the native POS that the web's offline fallback opens. */
  private fun openOfflinePosFromHome() {
    val target = when {
      PosOfflineOperationalProfileStoreR617A17.record(this) != null && PosOfflineSnapshotStoreR617A5.hasVerifiedSnapshot(this) ->
        PosOfflineOperationalActivityR617A18::class.java
      PosOfflineSnapshotStoreR617A5.hasVerifiedSnapshot(this) -> PosOfflineOrderActivityR617A5::class.java
      PosOfflineSnapshotStoreR617A4.hasVerifiedSnapshot(this) -> PosOfflineReadOnlyActivityR617A4::class.java
      else -> return
    }
    startActivity(Intent(this, target))
  }

  fun openNotificationInbox() {
    startActivity(Intent(this, NotificationInboxActivity::class.java))
  }

  private fun normalizeRingtoneKind(kind: String?): String = RingtonePrefs.normalizeKind(kind)

  fun getRingtoneLabelNative(kind: String?): String {
    val k = normalizeRingtoneKind(kind)
    // If the label lookup throws, this fixed label is used.
    return try { RingtonePrefs.getLabel(applicationContext, k) } catch (_: Exception) { "App: mặc định" }
  }

  fun setRingtoneAppNative(kind: String?) {
    val k = normalizeRingtoneKind(kind)
    try { RingtonePrefs.setAppDefault(applicationContext, k) } catch (_: Exception) {}
    notifyJsRingtoneChanged(k)
  }

  fun setRingtoneSystemNative(kind: String?) {
    val k = normalizeRingtoneKind(kind)
    try { RingtonePrefs.setSystemDefault(applicationContext, k) } catch (_: Exception) {}
    notifyJsRingtoneChanged(k)
  }

  fun setRingtoneSilentNative(kind: String?) {
    val k = normalizeRingtoneKind(kind)
    try { RingtonePrefs.setSilent(applicationContext, k) } catch (_: Exception) {}
    notifyJsRingtoneChanged(k)
  }

  fun resetAllRingtonesNative() {
    try { RingtonePrefs.resetAll(applicationContext) } catch (_: Exception) {}
    // The reset touches every kind, so each of the five is pushed to the page.
    notifyJsRingtoneChanged("outgoing")
    notifyJsRingtoneChanged("incoming")
    notifyJsRingtoneChanged("notify")
    notifyJsRingtoneChanged("message")
    notifyJsRingtoneChanged("money")
  }

  fun openRingtonePickerNative(kind: String?) {
    val k = normalizeRingtoneKind(kind)
    val legacy = RingtonePrefs.legacyBridgeKind(k)
    // Call kinds use the ringtone list. All other kinds use notification sounds.
    val type =
      if (legacy == "outgoing" || legacy == "incoming") RingtoneManager.TYPE_RINGTONE
      else RingtoneManager.TYPE_NOTIFICATION
    // Set before launching so the result can be matched to its kind. It is cleared if the launch
    // fails.
    pendingRingtoneKind = k
    val i = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
      putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type)
      putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
      putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
      putExtra(
        RingtoneManager.EXTRA_RINGTONE_TITLE,
        when (legacy) {
          "outgoing" -> "Chọn chuông gọi đi"
          "incoming" -> "Chọn chuông gọi đến"
          "notify" -> "Chọn chuông thông báo"
          "message" -> "Chọn chuông tin nhắn"
          "money" -> "Chọn chuông nhận tiền"
          else -> "Chọn nhạc chuông"
        },
      )
      val spec = RingtonePrefs.getSpec(applicationContext, k)
      // A stored "uri:" spec is preselected. Any other spec falls back to the system default for
      // the type.
      val existing: Uri? =
        if (spec != null && spec.startsWith("uri:")) {
          try { Uri.parse(spec.removePrefix("uri:")) } catch (_: Exception) { null }
        } else {
          try { RingtoneManager.getDefaultUri(type) } catch (_: Exception) { null }
        }
      if (existing != null) {
        putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existing)
      }
    }
    try {
      @Suppress("DEPRECATION")
      startActivityForResult(i, RC_RINGTONE_PICKER)
    } catch (_: Exception) {
      pendingRingtoneKind = null
      Toast.makeText(this, "Không mở được chọn nhạc chuông", Toast.LENGTH_SHORT).show()
    }
  }

  fun testRingtoneNative(kind: String?) {
    val k = normalizeRingtoneKind(kind)
    // Stop any existing preview tones first to avoid double ringing.
    try {
      CallRingtoneManager.stop()
      AlertRingtoneManager.stop()
      MessRingtoneManager.stop()
      MoneyRingtoneManager.stop()
    } catch (_: Exception) {}
    val h = Handler(Looper.getMainLooper())
    when (RingtonePrefs.legacyBridgeKind(k)) {
      "outgoing" -> {
        CallRingtoneManager.start(this, "outgoing")
        // Each preview plays for 2 s. An unknown kind plays nothing.
        h.postDelayed({ CallRingtoneManager.stop() }, 2000L)
      }
      "incoming" -> {
        CallRingtoneManager.start(this, "incoming")
        h.postDelayed({ CallRingtoneManager.stop() }, 2000L)
      }
      "message" -> {
        MessRingtoneManager.start(this)
        h.postDelayed({ MessRingtoneManager.stop() }, 2000L)
      }
      "money" -> {
        MoneyRingtoneManager.start(this)
        h.postDelayed({ MoneyRingtoneManager.stop() }, 2000L)
      }
      "notify" -> {
        AlertRingtoneManager.start(this)
        h.postDelayed({ AlertRingtoneManager.stop() }, 2000L)
      }
      else -> {}
    }
  }

  private fun notifyJsRingtoneChanged(kind: String) {
    val label = getRingtoneLabelNative(kind)
    val js =
      "(function(){try{if(window.__lk_onRingtoneChanged)window.__lk_onRingtoneChanged(" +
        JSONObject.quote(kind) + "," + JSONObject.quote(label) + ");}catch(e){}})();"
    runOnUiThread {
      try {
        mainWebView?.evaluateJavascript(js, null)
      } catch (_: Exception) {}
    }
  }

  private fun notifyJsRingtonePicked(kind: String, label: String, uriStr: String) {
    val js =
      "(function(){try{if(window.__lk_onRingtonePicked)window.__lk_onRingtonePicked(" +
        JSONObject.quote(kind) + "," + JSONObject.quote(label) + "," + JSONObject.quote(uriStr) +
        ");}catch(e){}})();"
    runOnUiThread {
      try {
        mainWebView?.evaluateJavascript(js, null)
      } catch (_: Exception) {}
    }
  }

  private fun hasLocationPermission(): Boolean {
    val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED
    val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED
    // Either fine or coarse permission is enough.
    return fine || coarse
  }

  private fun ensureLocationPermissionRequired() {
    if (hasLocationPermission()) return

    val already = getPrefs().getBoolean("location_disclosure_shown", false)
    if (!already) {
      // The flag is saved before the dialog appears, so the disclosure shows at most once, even if
      // it is never answered. Later calls request permission directly.
      getPrefs().edit().putBoolean("location_disclosure_shown", true).apply()

      AlertDialog.Builder(this)
        .setCancelable(false)
        .setTitle("Cần quyền Vị trí")
        .setMessage("Ứng dụng Demo cần quyền Vị trí để hiển thị dịch vụ/cửa hàng/tài xế gần bạn và gợi ý địa điểm/điểm đón. Vị trí chỉ được dùng khi bạn đang sử dụng ứng dụng.")
        .setPositiveButton("Cho phép") { _, _ ->
          requestPermissions(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            RC_LOCATION,
          )
        }
        .setNegativeButton("Thoát") { _, _ ->
          finish()
        }
        .show()
      return
    }

    requestPermissions(
      arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
      RC_LOCATION,
    )
  }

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


    // Set once the post-login permission requests have started, so provisioning progress starts
    // them at most once for this activity.
    val fix17PostLoginPermissionsRequested = java.util.concurrent.atomic.AtomicBoolean(false)

    // After login, once POS provisioning is ready: the runtime permission requests, in the order
    // onCreate makes them (notifications, full-screen alerts, location).
    fun beginPostLoginPermissionFlowFix19() {
        ensureNotificationPermissionIfNeeded()
        ensureFullScreenIntentAccessIfNeeded()
        ensureLocationPermissionRequired()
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

    internal fun hasMediaPermissionsFor(resources: Array<String>): Boolean {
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

    /** The top-level page that web permission prompts are bound to (B39). */
    internal fun currentWebPermissionTopLevelUrl(): String? = webPermissionTopLevelUrl ?: mainWebView?.url

    /**
     * A permission answer still applies only to the page and navigation generation it was asked
     * under, and only for an origin bound exactly to the top-level page.
     */
    internal fun isWebPermissionRequestCurrent(origin: String?, generation: Long): Boolean =
        generation == webPermissionNavigationGeneration &&
            WebViewPermissionOriginBindingB39.isExactTrustedOriginBound(origin, currentWebPermissionTopLevelUrl())

    /** Drops the pending media and location requests, denying them when [deny] is true. */
    internal fun cancelPendingWebPermissionRequests(deny: Boolean) {
        val media = pendingMediaPermissionRequest
        pendingMediaPermissionRequest = null
        pendingMediaResources = null
        pendingMediaOrigin = null
        pendingMediaGeneration = -1L
        if (deny) runCatching { media?.deny() }
        val geo = pendingGeoCallback
        val geoOrigin = pendingGeoOrigin
        pendingGeoCallback = null
        pendingGeoOrigin = null
        if (deny && geoOrigin != null) runCatching { geo?.invoke(geoOrigin, false, false) }
    }

    /** A main-frame navigation starts: requests of the previous page are cancelled. */
    fun onMainWebPermissionNavigationStarted(url: String?) {
        webPermissionNavigationGeneration += 1
        webPermissionTopLevelUrl = url
        cancelPendingWebPermissionRequests(deny = true)
    }

    fun startGoogleSignIn() {
        val signInIntent = googleSignInClient?.signInIntent ?: return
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
            GoogleLoginRequest(idToken, this@MainActivity)()
        }
    }

    /**
     * R14: the server accepted a native Google or Zalo login. Its one-time login token is posted
     * to the portal's handoff page in the main WebView (B37), which sets the session and opens the
     * redirect; there is no fallback to a login URL or a raw JWT.
     */
    internal fun handleSocialLoginResponseR14(provider: String, json: JSONObject) {
        val posted = PostBodyLoginHandoffB37.post(
            mainWebView,
            json.optString("login_token", ""),
            json.optString("redirect", "/")
        )
        if (!posted) {
            Toast.makeText(this, "Đăng nhập $provider chưa hoàn tất, vui lòng thử lại", Toast.LENGTH_SHORT).show()
            return
        }
        Toast.makeText(this, "Đăng nhập $provider thành công", Toast.LENGTH_SHORT).show()
        fix17LoginSatisfied.value = true
        registerPushTokenIfPossible()
    }

    /** A main-frame HTTP error on a login page (the handoff or a social login page). */
    fun onSocialLoginHttpErrorFromWebView(url: String?, statusCode: Int) {
        if (statusCode < 400) return
        val path = runCatching { Uri.parse(url.orEmpty()).path.orEmpty() }.getOrDefault("")
        if (path != PostBodyLoginHandoffB37.HANDOFF_PATH &&
            !YorenOnlineCapabilityPolicyR617Build32.isLoginRoute(path)
        ) return
        Toast.makeText(this, "Đăng nhập không thành công (HTTP $statusCode)", Toast.LENGTH_SHORT).show()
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

    internal fun startZaloLoginInternal(forceWeb: Boolean) {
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

    internal fun loginToBackendWithZalo(oauthCode: String, codeVerifier: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            postZaloLoginToBackend(oauthCode, codeVerifier)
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

/**
 * Always false.
 */
fun browserLiveSupportedInWebView(): Boolean = false



    fun setLiveKeepScreenOn(enabled: Boolean) {
        // Window flags and view properties are changed on the UI thread. runOnUiThread runs the
        // block immediately when already on it.
        runOnUiThread {
            try {
                if (enabled) {
                    // The window flag and the view's keepScreenOn are set together, and they are
                    // cleared together below.
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    mainWebView?.keepScreenOn = true
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    mainWebView?.keepScreenOn = false
                }
            } catch (_: Exception) {}
        }
    }

    private fun isShortsUrl(url: String?): Boolean {
        // This is a case-insensitive substring test over the full URL, so matches in the query
        // count too. The live checks below look only at the path.
        val u = (url ?: "").lowercase()
        return u.contains("/video.php")
            || u.contains("/shorts_creator.php")
            || (u.contains("/new.php") && u.contains("mode=shorts"))
    }

    private fun applyShortsMode(enabled: Boolean) {
        runOnUiThread {
            try {
                val decor = window.decorView
                // This replaces the whole systemUiVisibility value instead of OR-ing into it. The
                // layout flags let content draw behind the system bars without hiding them.
                // Turning shorts mode off leaves only LAYOUT_STABLE.
                decor.systemUiVisibility = if (enabled) {
                    (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                } else {
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                }
            } catch (_: Exception) {}
        }
    }

    private fun injectShortsNativeState() {
        val js = """
            (function(){
              try{
                window.__LK_SHORTS_NATIVE__ = {
                  app:true,
                  platform:'android-webview',
                  immersive:true,
                  fileChooser:'image-video-camera'
                };
                window.dispatchEvent(new CustomEvent('lk-shorts-native-ready',{detail:window.__LK_SHORTS_NATIVE__}));
              }catch(e){}
            })();
        """.trimIndent()
        runOnUiThread {
            try { mainWebView?.evaluateJavascript(js, null) } catch (_: Exception) {}
        }
    }

    private fun maybePrepareShortsPage(url: String?) {
        val shorts = isShortsUrl(url)
        // Shorts mode is applied for every URL, so leaving a shorts page restores the normal
        // layout before the early return.
        applyShortsMode(shorts)
        if (!shorts) return
        injectShortsNativeState()
    }

    private fun isLiveStudioUrl(url: String?): Boolean {
        // A null URL is never a live page.
        val current = url ?: return false
        val uri = runCatching { Uri.parse(current) }.getOrNull()
        val path = (uri?.path ?: "").lowercase()
        return path.endsWith("/live_studio.php") || path.endsWith("/live/studio.php")
    }

    fun isUnifiedLiveRoomUrl(url: String?): Boolean {
        val current = url ?: return false
        val uri = runCatching { Uri.parse(current) }.getOrNull()
        val path = (uri?.path ?: "").lowercase()
        return path.endsWith("/live.php")
            || path.endsWith("/live_room.php")
            || path.endsWith("/live/room.php")
            || path.endsWith("/live/index.php")
            || path == "/live"
            || path == "/live/"
    }

    fun shouldOpenNativeLiveRoom(url: String?): Boolean {
        val current = url ?: return false
        val raw = current.trim()
        if (!isUnifiedLiveRoomUrl(raw)) return false
        // This is a substring match over the whole URL, query included. An opt-out with native=0
        // wins over either opt-in flag.
        if (raw.contains("native=0", ignoreCase = true)) return false
        return raw.contains("force_native_room=1", ignoreCase = true) ||
            raw.contains("native_room=1", ignoreCase = true)
    }

    fun openNativeLiveRoom(url: String): Boolean {
        return try {
            // Falls back to the raw URL when normalizeInAppUrl yields null.
            val safeUrl = normalizeInAppUrl(url) ?: url
            val uri = Uri.parse(safeUrl)
            val intent = Intent(this, NativeLiveRoomActivity::class.java).apply {
                putExtra("extra_room_url", safeUrl)
                putExtra(
                    "extra_live_id",
                    uri.getQueryParameter("live_id")?.toIntOrNull()
                        ?: uri.getQueryParameter("id")?.toIntOrNull()
                        ?: 0
                )
                putExtra(
                    "extra_store_id",
                    uri.getQueryParameter("store_id")?.toIntOrNull() ?: 0
                )
            }
            startActivity(intent)
            true
        } catch (e: Exception) {
            Log.e("MainActivity", "openNativeLiveRoom error", e)
            // Returns false instead of throwing, so the caller can keep the page in the WebView.
            false
        }
    }

    fun requestLiveMediaPermissions(showPrompt: Boolean = true) {
        val needed = ArrayList<String>()
        if (!isCameraGranted()) needed.add(Manifest.permission.CAMERA)
        if (!isMicGranted()) needed.add(Manifest.permission.RECORD_AUDIO)
        // When both permissions are already granted, the page gets the native state at once. When
        // some are missing and showPrompt is false, nothing is requested and nothing is injected.
        if (needed.isEmpty()) {
            injectLiveNativeState()
            return
        }
        if (!showPrompt) return
        ActivityCompat.requestPermissions(
            this,
            needed.distinct().toTypedArray(),
            103
        )
    }

    /**
     * Asks for the permission Wi-Fi Direct needs for the LKWifiSync fallback (nearby Wi-Fi devices
     * from Android 13, fine location before). The bridge retries its pending fallback on the next
     * status poll once it is granted.
     */
    fun requestYorenWifiSyncPermissions() {
        val required = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.NEARBY_WIFI_DEVICES else Manifest.permission.ACCESS_FINE_LOCATION
        if (ContextCompat.checkSelfPermission(this, required) == PackageManager.PERMISSION_GRANTED) return
        ActivityCompat.requestPermissions(this, arrayOf(required), 104)
    }

    fun injectLiveNativeState() {
        // These strings are spliced into the script as JavaScript boolean literals.
        val camera = if (isCameraGranted()) "true" else "false"
        val mic = if (isMicGranted()) "true" else "false"
        // browserLiveSupportedInWebView always returns false, so webrtc is always false here.
        val webrtc = if (browserLiveSupportedInWebView()) "true" else "false"
        val js = """
            (function(){
              try{
                window.__LK_LIVE_NATIVE__ = {
                  app:true,
                  camera:${camera},
                  mic:${mic},
                  webrtc:${webrtc},
                  browserPublish:false,
                  nativePublisher:true,
                  preferredPublisher:'native-rtmp',
                  platform:'android-webview',
                  appVersion:'7.7'
                };
                window.dispatchEvent(new CustomEvent('lk-live-native-ready',{detail:window.__LK_LIVE_NATIVE__}));
              }catch(e){}
            })();
        """.trimIndent()
        runOnUiThread {
            try { mainWebView?.evaluateJavascript(js, null) } catch (_: Exception) {}
        }
    }

    private fun maybePrepareLiveStudioPage(url: String?) {
        val live = isLiveStudioUrl(url)
        // Keep-screen-on is likewise set or cleared on every navigation, not only on studio pages.
        setLiveKeepScreenOn(live)
        if (!live) return
        injectLiveNativeState()
        injectNativePublisherShortcut()
    }

    private fun syncLiveWebViewPresentation(url: String?) {
        // The WebView is captured before posting, so a null view skips all work.
        val webView = mainWebView ?: return
        val liveSurface = isLiveStudioUrl(url) || isUnifiedLiveRoomUrl(url)
        // The font scale is clamped before it is turned into a percentage. For example, 1.15 gives
        // 115 and 2.0 is capped to 130. Live pages ignore this and are pinned to 100.
        val systemScale = resources.configuration.fontScale.coerceIn(0.80f, 1.30f)
        val fallbackZoom = (systemScale * 100).toInt().coerceIn(80, 130)
        val targetZoom = if (liveSurface) 100 else fallbackZoom
        runOnUiThread {
            try {
                val settings = webView.settings ?: return@runOnUiThread
                // textZoom is written only when it differs, so repeated calls for the same page
                // leave it untouched.
                if (settings.textZoom != targetZoom) {
                    settings.textZoom = targetZoom
                }
                // Live pages skip the HTTP cache. clearCache(false) also drops the in-memory cache
                // but keeps disk files.
                settings.cacheMode = if (liveSurface) WebSettings.LOAD_NO_CACHE else WebSettings.LOAD_DEFAULT
                if (liveSurface) {
                    try { webView.clearCache(false) } catch (_: Throwable) {}
                }
            } catch (_: Exception) {}
        }
    }

    private fun appendLiveRevision(url: String?): String {
        val raw = url?.trim().orEmpty()
        if (raw.isBlank()) return raw
        val uri = runCatching { Uri.parse(raw) }.getOrNull() ?: return raw
        val path = (uri.path ?: "").lowercase()
        // This list covers both room and studio paths. Only URLs that pass isUnifiedLiveRoomUrl
        // reach here from maybePrepareUnifiedLivePage.
        val isLive = path.endsWith("/live.php") ||
            path.endsWith("/live_room.php") ||
            path.endsWith("/live_studio.php") ||
            path.endsWith("/live/room.php") ||
            path.endsWith("/live/studio.php") ||
            path.endsWith("/live/index.php") ||
            path == "/live" ||
            path == "/live/"
        if (!isLive) return raw
        // An existing non-blank lk_live_rev leaves the URL unchanged. This is what stops the
        // reload in maybePrepareUnifiedLivePage from repeating.
        if (!uri.getQueryParameter("lk_live_rev").isNullOrBlank()) return raw
        // For example, ".../live.php?id=5" becomes ".../live.php?id=5&lk_live_rev=v25a".
        return uri.buildUpon().appendQueryParameter("lk_live_rev", "v25a").build().toString()
    }

    private fun maybePrepareUnifiedLivePage(url: String?) {
        if (!isUnifiedLiveRoomUrl(url)) return
        val revised = appendLiveRevision(url)
        // After a revision is appended the page reloads and this method runs again. That second
        // pass finds lk_live_rev already set, gets the same URL back and goes on to inject, so it
        // never reloads a second time.
        if (!revised.equals(url ?: "", ignoreCase = false)) {
            runOnUiThread {
                try { mainWebView?.loadUrl(revised) } catch (_: Throwable) {}
            }
            return
        }
        // The order is state first, then removal of the shell overlays, then the touch and focus
        // rescue.
        injectLiveNativeState()
        cleanupUnifiedLiveAppShell()
        stabilizeUnifiedLiveInteraction()
    }

    fun stabilizeUnifiedLiveInteraction() {
        val webView = mainWebView ?: return
        runOnUiThread {
            try {
                webView.isClickable = true
                webView.isFocusable = true
                webView.isFocusableInTouchMode = true
                webView.requestFocusFromTouch()
                webView.requestFocus()
                webView.resumeTimers()
                webView.onResume()
            } catch (_: Throwable) {}

            val rescueJs = """
                (function(){
                  try {
                    document.documentElement.classList.remove('is-ui-hidden');
                    if (document.body) {
                      document.body.classList.remove('is-ui-hidden');
                      document.body.classList.remove('is-app-loading');
                      document.body.style.pointerEvents = 'auto';
                      document.body.style.touchAction = 'manipulation';
                    }
                    var root = document.querySelector('.live-screen-body, .live-shell, .live-page, main');
                    if (root) {
                      root.style.pointerEvents = 'auto';
                      root.style.touchAction = 'manipulation';
                    }
                    var selectors = [
                      '#btnOpenSimpleMenu','#btnStartLiveFab','#btnOpenComposer','#btnReloadLive','#btnToggleMute',
                      '#liveSimpleMenuBackdrop','#liveSimpleMenu','.live-simple-menu__panel','.live-simple-menu__item',
                      '.live-icon-btn','.live-bottom-action','.live-product-pill','.live-cta','[data-live-simple-action]'
                    ];
                    selectors.forEach(function(sel){
                      document.querySelectorAll(sel).forEach(function(node){
                        node.style.pointerEvents = 'auto';
                        node.style.touchAction = 'manipulation';
                        node.removeAttribute('disabled');
                        node.removeAttribute('inert');
                        if (node.hidden && (node.id === 'liveSimpleMenu' || node.id === 'liveSimpleMenuBackdrop')) {
                          // keep hidden state, just make it interactive when opened.
                        }
                      });
                    });
                    var opener = document.getElementById('btnOpenSimpleMenu');
                    var menu = document.getElementById('liveSimpleMenu');
                    var backdrop = document.getElementById('liveSimpleMenuBackdrop');
                    if (opener && menu && !opener.__lkAppRescueBound) {
                      var openMenu = function(ev){
                        try { if (ev) { ev.preventDefault(); ev.stopPropagation(); } } catch(_e){}
                        menu.hidden = false;
                        menu.removeAttribute('hidden');
                        document.body && document.body.classList.remove('is-ui-hidden');
                        return false;
                      };
                      opener.addEventListener('touchend', openMenu, {passive:false});
                      opener.addEventListener('click', function(){
                        menu.hidden = false;
                        menu.removeAttribute('hidden');
                        document.body && document.body.classList.remove('is-ui-hidden');
                      }, true);
                      opener.__lkAppRescueBound = true;
                    }
                    if (backdrop && menu && !backdrop.__lkAppRescueBound) {
                      var closeMenu = function(ev){
                        try { if (ev) { ev.preventDefault(); ev.stopPropagation(); } } catch(_e){}
                        menu.hidden = true;
                        menu.setAttribute('hidden','hidden');
                        return false;
                      };
                      backdrop.addEventListener('touchend', closeMenu, {passive:false});
                      backdrop.addEventListener('click', closeMenu, true);
                      backdrop.__lkAppRescueBound = true;
                    }
                  } catch (e) {}
                })();
            """.trimIndent()

            // The rescue script runs once now and again at 250, 800 and 1600 ms so that nodes
            // rendered late also get fixed. The __lkAppRescueBound markers keep these repeated
            // runs from binding the menu listeners more than once.
            val delays = longArrayOf(0L, 250L, 800L, 1600L)
            for (delay in delays) {
                webView.postDelayed({
                    try {
                        webView.requestFocusFromTouch()
                        webView.requestFocus()
                        webView.evaluateJavascript(rescueJs, null)
                    } catch (_: Throwable) {}
                }, delay)
            }
        }
    }

    private fun cleanupUnifiedLiveAppShell() {
        val js = """
            (function(){
              try {
                var ids = ['lkLiveTopOverlay','lkLivePinnedBar','lkLiveAppRail','lkLiveStartSmartFab','lkLiveTapHint','lkLiveHeartLayer','lkLiveCommentFlow','lkLiveDealToast','lkLiveMiniCart'];
                ids.forEach(function(id){ var node = document.getElementById(id); if (node && node.parentNode) node.parentNode.removeChild(node); });
                var style = document.getElementById('lk-live-app-style');
                if (style && style.parentNode) style.parentNode.removeChild(style);
                document.documentElement.classList.remove('lk-live-app');
                if (document.body) document.body.classList.remove('lk-live-app');
                window.__LK_LIVE_APP_SHELL__ = {
                  app:true,
                  immersive:true,
                  nativeShare:true,
                  nativePublisher:true,
                  liveCart:true,
                  floatingComments:false,
                  smartCheckout:true,
                  shellInjected:false,
                  platform:'android-webview'
                };
                window.dispatchEvent(new CustomEvent('lk-live-app-shell-ready',{detail:window.__LK_LIVE_APP_SHELL__}));
              } catch (e) {}
            })();
        """.trimIndent()
        runOnUiThread {
            try { mainWebView?.evaluateJavascript(js, null) } catch (_: Exception) {}
        }
    }

    private fun injectNativePublisherShortcut() {
        val js = """
            (function(){
              try {
                if (!window.LKLiveApp || !window.LKLiveApp.supportsNativePublisher || !window.LKLiveApp.supportsNativePublisher()) return;
                var nodes = Array.prototype.slice.call(document.querySelectorAll('button,a,.btn,[role="button"]'));
                nodes.forEach(function(el){
                  var txt = ((el.innerText || el.textContent || '') + ' ' + (el.id || '') + ' ' + (el.className || '')).toLowerCase();
                  if (txt.indexOf('phát bằng app') >= 0 || txt.indexOf('phat bang app') >= 0 || txt.indexOf('phát bằng web') >= 0 || txt.indexOf('phat bang web') >= 0 || txt.indexOf('native live') >= 0 || txt.indexOf('phát live native') >= 0) {
                    el.style.display = 'none';
                  }
                });
              } catch (e) {}
            })();
        """.trimIndent()
        runOnUiThread {
            try { mainWebView?.evaluateJavascript(js, null) } catch (_: Exception) {}
        }
    }

    /*
     * The members below handle the
     * native live-publisher flow: reading and normalising the publish config, filling
     * missing ingest data from the server, and starting the publisher screen.
     */

    fun openNativeLiveRoomFromJs(url: String?) {
        val resolved = normalizeInAppUrl(url) ?: return
        openNativeLiveRoom(resolved)
    }

    fun liveToast(message: String?) {
        Toast.makeText(this, message?.takeIf { it.isNotBlank() }.orEmpty(), Toast.LENGTH_SHORT).show()
    }

    fun vibrateShort() {
        try {
            mainWebView?.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        } catch (e: Exception) {}
    }

    fun launchNativeLivePublisher(configJson: String?) {
        val normalized = normalizeNativeLivePublishConfig(configJson)
        if (isCameraGranted() && isMicGranted()) {
            nativeLivePublishWebUrl = mainWebView?.url
            lifecycleScope.launch {
                try {
                    val resolved = withContext(Dispatchers.IO) {
                        resolveNativeLivePublishConfig(normalized)
                    }
                    openNativeLivePublisherIntent(resolved)
                } catch (e: Exception) {
                    Log.e("MainActivity", "launchNativeLivePublisher error", e)
                    Toast.makeText(this@MainActivity, "Không mở được bộ phát live native", Toast.LENGTH_SHORT).show()
                }
            }
            return
        }
        pendingNativeLivePublishConfig = normalized.toString()
        requestLiveMediaPermissions(showPrompt = true)
        Toast.makeText(this, "Đang xin quyền camera/micro để mở bộ phát live", Toast.LENGTH_SHORT).show()
    }

    private fun normalizeNativeLivePublishConfig(configJson: String?): JSONObject {
        val root = try {
            val raw = configJson?.trim().orEmpty()
            if (raw.isNotEmpty()) JSONObject(raw) else JSONObject()
        } catch (e: Exception) {
            JSONObject()
        }
        val source = when {
            root.has("live") && root.optJSONObject("live") != null -> root.optJSONObject("live") ?: root
            root.has("payload") && root.optJSONObject("payload") != null -> root.optJSONObject("payload") ?: root
            else -> root
        }
        val currentUrl = normalizeInAppUrl(mainWebView?.url)?.trim().orEmpty()
        fun pickText(vararg keys: String): String {
            for (key in keys) {
                val value = source.optString(key, root.optString(key, "")).trim()
                if (value.isNotBlank()) return value
            }
            return ""
        }
        fun pickInt(vararg keys: String): Int {
            for (key in keys) {
                source.optInt(key, Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE }?.let {
                    if (it > 0) return it
                }
                root.optInt(key, Int.MIN_VALUE).takeIf { it != Int.MIN_VALUE }?.let {
                    if (it > 0) return it
                }
                val raw = source.optString(key, root.optString(key, "")).trim().toIntOrNull() ?: 0
                if (raw > 0) return raw
            }
            return 0
        }
        return JSONObject().apply {
            put("ingestUrl", pickText("ingestUrl", "ingest_url", "server", "ingest"))
            put("streamKey", pickText("streamKey", "stream_key", "key"))
            put("playbackUrl", pickText("playbackUrl", "playback_url", "playback"))
            put("title", pickText("title", "liveTitle", "live_title").ifBlank { "" })
            put("roomUrl", pickText("roomUrl", "room_url", "shareUrl", "share_url").ifBlank { currentUrl })
            put("liveId", pickInt("liveId", "live_id", ""))
            put("storeId", pickInt("storeId", "store_id"))
            put("", pickText("", "", "token"))
            put("videoResolution", pickText("videoResolution", "video_resolution").ifBlank { "" })
            put("fps", source.optInt("fps", root.optInt("fps", 30)).coerceAtLeast(1))
            put("videoBitrateKbps", source.optInt("videoBitrateKbps", root.optInt("videoBitrateKbps", 2500)).coerceAtLeast(300))
            put("audioBitrateKbps", source.optInt("audioBitrateKbps", root.optInt("audioBitrateKbps", 128)).coerceAtLeast(32))
            put("keyframeSeconds", source.optInt("keyframeSeconds", root.optInt("keyframeSeconds", 2)).coerceAtLeast(1))
        }
    }

    internal fun resolveNativeLivePublishConfig(input: JSONObject): JSONObject {
        val resolved = JSONObject(input.toString())
        val hasIngest = resolved.optString("ingestUrl", "").trim().isNotBlank()
        val hasKey = resolved.optString("streamKey", "").trim().isNotBlank()
        if (hasIngest && hasKey) return resolved

        val roomUrl = normalizeInAppUrl(resolved.optString("roomUrl", "")).orEmpty()
            .ifBlank { normalizeInAppUrl(nativeLivePublishWebUrl).orEmpty() }
        val uri = runCatching { Uri.parse(roomUrl) }.getOrNull()
        val liveId = resolved.optInt("liveId", 0).takeIf { it > 0 }
            ?: uri?.getQueryParameter("live_id")?.toIntOrNull()
            ?: uri?.getQueryParameter("")?.toIntOrNull()
            ?: 0
        val storeId = resolved.optInt("storeId", 0).takeIf { it > 0 }
            ?: uri?.getQueryParameter("store_id")?.toIntOrNull()
            ?: 0

        val feedEndpoint = when {
            liveId > 0 -> AppConfig.BASE_URL.trimEnd(*charArrayOf()) + "/api/live_feed.php?limit=1&live_id=" + liveId
            storeId > 0 -> AppConfig.BASE_URL.trimEnd(*charArrayOf()) + "/api/live_feed.php?limit=1&store_id=" + storeId
            else -> ""
        }

        if (resolved.optString("ingestUrl", "").isBlank() || resolved.optString("streamKey", "").isBlank()) {
            prepareManagedLiveIfNeeded(resolved, storeId, this)
        }

        if (resolved.optString("ingestUrl", "").isNotBlank() &&
            resolved.optString("streamKey", "").isNotBlank()
        ) {
            if (resolved.optString("roomUrl", "").isBlank() && resolved.optInt("liveId", 0) > 0) {
                resolved.put("roomUrl", AppConfig.BASE_URL.trimEnd(*charArrayOf()) + "/live/room.php?live_id=" + resolved.optInt("liveId", 0))
            }
            return resolved
        }

        if (feedEndpoint.isBlank()) return resolved
        // Fill the missing ingest data from the live feed of the live or store.
        return try {
            val conn = (URL(feedEndpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 4000
                readTimeout = 4000
                instanceFollowRedirects = true
                setRequestProperty("Accept", "application/json")
                val cookie = CookieManager.getInstance().getCookie(AppConfig.BASE_URL)
                if (!cookie.isNullOrBlank()) setRequestProperty("Cookie", cookie)
            }
            conn.connect()
            val body = if (conn.responseCode in 200..299) conn.inputStream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
            else conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
            conn.disconnect()
            if (body.isBlank()) return resolved

            val payload = JSONObject(body)
            val items = payload.optJSONArray("items")
            val item = items?.optJSONObject(0)
                ?: payload.optJSONObject("item")
                ?: return resolved

            val ingestUrl = item.optString("ingest_url", item.optString("ingestUrl", "")).trim()
            val streamKey = item.optString("stream_key", item.optString("streamKey", "")).trim()
            if (ingestUrl.isNotBlank()) resolved.put("ingestUrl", ingestUrl)
            if (streamKey.isNotBlank()) resolved.put("streamKey", streamKey)
            if (resolved.optString("playbackUrl", "").isBlank()) {
                val playbackUrl = item.optString("playback_url", item.optString("playbackUrl", "")).trim()
                if (playbackUrl.isNotBlank()) resolved.put("playbackUrl", playbackUrl)
            }
            if (resolved.optString("title", "").isBlank() || resolved.optString("title") == "") {
                val title = item.optString("title", "").trim()
                if (title.isNotBlank()) resolved.put("title", title)
            }
            val resolvedLiveId = item.optInt("", 0)
            val resolvedStoreId = item.optInt("store_id", 0)
            if (resolved.optInt("liveId", 0) <= 0 && resolvedLiveId > 0) resolved.put("liveId", resolvedLiveId)
            if (resolved.optInt("storeId", 0) <= 0 && resolvedStoreId > 0) resolved.put("storeId", resolvedStoreId)
            if (resolved.optString("roomUrl", "").isBlank() && resolvedLiveId > 0) {
                resolved.put("roomUrl", AppConfig.BASE_URL.trimEnd(*charArrayOf()) + "/live/room.php?live_id=" + resolvedLiveId)
            }
            resolved
        } catch (e: Exception) {
            Log.w("MainActivity", "resolveNativeLivePublishConfig failed: ${e.message}")
            resolved
        }
    }

    private fun prepareManagedLiveIfNeeded(resolved: JSONObject, storeId: Int, activity: MainActivity): Boolean {
        val csrf = resolved.optString("", "").trim()
        if (storeId <= 0 || csrf.isBlank()) return false

        return try {
            var live = liveFrom(sessionRequest(activity, csrf, "GET", linkedMapOf(
                "action" to "status",
                "store_id" to storeId.toString()
            )))
            if (live == null || live.optInt("", 0) <= 0 || live.optString("status").equals("ended", true)) {
                live = liveFrom(sessionRequest(activity, csrf, "POST", linkedMapOf(
                    "action" to "draft",
                    "store_id" to storeId.toString(),
                    "title" to resolved.optString("title", ""),
                    "" to csrf,
                    "" to csrf
                )))
            }
            if (live != null && !live.optString("status").equals("live", true)) {
                live = liveFrom(sessionRequest(activity, csrf, "POST", linkedMapOf(
                    "action" to "start",
                    "live_id" to live.optInt("", 0).toString(),
                    "store_id" to storeId.toString(),
                    "title" to resolved.optString("title", ""),
                    "" to csrf,
                    "" to csrf
                ))) ?: live
            }

            val liveId = live?.optInt("", 0) ?: 0
            if (liveId > 0 && resolved.optInt("liveId", 0) <= 0) resolved.put("liveId", liveId)
            val ingestUrl = live?.optString("ingest_url", "")?.trim().orEmpty()
            val streamKey = live?.optString("stream_key", "")?.trim().orEmpty()
            val playbackUrl = live?.optString("playback_url", "")?.trim().orEmpty()
            if (ingestUrl.isNotBlank()) resolved.put("ingestUrl", ingestUrl)
            if (streamKey.isNotBlank()) resolved.put("streamKey", streamKey)
            if (playbackUrl.isNotBlank() && resolved.optString("playbackUrl", "").isBlank()) {
                resolved.put("playbackUrl", playbackUrl)
            }
            if (liveId > 0 && resolved.optString("roomUrl", "").isBlank()) {
                resolved.put("roomUrl", AppConfig.BASE_URL.trimEnd(*charArrayOf()) + "/live/room.php?live_id=" + liveId)
            }
            ingestUrl.isNotBlank() && streamKey.isNotBlank()
        } catch (e: Exception) {
            Log.w(TAG, "prepareManagedLiveIfNeeded failed: ${e.message}")
            false
        }
    }

    private fun sessionRequest(
        activity: MainActivity,
        csrf: String,
        method: String,
        params: LinkedHashMap<String, String>
    ): JSONObject? {
        val base = AppConfig.BASE_URL.trimEnd(*charArrayOf()) + "/api/live_session.php"
        val urlText = if (method == "GET" && params.isNotEmpty()) {
            val query = params.entries.joinToString("&") { (k, v) ->
                "${Uri.encode(k)}=${Uri.encode(v)}"
            }
            if (base.contains("?")) base + "&" + query else base + "?" + query
        } else base

        val conn = URL(urlText).openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 8000
        conn.requestMethod = method
        conn.doInput = true
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("X-Requested-With", "LK24H-Android")
        conn.setRequestProperty("User-Agent", "LK24H-Android/320.0")
        conn.setRequestProperty("", csrf)

        val cookie = CookieManager.getInstance().getCookie(AppConfig.BASE_URL)
        if (!cookie.isNullOrBlank()) conn.setRequestProperty("Cookie", cookie)

        if (method == "POST") {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
        }

        if (method == "POST") {
            val body = params.entries.joinToString("&") { (k, v) ->
                "${Uri.encode(k)}=${Uri.encode(v)}"
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        }

        val ok = conn.responseCode in 200..399
        val text = runCatching {
            (if (ok) conn.inputStream else (conn.errorStream ?: conn.inputStream))
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
        }.getOrDefault("")
        conn.disconnect()
        return runCatching { JSONObject(text) }.getOrNull()
    }

    private fun liveFrom(json: JSONObject?): JSONObject? {
        return if (json?.optBoolean("") == true) json.optJSONObject("live") else null
    }
    
    private fun openNativeLivePublisherIntent(obj: JSONObject) {
        try {
            val intent = Intent(this, NativeLivePublishActivity::class.java)
            intent.putExtra("extra_ingest_url", obj.optString("ingestUrl", obj.optString("server", "")))
            intent.putExtra("extra_stream_key", obj.optString("streamKey", ""))
            intent.putExtra("extra_playback_url", obj.optString("playbackUrl", ""))
            intent.putExtra("extra_title", obj.optString("title", ""))
            intent.putExtra("extra_room_url", obj.optString("roomUrl", ""))
            intent.putExtra("extra_auto_start", true)
            intent.putExtra("extra_live_id", obj.optInt("liveId", 0))
            intent.putExtra("extra_store_id", obj.optInt("storeId", 0))
            intent.putExtra("", obj.optString("", ""))
            startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "openNativeLivePublisherIntent error", e)
            Toast.makeText(this, "Không mở được bộ phát live native", Toast.LENGTH_SHORT).show()
        }
    }

    // ===================== Driver presence (R689) =====================
    // The controller registers its permission launcher, so it is made with the activity.
    private val driverNativePresenceR689 = DriverNativePresenceR689Controller(this)

    fun driverNativePresenceR689Status(): String = driverNativePresenceR689.status()

    fun startDriverNativePresenceR689() = driverNativePresenceR689.begin()

    fun stopDriverNativePresenceR689() = driverNativePresenceR689.stop()

    /** Leaving the driver dashboard drops a pending GPS prompt; a running service keeps going. */
    fun onDriverNativePresenceR689Navigation(url: String?) {
        val path = runCatching { Uri.parse(url.orEmpty()).encodedPath }.getOrNull()
        if (path != "/driver/dashboard.php") driverNativePresenceR689.cancelPending()
    }

    // ===================== Location permission helpers =====================

    internal fun handleGeolocationPermission(origin: String?, callback: GeolocationPermissions.Callback?) {
        if (origin == null || callback == null) return
        // Location is offered only to the origin of the top-level page itself (B39).
        if (!WebViewPermissionOriginBindingB39.geolocationAllowed(origin, currentWebPermissionTopLevelUrl())) {
            callback.invoke(origin, false, false)
            return
        }

        if (hasLocationPermission()) {
            callback.invoke(origin, true, false)
            return
        }

        pendingGeoOrigin = origin
        pendingGeoCallback = callback

        // Check if we should show rationale (user denied before)
        val shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        ) || ActivityCompat.shouldShowRequestPermissionRationale(
            this, Manifest.permission.ACCESS_COARSE_LOCATION
        )

        if (shouldShowRationale) {
            // Show custom dialog explaining why we need location
            AlertDialog.Builder(this)
                .setTitle("")
                .setMessage("")
                .setPositiveButton("") { _, _ ->
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ),
                        RC_LOCATION
                    )
                }
                .setNegativeButton("") { _, _ ->
                    callback.invoke(origin, false, false)
                    pendingGeoOrigin = null
                    pendingGeoCallback = null
                    showLocationRequiredDialog()
                }
                .show()
        } else {
            // First time or "Don't ask again" already set → request directly
            requestPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                RC_LOCATION
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            RC_LOCATION -> {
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
                if (granted && (pendingPrintJson != null || pendingRenderedPrint != null)) {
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
                        // A grant applies only while the page that asked is still current.
                        if (allGranted && isWebPermissionRequestCurrent(pendingMediaOrigin, pendingMediaGeneration)) {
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
                        pendingMediaOrigin = null
                        pendingMediaGeneration = -1L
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
            val url = URL("${BuildConfig.BACKEND_URL}/api/push_register.php")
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
            sendPushUnregister(
                deviceId = deviceId,
                token = token
            )
        }
    }


    /** B36: ends the server session of [cookieHeader] (logout.php); false when that failed. */
    internal suspend fun invalidateServerSessionB36(cookieHeader: String): Boolean =
        withContext(Dispatchers.IO) { ServerSessionInvalidation(cookieHeader)() }

    /** B36: removes this device's push registration; true when there was none to remove. */
    internal suspend fun unregisterPushForCurrentDeviceB36(cookieHeader: String): Boolean {
        val deviceId = getPrefs().getString("device_id", null)
        val token = currentFcmToken
        if (deviceId.isNullOrBlank() && token.isNullOrBlank()) return true
        return withContext(Dispatchers.IO) { runCatching { sendPushUnregister(deviceId, token) }.isSuccess }
    }

    /**
     * Tính safe-bottom (px). Hiện luôn trả về 0.
     */
    private fun computeSafeBottomPx(): Int = 0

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

    // -------------------- Build 32 online capability authority --------------------

    /** Every JavaScript bridge method on the main WebView asks this first. */
    fun build32CapabilityAllowed(capability: YorenOnlineCapabilityPolicyR617Build32.Capability): Boolean =
        YorenOnlineCapabilityBridgeAuthorizerR617Build32.allow(this, capability)

    fun build32CommittedTopLevelUrl(): String? = build32CommittedUrl

    /**
     * The runtime facts the capability policy judges a bridge call by: the committed top-level page
     * (trusted portal route, with the login cookie), the login and the validated network, and the
     * Build 31 decision whether the online web may present.
     */
    fun build32RuntimeAuthoritySnapshot(): YorenOnlineCapabilityPolicyR617Build32.RuntimeAuthority {
        val committed = build32CommittedUrl
        val committedTrusted = committed != null &&
            SecurityPenetrationSupplyChainB47.isExactPrivilegedOrigin(committed) &&
            YorenOnlineCapabilityPolicyR617Build32.route(committed) != null
        val cookie = committed != null && YorenLoginFirstR617Fix17.hasAuthenticatedCookie(committed)
        val identity = YorenLoginFirstR617Fix17.hasAuthenticatedCookie()
        val network = YorenLoginFirstR617Fix17.isNetworkAvailable(this)
        val session = identity && committedTrusted
        val runtime = YorenRuntimeCoordinatorR617Build31.decide(
            YorenRuntimeCoordinatorR617Build31.Input(
                authenticatedIdentity = identity,
                validatedNetwork = network,
                onlineSessionAuthority = session,
                webRuntimeValidated = committedTrusted,
                startupGateResolved = true,
                startupGateOnline = network,
                localOfflineReady = false
            )
        )
        return YorenOnlineCapabilityPolicyR617Build32.RuntimeAuthority(
            authenticatedIdentity = identity,
            onlineSessionAuthority = session,
            onlineWebPresentationAllowed = runtime.webPresentationAllowed,
            validatedNetwork = network,
            committedTopLevelTrusted = committedTrusted,
            committedAuthenticatedCookie = cookie
        )
    }

    /** A new top-level navigation starts: no page is committed until it is. */
    fun onBuild32TopLevelNavigationStarted(url: String?) {
        if (url != build32CommittedUrl) build32CommittedUrl = null
    }

    fun onBuild32TopLevelCommitted(url: String?) {
        build32CommittedUrl = url?.takeIf { it.isNotBlank() }
        // A sign-in completed in the page itself also lifts the login screen.
        if (!fix17LoginSatisfied.value && YorenLoginFirstR617Fix17.hasAuthenticatedCookie(url)) {
            fix17LoginSatisfied.value = true
        }
    }

    /** TLS error, Safe Browsing hit or renderer loss: no page holds capability authority. */
    fun revokeBuild32WebCapabilityAuthority(reason: String) {
        build32CommittedUrl = null
        SecurityPenetrationSupplyChainB47.recordEvent(this, "build32_authority_revoked", reason)
    }

    /**
     * Build 31: once a page is committed, the online web is the authority only while the runtime
     * decision lets it present; otherwise the committed page loses its bridge authority.
     */
    fun applyBuild31OnlineWebAuthorityChrome(view: WebView?) {
        if (view == null || build32CommittedUrl == null) return
        if (!build32RuntimeAuthoritySnapshot().onlineWebPresentationAllowed) {
            SecurityPenetrationSupplyChainB47.recordEvent(this, "build31_web_presentation_withheld", view.url.orEmpty().take(100))
        }
    }

    // The main WebView's last top-level URL (Fix18) and last touch (Fix17).
    internal var mainWebTopLevelUrlFix18: String? = null
        private set
    internal var lastWebUserInteractionAtMsFix17: Long = 0L
        private set

    fun noteMainWebTopLevelUrlFix18(url: String?) {
        if (!url.isNullOrBlank()) mainWebTopLevelUrlFix18 = url
    }

    fun noteWebUserInteractionFix17() {
        lastWebUserInteractionAtMsFix17 = SystemClock.elapsedRealtime()
    }

    private val startupSmoothness by lazy { StartupSmoothnessCoordinator(this, startupStartedAtElapsedMs) }
    private var startupStartedAtElapsedMs: Long = SystemClock.elapsedRealtime()

    /** The first page content is on screen: startup timing is recorded once. */
    fun markFirstContentVisibleFromWebView(url: String?) {
        startupSmoothness.markFirstContentVisible(url)
    }

    /** Keeps the last trusted page (path only) for the post-update restore. */
    fun recordRuntimeContinuityRoute(url: String?) {
        RuntimeContinuityGuard.recordTrustedRoute(this, url)
    }

    /**
     * Reopens the last safe route once after an app update. A launch that carries its own link is
     * an explicit navigation and is never overridden.
     */
    fun restoreRuntimeContinuity(webView: WebView): Boolean =
        RuntimeContinuityGuard.restoreWebViewState(this, webView, null, intent?.data != null)

    // -------------------- Bridge / helper functions --------------------
    fun onWebPageFinishedFromWebView(url: String?) {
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
        // Hands the reconcile signals queued by the background workers to the page that runs them.
        BackgroundTaskScheduler.dispatchPendingWebSignals(this, mainWebView, url)
        // The local-first page hooks (LKLocalCore, and through it LKLocalComms/LKLocalTransactions).
        UserLocalFirstWebHookR617Fix19.install(this, url)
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

    /**
     * Repeat calls reuse the style element found by its id and classList.add ignores duplicates,
     * so running this on every page load does not stack styles. The tablet rules only apply once
     * the lk-app-tablet-safe class is set.
     */
    fun installWebViewVisualSafeMode() {
        // Boolean.toString gives "true" or "false", which is spliced in unquoted as a JS boolean
        // literal.
        val isTablet = isTabletDevice().toString()
        val js =
            "(function(){\n" +
            "  try{\n" +
            "    var de = document.documentElement;\n" +
            "    var bd = document.body;\n" +
            "    if (!de) return;\n" +
            "    de.classList.add('lk-app-android');\n" +
            "    if (bd) bd.classList.add('lk-app-android');\n" +
            "    if (" + isTablet + ") {\n" +
            "      de.classList.add('lk-app-tablet-safe');\n" +
            "      if (bd) bd.classList.add('lk-app-tablet-safe');\n" +
            "    }\n" +
            "    var targetHead = document.head || de;\n" +
            "    var styleId = 'lk-native-webview-safe-style';\n" +
            "    var st = document.getElementById(styleId);\n" +
            "    if (!st) {\n" +
            "      st = document.createElement('style');\n" +
            "      st.id = styleId;\n" +
            "      targetHead.appendChild(st);\n" +
            "    }\n" +
            "    st.textContent = '' +\n" +
            "      'html.lk-app-android, html.lk-app-android body{background:#f8fafc !important;}\\n' +\n" +
            "      'html.lk-app-tablet-safe, html.lk-app-tablet-safe body{background:#f8fafc !important;}\\n' +\n" +
            "      'html.lk-app-tablet-safe [hidden]{display:none !important;}\\n' +\n" +
            "      'html.lk-app-tablet-safe .app-download-modal[hidden], html.lk-app-tablet-safe #overlay[hidden], html.lk-app-tablet-safe .popup[aria-hidden=\"true\"]{display:none !important;}\\n' +\n" +
            "      'html.lk-app-tablet-safe .site-header::before, html.lk-app-tablet-safe .stores-wrap::before, html.lk-app-tablet-safe .stores-wrap::after, html.lk-app-tablet-safe .store-wrap::before, html.lk-app-tablet-safe .store-wrap::after{content:none !important; display:none !important;}\\n' +\n" +
            "      'html.lk-app-tablet-safe *, html.lk-app-tablet-safe *::before, html.lk-app-tablet-safe *::after{-webkit-backdrop-filter:none !important;backdrop-filter:none !important;}\\n' +\n" +
            "      'html.lk-app-tablet-safe .stores-search .search-box, html.lk-app-tablet-safe .btn.ghost, html.lk-app-tablet-safe .pager .btn, html.lk-app-tablet-safe .bottom-nav, html.lk-app-tablet-safe .app-download-float, html.lk-app-tablet-safe .app-download-sheet, html.lk-app-tablet-safe .popup-card{background:#ffffff !important;}\\n';\n" +
            "    de.style.backgroundColor = '#f8fafc';\n" +
            "    if (bd) {\n" +
            "      bd.style.backgroundColor = '#f8fafc';\n" +
            "      bd.style.opacity = '1';\n" +
            "      bd.style.filter = 'none';\n" +
            "    }\n" +
            "  }catch(_e){}\n" +
            "})();"
        // WebView must be driven from the UI thread, so this can be called from any thread,
        // including the JS bridge.
        runOnUiThread {
            // The native view is painted white while the page is forced to #f8fafc. Each call has
            // its own try, so a failure here still lets the script run.
            try { mainWebView?.setBackgroundColor(Color.WHITE) } catch (_: Exception) {}
            try {
                mainWebView?.evaluateJavascript(js, null)
            } catch (_: Exception) {
            }
        }
    }

    fun shareLiveText(title: String?, text: String?, url: String?) {
        try {
            val parts = listOfNotNull(
                text?.trim()?.takeIf { it.isNotEmpty() },
                url?.trim()?.takeIf { it.isNotEmpty() }
            )
            val message = parts.joinToString("\n")
            // Text and URL are trimmed and empties dropped. A title alone never counts as content,
            // and with both present they are joined by a newline.
            if (message.isBlank()) {
                Toast.makeText(this, "Chưa có nội dung để chia sẻ", Toast.LENGTH_SHORT).show()
                return
            }
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, title?.trim().orEmpty())
                putExtra(Intent.EXTRA_TEXT, message)
            }
            // A null or whitespace-only title falls back to the default chooser heading.
            startActivity(Intent.createChooser(intent, title?.trim()?.ifEmpty { "Chia sẻ live" } ?: "Chia sẻ live"))
        } catch (e: Exception) {
            Log.e("MainActivity", "shareLiveText error", e)
            Toast.makeText(this, "Không mở được chia sẻ", Toast.LENGTH_SHORT).show()
        }
    }

    fun copyLiveText(label: String?, value: String?) {
        val text = value?.trim().orEmpty()
        if (text.isBlank()) {
            Toast.makeText(this, "Chưa có dữ liệu để copy", Toast.LENGTH_SHORT).show()
            return
        }
        try {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // A null label becomes "lk_text". The copied value is the trimmed text.
            clipboard.setPrimaryClip(ClipData.newPlainText(label ?: "lk_text", text))
            Toast.makeText(this, "Đã copy", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e("MainActivity", "copyLiveText error", e)
            Toast.makeText(this, "Copy thất bại", Toast.LENGTH_SHORT).show()
        }
    }

    private fun clearSessionCookiesOnly() {
        try {
            val cm = CookieManager.getInstance()
            cm.removeSessionCookies(null)
            // removeAllCookies also drops persistent cookies, so after this call no cookie of any
            // kind is left. flush writes the emptied store to disk.
            cm.removeAllCookies(null)
            cm.flush()
        } catch (e: Exception) {
            Log.w("MainActivity", "clearSessionCookiesOnly error: ${e.message}")
        }
    }

    private fun clearSessionWebViewRuntimeOnly(target: WebView?) {
        try {
            // stopLoading has its own try so that a failure there does not skip clearing history
            // and form data.
            target?.stopLoading()
        } catch (_: Exception) {
        }
        try {
            target?.clearHistory()
            target?.clearFormData()
        } catch (_: Exception) {
        }
    }

    /**
     * deleteAllData removes web storage for every origin, and clearCache(true) also deletes disk
     * cache files. Nothing from earlier pages survives apart from the native app state.
     */
    private fun purgeAllDeviceLocalData(target: WebView?) {
        try {
            @Suppress("DEPRECATION")
            WebStorage.getInstance().deleteAllData()
        } catch (e: Exception) {
            Log.w("MainActivity", "WebStorage deleteAllData error: ${e.message}")
        }
        try {
            target?.clearCache(true)
            target?.clearFormData()
            target?.clearHistory()
        } catch (_: Exception) {
        }
    }

    /**
     * detail is null when the bridge method is missing, returns invalid JSON or throws. The event
     * still fires either way.
     */
    private fun dispatchDeviceRetentionChanged() {
        val js = "(function(){\n" +
            "  try {\n" +
            "    var detail = null;\n" +
            "    try {\n" +
            "      if (window.LKApp && typeof window.LKApp.getDeviceRetentionInfo === 'function') {\n" +
            "        detail = JSON.parse(window.LKApp.getDeviceRetentionInfo() || '{}');\n" +
            "      }\n" +
            "    } catch(_e) {}\n" +
            "    window.dispatchEvent(new CustomEvent('lk-device-retention-changed', { detail: detail }));\n" +
            "  } catch(_x) {}\n" +
            "})();"
        runOnUiThread {
            try {
                mainWebView?.evaluateJavascript(js, null)
            } catch (_: Exception) {
            }
        }
    }

    fun injectAppEnvState() {
        // JSONObject.quote wraps each value in double quotes with escapes, so it lands in the
        // script as a JS string literal. A blank version name falls back to the same default as
        // the field.
        val version = JSONObject.quote(appVersionName.ifBlank { "7.5" })
        val pkg = JSONObject.quote(packageName)
        val deviceId = JSONObject.quote(getStableDeviceId())
        // This JSON is spliced in as a raw JS expression, not a string. If it is not valid JS, the
        // whole script fails to parse and the inner try cannot catch that. A valid non-object
        // value such as null falls back to { ok:false }.
        val retentionJson = getDeviceRetentionInfoJson()
        // The placeholders are filled by position: retention, package, version, then the device id
        // twice. Any literal percent sign added to this script must be written as %% or format
        // will throw.
        val js = String.format(
            "(function(){\n" +
            "  try{\n" +
            "    var retention = %s;\n" +
            "    if (!retention || typeof retention !== 'object') retention = { ok:false };\n" +
            "    window.__LK_APP_ENV__ = {\n" +
            "      app:true,\n" +
            "      packageName:%s,\n" +
            "      versionName:%s,\n" +
            "      platform:'android-webview',\n" +
            "      shorts:true,\n" +
            "      nativeLive:true,\n" +
            "      deviceId:%s,\n" +
            "      currentUserId:(retention && retention.current_user_id) || 0,\n" +
            "      deviceRetention:retention\n" +
            "    };\n" +
            "    window.LKAppDevice = {\n" +
            "      deviceId:%s,\n" +
            "      getRetentionInfo:function(){\n" +
            "        try{\n" +
            "          if (window.LKApp && typeof window.LKApp.getDeviceRetentionInfo === 'function') {\n" +
            "            return JSON.parse(window.LKApp.getDeviceRetentionInfo() || '{}');\n" +
            "          }\n" +
            "        }catch(_e){}\n" +
            "        return retention;\n" +
            "      },\n" +
            "      syncCurrentUser:function(userId){\n" +
            "        try{ if (window.LKApp && typeof window.LKApp.syncRetentionUserId === 'function') window.LKApp.syncRetentionUserId(String(userId == null ? '' : userId)); }catch(_e){}\n" +
            "      },\n" +
            "      rememberUrl:function(url){\n" +
            "        try{ if (window.LKApp && typeof window.LKApp.rememberUrl === 'function') window.LKApp.rememberUrl(String(url || location.href || '')); }catch(_e){}\n" +
            "      },\n" +
            "      getLastScopeUrl:function(scope){\n" +
            "        try{ if (window.LKApp && typeof window.LKApp.getLastScopeUrl === 'function') return String(window.LKApp.getLastScopeUrl(scope || '') || ''); }catch(_e){}\n" +
            "        return '';\n" +
            "      },\n" +
            "      restoreLastScope:function(scope){\n" +
            "        try{ if (window.LKApp && typeof window.LKApp.restoreLastScope === 'function') window.LKApp.restoreLastScope(scope || ''); }catch(_e){}\n" +
            "      },\n" +
            "      clearLastScope:function(scope){\n" +
            "        try{ if (window.LKApp && typeof window.LKApp.clearLastScopeUrl === 'function') window.LKApp.clearLastScopeUrl(scope || ''); }catch(_e){}\n" +
            "      },\n" +
            "      clearVault:function(){\n" +
            "        try{ if (window.LKApp && typeof window.LKApp.clearDeviceLocalData === 'function') window.LKApp.clearDeviceLocalData('vault'); }catch(_e){}\n" +
            "      },\n" +
            "      clearAll:function(){\n" +
            "        try{ if (window.LKApp && typeof window.LKApp.clearDeviceLocalData === 'function') window.LKApp.clearDeviceLocalData('all'); }catch(_e){}\n" +
            "      },\n" +
            "      clearDownloads:function(){\n" +
            "        try{ if (window.LKApp && typeof window.LKApp.clearLocalDownloads === 'function') window.LKApp.clearLocalDownloads(); }catch(_e){}\n" +
            "      },\n" +
            "      clearLocalProofs:function(jobId){\n" +
            "        try{ if (window.LKApp && typeof window.LKApp.clearLocalProofs === 'function') window.LKApp.clearLocalProofs(jobId || ''); }catch(_e){}\n" +
            "      },\n" +
            "      getLocalDownloadsInfo:function(){\n" +
            "        try{ if (window.LKApp && typeof window.LKApp.getLocalDownloadsInfo === 'function') return JSON.parse(window.LKApp.getLocalDownloadsInfo() || '{}'); }catch(_e){}\n" +
            "        return { ok:false };\n" +
            "      },\n" +
            "      getLocalProofsInfo:function(){\n" +
            "        try{ if (window.LKApp && typeof window.LKApp.getLocalProofsInfo === 'function') return JSON.parse(window.LKApp.getLocalProofsInfo() || '{}'); }catch(_e){}\n" +
            "        return { ok:false };\n" +
            "      },\n" +
            "      saveDeliveryProofUrls:function(jobId, urlsJson){\n" +
            "        try{ if (window.LKApp && typeof window.LKApp.saveDeliveryProofUrls === 'function') window.LKApp.saveDeliveryProofUrls(String(jobId || ''), String(urlsJson || '[]')); }catch(_e){}\n" +
            "      },\n" +
            "      openLatestLocalDownload:function(){\n" +
            "        try{ if (window.LKApp && typeof window.LKApp.openLatestLocalDownload === 'function') window.LKApp.openLatestLocalDownload(); }catch(_e){}\n" +
            "      },\n" +
            "      logoutKeepLocal:function(){\n" +
            "        try{ if (window.LKApp && typeof window.LKApp.clearAppSessionAndReload === 'function') window.LKApp.clearAppSessionAndReload(); }catch(_e){}\n" +
            "      },\n" +
            "      logoutAndPurgeLocal:function(){\n" +
            "        try{ if (window.LKApp && typeof window.LKApp.clearAppSessionAndPurgeLocal === 'function') window.LKApp.clearAppSessionAndPurgeLocal(); }catch(_e){}\n" +
            "      },\n" +
            "      openStorageSettings:function(){\n" +
            "        try{ if (window.LKApp && typeof window.LKApp.openAppStorageSettings === 'function') window.LKApp.openAppStorageSettings(); }catch(_e){}\n" +
            "      }\n" +
            "    };\n" +
            "    try {\n" +
            "      document.documentElement.classList.add('lk-app-android');\n" +
            "      if (document.body) document.body.classList.add('lk-app-android');\n" +
            "    } catch(_cls) {}\n" +
            "    window.dispatchEvent(new CustomEvent('lk-app-env-ready',{detail:window.__LK_APP_ENV__}));\n" +
            "  }catch(e){}\n" +
            "})();",
            retentionJson,
            pkg,
            version,
            deviceId,
            deviceId
        )

        runOnUiThread {
            try {
                mainWebView?.evaluateJavascript(js, null)
            } catch (_: Exception) {
            }
        }
    }

    fun installLogoutPreserveHook() {
        // The window flag makes a second injection into the same page a no-op. Listeners run in
        // the capture phase and stop propagation, so the page's own handlers never see a logout
        // click or submit. Only URLs with /logout.php followed by ?, # or the end of the string
        // match. Clicks and forms always keep local data; only performLogout(url, true) purges.
        // The fetch is sent without waiting, so the server logout and the native reset run side by
        // side.
        val js = """
            (function(){
              try {
                if (window.__LK_LOGOUT_PRESERVE_HOOK__) return;
                window.__LK_LOGOUT_PRESERVE_HOOK__ = true;
                function isLogoutUrl(url){
                  try { return /\/logout\.php(?:[?#]|$)/i.test(String(url || '')); } catch(_e){ return false; }
                }
                function doNativeLogout(url, purge){
                  try {
                    var target = String(url || '/logout.php');
                    try { fetch(target, { method:'GET', credentials:'include', cache:'no-store', redirect:'follow' }).catch(function(){}); } catch(_f) {}
                    if (window.LKAppDevice) {
                      if (purge && typeof window.LKAppDevice.logoutAndPurgeLocal === 'function') { window.LKAppDevice.logoutAndPurgeLocal(); return true; }
                      if (!purge && typeof window.LKAppDevice.logoutKeepLocal === 'function') { window.LKAppDevice.logoutKeepLocal(); return true; }
                    }
                  } catch(_e) {}
                  return false;
                }
                document.addEventListener('click', function(ev){
                  var el = ev.target && ev.target.closest ? ev.target.closest('a[href],button[data-logout-url],[data-logout-url]') : null;
                  if (!el) return;
                  var href = '';
                  try { href = el.getAttribute('data-logout-url') || el.getAttribute('href') || ''; } catch(_e) {}
                  if (!isLogoutUrl(href)) return;
                  ev.preventDefault();
                  ev.stopPropagation();
                  doNativeLogout(href, false);
                }, true);
                document.addEventListener('submit', function(ev){
                  var form = ev.target;
                  var action = '';
                  try { action = form && form.getAttribute ? (form.getAttribute('action') || form.action || '') : ''; } catch(_e) {}
                  if (!isLogoutUrl(action)) return;
                  ev.preventDefault();
                  ev.stopPropagation();
                  doNativeLogout(action, false);
                }, true);
                window.LKAppDevice = window.LKAppDevice || {};
                window.LKAppDevice.performLogout = function(url, purge){ return doNativeLogout(url || '/logout.php', !!purge); };
              } catch(_err) {}
            })();
        """.trimIndent()
        runOnUiThread {
            try {
                mainWebView?.evaluateJavascript(js, null)
            } catch (_: Exception) {
            }
        }
    }

    fun installCurrentUserSyncHook() {
        // The vault config is checked first, then LK24H_DEVICE_DATA. A missing or non-numeric id
        // becomes 0, which is sent as the string '0'. Besides the listed events, sync is polled
        // every 1500 ms for 15 ticks, about 22.5 s after injection.
        val js = """
            (function(){
              try {
                if (window.__LK_RETENTION_USER_SYNC_HOOK__) return;
                window.__LK_RETENTION_USER_SYNC_HOOK__ = true;
                function detectUid(){
                  try {
                    if (window.__LK24H_DEVICE_VAULT_CFG__ && window.__LK24H_DEVICE_VAULT_CFG__.user_id) {
                      return parseInt(window.__LK24H_DEVICE_VAULT_CFG__.user_id || 0, 10) || 0;
                    }
                  } catch(_e) {}
                  try {
                    if (window.LK24H_DEVICE_DATA && typeof window.LK24H_DEVICE_DATA.userId === 'function') {
                      return parseInt(window.LK24H_DEVICE_DATA.userId() || 0, 10) || 0;
                    }
                  } catch(_e2) {}
                  return 0;
                }
                function sync(){
                  try {
                    var uid = detectUid();
                    if (window.LKApp && typeof window.LKApp.syncRetentionUserId === 'function') {
                      window.LKApp.syncRetentionUserId(uid > 0 ? String(uid) : '0');
                    }
                  } catch(_x) {}
                }
                sync();
                window.addEventListener('load', sync, true);
                window.addEventListener('lk-app-env-ready', sync, true);
                window.addEventListener('lk-device-retention-changed', sync, true);
                var tries = 0;
                var timer = setInterval(function(){
                  tries++;
                  sync();
                  if (tries >= 15) clearInterval(timer);
                }, 1500);
              } catch(_err) {}
            })();
        """.trimIndent()
        runOnUiThread {
            try {
                mainWebView?.evaluateJavascript(js, null)
            } catch (_: Exception) {
            }
        }
    }

    fun installScopeCaptureHook() {
        // pushState and replaceState are wrapped. The URL is read 60 ms later so the new location
        // is in place. Clicks wait 120 ms so that navigation started by the page's own handlers is
        // caught. The window flag keeps the wrappers from nesting on re-injection.
        val js = """
            (function(){
              try {
                if (window.__LK_SCOPE_CAPTURE_HOOK__) return;
                window.__LK_SCOPE_CAPTURE_HOOK__ = true;
                function remember(url){
                  try {
                    var u = String(url || location.href || '');
                    if (window.LKApp && typeof window.LKApp.rememberUrl === 'function') {
                      window.LKApp.rememberUrl(u);
                    }
                  } catch(_e) {}
                }
                remember(location.href);
                var pushState = history.pushState;
                if (pushState) {
                  history.pushState = function(){
                    var r = pushState.apply(this, arguments);
                    setTimeout(function(){ remember(location.href); }, 60);
                    return r;
                  };
                }
                var replaceState = history.replaceState;
                if (replaceState) {
                  history.replaceState = function(){
                    var r = replaceState.apply(this, arguments);
                    setTimeout(function(){ remember(location.href); }, 60);
                    return r;
                  };
                }
                window.addEventListener('hashchange', function(){ remember(location.href); }, true);
                window.addEventListener('popstate', function(){ remember(location.href); }, true);
                document.addEventListener('click', function(){ setTimeout(function(){ remember(location.href); }, 120); }, true);
              } catch(_err) {}
            })();
        """.trimIndent()
        runOnUiThread {
            try {
                mainWebView?.evaluateJavascript(js, null)
            } catch (_: Exception) {
            }
        }
    }

    fun clearSessionAndReload(purgeDeviceLocal: Boolean = false) {
        // B36: the server session and this device's push registration end first, while the cookie
        // still names them (at most REMOTE_TOTAL_TIMEOUT_MS); the local session goes after.
        val cookieHeader = runCatching { CookieManager.getInstance().getCookie(AppConfig.BASE_URL) }.getOrNull().orEmpty()
        lifecycleScope.launch {
            runCatching {
                withTimeoutOrNull(AuthenticatedLogoutSessionTeardownB36.REMOTE_TOTAL_TIMEOUT_MS) {
                    performRemoteLogoutSessionAndPush(this@MainActivity, cookieHeader)
                }
            }
            clearLocalSessionAndReload(purgeDeviceLocal)
        }
    }

    private fun clearLocalSessionAndReload(purgeDeviceLocal: Boolean) {
        try {
            CallRingtoneManager.stop()
            clearSessionCookiesOnly()
            // The user id is reset to 0 before the retention-changed event fires, so listeners
            // read the logged-out state.
            setCurrentRetentionUserId(0L)
            fix17LoginSatisfied.value = YorenLoginFirstR617Fix17.canSkipLogin(this)
            val target = mainWebView
            clearSessionWebViewRuntimeOnly(target)
            runCatching { target?.evaluateJavascript(AuthenticatedLogoutSessionTeardownB36.sessionTeardownScript(), null) }
            if (purgeDeviceLocal) {
                purgeAllDeviceLocalData(target)
            } else {
                // Without a purge, only the in-memory cache is cleared and disk cache files are
                // kept.
                try { target?.clearCache(false) } catch (_: Exception) {}
            }
            // The event is dispatched to the current page before the reload replaces it.
            dispatchDeviceRetentionChanged()
            if (target != null) {
                target.loadUrl("https://home.example/")
            } else {
                // No WebView to reload: restart the activity instead
                try {
                    val intent = Intent(this, MainActivity::class.java)
                    // With no WebView, a fresh MainActivity is started on top of cleared
                    // activities and this instance finishes.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                    finish()
                } catch (e: Exception) {
                    Log.e("MainActivity", "clearSessionAndReload fallback restart error", e)
                }
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "clearSessionAndReload error", e)
            // Any failure before the reload lands here. Steps already done, such as cleared
            // cookies, are not undone.
            Toast.makeText(this, "Không thể reset phiên đăng nhập", Toast.LENGTH_SHORT).show()
        }
    }

    fun openCallInIncomingActivity(roomKey: String?, callId: Long, callType: String, callUrl: String) {
        try {
            val intent = Intent(this, IncomingCallActivity::class.java).apply {
                // Reuses an existing IncomingCallActivity on top instead of stacking a new one.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("room_key", roomKey)
                putExtra("call_id", callId)
                putExtra("call_type", callType)
                putExtra("call_url", callUrl)
                putExtra("start_direct_in_webview", true)
            }
            startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Không mở được IncomingCallActivity", e)
            Toast.makeText(this, "Không mở được màn hình cuộc gọi", Toast.LENGTH_LONG).show()
        }
    }

    fun openCallFromJs(roomKey: String?, callId: String?, callType: String?) {
        val room = roomKey?.trim().orEmpty()
        if (room.isEmpty()) {
            Toast.makeText(this, "Thiếu thông tin cuộc gọi", Toast.LENGTH_SHORT).show()
            return
        }
        // A missing or non-numeric id becomes 0 rather than aborting the call.
        val idLong = callId?.toLongOrNull() ?: 0L
        // Anything other than "video", in any case, is treated as audio.
        val normalizedType = if ((callType ?: "audio").lowercase() == "video") "video" else "audio"
        val url = "${BuildConfig.PORTAL_URL}/call.php?room=" + Uri.encode(room)
        openCallInIncomingActivity(room, idLong, normalizedType, url)
    }

    fun openCallHistoryFromJs() {
        try {
            val url = "${BuildConfig.PORTAL_URL}/calls.php"
            openUrlInMainWebView(url)
            Toast.makeText(this, "Đang mở lịch sử cuộc gọi", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e(TAG, "Không mở được lịch sử cuộc gọi", e)
            Toast.makeText(this, "Không mở được lịch sử cuộc gọi", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Removing the type too lets getPrinterType fall back to its default.
     */
    fun clearPrinterConfig() {
        getPrefs().edit()
            .remove(KEY_PRINTER_MAC)
            .remove(KEY_PRINTER_NAME)
            .remove(KEY_WIFI_PRINTER_HOST)
            .remove(KEY_WIFI_PRINTER_PORT)
            .remove(KEY_USB_PRINTER_VENDOR_ID)
            .remove(KEY_USB_PRINTER_PRODUCT_ID)
            .remove(KEY_USB_PRINTER_NAME)
            .remove(KEY_PRINTER_TYPE)
            .apply()
        Toast.makeText(this, "Đã xóa cấu hình máy in", Toast.LENGTH_SHORT).show()
    }

    private fun getSavedUsbVidPid(): Pair<Int, Int>? {
        val vid = getPrefs().getInt(KEY_USB_PRINTER_VENDOR_ID, -1)
        val pid = getPrefs().getInt(KEY_USB_PRINTER_PRODUCT_ID, -1)
        // Both IDs must be positive. The -1 default or a stored zero counts as no USB printer.
        if (vid <= 0 || pid <= 0) {
            return null
        }
        return vid to pid
    }

    private fun getSavedUsbPrinterName(): String? {
        return getPrefs().getString(KEY_USB_PRINTER_NAME, null)?.takeIf { it.isNotBlank() }
    }

    private fun getSavedPrinterMac(): String? {
        return getPrefs().getString(KEY_PRINTER_MAC, null)?.takeIf { it.isNotBlank() }
    }

    /**
     * 9100 is both the stored-port default and the fallback passed to the parser.
     */
    private fun getSavedWifiPrinterEndpoint(): PrinterEndpoint? {
        return parseWifiPrinterEndpoint(
            getPrefs().getString(KEY_WIFI_PRINTER_HOST, null),
            getPrefs().getInt(KEY_WIFI_PRINTER_PORT, 9100),
            9100
        )
    }

    private fun getSavedWifiPrinterHost(): String? = getSavedWifiPrinterEndpoint()?.host

    private fun getSavedWifiPrinterPort(): Int = getSavedWifiPrinterEndpoint()?.port ?: 9100

    /**
     * Whitespace runs collapse to one space and only the first 4096 chars count, so jobs differing
     * only in spacing or past that cap share a fingerprint. Example: "  {\"a\":  1}\n" becomes
     * {"a": 1}, giving "8:" plus the hash in hex.
     */
    private fun buildPrintJobFingerprint(json: String): String {
        val normalized = json.trim().replace(Regex("\\s+"), " ")
        val compact = normalized.take(4096)
        // toUInt keeps a negative hashCode from printing with a minus sign.
        val checksum = compact.hashCode().toUInt().toString(16)
        return "${compact.length}:$checksum"
    }

    private fun rememberSuccessfulRoute(route: String?) {
        rememberLastSuccessfulPrinterType(getPrefs(), route)
    }

    private fun getLastSuccessfulRoute(): String? = getLastSuccessfulPrinterType(getPrefs())

    private fun getPrinterType(): String {
        val saved = getPrefs().getString(KEY_PRINTER_TYPE, null)
        return normalizePrinterTransport(saved, getSunmiPrinterManager().isSupportedDevice())
    }

    private fun setPrinterType(type: String) {
        getPrefs().edit().putString(KEY_PRINTER_TYPE, type).apply()
    }

    private fun resolveEffectivePrinterRoute(): PrinterRouteDecision {
        return resolvePrinterTransport(
            getPrinterType(),
            !getSavedPrinterMac().isNullOrBlank(),
            getSavedWifiPrinterEndpoint() != null,
            getSavedUsbVidPid() != null,
            getSunmiPrinterManager().isSupportedDevice(),
        )
    }

    private fun getPrinterConnectionSummary(): String {
        val decision = resolveEffectivePrinterRoute()
        val requested = formatTransportLabel(decision.requestedType)
        val effective = formatTransportLabel(decision.effectiveType)
        // Detail follows the effective route, not the requested one. Bluetooth falls back to the
        // MAC when the name is blank.
        val detail = when (decision.effectiveType) {
            "usb" -> getSavedUsbPrinterName()
            "wifi" -> getSavedWifiPrinterEndpoint()?.let { "${it.host}:${it.port}" }
            "sunmi" -> listOf(Build.MANUFACTURER, Build.MODEL)
                .joinToString(" ") { it.orEmpty() }
                .trim()
                .ifBlank { "Sunmi" }
            else -> getPrefs().getString(KEY_PRINTER_NAME, null)?.takeIf { it.isNotBlank() }
                ?: getSavedPrinterMac()
        }.orEmpty()
        return if (decision.usedFallback) {
            "Đã chọn: $requested • Tự chuyển sang: $effective" + if (detail.isNotBlank()) " • $detail" else ""
        } else {
            "Đang dùng: $effective" + if (detail.isNotBlank()) " • $detail" else ""
        }
    }

    /**
     * Example: "XP-58IIN Printer" scores 8 for "printer" plus 4 for "xp-", giving 12. A name with
     * "phone" loses 10.
     */
    private fun printerDiscoveryScore(name: String?): Int {
        val text = name?.trim()?.lowercase().orEmpty()
        if (text.isBlank()) return 0
        var score = 0
        if (listOf("printer", "xprinter", "zywell", "rongta", "sunmi", "imin", "gprinter", "gainscha", "hoin", "pos").any { text.contains(it) }) {
            score += 8
        }
        if (listOf("xp-", "zy-", "rp", "gp-", "58", "80", "q822", "n160", "q200", "t58", "58ii", "58iin").any { text.contains(it) }) {
            score += 4
        }
        if (text.contains("phone") || text.contains("laptop") || text.contains("headset") || text.contains("watch") || text.contains("speaker")) {
            score -= 10
        }
        return score
    }

    private fun formatDetectedProfileText(profileId: String?): String {
        return getPrinterDriverProfileLabel(profileId)
    }

    @SuppressLint("MissingPermission")
    private fun savePrinterConfig(device: BluetoothDevice) {
        if (android.os.Build.VERSION.SDK_INT >= 31 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        getPrefs().edit()
            .putString(KEY_PRINTER_MAC, device.address)
            .putString(KEY_PRINTER_NAME, device.name ?: "")
            .apply()
        // Driver profile detection errors are ignored so the saved MAC and name stay in place.
        try {
            autoApplyDetectedDriverProfileOnConnect(this, "bluetooth", device.name)
        } catch (_: Exception) {
        }
    }

    @SuppressLint("MissingPermission")
    private fun resolvePrinterMac(autoSelectIfMissing: Boolean = true): String? {
        val saved = getSavedPrinterMac()
        if (!saved.isNullOrBlank()) return saved
        if (!autoSelectIfMissing) return null

        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return saved
        if (android.os.Build.VERSION.SDK_INT >= 31 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return saved
        }

        // Reached only when nothing is saved, so each early return below gives null.
        val bonded = adapter.bondedDevices ?: return saved
        if (bonded.isEmpty()) return saved

        // Sorting by name makes the pick stable across calls. The first keyword match wins, else
        // the alphabetically first bonded device.
        val preferred = bonded
            .sortedBy { it.name ?: "" }
            .firstOrNull { d ->
                val n = (d.name ?: "").lowercase()
                n.contains("printer") || n.contains("pos") || n.contains("pt-") || n.contains("58") || n.contains("80") || n.contains("escpos")
            }
            ?: bonded.sortedBy { it.name ?: "" }.first()

        // Persists the auto-pick, so later calls return it through the saved MAC without scanning
        // again.
        savePrinterConfig(preferred)
        // Posted to the UI thread so the toast also shows when this runs off the main thread.
        runOnUiThread {
            Toast.makeText(
                this,
                "Đã chọn máy in: ${preferred.name ?: preferred.address}",
                Toast.LENGTH_SHORT
            ).show()
        }
        return preferred.address
    }

    fun showPrinterChooserDialog() {
        val options = mutableListOf(
            "Máy in Bluetooth (hóa đơn K58/K80)",
            "Máy in WiFi / mạng (nhập IP)",
            "Máy in USB (OTG - cắm cổng USB)"
        )
        if (getSunmiPrinterManager().isSupportedDevice()) {
            options += "Máy in tích hợp Sunmi"
        }
        options += "Mở cài đặt máy in (nâng cao trong app)"

        AlertDialog.Builder(this)
            .setTitle("Chọn loại máy in / cài đặt")
            .setItems(options.toTypedArray()) { _, which ->
                val hasSunmi = getSunmiPrinterManager().isSupportedDevice()
                // The indexes must match the list built above: 3 is Sunmi only when that option
                // was added, otherwise 3 (or 4 with Sunmi) falls to settings.
                when {
                    which == 0 -> showBluetoothDeviceChooser()
                    which == 1 -> showWifiPrinterConfigDialog()
                    which == 2 -> showUsbPrinterChooser()
                    hasSunmi && which == 3 -> selectSunmiBuiltInPrinter()
                    else -> openPrinterSettingsScreen()
                }
            }
            .setNegativeButton("Đóng", null)
            .show()
    }

    private fun selectSunmiBuiltInPrinter() {
        val detectedProfile = autoApplyDetectedDriverProfileOnConnect(
            this,
            "sunmi",
            listOf(Build.MANUFACTURER, Build.MODEL).joinToString(" ") { it.orEmpty() },
        )
        // Only the type changes. Saved Bluetooth, WiFi and USB settings stay for switching back.
        getPrefs().edit()
            .putString(KEY_PRINTER_TYPE, "sunmi")
            .apply()
        Toast.makeText(
            this,
            "Đã chọn máy in tích hợp Sunmi • ${formatDetectedProfileText(detectedProfile)}",
            Toast.LENGTH_SHORT
        ).show()
    }

    fun openPrinterSettingsScreen() {
        try {
            val intent = Intent(this, PrinterSettingsActivity::class.java)
            startActivity(intent)
        } catch (e: Exception) {
            Log.e("PrinterSettings", "Error opening PrinterSettingsActivity", e)
            Toast.makeText(this, "Không mở được màn hình cài đặt máy in.", Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Bluetooth printer chooser, listing bonded devices with their detected driver profile
     */
    private fun showBluetoothDeviceChooser() {
        val adapter = BluetoothAdapter.getDefaultAdapter()

        if (adapter == null) {
            Toast.makeText(this, "Thiết bị không hỗ trợ Bluetooth", Toast.LENGTH_SHORT).show()
            return
        }

        // From Android 12 (API 31), reading bonded devices and their names needs the runtime
        // BLUETOOTH_CONNECT permission. Older versions skip this block and rely on install-time
        // permissions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val needed = ArrayList<String>()

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                needed.add(Manifest.permission.BLUETOOTH_CONNECT)
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                needed.add(Manifest.permission.BLUETOOTH_SCAN)
            }

            if (needed.isNotEmpty()) {
                // This is true after an earlier denial, so the explanation dialog comes first and
                // the system prompt opens only if the user taps the positive button.
                val showRationale = needed.any { ActivityCompat.shouldShowRequestPermissionRationale(this, it) }

                if (showRationale) {
                    AlertDialog.Builder(this)
                        .setTitle("Quyền Bluetooth cần thiết")
                        .setMessage("Ứng dụng cần quyền Bluetooth để kết nối máy in. Vui lòng cho phép để tiếp tục.")
                        .setPositiveButton("Cho phép") { _, _ ->
                            ActivityCompat.requestPermissions(this, needed.toTypedArray(), 101)
                        }
                        .setNegativeButton("Hủy", null)
                        .show()
                } else {
                    ActivityCompat.requestPermissions(this, needed.toTypedArray(), 101)
                }

                // The device list is not shown in this call while any permission is missing. After
                // granting, the user has to open the chooser again.
                return
            }
        }

        val paired = adapter.bondedDevices?.toList().orEmpty()

        if (paired.isEmpty()) {
            Toast.makeText(
                    this,
                    "Chưa ghép đôi máy in Bluetooth nào. Hãy ghép đôi trong Cài đặt rồi thử lại.",
                    Toast.LENGTH_LONG,
            )
                    .show()
            return
        }

        // Highest discovery score first, then by name. A null name sorts as empty, so it comes
        // first among devices with equal scores.
        val sorted =
                paired.sortedWith(
                        compareByDescending<BluetoothDevice> {
                            printerDiscoveryScore(it.name)
                        }
                                .thenBy { it.name.orEmpty() }
                )
        // The map is keyed by the BluetoothDevice object, whose equality compares the hardware
        // address. Two bonded entries therefore never share a profile slot.
        val profileByAddress =
                sorted.associateWith { device ->
                    detectPrinterDriverProfileByName(
                            printerType = "bluetooth",
                            printerName = device.name,
                            fallbackProfile = "auto_escpos",
                    )
                }
        val names =
                sorted.map { d ->
                    val name = d.name ?: "Không tên"
                    // Every device in sorted is a key, so this fallback only satisfies the
                    // nullable lookup.
                    val profile = profileByAddress[d] ?: "auto_escpos"
                    "$name (${d.address}) • ${formatDetectedProfileText(profile)}"
                }.toTypedArray()

        AlertDialog.Builder(this)
                .setTitle("Chọn máy in Bluetooth")
                .setItems(names) { _, which ->
                    val chosen = sorted[which]

                    savePrinterConfig(chosen)
                    setPrinterType("bluetooth")

                    val profile = profileByAddress[chosen] ?: "auto_escpos"
                    Toast.makeText(
                            this,
                            "Đã chọn: ${chosen.name ?: chosen.address} • ${formatDetectedProfileText(profile)}",
                            Toast.LENGTH_SHORT,
                    )
                            .show()
                }
                .setNegativeButton("Hủy", null)
                .show()
    }

    /**
     * WiFi printer config dialog
     */
    private fun showWifiPrinterConfigDialog() {
        val hostInput =
                EditText(this).apply {
                    hint = "Địa chỉ IP hoặc hostname (ví dụ: 192.168.1.50)"
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
                    // If nothing is saved, the field starts empty.
                    setText(getSavedWifiPrinterEndpoint()?.host.orEmpty())
                }
        val portInput =
                EditText(this).apply {
                    hint = "Cổng (mặc định 9100)"
                    inputType = InputType.TYPE_CLASS_NUMBER
                    setText(getSavedWifiPrinterPort().toString())
                }

        val container =
                LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(50, 20, 50, 0)
                    addView(hostInput)
                    addView(portInput)
                }

        AlertDialog.Builder(this)
                .setTitle("Cấu hình máy in WiFi")
                .setView(container)
                .setPositiveButton("Lưu") { _, _ ->
                    val host = hostInput.text?.toString()?.trim().orEmpty()
                    // An empty or non-numeric port becomes null and then 9100. For example, "abc"
                    // becomes 9100. Range checks are left to parseWifiPrinterEndpoint.
                    val port = portInput.text?.toString()?.trim()?.toIntOrNull()
                    val endpoint = parseWifiPrinterEndpoint(host, port ?: 9100, fallbackPort = 9100)

                    if (endpoint == null) {
                        Toast.makeText(this, "Địa chỉ máy in WiFi không hợp lệ", Toast.LENGTH_LONG)
                                .show()
                        return@setPositiveButton
                    }

                    // Host, port and printer type are written in one edit, so they are committed
                    // together. apply() writes to disk asynchronously.
                    getPrefs()
                            .edit()
                            .putString("wifi_printer_host", endpoint.host)
                            .putInt("wifi_printer_port", endpoint.port)
                            .putString("printer_type", "wifi")
                            .apply()

                    Toast.makeText(
                                    this,
                                    "Đã lưu máy in WiFi: ${endpoint.host}:${endpoint.port}",
                                    Toast.LENGTH_SHORT,
                            )
                            .show()
                }
                .setNegativeButton("Hủy", null)
                .show()
    }

    /**
     * USB printer chooser
     */
    private fun showUsbPrinterChooser() {
        val usbManager = getSystemService(Context.USB_SERVICE) as? UsbManager

        if (usbManager == null) {
            Toast.makeText(this, "Thiết bị không hỗ trợ USB", Toast.LENGTH_SHORT).show()
            return
        }

        val devices = usbManager.deviceList.values.toList()

        if (devices.isEmpty()) {
            Toast.makeText(
                            this,
                            "Chưa phát hiện máy in USB. Hãy cắm máy in qua OTG rồi thử lại.",
                            Toast.LENGTH_LONG,
                    )
                    .show()

            return
        }

        // Devices exposing the USB printer class get a bonus on top of the name score
        val sorted =
                devices.sortedWith(
                        compareByDescending<UsbDevice> { d ->
                                    val name = d.productName ?: d.deviceName
                                    val score = printerDiscoveryScore(name)
                                    // Only the first interface is inspected. A composite device
                                    // whose printer interface is not at index 0 gets no class
                                    // bonus.
                                    val ifaceCls =
                                            if (d.interfaceCount > 0) {
                                                d.getInterface(0).interfaceClass
                                            } else {
                                                -1
                                            }
                                    // A printer-class device gets a bonus of 6. With a name score
                                    // of 0 it still ranks as 6, ahead of any device whose name
                                    // score is below 6.
                                    score +
                                            (if (ifaceCls ==
                                                            UsbConstants.USB_CLASS_PRINTER
                                            ) {
                                                6
                                            } else {
                                                0
                                            })
                                }
                                .thenBy { d ->
                                    d.productName ?: d.deviceName
                                }
                )
        val profileByDevice =
                sorted.associateWith { device ->
                    detectPrinterDriverProfileByName(
                            "usb",
                            device.productName ?: device.deviceName,
                            device.vendorId,
                            device.productId,
                            "auto_escpos",
                    )
                }

        val labels =
                sorted.map { d ->
                    val name = d.productName ?: d.deviceName ?: "USB device"
                    val vid = d.vendorId
                    val pid = d.productId

                    val iface =
                            if (d.interfaceCount > 0) {
                                d.getInterface(0).interfaceClass
                            } else {
                                -1
                            }
                    val ifaceLabel =
                            when (iface) {
                                // These are the standard USB class codes: 7 is Printer and 2 is
                                // Communications (CDC).
                                7 -> "Printer"
                                2 -> "Serial/CDC"
                                else -> "Class:$iface"
                            }

                    val profile = profileByDevice[d] ?: "auto_escpos"

                    "$name  (VID:$vid PID:$pid • $ifaceLabel • ${formatDetectedProfileText(profile)})"
                }

        AlertDialog.Builder(this)
                .setTitle("Chọn máy in USB (OTG)")
                .setItems(labels.toTypedArray()) { _, which ->
                    val chosen = sorted[which]

                    // The choice is stored by VID/PID, so any later device with the same pair
                    // matches it. The name is kept only for display.
                    getPrefs()
                            .edit()
                            .putInt("usb_printer_vid", chosen.vendorId)
                            .putInt("usb_printer_pid", chosen.productId)
                            .putString(
                                    "usb_printer_name",
                                    chosen.productName ?: chosen.deviceName,
                            )
                            .putString("printer_type", "usb")
                            .apply()

                    // Prefs are already saved above, so a failure here only changes the profile
                    // shown in the toast to auto_escpos.
                    val profile =
                            try {
                                autoApplyDetectedDriverProfileOnConnect(
                                        context = this,
                                        printerType = "usb",
                                        printerName = chosen.productName ?: chosen.deviceName,
                                        vendorId = chosen.vendorId,
                                        productId = chosen.productId,
                                )
                            } catch (e: Exception) {
                                "auto_escpos"
                            }

                    // The selection is persisted before permission is asked, so it stays saved
                    // even if the user denies access.
                    UsbPrinterManager.requestPermissionIfNeeded(this, "com.evdatra.app.USB_PERMISSION", chosen)

                    Toast.makeText(
                                    this,
                                    "Đã chọn máy in USB: ${chosen.productName ?: chosen.deviceName} • ${
                            formatDetectedProfileText(
                                profile
                            )
                        }",
                                    Toast.LENGTH_SHORT,
                            )
                            .show()
                }
                .setNegativeButton("Hủy", null)
                .show()
    }

    /**
     * Trimmed and case-insensitive: " K80 " gives 40 characters. Every other value, including K58
     * and unknown strings, gives 32.
     */
    private fun paperCharsFor(paper: String): Int {
        return when (paper.trim().lowercase()) {
            "k80" -> 40
            else -> 32
        }
    }

    /**
     * The default argument reads the printer settings on every call that omits it.
     */
    private fun shouldPreferLegacyGraphicsForRoute(
        config: ReceiptFormatter.PrinterConfig,
        printerType: String,
        printerDriverProfile: String = getPrinterSettings(this).driverProfile,
    ): Boolean {
        // A forced legacy flag wins even over text render mode.
        if (config.forceLegacyGraphics) return true

        val mode = config.renderMode.lowercase()
        // Text mode never uses legacy graphics unless the flag above is set.
        if (mode == "text") return false

        val profile = printerDriverProfile.trim().lowercase()

        // paper and printerType are compared without trimming, while the profile is trimmed. A
        // padded " K58" therefore does not match here, although paperCharsFor accepts it.
        return config.paper.equals("K58", ignoreCase = true) &&
                printerType.lowercase() ==
                "bluetooth" &&
                profile in
                        setOf(
                                "xprinter_xp_t58h",
                                "xprinter_xp_58iil",
                                "xprinter_xp_58iin",
                                "hoin_h58",
                        )
    }

    private fun shouldUseSafeHybridNativeText(
        paper: String,
        printerType: String = getPrinterType(),
        printerDriverProfile: String = getPrinterSettings(this).driverProfile,
        fontCodepage: String = getPrinterSettings(this).codepage,
    ): Boolean {
        // All four conditions must hold: K58 paper, Bluetooth, codepage cp1258 or cp437, and one
        // of the same four profiles listed in shouldPreferLegacyGraphicsForRoute.
        return paper.equals("K58", ignoreCase = true) &&
                printerType.equals("bluetooth", ignoreCase = true) &&
                (
                        fontCodepage.equals("cp1258", ignoreCase = true) ||
                                fontCodepage.equals("cp437", ignoreCase = true)
                    ) &&
                printerDriverProfile.trim().lowercase() in
                    setOf(
                            "xprinter_xp_t58h",
                            "xprinter_xp_58iil",
                            "xprinter_xp_58iin",
                            "hoin_h58",
                    )
    }


    private fun tuneConfigForTransport(base: ReceiptFormatter.PrinterConfig, paper: String, printerType: String = getPrinterType()): ReceiptFormatter.PrinterConfig {
        // Matches "k80" in any case with surrounding spaces ignored; every other paper value gets
        // the narrower limits.
        val is80mm = paper.trim().equals("k80", true)
        val isTextMode = base.renderMode.lowercase() == "text"
        val driverProfile = getPrinterSettings(this@MainActivity).driverProfile
        // The paper is passed uppercased here, so the route check sees "K80" even when the saved
        // value is lowercase.
        val preferLegacyForRoute = shouldPreferLegacyGraphicsForRoute(base.copy(paper = paper.uppercase()), printerType, driverProfile)

        // Text mode always sets bitmapMaxHeightDots to 0. An unrecognised printerType returns base
        // unchanged, with no clamping.
        return when (printerType) {
            "bluetooth" -> base.copy(
                bitmapMaxHeightDots = if (isTextMode) 0 else if (preferLegacyForRoute) if (is80mm) 168 else 120 else if (is80mm) 112 else 96,
                chunkDelayMs = if (isTextMode) if (is80mm) base.chunkDelayMs.coerceIn(80L, 170L) else base.chunkDelayMs.coerceIn(65L, 150L) else if (preferLegacyForRoute) base.chunkDelayMs.coerceIn(70L, 150L) else base.chunkDelayMs.coerceIn(40L, 120L),
                lumaThreshold = if (preferLegacyForRoute) base.lumaThreshold.coerceIn(170, 190) else base.lumaThreshold,
                forceLegacyGraphics = preferLegacyForRoute || base.forceLegacyGraphics
            )
            "sunmi" -> base.copy(
                bitmapMaxHeightDots = if (isTextMode) 0 else if (is80mm) 192 else 156,
                chunkDelayMs = if (isTextMode) if (is80mm) base.chunkDelayMs.coerceIn(28L, 90L) else base.chunkDelayMs.coerceIn(24L, 80L) else base.chunkDelayMs.coerceIn(12L, 45L),
                forceLegacyGraphics = false
            )
            "usb" -> base.copy(
                bitmapMaxHeightDots = if (isTextMode) 0 else if (is80mm) 176 else 144,
                chunkDelayMs = if (isTextMode) if (is80mm) base.chunkDelayMs.coerceIn(35L, 110L) else base.chunkDelayMs.coerceIn(30L, 95L) else base.chunkDelayMs.coerceIn(15L, 70L),
                forceLegacyGraphics = base.forceLegacyGraphics
            )
            "wifi" -> base.copy(
                bitmapMaxHeightDots = if (isTextMode) 0 else if (is80mm) 176 else 144,
                chunkDelayMs = if (isTextMode) if (is80mm) base.chunkDelayMs.coerceIn(35L, 110L) else base.chunkDelayMs.coerceIn(30L, 95L) else base.chunkDelayMs.coerceIn(15L, 70L),
                forceLegacyGraphics = base.forceLegacyGraphics
            )
            else -> base
        }
    }

    private fun currentAvailablePrinterRoutes(): List<String> {
        val printerType = getPrinterType()
        val attempts = buildPrinterRouteAttempts(
            printerType = printerType,
            hasBluetoothMac = !getSavedPrinterMac().isNullOrBlank(),
            hasWifiEndpoint = getSavedWifiPrinterEndpoint() != null,
            hasUsbVidPid = getSavedUsbVidPid() != null,
            isSunmiDevice = getSunmiPrinterManager().isSupportedDevice()
        )
        val lastSuccessRoute = getLastSuccessfulRoute()
        // Because lastSuccessRoute must be in attempts to get past here, attempts is never empty
        // below and first() cannot throw.
        if (lastSuccessRoute.isNullOrBlank() || lastSuccessRoute !in attempts) return attempts
        // Keep the first route in place, then try the last successful one before the rest
        return mutableListOf<String>().apply {
            // With attempts [a, b, c] and last success c, the result is [a, c, b].
            add(attempts.first())
            if (lastSuccessRoute != attempts.first()) add(lastSuccessRoute)
            // Skips routes already added, so each route appears once.
            for (route in attempts) if (route !in this) add(route)
        }
    }


    private suspend fun printBluetoothAwait(chunks: List<ByteArray>, config: ReceiptFormatter.PrinterConfig): Pair<Boolean, String> {
        // The early failures resume synchronously without connecting. The isActive guard makes a
        // late or repeated callback after cancellation a no-op instead of a second resume.
        return suspendCancellableCoroutine { cont ->
            if (!getPrinterManager().isBluetoothEnabled()) {
                cont.resume(Pair(false, "Bluetooth chưa bật"))
                return@suspendCancellableCoroutine
            }
            val mac = resolvePrinterMac(autoSelectIfMissing = true)
            if (mac.isNullOrBlank()) {
                cont.resume(Pair(false, "Không tìm thấy máy in Bluetooth"))
                return@suspendCancellableCoroutine
            }
            // This launch is a separate job in lifecycleScope, so cancelling the awaiting caller
            // does not stop the connect.
            lifecycleScope.launch {
                getPrinterManager().connectAndPrint(mac, chunks, config, callback = { success: Boolean, message: String ->
                    if (cont.isActive) cont.resume(Pair(success, message))
                })
            }
        }
    }

    private suspend fun printWifiAwait(chunks: List<ByteArray>, config: ReceiptFormatter.PrinterConfig): Pair<Boolean, String> {
        return suspendCancellableCoroutine { cont ->
            val endpoint = getSavedWifiPrinterEndpoint()
            if (endpoint == null) {
                cont.resume(Pair(false, "Chưa cấu hình máy in WiFi"))
                return@suspendCancellableCoroutine
            }
            lifecycleScope.launch {
                getWifiPrinterManager().connectAndPrint(endpoint.host, endpoint.port, chunks, config, { success: Boolean, message: String ->
                    if (cont.isActive) cont.resume(Pair(success, message))
                })
            }
        }
    }

    private suspend fun printSunmiAwait(chunks: List<ByteArray>, config: ReceiptFormatter.PrinterConfig): Pair<Boolean, String> {
        // No precondition check here; the result comes only from the manager's callback.
        return suspendCancellableCoroutine { cont ->
            lifecycleScope.launch {
                getSunmiPrinterManager().connectAndPrint(chunks, config, { success: Boolean, message: String ->
                    if (cont.isActive) cont.resume(Pair(success, message))
                })
            }
        }
    }

    private suspend fun printSunmiBitmapsAwait(bitmaps: List<Bitmap>, config: ReceiptFormatter.PrinterConfig): Pair<Boolean, String> {
        return suspendCancellableCoroutine { cont ->
            lifecycleScope.launch {
                getSunmiPrinterManager().connectAndPrintBitmaps(bitmaps, config, { success: Boolean, message: String ->
                    if (cont.isActive) cont.resume(Pair(success, message))
                })
            }
        }
    }
    /**
     * Every early exit resumes with a failure message instead of throwing, which lets the route
     * loop move on to the next printer.
     */
    private suspend fun printUsbAwait(chunks: List<ByteArray>, config: ReceiptFormatter.PrinterConfig): Pair<Boolean, String> =
        suspendCancellableCoroutine { cont ->
            val vidPid = getSavedUsbVidPid()
            if (vidPid == null) { cont.resume(false to "Chưa chọn máy in USB"); return@suspendCancellableCoroutine }
            val usbManager = getSystemService(USB_SERVICE) as? UsbManager
            if (usbManager == null) { cont.resume(false to "Thiết bị không hỗ trợ USB"); return@suspendCancellableCoroutine }
            val device = usbManager.deviceList.values.firstOrNull { it.vendorId == vidPid.first && it.productId == vidPid.second }
            if (device == null) { cont.resume(false to "Không tìm thấy máy in USB"); return@suspendCancellableCoroutine }
            if (!usbManager.hasPermission(device)) {
                // Permission is asked for asynchronously, so this call reports failure at once and
                // leaves the job in pendingUsbPrint rather than waiting for the user's answer.
                pendingUsbPrint = chunks to config
                UsbPrinterManager.requestPermissionIfNeeded(this, "com.evdatra.app.USB_PERMISSION", device)
                cont.resume(false to "Chưa có quyền USB")
                return@suspendCancellableCoroutine
            }
            // The continuation resumes only when connectAndPrint calls back, so the caller stays
            // suspended until that callback runs.
            lifecycleScope.launch {
                getUsbPrinterManager().connectAndPrint(device, chunks, config) { ok, msg ->
                    cont.resume(ok to msg)
                }
            }
        }

    private suspend fun attemptPrintViaRoute(
        route: String,
        chunks: List<ByteArray>,
        config: ReceiptFormatter.PrinterConfig
    ): PrintAttemptResult {
        // Matching is case-insensitive, and any unrecognised route is sent over Bluetooth.
        val (success, message) = when (route.lowercase()) {
            "wifi"      -> printWifiAwait(chunks, config)
            "usb"       -> printUsbAwait(chunks, config)
            "sunmi"     -> printSunmiAwait(chunks, config)
            else        -> printBluetoothAwait(chunks, config)
        }
        return PrintAttemptResult(success = success, message = message, route = route)
    }

    private suspend fun attemptBitmapPrintAcrossRoutes(rendered: RenderedReceipt): PrintAttemptResult {
        val routes = currentAvailablePrinterRoutes()
        if (routes.isEmpty()) {
            return PrintAttemptResult(false, "Chưa có đường in nào sẵn sàng", getPrinterType())
        }

        // Try each available route in order until one prints successfully.
        var lastResult = PrintAttemptResult(false, "In thất bại trên mọi đường in", routes.first())
        for (route in routes) {
            val basePaper = rendered.paper.uppercase()
            val baseConfig = rendered.config.copy(paper = basePaper)
            // The config carries the uppercased paper, but tuning receives the paper exactly as
            // rendered.
            val config = tuneConfigForTransport(baseConfig, rendered.paper, route)
            // Sunmi with rendered bitmaps prints them directly; every other case converts the
            // bitmaps to byte chunks on the IO dispatcher.
            val result = if (route == "sunmi" && rendered.bitmaps.isNotEmpty()) {
                val (success, message) = printSunmiBitmapsAwait(rendered.bitmaps, config)
                PrintAttemptResult(success = success, message = message, route = route)
            } else {
                val chunks = withContext(Dispatchers.IO) {
                    bitmapChunks(rendered, config)
                }
                attemptPrintViaRoute(route, chunks, config)
            }
            lastResult = result
            if (result.success) {
                rememberSuccessfulRoute(route)
                // The fallback note is added only when a later route succeeded after an earlier
                // one failed.
                val finalMessage = if (routes.size > 1 && route != routes.first()) {
                    val base = result.message?.takeIf { it.isNotBlank() } ?: "Đã in thành công"
                    "$base • App đã tự chuyển sang ${formatTransportLabel(route)}"
                } else {
                    result.message ?: "Đã in thành công qua ${formatTransportLabel(route)}"
                }
                return result.copy(message = finalMessage)
            }
        }
        // If every route fails, the last route's result is returned, not the generic message
        // above.
        return lastResult
    }

    internal suspend fun attemptDirectPayloadPrintAcrossRoutes(
        mergedPayload: JSONObject,
        paper: String,
        paperChars: Int,
        baseConfig: ReceiptFormatter.PrinterConfig
    ): PrintAttemptResult {
        val routes = currentAvailablePrinterRoutes()
        if (routes.isEmpty()) {
            return PrintAttemptResult(false, "Chưa có đường in nào sẵn sàng", getPrinterType())
        }

        var lastResult: PrintAttemptResult? = null
        var successfulRoute: String? = null
        for (route in routes) {
            // Config and chunks are rebuilt for each route because tuning depends on the
            // transport.
            val routeConfig = tuneConfigForTransport(baseConfig, paper, route)
            val chunks = ReceiptFormatter.buildEscPosChunks(mergedPayload, paperChars, routeConfig)
            val result = if (chunks.isEmpty()) {
                PrintAttemptResult(false, "Không có dữ liệu để in", route)
            } else {
                attemptPrintViaRoute(route, chunks, routeConfig)
            }
            lastResult = result
            if (result.success) {
                successfulRoute = route
                break
            }
        }

        val finalResult = lastResult ?: return PrintAttemptResult(false, "In thất bại trên mọi đường in", routes.first())
        // If no route succeeded, return the last route's result unchanged and remember no route.
        val winningRoute = successfulRoute ?: return finalResult

        rememberSuccessfulRoute(winningRoute)
        val successMessage = when {
            // Mention the automatic switch only when the route that worked is not the first one
            // tried. A blank message falls back to the default text.
            routes.size > 1 && winningRoute != routes.first() -> {
                val base = finalResult.message?.takeIf { it.isNotBlank() } ?: "Đã in thành công"
                "$base • App đã tự chuyển sang ${formatTransportLabel(winningRoute)}"
            }
            else -> finalResult.message ?: "Đã in thành công qua ${formatTransportLabel(winningRoute)}"
        }
        return finalResult.copy(message = successMessage)
    }

    private fun recycleBitmaps(bitmaps: List<Bitmap>) {
        bitmaps.forEach { bitmap ->
            try {
                // Already-recycled bitmaps are skipped, and a failure on one bitmap does not stop
                // the others.
                if (!bitmap.isRecycled) bitmap.recycle()
            } catch (_: Exception) {
            }
        }
    }

    internal fun recycleRenderedReceipt(rendered: RenderedReceipt?) {
        if (rendered == null) return
        recycleBitmaps(rendered.bitmaps)
    }

    private fun ensurePrinterReadyOrDefer(json: String? = null, rendered: RenderedReceipt? = null): Boolean {
        val mac = getSavedPrinterMac()
        val hasBluetoothSaved = !mac.isNullOrBlank()
        val hasWifiSaved = getSavedWifiPrinterEndpoint() != null
        val hasUsbSaved = getSavedUsbVidPid() != null
        val hasSunmiSaved = getSunmiPrinterManager().isSupportedDevice()
        val route = resolvePrinterTransport(
            getPrinterType(),
            hasBluetoothSaved,
            hasWifiSaved,
            hasUsbSaved,
            hasSunmiSaved
        )
        // With no printer saved on any transport, open the chooser and skip printing.
        if (!hasBluetoothSaved && !hasWifiSaved && !hasUsbSaved && !hasSunmiSaved) {
            Toast.makeText(this, "Chưa cấu hình máy in. Hãy chọn máy in trong phần Tiện ích rồi bấm in lại.", Toast.LENGTH_LONG).show()
            showPrinterChooserDialog()
            return false
        }
        // The USB type was chosen without a fallback but no USB device is saved, so prompt instead
        // of printing.
        if (!route.usedFallback && route.effectiveType == "usb" && !hasUsbSaved) {
            Toast.makeText(this, "Chưa chọn máy in USB. Hãy chọn trong phần Tiện ích → Máy in USB.", Toast.LENGTH_LONG).show()
            showPrinterChooserDialog()
            return false
        }
        if (route.usedFallback) {
            route.reason?.let { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
        }
        if (route.effectiveType == "bluetooth" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val missing = mutableListOf<String>()
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) missing.add(Manifest.permission.BLUETOOTH_CONNECT)
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) missing.add(Manifest.permission.BLUETOOTH_SCAN)
            if (missing.isNotEmpty()) {
                // Stash the print job and when it was deferred, so it can resume after the
                // permission request. Returning false tells the caller not to print now.
                pendingPrintJson     = json
                pendingRenderedPrint = rendered
                pendingPrintTimestamp.set(System.currentTimeMillis())
                lifecycleScope.launch { requestBluetoothPermissions(missing) }
                // Drop the deferred print job if it is still pending after two minutes.
                lifecycleScope.launch {
                    // This check runs two minutes after the deferral. The elapsed-time recheck
                    // means a newer deferral, which resets the timestamp, is not dropped by this
                    // older timer. A zero timestamp means nothing is pending.
                    delay(120_000L)
                    val ts = pendingPrintTimestamp.get()
                    if (ts > 0L && System.currentTimeMillis() - ts >= 120_000L) {
                        recycleRenderedReceipt(pendingRenderedPrint)
                        pendingRenderedPrint = null
                        pendingPrintJson = null
                        pendingPrintTimestamp.set(0L)
                    }
                }
                return false
            }
        }
        return true
    }

    private fun requestBluetoothPermissions(missing: List<String>) {
        ActivityCompat.requestPermissions(this, missing.toTypedArray(), 101)
    }

    private fun decodeJsString(raw: String?): String {
        if (raw == null || raw.isBlank()) return ""
        val trimmed = raw.trim()
        if (trimmed == "null" || trimmed == "undefined") return ""
        // Wrapping the value in brackets lets JSONArray decode a JS-encoded literal, so a quoted,
        // escaped string comes back unescaped. If parsing fails, only the surrounding quotes are
        // stripped.
        return try { JSONArray("[$trimmed]").optString(0, "") } catch (_: Exception) { trimmed.removePrefix("\"").removeSuffix("\"") }
    }

    private fun containsThermalReceiptMarkup(html: String): Boolean {
        if (html.isBlank()) return false
        // Case-insensitive; any single marker is enough.
        val lower = html.lowercase()
        return lower.contains("receiptthermalk58") ||
            lower.contains("receiptthermalk80") ||
            lower.contains("receipt-k58") ||
            lower.contains("receipt-k80") ||
            lower.contains("k58-brand") ||
            lower.contains("k80-brand") ||
            lower.contains("osuthermalqrwrapk58") ||
            lower.contains("osuthermalqrwrapk80")
    }

    private fun isOrderPaidForWebBill(order: JSONObject?): Boolean {
        if (order == null) return false
        // Paid is accepted as a boolean, as 1, as a non-blank paid_at, or as any listed
        // payment_status word.
        if (order.optBoolean("is_paid", false)) return true
        if (order.optInt("is_paid", 0) == 1) return true
        if (order.optString("paid_at", "").trim().isNotEmpty()) return true
        return when (order.optString("payment_status", "").trim().lowercase()) {
            "success", "completed", "done", "paid", "settled" -> true
            else -> false
        }
    }

    private fun normalizedPaymentMethodForWebBill(order: JSONObject?): String {
        if (order == null) return ""
        // The first non-blank key in this order wins. If all are blank, the result is "".
        val raw = listOf(
            order.optString("payment_method", ""),
            order.optString("payment_method_name", ""),
            order.optString("payment_method_label", ""),
            order.optString("payment_method_text", "")
        ).firstOrNull { it.isNotBlank() }.orEmpty().trim().lowercase(Locale.ROOT)
        return when {
            // Cash is tested before transfer, so a label mentioning both maps to "cash".
            raw.contains("cash") || raw.contains("tiền mặt") || raw.contains("tien mat") -> "cash"
            raw.contains("bank") || raw.contains("transfer") || raw.contains("chuyển khoản") || raw.contains("chuyen khoan") || raw.contains("vietqr") || raw.contains("qr") -> "transfer"
            else -> raw
        }
    }

    private fun inferBitmapBillSettings(payload: JSONObject, settings: JSONObject): Triple<String, Boolean, Boolean> {
        val order = payload.optJSONObject("order")
        val method = normalizedPaymentMethodForWebBill(order)
        val isPaid = isOrderPaidForWebBill(order)

        val explicitMode = settings.optString("payment_print_mode", "").trim().lowercase(Locale.ROOT)
        val mode = when {
            // A paid order always prints no payment block and no QR, whatever the settings say.
            isPaid -> "none"
            explicitMode.isNotBlank() -> explicitMode
            method == "cash" -> "text_only"
            method == "transfer" -> "both"
            else -> "both"
        }

        val showQr = when {
            isPaid -> false
            // has() is checked first so an explicit false is honoured. Without the key, only cash
            // hides the QR.
            settings.has("show_qr") -> settings.optBoolean("show_qr", true)
            else -> method != "cash"
        }

        // The hide flag is honoured only for unpaid orders.
        val hideBlock = if (settings.has("hide_payment_status_block") && !isPaid) {
            settings.optBoolean("hide_payment_status_block", false)
        } else {
            false
        }

        return Triple(mode, showQr, hideBlock)
    }

    // Accepts amounts such as "1.234,5 đ" or "12,000 VND"; comma/dot roles are guessed from their counts.
    private fun parseLooseDoubleForLocal(raw: Any?): Double? {
        return when (raw) {
            null -> null
            is Number -> raw.toDouble()
            is String -> {
                // "đ" and "vnd" are removed case-insensitively. "₫" is removed as an exact match.
                val cleaned = raw.trim().replace("đ", "", true).replace("vnd", "", true).replace("₫", "").replace(" ", "")
                if (cleaned.isEmpty()) null else {
                    val filtered = cleaned.filter { it.isDigit() || it == '.' || it == ',' || it == '-' }
                    if (filtered.isEmpty()) null else {
                        val normalized = when {
                            // With both separators, dot is treated as thousands and comma as
                            // decimal: "1.234,5" becomes 1234.5.
                            filtered.contains('.') && filtered.contains(',') -> filtered.replace(".", "").replace(',', '.')
                            // A lone comma with no dot is read as a decimal point, so "12,5" gives
                            // 12.5.
                            filtered.count { it == ',' } == 1 && !filtered.contains('.') -> filtered.replace(',', '.')
                            // Several commas are read as thousands separators: "1,234,567" gives
                            // 1234567.
                            filtered.count { it == ',' } > 1 && !filtered.contains('.') -> filtered.replace(",", "")
                            else -> filtered.replace(",", "")
                        }
                        normalized.toDoubleOrNull()
                    }
                }
            }
            else -> null
        }
    }

    private fun firstDoubleForLocal(json: JSONObject?, vararg keys: String): Double? {
        if (json == null) return null
        for (key in keys) {
            // Null values are skipped, and a value that doesn't parse falls through to the next
            // key.
            if (!json.has(key) || json.isNull(key)) continue
            parseLooseDoubleForLocal(json.opt(key))?.let { return it }
        }
        return null
    }

    private fun urlEncodeForLocal(v: String): String = URLEncoder.encode(v, "UTF-8")

    private fun looksLikeVietQrUrlForLocal(url: String): Boolean {
        val u = url.trim().lowercase(Locale.ROOT)
        return u.contains("img.vietqr.io/image/") || u.contains("vietqr_img_embed") || u.contains("generate_vietqr")
    }

    private fun explicitQrUrlHasPayloadForLocal(url: String): Boolean {
        if (!looksLikeVietQrUrlForLocal(url)) return false
        // Any one of these three parameters is enough.
        return queryParamFromUrlForLocal(url, "amount").isNotBlank() || queryParamFromUrlForLocal(url, "addInfo").isNotBlank() || queryParamFromUrlForLocal(url, "accountName").isNotBlank()
    }

    private fun queryParamFromUrlForLocal(url: String, name: String): String {
        return runCatching {
            val query = url.substringAfter('?', "")
            // runCatching is inline, so these returns exit the whole function.
            if (query.isBlank()) return ""
            query.split("&").forEach { part ->
                val i = part.indexOf('=')
                val key = if (i >= 0) part.substring(0, i) else part
                // Key matching ignores case and uses the raw, undecoded key. The first match wins.
                if (key.equals(name, true)) {
                    val value = if (i >= 0) part.substring(i + 1) else ""
                    // A malformed %-escape throws here and ends up as "".
                    return URLDecoder.decode(value, "UTF-8")
                }
            }
            ""
        }.getOrDefault("")
    }

    private fun explicitQrUrlForLocal(payload: JSONObject): String {
        return runCatching {
            val order = payload.optJSONObject("order")
            val store = payload.optJSONObject("store")
            val settings = payload.optJSONObject("settings")
            listOf(
                settings?.optString("qr_image_url_override", "") ?: "",
                payload.optString("qr_image_url_override", ""),
                order?.optString("qr_url", "") ?: "",
                order?.optString("qr_url_thermal", "") ?: "",
                store?.optString("qr_url", "") ?: "",
                store?.optString("qr_url_thermal", "") ?: "",
                settings?.optString("vietqr_url", "") ?: "",
                payload.optString("vietqr_url", "")
            ).firstOrNull { it.startsWith("http://") || it.startsWith("https://") }?.trim().orEmpty()
        }.getOrDefault("")
    }

    private fun downloadBitmapToDataUriForLocal(url: String): String {
        if (url.isBlank()) return ""
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 8000
                useCaches = true
                doInput = true
                instanceFollowRedirects = true
            }
            conn!!.connect()
            // An undecodable image body yields "" rather than throwing.
            val bmp = conn.inputStream.use { BitmapFactory.decodeStream(it) } ?: return ""
            return bitmapToDataUriForBitmap(bmp)
        } catch (_: Exception) {
            ""
        } finally {
            conn?.disconnect()
        }
    }

    private fun bitmapToDataUriForBitmap(bitmap: Bitmap): String = ReceiptFormatter.bitmapToDataUri(bitmap)

    private fun sanitizeQrTextForLocal(text: String?, max: Int = 90, stripAccents: Boolean = false): String {
        var out = (text ?: "").replace("\r", " ").replace("\n", " ").replace("\t", " ").trim()
            .replace(Regex("\\s+"), " ")
        if (stripAccents) {
            val normalized = try {
                Normalizer.normalize(out, Normalizer.Form.NFD)
            } catch (_: Exception) {
                out
            }
            // NFD doesn't split đ/Đ, so they are replaced separately. Truncation to max happens
            // after stripping.
            out = normalized.replace(Regex("\\p{InCombiningDiacriticalMarks}+"), "").replace('đ', 'd').replace('Đ', 'D')
        }
        if (out.length > max) out = out.substring(0, max)
        return out
    }

    private fun firstNonBlankForLocal(vararg values: String?): String {
        for (v in values) {
            val clean = v?.trim().orEmpty()
            if (clean.isNotEmpty()) return clean
        }
        return ""
    }

    private fun normalizedStoreBankBinForLocal(store: JSONObject): String {
        val raw = firstNonBlankForLocal(
            store.optString("bank_bin", ""),
            store.optString("bank_code", ""),
            store.optString("bankBin", "")
        )
        // Needs at least six digits and keeps the first six. Fewer digits yield "".
        return raw.filter { it.isDigit() }.takeIf { it.length >= 6 }?.take(6).orEmpty()
    }

    private fun resolveStoreAccountNoForLocal(store: JSONObject): String {
        return firstNonBlankForLocal(
            store.optString("account_no", ""),
            store.optString("bank_account", ""),
            store.optString("accountNumber", "")
        )
    }

    private fun resolveStoreAccountNameForLocal(store: JSONObject): String {
        return firstNonBlankForLocal(
            store.optString("account_name", ""),
            store.optString("bank_account_name", ""),
            store.optString("accountName", "")
        )
    }

    private fun appendTlvFieldForLocal(out: StringBuilder, id: String, value: String) {
        // The length is the value's char count as two decimal digits, e.g. id "59" with "AN" gives
        // "5902AN".
        out.append(id).append(value.length.toString().padStart(2, '0')).append(value)
    }

    private fun appendNestedTlvForLocal(out: StringBuilder, id: String, block: StringBuilder) {
        val value = block.toString()
        out.append(id).append(value.length.toString().padStart(2, '0')).append(value)
    }

    // CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF) as four upper-case hex digits.
    private fun crc16CcittFalseForLocal(text: String): String {
        // Each byte is masked with 0xFF so negative Kotlin bytes (UTF-8 continuation bytes) don't
        // sign-extend into the high bits. crc is kept to 16 bits after every shift.
        var crc = 0xFFFF
        text.toByteArray(Charsets.UTF_8).forEach { b ->
            crc = crc xor (((b.toInt() and 0xFF) shl 8))
            repeat(8) {
                crc = if ((crc and 0x8000) != 0) ((crc shl 1) xor 0x1021) else (crc shl 1)
                crc = crc and 0xFFFF
            }
        }
        // padStart keeps the result at four digits, e.g. 0xA3 becomes "00A3".
        return crc.toString(16).uppercase(Locale.ROOT).padStart(4, '0')
    }

    /**
     * The payment QR of an unpaid transfer as a data URI for the web receipt: the page's own VietQR
     * image when its URL carries the payment, else a VietQR (NAPAS) EMV code drawn on the device,
     * else the VietQR image of the store's account. "" when there is none to show.
     */
    private fun buildLocalReceiptQrDataUri(payload: JSONObject, sizePx: Int): String {
        val order = payload.optJSONObject("order") ?: JSONObject()
        val store = payload.optJSONObject("store") ?: JSONObject()
        val settings = payload.optJSONObject("settings") ?: JSONObject()
        if (isOrderPaidForWebBill(order) || normalizedPaymentMethodForWebBill(order) != "transfer") return ""
        val explicitUrl = explicitQrUrlForLocal(payload)
        if (explicitQrUrlHasPayloadForLocal(explicitUrl)) {
            downloadBitmapToDataUriForLocal(explicitUrl).takeIf { it.isNotBlank() }?.let { return it }
        }
        val bankBin = firstNonBlankForLocal(normalizedStoreBankBinForLocal(store), payload.optString("bank_bin", ""), settings.optString("bank_bin", ""))
        val accountNo = firstNonBlankForLocal(resolveStoreAccountNoForLocal(store), payload.optString("account_no", ""), settings.optString("account_no", ""))
        if (bankBin.isBlank() || accountNo.isBlank()) return ""
        val amount = (firstDoubleForLocal(order, "qr_amount", "amount_due", "total_price", "total")
            ?: firstDoubleForLocal(payload, "total_price", "total"))?.let { Math.rint(it).toLong() }?.takeIf { it > 0 }?.toString().orEmpty()
        val code = firstNonBlankForLocal(order.optString("code_display", ""), order.optString("code", ""), order.optString("order_code", ""))
        val addInfo = sanitizeQrTextForLocal(
            firstNonBlankForLocal(order.optString("qr_addinfo", ""), queryParamFromUrlForLocal(explicitUrl, "addInfo"), if (code.isNotBlank()) "#$code" else ""),
            60, stripAccents = true,
        )
        val accountName = sanitizeQrTextForLocal(resolveStoreAccountNameForLocal(store), 25, stripAccents = true)

        val account = StringBuilder().also { appendTlvFieldForLocal(it, "00", bankBin); appendTlvFieldForLocal(it, "01", accountNo) }
        val merchant = StringBuilder().also {
            appendTlvFieldForLocal(it, "00", "A000000727")
            appendNestedTlvForLocal(it, "01", account)
            appendTlvFieldForLocal(it, "02", "QRIBFTTA")
        }
        val emv = StringBuilder()
        appendTlvFieldForLocal(emv, "00", "01")
        appendTlvFieldForLocal(emv, "01", if (amount.isNotBlank()) "12" else "11")
        appendNestedTlvForLocal(emv, "38", merchant)
        appendTlvFieldForLocal(emv, "53", "704")
        if (amount.isNotBlank()) appendTlvFieldForLocal(emv, "54", amount)
        appendTlvFieldForLocal(emv, "58", "VN")
        if (accountName.isNotBlank()) appendTlvFieldForLocal(emv, "59", accountName)
        if (addInfo.isNotBlank()) appendNestedTlvForLocal(emv, "62", StringBuilder().also { appendTlvFieldForLocal(it, "08", addInfo) })
        emv.append("6304")
        emv.append(crc16CcittFalseForLocal(emv.toString()))
        ReceiptFormatter.generateQrBitmapLocal(emv.toString(), sizePx)?.let { return bitmapToDataUriForBitmap(it) }

        val vietQrUrl = "https://img.vietqr.io/image/${urlEncodeForLocal(bankBin)}-${urlEncodeForLocal(accountNo)}-compact2.png" +
            "?amount=${urlEncodeForLocal(amount)}&addInfo=${urlEncodeForLocal(addInfo)}&accountName=${urlEncodeForLocal(accountName)}"
        return if (looksLikeVietQrUrlForLocal(vietQrUrl)) downloadBitmapToDataUriForLocal(vietQrUrl) else ""
    }

    /** Points the receipt's QR images (VietQR, QR-server or the portal's VietQR endpoints) at [dataUri]. */
    private fun replaceReceiptQrWithLocal(html: String, dataUri: String): String {
        val qrSrc = Regex(
            "(<img\\b[^>]*\\bsrc\\s*=\\s*)([\"'])(https?://[^\"']*(?:vietqr\\.io/image/|api\\.qrserver\\.com/v1/create-qr-code/|/api/vietqr_img_embed\\.php|/api/generate_vietqr\\.php)[^\"']*)\\2",
            RegexOption.IGNORE_CASE,
        )
        return qrSrc.replace(html) { m -> m.groupValues[1] + m.groupValues[2] + dataUri + m.groupValues[2] }
    }

    private fun injectThermalHtmlAppOverrides(html: String, payload: JSONObject, paper: String): String {
        // Blank input is returned unchanged, with no style injected.
        if (html.isBlank()) return html

        // A missing settings or order object becomes an empty one, so every lookup below falls
        // back to its default.
        val cfg = payload.optJSONObject("settings") ?: JSONObject()
        val order = payload.optJSONObject("order") ?: JSONObject()
        val isK80 = paper.equals("k80", ignoreCase = true)
        // Lower-casing with Locale.ROOT lets values like "Strict_Web" match without
        // locale-specific case rules. Any value other than strict_web behaves like prefer_web.
        val layoutSyncMode = cfg.optString("layout_sync_mode", "prefer_web").lowercase(Locale.ROOT)
        val strictWebLayout = layoutSyncMode == "strict_web"
        // The triple is destructured in this order: payment print mode, show-QR flag,
        // hide-paid-block flag.
        val (printMode, showQr, hidePaidBlock) = inferBitmapBillSettings(payload, cfg)

        // Percent settings are limited to the range 5 to 200 before dividing by 100.
        fun clampPct(value: Float): Float = value.coerceIn(5f, 200f)
        fun paperPct(base: String, fallback: Double): Float {
            return clampPct(paperOptDouble(isK80, cfg, base, fallback).toFloat()) / 100f
        }

        // paperPct already yields a value from 0.05 to 2.0. For example, 150 gives 1.5, 300 gives
        // 2.0, and 0 gives 0.05.
        val globalScale = paperPct("bitmap_scale_pct", 100.0).coerceIn(0.05f, 2.0f)
        // The width is 568px for K80 and 378px for K58, and it is never allowed below 220px.
        val receiptWidthPx = (if (isK80) 568f else 378f).coerceAtLeast(220f)
        val qrScaleFallback = if (isK80) 0.70f else 0.58f
        val qrScaleSetting = cfg.optDouble("qr_scale", qrScaleFallback.toDouble()).toFloat()
        val qrOptionPct = clampPct(paperOptDouble(isK80, cfg, "bitmap_qr_scale_pct", 35.0).toFloat()) / 100f
        // With default settings on K80 this is 0.70 × 0.35 = 0.245, and on K58 it is 0.58 × 0.35 =
        // 0.203.
        val effectiveQrScale = (qrScaleSetting * qrOptionPct).coerceIn(0.10f, 2.20f)
        // The ratio is taken against the paper's default qr_scale, so an unset qr_scale with the
        // option at 100 gives 1.0. With the default option of 35 the ratio is 0.35, which clamps
        // up to 0.55.
        val qrRatio = (effectiveQrScale / qrScaleFallback).coerceIn(0.55f, 1.90f)
        // Worked through with defaults and globalScale 1: K80 gives 132 × 0.55 = 72.6px and K58
        // gives 92 × 0.55 = 50.6px.
        val bitmapQrPx = (if (isK80) 132f else 92f) * qrRatio * globalScale
        val qrPx = bitmapQrPx.coerceIn(if (isK80) 20f else 16f, if (isK80) 340f else 240f)

        val storeScaleFallback = if (isK80) 1.46f else 1.28f
        val storeScaleSetting = cfg.optDouble("store_name_scale", storeScaleFallback.toDouble()).toFloat()
        val storeOptPct = clampPct(paperOptDouble(isK80, cfg, "bitmap_store_scale_pct", 100.0).toFloat()) / 100f
        val effectiveStoreScale = (storeScaleSetting * storeOptPct).coerceIn(0.30f, 2.60f)
        // With default settings the ratio is 1, so the brand size is 20px for K80 or 15px for K58,
        // times globalScale. The result is clamped to a range of 6–54px for K80 or 5–42px for K58.
        val brandPx = ((effectiveStoreScale / storeScaleFallback) * (if (isK80) 20f else 15f) * globalScale)
            .coerceIn(if (isK80) 6f else 5f, if (isK80) 54f else 42f)

        val fontScaleFallback = if (isK80) 1.04f else 0.98f
        val fontScaleSetting = cfg.optDouble("font_scale", fontScaleFallback.toDouble()).toFloat()
        val fontOptPct = clampPct(paperOptDouble(isK80, cfg, "bitmap_body_scale_pct", 100.0).toFloat()) / 100f
        val effectiveFontScale = (fontScaleSetting * fontOptPct).coerceIn(0.20f, 2.40f)
        // fontRatio is not clamped on its own. Its range comes from the clamp on
        // effectiveFontScale and from the clamp on bodyPx.
        val fontRatio = effectiveFontScale / fontScaleFallback
        // With default settings this gives 13px for K80 or 11.2px for K58, times globalScale.
        val bodyPx = (fontRatio * (if (isK80) 13f else 11.2f) * globalScale)
            .coerceIn(if (isK80) 4.5f else 4f, if (isK80) 28f else 24f)

        val totalScale = paperPct("bitmap_total_scale_pct", 100.0).coerceIn(0.05f, 2.0f)
        val dividerScale = paperPct("bitmap_divider_scale_pct", 100.0).coerceIn(0.05f, 2.0f)
        val metaScale = paperPct("bitmap_meta_scale_pct", 100.0).coerceIn(0.05f, 2.0f)
        val codeScale = paperPct("bitmap_code_scale_pct", 100.0).coerceIn(0.05f, 2.0f)
        val blockSpacing = paperPct("bitmap_block_spacing_pct", 100.0).coerceIn(0.05f, 2.0f)
        // Padding is limited to 0–30px and is forced to 0 in strict_web mode.
        val padding = paperOptDouble(isK80, cfg, "content_padding", if (isK80) 10.0 else 8.0).toFloat().coerceIn(0f, 30f)

        // Defaults to true when the key is absent, so the powered-by line stays visible unless it
        // is explicitly disabled.
        val showPoweredBy = if (cfg.has("show_powered_by")) cfg.optBoolean("show_powered_by", true) else true
        val qrAlign = cfg.optString("qr_align", "center").lowercase(Locale.ROOT)
        val paymentAlign = cfg.optString("payment_text_align", "center").lowercase(Locale.ROOT)

        val paymentAlignCss = alignValue(paymentAlign)
        val qrAlignCss = alignValue(qrAlign)
        // In strict_web mode the brand size is fixed at 20px for K80 or 15px for K58, and all
        // scale settings are ignored.
        val numericFontPx = if (strictWebLayout) {
            if (isK80) 20f else 15f
        } else {
            brandPx
        }

        val receiptWidth = cssNum(receiptWidthPx)
        val bodyFont = cssNum(bodyPx)
        val qrSize = cssNum(qrPx)
        val paddingPx = cssNum(if (strictWebLayout) 0f else padding)
        val totalFont = cssNum((if (isK80) 18f else 13.5f) * totalScale * globalScale)
        // The summary moves half as far as the total. For example, totalScale 2.0 gives a factor
        // of 1.5, so K80 gets 13 × 1.5 = 19.5px at globalScale 1.
        val summaryFont = cssNum((if (isK80) 13f else 10.9f) * ((totalScale + 1f) / 2f) * globalScale)
        // The floors of 0.15 and 0.40 keep the divider from shrinking with the smallest scales.
        // The smallest possible result is 1 × 0.15 × 0.40 = 0.06px.
        val dividerPx = cssNum(1.0f * dividerScale.coerceAtLeast(0.15f) * globalScale.coerceAtLeast(0.40f))

        val serviceFont = cssNum((if (isK80) 14f else 11.5f) * metaScale * globalScale)
        val metaSmallFont = cssNum((if (isK80) 12f else 10f) * metaScale * globalScale)
        val codeFont = cssNum((if (isK80) 15f else 12f) * codeScale * globalScale)
        val transferFont = cssNum((if (isK80) 12f else 10f) * metaScale * globalScale)
        val noteFont = cssNum((if (isK80) 11f else 9.6f) * metaScale * globalScale)
        val addonFont = cssNum((if (isK80) 11f else 9.5f) * metaScale * globalScale)
        val smallFont = cssNum((if (isK80) 11f else 9.4f) * metaScale * globalScale)

        // For "left" the left margin is 0 and the right margin is auto, and "right" works the
        // other way round. Any other value leaves both margins auto, which centres the QR.
        val qrCenterLeftMargin = if (qrAlign == "left") "0" else "auto"
        val qrCenterRightMargin = if (qrAlign == "right") "0" else "auto"
        // The local QR is built only under the same condition that leaves the QR wrapper visible
        // in both CSS paths. Otherwise the page's QR markup is not replaced.
        val localQrDataUri = if (
            showQr &&
                printMode != "text_only" &&
                printMode != "none"
        ) {
            // The size argument is 420 for K80 and 360 for K58.
            buildLocalReceiptQrDataUri(payload, if (isK80) 420 else 360)
        } else {
            ""
        }

        // A blank data URI means no QR was built, so the page's own QR markup is kept unchanged.
        val preparedHtml = if (localQrDataUri.isNotBlank()) {
            replaceReceiptQrWithLocal(html, localQrDataUri)
        } else {
            html
        }

        // HTML đã có markup hóa đơn nhiệt: chỉ chèn CSS tối thiểu (lề, hiển thị QR/khối) và giữ nguyên DOM.
        if (containsThermalReceiptMarkup(preparedHtml)) {
            // These selectors cover the id form and both class forms of the receipt root for the
            // chosen paper.
            val rootSelectors = if (isK80) {
                "#receiptThermalK80,.receipt.k80,.receipt-k80"
            } else {
                "#receiptThermalK58,.receipt.k58,.receipt-k58"
            }

            val minimalCss = buildString {
                append("<style data-lk24h-thermal-app-override>")
                // This path hides overflow on both axes, while the full stylesheet at the end
                // hides only horizontal overflow.
                append("html,body{margin:0!important;padding:0!important;background:#fff!important;overflow:hidden!important;-webkit-print-color-adjust:exact;print-color-adjust:exact;}")
                append("body{display:block!important;}")
                append("img,svg,canvas{max-width:100%!important;height:auto!important;}")
                append("*{box-sizing:border-box!important;}")
                append(rootSelectors)
                // With a top-left transform origin, any scale transform applied to the receipt
                // root keeps it anchored at the page's top-left corner.
                append("{margin:0!important;box-shadow:none!important;transform-origin:top left!important;background:#fff!important;}")

                // K80: dùng grid để các cột của bảng món thẳng hàng.
                if (isK80) {
                    append("#receiptThermalK80 .k80-topline,.receipt-k80 .k80-topline{display:flex!important;justify-content:space-between!important;align-items:center!important;gap:10px!important;}")
                    append("#receiptThermalK80 .k80-times,.receipt-k80 .k80-times{flex:1!important;text-align:right!important;font-size:11px!important;line-height:1.34!important;font-weight:600!important;min-width:0!important;}")
                    append("#receiptThermalK80 .k80-times>div,.receipt-k80 .k80-times>div{white-space:nowrap!important;display:block!important;}")
                    // The four columns are a flexible name column, two numeric columns of at least
                    // 68px, and a fixed 28px column. The minmax(0, …) on the first column lets
                    // long names wrap instead of widening the grid.
                    append("#receiptThermalK80 .k80-table-head,#receiptThermalK80 .k80-item,.receipt-k80 .k80-table-head,.receipt-k80 .k80-item{display:grid!important;grid-template-columns:minmax(0,2.05fr) minmax(68px,.9fr) 28px minmax(68px,1fr)!important;gap:6px!important;align-items:start!important;}")
                    // Columns 2 to 4 are right-aligned and never wrap, so numbers line up in both
                    // the header and the item rows.
                    append("#receiptThermalK80 .k80-table-head>:nth-child(2),#receiptThermalK80 .k80-table-head>:nth-child(3),#receiptThermalK80 .k80-table-head>:nth-child(4),#receiptThermalK80 .k80-item>:nth-child(2),#receiptThermalK80 .k80-item>:nth-child(3),#receiptThermalK80 .k80-item>:nth-child(4),.receipt-k80 .k80-table-head>:nth-child(2),.receipt-k80 .k80-table-head>:nth-child(3),.receipt-k80 .k80-table-head>:nth-child(4),.receipt-k80 .k80-item>:nth-child(2),.receipt-k80 .k80-item>:nth-child(3),.receipt-k80 .k80-item>:nth-child(4){text-align:right!important;white-space:nowrap!important;}")
                    append("#receiptThermalK80 .k80-item,.receipt-k80 .k80-item{font-size:12.2px!important;line-height:1.28!important;}")
                }

                if (!showPoweredBy) {
                    append(".k58-powered,.k80-powered,.powered{display:none!important;}")
                }

                val qrRoot =
                    "#osuThermalQRWrapK58 .qr-img,#osuThermalQRWrapK80 .qr-img,.qr-wrap .qr-img,.lk24h-local-qr," +
                        "#osuThermalQRWrapK58 img,#osuThermalQRWrapK80 img,.qr-wrap img," +
                        "#osuThermalQRWrapK58 canvas,#osuThermalQRWrapK80 canvas,.qr-wrap canvas," +
                        "#osuThermalQRWrapK58 svg,#osuThermalQRWrapK80 svg,.qr-wrap svg"
                // Nearest-neighbour rendering keeps the QR modules sharp-edged when the image is
                // resized. Browsers apply the last image-rendering value they support.
                append("$qrRoot{image-rendering:pixelated!important;image-rendering:crisp-edges!important;-ms-interpolation-mode:nearest-neighbor!important;shape-rendering:crispEdges!important;}")
                // Hidden when showQr is off, or when the print mode is text_only or none. This
                // matches the condition under which no local QR was built.
                if (!showQr || printMode == "text_only" || printMode == "none") {
                    append("#osuThermalQRWrapK58,#osuThermalQRWrapK80,.qr-wrap{display:none!important;}")
                }
                // The transfer text is hidden in the qr_only and none print modes, so those modes
                // print no payment text.
                if (printMode == "qr_only" || printMode == "none") {
                    append("#osuThermalTransferTextK58,#osuThermalTransferTextK80,.k58-transfer,.k80-transfer{display:none!important;}")
                }
                if (hidePaidBlock) {
                    append(".k58-paid,.k80-paid,.paid-stamp,.paid-stamp-thermal{display:none!important;}")
                }
                append("</style>")
            }

            return if (preparedHtml.contains("</head>", ignoreCase = true)) {
                Regex("(?i)</head>").replaceFirst(preparedHtml, "$minimalCss</head>")
            } else {
                minimalCss + preparedHtml
            }
        }

        // This path is used when the page has no thermal markup. The whole stylesheet is generated
        // from the paper settings, and only the chosen paper's rules are emitted.
        val diagnosticCss = buildString {
            // Ghi đè style web của hóa đơn theo cài đặt khổ giấy.
            append(".receipt,.receipt.k58,.receipt.k80,.receipt-k58,.receipt-k80{")
            append("font-family:\"LKReceipt\",\"Be Vietnam Pro\",\"Noto Sans\",Tahoma,\"Segoe UI\",Arial,\"DejaVu Sans\",sans-serif!important;")
            append("color:#000!important;margin:0 auto!important")
            append("}\n")
            if (isK80) {
                // Width, min-width and max-width are all the same value, which pins the receipt to
                // exactly 568px. The body font size is overridden only outside strict_web mode.
                append(".receipt.k80,.receipt-k80{width:${receiptWidth}px!important;max-width:${receiptWidth}px!important;min-width:${receiptWidth}px!important;${if (!strictWebLayout) "font-size:${bodyFont}px!important;" else ""}padding-left:${paddingPx}px!important;padding-right:${paddingPx}px!important;}\n")
                append("""
                    .receipt-k80 .k80-center{text-align:center!important}
                    .receipt-k80 .k80-divider{border-top:${dividerPx}px dashed #000!important;margin:${cssNum((if (isK80) 8f else 6f) * blockSpacing * globalScale)}px 0!important;height:0!important;opacity:.9!important}
                    .receipt-k80 .k80-brand{font-size:${cssNum(numericFontPx)}px!important;font-weight:700!important;line-height:1.22!important;margin-bottom:4px!important;word-break:break-word!important}
                    .receipt-k80 .k80-service{font-size:${serviceFont}px!important;font-weight:700!important;margin-bottom:${cssNum((if (isK80) 4f else 3f) * blockSpacing * globalScale)}px!important}
                    .receipt-k80 .k80-meta{font-size:${metaSmallFont}px!important;line-height:1.52!important;font-weight:400!important}
                    .receipt-k80 .k80-title{font-size:17px!important;font-weight:700!important;line-height:1.22!important}
                    .receipt-k80 .k80-code{font-size:${codeFont}px!important;font-weight:700!important;margin-top:${cssNum((if (isK80) 4f else 3f) * blockSpacing * globalScale)}px!important;line-height:1.24!important;word-break:break-word!important}
                    .receipt-k80 .k80-topline{display:flex!important;justify-content:space-between!important;align-items:center!important;gap:12px!important}
                    .receipt-k80 .k80-pill{min-width:96px!important;max-width:48%!important;border:1.4px solid #000!important;border-radius:11px!important;padding:10px 12px 11px!important;font-weight:800!important;text-align:center!important;line-height:1.18!important;font-size:15px!important;display:flex!important;align-items:center!important;justify-content:center!important;min-height:46px!important}
                    .receipt-k80 .k80-times{flex:1!important;font-size:12px!important;line-height:1.58!important;text-align:right!important;font-weight:600!important}
                    .receipt-k80 .k80-line{display:flex!important;justify-content:space-between!important;gap:10px!important;align-items:flex-start!important;font-size:13px!important;margin:${cssNum((if (isK80) 4f else 3f) * blockSpacing * globalScale)}px 0!important}
                    .receipt-k80 .k80-line .label{white-space:nowrap!important;font-weight:700!important}
                    .receipt-k80 .k80-line .value{flex:1!important;text-align:right!important;font-weight:700!important}
                    .receipt-k80 .k80-table-head,.receipt-k80 .k80-item{display:grid!important;grid-template-columns:minmax(0,1.95fr) minmax(0,.88fr) 34px minmax(0,1fr)!important;gap:8px!important;align-items:start!important;line-height:1.35!important}
                    .receipt-k80 .k80-table-head{padding-bottom:5px!important;border-bottom:1px solid #000!important;font-size:12px!important;font-weight:800!important}
                    .receipt-k80 .k80-table-head>:nth-child(2),.receipt-k80 .k80-table-head>:nth-child(3),.receipt-k80 .k80-table-head>:nth-child(4),.receipt-k80 .k80-item>:nth-child(2),.receipt-k80 .k80-item>:nth-child(3),.receipt-k80 .k80-item>:nth-child(4){text-align:right!important}
                    .receipt-k80 .k80-item{padding:${cssNum((if (isK80) 6f else 4f) * blockSpacing * globalScale)}px 0 ${cssNum((if (isK80) 5f else 4f) * blockSpacing * globalScale)}px!important;font-size:13px!important;border-bottom:1px dotted rgba(0,0,0,.22)!important}
                    .receipt-k80 .k80-item:last-child{border-bottom:0!important}
                    .receipt-k80 .k80-item-name{font-weight:800!important;line-height:1.32!important}
                    .receipt-k80 .k80-item-note{grid-column:1/-1!important;font-size:${noteFont}px!important;line-height:1.35!important;padding-top:1px!important}
                    .receipt-k80 .k80-addon{grid-column:1/-1!important;display:flex!important;justify-content:space-between!important;gap:8px!important;font-size:${addonFont}px!important;line-height:1.35!important;padding-left:10px!important}
                    .receipt-k80 .k80-summary{display:grid!important;grid-template-columns:1fr auto!important;gap:${cssNum((if (isK80) 5f else 4f) * blockSpacing * globalScale)}px ${cssNum((if (isK80) 10f else 6f) * blockSpacing * globalScale)}px!important;font-size:${summaryFont}px!important;align-items:center!important}
                    .receipt-k80 .k80-summary .v{text-align:right!important;font-weight:700!important;white-space:nowrap!important}
                    .receipt-k80 .k80-grand{display:flex!important;justify-content:space-between!important;gap:10px!important;align-items:baseline!important;font-size:${totalFont}px!important;font-weight:900!important;margin:${cssNum((if (isK80) 7f else 6f) * blockSpacing * globalScale)}px 0 ${cssNum((if (isK80) 5f else 4f) * blockSpacing * globalScale)}px!important}
                    .receipt-k80 .k80-grand .v{white-space:nowrap!important}
                    .receipt-k80 .k80-transfer{text-align:$paymentAlignCss!important;font-size:${transferFont}px!important;line-height:1.48!important}
                    .receipt-k80 #osuThermalQRWrapK80,.receipt-k80 .qr-wrap{text-align:$qrAlignCss!important}
                    .receipt-k80 #osuThermalQRWrapK80 .qr-img,.receipt-k80 .qr-img,.receipt-k80 .lk24h-local-qr,.receipt-k80 #osuThermalQRWrapK80 img,.receipt-k80 .qr-wrap img,.receipt-k80 #osuThermalQRWrapK80 canvas,.receipt-k80 .qr-wrap canvas,.receipt-k80 #osuThermalQRWrapK80 svg,.receipt-k80 .qr-wrap svg{width:${qrSize}px!important;max-width:${qrSize}px!important;height:auto!important;margin-left:$qrCenterLeftMargin!important;margin-right:$qrCenterRightMargin!important;display:inline-block!important;image-rendering:pixelated!important;image-rendering:crisp-edges!important;-ms-interpolation-mode:nearest-neighbor!important;shape-rendering:crispEdges!important}
                    .receipt-k80 .k80-footer-note,.receipt-k80 .k80-thanks{text-align:center!important;white-space:pre-wrap!important;word-break:break-word!important;line-height:1.42!important}
                    .receipt-k80 .k80-thanks{font-weight:800!important;margin-top:${cssNum(4f * blockSpacing * globalScale)}px!important}
                    .receipt-k80 .k80-powered{text-align:center!important;margin-top:${cssNum((if (isK80) 6f else 5f) * blockSpacing * globalScale)}px!important;font-size:${smallFont}px!important;line-height:1.3!important}
                    .receipt-k80 .k80-powered .url{font-weight:800!important;word-break:break-all!important}
                    """.trimIndent())
                append("\n")
            } else {
                // Width, min-width and max-width are all the same value, which pins the receipt to
                // exactly 378px. The body font size is overridden only outside strict_web mode.
                append(".receipt.k58,.receipt-k58{width:${receiptWidth}px!important;max-width:${receiptWidth}px!important;min-width:${receiptWidth}px!important;${if (!strictWebLayout) "font-size:${bodyFont}px!important;" else ""}padding-left:${paddingPx}px!important;padding-right:${paddingPx}px!important;}\n")
                append("""
                    .receipt-k58 .k58-center{text-align:center!important}
                    .receipt-k58 .k58-divider{border-top:${dividerPx}px dashed #000!important;margin:${cssNum((if (isK80) 8f else 6f) * blockSpacing * globalScale)}px 0!important;height:0!important;opacity:.9!important}
                    .receipt-k58 .k58-brand{font-size:${cssNum(numericFontPx)}px!important;font-weight:700!important;line-height:1.2!important;margin-bottom:3px!important;word-break:break-word!important}
                    .receipt-k58 .k58-service{font-size:${serviceFont}px!important;font-weight:700!important;margin-bottom:${cssNum((if (isK80) 4f else 3f) * blockSpacing * globalScale)}px!important}
                    .receipt-k58 .k58-meta{font-size:${metaSmallFont}px!important;line-height:1.42!important;font-weight:400!important}
                    .receipt-k58 .k58-title{font-size:14px!important;font-weight:700!important;line-height:1.2!important}
                    .receipt-k58 .k58-code{font-size:${codeFont}px!important;font-weight:700!important;margin-top:${cssNum((if (isK80) 4f else 3f) * blockSpacing * globalScale)}px!important;line-height:1.22!important;word-break:break-word!important}
                    .receipt-k58 .k58-topline{display:flex!important;justify-content:space-between!important;align-items:flex-start!important;gap:6px!important}
                    .receipt-k58 .k58-pill{min-width:52px!important;max-width:34%!important;border:1.1px solid #000!important;border-radius:8px!important;padding:5px 7px 6px!important;font-weight:700!important;text-align:center!important;line-height:1.12!important;font-size:11.2px!important;display:flex!important;align-items:center!important;justify-content:center!important;min-height:30px!important;word-break:break-word!important}
                    .receipt-k58 .k58-times{flex:1!important;font-size:9.5px!important;line-height:1.32!important;text-align:right!important;font-weight:600!important}
                    .receipt-k58 .k58-line{display:flex!important;justify-content:space-between!important;gap:8px!important;align-items:flex-start!important;font-size:11px!important;line-height:1.34!important;margin:${cssNum((if (isK80) 4f else 3f) * blockSpacing * globalScale)}px 0!important}
                    .receipt-k58 .k58-line .label{white-space:nowrap!important;font-weight:700!important}
                    .receipt-k58 .k58-line .value{flex:1!important;text-align:right!important;font-weight:700!important}
                    .receipt-k58 .k58-table-head,.receipt-k58 .k58-item{display:grid!important;grid-template-columns:minmax(0,1.55fr) minmax(52px,.82fr) 24px minmax(58px,.98fr)!important;gap:4px!important;align-items:start!important;line-height:1.3!important}
                    .receipt-k58 .k58-table-head{padding-bottom:4px!important;border-bottom:1px solid #000!important;font-size:10.2px!important;font-weight:800!important}
                    .receipt-k58 .k58-table-head>:nth-child(2),.receipt-k58 .k58-table-head>:nth-child(3),.receipt-k58 .k58-table-head>:nth-child(4),.receipt-k58 .k58-item>:nth-child(2),.receipt-k58 .k58-item>:nth-child(3),.receipt-k58 .k58-item>:nth-child(4){text-align:right!important;white-space:nowrap!important}
                    .receipt-k58 .k58-item{padding:${cssNum((if (isK80) 6f else 4f) * blockSpacing * globalScale)}px 0 ${cssNum((if (isK80) 5f else 4f) * blockSpacing * globalScale)}px!important;font-size:10.8px!important;border-bottom:1px dotted rgba(0,0,0,.22)!important}
                    .receipt-k58 .k58-item:last-child{border-bottom:0!important}
                    .receipt-k58 .k58-item-name{font-weight:800!important;line-height:1.26!important}
                    .receipt-k58 .k58-item-note{grid-column:1/-1!important;font-size:${noteFont}px!important;line-height:1.28!important;padding-top:1px!important}
                    .receipt-k58 .k58-addon{grid-column:1/-1!important;display:flex!important;justify-content:space-between!important;gap:6px!important;font-size:${addonFont}px!important;line-height:1.3!important;padding-left:8px!important}
                    .receipt-k58 .k58-summary{display:grid!important;grid-template-columns:minmax(0,1fr) auto!important;gap:${cssNum((if (isK80) 5f else 4f) * blockSpacing * globalScale)}px ${cssNum((if (isK80) 10f else 6f) * blockSpacing * globalScale)}px!important;font-size:${summaryFont}px!important;align-items:center!important}
                    .receipt-k58 .k58-summary .v{text-align:right!important;font-weight:700!important;white-space:nowrap!important}
                    .receipt-k58 .k58-grand{display:flex!important;justify-content:space-between!important;gap:6px!important;align-items:baseline!important;font-size:${totalFont}px!important;font-weight:800!important;margin:${cssNum((if (isK80) 7f else 6f) * blockSpacing * globalScale)}px 0 ${cssNum((if (isK80) 5f else 4f) * blockSpacing * globalScale)}px!important}
                    .receipt-k58 .k58-grand .v{white-space:nowrap!important}
                    .receipt-k58 .k58-transfer{text-align:$paymentAlignCss!important;font-size:${transferFont}px!important;line-height:1.38!important}
                    .receipt-k58 #osuThermalQRWrapK58,.receipt-k58 .qr-wrap{text-align:$qrAlignCss!important}
                    .receipt-k58 #osuThermalQRWrapK58 .qr-img,.receipt-k58 .qr-img,.receipt-k58 .lk24h-local-qr,.receipt-k58 #osuThermalQRWrapK58 img,.receipt-k58 .qr-wrap img,.receipt-k58 #osuThermalQRWrapK58 canvas,.receipt-k58 .qr-wrap canvas,.receipt-k58 #osuThermalQRWrapK58 svg,.receipt-k58 .qr-wrap svg{width:${qrSize}px!important;max-width:${qrSize}px!important;height:auto!important;margin-left:$qrCenterLeftMargin!important;margin-right:$qrCenterRightMargin!important;display:inline-block!important;image-rendering:pixelated!important;image-rendering:crisp-edges!important;-ms-interpolation-mode:nearest-neighbor!important;shape-rendering:crispEdges!important}
                    .receipt-k58 .k58-footer-note,.receipt-k58 .k58-thanks{text-align:center!important;white-space:pre-wrap!important;word-break:break-word!important;line-height:1.34!important}
                    .receipt-k58 .k58-thanks{font-weight:800!important;margin-top:${cssNum(4f * blockSpacing * globalScale)}px!important}
                    .receipt-k58 .k58-powered{text-align:center!important;margin-top:${cssNum((if (isK80) 6f else 5f) * blockSpacing * globalScale)}px!important;font-size:${smallFont}px!important;line-height:1.22!important}
                    .receipt-k58 .k58-powered .url{font-weight:800!important;word-break:break-all!important}
                    .receipt-k58 .k58-times>div,.receipt-k80 .k80-times>div{white-space:nowrap!important;display:block!important}
                    .receipt-k58 .k58-paid{text-align:center!important;font-weight:700!important;margin-top:5px!important}
                    .receipt-k80 .k80-paid{text-align:center!important;font-weight:700!important;margin-top:6px!important}
                    """.trimIndent())
                append("\n")
            }
        }

        // Each rule is added only when its setting requires it, so this may be empty.
        val visibilityCss = buildString {
            if (!showPoweredBy) {
                append(".k58-powered,.k80-powered,.powered{display:none!important;}")
                append("\n")
            }
            if (!showQr || printMode == "text_only" || printMode == "none") {
                append("#osuThermalQRWrapK58,#osuThermalQRWrapK80,.qr-wrap{display:none!important;}")
                append("\n")
            }
            if (printMode == "qr_only" || printMode == "none") {
                append("#osuThermalTransferTextK58,#osuThermalTransferTextK80,.k58-transfer,.k80-transfer{display:none!important;}")
                append("\n")
            }
            if (hidePaidBlock) {
                append(".k58-paid,.k80-paid,.paid-stamp,.paid-stamp-thermal{display:none!important;}")
                append("\n")
            } else if (isOrderPaidForWebBill(order)) {
                append(".k58-paid,.k80-paid,.paid-stamp,.paid-stamp-thermal{display:block!important;}")
                append("\n")
            }
        }

        // The visibility rules come after the paper rules. Where selectors have equal specificity
        // and both use !important, the later display rule wins.
        val css = "<style data-lk24h-thermal-app-override>" +
            "html,body{margin:0!important;padding:0!important;background:#fff!important;overflow-x:hidden!important;-webkit-print-color-adjust:exact;print-color-adjust:exact;}" +
            "img,svg,canvas{max-width:100%!important;height:auto!important}" +
            "*{box-sizing:border-box!important}" +
            diagnosticCss + visibilityCss +
            "</style>"

        // Injects the style before the first closing head tag, matched in any letter case. A
        // document with no head tag gets the style prepended instead.
        return if (preparedHtml.contains("</head>", ignoreCase = true)) {
            Regex("(?i)</head>").replaceFirst(preparedHtml, "$css</head>")
        } else {
            css + preparedHtml
        }
    }

    // === BEGIN: Paper-aware printing helpers (K58 default; separate K80) ===
    private fun paperOptDouble(isK80: Boolean, s: JSONObject, base: String, def: Double): Double {
        val suffix = if (isK80) "k80" else "k58"
        val perPaperKey = "${base}_${suffix}"
        return when {
            s.has(perPaperKey) -> s.optDouble(perPaperKey, def) // override riêng theo khổ
            s.has(base) -> s.optDouble(base, def)               // cấu hình chung
            else -> def
        }
    }

    /**
     * Locale.US keeps the decimal point a dot, as CSS requires, whatever the device locale is.
     */
    private fun cssNum(v: Float): String = String.format(Locale.US, "%.2f", v)

    /**
     * Any value other than left or right, including an empty string, falls back to center.
     */
    private fun alignValue(v: String): String = when (v.lowercase()) {
        "left" -> "left"
        "right" -> "right"
        else -> "center"
    }

    internal fun wrapHtmlForThermalRender(
        rawHtml: String,
        paper: String,
        targetPrintWidthPx: Int,
        userScale: Float = 1.0f
    ): String {
        // The user scale is clamped to 0.60–1.60, so a bad font scale cannot shrink the page to
        // nothing or blow it far past the paper.
        val safeScale = userScale.coerceIn(0.60f, 1.60f)
        val viewport = "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no\">"

        val css: String
        if (containsThermalReceiptMarkup(rawHtml)) {
            val isK80 = paper.equals("k80", ignoreCase = true)
            val paperClass = if (isK80) "receiptThermalK80" else "receiptThermalK58"

            css = """
            <style>
              html, body {
                margin:0 !important;
                padding:0 !important;
                background:#fff !important;
                overflow:hidden !important;
                -webkit-print-color-adjust: exact;
                print-color-adjust: exact;
              }
              body {
                display:block !important;
              }
              #$paperClass,
              .receipt,
              .receipt-k58,
              .receipt-k80 {
                margin:0 !important;
                box-shadow:none !important;
                transform-origin: top left !important;
              }
              img, svg, canvas { max-width:100% !important; height:auto !important; }
              * { box-sizing:border-box; }
            </style>
            """.trimIndent()
        } else {
            // The body is laid out wider by the inverse of the zoom, so after zoom it fills the
            // print width. For example, 384 / 1.2 gives 320px, and 384 / 1.6 gives 240px, which is
            // also the floor.
            val previewWidthPx = ((targetPrintWidthPx / safeScale).toInt()).coerceAtLeast(240)
            css = """
            <style>
              html, body { margin:0 !important; padding:0 !important; background:#fff !important; }
              body {
                width:${previewWidthPx}px !important;
                max-width:${previewWidthPx}px !important;
                overflow-x:hidden !important;
                -webkit-print-color-adjust: exact;
                print-color-adjust: exact;
                background:#fff !important;
                zoom:${String.format(Locale.US, "%.3f", safeScale)};
                transform-origin: top left;
              }
              img, svg, canvas { max-width:100% !important; height:auto !important; }
              * { box-sizing:border-box; }
            </style>
            """.trimIndent()
        }

        // The styles go in just before the first </head>, matched case-insensitively, so they load
        // after any head styles the page already has. A fragment with no head is wrapped in a full
        // document instead.
        return if (rawHtml.contains("</head>", ignoreCase = true)) {
            rawHtml.replaceFirst(Regex("(?i)</head>"), viewport + css + "</head>")
        } else {
            "<html><head>$viewport$css</head><body>$rawHtml</body></html>"
        }
    }

    /**
     * Pattern order sets priority: a direct QR image URL is preferred over the PHP endpoints. The
     * result is an empty string when the input is blank, nothing matches, or the regex throws.
     */
    private fun extractFirstReceiptQrUrlFromHtml(html: String): String {
        if (html.isBlank()) return ""
        return try {
            val patterns = listOf(
                Regex("https?://[^\"'\\s>]+(?:vietqr\\.io/image/|api\\.qrserver\\.com/v1/create-qr-code/)[^\"'\\s>]*", RegexOption.IGNORE_CASE),
                Regex("https?://[^\"'\\s>]+/api/(?:vietqr_img_embed|generate_vietqr)\\.php[^\"'\\s>]*", RegexOption.IGNORE_CASE)
            )
            patterns.asSequence()
                .mapNotNull { pattern -> pattern.find(html)?.value?.trim() }
                .firstOrNull()
                .orEmpty()
        } catch (_: Exception) {
            ""
        }
    }

    internal fun waitForWebViewContentReady(
        webView: WebView,
        paper: String,
        attempt: Int = 0,
        maxAttempts: Int = 14,
        onReady: (cropLeftPx: Int, cropTopPx: Int, widthPx: Int, contentHeightPx: Int) -> Unit
    ) {
        val isK80 = paper.equals("k80", ignoreCase = true)
        val paperClass = if (isK80) "receiptThermalK80" else "receiptThermalK58"
        val scopeSelector = if (isK80) ".receipt-k80" else ".receipt-k58"
        // The receipt element is looked up from the most to the least specific selector, falling
        // back to body and then documentElement.
        val js = """
            (function() {
              var receipt = document.getElementById('$paperClass')
                || document.querySelector('#$paperClass')
                || document.querySelector('$scopeSelector')
                || document.querySelector('.receipt[data-paper="${paper.lowercase()}"]')
                || document.querySelector('.receipt');
              var target = receipt || document.body || document.documentElement;
              var d=document.documentElement,b=document.body;
              var rect = target && target.getBoundingClientRect ? target.getBoundingClientRect() : {left:0,top:0,width:0,height:0};
              var x=Math.max(0, Math.floor(rect.left || 0));
              var y=Math.max(0, Math.floor(rect.top || 0));
              var h=Math.max(
                Math.ceil(rect.height || 0),
                target ? target.scrollHeight : 0,
                target ? target.offsetHeight : 0,
                d ? d.scrollHeight : 0,
                d ? d.offsetHeight : 0,
                b ? b.scrollHeight : 0,
                b ? b.offsetHeight : 0
              );
              var w=Math.max(
                Math.ceil(rect.width || 0),
                target ? target.scrollWidth : 0,
                target ? target.offsetWidth : 0,
                d ? d.scrollWidth : 0,
                d ? d.offsetWidth : 0,
                b ? b.scrollWidth : 0,
                b ? b.offsetWidth : 0
              );
              var imgs=(document.images && document.images.length)
                ? Array.prototype.every.call(document.images, function(i){ return !!i.complete && (!i.decode || i.naturalWidth > 0); })
                : true;
              var fontsReady = true;
              try {
                if (document.fonts && document.fonts.status) {
                  fontsReady = document.fonts.status === "loaded";
                }
              } catch (e) {}
              return x + '|' + y + '|' + Math.ceil(w) + '|' + Math.ceil(h) + '|' + (imgs ? '1' : '0') + '|' + document.readyState + '|' + (fontsReady ? '1' : '0');
            })();
        """.trimIndent()

        webView.evaluateJavascript(js) { raw ->
            val decoded = decodeJsString(raw)
            // The fields arrive in this order, joined by '|': left, top, width, height,
            // imagesReady, readyState, fontsReady.
            val parts = decoded.split("|")
            val cropLeftPx = parts.getOrNull(0)?.trim()?.toIntOrNull() ?: 0
            val cropTopPx = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: 0
            val widthPx = parts.getOrNull(2)?.trim()?.toIntOrNull() ?: 0
            // If the height field is missing or not a number, the WebView's own contentHeight is
            // used.
            val contentHeightPx = parts.getOrNull(3)?.trim()?.toIntOrNull() ?: webView.contentHeight
            val imagesReady = parts.getOrNull(4) == "1"
            val readyState = parts.getOrNull(5)?.trim()?.lowercase().orEmpty()
            val fontsReady = parts.getOrNull(6) == "1"

            // The page is polled until it reports a height, decoded images, loaded fonts and
            // readyState "complete". After maxAttempts (14 retries at 180ms, about 2.5s) it is
            // captured anyway, with a height of at least webView.contentHeight and never below 1.
            if (contentHeightPx <= 0 || !imagesReady || !fontsReady || readyState != "complete") {
                if (attempt >= maxAttempts) {
                    onReady(
                        cropLeftPx,
                        cropTopPx,
                        widthPx,
                        max(contentHeightPx, max(webView.contentHeight, 1))
                    )
                    return@evaluateJavascript
                }
                Handler(Looper.getMainLooper()).postDelayed({
                    waitForWebViewContentReady(webView, paper, attempt + 1, maxAttempts, onReady)
                }, 180)
                return@evaluateJavascript
            }

            onReady(cropLeftPx, cropTopPx, widthPx, contentHeightPx)
        }
    }

    internal fun snapshotWebViewSlices(
        webView: WebView,
        cropLeftPx: Int,
        cropTopPx: Int,
        widthPx: Int,
        contentHeightPx: Int
    ): List<Bitmap> {
        // Each slice is capped at 1080px in height, or 1440px on screens whose smallest width is
        // 600dp or more, to keep each ARGB bitmap bounded.
        val snapshotHeightLimit = if (resources.configuration.smallestScreenWidthDp >= 600) 1440 else 1080
        val slices = mutableListOf<Bitmap>()
        var offset = 0
        while (offset < contentHeightPx) {
            val sliceHeight = min(snapshotHeightLimit, contentHeightPx - offset)
            val bitmap = Bitmap.createBitmap(widthPx, sliceHeight, Bitmap.Config.ARGB_8888)
            Canvas(bitmap).apply {
                drawColor(Color.WHITE)
                save()
                // The negative translate moves the crop origin plus the current slice offset to
                // (0,0), so consecutive slices cover consecutive bands of the receipt.
                translate(-cropLeftPx.toFloat(), -(cropTopPx + offset).toFloat())
                webView.draw(this)
                restore()
            }
            slices += bitmap
            offset += sliceHeight
        }
        return slices
    }

    /**
     * This returns the smallest box holding every pixel that is not near-white, with right and
     * bottom exclusive. It returns null for an empty or all-white bitmap.
     */
    private fun findBitmapContentBounds(bitmap: Bitmap, whiteThreshold: Int = 245): Rect? {
        if (bitmap.width <= 0 || bitmap.height <= 0) return null

        var left = bitmap.width
        var top = bitmap.height
        var right = -1
        var bottom = -1

        for (y in 0 until bitmap.height) {
            for (x in 0 until bitmap.width) {
                val pixel = bitmap.getPixel(x, y)
                val alpha = Color.alpha(pixel)
                // Pixels that are almost fully transparent are ignored, whatever their colour.
                if (alpha <= 12) continue
                val red = Color.red(pixel)
                val green = Color.green(pixel)
                val blue = Color.blue(pixel)
                val minChannel = minOf(red, green, blue)
                // A pixel counts as ink when even its lightest channel is at or below the
                // threshold, so light grey at 245 still counts but 246 and above do not.
                if (minChannel <= whiteThreshold) {
                    if (x < left) left = x
                    if (x > right) right = x
                    if (y < top) top = y
                    if (y > bottom) bottom = y
                }
            }
        }

        return if (right >= left && bottom >= top) {
            Rect(left, top, right + 1, bottom + 1)
        } else {
            null
        }
    }

    /**
     * Every slice is cropped to the same horizontal span, the union of content across all slices.
     * Only the first and last slices with content are trimmed vertically, so the slices in between
     * still join without gaps. Input bitmaps are recycled here, so the caller must not reuse them.
     */
    internal fun trimAndScaleReceiptBitmaps(bitmaps: List<Bitmap>, targetPrintWidthPx: Int): List<Bitmap> {
        if (bitmaps.isEmpty()) return bitmaps

        val bounds = bitmaps.map { bitmap -> findBitmapContentBounds(bitmap, whiteThreshold = 245) }
        val activeBounds = bounds.withIndex().mapNotNull { (index, rect) -> rect?.let { index to it } }
        // If every slice is blank, the input is returned untouched and nothing is recycled.
        if (activeBounds.isEmpty()) return bitmaps

        val globalLeft = activeBounds.minOf { (_, rect) -> rect.left }.coerceAtLeast(0)
        // The right edge is clamped to the first slice's width, which assumes all slices share
        // that width.
        val globalRight = activeBounds.maxOf { (_, rect) -> rect.right }.coerceAtMost(bitmaps.first().width)
        val safeRenderedWidth = (globalRight - globalLeft).coerceAtLeast(1)

        val firstContentIndex = activeBounds.first().first
        val lastContentIndex = activeBounds.last().first
        val contentOuterPaddingPx = 4

        return bitmaps.mapIndexed { index, bitmap ->
            val rect = bounds[index]
            val cropTop = if (index == firstContentIndex) rect?.top?.coerceAtLeast(0) ?: 0 else 0
            val cropBottom = if (index == lastContentIndex) rect?.bottom?.coerceAtMost(bitmap.height) ?: bitmap.height else bitmap.height

            // These clamps keep the source region inside the bitmap and at least 1px tall, even
            // when the bounds are null or degenerate.
            val safeTop = cropTop.coerceIn(0, bitmap.height - 1)
            val safeBottom = cropBottom.coerceIn(safeTop + 1, bitmap.height)
            val safeLeft = globalLeft.coerceAtMost(bitmap.width - 1)
            val safeWidth = safeRenderedWidth.coerceAtMost(bitmap.width - globalLeft)
            val safeHeight = (safeBottom - safeTop).coerceAtLeast(1)

            val normalized = Bitmap.createBitmap(bitmap, safeLeft, safeTop, safeWidth, safeHeight)

            // This reserves 4px on each side. For example, 384 gives 376, and 576 gives 568. The
            // width never drops below 16.
            val innerPrintableWidth = (targetPrintWidthPx - contentOuterPaddingPx * 2).coerceAtLeast(16)
            val scaled = if (normalized.width != innerPrintableWidth) {
                // The height is scaled by the same ratio to keep the aspect. For example, a
                // 300x500 crop scaled to 376 wide becomes 626 tall.
                val scaledHeight = ((normalized.height.toFloat() * innerPrintableWidth.toFloat()) / normalized.width.toFloat())
                    .toInt()
                    .coerceAtLeast(1)
                Bitmap.createScaledBitmap(normalized, innerPrintableWidth, scaledHeight, true)
            } else {
                normalized
            }

            val outerCanvas = Bitmap.createBitmap(targetPrintWidthPx, scaled.height, Bitmap.Config.ARGB_8888)
            Canvas(outerCanvas).apply {
                drawColor(Color.WHITE)
                drawBitmap(
                    scaled,
                    contentOuterPaddingPx.toFloat(),
                    0f,
                    Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
                )
            }

            // The intermediate crop is freed only when scaling produced a separate bitmap.
            if (scaled !== normalized) {
                try {
                    if (!normalized.isRecycled) normalized.recycle()
                } catch (_: Exception) {}
            }
            try {
                if (bitmap !== outerCanvas && !bitmap.isRecycled) {
                    bitmap.recycle()
                }
            } catch (_: Exception) {}

            outerCanvas
        }
    }

    private suspend fun renderHtmlReceiptToBitmaps(
        html: String,
        baseUrl: String,
        paper: String,
        fontScale: Float = 1.0f
    ): List<Bitmap> = withContext(Dispatchers.Main) {
        // Printable dot width of the thermal head for the chosen paper size
        val targetPrintWidthPx = if (paper.equals("k80", ignoreCase = true)) 576 else 384
        suspendCancellableCoroutine<List<Bitmap>> { continuation ->
            val webView = WebView(this@MainActivity)
            webView.settings.javaScriptEnabled = true
            webView.setBackgroundColor(Color.WHITE)
            // The WebView is never attached to a window, so it is measured and laid out by hand at
            // the print width to give the page a real viewport.
            webView.measure(
                View.MeasureSpec.makeMeasureSpec(targetPrintWidthPx, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            webView.layout(0, 0, targetPrintWidthPx, max(webView.measuredHeight, 1))
            // This flag ensures capture happens only once.
            var started = false
            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String?) {
                    // onPageFinished may fire more than once; capture only once
                    if (started) return
                    started = true
                    waitForWebViewContentReady(view, paper) { cropLeftPx, cropTopPx, widthPx, contentHeightPx ->
                        val sliceWidth = if (widthPx > 0) widthPx else targetPrintWidthPx
                        // The layout must reach cropLeft + sliceWidth, or the right side of the
                        // receipt would fall outside the drawn area.
                        val layoutWidth = max(targetPrintWidthPx, cropLeftPx + sliceWidth)
                        val layoutHeight = max(cropTopPx + contentHeightPx, 1)
                        view.measure(
                            View.MeasureSpec.makeMeasureSpec(layoutWidth, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(layoutHeight, View.MeasureSpec.EXACTLY)
                        )
                        view.layout(0, 0, layoutWidth, layoutHeight)
                        val slices = snapshotWebViewSlices(view, cropLeftPx, cropTopPx, sliceWidth, contentHeightPx)
                        val result = trimAndScaleReceiptBitmaps(slices, targetPrintWidthPx)
                        // The WebView is destroyed only after all slices have been drawn from it.
                        view.destroy()
                        // A continuation that has already been cancelled is not resumed.
                        if (continuation.isActive) continuation.resume(result)
                    }
                }
            }
            webView.loadDataWithBaseURL(
                baseUrl,
                wrapHtmlForThermalRender(html, paper, targetPrintWidthPx, fontScale),
                "text/html",
                "UTF-8",
                null
            )
        }
    }
    // === END: Paper-aware printing helpers ===

    // Builds the rendered receipt from a JSON payload, choosing between web bitmaps, the formatter's
    // bitmap preview and native text.

    internal suspend fun prepareRenderedReceiptFromJson(json: String, forPreview: Boolean): RenderedReceipt? {
        val payloadJson = JSONObject(json)
        val mergedPayload = applyAppPrinterSettings(payloadJson)
        // Missing paper defaults to "k58", and case is folded before the paper width and transport
        // tuning use it.
        val paper = mergedPayload.optString("paper", "k58").lowercase(Locale.ROOT)
        val paperChars = paperCharsFor(paper)
        val mergedSettings = mergedPayload.optJSONObject("settings") ?: JSONObject()
        val baseConfig = tuneConfigForTransport(getPrinterSettings(this).toFormatterConfig(), paper)

        // Payload settings override the stored printer settings; blank strings fall back to them.
        val tunedConfig = baseConfig.copy(
            renderMode = mergedSettings.optString("render_mode", baseConfig.renderMode)
                .ifBlank { baseConfig.renderMode },
            codepage = mergedSettings.optString("codepage", baseConfig.codepage)
                .ifBlank { baseConfig.codepage },
            showQr = mergedSettings.optBoolean("show_qr", baseConfig.showQr),
            showPoweredBy = mergedSettings.optBoolean("show_powered_by", baseConfig.showPoweredBy),
            contentPadding = mergedSettings.optDouble("content_padding", baseConfig.contentPadding.toDouble())
                .toFloat().coerceIn(0.0f, 40.0f),
            escFont = mergedSettings.optString("esc_font", baseConfig.escFont)
                .ifBlank { baseConfig.escFont },
            textStyle = mergedSettings.optString("text_style", baseConfig.textStyle)
                .ifBlank { baseConfig.textStyle },
            darknessLevel = mergedSettings.optInt("darkness_level", baseConfig.darknessLevel).coerceIn(1, 5),
            fontScale = mergedSettings.optDouble("font_scale", baseConfig.fontScale.toDouble())
                .toFloat().coerceIn(0.6f, 2.0f),
            lineSpacing = mergedSettings.optString("line_spacing", baseConfig.lineSpacing)
                .ifBlank { baseConfig.lineSpacing },
            paymentPrintMode = mergedSettings.optString("payment_print_mode", baseConfig.paymentPrintMode)
                .ifBlank { baseConfig.paymentPrintMode },
            paymentTextAlign = mergedSettings.optString("payment_text_align", baseConfig.paymentTextAlign)
                .ifBlank { baseConfig.paymentTextAlign },
            qrAlign = mergedSettings.optString("qr_align", baseConfig.qrAlign)
                .ifBlank { baseConfig.qrAlign },
            qrScale = mergedSettings.optDouble("qr_scale", baseConfig.qrScale.toDouble())
                .toFloat().coerceIn(0.3f, 1.2f),
            storeNameScale = mergedSettings.optDouble("store_name_scale", baseConfig.storeNameScale.toDouble())
                .toFloat().coerceIn(1.1f, 1.8f),
            hidePaymentStatusBlock = mergedSettings.optBoolean(
                "hide_payment_status_block",
                baseConfig.hidePaymentStatusBlock
            ),
            layoutProfile = mergedSettings.optString("receipt_layout_profile", baseConfig.layoutProfile)
                .ifBlank { baseConfig.layoutProfile }
        )

        // Compared case-insensitively, so "Text" also selects native text.
        val isTextMode = tunedConfig.renderMode.lowercase(Locale.ROOT) == "text"
        val invoiceMode = mergedPayload.optString("invoice_render_mode", "").lowercase(Locale.ROOT)
        val invoiceHtml = mergedPayload.optString("invoice_html", "")
        val invoiceBaseUrl = mergedPayload.optString("invoice_base_url", "https://receipts.example")
        val layoutSyncMode = mergedSettings.optString("layout_sync_mode", "prefer_web").lowercase(Locale.ROOT)
        // Read raw, with no fallback to the stored layout profile, so only a payload value can
        // enable webmatch.
        val payloadLayoutProfile = mergedSettings.optString("receipt_layout_profile", "").lowercase(Locale.ROOT)
        val isWebMatch = payloadLayoutProfile.contains("webmatch") || invoiceMode.contains("webmatch")
        // Blank HTML disables web rendering in every sync mode. Otherwise strict_web always uses
        // it, prefer_web needs a non-text mode, and any other mode also needs invoice_render_mode
        // "web_bitmap" or a "webmatch" profile or mode.
        val useWebBitmap = invoiceHtml.isNotBlank() && when (layoutSyncMode) {
            "strict_web" -> true
            "prefer_web" -> !isTextMode
            else -> !isTextMode && (invoiceMode == "web_bitmap" || isWebMatch)
        }

        // Any non-text render mode with HTML takes this path, whatever layout_sync_mode says, so
        // the only extra case useWebBitmap adds is strict_web in text mode.
        if (useWebBitmap || (!isTextMode && invoiceHtml.isNotBlank())) {
            // The HTML path always rasterises, so its config records bitmap even when the stored
            // mode differs.
            val htmlConfig = tunedConfig.copy(renderMode = "bitmap")
            val adaptedHtml = injectThermalHtmlAppOverrides(invoiceHtml, mergedPayload, paper)
            val bitmaps = renderHtmlReceiptToBitmaps(adaptedHtml, invoiceBaseUrl, paper, htmlConfig.fontScale)
            // An empty bitmap list is not returned: in bitmap mode it falls through to the
            // formatter preview, and in text mode to native text.
            if (bitmaps.isNotEmpty()) {
                return RenderedReceipt(
                    bitmaps,
                    htmlConfig,
                    paper,
                    "web_bitmap",
                    previewHtml = adaptedHtml,
                    previewBaseUrl = invoiceBaseUrl
                )
            }
        }

        if (!isTextMode) {
            val previewBitmaps = ReceiptFormatter.buildPreviewBitmaps(mergedPayload, paperChars, tunedConfig)
            // A null result means bitmap mode produced nothing; native text is never tried as a
            // fallback here.
            return if (previewBitmaps.isNotEmpty()) {
                RenderedReceipt(previewBitmaps, tunedConfig, paper, "formatter_bitmap", previewKind = "bitmap")
            } else {
                null
            }
        }

        val nativePreview = ReceiptFormatter.buildNativeTextPreviewDocument(mergedPayload, paperChars, tunedConfig)
        // Both branches return the same document and differ only in the source label, so callers
        // can tell preview from direct printing.
        if (forPreview) {
            return RenderedReceipt(
                emptyList(), tunedConfig, paper, "native_preview_html",
                mergedPayload.toString(), nativePreview.html, "https://receipts.example", "native_text"
            )
        }
        return RenderedReceipt(
            emptyList(), tunedConfig, paper, "native_text_direct",
            mergedPayload.toString(), nativePreview.html, "https://receipts.example", "native_text"
        )
    }

    internal fun showReceiptPreviewDialog(rendered: RenderedReceipt) {
        // Closing the previous dialog runs its dismiss listener, which recycles that receipt
        // unless it was handed to printing.
        activePreviewDialog?.dismiss()

        // A smallest width of at least 600dp counts as tablet. Padding is 18dp on tablets and 12dp
        // otherwise, so 12dp at density 2 gives 24px.
        val isTablet = resources.configuration.smallestScreenWidthDp >= 600
        val density = resources.displayMetrics.density
        val padPx = ((if (isTablet) 18 else 12) * density).toInt()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padPx, padPx, padPx, padPx / 2)
        }
        val title = TextView(this).apply {
            // A cp437 codepage, after trimming and ignoring case, gets the "không dấu" label. Any
            // other codepage is labelled "có dấu".
            val nativeLabel = if (rendered.config.codepage.trim().lowercase(Locale.ROOT) == "cp437") "native không dấu" else "native có dấu"
            text = "Xem trước hóa đơn ${rendered.paper.uppercase(Locale.ROOT)} (" + when (rendered.source) {
                "native_preview_html" -> "$nativeLabel v30 html review"
                "native_preview_exact_bitmap" -> "$nativeLabel v30 exact review"
                "web_bitmap" -> "web bitmap đồng bộ hệ thống"
                else -> "bitmap"
            } + ")"
            setTextColor(Color.BLACK)
            textSize = if (isTablet) 18f else 16f
            setPadding(0, 0, 0, padPx / 2)
        }
        root.addView(title)
        val note = TextView(this).apply {
            val nativeNote = if (rendered.config.codepage.trim().lowercase(Locale.ROOT) == "cp437") {
                "Native không dấu đang dùng cp437; các dòng hybrid quan trọng cũng sẽ được chuẩn hóa không dấu để bill đồng nhất hơn trên máy in kén bảng mã."
            } else {
                "Native có dấu đang dùng cp1258; với nhóm K58 Bluetooth kén font, app sẽ tự tăng mức hybrid an toàn để giữ tiếng Việt và bố cục ổn định hơn."
            }
            text = when (rendered.source) {
                "native_preview_html" -> "Preview này đang hiển thị đúng tài liệu native text để bạn kiểm tra bố cục trước khi in. Khi bấm In ngay, app sẽ in bằng native text thật thay vì ép review thành bitmap. $nativeNote"
                "native_preview_exact_bitmap" -> "Preview này chính là raster/hybrid exact K58/K80 sẽ gửi xuống máy in khi bạn bấm In ngay. Bill v30 đã siết thêm combo/topping nhiều cấp, block con dài, ghi chú nhiều lớp và vị trí số tiền ở K58 để bill native bám web hơn. $nativeNote"
                "web_bitmap" -> "Preview này đang dùng đúng bitmap K58/K80 đã render từ thermal HTML của web, nên bố cục review và bản in sẽ khớp nhau."
                else -> "Preview đang dùng đúng bitmap theo cài đặt máy in. Review sao thì in đúng như vậy."
            }
            setTextColor(Color.parseColor("#555555"))
            textSize = if (isTablet) 14f else 13f
            setPadding(0, 0, 0, padPx / 2)
        }
        root.addView(note)

        val controls = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, 0, 0, (8 * density).toInt())
        }
        val btnMinus = android.widget.Button(this).apply { text = "-" }
        val zoomLabel = TextView(this).apply {
            text = "100%"
            textSize = if (isTablet) 14f else 13f
            setTextColor(Color.parseColor("#444444"))
            setPadding((10 * density).toInt(), (10 * density).toInt(), (10 * density).toInt(), 0)
        }
        val btnPlus = android.widget.Button(this).apply { text = "+" }
        val spacer = View(this).apply { layoutParams = LinearLayout.LayoutParams(0, 1, 1f) }
        val btnFit = android.widget.Button(this).apply { text = "Vừa màn" }
        controls.addView(btnMinus)
        controls.addView(zoomLabel)
        controls.addView(btnPlus)
        controls.addView(spacer)
        controls.addView(btnFit)
        root.addView(controls)

        // Set only when the receipt goes to printing or is deferred. The dismiss listener then
        // skips recycling, because the print job still needs the bitmaps.
        var handedOffToPrint = false
        val dialog = AlertDialog.Builder(this)
            .setView(root)
            .setNegativeButton("Đóng", null)
            .setPositiveButton("In ngay", null)
            .create()

        // HTML preview is used only when there are no bitmaps, the source is web_bitmap or
        // native_preview_html, and the HTML is not blank. Every other case shows the bitmaps.
        val previewHtml = rendered.previewHtml?.takeIf {
            rendered.bitmaps.isEmpty() && (rendered.source == "web_bitmap" || rendered.source == "native_preview_html") && it.isNotBlank()
        }
        if (previewHtml != null) {
            var zoomPct = 100
            val previewHost = FrameLayout(this).apply { setBackgroundColor(Color.WHITE) }
            val webView = WebView(this).apply {
                setBackgroundColor(Color.WHITE)
                isVerticalScrollBarEnabled = true
                isHorizontalScrollBarEnabled = true
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.loadsImagesAutomatically = true
                // The HTML is loaded as data, so file and content URLs are not needed.
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                settings.defaultTextEncodingName = "utf-8"
                settings.builtInZoomControls = true
                settings.displayZoomControls = false
                settings.setSupportZoom(true)
                settings.textZoom = 100
                webChromeClient = object : WebChromeClient() {
                    override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                        Log.d("PreviewReceipt", "WEB ${message.messageLevel()} :: ${message.message()} @ ${message.sourceId()}:${message.lineNumber()}")
                        // Returning true consumes console messages after logging them under the
                        // PreviewReceipt tag.
                        return true
                    }
                }
            }
            previewHost.addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            // Zero height with weight 1 makes the preview fill whatever space is left below the
            // controls.
            root.addView(previewHost, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

            // These are pixel widths for the wrapped HTML: 552 for K80 native HTML, 576 for other
            // K80, and 384 for any other paper.
            val previewWidth = when {
                rendered.paper.equals("k80", ignoreCase = true) && rendered.source == "native_preview_html" -> 552
                rendered.paper.equals("k80", ignoreCase = true) -> 576
                else -> 384
            }
            val wrappedHtml = wrapHtmlForThermalRender(previewHtml, rendered.paper, previewWidth, 1f)

            fun reloadFitWidth() {
                zoomPct = 100
                zoomLabel.text = "Vừa màn"
                // A scale of 0 drops any manual zoom. With overview mode on, the page fits the
                // screen width again.
                webView.setInitialScale(0)
                // Relative URLs in the HTML resolve against this base. The fixed URL is used when
                // none is given.
                webView.loadDataWithBaseURL(rendered.previewBaseUrl ?: "https://receipt.example", wrappedHtml, "text/html", "UTF-8", null)
            }

            btnMinus.setOnClickListener {
                if (webView.zoomOut()) {
                    // The percentage only estimates the WebView zoom and drifts. For example, 100
                    // goes to 86 on minus, then to 98 on plus, not back to 100. It changes only
                    // when the WebView actually zoomed, and stays within 25–400.
                    zoomPct = (zoomPct / 1.15f).toInt().coerceAtLeast(25)
                    zoomLabel.text = "${zoomPct}%"
                }
            }
            btnPlus.setOnClickListener {
                if (webView.zoomIn()) {
                    zoomPct = (zoomPct * 1.15f).toInt().coerceAtMost(400)
                    zoomLabel.text = "${zoomPct}%"
                }
            }
            btnFit.setOnClickListener {
                reloadFitWidth()
            }
            reloadFitWidth()
        } else {
            val scroll = ScrollView(this).apply { isFillViewport = true }
            val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = (10 * density).toInt()
            }
            rendered.bitmaps.forEach { bmp ->
                val image = ImageView(this).apply {
                    setImageBitmap(bmp)
                    adjustViewBounds = true
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setBackgroundColor(Color.WHITE)
                    layoutParams = params
                }
                content.addView(image)
            }
            scroll.addView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            // Bitmaps scale to the dialog width, so manual zoom is disabled.
            btnMinus.isEnabled = false
            btnPlus.isEnabled = false
            btnFit.isEnabled = false
            zoomLabel.text = "Auto"
        }

        dialog.setOnShowListener {
            // The window size is applied after show so the dialog takes 96% of screen width and
            // 94% of screen height.
            dialog.window?.setLayout((resources.displayMetrics.widthPixels * 0.96f).toInt(), (resources.displayMetrics.heightPixels * 0.94f).toInt())
            // The click listener is attached after show, replacing the builder's null one.
            // Otherwise every tap on "In ngay" would close the dialog, even when the printer is
            // not configured and the toast must show over an open preview.
            dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                // There are three outcomes. If the printer is ready, the dialog closes and the job
                // starts. If it is not ready but a pending print is stored, the dialog closes and
                // the receipt is kept. Otherwise the dialog stays open.
                val started = if (ensurePrinterReadyOrDefer(rendered = rendered)) {
                    handedOffToPrint = true
                    dialog.dismiss()
                    lifecycleScope.launch { doPrintRenderedReceipt(rendered) }
                    true
                } else if (pendingRenderedPrint != null) {
                    handedOffToPrint = true
                    dialog.dismiss()
                    true
                } else {
                    false
                }
                if (!started) {
                    Toast.makeText(this, "Hãy chọn cấu hình máy in trước khi in.", Toast.LENGTH_SHORT).show()
                }
            }
        }
        dialog.setOnDismissListener {
            activePreviewDialog = null
            if (!handedOffToPrint) {
                recycleRenderedReceipt(rendered)
            }
        }
        dialog.show()
        // This is assigned after show. The dismiss listener clears it back to null.
        activePreviewDialog = dialog
    }

    fun handlePreviewReceiptFromJs(json: String) {
        lifecycleScope.launch {
            try {
                val rendered = prepareRenderedReceiptFromJson(json, forPreview = true)
                // With no preview data, only a toast is shown and no dialog opens.
                if (rendered == null) {
                    Toast.makeText(this@MainActivity, "Không tạo được dữ liệu xem trước cho hóa đơn này.", Toast.LENGTH_LONG).show()
                    return@launch
                }
                withContext(Dispatchers.Main) {
                    showReceiptPreviewDialog(rendered)
                }
            } catch (e: Exception) {
                android.util.Log.e("PreviewReceipt", "Error", e)
                Toast.makeText(this@MainActivity, "Không xem trước được hóa đơn: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    // ====================================================================
    // PRINT PIPELINE
    // ====================================================================

    /** Sends the rendered receipt to the printer and reports the result in a toast */
    private suspend fun doPrintPreparedReceipt(rendered: RenderedReceipt) {
        val attempt = attemptBitmapPrintAcrossRoutes(rendered)
        withContext(Dispatchers.Main) {
            Toast.makeText(
                this@MainActivity,
                attempt.message ?: if (attempt.success) "Đã in thành công" else "In thất bại",
                if (attempt.success) Toast.LENGTH_SHORT else Toast.LENGTH_LONG
            ).show()
        }
    }

    // Prints the rendered bitmaps when there is no direct-print payload; otherwise prints the JSON on the IO dispatcher.
    internal suspend fun doPrintReceiptInternal(json: String) {
        val rendered = try { prepareRenderedReceiptFromJson(json, forPreview = false) } catch (_: Exception) { null }
        // A receipt that renders and has no direct-print payload prints as bitmaps. A failed
        // render or a present payload falls back to printing the raw JSON on the IO dispatcher.
        if (rendered != null && rendered.directPrintPayloadJson.isNullOrBlank()) {
            doPrintPreparedReceipt(rendered)
            return
        }
        withContext(Dispatchers.IO) {
            printJsonReceipt(json)
        }
    }

    internal suspend fun doPrintRenderedReceipt(rendered: RenderedReceipt) {
        try {
            val directPrintPayload = rendered.directPrintPayloadJson
            // Bitmaps win over a direct-print payload. With neither, the prepared path still runs
            // so the user gets a result toast.
            if (rendered.bitmaps.isNotEmpty()) {
                doPrintPreparedReceipt(rendered)
            } else if (!directPrintPayload.isNullOrBlank()) {
                doPrintReceiptInternal(directPrintPayload)
            } else {
                doPrintPreparedReceipt(rendered)
            }
        } catch (e: Exception) {
            Log.e("PrintReceipt", "Rendered print error", e)
            withContext(Dispatchers.Main) {
                Toast.makeText(this@MainActivity, "Lỗi in hóa đơn: ${e.message}", Toast.LENGTH_LONG).show()
            }
        } finally {
            // Runs on every path, including exceptions, so the caller must not touch the rendered
            // bitmaps afterwards.
            recycleRenderedReceipt(rendered)
        }
    }

    fun handlePrintReceiptFromJs(json: String) {
        if (!ensurePrinterReadyOrDefer(json)) return
        val fingerprint = buildPrintJobFingerprint(json)
        // Only a suppressed duplicate shows a toast; other rejections return silently before any
        // coroutine is launched.
        val acceptance = PrintJobCoordinator.previewDuplicateWindow(fingerprint)
        if (!acceptance.accepted) {
            if (acceptance.duplicateSuppressed) {
                Toast.makeText(this, "App đã bỏ qua lệnh in trùng quá gần nhau", Toast.LENGTH_SHORT).show()
            }
            return
        }
        lifecycleScope.launch {
            handlePrintReceiptJob(fingerprint, json)
        }
    }

    // Returns a copy of the print payload with the saved app printer settings merged into "settings".
    fun applyAppPrinterSettings(payload: JSONObject): JSONObject {
        // Round-tripping through a string builds a separate tree, so the puts below never change
        // the caller's payload.
        val merged = JSONObject(payload.toString())
        // A missing "settings" object is created and attached first, so every later put lands in
        // the returned copy.
        val settings = merged.optJSONObject("settings") ?: JSONObject().also { merged.put("settings", it) }
        val store = merged.optJSONObject("store") ?: JSONObject()
        val order = merged.optJSONObject("order") ?: JSONObject()

        val st = getPrinterSettings(this)

        settings.put("show_qr", st.showQr)
        settings.put("layout_sync_mode", st.layoutSyncMode)
        settings.put("cut_paper", st.cutEnabled)
        val appTailFeed = st.feedBeforeCut.coerceIn(0, 10)
        // The payload can only shorten the tail feed, never lengthen it. For example, app 6 and
        // payload 3 give 3, and app 4 and payload 9 give 4. A missing payload value falls back to
        // the app value.
        val payloadTailFeed = settings.optInt("tail_feed_lines", appTailFeed).coerceIn(0, 10)
        settings.put("tail_feed_lines", Math.min(appTailFeed, payloadTailFeed))
        settings.put("cut_advance_mm", st.cutAdvanceMm.coerceIn(0, 100))
        settings.put("show_powered_by", st.showPoweredBy)
        // The mode comes from the app setting, then the order's own mode, then "both". A blank
        // value at any step counts as unset.
        settings.put("payment_print_mode", st.paymentPrintMode.ifBlank { order.optString("payment_print_mode", "both").ifBlank { "both" } })
        settings.put("payment_text_align", st.paymentTextAlign.ifBlank { "left" })
        settings.put("qr_align", st.qrAlign.ifBlank { "center" })

        // The paper comes from the payload, else from the app setting. Any value other than K80
        // selects the K58 figures below.
        val paperForSettings = (merged.optString("paper", st.paperSize).ifBlank { st.paperSize }).uppercase(Locale.ROOT)
        val isK80Settings = paperForSettings.equals("K80", true)

        val storeScale = if (isK80Settings) st.bitmapStoreScaleK80 else st.bitmapStoreScaleK58
        val paddingValue = if (isK80Settings) st.bitmapPaddingK80 else st.bitmapPaddingK58
        settings.put("store_name_scale", st.storeNameScale)
        settings.put("content_padding", paddingValue)
        settings.put("bitmap_scale_pct_k58", st.bitmapScaleK58)
        settings.put("bitmap_scale_pct_k80", st.bitmapScaleK80)
        settings.put("bitmap_body_scale_pct_k58", st.bitmapBodyScaleK58)
        settings.put("bitmap_body_scale_pct_k80", st.bitmapBodyScaleK80)
        settings.put("bitmap_qr_scale_pct_k58", st.bitmapQrScaleK58)
        settings.put("bitmap_qr_scale_pct_k80", st.bitmapQrScaleK80)
        settings.put("bitmap_store_scale_pct_k58", st.bitmapStoreScaleK58)
        settings.put("bitmap_store_scale_pct_k80", st.bitmapStoreScaleK80)
        settings.put("bitmap_total_scale_pct_k58", st.bitmapTotalScaleK58)
        settings.put("bitmap_total_scale_pct_k80", st.bitmapTotalScaleK80)
        settings.put("bitmap_divider_scale_pct_k58", st.bitmapDividerScaleK58)
        settings.put("bitmap_divider_scale_pct_k80", st.bitmapDividerScaleK80)
        settings.put("bitmap_meta_scale_pct_k58", st.bitmapMetaScaleK58)
        settings.put("bitmap_meta_scale_pct_k80", st.bitmapMetaScaleK80)
        settings.put("bitmap_code_scale_pct_k58", st.bitmapCodeScaleK58)
        settings.put("bitmap_code_scale_pct_k80", st.bitmapCodeScaleK80)
        settings.put("bitmap_block_spacing_pct_k58", st.bitmapBlockSpacingK58)
        settings.put("bitmap_block_spacing_pct_k80", st.bitmapBlockSpacingK80)
        settings.put("content_padding_k58", st.bitmapPaddingK58)
        settings.put("content_padding_k80", st.bitmapPaddingK80)
        // These unsuffixed keys repeat the active paper's values, while the suffixed keys above
        // carry both sizes.
        settings.put("bitmap_store_scale_pct", storeScale)
        settings.put("bitmap_scale_pct", if (isK80Settings) st.bitmapScaleK80 else st.bitmapScaleK58)
        settings.put("bitmap_body_scale_pct", if (isK80Settings) st.bitmapBodyScaleK80 else st.bitmapBodyScaleK58)
        settings.put("bitmap_qr_scale_pct", if (isK80Settings) st.bitmapQrScaleK80 else st.bitmapQrScaleK58)
        settings.put("bitmap_total_scale_pct", if (isK80Settings) st.bitmapTotalScaleK80 else st.bitmapTotalScaleK58)
        settings.put("bitmap_divider_scale_pct", if (isK80Settings) st.bitmapDividerScaleK80 else st.bitmapDividerScaleK58)
        settings.put("bitmap_meta_scale_pct", if (isK80Settings) st.bitmapMetaScaleK80 else st.bitmapMetaScaleK58)
        settings.put("bitmap_code_scale_pct", if (isK80Settings) st.bitmapCodeScaleK80 else st.bitmapCodeScaleK58)
        settings.put("bitmap_block_spacing_pct", if (isK80Settings) st.bitmapBlockSpacingK80 else st.bitmapBlockSpacingK58)
        settings.put("codepage", st.codepage)

        val invoiceMode = merged.optString("invoice_render_mode", "").lowercase(Locale.ROOT)
        val invoiceHtml  = merged.optString("invoice_html", "")
        val payloadLayoutProfile = settings.optString("receipt_layout_profile", "").lowercase(Locale.ROOT)
        val payloadLooksLikeWebMatch = payloadLayoutProfile.contains("webmatch") || invoiceMode.contains("webmatch")

        // The app's render_mode and layout_sync_mode decide whether the web invoice layout is used.
        val preferredRenderMode = st.renderMode.lowercase(Locale.ROOT)
        val layoutSyncMode = st.layoutSyncMode.lowercase(Locale.ROOT)
        val explicitTextMode = preferredRenderMode == "text"
        val explicitBitmapMode = preferredRenderMode == "bitmap"
        // Branch order matters here. strict_web is checked before the app's text mode, and text
        // mode is checked before prefer_web and the payload's webmatch hint. Without invoice_html,
        // the web layout is never preferred.
        val shouldPreferWebLayout = invoiceHtml.isNotBlank() && when {
            layoutSyncMode == "strict_web" -> true
            explicitTextMode -> false
            explicitBitmapMode -> true
            layoutSyncMode == "prefer_web" -> true
            payloadLooksLikeWebMatch -> true
            else -> false
        }

        // Text mode is checked first, so it wins here even when strict_web set
        // shouldPreferWebLayout.
        if (explicitTextMode) {
            settings.put("render_mode", "text")
            merged.put("invoice_render_mode", "native_text_review")
        } else if (explicitBitmapMode || shouldPreferWebLayout) {
            settings.put("render_mode", "bitmap")
            merged.put("invoice_render_mode", "web_bitmap")
        } else {
            // In this branch the payload's invoice_render_mode is left as it was.
            settings.put("render_mode", st.renderMode)
        }
        val qrUrlOverride = extractFirstReceiptQrUrlFromHtml(invoiceHtml)
        settings.put("force_legacy", st.forceLegacyGraphics)
        val payloadQrProvider = settings.optString("qr_provider", st.qrProvider).ifBlank { st.qrProvider }
        val inferredQrProvider = when {
            // A QR URL with the vietqr.io image path sets the provider, whatever the payload or
            // app setting says.
            qrUrlOverride.contains("vietqr.io/image/", ignoreCase = true) -> "vietqr"
            else -> payloadQrProvider
        }
        settings.put("qr_provider", inferredQrProvider)
        if (qrUrlOverride.isNotBlank()) settings.put("qr_image_url_override", qrUrlOverride)
        settings.put("esc_font", st.escFont)
        settings.put("text_style", st.textStyle)
            settings.put("darkness_level", st.darknessLevel.coerceIn(1, 5))
        settings.put("font_scale", st.fontScale)
        settings.put("line_spacing", st.lineSpacing)
        // These defaults apply only when the payload has not already set the key.
        if (!settings.has("qr_scale")) settings.put("qr_scale", if (merged.optString("paper", "K58").equals("K80", true)) 0.70 else 0.58)
        if (!settings.has("bitmap_qr_scale_pct_k58")) settings.put("bitmap_qr_scale_pct_k58", 35.0)
        if (!settings.has("bitmap_qr_scale_pct_k80")) settings.put("bitmap_qr_scale_pct_k80", 35.0)
        if (!settings.has("bitmap_qr_scale_pct")) settings.put("bitmap_qr_scale_pct", 35.0)
        if (!settings.has("receipt_layout_profile")) {
            // A native_text invoice mode keeps its own name as the profile. Anything else gets the
            // fixed webmatch profile.
            settings.put("receipt_layout_profile", if (invoiceMode.startsWith("native_text")) invoiceMode else "lk24h_native_receipt_v5_webmatch_compact_qrfix")
        }

        // This reads back the values written above, so the render mode reflects the text/bitmap
        // decision.
        val renderModeNow = settings.optString("render_mode", st.renderMode).lowercase(Locale.ROOT)
        val codepageNow = settings.optString("codepage", st.codepage).ifBlank { st.codepage }
        val paperNow = merged.optString("paper", st.paperSize).ifBlank { st.paperSize }
        // Text mode on printers needing the safe-hybrid path gets that layout profile and compact spacing.
        if (renderModeNow == "text" && shouldUseSafeHybridNativeText(paperNow, getPrinterType(), st.driverProfile, codepageNow)) {
            val currentLayout = settings.optString(
                "receipt_layout_profile",
                invoiceMode.ifBlank { "lk24h_native_receipt_v5_webmatch_compact_qrfix" }
            )
            // The guard keeps the suffix from being appended again when a payload is processed
            // twice.
            if (!currentLayout.contains("safehybrid", ignoreCase = true)) {
                settings.put("receipt_layout_profile", "${currentLayout}_bt_k58_safehybrid")
            }
            // Only "normal" is tightened. Any other spacing the payload or app chose is kept.
            if (settings.optString("line_spacing", st.lineSpacing).ifBlank { st.lineSpacing }.equals("normal", ignoreCase = true)) {
                settings.put("line_spacing", "compact")
            }
        }

        val finalPaper = merged.optString("paper", "").uppercase(Locale.ROOT)
        // The paper is written back only when the payload had none. It uses the app paper size, or
        // K58 when that is also blank.
        if (finalPaper.isBlank()) merged.put("paper", st.paperSize.ifBlank { "K58" })

        return merged
    }

    private suspend fun printJsonReceipt(json: String) {
        // A payload that is not JSON can't be printed raw either; it is reported as doPrintReceipt reports it.
        try { PrintReceiptInternalWork(json, this).run() } catch (e: org.json.JSONException) { withContext(Dispatchers.Main) { onPrintFailed(e) } }
    }

    private fun onPrintFailed(e: Exception) {
        PrintReceiptToast(this, e).show()
    }

    private fun doPrintReceipt(json: String) {
        lifecycleScope.launch {
            try {
                doPrintReceiptInternal(json)
            } catch (e: Exception) {
                Log.e("PrintReceipt", "Error", e)
                // onPrintFailed is always called on the main dispatcher after the error is logged.
                withContext(Dispatchers.Main) {
                    onPrintFailed(e)
                }
            }
        }
    }
    private fun doPrintBluetooth(
        chunks: List<ByteArray>,
        config: ReceiptFormatter.PrinterConfig
    ) {
        // Checked before resolving the MAC, so no printer is picked while Bluetooth is off.
        if (!printerManager.isBluetoothEnabled()) {
            lifecycleScope.launch(Dispatchers.Main) {
                Toast.makeText(this@MainActivity, "Vui lòng bật Bluetooth trước khi in", Toast.LENGTH_SHORT).show()
            }
            return
        }

        val mac = resolvePrinterMac(autoSelectIfMissing = true)
        // A blank MAC counts as missing, just like null.
        if (mac.isNullOrBlank()) {
            Toast.makeText(this, "Không tìm thấy máy in Bluetooth", Toast.LENGTH_LONG).show()
            return
        }
        val printerName = getPrefs().getString("printer_name", "Máy in")

        // The job runs in lifecycleScope, so it is cancelled if the activity is destroyed
        // mid-print.
        lifecycleScope.launch {
            printerManager.connectAndPrint(mac, chunks, config) { ok, msg ->
                val text = msg ?: if (ok) "Đã gửi lệnh in đến ${printerName}" else "In thất bại"
                Toast.makeText(this@MainActivity, text, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun doPrintWifi(chunks: List<ByteArray>, config: ReceiptFormatter.PrinterConfig) {
        val endpoint = getSavedWifiPrinterEndpoint()

        // No endpoint means nothing is sent and no connection is tried.
        if (endpoint == null) {
            Toast.makeText(this, "Chưa cấu hình máy in WiFi", Toast.LENGTH_LONG).show()
            return
        }

        lifecycleScope.launch {
            wifiPrinterManager.connectAndPrint(endpoint.host, endpoint.port, chunks, config) { ok, msg ->
                Toast.makeText(this@MainActivity, msg ?: if (ok) "Đã gửi lệnh in qua WiFi" else "Lỗi in WiFi", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun doPrintSunmi(chunks: List<ByteArray>, config: ReceiptFormatter.PrinterConfig) {
        lifecycleScope.launch {
            sunmiPrinterManager.connectAndPrint(chunks, config) { ok, msg ->
                Toast.makeText(this@MainActivity, msg ?: if (ok) "Đã gửi lệnh in đến Sunmi" else "Lỗi in Sunmi", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun doPrintSunmiBitmaps(bitmaps: List<Bitmap>, config: ReceiptFormatter.PrinterConfig) {
        lifecycleScope.launch {
            sunmiPrinterManager.connectAndPrintBitmaps(bitmaps, config) { ok, msg ->
                Toast.makeText(this@MainActivity, msg ?: if (ok) "Đã in bitmap exact trên Sunmi" else "Lỗi in bitmap Sunmi", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun doPrintUsb(chunks: List<ByteArray>, config: ReceiptFormatter.PrinterConfig) {
        val vidPid = getSavedUsbVidPid()

        if (vidPid == null) {
            Toast.makeText(
                this,
                "Chưa chọn máy in USB. Hãy chọn trong phần Tiện ích → Máy in USB.",
                Toast.LENGTH_LONG
            ).show()
            // The chooser opens right after the toast so the user can pick a printer without
            // leaving the screen.
            showPrinterChooserDialog()
            return
        }

        val (vid, pid) = vidPid

        val usbManager = getSystemService(Context.USB_SERVICE) as? UsbManager
        if (usbManager == null) {
            Toast.makeText(this, "Thiết bị không hỗ trợ USB", Toast.LENGTH_SHORT).show()
            return
        }

        // Matches on both vendor and product id; with two identical printers attached, whichever
        // deviceList yields first is used.
        val device = usbManager.deviceList.values.firstOrNull { d ->
            d.vendorId == vid && d.productId == pid
        }

        if (device == null) {
            Toast.makeText(
                this,
                "Không tìm thấy máy in USB. Hãy cắm máy in qua OTG rồi thử lại.",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // Only one pending job is kept, so a second print made before the user answers replaces
        // the earlier chunks and config.
        if (!usbManager.hasPermission(device)) {
            // Lưu lại dữ liệu in để in lại sau khi người dùng cho phép quyền USB
            pendingUsbPrint = chunks to config

            UsbPrinterManager.requestPermissionIfNeeded(
                this,
                "com.evdatra.app.USB_PERMISSION",
                device
            )

            Toast.makeText(
                this,
                "Hãy cho phép quyền USB để in, app sẽ tự in lại.",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // Name falls back from the saved name to the product name, then to the device name.
        val printerName = getSavedUsbPrinterName() ?: device.productName ?: device.deviceName

        lifecycleScope.launch {
            usbPrinterManager.connectAndPrint(device, chunks, config) { ok, msg ->
                Toast.makeText(
                    this@MainActivity,
                    msg ?: if (ok) "Đã gửi lệnh in USB tới $printerName" else "In USB thất bại",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * route is required even when the attempt fails; message may be null.
     */
    internal data class PrintAttemptResult(
        val success: Boolean,
        val message: String? = null,
        val route: String,
    )

    /**
     * previewKind defaults to "bitmap"; the direct-print payload and preview fields default to
     * null.
     */
    internal data class RenderedReceipt(
        val bitmaps: List<Bitmap>,
        val config: ReceiptFormatter.PrinterConfig,
        val paper: String,
        val source: String,
        val directPrintPayloadJson: String? = null,
        val previewHtml: String? = null,
        val previewBaseUrl: String? = null,
        val previewKind: String = "bitmap",
    )
}
