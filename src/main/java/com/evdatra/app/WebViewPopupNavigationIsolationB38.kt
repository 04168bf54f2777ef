/*
 * Sorts a popup or navigation target into one of four actions: open in the WebView, open in an
 * external browser, hand off to another app, or block. classify trims and parses the value, and
 * blocks it on a parse failure or embedded user info. It then passes http and https to
 * TransportSecurityPolicy and lets four named schemes through to other apps. isBlockedScheme is a
 * separate lookup against a fixed denylist that uses Android's Uri parser.
 */
package com.evdatra.app

import android.net.Uri

import java.net.URI
import java.util.Locale

import org.json.JSONObject

object WebViewPopupNavigationIsolationB38 {
    const val VERSION = "v20260721_app_webview_popup_navigation_isolation_b38_r1_fixed_r1_locked"
    const val RELEASE = "LK24H_APP_WEBVIEW_POPUP_NAVIGATION_ISOLATION_B38_R1_FIXED_R1"
    const val CONTRACT_VERSION = "LK24H_WEBVIEW_POPUP_NAVIGATION_ISOLATION_CONTRACT_V1"
    const val REQUEST_HEADER = "X-LK24H-WebView-Popup-Navigation"
    const val SERVER_ENDPOINT = "/api/app_webview_popup_navigation_policy.php"

    enum class Action { TRUSTED_WEBVIEW, EXTERNAL_HTTPS, EXTERNAL_APP, BLOCK }

    /**
     * normalized holds TransportSecurityPolicy's result for the web actions, the trimmed input for
     * EXTERNAL_APP, and null for BLOCK.
     */
    data class Decision(val action: Action, val normalized: String? = null)

    private val blockedSchemes = setOf("about", "blob", "content", "data", "file", "intent", "javascript")

    fun classify(raw: String?): Decision {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return Decision(Action.BLOCK)
        val uri = runCatching { URI(value) }.getOrNull() ?: return Decision(Action.BLOCK)
        if (!uri.userInfo.isNullOrBlank()) return Decision(Action.BLOCK)
        val scheme = uri.scheme?.lowercase(Locale.ROOT).orEmpty()
        if (scheme == "http" || scheme == "https") {
            // Order matters: a URL accepted by both policy checks opens in the WebView, not
            // externally.
            TransportSecurityPolicy.trustedHttps(value)?.let { return Decision(Action.TRUSTED_WEBVIEW, it) }
            TransportSecurityPolicy.externalBrowserHttps(value)?.let { return Decision(Action.EXTERNAL_HTTPS, it) }
            // An http or https URL that neither policy accepts is blocked.
            return Decision(Action.BLOCK)
        }
        /**
         * For example, "tel:123" becomes EXTERNAL_APP with "tel:123"; an unlisted scheme such as
         * "ftp" falls through to BLOCK.
         */
        if (scheme in setOf("lkcall", "mailto", "tel", "zalo")) return Decision(Action.EXTERNAL_APP, value)
        return Decision(Action.BLOCK)
    }

    fun isBlockedScheme(raw: String?): Boolean {
        // A parse failure or missing scheme yields an empty string, which is not in the set, so
        // the result is false; only the listed schemes return true.
        val scheme = runCatching { Uri.parse(raw.orEmpty()).scheme?.lowercase(Locale.ROOT).orEmpty() }.getOrDefault("")
        return scheme in blockedSchemes
    }

    fun snapshot(): JSONObject = JSONObject()
        .put("contract_version", CONTRACT_VERSION)
        .put("release", RELEASE)
        .put("popup_user_gesture_required", true)
        .put("temporary_popup_javascript_enabled", false)
        .put("temporary_popup_dom_storage_enabled", false)
        .put("temporary_popup_file_access_allowed", false)
        .put("temporary_popup_content_access_allowed", false)
        .put("unknown_top_level_scheme_allowed", false)
        .put("data_scheme_allowed", false)
        .put("javascript_scheme_allowed", false)
        .put("blob_top_level_allowed", false)
        .put("external_https_inside_webview_allowed", false)
        .put("business_action_replay", false)
        .put("database_migration", false)
}
