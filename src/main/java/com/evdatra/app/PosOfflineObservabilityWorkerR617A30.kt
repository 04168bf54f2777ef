/*
 * A WorkManager CoroutineWorker whose doWork returns Result.success(), so WorkManager records each
 * run as succeeded and does not retry it.
 */
package com.evdatra.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

internal class PosOfflineObservabilityWorkerR617A30(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        return Result.success()
    }
}
