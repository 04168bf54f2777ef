/*
 * Decides whether a native bridge call may go ahead by checking, in a fixed order, the session
 * token, the requested source page, and the top-level page URL against a base URL. Each check
 * returns at once on failure, so a Verdict carries only the first rejection found. Only when every
 * check passes is ok true with SESSION_OK. It keeps no state between calls.
 */
package com.evdatra.app

import java.net.URI
import java.security.MessageDigest
import java.util.Locale

object NativeArchiveSessionGuard {
    /**
     * ok is true only for SESSION_OK. code is the coarse category and detail the finer reason;
     * TOP_LEVEL_ORIGIN_DENIED is returned with two different details.
     */
    data class Verdict(
        val ok: Boolean,
        val code: String,
        val detail: String
    )

    fun validate(
        expectedToken: String,
        suppliedToken: String,
        currentTopLevelUrl: String,
        requestedSourcePage: String,
        baseUrl: String,
        allowedPaths: Set<String>
    ): Verdict {
        /**
         * A blank token on either side is rejected before any comparison, so two blank tokens
         * never count as a match.
         */
        if (expectedToken.isBlank() || suppliedToken.isBlank()) {
            return Verdict(false, "BRIDGE_SESSION_REQUIRED", "bridge_session_token_missing")
        }
        /**
         * MessageDigest.isEqual compares the UTF-8 bytes without stopping at the first differing
         * byte, unlike String equality.
         */
        if (!MessageDigest.isEqual(
                expectedToken.toByteArray(Charsets.UTF_8),
                suppliedToken.toByteArray(Charsets.UTF_8)
            )
        ) {
            return Verdict(false, "BRIDGE_SESSION_INVALID", "bridge_session_token_invalid")
        }
        // The exact source allow-list is supplied by the caller;
        // this guard never constructs or supplies an allowed path.
        if (!allowedPaths.contains(requestedSourcePage)) {
            return Verdict(false, "SOURCE_PAGE_DENIED", "source_page_not_allowed")
        }
        /**
         * A URISyntaxException becomes null here and is reported as a Verdict instead of being
         * thrown; the top URL is parsed first, so its error wins when both URLs are bad.
         */
        val top = runCatching { URI(currentTopLevelUrl) }.getOrNull()
            ?: return Verdict(false, "TOP_LEVEL_URL_INVALID", "top_level_url_invalid")
        val base = runCatching { URI(baseUrl) }.getOrNull()
            ?: return Verdict(false, "BASE_URL_INVALID", "base_url_invalid")
        if (top.isOpaque || base.isOpaque || !top.userInfo.isNullOrBlank() || !base.userInfo.isNullOrBlank()) {
            return Verdict(false, "TOP_LEVEL_ORIGIN_DENIED", "opaque_or_userinfo_origin_denied")
        }
        if (!top.scheme.equals("https", ignoreCase = true) || !base.scheme.equals("https", ignoreCase = true)) {
            return Verdict(false, "TOP_LEVEL_SCHEME_DENIED", "top_level_https_required")
        }
        /**
         * Hosts are compared case-insensitively after trimming. A URI with no parsed host gives an
         * empty string, which the blank check below rejects.
         */
        val topHost = top.host.orEmpty().trim().lowercase(Locale.US)
        val baseHost = base.host.orEmpty().trim().lowercase(Locale.US)
        val topPort = if (top.port == -1) 443 else top.port
        val basePort = if (base.port == -1) 443 else base.port
        if (topHost.isBlank() || baseHost.isBlank() || topHost != baseHost || topPort != basePort) {
            return Verdict(false, "TOP_LEVEL_ORIGIN_DENIED", "top_level_exact_origin_mismatch")
        }
        val topPath = top.path ?: ""
        val normalizedTopPath = topPath.ifBlank { "/" }
        if (normalizedTopPath != requestedSourcePage) {
            return Verdict(false, "TOP_LEVEL_PATH_MISMATCH", "top_level_path_mismatch")
        }
        return Verdict(true, "SESSION_OK", "session_verified")
    }
}
