/*
 * Produces read-admission records for the public store detail read and keeps a counter that rises
 * with each admit or clear call. Both admit and clearEvidenceOnly increment epoch and reset last,
 * so currentAdmission returns null after either call. admit returns a refused record whatever its
 * inputs are. computeRequestBinding is a separate helper that hashes its arguments with SHA-256
 * into a lowercase hex digest.
 */
package com.evdatra.app

import android.content.Context

import java.security.MessageDigest
import java.util.Locale

import kotlin.text.Charsets

/**
 * R617 FIX111 - Server-read admission binding for the public read-only store detail surface.
 *
 * Every admission request is currently refused; only blocked admissions are produced.
 */
class UserStorePublicReadOnlyDetailServerReadAdmissionR617Fix111(
    context: Context,
    private val fix110: UserStorePublicReadOnlyDetailSurfaceContractR617Fix110
) {
    private val app = context.applicationContext
    /**
     * Starts at 0 and is incremented before any record is built, so the first admit call returns
     * epoch 1 and the second returns epoch 2.
     */
    private var epoch = 0L
    /**
     * Only admit and clearEvidenceOnly assign this, and both set it to null. currentAdmission
     * hands it out unchanged.
     */
    private var last: ReadAdmission? = null

    /**
     * Every flag defaults to denied except the two server-side requirement flags, which default to
     * true. Blocked records set only admitted, code and epoch and keep the defaults for everything
     * else.
     */
    data class ReadAdmission(
        val admitted: Boolean,
        val code: String,
        val epoch: Long = 0L,
        val userId: Long = 0L,
        val storeId: Long = 0L,
        val endpoint: String = "/api/app_store_public_read_only_detail_fix111.php",
        val method: String = "GET",
        val detailContractSha256: String = "",
        val projectionSha256: String = "",
        val sourceContentSha256: String = "",
        val selectionSha256: String = "",
        val admissionSha256: String = "",
        val closureSha256: String = "",
        val requestBindingSha256: String = "",
        val serverAuthorizationRequired: Boolean = true,
        val boundUserMustEqualServerUser: Boolean = true,
        val appNetworkExecutionAllowed: Boolean = false,
        val itemClickEnabled: Boolean = false,
        val navigationAllowed: Boolean = false,
        val deepLinkAllowed: Boolean = false,
        val webViewAllowed: Boolean = false,
        val businessAuthorityGranted: Boolean = false,
        val moduleEnablementGranted: Boolean = false
    )

    /**
     * Neither argument is read. On the third call epoch goes from 2 to 3, and the record returned
     * has epoch 3 and code FIX111_APP_VERSION_MISMATCH.
     */
    internal fun admit(currentUserId: Long, binding: UserStorePublicReadOnlyDetailSurfaceContractR617Fix110.DetailContractBinding): ReadAdmission {
        epoch += 1L
        last = null
        return blocked("FIX111_APP_VERSION_MISMATCH")
    }

    internal fun currentAdmission(): ReadAdmission? = last

    /**
     * Runs the same increment-then-reset sequence as admit but returns its own code. The next
     * admission therefore carries a higher epoch.
     */
    internal fun clearEvidenceOnly(): ReadAdmission {
        epoch += 1L
        last = null
        return ReadAdmission(false, "FIX111_SERVER_READ_ADMISSION_EVIDENCE_CLEARED", epoch = epoch)
    }

    /**
     * The six hash arguments are lowercased first, so hex written in either case gives the same
     * digest. Fields are joined with "|" in a fixed order, so swapping two arguments changes the
     * result.
     */
    internal fun computeRequestBinding(userId: Long, storeId: Long, detail: String, projection: String, source: String, selection: String, admission: String, closure: String): String =
        sha(listOf("FIX111-DETAIL-READ-BINDING-V1", "yoren.app.super_app.store_public_read_only_detail_server_read_admission.fix111.v1", "R617-FIX111", userId, userId, storeId, detail.lowercase(Locale.ROOT), projection.lowercase(Locale.ROOT), source.lowercase(Locale.ROOT), selection.lowercase(Locale.ROOT), admission.lowercase(Locale.ROOT), closure.lowercase(Locale.ROOT), "b0e09b70e593c13c234448541dfd6468fec9c9b36c0b3f799174f71d2f3cbe01", "9326a14c2a641ad2a00440c8ca3b4f418acbcc49416d8beb8afc746c9010cd56").joinToString("|"))

    private fun same(a: UserStorePublicReadOnlyDetailSurfaceContractR617Fix110.DetailContractBinding, b: UserStorePublicReadOnlyDetailSurfaceContractR617Fix110.DetailContractBinding): Boolean = a.ready && b.ready && a.epoch == b.epoch && a.userId == b.userId && a.storeId == b.storeId && a.runtimeState == b.runtimeState && a.itemCount == b.itemCount && a.detailContractSha256.equals(b.detailContractSha256, true) && a.projectionSha256.equals(b.projectionSha256, true) && a.sourceContentSha256.equals(b.sourceContentSha256, true) && a.selectionSha256.equals(b.selectionSha256, true) && a.admissionSha256.equals(b.admissionSha256, true) && a.closureSha256.equals(b.closureSha256, true)
    /**
     * Reads the current epoch, so callers must increment it before calling to stamp the new value.
     */
    private fun blocked(code: String): ReadAdmission = ReadAdmission(false, code, epoch = epoch)
    private fun validSha(v: String): Boolean = v.matches(Regex("[0-9a-fA-F]{64}"))
    /**
     * Formats each of the 32 digest bytes as two lowercase hex digits, giving a 64-character
     * string.
     */
    private fun sha(v: String): String = MessageDigest.getInstance("SHA-256").digest(v.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
