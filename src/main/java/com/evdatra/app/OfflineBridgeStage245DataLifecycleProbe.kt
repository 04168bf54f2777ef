package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object OfflineBridgeStage245DataLifecycleProbe {
    /**
     * Delegates to the shared runner for stages 226 to 250, passing 245.
     */
    fun run(context: Context, optionsJson: String?): JSONObject = OfflineDataLifecycleStage226To250.runStage(context, 245, optionsJson)
}
