/*
 * Gathers the shared names used by the app health feature: the preferences file and its keys, the
 * server endpoint path, an intent action and a recommended version code, all as compile-time
 * constants.
 */
package com.evdatra.app

object AppHealthContract {
    const val CONTRACT_VERSION = "LK24H_APP_HEALTH_CONTRACT_V1"
    const val VERSION = "v20260721_app_active_session_foreground_runtime_b43_r1_fixed_r1_locked"
    const val RELEASE = "LK24H_APP_ACTIVE_SESSION_FOREGROUND_RUNTIME_B43_R1_FIXED_R1"

    const val PREFS_NAME = "lk24h_prefs"
    const val PREF_ACCOUNT_ID = "retention_user_id"
    const val PREF_DEVICE_ID = "device_id"
    const val PREF_LAST_FCM_TOKEN = "last_fcm_token"
    const val PREF_LAST_FCM_OK_TOKEN = "last_fcm_register_ok_token"

    const val SERVER_ENDPOINT = "/api/app_health.php"
    const val ACTION_OPEN_HEALTH = "com.evdatra.app.OPEN_APP_HEALTH"

    const val RECOMMENDED_VERSION_CODE = 585
}
