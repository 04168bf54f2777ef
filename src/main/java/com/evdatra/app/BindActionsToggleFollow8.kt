/*
 * Suspending extension on NativeLiveRoomActivity that delegates straight to its toggleFollow call.
 */
package com.evdatra.app

private suspend fun NativeLiveRoomActivity.bindActionsToggleFollow8() { toggleFollow() }
