/*
 * Holds the compile-time flags, names and limits of the event coordination contract.
 * EventCoordinationStoreR615 copies most of these flags into its diagnostic snapshot. It also uses
 * MAX_REMOTE_AUTHORITY_RECEIPTS to clamp the receipt count it stores.
 */
package com.evdatra.app

object EventCoordinationContractR615 {
    const val RELEASE = "YOREN_615_IMMEDIATE_TERMINAL_SIGNAL_R615_A3"
    const val CONTRACT_VERSION = "YOREN_EVENT_COORDINATION_CONTRACT_V2"
    const val EXPECTED_VERSION_CODE = 623
    const val OBSERVE_ONLY = false
    const val BUSINESS_ACTION_ENFORCEMENT = true
    const val SERVER_AUTHORITY_RECEIPTS = true
    const val BUSINESS_ACTION_REPLAY = false
    const val OFFLINE_BUSINESS_ACTION_REPLAY = false
    const val SNAPSHOT_FALLBACK = true
    const val RAW_EVENT_ID_STORED_SERVER = false
    const val RAW_DEVICE_ID_STORED_SERVER = false
    const val PAYLOAD_STORED_SERVER = false
    const val MAX_REMOTE_AUTHORITY_RECEIPTS = 100

    /**
     * Alias of MAX_REMOTE_AUTHORITY_RECEIPTS, so both names always hold the same value of 100.
     */
    const val MAX_REMOTE_RECEIPTS = MAX_REMOTE_AUTHORITY_RECEIPTS
    const val RETENTION_HOURS = 24
    val REMOTE_PRESENTATION_STATES: Set<String> = setOf("VIEWED", "DISMISSED")
    val REMOTE_AUTHORITY_STATES: Set<String> = setOf("ACCEPTED", "REJECTED")
    val REMOTE_AUTHORITY_GROUPS: Set<String> = setOf("call", "job")
    /**
     * Includes both REMOTE_AUTHORITY_STATES values plus four states that exist only locally.
     */
    val LOCAL_TERMINAL_STATES: Set<String> = setOf("ACCEPTED", "REJECTED", "EXPIRED", "ENDED", "RESOLVED", "FAILED")

    const val IMMEDIATE_TERMINAL_SIGNAL = true
    const val TERMINAL_SIGNAL_CONTRACT = "YOREN_TERMINAL_SIGNAL_CONTRACT_V1"
}
