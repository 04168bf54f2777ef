package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object OfflineBridgeStage214DataLfrPurgeCanarySelectionDryrunProbe {
    /**
     * Delegates to the shared runner for stages 211 to 215, passing 214.
     */
    fun run(context: Context, optionsJson: String?): JSONObject = OfflineDataLifecycleStage211To215.runStage(context, 214, optionsJson)
}
