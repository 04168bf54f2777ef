/*
 * Enqueues the offline recovery worker as unique work, so at most one such request is queued under
 * the shared name. Both entry points build the same tagged request and differ only in how they
 * treat work already queued.
 */
package com.evdatra.app

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

object PosOfflineRecoverySchedulerR617A22 {
    private const val WORK = "yoren_pos_offline_a22_recovery"

    /**
     * KEEP leaves any pending or running work under this name in place, so repeated calls add
     * nothing.
     */
    fun schedule(context: Context) {
        val req = OneTimeWorkRequestBuilder<PosOfflineRecoveryWorkerR617A22>()
            .addTag("YOREN_POS_OFFLINE_CRASH_REBOOT_CLOCK_STORAGE_RECOVERY_R617_A22")
            .build()
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(WORK, ExistingWorkPolicy.KEEP, req)
    }

    /**
     * REPLACE cancels the existing work under this name and enqueues a fresh run.
     */
    fun kick(context: Context) {
        val req = OneTimeWorkRequestBuilder<PosOfflineRecoveryWorkerR617A22>()
            .addTag("YOREN_POS_OFFLINE_CRASH_REBOOT_CLOCK_STORAGE_RECOVERY_R617_A22")
            .build()
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(WORK, ExistingWorkPolicy.REPLACE, req)
    }
}
