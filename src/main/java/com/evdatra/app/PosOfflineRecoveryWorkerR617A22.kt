/*
 * Runs PosOfflineRecoveryR617A22.recover on the IO dispatcher inside WorkManager. Any Throwable
 * turns into Result.retry, so WorkManager runs the attempt again under its backoff policy.
 */
package com.evdatra.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PosOfflineRecoveryWorkerR617A22(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            PosOfflineRecoveryR617A22.recover(applicationContext)
            Result.success()
        } catch (e: Throwable) {
            Result.retry()
        }
    }
}
