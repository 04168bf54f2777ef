/*
 * Schedules the cloud data agent once on the IO dispatcher, 1,200 ms after the call, if login is
 * satisfied and the first-content epoch is positive; both are read only before the delay.
 */
package com.evdatra.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun scheduleCloudDataAgentWhenReady(
    fix17LoginSatisfied: MutableState<Boolean>,
    instantShellFirstContentEpochFix21: MutableState<Long>,
    activity: MainActivity
) {
    if (!fix17LoginSatisfied.value || instantShellFirstContentEpochFix21.value <= 0L) return
    delay(1_200)
    withContext(Dispatchers.IO) {
        YorenCloudDataAgentR617Build20.schedule(activity)
    }
}
