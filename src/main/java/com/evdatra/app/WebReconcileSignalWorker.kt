/*
 * Periodic background task that, when an account scope is present, queues two reconcile signals
 * through the inherited store, one for Store and one for Driver IndexedDB. It reports the ids of
 * both signals in its outcome.
 */
package com.evdatra.app

import android.content.Context
import androidx.work.WorkerParameters
import org.json.JSONObject

/**
 * Periodic worker that queues Store and Driver IndexedDB reconcile signals
 * for the WebView.
 */
class WebReconcileSignalWorker(
    context: Context,
    params: WorkerParameters,
) : LoggedBackgroundWorker(
    context,
    params,
    taskName = "web_reconcile_signal",
    uniqueName = "lk24h.b4.reconcile.periodic",
) {
    override suspend fun executeTask(): TaskOutcome {
        // With no account id above zero or a blank device id, nothing is queued and the task ends
        // as SKIPPED.
        if (scope.accountId <= 0L || scope.deviceId.isBlank()) {
            return TaskOutcome("SKIPPED", "NO_ACCOUNT_SCOPE")
        }
        // Each payload reads the clock on its own, so the two timestamps can differ.
        val storeSignal = store.enqueueSignal(
            signalType = "STORE_INDEXEDDB_RECONCILE",
            accountId = scope.accountId,
            deviceId = scope.deviceId,
            payload = JSONObject()
                .put("reason", "workmanager_periodic")
                .put("requested_at_ms", System.currentTimeMillis()),
        )
        val driverSignal = store.enqueueSignal(
            signalType = "DRIVER_INDEXEDDB_RECONCILE",
            accountId = scope.accountId,
            deviceId = scope.deviceId,
            payload = JSONObject()
                .put("reason", "workmanager_periodic")
                .put("requested_at_ms", System.currentTimeMillis()),
        )
        // SUCCEEDED carries whatever ids the two enqueue calls returned, under separate keys.
        return TaskOutcome(
            state = "SUCCEEDED",
            code = "WEB_SIGNALS_QUEUED",
            detail = JSONObject()
                .put("store_signal_id", storeSignal)
                .put("driver_signal_id", driverSignal),
        )
    }
}
