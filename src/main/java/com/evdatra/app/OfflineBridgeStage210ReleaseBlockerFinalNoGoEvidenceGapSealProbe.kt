package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object OfflineBridgeStage210ReleaseBlockerFinalNoGoEvidenceGapSealProbe {
    /**
     * Delegates to the shared runner for stages 206 to 210, passing 210.
     */
    fun run(context: Context, optionsJson: String?): JSONObject = OfflineDataLifecycleStage206To210.runStage(context, 210, optionsJson)
}
