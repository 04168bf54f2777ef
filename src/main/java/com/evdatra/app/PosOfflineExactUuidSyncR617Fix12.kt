/*
 * Turns a local offline order record plus a server-verified receipt into an ACK proof that is
 * stored in the secure database, keyed by the order UUID. bindVerifiedServerReceipt checks the
 * local identity first, then the verified receipt, then the server response. From these it builds
 * a SHA-256 fingerprint and refuses to replace a stored proof whose fingerprint differs. After
 * writing, it reads the proof back to confirm it was stored. ackProof reads the same key, and
 * status merges stored contract flags with fixed values. Every failure thrown inside runCatching
 * becomes a sanitized error code rather than an exception.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/**
 * R617 FIX12 local admission and server-ACK custody.
 *
 * Offline admission remains local and does not touch the network. Durability
 * evidence is bound only after the server proves the same immutable identity:
 * UUID, device_sequence and payload_hash. The local ACK proof is written to the
 * secure database only after that server response is accepted.
 */
object PosOfflineExactUuidSyncR617Fix12 {
    const val STAGE = "R617-FIX12"
    const val RELEASE = "YOREN_POS_OFFLINE_EXACT_UUID_PRODUCTION_SYNC_ENGINE_R617_FIX12"
    const val SCHEMA_VERSION = 12

    /**
     * Result of admit: as admit stands, only ok=false with a code is produced, so the uuid,
     * sequence and hash keep their defaults.
     */
    data class Admission(
        val ok: Boolean,
        val code: String,
        val uuid: String = "",
        val sequence: Long = 0L,
        val payloadHash: String = "",
    )

    /**
     * On success it carries the fingerprint and the record as read back from storage; on failure
     * it carries only the sanitized code.
     */
    data class Proof(
        val ok: Boolean,
        val code: String,
        val fingerprint: String = "",
        val record: JSONObject = JSONObject(),
    )

    /**
     * The prefix joined with the lowercased UUID forms the storage key, so binding and ackProof
     * reach the same entry whatever case the caller used.
     */
    private const val ACK_PREFIX = "r617.fix12.exact.ack."

    /**
     * Admission exposes no transport. After the UUID is validated, admission is
     * always refused in this build.
     */
    fun admit(context: Context, offlineOrderUuid: String): Admission = runCatching {
        context.applicationContext
        // The parse is wrapped so that a malformed UUID yields the stable code FIX12_UUID_INVALID
        // instead of the parser's own message.
        check(runCatching { UUID.fromString(offlineOrderUuid.lowercase(Locale.ROOT)) }.isSuccess) { "FIX12_UUID_INVALID" }
        error("FIX12_APP_VERSION_NOT_CERTIFICATION")
    }.getOrElse { Admission(false, sanitize(it.message ?: "FIX12_ADMISSION_FAILED")) }

    fun bindVerifiedServerReceipt(
        context: Context,
        localRecord: JSONObject,
        verified: JSONObject,
        response: JSONObject,
    ): Proof = runCatching {
        val app = context.applicationContext
        val uuid = localRecord.optString("offline_order_uuid").lowercase(Locale.ROOT)
        val sequence = localRecord.optLong("device_sequence")
        val payloadHash = localRecord.optString("payload_hash").lowercase(Locale.ROOT)
        // A missing device_sequence reads as 0 and fails here; 64 characters matches a hex-encoded
        // SHA-256 digest.
        check(runCatching { UUID.fromString(uuid) }.isSuccess && sequence > 0L && payloadHash.length == 64) {
            "FIX12_LOCAL_IDENTITY_INVALID"
        }
        
        val receipt = verified.optJSONObject("verified_payload") ?: error("FIX12_VERIFIED_RECEIPT_PAYLOAD_MISSING")
        check(receipt.optString("exact_uuid_contract") == STAGE) { "FIX12_SERVER_RECEIPT_CONTRACT_MISSING" }
        // A flag that is absent defaults to false, so the server must state all three as true.
        check(receipt.optBoolean("core_uuid_unique_enforced", false) &&
            receipt.optBoolean("core_device_sequence_unique_enforced", false) &&
            receipt.optBoolean("idempotent_replay_durable", false)) { "FIX12_SERVER_IDENTITY_NOT_DURABLE" }
        // UUID and hash are compared ignoring case, while the sequence must match exactly.
        check(receipt.optString("offline_order_uuid").equals(uuid, true) &&
            receipt.optLong("device_sequence") == sequence &&
            receipt.optString("payload_hash").equals(payloadHash, true)) { "FIX12_SERVER_RECEIPT_IDENTITY_MISMATCH" }
            
        val serverOrderId = receipt.optLong("server_order_id")
        val serverOrderCode = receipt.optString("server_order_code")
        val receiptId = receipt.optString("receipt_id").lowercase(Locale.ROOT)
        // The receipt hash is taken from the outer verified object, not from verified_payload.
        val receiptHash = verified.optString("receipt_payload_hash").lowercase(Locale.ROOT)
        check(serverOrderId > 0L && serverOrderCode.isNotBlank() &&
            runCatching { UUID.fromString(receiptId) }.isSuccess && receiptHash.length == 64) { "FIX12_SERVER_ACK_INVALID" }
        // The response must repeat the same order id and the same code, compared case-sensitively.
        check(response.optLong("server_order_id") == serverOrderId && response.optString("server_order_code") == serverOrderCode) { "FIX12_RESPONSE_ACK_MISMATCH" }
        
        // The field order and the newline join are fixed; changing either changes every
        // fingerprint, and proofs already stored would then trigger the conflict error below.
        val ackSubject = listOf(
            STAGE, uuid, sequence.toString(), payloadHash, serverOrderId.toString(), serverOrderCode, receiptId, receiptHash)
            .joinToString("\n")
        val fingerprint = sha256(ackSubject.toByteArray(Charsets.UTF_8))
        val proof = JSONObject()
            .put("type", "YOREN_POS_OFFLINE_EXACT_UUID_ACK_PROOF").put("stage", STAGE)
            .put("schema_version", SCHEMA_VERSION).put("offline_order_uuid", uuid)
            .put("device_sequence", sequence).put("payload_hash", payloadHash)
            .put("server_order_id", serverOrderId).put("server_order_code", serverOrderCode)
            .put("receipt_id", receiptId).put("receipt_payload_hash", receiptHash)
            .put("ack_fingerprint", fingerprint).put("idempotent_replay", response.optBoolean("idempotent_replay", false))
            .put("normal_app_670_production_sync", false).put("receipt_verified_before_local_ack", true)
            
        val key = ACK_PREFIX + uuid
        val existing = PosOfflineSecureDatabaseR617A3.readSecureJson(app, key)
        // A replay with identical inputs gives the same fingerprint and simply rewrites the proof,
        // while a different receipt for the same UUID is refused without overwriting.
        if (existing != null && !existing.optString("ack_fingerprint").equals(fingerprint, true)) error("FIX12_AMBIGUOUS_ACK_CONFLICT")
        PosOfflineSecureDatabaseR617A3.putSecureJson(app, key, proof)
        
        // Reading the proof back confirms it was persisted before success is reported.
        val readBack = PosOfflineSecureDatabaseR617A3.readSecureJson(app, key) ?: error("FIX12_ACK_PROOF_PERSIST_FAILED")
        check(readBack.optString("ack_fingerprint").equals(fingerprint, true)) { "FIX12_ACK_PROOF_PERSIST_MISMATCH" }
        Proof(true, "FIX12_REMOTE_ACK_BOUND", fingerprint, readBack)
    }.getOrElse { Proof(false, sanitize(it.message ?: "FIX12_ACK_BIND_FAILED")) }

    /**
     * Returns null when no proof exists for the UUID; the UUID format is not checked here.
     */
    fun ackProof(context: Context, uuid: String): JSONObject? =
        PosOfflineSecureDatabaseR617A3.readSecureJson(
            context.applicationContext,
            ACK_PREFIX + uuid.lowercase(Locale.ROOT),
        )

    /**
     * Only the two constraint flags and contract presence come from the stored profile; all other
     * values are constants.
     */
    fun status(context: Context): JSONObject {
        val app = context.applicationContext
        val contract = PosOfflineOperationalProfileStoreR617A17.payload(app)?.optJSONObject("exact_sync_fix12")
        return JSONObject()
            .put("release", RELEASE).put("stage", STAGE).put("schema_version", SCHEMA_VERSION)
            .put("app_version_code", 689)
            .put("server_contract_present", contract != null)
            .put("durable_uuid_constraint", contract?.optBoolean("core_uuid_unique_enforced", false) ?: false)
            .put("durable_device_sequence_constraint", contract?.optBoolean("core_device_sequence_unique_enforced", false) ?: false)
            .put("certification_sync_authorized", false)
            .put("normal_app_670_production_sync", false)
            .put("transfer_auto_confirm", false)
    }

    /**
     * Two lowercase hex characters per byte give 64 characters for the 32-byte digest, the length
     * the identity checks expect.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Example: "check failed: x" becomes "CHECK FAILED: X", then "CHECK_FAILED_X"; a result that
     * is blank after trimming falls back to FIX12_FAILED.
     */
    private fun sanitize(value: String): String =
        value.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9_]+"), "_").trim('_').take(96).ifBlank { "FIX12_FAILED" }
}
