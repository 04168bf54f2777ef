/*
 * Runs as the WorkManager job queued by the scheduler's kick(), and it neither reads nor writes
 * readiness data.
 */
package com.evdatra.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class PosOfflineReadinessWorkerR617A26(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // No-op worker that always succeeds.
        return Result.success()
    }
}
