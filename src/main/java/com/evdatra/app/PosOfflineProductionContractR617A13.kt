/*
 * Fixes the client-side limits, endpoints and feature flags for one stage of offline production
 * import as compile-time constants. safeClientState combines six flags and is true with the values
 * as set. TABLE_ORDER_IMPORT_ENABLED, SIMPLE_PRODUCTS_ONLY and the approval, idempotency and A12
 * requirements are not part of that check.
 */
package com.evdatra.app

object PosOfflineProductionContractR617A13 {
    const val RELEASE = "YOREN_POS_OFFLINE_CORE_PRODUCTION_ACTIVATION_R617_A13"
    const val STAGE = "R617-A13"
    const val EXPECTED_VERSION_CODE = 639
    const val CONTRACT_VERSION = "YOREN_POS_OFFLINE_CONTRACT_V1"
    const val CONTRACT_HEADER = "X-Yoren-Pos-Offline-Contract"
    const val PRODUCTION_AUTO_ALLOWED = false
    const val LIVE_ORDER_IMPORT_ENABLED = false
    const val PAYMENT_OFFLINE_ENABLED = false
    const val TABLE_ORDER_IMPORT_ENABLED = false
    const val SIMPLE_PRODUCTS_ONLY = true
    const val TWO_PHASE_ADMIN_APPROVAL_REQUIRED = true
    const val DURABLE_CORE_IDEMPOTENCY_REQUIRED = true
    const val JOURNAL_ACK_ONLY_AFTER_RECEIPT = true
    const val A12_COMPLETION_REQUIRED = true
    const val ADMIN_ACTIVATION_EXPOSED_IN_POS_APP = false
    const val SIGNED_PRODUCTION_STATUS_REQUIRED = true
    const val SIGNED_SERVER_RECEIPT_REQUIRED = true
    const val IMPORT_ENDPOINT = "/api/pos_offline_import_production.php"
    const val STATUS_ENDPOINT = "/api/pos_offline_production_status.php"
    /**
     * A Double, so totals are compared as floating point.
     */
    const val MAX_ORDER_TOTAL = 50_000_000.0
    const val MAX_DAILY_ORDER_LIMIT = 2_000
    const val MAX_ORDERS_PER_BATCH = 1
    /**
     * 120 hours is five days.
     */
    const val MAX_OFFLINE_HOURS = 120
    /**
     * 512 KiB, that is 524,288 bytes.
     */
    const val MAX_BODY_BYTES = 512 * 1024
    fun safeClientState() = !PRODUCTION_AUTO_ALLOWED && !LIVE_ORDER_IMPORT_ENABLED && !PAYMENT_OFFLINE_ENABLED && !ADMIN_ACTIVATION_EXPOSED_IN_POS_APP && SIGNED_PRODUCTION_STATUS_REQUIRED && SIGNED_SERVER_RECEIPT_REQUIRED
}
