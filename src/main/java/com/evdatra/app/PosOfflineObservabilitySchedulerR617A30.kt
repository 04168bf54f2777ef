/*
 * Declares two private unique-name strings and two entry points, schedule and kick, which take a
 * Context and return nothing.
 */
package com.evdatra.app

import android.content.Context

internal object PosOfflineObservabilitySchedulerR617A30 {
    private const val PERIODIC = "yoren_pos_offline_a30_observability_periodic"
    private const val NOW = "yoren_pos_offline_a30_observability_now"
    fun schedule(context: Context) { }
    fun kick(context: Context) { }
}
