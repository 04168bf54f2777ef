/*
 * Forwards stage 192 to OfflineDataLifecycleStage191To195.runStage with the caller's context and
 * options, returning its report.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object OfflineBridgeStage192AppBatchEvidenceQueueRetryBackoffDryrunProbe {
    fun run(context: Context, optionsJson: String?): JSONObject = OfflineDataLifecycleStage191To195.runStage(context, 192, optionsJson)
}
