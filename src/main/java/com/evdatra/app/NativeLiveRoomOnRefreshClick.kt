/*
 * Suspending extension that calls refreshRoom with true, whereas pollerRefresh passes false.
 */
package com.evdatra.app

internal suspend fun NativeLiveRoomActivity.onRefreshClick() {
    refreshRoom(true)
}
