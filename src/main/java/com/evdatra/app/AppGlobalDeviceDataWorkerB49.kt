/*
 * Runs one pass of AppGlobalDeviceDataAgentB49 as a WorkManager job and maps its outcome to
 * success, retry or failure.
 */
package com.evdatra.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf

class AppGlobalDeviceDataWorkerB49(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // A missing or blank reason becomes "worker".
        val reason = inputData.getString("reason").orEmpty().ifBlank { "worker" }
        val outcome = AppGlobalDeviceDataAgentB49.runOnce(applicationContext, reason)
        return when {
            outcome.ok -> Result.success(workDataOf(
                "code" to outcome.code,
                "processed" to outcome.processed,
                "proof_sent" to outcome.proofSent,
                "failed" to outcome.failed
            ))
            // Retries only while runAttemptCount is below 5. After that, a retryable outcome also
            // fails with its code.
            outcome.retryable && runAttemptCount < 5 -> Result.retry()
            else -> Result.failure(workDataOf("code" to outcome.code))
        }
    }
}
