/*
 * Decides from a clipboard label or value whether the text counts as sensitive, and whether
 * WebView debugging may be on.
 */
package com.evdatra.app

import java.util.Locale

object SensitiveSurfacePrivacyRules {
    private val sensitiveLabels = listOf("rtmp", "stream_key", "streamkey", "publish_key", "publishkey", "token", "secret", "csrf", "password", "authorization", "bearer")

    fun isSensitive(label: String?, value: String?): Boolean {
        val safeLabel = label.orEmpty().trim().lowercase(Locale.ROOT)
        val safeValue = value.orEmpty().trim().lowercase(Locale.ROOT)
        // Matches substrings of the trimmed, lowercased label, so a label such as "Access_Token"
        // counts. A null label becomes empty and matches nothing.
        if (sensitiveLabels.any { safeLabel.contains(it) }) return true
        return safeValue.startsWith("rtmp://") || safeValue.startsWith("rtmps://") || safeValue.startsWith("bearer ")
    }

    fun shouldEnableWebViewDebugging(appDebuggable: Boolean, configured: Boolean): Boolean = appDebuggable && configured
}
