/*
 * Keeps one active notification per event group, identified by a hashed inbox event id, so that a
 * later terminal signal can be matched against it. registerActive writes a JSON record under a
 * per-group key. consume checks an incoming hash against that record and drops the record once it
 * matches or has expired. recordSignal keeps running counters and a summary of the last signal,
 * and snapshot reports them. All of this shares one private SharedPreferences file, and clear
 * wipes it entirely, counters included.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object ImmediateTerminalSignalStoreR615A3 {
    private const val PREFS = "yoren_immediate_terminal_signal_r615_a3"

    /**
     * Nothing is stored unless the group is allowed, the id is non-blank and the derived hash is
     * exactly 64 lowercase hex characters. The key depends only on the group, so a new
     * registration replaces any earlier one for that group.
     */
    fun registerActive(context: Context, group: String, inboxEventId: String, notificationId: Int, expiresAtMs: Long = 0L) {
        val safeGroup = group.lowercase()
        if (safeGroup !in ImmediateTerminalSignalContractR615A3.GROUPS || inboxEventId.isBlank()) return
        val eventHash = OfflineActionQueueStore.coordinationEntityHash(context.applicationContext, inboxEventId)
        if (!Regex("^[a-f0-9]{64}$").matches(eventHash)) return
        // Past or missing expiry falls back to 15 minutes from now.
        val safeExpiry = if (expiresAtMs > System.currentTimeMillis()) expiresAtMs else System.currentTimeMillis() + 15 * 60 * 1000L
        val value = JSONObject()
            .put("event_hash", eventHash)
            .put("group", safeGroup)
            .put("notification_id", notificationId)
            .put("expires_at_ms", safeExpiry)
            .put("registered_at_ms", System.currentTimeMillis())
            .toString()
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(keyFor(safeGroup), value).apply()
    }

    /**
     * A match needs an allowed group, a well-formed hash equal to the stored one, and an unexpired
     * record. A live record with a different hash is kept, for example one expiring in five
     * minutes. An absent or expired record is removed, because its expiry reads as 0 or lies in
     * the past.
     */
    fun consume(context: Context, group: String, eventHash: String): ActivePresentation {
        val safeGroup = group.lowercase()
        val safeHash = eventHash.lowercase()
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val key = keyFor(safeGroup)
        val raw = prefs.getString(key, "{}") ?: "{}"
        // Malformed stored JSON becomes an empty object, so expiry is 0 and the key is cleared.
        val obj = runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
        val stored = obj.optString("event_hash").lowercase()
        val expires = obj.optLong("expires_at_ms", 0L)
        val matched = safeGroup in ImmediateTerminalSignalContractR615A3.GROUPS && Regex("^[a-f0-9]{64}$").matches(safeHash) && stored == safeHash && expires > System.currentTimeMillis()
        if (matched || expires <= System.currentTimeMillis()) prefs.edit().remove(key).apply()
        return ActivePresentation(matched, obj.optInt("notification_id", 0), stored, safeGroup)
    }

    data class ActivePresentation(val matched: Boolean, val notificationId: Int, val eventHash: String, val group: String)

    /**
     * Each counter is capped at 1,000,000 before incrementing, so it tops out at 1,000,001. A
     * signal counts as ignored only when it was unmatched and applied no inbox entries. The stored
     * summary keeps just the last 12 hash characters and truncates the other strings.
     */
    fun recordSignal(context: Context, group: String, state: String, eventHash: String, receiptId: String, matched: Boolean, appliedInbox: Int) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val received = prefs.getInt("received", 0).coerceAtMost(1_000_000) + 1
        val matchedCount = prefs.getInt("matched", 0).coerceAtMost(1_000_000) + if (matched) 1 else 0
        val ignored = prefs.getInt("ignored", 0).coerceAtMost(1_000_000) + if (!matched && appliedInbox <= 0) 1 else 0
        val last = JSONObject().put("contract_version", "YOREN_TERMINAL_SIGNAL_CONTRACT_V1").put("event_group", group.take(24)).put("state", state.take(32)).put("event_hash_suffix", eventHash.takeLast(12)).put("receipt_id", receiptId.take(64)).put("matched_active_presentation", matched).put("applied_inbox_count", appliedInbox.coerceAtLeast(0)).put("received_at_ms", System.currentTimeMillis())
        prefs.edit().putInt("received", received).putInt("matched", matchedCount).putInt("ignored", ignored).putString("last", last.toString()).apply()
    }

    /**
     * Only the three counters and the last signal come from stored state; every other field is a
     * constant.
     */
    fun snapshot(context: Context): JSONObject {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val last = runCatching { JSONObject(prefs.getString("last", "{}") ?: "{}") }.getOrDefault(JSONObject())
        return JSONObject()
            .put("ok", true)
            .put("release", "YOREN_615_IMMEDIATE_TERMINAL_SIGNAL_R615_A3")
            .put("contract_version", "YOREN_TERMINAL_SIGNAL_CONTRACT_V1")
            .put("data_only", true)
            .put("snapshot_fallback", true)
            .put("actor_device_excluded_server", true)
            .put("business_action_replay", false)
            .put("offline_business_action_replay", false)
            .put("received_count", prefs.getInt("received", 0))
            .put("matched_active_count", prefs.getInt("matched", 0))
            .put("ignored_count", prefs.getInt("ignored", 0))
            .put("last_signal", last)
    }

    fun clear(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /**
     * Every group except "call" shares the job key.
     */
    private fun keyFor(group: String): String = if (group == "call") "call_active" else "job_active"
}
