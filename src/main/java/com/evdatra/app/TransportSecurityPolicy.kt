package com.evdatra.app

import java.net.URI
import java.util.Locale

/**
 * Transport rules for URLs the app loads or hands on (TransportSecurityContract): the app's own
 * origins load in the app over HTTPS (an http link to them is upgraded), other HTTPS links may
 * open in the browser, and cleartext never leaves the app.
 */
object TransportSecurityPolicy {
    private fun parse(raw: String?): URI? {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return null
        val uri = runCatching { URI(value) }.getOrNull() ?: return null
        if (uri.isOpaque || uri.rawUserInfo != null || uri.host.isNullOrBlank()) return null
        return uri
    }

    fun isTrustedHost(host: String?): Boolean = TrustedWebOrigin.isTrustedHost(host)

    /** The canonical URL when it is one of the app's own origins; an http link to one is upgraded. */
    fun trustedHttps(raw: String?): String? {
        val uri = parse(raw) ?: return null
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        if (TrustedWebOrigin.isConfiguredBaseOrigin(scheme, uri.host, uri.port)) {
            return TrustedWebOrigin.canonicalizeOwnedHttps(uri.toASCIIString())
        }
        if (scheme != "https" && scheme != "http") return null
        if (scheme == "http" && uri.port != -1 && uri.port != 80) return null
        if (!TrustedWebOrigin.isTrustedHost(uri.host)) return null
        val upgraded = if (scheme == "http") {
            "https://" + uri.host + (uri.rawPath ?: "") + (uri.rawQuery?.let { "?$it" } ?: "") + (uri.rawFragment?.let { "#$it" } ?: "")
        } else uri.toASCIIString()
        return TrustedWebOrigin.canonicalizeOwnedHttps(upgraded)
    }

    /** An HTTPS link to another site, for the external browser; null for the app's own and for http. */
    fun externalBrowserHttps(raw: String?): String? {
        val uri = parse(raw) ?: return null
        if (!uri.scheme.equals("https", ignoreCase = true)) return null
        if (TrustedWebOrigin.isTrustedHost(uri.host) || TrustedWebOrigin.isLegacyHost(uri.host)) return null
        return uri.toASCIIString()
    }

    /** An HTTPS media URL as it is, or "" for anything else. */
    fun mediaHttps(raw: String?): String {
        val uri = parse(raw) ?: return ""
        return if (uri.scheme.equals("https", ignoreCase = true)) uri.toASCIIString() else ""
    }
}
