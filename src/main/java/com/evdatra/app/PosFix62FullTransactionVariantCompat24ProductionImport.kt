package com.evdatra.app

import android.content.Context
import org.json.JSONObject

// Keeps the exact facts (consume, token, envelope, request) of a single-order import from before
// it is sent until the server acknowledges it, so a run cut off while offline stops softly and the
// retry sends the same request instead of a new one.
object PosFix62FullTransactionVariantCompat24ProductionImport {
    private fun record(operationUuid: String) = "fix62.exact_facts.$operationUuid"

    fun rememberExactFacts(context: Context, userId: Long, operationUuid: String, consumeId: String, tokenId: String, envelopeSha256: String, requestUuid: String) {
        PosOfflineSecureDatabaseR617A3.putSecureJson(context.applicationContext, record(operationUuid), JSONObject()
            .put("user_id", userId).put("operation_uuid", operationUuid).put("consume_id", consumeId).put("token_id", tokenId)
            .put("import_envelope_sha256", envelopeSha256).put("import_request_uuid", requestUuid).put("active", true)
            .put("remembered_at_ms", System.currentTimeMillis()))
    }

    fun clearExactFacts(context: Context, userId: Long, operationUuid: String) {
        PosOfflineSecureDatabaseR617A3.putSecureJson(context.applicationContext, record(operationUuid), JSONObject()
            .put("user_id", userId).put("operation_uuid", operationUuid).put("active", false).put("cleared_at_ms", System.currentTimeMillis()))
    }

    /** True while exact facts of this user's operation are kept, i.e. the import is in progress. */
    fun localExactSingleGate(context: Context, userId: Long, operationUuid: String): Boolean = runCatching {
        val facts = PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, record(operationUuid)) ?: return@runCatching false
        facts.optBoolean("active", false) && facts.optLong("user_id") == userId
    }.getOrDefault(false)

    /** Without a network the run stops here and keeps its facts; with one it goes on (null). */
    fun softOfflineBlockResult(context: Context, userId: Long, payment: JSONObject?): UserPosSingleOrderImportPolicyR617Fix48.Result? {
        if (YorenLoginFirstR617Fix17.isNetworkAvailable(context.applicationContext)) return null
        return UserPosSingleOrderImportPolicyR617Fix48.Result(false, "FIX62_OFFLINE_EXACT_FACTS_KEPT_RETRY_WHEN_ONLINE", userId, payment?.optString("operation_uuid").orEmpty())
    }

    /** The acknowledgement counts only when its control receipt names the same order. */
    fun ackArrivalBound(context: Context, response: JSONObject, controlReceipt: String): Boolean {
        val receipt = runCatching { JSONObject(controlReceipt) }.getOrNull() ?: return false
        return response.optLong("order_id") > 0L && receipt.optLong("order_id") == response.optLong("order_id") &&
            receipt.optString("order_code") == response.optString("order_code")
    }
}
