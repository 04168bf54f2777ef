/*
 * Registers the app's notification channels on Android 8.0 and later from a fixed table of Spec
 * entries built in ensureAll and passed one by one to ensure. A channel that already exists only
 * gets its name and description refreshed, keeping its user-controlled settings. A new channel
 * gets its importance from inheritedImportance, private lockscreen visibility and a badge. It also
 * gets either a bundled sound with vibration (fallback channels) or silence. Repeated calls take
 * the update path for IDs already created.
 */
package com.evdatra.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build

object NotificationChannelsR13 {
    const val RELEASE = "LK24H_APP_NOTIFICATION_VISIBILITY_RUNTIME_PROOF_R13_R1_FIXED_R1"

    const val CHANNEL_CALL = "lk24h_incoming_calls_v2"
    const val CHANNEL_DRIVER = "lk24h_driver_offers_r686"
    const val CHANNEL_ORDER = "lk24h_incoming_orders_r686"
    const val CHANNEL_INCOMING_MESSAGE = "lk24h_incoming_messages_v2"
    const val CHANNEL_ALERT = "lk24h_incoming_alerts_v2"

    const val CHANNEL_MESSAGE = "lk24h_messages_v3"
    const val CHANNEL_SYSTEM = "lk24h_system_notifications_v3"
    const val CHANNEL_MONEY = "lk24h_money_incoming_v18"

    const val CHANNEL_FCM_CALL_FALLBACK = "lk24h_fcm_call_fallback_v2"
    const val CHANNEL_FCM_DRIVER_FALLBACK = "lk24h_fcm_driver_fallback_v2"
    const val CHANNEL_FCM_ORDER_FALLBACK = "lk24h_fcm_order_fallback_v2"
    const val CHANNEL_FCM_MESSAGE_FALLBACK = "lk24h_fcm_message_fallback_v2"
    const val CHANNEL_FCM_SYSTEM_FALLBACK = "lk24h_fcm_system_fallback_v2"

    /**
     * soundRawName is a resource name under res/raw looked up at runtime. soundRawName and
     * soundUsage are only read when systemFallback is true.
     */
    private data class Spec(
        val id: String,
        val name: String,
        val description: String,
        val importance: Int,
        val systemFallback: Boolean = false,
        val soundRawName: String? = null,
        val soundUsage: Int = AudioAttributes.USAGE_NOTIFICATION,
    )

    fun ensureAll(context: Context) {
        /**
         * Notification channels do not exist before API 26, so older devices skip all
         * registration.
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        /**
         * The application context serves both the manager lookup and the resource lookups inside
         * ensure.
         */
        val appContext = context.applicationContext
        val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        /**
         * Every entry uses IMPORTANCE_HIGH. Only the five FCM fallback entries set systemFallback
         * and a raw sound name; the call, driver and order fallbacks use ringtone usage, while
         * message and system keep USAGE_NOTIFICATION.
         */
        listOf(
            Spec(CHANNEL_CALL, "Cuộc gọi Yoren", "Cuộc gọi thoại và video đến", NotificationManager.IMPORTANCE_HIGH),
            Spec(CHANNEL_DRIVER, "Cuốc xe đến", "Đề nghị cuốc xe dành cho tài xế", NotificationManager.IMPORTANCE_HIGH),
            Spec(CHANNEL_ORDER, "Đơn hàng mới", "Đơn hàng Store mới cần xử lý", NotificationManager.IMPORTANCE_HIGH),
            Spec(CHANNEL_INCOMING_MESSAGE, "Tin nhắn ưu tiên", "Tin nhắn Yoren dạng heads-up và panel native khi đang sử dụng máy", NotificationManager.IMPORTANCE_HIGH),
            Spec(CHANNEL_ALERT, "Thông báo quan trọng", "Thông báo Yoren ưu tiên cao; không tự mở trên màn hình khóa", NotificationManager.IMPORTANCE_HIGH),
            Spec(CHANNEL_MONEY, "Tiền vào Yoren", "Thông báo nhận tiền", NotificationManager.IMPORTANCE_HIGH),
            Spec(CHANNEL_MESSAGE, "Tin nhắn Yoren", "Tin nhắn mới trong Yoren", NotificationManager.IMPORTANCE_HIGH),
            Spec(CHANNEL_SYSTEM, "Thông báo từ Yoren", "Cập nhật và thông báo quan trọng từ Yoren", NotificationManager.IMPORTANCE_HIGH),
            Spec(CHANNEL_FCM_CALL_FALLBACK, "Cuộc gọi Yoren (dự phòng R675)", "Tín hiệu cuộc gọi khi Android hạn chế tiến trình nền", NotificationManager.IMPORTANCE_HIGH, true, "lk_incoming_ring", AudioAttributes.USAGE_NOTIFICATION_RINGTONE),
            Spec(CHANNEL_FCM_DRIVER_FALLBACK, "Cuốc xe Yoren (dự phòng R675)", "Tín hiệu cuốc xe khi Android hạn chế tiến trình nền", NotificationManager.IMPORTANCE_HIGH, true, "driver", AudioAttributes.USAGE_NOTIFICATION_RINGTONE),
            Spec(CHANNEL_FCM_ORDER_FALLBACK, "Đơn hàng Yoren (dự phòng R675)", "Tín hiệu đơn hàng mới khi Android hạn chế tiến trình nền", NotificationManager.IMPORTANCE_HIGH, true, "order", AudioAttributes.USAGE_NOTIFICATION_RINGTONE),
            Spec(CHANNEL_FCM_MESSAGE_FALLBACK, "Tin nhắn Yoren (dự phòng R675)", "Tín hiệu tin nhắn khi Android hạn chế tiến trình nền", NotificationManager.IMPORTANCE_HIGH, true, "mess"),
            Spec(CHANNEL_FCM_SYSTEM_FALLBACK, "Thông báo Yoren (dự phòng R675)", "Thông báo hệ thống do Android hiển thị khi ứng dụng ở nền", NotificationManager.IMPORTANCE_HIGH, true, "thongbao"),
        ).forEach { ensure(appContext, manager, it) }
    }

    private fun inheritedImportance(manager: NotificationManager, spec: Spec): Int {
        // Only the order and driver channels map to an older channel ID; every other spec keeps
        // its own importance.
        val legacyId = when (spec.id) {
            CHANNEL_ORDER -> "lk24h_incoming_orders_v1"
            CHANNEL_DRIVER -> "lk24h_driver_offers_v2"
            else -> null
        }
        val legacy = legacyId?.let { manager.getNotificationChannel(it) }
        // Example: if the user had set lk24h_incoming_orders_v1 to IMPORTANCE_NONE, the new
        // lk24h_incoming_orders_r686 is created as NONE instead of HIGH. A missing legacy channel
        // or any other legacy importance yields the spec value.
        return if (legacy?.importance == NotificationManager.IMPORTANCE_NONE) NotificationManager.IMPORTANCE_NONE else spec.importance
    }

    private fun ensure(context: Context, manager: NotificationManager, spec: Spec) {
        // Android channel importance/sound cannot be increased on an existing ID.
        val existing = manager.getNotificationChannel(spec.id)
        if (existing != null) {
            // Only these two fields are written back, so lockscreen, badge, sound and vibration
            // stay as first created or as the user changed them.
            existing.name = spec.name
            existing.description = spec.description
            // Do not rewrite heads-up importance, sound, light, bypass-DND or badge policy after user response.
            manager.createNotificationChannel(existing)
            return
        }

        // The legacy lookup happens only on first creation, because the existing-channel branch
        // returns before this point.
        val channel = NotificationChannel(spec.id, spec.name, inheritedImportance(manager, spec))
        channel.description = spec.description
        // VISIBILITY_PRIVATE hides notification content on a secure lock screen.
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        channel.setShowBadge(true)

        if (spec.systemFallback) {
            // Attach the bundled raw sound only when the resource exists; otherwise the
            // channel keeps the default notification sound.
            val rawId = spec.soundRawName?.takeIf { it.isNotBlank() }?.let {
                // getIdentifier returns 0 when no raw resource of that name exists. A null or
                // blank name also ends at 0 through the elvis operator.
                context.resources.getIdentifier(it, "raw", context.packageName)
            } ?: 0
            if (rawId != 0) {
                val uri = Uri.parse("android.resource://${context.packageName}/$rawId")
                val attrs = AudioAttributes.Builder()
                    .setUsage(spec.soundUsage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                channel.setSound(uri, attrs)
            }
            channel.enableVibration(true)
            // Durations are in milliseconds, alternating off and on: no delay, a 180 ms buzz, a
            // 120 ms pause, then another 180 ms buzz.
            channel.vibrationPattern = longArrayOf(0L, 180L, 120L, 180L)
        } else {
            // Non-fallback channels are created silent and without vibration, and these settings
            // are not reapplied once the channel exists.
            channel.setSound(null, null)
            channel.enableVibration(false)
        }

        manager.createNotificationChannel(channel)
    }
}
