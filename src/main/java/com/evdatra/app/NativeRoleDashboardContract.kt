/*
 * Gathers the fixed values for the native role dashboard. These are identifiers, server and web
 * paths, SharedPreferences key prefixes, the accepted role names, UI state strings, and numeric
 * limits on roles, cards, stores and cache ages.
 */
package com.evdatra.app

/**
 * Native-owned role dashboard contract for Customer, Store, Driver.
 */
object NativeRoleDashboardContract {
    const val CONTRACT_VERSION = "LK24H_NATIVE_ROLE_DASHBOARD_CONTRACT_V1"
    const val RELEASE = "YOREN_614_DEGRADED_RECOVERY_PERFORMANCE_R614_A3"
    const val VERSION = "v20260807_yoren_degraded_recovery_performance_r614_a3"

    const val SERVER_ENDPOINT = "/api/native_role_dashboard.php"
    const val WEB_ENTRY = "/native_dashboard.php"
    const val ACTION_OPEN = "com.evdatra.app.OPEN_ROLE_DASHBOARD"
    /**
     * Each of these prefixes ends in an underscore, so a suffix can be appended to build the full
     * preference key.
     */
    const val PREF_LAST_ROLE_PREFIX = "native_role_dashboard_last_role_"
    const val PREF_LAST_STORE_PREFIX = "native_role_dashboard_last_store_"
    const val PREF_CACHE_PREFIX = "native_role_dashboard_cache_"
    const val PREF_CACHE_ETAG_PREFIX = "native_role_dashboard_cache_etag_"
    const val PREF_CACHE_AT_PREFIX = "native_role_dashboard_cache_at_"
    const val PREF_CACHE_VERIFIED_AT_PREFIX = "native_role_dashboard_cache_verified_at_"

    /**
     * Role names are lowercase, and Set lookup is case-sensitive, so "Store" would not match; the
     * three entries equal MAX_ROLES.
     */
    val SUPPORTED_ROLES = setOf("customer", "store", "driver")

    const val UI_STATE_LOADING = "loading"
    const val UI_STATE_READY = "ready"
    const val UI_STATE_EMPTY = "empty"
    const val UI_STATE_DEGRADED = "degraded"
    const val UI_STATE_ERROR = "error"

    /** Safety bounds */
    const val MAX_ROLES = 3
    const val MAX_CARDS_PER_ROLE = 12
    const val MAX_STORES = 10
    /**
     * 5 × 60 × 1000 = 300,000 ms, which is five minutes; the L suffixes make the constant a Long.
     */
    const val CACHE_FRESH_AGE_MS = 5L * 60L * 1000L
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, which is one day, the same value as
     * CONTINUATION_MAX_AGE_MS.
     */
    const val CACHE_MAX_AGE_MS = 24L * 60L * 60L * 1000L
    const val CONTINUATION_MAX_AGE_MS = 24L * 60L * 60L * 1000L
    const val PROFESSIONAL_WORKSPACE_RELEASE = "LK24H_APP_NATIVE_PROFESSIONAL_ROLE_WORKSPACES_B11_R1_FIXED_R1"
    const val PROFESSIONAL_WORKSPACE_CONTRACT = "LK24H_NATIVE_PROFESSIONAL_ROLE_WORKSPACE_CONTRACT_V1"

}
