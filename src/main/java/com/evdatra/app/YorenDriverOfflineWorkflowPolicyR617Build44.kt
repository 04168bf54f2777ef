/*
 * Decides whether offline local workflow steps may be recorded for a driver's job, and which phase
 * each step leads to. A readiness value from YorenDriverOfflinePolicyR617Build43 and the source
 * status are first checked by sourceMutationEligible, and initialPhase maps the same status to a
 * starting Phase. Each proposed event is then checked by canAppend against the current phase. Only
 * when that Gate allows it should nextPhase be applied, because nextPhase checks nothing itself.
 */
package com.evdatra.app

object YorenDriverOfflineWorkflowPolicyR617Build44 {
    const val BUILD = 44
    const val VERSION_CODE = 670
    const val RELEASE = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX44_DRIVER_OFFLINE_WORKFLOW_HISTORY"
    const val MAX_EVENTS = 200
    const val MAX_NOTE_CHARS = 240
    const val OFFLINE_ACCEPT_DECLINE_CANCEL_ALLOWED = false
    const val REMOTE_COMPLETION_ALLOWED = false
    const val DRIVER_DEVICE_TO_SERVER_AUTO_UPLOAD_ALLOWED = false

    /**
     * Events that can be appended; canAppend and nextPhase both switch over all five exhaustively.
     */
    enum class EventType {
        ARRIVED_PICKUP_LOCAL,
        STARTED_LOCAL,
        WAYPOINT_REACHED_LOCAL,
        EVIDENCE_NOTE_PENDING,
        COMPLETION_PENDING_RECONCILIATION
    }

    enum class Phase {
        SOURCE_ONLY,
        ARRIVED_PICKUP_LOCAL,
        STARTED_LOCAL,
        IN_PROGRESS_LOCAL,
        COMPLETION_PENDING_RECONCILIATION,
        BLOCKED
    }

    /**
     * Result of every check here: allowed says whether to proceed and code names the reason, on
     * success as well as refusal.
     */
    data class Gate(val allowed: Boolean, val code: String)

    fun sourceMutationEligible(
        readiness: YorenDriverOfflinePolicyR617Build43.Readiness,
        sourceStatus: String
    ): Gate {
        /**
         * Any readiness other than READY_VERIFIED fails before the status is looked at.
         */
        if (readiness != YorenDriverOfflinePolicyR617Build43.Readiness.READY_VERIFIED) {
            return Gate(false, "BUILD44_SOURCE_NOT_READY_VERIFIED")
        }
        /**
         * Status is trimmed and uppercased, so " accepted " matches ACCEPTED; unknown or empty
         * statuses fall to the accept-not-allowed code.
         */
        return when (sourceStatus.trim().uppercase()) {
            "ACCEPTED", "STARTED", "IN_PROGRESS", "PICKUP_ARRIVED" ->
                Gate(true, "BUILD44_LOCAL_WORKFLOW_ELIGIBLE")
            "DELIVERED", "COMPLETED", "CLOSED" ->
                Gate(false, "BUILD44_SOURCE_ALREADY_COMPLETED")
            "CANCELLED", "CANCELED" ->
                Gate(false, "BUILD44_SOURCE_CANCELLED")
            else ->
                Gate(false, "BUILD44_OFFLINE_ACCEPT_NOT_ALLOWED")
        }
    }

    /**
     * ACCEPTED passes the eligibility check above yet starts here as SOURCE_ONLY, so its first
     * local event must be arrival; "in_progress" starts at STARTED_LOCAL, not IN_PROGRESS_LOCAL.
     */
    fun initialPhase(sourceStatus: String): Phase = when (sourceStatus.trim().uppercase()) {
        "PICKUP_ARRIVED" -> Phase.ARRIVED_PICKUP_LOCAL
        "STARTED", "IN_PROGRESS" -> Phase.STARTED_LOCAL
        "DELIVERED", "COMPLETED", "CANCELLED", "CANCELED", "CLOSED" -> Phase.BLOCKED
        else -> Phase.SOURCE_ONLY
    }

    /**
     * Enforces the order arrival, then start, then waypoints or completion; for example, from
     * ARRIVED_PICKUP_LOCAL completion is refused until a start is recorded.
     */
    fun canAppend(current: Phase, event: EventType, waypointAlreadyReached: Boolean = false): Gate = when (event) {
        EventType.ARRIVED_PICKUP_LOCAL -> when (current) {
            Phase.SOURCE_ONLY -> Gate(true, "BUILD44_ARRIVAL_LOCAL_ALLOWED")
            Phase.ARRIVED_PICKUP_LOCAL,
            Phase.STARTED_LOCAL,
            Phase.IN_PROGRESS_LOCAL,
            Phase.COMPLETION_PENDING_RECONCILIATION ->
                Gate(false, "BUILD44_ARRIVAL_ALREADY_RECORDED")
            Phase.BLOCKED -> Gate(false, "BUILD44_WORKFLOW_BLOCKED")
        }
        EventType.STARTED_LOCAL -> when (current) {
            Phase.ARRIVED_PICKUP_LOCAL -> Gate(true, "BUILD44_START_LOCAL_ALLOWED")
            Phase.SOURCE_ONLY -> Gate(false, "BUILD44_START_REQUIRES_ARRIVAL_LOCAL")
            Phase.STARTED_LOCAL,
            Phase.IN_PROGRESS_LOCAL,
            Phase.COMPLETION_PENDING_RECONCILIATION ->
                Gate(false, "BUILD44_START_ALREADY_RECORDED")
            Phase.BLOCKED -> Gate(false, "BUILD44_WORKFLOW_BLOCKED")
        }
        EventType.WAYPOINT_REACHED_LOCAL -> when {
            // Checked before the phase, so a repeated waypoint reports already recorded even in
            // BLOCKED or SOURCE_ONLY.
            waypointAlreadyReached -> Gate(false, "BUILD44_WAYPOINT_ALREADY_RECORDED")
            current == Phase.STARTED_LOCAL || current == Phase.IN_PROGRESS_LOCAL ->
                Gate(true, "BUILD44_WAYPOINT_LOCAL_ALLOWED")
            else -> Gate(false, "BUILD44_WAYPOINT_REQUIRES_STARTED_LOCAL")
        }
        EventType.EVIDENCE_NOTE_PENDING -> when (current) {
            Phase.ARRIVED_PICKUP_LOCAL,
            Phase.STARTED_LOCAL,
            Phase.IN_PROGRESS_LOCAL,
            Phase.COMPLETION_PENDING_RECONCILIATION ->
                Gate(true, "BUILD44_EVIDENCE_NOTE_PENDING_ALLOWED")
            else -> Gate(false, "BUILD44_EVIDENCE_NOTE_REQUIRES_ACTIVE_LOCAL_WORKFLOW")
        }
        EventType.COMPLETION_PENDING_RECONCILIATION -> when (current) {
            Phase.STARTED_LOCAL,
            Phase.IN_PROGRESS_LOCAL ->
                Gate(true, "BUILD44_LOCAL_COMPLETION_PENDING_ALLOWED")
            Phase.COMPLETION_PENDING_RECONCILIATION ->
                Gate(false, "BUILD44_LOCAL_COMPLETION_ALREADY_PENDING")
            else -> Gate(false, "BUILD44_COMPLETION_REQUIRES_STARTED_LOCAL")
        }
    }

    /**
     * Applies no checks: from BLOCKED, an ARRIVED_PICKUP_LOCAL event still returns
     * ARRIVED_PICKUP_LOCAL. A waypoint or note moves STARTED_LOCAL to IN_PROGRESS_LOCAL and leaves
     * any other phase unchanged.
     */
    fun nextPhase(current: Phase, event: EventType): Phase = when (event) {
        EventType.ARRIVED_PICKUP_LOCAL -> Phase.ARRIVED_PICKUP_LOCAL
        EventType.STARTED_LOCAL -> Phase.STARTED_LOCAL
        EventType.WAYPOINT_REACHED_LOCAL,
        EventType.EVIDENCE_NOTE_PENDING ->
            if (current == Phase.STARTED_LOCAL) Phase.IN_PROGRESS_LOCAL else current
        EventType.COMPLETION_PENDING_RECONCILIATION -> Phase.COMPLETION_PENDING_RECONCILIATION
    }

    /**
     * Blankness is judged on the trimmed note but length on the raw one, so 238 letters plus three
     * spaces (241 chars) fails.
     */
    fun noteAllowed(note: String): Boolean = note.trim().isNotEmpty() && note.length <= MAX_NOTE_CHARS
}
