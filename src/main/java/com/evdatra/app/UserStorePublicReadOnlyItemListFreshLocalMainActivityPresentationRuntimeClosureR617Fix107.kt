/*
 * Issues closure certificates for a presentation slot by checking a runtime observation from
 * fix106, hashing it into a frozen lineage digest, and either storing the result or failing
 * closed. closeCurrentRuntimeOrClear runs the full sequence: a policy check, a comparison with the
 * previous certificate, an observation by fix106, checks on the observation and the slot, hashing,
 * and a recheck after hashing. The instance keeps the last good certificate and two epoch
 * counters. Every failure clears fix106, empties and hides the slot, and drops the stored
 * certificate. noteForegroundResume also drops the stored certificate and tells fix106 about the
 * resume.
 */
package com.evdatra.app

import android.content.Context
import android.view.View
import java.security.MessageDigest
import java.util.Locale

/**
 * Fix107 freezes the current MainActivity runtime slice after Fix106 observes
 * it as a coherent FRESH/STALE projection. Resume is not trusted: it invalidates
 * older closure evidence and asks Fix106 to revalidate.
 */
class UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationRuntimeClosureR617Fix107(
    context: Context,
    private val fix106:
        UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationBootstrapRuntimeObserverR617Fix106
) {
    private val app = context.applicationContext
    /**
     * The only certificate kept. It is set only when a close succeeds, and it becomes null after a
     * resume, a clear, a failure, or the start of each close attempt.
     */
    private var last: ClosureCertificate? = null
    /**
     * Each outcome increments this counter, so returned certificates carry increasing numbers. For
     * example, two failures in a row from a start of 0 carry 1 and then 2.
     */
    private var closureEpoch = 0L
    /**
     * Counts foreground resumes. The certificate code logic compares it with the value stored in
     * the previous certificate.
     */
    private var resumeEpoch = 0L

    /**
     * A not-ready certificate fills only ready, code and the two epochs. Every other field keeps
     * its default.
     */
    data class ClosureCertificate(
        val ready: Boolean,
        val code: String,
        val closureEpoch: Long = 0L,
        val resumeEpoch: Long = 0L,
        val userId: Long = 0L,
        val slotIdentity: Int = 0,
        val state: String = "UNMOUNTED",
        val itemCount: Int = 0,
        val projectionSha256: String = "",
        val sourceContentSha256: String = "",
        val bootstrapSha256: String = "",
        val continuitySha256: String = "",
        val frozenLineageSha256: String = "",
        val sourceObservationSha256: String = "",
        val closureSha256: String = ""
    )

    /**
     * Increments both epochs and drops the stored certificate, so no certificate from before the
     * resume can be returned by currentCertificate.
     */
    internal fun noteForegroundResume(): ClosureCertificate {
        resumeEpoch++
        closureEpoch++
        last = null
        fix106.noteForegroundResume()
        return ClosureCertificate(
            ready = false,
            code = "FIX107_FOREGROUND_RESUME_CLOSURE_INVALIDATED",
            closureEpoch = closureEpoch,
            resumeEpoch = resumeEpoch
        )
    }

    internal fun closeCurrentRuntimeOrClear(
        currentUserId: Long,
        slot: UserStorePublicReadOnlyItemListPresentationOnlyMainActivitySlotR617Fix101,
        nowWallMs: Long = System.currentTimeMillis()
    ): ClosureCertificate {
        if (!policyReady(currentUserId)) return failClosed(slot, "FIX107_CURRENT_POLICY_CHAIN_REQUIRED")
        // The identity hash identifies the slot object itself, not its contents. It is compared
        // against the previous certificate and against the observation.
        val sid = System.identityHashCode(slot)
        val previous = last
        // If the previous certificate belongs to a different user or slot object, a full clear
        // runs, including fix106, before anything is observed.
        if (previous != null && (previous.userId != currentUserId || previous.slotIdentity != sid)) {
            clear()
        }
        // Dropping the certificate before observing means an early return leaves no stale evidence
        // behind.
        last = null
        val obs = fix106.observeContinuityOrClear(currentUserId, slot, nowWallMs)
        if (!admissible(obs, currentUserId, sid)) {
            return failClosed(slot, "FIX107_FIX106_OBSERVATION_REJECTED_${obs.code}")
        }
        val current = fix106.currentObservation()
        // A second read from fix106 must still be stable. Its observation hash must equal the one
        // just returned, compared without regard to case.
        if (current == null || !current.stable || !current.observationSha256.equals(obs.observationSha256, true)) {
            return failClosed(slot, "FIX107_FIX106_CURRENT_OBSERVATION_DRIFT")
        }
        // The slot must hold exactly one child, pass hasExactChildBridge, be visible, and accept
        // no clicks, long clicks or focus.
        if (slot.childCount != 1 || !slot.hasExactChildBridge() || slot.visibility != View.VISIBLE || slot.isClickable || slot.isLongClickable || slot.isFocusable) {
            return failClosed(slot, "FIX107_SLOT_CARDINALITY_OR_INTERACTION_DRIFT")
        }
        if (!policyReady(currentUserId)) return failClosed(slot, "FIX107_POLICY_DRIFT_AFTER_OBSERVATION")
        val frozen = frozenLineage(obs, sid)
        // The epoch is incremented before the certificate is built, so the certificate and its
        // closureSha256 carry the new value.
        closureEpoch++
        val code = when {
            // The code depends on the previous certificate. A matching frozen lineage with the
            // same resume epoch gives STABLE_FROZEN, and a different resume epoch gives
            // STABLE_AFTER_RESUME. Any other previous certificate gives REFROZEN, and no previous
            // certificate gives FROZEN.
            previous != null && previous.frozenLineageSha256.equals(frozen, true) && previous.resumeEpoch == resumeEpoch -> {
                "FIX107_RUNTIME_SLICE_STABLE_FROZEN"
            }
            previous != null && previous.frozenLineageSha256.equals(frozen, true) && previous.resumeEpoch != resumeEpoch -> {
                "FIX107_RUNTIME_SLICE_STABLE_AFTER_RESUME"
            }
            previous != null -> "FIX107_RUNTIME_SLICE_REFROZEN_CURRENT_LOCAL_LINEAGE"
            else -> "FIX107_RUNTIME_SLICE_FROZEN"
        }
        val cert = certificate(obs, sid, frozen, code)
        val post = fix106.currentObservation()
        // After the certificate is built, the observation and slot are checked once more. Any
        // drift discards the certificate and fails closed.
        if (post == null || !post.stable || !post.observationSha256.equals(obs.observationSha256, true) || slot.childCount != 1 || !slot.hasExactChildBridge()) {
            return failClosed(slot, "FIX107_POST_FREEZE_RUNTIME_DRIFT")
        }
        last = cert
        return cert
    }

    internal fun currentCertificate(): ClosureCertificate? = last

    /**
     * Unlike clear, this leaves fix106 and the slot untouched. It only drops the stored
     * certificate and advances the epoch.
     */
    internal fun clearEvidenceOnly(): ClosureCertificate {
        last = null
        closureEpoch++
        return ClosureCertificate(
            ready = false,
            code = "FIX107_CLOSURE_EVIDENCE_CLEARED",
            closureEpoch = closureEpoch,
            resumeEpoch = resumeEpoch
        )
    }

    /**
     * Resets fix106 and the stored certificate but does not touch the slot view.
     */
    internal fun clear(): ClosureCertificate {
        fix106.clear()
        last = null
        closureEpoch++
        return ClosureCertificate(
            ready = false,
            code = "FIX107_RUNTIME_CLOSURE_CLEARED",
            closureEpoch = closureEpoch,
            resumeEpoch = resumeEpoch
        )
    }

    private fun policyReady(userId: Long): Boolean {
        // No policy decision is accepted here, so every closure attempt fails closed.
        return false
    }

    /**
     * Accepts only a stable observation for the same user and slot object, in state FRESH or
     * STALE, with 0 to 20 items and five well-formed hashes.
     */
    private fun admissible(
        o: UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationBootstrapRuntimeObserverR617Fix106.RuntimeObservation,
        userId: Long,
        sid: Int
    ): Boolean = o.stable && o.userId == userId && o.slotIdentity == sid && o.state in setOf("FRESH", "STALE") && o.itemCount in 0 until 21 && validSha(o.projectionSha256) && validSha(o.sourceContentSha256) && validSha(o.bootstrapSha256) && validSha(o.continuitySha256) && validSha(o.observationSha256)

    // Fixed lineage anchors are hashed together with the observed slice.
    private fun frozenLineage(
        o: UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationBootstrapRuntimeObserverR617Fix106.RuntimeObservation,
        sid: Int
    ): String = sha(listOf(
        "FIX107-FROZEN-RUNTIME-SLICE-V1",
        "2a233d71ce4e2c67381ecd818bd00a025931ba5a2b877500349abfdbffd5160a",
        "c50497197074dc0c296586b877f967026beb6ac31fb6ee9c40ebc6d26df9dccb",
        "4ee253c65437e1d775cdeddb1fc4dde7ccd696730a413d705cd720bdbe7c5dea",
        "74c365f585610c8db92bf7c21fab68924e7deafa08ab43554db6e910849a6d6d",
        "1cc956ebcb98da47bf7fe1ac64dd0b18e9833a0ed9e8f12a7e4f3c348add293c",
        "8f0e39efd9ddc412ce7e7c94678f07aba919c9b6f2f4bbfe00c8ad7b71c16577",
        "3c14da03cf7c24e9140c51f26df0946ba0eb6b5bb593471983be39bca54b80d2",
        o.userId, sid, o.state, o.itemCount, o.projectionSha256.lowercase(Locale.ROOT), o.sourceContentSha256.lowercase(Locale.ROOT), o.bootstrapSha256.lowercase(Locale.ROOT), o.continuitySha256.lowercase(Locale.ROOT)).joinToString("|"))

    /**
     * Hashes are lowercased so that later case-insensitive comparisons and the closure digest do
     * not vary with input case. closureSha256 hashes the tag, both epochs, the frozen lineage and
     * the observation hash, joined with "|".
     */
    private fun certificate(
        o: UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationBootstrapRuntimeObserverR617Fix106.RuntimeObservation,
        sid: Int,
        frozen: String,
        code: String
    ): ClosureCertificate = ClosureCertificate(
        ready = true,
        code = code,
        closureEpoch = closureEpoch,
        resumeEpoch = resumeEpoch,
        userId = o.userId,
        slotIdentity = sid,
        state = o.state,
        itemCount = o.itemCount,
        projectionSha256 = o.projectionSha256.lowercase(Locale.ROOT),
        sourceContentSha256 = o.sourceContentSha256.lowercase(Locale.ROOT),
        bootstrapSha256 = o.bootstrapSha256.lowercase(Locale.ROOT),
        continuitySha256 = o.continuitySha256.lowercase(Locale.ROOT),
        frozenLineageSha256 = frozen,
        sourceObservationSha256 = o.observationSha256.lowercase(Locale.ROOT),
        closureSha256 = sha(listOf("FIX107-CLOSURE", closureEpoch, resumeEpoch, frozen, o.observationSha256.lowercase(Locale.ROOT)).joinToString("|"))
    )

    /**
     * Clears fix106 first, then empties the slot if it has children, then hides it and disables
     * all interaction.
     */
    private fun failClosed(slot: UserStorePublicReadOnlyItemListPresentationOnlyMainActivitySlotR617Fix101, code: String): ClosureCertificate {
        fix106.clear()
        // runCatching keeps a throwing clearExact from skipping the hiding and resetting steps
        // below.
        runCatching { if (slot.childCount > 0) slot.clearExact() }
        slot.visibility = View.GONE
        slot.isClickable = false
        slot.isLongClickable = false
        slot.isFocusable = false
        last = null
        closureEpoch++
        return ClosureCertificate(
            ready = false,
            code = code,
            closureEpoch = closureEpoch,
            resumeEpoch = resumeEpoch
        )
    }

    /**
     * Requires exactly 64 hex digits in either case. For example, "abc" fails, and an uppercase
     * digest passes.
     */
    private fun validSha(v: String): Boolean = v.matches(Regex("[0-9a-fA-F]{64}"))

    /**
     * Encodes the text as UTF-8 and renders each of the 32 digest bytes as two lowercase hex
     * digits, giving a 64-character string that passes validSha.
     */
    private fun sha(v: String): String = MessageDigest.getInstance("SHA-256").digest(v.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
