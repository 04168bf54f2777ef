/*
 * Turns device-profile and terminal-delivery figures into a readiness state plus lists of blocker
 * and warning codes. evaluate first computes two readiness booleans, then collects codes by
 * separate checks that do not depend on those booleans, and finally picks one state by a fixed
 * precedence. The constants set its thresholds; the three false flags are not read by evaluate.
 */
package com.evdatra.app

object DeviceRoutingCanaryReadinessContractR616A1 {
    const val RELEASE = "YOREN_616_DEVICE_ROUTING_CANARY_READINESS_R616_A1"
    const val CONTRACT_VERSION = "YOREN_DEVICE_ROUTING_CANARY_READINESS_CONTRACT_V1"
    const val EXPECTED_VERSION_CODE = 626
    const val MIN_DELIVERY_SAMPLES = 4
    const val MAX_RETRY_RATIO_PASS = 0.25
    const val CANARY_ACTIVATION_ALLOWED = false
    const val ROUTING_ELIGIBILITY = false
    const val PRODUCTION_ROUTING_CHANGED = false

    enum class State { NOT_READY, PROFILE_READY, DELIVERY_READY, READY_FOR_SERVER_REVIEW, REVIEW, FAIL }

    data class Evaluation(
        val state: State,
        val profileReady: Boolean,
        val deliveryReady: Boolean,
        val blockers: List<String>,
        val warnings: List<String>,
    )

    fun evaluate(
        profilePersisted: Boolean,
        profileVersion: Int,
        profileSyncState: String,
        deliveryState: String,
        deliverySampleCount: Int,
        pendingAckCount: Int,
        droppedAckCount: Int,
        retryRatio: Double,
    ): Evaluation {
        val blockers = mutableListOf<String>()
        val warnings = mutableListOf<String>()
        /**
         * Needs a positive version and a sync state equal to "synced" in any letter case, so a
         * persisted profile at version 0 is still not ready.
         */
        val profileReady = profilePersisted && profileVersion > 0 && profileSyncState.equals("synced", ignoreCase = true)
        /**
         * The state match is case-sensitive and needs at least 4 samples with no pending or
         * dropped acks; retryRatio never affects readiness and only adds a warning.
         */
        val deliveryReady = deliveryState == "PASS_INTERNAL" &&
            deliverySampleCount >= MIN_DELIVERY_SAMPLES &&
            pendingAckCount == 0 &&
            droppedAckCount == 0

        if (deliveryState == "FAIL") blockers += "TERMINAL_DELIVERY_INTERNAL_FAIL"
        if (droppedAckCount > 0) blockers += "TERMINAL_ACK_DROPPED"
        if (pendingAckCount > 0) warnings += "TERMINAL_ACK_PENDING"
        /**
         * The comparison is strict, so a ratio of exactly 0.25 adds no warning and 0.26 does.
         */
        if (retryRatio > MAX_RETRY_RATIO_PASS) warnings += "TERMINAL_ACK_RETRY_RATIO_REVIEW"
        if (!profilePersisted) warnings += "DEVICE_PROFILE_NOT_PERSISTED"
        if (!profileSyncState.equals("synced", ignoreCase = true)) warnings += "DEVICE_PROFILE_NOT_SYNCED"
        if (deliverySampleCount < MIN_DELIVERY_SAMPLES) warnings += "DELIVERY_SAMPLES_INSUFFICIENT"
        if (deliveryState == "REVIEW") warnings += "DELIVERY_INTERNAL_REVIEW"

        // Blockers win, then profile readiness, then delivery readiness, then warnings.
        val state = when {
            blockers.isNotEmpty() -> State.FAIL
            !profileReady -> State.NOT_READY
            !deliveryReady -> State.PROFILE_READY
            // Warnings only decide the state once both flags hold: ready inputs with retryRatio
            // 0.3 give REVIEW, while a pending ack already clears deliveryReady and yields
            // PROFILE_READY.
            warnings.isNotEmpty() -> State.REVIEW
            else -> State.READY_FOR_SERVER_REVIEW
        }
        return Evaluation(state, profileReady, deliveryReady, blockers.distinct(), warnings.distinct())
    }
}
