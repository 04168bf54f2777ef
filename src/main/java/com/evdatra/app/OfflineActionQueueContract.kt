/*
 * Holds the fixed names, limits and durations for a queue of notification receipt actions in one
 * object, so that the worker and its client read the same values. All of them are compile-time
 * constants except the two sets of action names.
 */
package com.evdatra.app

object OfflineActionQueueContract {
    const val RELEASE = "LK24H_APP_OFFLINE_ACTION_QUEUE_B14_R1_FIXED_R1"
    const val VERSION = "v20260720_app_offline_action_queue_b14_r1_fixed_r1_locked"
    const val CONTRACT_VERSION = "LK24H_OFFLINE_ACTION_QUEUE_CONTRACT_V1"
    const val PREFS_NAME = "lk24h_offline_action_queue_b14_v1"
    const val KEY_ACTIONS = "actions_json"
    const val SERVER_ENDPOINT = "/api/app_offline_action.php"
    const val TASK_NAME = "offline_action_receipt_queue"
    const val PERIODIC_INTERVAL_HOURS = 1L
    const val MAX_ACTIONS = 128
    const val MAX_BATCH = 12
    const val MAX_ATTEMPTS = 6
    /**
     * 24 * 60 * 60 * 1000L gives 86,400,000 ms, which is one day, and the L suffix makes the final
     * product a Long.
     */
    const val STATE_TTL_MS = 24 * 60 * 60 * 1000L
    /**
     * 7 * 24 * 60 * 60 * 1000L gives 604,800,000 ms, which is seven days, the same value as
     * MAX_AGE_MS.
     */
    const val READ_TTL_MS = 7 * 24 * 60 * 60 * 1000L
    const val MAX_AGE_MS = 7 * 24 * 60 * 60 * 1000L
    const val UNIQUE_PERIODIC = "lk24h.b14.offline_action.periodic"
    const val UNIQUE_NOW = "lk24h.b14.offline_action.now"
    const val REQUEST_HEADER = "X-LK24H-Offline-Action-Queue"

    const val ACTION_NOTIFICATION_STATE = "notification_state"
    const val ACTION_NOTIFICATION_READ = "notification_read"
    const val ACTION_NOTIFICATION_READ_ALL = "notification_read_all"

    /**
     * Gathers the three notification action names above into a read-only set.
     */
    val SAFE_ACTION_TYPES = setOf(
        ACTION_NOTIFICATION_STATE,
        ACTION_NOTIFICATION_READ,
        ACTION_NOTIFICATION_READ_ALL
    )

    val FORBIDDEN_BUSINESS_ACTIONS = setOf(
        "offer.accept",
        "offer.reject",
        "driver_offer_accept",
        "driver_offer_reject",
        "payment",
        "refund",
        "server_delete",
        "role_change",
        "permission_change"
    )
}
