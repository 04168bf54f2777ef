/*
 * Forwards the failure reason unchanged to recoverChannelAlreadyAndRetry, adding nothing.
 */
package com.evdatra.app

internal suspend fun NativeLivePublishActivity.recoverAndRetryOnConnectionFailed(reason: String) {
    recoverChannelAlreadyAndRetry(reason)
}
