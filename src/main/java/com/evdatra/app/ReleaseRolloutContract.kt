/*
 * Holds fixed values for the release-rollout guard: the policy endpoint and request header, the
 * preference file and key names for a cached policy and its notice timestamps, and the time and
 * size limits in milliseconds and bytes.
 */
package com.evdatra.app

internal object ReleaseRolloutContract {
    const val RELEASE = "LK24H_APP_UNIFIED_NATIVE_DESIGN_SYSTEM_B44_R1_FIXED_R1"
    const val VERSION = "v20260721_app_unified_native_design_system_b44_r1_fixed_r1_locked"
    const val CONTRACT_VERSION = "LK24H_SAFE_ROLLOUT_COMPATIBILITY_CONTRACT_V1"
    const val SERVER_ENDPOINT = "/api/app_rollout_policy.php"
    const val REQUEST_HEADER = "X-LK24H-Release-Rollout"
    const val CURRENT_VERSION_CODE = 586
    const val DATABASE_MIGRATION = false
    const val BUSINESS_MUTATION = false
    const val HARD_BLOCK_ALLOWED = false
    const val FALLBACK_MODE = "FAIL_OPEN"
    const val PREFS_NAME = "lk24h_release_rollout_guard_v1"
    const val PREF_POLICY_JSON = "policy_json"
    const val PREF_FETCHED_AT_MS = "fetched_at_ms"
    const val PREF_EXPIRES_AT_MS = "expires_at_ms"
    const val PREF_LAST_NOTICE_VERSION = "last_notice_version"
    const val PREF_LAST_NOTICE_AT_MS = "last_notice_at_ms"
    /**
     * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
     */
    const val DEFAULT_POLICY_TTL_MS = 6L * 60L * 60L * 1000L
    /**
     * Twenty-four hours, 86,400,000 ms.
     */
    const val MAX_POLICY_TTL_MS = 24L * 60L * 60L * 1000L
    const val NOTICE_COOLDOWN_MS = 24L * 60L * 60L * 1000L
    /**
     * 64 × 1024 = 65,536 bytes.
     */
    const val MAX_RESPONSE_BYTES = 64 * 1024
}
