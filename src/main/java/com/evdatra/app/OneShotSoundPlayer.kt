/*
 * Converts a raw sound kind to its canonical value, picks a notification channel for it and passes
 * one request to YorenSoundEngineR613A2.
 */
package com.evdatra.app

import android.content.Context

/** Plays a single sound on the notification channel matching the sound kind. */
object OneShotSoundPlayer {
    fun play(ctx: Context, kind: String) {
        val canonical = YorenSoundKindR613A2.fromRaw(kind)
        // CHAT and MONEY each get their own channel; every other canonical kind falls back to the
        // system notifications channel.
        val channel = when (canonical) {
            YorenSoundKindR613A2.CHAT -> "lk24h_messages_v3"
            YorenSoundKindR613A2.MONEY -> "lk24h_money_incoming_v18"
            else -> "lk24h_system_notifications_v3"
        }
        YorenSoundEngineR613A2.play(
            ctx,
            YorenSoundEngineR613A2.Request(canonical, false, null, channel, null, 12_000L, null, null)
        )
    }
}
