/*
 * Holds fixed constants for the offline certification contract: release and contract identifiers,
 * endpoint, header name, expected version code, feature switches and a request-body cap.
 * safeClientState() is true only when all five switches for order import, offline payment,
 * automatic promotion and production writes are false.
 */
package com.evdatra.app

object PosOfflineCertificationContractR617A9 {
    const val STAGE = ""
    const val RELEASE = "YOREN_POS_OFFLINE_REAL_CANARY_CERTIFICATION_PROMOTION_GATE_R617_A9"
    const val ENDPOINT = "/api/pos_offline_certification.php"
    const val CONTRACT_VERSION = "YOREN_POS_OFFLINE_CONTRACT_V1"
    const val CONTRACT_HEADER = "X-Yoren-Pos-Offline-Contract"
    const val EXPECTED_VERSION_CODE = 635
    const val LIVE_ORDER_IMPORT_ENABLED = false
    const val TABLE_ORDER_IMPORT_ENABLED = false
    const val PAYMENT_OFFLINE_ENABLED = false
    const val PROMOTION_AUTO_ALLOWED = false
    const val SIGNED_CERTIFICATION_RECEIPT_REQUIRED = true
    const val PRODUCTION_BUSINESS_WRITE_ALLOWED = false
    /**
     * 512 * 1024 = 524,288 bytes.
     */
    const val MAX_BODY_BYTES = 512 * 1024
    fun safeClientState(): Boolean = !LIVE_ORDER_IMPORT_ENABLED && !TABLE_ORDER_IMPORT_ENABLED && !PAYMENT_OFFLINE_ENABLED && !PROMOTION_AUTO_ALLOWED && !PRODUCTION_BUSINESS_WRITE_ALLOWED
}
