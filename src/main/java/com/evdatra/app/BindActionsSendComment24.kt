/*
 * Suspending extension on NativeLiveRoomActivity that forwards directly to sendComment, adding no
 * logic.
 */
package com.evdatra.app

private suspend fun NativeLiveRoomActivity.bindActionsSendComment24() { sendComment() }
