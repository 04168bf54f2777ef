/*
 * Holds the shared constants for multi-device state sync: request identifiers, header and
 * endpoint, preference storage keys, size and attempt limits, work names and schedule, feature
 * flags and action names.
 */
package com.evdatra.app

object MultiDeviceStateContract {
    const val RELEASE = "LK24H_APP_MULTI_DEVICE_STATE_RECONCILIATION_B17_R1_FIXED_R1"
    const val VERSION = "v20260720_app_multi_device_state_reconciliation_b17_r1_fixed_r1_locked"
    /**
     * MultiDeviceStateClient sends this as the value of REQUEST_HEADER on every request.
     */
    const val CONTRACT_VERSION = "LK24H_MULTI_DEVICE_STATE_CONTRACT_V1"
    const val REQUEST_HEADER = "X-LK24H-Multi-Device-State"
    /**
     * Appended to the base URL after its trailing slashes are removed.
     */
    const val ENDPOINT = "/api/app_multi_device_state.php"

    const val PREFS_NAME = "lk24h_multi_device_state_b17_v1"
    const val KEY_QUEUE = "queue_json"
    const val KEY_SNAPSHOT = "snapshot_json"

    const val MAX_QUEUE = 128
    const val MAX_BATCH = 20
    const val MAX_ATTEMPTS = 6
    const val MAX_READ_IDS = 100
    const val EVENT_COORDINATION_MAX_REMOTE = 100
    const val EVENT_COORDINATION_RELEASE =
        "YOREN_615_IMMEDIATE_TERMINAL_SIGNAL_R615_A3"
    /**
     * Compared with the snapshot's event_coordination_contract field, and the match result is
     * stored with each remote snapshot record.
     */
    const val EVENT_COORDINATION_CONTRACT = "YOREN_EVENT_COORDINATION_CONTRACT_V2"

    const val UNIQUE_PERIODIC = "lk24h.b17.multi_device.periodic"
    const val UNIQUE_NOW = "lk24h.b17.multi_device.now"
    const val PERIODIC_HOURS = 6L

    const val EVENT_COORDINATION_OBSERVE_ONLY = false
    const val EVENT_AUTHORITY_RECEIPTS = true
    const val EVENT_AUTHORITY_MAX_REMOTE = 100
    const val BUSINESS_REPLAY = false
    const val DATABASE_MIGRATION = false
    const val SERVER_DELETE_ALLOWED = false
    const val ARCHIVE_CROSS_DEVICE_DELETE = false

    /**
     * The client sends only this action name itself. Queued actions carry their own type from the
     * store.
     */
    const val ACTION_SNAPSHOT = "snapshot"
    const val ACTION_MARK_READ = "mark_read"
    const val ACTION_MARK_ALL_READ = "mark_all_read"
}
