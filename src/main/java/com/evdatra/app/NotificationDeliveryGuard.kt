/*
 * Keeps a record of notifications that were already delivered, so that a duplicate can be
 * recognised and dropped. It does this in a private SharedPreferences file. `shouldDrop` builds an
 * identity string from the event id, stable payload keys, the FCM message id or the title and
 * body, whichever is found first. It stores the identity's SHA-256 digest with an expiry time that
 * depends on the route. Each time a delivery is accepted, expired entries are removed and the
 * store is trimmed to `MAX_ENTRIES`. Both outcomes are written to the observability journal.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Locale

/**
 * Receiver-side delivery dedupe.
 *
 * Remembers a hashed identity of each delivered notification in local preferences until its
 * TTL expires, so a repeated delivery of the same notification is dropped.
 */
object NotificationDeliveryGuard {

    private const val PREFS = "lk24h_notification_delivery_guard_b9"
    private const val KEY_PREFIX = "delivery_"
    /**
     * When there are more entries than this, the ones that expire soonest are removed first.
     */
    private const val MAX_ENTRIES = 256

    @Synchronized
    fun shouldDrop(
        context: Context,
        routeType: String,
        inboxEventId: String,
        data: Map<String, String>,
        fcmMessageId: String,
        nowMs: Long = System.currentTimeMillis()
    ): Boolean {
        val identity = buildIdentity(routeType, inboxEventId, data, fcmMessageId)
        // When there is no usable identity, nothing is stored and the notification is always
        // delivered.
        if (identity.isBlank()) return false
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val digest = sha256(identity)
        val key = KEY_PREFIX + digest
        val expiresAt = prefs.getLong(key, 0L)
        // A stored expiry of 0, meaning the key was missing, never counts as a duplicate.
        if (expiresAt > nowMs) {
            ProductionObservabilityJournal.record(
                context = context,
                eventType = "notification_delivery",
                code = "DROPPED_DUPLICATE",
                state = "DEDUPED",
                detail = JSONObject().put("route", routeType.trim().lowercase(Locale.ROOT).take(48)),
                nowMs = nowMs
            )
            return true
        }
        val ttl = ttlMs(routeType, data, nowMs)
        val editor = prefs.edit()
        // Expired entries are pruned in the same editor that records the new key. Entries that are
        // not a Long are read as 0 and removed too.
        prefs.all.entries.forEach { (entryKey, value) ->
            if (entryKey.startsWith(KEY_PREFIX)) {
                val exp = (value as? Long) ?: 0L
                if (exp <= nowMs) editor.remove(entryKey)
            }
        }
        editor.putLong(key, nowMs + ttl)
        // `commit` writes synchronously, so a second delivery that arrives right after this one
        // sees the key.
        editor.commit()
        trimIfNeeded(context.applicationContext)
        ProductionObservabilityJournal.record(
            context = context,
            eventType = "notification_delivery",
            code = "ACCEPTED",
            state = "NEW_EVENT",
            detail = JSONObject().put("route", routeType.trim().lowercase(Locale.ROOT).take(48)),
            nowMs = nowMs
        )
        return false
    }

    /**
     * The identity sources are tried in priority order: inbox event id, then a stable payload key
     * plus revision, then the FCM message id, then title and body content. Each prefix keeps one
     * kind of identity from colliding with another.
     */
    private fun buildIdentity(
        routeType: String,
        inboxEventId: String,
        data: Map<String, String>,
        fcmMessageId: String
    ): String {
        val route = routeType.trim().lowercase(Locale.ROOT).ifBlank { "unknown" }
        if (inboxEventId.isNotBlank()) return "event|$route|${inboxEventId.trim()}"
        val revision = pickValue(data, "revision", "source_revision", "event_revision", "updated_at", "status_changed_at")
        val stable = pickValue(
            data,
            "notification_key", "event_id", "money_event_key", "payment_event_id", "raw_hash", "notification_id", "alert_id",
            "offer_id", "order_id", "job_id", "trip_id", "thread_id", "room_key", "room", "call_id",
            "tx_id", "txn_id", "ref", "trace_id"
        )
        // Including the revision means an updated event with the same stable key is treated as
        // new.
        if (stable.isNotBlank()) return "stable|$route|$stable|$revision"
        if (fcmMessageId.isNotBlank()) return "fcm|$route|${fcmMessageId.trim()}"
        val title = data["title"].orEmpty().trim().take(80)
        val body = (data["body"] ?: data["message"].orEmpty()).trim().take(160)
        if (title.isNotBlank() || body.isNotBlank()) return "content|$route|$title|$body|$revision"
        return ""
    }

    /**
     * This returns the trimmed value of the first listed key that is non-blank, or "" if there is
     * none.
     */
    private fun pickValue(data: Map<String, String>, vararg keys: String): String {
        for (key in keys) {
            val value = data[key]?.trim().orEmpty()
            if (value.isNotBlank()) return value
        }
        return ""
    }

    private fun ttlMs(routeType: String, data: Map<String, String>, nowMs: Long): Long {
        val route = routeType.trim().lowercase(Locale.ROOT)
        if (route in setOf("driver_offer", "job_offer", "driver_job_offer", "trip_offer", "ship_offer")) {
            val expiry = (data["expires_at"] ?: data["expires"] ?: data["expiresAt"] ?: data["expiresat"])
                ?.trim()
                ?.toLongOrNull() ?: 0L
            // Values below 10^10 are treated as seconds.
            val expiryMs = if (expiry in 1..9_999_999_999L) expiry * 1000L else expiry
            // The entry lives until the offer expires plus one minute, kept between 2 minutes and
            // 1 day. For example, an offer 30 s away gives 90 000 ms, which is raised to 120 000.
            if (expiryMs > nowMs) return (expiryMs - nowMs + 60_000L).coerceIn(120_000L, 86_400_000L)
            // An offer with a missing or past expiry is remembered for 10 minutes.
            return 600_000L
        }
        return when {
            // The checks run in order, so a route such as "payment_call" gets the 1-day money TTL.
            route.contains("money") || route.contains("payment") -> 86_400_000L
            route.contains("call") -> 300_000L
            route.contains("order") -> 7_200_000L
            route.contains("message") || route.contains("chat") || route.contains("mess_") -> 120_000L
            else -> 300_000L
        }
    }

    @Synchronized
    private fun trimIfNeeded(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Entries are sorted so that those with the latest expiry come first. Only the first
        // `MAX_ENTRIES` of them survive.
        val entries = prefs.all.entries
            .filter { it.key.startsWith(KEY_PREFIX) }
            .map { it.key to ((it.value as? Long) ?: 0L) }
            .sortedByDescending { it.second }
        if (entries.size <= MAX_ENTRIES) return
        val editor = prefs.edit()
        entries.drop(MAX_ENTRIES).forEach { editor.remove(it.first) }
        editor.commit()
    }

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // The result is 64 lowercase hex characters, used as the preference key suffix.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}
