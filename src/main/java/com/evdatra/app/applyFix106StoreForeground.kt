/*
 * Acts on a foreground check result only while the main web view's URL passes the store public
 * native route test; otherwise it returns without side effects.
 */
package com.evdatra.app

import androidx.compose.runtime.MutableState

internal fun applyFix106StoreForeground(
    activity: MainActivity,
    active: Boolean,
    coordinator: UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationBootstrapRuntimeObserverR617Fix106,
    resumeEpoch: MutableState<Long>
) {
    val webView = activity.mainWebView
    if (!activity.isStorePublicNativeRouteFix18(webView?.url)) return
    if (active) {
        coordinator.noteForegroundResume()
        // Each resume yields a new value, e.g. 4 to 5, which Compose readers observe.
        resumeEpoch.value = resumeEpoch.value + 1L
    } else {
        activity.fix105StorePublicResumeKick?.invoke()
    }
}
