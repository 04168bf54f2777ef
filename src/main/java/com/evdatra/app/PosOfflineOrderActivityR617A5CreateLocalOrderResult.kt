/*
 * Defers creating an order through the journal until invoked, handing it this activity, the
 * requested items and the table id.
 */
package com.evdatra.app

internal class PosOfflineOrderActivityR617A5CreateLocalOrderResult(
    private val activity: PosOfflineOrderActivityR617A5,
    private val items: List<PosOfflineOrderJournalR617A5.RequestedItem>,
    private val tableId: Long
) {
    suspend operator fun invoke(): PosOfflineOrderJournalR617A5.CreateResult =
        PosOfflineOrderJournalR617A5.create(activity, items, tableId)
}
