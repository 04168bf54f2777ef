/*
 * Runs a per-user reconciliation scan only after four policy lookups succeed and the transport
 * flags are confirmed off. It then copies the counters returned by the Fix18 core into a Result.
 * Any exception becomes a not-ok Result whose code is the exception message. classify is a
 * separate pure decision function that runReconciliationScan does not call. Its rules are checked
 * in a fixed order, and the first match wins.
 */
package com.evdatra.app

import android.content.Context

/**
 * Local reconciliation bridge for the disarmed Multi-Device Reconciliation cage.
 * Wraps [UserLocalDataCoreR617Fix18.reconcileMultiDeviceFoundation] in the fixed Fix30 policy
 * checks and exposes a stable result, while transport must remain disarmed.
 */
object UserMultiDeviceReconciliationR617Fix30 {
    const val RELEASE = "YOREN_APP_MULTI_DEVICE_RECONCILIATION_R617_FIX30"

    const val STAGE = "R617-FIX30"
    const val SCHEMA_VERSION = 30

    /**
     * The counters default to zero, so failure results carry only ok=false and a code.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val localPending: Int = 0,
        val retryHeld: Int = 0,
        val lostAckHeld: Int = 0,
        val terminalHeld: Int = 0,
        val reviewRequired: Int = 0,
    )

    fun classify(
        localInstallationId: String,
        sourceInstallationId: String,
        localPending: Boolean,
        baseServerRevision: Long,
        observedServerRevision: Long,
        receiptState: String,
        recoveryState: String,
        sameClientRequestUuid: Boolean,
        sameRequestEnvelopeSha256: Boolean,
    ): String {
        /**
         * classify catches nothing, so callers get an IllegalArgumentException for negative
         * revisions and an IllegalStateException when the revision goes backwards, for example
         * base 5 and observed 4.
         */
        require(baseServerRevision >= 0L && observedServerRevision >= 0L) { "FIX30_REVISION_INVALID" }
        check(observedServerRevision >= baseServerRevision) { "FIX30_SERVER_REVISION_REGRESSION" }
        /**
         * A reused request UUID with a different envelope hash goes to review before any receipt
         * or recovery state is looked at.
         */
        if (sameClientRequestUuid && !sameRequestEnvelopeSha256) {
            return "SERVER_ADVANCED_REVIEW_REQUIRED"
        }
        if (receiptState in setOf("SERVER_ACKED", "SERVER_REJECTED", "SERVER_CONFLICT", "SERVER_ONLY_BLOCKED", "STALE_AUTHORITY_BLOCKED")) {
            return "TERMINAL_SERVER_EVIDENCE_HELD"
        }
        if (recoveryState == "LOST_ACK_UNCERTAIN_HELD") return "LOST_ACK_HELD"
        if (receiptState == "SERVER_RETRY_LATER") return "SIGNED_RETRY_HELD"
        /**
         * For example, pending with base 7 and observed 7 is held, while observed 9 falls through
         * to the installation comparison.
         */
        if (localPending && observedServerRevision == baseServerRevision) return "LOCAL_PENDING_HELD"
        if (!localPending) return "SERVER_AUTHORITATIVE_REFRESH"
        /**
         * A blank source id, or one equal to the local id ignoring case, counts as this device.
         */
        return if (sourceInstallationId.isBlank() || sourceInstallationId.equals(localInstallationId, ignoreCase = true)) "SERVER_ADVANCED_REVIEW_REQUIRED" else "CROSS_DEVICE_SERVER_ADVANCED_REVIEW_REQUIRED"
    }

    fun runReconciliationScan(
        context: Context,
        userId: Long,
        nowEpoch: Long = System.currentTimeMillis() / 1000L,
    ): Result {
        // Because Throwable is caught, messages from require, check and error become Result.code,
        // and an exception with a null message gets the fallback code.
        return try {
            require(userId > 0L) { "FIX30_USER_INVALID" }
            check(
                UserOutboundContractPolicyR617Fix26.verifiedPolicy(context, userId) != null,
            ) { "FIX30_FIX26_REQUIRED" }
            check(
                UserOutboundReceiptPolicyR617Fix27.verifiedPolicy(context, userId) != null,
            ) { "FIX30_FIX27_REQUIRED" }
            check(
                UserOutboundRecoveryPolicyR617Fix29.verifiedPolicy(context, userId) != null,
            ) { "FIX30_FIX29_REQUIRED" }
            val policy = UserMultiDeviceReconciliationPolicyR617Fix30.verifiedPolicy(context, userId)
                ?: error("FIX30_POLICY_NOT_READY")
            val rules = policy.optJSONObject("rules") ?: error("FIX30_RULES_MISSING")
            // optBoolean defaults to true here, so a missing flag fails the check, and all four
            // flags must be explicitly false.
            check(
                rules.optBoolean("transport_armed", true).not() &&
                    rules.optBoolean("network_send_enabled", true).not() &&
                    rules.optBoolean("automatic_dispatch_enabled", true).not() &&
                    rules.optBoolean("post_endpoint_installed", true).not(),
            ) { "FIX30_TRANSPORT_MUST_REMAIN_DISARMED" }
            val stats = UserLocalDataCoreR617Fix18.reconcileMultiDeviceFoundation(
                context = context,
                userId = userId,
                nowEpoch = nowEpoch,
            )
            Result(
                ok = true,
                code = "FIX30_RECONCILIATION_SCAN_DISARMED",
                localPending = stats.localPendingHeld,
                retryHeld = stats.signedRetryHeld,
                lostAckHeld = stats.lostAckHeld,
                terminalHeld = stats.terminalEvidenceHeld,
                reviewRequired = stats.reviewRequired,
            )
        } catch (error: Throwable) {
            Result(false, error.message ?: "FIX30_RECONCILIATION_INVALID")
        }
    }
}
