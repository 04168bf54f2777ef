/*
 * Forwards stage 204 to OfflineDataLifecycleStage201To205.runStage with the caller's context and
 * options, returning its report.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object OfflineBridgeStage204DataLfrPurgeCandidateShadowBatchProbe {
    fun run(context: Context, optionsJson: String?): JSONObject = OfflineDataLifecycleStage201To205.runStage(context, 204, optionsJson)
}
