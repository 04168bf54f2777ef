/*
 * Forwards stage 199 to OfflineDataLifecycleStage196To200.runStage with the caller's context and
 * options, returning its report.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object OfflineBridgeStage199CleanupPurgeShadowRollbackTombstonePlanProbe {
    fun run(context: Context, optionsJson: String?): JSONObject = OfflineDataLifecycleStage196To200.runStage(context, 199, optionsJson)
}
