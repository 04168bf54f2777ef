/*
 * Lists each sound kind the app can play, together with its Android playback settings. These
 * include ringtone type, stream type, audio usage, an optional notification channel, a loop flag,
 * a duration cap, a priority and an optional profile group. profileAllowsSound reads profileGroup
 * to gate playback, and fromRaw turns loose incoming strings into a kind.
 */
package com.evdatra.app

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager

enum class YorenSoundKindR613A2(
    val wire: String,
    val title: String,
    val rawName: String,
    val ringtoneType: Int,
    val streamType: Int,
    val usage: Int,
    val channelId: String?,
    val loopByDefault: Boolean,
    val maxDurationMs: Long,
    val priority: Int,
    val profileGroup: com.evdatra.app.DeviceNotificationGroupR613?
) {
    /**
     * OUTGOING_CALL is the only kind with no channel and no profile group, so profileAllowsSound
     * always allows it. It plays on the notification stream, while INCOMING_CALL uses the ring
     * stream.
     */
    OUTGOING_CALL(
        wire = "outgoing_call",
        title = "Cuộc gọi đi",
        rawName = "lk_outgoing_ring",
        ringtoneType = RingtoneManager.TYPE_RINGTONE,
        streamType = AudioManager.STREAM_NOTIFICATION,
        usage = AudioAttributes.USAGE_NOTIFICATION_EVENT,
        channelId = null,
        loopByDefault = true,
        maxDurationMs = 120_000L,
        priority = 95,
        profileGroup = null
    ),
    /**
     * INCOMING_CALL has the highest priority. The full order is INCOMING_CALL 100, OUTGOING_CALL
     * 95, JOB 90, ORDER 80, MONEY 70, CHAT 40 and SYSTEM 30.
     */
    INCOMING_CALL(
        wire = "incoming_call",
        title = "Cuộc gọi đến",
        rawName = "lk_incoming_ring",
        ringtoneType = RingtoneManager.TYPE_RINGTONE,
        streamType = AudioManager.STREAM_RING,
        usage = AudioAttributes.USAGE_NOTIFICATION_RINGTONE,
        channelId = "lk24h_incoming_calls_v2",
        loopByDefault = true,
        maxDurationMs = 120_000L,
        priority = 100,
        profileGroup = DeviceNotificationGroupR613.CALL
    ),
    /**
     * ORDER and JOB declare TYPE_NOTIFICATION as their ringtone type but play on the ring stream
     * with ringtone usage. Both loop by default with a 60-second cap.
     */
    ORDER(
        wire = "order",
        title = "Đơn hàng",
        rawName = "order",
        ringtoneType = RingtoneManager.TYPE_NOTIFICATION,
        streamType = AudioManager.STREAM_RING,
        usage = AudioAttributes.USAGE_NOTIFICATION_RINGTONE,
        channelId = "lk24h_incoming_orders_r686",
        loopByDefault = true,
        maxDurationMs = 60_000L,
        priority = 80,
        profileGroup = DeviceNotificationGroupR613.ORDER
    ),
    JOB(
        wire = "job",
        title = "Cuốc xe",
        rawName = "driver",
        ringtoneType = RingtoneManager.TYPE_NOTIFICATION,
        streamType = AudioManager.STREAM_RING,
        usage = AudioAttributes.USAGE_NOTIFICATION_RINGTONE,
        channelId = "lk24h_driver_offers_r686",
        loopByDefault = true,
        maxDurationMs = 60_000L,
        priority = 90,
        profileGroup = DeviceNotificationGroupR613.JOB
    ),
    /**
     * CHAT, MONEY and SYSTEM do not loop by default, and their caps are 12, 8 and 12 seconds.
     */
    CHAT(
        wire = "chat",
        title = "Tin nhắn",
        rawName = "mess",
        ringtoneType = RingtoneManager.TYPE_NOTIFICATION,
        streamType = AudioManager.STREAM_NOTIFICATION,
        usage = AudioAttributes.USAGE_NOTIFICATION,
        channelId = "lk24h_messages_v3",
        loopByDefault = false,
        maxDurationMs = 12_000L,
        priority = 40,
        profileGroup = DeviceNotificationGroupR613.CHAT
    ),
    MONEY(
        wire = "money",
        title = "Nhận tiền",
        rawName = "money",
        ringtoneType = RingtoneManager.TYPE_NOTIFICATION,
        streamType = AudioManager.STREAM_NOTIFICATION,
        usage = AudioAttributes.USAGE_NOTIFICATION,
        channelId = "lk24h_money_incoming_v18",
        loopByDefault = false,
        maxDurationMs = 8_000L,
        priority = 70,
        profileGroup = DeviceNotificationGroupR613.MONEY
    ),
    SYSTEM(
        wire = "system",
        title = "Thông báo hệ thống",
        rawName = "thongbao",
        ringtoneType = RingtoneManager.TYPE_NOTIFICATION,
        streamType = AudioManager.STREAM_NOTIFICATION,
        usage = AudioAttributes.USAGE_NOTIFICATION,
        channelId = "lk24h_system_notifications_v3",
        loopByDefault = false,
        maxDurationMs = 12_000L,
        priority = 30,
        profileGroup = DeviceNotificationGroupR613.SYSTEM
    );

    companion object {
        /**
         * configurable holds every entry in declaration order, so OUTGOING_CALL comes first.
         */
        val configurable: List<YorenSoundKindR613A2> = entries.toList()
        /**
         * Null becomes an empty string, and the input is then trimmed and lowercased before
         * matching, so " Call_In " maps to INCOMING_CALL. Every kind's wire value maps back to
         * that kind. Unknown, empty or null input falls back to SYSTEM.
         */
        fun fromRaw(raw: String?): YorenSoundKindR613A2 =
            when ((raw ?: "").trim().lowercase()) {
                "incoming_call", "in", "incoming", "call_incoming", "call_in" -> INCOMING_CALL
                "call_out", "out", "outgoing", "outgoing_call", "call_outgoing" -> OUTGOING_CALL
                "store_order", "order_new", "order" -> ORDER
                "driver", "job", "ride", "trip", "driver_offer" -> JOB
                "chat", "mess", "message_notify", "message" -> CHAT
                "payment", "store_order_payment", "bank", "money", "incoming_money", "money_incoming" -> MONEY
                "notify", "system", "system_alert", "alert", "notification", "security" -> SYSTEM
                else -> SYSTEM
            }
    }
}
