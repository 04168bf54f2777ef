/*
 * Guards printing in two separate steps: previewDuplicateWindow rejects a fingerprint that repeats
 * the last accepted one within a time window, and enqueue runs jobs one at a time under a
 * coroutine Mutex. enqueue does not check for duplicates itself, so callers only get suppression
 * if they call previewDuplicateWindow first.
 */
package com.evdatra.app

import android.util.Log
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object PrintJobCoordinator {
    private const val TAG = "PrintJobCoordinator"
    private val mutex = Mutex()
    private val lastAcceptedAt = AtomicLong(0L)
    @Volatile private var lastFingerprint: String? = null

    data class GateResult(
        val accepted: Boolean,
        val duplicateSuppressed: Boolean = false,
    )

    /** Acquire a short duplicate window synchronously. */
    fun previewDuplicateWindow(fingerprint: String, windowMs: Long = 1_500L): GateResult {
        val normalized = fingerprint.trim()
        /**
         * A blank fingerprint is always accepted and leaves the stored state unchanged.
         */
        if (normalized.isBlank()) return GateResult(accepted = true)
        val now = System.currentTimeMillis()
        synchronized(this) {
            // With windowMs 1500 and an acceptance at 10000, the same fingerprint at 11400 is
            // suppressed (1400 ≤ 1500), while one at 11600 is accepted. A suppressed call does not
            // move the timestamp.
            val shouldSuppress = normalized == lastFingerprint && now - lastAcceptedAt.get() <= windowMs
            if (shouldSuppress) {
                Log.d(TAG, "Suppress duplicate print within ${windowMs}ms")
                return GateResult(accepted = false, duplicateSuppressed = true)
            }
            lastFingerprint = normalized
            lastAcceptedAt.set(now)
        }
        return GateResult(accepted = true)
    }

    suspend fun <T> enqueue(
        fingerprint: String,
        block: suspend () -> T,
    ): T = mutex.withLock {
        Log.d(TAG, "Executing print job: $fingerprint")
        block()
    }
}
