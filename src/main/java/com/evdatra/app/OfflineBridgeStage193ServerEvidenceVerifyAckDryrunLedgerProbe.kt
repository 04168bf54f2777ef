/*
 * Forwards stage 193 to OfflineDataLifecycleStage191To195.runStage with the caller's context and
 * options, returning its report.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object OfflineBridgeStage193ServerEvidenceVerifyAckDryrunLedgerProbe {
    fun run(context: Context, optionsJson: String?): JSONObject = OfflineDataLifecycleStage191To195.runStage(context, 193, optionsJson)
}
