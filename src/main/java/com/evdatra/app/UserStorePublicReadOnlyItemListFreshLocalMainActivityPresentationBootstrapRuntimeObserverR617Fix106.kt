/*
 * Tracks whether a slot view's runtime presentation still matches the continuity certificate from
 * the fix105 lifecycle, and records each result as a RuntimeObservation stamped with two counters.
 * observeContinuityOrClear asks fix105 to reconcile, then checks the returned certificate against
 * fix105's current one and against the slot's child and interaction state. If every check passes,
 * it stores a hashed observation in last. Any failed check goes through failClosed, which clears
 * fix105, empties and hides the slot, and drops last. noteForegroundResume, clearEvidenceOnly and
 * clear also drop last, and a resume moves resumeEpoch so a later match counts as after resume.
 */
package com.evdatra.app

import android.content.Context
import android.view.View
import java.security.MessageDigest
import java.util.Locale

/**
 * R6.17 Fix 106 runtime observer.
 *
 * A foreground resume invalidates all Fix106 evidence, so a fresh recomposition has to rebuild
 * the exact Fix105 chain before a stable observation is reported again.
 */
class UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationBootstrapRuntimeObserverR617Fix106(
    context: Context,
    private val fix105: UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationBootstrapLifecycleR617Fix105,
) {
    private val app: Context = context.applicationContext
    /**
     * Holds the latest successful observation and is null after any resume, clear or failure, so
     * the next success reports FIX106_RUNTIME_OBSERVED.
     */
    private var last: RuntimeObservation? = null
    /**
     * Every method except currentObservation advances this, so results returned by one instance
     * carry distinct epochs.
     */
    private var observationEpoch: Long = 0L
    /**
     * A stored observation whose resumeEpoch differs from this value marks the next matching
     * observation as STABLE_AFTER_RESUME.
     */
    private var resumeEpoch: Long = 0L

    internal data class RuntimeObservation(
        val stable: Boolean,
        val code: String,
        val observationEpoch: Long = 0L,
        val resumeEpoch: Long = 0L,
        val userId: Long = 0L,
        val slotIdentity: Int = 0,
        val state: String = "UNMOUNTED",
        val itemCount: Int = 0,
        val projectionSha256: String = "",
        val sourceContentSha256: String = "",
        val bootstrapSha256: String = "",
        val continuitySha256: String = "",
        val observationSha256: String = "",
    )

    /**
     * Returns an unstable result with no certificate fields, so callers must observe again before
     * they have a stable observation.
     */
    internal fun noteForegroundResume(): RuntimeObservation {
        resumeEpoch += 1L
        observationEpoch += 1L
        last = null
        fix105.noteForegroundResume()
        return RuntimeObservation(false, "FIX106_FOREGROUND_RESUME_OBSERVATION_INVALIDATED", observationEpoch, resumeEpoch)
    }

    internal fun observeContinuityOrClear(
        currentUserId: Long,
        slot: UserStorePublicReadOnlyItemListPresentationOnlyMainActivitySlotR617Fix101,
        nowWallMs: Long = System.currentTimeMillis(),
    ): RuntimeObservation {
        if (!policyReady(currentUserId)) return failClosed(slot, "FIX106_CURRENT_POLICY_CHAIN_REQUIRED")
        // Uses identity rather than equality, so an equal but different slot instance counts as a
        // new slot.
        val sid = System.identityHashCode(slot)
        // prior is read before last is cleared so the classification below can still see it, and a
        // change of user or slot also resets fix105 through clear.
        val prior = last
        if (prior != null && (prior.userId != currentUserId || prior.slotIdentity != sid)) clear()
        // With last cleared here, no early return below can leave an old observation behind.
        last = null
        val continuity = fix105.reconcileBootstrapOrClear(currentUserId, slot, nowWallMs)
        // The fix105 result code is appended to the failure code.
        if (!admissible(continuity, currentUserId, sid)) return failClosed(slot, "FIX106_FIX105_CONTINUITY_REJECTED_${continuity.code}")
        val current = fix105.currentCertificate()
        // The reconciled certificate must still be the one fix105 holds as current, with digests
        // compared without regard to case.
        if (current == null || !current.ready || !current.continuitySha256.equals(continuity.continuitySha256, ignoreCase = true)) {
            return failClosed(slot, "FIX106_FIX105_CURRENT_CERTIFICATE_DRIFT")
        }
        // The slot must hold exactly one child with the exact bridge, be visible, and accept no
        // click, long click or focus.
        if (slot.childCount != 1 || !slot.hasExactChildBridge() || slot.visibility != View.VISIBLE || slot.isClickable || slot.isLongClickable || slot.isFocusable) {
            return failClosed(slot, "FIX106_SLOT_CARDINALITY_OR_INTERACTION_DRIFT")
        }
        // This second check makes a policy change during the fix105 calls fail closed as well.
        if (!policyReady(currentUserId)) {
            return failClosed(slot, "FIX106_POLICY_DRIFT_AFTER_CONTINUITY")
        }
        observationEpoch += 1L
        // For example, a prior with matching digests, user and slot, resumeEpoch 2 and a current
        // resumeEpoch of 3 gives STABLE_AFTER_RESUME; a prior for another user gives REBOUND.
        val code = when {
            prior == null -> "FIX106_RUNTIME_OBSERVED"
            sameLineage(prior, continuity, sid) && prior.resumeEpoch == resumeEpoch -> "FIX106_RUNTIME_STABLE_RECOMPOSITION"
            sameLineage(prior, continuity, sid) && prior.resumeEpoch != resumeEpoch -> "FIX106_RUNTIME_STABLE_AFTER_RESUME"
            else -> "FIX106_RUNTIME_REBOUND_CURRENT_LOCAL_LINEAGE"
        }
        val result = observation(continuity, sid, code)
        last = result
        return result
    }

    internal fun currentObservation(): RuntimeObservation? = last

    internal fun clearEvidenceOnly(): RuntimeObservation {
        last = null
        observationEpoch += 1L
        return RuntimeObservation(false, "FIX106_RUNTIME_OBSERVATION_EVIDENCE_CLEARED", observationEpoch, resumeEpoch)
    }

    internal fun clear(): RuntimeObservation {
        fix105.clear()
        last = null
        observationEpoch += 1L
        return RuntimeObservation(false, "FIX106_RUNTIME_OBSERVATION_CLEARED", observationEpoch, resumeEpoch)
    }

    // Never reports the policy chain as ready, so every observation fails closed.
    private fun policyReady(userId: Long): Boolean {
        return false
    }

    /**
     * The item count range is inclusive, so 20 items pass and 21 are rejected.
     */
    private fun admissible(c: UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationBootstrapLifecycleR617Fix105.ContinuityCertificate, userId: Long, sid: Int): Boolean =
        c.ready && c.userId == userId && c.slotIdentity == sid &&
            setOf("FRESH", "STALE").contains(c.state) &&
            c.itemCount in 0..20 &&
            c.projectionSha256.validSha() && c.sourceContentSha256.validSha() && c.bootstrapSha256.validSha() && c.continuitySha256.validSha()

    /**
     * Stored digests are lowercase while certificate digests may be mixed case, hence the
     * case-insensitive comparison.
     */
    private fun sameLineage(o: RuntimeObservation, c: UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationBootstrapLifecycleR617Fix105.ContinuityCertificate, sid: Int): Boolean =
        o.userId == c.userId && o.slotIdentity == sid && o.state == c.state && o.itemCount == c.itemCount &&
            o.projectionSha256.equals(c.projectionSha256, ignoreCase = true) &&
            o.sourceContentSha256.equals(c.sourceContentSha256, ignoreCase = true) &&
            o.bootstrapSha256.equals(c.bootstrapSha256, ignoreCase = true) &&
            o.continuitySha256.equals(c.continuitySha256, ignoreCase = true)

    private fun observation(
        c: UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationBootstrapLifecycleR617Fix105.ContinuityCertificate,
        sid: Int,
        code: String,
    ): RuntimeObservation {
        // Locale.ROOT keeps the stored digests and the payload independent of the device locale.
        val projectionSha256 = c.projectionSha256.lowercase(Locale.ROOT)
        val sourceContentSha256 = c.sourceContentSha256.lowercase(Locale.ROOT)
        val bootstrapSha256 = c.bootstrapSha256.lowercase(Locale.ROOT)
        val continuitySha256 = c.continuitySha256.lowercase(Locale.ROOT)
        // observationEpoch has already been advanced, so observing the same certificate twice
        // yields different observationSha256 values.
        val payload = listOf("FIX106", observationEpoch, resumeEpoch, c.userId, sid, c.state, c.itemCount, projectionSha256, sourceContentSha256, bootstrapSha256, continuitySha256).joinToString("|")
        return RuntimeObservation(true, code, observationEpoch, resumeEpoch, c.userId, sid, c.state, c.itemCount, projectionSha256, sourceContentSha256, bootstrapSha256, continuitySha256, sha256(payload))
    }

    private fun failClosed(
        slot: UserStorePublicReadOnlyItemListPresentationOnlyMainActivitySlotR617Fix101,
        code: String,
    ): RuntimeObservation {
        fix105.clear()
        // runCatching swallows clearExact failures so the slot is still hidden and made
        // non-interactive.
        runCatching { if (slot.childCount > 0) slot.clearExact() }
        slot.visibility = View.GONE
        slot.isClickable = false
        slot.isLongClickable = false
        slot.isFocusable = false
        last = null
        observationEpoch += 1L
        return RuntimeObservation(false, code, observationEpoch, resumeEpoch)
    }

    private fun String.validSha(): Boolean = matches(Regex("[0-9a-fA-F]{64}"))
    /**
     * Formats each byte as two lowercase hex characters, giving 64 characters that satisfy
     * validSha.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
