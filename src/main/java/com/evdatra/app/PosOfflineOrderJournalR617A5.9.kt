package com.evdatra.app

import android.content.ContentValues
import android.content.Context
import java.util.UUID
import org.json.JSONObject

// This file shows part 10 of 14 of the PosOfflineOrderJournalR617A5 object. This part holds
// acknowledgeProductionReceipt, which checks a verified production receipt against the local
// offline order journal and records the acknowledgement. Members used here but declared in
// other parts:
//   private fun receiptAadA13(uuid: String, sequence: Long, payloadHash: String, receiptId: String): String
//   private fun receiptAadA14(uuid: String, sequence: Long, payloadHash: String, receiptId: String): String
//   private fun receiptAadA15(uuid: String, sequence: Long, payloadHash: String, receiptId: String): String
//   private fun receiptAadA17(uuid: String, sequence: Long, payloadHash: String, receiptId: String): String
//   private fun receiptAadA18(uuid: String, sequence: Long, payloadHash: String, receiptId: String): String
//   private fun receiptAadA31(uuid: String, sequence: Long, payloadHash: String, receiptId: String): String
//   private fun open(context: Context): SQLiteDatabase
//   private fun configure(db: SQLiteDatabase)
//   private fun ensureSchema(db: SQLiteDatabase)
//   AckResult (nested class)
//   by name only: sanitize, seal, sha256, trustedAckBlob
object PosOfflineOrderJournalR617A5 {
    /**
     * Synchronized on the object, so acknowledgements within one process run one at a time. Any
     * exception, including a failed check or a bad UUID, becomes AckResult(false, sanitized
     * message) instead of propagating.
     */
    @Synchronized
    fun acknowledgeProductionReceipt(
        context: Context,
        offlineOrderUuid: String,
        deviceSequence: Long,
        orderPayloadHash: String,
        serverOrderId: Long,
        serverOrderCode: String,
        receiptId: String,
        verifiedReceiptEnvelope: JSONObject,
    ): AckResult = runCatching {
        // Requires the canonical UUID spelling. UUID.fromString also accepts forms like
        // "1-1-1-1-1", which prints back zero-padded and so fails the comparison. Only letter case
        // may differ.
        check(UUID.fromString(offlineOrderUuid).toString().equals(offlineOrderUuid, true)) { "A13_ACK_UUID_INVALID" }
        check(deviceSequence > 0L && serverOrderId > 0L && receiptId.isNotBlank() && orderPayloadHash.length == 64) { "A13_ACK_IDENTITY_INVALID" }
        val payload = verifiedReceiptEnvelope.optJSONObject("verified_payload") ?: error("A13_ACK_VERIFIED_PAYLOAD_MISSING")
        check(payload.optString("type") == "YOREN_POS_OFFLINE_IMPORT_RECEIPT") { "A13_ACK_RECEIPT_TYPE_INVALID" }
        val receiptStage = payload.optString("stage")
        val receiptSchema = payload.optInt("schema_version")
        // Each stage must carry its own schema number. "R617-A14" with schema 13 is rejected, and
        // a missing schema_version reads as 0 and always fails.
        val expectedReceiptStageSchema = (
            receiptStage == "R617-A13" && receiptSchema == 13
            ) || (
            receiptStage == "R617-A14" && receiptSchema == 14
            ) || (
            receiptStage == "R617-A15" && receiptSchema == 15
            ) || (
            receiptStage == "R617-A17" && receiptSchema == 17
            ) || (
            receiptStage == "R617-A18" && receiptSchema == 18
            ) || (
            receiptStage == "R617-A31" && receiptSchema == 31
            )
        check(expectedReceiptStageSchema) { "A13_A14_A17_A18_ACK_RECEIPT_STAGE_INVALID" }
        // UUID and payload hash are compared ignoring case, while the server order code and
        // receipt id below must match exactly.
        check(payload.optString("offline_order_uuid").equals(offlineOrderUuid, true) && payload.optLong("device_sequence") == deviceSequence && payload.optString("payload_hash").equals(orderPayloadHash, true)) { "A13_ACK_RECEIPT_IDENTITY_MISMATCH" }
        check(payload.optLong("server_order_id") == serverOrderId && payload.optString("server_order_code") == serverOrderCode && payload.optString("receipt_id") == receiptId) { "A13_ACK_RECEIPT_SERVER_ID_MISMATCH" }
        // Boolean defaults are chosen so an absent field fails the check. Here a missing
        // production_core reads as false.
        check(payload.optString("state") in setOf("accepted", "duplicate") && payload.optBoolean("production_core", false)) { "A13_A14_A17_ACK_RECEIPT_SAFETY_INVALID" }
        if (receiptStage !in setOf("R617-A17", "R617-A18", "R617-A31")) {
            // Defaulting to true means a receipt that omits payment_recorded_offline is rejected.
            check(payload.optString("payment_status") == "unpaid" && !payload.optBoolean("payment_recorded_offline", true)) { "A13_A14_ACK_PAYMENT_STATE_INVALID" }
        } else {
            // From A17 on, the acknowledgement depends on a tender record stored locally for this
            // order, and fails without one.
            val tenderRecord = PosOfflineOperationalTenderR617A17.read(context, offlineOrderUuid) ?: error("A17_ACK_TENDER_MISSING")
            val tenderPayload = tenderRecord.optJSONObject("payload") ?: error("A17_ACK_TENDER_PAYLOAD_MISSING")
            check(payload.optBoolean("operational_parity", false) && payload.optBoolean("payment_recorded_offline", false)) { "A17_ACK_OPERATIONAL_FLAGS_INVALID" }
            check(payload.optString("operational_tender_hash").equals(tenderRecord.optString("payload_hash"), true)) { "A17_ACK_TENDER_HASH_MISMATCH" }
            val method = tenderPayload.optString("payment_method")
            // Amounts are compared as strings, so "10.0" and "10.00" count as different values.
            if (method == "cash") {
                check(
                    payload.optString("payment_method") == "cash" &&
                        payload.optString("payment_status") == "paid" &&
                        payload.optString("amount_paid") == tenderPayload.optString("amount_paid") &&
                        payload.optString("cash_received_amount") == tenderPayload.optString("cash_received_amount") &&
                        payload.optString("cash_change_amount") == tenderPayload.optString("cash_change_amount")
                ) { "A17_ACK_CASH_STATE_INVALID" }
            } else {
                // Any method other than cash lands here and passes only if it is "transfer". Every
                // other method is rejected.
                check(
                    method == "transfer" &&
                        payload.optString("payment_method") == "transfer" &&
                        payload.optString("payment_status") == "unpaid" &&
                        payload.optString("amount_paid") in setOf("0", "0.0", "0.00")
                ) { "A17_ACK_TRANSFER_STATE_INVALID" }
            }
            check(payload.optBoolean("retention_revalidated", false) && payload.optString("retention_policy_hash").isNotBlank()) { "A17_ACK_RETENTION_PROOF_INVALID" }
            // A18 and A31 receipts must also match the locally stored print snapshot.
            if (receiptStage == "R617-A18" || receiptStage == "R617-A31") {
                val printRecord = PosOfflineReceiptParityR617A18.read(context, offlineOrderUuid)
                    ?: error("A18_ACK_RECEIPT_SNAPSHOT_MISSING")
                val printPayload = printRecord.optJSONObject("payload")
                    ?: error("A18_ACK_RECEIPT_SNAPSHOT_PAYLOAD_MISSING")
                check(payload.optBoolean("order_success_printing_parity", false)) {
                    "A18_ACK_PRINT_PARITY_FLAG_MISSING"
                }
                check(
                    payload.optString("offline_print_snapshot_hash")
                        .equals(printRecord.optString("payload_hash"), true)
                ) { "A18_ACK_PRINT_SNAPSHOT_HASH_MISMATCH" }
                check(
                    payload.optString("offline_print_source_hash")
                        .equals(printPayload.optString("print_source_hash"), true)
                ) { "A18_ACK_PRINT_SOURCE_HASH_MISMATCH" }
                if (receiptStage == "R617-A31") {
                    check(
                        payload.optBoolean("final_live_certification_a31_required", false) &&
                            payload.optBoolean("certification_only_a31", false)
                    ) { "A31_ACK_CERTIFICATION_FLAG_MISSING" }
                    // production_activation defaults to true so that a missing flag fails the
                    // check.
                    check(
                        !payload.optBoolean("production_activation", true) &&
                            payload.optBoolean("a25_must_remain_disarmed", false)
                    ) { "A31_ACK_PRODUCTION_BOUNDARY_INVALID" }
                    check(
                        payload.optString("final_live_certification_session_id_a31").isNotBlank() &&
                            payload.optString("final_live_certification_grant_hash_a31").length == 64 &&
                            payload.optString("final_live_certification_matrix_hash_a31").length == 64 &&
                            payload.optString("final_live_certification_sync_plan_hash_a31").length == 64
                    ) { "A31_ACK_BINDING_INVALID" }
                }
            }
        }
        // Every stage except A13 must carry the deferred advanced-product and voucher policy.
        if (receiptStage in setOf("R617-A14", "R617-A15", "R617-A17", "R617-A18", "R617-A31")) {
            check(
                payload.optBoolean("advanced_product_parity", false) &&
                    !payload.optBoolean("variant_stock_tracked_offline", true) &&
                    payload.optString("variant_stock_policy") == "SAFE_DEFERRED_EXACT_COMMIT_UNAVAILABLE" &&
                    payload.optString("voucher_offline") == "SAFE_DEFERRED"
            ) { "A14_A17_ACK_ADVANCED_POLICY_INVALID" }
        }
        // Table checks apply only when table_order_imported is true. An absent flag skips them.
        if (receiptStage in setOf("R617-A15", "R617-A17", "R617-A18", "R617-A31") && payload.optBoolean("table_order_imported", false)) check(payload.optBoolean("table_checkout_atomic", false) && payload.optLong("table_id") > 0L && payload.optString("table_base_cart_hash").length == 64 && payload.optString("table_conflict_policy") == "SERVER_VERSION_AND_CART_HASH") { "A15_A17_ACK_TABLE_POLICY_INVALID" }

        // The database and key are touched only after every payload check has passed.
        PosOfflineSecureKeyManagerR617A3.withDatabaseKey(context) { key, _ ->
            open(context).use { db ->
                configure(db); ensureSchema(db)
                // endTransaction in the finally block rolls back unless setTransactionSuccessful
                // was reached, so any failure below leaves the row unchanged.
                db.beginTransaction()
                try {
                    db.query(
                        "offline_order_journal",
                        arrayOf("device_sequence", "payload_hash", "status", "server_order_id", "server_order_code", "server_receipt_id", "server_receipt_nonce", "server_receipt_ciphertext", "server_receipt_aad_hash"),
                        "offline_order_uuid=?",
                        arrayOf(offlineOrderUuid),
                        null,
                        null,
                        null,
                        "1"
                    ).use { cursor ->
                        if (!cursor.moveToFirst()) error("A13_ACK_ORDER_NOT_FOUND")
                        // The stored sequence and payload hash must agree with the caller's values
                        // before the status is considered.
                        check(cursor.getLong(0) == deviceSequence && cursor.getString(1).equals(orderPayloadHash, true)) { "A13_ACK_LOCAL_IDENTITY_MISMATCH" }
                        val currentStatus = cursor.getString(2)
                        // Null columns become 0, "" or null here, and these are the values passed
                        // on to trustedAckBlob.
                        val currentServerOrderId = if (cursor.isNull(3)) 0L else cursor.getLong(3)
                        val currentServerOrderCode = if (cursor.isNull(4)) "" else cursor.getString(4)
                        val currentReceiptId = if (cursor.isNull(5)) "" else cursor.getString(5)
                        val existingNonce = if (cursor.isNull(6)) null else cursor.getBlob(6)
                        val existingCiphertext = if (cursor.isNull(7)) null else cursor.getBlob(7)
                        val existingAadHash = if (cursor.isNull(8)) null else cursor.getString(8)
                        // Repeat acknowledgement is idempotent. Any acked status, including A7 and
                        // A8 which this method never writes, returns the stored ids after the
                        // stored blob is verified. The new receipt is not written.
                        if (currentStatus in setOf("ACKED_SERVER_RECEIPT_A7", "ACKED_SERVER_RECEIPT_A8", "ACKED_SERVER_RECEIPT_A13", "ACKED_SERVER_RECEIPT_A14", "ACKED_SERVER_RECEIPT_A15", "ACKED_SERVER_RECEIPT_A17", "ACKED_SERVER_RECEIPT_A18", "ACKED_SERVER_RECEIPT_A31")) {
                            check(existingNonce != null && existingCiphertext != null && !existingAadHash.isNullOrBlank()) { "A13_ACK_EXISTING_RECEIPT_MISSING" }
                            check(trustedAckBlob(key, offlineOrderUuid, deviceSequence, orderPayloadHash, currentStatus, currentServerOrderId, currentServerOrderCode, currentReceiptId, existingNonce, existingCiphertext, existingAadHash)) { "A13_ACK_EXISTING_RECEIPT_INVALID" }
                            // Marked successful before returning so the read-only transaction
                            // commits rather than rolls back.
                            db.setTransactionSuccessful()
                            return@withDatabaseKey AckResult(true, "ALREADY_ACKED_SERVER_RECEIPT", currentServerOrderId, currentReceiptId)
                        }
                        // Only PENDING_LOCAL_ONLY rows can be acknowledged. Any other status is an
                        // error.
                        check(currentStatus == "PENDING_LOCAL_ONLY") { "A13_ACK_LOCAL_STATUS_INVALID" }
                        val targetStatus = when (receiptStage) {
                            "R617-A14" -> "ACKED_SERVER_RECEIPT_A14"
                            "R617-A15" -> "ACKED_SERVER_RECEIPT_A15"
                            "R617-A17" -> "ACKED_SERVER_RECEIPT_A17"
                            "R617-A18" -> "ACKED_SERVER_RECEIPT_A18"
                            "R617-A31" -> "ACKED_SERVER_RECEIPT_A31"
                            else -> "ACKED_SERVER_RECEIPT_A13"
                        }
                        // The AAD is built per stage from the order identity and receipt id, so
                        // the sealed blob is tied to this row and stage. Its SHA-256 is stored
                        // next to the ciphertext.
                        val aad = when (receiptStage) { "R617-A14" -> receiptAadA14(offlineOrderUuid, deviceSequence, orderPayloadHash, receiptId); "R617-A15" -> receiptAadA15(offlineOrderUuid, deviceSequence, orderPayloadHash, receiptId); "R617-A17" -> receiptAadA17(offlineOrderUuid, deviceSequence, orderPayloadHash, receiptId); "R617-A18" -> receiptAadA18(offlineOrderUuid, deviceSequence, orderPayloadHash, receiptId); "R617-A31" -> receiptAadA31(offlineOrderUuid, deviceSequence, orderPayloadHash, receiptId); else -> receiptAadA13(offlineOrderUuid, deviceSequence, orderPayloadHash, receiptId) }
                        // The whole envelope is sealed, not only verified_payload.
                        val plaintext = verifiedReceiptEnvelope.toString().toByteArray(Charsets.UTF_8)
                        val (nonce, ciphertext) = seal(key, aad, plaintext)
                        val values = ContentValues().apply { put("status", targetStatus); put("server_order_id", serverOrderId); put("server_order_code", serverOrderCode); put("server_receipt_id", receiptId); put("server_receipt_nonce", nonce); put("server_receipt_ciphertext", ciphertext); put("server_receipt_aad_hash", sha256(aad.toByteArray(Charsets.UTF_8))); put("server_receipt_acked_wall_ms", System.currentTimeMillis()) }
                        // The status guard in the WHERE clause means only a still-pending row is
                        // changed. Any count other than 1 throws, and the transaction rolls back.
                        check(db.update("offline_order_journal", values, "offline_order_uuid=? AND status=?", arrayOf(offlineOrderUuid, "PENDING_LOCAL_ONLY")) == 1) { "A13_ACK_UPDATE_FAILED" }
                        db.setTransactionSuccessful()
                        AckResult(true, targetStatus, serverOrderId, receiptId)
                    }
                } finally { db.endTransaction() }
            }
        }
    }.getOrElse { AckResult(false, sanitize(it.message ?: it.javaClass.simpleName)) }
}
