/*
 * Suspending extension on NativeLiveRoomActivity that delegates straight to toggleFollow, so
 * callers need a coroutine.
 */
package com.evdatra.app

internal suspend fun NativeLiveRoomActivity.onFollowClick() {
    toggleFollow()
}
