/*
 * Holds the fixed names, limits and on/off flags for the terminal-signal ack exchange. The client
 * reads ENDPOINT, REQUEST_HEADER and CONTRACT_VERSION, and the worker reads MAX_ATTEMPTS to cap
 * retries.
 */
package com.evdatra.app

object TerminalSignalAckContractR615A4 {
    const val RELEASE = "YOREN_615_TERMINAL_SIGNAL_ACK_R615_A4"
    const val CONTRACT_VERSION = "YOREN_TERMINAL_SIGNAL_ACK_CONTRACT_V1"
    const val ENDPOINT = "/api/app_terminal_signal_ack.php"
    const val REQUEST_HEADER = "X-Yoren-Terminal-Signal-Ack"
    const val EXPECTED_VERSION_CODE = 624
    const val MAX_BATCH = 10
    const val MAX_QUEUE = 32
    const val MAX_ATTEMPTS = 5
    const val RETENTION_HOURS = 24
    const val SERVER_SIGNAL_RESEND = false
    const val BUSINESS_ACTION_REPLAY = false
    const val OFFLINE_BUSINESS_ACTION_REPLAY = false
    const val SNAPSHOT_FALLBACK = true

    /**
     * Sets of accepted group and state names.
     */
    val GROUPS = setOf("call", "job")
    val STATES = setOf("ACCEPTED", "REJECTED")
}
