/*
 * Delegates to OfflineDataLifecycleStage251To300.runStage with fixed stage 291, passing context
 * and nullable options through and returning its JSONObject directly.
 */
package com.evdatra.app

import android.content.Context

import org.json.JSONException
import org.json.JSONObject

/** Runs data lifecycle stage 291 (range 251-300). */
object OfflineBridgeStage291DataLifecycleProbe {
    @Throws(JSONException::class)
    fun run(context: Context, optionsJson: String?): JSONObject = OfflineDataLifecycleStage251To300.runStage(context, 291, optionsJson)
}
