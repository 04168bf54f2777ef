package com.evdatra.app

import android.content.ContentValues
import android.content.Context
import java.util.UUID
import kotlin.text.Charsets
import org.json.JSONObject

// Checks a server receipt for an offline order and then records or verifies its
// acknowledgement in the local journal.
object PosOfflineOrderJournalR617A5 {

    /**
     * Synchronized so acknowledgements in this process run one at a time. Any exception, including
     * the failed checks whose messages are the A7 codes, becomes AckResult(false, ...) carrying
     * the sanitized message.
     */
    @Synchronized
    fun acknowledgeServerReceipt(
        context: Context,
        offlineOrderUuid: String,
        deviceSequence: Long,
        orderPayloadHash: String,
        serverOrderId: Long,
        serverOrderCode: String,
        receiptId: String,
        verifiedReceiptEnvelope: JSONObject
    ): AckResult = runCatching {
        // fromString throws on malformed text. Comparing with the canonical form also rejects text
        // it parses but does not print back the same way.
        val canonicalUuid = UUID.fromString(offlineOrderUuid).toString()
        check(canonicalUuid.equals(offlineOrderUuid, ignoreCase = true)) { "A7_ACK_UUID_INVALID" }
        check(deviceSequence > 0L && serverOrderId > 0L && receiptId.isNotBlank() && orderPayloadHash.length == 64) { "A7_ACK_IDENTITY_INVALID" }
        val receipt = verifiedReceiptEnvelope.optJSONObject("verified_payload") ?: throw IllegalStateException("A7_ACK_VERIFIED_PAYLOAD_MISSING")
        check(receipt.optString("type") == "YOREN_POS_OFFLINE_IMPORT_RECEIPT") { "A7_ACK_RECEIPT_TYPE_INVALID" }
        check(receipt.optString("stage") == "R617-A7" && receipt.optInt("schema_version") == 7) { "A7_ACK_RECEIPT_STAGE_INVALID" }
        check(receipt.optString("offline_order_uuid").equals(offlineOrderUuid, ignoreCase = true)) { "A7_ACK_RECEIPT_UUID_MISMATCH" }
        check(receipt.optLong("device_sequence") == deviceSequence) { "A7_ACK_RECEIPT_SEQUENCE_MISMATCH" }
        check(receipt.optString("payload_hash").equals(orderPayloadHash, ignoreCase = true)) { "A7_ACK_RECEIPT_ORDER_HASH_MISMATCH" }
        check(receipt.optLong("server_order_id") == serverOrderId && receipt.optString("server_order_code") == serverOrderCode && receipt.optString("receipt_id") == receiptId) { "A7_ACK_RECEIPT_SERVER_ID_MISMATCH" }
        // The receipt must confirm an unpaid canary order with no payment recorded offline.
        check(receipt.optString("state") in setOf("accepted", "duplicate") && receipt.optString("payment_status") == "unpaid" && !receipt.optBoolean("payment_recorded_offline", true) && receipt.optBoolean("canary", false)) { "A7_ACK_RECEIPT_SAFETY_INVALID" }

        // All receipt checks above run before the key or database is opened, so a receipt that
        // fails them never touches the journal.
        PosOfflineSecureKeyManagerR617A3.withDatabaseKey(context) { key, _ ->
            open(context).use { db ->
                configure(db)
                ensureSchema(db)
                // The read and the update share one transaction, and it is committed only where
                // setTransactionSuccessful is reached.
                db.beginTransaction()
                try {
                    var currentStatus: String? = null
                    var currentServerOrderId = 0L
                    var currentServerOrderCode = ""
                    var currentReceiptId = ""
                    var currentNonce: ByteArray? = null
                    var currentCiphertext: ByteArray? = null
                    var currentReceiptAadHash: String? = null

                    db.query("offline_order_journal", arrayOf("device_sequence", "payload_hash", "status", "server_order_id", "server_order_code", "server_receipt_id", "server_receipt_nonce", "server_receipt_ciphertext", "server_receipt_aad_hash"), "offline_order_uuid=?", arrayOf(offlineOrderUuid), null, null, null, "1").use { cursor ->
                        check(cursor.moveToFirst()) { "A7_ACK_ORDER_NOT_FOUND" }
                        // A null stored payload hash fails the cast and is reported as a failure.
                        check(cursor.getLong(0) == deviceSequence && (cursor.getString(1) as String).equals(orderPayloadHash, ignoreCase = true)) { "A7_ACK_LOCAL_IDENTITY_MISMATCH" }
                        currentStatus = cursor.getString(2)
                        currentServerOrderId = if (cursor.isNull(3)) 0L else cursor.getLong(3)
                        currentServerOrderCode = if (cursor.isNull(4)) "" else cursor.getString(4)
                        currentReceiptId = if (cursor.isNull(5)) "" else cursor.getString(5)
                        currentNonce = if (cursor.isNull(6)) null else cursor.getBlob(6)
                        currentCiphertext = if (cursor.isNull(7)) null else cursor.getBlob(7)
                        currentReceiptAadHash = if (cursor.isNull(8)) null else cursor.getString(8)
                    }
                    // A null status fails the cast, and any other status is rejected below.
                    when (currentStatus as String) {
                        // First acknowledgement: seal the verified receipt and move the row out of pending.
                        "PENDING_LOCAL_ONLY" -> {
                            // The AAD binds the sealed receipt to this order's identity and
                            // receipt id. Its hash is stored so a later acknowledgement can
                            // re-check the blob.
                            val aad = receiptAad(offlineOrderUuid, deviceSequence, orderPayloadHash, receiptId)
                            val blob = seal(key, aad, verifiedReceiptEnvelope.toString().toByteArray(Charsets.UTF_8))
                            val values = ContentValues().apply {
                                put("status", "ACKED_SERVER_RECEIPT_A7")
                                put("server_order_id", serverOrderId)
                                put("server_order_code", serverOrderCode)
                                put("server_receipt_id", receiptId)
                                put("server_receipt_nonce", blob.first)
                                put("server_receipt_ciphertext", blob.second)
                                put("server_receipt_aad_hash", sha256(aad.toByteArray(Charsets.UTF_8)))
                                put("server_receipt_acked_wall_ms", System.currentTimeMillis())
                            }
                            // The status condition makes the update hit zero rows if the row left
                            // PENDING_LOCAL_ONLY after the read. Anything but exactly one row
                            // throws, and endTransaction then rolls back.
                            check(db.update("offline_order_journal", values, "offline_order_uuid=? AND status=?", arrayOf(offlineOrderUuid, "PENDING_LOCAL_ONLY")) == 1) { "A7_ACK_UPDATE_FAILED" }
                            db.setTransactionSuccessful()
                            AckResult(true, "ACKED_SERVER_RECEIPT_A7", serverOrderId, receiptId)
                        }
                        // Already acknowledged: the stored receipt must still verify.
                        "ACKED_SERVER_RECEIPT_A7" -> {
                            check(currentNonce != null && currentCiphertext != null && !currentReceiptAadHash.isNullOrBlank()) { "A7_ACK_EXISTING_RECEIPT_MISSING" }
                            // Verification uses the stored ids, and the result reports those
                            // stored ids rather than the ones passed in.
                            check(trustedAckBlob(key, offlineOrderUuid, deviceSequence, orderPayloadHash, currentStatus.orEmpty(), currentServerOrderId, currentServerOrderCode, currentReceiptId, currentNonce!!, currentCiphertext!!, currentReceiptAadHash.orEmpty())) { "A7_ACK_EXISTING_RECEIPT_INVALID" }
                            db.setTransactionSuccessful()
                            AckResult(true, "ALREADY_ACKED_SERVER_RECEIPT_A7", currentServerOrderId, currentReceiptId)
                        }
                        else -> throw IllegalStateException("A7_ACK_LOCAL_STATUS_INVALID")
                    }
                } finally {
                    db.endTransaction()
                }
            }
        }
    }.getOrElse { AckResult(false, sanitize(it.message ?: it.javaClass.simpleName)) }

}
