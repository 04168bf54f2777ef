/*
 * Decides whether the store foreground is active for the current retention user, then applies the
 * result to the coordinator and epoch on the main dispatcher.
 */
package com.evdatra.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun checkFix106StoreForeground(
    activity: MainActivity,
    coordinator: UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationBootstrapRuntimeObserverR617Fix106,
    resumeEpoch: MutableState<Long>
) {
    val userId = activity.currentRetentionUserId
    // User ids of zero or below count as inactive without querying the policy.
    val active = userId > 0L && UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationBootstrapRuntimeObservationPolicyR617Fix106.active(activity, userId) != null
    withContext(Dispatchers.Main) {
        applyFix106StoreForeground(activity, active = active, coordinator = coordinator, resumeEpoch = resumeEpoch)
    }
}
