/*
 * Forwards stage 202 to OfflineDataLifecycleStage201To205.runStage with the caller's context and
 * options, returning its report.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object OfflineBridgeStage202DeviceAckTokenServerReceiptPairingProbe {
    fun run(context: Context, optionsJson: String?): JSONObject = OfflineDataLifecycleStage201To205.runStage(context, 202, optionsJson)
}
