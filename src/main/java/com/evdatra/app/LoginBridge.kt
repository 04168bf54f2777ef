/*
 * Lets scripts in the app's WebView page trigger native work owned by MainActivity: social login,
 * receipt printing, printer, session, local data, downloads, delivery proofs, updates, health,
 * inbox, dashboard and background tasks. Every exposed method first asks allow for one capability
 * and returns early when refused; methods that return String give "" in that case. Actions that
 * open screens or change UI state are posted to the main thread. Getters and plain store updates
 * run on the calling bridge thread, so getters can hand their result straight back. The class
 * keeps no state beyond the activity reference.
 */
package com.evdatra.app

import android.util.Log
import android.webkit.JavascriptInterface
import org.json.JSONException

/**
 * Bridge JavaScript -> Android native.
 *
 * @JavascriptInterface methods run on a WebView RPC thread. They must never
 * touch WebView, dialogs or UI views directly; any UI work is dispatched back
 * to the main thread with runOnUiThread. Every native action is checked
 * against the shared capability policy before dispatch.
 */
class LoginBridge(private val activity: MainActivity) {

    /**
     * The answer comes wholly from activity.build32CapabilityAllowed and no method here overrides
     * it, so changing which JavaScript features work means changing that check.
     */
    private fun allow(capability: YorenOnlineCapabilityPolicyR617Build32.Capability): Boolean {
        // Denied calls return silently without any native effect.
        return activity.build32CapabilityAllowed(capability)
    }

    @JavascriptInterface
    fun loginGoogle() {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.SOCIAL_LOGIN)) return
        // The check runs on the bridge thread before posting, so a refused call never queues work
        // on the main thread.
        activity.runOnUiThread { activity.startGoogleSignIn() }
    }

    @JavascriptInterface
    fun debugLog(tag: String?, msg: String?) {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.BRIDGE_DIAGNOSTIC)) return
        // Runs directly on the bridge thread since logging needs no UI; a null tag falls back to
        // "LKApp" and a null message logs as empty, so debugLog(null, null) still writes one
        // entry.
        Log.d(tag ?: "LKApp", msg ?: "")
    }

    @JavascriptInterface
    fun loginZalo() {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.SOCIAL_LOGIN)) return
        activity.runOnUiThread { activity.startZaloLogin() }
    }

    @JavascriptInterface
    fun printReceipt(json: String) {
        // The JSON text is not parsed here; it is passed as is to the activity handler on the main
        // thread. The preview method below is gated by the same PRINT_RECEIPT capability, so a
        // page allowed to preview is also allowed to print.
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.PRINT_RECEIPT)) return
        activity.runOnUiThread { activity.handlePrintReceiptFromJs(json) }
    }

    @JavascriptInterface
    fun previewReceipt(json: String) {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.PRINT_RECEIPT)) return
        activity.runOnUiThread { activity.handlePreviewReceiptFromJs(json) }
    }

    @JavascriptInterface
    fun choosePrinter() {
        // choosePrinter and openPrinterSettings make the same call under the same capability, as
        // do forgetPrinter and resetPrinterConfig, so the page can reach each action by either
        // name.
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.PRINTER_SETTINGS)) return
        activity.runOnUiThread { activity.openPrinterSettingsScreen() }
    }

    @JavascriptInterface
    fun forgetPrinter() {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.PRINTER_SETTINGS)) return
        activity.runOnUiThread { activity.clearPrinterConfig() }
    }

    // ===== Native printer settings helpers cho HTML UI =====
    @JavascriptInterface
    fun resetPrinterConfig() {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.PRINTER_SETTINGS)) return
        activity.runOnUiThread { activity.clearPrinterConfig() }
    }

    @JavascriptInterface
    fun openPrinterSettings() {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.PRINTER_SETTINGS)) return
        activity.runOnUiThread { activity.openPrinterSettingsScreen() }
    }

    // ===== Session reset cho HTML UI =====
    @JavascriptInterface
    fun clearAppSessionAndReload() {
        // A plain reload needs only SESSION_CONTROL, while the purging variant below asks for
        // LOCAL_DATA_ADMIN, so a policy can allow session resets without allowing device-local
        // data to be purged.
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.SESSION_CONTROL)) return
        activity.runOnUiThread {
            activity.clearSessionAndReload(purgeDeviceLocal = false)
        }
    }

    @JavascriptInterface
    fun clearAppSessionAndPurgeLocal() {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.LOCAL_DATA_ADMIN)) return
        activity.runOnUiThread {
            activity.clearSessionAndReload(purgeDeviceLocal = true)
        }
    }

    // ===== Device/retention helpers cho HTML UI =====
    @JavascriptInterface
    fun getAppDeviceId(): String {
        // The value is returned synchronously to JavaScript, so it cannot go through
        // runOnUiThread; the page cannot tell a refused call from an empty id.
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.DEVICE_IDENTITY_READ)) return ""
        return activity.getStableDeviceId()
    }

    @JavascriptInterface
    fun getDeviceRetentionInfo(): String {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.DATA_RETENTION_CONTEXT)) return ""
        return activity.getDeviceRetentionInfoJson()
    }

    @JavascriptInterface
    fun syncRetentionUserId(userId: String?) {
        // Reading retention info and pushing the current user id share one capability; the id,
        // possibly null, is forwarded unchanged on the bridge thread.
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.DATA_RETENTION_CONTEXT)) return
        activity.updateCurrentRetentionUserId(userId)
    }

    // ===== Continue-work helpers cho HTML UI =====
    @JavascriptInterface
    fun rememberUrl(url: String?) {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.NAVIGATION_CONTINUITY)) return
        // Called on the bridge thread rather than the main thread, with the URL, possibly null,
        // forwarded as is.
        activity.rememberLastScopeUrl(url)
    }

    @JavascriptInterface
    fun getLastScopeUrl(scope: String?): String {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.NAVIGATION_CONTINUITY)) return ""
        // A null from the activity becomes "", so JavaScript sees the same value for a missing URL
        // and a refused call.
        return activity.getLastScopeUrl(scope) ?: ""
    }

    @JavascriptInterface
    fun restoreLastScope(scope: String?) {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.NAVIGATION_CONTINUITY)) return
        // Unlike the getter above, this is posted to the main thread and returns nothing to the
        // page.
        activity.runOnUiThread { activity.restoreLastScope(scope) }
    }

    @JavascriptInterface
    fun clearLastScopeUrl(scope: String?) {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.NAVIGATION_CONTINUITY)) return
        activity.runOnUiThread { activity.clearLastScopeUrl(scope) }
    }

    // ===== Device-local cleanup + OS Settings shortcuts cho HTML UI =====
    @JavascriptInterface
    fun clearDeviceLocalData(scope: String?) {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.LOCAL_DATA_ADMIN)) return
        // The scope string goes through unchecked; clearLocalDownloads below reuses this path with
        // the fixed scope "downloads".
        activity.runOnUiThread { activity.clearDeviceLocalData(scope) }
    }

    @JavascriptInterface
    fun openAppStorageSettings() {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.LOCAL_DATA_ADMIN)) return
        activity.runOnUiThread { activity.openAppStorageSettingsScreen() }
    }

    // ===== Downloads visibility + cleanup for HTML Settings =====
    @JavascriptInterface
    fun getLocalDownloadsInfo(): String {
        // Listing downloads needs LOCAL_DOWNLOADS, but clearLocalDownloads needs LOCAL_DATA_ADMIN,
        // so a page that can list and open downloads may still be refused the cleanup.
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.LOCAL_DOWNLOADS)) return ""
        return activity.getLocalDownloadsInfoJson()
    }

    @JavascriptInterface
    fun clearLocalDownloads() {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.LOCAL_DATA_ADMIN)) return
        // Same effect and same capability as calling clearDeviceLocalData("downloads") from the
        // page.
        activity.runOnUiThread { activity.clearDeviceLocalData("downloads") }
    }

    @JavascriptInterface
    fun openLatestLocalDownload() {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.LOCAL_DOWNLOADS)) return
        activity.runOnUiThread { activity.openLatestLocalDownload() }
    }

    // ===== Delivery proof local storage for HTML web UI =====
    @JavascriptInterface
    fun saveDeliveryProofUrls(jobId: String?, urlsJson: String?) {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.DELIVERY_PROOFS)) return
        // Unlike clearLocalProofs, saving is not posted to the main thread; the job id and JSON
        // text, either possibly null, are forwarded unchanged.
        activity.saveDeliveryProofUrls(jobId, urlsJson)
    }

    @JavascriptInterface
    fun getLocalProofsInfo(): String {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.DELIVERY_PROOFS)) return ""
        // Returns the activity's JSON text as is; "" stands for a refused call.
        return activity.getLocalProofsInfoJson()
    }

    @JavascriptInterface
    fun clearLocalProofs(jobId: String?) {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.DELIVERY_PROOFS)) return
        activity.runOnUiThread { activity.clearLocalProofs(jobId) }
    }

    // ===== App update checks for HTML Settings =====
    @JavascriptInterface
    fun checkAppUpdate() {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.APP_UPDATE)) return
        activity.runOnUiThread { activity.requestAppUpdateCheck() }
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun getAppUpdateStatus(): String {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.APP_UPDATE)) return ""
        return activity.getAppUpdateStatusJson()
    }

    @JavascriptInterface
    fun openGooglePlay() {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.APP_UPDATE)) return
        // Opening the store listing shares APP_UPDATE with the status check, so any page allowed
        // to check for updates may also open it.
        activity.runOnUiThread { activity.openGooglePlayListing() }
    }

    // ===== Native app health center for HTML Settings =====
    @JavascriptInterface
    fun openAppHealthCenter() {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.APP_HEALTH)) return
        activity.runOnUiThread { activity.openAppHealthCenter() }
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun getAppHealthStatus(): String {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.APP_HEALTH)) return ""
        return activity.getAppHealthStatusJson()
    }

    // ===== Native notification inbox =====
    @JavascriptInterface
    fun openNotificationInbox() {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.NOTIFICATION_UI)) return
        activity.runOnUiThread { activity.openNotificationInbox() }
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun getNotificationInboxStatus(): String {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.NOTIFICATION_UI)) return ""
        return activity.getNotificationInboxStatusJson()
    }

    // ===== Native role dashboard =====
    @JavascriptInterface
    fun openRoleDashboard() {
        // Opening and status reading share one capability, so the page is allowed both dashboard
        // methods or neither.
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.NATIVE_ROLE_DASHBOARD_ONLINE)) return
        activity.runOnUiThread { activity.openNativeRoleDashboard() }
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun getRoleDashboardStatus(): String {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.NATIVE_ROLE_DASHBOARD_ONLINE)) return ""
        return activity.getNativeRoleDashboardStatusJson()
    }

    // ===== Background tasks for HTML Settings =====
    @JavascriptInterface
    fun openBackgroundTasks() {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.BACKGROUND_TASKS)) return
        activity.runOnUiThread { activity.openBackgroundTasks() }
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun getBackgroundTaskStatus(): String {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.BACKGROUND_TASKS)) return ""
        return activity.getBackgroundTaskStatusJson()
    }

    @JavascriptInterface
    fun runBackgroundTasksNow() {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.BACKGROUND_TASKS)) return
        // Not posted to the main thread: the scheduler runs from the bridge thread and gets the
        // application context, which outlives this activity.
        BackgroundTaskScheduler.runAllNow(activity.applicationContext)
    }

    @JavascriptInterface
    fun ackBackgroundTaskSignal(signalId: String?, state: String?) {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.BACKGROUND_TASKS)) return
        // Null or blank ids stop here, before the store is opened, so completeSignal only ever
        // sees a trimmed, non-blank id.
        val id = signalId?.trim().orEmpty()
        if (id.isBlank()) return
        // Success is true only when the trimmed, upper-cased state equals "SUCCESS": " success "
        // gives true, while "ok", "FAILED" or null give false and still complete the signal.
        BackgroundTaskStore.get(activity.applicationContext)
            .completeSignal(id, state?.trim()?.uppercase() == "SUCCESS")
    }
}
