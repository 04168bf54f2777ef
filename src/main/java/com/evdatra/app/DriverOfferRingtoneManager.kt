/*
 * Synchronized wrapper that starts and stops the job-offer sound through the sound engine, tagging
 * requests with source driver_offer and an optional event key.
 */
package com.evdatra.app

import android.content.Context

object DriverOfferRingtoneManager {
    @Synchronized
    fun startWithResult(context: Context, eventKey: String = "", diagnosticEventId: String = ""): YorenSoundEngineR613A2.Result {
        return YorenSoundEngineR613A2.play(context, YorenSoundEngineR613A2.Request(YorenSoundKindR613A2.JOB, eventKey = eventKey, diagnosticEventId = diagnosticEventId, source = "driver_offer"))
    }

    @Synchronized
    fun start(context: Context, eventKey: String = "") {
        // Discards the playback result for callers that don't need it.
        startWithResult(context, eventKey)
    }

    @Synchronized
    fun stop(context: Context, eventKey: String? = null) {
        YorenSoundEngineR613A2.stop(YorenSoundKindR613A2.JOB, eventKey)
    }
}
