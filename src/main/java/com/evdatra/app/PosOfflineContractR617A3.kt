package com.evdatra.app

import android.content.Context
import org.json.JSONObject

// Binds the protected local POS store to the signed-in user before account data is written into
// it. The store belongs to one installation: a binding made under another installation id means
// the store was copied, and nothing is bound.
object PosOfflineContractR617A3 {
    private const val RECORD = "r617a3.authenticated_user_binding"

    fun bindAuthenticatedUser(context: Context, userId: Long, installationId: String, reason: String) {
        val app = context.applicationContext
        require(userId > 0L && installationId.isNotBlank()) { "R617_A3_AUTHENTICATED_USER_REQUIRED" }
        val existing = PosOfflineSecureDatabaseR617A3.readSecureJson(app, RECORD)
        check(existing == null || existing.optString("installation_id") == installationId) { "R617_A3_INSTALLATION_BINDING_MISMATCH" }
        PosOfflineSecureDatabaseR617A3.putSecureJson(app, RECORD, JSONObject()
            .put("user_id", userId)
            .put("installation_id", installationId)
            .put("reason", reason.take(64))
            .put("bound_at_ms", System.currentTimeMillis()))
    }
}
