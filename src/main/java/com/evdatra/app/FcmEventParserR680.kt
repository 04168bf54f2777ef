/*
 * Turns an FCM data payload into a Parsed record with a normalized type, an event type, a money
 * flag and a routing key. Every string is trimmed and lowercased before it is compared. The
 * routing key collapses all money-like events into "money_incoming" and falls back from type to
 * eventType to "unknown".
 */
package com.evdatra.app

import com.google.firebase.messaging.RemoteMessage

object FcmEventParserR680 {
    data class Parsed(
        val rawData: Map<String, String>,
        val type: String,
        val eventType: String,
        val isMoney: Boolean,
        val rawRouteType: String
    )

    fun parse(remoteMessage: RemoteMessage): Parsed {
        val data = remoteMessage.data
        /**
         * The elvis chain picks the first key that is present, even if its value is blank. A
         * payload with "type" set to "" therefore never consults "event" or "action".
         */
        val type = (data["type"] ?: data["event"] ?: data["action"] ?: "")
            .trim().lowercase()
            .let { raw ->
                if (raw.isBlank() && ((data["event_type"] ?: data["etype"] ?: "").trim().lowercase() in setOf("chat_new", "message_new", "mess_new"))) {
                    "mess_notify"
                } else {
                    raw
                }
            }
        /**
         * event_type wins over etype whenever it is present, even if blank. Example: event_type
         * "chat_new" with no type key gives type "mess_notify", isMoney false and rawRouteType
         * "mess_notify".
         */
        val eventType = (data["event_type"] ?: data["etype"].orEmpty()).trim().lowercase()

        val moneyHint = type in setOf(
            "money_incoming", "incoming_money", "payment_incoming",
            "money_incoming_ref", "money_incoming_order_code",
            "money_received", "order_payment_received",
            "store_payment_received", "store_order_payment"
        ) || eventType in setOf(
            "money_incoming", "incoming_money", "payment_incoming",
            "money_incoming_ref", "money_incoming_order_code",
            "money_received", "order_payment_received",
            "store_payment_received", "store_order_payment"
        )

        /**
         * The substring test also catches names outside the list. The list adds names without
         * "money", such as "store_payment_received", which still routes as "money_incoming".
         */
        val isMoney = moneyHint || eventType.contains("money") || type.contains("money")
        val rawRouteType = if (isMoney) {
            "money_incoming"
        } else {
            type.ifBlank { eventType.ifBlank { "unknown" } }
        }

        return Parsed(
            rawData = data,
            type = type,
            eventType = eventType,
            isMoney = isMoney,
            rawRouteType = rawRouteType
        )
    }
}
