/*
 * Mounts one surface bridge view into a slot view and keeps it there only while repeated snapshots
 * of the bridge agree with each other and with the values recorded at mount time. reconcileOrMount
 * checks policy first. It then either revalidates an existing mount against the recorded fields,
 * or clears the slot, attaches the bridge and compares snapshots taken before and after the add.
 * Every rejected path goes through blocked, which clears the slot, hides it and resets the
 * recorded fields, so those fields are non-default only after a fully accepted mount. clear is the
 * outside teardown entry.
 */
package com.evdatra.app

import android.content.Context
import android.view.View
import android.view.ViewGroup

/** Exact-slot mount owner. All negative paths clear exactly. */
class UserStorePublicReadOnlyItemListPresentationOnlyMainActivityShellMountR617Fix101(
    context: Context,
) {
    private val app = context.applicationContext
    private val surface = UserStorePublicReadOnlyItemListMainActivitySurfaceBridgeR617Fix101(context)
    /**
     * Together with the fields below, this is a copy of the last accepted snapshot that
     * validStable compares against; reset always clears all six together.
     */
    private var mountedSlot: UserStorePublicReadOnlyItemListPresentationOnlyMainActivitySlotR617Fix101? = null
    private var mountedUserId: Long = 0L
    private var mountedGeneration: Long = 0L
    private var mountedIdentity: Int = 0
    private var mountedProjectionSha: String = ""
    private var mountedSourceSha: String = ""

    data class MountResult(
        val mounted: Boolean,
        val code: String,
        val state: String = "UNMOUNTED",
        val userId: Long = 0L,
        val generation: Long = 0L,
        val surfaceIdentity: Int = 0,
        val itemCount: Int = 0,
        val projectionSha256: String = "",
        val sourceContentSha256: String = "",
    )

    internal fun reconcileOrMount(
        currentUserId: Long,
        slot: UserStorePublicReadOnlyItemListPresentationOnlyMainActivitySlotR617Fix101,
        nowWallMs: Long = System.currentTimeMillis(),
    ): MountResult {
        /**
         * Policy is checked before anything else, so a failed check also tears down an existing
         * mount through blocked.
         */
        if (!policyReady(currentUserId)) return blocked(slot, "FIX101_POLICY_CHAIN_REQUIRED")
        /**
         * Reuse path: it needs the same slot instance by identity and the same user, and the slot
         * must still hold exactly this bridge; it only revalidates and never re-attaches.
         */
        if (slot.hasExact(surface) && mountedSlot === slot && mountedUserId == currentUserId) {
            val live = surface.snapshot(currentUserId, nowWallMs)
            return if (validStable(live)) result(live, "FIX101_PRESENTATION_ONLY_MAIN_ACTIVITY_MOUNT_STABLE")
            else blocked(slot, "FIX101_MOUNT_REVALIDATION_FAILED")
        }

        /**
         * Starts every new attempt from an empty slot with reset fields, so the childCount check
         * below can hold.
         */
        clearPhysical(slot)
        val attach = surface.attachFromCurrentLocalSnapshot(currentUserId, nowWallMs)
        if (!attach.ok) return blocked(slot, "FIX101_SURFACE_ATTACH_FAILED_${attach.code}")

        val first = surface.snapshot(currentUserId, nowWallMs)
        /**
         * Tying the snapshot to identityHashCode of this shell's own bridge rejects a snapshot
         * that reports some other surface.
         */
        if (!first.ok || first.surfaceIdentity != System.identityHashCode(surface)) {
            return blocked(slot, "FIX101_INITIAL_REVALIDATION_REJECTED")
        }
        /**
         * attachExact would throw on a non-empty slot or a parented bridge; checking here returns
         * a blocked result instead.
         */
        if (slot.childCount != 0 || surface.parent != null) return blocked(slot, "FIX101_SLOT_PRECONDITION_FAILED")

        val immediate = surface.snapshot(currentUserId, nowWallMs)
        /**
         * A difference in state, user, generation, identity, item count or either hash between two
         * back-to-back snapshots means the data moved during mounting.
         */
        if (!same(first, immediate)) return blocked(slot, "FIX101_PRE_ADD_REVALIDATION_STALE")
        slot.attachExact(surface)
        val after = surface.snapshot(currentUserId, nowWallMs)
        if (!same(immediate, after) || !slot.hasExact(surface)) return blocked(slot, "FIX101_POST_ADD_REVALIDATION_STALE")

        /**
         * Interaction stays disabled; the slot only presents.
         */
        slot.visibility = View.VISIBLE
        slot.isClickable = false
        slot.isLongClickable = false
        slot.isFocusable = false
        /**
         * Recorded only after every check passes, from the post-add snapshot.
         */
        mountedSlot = slot
        mountedUserId = currentUserId
        mountedGeneration = after.generation
        mountedIdentity = after.surfaceIdentity
        mountedProjectionSha = after.projectionSha256
        mountedSourceSha = after.sourceContentSha256
        return result(after, "FIX101_PRESENTATION_ONLY_MAIN_ACTIVITY_MOUNTED")
    }

    internal fun clear() {
        // With no recorded slot, only the bridge's own clear runs, and any exception it throws is
        // swallowed.
        mountedSlot?.let { clearPhysical(it) } ?: runCatching { surface.clear() }
        reset()
    }

    private fun policyReady(userId: Long): Boolean = false

    /**
     * Accepts only the FRESH or STALE states. Hashes compare ignoring case. itemCount is not
     * compared here, unlike in same, so a count change alone still passes revalidation.
     */
    private fun validStable(x: UserStorePublicReadOnlyItemListMainActivitySurfaceBridgeR617Fix101.SurfaceSnapshot): Boolean =
        x.ok && x.state in setOf("FRESH", "STALE") && x.userId == mountedUserId &&
            x.generation == mountedGeneration && x.surfaceIdentity == mountedIdentity &&
            x.surfaceIdentity == System.identityHashCode(surface) &&
            x.projectionSha256.equals(mountedProjectionSha, true) &&
            x.sourceContentSha256.equals(mountedSourceSha, true) &&
            mountedSlot?.hasExact(surface) == true

    /**
     * The a.generation > 0 term means a zero generation never counts as matching, even when both
     * snapshots agree.
     */
    private fun same(
        a: UserStorePublicReadOnlyItemListMainActivitySurfaceBridgeR617Fix101.SurfaceSnapshot,
        b: UserStorePublicReadOnlyItemListMainActivitySurfaceBridgeR617Fix101.SurfaceSnapshot,
    ): Boolean = a.ok && b.ok && a.state == b.state && a.userId == b.userId && a.generation == b.generation &&
        a.generation > 0L && a.surfaceIdentity == b.surfaceIdentity && b.surfaceIdentity == System.identityHashCode(surface) &&
        a.itemCount == b.itemCount && a.projectionSha256.equals(b.projectionSha256, true) &&
        a.sourceContentSha256.equals(b.sourceContentSha256, true)

    /**
     * Always reports mounted = true, copying every field from the snapshot.
     */
    private fun result(
        x: UserStorePublicReadOnlyItemListMainActivitySurfaceBridgeR617Fix101.SurfaceSnapshot,
        code: String,
    ) = MountResult(
        true, code, x.state, x.userId, x.generation, x.surfaceIdentity,
        x.itemCount, x.projectionSha256, x.sourceContentSha256,
    )

    /**
     * Clears before returning, so a false result never leaves the bridge in the slot; the other
     * fields keep their defaults, e.g. state UNMOUNTED and empty hashes.
     */
    private fun blocked(
        slot: UserStorePublicReadOnlyItemListPresentationOnlyMainActivitySlotR617Fix101,
        code: String,
    ): MountResult {
        clearPhysical(slot)
        return MountResult(false, code)
    }

    private fun clearPhysical(
        slot: UserStorePublicReadOnlyItemListPresentationOnlyMainActivitySlotR617Fix101,
    ) {
        // Each step runs in its own runCatching, so an exception in one step does not skip the
        // next.
        runCatching { if (slot.hasExact(surface) || slot.childCount > 0) slot.clearExact() }
        runCatching {
            val p = surface.parent as? ViewGroup
            // Covers a bridge sitting in some other parent: it is removed from that parent
            // instead.
            if (p === slot) slot.clearExact() else p?.removeView(surface)
        }
        runCatching { surface.clear() }
        // Hiding and locking run outside runCatching, after all removal attempts.
        slot.visibility = View.GONE
        slot.isClickable = false
        slot.isLongClickable = false
        slot.isFocusable = false
        reset()
    }

    private fun reset() {
        mountedSlot = null
        mountedUserId = 0L
        mountedGeneration = 0L
        mountedIdentity = 0
        mountedProjectionSha = ""
        mountedSourceSha = ""
    }
}
