package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object OfflineBridgeStage241DataLifecycleProbe {
    /**
     * Delegates to the shared runner for stages 226 to 250, passing 241.
     */
    fun run(context: Context, optionsJson: String?): JSONObject = OfflineDataLifecycleStage226To250.runStage(context, 241, optionsJson)
}
