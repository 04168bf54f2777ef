/*
 * A FrameLayout that may hold at most one child, the item-list view recorded in mountedList.
 * onViewAdded throws for any other child. onViewRemoved and clearInternal drop the reference and
 * hide the host. mount locks the host, clears it and returns a failed result, so the host stays
 * hidden and empty. unmount and window detach also clear it.
 */
package com.evdatra.app

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * Internal mount foundation for exactly one FIX94 item-list UI.
 *
 * The FrameLayout itself is non-interactive and mount/unmount are internal Kotlin-only operations.
 */
class UserStorePublicReadOnlyItemListHostR617Fix95 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /**
     * The defaults describe an unmounted, non-interactive outcome; the results built here set only
     * ok and code.
     */
    data class MountResult(
        val ok: Boolean,
        val code: String,
        val state: String = "UNMOUNTED",
        val itemCount: Int = 0,
        val projectionSha256: String = "",
        val sourceContentSha256: String = "",
        val clickEnabled: Boolean = false,
        val navigationAllowed: Boolean = false,
        val webViewAllowed: Boolean = false,
        val networkFetchAllowed: Boolean = false,
        val mediaFetchAllowed: Boolean = false,
    )

    /**
     * Must point at a view before it is added, or onViewAdded throws.
     */
    private var mountedList: UserStorePublicReadOnlyItemListViewR617Fix94? = null

    init {
        // Starts hidden and non-interactive, so nothing is visible or focusable before a mount.
        visibility = View.GONE
        isClickable = false
        isLongClickable = false
        isFocusable = false
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
    }

    override fun onViewAdded(child: View?) {
        super.onViewAdded(child)
        // childCount already includes the new child here, so adding a second view makes it 2 and
        // throws.
        if (child !== mountedList || child !is UserStorePublicReadOnlyItemListViewR617Fix94 ||
            childCount != 1
        ) throw IllegalStateException("FIX95_ARBITRARY_CHILD_REJECTED")
    }

    override fun onViewRemoved(child: View?) {
        super.onViewRemoved(child)
        // Only removing the tracked view resets the host; other removals leave it as is.
        if (child === mountedList) {
            mountedList = null
            visibility = View.GONE
        }
    }

    /** Fails closed in this build: the host is locked, cleared and left hidden. */
    internal fun mount(
        userId: Long,
        connectivity: String = "OFFLINE",
        nowWallMs: Long = System.currentTimeMillis(),
    ): MountResult {
        // blocked also calls clearInternal, which locks again, so the host ends locked, empty and
        // GONE.
        lockHost()
        return blocked("FIX95_APP_VERSION_MISMATCH")
    }

    /**
     * This always reports success, even when nothing was mounted.
     */
    internal fun unmount(): MountResult {
        clearInternal()
        return MountResult(true, "FIX95_ITEM_LIST_UNMOUNTED")
    }

    /**
     * All three conditions must hold. Every clear sets the host GONE, so this is false after any
     * clear.
     */
    internal fun isMounted(): Boolean =
        mountedList?.let { childCount == 1 && getChildAt(0) === it && visibility == View.VISIBLE } == true

    override fun onDetachedFromWindow() {
        // Detaching must never keep stale child references reachable.
        clearInternal()
        super.onDetachedFromWindow()
    }

    private fun blocked(code: String): MountResult {
        clearInternal()
        return MountResult(false, code)
    }

    private fun clearInternal() {
        // removeAllViews fires onViewRemoved, which already nulls mountedList. The next line
        // covers the case where there were no children.
        if (childCount > 0) removeAllViews()
        mountedList = null
        visibility = View.GONE
        lockHost()
    }

    private fun lockHost() {
        isClickable = false
        isLongClickable = false
        isFocusable = false
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
    }
}
