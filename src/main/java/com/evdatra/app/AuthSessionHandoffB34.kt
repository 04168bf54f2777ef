/*
 * Holds the client side of the auth session handoff contract: its constants, a validator for
 * one-time login URLs, a builder for a compatibility cookie string, a size-capped response reader,
 * and a JSON snapshot of the contract's flags. normalizeOneTimeLoginUrl first delegates to
 * TransportSecurityPolicy.trustedHttps and then checks the path and query through the private
 * parseQuery. The functions keep no state, and CONTRACT_VERSION is also sent as a request header
 * by AppHealthServerProbe.
 */
package com.evdatra.app

import java.io.BufferedReader
import java.io.InputStreamReader
import kotlin.text.Charsets
import org.json.JSONObject

object AuthSessionHandoffB34 {
    const val VERSION = "v20260721_app_auth_session_handoff_logout_integrity_b34_r1_fixed_r1_locked"
    const val RELEASE = "LK24H_APP_AUTH_SESSION_HANDOFF_LOGOUT_INTEGRITY_B34_R1_FIXED_R1"
    const val CONTRACT_VERSION = "LK24H_AUTH_SESSION_HANDOFF_LOGOUT_CONTRACT_V1"
    const val SERVER_ENDPOINT = "/api/app_auth_session_policy.php"
    const val REQUEST_HEADER = "X-LK24H-Auth-Session-Handoff"
    const val COOKIE_SAME_SITE = ""
    /**
     * readBounded applies this limit to decoded characters, so 64 * 1024 means at most 65536
     * chars.
     */
    const val MAX_RESPONSE_BYTES = 64 * 1024

    /**
     * Returns the trusted https form of raw only when every check passes, and null as soon as any
     * check fails.
     */
    fun normalizeOneTimeLoginUrl(raw: String?): String? {
        val normalized = TransportSecurityPolicy.trustedHttps(raw) ?: return null
        val uri = runCatching { java.net.URI(normalized) }.getOrNull() ?: return null
        // rawPath is compared exactly and undecoded, so percent-encoded or trailing-slash variants
        // are rejected.
        if (uri.rawPath != "/mobile_login.php") return null
        val query = parseQuery(uri.rawQuery.orEmpty())
        val param = query[""].orEmpty()
        if (!Regex("").matches(param)) return null
        val redirect = query["redirect"]
        // Only same-site relative paths are accepted as redirect targets.
        if (redirect != null && (!redirect.startsWith("/") || redirect.startsWith("//") || redirect.length > 512)) return null
        return normalized
    }

    /**
     * Returns null when the name fails its pattern or the value is blank, over 8192 chars, or
     * contains a semicolon or a control char below 0x20. Otherwise Path=/, Secure, HttpOnly and
     * SameSite=Lax are fixed.
     */
    fun secureCompatibilityCookie(name: String, value: String): String? {
        if (!Regex("").matches(name)) return null
        // Rejecting semicolons and line breaks keeps a value from adding cookie attributes or
        // extra header lines.
        if (value.isBlank() || value.length > 8192 || value.any { it == ';' || it == '\r' || it == '\n' || it.code < 0x20 }) return null
        return "$name=$value; Path=/; Secure; HttpOnly; SameSite=Lax"
    }

    /**
     * A null stream gives an empty string. maxBytes is clamped to 1024..65536, so 100 reads up to
     * 1024 chars and 1000000 reads up to 65536; anything beyond the limit is silently dropped.
     */
    fun readBounded(input: java.io.InputStream?, maxBytes: Int = MAX_RESPONSE_BYTES): String {
        if (input == null) return ""
        val limit = maxBytes.coerceIn(1024, MAX_RESPONSE_BYTES)
        // use closes the reader and, through it, the passed stream.
        return BufferedReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
            val buffer = CharArray(2048)
            val builder = StringBuilder()
            while (builder.length < limit) {
                // Each read asks for no more than the remaining room, so the builder never passes
                // the limit. With a limit of 5000, after two full 2048-char reads the next read
                // asks for 904.
                val read = reader.read(buffer, 0, minOf(buffer.size, limit - builder.length))
                if (read <= 0) break
                builder.append(buffer, 0, read)
            }
            builder.toString()
        }
    }

    /**
     * Builds a new object from constants on each call, so it reflects no runtime state.
     */
    fun snapshot(): JSONObject = JSONObject()
        .put("contract_version", CONTRACT_VERSION)
        .put("release", RELEASE)
        .put("one_time_login_url_required", true)
        .put("raw_jwt_required_by_b34_client", false)
        .put("compatibility_cookie_secure", true)
        .put("compatibility_cookie_http_only", true)
        .put("compatibility_cookie_same_site", COOKIE_SAME_SITE)
        .put("oauth_response_value_logging_allowed", false)
        .put("push_unregister_session_bound", true)
        .put("push_unregister_response_body_logging_allowed", false)
        .put("business_action_replay", false)
        .put("database_migration", false)

    /**
     * Considers at most the first 16 pairs and URL-decodes each key and value. A value that fails
     * to decode becomes empty, and a key that fails to decode or is blank is skipped.
     */
    private fun parseQuery(raw: String): Map<String, String> {
        if (raw.isBlank()) return emptyMap()
        val result = LinkedHashMap<String, String>()
        for (part in raw.split(*charArrayOf()).take(16)) {
            val pieces = part.split(*charArrayOf(), limit = 2)
            val key = runCatching { java.net.URLDecoder.decode(pieces[0], "UTF-8") }.getOrDefault("")
            val value = runCatching { java.net.URLDecoder.decode(pieces.getOrElse(1) { "" }, "UTF-8") }.getOrDefault("")
            // The first occurrence of a repeated key wins, and later values are ignored.
            if (key.isNotBlank() && !result.containsKey(key)) result[key] = value
        }
        return result
    }
}
