/*
 * Keeps a small diagnostic record of event-action receipts and remote sync results in private
 * shared preferences, and reads it back as JSON. recordLocalReceipt overwrites the single stored
 * receipt, and recordRemoteSnapshot overwrites the sync counters. Because the two writers touch
 * separate keys, they can be called in any order. snapshot merges both records with the contract
 * constants and uses zero or false defaults for anything not yet written.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object EventActionAuthorityStoreR615A2 {
    private const val PREFS = "yoren_event_action_authority_r615_a2"
    private const val KEY_LAST_RECEIPT = "last_receipt"
    private const val KEY_LAST_SYNC_COUNT = "last_sync_count"
    private const val KEY_LAST_APPLIED = "last_applied"
    private const val KEY_LAST_SYNC_AT = "last_sync_at"
    private const val KEY_CONTRACT_MATCH = "contract_match"
    private const val KEY_LAST_ACK_COUNT = "last_ack_count"
    private const val KEY_PENDING_SIGNAL_COUNT = "pending_signal_count"

    fun recordLocalReceipt(context: Context, receipt: JSONObject) {
        // Copies only selected fields, each cut to a fixed length. The group is lowercased and the
        // state uppercased, so an input state "accepted" is stored as "ACCEPTED". Authority uses
        // source_authority and falls back to authority only when source_authority is absent.
        // business_action_replay always comes from the contract constant, never from the input.
        val safe = JSONObject()
            .put("receipt_id", receipt.optString("receipt_id").take(64))
            .put("event_group", receipt.optString("event_group").lowercase().take(24))
            .put("state", receipt.optString("state").uppercase().take(32))
            .put("authority", receipt.optString("source_authority", receipt.optString("authority")).take(64))
            .put("authority_revision", receipt.optString("authority_revision").take(96))
            .put("idempotent_replay", receipt.optBoolean("idempotent_replay", false))
            .put("business_action_replay", EventActionAuthorityContractR615A2.BUSINESS_ACTION_REPLAY)
            .put("recorded_at_ms", System.currentTimeMillis())

        // The application context gives every caller the same preferences file. apply() writes
        // asynchronously and replaces any earlier receipt.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LAST_RECEIPT, safe.toString())
            .apply()
    }

    fun recordRemoteSnapshot(
        context: Context,
        count: Int,
        applied: Int,
        contractMatch: Boolean,
        acknowledgedSignals: Int = 0,
        pendingSignals: Int = 0,
    ) {
        // Only the count has an upper bound: 150 is stored as 100 and -3 as 0. The other counts
        // only have negative values raised to 0.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_LAST_SYNC_COUNT, count.coerceIn(0, EventActionAuthorityContractR615A2.MAX_REMOTE_RECEIPTS))
            .putInt(KEY_LAST_APPLIED, applied.coerceAtLeast(0))
            .putLong(KEY_LAST_SYNC_AT, System.currentTimeMillis())
            .putBoolean(KEY_CONTRACT_MATCH, contractMatch)
            .putInt(KEY_LAST_ACK_COUNT, acknowledgedSignals.coerceAtLeast(0))
            .putInt(KEY_PENDING_SIGNAL_COUNT, pendingSignals.coerceAtLeast(0))
            .apply()
    }

    fun snapshot(context: Context): JSONObject {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // An unwritten receipt reads as "{}". Unparsable stored text is replaced with an empty
        // object, so a corrupt receipt does not make snapshot fail.
        val receiptText = prefs.getString(KEY_LAST_RECEIPT, "{}") ?: "{}"
        val receipt = runCatching { JSONObject(receiptText) }.getOrElse { JSONObject() }
        // "ok" is always true here. The flags and labels come from the contract constants.
        return JSONObject()
            .put("ok", true)
            .put("release", EventActionAuthorityContractR615A2.RELEASE)
            .put("contract_version", EventActionAuthorityContractR615A2.CONTRACT_VERSION)
            .put("server_is_authority", EventActionAuthorityContractR615A2.SERVER_IS_AUTHORITY)
            .put("business_action_replay", EventActionAuthorityContractR615A2.BUSINESS_ACTION_REPLAY)
            .put("offline_business_action_replay", EventActionAuthorityContractR615A2.OFFLINE_BUSINESS_ACTION_REPLAY)
            .put("last_receipt", receipt)
            .put("last_remote_receipt_count", prefs.getInt(KEY_LAST_SYNC_COUNT, 0))
            .put("last_applied_local_count", prefs.getInt(KEY_LAST_APPLIED, 0))
            .put("last_sync_at_ms", prefs.getLong(KEY_LAST_SYNC_AT, 0L))
            .put("contract_match", prefs.getBoolean(KEY_CONTRACT_MATCH, false))
            .put("last_terminal_signal_ack_count", prefs.getInt(KEY_LAST_ACK_COUNT, 0))
            .put("pending_terminal_signal_count", prefs.getInt(KEY_PENDING_SIGNAL_COUNT, 0))
            .put("retention_hours", EventActionAuthorityContractR615A2.RETENTION_HOURS)
    }
}
