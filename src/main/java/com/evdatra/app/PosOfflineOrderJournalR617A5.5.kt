package com.evdatra.app

import android.content.Context
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object PosOfflineOrderJournalR617A5 {

    // Migration copy only: it never deletes or updates the old rows. The before/after digest of the
    // verified source records catches rows that changed while the copy block ran.
    @Synchronized
    @Throws(JSONException::class)
    fun <T> withVerifiedShadowMigrationSnapshotFix66(
        context: Context,
        block: (JSONArray, String) -> T
    ): T {
        val before = verifiedShadowMigrationRecordsFix66(context)
        val beforeJson = canonicalJson(before)
        val beforeFingerprint = sha256(beforeJson.toByteArray(Charsets.UTF_8))
        // The block gets its own parsed copy of the canonical JSON, so whatever it does to that
        // array cannot change the "before" fingerprint.
        val result = block(JSONArray(beforeJson), beforeFingerprint)
        // This re-reads and re-verifies every row after the block returns. A changed or removed
        // row throws here and discards the block's result, even though the block has already run.
        val after = verifiedShadowMigrationRecordsFix66(context)
        val afterFingerprint = sha256(canonicalJson(after).toByteArray(Charsets.UTF_8))
        if (afterFingerprint != beforeFingerprint) {
            throw IllegalStateException("FIX66_LEGACY_SOURCE_CHANGED_DURING_COPY")
        }
        return result
    }

    // Read-only export of the legacy journal. Each row is decrypted and verified before it is exported;
    // pending rows must carry no acknowledgement material, all other rows need a trusted server acknowledgement.
    private fun verifiedShadowMigrationRecordsFix66(context: Context): JSONArray = PosOfflineSecureKeyManagerR617A3.withDatabaseKey(context) { key, _ ->
        val out = JSONArray()
        open(context).use { db ->
            configure(db); ensureSchema(db)
            // The query below stops at 500 rows. Checking the full count first keeps a larger
            // journal from being exported as a silently truncated snapshot.
            if (count(db) > 500L) throw IllegalStateException("FIX66_SOURCE_LIMIT_EXCEEDED")
            val columns = arrayOf(
                "offline_order_uuid","device_sequence","store_id","sale_point_id","lease_id","snapshot_id","snapshot_version",
                "status","payload_hash","device_signature_base64","nonce","ciphertext","aad_hash","created_elapsed_ms",
                "created_estimated_server_epoch","server_order_id","server_order_code","server_receipt_id",
                "server_receipt_nonce","server_receipt_ciphertext","server_receipt_aad_hash","server_receipt_acked_wall_ms"
            )
            // Sorting by device_sequence gives both reads the same row order, so their canonical
            // digests can be compared directly.
            db.query("offline_order_journal", columns, null, null, null, null, "device_sequence ASC", "500").use { c ->
                while (c.moveToNext()) {
                    // The round-trip check only accepts the canonical hyphenated form. Uppercase
                    // input passes after lowercasing, but forms that parse and print differently
                    // are rejected.
                    val uuid = c.getString(0).orEmpty().lowercase(Locale.ROOT)
                    val seq = c.getLong(1)
                    val storeId = c.getLong(2)
                    val saleId = c.getLong(3)
                    val payloadHash = c.getString(8).orEmpty().lowercase(Locale.ROOT)
                    val deviceSig = c.getString(9).orEmpty()
                    if (!runCatching { UUID.fromString(uuid).toString() == uuid }.getOrDefault(false) ||
                        seq <= 0L || storeId <= 0L || saleId <= 0L
                    ) throw IllegalStateException("FIX66_SOURCE_IDENTITY_INVALID")
                    // The payload hash must be exactly 64 hex characters, since it is lowercased
                    // above.
                    if (!Regex("[0-9a-f]{64}").matches(payloadHash) || deviceSig.isBlank()) {
                        throw IllegalStateException("FIX66_SOURCE_CRYPTO_METADATA_INVALID")
                    }
                    // The stored AAD digest must match one rebuilt from uuid, sequence and payload
                    // hash before decryption. This binds the ciphertext to this row's identity.
                    val orderAad = aad(uuid, seq, payloadHash)
                    if (!c.getString(12).orEmpty().equals(sha256(orderAad.toByteArray(Charsets.UTF_8)), ignoreCase = true)) {
                        throw IllegalStateException("FIX66_SOURCE_ORDER_AAD_MISMATCH")
                    }
                    val plain = openCipher(key, orderAad, c.getBlob(10), c.getBlob(11))
                    // The plaintext is zeroed even when JSON parsing throws.
                    val envelope = try { JSONObject(String(plain, Charsets.UTF_8)) } finally { plain.fill(0) }
                    val payload = envelope.optJSONObject("payload") ?: throw IllegalStateException("FIX66_SOURCE_PAYLOAD_MISSING")
                    val canon = canonicalJson(payload)
                    // The hash is recomputed over the canonical payload. The envelope's own copy
                    // of it must agree too.
                    if (sha256(canon.toByteArray(Charsets.UTF_8)) != payloadHash ||
                        !envelope.optString("payload_hash").equals(payloadHash, ignoreCase = true)
                    ) throw IllegalStateException("FIX66_SOURCE_PAYLOAD_HASH_MISMATCH")
                    if (envelope.optString("device_signature_base64") != deviceSig ||
                        envelope.optString("signature_algorithm") != "SHA256withECDSA" ||
                        envelope.optString("signature_input_version") != "YOREN_POS_OFFLINE_ORDER_V1"
                    ) throw IllegalStateException("FIX66_SOURCE_ORDER_ENVELOPE_INVALID")
                    // The signed text is the version tag, the payload hash and the canonical
                    // payload, each separated by a newline.
                    val device = "YOREN_POS_OFFLINE_ORDER_V1\n$payloadHash\n$canon"
                    if (!verifyDeviceSignature(context, device, deviceSig)) throw IllegalStateException("FIX66_SOURCE_DEVICE_SIGNATURE_INVALID")
                    if (!payload.optString("offline_order_uuid").equals(uuid, ignoreCase = true) ||
                        payload.optLong("device_sequence") != seq) throw IllegalStateException("FIX66_SOURCE_PAYLOAD_IDENTITY_MISMATCH")
                    if (payload.optLong("store_id") != storeId ||
                        payload.optLong("sale_point_id") != saleId
                    ) throw IllegalStateException("FIX66_SOURCE_PAYLOAD_SCOPE_MISMATCH")
                    // A missing flag defaults to true and is rejected, so only an explicit false
                    // passes.
                    if (payload.optBoolean("server_import_allowed", true)) throw IllegalStateException("FIX66_SOURCE_IMPORT_FLAG_UNSAFE")
                    val status = c.getString(7).orEmpty()
                    // Null server columns become 0 or "", which lets the pending check below treat
                    // them as absent.
                    val orderId = if (c.isNull(15)) 0L else c.getLong(15)
                    val orderCode = if (c.isNull(16)) "" else c.getString(16).orEmpty()
                    val receiptId = if (c.isNull(17)) "" else c.getString(17).orEmpty()
                    val material = trustedAckFromCursor(key, uuid, seq, payloadHash, status, orderId, orderCode, receiptId, c, 18, 19, 20)
                    val ackEnvelope: Any
                    // A pending row must have no server id, code or receipt, and receipt columns
                    // 18 to 21 must all be null.
                    if (status == "PENDING_LOCAL_ONLY") {
                        if (material || orderId != 0L || orderCode.isNotBlank() || receiptId.isNotBlank() ||
                            !c.isNull(18) || !c.isNull(19) || !c.isNull(20) || !c.isNull(21)
                        ) throw IllegalStateException("FIX66_PENDING_SOURCE_HAS_ACK_MATERIAL")
                        ackEnvelope = JSONObject.NULL
                    } else {
                        if (!material) throw IllegalStateException("FIX66_SOURCE_ACK_NOT_TRUSTED")
                        // Statuses for which no receipt AAD can be built are rejected.
                        val ackAad = receiptAadForStatusA28(status, uuid, seq, payloadHash, receiptId)
                            ?: throw IllegalStateException("FIX66_SOURCE_ACK_STATUS_INVALID")
                        if (!c.getString(20).orEmpty().equals(sha256(ackAad.toByteArray(Charsets.UTF_8)), ignoreCase = true)) {
                            throw IllegalStateException("FIX66_SOURCE_ACK_AAD_MISMATCH")
                        }
                        val ackPlain = openCipher(key, ackAad, c.getBlob(18), c.getBlob(19))
                        ackEnvelope = try { JSONObject(String(ackPlain, Charsets.UTF_8)) } finally { ackPlain.fill(0) }
                    }
                    val record = JSONObject()
                        .put("contract", "yoren.app.local.legacy_pos_journal_export.fix66.v1")
                        .put("stage", "R617-FIX66")
                        .put("schema_version", 66)
                        .put("offline_order_uuid", uuid)
                        .put("device_sequence", seq)
                        .put("store_id", storeId)
                        .put("sale_point_id", saleId)
                        .put("lease_id", c.getString(4).orEmpty())
                        .put("snapshot_id", c.getString(5).orEmpty())
                        .put("snapshot_version", c.getLong(6))
                        .put("status", status)
                        .put("payload_hash", payloadHash)
                        .put("device_signature_base64", deviceSig)
                        .put("created_elapsed_ms", c.getLong(13))
                        .put("created_estimated_server_epoch", c.getLong(14))
                        .put("server_ack_trusted", material)
                        .put("server_order_id", if (material) orderId else JSONObject.NULL)
                        .put("server_order_code", if (material) orderCode else JSONObject.NULL)
                        .put("server_receipt_id", if (material) receiptId else JSONObject.NULL)
                        .put("server_receipt_acked_wall_ms", if (material && !c.isNull(21)) c.getLong(21) else JSONObject.NULL)
                        .put("order_envelope", envelope)
                        .put("server_receipt_envelope", ackEnvelope)
                        .put("cryptographically_verified", true)
                        .put("source_delete_allowed", false)
                        .put("source_update_allowed", false)
                    // The digest covers every other field of the record, because it is computed
                    // before this field is added.
                    record.put("source_record_sha256", sha256(canonicalJson(record).toByteArray(Charsets.UTF_8)))
                    out.put(record)
                }
            }
            if (out.length() > 500) throw IllegalStateException("FIX66_SOURCE_LIMIT_EXCEEDED")
        }
        out
    }

}
