/*
 * Keeps a small list of incoming events (messages, calls, store orders, driver offers) as a JSON
 * array in SharedPreferences, so that an event still open when the process died can be picked up
 * by a later process. register and transition both go through mutate, which loads the whole list,
 * edits one row and writes the list back. bestEligible picks one open row that came from an
 * earlier process epoch. markRecoveryAttempt records the outcome of recovering it, and on success
 * stamps the current epoch so the row is not offered again in this process. snapshot returns a
 * diagnostic summary that uses hashed event ids, and every public method locks on the object so
 * load-edit-persist sequences do not interleave.
 */
package com.evdatra.app

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object IncomingRecoveryStoreR679 {
    const val RELEASE = "R679"
    const val FIX = "FIX126"
    const val CONTRACT_VERSION = "YOREN_INCOMING_RECOVERY_R679_V1"
    private const val PREFS = "yoren_incoming_recovery_r679"
    private const val KEY_ROWS = "rows_json"
    /**
     * persist keeps only this many rows, ranked by updated_at_ms, so an old row can be dropped
     * even while it is still open.
     */
    private const val MAX_ROWS = 32
    /**
     * Seven days, which is 604,800,000 ms. loadRows drops a row older than this only once it is
     * terminal or expired.
     */
    private const val RETENTION_MS = 7L * 24 * 60 * 60 * 1000

    /**
     * Compared against uppercased state. A row in one of these states is never a recovery
     * candidate and is pruned once it falls outside the retention window.
     */
    private val TERMINAL = setOf("ACCEPTED", "REJECTED", "EXPIRED", "ENDED", "RESOLVED", "DISMISSED", "FAILED")

    /**
     * A read-only view of one stored row, built by bestEligible, with lastState already
     * uppercased.
     */
    data class Candidate(
        val eventId: String,
        val routeType: String,
        val kind: IncomingEventKindR677,
        val notificationId: Int,
        val expiresAtMs: Long,
        val lastState: String,
        val updatedAtMs: Long,
    )

    @Synchronized
    fun register(context: Context, eventId: String, routeType: String, notificationId: Int, expiresAtMs: Long, nowMs: Long = System.currentTimeMillis()) {
        // An unknown route type writes nothing at all.
        val kind = kindForRoute(routeType) ?: return
        if (eventId.isBlank()) return
        // An expiry of 0 or below means the event never expires. An expiry equal to nowMs already
        // counts as expired, so the event is not stored.
        if (expiresAtMs > 0L && expiresAtMs <= nowMs) return
        mutate(context, eventId, routeType, kind, notificationId, expiresAtMs, "RECEIVED", nowMs, create = true)
    }

    @Synchronized
    fun transition(context: Context, eventId: String, routeType: String, stateRaw: String, notificationId: Int = 0, nowMs: Long = System.currentTimeMillis()) {
        val kind = kindForRoute(routeType) ?: return
        if (eventId.isBlank()) return
        // A missing row is still created here. The create flag only decides epoch stamping, and
        // passing 0 for the expiry leaves any stored expiry in place.
        mutate(context, eventId, routeType, kind, notificationId, 0L, stateRaw, nowMs, create = false)
    }

    @Synchronized
    fun bestEligible(context: Context, nowMs: Long = System.currentTimeMillis()): Candidate? {
        val rows = loadRows(context, nowMs)
        // Read once, so every row is compared against the same epoch.
        val epoch = IncomingProcessEpochR679.value
        // Ranks by kind priority and breaks ties on updatedAtMs. For two rows of the same kind
        // updated at 100 and 200, the one at 200 wins, and null comes back when no row qualifies.
        return rows.mapNotNull { row ->
            val state = row.optString("last_state").uppercase()
            val expires = row.optLong("expires_at_ms", 0L)
            val sourceEpoch = row.optString("source_process_epoch")
            val recoveredEpoch = row.optString("recovered_process_epoch")
            // A row whose stored kind matches no known wire value is skipped.
            val kind = IncomingEventKindR677.entries.firstOrNull { it.wire == row.optString("kind") } ?: return@mapNotNull null
            val eventId = row.optString("event_id")
            if (eventId.isBlank()) return@mapNotNull null
            if (TERMINAL.contains(state)) return@mapNotNull null
            if (expires > 0L && expires <= nowMs) return@mapNotNull null
            // Only events from an earlier process that were not already recovered in this one
            if (sourceEpoch == epoch || recoveredEpoch == epoch) return@mapNotNull null
            Candidate(
                eventId = eventId,
                routeType = row.optString("route"),
                kind = kind,
                notificationId = row.optInt("notification_id", 0),
                expiresAtMs = expires,
                lastState = state,
                updatedAtMs = row.optLong("updated_at_ms", 0L)
            )
        }.maxWithOrNull(compareBy<Candidate> { it.kind.priority }.thenBy { it.updatedAtMs })
    }

    @Synchronized
    fun markRecoveryAttempt(context: Context, eventId: String, success: Boolean, nowMs: Long = System.currentTimeMillis()) {
        if (eventId.isBlank()) return
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val rows = loadRows(app, nowMs)
        // When no row matches, the list is still persisted, which writes back the pruning and the
        // cap.
        val row = rows.firstOrNull { it.optString("event_id") == eventId }
        if (row != null) {
            row.put("recovery_attempt_at_ms", nowMs)
            row.put("recovery_attempt_success", success)
            // A failed attempt leaves the recovered epoch unset, so bestEligible can return the
            // same row again in this process.
            if (success) row.put("recovered_process_epoch", IncomingProcessEpochR679.value)
        }
        persist(prefs, rows)
    }

    @Synchronized
    fun snapshot(context: Context, nowMs: Long = System.currentTimeMillis()): JSONObject {
        val rows = loadRows(context, nowMs)
        val recent = JSONArray()
        // Only the twelve most recently updated rows are listed.
        rows.sortedByDescending { it.optLong("updated_at_ms", 0L) }.take(12).forEach { row ->
            recent.put(
                JSONObject()
                    .put("event_hash", sha256(row.optString("event_id")).take(12))
                    .put("route", row.optString("route"))
                    .put("kind", row.optString("kind"))
                    .put("notification_id", row.optInt("notification_id", 0))
                    .put("expires_at_ms", row.optLong("expires_at_ms", 0L))
                    .put("last_state", row.optString("last_state"))
                    .put("updated_at_ms", row.optLong("updated_at_ms", 0L))
                    .put("eligible_after_process_death", row.optString("source_process_epoch") != IncomingProcessEpochR679.value && !TERMINAL.contains(row.optString("last_state").uppercase()) && (row.optLong("expires_at_ms", 0L) <= 0L || row.optLong("expires_at_ms", 0L) > nowMs))
            )
        }
        return JSONObject()
            .put("ok", true)
            .put("release", RELEASE)
            .put("fix", FIX)
            .put("contract_version", CONTRACT_VERSION)
            .put("row_count", rows.size)
            .put("eligible_count", rows.count { row -> row.optString("source_process_epoch") != IncomingProcessEpochR679.value && !TERMINAL.contains(row.optString("last_state").uppercase()) && (row.optLong("expires_at_ms", 0L) <= 0L || row.optLong("expires_at_ms", 0L) > nowMs) })
            .put("recent", recent)
            .put("payload_stored", false)
            .put("business_body_stored", false)
            .put("raw_event_id_exposed_in_snapshot", false)
            .put("recovery_source", "existing_notification_inbox_only")
    }

    /**
     * Finds the row by eventId or appends a new one, overwrites route, kind, state and timestamp,
     * then persists the whole list.
     */
    private fun mutate(context: Context, eventId: String, routeType: String, kind: IncomingEventKindR677, notificationId: Int, expiresAtMs: Long, stateRaw: String, nowMs: Long, create: Boolean) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val rows = loadRows(app, nowMs)
        val row = rows.firstOrNull { it.optString("event_id") == eventId } ?: JSONObject().also {
            it.put("event_id", eventId.take(128))
            it.put("created_at_ms", nowMs)
            rows += it
        }
        row.put("route", safeRoute(routeType))
        row.put("kind", kind.wire)
        // Normalises the state, so " accepted " becomes "ACCEPTED" and a blank value becomes
        // "UNKNOWN", with a cap of 32 characters.
        row.put("last_state", stateRaw.trim().uppercase().take(32).ifBlank { "UNKNOWN" })
        row.put("updated_at_ms", nowMs)
        // Zero or negative ids and expiries keep the previously stored values.
        if (notificationId > 0) row.put("notification_id", notificationId)
        if (expiresAtMs > 0L) row.put("expires_at_ms", expiresAtMs)
        // A registration stamps the current process; a transition keeps the original one if present
        if (create) row.put("source_process_epoch", IncomingProcessEpochR679.value) else if (row.optString("source_process_epoch").isBlank()) row.put("source_process_epoch", IncomingProcessEpochR679.value)
        persist(prefs, rows)
    }

    // Keeps rows updated within the retention window, plus older rows that are still open
    private fun loadRows(context: Context, nowMs: Long): MutableList<JSONObject> {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing or unparsable value yields an empty list, and the next persist then overwrites
        // storage with only the new rows.
        val arr = runCatching { JSONArray(prefs.getString(KEY_ROWS, "[]") ?: "[]") }.getOrDefault(JSONArray())
        val min = nowMs - RETENTION_MS
        val out = mutableListOf<JSONObject>()
        for (i in 0 until arr.length()) {
            val row = arr.optJSONObject(i) ?: continue
            val updated = row.optLong("updated_at_ms", 0L)
            val expires = row.optLong("expires_at_ms", 0L)
            val state = row.optString("last_state").uppercase()
            // For example, a row updated eight days ago in ACCEPTED is dropped, while one in
            // RECEIVED with no expiry is kept.
            if (updated >= min || (!TERMINAL.contains(state) && (expires <= 0L || expires > nowMs))) {
                // Copied through its string form so the caller's edits are made on an independent
                // object.
                out += JSONObject(row.toString())
            }
        }
        return out
    }

    // Stores only the most recently updated rows
    private fun persist(prefs: SharedPreferences, rows: List<JSONObject>) {
        // With 33 rows, the one with the smallest updated_at_ms is dropped.
        val bounded = rows.sortedBy { it.optLong("updated_at_ms", 0L) }.takeLast(MAX_ROWS)
        val arr = JSONArray()
        bounded.forEach { arr.put(it) }
        // commit writes synchronously, so a later load inside the lock reads the new list.
        prefs.edit().putString(KEY_ROWS, arr.toString()).commit()
    }

    /**
     * Matching ignores case and surrounding spaces, and null tells register and transition to
     * ignore the event.
     */
    fun kindForRoute(routeTypeRaw: String): IncomingEventKindR677? = when (routeTypeRaw.trim().lowercase()) {
        "incoming_message", "chat_message", "mess_message" -> IncomingEventKindR677.MESSAGE
        "incoming_call", "call_incoming" -> IncomingEventKindR677.CALL
        "store_order_new", "order_new", "new_order", "incoming_order" -> IncomingEventKindR677.STORE_ORDER
        "driver_job_offer", "driver_offer", "trip_offer", "job_offer", "ship_offer" -> IncomingEventKindR677.DRIVER_OFFER
        else -> null
    }

    /**
     * Other characters become underscores, so " Incoming Call! " becomes "incoming_call_". An
     * empty result becomes "unknown".
     */
    private fun safeRoute(value: String): String = value.trim().lowercase().replace(Regex("[^a-z0-9_-]"), "_").take(48).ifBlank { "unknown" }
    /**
     * Produces 64 lowercase hex characters, two for each digest byte.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
