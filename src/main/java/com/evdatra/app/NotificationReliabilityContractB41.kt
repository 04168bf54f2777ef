package com.evdatra.app

/**
 * Notification reliability v2: the event states a payload may carry that end an incoming
 * event, whatever happens on this device.
 */
object NotificationReliabilityContractB41 {
    const val CONTRACT_VERSION = "LK24H_NOTIFICATION_RELIABILITY_V2_CONTRACT_V1"

    val TERMINAL_STATES: Set<String> = setOf("ACCEPTED", "REJECTED", "EXPIRED", "ENDED", "CANCELLED", "RESOLVED")
}
