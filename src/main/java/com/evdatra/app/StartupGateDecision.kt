/*
 * Refreshes the certification gate state: when the user is logged in and the runtime mode is not
 * ONLINE_WEB, the gate is recomputed on the IO dispatcher; otherwise the current value is kept.
 */
package com.evdatra.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runStartupGateDecision(build37CertificationGate: MutableState<YorenOfflineRouterR617Build37.CertificationGate?>, fix17LoginSatisfied: MutableState<Boolean>, build31Runtime: YorenRuntimeCoordinatorR617Build31.Decision, activity: MainActivity) {
    val gate = if (fix17LoginSatisfied.value && build31Runtime.mode != YorenRuntimeCoordinatorR617Build31.Mode.ONLINE_WEB) {
        withContext(Dispatchers.IO) {
            YorenOfflineRouterR617Build37.certificationGate(activity)
        }
    } else {
        build37CertificationGate.value
    }
    // Written back on the caller's dispatcher after the IO work returns.
    build37CertificationGate.value = gate
}
