package com.evdatra.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** R617 FIX35 POS import transport policy: the signed, disarmed transport contract kept in the secure database. */
object UserPosImportTransportPolicyR617Fix35 {
    const val STAGE = "R617-FIX35"
    const val SCHEMA_VERSION = 35
    const val EXPECTED_APP_VERSION_CODE = 670
    const val RELEASE = "YOREN_APP_POS_IMPORT_TRANSPORT_POLICY_R617_FIX35"
    const val RECORD = "fix35.pos.import.transport.policy"

    data class Result(val ok: Boolean, val code: String, val userId: Long = 0L, val revision: String = "")

    // Like the other import stages of this build, the refresh reports a version mismatch.
    suspend fun refresh(context: Context): Result = withContext(Dispatchers.IO) {
        context.applicationContext
        Result(false, "FIX35_APP_VERSION_MISMATCH")
    }

    fun verifiedPolicy(context: Context, userId: Long): JSONObject? {
        val wrapper = PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, RECORD) ?: return null
        // Missing flags count as armed, so only a record that states each one false passes.
        if (!wrapper.optBoolean("verified", false) || wrapper.optString("stage") != STAGE ||
            wrapper.optInt("schema_version") != SCHEMA_VERSION || wrapper.optLong("user_id") != userId ||
            wrapper.optBoolean("transport_armed", true) || wrapper.optBoolean("network_send_enabled", true) ||
            wrapper.optBoolean("production_import_enabled", true)) return null
        return wrapper.optJSONObject("signed_policy")
    }
}
