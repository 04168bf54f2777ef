/*
 * Starts and stops the MONEY sound kind through YorenSoundEngineR613A2, with both calls serialized
 * on this object's lock.
 */
package com.evdatra.app

import android.content.Context

object MoneyRingtoneManager {

    @Synchronized
    fun start(context: Context) {
        YorenSoundEngineR613A2.play(
            context,
            YorenSoundEngineR613A2.Request(kind = YorenSoundKindR613A2.MONEY)
        )
    }

    @Synchronized
    fun stop() {
        YorenSoundEngineR613A2.stop(YorenSoundKindR613A2.MONEY)
    }
}
