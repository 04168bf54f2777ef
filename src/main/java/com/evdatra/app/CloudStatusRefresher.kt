/*
 * Polls the cloud agent's status into Compose state every two seconds. It does so only when login
 * is satisfied, no online session exists and a startup gate decision is present. The status call
 * runs on the IO dispatcher, so the calling coroutine's thread is not blocked.
 */
package com.evdatra.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class CloudStatusRefresher(
    private val fix17LoginSatisfied: MutableState<Boolean>,
    private val fix17HasOnlineSession: MutableState<Boolean>,
    private val startupGateDecision: MutableState<PosOfflineStartupGateR617Fix6.Decision?>,
    private val cloudStatusFix20: MutableState<UserHistoricalCatchupR617Fix24.CloudUiStatus>,
    private val activity: MainActivity,
) {
    /**
     * The three conditions are read once, at entry, so later changes to them do not stop a loop
     * that is already running.
     */
    suspend fun run() {
        if (!(
            fix17LoginSatisfied.value &&
            !fix17HasOnlineSession.value &&
            startupGateDecision.value != null
        )) {
            return
        }
        // Polls until the surrounding coroutine is cancelled.
        while (true) {
            cloudStatusFix20.value =
                withContext(Dispatchers.IO) {
                    YorenCloudDataAgentR617Build20.status(activity)
                }
            delay(2000)
        }
    }
}
