/*
 * Reads the user's device-side order and trip evidence from cloudHistoryDeviceEvidence and copies
 * it into two Domain values, each holding an active count, an encrypted byte count and recent
 * keys. A userId of zero or below fails with IllegalArgumentException before any storage is read.
 */
package com.evdatra.app

import android.content.Context

/** Read-only evidence từ encrypted local data core. */
object YorenCloudDataCenterEvidenceR617Build23 {
    data class Domain(
        val activeCount: Long,
        val encryptedBytes: Long,
        val recentKeys: List<String>
    )
    data class Snapshot(val orders: Domain, val trips: Domain)

    fun read(context: Context, userId: Long): Snapshot {
        require(userId > 0L) { "FIX23_CLOUD_EVIDENCE_USER_INVALID" }
        val raw = UserLocalDataCoreR617Fix18.cloudHistoryDeviceEvidence(context.applicationContext, userId)
        return Snapshot(
            orders = Domain(raw.ordersActive, raw.ordersEncryptedBytes, raw.ordersRecentKeys),
            trips = Domain(raw.tripsActive, raw.tripsEncryptedBytes, raw.tripsRecentKeys)
        )
    }
}
