/*
 * Keeps at most one pending orchestration admission in `current` and lets it be claimed once by
 * `consumeForFutureHeadlessExecutionGate`. `admit` and `cancelForContextChange` each bump `epoch`,
 * clear the pending admission and return a non-admitted record. Consuming re-checks the stored
 * record against the caller's user, clock and session fingerprint, then against the Fix116
 * orchestration policy, the Fix75 auth context and fix114's current executor admission. Every
 * consume path clears `current`, so a second consume returns null. `peekCurrent` reads the slot
 * without clearing it.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest

/**
 * FIX116 — Bounded Network Execution Orchestration Admission.
 */
class UserStorePublicReadOnlyDetailClientBoundedNetworkExecutionOrchestrationAdmissionR617Fix116(
    context: Context,
    private val fix109: UserStorePublicReadOnlyItemSelectionAdmissionR617Fix109,
    private val fix110: UserStorePublicReadOnlyDetailSurfaceContractR617Fix110,
    private val fix111: UserStorePublicReadOnlyDetailServerReadAdmissionR617Fix111,
    private val fix112: UserStorePublicReadOnlyDetailClientReadTransportAdmissionR617Fix112,
    private val fix113: UserStorePublicReadOnlyDetailClientNetworkExecutionPreflightR617Fix113,
    private val fix114: UserStorePublicReadOnlyDetailClientNetworkExecutorAdmissionR617Fix114
) {
    /**
     * Result record for both outcomes; a blocked result fills only `admitted` = false, `code` and
     * `epoch`, leaving ids at 0, hashes empty and every flag false.
     */
    data class OrchestrationAdmission(
        val admitted: Boolean,
        val code: String,
        val epoch: Long = 0L,
        val userId: Long = 0L,
        val storeId: Long = 0L,
        val selectionAdmissionSha256: String = "",
        val detailContractSha256: String = "",
        val requestBindingSha256: String = "",
        val transportAdmissionSha256: String = "",
        val preflightSha256: String = "",
        val executorAdmissionSha256: String = "",
        val sessionFingerprintSha256: String = "",
        val authContextFingerprintSha256: String = "",
        val orchestrationAdmissionSha256: String = "",
        val issuedAtWallMs: Long = 0L,
        val expiresAtWallMs: Long = 0L,
        val parentChainConsumed: Boolean = false,
        val rawAuthMaterialIncluded: Boolean = false,
        val rawResponseIncluded: Boolean = false,
        val fix115ExecutionInvoked: Boolean = false,
        val networkExecutionAllowed: Boolean = false,
        val itemClickEnabled: Boolean = false,
        val navigationAllowed: Boolean = false,
        val businessAuthorityGranted: Boolean = false
    )

    /**
     * Application context rather than the passed one; it is what the policy lookups in consume
     * receive.
     */
    private val app = context.applicationContext
    /**
     * Bumped by each `admit` and cancel, and copied into the blocked result those calls return.
     */
    private var epoch = 0L
    private val consumed = HashSet<String>()
    /**
     * Single pending slot, cleared by `admit`, by cancel and on every consume path.
     */
    private var current: OrchestrationAdmission? = null

    // Every admission attempt is currently blocked with a version mismatch.
    internal fun admit(
        currentUserId: Long,
        selection: UserStorePublicReadOnlyItemSelectionAdmissionR617Fix109.AdmissionCertificate,
        detail: UserStorePublicReadOnlyDetailSurfaceContractR617Fix110.DetailContractBinding,
        read: UserStorePublicReadOnlyDetailServerReadAdmissionR617Fix111.ReadAdmission,
        transport: UserStorePublicReadOnlyDetailClientReadTransportAdmissionR617Fix112.TransportAdmission,
        preflight: UserStorePublicReadOnlyDetailClientNetworkExecutionPreflightR617Fix113.NetworkExecutionPreflight,
        executor: UserStorePublicReadOnlyDetailClientNetworkExecutorAdmissionR617Fix114.ExecutorAdmission,
        currentSessionFingerprintSha256: String,
        nowWallMs: Long = System.currentTimeMillis()
    ): OrchestrationAdmission {
        // Bumped before `blocked` runs, so the returned record carries the new epoch.
        epoch += 1L
        current = null
        return blocked("FIX116_APP_VERSION_MISMATCH")
    }

    // Single use: the stored admission is cleared on every call, matching or not.
    internal fun consumeForFutureHeadlessExecutionGate(
        currentUserId: Long,
        currentSessionFingerprintSha256: String,
        nowWallMs: Long = System.currentTimeMillis()
    ): OrchestrationAdmission? {
        // No pending admission means null with no state change.
        val x = current ?: return null
        // Every condition must hold; expiry is inclusive, so `nowWallMs` equal to
        // `expiresAtWallMs` still passes. The fingerprint must be 64 hex characters and is
        // compared without regard to case.
        if (x.admitted && x.userId == currentUserId && nowWallMs <= x.expiresAtWallMs &&
            validSha(currentSessionFingerprintSha256) &&
            x.sessionFingerprintSha256.equals(currentSessionFingerprintSha256, ignoreCase = true)
        ) {
            // The three later checks run in order, and any failure clears the slot and returns
            // null.
            val orchPolicy = UserStorePublicReadOnlyDetailClientBoundedNetworkExecutionOrchestrationAdmissionPolicyR617Fix116
            if (orchPolicy.active(app, currentUserId) == null) {
                current = null
                return null
            }
            val auth = UserSharedAuthSessionContextPolicyR617Fix75.active(app, currentUserId)
            if (auth == null) {
                current = null
                return null
            }
            // The live auth context must still carry the fingerprint recorded in the admission.
            if (!auth.contextFingerprintSha256.equals(x.authContextFingerprintSha256, ignoreCase = true)) {
                current = null
                return null
            }
            // Reads fix114's current executor admission through `peekCurrent`.
            val e = fix114.peekCurrent()
            if (e == null) {
                current = null
                return null
            }
            // The executor must match on hash (case-insensitive), user and store.
            if (e.executorAdmissionSha256.equals(x.executorAdmissionSha256, ignoreCase = true) &&
                e.userId == x.userId && e.storeId == x.storeId
            ) {
                // Cleared before returning, so the same admission can be handed out only once.
                current = null
                return x
            }
            current = null
            return null
        }
        current = null
        return null
    }

    internal fun cancelForContextChange(): OrchestrationAdmission {
        epoch += 1L
        current = null
        return blocked("FIX116_ORCHESTRATION_CANCELLED_REQUIRE_FRESH_FIX109_TO_FIX115_CHAIN")
    }

    /**
     * Unlike consume, leaves the slot untouched.
     */
    internal fun peekCurrent(): OrchestrationAdmission? = current

    private fun blocked(code: String) = OrchestrationAdmission(false, code, epoch)
    private fun sha(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
    /**
     * `matches` needs the whole string to fit, so 63 or 65 hex characters, or any non-hex
     * character, fail.
     */
    private fun validSha(value: String) = value.matches(Regex("[0-9a-fA-F]{64}"))
}
