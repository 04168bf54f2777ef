package com.evdatra.app

/**
 * Hằng số contract R13 cho kiểm tra hiển thị notification lúc chạy.
 */
object NotificationVisibilityRuntimeProofR13 {
    const val RELEASE = "LK24H_APP_NOTIFICATION_VISIBILITY_RUNTIME_PROOF_R13_R1_FIXED_R1"
    const val CONTRACT_VERSION = "LK24H_NOTIFICATION_VISIBILITY_RUNTIME_PROOF_R13_CONTRACT_V1"
    /**
     * Compile-time flags stating that this release adds no restricted permission, database
     * migration or server business change.
     */
    const val RESTRICTED_ANDROID_PERMISSION_ADDED = false
    const val DATABASE_MIGRATION = false
    const val SERVER_BUSINESS_MUTATION = false
}
