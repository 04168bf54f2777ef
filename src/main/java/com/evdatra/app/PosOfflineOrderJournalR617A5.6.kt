package com.evdatra.app

import android.content.Context
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

object PosOfflineOrderJournalR617A5 {
    private const val TABLE = "offline_order_journal"
    private const val PENDING = "PENDING_LOCAL_ONLY"

    /**
     * Returns acknowledged rows whose stored receipt passes trustedAckBlob and decrypts to a
     * payload with a positive acceptance time, oldest device sequence first.
     */
    fun retentionCandidatesA28(context: Context, limit: Int): List<RetentionCandidateA28> = PosOfflineSecureKeyManagerR617A3.withDatabaseKey(context) { key, _ ->
        val result = ArrayList<RetentionCandidateA28>()
        open(context).use { db ->
            configure(db)
            ensureSchema(db)
            val columns = arrayOf(
                "offline_order_uuid", "device_sequence", "payload_hash", "status",
                "server_order_id", "server_order_code", "server_receipt_id",
                "server_receipt_nonce", "server_receipt_ciphertext", "server_receipt_aad_hash"
            )
            // Pending rows are never returned; the limit is clamped, so 0 becomes 1 and 10000
            // becomes 500.
            db.query(TABLE, columns, "status<>?", arrayOf(PENDING), null, null, "device_sequence ASC", limit.coerceIn(1, 500).toString()).use { cursor ->
                while (cursor.moveToNext()) {
                    val uuid = cursor.getString(0); val sequence = cursor.getLong(1); val payloadHash = cursor.getString(2); val status = cursor.getString(3)
                    val orderId = if (cursor.isNull(4)) 0L else cursor.getLong(4); val orderCode = if (cursor.isNull(5)) "" else cursor.getString(5); val receiptId = if (cursor.isNull(6)) "" else cursor.getString(6)
                    // A row missing the server order id, receipt id or any receipt column is
                    // skipped instead of failing the whole batch.
                    if (orderId <= 0L || receiptId.isBlank() || cursor.isNull(7) || cursor.isNull(8) || cursor.isNull(9)) continue
                    val nonce = cursor.getBlob(7); val cipher = cursor.getBlob(8); val aadHash = cursor.getString(9)
                    if (!trustedAckBlob(key, uuid, sequence, payloadHash, status, orderId, orderCode, receiptId, nonce, cipher, aadHash)) continue
                    val aad = receiptAadForStatusA28(status, uuid, sequence, payloadHash, receiptId) ?: continue
                    // A decryption exception is treated like a failed check and skips only this
                    // row.
                    val plain = runCatching { openCipher(key, aad, nonce, cipher) }.getOrNull() ?: continue
                    // The finally block zeroes the plaintext on every exit, including continue and
                    // parse exceptions.
                    try {
                        val receipt = JSONObject(String(plain, Charsets.UTF_8))
                        // The verified payload takes precedence; "payload" is read only when it is
                        // absent.
                        val payload = receipt.optJSONObject("verified_payload") ?: receipt.optJSONObject("payload") ?: continue
                        val acceptedUtc = parseSignedUtcA28(payload.optString("accepted_at_utc"))
                        // Acceptance times of zero or below are excluded; the candidate keeps a
                        // SHA-256 of the decrypted receipt.
                        if (acceptedUtc > 0L) result += RetentionCandidateA28(uuid, sequence, payloadHash, status, orderId, receiptId, acceptedUtc, sha256(plain))
                    } finally { plain.fill(0) }
                }
            }
        }
        result
    }

    fun lifecycleContainsOrderA28(context: Context, offlineOrderUuid: String): Boolean = runCatching {
        // Parsing and lowercasing give the canonical form the lookup compares against; input that
        // is not a UUID throws here.
        val uuid = UUID.fromString(offlineOrderUuid).toString().lowercase(Locale.ROOT)
        open(context).use { db -> configure(db); ensureSchema(db); db.rawQuery("SELECT 1 FROM $TABLE WHERE offline_order_uuid=? LIMIT 1", arrayOf(uuid)).use { it.moveToFirst() } }
    }.getOrDefault(true)

    @Synchronized
    fun deleteAcknowledgedForLifecycleA28(context: Context, candidate: RetentionCandidateA28): Boolean = runCatching {
        // Deletion through this legacy path is quarantined: it always fails closed and reports false.
        error("FIX66_LEGACY_JOURNAL_DELETE_QUARANTINED")
        PosOfflineSecureKeyManagerR617A3.withDatabaseKey(context) { key, _ ->
            open(context).use { db ->
                configure(db); ensureSchema(db)
                db.beginTransaction()
                try {
                    val row = db.query(TABLE, arrayOf("device_sequence", "payload_hash", "status", "server_order_id", "server_order_code", "server_receipt_id", "server_receipt_nonce", "server_receipt_ciphertext", "server_receipt_aad_hash"), "offline_order_uuid=?", arrayOf(candidate.offlineOrderUuid), null, null, null, "1").use { cursor ->
                        if (!cursor.moveToFirst()) throw IllegalStateException("A28_ACKED_ORDER_NOT_FOUND")
                        arrayOf<Any?>(cursor.getLong(0), cursor.getString(1), cursor.getString(2), if (cursor.isNull(3)) 0L else cursor.getLong(3), if (cursor.isNull(4)) "" else cursor.getString(4), if (cursor.isNull(5)) "" else cursor.getString(5), if (cursor.isNull(6)) null else cursor.getBlob(6), if (cursor.isNull(7)) null else cursor.getBlob(7), if (cursor.isNull(8)) null else cursor.getString(8))
                    }
                    val sequence = row[0] as Long; val payloadHash = row[1] as String; val status = row[2] as String; val orderId = row[3] as Long; val orderCode = row[4] as String; val receiptId = row[5] as String; val nonce = row[6] as ByteArray?; val cipher = row[7] as ByteArray?; val aadHash = row[8] as String?
                    if (sequence != candidate.deviceSequence || !payloadHash.equals(candidate.payloadHash, true)) throw IllegalStateException("A28_ACKED_ORDER_IDENTITY_CHANGED")
                    if (status == PENDING || status != candidate.status) throw IllegalStateException("A28_PENDING_OR_STATUS_CHANGED")
                    if (orderId != candidate.serverOrderId || receiptId != candidate.serverReceiptId) throw IllegalStateException("A28_SERVER_ACK_IDENTITY_CHANGED")
                    if (nonce == null || cipher == null || aadHash.isNullOrBlank() || !trustedAckBlob(key, candidate.offlineOrderUuid, candidate.deviceSequence, candidate.payloadHash, status, orderId, orderCode, receiptId, nonce, cipher, aadHash)) throw IllegalStateException("A28_SERVER_ACK_NOT_TRUSTED")
                    val deleted = db.delete(TABLE, "offline_order_uuid=? AND status<>?", arrayOf(candidate.offlineOrderUuid, PENDING))
                    if (deleted != 1) throw IllegalStateException("A28_ACKED_ORDER_DELETE_FAILED")
                    db.setTransactionSuccessful(); true
                } finally { db.endTransaction() }
            }
        }
    }.getOrDefault(false)
}
