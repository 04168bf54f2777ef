/*
 * Keeps a print ledger in secure storage, one entry per offline order and paper size, that gates
 * receipt print requests and ties later print outcomes back to the request that started them.
 * request checks the stored receipt's two hashes and builds a fingerprint from them. It asks the
 * checkout policy for a code, and if printing is allowed it writes a REQUESTED entry with a fresh
 * attempt id. The attempt id and fingerprint travel inside the print payload through
 * decoratePayload and are read back with correlationFromPayload or validateCorrelation.
 * recordDeferred and recordOutcome change the entry only while it still names that attempt and the
 * receipt hashes are unchanged.
 */
package com.evdatra.app

import android.content.Context
import android.os.SystemClock
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

internal object PosOfflinePrintLedgerR617Build40 {
    const val STAGE = "R617-BUILD40"
    const val SCHEMA_VERSION = 40
    /**
     * Full storage key is this prefix, the lowercase order UUID, a dot and the lowercase paper,
     * for example ending ".k80".
     */
    private const val PREFIX = "build40.print.ledger."
    /**
     * Measured on the elapsed-realtime clock, so changes to wall-clock time do not affect it.
     */
    private const val RAPID_WINDOW_MS = 4_000L

    /**
     * Result of request. A refused gate carries either a policy code or a sanitized error code,
     * with an empty attemptId.
     */
    data class Gate(
        val allowed: Boolean,
        val code: String,
        val attemptId: String = "",
        val fingerprint: String = "",
        val explicitReprint: Boolean = false,
        val priorSuccessCount: Int = 0,
    )

    /**
     * Identifies one approved print attempt; update needs every field to match the stored entry.
     */
    data class Correlation(
        val offlineOrderUuid: String,
        val paper: String,
        val attemptId: String,
        val fingerprint: String,
    )

    fun request(context: Context, offlineOrderUuid: String, paperInput: String, explicitReprint: Boolean): Gate {
        /**
         * Any failure, such as a malformed UUID, a missing receipt, a bad hash or a storage error,
         * becomes a refused Gate whose code comes from the exception message through sanitize.
         */
        return runCatching {
            val uuid = normalizeUuid(offlineOrderUuid)
            val paper = normalizePaper(paperInput)
            val receipt = PosOfflineReceiptParityR617A18.read(context, uuid)
                ?: error("BUILD40_RECEIPT_NOT_FOUND")
            val payload = receipt.optJSONObject("payload") ?: error("BUILD40_RECEIPT_PAYLOAD_MISSING")
            // Both hashes are lowercased before the check, so uppercase hex is accepted and is
            // always stored in lowercase.
            val receiptHash = receipt.optString("payload_hash").lowercase(Locale.ROOT)
            val sourceHash = payload.optString("print_source_hash").lowercase(Locale.ROOT)
            check(receiptHash.matches(Regex("^[0-9a-f]{64}$"))) { "BUILD40_RECEIPT_HASH_INVALID" }
            check(sourceHash.matches(Regex("^[0-9a-f]{64}$"))) { "BUILD40_PRINT_SOURCE_HASH_INVALID" }
            // Binds order, paper and both receipt hashes, so any change to the receipt gives a
            // different fingerprint.
            val fingerprint = sha256("$uuid|$paper|$receiptHash|$sourceHash")
            val key = key(uuid, paper)
            val current = PosOfflineSecureDatabaseR617A3.readSecureJson(context, key)
            val now = SystemClock.elapsedRealtime()
            // A missing entry or a negative stored count gives 0.
            val success = current?.optInt("success_count", 0)?.coerceAtLeast(0) ?: 0
            // -1 means no earlier request. The 0..now range also rejects a stored value above now,
            // as left by an earlier boot once the elapsed clock restarts. Example: last 10000 and
            // now 12500 gives 2500, which counts as rapid; now 15000 does not.
            val lastRequested = current?.optLong("last_requested_elapsed_ms", -1L) ?: -1L
            // A repeat request within the rapid window (same boot) counts as a duplicate tap.
            val rapid = lastRequested in 0..now && now - lastRequested < RAPID_WINDOW_MS
            // Only the two codes tested below refuse the request; any other returned code is
            // treated as allowed and passed back in the Gate.
            val code = PosOfflineCheckoutPolicyR617Build40.printRequestAllowed(true, true, success, explicitReprint, rapid)
            if (code == "BUILD40_RAPID_DUPLICATE_SUPPRESSED" || code == "BUILD40_REPRINT_CONFIRM_REQUIRED") {
                Gate(false, code, fingerprint = fingerprint, explicitReprint = explicitReprint, priorSuccessCount = success)
            } else {
                // Replacing active_attempt_id makes any outcome reported for an earlier attempt
                // fail the stale check in update.
                val attemptId = UUID.randomUUID().toString().lowercase(Locale.ROOT)
                // attempt_count rises on every approved request. explicit_reprint_count rises only
                // when a success already exists: with success 1 and an explicit request it goes up
                // by 1, with success 0 it does not.
                val attempts = (current?.optInt("attempt_count", 0)?.coerceAtLeast(0) ?: 0) + 1
                val reprints = (current?.optInt("explicit_reprint_count", 0)?.coerceAtLeast(0) ?: 0) +
                    if (success > 0 && explicitReprint) 1 else 0
                // Rewrites the whole entry and resets state to REQUESTED. success_count, last
                // route, last message and last success time are carried over from the previous
                // entry.
                PosOfflineSecureDatabaseR617A3.putSecureJson(
                    context,
                    key,
                    JSONObject()
                        .put("type", "YOREN_POS_OFFLINE_PRINT_LEDGER")
                        .put("stage", STAGE)
                        .put("schema_version", SCHEMA_VERSION)
                        .put("release", "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX40_POS_OFFLINE_CHECKOUT_RECEIPT_PRINTING_PARITY")
                        .put("offline_order_uuid", uuid)
                        .put("paper", paper)
                        .put("receipt_snapshot_hash", receiptHash)
                        .put("print_source_hash", sourceHash)
                        .put("fingerprint", fingerprint)
                        .put("active_attempt_id", attemptId)
                        .put("state", "REQUESTED")
                        .put("attempt_count", attempts)
                        .put("success_count", success)
                        .put("explicit_reprint_count", reprints)
                        .put("last_requested_elapsed_ms", now)
                        .put("last_requested_wall_ms", System.currentTimeMillis())
                        .put("last_route", current?.optString("last_route", "").orEmpty())
                        .put("last_message", current?.optString("last_message", "").orEmpty())
                        .put("last_success_wall_ms", current?.optLong("last_success_wall_ms", 0L) ?: 0L)
                        .put("server_import_enabled", false)
                        .put("automatic_sync_enabled", false)
                        .put("server_payment_capture_enabled", false),
                )
                // Refused requests reach neither this event nor the ledger write.
                PosOfflineSecureDatabaseR617A3.recordEvent(
                    context,
                    "BUILD40_PRINT_REQUESTED",
                    JSONObject()
                        .put("offline_order_uuid", uuid)
                        .put("paper", paper)
                        .put("attempt_id", attemptId)
                        .put("fingerprint", fingerprint)
                        .put("explicit_reprint", explicitReprint)
                        .put("prior_success_count", success),
                )
                Gate(true, code, attemptId, fingerprint, explicitReprint, success)
            }
        }.getOrElse { Gate(false, sanitize(it.message ?: it::class.java.simpleName)) }
    }

    /**
     * Expects an allowed gate, since a refused gate's empty attempt id and fingerprint would fail
     * to parse in correlationFromPayload. A malformed UUID throws here because nothing catches it.
     */
    fun decoratePayload(payload: JSONObject, gate: Gate, offlineOrderUuid: String, paperInput: String): JSONObject {
        val uuid = normalizeUuid(offlineOrderUuid)
        val paper = normalizePaper(paperInput)
        return decoratePayload(
            payload,
            Correlation(uuid, paper, gate.attemptId, gate.fingerprint),
            gate.explicitReprint,
        )
    }

    fun decoratePayload(
        payload: JSONObject,
        correlation: Correlation,
        explicitReprint: Boolean = false,
    ): JSONObject {
        // The string round trip copies the payload, so the caller's object is left unchanged; an
        // existing "build40_print" key is overwritten.
        return JSONObject(payload.toString()).put(
            "build40_print",
            JSONObject()
                .put("stage", STAGE)
                .put("offline_order_uuid", correlation.offlineOrderUuid)
                .put("paper", correlation.paper)
                .put("attempt_id", correlation.attemptId)
                .put("fingerprint", correlation.fingerprint)
                .put("explicit_reprint", explicitReprint),
        )
    }

    /**
     * Returns null on any failure. Besides the format checks, it requires that the entry still
     * names this attempt and fingerprint and that the receipt hashes equal those snapshotted at
     * request time.
     */
    fun validateCorrelation(
        context: Context,
        offlineOrderUuid: String,
        paperInput: String,
        attemptIdInput: String,
        fingerprintInput: String,
    ): Correlation? {
        return runCatching {
            val uuid = normalizeUuid(offlineOrderUuid)
            val paper = normalizePaper(paperInput)
            // A malformed id makes fromString throw, which yields null; the canonical lowercase
            // form allows the exact comparison below.
            val attemptId = UUID.fromString(attemptIdInput.trim()).toString().lowercase(Locale.ROOT)
            val fingerprint = fingerprintInput.trim().lowercase(Locale.ROOT)
            check(fingerprint.matches(Regex("^[0-9a-f]{64}$"))) { "BUILD40_PRINT_FINGERPRINT_INVALID" }
            val ledger = PosOfflineSecureDatabaseR617A3.readSecureJson(context, key(uuid, paper))
                ?: error("BUILD40_PRINT_LEDGER_MISSING")
            check(ledger.optString("active_attempt_id") == attemptId) { "BUILD40_PRINT_ATTEMPT_STALE" }
            // Case-insensitive, while the attempt id above is compared exactly after
            // normalization.
            check(ledger.optString("fingerprint").equals(fingerprint, true)) { "BUILD40_PRINT_FINGERPRINT_MISMATCH" }
            val receipt = PosOfflineReceiptParityR617A18.read(context, uuid) ?: error("BUILD40_RECEIPT_NOT_FOUND")
            val payload = receipt.optJSONObject("payload") ?: error("BUILD40_RECEIPT_PAYLOAD_MISSING")
            check(ledger.optString("receipt_snapshot_hash").equals(receipt.optString("payload_hash"), true)) {
                "BUILD40_RECEIPT_CHANGED"
            }
            check(ledger.optString("print_source_hash").equals(payload.optString("print_source_hash"), true)) {
                "BUILD40_PRINT_SOURCE_CHANGED"
            }
            Correlation(uuid, paper, attemptId, fingerprint)
        }.getOrNull()
    }

    /**
     * Only parses the payload metadata and does not read storage. It returns null when the
     * metadata is absent or any field is malformed.
     */
    fun correlationFromPayload(json: String): Correlation? {
        return runCatching {
            val meta = JSONObject(json).optJSONObject("build40_print") ?: return null
            val uuid = normalizeUuid(meta.optString("offline_order_uuid"))
            val paper = normalizePaper(meta.optString("paper"))
            // Unlike validateCorrelation, the id is not trimmed here.
            val attemptId = UUID.fromString(meta.optString("attempt_id")).toString().lowercase(Locale.ROOT)
            val fingerprint = meta.optString("fingerprint").lowercase(Locale.ROOT)
            check(fingerprint.matches(Regex("^[0-9a-f]{64}$"))) { "BUILD40_PRINT_FINGERPRINT_INVALID" }
            Correlation(uuid, paper, attemptId, fingerprint)
        }.getOrNull()
    }

    /**
     * The state changes with no success flag and an empty route, so success_count stays the same.
     */
    fun recordDeferred(context: Context, correlation: Correlation, message: String) {
        update(context, correlation, "DEFERRED_PRINTER_SETUP", null, "", message)
    }

    /**
     * Only a success increments success_count; a failure records the state, route and message.
     */
    fun recordOutcome(context: Context, correlation: Correlation, success: Boolean, route: String, message: String?) {
        update(context, correlation, if (success) "PRINT_SUCCESS" else "PRINT_FAILED", success, route, message.orEmpty())
    }

    /**
     * Null when no entry exists, the UUID is malformed or the read fails.
     */
    fun summary(context: Context, offlineOrderUuid: String, paperInput: String): JSONObject? {
        return runCatching {
            PosOfflineSecureDatabaseR617A3.readSecureJson(context, key(normalizeUuid(offlineOrderUuid), normalizePaper(paperInput)))
        }.getOrNull()
    }

    /**
     * Sums the counts over both paper sizes. A missing size shows as JSON null and adds 0; for
     * example, K58 success 1 and K80 success 2 give 3.
     */
    fun aggregateSummary(context: Context, offlineOrderUuid: String): JSONObject {
        val k58 = summary(context, offlineOrderUuid, "K58")
        val k80 = summary(context, offlineOrderUuid, "K80")
        return JSONObject()
            .put("k58", k58 ?: JSONObject.NULL)
            .put("k80", k80 ?: JSONObject.NULL)
            .put("success_count", (k58?.optInt("success_count", 0) ?: 0) + (k80?.optInt("success_count", 0) ?: 0))
            .put("attempt_count", (k58?.optInt("attempt_count", 0) ?: 0) + (k80?.optInt("attempt_count", 0) ?: 0))
    }

    /**
     * Returns false on any mismatch or failure and then writes nothing; recordDeferred and
     * recordOutcome ignore the result.
     */
    private fun update(
        context: Context,
        correlation: Correlation,
        state: String,
        success: Boolean?,
        route: String,
        message: String,
    ): Boolean {
        return runCatching {
            val key = key(correlation.offlineOrderUuid, correlation.paper)
            val current = PosOfflineSecureDatabaseR617A3.readSecureJson(context, key) ?: error("BUILD40_PRINT_LEDGER_MISSING")
            check(current.optString("active_attempt_id") == correlation.attemptId) { "BUILD40_PRINT_ATTEMPT_STALE" }
            check(current.optString("fingerprint").equals(correlation.fingerprint, true)) { "BUILD40_PRINT_FINGERPRINT_MISMATCH" }
            val receipt = PosOfflineReceiptParityR617A18.read(context, correlation.offlineOrderUuid)
                ?: error("BUILD40_RECEIPT_NOT_FOUND")
            val payload = receipt.optJSONObject("payload") ?: error("BUILD40_RECEIPT_PAYLOAD_MISSING")
            check(current.optString("receipt_snapshot_hash").equals(receipt.optString("payload_hash"), true)) {
                "BUILD40_RECEIPT_CHANGED"
            }
            check(current.optString("print_source_hash").equals(payload.optString("print_source_hash"), true)) {
                "BUILD40_PRINT_SOURCE_CHANGED"
            }
            // Copies the current entry so untouched fields survive; route is cut to 32 characters
            // and message to 240, both here and in the event.
            val next = JSONObject(current.toString())
                .put("state", state)
                .put("last_route", route.take(32))
                .put("last_message", message.take(240))
                .put("last_outcome_wall_ms", System.currentTimeMillis())
            // Both null and false leave success_count and last_success_wall_ms unchanged.
            if (success == true) {
                next.put("success_count", current.optInt("success_count", 0).coerceAtLeast(0) + 1)
                next.put("last_success_wall_ms", System.currentTimeMillis())
            }
            PosOfflineSecureDatabaseR617A3.putSecureJson(context, key, next)
            PosOfflineSecureDatabaseR617A3.recordEvent(
                context,
                "BUILD40_PRINT_OUTCOME",
                JSONObject()
                    .put("offline_order_uuid", correlation.offlineOrderUuid)
                    .put("paper", correlation.paper)
                    .put("attempt_id", correlation.attemptId)
                    .put("state", state)
                    .put("success", success ?: JSONObject.NULL)
                    .put("route", route.take(32))
                    .put("message", message.take(240)),
            )
            true
        }.getOrDefault(false)
    }

    private fun key(uuid: String, paper: String): String = "$PREFIX$uuid.${paper.lowercase(Locale.ROOT)}"

    private fun normalizeUuid(value: String): String = UUID.fromString(value.trim()).toString().lowercase(Locale.ROOT)

    /**
     * Any value other than "K80", ignoring case and surrounding spaces, becomes K58; "k80 " gives
     * K80 and "A4" gives K58.
     */
    private fun normalizePaper(value: String): String = if (value.trim().equals("K80", true)) "K80" else "K58"

    /**
     * Produces 64 lowercase hex characters, the form that the regex checks elsewhere expect.
     */
    private fun sha256(value: String): String {
        return MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }

    /**
     * Uppercases the text, turns each run of other characters into one underscore, trims edge
     * underscores and keeps 96 characters. "Invalid UUID string: x" becomes
     * "INVALID_UUID_STRING_X", and blank input gets the default code.
     */
    private fun sanitize(value: String): String =
        value.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9_]+"), "_").trim('_').take(96).ifBlank { "BUILD40_PRINT_LEDGER_FAILED" }
}
