package com.evdatra.app

import java.security.MessageDigest

class PosOfflineOrderJournalR617A5 {

    /**
     * Every field except ok and code has an empty or zero default, so a result built from those
     * two alone carries no order data.
     */
    data class CreateResult(
        val ok: Boolean,
        val code: String,
        val offlineOrderUuid: String = "",
        val deviceSequence: Long = 0L,
        val total: String = "0.00",
        val payloadHash: String = ""
    )

    data class AckResult(
        val ok: Boolean,
        val code: String,
        val serverOrderId: Long = 0L,
        val receiptId: String = ""
    )

    data class RetentionCandidateA28(
        val offlineOrderUuid: String,
        val deviceSequence: Long,
        val payloadHash: String,
        val status: String,
        val serverOrderId: Long,
        val serverReceiptId: String,
        val acceptedAtServerEpoch: Long,
        val serverReceiptEnvelopeHash: String
    )

    data class RequestedItem(
        val productId: Long,
        val quantity: Int
    )

    data class AdvancedRequestedItem(
        val productId: Long,
        val quantity: Int,
        val variantId: Long = 0L,
        val selectedOptionIds: List<Long> = emptyList(),
        val customValues: Map<Long, String> = emptyMap(),
        val lineNote: String = ""
    )

    private fun sha256(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        /**
         * Java's formatter renders negative bytes as their unsigned value here, so every byte
         * gives exactly two lowercase hex digits and the result is always 64 characters.
         */
        return digest.joinToString("") { "%02x".format(it) }
    }

    // Upper-cases, collapses disallowed runs to '_', trims '_' and caps at 96 characters.
    private fun sanitize(value: String): String = value.uppercase()
        .replace(Regex("[^A-Z0-9_]+"), "_")
        .trim('_')
        .take(96)
        .ifBlank { "A5_LOCAL_ORDER_FAILED" }
}
