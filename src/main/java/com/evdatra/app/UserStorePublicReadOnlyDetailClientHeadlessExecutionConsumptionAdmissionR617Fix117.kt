/*
 * Holds at most one headless consumption admission in `last` and releases it once to a later
 * execution gate. The admit path only advances `epoch`, clears `last` and returns a refusal
 * record. The consume path checks the stored admission against the caller's user, the clock, the
 * session fingerprint, two active policies, the shared auth context fingerprint and `fix114`'s
 * current executor admission. Any failed check, and success too, clears `last`, so each stored
 * admission is returned at most once.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest

class UserStorePublicReadOnlyDetailClientHeadlessExecutionConsumptionAdmissionR617Fix117(
    context: Context,
    private val fix116: UserStorePublicReadOnlyDetailClientBoundedNetworkExecutionOrchestrationAdmissionR617Fix116,
    private val fix114: UserStorePublicReadOnlyDetailClientNetworkExecutorAdmissionR617Fix114
) {
    /**
     * Application context, so the stored reference outlives any caller Activity used for the
     * policy lookups.
     */
    private val app = context.applicationContext
    /**
     * Advances on every admit attempt and cancel, and is stamped into refusal records: two cancels
     * from 0 yield epoch 2.
     */
    private var epoch = 0L
    private var last: HeadlessConsumptionAdmission? = null
    private val spentFix116 = HashSet<String>()

    /**
     * Every field after `code` has a default, so a refusal carries only `admitted=false`, its code
     * and the epoch.
     */
    data class HeadlessConsumptionAdmission(
        val admitted: Boolean,
        val code: String,
        val epoch: Long = 0L,
        val userId: Long = 0L,
        val storeId: Long = 0L,
        val parentFix116Epoch: Long = 0L,
        val parentFix116AdmissionSha256: String = "",
        val executorAdmissionSha256: String = "",
        val sessionFingerprintSha256: String = "",
        val authContextFingerprintSha256: String = "",
        val headlessConsumptionAdmissionSha256: String = "",
        val issuedAtWallMs: Long = 0L,
        val expiresAtWallMs: Long = 0L,
        val fix116ParentConsumed: Boolean = false,
        val fix114ParentConsumed: Boolean = false,
        val fix112ParentConsumed: Boolean = false,
        val fix115ExecutionInvoked: Boolean = false,
        val rawAuthMaterialIncluded: Boolean = false,
        val rawResponseIncluded: Boolean = false,
        val networkExecutionAllowed: Boolean = false,
        val itemClickEnabled: Boolean = false,
        val navigationAllowed: Boolean = false,
        val businessAuthorityGranted: Boolean = false
    )

    internal fun admitAndConsumeFix116(
        currentUserId: Long,
        orchestration: UserStorePublicReadOnlyDetailClientBoundedNetworkExecutionOrchestrationAdmissionR617Fix116.OrchestrationAdmission,
        currentSessionFingerprintSha256: String,
        nowWallMs: Long = System.currentTimeMillis()
    ): HeadlessConsumptionAdmission {
        // Admission through this path is always refused; it only bumps the epoch and clears the current admission.
        epoch += 1L
        last = null
        return blocked("FIX117_APP_VERSION_MISMATCH")
    }

    internal fun consumeForFutureBoundedGetExecutionGate(
        currentUserId: Long,
        currentSessionFingerprintSha256: String,
        nowWallMs: Long = System.currentTimeMillis()
    ): HeadlessConsumptionAdmission? {
        // An empty slot returns null without changing any state.
        val x = last ?: return null
        // Expiry is strict: with an expiry of 1000, a `nowWallMs` of 1000 passes and 1001 fails.
        // Each failing branch clears `last`, so a rejected admission cannot be retried.
        if (!x.admitted || x.userId != currentUserId || nowWallMs > x.expiresAtWallMs) { last = null; return null }
        // The caller's fingerprint must be exactly 64 hex characters and match the stored one,
        // ignoring case.
        if (!validSha(currentSessionFingerprintSha256) || !x.sessionFingerprintSha256.equals(currentSessionFingerprintSha256, true)) { last = null; return null }
        UserStorePublicReadOnlyDetailClientHeadlessExecutionConsumptionAdmissionPolicyR617Fix117.active(app, currentUserId) ?: run { last = null; return null }
        UserStorePublicReadOnlyDetailClientBoundedNetworkExecutionPolicyR617Fix115.active(app, currentUserId) ?: run { last = null; return null }
        val auth = UserSharedAuthSessionContextPolicyR617Fix75.active(app, currentUserId) ?: run { last = null; return null }
        if (!auth.contextFingerprintSha256.equals(x.authContextFingerprintSha256, true)) { last = null; return null }
        // The executor admission from `fix114` must still exist, carry the same hash, user and
        // store, and be unexpired.
        val eAdm = fix114.peekCurrent() ?: run { last = null; return null }
        if (!eAdm.executorAdmissionSha256.equals(x.executorAdmissionSha256, true) || eAdm.userId != x.userId || eAdm.storeId != x.storeId || nowWallMs > eAdm.expiresAtWallMs) { last = null; return null }
        // Clearing before returning makes a successful consume single-use.
        last = null
        return x
    }

    internal fun cancelForContextChange(): HeadlessConsumptionAdmission {
        epoch += 1L
        last = null
        return blocked("FIX117_HEADLESS_CONSUMPTION_CANCELLED_REQUIRE_FRESH_FIX109_TO_FIX116_CHAIN")
    }

    /**
     * Reads without clearing, unlike the consume path.
     */
    internal fun peekCurrent(): HeadlessConsumptionAdmission? = last

    private fun blocked(code: String) = HeadlessConsumptionAdmission(false, code, epoch = epoch)
    private fun validSha(v: String) = v.matches(Regex("[0-9a-fA-F]{64}"))
    /**
     * Yields 64 lowercase hex characters, which `validSha` accepts.
     */
    private fun sha(v: String): String { val b=MessageDigest.getInstance("SHA-256").digest(v.toByteArray(Charsets.UTF_8)); return b.joinToString("") { "%02x".format(it) } }
}
