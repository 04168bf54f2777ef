package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object OfflineBridgeStage236DataLifecycleProbe {
    /**
     * Delegates to the shared runner for stages 226 to 250, passing 236.
     */
    fun run(context: Context, optionsJson: String?): JSONObject = OfflineDataLifecycleStage226To250.runStage(context, 236, optionsJson)
}
