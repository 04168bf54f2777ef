/*
 * Suspending extension on NativeLiveRoomActivity that only forwards to startManagedLive, adding no
 * logic.
 */
package com.evdatra.app

internal suspend fun NativeLiveRoomActivity.onManageClick() {
    startManagedLive()
}
