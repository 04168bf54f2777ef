/*
 * Decides whether POS runtime recovery is ready for one user, store and sale point, and returns a
 * Status carrying the 64-hex recovery revision when it is. status first loads the single
 * user-level policy through activePolicy, then requires the FIX70 cutover status for the same
 * scope to be ready, then reads exactly one store-scoped row from the local data core and checks
 * it with the FIX57 binding helpers. Every failed require, check or error is caught and turned
 * into a not-ready Status whose code is the exception message.
 */
package com.evdatra.app

import android.content.Context
import java.util.Locale
import org.json.JSONObject

/**
 * R617 FIX71 runtime recovery policy: the user-level policy record and the store-scoped runtime
 * record that allow the FIX70 display cutover to be re-armed after a process restart.
 */
object UserPosRuntimeRecoveryPolicyR617Fix71 {
    const val STAGE = "R617-FIX71"
    const val SCHEMA_VERSION = 71
    const val SCOPE_TABLE = "yoren_pos_runtime_recovery_policy_fix71"
    const val POLICY_TRANSPORT_DOMAIN = "pos_runtime_recovery_policy"
    const val POLICY_CANONICAL_KEY = "fix71:pos_runtime_recovery_policy"

    data class Status(val ready: Boolean, val code: String, val storeId: Long = 0L, val salePointId: Long = 0L, val recoveryRevisionSha256: String = "")

    /**
     * Any zero or negative id fails here with FIX71_SCOPE_INVALID.
     */
    fun status(context: Context, userId: Long, storeId: Long, salePointId: Long): Status = runCatching {
        require(userId > 0L && storeId > 0L && salePointId > 0L) { "FIX71_SCOPE_INVALID" }
        val policy = activePolicy(context, userId) ?: error("FIX71_POLICY_NOT_READY")
        check(policy.optString("stage") == STAGE && policy.optInt("schema_version") == SCHEMA_VERSION) { "FIX71_POLICY_NOT_READY" }
        check(UserPosControlledRuntimeCutoverPolicyR617Fix70.status(context, userId, storeId, salePointId).ready) { "FIX71_FIX70_SCOPE_REQUIRED" }
        val domain = "store:$storeId:$SCOPE_TABLE"
        /**
         * The count is checked first, and single() on up to two records throws for anything but
         * one, so duplicate rows never pass.
         */
        check(UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, domain) == 1L) { "FIX71_SCOPE_COUNT_INVALID" }
        val record = UserLocalDataCoreR617Fix18.activeRecords(context, userId, null, domain, 2).single()
        check(!record.deleted && record.storeId == storeId) { "FIX71_SCOPE_RECORD_INVALID" }
        val row = JSONObject(record.payloadJson)
        check(row.optLong("registered_by_user_id") == userId && row.optLong("store_id") == storeId && row.optLong("sale_point_id") == salePointId) { "FIX71_LOCAL_SCOPE_MISMATCH" }
        /**
         * Only an active device needs version 670 and can_use_pos; a pending device passes on its
         * binding alone.
         */
        val activeRuntime = row.optString("device_status") == "active" && row.optInt("app_version_code") == 670 && row.optBoolean("can_use_pos")
        check(UserPosRuntimeScopeR617Fix57.validRuntimeReadBinding(row) && (activeRuntime || row.optString("device_status") == "pending")) { "FIX71_ACTIVE_APP670_POS_DEVICE_REQUIRED" }
        /**
         * A missing server_business_write_enabled flag counts as enabled and fails the check.
         */
        check(UserPosRuntimeScopeR617Fix57.bindingAuthorityMatches(row, "ACTIVE_APP670_DEVICE_POS_ACTOR_AND_EXACT_FIX70_SCOPE", "PENDING_SHADOW_LEASE_APP670_DEVICE_POS_ACTOR_AND_EXACT_FIX70_SCOPE") &&
            row.optBoolean("read_only") && !row.optBoolean("server_business_write_enabled", true)) { "FIX71_AUTHORITY_INVALID" }
        /**
         * Uppercase hex is lowercased before the 64-character hex match, so the returned revision
         * is always lowercase.
         */
        val revision = row.optString("recovery_revision_sha256").lowercase(Locale.ROOT)
        check(revision.matches(Regex("[0-9a-f]{64}"))) { "FIX71_RECOVERY_REVISION_INVALID" }
        /**
         * A JSON parse error raised while reading the row also ends here, and its own message
         * becomes the code after sanitising.
         */
        Status(true, "FIX71_RUNTIME_RECOVERY_POLICY_READY", storeId, salePointId, revision)
    }.getOrElse { Status(false, (it.message ?: "FIX71_POLICY_NOT_READY").uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9_]"), "_").take(120)) }

    private fun activePolicy(context: Context, userId: Long): JSONObject? {
        if (UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_TRANSPORT_DOMAIN) != 1L) return null
        val record = UserLocalDataCoreR617Fix18.activeRecords(context, userId, null, POLICY_TRANSPORT_DOMAIN, 2).singleOrNull() ?: return null
        // The policy must be user-level (storeId 0) and carry the fixed canonical key.
        if (record.deleted || record.storeId != 0L || record.canonicalKey != POLICY_CANONICAL_KEY) return null
        return runCatching { JSONObject(record.payloadJson) }.getOrNull()
    }
}
