/*
 * Holds the fixed names and limits for the global device data agent: server endpoints, table
 * names, unique work names, per-cycle caps and state keys. Every value is a compile-time constant,
 * so callers inline it.
 */
package com.evdatra.app

object AppGlobalDeviceDataContractB49 {
    const val VERSION = "v20260730_app_global_device_data_agent_automatic_proof_sync_b49_r1"
    const val RELEASE = "LK24H_APP_GLOBAL_DEVICE_DATA_AGENT_AND_AUTOMATIC_PROOF_SYNC_B49_R1"
    const val SCHEMA_VERSION = "lk24h.app.global-device-data.v1"
    const val SERVER_SCHEMA_VERSION = "lk24h.web.global-device-data.v2"
    const val MANIFEST_ENDPOINT = "/api/global_device_data_manifest_r1.php"
    const val PROOF_ENDPOINT = "/api/global_device_data_proof_r1.php"

    const val TABLE_RECEIPTS = "app_global_device_record_receipts_b49"
    const val TABLE_OUTBOX = "app_global_device_proof_outbox_b49"
    const val TABLE_STATE = "app_global_device_agent_state_b49"
    const val TABLE_RUNS = "app_global_device_agent_runs_b49"

    /**
     * Unique work names for the one-off and the periodic agent runs.
     */
    const val UNIQUE_ONCE = "yoren_app_global_device_data_agent_once_b49_r1"
    const val UNIQUE_PERIODIC = "yoren_app_global_device_data_agent_periodic_b49_r1"

    const val PERIODIC_HOURS = 1L
    const val AUTO_DEVICE_SAVE = true
    const val AUTO_PROOF_SYNC = true
    const val AUTO_READBACK_VERIFY = true
    const val MANUAL_CONFIRMATION_REQUIRED = false
    const val OFFLINE_RETRY = true

    /**
     * Per-cycle caps: at most 12 entities and 24 outbox items.
     */
    const val MAX_ENTITIES_PER_CYCLE = 12
    const val MAX_OUTBOX_PER_CYCLE = 24
    /**
     * 2 * 1024 * 1024 = 2097152 bytes, a 2 MiB cap on response size.
     */
    const val MAX_RESPONSE_BYTES = 2 * 1024 * 1024

    /**
     * Key names for the agent's stored state values.
     */
    const val STATE_LAST_SYNC = "last_sync"
    const val STATE_CURSOR = "manifest_cursor"
    const val STATE_LAST_ERROR = "last_error"
}
