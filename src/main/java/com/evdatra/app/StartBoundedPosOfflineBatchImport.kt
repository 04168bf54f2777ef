package com.evdatra.app

/**
 * Runs one manual batch capped at gate.maxBatch.
 */
private suspend fun UserTransactionsBridgeR617Fix22.startBoundedPosOfflineBatchImport(gate: UserPosFinalSyncPolicyR617Fix53.Gate) {
    UserPosFinalSyncSupervisorR617Fix53.runManualBatch(activity, gate.maxBatch)
}
