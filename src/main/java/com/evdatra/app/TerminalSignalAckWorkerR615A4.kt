/*
 * Runs one flush pass under WorkManager and turns its result into a job outcome.
 */
package com.evdatra.app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class TerminalSignalAckWorkerR615A4(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val result = TerminalSignalAckClientR615A4.flush(applicationContext)
        // Missing auth ends in success so the job does not loop without a session; a retry is
        // asked for only while runAttemptCount is below MAX_ATTEMPTS, which allows counts 0
        // through 4.
        return when {
            result.authMissing -> Result.success()
            result.retryable && runAttemptCount < TerminalSignalAckContractR615A4.MAX_ATTEMPTS -> Result.retry()
            else -> Result.success()
        }
    }
}
