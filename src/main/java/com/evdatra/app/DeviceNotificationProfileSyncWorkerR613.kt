package com.evdatra.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Background sync of this device's notification profile with the server
 * (DeviceNotificationProfileClientR613.schedule enqueues it, with "force" in its input).
 */
class DeviceNotificationProfileSyncWorkerR613(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val result = DeviceNotificationProfileClientR613.sync(applicationContext, inputData.getBoolean("force", false))
        return when {
            result.ok -> Result.success()
            // A transport or server error is tried again later; anything else (no session, bad
            // answer) waits for the next schedule.
            result.retryable && runAttemptCount < 3 -> Result.retry()
            else -> Result.success()
        }
    }
}
