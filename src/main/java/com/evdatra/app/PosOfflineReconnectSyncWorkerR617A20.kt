/*
 * A WorkManager coroutine worker whose doWork reports success at once without doing any work.
 */
package com.evdatra.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class PosOfflineReconnectSyncWorkerR617A20(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = Result.success()
}
