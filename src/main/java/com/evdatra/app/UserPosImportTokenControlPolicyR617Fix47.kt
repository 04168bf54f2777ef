package com.evdatra.app

import android.content.Context
import org.json.JSONObject

/**
 * R617 FIX47 POS import token control: the one-time token issue/consume step in front of the
 * FIX48 single-order import, and the verified consume receipt it leaves in the secure database.
 */
object UserPosImportTokenControlPolicyR617Fix47 {
    const val STAGE = "R617-FIX47"
    const val SCHEMA_VERSION = 47
    const val EXPECTED_APP_VERSION_CODE = 670
    const val RELEASE = "YOREN_APP_POS_IMPORT_TOKEN_CONTROL_R617_FIX47"
    const val POLICY_RECORD = "fix47.pos.import.token.control.policy"
    const val CONSUME_RECORD = "fix47.pos.import.token.consume.receipt"

    data class Result(val ok: Boolean, val code: String)

    // Like the other import stages of this build, the token calls report a version mismatch.
    fun issueOneTimeToken(context: Context): Result {
        context.applicationContext
        return Result(false, "FIX47_APP_VERSION_MISMATCH")
    }

    fun consumeIssuedToken(context: Context): Result {
        context.applicationContext
        return Result(false, "FIX47_APP_VERSION_MISMATCH")
    }

    fun verifiedPolicy(context: Context, userId: Long): JSONObject? {
        val record = PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, POLICY_RECORD) ?: return null
        if (!record.optBoolean("verified", false) || record.optString("stage") != STAGE ||
            record.optInt("schema_version") != SCHEMA_VERSION || record.optLong("user_id") != userId ||
            record.optBoolean("production_import_enabled", true)) return null
        return record.optJSONObject("signed_policy")
    }

    /** The consume receipt of this user's last consumed token, when it was verified. */
    fun verifiedConsumeReceipt(context: Context, userId: Long): JSONObject? {
        val record = PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, CONSUME_RECORD) ?: return null
        if (!record.optBoolean("verified", false) || record.optString("stage") != STAGE || record.optLong("user_id") != userId) return null
        return record.optJSONObject("signed_receipt")
    }
}
