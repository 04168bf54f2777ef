/*
 * Invalidates the server session and unregisters push for this device at the same time with one
 * cookie header, and returns the results as (session, push).
 */
package com.evdatra.app

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun performRemoteLogoutSessionAndPush(
    activity: MainActivity,
    cookieHeader: String
): Pair<Boolean, Boolean> = coroutineScope {
    val session = async { activity.invalidateServerSessionB36(cookieHeader) }
    val push = async { activity.unregisterPushForCurrentDeviceB36(cookieHeader) }
    // If either call throws, coroutineScope cancels the other one and rethrows.
    session.await() to push.await()
}
