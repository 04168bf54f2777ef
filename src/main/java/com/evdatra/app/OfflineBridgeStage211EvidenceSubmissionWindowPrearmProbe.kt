package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object OfflineBridgeStage211EvidenceSubmissionWindowPrearmProbe {
    /**
     * Delegates to the shared runner for stages 211 to 215, passing 211.
     */
    fun run(context: Context, optionsJson: String?): JSONObject = OfflineDataLifecycleStage211To215.runStage(context, 211, optionsJson)
}
