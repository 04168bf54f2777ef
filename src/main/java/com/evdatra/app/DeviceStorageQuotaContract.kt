/*
 * Holds the byte limits, file caps, scheduling values and policy flags for cache quota
 * maintenance, all as compile-time constants.
 */
package com.evdatra.app

object DeviceStorageQuotaContract {
    const val CONTRACT_VERSION = "LK24H_DEVICE_STORAGE_QUOTA_CONTRACT_V1"
    const val RELEASE = "LK24H_APP_DEVICE_STORAGE_QUOTA_SELF_HEALING_B21_R1_FIXED_R1"
    const val VERSION = "v20260720_app_device_storage_quota_self_healing_b21_r1_fixed_r1_locked"

    const val TASK_NAME = "device_storage_quota_maintenance"
    const val UNIQUE_NOW = "lk24h.b21.storage.now"
    const val UNIQUE_PERIODIC = "lk24h.b21.storage.periodic"
    const val REQUEST_HEADER = "X-LK24H-Device-Storage-Quota"

    /**
     * The guard prunes the oldest files toward the 128 MiB target when the cache exceeds 256 MiB
     * or free space falls under the 384 MiB reserve.
     */
    const val CACHE_SOFT_LIMIT_BYTES = 256L * 1024L * 1024L
    const val CACHE_TARGET_BYTES = 128L * 1024L * 1024L
    const val MIN_FREE_RESERVE_BYTES = 384L * 1024L * 1024L
    const val MAX_AUTOMATIC_FILE_BYTES = 128L * 1024L * 1024L
    /**
     * A scan stops after 10,000 files and one pass deletes at most 5,000, so a very large cache
     * can need several runs to shrink.
     */
    const val MAX_SCAN_FILES = 10_000
    const val MAX_DELETE_FILES = 5_000
    const val PERIODIC_HOURS = 12L
    const val BOOTSTRAP_DELAY_MS = 120_000L

    const val CACHE_ONLY_AUTOMATIC_CLEANUP = true
    const val USER_DOWNLOAD_DELETE_ALLOWED = false
    const val DELIVERY_PROOF_DELETE_ALLOWED = false
    const val NATIVE_ARCHIVE_DELETE_ALLOWED = false
    const val DATABASE_DELETE_ALLOWED = false
    const val WEBVIEW_STORAGE_DELETE_ALLOWED = false
    const val BUSINESS_MUTATION = false
    const val DATABASE_MIGRATION = false
}
