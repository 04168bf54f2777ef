/*
 * A FrameLayout that accepts one controlled shell surface, and only through its own attach and
 * clear methods. attachExact and clearExact set internalMutation around addView and
 * removeAllViews. onViewAdded and onViewRemoved throw when a change happens outside those windows,
 * when the child is of another type, or when it would be a second child. The slot starts hidden,
 * non-interactive and blocking descendant focus, becomes visible after a successful attach, and is
 * hidden again on clear.
 */
package com.evdatra.app

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/** Exact-child owner for the narrow MainActivity shell slot. */
class UserStorePublicPresentationOnlyMainActivitySlotR617Fix91 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    /**
     * True only while this class adds or removes views; finally resets it even when the add
     * throws.
     */
    private var internalMutation = false

    init {
        visibility = View.GONE
        isClickable = false
        isLongClickable = false
        isFocusable = false
        descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
    }

    internal fun attachExact(surface: UserStorePublicControlledShellSurfaceR617Fix89) {
        // Precondition: the slot is empty and the surface has no parent, otherwise an
        // IllegalStateException is thrown.
        check(childCount == 0 && surface.parent == null) { "FIX91_SLOT_NOT_EMPTY" }
        internalMutation = true
        try {
            addView(surface, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        } finally {
            internalMutation = false
        }
        // Visibility changes only after the add returns, so a rejected add leaves the slot hidden.
        visibility = View.VISIBLE
    }

    internal fun clearExact() {
        internalMutation = true
        try { removeAllViews() } finally { internalMutation = false }
        visibility = View.GONE
        isClickable = false
        isLongClickable = false
        isFocusable = false
    }

    /**
     * Requires one child that is this exact surface instance, with this slot as its parent.
     */
    internal fun hasExact(surface: UserStorePublicControlledShellSurfaceR617Fix89): Boolean =
        childCount == 1 && getChildAt(0) === surface && surface.parent === this

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        // This runs after the child is added, and the exception propagates out of addView to the
        // caller.
        if (!internalMutation || child !is UserStorePublicControlledShellSurfaceR617Fix89 || childCount != 1) {
            throw IllegalStateException("FIX91_ARBITRARY_CHILD_REJECTED")
        }
    }

    override fun onViewRemoved(child: View) {
        super.onViewRemoved(child)
        if (!internalMutation) throw IllegalStateException("FIX91_EXTERNAL_REMOVE_REJECTED")
    }
}
