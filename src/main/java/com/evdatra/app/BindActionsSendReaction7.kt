/*
 * Suspending extension on NativeLiveRoomActivity that delegates straight to its sendReaction call.
 */
package com.evdatra.app

private suspend fun NativeLiveRoomActivity.bindActionsSendReaction7() { sendReaction() }
