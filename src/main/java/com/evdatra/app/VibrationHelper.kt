/*
 * Plays either a single buzz or a waveform. It first asks SystemNotificationModePolicy whether the
 * channel may vibrate, then chooses the API by SDK level. Both entry points share one vibrator
 * lookup, which yields null, so nothing happens, when the service is absent, has no hardware or
 * throws.
 */
package com.evdatra.app

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

object VibrationHelper {

    fun vibrateOnce(ctx: Context, durationMs: Long = 250L, channelId: String? = null) {
        if (!SystemNotificationModePolicy.canVibrate(ctx, channelId)) return
        val vib = vibrator(ctx) ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vib.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vib.vibrate(durationMs)
        }
    }

    fun vibratePattern(ctx: Context, pattern: LongArray, channelId: String? = null) {
        if (!SystemNotificationModePolicy.canVibrate(ctx, channelId)) return
        val vib = vibrator(ctx) ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Repeat index -1 plays the pattern once. The entries alternate off and on durations
            // in milliseconds, starting with an off delay.
            vib.vibrate(VibrationEffect.createWaveform(pattern, -1))
        } else {
            @Suppress("DEPRECATION")
            vib.vibrate(pattern, -1)
        }
    }

    private fun vibrator(ctx: Context): Vibrator? {
        return try {
            val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android 12 the default vibrator comes from VibratorManager; older levels
                // use the vibrator service directly.
                val vm = ctx.getSystemService("vibrator_manager") as? VibratorManager
                vm?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                ctx.getSystemService("vibrator") as? Vibrator
            }
            if (v != null && v.hasVibrator()) v else null
        } catch (_: Exception) {
            null
        }
    }
}
