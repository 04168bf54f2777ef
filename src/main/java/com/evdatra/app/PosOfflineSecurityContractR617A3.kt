/*
 * Fixed constants for the local clock guard and protected storage stage: encryption names, schema
 * versions, limits and feature flags.
 */
package com.evdatra.app

object PosOfflineSecurityContractR617A3 {
    const val RELEASE = "YOREN_POS_OFFLINE_SECURE_LOCAL_CLOCK_GUARD_R617_A3"
    const val CONTRACT_VERSION = "YOREN_POS_OFFLINE_CONTRACT_V1"
    const val EXPECTED_VERSION_CODE = 629
    const val SHADOW_SECURITY_REPORT_ENABLED = true
    const val PROTECTED_LOCAL_DATABASE_ENABLED = true
    const val SNAPSHOT_DOWNLOAD_ENABLED = false
    const val OFFLINE_ORDER_CREATE_ENABLED = false
    const val IMPORT_ACCEPT_ENABLED = false
    const val LIVE_ORDER_IMPORT_ENABLED = false
    const val BUSINESS_WRITE_ALLOWED = false
    const val DRIVER_CHANGED = false
    const val KILL_SWITCH_ENABLED = true
    const val KEYSTORE_WRAPPING_REQUIRED = true
    const val NO_BACKUP_STORAGE_REQUIRED = true
    const val MONOTONIC_CLOCK_GUARD_ENABLED = true
    const val CLONE_DETECTION_ENABLED = true
    const val REBOOT_REVALIDATION_REQUIRED = true
    const val FIELD_ENCRYPTION = "AES-256-GCM"
    const val KEY_WRAPPING = "AndroidKeyStore-AES256-GCM"
    const val SCHEMA_VERSION = 3
    const val LOCAL_DATABASE_SCHEMA_VERSION = 1
    /**
     * 5 * 60,000 ms = 300,000 ms, which is five minutes of allowed wall-clock drift.
     */
    const val MAX_WALL_CLOCK_DRIFT_MS = 5L * 60_000L
    /**
     * 120 hours is five days offline.
     */
    const val MAX_OFFLINE_HOURS = 120
    const val SECURITY_ENDPOINT = "/api/pos_offline_security.php"
    const val CONTRACT_HEADER = "X-Yoren-Pos-Offline-Contract"

    /**
     * Returns a constant false and reads none of the flags above.
     */
    fun safeShadowState(): Boolean = false
}
