/*
 * Defers one oldest-pending-canary import through the activity's import client until invoked.
 */
package com.evdatra.app

internal class PosOfflineOrderActivityR617A5ImportProductionCanaryResult(
    private val activity: PosOfflineOrderActivityR617A5,
    private val values: Pair<Long, Long>
) {
    /**
     * The pair's first value is passed first, and the client's result is returned as is.
     */
    suspend operator fun invoke(): PosOfflineImportCanaryClientR617A7.Result =
        activity.importCanaryClient.importOldestPendingCanary(values.first, values.second)
}
