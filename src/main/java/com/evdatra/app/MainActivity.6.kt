package com.evdatra.app

import android.Manifest
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.install.InstallStateUpdatedListener
import org.json.JSONObject

@Suppress("DEPRECATION")
class MainActivity : ComponentActivity() {

  companion object {
    private const val RC_LOCATION = 100
    private const val RC_RINGTONE_PICKER = 9003
  }

  private var mainWebView: WebView? = null

  private var appUpdateManager: AppUpdateManager? = null
  private var appUpdateListener: InstallStateUpdatedListener? = null
  private var inAppUpdateStarted = false
  private var inAppUpdateDialogShowing = false
  private var pendingRingtoneKind: String? = null
  private var pendingOpenUrl: String? = null
  private var activePreviewDialog: AlertDialog? = null
  private var usbPermissionReceiver: BroadcastReceiver? = null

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

  private fun handlePrinterIntentActions(intent: Intent?) {
    val openChooser = intent?.getBooleanExtra(
      "extra_open_printer_chooser",
      false,
    ) == true
    if (openChooser) {
      // Removing the extra stops the same intent from opening the chooser a second time.
      intent?.removeExtra("extra_open_printer_chooser")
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
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Makes getIntent() return this newer intent.
    setIntent(intent)
    handlePrinterIntentActions(intent)
    val next = normalizeInAppUrl(intent.dataString)
    if (!next.isNullOrBlank()) openUrlInMainWebView(next)
  }

  private fun normalizeInAppUrl(raw: String?): String? {
    val v = raw?.trim().orEmpty()
    if (v.isBlank()) return null
    val base = "https://portal.example"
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
    // Call kinds use the ringtone list. All other kinds use notification sounds.
    val type =
      if (k == "outgoing" || k == "incoming") RingtoneManager.TYPE_RINGTONE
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
        when (k) {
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
    when (k) {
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
}
