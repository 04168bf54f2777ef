/*
 * Creates the offline order under the UUID from beginCheckout's checkpoint, so journal entry and
 * recovery attempt share one identifier.
 */
package com.evdatra.app

internal suspend fun createCheckoutBase(activity: PosOfflineOperationalActivityR617A18, copied: List<PosOfflineOrderJournalR617A5.AdvancedRequestedItem>, discountKind: String, tableId: Long, checkpoint: PosOfflineRecoveryR617A22.BeginResult, customerId: Long): PosOfflineOrderJournalR617A5.CreateResult {
    // The table flag is derived from tableId: 0 passes false, 5 passes true.
    return PosOfflineOrderJournalR617A5.createAdvancedA14(activity, copied, discountKind, activity.discountValue.text.toString(), activity.discountNote.text.toString(), "", tableId, tableId > 0L, true, checkpoint.offlineOrderUuid, customerId, activity.orderNote.text.toString(), activity.voucherIntentCodeFix60, activity.fulfillmentModeFix60, activity.shippingAddressFix60)
}
