/*
 * Defers one refresh on the activity's rollout status client, returning its result unchanged once
 * invoked.
 */
package com.evdatra.app

internal class PosOfflineOrderActivityR617A5RefreshRolloutStatusA12Result(
    private val activity: PosOfflineOrderActivityR617A5,
    private val values: Pair<Long, Long>
) {
    suspend operator fun invoke(): PosOfflineRolloutStatusClientR617A12.Result =
        activity.rolloutStatusClient.refresh(values.first, values.second)
}
