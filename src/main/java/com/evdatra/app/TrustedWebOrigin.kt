package com.evdatra.app

import java.net.URI
import java.util.Locale

/**
 * The app's own web origins: the portal (the privileged origin), the configured base and start
 * URLs, and the transport root host with its subdomains, over HTTPS on the default port. The
 * configured base URL's own origin is also accepted exactly as configured.
 */
object TrustedWebOrigin {
    /** The portal host (SecurityPenetrationSupplyChainB47.PRIVILEGED_ORIGIN, the app links). */
    private const val PORTAL_HOST = "portal.example"

    private fun normalizeHost(host: String?): String? =
        host?.trim()?.trimEnd('.')?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }

    private fun hostOf(url: String): String? = normalizeHost(runCatching { URI(url).host }.getOrNull())

    fun isTrustedHost(host: String?): Boolean {
        val h = normalizeHost(host) ?: return false
        val root = TransportSecurityContract.ROOT_HOST
        return h == root || h.endsWith(".$root") ||
            h == PORTAL_HOST ||
            h == hostOf(AppConfig.BASE_URL) ||
            h == hostOf(BuildConfig.WEB_START_URL)
    }

    fun isLegacyHost(host: String?): Boolean {
        val h = normalizeHost(host) ?: return false
        return h == hostOf(AppConfig.LEGACY_BASE_URL)
    }

    /** The origin of AppConfig.BASE_URL as it is configured (scheme, host and port). */
    fun isConfiguredBaseOrigin(scheme: String?, host: String?, port: Int): Boolean {
        val base = runCatching { URI(AppConfig.BASE_URL) }.getOrNull() ?: return false
        return scheme.equals(base.scheme, ignoreCase = true) &&
            normalizeHost(host) == normalizeHost(base.host) && port == base.port
    }

    fun isTrustedHttpsOrigin(scheme: String?, host: String?, port: Int): Boolean =
        (scheme.equals("https", ignoreCase = true) && (port == -1 || port == 443) && isTrustedHost(host)) ||
            isConfiguredBaseOrigin(scheme, host, port)

    /** As isTrustedHttpsOrigin; with allowHttpLoopback, http on 127.0.0.1 or localhost too. */
    fun isTrustedWebOrigin(scheme: String?, host: String?, port: Int, allowHttpLoopback: Boolean = false): Boolean {
        if (isTrustedHttpsOrigin(scheme, host, port)) return true
        return allowHttpLoopback && scheme.equals("http", ignoreCase = true) &&
            normalizeHost(host) in setOf("127.0.0.1", "localhost")
    }

    /**
     * The URL in canonical form (lower-case scheme and host, no default port) when it is one of
     * the app's own origins and carries no user info; otherwise null.
     */
    fun canonicalizeOwnedHttps(raw: String?): String? {
        val uri = runCatching { URI(raw?.trim().orEmpty()) }.getOrNull() ?: return null
        if (uri.isOpaque || uri.rawUserInfo != null) return null
        if (!isTrustedHttpsOrigin(uri.scheme, uri.host, uri.port)) return null
        val scheme = uri.scheme.lowercase(Locale.ROOT)
        val port = if (uri.port == -1 || (scheme == "https" && uri.port == 443)) "" else ":${uri.port}"
        return buildString {
            append(scheme).append("://").append(normalizeHost(uri.host)).append(port)
            append(uri.rawPath?.takeIf { it.isNotEmpty() } ?: "/")
            uri.rawQuery?.let { append('?').append(it) }
            uri.rawFragment?.let { append('#').append(it) }
        }
    }
}
