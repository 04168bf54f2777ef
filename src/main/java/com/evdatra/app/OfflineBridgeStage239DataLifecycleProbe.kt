package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object OfflineBridgeStage239DataLifecycleProbe {
    /**
     * Delegates to the shared runner for stages 226 to 250, passing 239.
     */
    fun run(context: Context, optionsJson: String?): JSONObject = OfflineDataLifecycleStage226To250.runStage(context, 239, optionsJson)
}
