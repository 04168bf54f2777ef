/*
 * Runs the post-authentication push steps in a fixed order. It stores the refreshed token if it is
 * non-blank, then registers the selected token with the version and cookie header. Finally it
 * queues the immediate FCM job and schedules the three device agents.
 */
package com.evdatra.app

import android.content.Context

class RefreshAndRegisterPushAfterAuthenticationTask(
    private val refreshed: String,
    private val app: Context,
    private val selectedToken: String,
    private val version: String,
    private val cookieHeader: String,
) {
    fun run() {
        if (refreshed.isNotBlank()) LkPushRegistrationHelper.saveLatestToken(app, refreshed)
        // The selected token is registered, not the refreshed one, and the true flag is passed.
        LkPushRegistrationHelper.registerKnownTokenIfPossible(app, selectedToken, version, cookieHeader, true)
        BackgroundTaskScheduler.enqueueFcmNow(app)
        UnifiedDeviceRegistryR1.schedule(app, true)
        DeviceNotificationProfileClientR613.schedule(app, true)
        AppGlobalDeviceDataAgentB49.schedule(app, "authenticated_push_registration")
    }
}
