/*
 * Runs storage quota maintenance as a background job and maps the guard's JSON outcome onto a
 * result code, always reporting SUCCEEDED.
 */
package com.evdatra.app

import android.content.Context
import androidx.work.WorkerParameters

class DeviceStorageQuotaWorker(context: Context, params: WorkerParameters) :
    LoggedBackgroundWorker(
        context,
        params,
        "device_storage_quota_maintenance",
        "lk24h.b21.storage.periodic"
    ) {

    override suspend fun executeTask(): TaskOutcome {
        val outcome = DeviceStorageQuotaGuard.evaluateAndHeal(applicationContext)
        // Delete errors outrank cleanup_required, so an outcome with both gives
        // CACHE_HEAL_PARTIAL; missing keys fall through to CACHE_WITHIN_QUOTA.
        val resultCode = when {
            outcome.optInt("delete_errors", 0) > 0 -> "CACHE_HEAL_PARTIAL"
            outcome.optBoolean("cleanup_required", false) -> "CACHE_HEALED"
            else -> "CACHE_WITHIN_QUOTA"
        }
        return TaskOutcome(
            "SUCCEEDED",
            resultCode,
            outcome
        )
    }
}
