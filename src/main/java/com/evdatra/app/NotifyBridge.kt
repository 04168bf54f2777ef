package com.evdatra.app

import android.content.Intent
import android.util.Log
import android.webkit.JavascriptInterface

/**
 * JS bridge cho cài đặt thông báo và inset giao diện.
 *
 * Ràng buộc cổng deny-by-default:
 * - Mỗi @JavascriptInterface gọi allow(Capability.*) đầu tiên; không cho
 *   đi qua thì trả giá trị trung lập (false/0) hoặc no-op.
 */
class NotifyBridge(private val activity: MainActivity) {

    private fun allow(capability: YorenOnlineCapabilityPolicyR617Build32.Capability): Boolean =
        activity.build32CapabilityAllowed(capability)

    /** Cho web shell bật/tắt cảnh báo hệ thống. */
    @JavascriptInterface
    fun setSystemAlertEnabled(enabled: Int) {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.NOTIFICATION_SETTINGS)) return
        // Any non-zero value, including negatives, counts as on.
        val on = enabled != 0
        // JavascriptInterface calls arrive on a WebView background thread, so the change is posted
        // to the UI thread.
        activity.runOnUiThread { activity.setSystemAlertEnabledLocal(on) }
    }

    @JavascriptInterface
    fun getSystemAlertEnabled(): Boolean {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.NOTIFICATION_SETTINGS)) return false
        // Read directly on the bridge thread, not posted to the UI thread.
        return activity.getSystemAlertEnabledLocal()
    }

    /** Opens the incoming alert screen when system alerts are enabled locally. */
    @JavascriptInterface
    fun showIncomingSystemAlert(title: String?, body: String?, url: String?, alertId: String?) {
        // Gated by SYSTEM_ALERT, not NOTIFICATION_SETTINGS like the toggles.
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.SYSTEM_ALERT)) return
        activity.runOnUiThread {
            // Checked when the posted block runs, so a disable posted earlier still blocks this
            // alert.
            if (!activity.getSystemAlertEnabledLocal()) return@runOnUiThread
            try {
                // Null inputs get defaults and lengths are capped, e.g. a 500-character title
                // keeps its first 120; a null url opens /notifications.php.
                val t = (title ?: "Thông báo mới").take(120)
                val b = (body ?: "").take(360)
                val u = (url ?: "/notifications.php").take(500)
                val intent = Intent(activity, IncomingAlertActivity::class.java)
                // CLEAR_TOP closes activities above an existing alert screen in the task instead
                // of stacking another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.putExtra("title", t)
                intent.putExtra("body", b)
                intent.putExtra("url", u)
                // Left out when null or blank, so the receiver sees no alert_id at all.
                if (!alertId.isNullOrBlank()) intent.putExtra("alert_id", alertId)
                activity.startActivity(intent)
            } catch (e: Exception) {
                Log.w("NotifyBridge", "showIncomingSystemAlert failed", e)
            }
        }
    }

    /**
     * Opens the app's notification settings on the UI thread.
     */
    @JavascriptInterface
    fun openAppNotificationSettings() {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.NOTIFICATION_SETTINGS)) return
        activity.runOnUiThread {
            activity.openAppNotificationSettings()
        }
    }

    /** Cho web shell bật/tắt cảnh báo tiền nhận. */
    @JavascriptInterface
    fun setMoneyReceiveEnabled(enabled: Int) {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.NOTIFICATION_SETTINGS)) return
        val on = enabled != 0
        activity.runOnUiThread { activity.setMoneyReceiveEnabledLocal(on) }
    }

    @JavascriptInterface
    fun getMoneyReceiveEnabled(): Boolean {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.NOTIFICATION_SETTINGS)) return false
        return activity.getMoneyReceiveEnabledLocal()
    }

    /** Bật/tắt tính năng đọc tiền nhận. */
    @JavascriptInterface
    fun setMoneyReadEnabled(enabled: Int) {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.NOTIFICATION_SETTINGS)) return
        val on = enabled != 0
        activity.runOnUiThread { activity.setMoneyReadEnabledLocal(on) }
    }

    @JavascriptInterface
    fun getMoneyReadEnabled(): Boolean {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.NOTIFICATION_SETTINGS)) return false
        return activity.getMoneyReadEnabledLocal()
    }

    @JavascriptInterface
    fun testMoneyRead(amount: String?, orderCode: String?) {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.NOTIFICATION_SETTINGS)) return
        activity.runOnUiThread { activity.testMoneyReadNative(amount, orderCode) }
    }

    /** Bật/tắt cài đặt cuộc gọi đến Mess trên máy. */
    @JavascriptInterface
    fun setMessIncomingCallEnabled(enabled: Int) {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.NOTIFICATION_SETTINGS)) return
        val on = enabled != 0
        activity.runOnUiThread { activity.setMessIncomingCallEnabledLocal(on) }
    }

    @JavascriptInterface
    fun setMessageIncomingCallEnabled(enabled: Int) {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.NOTIFICATION_SETTINGS)) return
        // Alias name; the nested call checks the same capability again.
        setMessIncomingCallEnabled(enabled)
    }

    /**
     * Trả inset đáy an toàn hiện tại (px) cho JS.
     */
    @JavascriptInterface
    fun getSafeBottomInset(): Int {
        // A denied call returns 0, which JS cannot tell from a real zero inset.
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.UI_INSETS_READ)) return 0
        return activity.getSafeBottomPxForJs()
    }

    /** Giữ tên cũ nhưng trả cùng inset đáy an toàn như getSafeBottomInset. */
    @JavascriptInterface
    fun getNavigationBarHeight(): Int {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.UI_INSETS_READ)) return 0
        return activity.getSafeBottomPxForJs()
    }

    /** Áp inset đáy an toàn hiện tại vào web. */
    @JavascriptInterface
    fun requestSafeBottomSync() {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.UI_INSETS_READ)) return
        // The inset is read on the UI thread when the block runs, not when JS calls.
        activity.runOnUiThread { activity.applySafeBottomToWeb(activity.getSafeBottomPxForJs()) }
    }
}
