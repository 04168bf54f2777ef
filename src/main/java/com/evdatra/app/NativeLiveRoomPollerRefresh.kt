package com.evdatra.app

/**
 * Passes false where refreshRoom33 and refreshRoom6 pass true; callers choose between them.
 */
internal suspend fun NativeLiveRoomActivity.pollerRefresh() {
    refreshRoom(false)
}
