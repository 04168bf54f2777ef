/*
 * Keeps a durable queue of terminal-signal acknowledgements as one JSON array in a private
 * SharedPreferences file. The same file also holds running counters, a record of the last status
 * and a bounded list of delivery samples. enqueue checks and stores a row, and due hands back the
 * rows whose retry time has come. The caller then reports each outcome through markSent, which
 * removes the row and records a sample, or through markRetry, which delays the row or drops it at
 * the attempt cap. Every read goes through readRows, which leaves out expired rows, so the next
 * write of the queue removes them from storage.
 */
package com.evdatra.app

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object TerminalSignalAckStoreR615A4 {
    private const val PREFS = "yoren_terminal_signal_ack_r615_a4"
    private const val KEY_QUEUE = "queue"
    /**
     * Samples share the queue's preferences file, so clear removes them along with everything
     * else, while resetCertificationWindow removes only this key.
     */
    private const val KEY_CERT_SAMPLES = "cert_samples_r615_a5"
    private const val KEY_LAST = "last"
    private const val KEY_ENQUEUED = "enqueued"
    private const val KEY_SENT = "sent"
    private const val KEY_RETRY = "retry"
    private const val KEY_DROPPED = "dropped"

    /**
     * PendingAck is a copy built by toPending, so changing it does not change the stored row;
     * markRetry looks the row up again by key only.
     */
    data class PendingAck(
        val key: String,
        val eventHash: String,
        val group: String,
        val state: String,
        val receiptId: String,
        val matchedActive: Boolean,
        val appliedInboxCount: Int,
        val notificationCancelled: Boolean,
        val processingLatencyMs: Long,
        val attempts: Int,
        val nextAttemptAtMs: Long,
        val expiresAtMs: Long
    )

    fun enqueue(
        context: Context,
        eventHash: String,
        group: String,
        state: String,
        receiptId: String,
        matchedActive: Boolean,
        appliedInboxCount: Int,
        notificationCancelled: Boolean,
        processingLatencyMs: Long
    ): Boolean {
        /**
         * Case is normalised before checking, so an upper-case hash or a mixed-case group still
         * passes and is stored in one canonical form.
         */
        val hash = eventHash.lowercase(Locale.ROOT)
        val safeGroup = group.lowercase(Locale.ROOT)
        val safeState = state.uppercase(Locale.ROOT)
        /**
         * Returns false and writes nothing unless the hash is exactly 64 hex characters, the group
         * and state are in the contract sets, and the receipt id is not blank.
         */
        if (!hash.matches(Regex("^[a-f0-9]{64}$")) || safeGroup !in TerminalSignalAckContractR615A4.GROUPS || safeState !in TerminalSignalAckContractR615A4.STATES || receiptId.isBlank()) return false
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        /**
         * The key leaves out the state, so enqueueing the same event, group and receipt again with
         * a new state replaces the earlier row.
         */
        val key = stableKey(hash, safeGroup, receiptId)
        val rows = readRows(prefs.getString(KEY_QUEUE, "[]").orEmpty(), now)
        val row = JSONObject()
            .put("key", key)
            .put("event_hash", hash)
            .put("event_group", safeGroup)
            .put("terminal_state", safeState)
            .put("receipt_id", receiptId.take(64))
            .put("matched_active_presentation", matchedActive)
            .put("applied_inbox_count", appliedInboxCount.coerceIn(0, 100))
            .put("notification_cancelled", notificationCancelled)
            .put("processing_latency_ms", processingLatencyMs.coerceIn(0L, 10 * 60 * 1000L))
            .put("attempts", 0)
            .put("next_attempt_at_ms", now)
            .put("created_at_ms", now)
            .put("expires_at_ms", now + TerminalSignalAckContractR615A4.RETENTION_HOURS * 60 * 60 * 1000L)
        /**
         * A duplicate key removes the old row first, so attempts and timestamps start over instead
         * of the queue holding two rows.
         */
        rows.removeAll { it.optString("key") == key }
        rows.add(row)
        /**
         * When the queue is over MAX_QUEUE, rows are removed from the front, oldest insertion
         * first, while the new row sits at the end.
         */
        while (rows.size > TerminalSignalAckContractR615A4.MAX_QUEUE) rows.removeAt(0)
        prefs.edit()
            .putString(KEY_QUEUE, JSONArray(rows).toString())
            .putInt(KEY_ENQUEUED, prefs.getInt(KEY_ENQUEUED, 0).coerceAtMost(1_000_000) + 1)
            .putString(KEY_LAST, JSONObject(row.toString()).put("status", "QUEUED").toString())
            .apply()
        return true
    }

    fun due(context: Context, limit: Int = TerminalSignalAckContractR615A4.MAX_BATCH): List<PendingAck> {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val rows = readRows(prefs.getString(KEY_QUEUE, "[]").orEmpty(), now)
        // Writes the pruned list back, so expired rows leave storage even when nothing is sent.
        persistRows(prefs, rows)
        return rows.asSequence()
            .filter { it.optLong("next_attempt_at_ms", 0L) <= now }
            .take(limit.coerceIn(1, TerminalSignalAckContractR615A4.MAX_BATCH))
            .mapNotNull(::toPending)
            .toList()
    }

    fun markSent(context: Context, key: String, serverAckId: String) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val rows = readRows(prefs.getString(KEY_QUEUE, "[]").orEmpty(), now)
        val row = rows.firstOrNull { it.optString("key") == key }
        // With an unknown key nothing is removed, yet the sent counter still rises and the last
        // record is a bare SENT entry.
        rows.removeAll { it.optString("key") == key }
        val lastAck = (row?.let { JSONObject(it.toString()) } ?: JSONObject())
            .put("status", "SENT")
            .put("server_ack_id", serverAckId.take(64))
            .put("sent_at_ms", now)
        val certSamples = readCertificationSamples(prefs.getString(KEY_CERT_SAMPLES, "[]").orEmpty())
        if (row != null) {
            certSamples.add(JSONObject()
                .put("processing_latency_ms", row.optLong("processing_latency_ms", 0L).coerceIn(0L, 10 * 60 * 1000L))
                .put("ack_total_latency_ms", (now - row.optLong("created_at_ms", now)).coerceIn(0L, 24L * 60L * 60L * 1000L))
                .put("attempts", row.optInt("attempts", 0).coerceIn(0, TerminalSignalAckContractR615A4.MAX_ATTEMPTS))
                .put("matched_active_presentation", row.optBoolean("matched_active_presentation"))
                .put("notification_cancelled", row.optBoolean("notification_cancelled"))
                .put("applied_inbox_count", row.optInt("applied_inbox_count", 0).coerceIn(0, 100))
                .put("recorded_at_ms", now))
            // Samples are trimmed oldest first once they exceed MAX_SAMPLES.
            while (certSamples.size > TerminalDeliveryCertificationContractR615A5.MAX_SAMPLES) certSamples.removeAt(0)
        }
        prefs.edit()
            .putString(KEY_QUEUE, JSONArray(rows).toString())
            .putString(KEY_CERT_SAMPLES, JSONArray(certSamples).toString())
            .putInt(KEY_SENT, prefs.getInt(KEY_SENT, 0).coerceAtMost(1_000_000) + 1)
            .putString(KEY_LAST, lastAck.toString())
            .apply()
    }

    fun markRetry(context: Context, ack: PendingAck): Boolean {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val rows = readRows(prefs.getString(KEY_QUEUE, "[]").orEmpty(), System.currentTimeMillis())
        // A row that is gone because it was sent, expired or dropped yields false, and no counter
        // changes.
        val row = rows.firstOrNull { it.optString("key") == ack.key } ?: return false
        val attempts = row.optInt("attempts", 0) + 1
        // The count includes this failure, so a row whose first markRetry makes attempts 1 is
        // dropped on the call that brings attempts to MAX_ATTEMPTS.
        if (attempts >= TerminalSignalAckContractR615A4.MAX_ATTEMPTS) {
            rows.remove(row)
            prefs.edit()
                .putString(KEY_QUEUE, JSONArray(rows).toString())
                .putInt(KEY_DROPPED, prefs.getInt(KEY_DROPPED, 0).coerceAtMost(1_000_000) + 1)
                .putString(KEY_LAST, JSONObject(row.toString()).put("status", "DROPPED_MAX_ATTEMPTS").toString())
                .apply()
            return false
        }
        // Backoff grows with each failed attempt
        val delay = when (attempts) {
            1 -> 15_000L
            2 -> 60_000L
            3 -> 5 * 60_000L
            else -> 15 * 60_000L
        }
        // The row is changed in place inside rows, so serialising rows below saves the new attempt
        // count and time.
        row.put("attempts", attempts).put("next_attempt_at_ms", System.currentTimeMillis() + delay)
        prefs.edit()
            .putString(KEY_QUEUE, JSONArray(rows).toString())
            .putInt(KEY_RETRY, prefs.getInt(KEY_RETRY, 0).coerceAtMost(1_000_000) + 1)
            .putString(KEY_LAST, JSONObject(row.toString()).put("status", "RETRY").toString())
            .apply()
        return true
    }

    /**
     * Counts every unexpired row, not only those due now, and does not write the pruned list back.
     */
    fun pendingCount(context: Context): Int = dueAll(context).size

    fun snapshot(context: Context): JSONObject {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Apart from the counts and last_ack, the fields are fixed constants; a last record that
        // cannot be parsed is reported as an empty object.
        return JSONObject()
            .put("ok", true)
            .put("release", "YOREN_615_TERMINAL_SIGNAL_ACK_R615_A4")
            .put("contract_version", "YOREN_TERMINAL_SIGNAL_ACK_CONTRACT_V1")
            .put("pending_count", dueAll(context).size)
            .put("enqueued_count", prefs.getInt(KEY_ENQUEUED, 0))
            .put("sent_count", prefs.getInt(KEY_SENT, 0))
            .put("retry_count", prefs.getInt(KEY_RETRY, 0))
            .put("dropped_count", prefs.getInt(KEY_DROPPED, 0))
            .put("server_signal_resend", false)
            .put("snapshot_fallback", true)
            .put("business_action_replay", false)
            .put("certification_sample_count", readCertificationSamples(prefs.getString(KEY_CERT_SAMPLES, "[]").orEmpty()).size)
            .put("last_ack", runCatching { JSONObject(prefs.getString(KEY_LAST, "{}") ?: "{}") }.getOrDefault(JSONObject()))
    }

    fun clear(context: Context) {
        // Removes the queue, every counter, the last record and the samples together.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    fun certificationSamples(context: Context): JSONArray =
        JSONArray(readCertificationSamples(context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_CERT_SAMPLES, "[]").orEmpty()))

    fun resetCertificationWindow(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_CERT_SAMPLES).apply()
    }

    private fun readCertificationSamples(raw: String): MutableList<JSONObject> {
        val arr = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
        return mutableListOf<JSONObject>().apply {
            // Each sample is copied through its string form, and entries that are not objects are
            // skipped.
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { add(JSONObject(it.toString())) }
            // The cap is applied on read too, so a stored list that is too long comes back
            // trimmed.
            while (size > TerminalDeliveryCertificationContractR615A5.MAX_SAMPLES) removeAt(0)
        }
    }

    private fun dueAll(context: Context): List<JSONObject> {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return readRows(prefs.getString(KEY_QUEUE, "[]").orEmpty(), System.currentTimeMillis())
    }

    private fun readRows(raw: String, now: Long): MutableList<JSONObject> {
        // Malformed JSON is read as an empty queue, and the next write then stores only the new
        // contents.
        val arr = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
        val out = mutableListOf<JSONObject>()
        for (i in 0 until arr.length()) {
            val row = arr.optJSONObject(i) ?: continue
            // Rows with no expires_at_ms read as 0 and are dropped as expired.
            if (row.optLong("expires_at_ms", 0L) > now) out.add(row)
        }
        return out
    }

    private fun persistRows(prefs: SharedPreferences, rows: List<JSONObject>) {
        prefs.edit().putString(KEY_QUEUE, JSONArray(rows).toString()).apply()
    }

    private fun toPending(row: JSONObject): PendingAck? {
        val hash = row.optString("event_hash").lowercase(Locale.ROOT)
        val group = row.optString("event_group").lowercase(Locale.ROOT)
        val state = row.optString("terminal_state").uppercase(Locale.ROOT)
        // This repeats the enqueue checks, so a stored row that was altered and no longer passes
        // is mapped to null.
        if (!hash.matches(Regex("^[a-f0-9]{64}$")) || group !in TerminalSignalAckContractR615A4.GROUPS || state !in TerminalSignalAckContractR615A4.STATES) return null
        return PendingAck(
            key = row.optString("key"),
            eventHash = hash,
            group = group,
            state = state,
            receiptId = row.optString("receipt_id").take(64),
            matchedActive = row.optBoolean("matched_active_presentation"),
            appliedInboxCount = row.optInt("applied_inbox_count").coerceIn(0, 100),
            notificationCancelled = row.optBoolean("notification_cancelled"),
            processingLatencyMs = row.optLong("processing_latency_ms").coerceIn(0L, 600000L),
            attempts = row.optInt("attempts"),
            nextAttemptAtMs = row.optLong("next_attempt_at_ms"),
            expiresAtMs = row.optLong("expires_at_ms")
        )
    }

    private fun stableKey(eventHash: String, group: String, receiptId: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // The fixed prefix and the '|' separators keep fields apart; the receipt id is truncated
        // as it is in enqueue.
        val raw = "r615a4|$group|$eventHash|${receiptId.take(64)}".toByteArray(Charsets.UTF_8)
        // The 32-byte SHA-256 digest gives 64 hex characters, and only the first 48 are kept as
        // the key.
        return digest.digest(raw).joinToString("") { "%02x".format(it) }.take(48)
    }
}
