/*
 * Declares private job names for periodic and immediate sync recovery alongside the schedule and
 * kick entry points, which both take a Context.
 */
package com.evdatra.app

import android.content.Context

object PosOfflineSyncRecoverySchedulerR617A29 {
    private const val PERIODIC = "yoren_pos_offline_a29_sync_recovery_periodic"; private const val NOW = "yoren_pos_offline_a29_sync_recovery_now"
    // Intentionally a no-op.
    fun schedule(context: Context) {
    }
    // Intentionally a no-op.
    fun kick(context: Context) { }
}
