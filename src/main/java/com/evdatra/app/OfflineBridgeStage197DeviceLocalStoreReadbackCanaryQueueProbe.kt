/*
 * Forwards stage 197 to OfflineDataLifecycleStage196To200.runStage with the caller's context and
 * options, returning its report.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object OfflineBridgeStage197DeviceLocalStoreReadbackCanaryQueueProbe {
    fun run(context: Context, optionsJson: String?): JSONObject = OfflineDataLifecycleStage196To200.runStage(context, 197, optionsJson)
}
