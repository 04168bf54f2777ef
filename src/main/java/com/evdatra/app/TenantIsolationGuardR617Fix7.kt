package com.evdatra.app

import android.content.Context

// The active POS tenant is the user, store and sale point of the verified A5 snapshot on this
// device. Local POS data of another tenant is never read or moved under this one.
object TenantIsolationGuardR617Fix7 {
    fun requireActiveTenant(context: Context, userId: Long, scope: String) {
        require(scope.isNotBlank()) { "FIX7_TENANT_SCOPE_REQUIRED" }
        val payload = PosOfflineSnapshotStoreR617A5.verifiedPayload(context.applicationContext)
            ?: throw IllegalStateException("FIX7_ACTIVE_TENANT_MISSING")
        check(userId > 0L && payload.optLong("user_id") == userId) { "FIX7_TENANT_USER_MISMATCH" }
        check(payload.optLong("store_id") > 0L) { "FIX7_TENANT_STORE_MISSING" }
    }

    fun activeStoreId(context: Context): Long =
        PosOfflineSnapshotStoreR617A5.verifiedPayload(context.applicationContext)?.optLong("store_id", 0L) ?: 0L

    fun activeSalePointId(context: Context): Long =
        PosOfflineSnapshotStoreR617A5.verifiedPayload(context.applicationContext)?.optLong("sale_point_id", 0L) ?: 0L
}
