/*
 * Holds the constants for a stage that allows advanced products and manual discounts offline while
 * keeping vouchers and tracked variant stock off, with two policy strings for those deferred
 * cases. safeClientState adds the voucher flag to the six-flag check, so turning
 * VOUCHER_OFFLINE_ENABLED on makes it false. MANUAL_DISCOUNT_OFFLINE_ENABLED,
 * ADVANCED_PRODUCT_PARITY_ENABLED and VARIANT_STOCK_TRACKED_OFFLINE_ENABLED are not checked there.
 */
package com.evdatra.app

object PosOfflineProductionContractR617A14 {
    const val RELEASE = "YOREN_POS_OFFLINE_ADVANCED_PRODUCT_DISCOUNT_PARITY_R617_A14"
    const val STAGE = "R617-A14"
    const val EXPECTED_VERSION_CODE = 640
    const val CONTRACT_VERSION = "YOREN_POS_OFFLINE_CONTRACT_V1"
    const val CONTRACT_HEADER = "X-Yoren-Pos-Offline-Contract"
    const val PRODUCTION_AUTO_ALLOWED = false
    const val LIVE_ORDER_IMPORT_ENABLED = false
    const val PAYMENT_OFFLINE_ENABLED = false
    const val TABLE_ORDER_IMPORT_ENABLED = false
    /**
     * False here, so product scope is not limited to simple products.
     */
    const val SIMPLE_PRODUCTS_ONLY = false
    const val ADVANCED_PRODUCT_PARITY_ENABLED = true
    const val MANUAL_DISCOUNT_OFFLINE_ENABLED = true
    const val VOUCHER_OFFLINE_ENABLED = false
    const val VARIANT_STOCK_TRACKED_OFFLINE_ENABLED = false
    const val VARIANT_STOCK_POLICY = "SAFE_DEFERRED_EXACT_COMMIT_UNAVAILABLE"
    const val VOUCHER_POLICY = "SAFE_DEFERRED_SERVER_REVALIDATION"
    const val TWO_PHASE_ADMIN_APPROVAL_REQUIRED = true
    const val DURABLE_CORE_IDEMPOTENCY_REQUIRED = true
    const val JOURNAL_ACK_ONLY_AFTER_RECEIPT = true
    const val A12_COMPLETION_REQUIRED = true
    const val ADMIN_ACTIVATION_EXPOSED_IN_POS_APP = false
    const val SIGNED_PRODUCTION_STATUS_REQUIRED = true
    const val SIGNED_SERVER_RECEIPT_REQUIRED = true
    const val IMPORT_ENDPOINT = "/api/pos_offline_import_production.php"
    const val STATUS_ENDPOINT = "/api/pos_offline_production_status.php"
    const val MAX_ORDER_TOTAL = 50_000_000.0
    const val MAX_DAILY_ORDER_LIMIT = 2_000
    /**
     * At most one order per import batch.
     */
    const val MAX_ORDERS_PER_BATCH = 1
    const val MAX_OFFLINE_HOURS = 120
    /**
     * 512 KiB, that is 524,288 bytes.
     */
    const val MAX_BODY_BYTES = 512 * 1024
    fun safeClientState() = !PRODUCTION_AUTO_ALLOWED && !LIVE_ORDER_IMPORT_ENABLED && !PAYMENT_OFFLINE_ENABLED && !ADMIN_ACTIVATION_EXPOSED_IN_POS_APP && SIGNED_PRODUCTION_STATUS_REQUIRED && SIGNED_SERVER_RECEIPT_REQUIRED && !VOUCHER_OFFLINE_ENABLED
}
