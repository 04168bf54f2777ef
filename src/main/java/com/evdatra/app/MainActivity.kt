package com.evdatra.app

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.install.InstallStateUpdatedListener
import java.io.File
import java.util.concurrent.atomic.AtomicLong

class MainActivity : ComponentActivity() {

    private val startUrl = "https://shop.example/"

    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    var mainWebView: WebView? = null

    private var pendingCaptureImageUri: Uri? = null
    private var pendingCaptureVideoUri: Uri? = null

    private var googleSignInClient: GoogleSignInClient? = null

    private var activePreviewDialog: AlertDialog? = null
    private var appUpdateListener: InstallStateUpdatedListener? = null
    private var appUpdateManager: AppUpdateManager? = null
    private var lastSafeBottomPx: Int = 0

    // Native print — pending print payload and its timestamp.
    private var pendingPrintJson: String? = null
    private val pendingPrintTimestamp = AtomicLong(0L)
    private var pendingRenderedPrint: RenderedReceipt? = null

    // USB print waiting for the USB permission result.
    private var pendingUsbPrint: Pair<List<ByteArray>, ReceiptFormatter.PrinterConfig>? = null
    private var usbPermissionReceiver: BroadcastReceiver? = null

    // Geolocation — pending geolocation permission request
    private var pendingGeoOrigin: String? = null
    private var pendingGeoCallback: GeolocationPermissions.Callback? = null

    // Camera/microphone permission request from the WebView
    private var pendingMediaPermissionRequest: PermissionRequest? = null
    private var pendingMediaResources: Array<String>? = null
    private var liveMediaPreflightAsked = false
    private var pendingNativeLivePublishConfig: String? = null

    private var pendingRingtoneKind: String? = null

    // Zalo login state
    private var zaloCodeVerifier: String? = null
    private var zaloTriedWebFallback = false

    private var pendingOpenUrl: String? = null
    private var lastInAppUpdateCheckAtMs: Long = 0L
    private var inAppUpdateStarted = false
    private var inAppUpdateDialogShowing = false

    // Cached FCM token
    private var currentFcmToken: String? = null

    private val printerManager: BluetoothPrinterManager by lazy { BluetoothPrinterManager(this) }
    private val usbPrinterManager: UsbPrinterManager by lazy { UsbPrinterManager(this) }
    private val wifiPrinterManager: WifiPrinterManager by lazy { WifiPrinterManager(this) }
    private val sunmiPrinterManager: SunmiPrinterManager by lazy { SunmiPrinterManager(this) }

    var appVersionName: String = ""

    private val prefs: SharedPreferences by lazy { getSharedPreferences("lk24h_prefs", MODE_PRIVATE) }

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

    private fun buildWebFileChooserIntent(allowMultiple: Boolean, pickerIntent: Intent?): Intent {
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

    // File chooser result: document picks and camera/video captures.
    private val fileChooserLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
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
                else -> {
                    // Only one capture URI is returned: the video one when it was created,
                    // otherwise the image one. Both are created before every chooser launch.
                    pendingCaptureVideoUri?.let { uris.add(it) }
                    if (uris.isEmpty()) pendingCaptureImageUri?.let { uris.add(it) }
                }
            }
        }

        // Duplicate URIs, such as a repeated clip item, are collapsed.
        val finalUris = uris.distinct().toTypedArray()
        // The WebView callback must be answered once per chooser. Null tells the page nothing was
        // picked, which covers cancellation and an empty result.
        cb.onReceiveValue(if (finalUris.isNotEmpty()) finalUris else null)

        // Cleared after answering, so a later result without a pending callback is ignored, and
        // the capture URIs from this launch are not reused.
        filePathCallback = null
        pendingCaptureImageUri = null
        pendingCaptureVideoUri = null
    }
}
