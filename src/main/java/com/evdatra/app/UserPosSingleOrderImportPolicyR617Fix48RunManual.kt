/*
 * Runs one manual import for an operation UUID and returns a Result at the first check that fails:
 * UUID format, local user, an existing verified local acknowledgement, policy refresh and
 * server-sync permission. It then retries with a previously consumed token when allowed, and
 * otherwise issues and consumes a new one before importing.
 */
package com.evdatra.app

import android.content.Context

import java.util.Locale
import java.util.UUID

import kotlin.collections.setOf
import kotlin.text.isBlank
import kotlin.text.trim

suspend fun runManualSingleOrderImport(context: Context, operationUuid: String): UserPosSingleOrderImportPolicyR617Fix48.Result {
    val app = context.applicationContext
    // Normalized so that differently cased or padded inputs match the same stored acknowledgement
    // and binding.
    val op = operationUuid.trim().lowercase(Locale.ROOT)
    if (runCatching { UUID.fromString(op) }.isFailure) return UserPosSingleOrderImportPolicyR617Fix48.Result(false, "FIX48_OPERATION_UUID_INVALID", 0L, op)
    val uid = UserPosSingleOrderImportPolicyR617Fix48.userId(app)
    if (uid <= 0L) return UserPosSingleOrderImportPolicyR617Fix48.Result(false, "FIX48_LOCAL_USER_REQUIRED", 0L, op)
    // A stored verified result for this user and operation is reported as success from local
    // state, without refresh or any server call.
    UserPosSingleOrderImportPolicyR617Fix48.verifiedResult(app, uid, op)?.let {
        return UserPosSingleOrderImportPolicyR617Fix48.Result(true, "FIX48_ALREADY_ACKED_LOCAL", uid, op, it.optLong("order_id"), it.optString("order_code"), it.optString("applied_state"), it.optBoolean("write_performed"), true)
    }
    val pr = UserPosSingleOrderImportPolicyR617Fix48.refresh(app)
    if (!pr.ok) return UserPosSingleOrderImportPolicyR617Fix48.Result(false, pr.code, uid, op)
    // This check runs before the retry, so no import call reaches the server while retention is local-only.
    if (!UserPosSingleOrderImportPolicyR617Fix48.serverSyncAllowed(app, uid)) return UserPosSingleOrderImportPolicyR617Fix48.Result(false, "BUILD26_ADMIN_RETENTION_LOCAL_ONLY", uid, op)
    // Retry with a previously consumed token that is unbound or bound to this operation before issuing a new one.
    val prior = UserPosSingleOrderImportPolicyR617Fix48.verifiedConsumeWrapper(app, uid)
    val priorToken = prior?.optJSONObject("signed_receipt")?.optString("token_id").orEmpty().lowercase(Locale.ROOT)
    val priorBound = prior?.optString("fix48_bound_operation_uuid").orEmpty().lowercase(Locale.ROOT)
    // Reuse needs a token id that is a UUID and a binding that is empty or equals op; a token
    // bound to another operation goes straight to a new issue.
    if (UserPosSingleOrderImportPolicyR617Fix48.uuid(priorToken) && (priorBound.isBlank() || priorBound == op)) {
        val retry = UserPosSingleOrderImportPolicyR617Fix48.importSingleOrder(app, op)
        if (retry.ok) return retry
        // Only an expired or not-found authority falls through to a new token; any other failure
        // is returned as is.
        if (retry.code !in setOf("FIX48_SINGLE_ORDER_AUTHORITY_EXPIRED", "FIX48_CONSUMED_AUTHORITY_NOT_FOUND")) return retry
    }
    val issue = UserPosImportTokenControlPolicyR617Fix47.issueOneTimeToken(app)
    if (!issue.ok) return UserPosSingleOrderImportPolicyR617Fix48.Result(false, issue.code, uid, op)
    // Issue and consume must both succeed, in this order, before the final import runs.
    val consume = UserPosImportTokenControlPolicyR617Fix47.consumeIssuedToken(app)
    if (!consume.ok) return UserPosSingleOrderImportPolicyR617Fix48.Result(false, consume.code, uid, op)
    return UserPosSingleOrderImportPolicyR617Fix48.importSingleOrder(app, op)
}
