/*
 * Decides whether a WebView permission request may be granted by checking that the requesting
 * origin and the page's top-level URL reduce to the same trusted HTTPS origin. parseOrigin turns
 * each string into a scheme, host and port triple, or null if any check fails.
 * isExactTrustedOriginBound compares the two triples, and both the media and geolocation checks
 * depend on that comparison. Camera and microphone additionally need their app-level grant flags.
 * snapshot reports the policy as a fixed set of JSON flags.
 */
package com.evdatra.app

import android.webkit.PermissionRequest

import java.net.URI
import java.util.Locale

import org.json.JSONObject

object WebViewPermissionOriginBindingB39 {
    const val VERSION = "v20260721_app_webview_permission_origin_binding_b39_r1_fixed_r1_locked"
    const val RELEASE = "LK24H_APP_WEBVIEW_PERMISSION_ORIGIN_BINDING_B39_R1_FIXED_R1"
    const val CONTRACT_VERSION = "LK24H_WEBVIEW_PERMISSION_ORIGIN_BINDING_CONTRACT_V1"
    const val REQUEST_HEADER = "X-LK24H-WebView-Permission-Origin"
    const val SERVER_ENDPOINT = "/api/app_webview_permission_origin_policy.php"

    /**
     * Being a data class gives field-by-field equality, which is how two origins are compared;
     * path, query and fragment are not kept.
     */
    private data class Origin(val scheme: String, val host: String, val port: Int)

    /**
     * Returns null when the value is blank, fails to parse, is not https, carries user info, has a
     * host outside TrustedWebOrigin, or uses a port other than 443.
     */
    private fun parseOrigin(raw: String?): Origin? {
        val value = raw?.trim().orEmpty()
        if (value.isBlank()) return null
        val uri = runCatching { URI(value) }.getOrNull() ?: return null
        if (!uri.scheme.equals("https", ignoreCase = true)) return null
        if (!uri.userInfo.isNullOrBlank()) return null
        /**
         * Trimming a trailing dot and lowercasing lets "Example.COM." and "example.com" produce
         * equal origins.
         */
        val host = uri.host?.trim()?.trimEnd('.')?.lowercase(Locale.ROOT) ?: return null
        if (!TrustedWebOrigin.isTrustedHost(host)) return null
        val port = if (uri.port == -1) 443 else uri.port
        if (port != 443) return null
        return Origin("https", host, port)
    }

    fun isExactTrustedOriginBound(origin: String?, topLevelUrl: String?): Boolean {
        val requested = parseOrigin(origin) ?: return false
        val top = parseOrigin(topLevelUrl) ?: return false
        return requested == top
    }

    fun grantableMediaResources(
        origin: String?,
        topLevelUrl: String?,
        requested: Array<String>?,
        cameraGranted: Boolean,
        microphoneGranted: Boolean
    ): Array<String> {
        // An origin mismatch returns an empty array, so no resource is granted.
        if (!isExactTrustedOriginBound(origin, topLevelUrl)) return emptyArray()
        // A null request is treated as empty, and duplicates are removed; for example, [VIDEO,
        // VIDEO, MIDI] with the camera granted yields [VIDEO].
        return (requested ?: emptyArray()).asSequence()
            .distinct()
            .filter { resource ->
                when (resource) {
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE -> cameraGranted
                    PermissionRequest.RESOURCE_AUDIO_CAPTURE -> microphoneGranted
                    else -> false
                }
            }
            .toList()
            .toTypedArray()
    }

    fun geolocationAllowed(origin: String?, topLevelUrl: String?): Boolean {
        return isExactTrustedOriginBound(origin, topLevelUrl)
    }

    fun snapshot(): JSONObject = JSONObject()
        .put("contract_version", CONTRACT_VERSION)
        .put("release", RELEASE)
        .put("exact_top_level_origin_required", true)
        .put("trusted_https_only", true)
        .put("subframe_cross_origin_permission_allowed", false)
        .put("unknown_media_resource_allowed", false)
        .put("pending_request_navigation_bound", true)
        .put("pending_request_canceled_on_navigation", true)
        .put("remote_permission_grant_allowed", false)
        .put("database_migration", false)
        .put("business_mutation", false)
}
