/*
 * Suspending extension on NativeLiveRoomActivity that calls refreshRoom with true and returns when
 * it completes.
 */
package com.evdatra.app

private suspend fun NativeLiveRoomActivity.bindActionsRefreshRoom6() { refreshRoom(true) }
