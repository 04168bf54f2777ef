package com.evdatra.app

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.util.UUID
import org.json.JSONObject

class NativeArchiveBridgeCore internal constructor(
    private val store: OfflineBridgeStore,
    private val mutationLock: Any,
) {
    // Creates a locally signed retention proof for a verified R8 restore receipt and returns a JSON response string.
    fun createRetentionProofR8(requestJson: String?): String = synchronized(mutationLock) {
        val request = parse(requestJson.orEmpty())
            ?: return failure("INVALID_JSON", UUID.randomUUID().toString(), "request_json_invalid")
        val id = requestId(request)
        // The feature gate is checked before the session, so a disabled gate returns a locked
        // response even when the session is invalid.
        if (!gate("r9_retention_proof_r8_signing_enabled")) {
            return locked("createRetentionProofR8", id, "r9_retention_proof_r8_signing_enabled")
        }
        runCatching {
            requireSession(request)
    
            // Both the payload and the full content of the record must verify.
            val record = resolveRecordForRead(request).also {
                if (!verifyPayload(it) || !verifyFile(it)) {
                    throw BridgeException("R8_FULL_READBACK_REQUIRED", "verified_payload_and_full_content_required")
                }
            }
            val stableDeviceId = stableDeviceId()
            if (record.getString("device_id") != stableDeviceId) {
                throw BridgeException("DEVICE_SCOPE_MISMATCH", "record_device_scope_mismatch")
            }
    
            val restoreReceiptId = requiredText(request, "restore_receipt_id", 80)
            val receipt = store.readableDatabase.rawQuery(
                """SELECT archive_id,account_id,device_id,readback_inventory_sha256,created_at,verification_state
                       FROM native_archive_r9_restore_receipts
                      WHERE receipt_id=? LIMIT 1""",
                arrayOf(restoreReceiptId)
            ).use { c ->
                if (!c.moveToFirst()) null else JSONObject()
                    .put("archive_id", c.getString(0))
                    .put("account_id", c.getString(1))
                    .put("device_id", c.getString(2))
                    .put("inventory_sha256", c.getString(3))
                    .put("readback_at", c.getString(4))
                    .put("verification_state", c.getString(5))
            } ?: throw BridgeException("R8_RESTORE_RECEIPT_NOT_FOUND", "verified_restore_receipt_required")
            if (receipt.getString("verification_state") != "VERIFIED_READBACK_PASS") {
                throw BridgeException("R8_RESTORE_RECEIPT_NOT_VERIFIED", "restore_receipt_readback_not_verified")
            }
    
            val accountId = record.getString("account_id")
            val inventorySha = receipt.getString("inventory_sha256")
            // The checksum must be exactly 64 hex characters, which is the hex length of a SHA-256
            // digest.
            if (!Regex("^[0-9a-fA-F]{64}$").matches(inventorySha)) {
                throw BridgeException("R8_INVENTORY_CHECKSUM_INVALID", "verified_inventory_sha256_required")
            }
            // The receipt must belong to the record's account and to this device, not just share
            // an archive.
            if (receipt.getString("account_id") != accountId || receipt.getString("device_id") != stableDeviceId) {
                throw BridgeException("R8_RECEIPT_SCOPE_MISMATCH", "restore_receipt_scope_mismatch")
            }
            val readbackAt = receipt.getString("readback_at")
            val now = System.currentTimeMillis()
            val readbackMs = parseUtcMillis(readbackAt)
            // The readback time may be at most 300,000 ms (5 minutes) ahead of this device's clock
            // and at most 86,400,000 ms (24 hours) behind it. A receipt read back 25 hours ago is
            // rejected as stale.
            if (readbackMs > now + 300_000L || now - readbackMs > 86_400_000L) {
                throw BridgeException("R8_READBACK_STALE", "readback_must_be_within_24_hours")
            }
    
            val proofId = UUID.randomUUID().toString()
            val issuedAt = nowIso()
            // The proof expires 24 hours after the current time, not 24 hours after the readback.
            // It can therefore outlive the readback window checked above.
            val expiry = isoAt(now + 86_400_000L)
            val domain = record.getString("domain")
            // Any domain other than "driver_trip" is treated as a store order. The role check
            // below applies only to the exact "store_order" domain.
            val entityType = if (domain == "driver_trip") "trip" else "order"
            val ownerRole = if (domain == "driver_trip") "driver" else "store"
            if (domain == "store_order" && record.getString("role") != "store") {
                throw BridgeException("R8_OWNER_ROLE_NOT_ELIGIBLE", "store_owner_archive_record_required")
            }
            // optString returns an empty string for a missing key, so an absent owner id fails the
            // blank check on the next line.
            val ownerScopeId = if (domain == "driver_trip") record.optString("driver_id") else record.optString("store_id")
            if (ownerScopeId.isBlank()) throw BridgeException("R8_OWNER_SCOPE_MISSING", "owner_scope_id_required")
    
            val payload = linkedMapOf<String, Any?>(
                "proof_id" to proofId,
                "entity_type" to entityType,
                "entity_id" to record.getString("entity_id"),
                "owner_role" to ownerRole,
                "owner_user_id" to accountId,
                "owner_scope_id" to ownerScopeId,
                "account_id" to accountId,
                "device_id" to stableDeviceId,
                "canonical_key" to record.getString("canonical_key"),
                "archive_id" to receipt.getString("archive_id"),
                "restore_receipt_id" to restoreReceiptId,
                "payload_sha256" to record.getString("payload_checksum"),
                "full_content_sha256" to record.getString("full_page_checksum"),
                "inventory_sha256" to inventorySha,
                "source_revision" to record.optString("source_revision"),
                "readback_at" to readbackAt,
                "issued_at" to issuedAt,
                "proof_expires_at" to expiry,
                "verification_state" to "SIGNED_LOCAL_REPORT_ONLY"
            )
            // A copy of the payload map is passed to the signer. It keeps the insertion order of
            // the keys above, so reordering those entries changes the payload that gets signed.
            val signed = NativeArchiveProofSigner().signR8(LinkedHashMap(payload))
            val row = ContentValues().apply {
                put("proof_id", proofId)
                put("record_key", record.getString("record_key"))
                put("canonical_key", record.getString("canonical_key"))
                put("entity_type", entityType)
                put("entity_id", record.getString("entity_id"))
                put("owner_role", ownerRole)
                put("owner_user_id", accountId)
                put("owner_scope_id", ownerScopeId)
                put("account_id", accountId)
                put("device_id", stableDeviceId)
                put("archive_id", receipt.getString("archive_id"))
                put("restore_receipt_id", restoreReceiptId)
                put("payload_sha256", record.getString("payload_checksum"))
                put("full_content_sha256", record.getString("full_page_checksum"))
                put("inventory_sha256", inventorySha)
                put("source_revision", record.optString("source_revision"))
                put("readback_at", readbackAt)
                put("proof_expires_at", expiry)
                put("signed_payload_sha256", signed.payloadChecksum)
                put("signature_b64", signed.signatureB64)
                put("public_key_fingerprint", signed.keyFingerprint)
                put("verification_state", "SIGNED_LOCAL_REPORT_ONLY")
                put("created_at", issuedAt)
                // These three flags are stored as 0 and returned as false. The ledger row and the
                // response must stay in agreement.
                put("retention_eligible", 0)
                put("server_delete_allowed", 0)
                put("server_mutation", 0)
            }
            // The proof is recorded in the local ledger before it is returned.
            if (store.writableDatabase.insertWithOnConflict("native_archive_r9_retention_proofs", null, row, SQLiteDatabase.CONFLICT_ABORT) == -1L) {
                // CONFLICT_ABORT makes a duplicate proof_id or a constraint failure return -1. In
                // that case the call fails, and no signature leaves this method without a ledger
                // row.
                throw BridgeException("R8_PROOF_LEDGER_FAILED", "r8_proof_ledger_write_failed")
            }
    
            success("R8_RETENTION_PROOF_SIGNED_REPORT_ONLY", id, JSONObject()
                .put("proof_id", proofId)
                .put("proof_version", "LK24H_RETENTION_PROOF_R8_NATIVE_V1")
                .put("signed_payload", signed.payload)
                .put("signed_payload_sha256", signed.payloadChecksum)
                .put("signature_b64", signed.signatureB64)
                .put("public_key_pem", signed.publicKeyPem)
                .put("public_key_fingerprint", signed.keyFingerprint)
                .put("archive_id", receipt.getString("archive_id"))
                .put("restore_receipt_id", restoreReceiptId)
                .put("inventory_sha256", inventorySha)
                .put("readback_at", readbackAt)
                .put("proof_expires_at", expiry)
                .put("verification_state", "SIGNED_LOCAL_REPORT_ONLY")
                .put("retention_eligible", false)
                .put("server_delete_allowed", false)
                .put("server_mutation", false))
        }.getOrElse { throwableResponse(it, id) }
    }
    /**
     * The code field carries the machine-readable error. The message is a short reason string.
     */
    private class BridgeException(val code: String, message: String) : IllegalArgumentException(message)

    companion object
}
