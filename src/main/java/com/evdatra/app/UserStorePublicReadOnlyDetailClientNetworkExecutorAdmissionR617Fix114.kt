/*
 * Tracks a single held executor admission and the rules for handing it out, without building any
 * HTTP object. admit and cancelForContextChange both bump the shared epoch, drop whatever is held
 * and return a rejected record. consumeForFutureNetworkExecutionGate is the only way out for a
 * held admission: it rechecks user, expiry, session fingerprint, the active admission policy, the
 * shared auth-context fingerprint, the URL and the headers. It clears the held value whatever the
 * outcome. A later admit or cancel therefore discards any admission not yet consumed.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import java.util.HashSet

/** FIX-114 — executor-admission gate only; admission does not execute HTTP. A held admission is handed out only after the context revalidates. */
class UserStorePublicReadOnlyDetailClientNetworkExecutorAdmissionR617Fix114(
    context: Context,
    private val fix113: UserStorePublicReadOnlyDetailClientNetworkExecutionPreflightR617Fix113
) {
    /**
     * Application context, used only for the two policy lookups in
     * consumeForFutureNetworkExecutionGate.
     */
    private val app = context.applicationContext
    /**
     * Rises by one on each admit and each cancel and is stamped on every rejected record, so after
     * two admits and a cancel it reads 3.
     */
    private var epoch = 0L
    /**
     * At most one admission is held; every path that reaches it through consume sets it back to
     * null.
     */
    private var last: ExecutorAdmission? = null
    private val spentPreflightSha256 = HashSet<String>()

    /**
     * Rejected records fill only admitted, code and epoch, and leave every other field at its
     * default.
     */
    internal data class ExecutorAdmission(
        val admitted: Boolean,
        val code: String,
        val epoch: Long = 0L,
        val parentFix113Epoch: Long = 0L,
        val parentFix112Epoch: Long = 0L,
        val parentFix111Epoch: Long = 0L,
        val userId: Long = 0L,
        val storeId: Long = 0L,
        val exactUrl: String = "",
        val method: String = "",
        val nonSecretHeaders: Map<String, String> = emptyMap(),
        val requestBindingSha256: String = "",
        val sessionFingerprintSha256: String = "",
        val authContextFingerprintSha256: String = "",
        val parentPreflightSha256: String = "",
        val executorAdmissionSha256: String = "",
        val issuedAtWallMs: Long = 0L,
        val expiresAtWallMs: Long = 0L,
        val connectTimeoutMs: Long = 0L,
        val readTimeoutMs: Long = 0L,
        val callTimeoutMs: Long = 0L,
        val maxResponseBytes: Int = 0,
        val authHeaderName: String = "",
        val authSecretIncluded: Boolean = false,
        val authSecretResolved: Boolean = false,
        val httpClientConstructed: Boolean = false,
        val httpCallCreated: Boolean = false,
        val retryOnConnectionFailure: Boolean = false,
        val followRedirects: Boolean = false,
        val followSslRedirects: Boolean = false,
        val networkExecutionAllowed: Boolean = false,
        val itemClickEnabled: Boolean = false,
        val navigationAllowed: Boolean = false,
        val businessAuthorityGranted: Boolean = false
    )

    /** Always rejected in this build; only advances the epoch and drops any held admission. */
    internal fun admit(currentUserId: Long, preflight: UserStorePublicReadOnlyDetailClientNetworkExecutionPreflightR617Fix113.NetworkExecutionPreflight, currentSessionFingerprintSha256: String, nowWallMs: Long = System.currentTimeMillis()): ExecutorAdmission {
        epoch += 1L
        // admit never stores a new admission here, so it only ever drops one.
        last = null
        return blocked("FIX114_APP_VERSION_MISMATCH")
    }

    /**
     * Unlike consume, reading here leaves the held admission in place.
     */
    internal fun peekCurrent(): ExecutorAdmission? = last

    /** One-time claim: the held admission is cleared whatever the outcome; it still creates no HTTP object. */
    internal fun consumeForFutureNetworkExecutionGate(currentUserId: Long, currentSessionFingerprintSha256: String, nowWallMs: Long = System.currentTimeMillis()): ExecutorAdmission? {
        val current = last ?: return null
        // Expiry uses a strict comparison: with expiresAtWallMs 1000, a call at 1000 passes and
        // one at 1001 fails. Fingerprints must be 64 hex digits and match ignoring case.
        if (!current.admitted || current.userId != currentUserId || nowWallMs > current.expiresAtWallMs || !validSha(currentSessionFingerprintSha256) || !current.sessionFingerprintSha256.equals(currentSessionFingerprintSha256, true)) {
            last = null
            return null
        }
        // A null policy for this user means admission is withdrawn.
        val policy = UserStorePublicReadOnlyDetailClientNetworkExecutorAdmissionPolicyR617Fix114.active(app, currentUserId)
        if (policy == null) {
            last = null
            return null
        }
        val fix75 = UserSharedAuthSessionContextPolicyR617Fix75.active(app, currentUserId)
        // The URL must come back unchanged from trustedHttps, and a header named Cookie or
        // Authorization in any letter case rejects the admission.
        if (fix75 == null || !fix75.contextFingerprintSha256.equals(current.authContextFingerprintSha256, true) || TransportSecurityPolicy.trustedHttps(current.exactUrl) != current.exactUrl || current.nonSecretHeaders.keys.any { it.equals("Cookie", true) || it.equals("Authorization", true) }) {
            last = null
            return null
        }
        // Cleared before returning, so a second consume gets null.
        last = null
        return current
    }

    internal fun cancelForContextChange(): ExecutorAdmission {
        epoch += 1L
        last = null
        // The returned code asks the caller to rebuild the chain from the Fix112 stage onward.
        return blocked("FIX114_EXECUTOR_ADMISSION_CANCELLED_REQUIRE_FRESH_FIX112_CHAIN")
    }

    /**
     * True only when both preflights are admitted and every listed field matches, with hashes
     * compared ignoring case. Only b is checked for an included auth secret and for network
     * execution being allowed.
     */
    private fun same113(a: UserStorePublicReadOnlyDetailClientNetworkExecutionPreflightR617Fix113.NetworkExecutionPreflight, b: UserStorePublicReadOnlyDetailClientNetworkExecutionPreflightR617Fix113.NetworkExecutionPreflight): Boolean = a.admitted && b.admitted && a.epoch == b.epoch && a.parentFix112Epoch == b.parentFix112Epoch && a.parentFix111Epoch == b.parentFix111Epoch && a.userId == b.userId && a.storeId == b.storeId && a.exactUrl == b.exactUrl && a.endpoint == b.endpoint && a.method == b.method && a.queryString == b.queryString && a.nonSecretHeaders == b.nonSecretHeaders && a.requestBindingSha256.equals(b.requestBindingSha256, true) && a.sessionFingerprintSha256.equals(b.sessionFingerprintSha256, true) && a.authContextFingerprintSha256.equals(b.authContextFingerprintSha256, true) && a.parentTransportAdmissionSha256.equals(b.parentTransportAdmissionSha256, true) && a.preflightSha256.equals(b.preflightSha256, true) && a.issuedAtWallMs == b.issuedAtWallMs && a.expiresAtWallMs == b.expiresAtWallMs && a.connectTimeoutMs == b.connectTimeoutMs && a.readTimeoutMs == b.readTimeoutMs && a.callTimeoutMs == b.callTimeoutMs && a.maxResponseBytes == b.maxResponseBytes && !b.authSecretIncluded && !b.networkExecutionAllowed

    private fun blocked(code: String) = ExecutorAdmission(admitted = false, code = code, epoch = epoch)

    /**
     * matches tests the whole string, so a 65-character or empty value fails.
     */
    private fun validSha(v: String) = Regex("[0-9a-fA-F]{64}").matches(v)

    /**
     * SHA-256 of the UTF-8 bytes rendered as lowercase hex, giving two characters for each of 32
     * bytes, 64 in all.
     */
    private fun sha(v: String) = MessageDigest.getInstance("SHA-256").digest(v.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
