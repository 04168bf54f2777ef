/*
 * Declares the constants for a bounded promotion stage scoped to a single device. safeClientState
 * is true only while the auto-promotion, live import, offline payment, admin actuation and status
 * business-write flags all stay false; the two approval and A10 requirement flags are not part of
 * it.
 */
package com.evdatra.app

object PosOfflinePromotionContractR617A11 {
    const val RELEASE = "YOREN_POS_OFFLINE_BOUNDED_PROMOTION_ACTUATOR_R617_A11"
    const val STAGE = "R617-A11"
    const val EXPECTED_VERSION_CODE = 637
    const val CONTRACT_VERSION = "YOREN_POS_OFFLINE_CONTRACT_V1"
    const val CONTRACT_HEADER = "X-Yoren-Pos-Offline-Contract"
    const val PROMOTION_AUTO_ALLOWED = false
    const val LIVE_ORDER_IMPORT_ENABLED = false
    const val PAYMENT_OFFLINE_ENABLED = false
    const val TABLE_ORDER_IMPORT_ENABLED = false
    const val ADMIN_ACTUATION_EXPOSED_IN_POS_APP = false
    const val TWO_PHASE_ADMIN_APPROVAL_REQUIRED = true
    const val FRESH_A10_PASS_REQUIRED = true
    const val SCOPE = "SINGLE_DEVICE"
    const val STATUS_PRODUCTION_BUSINESS_WRITE_ALLOWED = false
    const val STATUS_ENDPOINT = "/api/pos_offline_promotion_status.php"
    /**
     * 128 KiB, that is 131,072 bytes.
     */
    const val MAX_RESPONSE_BYTES = 128 * 1024
    fun safeClientState() = !PROMOTION_AUTO_ALLOWED && !LIVE_ORDER_IMPORT_ENABLED && !PAYMENT_OFFLINE_ENABLED && !ADMIN_ACTUATION_EXPOSED_IN_POS_APP && !STATUS_PRODUCTION_BUSINESS_WRITE_ALLOWED
}
