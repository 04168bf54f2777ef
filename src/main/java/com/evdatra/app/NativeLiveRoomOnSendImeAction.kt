package com.evdatra.app

/**
 * Same delegation as onSendClick; failures from sendComment reach the caller unchanged.
 */
internal suspend fun NativeLiveRoomActivity.onSendImeAction() {
    sendComment()
}
