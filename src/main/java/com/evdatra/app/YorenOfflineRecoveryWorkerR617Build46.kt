/*
 * Runs the Build46 offline recovery as a background WorkManager job on the IO dispatcher.
 */
package com.evdatra.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class YorenOfflineRecoveryWorkerR617Build46(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val report = YorenOfflineRecoveryR617Build46.run(
            applicationContext,
            "workmanager",
            true,
        )
        // Only the audit-failed code schedules a retry; any other code value ends the work as
        // success.
        if (report.optString("code") == "BUILD46_RECOVERY_AUDIT_FAILED") Result.retry() else Result.success()
    }
}
