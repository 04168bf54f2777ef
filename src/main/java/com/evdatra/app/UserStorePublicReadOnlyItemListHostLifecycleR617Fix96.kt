/*
 * Keeps a generation-numbered lifecycle for a read-only list host in step with whether the host is
 * really attached. Every public call first runs reconcilePhysicalState. That step unmounts the
 * host, clears the item count and hashes, and bumps the generation whenever tracked state and the
 * host disagree or the recorded lineage is malformed. Mutating calls take the caller's expected
 * generation, and rejections go through failClosed, which also leaves the host cleared and the
 * generation incremented. Callers must therefore re-read the generation from the returned result
 * or a snapshot before their next call.
 */
package com.evdatra.app

import android.content.Context

/**
 * Lifecycle owner for the read-only item list host. It reconciles the host's
 * physical attachment before trusting its own state and fails closed to a
 * cleared host. Only a single Fix94 view child counts as a valid mount.
 */
class UserStorePublicReadOnlyItemListHostLifecycleR617Fix96(
    private val context: Context,
    private val host: UserStorePublicReadOnlyItemListHostR617Fix95,
) {
    enum class State { UNMOUNTED, FRESH, STALE }

    data class TransitionResult(
        val ok: Boolean,
        val code: String,
        val state: State,
        val generation: Long,
        val replacedPrevious: Boolean = false,
        val itemCount: Int = 0,
        val projectionSha256: String = "",
        val sourceContentSha256: String = "",
    )

    data class Snapshot(
        val state: State,
        val generation: Long,
        val childCount: Int,
        val exactFix94Child: Boolean,
        val itemCount: Int,
        val projectionSha256: String,
        val sourceContentSha256: String,
    )

    /**
     * Incremented on every teardown, failed ones included, so any generation a caller holds goes
     * stale after a state change.
     */
    private var generation: Long = 0L
    private var itemCount: Int = 0
    private var state: State = State.UNMOUNTED
    private var projectionSha256: String = ""
    private var sourceContentSha256: String = ""

    fun snapshot(): Snapshot {
        reconcilePhysicalState()
        // Evaluated only after reconciliation, so it describes the host once any mismatch has
        // already been torn down.
        val exact = host.childCount == 1 && host.getChildAt(0) is UserStorePublicReadOnlyItemListViewR617Fix94
        return Snapshot(state, generation, host.childCount, exact, itemCount, projectionSha256, sourceContentSha256)
    }

    fun mount(userId: Long, expectedGeneration: Long, nowWallMs: Long = System.currentTimeMillis()): TransitionResult {
        reconcilePhysicalState()
        // Mount is accepted only from UNMOUNTED; otherwise the current content is torn down rather
        // than kept.
        if (state != State.UNMOUNTED) return failClosed("FIX96_MOUNT_REQUIRES_UNMOUNTED")
        return transition(userId, expectedGeneration, nowWallMs, rebind = false)
    }

    fun rebind(userId: Long, expectedGeneration: Long, nowWallMs: Long = System.currentTimeMillis()): TransitionResult {
        reconcilePhysicalState()
        if (state == State.UNMOUNTED) return failClosed("FIX96_REBIND_REQUIRES_MOUNTED")
        return transition(userId, expectedGeneration, nowWallMs, rebind = true)
    }

    fun unmount(expectedGeneration: Long): TransitionResult {
        reconcilePhysicalState()
        // Example: with generation 3, unmount(3) clears the host and returns generation 4 with ok
        // true; unmount(2) also clears it through failClosed and likewise returns 4, but with ok
        // false.
        if (expectedGeneration != generation) return failClosed("FIX96_STALE_GENERATION")
        host.unmount()
        clearLineage()
        state = State.UNMOUNTED
        generation += 1L
        return result(true, "FIX96_UNMOUNTED")
    }

    /** Reconciles the tracked state with the host's physical attachment. */
    fun reconcile(): TransitionResult {
        val before = state
        val changed = reconcilePhysicalState()
        // replacedPrevious compares only the state, so a host found attached while state was
        // already UNMOUNTED reports the reconciled code with replacedPrevious false.
        return TransitionResult(true, if (changed) "FIX96_RECONCILED_TO_UNMOUNTED" else "FIX96_RECONCILED_STABLE", state, generation, replacedPrevious = before != state, itemCount = itemCount, projectionSha256 = projectionSha256, sourceContentSha256 = sourceContentSha256)
    }

    // Mount and rebind always tear down the host and fail closed.
    private fun transition(userId: Long, callerGeneration: Long, nowWallMs: Long, rebind: Boolean): TransitionResult {
        val hadPrevious = host.isMounted()
        if (hadPrevious && host.childCount == 1) {
            host.getChildAt(0)
        }
        host.unmount()
        state = State.UNMOUNTED
        clearLineage()
        // The generation check runs after teardown, so even a stale caller leaves the host
        // cleared, and failClosed then increments the generation once more.
        if (callerGeneration != generation) return failClosed("FIX96_STALE_GENERATION")
        return failClosed("FIX96_APP_VERSION_MISMATCH")
    }

    private fun result(ok: Boolean, code: String, replaced: Boolean = false): TransitionResult = TransitionResult(ok, code, state, generation, replaced, itemCount, projectionSha256, sourceContentSha256)

    /**
     * Teardown happens before the result is built, so the returned state, generation and empty
     * lineage describe the cleared host.
     */
    private fun failClosed(code: String): TransitionResult {
        host.unmount()
        state = State.UNMOUNTED
        clearLineage()
        generation += 1L
        return result(false, code)
    }

    private fun reconcilePhysicalState(): Boolean {
        val mounted = host.isMounted()
        // Checks run in order and the first mismatch wins: tracked UNMOUNTED but attached, tracked
        // mounted but detached, then an attached host whose children are not exactly one Fix94
        // view.
        if (state == State.UNMOUNTED && mounted) { host.unmount(); clearLineage(); generation += 1L; return true }
        if (state != State.UNMOUNTED && !mounted) { state = State.UNMOUNTED; clearLineage(); generation += 1L; return true }
        if (mounted && (host.childCount != 1 || host.getChildAt(0) !is UserStorePublicReadOnlyItemListViewR617Fix94)) {
            host.unmount()
            state = State.UNMOUNTED
            clearLineage()
            generation += 1L
            return true
        }
        if (state != State.UNMOUNTED) {
            // A mounted lineage must hold 0 to 20 items and two digests of 64 lowercase hex
            // characters; uppercase or wrong-length hashes force a teardown.
            if (itemCount !in 0..20 || !validSha(projectionSha256) || !validSha(sourceContentSha256)) {
                host.unmount(); state = State.UNMOUNTED; clearLineage(); generation += 1L; return true
            }
        }
        return false
    }

    private fun clearLineage() { itemCount = 0; projectionSha256 = ""; sourceContentSha256 = "" }
    /**
     * matches requires the whole string to fit the pattern, so longer or prefixed values are
     * rejected.
     */
    private fun validSha(v: String): Boolean = Regex("[0-9a-f]{64}").matches(v)
}
