/*
 * Checks that a presentation slot still holds an acceptable bootstrap from fix104 for the current
 * user and slot, and otherwise hides and empties it. reconcileBootstrapOrClear passes gates in a
 * fixed order: policy, a fresh fix104 bootstrap, fix104's current certificate, slot shape, then
 * policy again. If every gate passes, it issues a hashed certificate; if any gate fails,
 * failClosed runs. The fields last, continuityEpoch and resumeEpoch are shared by all entry
 * points, and every clear, failure or success advances continuityEpoch.
 */
package com.evdatra.app

import android.content.Context
import android.view.View
import java.security.MessageDigest

/**
 * FIX105 — continuity guard for the FIX104 fresh-local bootstrap.
 *
 * Re-checks that the exact-one presentation slot still carries the same FRESH/STALE local bootstrap
 * for the current owner and the same slot lineage, or clears it fail-closed.
 * It does not perform network fetch, user/admin action, post-network patch, or route injection.
 */
class UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationBootstrapLifecycleR617Fix105(
    context: Context,
    private val fix104: UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationBootstrapR617Fix104,
    private val fix103: UserStorePublicReadOnlyItemListPresentationOnlyMainActivityMountRuntimeObserverR617Fix103,
) {
    private val app = context.applicationContext
    /**
     * Advanced by every clear, failure and successful reconcile, so each returned certificate
     * carries a fresh number.
     */
    private var continuityEpoch: Long = 0L
    /**
     * Advanced only by noteForegroundResume.
     */
    private var resumeEpoch: Long = 0L
    /**
     * Holds the latest ready certificate, or null after any clear, failure or resume.
     */
    private var last: ContinuityCertificate? = null

    /**
     * Failure results use the defaults, so they carry only ready=false, a code and the two epochs.
     */
    data class ContinuityCertificate(
        val ready: Boolean,
        val code: String,
        val continuityEpoch: Long = 0L,
        val resumeEpoch: Long = 0L,
        val userId: Long = 0L,
        val slotIdentity: Int = 0,
        val state: String = "UNMOUNTED",
        val itemCount: Int = 0,
        val projectionSha256: String = "",
        val sourceContentSha256: String = "",
        val bootstrapSha256: String = "",
        val continuitySha256: String = "",
    )

    internal fun noteForegroundResume(): ContinuityCertificate {
        /**
         * For example, resumeEpoch 0 and continuityEpoch 3 become 1 and 4.
         */
        resumeEpoch++
        continuityEpoch++
        last = null
        fix103.noteForegroundResume()
        // Drop FIX104 evidence so the next bootstrap has to be certified again.
        fix104.clearEvidenceOnly()
        return ContinuityCertificate(false, "FIX105_FOREGROUND_RESUME_EVIDENCE_INVALIDATED", continuityEpoch, resumeEpoch)
    }

    internal fun reconcileBootstrapOrClear(
        currentUserId: Long,
        slot: UserStorePublicReadOnlyItemListPresentationOnlyMainActivitySlotR617Fix101,
        nowWallMs: Long = System.currentTimeMillis(),
    ): ContinuityCertificate {
        if (!policyReady(currentUserId)) return failClosed(slot, "FIX105_CURRENT_POLICY_CHAIN_REQUIRED")
        // Identity hash ties a certificate to this slot object, not to an equal-looking one.
        val sid = System.identityHashCode(slot)
        val prior = last
        // A certificate from another user or slot is discarded with a full clear, but prior stays
        // set, so success is reported as rebound rather than certified.
        if (prior != null && (prior.userId != currentUserId || prior.slotIdentity != sid)) {
            clear()
        }
        // Cleared before any checks, so a failure in the calls below leaves no old certificate
        // readable.
        last = null

        val boot = fix104.bootstrapObserveOrClear(currentUserId, slot, nowWallMs)
        if (!admissible(boot, currentUserId, sid)) return failClosed(slot, "FIX105_FIX104_BOOTSTRAP_REJECTED_${boot.code}")
        val current = fix104.currentCertificate()
        // Hashes are compared ignoring case, so a fix104 certificate that changed between the two
        // calls fails here.
        if (current == null || !current.ready || !current.bootstrapSha256.equals(boot.bootstrapSha256, true)) {
            return failClosed(slot, "FIX105_FIX104_CURRENT_CERTIFICATE_DRIFT")
        }
        // The slot must show exactly one child through the bridge, be visible, and accept no
        // click, long click or focus.
        if (slot.childCount != 1 || !slot.hasExactChildBridge() || slot.visibility != View.VISIBLE || slot.isClickable || slot.isLongClickable || slot.isFocusable) {
            return failClosed(slot, "FIX105_SLOT_CARDINALITY_OR_INTERACTION_DRIFT")
        }
        if (!policyReady(currentUserId)) return failClosed(slot, "FIX105_POLICY_DRIFT_AFTER_BOOTSTRAP")
        // Advanced before certificate() so the payload hash includes the new epoch.
        continuityEpoch++
        val code = when {
            prior != null && sameLineage(prior, boot, sid) && prior.resumeEpoch == resumeEpoch -> "FIX105_BOOTSTRAP_CONTINUITY_STABLE"
            prior != null && sameLineage(prior, boot, sid) && prior.resumeEpoch != resumeEpoch -> "FIX105_BOOTSTRAP_REBUILT_AFTER_RESUME"
            prior != null -> "FIX105_BOOTSTRAP_REBOUND_CURRENT_LOCAL_LINEAGE"
            else -> "FIX105_BOOTSTRAP_CONTINUITY_CERTIFIED"
        }
        val created = certificate(boot, sid, code)
        last = created
        return created
    }

    internal fun currentCertificate(): ContinuityCertificate? = last

    /**
     * Unlike clear(), this calls fix104.clearEvidenceOnly instead of fix104.clear.
     */
    internal fun clearEvidenceOnly(): ContinuityCertificate {
        last = null
        continuityEpoch++
        fix104.clearEvidenceOnly()
        return ContinuityCertificate(false, "FIX105_CONTINUITY_EVIDENCE_CLEARED", continuityEpoch, resumeEpoch)
    }

    internal fun clear(): ContinuityCertificate {
        fix104.clear()
        last = null
        continuityEpoch++
        return ContinuityCertificate(false, "FIX105_CONTINUITY_CLEARED", continuityEpoch, resumeEpoch)
    }

    private fun policyReady(userId: Long): Boolean =
        false

    /**
     * State must be exactly FRESH or STALE, the item count must be 0 to 20 inclusive, and all four
     * hashes must be 64 hex characters.
     */
    private fun admissible(
        b: UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationBootstrapR617Fix104.BootstrapCertificate,
        userId: Long,
        sid: Int,
    ): Boolean =
        b.ready &&
            b.userId == userId &&
            b.slotIdentity == sid &&
            b.state in setOf("FRESH", "STALE") &&
            b.itemCount in 0..20 &&
            b.projectionSha256.validSha() &&
            b.sourceContentSha256.validSha() &&
            b.observationSha256.validSha() &&
            b.bootstrapSha256.validSha()

    /**
     * Epochs and the observation hash are not compared, so a rebuilt bootstrap with identical
     * content still matches.
     */
    private fun sameLineage(
        c: ContinuityCertificate,
        b: UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationBootstrapR617Fix104.BootstrapCertificate,
        sid: Int,
    ): Boolean =
        c.userId == b.userId &&
            c.slotIdentity == sid &&
            c.state == b.state &&
            c.itemCount == b.itemCount &&
            c.projectionSha256.equals(b.projectionSha256, true) &&
            c.sourceContentSha256.equals(b.sourceContentSha256, true) &&
            c.bootstrapSha256.equals(b.bootstrapSha256, true)

    private fun certificate(
        b: UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationBootstrapR617Fix104.BootstrapCertificate,
        sid: Int,
        code: String,
    ): ContinuityCertificate {
        // For example, "FIX105|5|0|42|123456|FRESH|3|" followed by the three lowercased hashes.
        val payload = listOf("FIX105", continuityEpoch, resumeEpoch, b.userId, sid, b.state, b.itemCount, b.projectionSha256.lowercase(), b.sourceContentSha256.lowercase(), b.bootstrapSha256.lowercase()).joinToString("|")
        return ContinuityCertificate(true, code, continuityEpoch, resumeEpoch, b.userId, sid, b.state, b.itemCount, b.projectionSha256.lowercase(), b.sourceContentSha256.lowercase(), b.bootstrapSha256.lowercase(), sha(payload))
    }

    private fun failClosed(slot: UserStorePublicReadOnlyItemListPresentationOnlyMainActivitySlotR617Fix101, code: String): ContinuityCertificate {
        fix104.clear()
        // runCatching swallows an exception from clearExact so that hiding and disabling below
        // still run.
        runCatching { if (slot.childCount > 0) slot.clearExact() }
        slot.visibility = View.GONE
        slot.isClickable = false
        slot.isLongClickable = false
        slot.isFocusable = false
        last = null
        continuityEpoch++
        return ContinuityCertificate(false, code, continuityEpoch, resumeEpoch)
    }

    /**
     * The whole string must match, so an empty or 63-character value is rejected.
     */
    private fun String.validSha(): Boolean = matches(Regex("[0-9a-fA-F]{64}"))
    /**
     * For each of the 32 digest bytes, "%02x" writes two lowercase hex digits, giving 64
     * characters, for example ff for byte -1.
     */
    private fun sha(v: String): String = MessageDigest.getInstance("SHA-256").digest(v.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
