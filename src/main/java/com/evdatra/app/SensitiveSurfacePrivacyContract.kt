/*
 * Collects the fixed values of the sensitive clipboard and screen privacy contract in one object:
 * version and release identifiers, a request header and endpoint name, the clipboard clear delay
 * and a set of boolean flags.
 */
package com.evdatra.app

object SensitiveSurfacePrivacyContract {
    const val CONTRACT_VERSION = "LK24H_SENSITIVE_SURFACE_PRIVACY_CONTRACT_V1"
    const val RELEASE = "LK24H_APP_SENSITIVE_CLIPBOARD_SCREEN_PRIVACY_B28_R1_FIXED_R1"
    const val VERSION = "v20260720_app_sensitive_clipboard_screen_privacy_b28_r1_fixed_r1_locked"
    const val REQUEST_HEADER = "X-LK24H-Sensitive-Surface-Privacy"
    const val SERVER_ENDPOINT = "/api/app_sensitive_surface_privacy_policy.php"

    /**
     * Sixty seconds: the delay after each sensitive copy before the policy checks the clipboard
     * and clears it if it still holds the copied value.
     */
    const val SENSITIVE_CLIPBOARD_CLEAR_MS = 60_000L
    const val CLIPBOARD_SENSITIVE_MARKER = true
    const val LIVE_PUBLISH_SCREEN_CAPTURE_ALLOWED = false
    const val RELEASE_WEBVIEW_DEBUGGING_ALLOWED = false

    // Bao mật clipboard không cho phép app tự đọc clipboard của người dùng để gửi server.
    const val REMOTE_CLIPBOARD_READ_ALLOWED = false
    const val REMOTE_CLIPBOARD_CLEAR_COMMAND_ALLOWED = false
    const val DATABASE_MIGRATION = false
    const val BUSINESS_MUTATION = false
}
