package com.evdatra.app

import android.content.Context
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * R617 FIX53 single-order import attempt: before the FIX48 request is sent, each attempt is
 * journalled in the secure database and the request carries the attempt's binding, so the server
 * and a later recovery can tell a resend of the same attempt from a new one.
 */
object SingleOrderImportAttemptSubmitR617Fix53 {
    private const val RECORD_PREFIX = "fix53.single_order.attempt."

    /** A copy of [payload] bound to a journalled attempt of [requestUuid]. */
    fun bind(context: Context, userId: Long, payload: JSONObject, requestUuid: String, policy: JSONObject, retry: Boolean): JSONObject {
        val request = requestUuid.trim().lowercase(Locale.ROOT)
        check(userId > 0L && runCatching { UUID.fromString(request) }.isSuccess) { "FIX53_ATTEMPT_BINDING_INVALID" }
        val key = RECORD_PREFIX + request
        val previous = PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, key)
        check(previous == null || previous.optLong("user_id") == userId) { "FIX53_ATTEMPT_BINDING_INVALID" }
        val attempt = JSONObject()
            .put("attempt_uuid", UUID.randomUUID().toString().lowercase(Locale.ROOT))
            .put("import_request_uuid", request)
            .put("attempt_number", (previous?.optInt("attempt_number") ?: 0) + 1)
            .put("retry", retry)
            .put("policy_generation", policy.optLong("policy_generation"))
        PosOfflineSecureDatabaseR617A3.putSecureJson(
            context.applicationContext,
            key,
            JSONObject(attempt.toString()).put("user_id", userId).put("state", "SENT").put("sent_wall_ms", System.currentTimeMillis()),
        )
        return JSONObject(payload.toString()).put("attempt_binding", attempt)
    }
}
