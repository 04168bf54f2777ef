/*
 * Turns Android trim levels, renderer-loss counts and measured timings into fixed decisions and
 * tier labels, with no state or I/O. RuntimePerformanceTelemetryR614A4 calls startupTier and
 * dashboardTier when it stores measurements.
 */
package com.evdatra.app

/**
 * Startup, dashboard loading, renderer recovery and memory trimming as pure
 * policy functions.
 */
object RuntimePerformancePolicyR614A4 {
    const val RELEASE = "YOREN_614_RENDERER_STARTUP_MEMORY_R614_A4"
    const val CONTRACT_VERSION = "YOREN_RUNTIME_PERFORMANCE_CONTRACT_R614_A4_V1"

    const val FIRST_FRAME_GOOD_MS = 1_200L
    const val FIRST_CONTENT_GOOD_MS = 3_500L
    const val FIRST_CONTENT_DEGRADED_MS = 8_000L
    const val DASHBOARD_GOOD_MS = 1_500L
    const val DASHBOARD_DEGRADED_MS = 5_000L

    /** Upper bound for the renderer recovery delay. */
    const val MAX_RENDERER_BACKOFF_MS = 4_000L

    enum class MemoryAction { NONE, RELEASE_TRANSIENT, TRIM_CACHES, AGGRESSIVE }

    /**
     * Branch order matters with the platform values. COMPLETE (80) gives AGGRESSIVE. MODERATE (60)
     * gives TRIM_CACHES. UI_HIDDEN (20) is matched exactly and gives RELEASE_TRANSIENT. BACKGROUND
     * (40), RUNNING_LOW (10) and RUNNING_CRITICAL (15) give TRIM_CACHES. RUNNING_MODERATE (5)
     * gives NONE.
     */
    fun memoryAction(level: Int): MemoryAction = when {
        level >= android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> MemoryAction.AGGRESSIVE
        level >= android.content.ComponentCallbacks2.TRIM_MEMORY_MODERATE -> MemoryAction.TRIM_CACHES
        level == android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN -> MemoryAction.RELEASE_TRANSIENT
        level >= android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> MemoryAction.TRIM_CACHES
        else -> MemoryAction.NONE
    }

    fun rendererRecoveryDelayMs(
        didCrash: Boolean,
        consecutiveGoneCount: Int,
        allowed: Boolean
    ): Long {
        if (!allowed) return 0L
        // A count of zero or less is treated as 1. For a crash with count 3 the delay is 500 × 3 =
        // 1500 ms. A non-crash with count 5 gives 750 ms. A crash with count 9 gives 4500 ms,
        // which is capped to 4000.
        val bounded = consecutiveGoneCount.coerceAtLeast(1)
        val base = if (didCrash) 500L else 150L
        return (base * bounded).coerceAtMost(MAX_RENDERER_BACKOFF_MS)
    }

    /**
     * GOOD needs both timings in range. With frame -1 and content 2000, the first branch fails and
     * the result is ACCEPTABLE. A negative content time gives PENDING.
     */
    fun startupTier(firstFrameMs: Long, firstContentMs: Long): String = when {
        firstFrameMs in 0L..FIRST_FRAME_GOOD_MS && firstContentMs in 0L..FIRST_CONTENT_GOOD_MS -> "GOOD"
        firstContentMs < 0L -> "PENDING"
        firstContentMs <= FIRST_CONTENT_DEGRADED_MS -> "ACCEPTABLE"
        else -> "DEGRADED"
    }

    fun dashboardTier(latencyMs: Long, ok: Boolean): String = when {
        !ok -> "ERROR"
        // A negative latency with ok true skips GOOD but passes the next check, so it is
        // ACCEPTABLE.
        latencyMs in 0L..DASHBOARD_GOOD_MS -> "GOOD"
        latencyMs <= DASHBOARD_DEGRADED_MS -> "ACCEPTABLE"
        else -> "DEGRADED"
    }
}
