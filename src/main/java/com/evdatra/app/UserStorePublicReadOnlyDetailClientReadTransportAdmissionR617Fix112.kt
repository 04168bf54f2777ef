/*
 * Controls access to the one transport admission for a read-only store detail read. The class
 * keeps at most one admission in `last` and an `epoch` counter. `admit` and `clearEvidenceOnly`
 * each increase the epoch, drop any held admission and return a refusal.
 * `consumeForResponseVerification` hands out the held admission once, after checks against the
 * session, an active policy, the auth context and the parent fix111 admission.
 */
package com.evdatra.app

import android.content.Context

import java.security.MessageDigest

import kotlin.text.Charsets
import kotlin.text.Regex

class UserStorePublicReadOnlyDetailClientReadTransportAdmissionR617Fix112(
    context: Context,
    private val fix111: UserStorePublicReadOnlyDetailServerReadAdmissionR617Fix111
) {
    /**
     * The application context is the one passed to the policy and auth-session lookups.
     */
    private val app = context.applicationContext
    /**
     * This value is stamped into each refusal, so successive calls can be told apart; for example,
     * two admit calls return epochs 1 and 2.
     */
    private var epoch = 0L
    private var last: TransportAdmission? = null

    /**
     * blocked() sets only admitted, code and epoch, so a refusal carries these defaults: zero ids,
     * empty strings, every permission flag false, and oneShot true.
     */
    data class TransportAdmission(
        val admitted: Boolean,
        val code: String,
        val epoch: Long,
        val parentFix111Epoch: Long = 0L,
        val userId: Long = 0L,
        val storeId: Long = 0L,
        val endpoint: String = "",
        val method: String = "",
        val queryString: String = "",
        val requestBindingSha256: String = "",
        val sessionFingerprintSha256: String = "",
        val authContextFingerprintSha256: String = "",
        val transportAdmissionSha256: String = "",
        val issuedAtWallMs: Long = 0L,
        val expiresAtWallMs: Long = 0L,
        val oneShot: Boolean = true,
        val implicitRetryAllowed: Boolean = false,
        val networkExecutionAllowed: Boolean = false,
        val itemClickEnabled: Boolean = false,
        val navigationAllowed: Boolean = false,
        val businessAuthorityGranted: Boolean = false
    )

    /**
     * Unlike consume, this reads the held admission without clearing it.
     */
    internal fun peekCurrent(): TransportAdmission? = last

    // Every admission attempt is refused and invalidates any earlier evidence.
    internal fun admit(
        currentUserId: Long,
        request: UserStorePublicReadOnlyDetailServerReadAdmissionR617Fix111.ReadAdmission,
        sessionFingerprintSha256: String,
        nowWallMs: Long = System.currentTimeMillis()
    ): TransportAdmission {
        epoch += 1L
        last = null
        return blocked("FIX112_APP_VERSION_MISMATCH")
    }

    /**
     * Every path that finds an admission clears it, whether the checks pass or fail, so an
     * admission can never be used twice.
     */
    internal fun consumeForResponseVerification(
        currentUserId: Long,
        sessionFingerprintSha256: String,
        nowWallMs: Long = System.currentTimeMillis()
    ): TransportAdmission? {
        val current = last ?: return null
        // Fingerprints are compared ignoring case, and the expiry is inclusive: a nowWallMs equal
        // to expiresAtWallMs still passes.
        if (!current.admitted || current.userId != currentUserId || !validSha(sessionFingerprintSha256) || !current.sessionFingerprintSha256.equals(sessionFingerprintSha256, true) || nowWallMs > current.expiresAtWallMs) {
            last = null
            return null
        }
        if (UserStorePublicReadOnlyDetailClientReadTransportAdmissionPolicyR617Fix112.active(app, currentUserId) == null) {
            last = null
            return null
        }
        val auth = UserSharedAuthSessionContextPolicyR617Fix75.active(app, currentUserId)
        if (auth == null) {
            last = null
            return null
        }
        if (!auth.contextFingerprintSha256.equals(current.authContextFingerprintSha256, true)) {
            last = null
            return null
        }
        val parent = fix111.currentAdmission()
        // The parent fix111 admission must still be the one this admission was tied to: the same
        // epoch, user, store and request binding.
        if (parent == null || parent.epoch != current.parentFix111Epoch || parent.userId != current.userId || parent.storeId != current.storeId || !parent.requestBindingSha256.equals(current.requestBindingSha256, true)) {
            last = null
            return null
        }
        last = null
        return current
    }

    internal fun clearEvidenceOnly(): TransportAdmission {
        epoch += 1L
        last = null
        return blocked("FIX112_TRANSPORT_ADMISSION_EVIDENCE_CLEARED")
    }

    private fun blocked(code: String): TransportAdmission = TransportAdmission(false, code, epoch)
    /**
     * The whole string must be exactly 64 hex digits, in either case.
     */
    private fun validSha(v: String): Boolean = v.matches(Regex("[0-9a-fA-F]{64}"))
    /**
     * This produces lowercase hex of the SHA-256 of the UTF-8 bytes, always 64 characters.
     */
    private fun sha(v: String): String = MessageDigest.getInstance("SHA-256").digest(v.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
