/*
 * Mirrors applyFix106StoreForeground for the Fix107 coordinator: it returns early off the store
 * public native route, and otherwise records a resume or falls back to the fix106 kick.
 */
package com.evdatra.app

import androidx.compose.runtime.MutableState

internal fun applyFix107StoreForeground(
    activity: MainActivity,
    active: Boolean,
    coordinator: UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationRuntimeClosureR617Fix107,
    resumeEpoch: MutableState<Long>
) {
    val webView = activity.mainWebView
    if (!activity.isStorePublicNativeRouteFix18(webView?.url)) return
    if (active) {
        coordinator.noteForegroundResume()
        resumeEpoch.value = resumeEpoch.value + 1L
    } else {
        activity.fix106StorePublicResumeKick?.invoke()
    }
}
