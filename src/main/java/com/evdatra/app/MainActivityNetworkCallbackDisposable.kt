/*
 * Unregisters a connectivity network callback when the owning Compose effect is disposed, but only
 * if the caller passed registered as true.
 */
package com.evdatra.app

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

private class MainActivityNetworkCallbackDisposable(
    private val registered: Boolean,
    private val disposableEffectScope: DisposableEffectScope,
    private val connectivityManager: ConnectivityManager?,
    private val networkCallback: ConnectivityManager.NetworkCallback
) : DisposableEffectResult {
    override fun dispose() {
        if (registered) {
            with(disposableEffectScope) {
                // runCatching swallows any exception, such as IllegalArgumentException for a
                // callback that is not registered, and a null manager makes this a no-op.
                runCatching { connectivityManager?.unregisterNetworkCallback(networkCallback) }
            }
        }
    }
}
