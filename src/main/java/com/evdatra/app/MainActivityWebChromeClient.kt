/*
 * Routes a WebView's browser-level callbacks to the hosting activity: geolocation and
 * camera/microphone permission prompts, console logging, page popups and file choosers. Media
 * requests are filtered against the page origin and current grants, then either answered at once
 * or parked in the activity's pending fields while Android runtime permissions are requested with
 * code 103. When a parked request is denied or canceled, all four pending fields are cleared
 * together. Popups get a locked-down throwaway WebView whose first navigation is classified, then
 * loaded in the main WebView, handed off externally or dropped. File chooser calls store the page
 * callback on the activity and launch its chooser launcher, resetting pending chooser and capture
 * state if the launch fails.
 */
package com.evdatra.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Message
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.core.app.ActivityCompat

/**
 * Holds no state of its own; every decision reads or writes fields on the activity passed in.
 */
internal class MainActivityWebChromeClient(
    private val mainActivity: MainActivity,
) : WebChromeClient() {

    /**
     * Geolocation prompts are answered entirely by the activity, which receives the origin and
     * callback unchanged.
     */
    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        mainActivity.handleGeolocationPermission(origin, callback)
    }

    @SuppressLint("InlinedApi")
    override fun onPermissionRequest(request: PermissionRequest?) {
        // A null request has nothing to grant or deny, so it is ignored.
        if (request == null) return

        // The work runs through runOnUiThread because it shows dialogs, requests runtime
        // permissions and writes the activity's pending fields.
        mainActivity.runOnUiThread {
            val rawResources = request.resources ?: emptyArray()
            val origin = request.origin?.toString()
            // The navigation generation is captured before any asynchronous step, so a later check
            // can tell whether the page has moved on since the request arrived.
            val generation = mainActivity.webPermissionNavigationGeneration
            // Filters the requested resources using the origin, the current top-level URL and the
            // present camera and microphone grant state; anything it drops is never granted.
            val resources = WebViewPermissionOriginBindingB39.grantableMediaResources(
                origin = origin,
                topLevelUrl = mainActivity.currentWebPermissionTopLevelUrl(),
                requested = rawResources,
                cameraGranted = mainActivity.isCameraGranted(),
                microphoneGranted = mainActivity.isMicGranted(),
            )
            // Nothing grantable remains, so the request is denied; exceptions from deny are
            // swallowed so the callback returns quietly.
            if (resources.isEmpty()) {
                try { request.deny() } catch (_: Exception) {}
                return@runOnUiThread
            }

            // Fast path: when the activity already holds permissions for every filtered resource,
            // the request is answered immediately.
            if (mainActivity.hasMediaPermissionsFor(resources)) {
                // A request whose origin or generation no longer matches the current page is
                // denied instead of granted.
                if (!mainActivity.isWebPermissionRequestCurrent(origin, generation)) {
                    try { request.deny() } catch (_: Exception) {}
                    return@runOnUiThread
                }
                // If grant throws, deny is tried so the WebView request does not stay unanswered.
                try { request.grant(resources) } catch (_: Exception) {
                    try { request.deny() } catch (_: Exception) {}
                }
                return@runOnUiThread
            }

            // Collects the runtime permissions still missing; e.g. resources [VIDEO, AUDIO] with
            // only the microphone granted yield [CAMERA], and other resource types add nothing.
            val needRuntimePerms = mutableListOf<String>()
            for (res in resources) {
                when (res) {
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE -> {
                        if (!mainActivity.isCameraGranted()) needRuntimePerms += Manifest.permission.CAMERA
                    }
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE -> {
                        if (!mainActivity.isMicGranted()) needRuntimePerms += Manifest.permission.RECORD_AUDIO
                    }
                }
            }

            // No runtime permission is missing for these resources, so they are granted directly
            // with the same deny fallback.
            if (needRuntimePerms.isEmpty()) {
                try { request.grant(resources) } catch (_: Exception) {
                    try { request.deny() } catch (_: Exception) {}
                }
                return@runOnUiThread
            }

            // Any earlier parked request is cleared with deny = true first, so only this request
            // occupies the pending fields.
            mainActivity.cancelPendingWebPermissionRequests(deny = true)
            // Parks the request with its filtered resources, origin and generation snapshot so it
            // outlives this callback while the system permission dialog is open.
            mainActivity.pendingMediaPermissionRequest = request
            mainActivity.pendingMediaResources = resources
            mainActivity.pendingMediaOrigin = origin
            mainActivity.pendingMediaGeneration = generation

            // shouldShowRequestPermissionRationale is true for a permission the user denied before
            // without opting out of further prompts; then an explanation dialog comes before the
            // system prompt.
            val shouldExplain = needRuntimePerms.any { ActivityCompat.shouldShowRequestPermissionRationale(mainActivity, it) }
            if (shouldExplain) {
                // The positive button asks for the distinct missing permissions with code 103;
                // distinct collapses duplicates, e.g. two video resources that each added CAMERA.
                AlertDialog.Builder(mainActivity)
                    .setTitle("Cho phép sử dụng camera/micro")
                    .setMessage("Ứng dụng cần camera/micro để live, gọi video hoặc dùng các tính năng liên quan (quét QR/chụp ảnh).")
                    .setPositiveButton("Cho phép") { _, _ ->
                        ActivityCompat.requestPermissions(
                            mainActivity,
                            needRuntimePerms.distinct().toTypedArray(),
                            103
                        )
                    }
                    .setNegativeButton("Từ chối") { _, _ ->
                        try { mainActivity.pendingMediaPermissionRequest?.deny() } catch (_: Exception) {}
                        // Declining denies whatever request is parked and resets all four pending
                        // fields, with -1 as the empty generation.
                        mainActivity.pendingMediaPermissionRequest = null
                        mainActivity.pendingMediaResources = null
                        mainActivity.pendingMediaOrigin = null
                        mainActivity.pendingMediaGeneration = -1L
                    }
                    .setOnCancelListener {
                        // Dismissal only denies when the parked request is still this one, so a
                        // newer parked request is left untouched.
                        if (mainActivity.pendingMediaPermissionRequest === request) {
                            try { request.deny() } catch (_: Exception) {}
                            mainActivity.pendingMediaPermissionRequest = null
                            mainActivity.pendingMediaResources = null
                            mainActivity.pendingMediaOrigin = null
                            mainActivity.pendingMediaGeneration = -1L
                        }
                    }
                    .show()
            } else {
                // Without a rationale the system prompt is requested directly with the same code
                // 103.
                ActivityCompat.requestPermissions(
                    mainActivity,
                    needRuntimePerms.distinct().toTypedArray(),
                    103
                )
            }
        }
    }

    @SuppressLint("InlinedApi")
    override fun onPermissionRequestCanceled(request: PermissionRequest?) {
        super.onPermissionRequestCanceled(request)
        // Runs on the UI thread where the pending fields are written; they are cleared only if
        // they hold this exact request object, and no deny is sent because the WebView already
        // withdrew it.
        mainActivity.runOnUiThread {
            if (mainActivity.pendingMediaPermissionRequest === request) {
                mainActivity.pendingMediaPermissionRequest = null
                mainActivity.pendingMediaResources = null
                mainActivity.pendingMediaOrigin = null
                mainActivity.pendingMediaGeneration = -1L
            }
        }
    }

    // Bắt console.log từ JavaScript và ghi ra Logcat
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        if (consoleMessage != null) {
            val msg = "${consoleMessage.messageLevel()} ${consoleMessage.sourceId()}:${consoleMessage.lineNumber()} ${consoleMessage.message()}"
            Log.d("WebConsole", msg)
        }
        // The base implementation's result is returned, so default console handling is kept.
        return super.onConsoleMessage(consoleMessage)
    }

    // ▼▼▼ BỌC POPUP ĐỂ MỞ LIÊN KẾT ▼▼▼
    /**
     * Popup của trang vẫn phải tạo WebView tạm để nhận transport.
     * WebView tạm tắt JavaScript, bộ nhớ web và cookie bên thứ ba; URL đầu tiên
     * được phân loại rồi mở trong WebView chính, ra ngoài app hoặc bị chặn.
     */
    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        // A missing view, message or transport leaves nothing to attach a popup to, so false is
        // returned and no window is created.
        val src = view ?: return false
        val msg = resultMsg ?: return false
        val transport = msg.obj as? WebView.WebViewTransport ?: return false
        // Popups not triggered by a user gesture are refused the same way.
        if (!isUserGesture) return false

        // The throwaway WebView only has to receive the first navigation, so scripting, storage,
        // file and content access, window opening and mixed content are all disabled.
        val tempWebView = WebView(src.context)
        tempWebView.settings.apply {
            javaScriptEnabled = false
            domStorageEnabled = false
            databaseEnabled = false
            allowFileAccess = false
            allowContentAccess = false
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Safe Browsing is enabled only from API 26, where the setting exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) safeBrowsingEnabled = true
        }
        // runCatching keeps a failing CookieManager from aborting popup creation.
        runCatching {
            CookieManager.getInstance().setAcceptThirdPartyCookies(tempWebView, false)
        }

        // Shared by both shouldOverrideUrlLoading overloads; once set, later URLs are swallowed
        // without action.
        var consumed = false

        // Chỉ xử lý URL đầu tiên của popup, sau đó hủy WebView tạm
        fun consume(raw: String): Boolean {
            // Returning true for repeat calls still cancels those loads in the throwaway view.
            if (consumed) return true
            consumed = true
            // classify picks the action and, for the three non-blocking actions, supplies the
            // normalized URL that is dereferenced with !! below.
            val decision = WebViewPopupNavigationIsolationB38.classify(raw)
            mainActivity.runOnUiThread {
                when (decision.action) {
                    WebViewPopupNavigationIsolationB38.Action.TRUSTED_WEBVIEW -> {
                        // Falls back to the opener view when the activity has no main WebView.
                        val target = mainActivity.getMainWebView() ?: src
                        target.loadUrl(decision.normalized!!)
                    }
                    WebViewPopupNavigationIsolationB38.Action.EXTERNAL_HTTPS,
                    WebViewPopupNavigationIsolationB38.Action.EXTERNAL_APP -> {
                        handleUrl(mainActivity, Uri.parse(decision.normalized!!))
                    }
                    // Blocked URLs are dropped, but the throwaway view is still torn down below.
                    WebViewPopupNavigationIsolationB38.Action.BLOCK -> Unit
                }
                // Teardown runs after dispatch in the same UI-thread block; each step is isolated
                // so one failure does not skip the rest.
                runCatching { tempWebView.stopLoading() }
                runCatching { tempWebView.removeAllViews() }
                runCatching { tempWebView.destroy() }
            }
            return true
        }

        // Both overloads route to consume and return true, so the throwaway view never loads
        // anything itself; a null URL becomes an empty string.
        tempWebView.webViewClient = object : WebViewClient() {
            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean = consume(url.orEmpty())

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean = consume(request?.url?.toString().orEmpty())
        }

        // Assigning the throwaway view to the transport and sending the message hands it to the
        // opener as the new window; returning true reports the window as created.
        transport.webView = tempWebView
        msg.sendToTarget()
        return true
    }

    /**
     * Destroys the window the page asks to close; exceptions from destroy are ignored.
     */
    override fun onCloseWindow(window: WebView?) {
        if (window != null) {
            try { window.destroy() } catch (_: Exception) {}
        }
    }
    // ▲▲▲ KẾT THÚC BỌC POPUP ▲▲▲

    // ▼▼▼ HỖ TRỢ CHỌN FILE: ẢNH/VIDEO HOẶC .YOREN ▼▼▼
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // Hủy bỏ callback cũ nếu còn tồn tại
        mainActivity.filePathCallback?.onReceiveValue(null)
        // The activity owns the callback from here; the launch-failure path below clears it again.
        mainActivity.filePathCallback = filePathCallback

        val rawAcceptTypes = fileChooserParams.acceptTypes ?: emptyArray()
        val archiveOnly = rawAcceptTypes.any { raw ->
            val type = raw.orEmpty().lowercase()
            type.contains(".yoren") || type.contains("application/vnd.yoren.archive")
        }
        // Archive mode always forces single selection; otherwise multiple selection follows the
        // page's mode.
        val allowMultiple = !archiveOnly &&
            fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE
        // Archive mode uses the fixed archive list; otherwise the page's types are normalized by
        // the policy.
        val acceptTypes =
            if (archiveOnly) SecureFileTransferPolicy.ARCHIVE_ACCEPT_TYPES
            else SecureFileTransferPolicy.normalizeAcceptTypes(rawAcceptTypes)

        // Lấy intent hệ thống mặc định.
        // Với tệp .yoren chỉ cho chọn một tệp và gợi ý các loại MIME của gói lưu trữ.
        val systemIntent: Intent? = try {
            // createIntent may throw, in which case systemIntent is null and that null is passed
            // to buildWebFileChooserIntent.
            fileChooserParams.createIntent().apply {
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                if (archiveOnly) {
                    // A wildcard type plus EXTRA_MIME_TYPES lets the picker filter by several
                    // archive MIME types at once, with multiple selection explicitly off.
                    type = "*/*"
                    putExtra(
                        Intent.EXTRA_MIME_TYPES,
                        SecureFileTransferPolicy.ARCHIVE_ACCEPT_TYPES.toTypedArray()
                    )
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                }
            }
        } catch (_: Exception) { null }

        // Tạo intent cuối cùng theo accept types
        val finalIntent = mainActivity.buildWebFileChooserIntent(
            allowMultiple = allowMultiple,
            systemIntent = systemIntent,
            acceptTypes = acceptTypes,
            archiveOnly = archiveOnly
        )

        // Returning true tells the WebView a chooser is open and its callback will be answered
        // later.
        return try {
            mainActivity.fileChooserLauncher.launch(finalIntent)
            true
        } catch (_: Exception) {
            // On launch failure the user gets a toast naming the chooser kind, and all pending
            // chooser state returns to defaults.
            val unavailableMessage = if (archiveOnly) {
                "Không thể mở trình chọn tệp .yoren"
            } else {
                "Không thể mở trình chọn ảnh/video"
            }
            Toast.makeText(mainActivity, unavailableMessage, Toast.LENGTH_SHORT).show()
            mainActivity.filePathCallback = null
            mainActivity.pendingChooserArchiveOnly = false
            mainActivity.pendingChooserAcceptTypes = SecureFileTransferPolicy.DEFAULT_ACCEPT_TYPES
            mainActivity.pendingChooserAllowMultiple = false
            // Capture files and URIs are cleaned up and their grants revoked before the fields are
            // nulled, because both calls read those fields.
            SecureFileTransferPolicy.cleanupUnusedCaptures(
                mainActivity.pendingCaptureImageFile,
                mainActivity.pendingCaptureImageUri,
                mainActivity.pendingCaptureVideoFile,
                mainActivity.pendingCaptureVideoUri,
                emptyList(),
            )
            FileProviderUriGrantBoundaryB31.revokeCaptureGrants(
                mainActivity,
                listOf(mainActivity.pendingCaptureImageUri, mainActivity.pendingCaptureVideoUri),
            )
            mainActivity.pendingCaptureImageUri = null
            mainActivity.pendingCaptureVideoUri = null
            mainActivity.pendingCaptureImageFile = null
            mainActivity.pendingCaptureVideoFile = null
            // false reports that no chooser was shown.
            false
        }
    }
    // ▲▲▲ KẾT THÚC HỖ TRỢ CHỌN FILE ▲▲▲
}
