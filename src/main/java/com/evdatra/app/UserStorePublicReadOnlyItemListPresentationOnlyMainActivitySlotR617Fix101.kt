/*
 * A FrameLayout that stays hidden and non-interactive and allows one child of the bridge type,
 * added or removed only through attachExact and clearExact. Those methods raise mutatingExactly
 * around the platform add and remove calls. onViewAdded and onViewRemoved throw while the flag is
 * down, so any other add or remove fails. hasExact and hasExactChildBridge let callers check the
 * single-child rule.
 */
package com.evdatra.app

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/** Reserve-only parent. Accepts exactly one direct bridge child. */
class UserStorePublicReadOnlyItemListPresentationOnlyMainActivitySlotR617Fix101 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    /**
     * Raised only inside try blocks and lowered in finally, so an exception cannot leave it
     * raised.
     */
    private var mutatingExactly = false

    init {
        visibility = View.GONE
        isClickable = false
        isLongClickable = false
        isFocusable = false
        // Keeps focus from reaching the bridge child; lockSlot reapplies this after every
        // mutation.
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }

    internal fun attachExact(
        surface: UserStorePublicReadOnlyItemListMainActivitySurfaceBridgeR617Fix101,
    ) {
        // check throws IllegalStateException with this message when the precondition fails.
        check(childCount == 0 && surface.parent == null) { "FIX101_SLOT_NOT_EMPTY" }
        mutatingExactly = true
        try {
            addView(surface, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        } finally {
            mutatingExactly = false
        }
        visibility = View.VISIBLE
        lockSlot()
    }

    internal fun clearExact() {
        mutatingExactly = true
        try {
            removeAllViews()
        } finally {
            mutatingExactly = false
        }
        visibility = View.GONE
        lockSlot()
    }

    /**
     * Needs both the child list and the surface's parent to point at this exact instance.
     */
    internal fun hasExact(surface: UserStorePublicReadOnlyItemListMainActivitySurfaceBridgeR617Fix101): Boolean =
        childCount == 1 && getChildAt(0) === surface && surface.parent === this

    /**
     * Checks only the child's type, not a particular bridge instance.
     */
    internal fun hasExactChildBridge(): Boolean =
        childCount == 1 && getChildAt(0) is UserStorePublicReadOnlyItemListMainActivitySurfaceBridgeR617Fix101 &&
            getChildAt(0).parent === this

    override fun onViewAdded(child: View?) {
        super.onViewAdded(child)
        // Runs after super has added the child, so a first child gives childCount 1 and a second
        // gives 2, which is rejected.
        if (!mutatingExactly || child !is UserStorePublicReadOnlyItemListMainActivitySurfaceBridgeR617Fix101 || childCount != 1) {
            throw IllegalStateException("FIX101_SLOT_ARBITRARY_CHILD_REJECTED")
        }
    }

    override fun onViewRemoved(child: View?) {
        super.onViewRemoved(child)
        // Any removal outside clearExact throws, including a direct removeAllViews call.
        if (!mutatingExactly) throw IllegalStateException("FIX101_SLOT_EXTERNAL_REMOVE_REJECTED")
    }

    private fun lockSlot() {
        isClickable = false
        isLongClickable = false
        isFocusable = false
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }
}
