/*
 * Fixed values describing the lock-screen privacy contract. NotificationPrivacyPolicy.snapshot
 * reports the contract version, the release and all seven boolean flags as JSON.
 */
package com.evdatra.app

object NotificationPrivacyContract {
    const val VERSION = "v20260720_app_lockscreen_notification_privacy_b27_r1_fixed_r1_locked"
    const val RELEASE = "LK24H_APP_LOCKSCREEN_NOTIFICATION_PRIVACY_B27_R1_FIXED_R1"
    const val CONTRACT_VERSION = "LK24H_LOCKSCREEN_NOTIFICATION_PRIVACY_CONTRACT_V1"
    const val REQUEST_HEADER = "X-LK24H-Notification-Privacy"
    const val SERVER_ENDPOINT = "/api/app_notification_privacy_policy.php"

    /**
     * Being const, these are inlined at compile time into the code that reads them, so changing
     * one means rebuilding its users.
     */
    const val PRIVATE_BY_DEFAULT = true
    const val GENERIC_PUBLIC_VERSION = true
    const val FULL_SCREEN_DETAILS_PRESERVED = true
    const val PUBLIC_VERSION_PAYLOAD_ALLOWED = false
    const val REMOTE_PRIVACY_OVERRIDE_ALLOWED = false
    const val BUSINESS_MUTATION = false
    const val DATABASE_MIGRATION = false
}
