/*
 * Exposes the same entry points as IncomingEventCoordinatorR677 under another object name, passing
 * every argument through unchanged, so both objects share one stored slot and one lock. Its own
 * functions are not @Synchronized; serialization comes from the R677 methods they call.
 * keyFromIntent is not offered here.
 */
package com.evdatra.app

import android.content.Context

/**
 * Delegates every call to [IncomingEventCoordinatorR677].
 */
object IncomingEventCoordinatorR680 {
    fun snapshot(context: Context, nowMs: Long = System.currentTimeMillis()): IncomingEventArbiterR677.Slot? =
        IncomingEventCoordinatorR677.snapshot(context, nowMs)

    /**
     * Defaults match R677's, so an omitted nowMs is read from System.currentTimeMillis() at this
     * layer.
     */
    fun canAttempt(
        context: Context,
        kind: IncomingEventKindR677,
        eventKey: String,
        expiresAtMs: Long = 0L,
        nowMs: Long = System.currentTimeMillis(),
    ): IncomingEventCoordinatorR677.Admission =
        IncomingEventCoordinatorR677.canAttempt(context, kind, eventKey, expiresAtMs, nowMs)

    fun claimSurface(
        context: Context,
        kind: IncomingEventKindR677,
        eventKey: String,
        expiresAtMs: Long = 0L,
        nowMs: Long = System.currentTimeMillis(),
    ): IncomingEventCoordinatorR677.Admission =
        IncomingEventCoordinatorR677.claimSurface(context, kind, eventKey, expiresAtMs, nowMs)

    fun releaseSurface(
        context: Context,
        kind: IncomingEventKindR677,
        eventKey: String,
        reason: String = "finished",
    ): Boolean = IncomingEventCoordinatorR677.releaseSurface(context, kind, eventKey, reason)

    fun releaseKind(
        context: Context,
        kind: IncomingEventKindR677,
        reason: String = "terminal",
    ): Boolean = IncomingEventCoordinatorR677.releaseKind(context, kind, reason)
}
