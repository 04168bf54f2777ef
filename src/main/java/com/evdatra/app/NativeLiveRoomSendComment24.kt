package com.evdatra.app

/**
 * Same delegation as sendComment23; failures from sendComment reach the caller unchanged.
 */
internal suspend fun NativeLiveRoomActivity.sendComment24() {
    sendComment()
}
