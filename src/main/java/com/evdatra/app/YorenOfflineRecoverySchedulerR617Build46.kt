package com.evdatra.app

import android.content.Context

/** Scheduling entry points; both are intentionally no-ops. */
object YorenOfflineRecoverySchedulerR617Build46 { private const val ONCE = "yoren_offline_build46_recovery_once"; private const val PERIODIC = "yoren_offline_build46_recovery_periodic"; fun schedule(context: Context){}; fun kick(context: Context){} }
