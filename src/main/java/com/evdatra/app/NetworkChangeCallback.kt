/*
 * Routes network gain, loss and capability changes to the activity's handleNetworkFix10, which
 * gets no network details because each callback drops its arguments.
 */
package com.evdatra.app

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

class NetworkChangeCallback(private val activity: PosOfflineOperationalActivityR617A18) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) { activity.handleNetworkFix10() }
    override fun onLost(network: Network) { activity.handleNetworkFix10() }
    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) { activity.handleNetworkFix10() }
}
