/*
 * Holds the B45 release identifiers, version codes and release size ceilings as compile-time
 * constants. On each call, snapshot copies them into a new JSONObject under snake_case keys,
 * together with fixed literal flags and counts.
 */
package com.evdatra.app

import org.json.JSONObject

/**
 * APK-size contract for B45; [snapshot] reports its values as JSON.
 */
object SourceModularizationApkSizeContractB45 {
    const val RELEASE = "LK24H_APP_SOURCE_MODULARIZATION_APK_SIZE_REDUCTION_B45_R1_FIXED_R1"
    const val VERSION = "v20260721_app_source_modularization_apk_size_reduction_b45_r1_fixed_r1_locked"
    const val CONTRACT_VERSION = "LK24H_SOURCE_MODULARIZATION_APK_SIZE_CONTRACT_V1"
    const val VERSION_CODE = 587
    /**
     * This is one below VERSION_CODE, and snapshot reports both values.
     */
    const val PREVIOUS_VERSION_CODE = 586
    const val LOGICAL_BOUNDARY_COUNT = 10
    /**
     * 120 × 1024 × 1024 = 125,829,120 bytes; the L suffixes keep the product in Long.
     */
    const val MAX_RELEASE_APK_BYTES = 120L * 1024L * 1024L
    /**
     * 150 × 1024 × 1024 = 157,286,400 bytes.
     */
    const val MAX_RELEASE_AAB_BYTES = 150L * 1024L * 1024L

    /**
     * JSONObject.put returns the same object, so the calls chain. Values not taken from constants
     * are literals here, so changing them means editing this method.
     */
    fun snapshot(): JSONObject = JSONObject()
        .put("contract_version", CONTRACT_VERSION)
        .put("release", RELEASE)
        .put("version", VERSION)
        .put("version_code", VERSION_CODE)
        .put("previous_version_code", PREVIOUS_VERSION_CODE)
        .put("logical_boundary_count", LOGICAL_BOUNDARY_COUNT)
        .put("r8_full_mode", true)
        .put("optimized_resource_shrinking", true)
        .put("release_logging_interceptor_packaged", false)
        .put("dependency_metadata_packaged", false)
        .put("source_boundary_verification", true)
        .put("release_size_guard", true)
        .put("max_release_apk_bytes", MAX_RELEASE_APK_BYTES)
        .put("max_release_aab_bytes", MAX_RELEASE_AAB_BYTES)
        .put("javascript_interfaces_preserved", 66)
        .put("database_migration", false)
        .put("business_mutation", false)
        .put("server_delete_changes", 0)
}
