/*
 * A hidden, non-interactive FrameLayout that builds one tile host in init, adds it as its only
 * child, and wires a lifecycle tracker and a state-restore helper around that host. Both attach
 * methods tear everything down through failClosedPhysical and return a failed result instead of
 * attaching. attachmentSnapshot reports success only when both views are visible and the lifecycle
 * confirms a single mounted exact child. The capture method depends on that snapshot being live.
 */
package com.evdatra.app

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * The only child is the exact FIX85 host; any other child is rejected.
 */
class UserStorePublicControlledShellSurfaceR617Fix89 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /**
     * Result of every public call. Failed results keep the default "UNMOUNTED" state but still
     * carry the lifecycle's current generation when it can be read.
     */
    data class AttachmentResult(
        val ok: Boolean,
        val code: String,
        val state: String = "UNMOUNTED",
        val generation: Long = 0L,
    )

    private lateinit var exactHost: UserStorePublicOfflineTileHostR617Fix85
    private lateinit var lifecycle: UserStorePublicOfflineTileHostLifecycleR617Fix86
    private lateinit var stateRestore: UserStorePublicInternalPreviewStateRestoreR617Fix88
    /**
     * True only around the addView call in init, so onViewAdded can tell the owned host apart from
     * any other child.
     */
    private var internalMutation = false

    init {
        isClickable = false
        isLongClickable = false
        isFocusable = false
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        visibility = GONE
        exactHost = UserStorePublicOfflineTileHostR617Fix85(context)
        val app = context.applicationContext
        lifecycle = UserStorePublicOfflineTileHostLifecycleR617Fix86(app, exactHost)
        stateRestore = UserStorePublicInternalPreviewStateRestoreR617Fix88(app, exactHost, lifecycle)
        // The flag must be set before addView, because onViewAdded runs inside addView and would
        // throw otherwise.
        internalMutation = true
        addView(exactHost, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        internalMutation = false
        exactHost.visibility = GONE
    }

    override fun onViewAdded(child: View?) {
        super.onViewAdded(child)
        // Rejects a child added outside init, a different instance, or a second child. Since
        // childCount must be exactly 1, adding the host again also throws.
        if (!internalMutation || child !== exactHost || child !is UserStorePublicOfflineTileHostR617Fix85 || childCount != 1) {
            throw IllegalStateException("FIX89_ARBITRARY_CHILD_REJECTED")
        }
    }

    /**
     * Always fails closed and reports a version mismatch.
     */
    internal fun restoreAndAttach(
        currentUserId: Long,
        savedInstanceState: Bundle?,
        nowWallMs: Long = System.currentTimeMillis(),
    ): AttachmentResult {
        failClosedPhysical()
        return blocked("FIX89_APP_VERSION_MISMATCH")
    }

    internal fun attachFromCurrentLocalSnapshotR617Fix92(
        currentUserId: Long,
        nowWallMs: Long = System.currentTimeMillis(),
    ): AttachmentResult {
        failClosedPhysical()
        return blocked("FIX92_APP_VERSION_MISMATCH")
    }

    internal fun captureCurrentLocalRestorableEvidenceR617Fix92(
        currentUserId: Long,
        nowWallMs: Long = System.currentTimeMillis(),
    ): Bundle? {
        val app = context.applicationContext
        if (UserStorePublicFreshLocalPresentationBootstrapPolicyR617Fix92.active(app, currentUserId) == null) {
            return null
        }
        val live = attachmentSnapshot()
        // A live result passes only if it is ok, its state is FRESH or STALE, and its generation
        // is positive. For example, FRESH with generation 3 passes, while a hidden surface yields
        // null.
        if (!live.ok || live.state !in setOf("FRESH", "STALE") || live.generation <= 0L) return null
        val prepared = UserStorePublicFreshLocalPresentationBootstrapR617Fix92.prepare(
            app,
            currentUserId,
            nowWallMs,
        )
        val binding = prepared.binding ?: return null
        // The prepared state must equal the live state, so the captured evidence matches what the
        // surface reports.
        if (!prepared.ok || prepared.state != live.state) return null
        return stateRestore.capture(currentUserId, binding, nowWallMs)
    }

    internal fun clearAttachment(): AttachmentResult {
        failClosedPhysical()
        // Reports success after the teardown and carries the lifecycle generation.
        return AttachmentResult(true, "FIX89_CONTROLLED_SURFACE_CLEARED", generation = lifecycle.snapshot().generation)
    }

    internal fun attachmentSnapshot(): AttachmentResult {
        // A hidden surface is also torn down before reporting, so the host is left unmounted.
        if (visibility != VISIBLE || exactHost.visibility != VISIBLE) {
            failClosedPhysical()
            return AttachmentResult(false, "FIX89_CONTROLLED_SURFACE_HIDDEN", generation = lifecycle.snapshot().generation)
        }
        val snapshot = lifecycle.snapshot()
        // All four checks must hold: the lifecycle is not UNMOUNTED, it counts exactly one child,
        // that child is the exact one, and the host reports itself mounted.
        val ok = snapshot.state != UserStorePublicOfflineTileHostLifecycleR617Fix86.State.UNMOUNTED &&
            snapshot.childCount == 1 && snapshot.exactFix84Child && exactHost.isMounted()
        return if (ok) AttachmentResult(true, "FIX89_CONTROLLED_SURFACE_ATTACHED", snapshot.state.name, snapshot.generation)
        else blocked("FIX89_SURFACE_STATE_DRIFT")
    }

    /**
     * Tears down before the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        failClosedPhysical()
        super.onDetachedFromWindow()
    }

    private fun blocked(code: String): AttachmentResult {
        failClosedPhysical()
        // runCatching lets a blocked result still be built when the snapshot throws, falling back
        // to generation 0.
        return AttachmentResult(false, code, generation = runCatching { lifecycle.snapshot().generation }.getOrDefault(0L))
    }

    private fun failClosedPhysical() {
        if (this::exactHost.isInitialized) {
            // A failed unmount is ignored, so hiding and reconciling still run.
            runCatching { exactHost.unmount() }
            exactHost.visibility = GONE
        }
        if (this::lifecycle.isInitialized) runCatching { lifecycle.reconcile() }
        visibility = GONE
        isClickable = false
        isLongClickable = false
        isFocusable = false
    }
}
