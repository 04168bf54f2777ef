/*
 * Holds one controlled shell surface and places it into, or takes it out of, a MainActivity slot;
 * saved instance state is written only after live admission checks pass. Each mount request goes
 * through blocked: it detaches the surface from the slot and from any other parent, hides and
 * disables the slot, and resets the recorded user, generation and identity.
 * writeRestorableEvidence saves a copy of the surface's captured capsule under the same key that
 * construction reads from saved state. It does so only when the recorded mount still matches the
 * current user, both policies are active, and a fresh admission agrees with the recorded
 * generation and surface identity.
 */
package com.evdatra.app

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup

/**
 * Physical mount wrapper. This class cannot change semantics; it can only attach,
 * detach, and carry the already-selected restorable representation.
 */
class UserStorePublicPresentationOnlyMainActivityShellMountR617Fix91(
    context: Context,
    savedInstanceState: Bundle?,
) {
    /**
     * The defaults describe an unmounted surface (state UNMOUNTED, generation 0, identity 0), so
     * blocked results only set mounted and code.
     */
    data class MountResult(
        val mounted: Boolean,
        val code: String,
        val state: String = "UNMOUNTED",
        val generation: Long = 0L,
        val surfaceIdentity: Int = 0,
    )

    private val app = context.applicationContext
    private val surface = UserStorePublicControlledShellSurfaceR617Fix89(context)
    private val admission = UserStorePublicPresentationOnlyShellMountAdmissionR617Fix90(app)
    /**
     * This is true only when saved state exists and contains the key; a missing bundle gives false
     * rather than null.
     */
    private val hadFix88StateKey = savedInstanceState?.containsKey("fix88_store_public_internal_preview_state") == true
    /**
     * This is a copy of the nested bundle, so later changes to the saved state do not reach it.
     */
    private val carriedCapsule = savedInstanceState?.getBundle("fix88_store_public_internal_preview_state")?.let { Bundle(it) }
    /**
     * Null and zeros mean nothing is recorded as mounted; resetState restores all four together.
     */
    private var mountedSlot: UserStorePublicPresentationOnlyMainActivitySlotR617Fix91? = null
    private var mountedUserId = 0L
    private var mountedGeneration = 0L
    private var mountedIdentity = 0

    /**
     * Whatever the user id, each call clears the slot through blocked and returns mounted=false
     * with the mismatch code and default state.
     */
    internal fun reconcileOrMount(
        currentUserId: Long,
        slot: UserStorePublicPresentationOnlyMainActivitySlotR617Fix91,
    ): MountResult = blocked(slot, "FIX91_APP_VERSION_MISMATCH")

    internal fun writeRestorableEvidence(outState: Bundle, currentUserId: Long): Boolean {
        val mounted = mountedSlot ?: return false
        // The user id must be positive and equal the recorded one; the slot must hold exactly this
        // surface, and both policies must return an active entry.
        if (currentUserId <= 0L ||
            currentUserId != mountedUserId ||
            !mounted.hasExact(surface) ||
            UserStorePublicPresentationOnlyMainActivityShellMountPolicyR617Fix91.active(app, currentUserId) == null ||
            UserStorePublicFreshLocalPresentationBootstrapPolicyR617Fix92.active(app, currentUserId) == null
        ) return false
        val live = admission.evaluate(currentUserId, surface)
        // With a recorded generation of 5, the admission must report admitted, FRESH or STALE,
        // generation 5 and the recorded identity.
        if (!validAdmission(live, mountedGeneration, mountedIdentity)) return false
        val capsule = surface.captureCurrentLocalRestorableEvidenceR617Fix92(currentUserId) ?: return false
        // The copy keeps outState from sharing the bundle returned by the surface.
        outState.putBundle("fix88_store_public_internal_preview_state", Bundle(capsule))
        return true
    }

    internal fun clear() {
        // With no recorded slot, only the surface's attachment is cleared; in both paths the
        // recorded state ends up reset.
        mountedSlot?.let(::clearPhysical) ?: runCatching { surface.clearAttachment() }
        resetState()
    }

    /**
     * The stored id must also equal the live identityHashCode of surface, and generation 0 fails
     * even when g is 0.
     */
    private fun validAdmission(
        x: UserStorePublicPresentationOnlyShellMountAdmissionR617Fix90.AdmissionResult,
        g: Long,
        id: Int,
    ) = x.admitted &&
        x.state in setOf("FRESH", "STALE") &&
        x.generation > 0L && x.generation == g &&
        x.surfaceIdentity == id && id == System.identityHashCode(surface)

    private fun sameAdmission(
        a: UserStorePublicPresentationOnlyShellMountAdmissionR617Fix90.AdmissionResult,
        b: UserStorePublicPresentationOnlyShellMountAdmissionR617Fix90.AdmissionResult,
    ) = a.admitted && b.admitted &&
        a.state == b.state && a.generation == b.generation &&
        a.generation > 0L && a.surfaceIdentity == b.surfaceIdentity &&
        b.surfaceIdentity == System.identityHashCode(surface)

    private fun blocked(slot: UserStorePublicPresentationOnlyMainActivitySlotR617Fix91, code: String): MountResult {
        clearPhysical(slot)
        return MountResult(false, code)
    }

    private fun clearPhysical(slot: UserStorePublicPresentationOnlyMainActivitySlotR617Fix91) {
        // The slot is emptied whether it holds this surface or any other child.
        runCatching { if (slot.hasExact(surface)) slot.clearExact() else if (slot.childCount > 0) slot.clearExact() }
        runCatching {
            val parent = surface.parent as? ViewGroup ?: return@runCatching
            // If the surface sits in some other ViewGroup, it is removed there directly.
            if (parent === slot) slot.clearExact() else parent.removeView(surface)
        }
        runCatching { surface.clearAttachment() }
        // Each earlier step is wrapped in runCatching, so the slot is still hidden and made
        // non-interactive even if a removal threw.
        slot.visibility = View.GONE
        slot.isClickable = false
        slot.isLongClickable = false
        slot.isFocusable = false
        resetState()
    }

    private fun resetState() {
        mountedSlot = null
        mountedUserId = 0L
        mountedGeneration = 0L
        mountedIdentity = 0
    }
}
