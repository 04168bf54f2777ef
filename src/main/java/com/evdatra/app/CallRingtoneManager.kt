/*
 * Maps a call direction to a ringtone sound kind and passes start and stop requests to
 * YorenSoundEngineR613A2; every method is synchronized on this object, so calls through it run one
 * at a time.
 */
package com.evdatra.app

import android.content.Context

object CallRingtoneManager {

    @Synchronized
    fun startWithResult(
        context: Context,
        kindRaw: String?,
        eventKey: String = ""
    ): YorenSoundEngineR613A2.Result {
        // Only a case-insensitive "incoming" picks the incoming sound; null, "Incoming " with
        // spaces, or any other text falls back to the outgoing ringtone.
        val kind = if ((kindRaw ?: "outgoing").equals("incoming", ignoreCase = true)) {
            YorenSoundKindR613A2.INCOMING_CALL
        } else {
            YorenSoundKindR613A2.OUTGOING_CALL
        }
        return YorenSoundEngineR613A2.play(context, YorenSoundEngineR613A2.Request(kind, eventKey = eventKey))
    }

    @Synchronized
    fun start(context: Context, kindRaw: String?, eventKey: String = "") {
        startWithResult(context, kindRaw, eventKey)
    }

    @Synchronized
    fun startOutgoing(context: Context, eventKey: String = "") {
        start(context, "outgoing", eventKey)
    }

    @Synchronized
    fun startIncoming(context: Context, eventKey: String = "") {
        start(context, "incoming", eventKey)
    }

    @Synchronized
    fun startIncomingWithResult(context: Context, eventKey: String = ""): YorenSoundEngineR613A2.Result {
        return startWithResult(context, "incoming", eventKey)
    }

    /**
     * Stops both kinds, so a caller need not know which direction was playing.
     */
    @Synchronized
    fun stop(eventKey: String? = null) {
        YorenSoundEngineR613A2.stop(YorenSoundKindR613A2.INCOMING_CALL, eventKey)
        YorenSoundEngineR613A2.stop(YorenSoundKindR613A2.OUTGOING_CALL, eventKey)
    }
}
