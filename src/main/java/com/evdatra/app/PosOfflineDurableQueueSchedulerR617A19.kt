package com.evdatra.app

import android.content.Context
import androidx.work.WorkManager

// The A19 durable upload queue is no longer drained by a background worker (the A19/A20
// schedulers are off since Fix65; uploads go through the exact single-order path). Like the A20
// scheduler, a kick only cancels any work still queued under the A19 names.
object PosOfflineDurableQueueSchedulerR617A19 {
    private const val PERIODIC = "yoren_pos_offline_a19_periodic"
    private const val NOW = "yoren_pos_offline_a19_now"

    fun kick(context: Context) {
        val work = WorkManager.getInstance(context.applicationContext)
        work.cancelUniqueWork(PERIODIC)
        work.cancelUniqueWork(NOW)
    }
}
