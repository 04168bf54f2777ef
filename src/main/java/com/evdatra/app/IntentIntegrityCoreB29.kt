/*
 * Provides the checks behind intent sealing and external links: HMAC-SHA256 signing, a
 * constant-time signature comparison, a timestamp age window, and a filter that reduces an outside
 * link to one of a few portal pages.
 */
package com.evdatra.app

import java.net.URI
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object IntentIntegrityCoreB29 {
    fun sign(secret: ByteArray, value: String): String = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(secret, "HmacSHA256")); Base64.getEncoder().encodeToString(doFinal(value.toByteArray(StandardCharsets.UTF_8))) }
    /**
     * A blank supplied value always fails, even if expected is also blank, which lets callers pass
     * "" as expected to force rejection.
     */
    fun verify(expected: String, supplied: String): Boolean = supplied.isNotBlank() && MessageDigest.isEqual(expected.toByteArray(StandardCharsets.UTF_8), supplied.toByteArray(StandardCharsets.UTF_8))
    /**
     * Rejects zero or negative timestamps and future ones; with now 1000, ts 400 and max 600 the
     * age is 600 and still passes.
     */
    fun isFresh(nowMs: Long, timestampMs: Long, maxAgeMs: Long): Boolean = timestampMs > 0L && nowMs >= timestampMs && nowMs - timestampMs <= maxAgeMs
    fun sanitizeExternalAppLink(raw: String?): String? {
        // Blank or unparseable input returns null, and a link without a scheme is rejected on the
        // next line because a null scheme does not equal "https".
        val uri = raw?.takeIf { it.isNotBlank() }?.let { runCatching { URI(it) }.getOrNull() } ?: return null
        if (!uri.scheme.equals("https", true) || !uri.userInfo.isNullOrBlank() || (!TrustedWebOrigin.isTrustedHost(uri.host) && !TrustedWebOrigin.isLegacyHost(uri.host)) || uri.port !in setOf(-1, 443)) return null
        val path = uri.path?.trimEnd('/')?.ifBlank { "/" } ?: "/"
        return if (path in allowedPaths) "${BuildConfig.PORTAL_URL}$path" else null
    }
    private val allowedPaths = setOf("/app_health.php", "/notification_inbox.php", "/native_dashboard.php")
}
