/*
 * Sets the startup gate decision and the session flags once per call after login. When an online
 * session is already held, it only re-resolves the decision twelve seconds later, and only if
 * instantShellFirstContentEpochFix21 is above zero. Without a session it resolves the gate. A
 * non-ONLINE result is stored and marks a reconnect as required. An ONLINE result also needs an
 * authenticated cookie, and a pending reconnect must pass revalidation before the online session
 * flag is set. When login is not satisfied, the decision is cleared.
 */
package com.evdatra.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class StartupGateRunner(
    private val fix17LoginSatisfied: MutableState<Boolean>,
    private val bypassStartupGate: Boolean,
    private val fix17HasOnlineSession: MutableState<Boolean>,
    private val instantShellFirstContentEpochFix21: MutableState<Long>,
    private val startupGateDecision: MutableState<PosOfflineStartupGateR617Fix6.Decision?>,
    private val activity: MainActivity,
    private val build42ReconnectRequired: MutableState<Boolean>,
    private val liveValidatedNetworkFix24: MutableState<Boolean>,
) {
    suspend fun run() {
        if (fix17LoginSatisfied.value && !bypassStartupGate) {
            if (fix17HasOnlineSession.value) {
                if (instantShellFirstContentEpochFix21.value > 0L) {
                    delay(12000)
                    startupGateDecision.value =
                        PosOfflineStartupGateR617Fix6.resolve(activity)
                }
            } else {
                // The decision is cleared before resolving, so no stale decision is visible while
                // the new one is computed.
                startupGateDecision.value = null
                val decision =
                    PosOfflineStartupGateR617Fix6.resolve(activity)
                if (
                    decision.mode !=
                    PosOfflineStartupGateR617Fix6.Mode.ONLINE
                ) {
                    // Setting this flag is what forces the reconnect revalidation on a later run
                    // that resolves to ONLINE.
                    build42ReconnectRequired.value = true
                    startupGateDecision.value = decision
                } else {
                    val hasLoginSession = YorenLoginFirstR617Fix17.hasAuthenticatedCookie()
                    if (!hasLoginSession) {
                        // Without an authenticated cookie, reachability alone
                        // grants neither login nor an online session.
                        fix17LoginSatisfied.value = false
                        fix17HasOnlineSession.value = false
                        startupGateDecision.value = null
                        return@run
                    }
                    fix17LoginSatisfied.value = true
                    startupGateDecision.value = decision

                    // A pending reconnect must pass the reconnect-safety revalidation
                    // before the online session is granted.
                    if (build42ReconnectRequired.value) {
                        val reconnect = withContext(Dispatchers.IO) {
                            PosOfflineReconnectSafetyR617Build42.revalidate(
                                activity,
                                liveValidatedNetworkFix24.value,
                                true
                            )
                        }
                        // The session follows the revalidation result. The required flag is
                        // cleared only on success, so after a failed check the next ONLINE run
                        // revalidates again.
                        fix17HasOnlineSession.value =
                            reconnect.onlineWebAllowed
                        if (reconnect.onlineWebAllowed) {
                            build42ReconnectRequired.value = false
                        }
                    } else {
                        fix17HasOnlineSession.value = true
                    }
                }
            }
        } else if (!fix17LoginSatisfied.value) {
            startupGateDecision.value = null
        }
    }
}
