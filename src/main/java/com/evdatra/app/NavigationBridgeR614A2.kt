/*
 * Exposes methods to a WebView page through JavascriptInterface, letting the page trigger a haptic
 * tap and record, clear or read the stored continuation route. Each call first checks the
 * NAVIGATION_CONTINUITY capability through MainActivity. When the capability is refused, the call
 * does nothing, returns false or returns "{}". Stored state lives in DeepLinkContinuityR614A2, not
 * in this class.
 */
package com.evdatra.app

import android.view.HapticFeedbackConstants
import android.webkit.JavascriptInterface
import org.json.JSONException
import org.json.JSONObject

class NavigationBridgeR614A2(private val activity: MainActivity) {
    /**
     * Re-evaluated on every bridge call; nothing is cached here.
     */
    private fun allowed(): Boolean = activity.build32CapabilityAllowed(YorenOnlineCapabilityPolicyR617Build32.Capability.NAVIGATION_CONTINUITY)

    @JavascriptInterface
    fun performNavigationHaptic() {
        if (!allowed()) return
        // JavascriptInterface methods run off the main thread, so the view call is posted to the
        // UI thread. runCatching swallows any failure, and FLAG_IGNORE_GLOBAL_SETTING asks for the
        // tap even when the system haptic setting is off.
        activity.runOnUiThread { runCatching { activity.window.decorView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING) } }
    }

    @JavascriptInterface
    fun notifyRouteChanged(rawPath: String?) {
        if (!allowed()) return
        // Uses a fixed Vietnamese label and the source tag "web_route". The boolean result is
        // discarded, unlike in recordContinuationTarget.
        DeepLinkContinuityR614A2.recordTrustedUrl(activity, rawPath, "Tiếp tục công việc", "web_route")
    }

    @JavascriptInterface
    fun recordContinuationTarget(rawPath: String?, rawLabel: String?, rawSource: String?): Boolean {
        if (!allowed()) return false
        // A null label or source becomes an empty string, while the path is passed as is, null
        // included.
        return DeepLinkContinuityR614A2.recordTrustedUrl(
            activity,
            rawPath,
            rawLabel ?: "",
            rawSource ?: ""
        )
    }

    @JavascriptInterface
    fun clearContinuationTarget() {
        if (!allowed()) return
        DeepLinkContinuityR614A2.clear(activity)
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun getRuntimeSnapshot(): String {
        if (!allowed()) return "{}"
        val continuation = DeepLinkContinuityR614A2.snapshot(activity)
        // last_route falls back to "/" while continuation_route falls back to "". With nothing
        // stored, the page sees last_route "/" and an empty continuation_route. haptic_supported
        // and auto_navigate are constants.
        return JSONObject()
            .put("release", "YOREN_614_ROLE_DASHBOARD_STATES_R614_A2")
            .put("last_route", continuation.optString("continuation_route", "/"))
            .put("last_route_at", continuation.optLong("continuation_at", 0L))
            .put("continuation_route", continuation.optString("continuation_route", ""))
            .put("continuation_label", continuation.optString("continuation_label", ""))
            .put("continuation_source", continuation.optString("continuation_source", ""))
            .put("continuation_at", continuation.optLong("continuation_at", 0L))
            .put("continuation_age_ms", continuation.optLong("continuation_age_ms", 0L))
            .put("continuation_fresh", continuation.optBoolean("continuation_fresh", false))
            .put("haptic_supported", true)
            .put("auto_navigate", false)
            .toString()
    }
}
