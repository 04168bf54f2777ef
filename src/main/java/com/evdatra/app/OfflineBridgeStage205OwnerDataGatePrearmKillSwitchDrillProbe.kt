package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object OfflineBridgeStage205OwnerDataGatePrearmKillSwitchDrillProbe {
    /**
     * Delegates to the shared runner for stages 201 to 205, passing 205.
     */
    fun run(context: Context, optionsJson: String?): JSONObject = OfflineDataLifecycleStage201To205.runStage(context, 205, optionsJson)
}
