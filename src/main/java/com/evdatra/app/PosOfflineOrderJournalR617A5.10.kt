package com.evdatra.app

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import java.util.UUID
import org.json.JSONObject

/**
 * Local journal of offline POS orders. A row moves from PENDING_LOCAL_ONLY to an acknowledged
 * status once a verified server receipt is sealed into it.
 */
object PosOfflineOrderJournalR617A5 {
    private const val TABLE_ORDERS = "offline_order_journal"

    private const val STATUS_TRUSTED_A7 = "ACKED_SERVER_RECEIPT_A7"

    private const val STATUS_TRUSTED_A8 = "ACKED_SERVER_RECEIPT_A8"

    private const val STATUS_TRUSTED_A13 = "ACKED_SERVER_RECEIPT_A13"

    private const val STATUS_TRUSTED_A14 = "ACKED_SERVER_RECEIPT_A14"

    private const val STATUS_TRUSTED_A15 = "ACKED_SERVER_RECEIPT_A15"

    private const val STATUS_TRUSTED_A17 = "ACKED_SERVER_RECEIPT_A17"

    private const val STATUS_TRUSTED_A18 = "ACKED_SERVER_RECEIPT_A18"

    private const val STATUS_TRUSTED_A31 = "ACKED_SERVER_RECEIPT_A31"

    /**
     * Any of these statuses counts as already acknowledged, but new acknowledgements here are
     * always written as STATUS_TRUSTED_A8.
     */
    private val TRUSTED_ACK_STATUSES = setOf(
        STATUS_TRUSTED_A7,
        STATUS_TRUSTED_A8,
        STATUS_TRUSTED_A13,
        STATUS_TRUSTED_A14,
        STATUS_TRUSTED_A15,
        STATUS_TRUSTED_A17,
        STATUS_TRUSTED_A18,
        STATUS_TRUSTED_A31,
    )

    private fun trustedAckFromCursor(
        key: ByteArray,
        uuid: String,
        sequence: Long,
        payloadHash: String,
        status: String,
        serverOrderId: Long,
        serverOrderCode: String,
        receiptId: String,
        cursor: Cursor,
        nonceIndex: Int,
        cipherIndex: Int,
        aadHashIndex: Int
    ): Boolean {
        // Cheap field checks and null columns return false before any blob is read or decrypted.
        if (status !in TRUSTED_ACK_STATUSES || serverOrderId <= 0L || receiptId.isBlank()) return false
        if (cursor.isNull(nonceIndex) || cursor.isNull(cipherIndex) || cursor.isNull(aadHashIndex)) return false
        val nonce = cursor.getBlob(nonceIndex)
        val cipher = cursor.getBlob(cipherIndex)
        val expectedAadHash = cursor.getString(aadHashIndex)
        return trustedAckBlob(
            key,
            uuid,
            sequence,
            payloadHash,
            status,
            serverOrderId,
            serverOrderCode,
            receiptId,
            nonce,
            cipher,
            expectedAadHash
        )
    }

    /**
     * Synchronized serializes callers within this process; the transaction below keeps the read,
     * check and update atomic in the database.
     */
    @Synchronized
    fun acknowledgeReconciliationReceipt(
        context: Context,
        offlineOrderUuid: String,
        deviceSequence: Long,
        orderPayloadHash: String,
        serverOrderId: Long,
        serverOrderCode: String,
        receiptId: String,
        verifiedReceiptEnvelope: JSONObject
    ): AckResult = runCatching {
        val uuid = UUID.fromString(offlineOrderUuid).toString()
        // UUID.fromString also accepts non-canonical text, such as short groups, and toString pads
        // it out, so this comparison rejects any UUID not already in canonical form.
        if (!uuid.equals(offlineOrderUuid, ignoreCase = true)) throw IllegalStateException("A8_ACK_UUID_INVALID")
        if (deviceSequence <= 0L || serverOrderId <= 0L || receiptId.isBlank() || orderPayloadHash.length != 64) {
            throw IllegalStateException("A8_ACK_IDENTITY_INVALID")
        }
        val payload = verifiedReceiptEnvelope.optJSONObject("verified_payload")
            ?: throw IllegalStateException("A8_ACK_VERIFIED_PAYLOAD_MISSING")
        if (payload.optString("type") != "YOREN_POS_OFFLINE_RECONCILIATION_RECEIPT") throw IllegalStateException("A8_ACK_RECEIPT_TYPE_INVALID")
        if (payload.optString("stage") != "R617-A8" || payload.optInt("schema_version") != 8) throw IllegalStateException("A8_ACK_RECEIPT_STAGE_INVALID")
        if (!payload.optString("offline_order_uuid").equals(offlineOrderUuid, ignoreCase = true) ||
            payload.optLong("device_sequence") != deviceSequence ||
            !payload.optString("payload_hash").equals(orderPayloadHash, ignoreCase = true)
        ) throw IllegalStateException("A8_ACK_RECEIPT_IDENTITY_MISMATCH")
        if (payload.optLong("server_order_id") != serverOrderId ||
            payload.optString("server_order_code") != serverOrderCode ||
            payload.optString("receipt_id") != receiptId
        ) throw IllegalStateException("A8_ACK_RECEIPT_SERVER_ID_MISMATCH")
        // Every optBoolean default is the rejecting value, so a receipt that omits
        // payment_recorded_offline, recovery or production_business_write fails this check rather
        // than passing.
        if (payload.optString("state") !in setOf("consistent", "consistent_recovered") ||
            payload.optString("import_release") !in setOf("R617-A7", "R617-A13", "R617-A14", "R617-A15", "R617-A17", "R617-A18") ||
            payload.optString("import_payment_status") != "unpaid" ||
            payload.optBoolean("payment_recorded_offline", true) ||
            payload.optBoolean("recovery", false).not() ||
            payload.optBoolean("production_business_write", true)
        ) throw IllegalStateException("A8_ACK_RECEIPT_SAFETY_INVALID")
        PosOfflineSecureKeyManagerR617A3.withDatabaseKey(context) { key, _ ->
            open(context).use { db ->
                configure(db); ensureSchema(db)
                db.beginTransaction()
                try {
                    val row = db.query(
                        TABLE_ORDERS,
                        arrayOf(
                            "device_sequence", "payload_hash", "status", "server_order_id", "server_order_code",
                            "server_receipt_id", "server_receipt_nonce", "server_receipt_ciphertext", "server_receipt_aad_hash"
                        ),
                        "offline_order_uuid=?", arrayOf(offlineOrderUuid), null, null, null, "1"
                    ).use { c ->
                        if (!c.moveToFirst()) throw IllegalStateException("A8_ACK_ORDER_NOT_FOUND")
                        // Null server columns become 0L or "" here, so the casts on the
                        // already-acknowledged path never meet null for those fields.
                        arrayOf(
                            c.getLong(0),
                            c.getString(1),
                            c.getString(2),
                            if (c.isNull(3)) 0L else c.getLong(3),
                            if (c.isNull(4)) "" else c.getString(4),
                            if (c.isNull(5)) "" else c.getString(5),
                            if (c.isNull(6)) null else c.getBlob(6),
                            if (c.isNull(7)) null else c.getBlob(7),
                            if (c.isNull(8)) null else c.getString(8)
                        )
                    }
                    val statusIndex = 2
                    if (row[0] != deviceSequence || !(row[1] as String).equals(orderPayloadHash, ignoreCase = true)) throw IllegalStateException("A8_ACK_LOCAL_IDENTITY_MISMATCH")
                    val status = row[statusIndex] as String
                    // Already acknowledged: verify the stored sealed receipt instead of writing a new one.
                    if (status in TRUSTED_ACK_STATUSES) {
                        val nonce = row[6] as ByteArray?
                        val cipher = row[7] as ByteArray?
                        val expectedAadHash = row[8] as String?
                        if (nonce == null || cipher == null || expectedAadHash.isNullOrBlank()) throw IllegalStateException("A8_ACK_EXISTING_RECEIPT_MISSING")
                        val existingServerOrderId = row[3] as Long
                        val existingServerOrderCode = row[4] as String
                        val existingReceiptId = row[5] as String
                        // This check uses the stored server ids, not the caller's, so a repeat
                        // call with different server ids still returns the first receipt's ids.
                        if (!trustedAckBlob(
                                key,
                                offlineOrderUuid,
                                deviceSequence,
                                orderPayloadHash,
                                status,
                                existingServerOrderId,
                                existingServerOrderCode,
                                existingReceiptId,
                                nonce,
                                cipher,
                                expectedAadHash
                            )
                        ) {
                            throw IllegalStateException("A8_ACK_EXISTING_RECEIPT_INVALID")
                        }
                        // Nothing was written, but marking success lets endTransaction commit
                        // instead of rolling back; finally still runs after the labelled return.
                        db.setTransactionSuccessful()
                        return@withDatabaseKey AckResult(true, "ALREADY_ACKED_SERVER_RECEIPT", existingServerOrderId, existingReceiptId)
                    }
                    // Only a pending row can take a new receipt; any other unrecognized status
                    // fails without writing.
                    if (status != "PENDING_LOCAL_ONLY") throw IllegalStateException("A8_ACK_LOCAL_STATUS_INVALID")
                    // The AAD ties the sealed receipt to this order's uuid, sequence, payload hash
                    // and receipt id; only its hash is stored for later checks.
                    val aad = receiptAadA8(offlineOrderUuid, deviceSequence, orderPayloadHash, receiptId)
                    val envelopeText = verifiedReceiptEnvelope.toString()
                    val (nonce, cipher) = seal(key, aad, envelopeText.toByteArray(Charsets.UTF_8))
                    val values = ContentValues().apply {
                        put("status", STATUS_TRUSTED_A8)
                        put("server_order_id", serverOrderId)
                        put("server_order_code", serverOrderCode)
                        put("server_receipt_id", receiptId)
                        put("server_receipt_nonce", nonce)
                        put("server_receipt_ciphertext", cipher)
                        put("server_receipt_aad_hash", sha256(aad.toByteArray(Charsets.UTF_8)))
                        put("server_receipt_acked_wall_ms", System.currentTimeMillis())
                    }
                    // The status=? guard makes the write apply only to a row that is still pending
                    // inside this transaction; any count other than 1 aborts it.
                    if (db.update(TABLE_ORDERS, values, "offline_order_uuid=? AND status=?", arrayOf(offlineOrderUuid, "PENDING_LOCAL_ONLY")) != 1) {
                        throw IllegalStateException("A8_ACK_UPDATE_FAILED")
                    }
                    db.setTransactionSuccessful()
                    AckResult(true, STATUS_TRUSTED_A8, serverOrderId, receiptId)
                } finally { db.endTransaction() }
            }
        }
    }.getOrElse { AckResult(false, sanitize(it.message ?: it.javaClass.simpleName)) }

}
