/*
 * Gates local print requests for offline receipts by loading the stored receipt envelope for an
 * order UUID, checking its two hashes, and deriving a SHA-256 fingerprint from order, paper size,
 * receipt hash and print-source hash. A request is refused if a record under that fingerprint was
 * written less than three seconds earlier on the elapsed-time clock. Otherwise a new record is
 * stored and an acceptance event is logged. Every failure, including thrown require and check
 * calls, becomes a refused Gate whose reason is a sanitized uppercase code.
 */
package com.evdatra.app

import android.content.Context
import android.os.SystemClock
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

/**
 * R617-FIX11 — Print-path duplicate blocker for offline POS receipts.
 *
 * The first local print request for an exact
 * (offline_order_uuid + paper + receipt_hash + source_hash) fingerprint is
 * accepted; identical requests inside a short guard window are suppressed.
 */
object PosOfflineReceiptPrintParityR617Fix11 {
    const val RELEASE = "YOREN_POS_OFFLINE_ORDER_SUCCESS_PRINT_PARITY_R617_FIX11"
    const val STAGE = "R617-FIX11"
    const val SCHEMA_VERSION = 11

    private const val PREFIX = "r617_fix11_print_request_"
    /**
     * Compared against SystemClock.elapsedRealtime, so wall-clock changes have no effect: a repeat
     * 2,999 ms after the last accepted request is suppressed, and one at 3,000 ms is accepted.
     */
    private const val DUPLICATE_WINDOW_MS = 3_000L

    /**
     * The fingerprint stays empty when a request fails before hashing; accepted and suppressed
     * results carry it.
     */
    data class Gate(
        val allowed: Boolean,
        val reason: String,
        val fingerprint: String = ""
    )

    fun gatePrintRequest(context: Context, offlineOrderUuid: String, paper: String): Gate {
        return try {
            // Trimming and lowercasing first lets padded or uppercase UUIDs map to the same
            // fingerprint and key; the pattern admits 32 to 40 hex digits or hyphens, so both bare
            // and hyphenated forms pass.
            val uuid = offlineOrderUuid.trim().lowercase(Locale.ROOT)
            require(uuid.matches(Regex("^[0-9a-f-]{32,40}$"))) { "FIX11_UUID_INVALID" }
            // Any value other than K80, in any case and including an empty string, falls back to
            // K58.
            val paperSize = if (paper.equals("K80", ignoreCase = true)) "K80" else "K58"
            val envelope = PosOfflineReceiptParityR617A18.read(context, uuid)
                ?: return Gate(false, "FIX11_RECEIPT_NOT_FOUND")
            val payload = envelope.optJSONObject("payload")
                ?: return Gate(false, "FIX11_RECEIPT_PAYLOAD_MISSING")
            // A missing payload_hash reads as an empty string, which fails the 64-hex check below
            // and ends in the catch.
            val receiptHash = envelope.optString("payload_hash").lowercase(Locale.ROOT)
            val sourceHash = payload.optString("print_source_hash").lowercase(Locale.ROOT)
            check(receiptHash.matches(Regex("^[0-9a-f]{64}$"))) { "FIX11_RECEIPT_HASH_INVALID" }
            check(sourceHash.matches(Regex("^[0-9a-f]{64}$"))) { "FIX11_PRINT_SOURCE_HASH_INVALID" }

            // Each of the four parts feeds the key, so reprinting the same receipt on the other
            // paper size is not suppressed.
            val fingerprint = sha256("$uuid|$paperSize|$receiptHash|$sourceHash")
            val latestKey = PREFIX + fingerprint
            val nowElapsed = SystemClock.elapsedRealtime()
            val previous = PosOfflineSecureDatabaseR617A3.readSecureJson(context, latestKey)
            if (previous != null) {
                val previousElapsed = previous.optLong("requested_elapsed_ms", -1L)
                // A missing stamp (-1) or a stored value ahead of now, as after a reboot resets
                // elapsed time, counts as no recent request.
                if (previousElapsed >= 0L && nowElapsed >= previousElapsed &&
                    nowElapsed - previousElapsed < DUPLICATE_WINDOW_MS
                ) {
                    return Gate(false, "FIX11_DUPLICATE_PRINT_REQUEST_SUPPRESSED", fingerprint)
                }
            }

            // Only accepted requests are stored, so the window runs from the last acceptance:
            // accepted at 10,000 ms, a repeat at 12,000 is suppressed, one at 13,500 is accepted.
            val record = JSONObject()
                .put("type", "YOREN_POS_OFFLINE_PRINT_REQUEST")
                .put("stage", STAGE)
                .put("schema_version", SCHEMA_VERSION)
                .put("release", RELEASE)
                .put("offline_order_uuid", uuid)
                .put("paper", paperSize)
                .put("receipt_snapshot_hash", receiptHash)
                .put("print_source_hash", sourceHash)
                .put("fingerprint", fingerprint)
                .put("requested_elapsed_ms", nowElapsed)
                .put("requested_wall_ms", System.currentTimeMillis())
                .put("server_import_enabled", false)
                .put("automatic_sync_enabled", false)
                .put("payment_reconciliation_enabled", false)
            PosOfflineSecureDatabaseR617A3.putSecureJson(context, latestKey, record)
            PosOfflineSecureDatabaseR617A3.recordEvent(
                context,
                "FIX11_PRINT_REQUEST_ACCEPTED",
                JSONObject()
                    .put("offline_order_uuid", uuid)
                    .put("paper", paperSize)
                    .put("fingerprint", fingerprint)
                    .put("receipt_snapshot_hash", receiptHash)
                    .put("print_source_hash", sourceHash)
            )
            Gate(true, "FIX11_PRINT_REQUEST_ACCEPTED", fingerprint)
        } catch (cause: Throwable) {
            // Codes such as FIX11_UUID_INVALID pass through unchanged; any other message is
            // reduced to an uppercase code.
            Gate(false, sanitize(cause.message ?: cause.javaClass.simpleName))
        }
    }

    /**
     * Two lowercase hex digits per byte, giving 64 characters.
     */
    private fun sha256(text: String): String = MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

    /**
     * Example: "bad value: x" becomes "BAD_VALUE_X"; a message with no letters or digits reduces
     * to blank and takes the fallback code, and longer results are cut to 96 characters.
     */
    private fun sanitize(value: String): String {
        return value.uppercase(Locale.ROOT)
            .replace(Regex("[^A-Z0-9_]+"), "_")
            .trim('_')
            .take(96)
            .ifBlank { "FIX11_PRINT_GATE_FAILED" }
    }
}
