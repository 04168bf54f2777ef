/*
 * Hosts at most one offline tile view in a FrameLayout and keeps itself out of click, long-click
 * and focus handling. Every mount request clears the host and answers with a failed MountResult.
 * Unmount and window detachment both use one private routine that removes children and forgets the
 * tracked tile. onViewAdded checks every child as it is added, so any view other than the tracked
 * tile throws.
 */
package com.evdatra.app

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * FIX85 — R617 Store Public offline tile host.
 *
 * Accepts only one FIX84 tile view as its child and rejects any other child.
 */
class UserStorePublicOfflineTileHostR617Fix85 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var mountedTile: UserStorePublicShellOfflineTileViewR617Fix84? = null

    /**
     * Blocking descendant focus also stops the tile's inner views from taking focus.
     */
    init {
        isClickable = false
        isLongClickable = false
        isFocusable = false
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
    }

    fun mount(
        userId: Long,
        binding: UserStorePublicShellPresentationBindingR617Fix83.Binding
    ): MountResult {
        isClickable = false
        isLongClickable = false
        isFocusable = false
        // Mounting is always refused in this build.
        return blocked("FIX85_APP_VERSION_MISMATCH")
    }

    fun unmount(): MountResult {
        unmountInternal()
        return MountResult(ok = true, code = "FIX85_TILE_UNMOUNTED", state = "UNMOUNTED")
    }

    /**
     * Compares by identity, so it is true only when the tracked tile is the single child; the tile
     * plus any other view reads as not mounted.
     */
    fun isMounted(): Boolean = mountedTile != null && childCount == 1 && getChildAt(0) === mountedTile

    override fun onDetachedFromWindow() {
        unmountInternal()
        super.onDetachedFromWindow()
    }

    override fun onViewAdded(child: View?) {
        super.onViewAdded(child)
        // Runs after super, so the child is already attached when the exception is thrown. A view
        // passes only if it is the tracked instance, is the tile type and is the sole child.
        if (child == null || child !== mountedTile || child !is UserStorePublicShellOfflineTileViewR617Fix84 || childCount != 1) {
            throw IllegalStateException("FIX85_ARBITRARY_CHILD_REJECTED")
        }
    }

    private fun blocked(reason: String): MountResult {
        unmountInternal()
        return MountResult(ok = false, code = reason, state = "UNMOUNTED")
    }

    private fun unmountInternal() {
        // removeAllViews is skipped on an empty host, and the tracked tile is cleared either way.
        if (childCount > 0) removeAllViews()
        mountedTile = null
    }

    data class MountResult(
        val ok: Boolean,
        val code: String,
        val state: String = "UNMOUNTED"
    )
}
