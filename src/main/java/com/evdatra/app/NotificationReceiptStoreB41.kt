package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Delivery receipts of notification reliability v2.
 *
 * Each state an incoming event reaches on this device (DISPLAYED, OPENED, DISMISSED, ACCEPTED, …)
 * is kept here for diagnostics, handed to the delivery evidence and recovery stores, and queued for
 * the server as a notification_state action of the offline action queue, which posts it to
 * /api/app_offline_action.php and links the server's receipt back to the event.
 */
object NotificationReceiptStoreB41 {
    private const val PREFS = "lk24h_notification_receipts_b41"
    private const val KEY_ROWS = "rows_json"
    private const val MAX_ROWS = 64

    /**
     * A blank event id records nothing: without the inbox event there is nothing to correlate the
     * receipt with.
     */
    @Synchronized
    fun record(
        context: Context,
        eventId: String,
        state: String,
        routeType: String,
        notificationId: Int = 0,
        entityKey: String = "",
    ) {
        val id = eventId.trim()
        if (id.isBlank()) return
        val app = context.applicationContext
        val safeState = state.trim().uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9_]"), "_").take(32).ifBlank { "VIEWED" }
        val route = routeType.trim().lowercase(Locale.ROOT).take(48)
        val now = System.currentTimeMillis()
        IncomingDiagnosticsStoreR678.recordLocalReceipt(app, id, route, safeState)
        IncomingDeliveryEvidenceR679.recordReceipt(app, id, route, safeState, now)
        IncomingRecoveryStoreR679.transition(app, id, route, safeState, notificationId, now)
        // The server copy goes through the offline action queue, so a receipt taken offline is
        // sent once a session and a network are there.
        val actionId = runCatching { OfflineActionQueueStore.enqueueNotificationState(app, id, safeState) }.getOrDefault("")
        if (actionId.isNotBlank()) IncomingDiagnosticsStoreR678.linkQueuedReceipt(app, actionId, id, route, safeState)
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val rows = runCatching { JSONArray(prefs.getString(KEY_ROWS, "[]") ?: "[]") }.getOrDefault(JSONArray())
        val kept = ArrayList<JSONObject>()
        for (i in 0 until rows.length()) rows.optJSONObject(i)?.let { kept += it }
        kept += JSONObject()
            .put("event_hash", sha256(id).take(16))
            .put("route", route)
            .put("state", safeState)
            .put("notification_id", notificationId.coerceAtLeast(0))
            .put("entity_hash", if (entityKey.isBlank()) "" else sha256(entityKey).take(16))
            .put("queued", actionId.isNotBlank())
            .put("at_ms", now)
        val out = JSONArray()
        kept.takeLast(MAX_ROWS).forEach { out.put(it) }
        prefs.edit().putString(KEY_ROWS, out.toString()).apply()
    }

    fun snapshot(context: Context): JSONObject {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val rows = runCatching { JSONArray(prefs.getString(KEY_ROWS, "[]") ?: "[]") }.getOrDefault(JSONArray())
        val byState = JSONObject()
        val recent = JSONArray()
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            val state = row.optString("state")
            byState.put(state, byState.optInt(state, 0) + 1)
            if (i >= rows.length() - 12) recent.put(row)
        }
        return JSONObject()
            .put("contract_version", NotificationReliabilityContractB41.CONTRACT_VERSION)
            .put("count", rows.length())
            .put("by_state", byState)
            .put("recent", recent)
    }

    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
