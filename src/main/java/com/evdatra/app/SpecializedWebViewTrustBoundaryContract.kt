/*
 * Groups the B24 WebView trust-boundary settings as compile-time constants: release identifiers, a
 * request header name, the root host, and false flags for web access and server-side effects.
 */
package com.evdatra.app

/** B24 contract constants. */
object SpecializedWebViewTrustBoundaryContract {
    const val RELEASE = "LK24H_APP_SPECIALIZED_WEBVIEW_TRUST_BOUNDARY_B24_R1_FIXED_R1"
    const val VERSION = "v20260720_app_specialized_webview_trust_boundary_b24_r1_fixed_r1_locked"
    const val CONTRACT_VERSION = "LK24H_SPECIALIZED_WEBVIEW_TRUST_BOUNDARY_CONTRACT_V1"

    const val REQUEST_HEADER = "X-LK24H-Specialized-WebView-Trust"

    /**
     * SpecializedWebViewTrustPolicy trusts only HTTPS origins whose host equals this value or ends
     * with a dot followed by it.
     */
    const val ROOT_HOST = "app-host.example"
    const val MIXED_CONTENT_ALLOWED = false
    const val THIRD_PARTY_COOKIES_ALLOWED = false
    const val FILE_ACCESS_ALLOWED = false
    const val CONTENT_ACCESS_ALLOWED_FOR_CALL_OR_LIVE = false
    const val BUSINESS_ACTION_REPLAY = false
    const val UNKNOWN_PERMISSION_RESOURCE_ALLOWED = false

    const val DATABASE_MIGRATION = false
    const val SERVER_DELETE_ALLOWED = false
}
