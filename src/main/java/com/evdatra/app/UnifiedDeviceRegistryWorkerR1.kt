/*
 * Background WorkManager job that runs device registration, passing the optional "force" input
 * flag, which defaults to false.
 */
package com.evdatra.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class UnifiedDeviceRegistryWorkerR1(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val result = UnifiedDeviceRegistryR1.registerBlocking(applicationContext, inputData.getBoolean("force", false))
        // NO_SESSION counts as success and is not retried; other failures retry while
        // runAttemptCount is below 4, then fail.
        return if (result.ok) Result.success() else when (result.code) {
            "NO_SESSION" -> Result.success()
            else -> if (runAttemptCount < 4) Result.retry() else Result.failure()
        }
    }
}
