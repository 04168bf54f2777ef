/*
 * Fixed values for the event-action authority contract: version labels, on/off flags, limits and
 * the allowed event groups and states. The store reads these when it records receipts and builds
 * snapshots.
 */
package com.evdatra.app

object EventActionAuthorityContractR615A2 {
    const val CONTRACT_VERSION = "YOREN_EVENT_COORDINATION_CONTRACT_V2"
    const val TERMINAL_SIGNAL_CONTRACT = "YOREN_TERMINAL_SIGNAL_CONTRACT_V1"
    const val SERVER_IS_AUTHORITY = true
    const val BUSINESS_ACTION_REPLAY = false
    const val OFFLINE_BUSINESS_ACTION_REPLAY = false
    const val SNAPSHOT_FALLBACK = true
    const val IMMEDIATE_TERMINAL_SIGNAL = true
    const val RETENTION_HOURS = 24
    const val TERMINAL_SIGNAL_TTL_SECONDS = 30
    /**
     * recordRemoteSnapshot clamps the stored receipt count to 0..MAX_REMOTE_RECEIPTS, so 150 is
     * stored as 100.
     */
    const val MAX_REMOTE_RECEIPTS = 100
    const val EXPECTED_VERSION_CODE = 623
    const val RELEASE = "YOREN_615_IMMEDIATE_TERMINAL_SIGNAL_R615_A3"

    val GROUPS = setOf("call", "job")
    val STATES = setOf("ACCEPTED", "REJECTED")
}
