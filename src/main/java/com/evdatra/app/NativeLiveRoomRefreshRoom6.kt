package com.evdatra.app

/**
 * Identical to refreshRoom33, also passing true; exceptions reach the caller unhandled.
 */
internal suspend fun NativeLiveRoomActivity.refreshRoom6() {
    refreshRoom(true)
}
