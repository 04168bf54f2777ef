/*
 * Fix107 counterpart of checkFix106StoreForeground that derives the active flag from the runtime
 * closure policy for the current retention user.
 */
package com.evdatra.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun checkFix107StoreForeground(
    activity: MainActivity,
    coordinator: UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationRuntimeClosureR617Fix107,
    resumeEpoch: MutableState<Long>
) {
    val userId = activity.currentRetentionUserId
    val active = userId > 0L && UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationRuntimeClosurePolicyR617Fix107.active(activity, userId) != null
    // Switching to Main puts the WebView URL read and state writes on the UI thread.
    withContext(Dispatchers.Main) {
        applyFix107StoreForeground(activity, active = active, coordinator = coordinator, resumeEpoch = resumeEpoch)
    }
}
