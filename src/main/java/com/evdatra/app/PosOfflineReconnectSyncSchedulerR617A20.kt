/*
 * Both entry points, schedule and kick, only cancel the periodic and immediate unique work names,
 * so calling either stops reconnect sync work and never enqueues any.
 */
package com.evdatra.app

import android.content.Context
import androidx.work.WorkManager

object PosOfflineReconnectSyncSchedulerR617A20 {
    private const val PERIODIC = "yoren_pos_offline_a20_periodic"
    private const val NOW = "yoren_pos_offline_a20_now"

    fun retireForApp670(context: Context) {
        val work = WorkManager.getInstance(context.applicationContext)
        work.cancelUniqueWork(PERIODIC)
        work.cancelUniqueWork(NOW)
    }

    fun schedule(context: Context) = retireForApp670(context)
    fun kick(context: Context) = retireForApp670(context)
}
