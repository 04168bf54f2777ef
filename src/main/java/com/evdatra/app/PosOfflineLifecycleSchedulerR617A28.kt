/*
 * Enqueues one-time runs of the lifecycle worker under a fixed unique name. Because of KEEP, a
 * kick while that work is still pending or running is ignored. schedule does nothing, so kick adds
 * no periodic work.
 */
package com.evdatra.app

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object PosOfflineLifecycleSchedulerR617A28 {
    private const val NOW = "yoren_pos_offline_a28_lifecycle_now"

    /** No periodic work is scheduled. */
    fun schedule(context: Context) = Unit

    fun kick(context: Context) {
        schedule(context)
        // Exponential backoff starting at 30 seconds applies only if the worker asks for a retry.
        val work = OneTimeWorkRequestBuilder<PosOfflineLifecycleWorkerR617A28>()
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .addTag("YOREN_POS_OFFLINE_LOCAL_RETENTION_CLEANUP_STORAGE_LIFECYCLE_R617_A28")
            .build()
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            NOW,
            ExistingWorkPolicy.KEEP,
            work,
        )
    }
}
