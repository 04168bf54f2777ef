/*
 * Holds fixed settings for this offline table-order stage: labels, relative endpoint paths, the
 * contract header name and value, policy flags and limits, all as compile-time constants.
 */
package com.evdatra.app

object PosOfflineTableOrderContractR617A15 {
    const val STAGE = "R617-A15"
    const val RELEASE = "YOREN_POS_OFFLINE_TABLE_ORDER_CONFLICT_RECONCILIATION_R617_A15"
    const val IMPORT_ENDPOINT = "/api/pos_offline_import_production.php"
    const val RECONCILE_ENDPOINT = "/api/pos_offline_table_reconcile.php"
    const val CONTRACT_VERSION = "YOREN_POS_OFFLINE_CONTRACT_V1"
    const val CONTRACT_HEADER = "X-Yoren-Pos-Offline-Contract"
    const val EXPECTED_VERSION_CODE = 641
    const val ADMIN_ACTIVATION_EXPOSED_IN_POS_APP = false
    const val PRODUCTION_AUTO_ALLOWED = false
    const val TABLE_ORDER_IMPORT_ENABLED = true
    const val SIGNED_SERVER_RECEIPT_REQUIRED = true
    const val JOURNAL_ACK_ONLY_AFTER_RECEIPT = true
    const val TABLE_CHECKOUT_ATOMIC_REQUIRED = true
    const val SIGNED_TABLE_RECONCILIATION_REQUIRED = true
    const val SERVER_VERSION_HASH_AUTHORITY_REQUIRED = true
    const val TABLE_CONFLICT_POLICY = "SERVER_VERSION_AND_CART_HASH"
    const val VARIANT_STOCK_TRACKED_OFFLINE_ENABLED = false // stock-tracked variants remain online-only
    const val VOUCHER_OFFLINE_ENABLED = false
    const val VOUCHER_POLICY = "SAFE_DEFERRED_SERVER_REVALIDATION"
    const val PAYMENT_OFFLINE_ENABLED = false
    /**
     * 120 hours is five days.
     */
    const val MAX_OFFLINE_HOURS = 120
    /**
     * 512 × 1024 = 524,288 bytes.
     */
    const val MAX_BODY_BYTES = 512 * 1024
    /**
     * Returns true only when every listed flag has its expected value, which the values above
     * give. The voucher and stock-tracked variant flags are not checked, so changing them does not
     * alter the result.
     */
    fun safeClientState(): Boolean = !PRODUCTION_AUTO_ALLOWED && TABLE_ORDER_IMPORT_ENABLED && SIGNED_SERVER_RECEIPT_REQUIRED && JOURNAL_ACK_ONLY_AFTER_RECEIPT && TABLE_CHECKOUT_ATOMIC_REQUIRED && SIGNED_TABLE_RECONCILIATION_REQUIRED && SERVER_VERSION_HASH_AUTHORITY_REQUIRED && !PAYMENT_OFFLINE_ENABLED && !ADMIN_ACTIVATION_EXPOSED_IN_POS_APP
}
