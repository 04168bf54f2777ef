/*
 * Records a shadow observation of authoritative POS rows and keeps the latest result as a Summary
 * that latest() returns. observeSafely holds the object lock and a reentry flag, reads a stored
 * preference and the verified offline snapshot, then saves a summary with code
 * FIX69_SCOPE_NOT_READY and the row count. Any Throwable instead becomes a summary whose code is
 * the sanitized error message. Helpers hash up to eight rows into a SHA-256 hex fingerprint and
 * normalize codes.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import org.json.JSONArray

/**
 * POS Mobile Fix 69: shadow, non-blocking dual-read observation.
 *
 * The observation scope is not enabled yet, so every successful observation
 * reports FIX69_SCOPE_NOT_READY.
 */
object UserPosShadowDualReadRuntimeR617Fix69 {
    const val STAGE = "R617-FIX69"
    const val SCHEMA_VERSION = 69
    const val RELEASE = "YOREN_APP_POS_SHADOW_DUAL_READ_RUNTIME_R617_FIX69"

    /**
     * Volatile so that latest() can read it without taking the lock.
     */
    @Volatile private var lastSummary: Summary = Summary(enabled = false, code = "FIX69_NOT_OBSERVED")
    private var lastInputFingerprint: String = ""
    private var lastObservedElapsedMs: Long = 0L
    private var observing = false

    data class Summary(
        val enabled: Boolean,
        val code: String,
        val authoritativeRows: Int = 0,
        val sampledRows: Int = 0,
        val matchedModels: Int = 0,
        val exactRows: Int = 0,
        val mismatchRows: Int = 0,
        val missingModels: Int = 0,
        val mismatchCodes: List<String> = emptyList(),
        val observationSetSha256: String = "",
        val observedElapsedMs: Long = 0L,
    )

    fun latest(): Summary = lastSummary

    @Synchronized
    fun observeSafely(context: Context, authoritativeRows: JSONArray): Summary {
        // The lock is reentrant, so a nested call on the same thread gets here; it returns the
        // previous summary with a skip code and leaves the stored state unchanged.
        if (observing) return lastSummary.copy(code = "FIX69_REENTRANT_OBSERVATION_SKIPPED")
        observing = true
        return try {
            val appContext = context.applicationContext
            appContext.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE)
                .getLong("retention_user_id", 0L)
            // The returned payload is not kept, but an exception from this call is recorded as the
            // summary code by the catch below.
            PosOfflineSnapshotStoreR617A5.verifiedPayload(appContext)

            Summary(enabled = false, code = "FIX69_SCOPE_NOT_READY", authoritativeRows = authoritativeRows.length())
                .also { lastSummary = it }
        } catch (error: Throwable) {
            Summary(
                enabled = false,
                code = sanitize(error.message ?: "FIX69_SHADOW_OBSERVATION_FAILED"),
                authoritativeRows = authoritativeRows.length(),
            ).also { lastSummary = it }
        } finally {
            // Cleared in finally so that a failed observation does not make later calls report a
            // skip.
            observing = false
        }
    }

    private fun inputFingerprint(rows: JSONArray, maximumRows: Int): String {
        val digestInput = buildString {
            // maximumRows is clamped to 1..8, so 20 with 5 rows hashes 5 rows, and 0 hashes at
            // most 1 row.
            val count = minOf(rows.length(), maximumRows.coerceIn(1, 8))
            for (index in 0 until count) {
                // Entries that are not JSON objects are skipped and add no separator.
                val row = rows.optJSONObject(index) ?: continue
                // Rows are separated by newlines, without a trailing one.
                if (isNotEmpty()) append('\n')
                append(row.optString("offline_order_uuid").lowercase())
                append(':')
                append(row.optLong("device_sequence"))
                append(':')
                append(row.optString("payload_hash").lowercase())
                append(':')
                append(row.optString("status"))
                append(':')
                append(row.optBoolean("server_ack_trusted"))
            }
        }
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(digestInput.toByteArray(Charsets.UTF_8))
        // The 32 digest bytes become 64 lowercase hex characters.
        return digest.joinToString("") { byte -> "%02x".format(byte) }
    }

    private fun sanitize(value: String): String {
        // For example, "bad input: x" becomes "BAD_INPUT__X"; underscores at either end are
        // trimmed and the result is capped at 120 characters.
        val code = value.uppercase().replace(Regex("[^A-Z0-9_]"), "_").trim('_').take(120)
        // A message made only of symbols becomes blank here and falls back to the generic failure
        // code.
        return code.ifBlank { "FIX69_SHADOW_OBSERVATION_FAILED" }
    }
}
