/*
 * Runs one offline POS order through a server import as a fail-fast pipeline, returning a Result
 * whose code names the first check that failed. It first gathers local state in order: the
 * normalised operation UUID, the local user, a verified policy record, the device descriptor and a
 * verified consume receipt. It then loads and validates the stored import envelope and checks that
 * it is bound to that same user, installation and operation. Next it derives a durable request
 * identity, posts the envelope, and accepts the reply only after the root flags, the single_order
 * block, the signed control receipt and the signed ACK all pass. Only then does it write the
 * consume binding, any recovered request identity and the result record.
 */
package com.evdatra.app

import android.content.Context
import java.util.UUID
import org.json.JSONObject

// Checks the local envelope and consume receipt, posts one order for import, then verifies the signed control and ACK receipts.
internal suspend fun Context.importSingleOrderBody(operationUuid: String) = run {
    val app = applicationContext; val op = operationUuid.trim().lowercase()
    // The trimmed, lowercased form is the one echoed in every Result and used as the envelope key,
    // so mixed-case input still matches stored data.
    if (runCatching { UUID.fromString(op) }.isFailure) return@run UserPosSingleOrderImportPolicyR617Fix48.Result(false,"FIX48_OPERATION_UUID_INVALID", operationUuid = op)
    val uid = UserPosSingleOrderImportPolicyR617Fix48.userId(app); if (uid <= 0L) return@run UserPosSingleOrderImportPolicyR617Fix48.Result(false,"FIX48_LOCAL_USER_REQUIRED", operationUuid = op)
    val policy = UserPosSingleOrderImportPolicyR617Fix48.verifiedPolicyRecord(app, uid)
        ?: return@run UserPosSingleOrderImportPolicyR617Fix48.Result(false,"FIX48_POLICY_NOT_READY", uid, op)
    val d = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(app) }.getOrNull() ?: return@run UserPosSingleOrderImportPolicyR617Fix48.Result(false,"FIX48_DEVICE_IDENTITY_FAILED", uid, op)
    val consume = UserPosImportTokenControlPolicyR617Fix47.verifiedConsumeReceipt(app, uid)
        ?: return@run UserPosSingleOrderImportPolicyR617Fix48.Result(false,"FIX48_CONSUMED_FIX47_TOKEN_REQUIRED", uid, op)
    // The consume receipt must belong to this installation, be in the non-importing consumed state
    // and deny import authority. Both authority flags default to true, so a receipt that lacks
    // either flag is rejected.
    if (
        consume.optString("installation_id") != d.installationId ||
        consume.optString("activation_release_id") != "YOREN-R617-FIX46-AR1" ||
        consume.optString("consume_state") != "CONSUMED_NO_IMPORT" ||
        consume.optBoolean("token_authorizes_production_import", true) ||
        consume.optBoolean("consume_receipt_authorizes_production_import", true)
    ) return@run UserPosSingleOrderImportPolicyR617Fix48.Result(false,"FIX48_CONSUME_RECEIPT_NOT_SAFE", uid, op)
    val consumeId = consume.optString("consume_id").lowercase()
    val tokenId = consume.optString("token_id").lowercase()
    // The ids are lowercased before the UUID check, so the payload, control-receipt check and
    // consume binding all see the same form.
    if (!UserPosSingleOrderImportPolicyR617Fix48.uuid(consumeId) || !UserPosSingleOrderImportPolicyR617Fix48.uuid(tokenId))
        return@run UserPosSingleOrderImportPolicyR617Fix48.Result(false,"FIX48_CONSUME_BINDING_INVALID", uid, op)
    // A thrown read error becomes the Result code through its message, while a null envelope means
    // nothing is stored for this operation.
    val envelope = runCatching { UserLocalDataCoreR617Fix18.posServerImportEnvelope(app, uid, op) }
        .getOrElse { return@run UserPosSingleOrderImportPolicyR617Fix48.Result(false,it.message ?: "FIX48_IMPORT_ENVELOPE_READ_FAILED", uid, op) }
        ?: return@run UserPosSingleOrderImportPolicyR617Fix48.Result(false,"FIX48_IMPORT_ENVELOPE_NOT_FOUND", uid, op)
    runCatching { UserPosServerImportContractR617Fix34.validateImportEnvelope(envelope) }
        .getOrElse { return@run UserPosSingleOrderImportPolicyR617Fix48.Result(false,it.message ?: "FIX48_IMPORT_ENVELOPE_INVALID", uid, op) }
    val identity = envelope.optJSONObject("identity") ?: return@run UserPosSingleOrderImportPolicyR617Fix48.Result(false,"FIX48_IMPORT_IDENTITY_MISSING", uid, op)
    val idem = envelope.optJSONObject("idempotency") ?: return@run UserPosSingleOrderImportPolicyR617Fix48.Result(false,"FIX48_IMPORT_IDEMPOTENCY_MISSING", uid, op)
    val ordering = envelope.optJSONObject("ordering") ?: return@run UserPosSingleOrderImportPolicyR617Fix48.Result(false,"FIX48_IMPORT_ORDERING_MISSING", uid, op)
    // The envelope must name this user, this installation and the expected app version code, and
    // its offline origin must be this operation, so an envelope cannot be sent under another
    // identity.
    if (identity.optLong("user_id") != uid || identity.optString("installation_id") != d.installationId || identity.optInt("app_version_code") != 670 || idem.optString("offline_origin_uuid") != op)
        return@run UserPosSingleOrderImportPolicyR617Fix48.Result(false,"FIX48_LOCAL_ENVELOPE_BINDING_INVALID", uid, op)
    val importHash = envelope.optString("import_envelope_sha256").lowercase()
    // Both a well-formed hash and a positive device sequence are required before any request
    // identity is derived from the envelope.
    if (!UserPosSingleOrderImportPolicyR617Fix48.hash64(importHash) || ordering.optLong("device_sequence") <= 0L)
        return@run UserPosSingleOrderImportPolicyR617Fix48.Result(false,"FIX48_LOCAL_ENVELOPE_HASH_SEQUENCE_INVALID", uid, op)
    val requestIdentity = runCatching {
        // The identity is derived from the user, operation, consume, token and envelope hash, and
        // its import_request_uuid is sent as the request's key.
        UserPosSingleOrderImportPolicyR617Fix48.durableRequestIdentity(app, uid, op, consumeId, tokenId, importHash)
    }.getOrElse { return@run UserPosSingleOrderImportPolicyR617Fix48.Result(false,it.message ?: "FIX62_FIX48_REQUEST_IDENTITY_FAILED", uid, op) }
    val requestUuid = requestIdentity.optString("import_request_uuid")
    val payload = JSONObject()
        .put("action", "import_single")
        .put("installation_id", d.installationId)
        .put("consume_id", consumeId)
        .put("token_id", tokenId)
        .put("import_request_uuid", requestUuid)
        .put("import_envelope", envelope)
    val root = UserPosSingleOrderImportPolicyR617Fix48.post(app, policy, payload)
    // A server error string becomes the code, for example error "token_expired" gives
    // "FIX48_TOKEN_EXPIRED", and a missing error gives "FIX48_IMPORT_FAILED".
    if (!root.optBoolean("ok")) return@run UserPosSingleOrderImportPolicyR617Fix48.Result(false,"FIX48_" + root.optString("error","IMPORT_FAILED").uppercase(), uid, op)
    if (!UserPosSingleOrderImportPolicyR617Fix48.safeRoot(root)) return@run UserPosSingleOrderImportPolicyR617Fix48.Result(false,"FIX48_IMPORT_UNSAFE_ROOT_FLAGS", uid, op)
    val single = root.optJSONObject("single_order") ?: return@run UserPosSingleOrderImportPolicyR617Fix48.Result(false,"FIX48_SINGLE_ORDER_RESPONSE_MISSING", uid, op)
    // The block is accepted only with ok, an ACK result, a positive order id and a non-blank order
    // code. Batch and automatic sync flags default to true, so any missing flag is rejected.
    if (!single.optBoolean("ok", false) || single.optString("result") != "ACK" || single.optLong("order_id") <= 0L || single.optString("order_code").isBlank() || single.optBoolean("batch_import_enabled", true) || single.optBoolean("automatic_production_sync_enabled", true))
        return@run UserPosSingleOrderImportPolicyR617Fix48.Result(false,"FIX48_SINGLE_ORDER_RESPONSE_INVALID", uid, op)
    val control = runCatching {
        val signed = single.optJSONObject("control_receipt_signature") ?: throw IllegalStateException("FIX48_CONTROL_SIGNATURE_MISSING")
        // A missing signature throws inside runCatching, so it and any verification failure share
        // one exit that reports the exception message.
        UserPosImportSandboxPolicyR617Fix36.verifySigned(app, signed)
    }.getOrElse { return@run UserPosSingleOrderImportPolicyR617Fix48.Result(false,it.message ?: "FIX48_CONTROL_SIGNATURE_INVALID", uid, op) }
    val controlRaw = single.optJSONObject("control_receipt") ?: return@run UserPosSingleOrderImportPolicyR617Fix48.Result(false,"FIX48_CONTROL_RECEIPT_MISSING", uid, op)
    // Comparing canonical JSON ties the signed payload to the plain control_receipt sent beside
    // it, so key order alone cannot cause a mismatch.
    if (UserCanonicalPreprocessorR617Fix25.canonicalJson(control) != UserCanonicalPreprocessorR617Fix25.canonicalJson(controlRaw))
        return@run UserPosSingleOrderImportPolicyR617Fix48.Result(false,"FIX48_CONTROL_RECEIPT_PAYLOAD_MISMATCH", uid, op)
    // Recovery holds only when the server reports an idempotent replay whose control receipt
    // carries a request UUID other than the local one.
    val historicalRequestRecovery = single.optBoolean("idempotent_request_replay", false) &&
        control.optString("import_request_uuid") != requestUuid
    if (!UserPosSingleOrderImportPolicyR617Fix48.validateControlReceipt(
            control, uid, d.installationId, op, requestUuid, consumeId, tokenId,
            envelope, single, historicalRequestRecovery,
        ))
        return@run UserPosSingleOrderImportPolicyR617Fix48.Result(false,"FIX48_CONTROL_RECEIPT_BINDING_INVALID", uid, op)
    val ackWrapper = single.optJSONObject("import_ack_receipt") ?: return@run UserPosSingleOrderImportPolicyR617Fix48.Result(false,"FIX48_IMPORT_ACK_RECEIPT_MISSING", uid, op)
    // The ACK wrapper's own failure code is passed through unchanged when verification or
    // persistence fails.
    val ack = UserPosImportSignedAckR617Fix35.verifyAndPersist(app, uid, ackWrapper)
    if (!ack.ok) return@run UserPosSingleOrderImportPolicyR617Fix48.Result(false,ack.code, uid, op)
    // A verified ACK still counts as failure unless its result is ACK and its applied state is
    // SERVER_IMPORT_ACKED.
    if (ack.result != "ACK" || ack.appliedState != "SERVER_IMPORT_ACKED")
        return@run UserPosSingleOrderImportPolicyR617Fix48.Result(false,"FIX48_ACK_NOT_APPLIED", uid, op)
    val result = JSONObject()
        .put("release", "YOREN_APP_POS_SINGLE_ORDER_IMPORT_R617_FIX48")
        .put("stage", "R617-FIX48")
        .put("schema_version", UserPosSingleOrderImportPolicyR617Fix48.SCHEMA_VERSION)
        .put("user_id", uid)
        .put("installation_id", d.installationId)
        .put("operation_uuid", op)
        .put("import_request_uuid", control.optString("import_request_uuid"))
        .put("local_request_uuid", requestUuid)
        .put("historical_request_identity_recovered", historicalRequestRecovery)
        .put("consume_id", consumeId)
        .put("token_id", tokenId)
        .put("order_id", single.optLong("order_id"))
        .put("order_code", single.optString("order_code"))
        .put("write_performed", single.optBoolean("write_performed"))
        .put("replay", single.optBoolean("replay"))
        .put("idempotent_request_replay", single.optBoolean("idempotent_request_replay"))
        .put("control_receipt", control)
        .put("ack_receipt_id", ack.receiptId)
        .put("applied_state", ack.appliedState)
        .put("verified", true)
        .put("stored_at_ms", System.currentTimeMillis())
    // These writes come only after every check above has passed, so a rejected reply leaves the
    // consume binding and stored identity untouched.
    UserPosSingleOrderImportPolicyR617Fix48.markConsumeBound(app, uid, tokenId, op)
    if (historicalRequestRecovery)
        UserPosSingleOrderImportPolicyR617Fix48.persistRecoveredRequestIdentity(
            app, requestIdentity, control.optString("import_request_uuid"),
        )
    // The result is keyed by operation, so a later import of the same operation overwrites it.
    PosOfflineSecureDatabaseR617A3.putSecureJson(app, "fix48.pos.import.single_order.result." + op, result)
    // For example, write_performed false with idempotent_request_replay true gives
    // "FIX48_SINGLE_ORDER_REPLAY_ACKED" with the replay flag set, because replay is the OR of both
    // replay flags.
    UserPosSingleOrderImportPolicyR617Fix48.Result(true,if (single.optBoolean("write_performed")) "FIX48_SINGLE_ORDER_IMPORTED_AND_ACKED" else "FIX48_SINGLE_ORDER_REPLAY_ACKED", uid, op, single.optLong("order_id"), single.optString("order_code"), ack.appliedState, single.optBoolean("write_performed"), single.optBoolean("replay") || single.optBoolean("idempotent_request_replay"))
}
