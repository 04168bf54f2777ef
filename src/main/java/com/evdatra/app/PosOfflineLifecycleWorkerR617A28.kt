package com.evdatra.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class PosOfflineLifecycleWorkerR617A28(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Inert worker: reports success without doing any work.
        return Result.success()
    }
}
