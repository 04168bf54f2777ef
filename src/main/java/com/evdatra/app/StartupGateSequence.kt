/*
 * Settles at startup whether the session is online or behind the offline gate, writing results
 * into shared states. Without a validated network it waits, then forces offline flags and resolves
 * the gate; otherwise it resolves the gate and revalidates any pending reconnect.
 */
package com.evdatra.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun runStartupGateSequence(
    fix17LoginSatisfied: MutableState<Boolean>,
    bypassStartupGate: Boolean,
    liveValidatedNetworkFix24: MutableState<Boolean>,
    fix17HasOnlineSession: MutableState<Boolean>,
    build42ReconnectRequired: MutableState<Boolean>,
    instantShellFirstContentEpochFix21: MutableState<Long>,
    startupGateDecision: MutableState<PosOfflineStartupGateR617Fix6.Decision?>,
    activity: MainActivity
) {
    if (!fix17LoginSatisfied.value || bypassStartupGate) return
    if (!liveValidatedNetworkFix24.value) {
        // Give the network a short grace period before falling back to the offline gate.
        delay(1500L)
        // If the network validated during the wait, every state is left as it was.
        if (liveValidatedNetworkFix24.value) return
        fix17HasOnlineSession.value = false
        build42ReconnectRequired.value = true
        instantShellFirstContentEpochFix21.value = 0L
        startupGateDecision.value = null
        startupGateDecision.value = PosOfflineStartupGateR617Fix6.resolve(activity)
        return
    }
    if (!YorenLoginFirstR617Fix17.hasAuthenticatedCookie()) return
    delay(350L)
    val decision = PosOfflineStartupGateR617Fix6.resolve(activity)
    startupGateDecision.value = decision
    val sessionRevalidated = decision.mode == PosOfflineStartupGateR617Fix6.Mode.ONLINE
    // When the gate says ONLINE but a reconnect is pending, the session goes online only if
    // revalidation allows online web, and only then is the pending flag cleared.
    fix17HasOnlineSession.value =
        if (sessionRevalidated && build42ReconnectRequired.value) {
            val reconnect = withContext(Dispatchers.IO) {
                PosOfflineReconnectSafetyR617Build42.revalidate(activity, liveValidatedNetworkFix24.value, true)
            }
            if (reconnect.onlineWebAllowed) {
                build42ReconnectRequired.value = false
                true
            } else false
        } else sessionRevalidated
    // Resetting the epoch to 0 makes the cloud polling and scheduling functions return early.
    if (fix17HasOnlineSession.value) {
        instantShellFirstContentEpochFix21.value = 0L
    }
}
