package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object OfflineBridgeStage248DataLifecycleProbe {
    /**
     * Delegates to the shared runner for stages 226 to 250, passing 248.
     */
    fun run(context: Context, optionsJson: String?): JSONObject = OfflineDataLifecycleStage226To250.runStage(context, 248, optionsJson)
}
