/*
 * Asks the Build42 reconnect safety check to revalidate, passing the validated-network flag's
 * current value and a fixed true.
 */
package com.evdatra.app

import androidx.compose.runtime.MutableState

private suspend fun reconnect(
    activity: MainActivity,
    liveValidatedNetworkFix24: MutableState<Boolean>
): PosOfflineReconnectSafetyR617Build42.Result {
    return PosOfflineReconnectSafetyR617Build42.revalidate(
        activity,
        liveValidatedNetworkFix24.value,
        true
    )
}
