/*
 * Wraps a subclass's executeTask in run bookkeeping for WorkManager coroutine workers. doWork
 * opens a run in BackgroundTaskStore, runs the task on the IO dispatcher, closes the run with the
 * outcome, journals the duration and maps the outcome state to a WorkManager Result. Uncaught
 * errors are stored as UNCAUGHT and retried or failed by attempt count, while cancellations are
 * closed and rethrown.
 */
package com.evdatra.app

import android.content.Context
import android.os.SystemClock
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

abstract class LoggedBackgroundWorker(
    appContext: Context,
    params: WorkerParameters,
    private val taskName: String,
    private val uniqueName: String
) : CoroutineWorker(appContext, params) {

    /**
     * The state picks the WorkManager Result, and state, code and detail are stored on the
     * finished run.
     */
    protected data class TaskOutcome(
        val state: String,
        val code: String,
        val detail: JSONObject = JSONObject()
    )

    protected val store = BackgroundTaskStore.get(appContext)
    protected val scope = taskScope(appContext)

    final override suspend fun doWork(): Result {
        /**
         * Both journal entries measure their duration from this monotonic start time.
         */
        val startedAt = SystemClock.elapsedRealtime()

        /**
         * A name passed in input data is cut to 180 characters, and a missing or blank value falls
         * back to the constructor's uniqueName.
         */
        val actualUniqueName = inputData.getString("lk24h_unique_work_name")
            ?.take(180)
            .orEmpty()
            .ifBlank { uniqueName }

        /**
         * Only fcm_registration runs are tagged with a mutation scope; every other task records
         * none.
         */
        val mutationScope = if (taskName == "fcm_registration") {
            "push_token_registration"
        } else {
            "none"
        }

        /**
         * Every opened run is closed by finishRun on both the normal and the error path; a
         * cancellation is closed as CANCELLED and passed back to WorkManager.
         */
        val runId = store.startRun(
            taskName,
            actualUniqueName,
            scope.accountId,
            scope.deviceId,
            runAttemptCount,
            mutationScope
        )

        return runCatching {
            val outcome = withContext(Dispatchers.IO) {
                executeTask()
            }

            store.finishRun(runId, outcome.state, outcome.code, outcome.detail)

            ProductionObservabilityJournal.record(
                context = applicationContext,
                eventType = "background_worker",
                state = outcome.state,
                code = outcome.code,
                durationMs = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0L),
                detail = JSONObject()
                    .put("task", taskName)
                    .put("attempt", runAttemptCount)
            )

            // Any state other than RETRY or FAILED counts as success, so a state of SKIPPED
            // returns Result.success().
            when (outcome.state) {
                "RETRY" -> Result.retry()
                "FAILED" -> Result.failure()
                else -> Result.success()
            }
        }.getOrElse { error ->
            if (error is CancellationException) {
                // The cancellation is rethrown so the worker ends as cancelled instead of retried
                // or failed.
                store.finishRun(runId, "CANCELLED", "CANCELLED")
                throw error
            }

            // After four attempts the run is given up instead of retried
            val state = if (runAttemptCount >= 4) {
                "FAILED"
            } else {
                "RETRY"
            }

            store.finishRun(
                runId,
                state,
                "UNCAUGHT",
                JSONObject().put("error", error.javaClass.simpleName)
            )

            ProductionObservabilityJournal.record(
                context = applicationContext,
                eventType = "background_worker",
                state = state,
                code = "UNCAUGHT_${error.javaClass.simpleName}",
                durationMs = (SystemClock.elapsedRealtime() - startedAt).coerceAtLeast(0L),
                detail = JSONObject()
                    .put("task", taskName)
                    .put("attempt", runAttemptCount)
            )

            // Same threshold as the stored state: at runAttemptCount 3 the run is stored as RETRY
            // and retried, and at 4 it is stored as FAILED and the work fails.
            if (runAttemptCount < 4) {
                Result.retry()
            } else {
                Result.failure()
            }
        }
    }

    /**
     * If this throws, doWork stores only the error's class name.
     */
    protected abstract suspend fun executeTask(): TaskOutcome
}
