package com.evdatra.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.ServiceWorkerController
import android.webkit.WebSettings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.evdatra.app.ui.theme.EvdatraTheme
import java.io.File
import kotlin.math.max

class MainActivity : ComponentActivity() {

    private var currentFcmToken: String? = null

    private val startUrl: String = BuildConfig.WEB_START_URL

    private var googleSignInClient: GoogleSignInClient? = null

    private var appVersionName: String? = null

    // Receiver nhận kết quả xin quyền USB
    private var usbPermissionReceiver: BroadcastReceiver? = null

    // Chunks + config tạm thời khi chờ user cấp quyền USB
    private var pendingUsbPrint: Pair<List<ByteArray>, ReceiptFormatter.PrinterConfig>? = null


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

        // 1) Lấy URL từ deep link nếu có
        val deeplink = intent?.dataString
        // A null result from normalizing the deep link falls back to the configured start URL.
        val initialUrl = normalizeInAppUrl(deeplink) ?: startUrl

        // 2) Set UI
        setContent {
            EvdatraTheme {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(androidx.compose.ui.graphics.Color.White),
                    contentAlignment = Alignment.TopStart
                ) {
                    WebViewScreen(
                        startUrl = initialUrl,
                        mainActivity = this@MainActivity
                    )
                }
            }
        }

        // Xử lý intent in lúc app khởi động
        handlePrinterIntentActions(intent)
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

}
