package com.evdatra.app

import android.content.Context
import androidx.work.WorkerParameters
import org.json.JSONObject

class NotificationInboxMaintenanceWorker(
    context: Context,
    params: WorkerParameters
) : LoggedBackgroundWorker(
    context = context,
    params = params,
    taskName = "notification_inbox_maintenance",
    logSource = "lk24h.b4.inbox.periodic"
) {
    /**
     * Maintenance diagnostics from the store become the success payload directly.
     */
    override suspend fun executeTask(): TaskOutcome = try {
        TaskOutcome(
            terminalStatus = "SUCCEEDED",
            resultCode = "INBOX_MAINTENANCE_COMPLETE",
            diagnostics = NotificationInboxStore.get(applicationContext).runBackgroundMaintenance()
        )
    } catch (throwable: Throwable) {
        // Any throwable, including one from NotificationInboxStore.get, becomes RETRY; a null
        // message is reported as "unknown".
        TaskOutcome(
            terminalStatus = "RETRY",
            resultCode = "INBOX_MAINTENANCE_FAILED",
            diagnostics = JSONObject().put("error", throwable.message ?: "unknown")
        )
    }
}
