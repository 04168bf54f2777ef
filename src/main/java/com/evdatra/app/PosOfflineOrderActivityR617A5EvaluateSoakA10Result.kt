/*
 * Defers one upload-and-evaluate call on the activity's soak client, forwarding both pair values
 * in order.
 */
package com.evdatra.app

internal class PosOfflineOrderActivityR617A5EvaluateSoakA10Result(
    private val activity: PosOfflineOrderActivityR617A5,
    private val values: Pair<Long, Long>
) {
    suspend operator fun invoke(): PosOfflineSoakClientR617A10.Result =
        activity.soakClient.uploadAndEvaluate(values.first, values.second)
}
