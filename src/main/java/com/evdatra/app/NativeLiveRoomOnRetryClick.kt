package com.evdatra.app

/**
 * Identical to onRefreshClick, also passing true; exceptions reach the caller unhandled.
 */
internal suspend fun NativeLiveRoomActivity.onRetryClick() {
    refreshRoom(true)
}
