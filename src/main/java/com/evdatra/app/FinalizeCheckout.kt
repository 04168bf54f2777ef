package com.evdatra.app

// Commits the order to the durable upload queue; if that fails, recovery is scheduled instead.
internal suspend fun finalizeCheckout(activity: PosOfflineOperationalActivityR617A18, tender: PosOfflineOperationalTenderR617A17.AttachResult) {
    val queue = PosOfflineDurableUploadQueueR617A19.register(activity, tender.offlineOrderUuid)
    // A missing or false "ok" flag is treated as a failed commit and takes the recovery branch.
    if (queue.optBoolean("ok", false)) {
        PosOfflineRecoveryR617A22.markStage(activity, tender.offlineOrderUuid, "QUEUE_COMMITTED", queue.optString("code", "A22_QUEUE_READY"))
        PosOfflineRecoveryR617A22.markStage(activity, tender.offlineOrderUuid, "COMPLETED", "A22_CHECKOUT_DURABLE_COMPLETE")
    } else {
        PosOfflineRecoverySchedulerR617A22.kick(activity)
        PosOfflineCrashRecoverySchedulerR617Build41.kick(activity)
    }
    // Both schedulers are kicked whichever branch ran; a kick only cancels work still queued
    // under their names, as neither queue is drained in the background any more.
    PosOfflineDurableQueueSchedulerR617A19.kick(activity)
    PosOfflineReconnectSyncSchedulerR617A20.kick(activity)
}
