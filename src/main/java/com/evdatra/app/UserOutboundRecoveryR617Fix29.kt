/*
 * Runs a recovery scan for one user that re-sends nothing, and sorts single outbound records into
 * hold categories. runRecoveryScan first checks the user id. It then needs the FIX26, FIX27 and
 * FIX28 policies and the FIX29 recovery policy to verify, in that order, and the FIX29 rules to
 * keep every transport switch off. Only then does it call
 * UserLocalDataCoreR617Fix18.recoverOutboundFoundation and copy the returned counts into a Result.
 * classify is a separate pure function that maps a receipt state and the state of an attempt to
 * one of five category codes.
 */
package com.evdatra.app

import android.content.Context

/**
 * R617-FIX29 - outbound recovery scan.
 *
 * This layer does not resend anything. It requires the FIX26-FIX29 policies,
 * insists that transport stays disarmed, and holds unresolved delivery
 * attempts instead of replaying them.
 */
object UserOutboundRecoveryR617Fix29 {
    const val STAGE = "R617-FIX29"
    const val RELEASE = "YOREN_APP_OUTBOUND_RECOVERY_R617_FIX29"
    const val SCHEMA_VERSION = 29

    /**
     * Used with matches(), so the whole string must be exactly 64 lowercase hex characters;
     * uppercase digests fail.
     */
    private val sha256 = Regex("[0-9a-f]{64}")
    /**
     * classify tests these states before anything else, so a terminal receipt outranks an
     * unresolved attempt.
     */
    private val terminalReceiptStates = setOf(
        "SERVER_ACKED",
        "SERVER_REJECTED",
        "SERVER_CONFLICT",
        "SERVER_ONLY_BLOCKED",
        "STALE_AUTHORITY_BLOCKED"
    )

    /**
     * nowEpoch is in seconds. runCatching turns every require, check or throw into Result(false,
     * message) with all counts at zero. The first missing policy decides the code returned.
     */
    fun runRecoveryScan(context: Context, userId: Long, nowEpoch: Long = System.currentTimeMillis() / 1000L): Result =
        runCatching {
            require(userId > 0L) { "FIX29_USER_INVALID" }
            check(UserOutboundContractPolicyR617Fix26.verifiedPolicy(context, userId) != null) { "FIX29_FIX26_REQUIRED" }
            check(UserOutboundReceiptPolicyR617Fix27.verifiedPolicy(context, userId) != null) { "FIX29_FIX27_REQUIRED" }
            check(UserBoundedDispatcherPolicyR617Fix28.verifiedPolicy(context, userId) != null) { "FIX29_FIX28_REQUIRED" }
            val policy = UserOutboundRecoveryPolicyR617Fix29.verifiedPolicy(context, userId)
                ?: throw IllegalStateException("FIX29_POLICY_NOT_READY")
            val rules = policy.optJSONObject("rules") ?: throw IllegalStateException("FIX29_RULES_MISSING")
            // Every transport switch must be explicitly false; a missing key counts as armed.
            check(
                !rules.optBoolean("transport_armed", true) &&
                    !rules.optBoolean("network_send_enabled", true) &&
                    !rules.optBoolean("automatic_dispatch_enabled", true) &&
                    !rules.optBoolean("post_endpoint_installed", true)
            ) { "FIX29_TRANSPORT_MUST_REMAIN_DISARMED" }
            // The counts are passed by position, in the same order as the Result fields ready
            // through expiredLeasesCleaned.
            val stats = UserLocalDataCoreR617Fix18.recoverOutboundFoundation(context, userId, nowEpoch)
            Result(
                true,
                "FIX29_RECOVERY_SCAN_DISARMED",
                stats.readyDisarmed,
                stats.signedRetryWait,
                stats.signedRetryDueDisarmed,
                stats.lostAckUncertainHeld,
                stats.terminalReceiptHeld,
                stats.expiredLeasesCleaned
            )
        }.getOrElse { error -> Result(false, error.message ?: "FIX29_RECOVERY_INVALID") }

    /**
     * Nothing here is caught, so callers get IllegalArgumentException for a bad wire hash and
     * IllegalStateException for a mismatch or an unknown state. Example: SERVER_RETRY_LATER with
     * nextEligibleEpoch 1000 and nowEpoch 1000 is not strictly later, so it gives
     * SIGNED_RETRY_DUE_DISARMED.
     */
    fun classify(receiptState: String, nextEligibleEpoch: Long, hasUnresolvedAttempt: Boolean, attemptWireSha: String, wireSha: String, nowEpoch: Long): String {
        require(wireSha.matches(sha256)) { "FIX29_WIRE_HASH_INVALID" }
        if (receiptState in terminalReceiptStates) return "TERMINAL_RECEIPT_HELD"
        if (hasUnresolvedAttempt) {
            // The held attempt must match this exact wire hash, otherwise the call throws instead
            // of returning a category.
            check(attemptWireSha == wireSha) { "FIX29_UNRESOLVED_ATTEMPT_WIRE_MISMATCH" }
            return "LOST_ACK_UNCERTAIN_HELD"
        }
        if (receiptState == "SERVER_RETRY_LATER") {
            return if (nextEligibleEpoch > nowEpoch) "SIGNED_RETRY_WAIT" else "SIGNED_RETRY_DUE_DISARMED"
        }
        check(receiptState == "NO_RECEIPT") { "FIX29_RECEIPT_STATE_INVALID" }
        return "READY_DISARMED"
    }

    /**
     * The counts default to zero, so a failure Result carries only ok=false and its code.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val ready: Int = 0,
        val retryWait: Int = 0,
        val retryDue: Int = 0,
        val lostAckHeld: Int = 0,
        val terminalHeld: Int = 0,
        val expiredLeasesCleaned: Int = 0
    )
}
