/*
 * Runs one multi-device reconciliation pass in the background and reports its state, code and
 * counts through the logged worker base class.
 */
package com.evdatra.app

import android.content.Context
import androidx.work.WorkerParameters
import org.json.JSONObject

class MultiDeviceStateWorker(
    context: Context,
    params: WorkerParameters
) : LoggedBackgroundWorker(
    context,
    params,
    "multi_device_state_reconciliation",
    "lk24h.b17.multi_device.periodic"
) {
    /**
     * Passes the reconcile result's state and code through unchanged and adds the processed and
     * applied-remote counts as detail JSON.
     */
    override suspend fun executeTask(): TaskOutcome {
        val result = MultiDeviceStateClient(applicationContext).reconcile()
        return TaskOutcome(
            result.state,
            result.code,
            JSONObject()
                .put("processed", result.processed)
                .put("applied_remote", result.appliedRemote)
        )
    }
}
