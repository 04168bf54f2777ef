package com.evdatra.app

import android.content.Context
import org.json.JSONObject

// The recorded payment observation of one offline operation, returned only when it is bound to
// this user, this operation and exactly this import envelope.
object PosFinancialSignatureExactEnvelopeR617Fix50 {
    fun paymentVerifiedForEnvelope(context: Context, userId: Long, operationUuid: String, envelopeSha256: String): JSONObject? = runCatching {
        PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, "fix50.pos.payment.$operationUuid")?.takeIf {
            envelopeSha256.isNotBlank() && it.optLong("user_id") == userId &&
                it.optString("operation_uuid") == operationUuid &&
                it.optString("import_envelope_sha256").equals(envelopeSha256, ignoreCase = true)
        }
    }.getOrNull()
}
