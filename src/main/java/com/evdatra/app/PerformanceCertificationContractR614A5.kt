/*
 * Each sample list is first cut to values from 0 to 120000 ms and then to the last
 * MAX_SAMPLE_WINDOW entries. Nearest-rank percentiles of those windows are compared against paired
 * thresholds: the stricter *_PASS limits add warning codes, and the looser *_REVIEW limits add
 * blocker codes. The state is then chosen from the two lists and the content and dashboard sample
 * counts. percentile applies the same cut itself, so it returns the same values whether it is
 * given raw or already-cut lists.
 */
package com.evdatra.app

/**
 * R614-A5 real-device performance certification contract.
 *
 * Summarizes local runtime timing samples (first frame, first content and
 * dashboard loads) into an internal certification state with blockers and
 * warnings.
 */
object PerformanceCertificationContractR614A5 {
    const val RELEASE = "YOREN_614_REAL_DEVICE_PERFORMANCE_CERTIFICATION_R614_A5"
    const val CONTRACT_VERSION = "YOREN_REAL_DEVICE_PERFORMANCE_CERTIFICATION_R614_A5_V1"

    const val MIN_STARTUP_SAMPLES = 5
    const val MIN_DASHBOARD_SAMPLES = 5
    const val MAX_SAMPLE_WINDOW = 20

    const val FIRST_FRAME_P95_PASS_MS = 1_800L
    const val FIRST_CONTENT_P95_PASS_MS = 5_000L
    const val FIRST_CONTENT_P95_REVIEW_MS = 8_000L
    const val DASHBOARD_P95_PASS_MS = 3_000L
    const val DASHBOARD_P95_REVIEW_MS = 5_000L
    const val DASHBOARD_ERROR_RATE_PASS = 0.05
    const val DASHBOARD_ERROR_RATE_REVIEW = 0.10

    enum class State { NOT_ENOUGH_SAMPLES, PASS_INTERNAL, REVIEW, FAIL }

    data class Evaluation(
        val state: State,
        val firstFrameP50Ms: Long,
        val firstFrameP95Ms: Long,
        val firstContentP50Ms: Long,
        val firstContentP95Ms: Long,
        val dashboardP50Ms: Long,
        val dashboardP95Ms: Long,
        val dashboardErrorRate: Double,
        val blockers: List<String>,
        val warnings: List<String>
    )

    fun evaluate(
        firstFrameSamplesMs: List<Long>,
        firstContentSamplesMs: List<Long>,
        dashboardSamplesMs: List<Long>,
        dashboardLoadCount: Long,
        dashboardErrorCount: Long,
        rendererCrashCount: Long
    ): Evaluation {
        val frame = sanitized(firstFrameSamplesMs)
        val content = sanitized(firstContentSamplesMs)
        val dashboard = sanitized(dashboardSamplesMs)
        /**
         * With no loads the rate is 0.0 and negative error counts count as zero, but more errors
         * than loads gives a rate above 1. For example, 12 errors over 10 loads is 1.2, which
         * still trips both error checks and is clamped to 1.0 only in the returned Evaluation.
         */
        val errorRate = if (dashboardLoadCount <= 0L) {
            0.0
        } else {
            (dashboardErrorCount.coerceAtLeast(0L).toDouble() / dashboardLoadCount.toDouble())
        }
        val blockers = mutableListOf<String>()
        val warnings = mutableListOf<String>()

        /**
         * A value over a REVIEW limit is also over the matching PASS limit, so it adds both codes.
         * For example, a content p95 of 9000 ms adds first_content_p95_too_high here and
         * first_content_p95_above_target below.
         */
        if (rendererCrashCount > 0L) blockers += "renderer_crash_detected"
        if (errorRate > DASHBOARD_ERROR_RATE_REVIEW) blockers += "dashboard_error_rate_high"
        if (content.size >= MIN_STARTUP_SAMPLES && percentile(content, 95) > FIRST_CONTENT_P95_REVIEW_MS) {
            blockers += "first_content_p95_too_high"
        }
        if (dashboard.size >= MIN_DASHBOARD_SAMPLES && percentile(dashboard, 95) > DASHBOARD_P95_REVIEW_MS) {
            blockers += "dashboard_p95_too_high"
        }

        /**
         * First-frame timing can only ever warn; it has no blocker and does not count toward the
         * sample-size check.
         */
        if (frame.size >= MIN_STARTUP_SAMPLES && percentile(frame, 95) > FIRST_FRAME_P95_PASS_MS) {
            warnings += "first_frame_p95_above_target"
        }
        if (content.size >= MIN_STARTUP_SAMPLES && percentile(content, 95) > FIRST_CONTENT_P95_PASS_MS) {
            warnings += "first_content_p95_above_target"
        }
        if (dashboard.size >= MIN_DASHBOARD_SAMPLES && percentile(dashboard, 95) > DASHBOARD_P95_PASS_MS) {
            warnings += "dashboard_p95_above_target"
        }
        /**
         * This warning has no sample-size guard, unlike the percentile checks above it.
         */
        if (errorRate > DASHBOARD_ERROR_RATE_PASS) warnings += "dashboard_error_rate_above_target"

        /**
         * Frame samples are not required here, only content and dashboard samples.
         */
        val enough = content.size >= MIN_STARTUP_SAMPLES && dashboard.size >= MIN_DASHBOARD_SAMPLES
        /**
         * The order of the branches matters: any blocker gives FAIL even with zero samples, while
         * warnings lead to REVIEW only once both sample minimums are met. Otherwise the result
         * stays NOT_ENOUGH_SAMPLES even when warnings exist.
         */
        val state = when {
            blockers.isNotEmpty() -> State.FAIL
            !enough -> State.NOT_ENOUGH_SAMPLES
            warnings.isNotEmpty() -> State.REVIEW
            else -> State.PASS_INTERNAL
        }
        /**
         * Percentiles are reported even below the minimum sample counts, and an empty list yields
         * -1.
         */
        return Evaluation(
            state = state,
            firstFrameP50Ms = percentile(frame, 50),
            firstFrameP95Ms = percentile(frame, 95),
            firstContentP50Ms = percentile(content, 50),
            firstContentP95Ms = percentile(content, 95),
            dashboardP50Ms = percentile(dashboard, 50),
            dashboardP95Ms = percentile(dashboard, 95),
            dashboardErrorRate = errorRate.coerceIn(0.0, 1.0),
            blockers = blockers.toList(),
            warnings = warnings.toList()
        )
    }

    /**
     * Uses nearest rank, taking index ceil(n*p/100)-1 with integer arithmetic. For example, with
     * n=20 and p=95 the index is (1900+99)/100-1 = 18, the 19th smallest value. With n=5 and p=95
     * the index is 4, the maximum. With n=4 and p=50 the index is 1.
     */
    fun percentile(values: List<Long>, percentile: Int): Long {
        val clean = sanitized(values).sorted()
        if (clean.isEmpty()) return -1L
        val p = percentile.coerceIn(0, 100)
        val index = if (p == 0) 0 else (((clean.size * p + 99) / 100) - 1).coerceIn(0, clean.lastIndex)
        return clean[index]
    }

    /**
     * Out-of-range values are removed before windowing, so the window holds the last 20 valid
     * entries in list order.
     */
    private fun sanitized(values: List<Long>): List<Long> =
        values.filter { it in 0L..120_000L }.takeLast(MAX_SAMPLE_WINDOW)
}
