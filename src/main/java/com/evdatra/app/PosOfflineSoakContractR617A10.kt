/*
 * Declares fixed client-side limits and feature flags for the offline soak contract, plus one
 * check that every flag holds its required value.
 */
package com.evdatra.app

object PosOfflineSoakContractR617A10 {
    const val STAGE = "R617-A10"
    const val RELEASE = "YOREN_POS_OFFLINE_MULTI_ORDER_SOAK_PROMOTION_CONTROLLER_R617_A10"
    const val EXPECTED_VERSION_CODE = 636
    const val ENDPOINT = "/api/pos_offline_soak.php"
    const val CONTRACT_HEADER = "X-Yoren-Pos-Offline-Contract"
    const val CONTRACT_VERSION = "YOREN_POS_OFFLINE_CONTRACT_V1"
    /**
     * 512 * 1024 gives a body limit of 524288 bytes.
     */
    const val MAX_BODY_BYTES = 512 * 1024
    const val MAX_PENDING_EVENTS = 200
    const val MAX_EVENT_BATCH = 50
    const val SIGNED_REPORT_REQUIRED = true
    const val PRODUCTION_BUSINESS_WRITE_ALLOWED = false
    const val SOAK_AUTO_ABORT_REQUIRED = true
    const val PAYMENT_OFFLINE_ENABLED = false
    const val TABLE_ORDER_IMPORT_ENABLED = false
    const val LIVE_ORDER_IMPORT_ENABLED = false
    const val PROMOTION_AUTO_ALLOWED = false

    /**
     * Each flag is compared with its required value through short-circuit &&. With the constants
     * as declared, every comparison holds and the result is true. Changing any one flag makes it
     * false.
     */
    fun safeClientState(): Boolean =
        SIGNED_REPORT_REQUIRED == true &&
            PRODUCTION_BUSINESS_WRITE_ALLOWED == false &&
            SOAK_AUTO_ABORT_REQUIRED == true &&
            PAYMENT_OFFLINE_ENABLED == false &&
            TABLE_ORDER_IMPORT_ENABLED == false &&
            LIVE_ORDER_IMPORT_ENABLED == false &&
            PROMOTION_AUTO_ALLOWED == false

}
