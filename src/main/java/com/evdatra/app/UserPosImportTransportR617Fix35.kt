/*
 * Inspects a user's next POS import candidate without sending anything. inspectNext requires a
 * positive user id and a verified transport policy, then takes the oldest eligible candidate and
 * its stored envelope from local data. It validates that envelope against the import contract and
 * checks that the envelope's SHA-256 matches the candidate's. Any thrown error becomes a Result
 * with ok false and the error message as its code.
 */
package com.evdatra.app

import android.content.Context

/** Android-side disarmed contract selector only; no POS network transport can be enabled here. */
object UserPosImportTransportR617Fix35 {
    const val RELEASE = "YOREN_APP_POS_IMPORT_TRANSPORT_R617_FIX35"
    const val TRANSPORT_STATE_READY_DISARMED = "READY_DISARMED"
    const val TRANSPORT_STATE_RETRY_WAIT = "SIGNED_RETRY_WAIT"
    const val TRANSPORT_STATE_RETRY_DUE_DISARMED = "SIGNED_RETRY_DUE_DISARMED"
    const val TRANSPORT_STATE_TERMINAL_HELD = "TERMINAL_ACK_HELD"
    const val TRANSPORT_STATE_CONFLICT_REVIEW = "CONFLICT_REVIEW_REQUIRED"
    const val TRANSPORT_STATE_STALE_AUTHORITY = "STALE_AUTHORITY_BLOCKED"

    data class Candidate(
        val operationUuid: String,
        val clientRequestUuid: String,
        val installationId: String,
        val deviceSequence: Long,
        val importEnvelopeSha256: String,
        val importState: String,
        val ackState: String,
        val nextEligibleEpoch: Long
    )
    data class Result(
        val ok: Boolean,
        val code: String,
        val candidate: Candidate? = null
    )

    /**
     * nowEpoch defaults to Unix seconds by integer division, so 5_999 ms becomes 5.
     */
    fun inspectNext(context: Context, userId: Long, nowEpoch: Long = System.currentTimeMillis() / 1_000L): Result = runCatching {
        require(userId > 0L) { "FIX35_USER_INVALID" }
        UserPosImportTransportPolicyR617Fix35.verifiedPolicy(context, userId)
            ?: throw IllegalStateException("FIX35_POLICY_NOT_READY")
        /**
         * An empty queue returns early with ok true and no candidate, not a failure.
         */
        val oldest = UserLocalDataCoreR617Fix18.nextPosImportCandidate(context, userId, nowEpoch)
            ?: return Result(true, "FIX35_POS_IMPORT_QUEUE_EMPTY")
        val envelope = UserLocalDataCoreR617Fix18.posServerImportEnvelope(context, userId, oldest.operationUuid)
            ?: throw IllegalStateException("FIX35_IMPORT_ENVELOPE_MISSING")
        UserPosServerImportContractR617Fix34.validateImportEnvelope(envelope)
        /**
         * The comparison ignores case, so upper and lower hex forms of one digest match. A
         * mismatch throws, and the caught error becomes an ok false Result.
         */
        check(envelope.optString("import_envelope_sha256").equals(oldest.importEnvelopeSha256, ignoreCase = true)) {
            "FIX35_CANDIDATE_HASH_MISMATCH"
        }
        /**
         * A checked candidate is only returned as held; nothing here sends it.
         */
        Result(true, "FIX35_DISARMED_CANDIDATE_HELD", oldest)
    }.getOrElse { error -> Result(false, error.message ?: "FIX35_TRANSPORT_INSPECT_FAILED") }
}
