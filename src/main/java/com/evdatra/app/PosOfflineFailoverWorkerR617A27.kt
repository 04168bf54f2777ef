/*
 * Declares the CoroutineWorker that the failover scheduler enqueues by type, and its doWork
 * reports success.
 */
package com.evdatra.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class PosOfflineFailoverWorkerR617A27(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = Result.success()
}
