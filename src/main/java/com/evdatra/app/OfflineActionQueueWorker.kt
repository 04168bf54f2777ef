/*
 * Runs the offline action queue as a background job. The base worker receives the task name and
 * the periodic unique name. executeTask builds a client, drains it once and turns the returned
 * summary into a TaskOutcome.
 */
package com.evdatra.app

import android.content.Context
import androidx.work.WorkerParameters
import org.json.JSONObject

class OfflineActionQueueWorker(
    context: Context,
    params: WorkerParameters
) : LoggedBackgroundWorker(
    context,
    params,
    OfflineActionQueueContract.TASK_NAME,
    OfflineActionQueueContract.UNIQUE_PERIODIC
) {
    // Drains queued receipts only; business actions are never replayed.
    override suspend fun executeTask(): TaskOutcome {
        val client = OfflineActionQueueClient(applicationContext)
        val summary = client.drain()
        // The state and code pass through unchanged, and the JSON adds the five counters from the
        // summary plus two fixed flags.
        return TaskOutcome(
            summary.state,
            summary.code,
            JSONObject()
                .put("processed", summary.processed)
                .put("confirmed", summary.confirmed)
                .put("retry", summary.retry)
                .put("failed", summary.failed)
                .put("auth_deferred", summary.authDeferred)
                .put("receipt_only", true)
                .put("business_action_replay", false)
        )
    }
}
