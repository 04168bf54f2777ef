package com.evdatra.app

/**
 * Passes false where onRefreshClick and onRetryClick pass true; callers choose between them.
 */
internal suspend fun NativeLiveRoomActivity.pollerRefresh() {
    refreshRoom(false)
}
