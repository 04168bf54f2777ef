/*
 * Queues a one-off readiness worker through WorkManager, but only while a valid readiness scope is
 * stored. kick() calls schedule() before it checks the scope.
 */
package com.evdatra.app

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object PosOfflineReadinessSchedulerR617A26 {
    private const val PERIODIC = "yoren_pos_offline_a26_readiness_periodic"
    private const val NOW = "yoren_pos_offline_a26_readiness_now"

    @Suppress("UNUSED_PARAMETER")
    fun schedule(context: Context) {
        // Periodic scheduling is disabled.
        return
    }

    fun kick(context: Context) {
        schedule(context)
        if (PosOfflineReadinessR617A26.scope(context.applicationContext) == null) return
        // The work runs only with a connected network. Retries back off exponentially from 30
        // seconds, and the work is tagged with RELEASE so it can be found by tag.
        val work = OneTimeWorkRequest.Builder(PosOfflineReadinessWorkerR617A26::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .addTag(PosOfflineReadinessR617A26.RELEASE)
            .build()
        // With KEEP, a kick made while work under NOW is still pending leaves that work in place
        // and drops the new request.
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(NOW, ExistingWorkPolicy.KEEP, work)
    }
}
