/*
 * Delegates to OfflineDataLifecycleStage251To300.runStage with fixed stage 297, passing context
 * and nullable options through and returning its JSONObject directly.
 */
package com.evdatra.app

import android.content.Context

import org.json.JSONException
import org.json.JSONObject

/** Runs data lifecycle stage 297 (range 251-300). */
object OfflineBridgeStage297DataLifecycleProbe {
    @Throws(JSONException::class)
    fun run(context: Context, optionsJson: String?): JSONObject = OfflineDataLifecycleStage251To300.runStage(context, 297, optionsJson)
}
