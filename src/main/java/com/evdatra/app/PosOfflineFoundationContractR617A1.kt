/*
 * Holds the fixed offline POS contract values and computes the local state the store reports. Each
 * capability flag is a compile-time false and only the kill switch is true. evaluate returns an
 * Evaluation whose state and failClosed both depend on the blocker list being empty.
 */
package com.evdatra.app

object PosOfflineFoundationContractR617A1 {
    const val RELEASE = "YOREN_POS_OFFLINE_FOUNDATION_R617_A1"
    const val EXPECTED_VERSION_CODE = 627
    const val CONTRACT_VERSION = "YOREN_POS_OFFLINE_CONTRACT_V1"
    const val SCHEMA_VERSION = 1
    const val MAX_OFFLINE_HOURS = 120
    const val CONTRACT_ENDPOINT = "/api/pos_offline_contract.php"

    const val FEATURE_ENABLED = false
    const val DEVICE_REGISTRATION_ENABLED = false
    const val LEASE_ISSUANCE_ENABLED = false
    const val SNAPSHOT_DOWNLOAD_ENABLED = false
    const val OFFLINE_ORDER_CREATE_ENABLED = false
    const val IMPORT_ACCEPT_ENABLED = false
    const val LIVE_ORDER_IMPORT_ENABLED = false
    const val PRODUCTION_BUSINESS_WRITE_CHANGED = false
    const val DRIVER_CHANGED = false
    const val KILL_SWITCH_ENABLED = true

    enum class State { FOUNDATION_LOCKED, FAIL_UNSAFE }

    data class Evaluation(
        val state: State,
        val failClosed: Boolean,
        val blockers: List<String>,
    )

    // No blockers are collected yet, so the result is always locked and fail-closed.
    fun evaluate(): Evaluation {
        val blockers = mutableListOf<String>()
        /**
         * An empty list gives FOUNDATION_LOCKED with failClosed true; any entry flips both to
         * FAIL_UNSAFE and false, and distinct drops repeated reasons.
         */
        return Evaluation(
            state = if (blockers.isEmpty()) State.FOUNDATION_LOCKED else State.FAIL_UNSAFE,
            failClosed = blockers.isEmpty(),
            blockers = blockers.distinct(),
        )
    }
}
