package com.evdatra.app

import java.net.URI
import java.net.URLDecoder

object CallConnectionPolicyR686 {
    /**
     * Only "video", in any case, needs the camera. Audio and unknown types need only the
     * microphone.
     */
    fun needsCamera(type: String): Boolean = type.equals("video", ignoreCase = true)

    fun permissionsGranted(type: String, microphone: Boolean, camera: Boolean): Boolean {
        return microphone && (!needsCamera(type) || camera)
    }

    /**
     * Returns the trusted in-app URL only if it is the exact call.php route with no
     * fragment and exactly one room field equal to [expectedRoom]; otherwise null.
     */
    fun authoritativeUrl(base: String, raw: String?, expectedRoom: String): String? {
        val trusted = NotificationPayloadPolicy.normalizeTrustedInAppUrl(base, raw) ?: return null
        val uri = runCatching { URI(trusted) }.getOrNull() ?: return null
        if (uri.path != "/call.php" || uri.fragment != null) return null
        // Only keys exactly equal to "room" count, so "room_key" is ignored. A repeated "room" key
        // rejects the URL.
        val rooms = (uri.rawQuery ?: "")
            .split('&')
            .filter { it.substringBefore('=') == "room" }
        // A blank expected room always rejects.
        if (rooms.size != 1 || expectedRoom.isBlank()) return null
        val room = runCatching {
            URLDecoder.decode(rooms.single().substringAfter('='), "UTF-8")
        }.getOrNull() ?: return null
        if (room != expectedRoom) return null
        return trusted
    }
}
