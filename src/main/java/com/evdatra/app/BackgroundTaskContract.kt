/*
 * Gathers the background task engine's shared identifiers and limits as compile-time constants in
 * one internal object, so every part of the engine reads the same task names, signal names,
 * storage settings and numeric caps.
 */
package com.evdatra.app

internal object BackgroundTaskContract {
    const val RELEASE: String = "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"
    const val VERSION: String = "v20260718_workmanager_task_engine_b4_r1"
    const val CONTRACT_VERSION: String = "LK24H_BACKGROUND_TASK_CONTRACT_V1"
    const val DATABASE_NAME: String = "lk24h_background_task_engine_v1.db"
    const val DATABASE_VERSION: Int = 1
    const val WEB_ENTRY: String = "/background_tasks.php"
    const val SERVER_ENDPOINT: String = "/api/app_background_tasks.php"
    const val ACTION_OPEN: String = "com.evdatra.app.OPEN_BACKGROUND_TASKS"
    const val INPUT_UNIQUE_WORK_NAME: String = "lk24h_unique_work_name"
    /**
     * Task identifiers: six distinct strings, one for each kind of background task the engine
     * names.
     */
    const val TASK_WEB_RECONCILE: String = "web_reconcile_signal"
    const val TASK_FCM: String = "fcm_registration"
    const val TASK_ARCHIVE_MAINTENANCE: String = "native_archive_maintenance"
    const val TASK_DEVICE_STORAGE: String = "device_storage_quota_maintenance"
    const val TASK_INBOX_MAINTENANCE: String = "notification_inbox_maintenance"
    const val TASK_SERVER_POLICY: String = "server_policy_sync"
    const val SIGNAL_DRIVER_RECONCILE: String = "DRIVER_INDEXEDDB_RECONCILE"
    const val SIGNAL_STORE_RECONCILE: String = "STORE_INDEXEDDB_RECONCILE"
    const val MUTATION_PUSH_TOKEN_REGISTRATION: String = "push_token_registration"
    const val MUTATION_NONE: String = "none"
    /**
     * 21,600,000 ms is 6 hours (21,600,000 / 3,600,000).
     */
    const val BOOTSTRAP_THROTTLE_MS: Long = 21_600_000L
    /**
     * 604,800,000 ms is 7 days (604,800,000 / 86,400,000).
     */
    const val SIGNAL_TTL_MS: Long = 604_800_000L
    const val MAX_SIGNAL_ROWS: Int = 100
    const val MAX_RUN_ROWS: Int = 1_200
    /**
     * 128 * 1024 gives a cap of 131,072 bytes.
     */
    const val MAX_POLICY_RESPONSE_BYTES: Int = 128 * 1024
    /**
     * 20,000 ms is 20 seconds.
     */
    const val MAX_ARCHIVE_RUNTIME_MS: Long = 20_000L
    const val MAX_ARCHIVE_ROUNDS_PER_RUN: Int = 4

    /**
     * Names come in pairs, one periodic and one immediate per task area, so the two forms of each
     * area stay distinct from each other.
     */
    const val UNIQUE_POLICY_PERIODIC: String = "lk24h.b4.policy.periodic"
    const val UNIQUE_POLICY_NOW: String = "lk24h.b4.policy.now"
    const val UNIQUE_RECONCILE_PERIODIC: String = "lk24h.b4.reconcile.periodic"
    const val UNIQUE_RECONCILE_NOW: String = "lk24h.b4.reconcile.now"
    const val UNIQUE_FCM_PERIODIC: String = "lk24h.b4.fcm.periodic"
    const val UNIQUE_FCM_NOW: String = "lk24h.b4.fcm.now"
    const val UNIQUE_INBOX_PERIODIC: String = "lk24h.b4.inbox.periodic"
    const val UNIQUE_INBOX_NOW: String = "lk24h.b4.inbox.now"
    const val UNIQUE_ARCHIVE_PERIODIC: String = "lk24h.b4.archive.periodic"
    const val UNIQUE_ARCHIVE_NOW: String = "lk24h.b4.archive.now"
}
