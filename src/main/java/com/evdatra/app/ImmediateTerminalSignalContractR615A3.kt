/*
 * Holds the fixed names, intent keys and limits of the terminal-signal contract, plus one check
 * that recognises a signal from its type, event type or data map.
 */
package com.evdatra.app

object ImmediateTerminalSignalContractR615A3 {
    const val RELEASE = "YOREN_615_IMMEDIATE_TERMINAL_SIGNAL_R615_A3"
    const val EXPECTED_VERSION_CODE = 623
    const val CONTRACT_VERSION = "YOREN_TERMINAL_SIGNAL_CONTRACT_V1"
    const val TYPE = "authority_terminal"
    const val EVENT_TYPE = "ACTION_AUTHORITY_TERMINAL"
    const val ACTION_CALL_TERMINAL = "com.evdatra.app.ACTION_CALL_AUTHORITY_TERMINAL"
    const val ACTION_JOB_TERMINAL = "com.evdatra.app.ACTION_JOB_AUTHORITY_TERMINAL"
    const val EXTRA_EVENT_GROUP = "terminal_event_group"
    const val EXTRA_TERMINAL_STATE = "terminal_state"
    const val EXTRA_RECEIPT_ID = "terminal_receipt_id"
    const val EXTRA_EVENT_HASH = "terminal_event_hash"
    const val TTL_SECONDS = 30
    /**
     * Fifteen minutes in milliseconds: 15 × 60 × 1000 = 900000.
     */
    const val MAX_ACTIVE_AGE_MS = 15 * 60 * 1000L
    const val ACTOR_DEVICE_EXCLUDED_SERVER = true
    const val BUSINESS_ACTION_REPLAY = false
    const val OFFLINE_BUSINESS_ACTION_REPLAY = false
    const val SNAPSHOT_FALLBACK = true
    val GROUPS = setOf("call", "job")
    val STATES = setOf("ACCEPTED", "REJECTED")

    /**
     * Any one of three matches is enough: type or eventType compared ignoring case, so
     * AUTHORITY_TERMINAL counts, or the terminal_signal_contract entry equal to CONTRACT_VERSION
     * with exact case; a missing entry gives null and does not match.
     */
    fun isSignal(type: String, eventType: String, data: Map<String, String>): Boolean =
        type.equals(TYPE, true) ||
            eventType.equals(EVENT_TYPE, true) ||
            data["terminal_signal_contract"] == CONTRACT_VERSION
}
