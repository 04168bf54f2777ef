/*
 * Runs a manual batch sync: it needs a local user, a clear server gate, a refreshed policy and an
 * enabled batch flag, then clamps the size and calls runCycle.
 */
package com.evdatra.app

import android.content.Context

internal suspend fun runManualBatchSteps(context: Context, requested: Int): UserPosFinalSyncSupervisorR617Fix53.Summary {
    val appContext = context.applicationContext
    val uid = UserPosFinalSyncSupervisorR617Fix53.userId(appContext)
    if (uid <= 0L) return UserPosFinalSyncSupervisorR617Fix53.Summary(false, "FIX53_LOCAL_USER_REQUIRED")
    // A non-null code stops the run here, and the current pending count is still reported with it.
    UserPosFinalSyncSupervisorR617Fix53.refreshBuild26ServerSyncGate(appContext, uid)?.let { code ->
        val pending = UserLocalDataCoreR617Fix18.posFinalSyncStats(appContext, uid).pending
        return UserPosFinalSyncSupervisorR617Fix53.Summary(false, code, pending = pending)
    }
    val refresh = UserPosFinalSyncPolicyR617Fix53.refresh(appContext)
    if (!refresh.ok) return UserPosFinalSyncSupervisorR617Fix53.Summary(false, "FIX61_GATE_REFRESH_${refresh.code}")
    val gate = UserPosFinalSyncPolicyR617Fix53.gate(appContext, uid)
        ?: return UserPosFinalSyncSupervisorR617Fix53.Summary(false, "FIX53_POLICY_NOT_READY")
    if (!gate.batch) return UserPosFinalSyncSupervisorR617Fix53.Summary(false, "FIX53_BATCH_GATE_OFF")
    // For example, requested 0 becomes 1, and requested 500 with maxBatch 50 becomes 50.
    val limit = requested.coerceAtLeast(1).coerceAtMost(gate.maxBatch)
    return UserPosFinalSyncSupervisorR617Fix53.runCycle(appContext, uid, limit, "MANUAL_BATCH", gate)
}
