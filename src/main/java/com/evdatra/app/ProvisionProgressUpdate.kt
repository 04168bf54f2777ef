/*
 * Publishes a provisioning progress update and reacts to its flags: a sign-in demand resets the
 * session state, and readiness starts the post-login permission flow.
 */
package com.evdatra.app

import androidx.compose.runtime.MutableState

fun applyProvisionProgress(progress: PosOfflineUnifiedProvisioningR617Fix16.Progress, fix16Progress: MutableState<PosOfflineUnifiedProvisioningR617Fix16.Progress?>, fix17LoginSatisfied: MutableState<Boolean>, fix17HasOnlineSession: MutableState<Boolean>, startupGateDecision: MutableState<PosOfflineStartupGateR617Fix6.Decision?>, activity: MainActivity) {
    fix16Progress.value = progress
    if (progress.authRequired) {
        fix17LoginSatisfied.value = false
        fix17HasOnlineSession.value = false
        // Clearing the gate decision with both login flags returns the startup gate to undecided.
        startupGateDecision.value = null
    } else if (progress.ready && activity.fix17PostLoginPermissionsRequested.compareAndSet(false, true)) {
        activity.beginPostLoginPermissionFlowFix19()
    }
}
