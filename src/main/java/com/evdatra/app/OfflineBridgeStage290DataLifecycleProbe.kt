/*
 * Delegates to OfflineDataLifecycleStage251To300.runStage with fixed stage 290, passing context
 * and nullable options through and returning its JSONObject directly.
 */
package com.evdatra.app

import android.content.Context

import org.json.JSONException
import org.json.JSONObject

/** Runs data lifecycle stage 290 (range 251-300). */
object OfflineBridgeStage290DataLifecycleProbe {
    @Throws(JSONException::class)
    fun run(context: Context, optionsJson: String?): JSONObject = OfflineDataLifecycleStage251To300.runStage(context, 290, optionsJson)
}
