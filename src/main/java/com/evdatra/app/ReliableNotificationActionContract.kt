/*
 * Holds release identifiers and fixed limits for the notification action engine: network attempts
 * per driver action and entry caps for receipts and the persistent dedupe store.
 */
package com.evdatra.app

/**
 * Release invariants of the reliable notification action engine.
 */
internal object ReliableNotificationActionContract {
    const val RELEASE = "LK24H_APP_RELIABLE_NOTIFICATION_ACTION_ENGINE_B9_R1_FIXED_R1"
    const val VERSION = "v20260720_app_reliable_notification_action_engine_b9_r1_fixed_r1_locked"
    const val CONTRACT_VERSION = "LK24H_RELIABLE_NOTIFICATION_ACTION_CONTRACT_V1"
    const val RECOMMENDED_VERSION_CODE = 551
    /**
     * Caps are counts of attempts or entries, not bytes.
     */
    const val DRIVER_ACTION_MAX_NETWORK_ATTEMPTS = 2
    const val DRIVER_ACTION_RECEIPT_MAX_ENTRIES = 64
    const val PERSISTENT_DEDUPE_MAX_ENTRIES = 256
}
