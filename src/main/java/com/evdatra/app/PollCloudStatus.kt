/*
 * Keeps a shared cloud status state fresh by asking the cloud data agent for it in an endless
 * loop. The loop starts only if login is satisfied and the first-content epoch is positive. It has
 * no exit condition, so it runs until its coroutine is cancelled or a call throws.
 */
package com.evdatra.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun pollCloudStatus(
    fix17LoginSatisfied: MutableState<Boolean>,
    instantShellFirstContentEpochFix21: MutableState<Long>,
    cloudStatusFix20: MutableState<UserHistoricalCatchupR617Fix24.CloudUiStatus?>,
    activity: MainActivity
) {
    // Both conditions are read once here and never rechecked inside the loop.
    if (!fix17LoginSatisfied.value || instantShellFirstContentEpochFix21.value <= 0L) return
    delay(350L)
    while (true) {
        cloudStatusFix20.value =
            withContext(Dispatchers.IO) {
                YorenCloudDataAgentR617Build20.status(activity)
            }
        // Poll faster while a download is queued or running.
        val active =
            cloudStatusFix20.value?.state == "DOWNLOADING" ||
                cloudStatusFix20.value?.state == "QUEUED"
        // A null status counts as inactive and waits the longer 2,000 ms.
        delay(if (active) 650L else 2_000L)
    }
}
