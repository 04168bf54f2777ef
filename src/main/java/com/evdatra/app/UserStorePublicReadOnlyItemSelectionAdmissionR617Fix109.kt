/*
 * Refuses every item-selection admission request while counting attempts. Both evaluate and
 * clearEvidenceOnly increment a shared epoch, clear the stored certificate and return a refused
 * certificate stamped with that epoch, so currentCertificate returns null after either call. The
 * hash helpers produce and check 64-character hex digests.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Admission gate for the read-only item-selection path; every evaluation currently ends blocked.
 */
class UserStorePublicReadOnlyItemSelectionAdmissionR617Fix109(
    context: Context,
    private val fix107: UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationRuntimeClosureR617Fix107
) {
    /**
     * Fields a caller leaves unset keep their defaults, which deny every grant and keep
     * serverAuthorizationRequired and metadataOnly true.
     */
    internal data class AdmissionCertificate(
        val admitted: Boolean,
        val code: String,
        val admissionEpoch: Long = 0L,
        val userId: Long = 0L,
        val storeId: Long = 0L,
        val runtimeState: String = "UNAVAILABLE",
        val itemCount: Int = 0,
        val projectionSha256: String = "",
        val sourceContentSha256: String = "",
        val selectionSha256: String = "",
        val closureSha256: String = "",
        val admissionSha256: String = "",
        val metadataOnly: Boolean = true,
        val routeIncluded: Boolean = false,
        val routeAuthorityGranted: Boolean = false,
        val navigationAllowed: Boolean = false,
        val clientAuthorizationGranted: Boolean = false,
        val businessAuthorityGranted: Boolean = false,
        val moduleEnablementGranted: Boolean = false,
        val serverAuthorizationRequired: Boolean = true
    )

    private val app = context.applicationContext
    /**
     * Rises by one on each evaluate or clearEvidenceOnly call, so the certificate returned by the
     * second such call carries epoch 2.
     */
    private var admissionEpoch = 0L
    private var last: AdmissionCertificate? = null

    // Advances the epoch, drops any stored certificate and always returns a blocked result.
    internal fun evaluate(
        currentUserId: Long,
        intent: UserStorePublicReadOnlyItemSelectionIntentR617Fix108.SelectionIntent,
        connectivity: String = "OFFLINE",
        nowWallMs: Long = System.currentTimeMillis()
    ): AdmissionCertificate {
        admissionEpoch++
        last = null
        return blocked("FIX109_APP_VERSION_MISMATCH")
    }

    internal fun currentCertificate(): AdmissionCertificate? = last

    internal fun clearEvidenceOnly(): AdmissionCertificate {
        admissionEpoch++
        last = null
        return blocked("FIX109_SELECTION_ADMISSION_EVIDENCE_CLEARED")
    }

    /**
     * Sets only admitted, code and epoch, and reads the epoch after the caller has already
     * incremented it.
     */
    private fun blocked(code: String) = AdmissionCertificate(false, code, admissionEpoch)
    private fun validSha(v: String) = Regex("[0-9a-fA-F]{64}").matches(v)

    /**
     * Each digest byte becomes two lowercase hex digits, so the 32-byte SHA-256 result yields 64
     * characters that validSha accepts.
     */
    @Throws(NoSuchAlgorithmException::class)
    private fun sha(v: String) =
        MessageDigest.getInstance("SHA-256").digest(v.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
