/*
 * Hosts an internal, read-only preview of a store item list inside one activity and keeps what is
 * shown consistent with a separate lifecycle object. Mount and rebind requests pass a preflight
 * gate and ask the lifecycle to transition. The result is accepted only when its state, item
 * count, hashes and the physical host agree, and only then is the host made visible. Every failure
 * path, onStop and onDestroy run a teardown that unmounts through the lifecycle, unmounts and
 * hides the host, and resets the status text. Snapshots re-check the same agreement and tear down
 * on any mismatch, and saved state is captured only while a checked preview is visible.
 */
package com.evdatra.app

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

open class UserStorePublicReadOnlyItemListInternalPreviewActivityR617Fix97 : Activity() {
    /**
     * Outcome of a mount, rebind or clear call. Results built by failClosed report UNMOUNTED, zero
     * items and empty hashes, with the generation read from the lifecycle when it exists.
     */
    data class PreviewResult(
        val ok: Boolean,
        val code: String,
        val state: String = "UNMOUNTED",
        val generation: Long = 0L,
        val itemCount: Int = 0,
        val projectionSha256: String = "",
        val sourceContentSha256: String = ""
    )

    /**
     * Checked view of the preview. visible is true only when the lifecycle and the physical host
     * agree on a mounted FRESH or STALE preview with valid hashes.
     */
    data class PreviewSnapshot(
        val state: String,
        val generation: Long,
        val visible: Boolean,
        val childCount: Int,
        val exactFix94Child: Boolean,
        val itemCount: Int,
        val projectionSha256: String,
        val sourceContentSha256: String
    )

    private lateinit var host: UserStorePublicReadOnlyItemListHostR617Fix95
    private lateinit var lifecycle: UserStorePublicReadOnlyItemListHostLifecycleR617Fix96
    private lateinit var stateRestore: UserStorePublicReadOnlyItemListInternalPreviewStateRestoreR617Fix98
    /**
     * User id of the last accepted preview, read when saving state. 0 means none, and
     * forceVisualHidden resets it on every hide.
     */
    private var currentPreviewUserId: Long = 0L
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        host = UserStorePublicReadOnlyItemListHostR617Fix95(this)
        lifecycle = UserStorePublicReadOnlyItemListHostLifecycleR617Fix96(applicationContext, host)
        stateRestore = UserStorePublicReadOnlyItemListInternalPreviewStateRestoreR617Fix98(applicationContext, this)
        status = TextView(this).apply {
            text = "Bản xem trước danh sách cửa hàng chưa khả dụng"
            textSize = 14f
            setTextColor(Color.parseColor("#667085"))
            gravity = Gravity.CENTER_HORIZONTAL
            isClickable = false; isLongClickable = false; isFocusable = false
        }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            isClickable = false; isLongClickable = false; isFocusable = false
            // Blocks focus for the host and the status text, so the preview stays non-interactive.
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            setPadding(dp(16), dp(24), dp(16), dp(24))
            addView(status, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(host, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(12)
            })
        }
        host.visibility = View.GONE
        setContentView(root)
        // The host starts GONE and this teardown runs before any restore, so a restored preview
        // begins from an unmounted state.
        forceHiddenUnmounted()
        if (savedInstanceState != null) stateRestore.restore(savedInstanceState)
    }

    /**
     * Requires the lifecycle to be UNMOUNTED first. A mount over an existing preview fails closed
     * and tears that preview down rather than stacking a second one.
     */
    internal fun mountInternalPreview(userId: Long, expectedGeneration: Long, nowWallMs: Long = System.currentTimeMillis()): PreviewResult {
        if (!preflight(userId)) return failClosed("FIX97_POLICY_PREFLIGHT_FAILED")
        val before = lifecycle.snapshot()
        if (before.state != UserStorePublicReadOnlyItemListHostLifecycleR617Fix96.State.UNMOUNTED) return failClosed("FIX97_MOUNT_REQUIRES_UNMOUNTED")
        return accept(lifecycle.mount(userId, expectedGeneration, nowWallMs), "FIX97_INTERNAL_PREVIEW_MOUNTED", userId)
    }

    /**
     * Only valid while something is mounted. Rebinding from UNMOUNTED fails closed, which keeps
     * mount as the only entry into a mounted state.
     */
    internal fun rebindInternalPreview(userId: Long, expectedGeneration: Long, nowWallMs: Long = System.currentTimeMillis()): PreviewResult {
        if (!preflight(userId)) return failClosed("FIX97_POLICY_PREFLIGHT_FAILED")
        if (lifecycle.snapshot().state == UserStorePublicReadOnlyItemListHostLifecycleR617Fix96.State.UNMOUNTED) return failClosed("FIX97_REBIND_REQUIRES_MOUNTED")
        return accept(lifecycle.rebind(userId, expectedGeneration, nowWallMs), "FIX97_INTERNAL_PREVIEW_REBOUND", userId)
    }

    internal fun clearInternalPreview(expectedGeneration: Long): PreviewResult {
        // Checked because clear may be called before onCreate has built the lifecycle. It still
        // reports success as already clear.
        if (!::lifecycle.isInitialized) { forceHiddenUnmounted(); return PreviewResult(true, "FIX97_INTERNAL_PREVIEW_ALREADY_CLEAR") }
        val before = lifecycle.snapshot()
        if (before.state == UserStorePublicReadOnlyItemListHostLifecycleR617Fix96.State.UNMOUNTED) {
            forceHiddenUnmounted(); return PreviewResult(true, "FIX97_INTERNAL_PREVIEW_ALREADY_CLEAR", "UNMOUNTED", before.generation, 0)
        }
        // The host is hidden whatever unmount returns. A failed or non-UNMOUNTED result then goes
        // through failClosed for the full teardown; for example, a lifecycle code X becomes
        // FIX97_FIX96_X.
        val tr = lifecycle.unmount(expectedGeneration); forceVisualHidden()
        return if (tr.ok && tr.state == UserStorePublicReadOnlyItemListHostLifecycleR617Fix96.State.UNMOUNTED) PreviewResult(true, "FIX97_INTERNAL_PREVIEW_CLEARED", "UNMOUNTED", tr.generation, 0) else failClosed("FIX97_FIX96_${tr.code}")
    }

    internal fun snapshotInternalPreview(): PreviewSnapshot {
        if (!::lifecycle.isInitialized || !::host.isInitialized) return PreviewSnapshot("UNMOUNTED", 0L, false, 0, false, 0, "", "")
        val s = lifecycle.snapshot()
        val mounted = s.state != UserStorePublicReadOnlyItemListHostLifecycleR617Fix96.State.UNMOUNTED
        // Physical side of the check: the host must report mounted, be VISIBLE, and hold exactly
        // one child that the lifecycle flags as the exact expected child.
        val physical = host.isMounted() && host.visibility == View.VISIBLE && s.childCount == 1 && s.exactFix94Child
        // The lifecycle and the view disagree, so this tears down and reports the generation and
        // child facts read after the teardown rather than the earlier ones.
        if (mounted != physical) { forceHiddenUnmounted(); val r = lifecycle.snapshot(); return PreviewSnapshot("UNMOUNTED", r.generation, false, r.childCount, r.exactFix94Child, 0, "", "") }
        if (!mounted) { forceVisualHidden(); return PreviewSnapshot("UNMOUNTED", s.generation, false, s.childCount, s.exactFix94Child, 0, "", "") }
        // A mounted state other than FRESH or STALE, more than 20 items, or a hash that is not 64
        // lowercase hex digits also forces teardown.
        if (!setOf("FRESH", "STALE").contains(s.state.name) || s.itemCount !in 0..20 || !validSha(s.projectionSha256) || !validSha(s.sourceContentSha256)) { forceHiddenUnmounted(); val r = lifecycle.snapshot(); return PreviewSnapshot("UNMOUNTED", r.generation, false, r.childCount, r.exactFix94Child, 0, "", "") }
        return PreviewSnapshot(s.state.name, s.generation, true, s.childCount, s.exactFix94Child, s.itemCount, s.projectionSha256, s.sourceContentSha256)
    }

    /**
     * Calling snapshotInternalPreview here can itself tear the preview down on a mismatch. State
     * is stored only for a visible FRESH or STALE preview, and only if capture returns a bundle.
     */
    override fun onSaveInstanceState(outState: Bundle) { if (::stateRestore.isInitialized && snapshotInternalPreview().let { it.visible && setOf("FRESH","STALE").contains(it.state) }) stateRestore.capture(currentPreviewUserId)?.let { outState.putBundle("fix98_store_public_read_only_item_list_internal_preview_state", it) }; super.onSaveInstanceState(outState) }
    /**
     * Teardown on stop means a preview does not survive the activity leaving the screen and must
     * be mounted again afterwards.
     */
    override fun onStop() { forceHiddenUnmounted(); super.onStop() }
    override fun onDestroy() { forceHiddenUnmounted(); super.onDestroy() }

    // The internal preview is disabled: preflight always fails closed.
    private fun preflight(userId: Long): Boolean {
        return false
    }

    private fun accept(tr: UserStorePublicReadOnlyItemListHostLifecycleR617Fix96.TransitionResult, code: String, userId: Long): PreviewResult {
        if (!tr.ok) return failClosed("FIX97_FIX96_${tr.code}")
        // State is checked before count. A STALE result with 21 items yields
        // FIX97_ITEM_COUNT_INVALID, while an unknown state yields FIX97_STATE_INVALID whatever its
        // count.
        if (!setOf("FRESH", "STALE").contains(tr.state.name) || tr.itemCount !in 0..20) return failClosed("FIX97_${if (tr.state.name !in setOf("FRESH","STALE")) "STATE" else "ITEM_COUNT"}_INVALID")
        if (!validSha(tr.projectionSha256) || !validSha(tr.sourceContentSha256)) return failClosed("FIX97_HASH_LINEAGE_INVALID")
        val s = lifecycle.snapshot()
        // The transition result is not relied on alone: a new snapshot must match its state and
        // generation, and the host must hold the single expected child.
        if (s.state != tr.state || s.generation != tr.generation || s.childCount != 1 || !s.exactFix94Child || !host.isMounted()) return failClosed("FIX97_FIX96_PHYSICAL_STATE_INVALID")
        // Visibility, status text and the user id change only after every check passes, so a
        // failure never leaves a half-shown preview.
        host.visibility = View.VISIBLE
        applyStatus(s.state.name, s.itemCount)
        currentPreviewUserId = userId
        return PreviewResult(true, code, s.state.name, s.generation, s.itemCount, s.projectionSha256, s.sourceContentSha256)
    }

    /**
     * runCatching keeps a throwing snapshot from replacing the failure code; the generation then
     * falls back to 0.
     */
    private fun failClosed(code: String): PreviewResult { forceHiddenUnmounted(); return PreviewResult(false, code, "UNMOUNTED", if (::lifecycle.isInitialized) runCatching { lifecycle.snapshot().generation }.getOrDefault(0L) else 0L, 0) }

    private fun forceHiddenUnmounted() {
        if (::lifecycle.isInitialized) {
            // Passes the generation just read from the lifecycle rather than one from a caller. An
            // already unmounted lifecycle is only reconciled.
            runCatching { val s = lifecycle.snapshot(); if (s.state != UserStorePublicReadOnlyItemListHostLifecycleR617Fix96.State.UNMOUNTED) lifecycle.unmount(s.generation) else lifecycle.reconcile() }
        }
        // Each step is wrapped, so one throwing call does not skip the later ones. The host is
        // unmounted, hidden and made non-interactive even if the lifecycle step failed.
        if (::host.isInitialized) { runCatching { host.unmount() }; host.visibility = View.GONE; host.isClickable = false; host.isLongClickable = false; host.isFocusable = false }
        // Reconcile runs again after the host's direct unmount, so it comes after every view
        // change made above.
        if (::lifecycle.isInitialized) runCatching { lifecycle.reconcile() }
        forceVisualHidden()
    }

    private fun forceVisualHidden() {
        // Hides without unmounting. It is used where the lifecycle is already, or is about to be,
        // UNMOUNTED and only the view, status and saved user id need resetting.
        currentPreviewUserId = 0L
        if (::host.isInitialized) host.visibility = View.GONE
        if (::status.isInitialized) status.text = "Bản xem trước danh sách cửa hàng chưa khả dụng"
    }

    private fun applyStatus(state: String, count: Int) {
        // For example, FRESH with 3 items gives the first prefix followed by 3 and the suffix;
        // every other state uses the second prefix.
        status.text = (if (state == "FRESH") "Bản xem trước nội bộ · Dữ liệu mới · " else "Bản xem trước nội bộ · Dữ liệu cũ · ") + "$count cửa hàng"
    }

    /**
     * Uppercase hex, or any length other than 64, fails because matches requires the whole string
     * to fit.
     */
    private fun validSha(v: String) = Regex("[0-9a-f]{64}").matches(v)
    /**
     * Rounds to the nearest pixel: 16 at density 1.5 gives 24.5, truncated to 24; at density 2 it
     * gives 32.5, so 32.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()
}
