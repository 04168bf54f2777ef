/*
 * Attaches the payment method to the offline order that base created, keyed by its UUID.
 */
package com.evdatra.app

internal suspend fun attachTender(activity: PosOfflineOperationalActivityR617A18, base: PosOfflineOrderJournalR617A5.CreateResult, method: String, cashForCommit: String?, customerId: Long): PosOfflineOperationalTenderR617A17.AttachResult {
    // A null cashForCommit throws here.
    return PosOfflineOperationalTenderR617A17.attach(activity, base.offlineOrderUuid, method, cashForCommit!!, customerId)
}
