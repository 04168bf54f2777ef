/*
 * Produces the bootstrap outcome for the store module and classifies device connectivity. prepare
 * always returns a failed result with code FIX92_APP_VERSION_MISMATCH. connectivityState maps
 * network capabilities to ONLINE, OFFLINE or UNKNOWN.
 */
package com.evdatra.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object UserStorePublicFreshLocalPresentationBootstrapR617Fix92 {
    /**
     * A result that sets only ok and code reports UNKNOWN connectivity, the UNMOUNTED state and no
     * binding.
     */
    data class BootstrapResult(val ok: Boolean, val code: String, val connectivity: String = "UNKNOWN", val state: String = "UNMOUNTED", val binding: UserStorePublicShellPresentationBindingR617Fix83.Binding? = null)
    internal fun prepare(context: Context, currentUserId: Long, nowWallMs: Long = System.currentTimeMillis()): BootstrapResult {
        context.applicationContext
        return blocked("FIX92_APP_VERSION_MISMATCH")
    }
    /**
     * A missing service, missing capabilities or any exception give UNKNOWN. No active network
     * gives OFFLINE. Internet without validation gives UNKNOWN, and validated internet gives
     * ONLINE.
     */
    internal fun connectivityState(context: Context): String { val cm=context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager?:return "UNKNOWN"; return runCatching{val net=cm.activeNetwork?:return "OFFLINE"; val c=cm.getNetworkCapabilities(net)?:return "UNKNOWN"; val internet=c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET); val validated=c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED); if(internet&&validated)"ONLINE" else if(internet)"UNKNOWN" else "OFFLINE"}.getOrDefault("UNKNOWN") }
    private fun blocked(code: String, connectivity: String="UNKNOWN") = BootstrapResult(false, code, connectivity)
}
