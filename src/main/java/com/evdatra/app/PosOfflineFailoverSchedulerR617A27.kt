/*
 * Queues a one-time run of the failover worker, limited to a connected network, for the stored
 * offline scope. kick returns quietly when no scope is stored or its ids fail the same range rule
 * that fetch applies. Otherwise it enqueues under one unique name with REPLACE, so only the latest
 * request of that name stays queued.
 */
package com.evdatra.app

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

object PosOfflineFailoverSchedulerR617A27 {
    private const val PERIODIC = "yoren_pos_offline_a27_failover_policy_periodic"
    private const val NOW = "yoren_pos_offline_a27_failover_policy_now"

    fun schedule(context: Context) = Unit

    fun kick(context: Context) {
        schedule(context)
        val scope = PosOfflineReadinessR617A26.scope(context.applicationContext) ?: return
        if (scope.storeId <= 0L || scope.salePointId < 0L) return
        // Retries back off exponentially from 30 seconds, roughly 30, 60 and then 120 seconds.
        val request = OneTimeWorkRequestBuilder<PosOfflineFailoverWorkerR617A27>()
            .setInputData(workDataOf("fix14_force" to true))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .addTag("YOREN_POS_OFFLINE_POS_UX_PARITY_SEAMLESS_FAILOVER_R617_A27")
            .build()
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(NOW, ExistingWorkPolicy.REPLACE, request)
    }
}
