/*
 * Defers one refresh on the activity's promotion status client, passing the pair's values in order
 * when invoked.
 */
package com.evdatra.app

internal class PosOfflineOrderActivityR617A5RefreshPromotionStatusA11Result(
    private val activity: PosOfflineOrderActivityR617A5,
    private val values: Pair<Long, Long>
) {
    suspend operator fun invoke(): PosOfflinePromotionStatusClientR617A11.Result =
        activity.promotionStatusClient.refresh(values.first, values.second)
}
