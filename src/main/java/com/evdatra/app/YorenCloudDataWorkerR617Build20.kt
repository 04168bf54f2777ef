/*
 * Runs a cloud sync as a background WorkManager job and reports its start, each progress step and
 * its end to YorenCloudDataAgentR617Build20. The sync outcome then decides between success and
 * retry.
 */
package com.evdatra.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class YorenCloudDataWorkerR617Build20(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        YorenCloudDataAgentR617Build20.noteWorkerStarted()
        return try {
            // runCatching turns any exception thrown by cloudSync into a failed result, which the
            // else branch retries.
            val result = runCatching {
                UserHistoricalCatchupR617Fix24.cloudSync(applicationContext) { step ->
                    YorenCloudDataAgentR617Build20.noteWorkerProgress(step)
                }
            }
            when {
                result.isSuccess && result.getOrThrow().ok -> Result.success()
                result.isSuccess -> {
                    // The match is a case-insensitive substring check, so a code such as
                    // "http_unauthorized" also counts.
                    val code = result.getOrThrow().code
                    // Auth failures finish the work instead of scheduling a retry
                    if (code.contains("AUTH_REQUIRED", ignoreCase = true) ||
                        code.contains("UNAUTHORIZED", ignoreCase = true)
                    ) {
                        Result.success()
                    } else {
                        Result.retry()
                    }
                }
                else -> Result.retry()
            }
        } finally {
            // Because this runs in finally, the finish notice is sent on every return path after
            // the start notice.
            YorenCloudDataAgentR617Build20.noteWorkerFinished()
        }
    }
}
