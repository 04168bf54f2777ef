/*
 * Forwards exitAfter unchanged to stopStreamingAndEndSession and adds no logic.
 */
package com.evdatra.app

internal suspend fun NativeLivePublishActivity.stopStreamingAfterConfirm(exitAfter: Boolean) {
    stopStreamingAndEndSession(exitAfter)
}
