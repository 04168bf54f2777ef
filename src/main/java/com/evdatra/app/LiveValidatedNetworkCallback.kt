/*
 * Keeps a Compose boolean in step with whether any known network is validated for internet access.
 * Each callback ignores which network fired and recomputes the flag across all networks. The write
 * is posted to the activity's UI thread.
 */
package com.evdatra.app

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

class LiveValidatedNetworkCallback(
    private val activity: MainActivity,
    private val state: MutableState<Boolean>,
    private val scope: DisposableEffectScope,
    private val manager: ConnectivityManager
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        activity.runOnUiThread { state.value = validatedNow(scope, manager) }
    }
    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        activity.runOnUiThread { state.value = validatedNow(scope, manager) }
    }
    override fun onLost(network: Network) {
        // Because the whole list is rescanned, losing one network still leaves the flag true if
        // another validated network remains.
        activity.runOnUiThread { state.value = validatedNow(scope, manager) }
    }
}

/** True while any network the manager knows has been validated as reaching the internet. */
internal fun validatedNow(scope: DisposableEffectScope, manager: ConnectivityManager): Boolean = runCatching {
    // If the query throws, runCatching and getOrDefault turn the result into false.
    manager.allNetworks.any { manager.getNetworkCapabilities(it)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true }
}.getOrDefault(false)
