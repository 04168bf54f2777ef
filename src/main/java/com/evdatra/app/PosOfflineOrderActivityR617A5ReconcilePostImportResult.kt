/*
 * Defers one reconcileOldest call on the activity's reconciliation client, forwarding the pair's
 * two values in order.
 */
package com.evdatra.app

internal class PosOfflineOrderActivityR617A5ReconcilePostImportResult(
    private val activity: PosOfflineOrderActivityR617A5,
    private val values: Pair<Long, Long>
) {
    suspend operator fun invoke(): PosOfflineReconciliationClientR617A8.Result =
        activity.reconciliationClient.reconcileOldest(values.first, values.second)
}
