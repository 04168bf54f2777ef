/*
 * Runs a mount through fix101 and records each outcome as a lifecycle certificate.
 * reconcileOrRebind checks policy, then compares the slot and user with the last certificate and
 * clears fix101 if either changed. It accepts a mount result only when admissible approves it, and
 * a rejected result on an unbroken lineage gets one clear-and-retry. The fields last and epoch are
 * shared state: every clear, failure or issued certificate raises epoch, and every failure drops
 * last, clears fix101 and hides the slot.
 */
package com.evdatra.app

import android.content.Context
import android.view.View
import java.security.MessageDigest

class UserStorePublicReadOnlyItemListPresentationOnlyMainActivityMountLifecycleR617Fix102(
    context: Context,
    private val fix101: UserStorePublicReadOnlyItemListPresentationOnlyMainActivityShellMountR617Fix101
) {
    private val app = context.applicationContext
    private var last: LifecycleCertificate? = null
    /**
     * Raised on every clear, failure, continuity break and issued certificate, so two certificates
     * over identical mount fields still hash differently.
     */
    private var epoch = 0L

    internal fun reconcileOrRebind(currentUserId: Long, targetSlot: UserStorePublicReadOnlyItemListPresentationOnlyMainActivitySlotR617Fix101, nowWallMs: Long = System.currentTimeMillis()): LifecycleCertificate {
        val initialPrevious = last
        if (!policyReady(currentUserId)) {
            return failClosed(targetSlot, "FIX102_CURRENT_POLICY_CHAIN_REQUIRED")
        }
        // The slot is compared by identity hash, so a different slot object counts as drift even
        // when it looks the same.
        val slotDrift = initialPrevious != null && initialPrevious.slotIdentity != System.identityHashCode(targetSlot)
        val userDrift = initialPrevious != null && initialPrevious.userId != currentUserId
        val lifecycleContinuityBroken = slotDrift || userDrift
        // On drift, state is reset before mounting so the new mount carries no earlier lineage;
        // the flag also rules out the retry path below.
        if (lifecycleContinuityBroken) {
            fix101.clear()
            last = null
            epoch += 1L
        }
        val initialResult = fix101.reconcileOrMount(currentUserId, targetSlot, nowWallMs)
        if (admissible(initialResult, currentUserId, targetSlot)) {
            // With a previous certificate and an unchanged lineage the code is STABLE. With a
            // previous certificate but a break or any changed field (for example, generation 4
            // becoming 5) it is REBOUND. With no previous certificate it is MOUNTED.
            val code = when {
                initialPrevious != null && !lifecycleContinuityBroken && sameLineage(initialPrevious, initialResult, System.identityHashCode(targetSlot)) -> "FIX102_LIFECYCLE_STABLE"
                initialPrevious != null -> "FIX102_LIFECYCLE_REBOUND"
                else -> "FIX102_LIFECYCLE_MOUNTED"
            }
            val certificate = certificate(initialResult, targetSlot, code)
            last = certificate
            return certificate
        }
        // Only one retry, and only when a prior certificate existed for the same user and slot; a
        // rejected first mount or a rejection after drift fails at once.
        if (initialPrevious != null && !lifecycleContinuityBroken) {
            fix101.clear()
            last = null
            epoch += 1L
            // Policy is checked again before the second mount attempt, and a failure here reports
            // its own code.
            if (!policyReady(currentUserId)) {
                return failClosed(targetSlot, "FIX102_POLICY_DRIFT_AFTER_CLEAR")
            }
            val reboundResult = fix101.reconcileOrMount(currentUserId, targetSlot, nowWallMs)
            if (!admissible(reboundResult, currentUserId, targetSlot)) {
                return failClosed(targetSlot, "FIX102_REBIND_REJECTED_${reboundResult.code}")
            }
            val reboundCertificate = certificate(reboundResult, targetSlot, "FIX102_LIFECYCLE_REBOUND_AFTER_DRIFT")
            last = reboundCertificate
            return reboundCertificate
        }
        return failClosed(targetSlot, "FIX102_INITIAL_MOUNT_REJECTED_${initialResult.code}")
    }

    /**
     * Null after any clear or failure, until the next certificate is issued.
     */
    internal fun currentCertificate(): LifecycleCertificate? = last

    internal fun clear(): LifecycleCertificate {
        fix101.clear()
        last = null
        epoch += 1L
        // Returns an unmounted certificate that carries the new epoch, with every other field left
        // at its default.
        return LifecycleCertificate(false, "FIX102_LIFECYCLE_CLEARED", epoch)
    }

    // SHA-256 over the newline-joined identity fields of the mount.
    private fun certificate(r: UserStorePublicReadOnlyItemListPresentationOnlyMainActivityShellMountR617Fix101.MountResult, slot: UserStorePublicReadOnlyItemListPresentationOnlyMainActivitySlotR617Fix101, code: String): LifecycleCertificate {
        // Epoch is raised before hashing so the digest covers the new value; a previous epoch of 3
        // gives a body that starts "R617-FIX102\n4\n".
        epoch += 1L
        val body = listOf("R617-FIX102", epoch.toString(), r.userId.toString(), System.identityHashCode(slot).toString(), r.surfaceIdentity.toString(), r.generation.toString(), r.itemCount.toString(), r.projectionSha256.lowercase(), r.sourceContentSha256.lowercase()).joinToString("\n")
        val sha = MessageDigest.getInstance("SHA-256").digest(body.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        return LifecycleCertificate(true, code, epoch, r.userId, System.identityHashCode(slot), r.surfaceIdentity, r.generation, r.itemCount, r.projectionSha256.lowercase(), r.sourceContentSha256.lowercase(), sha)
    }

    /**
     * All seven fields must match. Hashes are compared ignoring case, though certificates store
     * them in lowercase.
     */
    private fun sameLineage(previous: LifecycleCertificate, result: UserStorePublicReadOnlyItemListPresentationOnlyMainActivityShellMountR617Fix101.MountResult, slotIdentity: Int): Boolean {
        return previous.userId == result.userId &&
            previous.slotIdentity == slotIdentity &&
            previous.surfaceIdentity == result.surfaceIdentity &&
            previous.generation == result.generation &&
            previous.itemCount == result.itemCount &&
            previous.projectionSha256.equals(result.projectionSha256, true) &&
            previous.sourceContentSha256.equals(result.sourceContentSha256, true)
    }

    private fun admissible(r: UserStorePublicReadOnlyItemListPresentationOnlyMainActivityShellMountR617Fix101.MountResult, userId: Long, slot: UserStorePublicReadOnlyItemListPresentationOnlyMainActivitySlotR617Fix101): Boolean {
        // The result must be mounted, in state FRESH or STALE, for the same user, with a positive
        // generation, a nonzero surface identity, an itemCount from 0 to 20 inclusive, and two
        // 64-character hex hashes.
        if (!r.mounted || r.state !in setOf("FRESH", "STALE") || r.userId != userId || r.generation <= 0L || r.surfaceIdentity == 0 || r.itemCount !in 0..20 || !validSha(r.projectionSha256) || !validSha(r.sourceContentSha256)) return false
        // The slot must hold exactly one child and be visible and non-interactive; the child must
        // also be the bridge type, and its identity hash must equal surfaceIdentity.
        if (slot.childCount != 1 || slot.visibility != View.VISIBLE || slot.isClickable || slot.isLongClickable || slot.isFocusable) return false
        val child = slot.getChildAt(0)
        return child is UserStorePublicReadOnlyItemListMainActivitySurfaceBridgeR617Fix101 && System.identityHashCode(child) == r.surfaceIdentity && child.visibility == View.VISIBLE && !child.isClickable && !child.isLongClickable && !child.isFocusable
    }

    private fun failClosed(slot: UserStorePublicReadOnlyItemListPresentationOnlyMainActivitySlotR617Fix101, code: String): LifecycleCertificate {
        fix101.clear()
        // A throwing clearExact is absorbed so the slot is still hidden and made non-interactive
        // below.
        runCatching { slot.clearExact() }
        slot.visibility = View.GONE
        slot.isClickable = false
        slot.isLongClickable = false
        slot.isFocusable = false
        last = null
        epoch += 1L
        return LifecycleCertificate(false, code, epoch)
    }

    // No policy chain is available here, so every request fails closed.
    private fun policyReady(userId: Long): Boolean {
        return false
    }

    private fun validSha(v: String): Boolean {
        // The whole string must be 64 hex digits in either case; 63 or 65 characters fail.
        return Regex("[0-9a-fA-F]{64}").matches(v)
    }

    /**
     * Failure and clear certificates set only mounted, code and epoch, leaving zeros and empty
     * strings elsewhere.
     */
    internal data class LifecycleCertificate(
        val mounted: Boolean,
        val code: String,
        val epoch: Long = 0L,
        val userId: Long = 0L,
        val slotIdentity: Int = 0,
        val surfaceIdentity: Int = 0,
        val generation: Long = 0L,
        val itemCount: Int = 0,
        val projectionSha256: String = "",
        val sourceContentSha256: String = "",
        val certificateSha256: String = ""
    )
}
