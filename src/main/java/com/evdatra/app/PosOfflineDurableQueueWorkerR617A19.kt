package com.evdatra.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/**
 * Inert worker: it performs no work and always reports success.
 */
class PosOfflineDurableQueueWorkerR617A19(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        applicationContext

        // Always succeeding means WorkManager never retries or backs off this worker.
        return Result.success()
    }
}
