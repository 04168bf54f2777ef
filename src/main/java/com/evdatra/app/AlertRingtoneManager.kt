/*
 * Starts an incoming-call alert through YorenSoundEngineR613A2 as a SYSTEM-kind call request, and
 * stops it by that same kind.
 */
package com.evdatra.app

import android.content.Context

/**
 * Phát chuông cảnh báo cuộc gọi đến qua YorenSoundEngineR613A2.
 */
object AlertRingtoneManager {

    /**
     * Both start and stop lock this object, so neither runs partway through the other.
     */
    @Synchronized
    fun start(context: Context) {
        YorenSoundEngineR613A2.play(
            ctx = context,
            request = YorenSoundEngineR613A2.Request(
                kind = YorenSoundKindR613A2.SYSTEM,
                isCall = true,
                trackId = "lk24h_incoming_alerts_v2",
                maxDurationMs = 25000L,
            )
        )
    }

    @Synchronized
    fun stop() {
        YorenSoundEngineR613A2.stop(YorenSoundKindR613A2.SYSTEM)
    }
}
