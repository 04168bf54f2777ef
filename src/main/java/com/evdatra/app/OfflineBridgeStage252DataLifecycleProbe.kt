package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object OfflineBridgeStage252DataLifecycleProbe {
    /**
     * Delegates to the shared runner for stages 251 to 300, passing 252.
     */
    fun run(context: Context, optionsJson: String?): JSONObject = OfflineDataLifecycleStage251To300.runStage(context, 252, optionsJson)
}
