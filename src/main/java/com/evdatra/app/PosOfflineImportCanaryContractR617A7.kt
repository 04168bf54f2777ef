/*
 * Declares the A7 import canary's endpoint, header, size limits and feature flags as compile-time
 * constants. safeClientState compares seven of those flags to fixed values, so with the values
 * shown it always returns true.
 */
package com.evdatra.app

/**
 * R617-A7 controlled import canary contract.
 */
object PosOfflineImportCanaryContractR617A7 {
    const val STAGE = "R617-A7"
    const val RELEASE = "YOREN_POS_OFFLINE_CONTROLLED_PRODUCTION_IMPORT_CANARY_R617_A7"
    const val ENDPOINT = "/api/pos_offline_import_canary.php"
    const val CONTRACT_HEADER = "X-Yoren-Pos-Offline-Contract"
    const val CONTRACT_VERSION = "YOREN_POS_OFFLINE_CONTRACT_V1"
    /**
     * 524288 bytes, a quarter of the A6 shadow contract's body limit.
     */
    const val MAX_BODY_BYTES = 512 * 1024
    const val MAX_ORDERS_PER_BATCH = 1
    const val LIVE_ORDER_IMPORT_ENABLED = false
    const val TABLE_ORDER_IMPORT_ENABLED = false
    const val PAYMENT_OFFLINE_ENABLED = false
    const val SERVER_CANARY_DEFAULT_OFF = true
    const val PRIOR_A6_SHADOW_ACCEPT_REQUIRED = true
    const val EXPLICIT_STORE_DEVICE_EXPIRY_GATE_REQUIRED = true
    const val DURABLE_CORE_IDEMPOTENCY_REQUIRED = true
    const val SIGNED_SERVER_RECEIPT_REQUIRED = true
    const val JOURNAL_ACK_ONLY_AFTER_RECEIPT = true
    const val EXPECTED_VERSION_CODE = 633

    /**
     * Requires the three import and payment flags to be false and the four canary, A6-accept,
     * receipt and journal-ack flags to be true.
     */
    fun safeClientState(): Boolean =
        LIVE_ORDER_IMPORT_ENABLED == false &&
            TABLE_ORDER_IMPORT_ENABLED == false &&
            PAYMENT_OFFLINE_ENABLED == false &&
            SERVER_CANARY_DEFAULT_OFF == true &&
            PRIOR_A6_SHADOW_ACCEPT_REQUIRED == true &&
            SIGNED_SERVER_RECEIPT_REQUIRED == true &&
            JOURNAL_ACK_ONLY_AFTER_RECEIPT == true
}
