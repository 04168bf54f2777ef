/*
 * Classifies a reconnect snapshot into a surface state, a status code and a manual single-order
 * sync flag, with no stored state and no side effects. The decide method first normalises the
 * retention code through retentionClass. It then applies three blocking gates in a fixed order.
 * Any failing gate returns a HOLD_TRANSITION decision at once. Otherwise the result is always
 * ONLINE_WEB_READY, with a code picked by retention class, then review need, then manual
 * eligibility.
 */
package com.evdatra.app

/**
 * POS offline reconnect safety policy.
 *
 * This object is intentionally small and deterministic. It does not create
 * uploads, server writes or retry orchestration. It only maps the reconnect
 * state (validated network, authenticated session, Fix48/Fix53 verification
 * and local reconciliation state) to the surface state the online POS layer
 * may show and to the manual single-order sync eligibility.
 */
object PosOfflineReconnectSafetyPolicyR617Build42 {
    const val RELEASE: String = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX42_POS_OFFLINE_RECONNECT_RECONCILIATION_SAFETY"
    const val BUILD: Int = 42
    const val VERSION_CODE: Int = 670

    /**
     * Neither decide nor Decision reads these flags, but decide's results agree with them:
     * automatic sync and server business writes always come back false.
     */
    const val NETWORK_RETURN_IS_UPLOAD_AUTHORITY: Boolean = false
    const val AUTOMATIC_FIX53_ORCHESTRATION_ALLOWED: Boolean = false
    const val DEVICE_TO_SERVER_POS_AUTO_SYNC_ALLOWED: Boolean = false
    const val MANUAL_FIX48_EXACT_ONE_ORDER_PATH_PRESERVED: Boolean = true
    const val SERVER_BUSINESS_WRITE_ALLOWED_BY_BUILD42: Boolean = false

    /**
     * Any code outside the recognised set lands in UNKNOWN_BLOCKED, so new or misspelled codes are
     * never treated as eligible.
     */
    enum class RetentionClass {
        DEVICE_ONLY,
        FOREVER_ELIGIBLE,
        UNKNOWN_BLOCKED
    }

    enum class SurfaceState {
        HOLD_TRANSITION,
        ONLINE_WEB_READY
    }

    /**
     * The two counts act as zero-means-clear signals: any value above zero forces reconciliation
     * review and rules out manual eligibility.
     */
    data class Input(
        val validatedNetwork: Boolean,
        val authenticatedSession: Boolean,
        val fix48PolicyVerified: Boolean,
        val retentionCode: String,
        val serverSyncAllowedBySignedRetention: Boolean,
        val fix53PolicyVerified: Boolean,
        val fix53SingleOrderGate: Boolean,
        val localIdentityOk: Boolean,
        val conflictReviewCount: Int,
        val uncertainLostAckCount: Int
    )

    /**
     * The early-return decisions set none of the last four fields, so they keep these defaults: no
     * automatic sync, workers retired, no review, no server write.
     */
    data class Decision(
        val surfaceState: SurfaceState,
        val code: String,
        val retentionClass: RetentionClass,
        val onlineWebAllowed: Boolean,
        val manualSingleOrderSyncEligible: Boolean,
        val automaticSyncAllowed: Boolean = false,
        val automaticWorkersMustBeRetired: Boolean = true,
        val conflictReviewRequired: Boolean = false,
        val serverBusinessWriteAllowedByBuild42: Boolean = false
    )

    fun retentionClass(code: String): RetentionClass {
        /**
         * Trimming and uppercasing make matching case- and whitespace-insensitive: " forever "
         * gives FOREVER_ELIGIBLE and "d7" gives DEVICE_ONLY.
         */
        return when (code.trim().uppercase()) {
            "D1", "D7", "D30", "D180", "D365", "CUSTOM" -> RetentionClass.DEVICE_ONLY
            "FOREVER" -> RetentionClass.FOREVER_ELIGIBLE
            else -> RetentionClass.UNKNOWN_BLOCKED
        }
    }

    fun decide(input: Input): Decision {
        // Retention is resolved before the gates so that held decisions still report the class.
        val retention = retentionClass(input.retentionCode)
        // Only the first failing gate sets the code: with both network and session false, the
        // result is BUILD42_NETWORK_NOT_VALIDATED.
        if (!input.validatedNetwork) {
            return Decision(
                surfaceState = SurfaceState.HOLD_TRANSITION,
                code = "BUILD42_NETWORK_NOT_VALIDATED",
                retentionClass = retention,
                onlineWebAllowed = false,
                manualSingleOrderSyncEligible = false
            )
        }
        if (!input.authenticatedSession) {
            return Decision(
                surfaceState = SurfaceState.HOLD_TRANSITION,
                code = "BUILD42_SESSION_NOT_REVALIDATED",
                retentionClass = retention,
                onlineWebAllowed = false,
                manualSingleOrderSyncEligible = false
            )
        }
        if (!input.fix48PolicyVerified) {
            return Decision(
                surfaceState = SurfaceState.HOLD_TRANSITION,
                code = "BUILD42_ADMIN_RETENTION_POLICY_NOT_REVALIDATED",
                retentionClass = retention,
                onlineWebAllowed = false,
                manualSingleOrderSyncEligible = false
            )
        }

        // For example, localIdentityOk true with conflictReviewCount 2 still makes review true.
        val review = !input.localIdentityOk || input.conflictReviewCount > 0 || input.uncertainLostAckCount > 0
        // Every condition must hold, so manualEligible being true implies that review is false.
        val manualEligible = retention == RetentionClass.FOREVER_ELIGIBLE &&
            input.serverSyncAllowedBySignedRetention &&
            input.fix53PolicyVerified &&
            input.fix53SingleOrderGate &&
            input.localIdentityOk &&
            input.conflictReviewCount == 0 &&
            input.uncertainLostAckCount == 0

        // The order of the cases sets precedence. For example, a DEVICE_ONLY retention with
        // conflicts yields the DEVICE_ONLY code, while conflictReviewRequired is still reported as
        // true.
        val code = when {
            retention == RetentionClass.DEVICE_ONLY -> "BUILD42_ONLINE_WEB_READY_DEVICE_ONLY"
            retention == RetentionClass.UNKNOWN_BLOCKED -> "BUILD42_ONLINE_WEB_READY_RETENTION_BLOCKED"
            review -> "BUILD42_ONLINE_WEB_READY_MANUAL_RECONCILIATION_REVIEW_REQUIRED"
            manualEligible -> "BUILD42_ONLINE_WEB_READY_MANUAL_FIX48_ELIGIBLE"
            else -> "BUILD42_ONLINE_WEB_READY_MANUAL_AUTHORITY_NOT_READY"
        }
        // Past the gates, online web is allowed whatever the retention class. Only manual
        // eligibility and the code vary.
        return Decision(
            surfaceState = SurfaceState.ONLINE_WEB_READY,
            code = code,
            retentionClass = retention,
            onlineWebAllowed = true,
            manualSingleOrderSyncEligible = manualEligible,
            automaticSyncAllowed = false,
            automaticWorkersMustBeRetired = true,
            conflictReviewRequired = review,
            serverBusinessWriteAllowedByBuild42 = false
        )
    }
}
