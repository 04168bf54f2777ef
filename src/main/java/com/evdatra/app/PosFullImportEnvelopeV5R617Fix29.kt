/*
 * Reads the stored bundle for one operation and recomputes SHA-256 over a canonical form of its
 * signed envelope. It returns the bundle only when the user, the operation and the recorded digest
 * all match. Any exception gives null.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

// The stored server-import envelope (v5) of one offline operation, returned only when it belongs
// to this user and operation and its signed envelope still hashes to the recorded digest.
object PosFullImportEnvelopeV5R617Fix29 {
    fun verifiedBundle(context: Context, userId: Long, operationUuid: String): JSONObject? = runCatching {
        val bundle = PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, "fix29.pos.import.envelope.$operationUuid") ?: return@runCatching null
        val envelope = bundle.optJSONObject("signed_envelope") ?: return@runCatching null
        val digest = MessageDigest.getInstance("SHA-256").digest(canonical(envelope).toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        bundle.takeIf {
            it.optLong("user_id") == userId && it.optString("operation_uuid") == operationUuid &&
                it.optString("envelope_sha256").equals(digest, ignoreCase = true)
        }
    }.getOrNull()

    /**
     * Object keys are sorted and no whitespace is added, so the same content gives the same digest
     * whatever its key order; strings are quoted by JSONObject.quote and other values use
     * toString. Example: {"b":1,"a":"x"} becomes {"a":"x","b":1}.
     */
    private fun canonical(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().sorted().joinToString(prefix = "{", postfix = "}", separator = ",") { "${JSONObject.quote(it)}:${canonical(value.opt(it))}" }
        is JSONArray -> (0 until value.length()).joinToString(prefix = "[", postfix = "]", separator = ",") { canonical(value.opt(it)) }
        is String -> JSONObject.quote(value)
        else -> value.toString()
    }
}
