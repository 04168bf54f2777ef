package com.evdatra.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.util.UUID
import org.json.JSONObject

/**
 * Bridge entry points for the native archive. The three mutating calls hold mutationLock for their
 * whole run so they never interleave with each other.
 */
class NativeArchiveBridgeCore(
    private val context: Context,
    private val store: OfflineBridgeStore,
    private val mutationLock: Any
) {
    companion object

    /**
     * Carries a response code alongside the message so throwableResponse can report both.
     */
    private class BridgeException(
        val code: String,
        override val message: String
    ) : IllegalArgumentException(message)

    /**
     * Signs a proof for one record after checking the session, verifying its payload and content,
     * checking device scope and validating the challenge. Writes the proof to the ledger and
     * returns it as a report-only result.
     */
    fun createRetentionProof(requestJson: String?): String {
        return synchronized(mutationLock) {
            val request = parse(requestJson.orEmpty())
                ?: return failure("INVALID_JSON", UUID.randomUUID().toString(), "request_json_invalid")
            val requestId = requestId(request)
            // The gate is checked before the session, so a disabled feature returns a locked
            // response without touching the store.
            if (!gate("proof_signing_enabled")) {
                return locked("createRetentionProof", requestId, "proof_signing_enabled")
            }
            // Any throwable, not only BridgeException, becomes a response keyed by requestId.
            return runCatching {
                requireSession(request)
                val record = resolveRecordForRead(request)

                // Signing is allowed only after both payload and full-content verification passed.
                val payloadOk = verifyPayload(record)
                val contentOk = verifyFile(record)
                // Both checks have already run, so a payload failure does not skip the file check.
                if (!payloadOk || !contentOk) {
                    throw BridgeException(
                        "LOCAL_ARCHIVE_NOT_COMPLETE",
                        "signed_proof_requires_verified_payload_and_full_content"
                    )
                }

                val device = stableDeviceId()
                // The record must belong to this device, and a requested device id must match it too.
                if (record.getString("device_id") != device) {
                    throw BridgeException("DEVICE_SCOPE_MISMATCH", "record_device_scope_mismatch")
                }
                val reqDeviceId = text(request, "device_id", 200)
                // A blank requested device id is accepted; only a non-blank id that differs from
                // this device is rejected.
                if (reqDeviceId.isNotBlank() && reqDeviceId != device) {
                    throw BridgeException("DEVICE_SCOPE_MISMATCH", "request_device_scope_mismatch")
                }

                // Challenge id, nonce and expiry window are validated before anything is signed.
                val challengeId = requiredText(request, "challenge_id", 64)
                // Accepts exactly 36 hex digits or hyphens, the length of a hyphenated UUID
                // string, but does not check where the hyphens sit.
                if (!Regex("^[0-9a-fA-F-]{36}$").matches(challengeId)) {
                    throw BridgeException("CHALLENGE_ID_INVALID", "challenge_id_invalid")
                }
                val challengeNonce = requiredText(request, "challenge_nonce", 160)
                // The upper bound of 160 equals the requiredText cap, so a nonce of 32 to 160
                // chars from A-Z, a-z, 0-9, '_' and '-' passes.
                if (!Regex("^[A-Za-z0-9_-]{32,160}$").matches(challengeNonce)) {
                    throw BridgeException("CHALLENGE_NONCE_INVALID", "challenge_nonce_invalid")
                }
                val challengeExpiresAt = requiredText(request, "challenge_expires_at", 64)
                val expMs = parseUtcMillis(challengeExpiresAt)
                val nowMs = System.currentTimeMillis()
                // The expiry may be up to 5 minutes in the past and at most 20 minutes ahead. With
                // now at 12:00, expiries from 11:55 through 12:20 pass, and an expiry of 11:54 or
                // 12:21 is rejected.
                if (expMs < nowMs - 5 * 60_000L || expMs - nowMs > 20 * 60_000L) {
                    throw BridgeException("CHALLENGE_EXPIRED_OR_INVALID", "challenge_expiry_invalid")
                }

                val sourcePage = requiredText(request, "source_page", 120)
                // verifiedAt is taken before signing and is the value that is signed; the ledger
                // timestamps use a separate, later nowIso().
                val verifiedAt = nowIso()
                val field = linkedMapOf(
                    "challenge_id" to challengeId,
                    "challenge_nonce" to challengeNonce,
                    "challenge_expires_at" to challengeExpiresAt,
                    "domain" to record.getString("domain"),
                    "role" to record.getString("role"),
                    "account_id" to record.getString("account_id"),
                    "device_id" to device,
                    "canonical_key" to record.getString("canonical_key"),
                    "entity_id" to record.getString("entity_id"),
                    "payload_checksum" to record.getString("payload_checksum"),
                    "full_content_checksum" to record.getString("full_page_checksum"),
                    "source_revision" to record.optString("source_revision"),
                    "payload_verified" to "1",
                    "full_content_verified" to "1",
                    "readback_verified" to "1",
                    "source_page" to sourcePage,
                    "verified_at" to verifiedAt
                )
                // Copying into a LinkedHashMap keeps the field order given above when the map is
                // passed to the signer.
                val signed = NativeArchiveProofSigner().sign(LinkedHashMap(field))

                val proofId = UUID.randomUUID().toString()
                val now = nowIso()
                val values = ContentValues().apply {
                    put("local_proof_id", proofId)
                    put("record_key", record.getString("record_key"))
                    put("canonical_key", record.getString("canonical_key"))
                    put("domain", record.getString("domain"))
                    put("role", record.getString("role"))
                    put("account_id", record.getString("account_id"))
                    put("device_id", device)
                    put("challenge_id", challengeId)
                    // The ledger keeps only the SHA-256 of the nonce; the raw nonce appears only
                    // inside the signed payload.
                    put("challenge_nonce_checksum", sha256(challengeNonce.toByteArray(Charsets.UTF_8)))
                    put("challenge_expires_at", challengeExpiresAt)
                    put("source_page", sourcePage)
                    put("key_fingerprint", signed.keyFingerprint)
                    put("payload_checksum", record.getString("payload_checksum"))
                    put("full_content_checksum", record.getString("full_page_checksum"))
                    put("source_revision", record.optString("source_revision"))
                    put("signed_payload_checksum", signed.payloadChecksum)
                    put("signature_b64", signed.signatureB64)
                    put("verification_state", "SIGNED_LOCAL_REPORT_ONLY")
                    put("created_at", now)
                    put("updated_at", now)
                    // Ledger flags stay 0, matching the false flags in the returned proof.
                    put("proof_retention_eligible", 0)
                    put("server_delete_allowed", 0)
                    put("server_mutation", 0)
                }
                // If the ledger insert fails, the method throws before the proof is built, so
                // every returned proof has a ledger row.
                if (store.writableDatabase.insertWithOnConflict(
                        "native_archive_signed_proofs", null, values, SQLiteDatabase.CONFLICT_ABORT
                    ) == -1L
                ) {
                    throw BridgeException("SIGNED_PROOF_LEDGER_FAILED", "signed_proof_ledger_write_failed")
                }

                val proof = JSONObject()
                    .put("local_proof_id", proofId)
                    .put("proof_version", "LK24H_NATIVE_ARCHIVE_PROOF_V1")
                    .put("signed_payload", signed.payload)
                    .put("signed_payload_checksum", signed.payloadChecksum)
                    .put("signature_b64", signed.signatureB64)
                    .put("public_key_pem", signed.publicKeyPem)
                    .put("key_fingerprint", signed.keyFingerprint)
                    .put("challenge_id", challengeId)
                    .put("challenge_expires_at", challengeExpiresAt)
                    .put("domain", record.getString("domain"))
                    .put("role", record.getString("role"))
                    .put("account_id", record.getString("account_id"))
                    .put("device_id", device)
                    .put("canonical_key", record.getString("canonical_key"))
                    .put("entity_id", record.getString("entity_id"))
                    .put("payload_checksum", record.getString("payload_checksum"))
                    .put("full_content_checksum", record.getString("full_page_checksum"))
                    .put("source_revision", record.optString("source_revision"))
                    .put("verified_at", verifiedAt)
                    .put("payload_verified", true)
                    .put("full_content_verified", true)
                    .put("readback_verified", true)
                    .put("signed_proof_created", true)
                    .put("verification_state", "SIGNED_LOCAL_REPORT_ONLY")
                    .put("retention_eligible", false)
                    .put("server_delete_allowed", false)
                    .put("server_mutation", false)
                success("RETENTION_PROOF_SIGNED_REPORT_ONLY", requestId, proof)
            }.getOrElse { throwable -> throwableResponse(throwable, requestId) }
        }
    }

    /**
     * Runs one bounded maintenance pass for this account and device. The after_* keys give where
     * the pass resumes.
     */
    fun runArchiveMaintenance(requestJson: String?): String {
        return synchronized(mutationLock) {
            val request = parse(requestJson.orEmpty())
                ?: return failure("INVALID_JSON", UUID.randomUUID().toString(), "request_json_invalid")
            val requestId = requestId(request)
            if (!gate("maintenance_enabled")) {
                return locked("runArchiveMaintenance", requestId, "maintenance_enabled")
            }
            return runCatching {
                requireSession(request)
                val accountId = requiredText(request, "account_id", 160)
                val requestedDevice = text(request, "device_id", 200)
                val device = stableDeviceId()
                if (requestedDevice.isNotBlank() && requestedDevice != device) {
                    throw BridgeException("DEVICE_SCOPE_MISMATCH", "device_id_mismatch")
                }
                val afterRecordKey = text(request, "after_record_key", 500)
                val afterFilePath = text(request, "after_file_path", 500)
                // record_limit falls back to "limit", then to 50, and is clamped to 1..100. For
                // example, 0 becomes 1 and 500 becomes 100.
                val recordLimit = request.optInt("record_limit", request.optInt("limit", 50)).coerceIn(1, 100)
                val fileLimit = request.optInt("file_limit", 50).coerceIn(1, 100)
                val result = NativeArchiveMaintenance(
                    store.writableDatabase,
                    fileStore,
                    context.filesDir
                ).run(accountId, device, afterRecordKey, afterFilePath, recordLimit, fileLimit)
                // A failed result is rethrown so it takes the same failure path as validation
                // errors.
                if (!result.ok) throw BridgeException(result.code, result.error)
                success(result.code, requestId, result.data)
            }.getOrElse { throwable -> throwableResponse(throwable, requestId) }
        }
    }

    /**
     * Runs the final readiness check under the lock and returns its result.
     */
    fun runArchiveFinalSelfCheck(requestJson: String?): String {
        return synchronized(mutationLock) {
            val request = parse(requestJson.orEmpty())
                ?: return failure("INVALID_JSON", UUID.randomUUID().toString(), "request_json_invalid")
            val requestId = requestId(request)
            if (!gate("final_self_check_enabled")) {
                return locked("runArchiveFinalSelfCheck", requestId, "final_self_check_enabled")
            }
            return runCatching {
                requireSession(request)
                val accountId = requiredText(request, "account_id", 160)
                val requestedDevice = text(request, "device_id", 200)
                val device = stableDeviceId()
                if (requestedDevice.isNotBlank() && requestedDevice != device) {
                    throw BridgeException("DEVICE_SCOPE_MISMATCH", "device_id_mismatch")
                }
                val result = NativeArchiveFinalReadiness(store.writableDatabase)
                    .run(accountId, device)
                if (!result.ok) throw BridgeException(result.code, result.error)
                success(result.code, requestId, result.data)
            }.getOrElse { throwable -> throwableResponse(throwable, requestId) }
        }
    }

    /**
     * Read-only, so it takes neither the lock nor a feature gate and uses readableDatabase.
     */
    fun getArchiveReadiness(requestJson: String?): String {
        val request = parse(requestJson.orEmpty())
            ?: return failure("INVALID_JSON", UUID.randomUUID().toString(), "request_json_invalid")
        val requestId = requestId(request)
        return runCatching {
            requireSession(request)
            val accountId = requiredText(request, "account_id", 160)
            val requestedDevice = text(request, "device_id", 200)
            val device = stableDeviceId()
            if (requestedDevice.isNotBlank() && requestedDevice != device) {
                throw BridgeException("DEVICE_SCOPE_MISMATCH", "device_id_mismatch")
            }
            val latest = NativeArchiveFinalReadiness(store.readableDatabase).latest(accountId, device)
            val data = JSONObject()
                .put("latest", latest ?: JSONObject.NULL)
                .put("release", "LK24H_NATIVE_OFFLINE_ARCHIVE_STAGE_A10_FINAL_CUMULATIVE_INTEGRATION_R1")
                .put("retention_eligible", false)
                .put("server_delete_allowed", false)
                .put("server_mutation", false)
            success("FINAL_LOCAL_READINESS", requestId, data)
        }.getOrElse { throwable -> throwableResponse(throwable, requestId) }
    }
}
