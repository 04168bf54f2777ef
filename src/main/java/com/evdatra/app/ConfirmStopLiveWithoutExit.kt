/*
 * Delegates to confirmStopLive, passing false for the stop-without-exit case.
 */
package com.evdatra.app

internal suspend fun NativeLivePublishActivity.confirmStopLiveWithoutExit() {
    confirmStopLive(false)
}
