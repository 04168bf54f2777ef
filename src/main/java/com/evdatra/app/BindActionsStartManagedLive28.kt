/*
 * Suspending extension on NativeLiveRoomActivity that delegates straight to its startManagedLive
 * call.
 */
package com.evdatra.app

private suspend fun NativeLiveRoomActivity.bindActionsStartManagedLive28() { startManagedLive() }
