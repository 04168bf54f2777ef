/*
 * Classifies the age of a saved dashboard snapshot and picks capped retry delays for refreshing
 * it.
 */
package com.evdatra.app

/** Pure thresholds and retry delays for R614-A3 dashboard recovery. */
object DashboardRecoveryPolicyR614A3 {
    const val RELEASE = "YOREN_614_DEGRADED_RECOVERY_PERFORMANCE_R614_A3"
    const val FRESH_MAX_AGE_MS = 5 * 60_000L
    const val STALE_MAX_AGE_MS = 24 * 60 * 60_000L
    const val MAX_RETRY_DELAY_MS = 60_000L
    val RETRY_DELAYS_MS = longArrayOf(1_500L, 3_000L, 6_000L, 15_000L, 30_000L)

    enum class CacheState { NONE, FRESH, DEGRADED, EXPIRED }

    /**
     * A savedAt of zero or less means no snapshot. A future timestamp counts as expired. The
     * bounds are inclusive, so exactly 5 minutes is FRESH and 5 minutes plus 1 ms is DEGRADED.
     */
    fun cacheState(savedAt: Long, now: Long = System.currentTimeMillis()): CacheState {
        if (savedAt <= 0L) return CacheState.NONE
        val age = now - savedAt
        if (age < 0L) return CacheState.EXPIRED
        return when {
            age <= FRESH_MAX_AGE_MS -> CacheState.FRESH
            age <= STALE_MAX_AGE_MS -> CacheState.DEGRADED
            else -> CacheState.EXPIRED
        }
    }

    /** Uses server-supplied delay only as a lower bound. Client cap is 60s. */
    fun nextDelayMs(attempt: Int, serverHintMs: Long = 0L): Long {
        // attempt is clamped into 0..4, so attempt 9 waits 30 s. A hint can only lengthen the
        // wait: attempt 0 with a 10 000 ms hint gives 10 000. A 90 000 ms hint is capped to 60
        // 000.
        val base = RETRY_DELAYS_MS[attempt.coerceAtLeast(0).coerceAtMost(RETRY_DELAYS_MS.lastIndex)]
        return minOf(MAX_RETRY_DELAY_MS, maxOf(base, serverHintMs.coerceAtLeast(0L)))
    }

    /**
     * Auto-retry requires all three conditions: no pending sign-in, the app in the foreground, and
     * a snapshot to show meanwhile.
     */
    fun shouldAutoRetry(authRequired: Boolean, foreground: Boolean, hasUsableSnapshot: Boolean): Boolean =
        !authRequired && foreground && hasUsableSnapshot
}
