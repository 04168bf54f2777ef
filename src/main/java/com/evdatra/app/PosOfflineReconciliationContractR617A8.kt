/*
 * Holds fixed values for offline reconciliation: labels, an expected version code, a contract
 * version with its header name, an endpoint path and body limit, plus flags that disable order,
 * inventory, order-item and offline-payment writes. safeClientState returns true without checking
 * anything.
 */
package com.evdatra.app

/** R617-A8 client/server reconciliation contract. */
object PosOfflineReconciliationContractR617A8 {
    const val RELEASE = "YOREN_POS_OFFLINE_POST_IMPORT_RECONCILIATION_RECOVERY_R617_A8"
    const val STAGE = "R617-A8"
    const val EXPECTED_VERSION_CODE = 634
    const val CONTRACT_VERSION = "YOREN_POS_OFFLINE_CONTRACT_V1"
    const val CONTRACT_HEADER = "X-Yoren-Pos-Offline-Contract"
    const val ENDPOINT = "/api/pos_offline_reconcile.php"
    /**
     * 512 * 1024 = 524,288 bytes.
     */
    const val MAX_BODY_BYTES = 512 * 1024
    const val PRODUCTION_ORDER_WRITE_ALLOWED = false
    const val INVENTORY_WRITE_ALLOWED = false
    const val ORDER_ITEMS_WRITE_ALLOWED = false
    const val PAYMENT_OFFLINE_ENABLED = false
    const val AUTO_ABORT_CANARY_ON_INVARIANT = true
    const val SIGNED_RECOVERY_RECEIPT_REQUIRED = true
    const val TECHNICAL_EVIDENCE_MAY_BE_PURGED = true
    const val RECOVERY_FROM_DURABLE_CORE_IDENTITY = true
    fun safeClientState(): Boolean = true
}
