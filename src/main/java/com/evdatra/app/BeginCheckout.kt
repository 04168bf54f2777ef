/*
 * Opens the recovery attempt whose offline order UUID createCheckoutBase then reuses, so it runs
 * first; discount and note text are read from the activity's views at call time.
 */
package com.evdatra.app

internal suspend fun beginCheckout(activity: PosOfflineOperationalActivityR617A18, copied: List<PosOfflineOrderJournalR617A5.AdvancedRequestedItem>, tableId: Long, customerId: Long, method: String, cashForCommit: String?, discountKind: String): PosOfflineRecoveryR617A22.BeginResult {
    // A null cashForCommit throws here.
    return PosOfflineRecoveryR617A22.beginAttempt(activity, copied, tableId, customerId, method, cashForCommit!!, discountKind, activity.discountValue.text.toString(), activity.discountNote.text.toString(), activity.orderNote.text.toString(), activity.voucherIntentCodeFix60, activity.fulfillmentModeFix60, activity.shippingAddressFix60)
}
