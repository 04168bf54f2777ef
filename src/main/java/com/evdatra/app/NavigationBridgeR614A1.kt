/*
 * Gives WebView JavaScript a haptic tick and a route record it can read back. notifyRouteChanged
 * validates a path and saves it with a timestamp in a private preferences file. getRuntimeSnapshot
 * returns those keys as a JSON string, defaulting to "/" and 0 until a route has been saved.
 */
package com.evdatra.app

import android.view.HapticFeedbackConstants
import android.webkit.JavascriptInterface
import org.json.JSONObject

class NavigationBridgeR614A1(private val activity: MainActivity) {
    @JavascriptInterface
    fun performNavigationHaptic() {
        // JavaScript interface calls arrive on a WebView background thread, so the view call is
        // posted to the UI thread.
        activity.runOnUiThread {
            // Any exception from the haptic call is swallowed, so nothing is reported back to the
            // page.
            runCatching {
                // This flag requests feedback even when the user's global haptic setting is off.
                val flags = HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING
                activity.window.decorView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, flags)
            }
        }
    }

    @JavascriptInterface
    fun notifyRouteChanged(rawPath: String?) {
        // A rejected path returns early and leaves the previously stored route unchanged.
        val path = normalizePath(rawPath) ?: return
        // Mode 0 is MODE_PRIVATE, and apply() writes asynchronously without blocking the
        // JavaScript thread.
        activity.applicationContext.getSharedPreferences(PREFS, 0).edit()
            .putString(KEY_LAST_ROUTE, path)
            .putLong(KEY_LAST_ROUTE_AT, System.currentTimeMillis())
            .apply()
    }

    @JavascriptInterface
    fun getRuntimeSnapshot(): String {
        val prefs = activity.applicationContext.getSharedPreferences(PREFS, 0)
        return JSONObject()
            .put("release", RELEASE)
            .put("last_route", prefs.getString(KEY_LAST_ROUTE, "/") ?: "/")
            .put("last_route_at", prefs.getLong(KEY_LAST_ROUTE_AT, 0L))
            .put("haptic_supported", true)
            .toString()
    }

    /** Accepts only bounded, same-origin absolute paths without traversal; drops the fragment. */
    private fun normalizePath(raw: String?): String? {
        val path = raw?.trim().orEmpty()
        // The 512-character limit is checked on the trimmed string before the fragment is cut, so
        // a long fragment can still cause rejection.
        if (path.isBlank() || path.length > 512 || !path.startsWith('/')) return null
        // A leading "//" would be a protocol-relative URL pointing to another host, so it is
        // refused along with NUL and any "..".
        if (path.startsWith("//") || path.contains('\u0000') || path.contains("..")) return null
        // For example, " /orders?id=3#top " is trimmed and becomes "/orders?id=3"; the query
        // string is kept.
        return path.substringBefore('#')
    }

    private companion object {
        const val PREFS = "yoren_navigation_runtime_r614_a1"
        const val KEY_LAST_ROUTE = "last_route"
        const val KEY_LAST_ROUTE_AT = "last_route_at"
        const val RELEASE = "YOREN_614_SMOOTH_ROLE_WORKSPACE_R614_A1"
    }
}
