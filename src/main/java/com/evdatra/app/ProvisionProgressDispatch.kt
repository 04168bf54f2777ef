/*
 * Hops to the main dispatcher before applying a provisioning progress update, so the Compose state
 * writes and the activity call run on the main thread whatever thread the provisioning callback
 * uses.
 */
package com.evdatra.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun handleProvisionProgress(p: PosOfflineUnifiedProvisioningR617Fix16.Progress, fix16Progress: MutableState<PosOfflineUnifiedProvisioningR617Fix16.Progress?>, fix17LoginSatisfied: MutableState<Boolean>, fix17HasOnlineSession: MutableState<Boolean>, startupGateDecision: MutableState<PosOfflineStartupGateR617Fix6.Decision?>, activity: MainActivity) {
    withContext(Dispatchers.Main) {
        applyProvisionProgress(p, fix16Progress, fix17LoginSatisfied, fix17HasOnlineSession, startupGateDecision, activity)
    }
}
