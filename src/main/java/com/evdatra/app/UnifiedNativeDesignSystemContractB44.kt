/*
 * Holds fixed constants for a presentation-only native design system contract and builds a JSON
 * snapshot of them, adding fixed palette and theme flags.
 */
package com.evdatra.app

import org.json.JSONObject

object UnifiedNativeDesignSystemContractB44 {
    const val RELEASE = "LK24H_APP_UNIFIED_NATIVE_DESIGN_SYSTEM_B44_R1_FIXED_R1"
    const val CONTRACT_VERSION = "LK24H_UNIFIED_NATIVE_DESIGN_SYSTEM_CONTRACT_V1"
    const val VERSION = "v20260721_app_unified_native_design_system_b44_r1_fixed_r1_locked"
    const val VERSION_CODE = 586
    /**
     * Version code that directly precedes VERSION_CODE, which is 586 here.
     */
    const val PREVIOUS_VERSION_CODE = 585
    /**
     * Path only, with no host.
     */
    const val POLICY_ENDPOINT = "/api/app_native_design_system_policy.php"
    /**
     * These four flags declare the contract to be presentation-only, with no business changes,
     * database migrations or remote permission grants.
     */
    const val PRESENTATION_ONLY = true
    const val BUSINESS_MUTATION = false
    const val DATABASE_MIGRATION = false
    const val REMOTE_PERMISSION_GRANT = false
    const val REQUEST_HEADER = "X-LK24H-Native-Design-System"
    /**
     * Minimum touch target size in dp, also reported in the snapshot.
     */
    const val MIN_TOUCH_TARGET_DP = 48

    /**
     * Builds a new JSONObject on each call and reports VERSION_CODE under the key
     * expected_version_code.
     */
    fun snapshot(): JSONObject = JSONObject()
        .put("contract_version", CONTRACT_VERSION)
        .put("release", RELEASE)
        .put("version", VERSION)
        .put("expected_version_code", VERSION_CODE)
        .put("brand_palette", "LK24H_RED_COMPACT_V1")
        .put("minimum_touch_target_dp", MIN_TOUCH_TARGET_DP)
        .put("compose_material3_theme", true)
        .put("programmatic_view_normalization", true)
        .put("dark_mode_theme_resources", true)
        .put("presentation_only", PRESENTATION_ONLY)
        .put("business_mutation", BUSINESS_MUTATION)
        .put("database_migration", DATABASE_MIGRATION)
        .put("remote_permission_grant", REMOTE_PERMISSION_GRANT)
}
