/*
 * Decides whether a local notification may play sound or vibrate by reading Android state and
 * applying a pure rule. decide gathers notification permission, the interruption filter, channel
 * importance, ringer mode and stream volume. Each read is wrapped so a failure falls back to a
 * default: most defaults allow the effect, but an unreadable volume becomes 0, which blocks sound.
 * decideRaw combines these values with AND, and canPlaySound and canVibrate request one effect
 * each and return only that flag.
 */
package com.evdatra.app

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat

/**
 * Final AND-gate for local notification side effects. A notification may play
 * its sound or vibrate only when every applicable Android mode and channel gate
 * allows it.
 */
object SystemNotificationModePolicy {
    enum class DeviceMode { NORMAL, VIBRATE, SILENT }

    data class Decision(
        val deviceMode: DeviceMode,
        val sound: Boolean,
        val vibration: Boolean,
        val notificationsEnabled: Boolean,
        val interruptionFilter: Int,
        val streamVolume: Int,
    )

    fun decide(
        context: Context,
        requestSound: Boolean,
        requestVibration: Boolean,
        streamType: Int = AudioManager.STREAM_NOTIFICATION,
        channelId: String? = null,
    ): Decision {
        val app = context.applicationContext
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val notificationsEnabled = runCatching {
            NotificationManagerCompat.from(app).areNotificationsEnabled()
        }.getOrDefault(true)
        val interruptionFilter = runCatching {
            val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.currentInterruptionFilter
        }.getOrDefault(NotificationManager.INTERRUPTION_FILTER_ALL)
        /**
         * The channel is checked only on API 26 and later with a non-blank id; a channel that is
         * not found counts as enabled, and only IMPORTANCE_NONE blocks.
         */
        val channelEnabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !channelId.isNullOrBlank()) {
            runCatching {
                val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.getNotificationChannel(channelId)?.let { it.importance != NotificationManager.IMPORTANCE_NONE } ?: true
            }.getOrDefault(true)
        } else true
        val ringer = runCatching { audio?.ringerMode ?: AudioManager.RINGER_MODE_NORMAL }
            .getOrDefault(AudioManager.RINGER_MODE_NORMAL)
        /**
         * A missing AudioManager or a failed read yields volume 0, so sound is denied while
         * vibration can still pass.
         */
        val stream = runCatching { audio?.getStreamVolume(streamType) ?: 0 }.getOrDefault(0)
        return decideRaw(
            ringerMode = ringer,
            interruptionFilter = interruptionFilter,
            notificationsEnabled = notificationsEnabled,
            channelEnabled = channelEnabled,
            requestSound = requestSound,
            requestVibration = requestVibration,
            streamVolume = stream,
        )
    }

    /** Pure decision model over the raw system state. */
    fun decideRaw(
        ringerMode: Int,
        interruptionFilter: Int,
        notificationsEnabled: Boolean,
        channelEnabled: Boolean,
        requestSound: Boolean,
        requestVibration: Boolean,
        streamVolume: Int,
    ): Decision {
        // Any ringer value other than silent or vibrate, including unknown ones, is treated as
        // NORMAL.
        val deviceMode = when (ringerMode) {
            AudioManager.RINGER_MODE_SILENT -> DeviceMode.SILENT
            AudioManager.RINGER_MODE_VIBRATE -> DeviceMode.VIBRATE
            else -> DeviceMode.NORMAL
        }
        // Any filter other than INTERRUPTION_FILTER_ALL, such as priority-only, blocks both sound
        // and vibration.
        val allowed = notificationsEnabled && channelEnabled && interruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL
        // Example: ringer VIBRATE, volume 5, both requested, filter ALL gives sound false and
        // vibration true; SILENT blocks both.
        val sound = allowed && deviceMode == DeviceMode.NORMAL && requestSound && streamVolume > 0
        val vibration = allowed && deviceMode != DeviceMode.SILENT && requestVibration
        return Decision(deviceMode, sound, vibration, notificationsEnabled, interruptionFilter, streamVolume)
    }

    fun canPlaySound(context: Context, streamType: Int = AudioManager.STREAM_NOTIFICATION, channelId: String? = null): Boolean =
        decide(context, true, false, streamType, channelId).sound

    fun canVibrate(context: Context, channelId: String? = null): Boolean =
        decide(context, false, true, AudioManager.STREAM_NOTIFICATION, channelId).vibration
}
