/*
 * Suspending extension that calls refreshRoom with false, unlike the refresh wrappers, which pass
 * true.
 */
package com.evdatra.app

private suspend fun NativeLiveRoomActivity.pollerRefreshRoom() { refreshRoom(false) }
