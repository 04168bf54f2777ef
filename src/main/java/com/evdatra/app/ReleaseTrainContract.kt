/*
 * Holds the fixed build values for one release: version codes, SDK levels, the Gradle version with
 * its expected digests, and flags for which build outputs and checks are required.
 */
package com.evdatra.app

/**
 * Release-train invariants.
 */
internal object ReleaseTrainContract {
    const val RELEASE = "LK24H_APP_UNIFIED_NATIVE_DESIGN_SYSTEM_B44_R1_FIXED_R1"
    const val VERSION = "v20260721_app_unified_native_design_system_b44_r1_fixed_r1_locked"
    const val CONTRACT_VERSION = "LK24H_AUTOMATED_RELEASE_TRAIN_CONTRACT_V1"
    const val CURRENT_VERSION_CODE = 586
    /**
     * One below CURRENT_VERSION_CODE (586 − 1 = 585).
     */
    const val PREVIOUS_VERSION_CODE = 585
    /**
     * Target and compile SDK are both API level 36.
     */
    const val TARGET_SDK = 36
    const val COMPILE_SDK = 36
    const val REQUIRED_GRADLE = "8.13"
    /**
     * Expected SHA-256 digests, as hex strings, of the Gradle distribution and the wrapper jar.
     */
    const val GRADLE_DISTRIBUTION_SHA256 = "20f1b1176237254a6fc204d8434196fa11a4cfb387567519c61556e8710aed78"
    const val GRADLE_WRAPPER_JAR_SHA256 = "76805e32c009c0cf0dd5d206bddc9fb22ea42e84db904b764f3047de095493f3"
    const val AAB_REQUIRED = true
    const val APK_REQUIRED = true
    const val SIGNED_RELEASE_REQUIRED = true
    const val R8_REQUIRED = true
    const val UPGRADE_REGRESSION_REQUIRED = true
    const val DATABASE_MIGRATION = false
    const val BUSINESS_MUTATION = false
    const val REQUEST_HEADER = "X-LK24H-Release-Train"
}
