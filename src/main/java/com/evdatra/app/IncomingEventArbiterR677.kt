/*
 * Decides whether an incoming event may take over the display surface from the current slot. The
 * checks run in a fixed order: first the input is validated, then a missing or expired slot allows
 * the event, then an identical event refreshes, then a higher priority preempts. Otherwise the
 * event is deferred.
 */
package com.evdatra.app

/**
 * Pure authority model for incoming-event precedence.
 *
 * An event may start, refresh its own surface, or preempt a strictly lower
 * priority event. Equal or lower priority events are deferred.
 */
object IncomingEventArbiterR677 {
    enum class Verdict { ALLOW_NEW, ALLOW_SAME, PREEMPT_LOWER, DEFER }

    data class Slot(
        val kind: IncomingEventKindR677,
        val eventKey: String,
        val expiresAtMs: Long,
    )

    data class Decision(
        val verdict: Verdict,
        val active: Slot?,
        val reason: String,
    ) {
        /**
         * Every verdict except DEFER lets the incoming event show.
         */
        val allowed: Boolean get() = verdict != Verdict.DEFER
    }

    fun decide(
        current: Slot?,
        incomingKind: IncomingEventKindR677,
        incomingKeyRaw: String,
        incomingExpiresAtMs: Long,
        nowMs: Long,
    ): Decision {
        val key = incomingKeyRaw.trim()
        // These checks throw IllegalArgumentException. The trimmed key is the one compared with
        // the active slot's key below.
        require(key.isNotEmpty()) { "incoming event key must not be blank" }
        require(incomingExpiresAtMs > nowMs) { "incoming event must not already be expired" }

        // A slot with a blank key, or one expiring exactly at nowMs, counts as absent. For
        // example, expiresAtMs 1000 with nowMs 1000 gives ALLOW_NEW.
        val active = current?.takeIf { it.eventKey.isNotBlank() && it.expiresAtMs > nowMs }
            ?: return Decision(Verdict.ALLOW_NEW, null, "no_active_surface")

        if (active.kind == incomingKind && active.eventKey == key) {
            return Decision(Verdict.ALLOW_SAME, active, "same_event_refresh")
        }
        // Equal priority also defers, even when the event is of the same kind with a different
        // key. The reason then names the active kind's wire value.
        return if (incomingKind.priority > active.kind.priority) {
            Decision(Verdict.PREEMPT_LOWER, active, "higher_priority_incoming")
        } else {
            Decision(Verdict.DEFER, active, "active_priority_${active.kind.wire}")
        }
    }
}
