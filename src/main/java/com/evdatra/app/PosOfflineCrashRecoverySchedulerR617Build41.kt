package com.evdatra.app

import android.content.Context

object PosOfflineCrashRecoverySchedulerR617Build41 {
    private const val ONE_TIME = "yoren_pos_offline_build41_recovery_once"
    private const val PERIODIC = "yoren_pos_offline_build41_recovery_periodic"

    // Background scheduling is disabled; only the application context is resolved.
    fun schedule(context: Context) {
        context.applicationContext
    }

    /**
     * Only resolves the application context. No recovery run is started from here.
     */
    fun kick(context: Context) {
        context.applicationContext
    }
}
