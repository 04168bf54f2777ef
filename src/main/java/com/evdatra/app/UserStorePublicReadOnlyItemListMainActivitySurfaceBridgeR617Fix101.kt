/*
 * Shows a single lifecycle-managed item host only while a mount through that lifecycle matches a
 * freshly computed offline projection for the same user. Attaching clears prior state, checks the
 * policy gate and projection, mounts, cross-checks state, item count and both hashes, then makes
 * the views visible and returns through snapshot. snapshot recomputes the projection on each call
 * and compares it with the lifecycle's recorded state. Every failure goes through blocked, which
 * hides and unmounts the surface; attachedUserId ties later snapshots to the attaching user.
 */
package com.evdatra.app

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/**
 * View-backed public item surface bridge.
 *
 * The bridge cannot render or accept an arbitrary View: its only child is a FIX96 lifecycle host,
 * and any external add or remove of children is rejected.
 */
class UserStorePublicReadOnlyItemListMainActivitySurfaceBridgeR617Fix101 @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
  /**
   * The only child this bridge ever adds; lifecycle mounts and unmounts it and reports its state.
   */
  private val host = UserStorePublicReadOnlyItemListHostR617Fix95(context)
  private val lifecycle = UserStorePublicReadOnlyItemListHostLifecycleR617Fix96(context, host)
  /**
   * 0 means nothing is attached; snapshot rejects any id that is 0 or below, or that differs from
   * this.
   */
  private var attachedUserId: Long = 0L
  /**
   * True only around the addView in init, so the child hooks can tell the bridge's own change from
   * an external one.
   */
  private var internalMutation = false

  /**
   * Failure results set only ok=false and a code, leaving UNMOUNTED, zero counts and empty hashes.
   */
  data class SurfaceSnapshot(
    val ok: Boolean,
    val code: String,
    val state: String = "UNMOUNTED",
    val userId: Long = 0L,
    val generation: Long = 0L,
    val surfaceIdentity: Int = 0,
    val itemCount: Int = 0,
    val projectionSha256: String = "",
    val sourceContentSha256: String = ""
  )

  init {
    visibility = View.GONE
    isClickable = false
    isLongClickable = false
    isFocusable = false
    descendantFocusability = FOCUS_BLOCK_DESCENDANTS
    /**
     * The finally resets the flag even when onViewAdded throws during addView.
     */
    internalMutation = true
    try {
      addView(host, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    } finally {
      internalMutation = false
    }
    host.visibility = View.GONE
  }

  override fun onViewAdded(child: View) {
    super.onViewAdded(child)
    // Runs after insertion; a foreign child, or the host arriving as a second child (childCount
    // 2), throws.
    if (!internalMutation || child !== host || childCount != 1) throw IllegalStateException("FIX101_ARBITRARY_CHILD_REJECTED")
  }

  override fun onViewRemoved(child: View) {
    super.onViewRemoved(child)
    // Any removal while the flag is false throws.
    if (!internalMutation) throw IllegalStateException("FIX101_EXTERNAL_CHILD_REMOVE_REJECTED")
  }

  /**
   * Mount from the current local FIX93 projection through the FIX96 lifecycle.
   * The mounted state, item count and source/projection hashes must exactly match the current projection.
   */
  internal fun attachFromCurrentLocalSnapshot(currentUserId: Long, nowWallMs: Long = System.currentTimeMillis()): SurfaceSnapshot {
    // Starts from a cleared surface so an earlier mount cannot fail the UNMOUNTED check below.
    clearInternal()
    if (!policiesActive(currentUserId)) return blocked("FIX101_POLICY_CHAIN_REQUIRED")
    val projection = UserStorePublicReadOnlyItemProjectionR617Fix93.project(context.applicationContext, currentUserId, "OFFLINE", nowWallMs)
    if (!projection.ok || projection.state !in setOf("FRESH", "STALE")) return blocked("FIX101_FIX93_CURRENT_PROJECTION_REQUIRED")
    val before = lifecycle.snapshot()
    if (before.state != UserStorePublicReadOnlyItemListHostLifecycleR617Fix96.State.UNMOUNTED) return blocked("FIX101_BRIDGE_MUST_START_UNMOUNTED")
    // Mounts against the generation just observed.
    val mounted = lifecycle.mount(currentUserId, before.generation, nowWallMs)
    if (!mounted.ok || mounted.state.name !in setOf("FRESH", "STALE")) return blocked("FIX101_FIX96_MOUNT_FAILED_${mounted.code}")
    // Hash comparisons ignore case, so upper- and lowercase hex of the same digest match.
    if (mounted.state.name != projection.state || mounted.itemCount != projection.itemCount || !mounted.projectionSha256.equals(projection.projectionSha256, true) || !mounted.sourceContentSha256.equals(projection.sourceContentSha256, true)) {
      return blocked("FIX101_CURRENT_PROJECTION_LINEAGE_MISMATCH")
    }
    val state = lifecycle.snapshot()
    // Re-reads the lifecycle to confirm the generation held and exactly one expected child is
    // mounted.
    if (state.state != mounted.state || state.generation != mounted.generation || state.childCount != 1 || !state.exactFix94Child || !host.isMounted()) return blocked("FIX101_PHYSICAL_STATE_INVALID")
    attachedUserId = currentUserId
    host.visibility = View.VISIBLE
    visibility = View.VISIBLE
    lockSurface()
    // The attach result passes the same checks as later calls, including a second projection.
    return snapshot(currentUserId, nowWallMs)
  }

  /** Reconcile the physical child against the current local projection. */
  internal fun snapshot(currentUserId: Long, nowWallMs: Long = System.currentTimeMillis()): SurfaceSnapshot {
    if (currentUserId <= 0L || attachedUserId != currentUserId) return blocked("FIX101_ATTACHED_USER_MISMATCH")
    if (!policiesActive(currentUserId)) return blocked("FIX101_CURRENT_POLICY_CHAIN_REQUIRED")
    val state = lifecycle.snapshot()
    if (state.state.name !in setOf("FRESH", "STALE") || state.generation <= 0L || state.childCount != 1 || !state.exactFix94Child || !host.isMounted() || host.visibility != View.VISIBLE || visibility != View.VISIBLE) return blocked("FIX101_SURFACE_NOT_STABLE")
    // Accepts 0 to 20 items and hashes of exactly 64 hex digits.
    if (state.itemCount !in 0..20 || !validSha(state.projectionSha256) || !validSha(state.sourceContentSha256)) return blocked("FIX101_LINEAGE_INVALID")
    val current = UserStorePublicReadOnlyItemProjectionR617Fix93.project(context.applicationContext, currentUserId, "OFFLINE", nowWallMs)
    if (!current.ok || current.state != state.state.name || current.itemCount != state.itemCount || !current.projectionSha256.equals(state.projectionSha256, true) || !current.sourceContentSha256.equals(state.sourceContentSha256, true)) return blocked("FIX101_MOUNT_TIME_CURRENT_PROJECTION_DRIFT")
    lockSurface()
    // Hashes are lowercased; surfaceIdentity is this bridge instance's identity hash.
    return SurfaceSnapshot(true, "FIX101_VIEW_BACKED_SURFACE_ADMISSIBLE", state.state.name, currentUserId, state.generation, System.identityHashCode(this), state.itemCount, state.projectionSha256.lowercase(), state.sourceContentSha256.lowercase())
  }

  internal fun clear(): SurfaceSnapshot { clearInternal(); return SurfaceSnapshot(true, "FIX101_VIEW_BACKED_SURFACE_CLEARED") }
  /**
   * Clears before super so a detached bridge keeps no mounted host.
   */
  override fun onDetachedFromWindow() { clearInternal(); super.onDetachedFromWindow() }

  private fun policiesActive(@Suppress("UNUSED_PARAMETER") userId: Long): Boolean = false
  /**
   * A failed snapshot also hides a previously attached surface.
   */
  private fun blocked(code: String): SurfaceSnapshot { clearInternal(); return SurfaceSnapshot(false, code) }

  private fun clearInternal() {
    // Unmounts at the current generation if mounted, else reconciles; runCatching keeps one
    // failure from skipping later steps or the final hiding.
    runCatching { val s = lifecycle.snapshot(); if (s.state != UserStorePublicReadOnlyItemListHostLifecycleR617Fix96.State.UNMOUNTED) lifecycle.unmount(s.generation) else lifecycle.reconcile() }
    runCatching { host.unmount() }
    runCatching { lifecycle.reconcile() }
    attachedUserId = 0L; host.visibility = View.GONE; visibility = View.GONE; lockSurface()
  }
  /**
   * Reapplied after every transition so the bridge and host stay non-interactive.
   */
  private fun lockSurface() { isClickable = false; isLongClickable = false; isFocusable = false; descendantFocusability = FOCUS_BLOCK_DESCENDANTS; host.isClickable = false; host.isLongClickable = false; host.isFocusable = false }
  private fun validSha(v: String) = v.matches(Regex("[0-9a-fA-F]{64}"))
}
