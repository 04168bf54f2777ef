package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object OfflineBridgeStage219DataLfrPurgeCanarySelectionDryrunProbe {
    /**
     * Delegates to the shared runner for stages 216 to 220, passing 219.
     */
    fun run(context: Context, optionsJson: String?): JSONObject = OfflineDataLifecycleStage216To220.runStage(context, 219, optionsJson)
}
