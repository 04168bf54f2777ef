/*
 * Grades terminal delivery latency samples against fixed millisecond thresholds and returns one of
 * four states. evaluate takes the 50th and 95th percentiles of processing and ack-total samples
 * through percentile, works out the share of retried attempts, and then collects blocker and
 * warning labels. The state is chosen from those lists, with blockers ranked above the
 * sample-count check. The flag constants are not read by evaluate.
 */
package com.evdatra.app

import kotlin.math.ceil

object TerminalDeliveryCertificationContractR615A5 {
    const val RELEASE = "YOREN_615_TERMINAL_DELIVERY_CERTIFICATION_R615_A5"
    const val CONTRACT_VERSION = "YOREN_TERMINAL_DELIVERY_CERTIFICATION_CONTRACT_V1"
    const val EXPECTED_VERSION_CODE = 625
    const val MIN_SAMPLES = 4
    const val MAX_SAMPLES = 20
    const val PROCESSING_P95_REVIEW_MS = 2_500L
    const val PROCESSING_P95_FAIL_MS = 5_000L
    const val ACK_TOTAL_P95_REVIEW_MS = 15_000L
    const val ACK_TOTAL_P95_FAIL_MS = 30_000L
    const val MAX_RETRY_RATIO_PASS = 0.25
    const val SERVER_SIGNAL_RESEND = false
    const val SNAPSHOT_FALLBACK = true
    const val ROUTING_ELIGIBILITY = false

    enum class State { NOT_ENOUGH_SAMPLES, PASS_INTERNAL, REVIEW, FAIL }

    data class Evaluation(
        val state: State,
        val processingP50Ms: Long,
        val processingP95Ms: Long,
        val ackTotalP50Ms: Long,
        val ackTotalP95Ms: Long,
        val retryRatio: Double,
        val blockers: List<String>,
        val warnings: List<String>
    )

    fun evaluate(
        processingSamplesMs: List<Long>,
        ackTotalSamplesMs: List<Long>,
        attempts: List<Int>,
        pendingCount: Int,
        droppedCount: Int
    ): Evaluation {
        val blockers = ArrayList<String>()
        val warnings = ArrayList<String>()
        /**
         * Negative samples still count toward this number, because they are only dropped inside
         * percentile.
         */
        val sampleCount = minOf(processingSamplesMs.size, ackTotalSamplesMs.size)
        val processing50 = percentile(processingSamplesMs, 0.50)
        val processing95 = percentile(processingSamplesMs, 0.95)
        val total50 = percentile(ackTotalSamplesMs, 0.50)
        val total95 = percentile(ackTotalSamplesMs, 0.95)
        /**
         * Any attempt above zero counts as retried: [0, 1, 0, 2] gives 2 / 4 = 0.5, which is above
         * 0.25 and adds RETRY_RATIO_REVIEW.
         */
        val retryRatio = if (attempts.isEmpty()) 0.0 else attempts.count { it > 0 }.toDouble() / attempts.size
        if (droppedCount > 0) blockers += "ACK_DROPPED"
        if (pendingCount > 0) warnings += "ACK_PENDING"
        /**
         * Both limits are strict and only one label is added per metric: a p95 of exactly 5000
         * gives a review warning, not a blocker. The -1 returned for no samples never passes
         * either limit.
         */
        when {
            processing95 > PROCESSING_P95_FAIL_MS -> blockers += "PROCESSING_P95_TOO_HIGH"
            processing95 > PROCESSING_P95_REVIEW_MS -> warnings += "PROCESSING_P95_REVIEW"
        }
        when {
            total95 > ACK_TOTAL_P95_FAIL_MS -> blockers += "ACK_TOTAL_P95_TOO_HIGH"
            total95 > ACK_TOTAL_P95_REVIEW_MS -> warnings += "ACK_TOTAL_P95_REVIEW"
        }
        if (retryRatio > MAX_RETRY_RATIO_PASS) warnings += "RETRY_RATIO_REVIEW"
        /**
         * A blocker gives FAIL even when there are too few samples, while warnings are ignored
         * under that count. They are still returned in the result.
         */
        val state = when {
            blockers.isNotEmpty() -> State.FAIL
            sampleCount < MIN_SAMPLES -> State.NOT_ENOUGH_SAMPLES
            warnings.isNotEmpty() -> State.REVIEW
            else -> State.PASS_INTERNAL
        }
        return Evaluation(state, processing50, processing95, total50, total95, retryRatio, blockers, warnings)
    }

    // Negative samples are ignored; returns -1 when no valid sample remains.
    private fun percentile(values: List<Long>, p: Double): Long {
        val clean = values.filter { it >= 0L }.sorted()
        if (clean.isEmpty()) return -1L
        // With 5 samples, p=0.95 gives ceil(3.8)=4, the largest value, and p=0.5 gives index 2.
        // With 4 samples, p=0.5 gives ceil(1.5)=2, the upper middle value.
        val index = ceil((clean.size - 1) * p).toInt().coerceIn(0, clean.lastIndex)
        return clean[index]
    }
}
