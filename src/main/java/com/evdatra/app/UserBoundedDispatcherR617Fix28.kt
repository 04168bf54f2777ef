/*
 * Checks, without sending anything, whether a user's next queued outbound request could be
 * dispatched, and computes a capped retry delay. runOnce validates the user id, requires three
 * verified policies in order, insists the rules keep transport off, then peeks one candidate and
 * tests it against allowlists, a disarmed wire state, a digest format and retry timing. Every
 * failure becomes a Result with ok false and the thrown message as its code.
 */
package com.evdatra.app

import android.content.Context

object UserBoundedDispatcherR617Fix28 {
    const val STAGE = "R617-FIX28"
    const val RELEASE = "YOREN_APP_BOUNDED_DISPATCHER_R617_FIX28"
    const val STATE_DISARMED = "LOCAL_ONLY_DISARMED"
    const val SCHEMA_VERSION = 28

    /**
     * The candidate fields are filled only on the held-candidate path; every other result keeps
     * their empty or zero defaults.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val operationUuid: String = "",
        val deviceSequence: Long = 0L,
        val requestEnvelopeSha256: String = "",
        val nextEligibleEpoch: Long = 0L,
    )

    private val ALLOWED_LOCAL_OPERATIONS = setOf("booking_request", "order_create_request")
    private val RETRYABLE_RECEIPT_STATES = setOf("NO_RECEIPT", "SERVER_RETRY_LATER")

    /**
     * nowEpoch is in seconds and is compared directly with the candidate's nextEligibleEpoch.
     */
    fun runOnce(context: Context, userId: Long, nowEpoch: Long = System.currentTimeMillis() / 1000L): Result {
        return runCatching {
            require(userId > 0L) { "FIX28_USER_INVALID" }
            check(UserOutboundContractPolicyR617Fix26.verifiedPolicy(context, userId) != null) { "FIX28_FIX26_REQUIRED" }
            check(UserOutboundReceiptPolicyR617Fix27.verifiedPolicy(context, userId) != null) { "FIX28_FIX27_REQUIRED" }
            val policy = UserBoundedDispatcherPolicyR617Fix28.verifiedPolicy(context, userId)
                ?: error("FIX28_POLICY_NOT_READY")
            val rules = policy.optJSONObject("rules") ?: error("FIX28_RULES_MISSING")
            // optBoolean defaults to true here, so a missing rule counts as armed and fails this
            // check.
            check(!rules.optBoolean("transport_armed", true) &&
                !rules.optBoolean("automatic_dispatch_enabled", true) &&
                !rules.optBoolean("network_send_enabled", true) &&
                !rules.optBoolean("post_endpoint_installed", true)
            ) { "FIX28_TRANSPORT_MUST_REMAIN_DISARMED" }
            // An empty queue returns ok true with no candidate fields, before any candidate check
            // runs.
            val candidate = UserLocalDataCoreR617Fix18.peekBoundedDispatchCandidate(context, userId, nowEpoch)
                ?: return Result(true, "FIX28_QUEUE_EMPTY")
            check(candidate.operation in ALLOWED_LOCAL_OPERATIONS) { "FIX28_OPERATION_NOT_ALLOWLISTED" }
            check(candidate.receiptState in RETRYABLE_RECEIPT_STATES) { "FIX28_RECEIPT_NOT_RETRYABLE" }
            // The digest must be exactly 64 lowercase hex characters, so uppercase hex fails.
            check(candidate.wireState == STATE_DISARMED &&
                candidate.requestEnvelopeSha256.matches(Regex("[0-9a-f]{64}"))
            ) { "FIX28_WIRE_NOT_READY" }
            // An attempt count outside 0 to 8 fails with the same code as a retry that is not yet
            // due.
            check(candidate.attemptCount in 0..8 &&
                candidate.nextEligibleEpoch <= nowEpoch
            ) { "FIX28_RETRY_NOT_DUE" }
            check(!UserBoundedDispatcherPolicyR617Fix28.transportArmed(context, userId)) { "FIX28_ARMING_NOT_SUPPORTED" }

            // FIX28 performs no network I/O, attempt mutation, or
            // terminal conversion; the candidate is only reported.
            Result(
                ok = true,
                code = "FIX28_DISARMED_CANDIDATE_HELD",
                operationUuid = candidate.operationUuid,
                deviceSequence = candidate.deviceSequence,
                requestEnvelopeSha256 = candidate.requestEnvelopeSha256,
                nextEligibleEpoch = candidate.nextEligibleEpoch,
            )
        }.getOrElse { Result(false, it.message ?: "FIX28_DISPATCHER_INVALID") }
    }

    /**
     * The delay starts at 30 seconds and doubles per attempt up to 900: attempt 1 gives 30, 5
     * gives 480, and 6 gives 960 capped to 900, while zero or negative gives 0.
     */
    fun deterministicBackoffSeconds(attempt: Int): Long {
        if (attempt <= 0) return 0L
        var delay = 30L
        repeat(minOf(attempt - 1, 10)) { delay = minOf(delay * 2L, 900L) }
        return delay.coerceAtMost(900L)
    }
}
