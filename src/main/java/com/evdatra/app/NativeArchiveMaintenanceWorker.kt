/*
 * Runs archive maintenance for the current account and device as a background task, resuming from
 * a cursor saved in shared preferences. executeTask drives NativeArchiveMaintenance in bounded
 * rounds and saves the record and file cursors after each successful round, so a later run
 * continues where this one stopped. It then runs a final readiness check and reports the data from
 * the rounds. The database helper is opened once and closed in the finally block on every exit
 * path.
 */
package com.evdatra.app

import android.content.Context
import androidx.work.WorkerParameters
import org.json.JSONArray
import org.json.JSONObject

class NativeArchiveMaintenanceWorker(
    context: Context,
    params: WorkerParameters
) : LoggedBackgroundWorker(context, params, "native_archive_maintenance", "lk24h.b4.archive.periodic") {
    override suspend fun executeTask(): TaskOutcome {
        // The cursor keys below need a positive account id and a non-blank device id, so without
        // them the task is skipped rather than retried.
        if (scope.accountId <= 0 || scope.deviceId.isBlank()) return TaskOutcome("SKIPPED", "NO_ACCOUNT_SCOPE")
        val prefs = applicationContext.getSharedPreferences("lk24h_b4_task_cursor", Context.MODE_PRIVATE)
        // Cursors are stored per account and device pair. An empty string means start from the
        // beginning, and the elvis operator covers a null stored value.
        var afterRecord = prefs.getString("archive_after_record_${scope.accountId}_${scope.deviceId}", "") ?: ""
        var afterFile = prefs.getString("archive_after_file_${scope.accountId}_${scope.deviceId}", "") ?: ""
        val store = OfflineBridgeStore(applicationContext)
        try {
            val maintenance = NativeArchiveMaintenance(
                store.writableDatabase,
                NativeArchiveFileStore(applicationContext),
                applicationContext.filesDir
            )
            val start = System.currentTimeMillis()
            val rounds = JSONArray()
            var completedRounds = 0
            var exhausted = false
            // Each run is bounded to at most 4 rounds or 20 seconds; the cursor is persisted between rounds.
            while (completedRounds < BackgroundTaskContract.MAX_ARCHIVE_ROUNDS_PER_RUN &&
                System.currentTimeMillis() - start < BackgroundTaskContract.MAX_ARCHIVE_RUNTIME_MS
            ) {
                val result = maintenance.run(
                    scope.accountId.toString(),
                    scope.deviceId,
                    afterRecord,
                    afterFile,
                    50,
                    50
                )
                // A failed round returns RETRY at once. Cursors from earlier rounds in this run
                // were already saved, so a retry resumes after the last successful round.
                if (!result.ok) {
                    return TaskOutcome(
                        "RETRY",
                        result.code,
                        JSONObject().put("error", result.error)
                            .put("completed_rounds", completedRounds)
                    )
                }
                val data = result.data
                rounds.put(data)
                completedRounds++
                exhausted = data.optBoolean("record_exhausted", false) &&
                    data.optBoolean("file_exhausted", false)
                // Both sides must report exhaustion before both cursors reset to empty, which
                // makes the next run start a fresh pass. For example, record_exhausted true with
                // file_exhausted false keeps both next cursors.
                afterRecord = if (exhausted) "" else data.optString("next_after_record_key")
                afterFile = if (exhausted) "" else data.optString("next_after_file_path")
                // apply() writes asynchronously. Saving after every round keeps progress if a
                // later round fails or the limits end the loop.
                prefs.edit().putString("archive_after_record_${scope.accountId}_${scope.deviceId}", afterRecord)
                    .putString("archive_after_file_${scope.accountId}_${scope.deviceId}", afterFile).apply()
                if (exhausted) break
            }
            // The readiness check runs even when the loop stopped on its limits. Its result is
            // reported but does not change the SUCCEEDED status.
            val readiness = NativeArchiveFinalReadiness(store.writableDatabase).run(
                scope.accountId.toString(),
                scope.deviceId
            )
            // MAINTENANCE_MORE means the round or time limit ended this run before both cursors
            // were exhausted.
            return TaskOutcome(
                "SUCCEEDED",
                if (exhausted) "MAINTENANCE_EXHAUSTED" else "MAINTENANCE_MORE",
                JSONObject().put("rounds", rounds).put("completed_rounds", completedRounds)
                    .put("bounded", true).put("runtime_ms", System.currentTimeMillis() - start)
                    .put("readiness_ok", readiness.ok).put("readiness_code", readiness.code)
            )
        } finally {
            // Close failures are swallowed so they cannot replace the outcome or exception already
            // leaving the try block.
            runCatching { store.close() }
        }
    }
}
