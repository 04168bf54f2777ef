/*
 * Keeps notification content off the lock screen. apply marks a builder private and attaches a
 * generic public version that carries only a title and text. snapshot reports the privacy contract
 * flags alongside how this app's channels are set to show on the lock screen.
 */
package com.evdatra.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import org.json.JSONObject

object NotificationPrivacyPolicy {
    private const val PUBLIC_TITLE = "Yoren"
    private const val PUBLIC_TEXT = "Mở ứng dụng để xem chi tiết"

    fun apply(
        builder: NotificationCompat.Builder,
        context: Context,
        channelId: String,
        publicTitle: String = PUBLIC_TITLE,
        publicText: String = PUBLIC_TEXT
    ): NotificationCompat.Builder {
        // Private visibility makes the system show the attached public version on a secure lock
        // screen, so the two settings belong together.
        return builder
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion(context, channelId, publicTitle, publicText))
    }

    /**
     * Built from a fresh builder on the same channel, so none of the real notification's content
     * carries over. A blank title or text falls back to the built-in defaults.
     */
    fun publicVersion(
        context: Context,
        channelId: String,
        publicTitle: String = PUBLIC_TITLE,
        publicText: String = PUBLIC_TEXT
    ) = NotificationCompat.Builder(context, channelId)
        .setSmallIcon(R.drawable.ic_yoren_notification_r1)
        .setContentTitle(publicTitle.ifBlank { PUBLIC_TITLE })
        .setContentText(publicText.ifBlank { PUBLIC_TEXT })
        .setOnlyAlertOnce(true)
        .setAutoCancel(false)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .build()

    fun snapshot(context: Context): JSONObject {
        val out = JSONObject()
            .put("contract_version", NotificationPrivacyContract.CONTRACT_VERSION)
            .put("release", NotificationPrivacyContract.RELEASE)
            .put("private_by_default", NotificationPrivacyContract.PRIVATE_BY_DEFAULT)
            .put("generic_public_version", NotificationPrivacyContract.GENERIC_PUBLIC_VERSION)
            .put("public_version_payload_allowed", NotificationPrivacyContract.PUBLIC_VERSION_PAYLOAD_ALLOWED)
            .put("full_screen_details_preserved", NotificationPrivacyContract.FULL_SCREEN_DETAILS_PRESERVED)
            .put("remote_privacy_override_allowed", NotificationPrivacyContract.REMOTE_PRIVACY_OVERRIDE_ALLOWED)
            .put("business_mutation", NotificationPrivacyContract.BUSINESS_MUTATION)
            .put("database_migration", NotificationPrivacyContract.DATABASE_MIGRATION)
        // Channels exist only from Android O, so older releases report zero for every count.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            // A null manager or a failing query both yield an empty list and therefore zero
            // counts.
            val channels = runCatching { manager?.notificationChannels.orEmpty() }.getOrDefault(emptyList())
            // Only channels whose id starts with lk24h_ are counted. A channel with another
            // lockscreen setting counts toward channel_count but toward none of the three
            // visibility counts, so those need not sum to it.
            val app = channels.filter { it.id.startsWith("lk24h_") }
            out.put("channel_count", app.size)
                .put("public_channel_count", app.count { it.lockscreenVisibility == Notification.VISIBILITY_PUBLIC })
                .put("private_channel_count", app.count { it.lockscreenVisibility == Notification.VISIBILITY_PRIVATE })
                .put("secret_channel_count", app.count { it.lockscreenVisibility == Notification.VISIBILITY_SECRET })
        } else {
            out.put("channel_count", 0)
                .put("public_channel_count", 0)
                .put("private_channel_count", 0)
                .put("secret_channel_count", 0)
        }
        return out
    }
}
