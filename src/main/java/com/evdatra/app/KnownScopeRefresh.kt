/*
 * Waits 18 seconds, then refreshes the startup gate's known scope.
 */
package com.evdatra.app

import kotlinx.coroutines.delay

suspend fun runKnownScopeRefresh(activity: MainActivity) {
    delay(18_000L)
    PosOfflineStartupGateR617Fix6.refreshKnownScope(activity)
}
