/*
 * Validates a mount lifecycle certificate for a read-only list slot and keeps the last accepted
 * runtime observation. observeOrReconcile checks policy, resets stored state when the user or slot
 * instance changes, asks fix102 to reconcile, then rejects drifting certificates or slot
 * interaction flags by clearing fix102 and the stored observation. Accepted passes are labelled as
 * newly observed, stable within the same resume, or stable after a resume. noteForegroundResume
 * must be called on each foreground resume for that last distinction to work.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import java.util.Locale

class UserStorePublicReadOnlyItemListPresentationOnlyMainActivityMountRuntimeObserverR617Fix103(context: Context, private val fix102: UserStorePublicReadOnlyItemListPresentationOnlyMainActivityMountLifecycleR617Fix102) {
    private val app = context.applicationContext
    /**
     * Counts foreground resumes; an accepted observation stores the value, and the next pass
     * compares against it.
     */
    private var resumeEpoch = 0L
    /**
     * Incremented by every clear, failure and accepted observation, so consecutive results carry
     * distinct epochs.
     */
    private var observationEpoch = 0L
    private var last: RuntimeObservation? = null

    internal fun noteForegroundResume() {
        resumeEpoch++
    }

    internal fun observeOrReconcile(currentUserId: Long, slot: UserStorePublicReadOnlyItemListPresentationOnlyMainActivitySlotR617Fix101, nowWallMs: Long = System.currentTimeMillis()): RuntimeObservation {
        if (!policyReady(currentUserId)) return failClosed("FIX103_CURRENT_POLICY_CHAIN_REQUIRED")
        val prior = last
        // Slot identity is identityHashCode, so a new slot instance with equal content still
        // counts as a change and resets state before reconciling.
        if (prior != null && (prior.userId != currentUserId || prior.slotIdentity != System.identityHashCode(slot))) clear()
        val cert = fix102.reconcileOrRebind(currentUserId, slot, nowWallMs)
        if (!admissible(cert, currentUserId, slot)) return failClosed("FIX103_FIX102_CERTIFICATE_REJECTED_${cert.code}")
        if (slot.childCount != 1 || !slot.hasExactChildBridge() || slot.isClickable || slot.isLongClickable || slot.isFocusable) return failClosed("FIX103_SLOT_CARDINALITY_OR_INTERACTION_DRIFT")
        val current = fix102.currentCertificate()
        // Re-reads fix102's current certificate after the slot checks and compares it by hash with
        // the one just returned.
        if (current == null || current.certificateSha256 != cert.certificateSha256) return failClosed("FIX103_FIX102_CURRENT_CERTIFICATE_DRIFT")
        observationEpoch++
        val code = when {
            // Example: prior stored resumeEpoch 3 and no resume was noted since, giving stable
            // recomposition; one noteForegroundResume makes it 4, giving stable after resume.
            prior == null || !sameLineage(prior, cert, slot) -> "FIX103_RUNTIME_OBSERVED"
            prior.resumeEpoch == resumeEpoch -> "FIX103_RUNTIME_STABLE_RECOMPOSITION"
            else -> "FIX103_RUNTIME_STABLE_AFTER_RESUME"
        }
        val observation = observation(cert, slot, code)
        last = observation
        return observation
    }

    internal fun currentObservation(): RuntimeObservation? = last
    internal fun clear(): RuntimeObservation { fix102.clear(); last = null; observationEpoch++; return RuntimeObservation(false, "FIX103_RUNTIME_OBSERVATION_CLEARED", observationEpoch, resumeEpoch) }
    private fun policyReady(userId: Long): Boolean = false
    /**
     * itemCount must be 0 to 20 inclusive, and each hash must be exactly 64 hex characters in
     * either case.
     */
    private fun admissible(c: UserStorePublicReadOnlyItemListPresentationOnlyMainActivityMountLifecycleR617Fix102.LifecycleCertificate, userId: Long, slot: UserStorePublicReadOnlyItemListPresentationOnlyMainActivitySlotR617Fix101): Boolean = c.mounted && c.userId == userId && c.slotIdentity == System.identityHashCode(slot) && c.surfaceIdentity > 0 && c.generation > 0L && c.itemCount in 0..20 && validSha(c.projectionSha256) && validSha(c.sourceContentSha256) && validSha(c.certificateSha256)
    /**
     * Hashes compare ignoring case, and the certificate hash is excluded, so a reissued
     * certificate with the same content keeps the lineage.
     */
    private fun sameLineage(o: RuntimeObservation, c: UserStorePublicReadOnlyItemListPresentationOnlyMainActivityMountLifecycleR617Fix102.LifecycleCertificate, slot: UserStorePublicReadOnlyItemListPresentationOnlyMainActivitySlotR617Fix101): Boolean = o.userId == c.userId && o.slotIdentity == System.identityHashCode(slot) && o.surfaceIdentity == c.surfaceIdentity && o.generation == c.generation && o.itemCount == c.itemCount && o.projectionSha256.equals(c.projectionSha256, true) && o.sourceContentSha256.equals(c.sourceContentSha256, true)
    /**
     * Hashes are lowercased before storing and digesting. observationEpoch and resumeEpoch are
     * both inside the digest, so identical content yields a different observationSha256 on every
     * pass.
     */
    private fun observation(c: UserStorePublicReadOnlyItemListPresentationOnlyMainActivityMountLifecycleR617Fix102.LifecycleCertificate, slot: UserStorePublicReadOnlyItemListPresentationOnlyMainActivitySlotR617Fix101, code: String): RuntimeObservation { val sid = System.identityHashCode(slot); val p = c.projectionSha256.lowercase(Locale.ROOT); val s = c.sourceContentSha256.lowercase(Locale.ROOT); val cert = c.certificateSha256.lowercase(Locale.ROOT); return RuntimeObservation(true, code, observationEpoch, resumeEpoch, c.userId, sid, c.surfaceIdentity, c.generation, c.itemCount, p, s, sha(listOf("FIX103", observationEpoch, resumeEpoch, c.userId, sid, c.surfaceIdentity, c.generation, c.itemCount, p, s, cert).joinToString("|"))) }
    // Drops all observed state and reports a non-stable observation with the given code.
    private fun failClosed(code: String): RuntimeObservation { fix102.clear(); last = null; observationEpoch++; return RuntimeObservation(false, code, observationEpoch, resumeEpoch) }
    private fun validSha(v: String) = v.matches(Regex("[0-9a-fA-F]{64}"))
    /**
     * Produces lowercase hex, two characters per byte, 64 in total for SHA-256.
     */
    private fun sha(v: String) = MessageDigest.getInstance("SHA-256").digest(v.toByteArray()).joinToString("") { "%02x".format(it) }
    /**
     * Failure and clear results use the defaults: zero identities and counts and empty hash
     * strings.
     */
    data class RuntimeObservation(val stable: Boolean, val code: String, val observationEpoch: Long = 0L, val resumeEpoch: Long = 0L, val userId: Long = 0L, val slotIdentity: Int = 0, val surfaceIdentity: Int = 0, val generation: Long = 0L, val itemCount: Int = 0, val projectionSha256: String = "", val sourceContentSha256: String = "", val observationSha256: String = "")
}
