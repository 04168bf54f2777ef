/*
 * Turns a raw push message (route name, string data map and message id) into an immutable envelope
 * holding a stable hashed event id, a canonical route, an entity key, a revision, send and expiry
 * times, and an optional terminal state. The factory `from` reads each field by trying alternate
 * payload keys in priority order through firstNonBlank. It maps route aliases with canonicalRoute,
 * reads times with parseEpochMillis and hashes the id seed with sha256. The envelope can then test
 * whether it has expired and stamp its own id, revision and expiry back onto a data map.
 */
package com.evdatra.app

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

data class NotificationEventEnvelopeB41(
    val sourceEventId: String,
    val routeType: String,
    val entityKey: String,
    val revision: String,
    val sentAtMs: Long,
    val expiresAtMs: Long,
    val terminalState: String
) {
    /**
     * An expiry of zero or less means the event never expires; otherwise it counts as expired from
     * the exact millisecond nowMs reaches expiresAtMs.
     */
    fun isExpired(nowMs: Long = System.currentTimeMillis()): Boolean {
        return expiresAtMs > 0L && expiresAtMs <= nowMs
    }

    /**
     * The added entries win over same-named keys already in data, so an incoming event_id or
     * expires_at is replaced by the envelope's own values.
     */
    fun canonicalData(data: Map<String, String>): Map<String, String> {
        return data + mapOf(
            "event_id" to sourceEventId,
            "notification_contract_version" to "LK24H_NOTIFICATION_RELIABILITY_V2_CONTRACT_V1",
            "event_revision" to revision,
            "expires_at" to expiresAtMs.toString()
        )
    }

    companion object {
        fun from(routeRaw: String, data: Map<String, String>, fcmMessageId: String, nowMs: Long = System.currentTimeMillis()): NotificationEventEnvelopeB41 {
            // A blank route becomes "unknown", so the route is never empty; the ROOT locale keeps
            // lowercasing independent of the device language.
            val route = canonicalRoute(routeRaw.trim().lowercase(Locale.ROOT).ifBlank { "unknown" })
            // The key order is the priority: the first key with a non-blank trimmed value wins,
            // and the result is cut to 96 characters (160 for the entity below).
            val revision = firstNonBlank(data, "revision", "source_revision", "event_revision", "updated_at", "status_changed_at").take(96)
            val entity = firstNonBlank(data, "offer_id", "job_id", "trip_id", "order_id", "thread_id", "room_key", "room", "call_id", "payment_event_id", "money_event_key", "notification_id", "id").take(160)
            val explicitEventId = firstNonBlank(data, "event_id", "notification_key", "trace_id", "raw_hash")
            // Without an explicit id, the seed joins route, entity, revision and message id with
            // "|", for example "driver_offer|42|7|m1", so the same inputs always hash to the same
            // id.
            val seed = if (explicitEventId.isNotBlank()) explicitEventId else listOf(route, entity, revision, fcmMessageId.trim()).joinToString("|")
            // The id is "nrv2_" plus the first 48 of the 64 hex characters of the seed's SHA-256.
            val eventId = "nrv2_" + sha256(seed.ifBlank { data.toSortedMap().toString() }).take(48)
            // A missing, unparseable or non-positive send time falls back to nowMs.
            val sentAt = parseEpochMillis(firstNonBlank(data, "sent_at", "sent_at_ms", "created_at", "timestamp")).takeIf { it > 0L } ?: nowMs
            val explicitExpires = parseEpochMillis(firstNonBlank(data, "expires_at", "expires", "expiresAt", "offer_expires_at"))
            // The TTL is clamped to 1 second through 7 days (604800 s), so a negative TTL becomes
            // 1 second. A non-numeric or absent TTL yields 0, which means no TTL.
            val ttlSeconds = firstNonBlank(data, "ttl_seconds", "ttl", "event_ttl_seconds").toLongOrNull()?.coerceIn(1L, 7L * 24L * 60L * 60L) ?: 0L
            // Route-specific lifetime used when the payload carries neither an expiry nor a TTL
            val defaultTtlMs = when {
                route == "call_end" -> 3L * 60L * 1000L
                route == "incoming_call" -> 90L * 1000L
                route == "driver_offer" -> 10L * 60L * 1000L
                // Exact route names are tested before substring checks, so order_new lands here,
                // while every money route has already been canonicalized to money_incoming and
                // falls to the next branch.
                route.contains("order") -> 24L * 60L * 60L * 1000L
                route.contains("money") || route.contains("payment") -> 24L * 60L * 60L * 1000L
                route.contains("message") || route.contains("chat") || route.contains("mess") -> 7L * 24L * 60L * 60L * 1000L
                else -> 24L * 60L * 60L * 1000L
            }
            // The precedence is explicit expiry, then TTL, then route default; for example, a
            // sentAt of 1_000_000 with a TTL of 30 gives an expiresAt of 1_030_000.
            val expiresAt = when {
                explicitExpires > 0L -> explicitExpires
                ttlSeconds > 0L -> sentAt + ttlSeconds * 1000L
                else -> sentAt + defaultTtlMs
            }
            val rawTerminal = firstNonBlank(data, "event_state", "notification_state", "terminal_state").uppercase(Locale.ROOT)
            // call_end is always ENDED whatever the payload says; any other value is kept only if
            // it appears in the contract's TERMINAL_STATES, otherwise it is empty.
            val terminalState = when {
                route == "call_end" -> "ENDED"
                rawTerminal in NotificationReliabilityContractB41.TERMINAL_STATES -> rawTerminal
                else -> ""
            }
            return NotificationEventEnvelopeB41(
                sourceEventId = eventId,
                routeType = route,
                entityKey = "$route|$entity",
                revision = revision,
                sentAtMs = sentAt,
                expiresAtMs = expiresAt,
                terminalState = terminalState
            )
        }

        /**
         * Values are trimmed; an empty result means none of the keys held a non-blank value.
         */
        private fun firstNonBlank(data: Map<String, String>, vararg keys: String): String {
            for (key in keys) data[key]?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
            return ""
        }

        /**
         * The money test runs first, so any route containing "money" maps to money_incoming. Names
         * that match no set pass through unchanged.
         */
        private fun canonicalRoute(raw: String): String {
            return when {
                raw in setOf("money_incoming", "money_incoming_order_code", "money_incoming_ref", "incoming_money", "money_received", "payment_incoming", "store_order_payment", "order_payment_received", "store_payment_received") || raw.contains("money") -> "money_incoming"
                raw in setOf("incoming_call", "call_incoming") -> "incoming_call"
                raw in setOf("call_end", "call_cancel", "call_cancelled", "call_ended", "call_stop") -> "call_end"
                raw in setOf("driver_offer", "job_offer", "driver_job_offer", "trip_offer", "ship_offer") -> "driver_offer"
                raw in setOf("order_new", "store_order_new", "incoming_order", "new_order") -> "order_new"
                raw in setOf("mess_message", "incoming_message", "chat_message") -> "incoming_message"
                raw in setOf("mess_notify", "chat_notify", "message_notify") -> "message_notify"
                raw in setOf("system_alert", "incoming_notification", "incoming_notice", "incoming_alert") -> "incoming_alert"
                else -> raw
            }
        }

        /**
         * For example, 1_234_567_890 is taken as seconds and becomes 1_234_567_890_000. A zero or
         * negative number is returned unchanged, and callers treat values of zero or less as
         * absent.
         */
        private fun parseEpochMillis(raw: String): Long {
            val value = raw.trim()
            if (value.isBlank()) return 0L
            value.toLongOrNull()?.let { numeric ->
                // Values below 10^10 are treated as epoch seconds
                return if (numeric in 1..9_999_999_999L) numeric * 1000L else numeric
            }
            // Patterns are tried in order with strict parsing; times without an offset are read as
            // UTC, and if no pattern matches the result is 0.
            val patterns = arrayOf("yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss'Z'")
            for (pattern in patterns) {
                val parsed = runCatching {
                    // A fresh formatter per attempt avoids sharing SimpleDateFormat, which is not
                    // thread-safe.
                    SimpleDateFormat(pattern, Locale.US).apply {
                        isLenient = false
                        timeZone = TimeZone.getTimeZone("UTC")
                    }.parse(value)?.time ?: 0L
                }.getOrDefault(0L)
                if (parsed > 0L) return parsed
            }
            return 0L
        }

        private fun sha256(value: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
            // Each byte becomes two lowercase hex digits, giving 64 characters.
            return digest.joinToString("") { "%02x".format(it) }
        }
    }
}
