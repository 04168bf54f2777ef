/*
 * Opens a web message channel named YorenDriverPresenceR689 through which the driver dashboard can
 * start, stop or query native presence on MainActivity. A message must pass the listener's origin
 * allow-list, a main-frame and origin recheck, then a UI-thread check of the current WebView and
 * URL before its action runs.
 */
package com.evdatra.app

import android.annotation.SuppressLint
import android.net.Uri
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject

object DriverNativePresenceR689Bridge {
    @SuppressLint("RequiresFeature")
    fun install(activity: MainActivity, view: WebView) {
        // Without WEB_MESSAGE_LISTENER support nothing is registered, so the page gets no channel.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        WebViewCompat.addWebMessageListener(
            view,
            "YorenDriverPresenceR689",
            setOf(SecurityPenetrationSupplyChainB47.PRIVILEGED_ORIGIN)
        ) { _, message, origin, isMainFrame, reply ->
            // The dashboard that may post here is the privileged portal page checked below, so its
            // origin is the privileged origin.
            if (!isMainFrame || origin.toString() != SecurityPenetrationSupplyChainB47.PRIVILEGED_ORIGIN) return@addWebMessageListener
            activity.runOnUiThread {
                val current = activity.mainWebView
                val url = current?.url.orEmpty()
                // This runs on the UI thread because it reads the WebView's URL; a message from a
                // WebView that is no longer mainWebView is dropped.
                if (current !== view || !SecurityPenetrationSupplyChainB47.privilegedBridgeAllowed(activity, url)) return@runOnUiThread
                if (Uri.parse(url).encodedPath != "/driver/dashboard.php") return@runOnUiThread
                // Malformed JSON or a missing action gives an empty string, which matches no
                // branch and is ignored; start sends no reply.
                val action = runCatching {
                    JSONObject(message.data.orEmpty()).optString("action")
                }.getOrDefault("")
                when (action) {
                    "start" -> activity.startDriverNativePresenceR689()
                    "stop" -> {
                        activity.stopDriverNativePresenceR689()
                        reply.postMessage(activity.driverNativePresenceR689Status())
                    }
                    "status" -> reply.postMessage(activity.driverNativePresenceR689Status())
                }
            }
        }
    }
}
