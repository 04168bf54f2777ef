/*
 * Runs offline recovery as a coroutine WorkManager job on the IO dispatcher, reporting success
 * when recover returns and asking WorkManager to retry when it throws.
 */
package com.evdatra.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class YorenDriverOfflineRecoveryWorkerR617Build44(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        runCatching { YorenDriverOfflineRecoveryR617Build44.recover(applicationContext) }
            .fold({ Result.success() }, { Result.retry() })
    }
}
