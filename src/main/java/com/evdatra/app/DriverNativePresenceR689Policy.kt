/*
 * Pure rules for driver location presence: which states allow collecting or sending fixes, when
 * tracking should stop, when a session has run too long, and whether one fix is plausible and
 * recent enough to use.
 */
package com.evdatra.app

object DriverNativePresenceR689Policy {
    const val CONTRACT = "YOREN_DRIVER_NATIVE_PRESENCE_R689_V1"
    const val SERVER_CONTRACT = "R688_FIX5"
    val activeStates = setOf("ONLINE_IDLE", "DISPATCHED", "PICKUP_ARRIVED", "ON_TRIP", "BUSY_MANUAL", "BREAK")
    val tripStates = setOf("ACCEPTED", "PICKUP_ARRIVED", "IN_PROGRESS")
    const val GPS_SEND_MS = 10_000L
    const val MAX_SAMPLE_AGE_MS = 30_000L
    const val MAX_SESSION_MS = 24 * 60 * 60_000L
    const val AUTHORITY_POLL_MS = 60_000L
    const val AUTHORITY_GRACE_MS = 5 * 60_000L
    data class Fix(val lat: Double, val lng: Double, val accuracy: Double, val capturedMs: Long, val elapsedNs: Long, val heading: Double?)
    /**
     * A fix passes only with finite in-range coordinates other than exactly 0,0, accuracy from 0
     * to 250, a monotonic timestamp newer than the previous one and at most 30 s old, and a
     * wall-clock time from 30 s before to 5 s after now.
     */
    fun fresh(f: Fix, nowMs: Long, nowNs: Long, previousNs: Long): Boolean =
        f.lat.isFinite() && f.lng.isFinite() && f.lat in -90.0..90.0 && f.lng in -180.0..180.0 && (f.lat != 0.0 || f.lng != 0.0) && f.accuracy.isFinite() && f.accuracy in 0.0..250.0 && f.elapsedNs > previousNs && f.elapsedNs > 0L && nowNs >= f.elapsedNs && (nowNs - f.elapsedNs) / 1_000_000L <= MAX_SAMPLE_AGE_MS && f.capturedMs in (nowMs - MAX_SAMPLE_AGE_MS)..(nowMs + 5_000L)
    /**
     * An active job keeps collection going even outside the active states, but sending needs an
     * active state.
     */
    fun mayCollect(state: String, activeJob: Boolean) = state in activeStates || activeJob
    fun maySend(state: String) = state in activeStates
    fun shouldStop(state: String, activeJob: Boolean) = state == "OFFLINE" && !activeJob
    /**
     * A monotonic clock reading below the start also counts as expired.
     */
    fun expired(startElapsed: Long, nowElapsed: Long) = nowElapsed < startElapsed || nowElapsed - startElapsed >= MAX_SESSION_MS
    /**
     * Truncates, then wraps into 0..359, e.g. -90.7 gives -90 and then 270; null or non-finite
     * gives 0.
     */
    fun heading(raw: Double?): Int = raw?.takeIf { it.isFinite() }?.let { (it.toInt() % 360 + 360) % 360 } ?: 0
}
