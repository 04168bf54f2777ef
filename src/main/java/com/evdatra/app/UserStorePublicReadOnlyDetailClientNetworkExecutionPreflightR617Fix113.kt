/*
 * Holds a one-shot preflight record for a future network call and releases it only while it still
 * matches the caller's user, session fingerprint, auth context and both parent admissions.
 * preflight and cancelForContextChange bump the epoch, clear the stored record and return a
 * blocked result stamped with the new epoch. consumeForFutureExecutorGate re-checks the stored
 * record against a policy lookup, the shared auth context, and the current admissions of fix112
 * and fix111. It clears the record on every check path, so a record is returned at most once.
 */
package com.evdatra.app

import android.content.Context

import java.security.MessageDigest
import java.util.HashSet

import org.json.JSONException

class UserStorePublicReadOnlyDetailClientNetworkExecutionPreflightR617Fix113(
    context: Context,
    private val fix111: UserStorePublicReadOnlyDetailServerReadAdmissionR617Fix111,
    private val fix112: UserStorePublicReadOnlyDetailClientReadTransportAdmissionR617Fix112
) {
    private val app = context.applicationContext
    /**
     * Counter stamped into blocked results; incremented by preflight and cancelForContextChange.
     */
    private var epoch = 0L
    /**
     * Pending record read by peekCurrent and consumeForFutureExecutorGate; set to null by
     * preflight, by cancel, and on every check path of consume.
     */
    private var last: NetworkExecutionPreflight? = null
    private val spentParentTransportAdmissions = HashSet<String>()

    /**
     * Defaults describe a non-executable record: zero ids and epochs, empty strings and maps, and
     * every capability flag false. blocked() sets only admitted, code and epoch.
     */
    data class NetworkExecutionPreflight(
        val admitted: Boolean,
        val code: String,
        val epoch: Long = 0L,
        val parentFix112Epoch: Long = 0L,
        val parentFix111Epoch: Long = 0L,
        val userId: Long = 0L,
        val storeId: Long = 0L,
        val exactUrl: String = "",
        val endpoint: String = "",
        val method: String = "",
        val queryString: String = "",
        val nonSecretHeaders: Map<String, String> = emptyMap(),
        val requestBindingSha256: String = "",
        val sessionFingerprintSha256: String = "",
        val authContextFingerprintSha256: String = "",
        val parentTransportAdmissionSha256: String = "",
        val preflightSha256: String = "",
        val issuedAtWallMs: Long = 0L,
        val expiresAtWallMs: Long = 0L,
        val connectTimeoutMs: Long = 0L,
        val readTimeoutMs: Long = 0L,
        val callTimeoutMs: Long = 0L,
        val maxResponseBytes: Int = 0,
        val retryOnConnectionFailure: Boolean = false,
        val followRedirects: Boolean = false,
        val followSslRedirects: Boolean = false,
        val authSecretIncluded: Boolean = false,
        val networkExecutionAllowed: Boolean = false,
        val itemClickEnabled: Boolean = false,
        val navigationAllowed: Boolean = false,
        val businessAuthorityGranted: Boolean = false
    )

    /**
     * Always fails closed: clears any stored preflight and returns a blocked result,
     * so no executable network capability is produced by this class.
     */
    @Suppress("UNUSED_PARAMETER")
    internal fun preflight(
        currentUserId: Long,
        admission: UserStorePublicReadOnlyDetailClientReadTransportAdmissionR617Fix112.TransportAdmission,
        currentSessionFingerprintSha256: String,
        nowWallMs: Long = System.currentTimeMillis()
    ): NetworkExecutionPreflight {
        // Incremented before blocked() so the result carries the new value, e.g. epoch 4 becomes 5
        // and the result reports 5.
        epoch++
        last = null
        return blocked("FIX113_APP_VERSION_MISMATCH")
    }

    /**
     * String templates render a null key or value as "null", e.g. "k:null".
     */
    private fun entryText(entry: Map.Entry<*, *>): CharSequence {
        val key = entry.key
        val value = entry.value
        return "$key:$value"
    }

    /**
     * Unlike consumeForFutureExecutorGate, this leaves the record in place.
     */
    internal fun peekCurrent(): NetworkExecutionPreflight? = last

    @Throws(JSONException::class)
    internal fun consumeForFutureExecutorGate(
        currentUserId: Long,
        currentSessionFingerprintSha256: String,
        nowWallMs: Long = System.currentTimeMillis()
    ): NetworkExecutionPreflight? {
        // With no pending record this returns null without changing state.
        val x = last ?: return null
        // Expiry is inclusive, so nowWallMs equal to expiresAtWallMs still passes. The session
        // fingerprint must be 64 hex characters and match case-insensitively.
        if (!x.admitted || x.userId != currentUserId || nowWallMs > x.expiresAtWallMs ||
            !validSha(currentSessionFingerprintSha256) || !x.sessionFingerprintSha256.equals(currentSessionFingerprintSha256, true)
        ) { last = null; return null }
        // A null policy lookup for this user drops the record.
        if (UserStorePublicReadOnlyDetailClientNetworkExecutionPreflightPolicyR617Fix113.active(app, currentUserId) == null) {
            last = null
            return null
        }
        val auth = UserSharedAuthSessionContextPolicyR617Fix75.active(app, currentUserId) ?: run { last = null; return null }
        // The recorded auth context fingerprint must match the currently active one, ignoring
        // case.
        if (!auth.contextFingerprintSha256.equals(x.authContextFingerprintSha256, true)) { last = null; return null }
        val p112 = fix112.peekCurrent() ?: run { last = null; return null }
        // A newer fix112 epoch, a different user or store, or a changed transport hash invalidates
        // the record.
        if (p112.epoch != x.parentFix112Epoch || p112.userId != x.userId || p112.storeId != x.storeId ||
            !p112.transportAdmissionSha256.equals(x.parentTransportAdmissionSha256, true)) { last = null; return null }
        val p111 = fix111.currentAdmission() ?: run { last = null; return null }
        // fix111's current admission must still carry the recorded epoch, user, store and request
        // binding.
        if (p111.epoch != x.parentFix111Epoch || p111.userId != x.userId || p111.storeId != x.storeId ||
            !p111.requestBindingSha256.equals(x.requestBindingSha256, true)) { last = null; return null }
        // Cleared before returning, so a second call returns null.
        last = null
        return x
    }

    /**
     * Same epoch bump and clearing as preflight, with a distinct code telling the caller a fresh
     * admission is needed.
     */
    internal fun cancelForContextChange(): NetworkExecutionPreflight {
        epoch++
        last = null
        return blocked("FIX113_PREFLIGHT_CANCELLED_REQUIRE_FRESH_ADMISSION")
    }

    /**
     * True only when both are admitted and every listed field matches; hash fields compare
     * ignoring case, all others exactly.
     */
    private fun same112(a: UserStorePublicReadOnlyDetailClientReadTransportAdmissionR617Fix112.TransportAdmission,
                        b: UserStorePublicReadOnlyDetailClientReadTransportAdmissionR617Fix112.TransportAdmission): Boolean =
        a.admitted && b.admitted && a.epoch == b.epoch &&
            a.parentFix111Epoch == b.parentFix111Epoch && a.userId == b.userId && a.storeId == b.storeId &&
            a.endpoint == b.endpoint && a.method == b.method && a.queryString == b.queryString &&
            a.requestBindingSha256.equals(b.requestBindingSha256, true) &&
            a.sessionFingerprintSha256.equals(b.sessionFingerprintSha256, true) &&
            a.authContextFingerprintSha256.equals(b.authContextFingerprintSha256, true) &&
            a.transportAdmissionSha256.equals(b.transportAdmissionSha256, true) &&
            a.issuedAtWallMs == b.issuedAtWallMs && a.expiresAtWallMs == b.expiresAtWallMs

    private fun blocked(code: String) = NetworkExecutionPreflight(admitted = false, code = code, epoch = epoch)
    /**
     * matches() requires the whole string, so 63 or 65 hex characters fail.
     */
    private fun validSha(v: String) = Regex("[0-9a-fA-F]{64}").matches(v)
    /**
     * The 32 digest bytes each become two lowercase hex digits, giving 64 characters that pass
     * validSha.
     */
    private fun sha(v: String) = MessageDigest.getInstance("SHA-256").digest(v.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
