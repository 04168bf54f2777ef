/*
 * Sends a one-time login token to the server's mobile login page inside a form-encoded POST body,
 * so the token never appears in the URL. exactEndpoint builds the target URL from the base URL,
 * formBody checks the token and limits the redirect, and post combines the two and loads the
 * result into a WebView. post returns false if any step yields null. snapshot reports the contract
 * as fixed JSON flags.
 */
package com.evdatra.app

import android.webkit.WebView
import java.net.URI
import java.net.URLEncoder
import org.json.JSONObject

object PostBodyLoginHandoffB37 {
    const val VERSION = "v20260721_app_post_body_login_handoff_b37_r1_fixed_r1_locked"
    const val RELEASE = "LK24H_APP_POST_BODY_LOGIN_HANDOFF_B37_R1_FIXED_R1"
    const val CONTRACT_VERSION = "LK24H_POST_BODY_LOGIN_HANDOFF_CONTRACT_V1"
    const val SERVER_ENDPOINT = "/api/app_post_body_login_handoff_policy.php"
    const val HANDOFF_PATH = "/mobile_login.php"
    const val REQUEST_HEADER = "X-LK24H-Post-Body-Login"
    const val SOURCE = "android_b37"
    private val TOKEN = Regex("^[A-Fa-f0-9]{64}$")

    fun normalizeRedirect(raw: String?): String {
        val value = raw?.trim().orEmpty()
        return if (value.startsWith("/") && !value.startsWith("//") && value.length <= 512) value else "/"
    }

    /**
     * Surrounding whitespace is trimmed before matching, and null counts as invalid.
     */
    fun validToken(raw: String?) = TOKEN.matches(raw?.trim().orEmpty())

    fun exactEndpoint(baseUrl: String = AppConfig.BASE_URL): String? {
        // A null result from trustedHttps makes the whole call return null.
        val normalized = TransportSecurityPolicy.trustedHttps("${baseUrl.trimEnd('/')}$HANDOFF_PATH") ?: return null
        val uri = runCatching { URI(normalized) }.getOrNull() ?: return null
        return normalized.takeIf {
            uri.rawPath == HANDOFF_PATH && uri.rawQuery.isNullOrBlank() && uri.rawFragment.isNullOrBlank()
        }
    }

    fun formBody(token: String, redirect: String?): ByteArray? {
        val clean = token.trim()
        if (!validToken(clean)) return null
        val safeRedirect = normalizeRedirect(redirect)
        // Each value is URL-encoded as UTF-8, and the fields go in the order t, redirect, source.
        val form = "t=${URLEncoder.encode(clean, "UTF-8")}" +
            "&redirect=${URLEncoder.encode(safeRedirect, "UTF-8")}" +
            "&source=${URLEncoder.encode(SOURCE, "UTF-8")}"
        return form.toByteArray()
    }

    fun post(webView: WebView?, token: String?, redirect: String?): Boolean {
        val endpoint = exactEndpoint() ?: return false
        val body = formBody(token ?: "", redirect) ?: return false
        // A null WebView makes post return false; otherwise postUrl sends the body, keeping the
        // token out of the URL.
        webView?.postUrl(endpoint, body) ?: return false
        return true
    }

    fun snapshot(): JSONObject =
        JSONObject()
            .put("contract_version", CONTRACT_VERSION)
            .put("release", RELEASE)
            .put("method", "POST")
            .put("content_type", "application/x-www-form-urlencoded")
            .put("raw_token_in_url_allowed", false)
            .put("raw_token_in_post_body", true)
            .put("token_digest_domain_separated", true)
            .put("legacy_get_redemption_for_b37_token", false)
            .put("fallback_to_login_url_allowed", false)
            .put("fallback_to_jwt_allowed", false)
            .put("database_migration", false)
            .put("business_mutation", false)
}
