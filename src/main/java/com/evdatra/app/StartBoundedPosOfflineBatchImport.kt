/*
 * Hands the bridge's activity and the gate's maxBatch limit to the supervisor's manual batch run.
 */
package com.evdatra.app

internal suspend fun runBoundedPosOfflineBatchImport(bridge: UserTransactionsBridgeR617Fix22, gate: UserPosFinalSyncPolicyR617Fix53.Gate) {
    val activity = bridge.activity
    UserPosFinalSyncSupervisorR617Fix53.runManualBatch(activity, gate.maxBatch)
}
