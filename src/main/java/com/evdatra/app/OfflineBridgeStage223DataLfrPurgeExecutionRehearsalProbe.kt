package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object OfflineBridgeStage223DataLfrPurgeExecutionRehearsalProbe {
    /**
     * Delegates to the shared runner for stages 221 to 225, passing 223.
     */
    fun run(context: Context, optionsJson: String?): JSONObject = OfflineDataLifecycleStage221To225.runStage(context, 223, optionsJson)
}
