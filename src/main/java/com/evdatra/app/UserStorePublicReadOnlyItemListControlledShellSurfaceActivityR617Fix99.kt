/*
 * Keeps an activity window hidden and its inherited preview unmounted unless a shell is marked
 * attached, and the only attach entry point always tears down and returns a blocked result. Every
 * teardown goes through failClosedShell, which resets the attachment fields, hides the decor view,
 * clears any mounted preview by its current generation, and can also drop the stashed restore
 * bundle. The snapshot method reports preview data only when the attachment flag, window
 * visibility and preview visibility all agree. Lifecycle callbacks reset the same fields before
 * handing off to the parent.
 */
package com.evdatra.app

import android.os.Bundle
import android.view.View

/**
 * Controlled shell over the internal public read-only item list preview.
 * Every failing path hides the decor view and clears the mounted preview.
 */
internal class UserStorePublicReadOnlyItemListControlledShellSurfaceActivityR617Fix99 :
    UserStorePublicReadOnlyItemListInternalPreviewActivityR617Fix97() {
    /**
     * Cleared to false on every teardown path and in onCreate, onStop and onDestroy.
     */
    private var shellAttached: Boolean = false
    private var shellAttachedUserId: Long = 0L
    /**
     * Holds only the preview sub-bundle from saved state; a blocked result or an explicit clear
     * drops it, while a hidden snapshot keeps it.
     */
    private var pendingSystemState: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Only the preview sub-bundle is kept, copied into a new Bundle under the same key; a
        // missing key leaves this null.
        pendingSystemState = savedInstanceState
            ?.getBundle("fix98_store_public_read_only_item_list_internal_preview_state")
            ?.let { bundle -> Bundle().apply { putBundle("fix98_store_public_read_only_item_list_internal_preview_state", Bundle(bundle)) } }
        // Passing null means the parent restores nothing itself, so any saved preview state waits
        // in pendingSystemState.
        super.onCreate(null)
        shellAttached = false
        shellAttachedUserId = 0L
        window.decorView.setVisibility(View.GONE)
    }

    data class AttachmentResult(
        val ok: Boolean,
        val code: String,
        val state: String = "UNMOUNTED",
        val generation: Long = 0L,
        val userId: Long = 0L,
        val itemCount: Int = 0,
        val projectionSha256: String = "",
        val sourceContentSha256: String = "",
    )

    // Attaching is not available in this build: the shell always fails closed.
    internal fun restoreAndAttachControlledShell(
        currentUserId: Long,
        nowWallMs: Long = System.currentTimeMillis(),
    ): AttachmentResult {
        failClosedShell(preservePending = true)
        return blocked("FIX99_APP_VERSION_MISMATCH")
    }

    internal fun clearControlledShell(): AttachmentResult {
        val before = snapshotInternalPreview()
        if (before.state != "UNMOUNTED") {
            // A failing clear is swallowed so failClosedShell still runs.
            runCatching { clearInternalPreview(before.generation) }
        }
        failClosedShell(preservePending = false)
        // Read after teardown so the result carries the generation left by the clear.
        val after = snapshotInternalPreview()
        return AttachmentResult(
            ok = true,
            code = "FIX99_CONTROLLED_SHELL_CLEARED",
            state = "UNMOUNTED",
            generation = after.generation,
        )
    }

    internal fun controlledShellSnapshot(): AttachmentResult {
        val state = snapshotInternalPreview()
        // All four must hold: for example, an attached shell whose preview state is UNMOUNTED
        // counts as hidden and is torn down.
        val visible = shellAttached &&
            window.decorView.visibility == View.VISIBLE &&
            state.visible &&
            state.state in setOf(
                "FRESH",
                "STALE",
            )
        if (!visible) {
            failClosedShell(preservePending = true)
            val hidden = snapshotInternalPreview()
            return AttachmentResult(
                ok = false,
                code = "FIX99_CONTROLLED_SHELL_HIDDEN",
                state = "UNMOUNTED",
                generation = hidden.generation,
            )
        }
        // For example, 21 items is blocked, and unlike the hidden path this also drops the pending
        // bundle.
        if (state.itemCount !in 0..20) {
            return blocked("FIX99_ITEM_COUNT_INVALID")
        }
        return AttachmentResult(
            ok = true,
            code = "FIX99_CONTROLLED_SHELL_ATTACHED",
            state = state.state,
            generation = state.generation,
            userId = shellAttachedUserId,
            itemCount = state.itemCount,
            projectionSha256 = state.projectionSha256,
            sourceContentSha256 = state.sourceContentSha256,
        )
    }

    override fun onStop() {
        shellAttached = false
        shellAttachedUserId = 0L
        // The window is hidden before the parent's onStop runs.
        window.decorView.setVisibility(View.GONE)
        super.onStop()
    }

    override fun onDestroy() {
        shellAttached = false
        shellAttachedUserId = 0L
        pendingSystemState = null
        window.decorView.setVisibility(View.GONE)
        super.onDestroy()
    }

    private fun blocked(code: String): AttachmentResult {
        failClosedShell(preservePending = false)
        // If the snapshot throws, the result falls back to generation 0.
        val state = runCatching { snapshotInternalPreview() }.getOrNull()
        return AttachmentResult(
            ok = false,
            code = code,
            state = "UNMOUNTED",
            generation = state?.generation ?: 0L,
        )
    }

    private fun failClosedShell(preservePending: Boolean) {
        shellAttached = false
        shellAttachedUserId = 0L
        window.decorView.setVisibility(View.GONE)
        // A snapshot failure leaves before null, so no clear is attempted.
        val before = runCatching { snapshotInternalPreview() }.getOrNull()
        if (before != null && before.state != "UNMOUNTED") {
            runCatching { clearInternalPreview(before.generation) }
        }
        runCatching { snapshotInternalPreview() }
        if (!preservePending) {
            pendingSystemState = null
        }
    }
}
