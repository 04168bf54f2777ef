/*
 * Reacts only to the app's own package-replaced broadcast: it notifies RuntimeContinuityGuard,
 * then schedules AppGlobalDeviceDataAgentB49, then ensures archive scheduling, all with the
 * application context.
 */
package com.evdatra.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class RuntimeContinuityUpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        RuntimeContinuityGuard.onPackageReplaced(context.applicationContext)
        AppGlobalDeviceDataAgentB49.schedule(
            context.applicationContext,
            "package_replaced",
            true
        )
        // runCatching stops a failure here from escaping onReceive. The two calls above are not
        // wrapped.
        runCatching { DeviceArchiveAutomationSchedulerR15.ensureScheduled(context.applicationContext) }
    }
}
