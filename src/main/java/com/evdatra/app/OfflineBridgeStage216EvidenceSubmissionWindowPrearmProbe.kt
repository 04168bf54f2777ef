package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object OfflineBridgeStage216EvidenceSubmissionWindowPrearmProbe {
    /**
     * Delegates to the shared runner for stages 216 to 220, passing 216.
     */
    fun run(context: Context, optionsJson: String?): JSONObject = OfflineDataLifecycleStage216To220.runStage(context, 216, optionsJson)
}
