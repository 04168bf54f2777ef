package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object OfflineBridgeStage217DeviceAckReceiptSampleLedgerProbe {
    /**
     * Delegates to the shared runner for stages 216 to 220, passing 217.
     */
    fun run(context: Context, optionsJson: String?): JSONObject = OfflineDataLifecycleStage216To220.runStage(context, 217, optionsJson)
}
