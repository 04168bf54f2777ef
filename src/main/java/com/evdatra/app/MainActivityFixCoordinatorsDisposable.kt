/*
 * Holds eight coordinators and, as the result of a Compose DisposableEffect, clears every one of
 * them when Compose disposes the effect, either because it leaves composition or because its keys
 * change.
 */
package com.evdatra.app

import androidx.compose.runtime.DisposableEffectResult

/**
 * Each constructor parameter is stored only so that dispose can clear it, and nothing else reads
 * it.
 */
private class MainActivityFixCoordinatorsDisposable(
    private val runtimeClosureCoordinator: UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationRuntimeClosureR617Fix107,
    private val bootstrapRuntimeObserverCoordinator: UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationBootstrapRuntimeObserverR617Fix106,
    private val bootstrapLifecycleCoordinator: UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationBootstrapLifecycleR617Fix105,
    private val freshLocalBootstrapCoordinator: UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationBootstrapR617Fix104,
    private val runtimeObserverCoordinator: UserStorePublicReadOnlyItemListPresentationOnlyMainActivityMountRuntimeObserverR617Fix103,
    private val mountLifecycleCoordinator: UserStorePublicReadOnlyItemListPresentationOnlyMainActivityMountLifecycleR617Fix102,
    private val readOnlyMountCoordinator: UserStorePublicReadOnlyItemListPresentationOnlyMainActivityShellMountR617Fix101,
    private val mountCoordinator: UserStorePublicPresentationOnlyMainActivityShellMountR617Fix91
) : DisposableEffectResult {
    /**
     * The clear calls run one after another with no guard, so an exception from one clear() skips
     * every clear after it, which matters when changing this sequence.
     */
    override fun dispose() {
        // Gỡ các coordinator theo thứ tự từ Fix107 về Fix91.
        runtimeClosureCoordinator.clear()
        bootstrapRuntimeObserverCoordinator.clear()
        bootstrapLifecycleCoordinator.clear()
        freshLocalBootstrapCoordinator.clear()
        runtimeObserverCoordinator.clear()
        mountLifecycleCoordinator.clear()
        readOnlyMountCoordinator.clear()
        mountCoordinator.clear()
    }
}
