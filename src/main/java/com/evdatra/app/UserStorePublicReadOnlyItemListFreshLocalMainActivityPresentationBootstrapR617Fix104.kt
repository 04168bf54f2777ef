/*
 * Produces a certificate that a local, read-only item list is mounted in a slot, by checking an
 * offline item projection against a runtime observation from the injected observer.
 * bootstrapObserveOrClear takes a projection, asks the observer to observe or reconcile the slot,
 * then re-reads the policy and the projection and requires all of them to agree. Any failed check
 * goes through failClosed, which empties and hides the slot, clears the observer and forgets the
 * last certificate. The epoch counter and the last certificate are shared state. Every path that
 * returns a certificate changes that state.
 */
package com.evdatra.app

import android.content.Context
import android.view.View
import java.security.MessageDigest
import java.util.Locale

/**
 * R617.fix104 bounded fresh/stable local-list MainActivity bootstrap chain.
 *
 * Exactly one local compact list bridge is required. A fresh current projection plus the fix103
 * runtime observation must agree on user/slot/projection/source lineage. Observation-only
 * certificates remain presentation-only; fail-closed clears the slot, the fix103 state and the
 * last certificate.
 */
class UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationBootstrapR617Fix104(
    context: Context,
    private val fix103: UserStorePublicReadOnlyItemListPresentationOnlyMainActivityMountRuntimeObserverR617Fix103,
) {
    /**
     * Failure paths set only ready, code and epoch, so the other fields keep the not-ready
     * defaults: state "UNMOUNTED", zero ids and counts, and empty hashes.
     */
    data class BootstrapCertificate(
        val ready: Boolean,
        val code: String,
        val epoch: Long = 0L,
        val userId: Long = 0L,
        val slotIdentity: Int = 0,
        val state: String = "UNMOUNTED",
        val itemCount: Int = 0,
        val projectionSha256: String = "",
        val sourceContentSha256: String = "",
        val observationSha256: String = "",
        val bootstrapSha256: String = "",
    )

    private val app = context.applicationContext
    /**
     * Rises by one on each failure, clear or successful certificate, so one instance never returns
     * the same epoch twice; a new instance's first failure returns epoch 1.
     */
    private var epoch = 0L
    /**
     * Set only by a successful bootstrap and nulled by every clear and failure, so a non-null
     * value means the last attempt succeeded.
     */
    private var last: BootstrapCertificate? = null

    internal fun bootstrapObserveOrClear(
        currentUserId: Long,
        slot: UserStorePublicReadOnlyItemListPresentationOnlyMainActivitySlotR617Fix101,
        nowWallMs: Long = System.currentTimeMillis(),
    ): BootstrapCertificate {
        if (!policyReady(currentUserId)) return failClosed(slot, "FIX104_CURRENT_LOCAL_POLICY_CHAIN_REQUIRED")
        // A prior certificate for another user or slot object clears the observer. prior stays
        // non-null, but sameEvidence then fails on the user or slot, so the result is CERTIFIED,
        // not STABLE.
        val prior = last
        if (prior != null && (prior.userId != currentUserId || prior.slotIdentity != System.identityHashCode(slot))) {
            clear()
        }
        // Read before observing so that it can be compared again after the observer runs.
        val before = currentProjection(currentUserId, nowWallMs) ?: return failClosed(slot, "FIX104_CURRENT_LOCAL_PROJECTION_REQUIRED")
        val observed = fix103.observeOrReconcile(currentUserId, slot, nowWallMs)
        if (
            !observed.stable ||
            observed.userId != currentUserId ||
            observed.slotIdentity != System.identityHashCode(slot) ||
            !validSha(observed.observationSha256)
        ) return failClosed(slot, "FIX104_FIX103_OBSERVATION_REQUIRED_${observed.code}")
        if (!matches(before, observed)) return failClosed(slot, "FIX104_PRE_OBSERVATION_LINEAGE_MISMATCH")
        // The slot must hold exactly one bridge child, be visible, and accept no click, long click
        // or focus.
        if (
            slot.childCount != 1 ||
            !slot.hasExactChildBridge() ||
            slot.visibility != View.VISIBLE ||
            slot.isClickable ||
            slot.isLongClickable ||
            slot.isFocusable
        ) return failClosed(slot, "FIX104_SLOT_CARDINALITY_OR_INTERACTION_DRIFT")
        // Policy and projection are checked again after observation, so a change made while
        // observing fails with a drift code and is not certified.
        if (!policyReady(currentUserId)) return failClosed(slot, "FIX104_POLICY_DRIFT_AFTER_OBSERVATION")
        val after = currentProjection(currentUserId, nowWallMs) ?: return failClosed(slot, "FIX104_POST_OBSERVATION_PROJECTION_REQUIRED")
        if (!sameProjection(before, after) || !matches(after, observed)) {
            return failClosed(slot, "FIX104_PRE_POST_LOCAL_LINEAGE_DRIFT")
        }
        // Raised before building the certificate so that the new epoch becomes part of the hashed
        // payload.
        epoch += 1L
        // STABLE means the user, slot, state, count and every hash equal the previous
        // certificate's. A first success, or any change, gives CERTIFIED.
        val code = if (prior != null && sameEvidence(prior, after, observed, slot)) {
            "FIX104_FRESH_LOCAL_BOOTSTRAP_STABLE"
        } else {
            "FIX104_FRESH_LOCAL_BOOTSTRAP_CERTIFIED"
        }
        return buildCertificate(after, observed, slot, code).also { last = it }
    }

    internal fun currentCertificate(): BootstrapCertificate? = last

    /**
     * Unlike clear, this leaves the observer and the slot as they are and drops only this object's
     * certificate.
     */
    internal fun clearEvidenceOnly(): BootstrapCertificate {
        last = null
        epoch += 1L
        return BootstrapCertificate(false, "FIX104_BOOTSTRAP_EVIDENCE_CLEARED", epoch)
    }

    internal fun clear(): BootstrapCertificate {
        fix103.clear()
        last = null
        epoch += 1L
        return BootstrapCertificate(false, "FIX104_BOOTSTRAP_CLEARED", epoch)
    }

    // The local policy chain is never ready, so every bootstrap fails closed.
    private fun policyReady(userId: Long): Boolean = false

    /**
     * Asks for the "OFFLINE" projection and rejects it if any authorization, click, navigation,
     * web, network or media permission is on, or if server authorization is not required. Item
     * counts of 0 through 20 pass and 21 is rejected.
     */
    private fun currentProjection(
        userId: Long,
        nowWallMs: Long,
    ): UserStorePublicReadOnlyItemProjectionR617Fix93.Projection? {
        val p = UserStorePublicReadOnlyItemProjectionR617Fix93.project(app, userId, "OFFLINE", nowWallMs)
        if (
            !p.ok ||
            p.state !in setOf("FRESH", "STALE") ||
            p.itemCount !in 0..20 ||
            !validSha(p.projectionSha256) ||
            !validSha(p.sourceContentSha256) ||
            p.clientAuthorizationGranted ||
            p.itemClickEnabled ||
            p.navigationAllowed ||
            p.webViewAllowed ||
            p.networkFetchAllowed ||
            p.mediaFetchAllowed ||
            !p.serverAuthorizationRequired
        ) return null
        return p
    }

    /**
     * Hashes are compared without regard to case. A generation of 0 counts as no observation.
     */
    private fun matches(
        p: UserStorePublicReadOnlyItemProjectionR617Fix93.Projection,
        o: UserStorePublicReadOnlyItemListPresentationOnlyMainActivityMountRuntimeObserverR617Fix103.RuntimeObservation,
    ): Boolean = o.stable &&
        o.generation > 0L &&
        o.itemCount == p.itemCount &&
        o.projectionSha256.equals(p.projectionSha256, true) &&
        o.sourceContentSha256.equals(p.sourceContentSha256, true)

    /**
     * Unlike matches, this also compares the projection state, so a change from FRESH to STALE
     * during observation counts as drift.
     */
    private fun sameProjection(
        a: UserStorePublicReadOnlyItemProjectionR617Fix93.Projection,
        b: UserStorePublicReadOnlyItemProjectionR617Fix93.Projection,
    ): Boolean = a.state == b.state &&
        a.itemCount == b.itemCount &&
        a.projectionSha256.equals(b.projectionSha256, true) &&
        a.sourceContentSha256.equals(b.sourceContentSha256, true)

    private fun sameEvidence(
        prior: BootstrapCertificate,
        p: UserStorePublicReadOnlyItemProjectionR617Fix93.Projection,
        o: UserStorePublicReadOnlyItemListPresentationOnlyMainActivityMountRuntimeObserverR617Fix103.RuntimeObservation,
        slot: UserStorePublicReadOnlyItemListPresentationOnlyMainActivitySlotR617Fix101,
    ): Boolean = prior.userId == o.userId &&
        prior.slotIdentity == System.identityHashCode(slot) &&
        prior.state == p.state &&
        prior.itemCount == p.itemCount &&
        prior.projectionSha256.equals(p.projectionSha256, true) &&
        prior.sourceContentSha256.equals(p.sourceContentSha256, true) &&
        prior.observationSha256.equals(o.observationSha256, true)

    /**
     * Hashes are lowercased so that input hex case changes neither the stored fields nor the
     * digest.
     */
    private fun buildCertificate(
        p: UserStorePublicReadOnlyItemProjectionR617Fix93.Projection,
        o: UserStorePublicReadOnlyItemListPresentationOnlyMainActivityMountRuntimeObserverR617Fix103.RuntimeObservation,
        slot: UserStorePublicReadOnlyItemListPresentationOnlyMainActivitySlotR617Fix101,
        code: String,
    ): BootstrapCertificate {
        val sid = System.identityHashCode(slot)
        // Example: epoch 3, user 42, state FRESH and 5 items give
        // "FIX104|3|42|<sid>|FRESH|5|<proj>|<src>|<obs>".
        val payload = listOf(
            "FIX104", epoch, o.userId, sid, p.state, p.itemCount,
            p.projectionSha256.lowercase(Locale.ROOT), p.sourceContentSha256.lowercase(Locale.ROOT),
            o.observationSha256.lowercase(Locale.ROOT),
        ).joinToString("|")
        return BootstrapCertificate(
            true,
            code,
            epoch,
            o.userId,
            sid,
            p.state,
            p.itemCount,
            p.projectionSha256.lowercase(Locale.ROOT),
            p.sourceContentSha256.lowercase(Locale.ROOT),
            o.observationSha256.lowercase(Locale.ROOT),
            sha(payload),
        )
    }

    /**
     * Steps run in order: clear the observer, remove the slot's children with any exception
     * swallowed, then hide the slot and turn off interaction even if removal threw.
     */
    private fun failClosed(
        slot: UserStorePublicReadOnlyItemListPresentationOnlyMainActivitySlotR617Fix101,
        code: String,
    ): BootstrapCertificate {
        fix103.clear()
        runCatching { if (slot.childCount > 0) slot.clearExact() }
        slot.visibility = View.GONE
        slot.isClickable = false
        slot.isLongClickable = false
        slot.isFocusable = false
        last = null
        epoch += 1L
        return BootstrapCertificate(false, code, epoch)
    }

    /**
     * The whole string must be exactly 64 hex digits. An empty string or 63 digits fails.
     */
    private fun validSha(v: String): Boolean = Regex("[0-9a-fA-F]{64}").matches(v)

    /**
     * Each byte is formatted as two lowercase hex digits, so the 32-byte digest gives 64
     * characters that validSha accepts.
     */
    private fun sha(v: String): String =
        MessageDigest.getInstance("SHA-256").digest(v.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
