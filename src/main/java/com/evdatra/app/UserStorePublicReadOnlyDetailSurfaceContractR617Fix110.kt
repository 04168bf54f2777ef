/*
 * Builds detail-contract binding records for item admissions and keeps a counter and the last
 * binding as shared state. Each call to bind or clearEvidenceOnly raises the epoch, drops the
 * stored binding and returns a not-ready record stamped with the new epoch and a reason code.
 * currentBinding reads the stored value, which both of those paths leave null. Private helpers
 * compare two admission certificates field by field, check a hex digest's format and compute a
 * lowercase hex SHA-256.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest

/**
 * FIX110 detail contract binding for FIX109 admissions. Binding is always
 * blocked and never opens detail, route, clicks, fetches, WebView, or authority.
 */
class UserStorePublicReadOnlyDetailSurfaceContractR617Fix110(
    context: Context,
    private val fix109: UserStorePublicReadOnlyItemSelectionAdmissionR617Fix109,
) {
    /**
     * Keeps the application context rather than the context passed in.
     */
    private val app = context.applicationContext
    /**
     * Starts at 0 and grows by one per bind or clear; after two binds and one clear it is 3, and
     * that clear's record carries 3.
     */
    private var epoch = 0L
    /**
     * Set to null by both bind and clearEvidenceOnly, so currentBinding returns null after either.
     */
    private var last: DetailContractBinding? = null

    /**
     * The defaults describe a blocked state: ready is false, the route, click, navigation, fetch,
     * WebView and authority flags are false, and the server-requirement flags are true.
     */
    internal data class DetailContractBinding(
        val ready: Boolean,
        val code: String,
        val epoch: Long = 0L,
        val userId: Long = 0L,
        val storeId: Long = 0L,
        val runtimeState: String = "UNAVAILABLE",
        val itemCount: Int = 0,
        val projectionSha256: String = "",
        val sourceContentSha256: String = "",
        val selectionSha256: String = "",
        val admissionSha256: String = "",
        val closureSha256: String = "",
        val detailContractSha256: String = "",
        val contract: String = "yoren.app.super_app.store_public_read_only_detail_surface_contract.fix110.v1",
        val serverAuthorizationRequired: Boolean = true,
        val futureServerRequestBindingRequired: Boolean = true,
        val futureServerResponseContentSha256Required: Boolean = true,
        val routeIncluded: Boolean = false,
        val itemClickEnabled: Boolean = false,
        val navigationAllowed: Boolean = false,
        val networkFetchAllowed: Boolean = false,
        val webViewAllowed: Boolean = false,
        val businessAuthorityGranted: Boolean = false,
        val moduleEnablementGranted: Boolean = false,
    )

    /** Every bind is refused as an app version mismatch and drops the previous binding. */
    internal fun bind(
        currentUserId: Long,
        admission: UserStorePublicReadOnlyItemSelectionAdmissionR617Fix109.AdmissionCertificate,
        connectivity: String = "OFFLINE",
        nowWallMs: Long = System.currentTimeMillis(),
    ): DetailContractBinding {
        /**
         * The increment comes before blocked, so the returned record carries the new epoch.
         */
        epoch += 1
        last = null
        return blocked("FIX110_APP_VERSION_MISMATCH")
    }

    /** Internal read only. No public API exposes detail to callers. */
    internal fun currentBinding(): DetailContractBinding? = last

    /** Internal clear only. */
    internal fun clearEvidenceOnly(): DetailContractBinding {
        epoch += 1
        last = null
        return blocked("FIX110_DETAIL_CONTRACT_EVIDENCE_CLEARED")
    }

    /**
     * True only when both certificates are admitted and every field matches. Epoch, ids, state and
     * count must match exactly, and the hashes are compared ignoring case.
     */
    private fun sameAdmission(
        a: UserStorePublicReadOnlyItemSelectionAdmissionR617Fix109.AdmissionCertificate,
        b: UserStorePublicReadOnlyItemSelectionAdmissionR617Fix109.AdmissionCertificate,
    ): Boolean = a.admitted && b.admitted &&
        a.admissionEpoch == b.admissionEpoch &&
        a.userId == b.userId &&
        a.storeId == b.storeId &&
        a.runtimeState == b.runtimeState &&
        a.itemCount == b.itemCount &&
        a.projectionSha256.equals(b.projectionSha256, true) &&
        a.sourceContentSha256.equals(b.sourceContentSha256, true) &&
        a.selectionSha256.equals(b.selectionSha256, true) &&
        a.closureSha256.equals(b.closureSha256, true) &&
        a.admissionSha256.equals(b.admissionSha256, true)

    /**
     * Sets only ready, code and the current epoch; every other field keeps its default.
     */
    private fun blocked(code: String): DetailContractBinding = DetailContractBinding(ready = false, code = code, epoch = epoch)
    /**
     * matches needs the whole string to fit, so the value must be exactly 64 hex characters, in
     * either case.
     */
    private fun validSha(value: String): Boolean = value.matches(Regex("[0-9a-fA-F]{64}"))
    /**
     * Hashes the UTF-8 bytes and writes each byte as two lowercase hex digits, for 64 characters
     * in total.
     */
    private fun sha(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}
