package com.evdatra.app

import android.content.Context

internal suspend fun runAutomaticCycleSteps(context: Context): UserPosFinalSyncSupervisorR617Fix53.Summary {
    val appContext = context.applicationContext
    PosOfflineReconnectSafetyR617Build42.retireAutomaticUploadWorkers(appContext)
    // An id of zero or below skips the stats lookup, so pending reports 0 while ok stays
    // true.
    val uid = UserPosFinalSyncSupervisorR617Fix53.userId(appContext).takeIf { it > 0L }
    val stats = uid?.let { UserLocalDataCoreR617Fix18.posFinalSyncStats(appContext, it) }
    return UserPosFinalSyncSupervisorR617Fix53.Summary(
        ok = true,
        code = "BUILD42_AUTOMATIC_POS_UPLOAD_DISABLED",
        pending = stats?.pending ?: 0,
    )
}
