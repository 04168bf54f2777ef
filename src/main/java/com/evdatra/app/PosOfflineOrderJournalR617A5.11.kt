package com.evdatra.app

import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

/**
 * Rebuilds and checks the encrypted server acknowledgements stored for offline POS orders. Each
 * ACKED_SERVER_RECEIPT status selects its own AAD prefix and its own set of payload rules.
 */
class PosOfflineOrderJournalR617A5 {

    private companion object {
        private const val ACKED_SERVER_RECEIPT_A7 = "ACKED_SERVER_RECEIPT_A7"
        private const val ACKED_SERVER_RECEIPT_A8 = "ACKED_SERVER_RECEIPT_A8"
        private const val ACKED_SERVER_RECEIPT_A13 = "ACKED_SERVER_RECEIPT_A13"
        private const val ACKED_SERVER_RECEIPT_A14 = "ACKED_SERVER_RECEIPT_A14"
        private const val ACKED_SERVER_RECEIPT_A15 = "ACKED_SERVER_RECEIPT_A15"

        private const val ACKED_SERVER_RECEIPT_A17 = "ACKED_SERVER_RECEIPT_A17"

        private const val ACKED_SERVER_RECEIPT_A18 = "ACKED_SERVER_RECEIPT_A18"

        private const val ACKED_SERVER_RECEIPT_A31 = "ACKED_SERVER_RECEIPT_A31"
        private const val PAYMENT_STATUS_UNPAID = "unpaid"

        private const val AAD_PREFIX_A7 = "YOREN_POS_OFFLINE_RECEIPT_A7:"
        private const val AAD_PREFIX_A8 = "YOREN_POS_OFFLINE_RECEIPT_A8:"
        private const val AAD_PREFIX_A13 = "YOREN_POS_OFFLINE_RECEIPT_A13:"
        private const val AAD_PREFIX_A14 = "YOREN_POS_OFFLINE_RECEIPT_A14:"
        private const val SAFE_DEFERRED_EXACT_COMMIT_UNAVAILABLE = "SAFE_DEFERRED_EXACT_COMMIT_UNAVAILABLE"

        private const val TABLE_CONFLICT_POLICY = "SERVER_VERSION_AND_CART_HASH"
    }

    private fun receiptAadA7(uuid: String, sequence: Long, payloadHash: String, receiptId: String): String {
        // The AAD binds the order identity to the receipt stage. The uuid, payloadHash and
        // receiptId are lowercased with Locale.ROOT so the device locale cannot change the bytes.
        // For example, uuid "AB-1", sequence 42, hash "FF" and receipt "R1" give
        // "YOREN_POS_OFFLINE_RECEIPT_A7:ab-1:42:ff:r1".
        return AAD_PREFIX_A7 + uuid.lowercase(Locale.ROOT) + ":" + sequence + ":" + payloadHash.lowercase(Locale.ROOT) + ":" + receiptId.lowercase(Locale.ROOT)
    }

    private fun receiptAadA8(uuid: String, sequence: Long, payloadHash: String, receiptId: String): String {
        return AAD_PREFIX_A8 + uuid.lowercase(Locale.ROOT) + ":" + sequence + ":" + payloadHash.lowercase(Locale.ROOT) + ":" + receiptId.lowercase(Locale.ROOT)
    }

    private fun receiptAadA13(uuid: String, sequence: Long, payloadHash: String, receiptId: String): String {
        return AAD_PREFIX_A13 + uuid.lowercase(Locale.ROOT) + ":" + sequence + ":" + payloadHash.lowercase(Locale.ROOT) + ":" + receiptId.lowercase(Locale.ROOT)
    }

    private fun receiptAadA14(uuid: String, sequence: Long, payloadHash: String, receiptId: String): String {
        return AAD_PREFIX_A14 + uuid.lowercase(Locale.ROOT) + ":" + sequence + ":" + payloadHash.lowercase(Locale.ROOT) + ":" + receiptId.lowercase(Locale.ROOT)
    }

    // Checks the AAD hash, decrypts the acknowledgement blob and validates its verified payload
    // against the order identity and the receipt stage named by the status; any failure yields false.
    private fun trustedAckBlob(
        key: ByteArray,
        uuid: String,
        sequence: Long,
        payloadHash: String,
        status: String,
        serverOrderId: Long,
        serverOrderCode: String,
        receiptId: String,
        nonce: ByteArray,
        cipher: ByteArray,
        aadHash: String
    ): Boolean {
        return runCatching {
            // Any status not listed here falls back to the A7 AAD and the A7 payload rules.
            // receiptAadForStatusA28 instead returns null for an unknown status.
            val aad = if (status == ACKED_SERVER_RECEIPT_A8) receiptAadA8(uuid, sequence, payloadHash, receiptId)
                else if (status == ACKED_SERVER_RECEIPT_A13) receiptAadA13(uuid, sequence, payloadHash, receiptId)
                else if (status == ACKED_SERVER_RECEIPT_A14) receiptAadA14(uuid, sequence, payloadHash, receiptId)
                else if (status == ACKED_SERVER_RECEIPT_A15) receiptAadA15(uuid, sequence, payloadHash, receiptId)
                else if (status == ACKED_SERVER_RECEIPT_A17) receiptAadA17(uuid, sequence, payloadHash, receiptId)
                else if (status == ACKED_SERVER_RECEIPT_A18) receiptAadA18(uuid, sequence, payloadHash, receiptId)
                else if (status == ACKED_SERVER_RECEIPT_A31) receiptAadA31(uuid, sequence, payloadHash, receiptId)
                else receiptAadA7(uuid, sequence, payloadHash, receiptId)
            val aadBytes = aad.toByteArray(StandardCharsets.UTF_8)
            // The stored AAD hash is compared, ignoring case, with a fresh SHA-256 of the rebuilt
            // AAD before anything is decrypted. A mismatch throws, and runCatching turns that into
            // false, so a record whose identity fields were changed after storage is rejected
            // without opening the ciphertext.
            if (!aadHash.equals(sha256(aadBytes), true)) throw IllegalStateException("Check failed.")
            val plain = openCipher(key, aad, nonce, cipher)
            // The plaintext is zeroed in finally, so it is wiped on the early return when
            // verified_payload is absent, on a JSON parse error and on a normal result.
            try {
                val payload = JSONObject(String(plain, StandardCharsets.UTF_8)).optJSONObject("verified_payload") ?: return false
                // Every flag uses a default that fails the check when the key is absent.
                // Required-true flags default to false, and required-false flags are negated with
                // a default of true. Missing fields therefore always reject. receiptId and
                // serverOrderCode must match exactly, while uuid and payloadHash match ignoring
                // case, as the AAD lowercases them.
                payload.optString("receipt_id") == receiptId
                    && payload.optString("offline_order_uuid").equals(uuid, true)
                    && payload.optLong("device_sequence") == sequence
                    && payload.optString("payload_hash").equals(payloadHash, true)
                    && payload.optLong("server_order_id") == serverOrderId
                    && payload.optString("server_order_code") == serverOrderCode
                    && if (status == ACKED_SERVER_RECEIPT_A8) payload.optString("type") == "YOREN_POS_OFFLINE_RECONCILIATION_RECEIPT"
                        && payload.optString("stage") == "R617-A8"
                        && payload.optInt("schema_version") == 8
                        && setOf("consistent", "consistent_recovered").contains(payload.optString("state"))
                        && setOf("R617-A7", "R617-A13", "R617-A14", "R617-A15", "R617-A17", "R617-A18", "R617-A31").contains(payload.optString("import_release"))
                        && payload.optString("import_payment_status") == PAYMENT_STATUS_UNPAID
                        && !payload.optBoolean("payment_recorded_offline", true)
                        && payload.optBoolean("recovery", false)
                        && !payload.optBoolean("production_business_write", true)
                    else if (status == ACKED_SERVER_RECEIPT_A13) payload.optString("type") == "YOREN_POS_OFFLINE_IMPORT_RECEIPT"
                        && payload.optString("stage") == "R617-A13"
                        && payload.optInt("schema_version") == 13
                        && setOf("accepted", "duplicate").contains(payload.optString("state"))
                        && payload.optString("payment_status") == PAYMENT_STATUS_UNPAID
                        && !payload.optBoolean("payment_recorded_offline", true)
                        && payload.optBoolean("production_core", false)
                    else if (status == ACKED_SERVER_RECEIPT_A14) payload.optString("type") == "YOREN_POS_OFFLINE_IMPORT_RECEIPT"
                        && payload.optString("stage") == "R617-A14"
                        && payload.optInt("schema_version") == 14
                        && setOf("accepted", "duplicate").contains(payload.optString("state"))
                        && payload.optString("payment_status") == PAYMENT_STATUS_UNPAID
                        && !payload.optBoolean("payment_recorded_offline", true)
                        && payload.optBoolean("production_core", false)
                        && payload.optBoolean("advanced_product_parity", false)
                        && !payload.optBoolean("variant_stock_tracked_offline", true)
                        && payload.optString("variant_stock_policy") == SAFE_DEFERRED_EXACT_COMMIT_UNAVAILABLE
                        && payload.optString("voucher_offline") == "SAFE_DEFERRED"
                    else if (status == ACKED_SERVER_RECEIPT_A15) payload.optString("type") == "YOREN_POS_OFFLINE_IMPORT_RECEIPT"
                        && payload.optString("stage") == "R617-A15"
                        && payload.optInt("schema_version") == 15
                        && setOf("accepted", "duplicate").contains(payload.optString("state"))
                        && payload.optString("payment_status") == PAYMENT_STATUS_UNPAID
                        && !payload.optBoolean("payment_recorded_offline", true)
                        && payload.optBoolean("production_core", false)
                        && payload.optBoolean("advanced_product_parity", false)
                        && payload.optBoolean("table_order_imported", false)
                        && payload.optBoolean("table_checkout_atomic", false)
                        && payload.optLong("table_id") > 0L
                        && payload.optString("table_base_cart_hash").length == 64
                        && payload.optString("table_conflict_policy") == TABLE_CONFLICT_POLICY
                    else if (status == ACKED_SERVER_RECEIPT_A17) payload.optString("type") == "YOREN_POS_OFFLINE_IMPORT_RECEIPT"
                        && payload.optString("stage") == "R617-A17"
                        && payload.optInt("schema_version") == 17
                        && setOf("accepted", "duplicate").contains(payload.optString("state"))
                        && payload.optBoolean("payment_recorded_offline", false)
                        && payload.optBoolean("operational_parity", false)
                        && payload.optString("operational_tender_hash").length == 64
                        && payload.optBoolean("retention_revalidated", false)
                        && payload.optBoolean("production_core", false)
                        && payload.optBoolean("advanced_product_parity", false)
                        && !payload.optBoolean("variant_stock_tracked_offline", true)
                        && payload.optString("variant_stock_policy") == SAFE_DEFERRED_EXACT_COMMIT_UNAVAILABLE
                        && payload.optString("voucher_offline") == "SAFE_DEFERRED"
                    else if (status == ACKED_SERVER_RECEIPT_A18) payload.optString("type") == "YOREN_POS_OFFLINE_IMPORT_RECEIPT"
                        && payload.optString("stage") == "R617-A18"
                        && payload.optInt("schema_version") == 18
                        && setOf("accepted", "duplicate").contains(payload.optString("state"))
                        && payload.optBoolean("payment_recorded_offline", false)
                        && payload.optBoolean("operational_parity", false)
                        && payload.optBoolean("order_success_printing_parity", false)
                        && payload.optString("operational_tender_hash").length == 64
                        && payload.optString("offline_print_snapshot_hash").length == 64
                        && payload.optString("offline_print_source_hash").length == 64
                        && payload.optBoolean("retention_revalidated", false)
                        && payload.optBoolean("production_core", false)
                        && payload.optBoolean("advanced_product_parity", false)
                        && !payload.optBoolean("variant_stock_tracked_offline", true)
                        && payload.optString("variant_stock_policy") == SAFE_DEFERRED_EXACT_COMMIT_UNAVAILABLE
                        && payload.optString("voucher_offline") == "SAFE_DEFERRED"
                    else if (status == ACKED_SERVER_RECEIPT_A31) payload.optString("type") == "YOREN_POS_OFFLINE_IMPORT_RECEIPT"
                        && payload.optString("stage") == "R617-A31"
                        && payload.optInt("schema_version") == 31
                        && setOf("accepted", "duplicate").contains(payload.optString("state"))
                        && payload.optBoolean("payment_recorded_offline", false)
                        && payload.optBoolean("operational_parity", false)
                        && payload.optBoolean("order_success_printing_parity", false)
                        && payload.optString("operational_tender_hash").length == 64
                        && payload.optString("offline_print_snapshot_hash").length == 64
                        && payload.optString("offline_print_source_hash").length == 64
                        && payload.optBoolean("retention_revalidated", false)
                        && payload.optBoolean("production_core", false)
                        && payload.optBoolean("advanced_product_parity", false)
                        && !payload.optBoolean("variant_stock_tracked_offline", true)
                        && payload.optString("variant_stock_policy") == SAFE_DEFERRED_EXACT_COMMIT_UNAVAILABLE
                        && payload.optString("voucher_offline") == "SAFE_DEFERRED"
                        && payload.optBoolean("final_live_certification_a31_required", false)
                        && payload.optBoolean("certification_only_a31", false)
                        && !payload.optBoolean("production_activation", true)
                        && payload.optBoolean("a25_must_remain_disarmed", false)
                        && payload.optString("final_live_certification_session_id_a31").isNotBlank()
                        && payload.optString("final_live_certification_grant_hash_a31").length == 64
                        && payload.optString("final_live_certification_matrix_hash_a31").length == 64
                        && payload.optString("final_live_certification_sync_plan_hash_a31").length == 64
                    else payload.optString("type") == "YOREN_POS_OFFLINE_IMPORT_RECEIPT"
                        && payload.optString("stage") == "R617-A7"
                        && payload.optInt("schema_version") == 7
                        && setOf("accepted", "duplicate").contains(payload.optString("state"))
                        && payload.optString("payment_status") == PAYMENT_STATUS_UNPAID
                        && !payload.optBoolean("payment_recorded_offline", true)
                        && payload.optBoolean("canary", false)
            } finally { plain.fill(0) }
        }.getOrDefault(false)
    }

    /**
     * Maps only known acknowledgement statuses to their AAD and returns null for anything else, so
     * callers can refuse an unrecognised status rather than fall back to A7.
     */
    private fun receiptAadForStatusA28(status: String, uuid: String, sequence: Long, payloadHash: String, receiptId: String): String? = when (status) {
        ACKED_SERVER_RECEIPT_A7 -> receiptAadA7(uuid, sequence, payloadHash, receiptId)
        ACKED_SERVER_RECEIPT_A8 -> receiptAadA8(uuid, sequence, payloadHash, receiptId)
        ACKED_SERVER_RECEIPT_A13 -> receiptAadA13(uuid, sequence, payloadHash, receiptId)
        ACKED_SERVER_RECEIPT_A14 -> receiptAadA14(uuid, sequence, payloadHash, receiptId)
        ACKED_SERVER_RECEIPT_A15 -> receiptAadA15(uuid, sequence, payloadHash, receiptId)
        ACKED_SERVER_RECEIPT_A17 -> receiptAadA17(uuid, sequence, payloadHash, receiptId)
        ACKED_SERVER_RECEIPT_A18 -> receiptAadA18(uuid, sequence, payloadHash, receiptId)
        ACKED_SERVER_RECEIPT_A31 -> receiptAadA31(uuid, sequence, payloadHash, receiptId)
        else -> null
    }

    /**
     * Returns whole seconds since the epoch in UTC, truncating milliseconds, so a parsed time of
     * 1500 ms gives 1. Blank or unparsable input gives 0, which cannot be told apart from the
     * epoch itself.
     */
    private fun parseSignedUtcA28(value: String): Long {
        return runCatching {
            if (value.isBlank()) return@runCatching 0L
            // A new formatter is built on every call because SimpleDateFormat is not thread-safe.
            // Locale.US keeps digit parsing fixed, and non-lenient parsing rejects out-of-range
            // fields such as month 13 instead of rolling them over.
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC"); isLenient = false }
            (format.parse(value)?.time ?: 0L) / 1000L
        }.getOrDefault(0L)
    }

}
