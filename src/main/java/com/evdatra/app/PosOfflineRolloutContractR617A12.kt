/*
 * Fixed constants for the multi-device, multi-store rollout stage: the status endpoint, the
 * header, the size cap and the feature flags.
 */
package com.evdatra.app

object PosOfflineRolloutContractR617A12 {
    const val STAGE = "R617-A12"
    const val RELEASE = "YOREN_POS_OFFLINE_CONTROLLED_MULTI_DEVICE_MULTI_STORE_ROLLOUT_R617_A12"
    const val CONTRACT_VERSION = "YOREN_POS_OFFLINE_CONTRACT_V1"
    const val CONTRACT_HEADER = "X-Yoren-Pos-Offline-Contract"
    const val EXPECTED_VERSION_CODE = 638
    const val STATUS_ENDPOINT = "/api/pos_offline_rollout_status.php"
    /**
     * 160 * 1024 = 163,840 bytes.
     */
    const val MAX_RESPONSE_BYTES = 160 * 1024
    const val PROMOTION_AUTO_ALLOWED = false
    const val ADMIN_ROLLOUT_EXPOSED_IN_POS_APP = false
    const val PAYMENT_OFFLINE_ENABLED = false
    const val LIVE_ORDER_IMPORT_ENABLED = false
    const val TABLE_ORDER_IMPORT_ENABLED = false
    const val STATUS_PRODUCTION_BUSINESS_WRITE_ALLOWED = false
    const val PER_DEVICE_A10_PASS_REQUIRED = true
    const val STORE_LEVEL_ABORT_REQUIRED = true
    const val TWO_PHASE_ADMIN_APPROVAL_REQUIRED = true
    const val NO_SKIP_PROGRESSION_REQUIRED = true
    /**
     * The four rollout level names this client accepts.
     */
    val ALLOWED_LEVELS = setOf("LEVEL_1_SINGLE_DEVICE", "LEVEL_2_FEW_DEVICES_ONE_STORE", "LEVEL_3_ONE_STORE", "LEVEL_4_MULTI_STORE")
    /**
     * True only when all six listed flags are false. With the current constants it returns true.
     */
    fun safeClientState(): Boolean = !PROMOTION_AUTO_ALLOWED && !ADMIN_ROLLOUT_EXPOSED_IN_POS_APP && !PAYMENT_OFFLINE_ENABLED && !LIVE_ORDER_IMPORT_ENABLED && !TABLE_ORDER_IMPORT_ENABLED && !STATUS_PRODUCTION_BUSINESS_WRITE_ALLOWED
}
