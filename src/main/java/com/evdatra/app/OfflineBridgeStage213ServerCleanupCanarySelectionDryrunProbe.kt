package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object OfflineBridgeStage213ServerCleanupCanarySelectionDryrunProbe {
    /**
     * Delegates to the shared runner for stages 211 to 215, passing 213.
     */
    fun run(context: Context, optionsJson: String?): JSONObject = OfflineDataLifecycleStage211To215.runStage(context, 213, optionsJson)
}
