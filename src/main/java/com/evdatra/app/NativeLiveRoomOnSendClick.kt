/*
 * Suspending extension on NativeLiveRoomActivity that only forwards to sendComment, adding no
 * logic.
 */
package com.evdatra.app

internal suspend fun NativeLiveRoomActivity.onSendClick() {
    sendComment()
}
