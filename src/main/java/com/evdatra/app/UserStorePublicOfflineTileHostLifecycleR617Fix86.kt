/*
 * Keeps a lifecycle state and a generation counter for one single-tile host and forces them to
 * agree with what the host physically holds. Every public method first runs
 * reconcilePhysicalState, which falls back to UNMOUNTED, clearing the host where needed, whenever
 * the two disagree or the host holds anything but exactly one Fix84 tile view. A wrong starting
 * state or a generation mismatch goes through failClosed, which empties the host, sets UNMOUNTED
 * and advances the generation.
 */
package com.evdatra.app

import android.content.Context

import java.util.Locale

/**
 * R617-FIX86 finite state machine for the FIX85 internal-only single-tile host.
 *
 * A rejected transition always unmounts the host, stale generations cannot
 * detach a newer mount, and an attached/detached host cannot desynchronize
 * from the lifecycle state.
 */
class UserStorePublicOfflineTileHostLifecycleR617Fix86(
    private val context: Context,
    private val host: UserStorePublicOfflineTileHostR617Fix85
    ) {
        /**
         * Only UNMOUNTED lets mount proceed; rebind accepts any of the other three values, which
         * all count as mounted.
         */
        enum class State { UNMOUNTED, FRESH, STALE, EXPIRED }

        /**
         * generation is the value after the call and is the number the caller must pass as
         * expectedGeneration next; in this code only reconcile sets replacedPrevious.
         */
        data class TransitionResult(
            val ok: Boolean,
            val code: String,
            val state: State,
            val generation: Long,
            val replacedPrevious: Boolean = false
        )

        /**
         * exactFix84Child is true only when the host has exactly one child and that child is a
         * Fix84 tile view.
         */
        data class Snapshot(
            val state: State,
            val generation: Long,
            val childCount: Int,
            val exactFix84Child: Boolean
        )

        private var generation: Long = 0L
        private var state: State = State.UNMOUNTED

        fun snapshot(): Snapshot {
            // Because reconciliation runs first, snapshot can itself unmount the host and advance
            // the generation, so it is not a pure read.
            reconcilePhysicalState()
            val exact = host.childCount == 1 &&
                host.getChildAt(0) is UserStorePublicShellOfflineTileViewR617Fix84
            return Snapshot(state, generation, host.childCount, exact)
        }

        fun mount(
            userId: Long,
            binding: UserStorePublicShellPresentationBindingR617Fix83.Binding,
            expectedGeneration: Long
        ): TransitionResult {
            reconcilePhysicalState()
            // Any mounted state is rejected, and the rejection clears the host: from FRESH with
            // generation 2, mount returns ok=false, UNMOUNTED, generation 3.
            if (state != State.UNMOUNTED) {
                return failClosed("FIX86_MOUNT_REQUIRES_UNMOUNTED")
            }
            return transition(userId, binding, expectedGeneration, rebind = false)
        }

        fun rebind(
            userId: Long,
            binding: UserStorePublicShellPresentationBindingR617Fix83.Binding,
            expectedGeneration: Long
        ): TransitionResult {
            reconcilePhysicalState()
            if (state == State.UNMOUNTED) {
                return failClosed("FIX86_REBIND_REQUIRES_MOUNTED")
            }
            return transition(userId, binding, expectedGeneration, rebind = true)
        }

        fun unmount(expectedGeneration: Long): TransitionResult {
            reconcilePhysicalState()
            // The comparison uses the generation after reconciliation: a caller holding 4 whose
            // host was found empty while state was FRESH sees generation moved to 5, so unmount(4)
            // fails closed and returns 6.
            if (expectedGeneration != generation) {
                return failClosed("FIX86_STALE_GENERATION")
            }
            host.unmount()
            state = State.UNMOUNTED
            // Advancing even on success stops the same number being used twice: unmount(3) returns
            // 4, and a repeated unmount(3) is rejected.
            generation += 1L
            return TransitionResult(
                ok = true,
                code = "FIX86_UNMOUNTED",
                state = state,
                generation = generation
            )
        }

        fun reconcile(): TransitionResult {
            val before = state
            val removedOrInvalidated = reconcilePhysicalState()
            val code = if (removedOrInvalidated) {
                "FIX86_RECONCILED_TO_UNMOUNTED"
            } else {
                "FIX86_RECONCILED_STABLE"
            }
            return TransitionResult(
                ok = true,
                code = code,
                state = state,
                generation = generation,
                replacedPrevious = before != state
            )
        }

        private fun transition(
            userId: Long,
            binding: UserStorePublicShellPresentationBindingR617Fix83.Binding,
            expectedGeneration: Long,
            rebind: Boolean
        ): TransitionResult {
            val hadPrevious = host.isMounted()
            val replacedPrevious = if (hadPrevious && host.childCount == 1) {
                host.getChildAt(0) !is UserStorePublicShellOfflineTileViewR617Fix84
            } else {
                false
            }

            // A lifecycle decision must never depend on a previously mounted tile:
            // the host is always cleared before the generation is checked.
            host.unmount()
            state = State.UNMOUNTED

            if (expectedGeneration != generation) {
                return failClosed("FIX86_STALE_GENERATION")
            }

            return failClosed("FIX86_APP_VERSION_MISMATCH")
        }

        private fun expectedState(
            binding: UserStorePublicShellPresentationBindingR617Fix83.Binding
        ): State? {
            if (!binding.ok || binding.code != "FIX83_SHELL_PRESENTATION_BOUND") {
                return null
            }
            val connectivity = binding.connectivity
                .trim()
                .uppercase(Locale.ROOT)
            if (connectivity != "OFFLINE" ||
                binding.moduleId != "store_public" ||
                binding.entryRoute != "/stores.php" ||
                binding.internalRouteKey != "module:store_public" ||
                binding.moduleEnabled ||
                binding.clickEnabled ||
                binding.navigationAllowed ||
                binding.webViewAllowed ||
                binding.clientAuthorizationGranted ||
                !binding.serverAuthorizationRequired
            ) {
                return null
            }
            val freshness = binding.metadata?.freshness ?: return null
            val expectedDisplay = when (freshness) {
                "FRESH" -> "VISIBLE_OFFLINE_LOCAL_READ_FRESH"
                "STALE" -> "VISIBLE_OFFLINE_LOCAL_READ_STALE"
                "EXPIRED" -> "VISIBLE_OFFLINE_LOCAL_READ_EXPIRED"
                else -> return null
            }
            if (binding.displayState != expectedDisplay) {
                return null
            }
            return State.valueOf(freshness)
        }

        /**
         * Every rejection path ends here; the host is emptied and the generation advanced even if
         * nothing was mounted.
         */
        private fun failClosed(code: String): TransitionResult {
            host.unmount()
            state = State.UNMOUNTED
            generation += 1L
            return TransitionResult(
                ok = false,
                code = code,
                state = state,
                generation = generation
            )
        }

        /**
         * Returns true when it changed anything; each branch returns, so at most one correction
         * and one generation step happen per call.
         */
        private fun reconcilePhysicalState(): Boolean {
            val physicallyMounted = host.isMounted()
            // State says unmounted but the host holds something: clear the host; state is already
            // UNMOUNTED.
            if (state == State.UNMOUNTED && physicallyMounted) {
                host.unmount()
                generation += 1L
                return true
            }
            // State says mounted but the host is empty: only the recorded state needs correcting.
            if (state != State.UNMOUNTED && !physicallyMounted) {
                state = State.UNMOUNTED
                generation += 1L
                return true
            }
            // Even when both sides agree on mounted, two children or a different view type force
            // an unmount.
            if (physicallyMounted) {
                val exact = host.childCount == 1 &&
                    host.getChildAt(0) is UserStorePublicShellOfflineTileViewR617Fix84
                if (!exact) {
                    host.unmount()
                    state = State.UNMOUNTED
                    generation += 1L
                    return true
                }
            }
            return false
        }
    }
