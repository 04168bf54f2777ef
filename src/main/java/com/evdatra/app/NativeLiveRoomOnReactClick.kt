/*
 * Suspending extension on NativeLiveRoomActivity that only forwards to sendReaction, adding no
 * logic.
 */
package com.evdatra.app

internal suspend fun NativeLiveRoomActivity.onReactClick() {
    sendReaction()
}
