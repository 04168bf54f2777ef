/*
 * Stores a non-blank token and schedules the three device agents with the same reason string. Only
 * after that does it try registration, passing a null cookie header and false.
 */
package com.evdatra.app

import android.content.Context

class RegisterPushTokenTask(
    private val token: String?,
    private val app: Context,
    private val version: String?,
) {
    fun run() {
        // Null or blank tokens are not saved, but they are still passed to
        // registerKnownTokenIfPossible below.
        if (!token.isNullOrBlank()) LkPushRegistrationHelper.saveLatestToken(app, token)
        UnifiedDeviceRegistryR1.schedule(app, true)
        DeviceNotificationProfileClientR613.schedule(app, true)
        AppGlobalDeviceDataAgentB49.schedule(app, "authenticated_push_registration")
        LkPushRegistrationHelper.registerKnownTokenIfPossible(app, token, version, null, false)
    }
}
