package com.evdatra.app

import android.content.Context
import org.json.JSONObject

// A pending recovery governed by the Fix61 sync centre locks the direct single-order import for
// that user until the recovery is done; each blocked attempt is written to the event log.
object PosOfflineSecurePendingRecoveryR617Fix62 {
    private fun record(userId: Long) = "fix62.governed_pending.$userId"

    fun hasFix61GovernedPending(context: Context, userId: Long): Boolean = runCatching {
        PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, record(userId))?.optBoolean("pending", false) ?: false
    }.getOrDefault(true)

    fun recordBlocked(context: Context, userId: Long, code: String) {
        runCatching {
            PosOfflineSecureDatabaseR617A3.recordEvent(context.applicationContext, "FIX62_GOVERNED_PENDING_BLOCKED", JSONObject().put("user_id", userId).put("code", code))
        }
    }
}
