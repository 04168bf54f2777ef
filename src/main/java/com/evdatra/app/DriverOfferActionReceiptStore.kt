/*
 * Keeps the latest state of each driver offer action in private shared preferences, keyed by a
 * SHA-256 hash of the action id, and logs each transition to the observability journal. Each call
 * overwrites the previous record for the same id, so begin, then complete or fail, leaves only the
 * final outcome. After each write the store trims itself to the 64 most recently updated receipts.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject
import java.security.MessageDigest

object DriverOfferActionReceiptStore {
    private const val PREFS = "lk24h_driver_offer_action_receipts_b9"
    private const val PREFIX = "receipt_"
    private const val MAX_ENTRIES = 64

    /**
     * Synchronized on the object so the write-then-trim sequence of concurrent calls cannot
     * interleave.
     */
    @Synchronized
    fun begin(context: Context, actionId: String, action: String, jobId: Long, offerId: Long) {
        ProductionObservabilityJournal.record(context, "driver_offer_action", "PENDING", "BEGIN", detail = JSONObject().put("action", action))
        write(context, actionId, JSONObject().put("action_id", actionId).put("action", action).put("job_id", jobId).put("offer_id", offerId).put("state", "PENDING").put("updated_at_ms", System.currentTimeMillis()))
    }

    @Synchronized
    fun complete(context: Context, actionId: String, action: String, jobId: Long, offerId: Long, receiptId: String, idempotentReplay: Boolean) {
        val reason = if (idempotentReplay) "IDEMPOTENT_REPLAY" else "SERVER_RECEIPT"
        ProductionObservabilityJournal.record(context, "driver_offer_action", "CONFIRMED", reason, detail = JSONObject().put("action", action).put("idempotent_replay", idempotentReplay))
        write(context, actionId, JSONObject().put("action_id", actionId).put("action", action).put("job_id", jobId).put("offer_id", offerId).put("receipt_id", receiptId).put("idempotent_replay", idempotentReplay).put("state", "CONFIRMED").put("updated_at_ms", System.currentTimeMillis()))
    }

    @Synchronized
    fun fail(context: Context, actionId: String, action: String, jobId: Long, offerId: Long, code: String) {
        ProductionObservabilityJournal.record(context, "driver_offer_action", "FAILED", code, detail = JSONObject().put("action", action))
        // Only the stored copy truncates the error code to 96 characters; the journal gets it in
        // full.
        write(context, actionId, JSONObject().put("action_id", actionId).put("action", action).put("job_id", jobId).put("offer_id", offerId).put("error_code", code.take(96)).put("state", "FAILED_RETRY_SAFE").put("updated_at_ms", System.currentTimeMillis()))
    }

    private fun write(context: Context, actionId: String, value: JSONObject) {
        // A blank id skips storage, but the caller has already written the journal entry.
        if (actionId.isBlank()) return
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val key = PREFIX + sha256(actionId)
        // commit writes synchronously, so the trim below already sees this entry.
        prefs.edit().putString(key, value.toString()).commit()
        // Keep only the newest receipts by update time.
        val entries = prefs.all.filterKeys { it.startsWith(PREFIX) }
            .map { (name, raw) -> name to runCatching { JSONObject(raw as? String ?: "{}").optLong("updated_at_ms", 0L) }.getOrDefault(0L) }
            .sortedByDescending { it.second }
        // With 65 receipts, only the oldest one by update time is removed.
        if (entries.size > MAX_ENTRIES) prefs.edit().also { editor -> entries.drop(MAX_ENTRIES).forEach { editor.remove(it.first) } }.commit()
    }

    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
