/*
 * Keeps two work names for a periodic and a one-off recovery job, while both public calls return
 * at once without using the context.
 */
package com.evdatra.app

import android.content.Context

object YorenDriverOfflineRecoverySchedulerR617Build44 {
    private const val PERIODIC = "yoren_driver_offline_build44_recovery_periodic"
    private const val ONCE = "yoren_driver_offline_build44_recovery_once"

    // Schedules no work.
    fun schedule(context: Context) { }

    // Enqueues no work.
    fun kick(context: Context) { }
}
