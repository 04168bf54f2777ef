/*
 * Suspending extension on NativeLiveRoomActivity that delegates straight to its sendComment call.
 */
package com.evdatra.app

private suspend fun NativeLiveRoomActivity.bindActionsSendComment23() { sendComment() }
