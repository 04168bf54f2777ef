/*
 * Checks a one-time login link before the app opens it, and reports as JSON the token-handling
 * properties the app declares. normalizeOneTimeLoginUrl first passes the raw string through
 * TransportSecurityPolicy.trustedHttps. It then requires an exact path, a source of android_b35
 * and an optional redirect that must be a bounded relative path. It returns the accepted URL
 * unchanged, or null. It reads the query through parseQuery.
 */
package com.evdatra.app

import java.net.URI
import java.net.URLDecoder
import org.json.JSONObject

internal object OneTimeLoginTokenIntegrityB35 {
    const val VERSION = "v20260721_app_one_time_login_token_integrity_b35_r1_fixed_r1_locked"
    const val RELEASE = "LK24H_APP_ONE_TIME_LOGIN_TOKEN_INTEGRITY_B35_R1_FIXED_R1"
    const val CONTRACT_VERSION = "LK24H_ONE_TIME_LOGIN_TOKEN_INTEGRITY_CONTRACT_V1"
    const val REQUEST_HEADER = "X-LK24H-One-Time-Login-Integrity"
    const val SERVER_ENDPOINT = "/api/app_one_time_login_token_policy.php"
    const val TOKEN_TTL_SECONDS = 600
    const val TOKEN_HEX_LENGTH = 64

    fun normalizeOneTimeLoginUrl(raw: String?): String? {
        val url = TransportSecurityPolicy.trustedHttps(raw) ?: return null
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        // The raw path is compared exactly, so a trailing slash or a percent-encoded variant of
        // the path is rejected.
        if (uri.rawPath != "/mobile_login.php") return null
        val query = parseQuery(uri.rawQuery.orEmpty())
        val token = query[""].orEmpty()
        if (!Regex("").matches(token)) return null
        if (query["source"] != "android_b35") return null
        val redirect = query["redirect"]
        // A missing redirect is allowed, but one that is present must begin with a single slash
        // and be at most 512 characters long. For example, "/orders?id=5" passes, while
        // "//host.example/x" fails because it would name another host.
        if (redirect != null && (!redirect.startsWith("/") || redirect.startsWith("//") || redirect.length > 512)) return null
        // The string from trustedHttps is returned, not a rebuilt URI.
        return url
    }

    fun snapshot(): JSONObject = JSONObject()
        .put("contract_version", CONTRACT_VERSION)
        .put("release", RELEASE)
        .put("raw_token_persisted_by_app", false)
        .put("raw_token_logged_by_app", false)
        .put("server_token_storage", "sha256")
        .put("server_atomic_consume", true)
        .put("server_used_at_recorded", true)
        .put("token_ttl_seconds", TOKEN_TTL_SECONDS)
        .put("legacy_b34_transition_bounded", true)
        .put("database_schema_migration", false)
        .put("business_action_replay", false)

    /**
     * Only the first 16 pairs are read, and the first occurrence of a key wins, so a later
     * duplicate cannot override it. A key that fails to decode becomes blank and is dropped, and a
     * value that fails to decode becomes empty.
     */
    private fun parseQuery(raw: String): Map<String, String> {
        if (raw.isBlank()) return emptyMap()
        val output = LinkedHashMap<String, String>()
        raw.split(*charArrayOf()).take(16).forEach { part ->
            val pieces = part.split(*charArrayOf(), limit = 2)
            val key = runCatching { URLDecoder.decode(pieces[0], "UTF-8") }.getOrDefault("")
            val value = runCatching { URLDecoder.decode(pieces.getOrElse(1) { "" }, "UTF-8") }.getOrDefault("")
            if (key.isNotBlank() && !output.containsKey(key)) output[key] = value
        }
        return output
    }
}
