package com.evdatra.app

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Scheduling entry points of the Build 46 local recovery audit: a periodic run and a one-off kick. */
object YorenOfflineRecoverySchedulerR617Build46 {
    private const val ONCE = "yoren_offline_build46_recovery_once"
    private const val PERIODIC = "yoren_offline_build46_recovery_periodic"

    fun schedule(context: Context) {
        WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
            PERIODIC,
            ExistingPeriodicWorkPolicy.UPDATE,
            PeriodicWorkRequestBuilder<YorenOfflineRecoveryWorkerR617Build46>(12, TimeUnit.HOURS).build()
        )
    }

    /** A kick while one run is still queued or running is dropped. */
    fun kick(context: Context) {
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            ONCE,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<YorenOfflineRecoveryWorkerR617Build46>().build()
        )
    }
}
