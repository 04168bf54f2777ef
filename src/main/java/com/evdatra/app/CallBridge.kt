package com.evdatra.app

import android.net.Uri
import android.webkit.JavascriptInterface

/**
 * ======================================================================
 * CallBridge — Web ↔ Native bridge cho hệ thống gọi
 * ======================================================================
 *
 * Every call is gated by the online capability policy before it reaches the activity.
 */
class CallBridge(private val activity: MainActivity) {

    /**
     * Every bridge method checks its capability first. A denied call does nothing, or returns the
     * same value as "not granted", so JS cannot tell a denial from a missing permission.
     */
    private fun allow(capability: YorenOnlineCapabilityPolicyR617Build32.Capability): Boolean =
        activity.build32CapabilityAllowed(capability)

    /** Open a call via JS. */
    @JavascriptInterface
    fun openCall(roomKey: String?, callId: String?, callType: String?) {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.CALL_RUNTIME)) return
        // JavascriptInterface methods run off the main thread, so activity work is posted to the
        // UI thread.
        activity.runOnUiThread { activity.openCallFromJs(roomKey, callId, callType) }
    }

    /** Open a call by URL; without a room key, the room is read from the URL's query. */
    @JavascriptInterface
    fun openCallUrl(callUrl: String?, roomKey: String?, callId: String?, callType: String?) {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.CALL_RUNTIME)) return
        activity.runOnUiThread {
            // A non-blank room key wins and is trimmed. Otherwise the URL's "room" query is used,
            // then "room_key". A missing or unparsable URL yields "", which is still passed on.
            val room = if (!roomKey.isNullOrBlank()) roomKey.trim() else {
                try {
                    val uri = Uri.parse(callUrl ?: "")
                    uri.getQueryParameter("room") ?: uri.getQueryParameter("room_key") ?: ""
                } catch (_: Exception) { "" }
            }
            activity.openCallFromJs(room, callId, callType)
        }
    }

    /** Open call history. */
    @JavascriptInterface
    fun openCallHistory() {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.CALL_RUNTIME)) return
        activity.runOnUiThread { activity.openCallHistoryFromJs() }
    }

    /** Check if both permissions (camera + mic) are granted. */
    @JavascriptInterface
    fun hasMediaPermissions(): Boolean {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.MEDIA_PERMISSION_STATE)) return false
        return activity.isCameraGranted() && activity.isMicGranted()
    }

    /** Check if the camera permission is granted. */
    @JavascriptInterface
    fun isCameraGranted(): Boolean {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.MEDIA_PERMISSION_STATE)) return false
        return activity.isCameraGranted()
    }

    /** Check if the mic permission is granted. */
    @JavascriptInterface
    fun isMicGranted(): Boolean {
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.MEDIA_PERMISSION_STATE)) return false
        return activity.isMicGranted()
    }

    /** Read the full permission state as a JSON string. */
    @JavascriptInterface
    fun getMediaPermissionState(): String {
        // A denied call returns "" rather than JSON, so callers must handle a non-JSON result.
        if (!allow(YorenOnlineCapabilityPolicyR617Build32.Capability.MEDIA_PERMISSION_STATE)) return ""
        val cam = activity.isCameraGranted()
        val mic = activity.isMicGranted()
        // Example: camera granted and mic not gives {"camera":true,"mic":false,"all":false}.
        return """{"camera":$cam,"mic":$mic,"all":${cam && mic}}"""
    }
}
