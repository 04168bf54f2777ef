/*
 * Declares the A6 shadow-import endpoint, limits and flags as constants. safeShadowState returns
 * true only when shadow validation and the kill switch are both on and every live-import, write,
 * inventory, payment, journal and cursor-ack flag is off, which the values shown satisfy.
 */
package com.evdatra.app

/**
 * R617-A6 shadow-import contract carried by App 632.
 *
 * Live order import remains disabled.
 */
object PosOfflineImportShadowContractR617A6 {
    const val STAGE = "R617-A6"
    const val RELEASE = "YOREN_POS_OFFLINE_IMPORT_IDEMPOTENCY_SHADOW_R617_A6"
    const val ENDPOINT = "/api/pos_offline_import.php"
    const val CONTRACT_HEADER = "X-Yoren-Pos-Offline-Contract"
    const val CONTRACT_VERSION = "YOREN_POS_OFFLINE_CONTRACT_V1"
    /**
     * 2097152 bytes for a body that may carry up to MAX_ORDERS_PER_BATCH orders.
     */
    const val MAX_BODY_BYTES = 2 * 1024 * 1024
    const val MAX_ORDERS_PER_BATCH = 20
    const val SHADOW_IMPORT_VALIDATION_ENABLED = true
    const val KILL_SWITCH_ENABLED = true
    const val LIVE_ORDER_IMPORT_ENABLED = false
    const val PRODUCTION_IMPORT_ACCEPT_ENABLED = false
    const val PRODUCTION_ORDER_WRITE_ALLOWED = false
    const val PRODUCTION_ORDER_ITEMS_WRITE_ALLOWED = false
    const val INVENTORY_COMMIT_ALLOWED = false
    const val PAYMENT_OFFLINE_ENABLED = false
    const val JOURNAL_STATUS_MUTATION_ALLOWED = false
    const val SHADOW_CURSOR_IS_IMPORT_ACK = false
    const val TECHNICAL_RETENTION_HOURS = 24
    const val EXPECTED_VERSION_CODE = 632

    /**
     * Flipping any single negated flag to true, for example INVENTORY_COMMIT_ALLOWED, makes the
     * whole check false.
     */
    fun safeShadowState(): Boolean =
        SHADOW_IMPORT_VALIDATION_ENABLED &&
            KILL_SWITCH_ENABLED &&
            !LIVE_ORDER_IMPORT_ENABLED &&
            !PRODUCTION_IMPORT_ACCEPT_ENABLED &&
            !PRODUCTION_ORDER_WRITE_ALLOWED &&
            !PRODUCTION_ORDER_ITEMS_WRITE_ALLOWED &&
            !INVENTORY_COMMIT_ALLOWED &&
            !PAYMENT_OFFLINE_ENABLED &&
            !JOURNAL_STATUS_MUTATION_ALLOWED &&
            !SHADOW_CURSOR_IS_IMPORT_ACK
}
