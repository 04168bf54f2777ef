/*
 * Sends order-alert sound requests to YorenSoundEngineR613A2 with kind ORDER and surface
 * "order_new". start discards the engine's result, and stop passes the optional event key to the
 * engine. All three methods synchronize on this object, so start and stop calls are serialized.
 */
package com.evdatra.app

import android.content.Context

internal object OrderRingtoneManager {
    @Synchronized
    fun startWithResult(context: Context, eventKey: String = "", diagnosticEventId: String = ""): YorenSoundEngineR613A2.Result =
        YorenSoundEngineR613A2.play(
            context,
            YorenSoundEngineR613A2.Request(
                kind = YorenSoundKindR613A2.ORDER,
                eventKey = eventKey,
                diagnosticEventId = diagnosticEventId,
                surface = "order_new",
            ),
        )

    @Synchronized
    fun start(context: Context, eventKey: String = "") {
        startWithResult(context, eventKey)
    }

    @Synchronized
    fun stop(eventKey: String? = null) {
        YorenSoundEngineR613A2.stop(YorenSoundKindR613A2.ORDER, eventKey)
    }
}
