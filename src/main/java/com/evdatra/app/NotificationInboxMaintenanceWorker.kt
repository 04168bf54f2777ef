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
    uniqueName = "lk24h.b4.inbox.periodic"
) {
    /**
     * Maintenance diagnostics from the store become the success payload directly.
     */
    override suspend fun executeTask(): TaskOutcome = try {
        TaskOutcome(
            state = "SUCCEEDED",
            code = "INBOX_MAINTENANCE_COMPLETE",
            detail = NotificationInboxStore.get(applicationContext).runBackgroundMaintenance()
        )
    } catch (throwable: Throwable) {
        // Any throwable, including one from NotificationInboxStore.get, becomes RETRY; a null
        // message is reported as "unknown".
        TaskOutcome(
            state = "RETRY",
            code = "INBOX_MAINTENANCE_FAILED",
            detail = JSONObject().put("error", throwable.message ?: "unknown")
        )
    }
}
