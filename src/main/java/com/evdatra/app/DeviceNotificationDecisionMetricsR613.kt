/*
 * Counts notification decisions per group and mode in a private SharedPreferences file and reads
 * them back as JSON. record increments a "<group>_<mode>_count" key and stores the last group,
 * mode and time. snapshot returns those values plus a count defaulting to zero for every group
 * except CONTROL, crossed with every mode.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONException
import org.json.JSONObject

object DeviceNotificationDecisionMetricsR613 {
    private const val PREFS = "yoren_r613_notification_decision_metrics"

    /**
     * runCatching swallows any failure, so recording never throws to the caller.
     */
    fun record(context: Context, decision: NotificationDecisionEngineR613.Decision) {
        runCatching {
            val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // For example, CHAT with SILENT gives the key "chat_silent_count".
            val key = "${decision.group.wire}_${decision.mode.wire}_count"
            prefs.edit()
                .putLong(key, prefs.getLong(key, 0L) + 1L)
                .putString("last_group", decision.group.wire)
                .putString("last_mode", decision.mode.wire)
                .putLong("last_at_ms", System.currentTimeMillis())
                .apply()
        }
    }

    @Throws(JSONException::class)
    fun snapshot(context: Context): JSONObject {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return JSONObject()
            .put("last_group", prefs.getString("last_group", "").orEmpty())
            .put("last_mode", prefs.getString("last_mode", "").orEmpty())
            .put("last_at_ms", prefs.getLong("last_at_ms", 0L))
            .also { out ->
                DeviceNotificationGroupR613.entries.filter { it != DeviceNotificationGroupR613.CONTROL }.forEach { group ->
                    DeviceNotificationModeR613.entries.forEach { mode ->
                        out.put("${group.wire}_${mode.wire}_count", prefs.getLong("${group.wire}_${mode.wire}_count", 0L))
                    }
                }
            }
    }
}
