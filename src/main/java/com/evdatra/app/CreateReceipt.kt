/*
 * Builds the receipt for the order that attachTender returned, keyed by its offline UUID.
 */
package com.evdatra.app

internal suspend fun createReceipt(activity: PosOfflineOperationalActivityR617A18, tender: PosOfflineOperationalTenderR617A17.AttachResult): PosOfflineReceiptParityR617A18.Result {
    return PosOfflineReceiptParityR617A18.create(activity, tender.offlineOrderUuid)
}
