/*
 * Keeps a rolling per-event ledger of the delivery stages an incoming notification event reached,
 * stored as JSON in private SharedPreferences and keyed by SHA-256 hashes of the event id and of
 * the account plus Android ID. recordIngress and recordReceipt turn their inputs into stage names
 * and pass them to recordStage. recordStage reads the whole stored array, drops expired rows,
 * merges the stage into the matching row, trims the list and writes it back. snapshot reads the
 * same array and summarizes the newest rows, with a diagnosis of the first missing stage. Every
 * public method is @Synchronized on the object, so read-modify-write cycles in one process don't
 * interleave.
 */
package com.evdatra.app

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Privacy-safe ledger of incoming delivery stages.
 * Event ids and the device/account scope are stored only as SHA-256 hashes.
 */
object IncomingDeliveryEvidenceR679 {
    const val RELEASE = "R679"
    const val FIX = "FIX126"
    const val CONTRACT_VERSION = "YOREN_INCOMING_DELIVERY_EVIDENCE_R679_V1"
    private const val PREFS = "yoren_incoming_delivery_evidence_r679"
    private const val KEY_ROWS = "rows_json"
    private const val MAX_ROWS = 96
    /**
     * Fourteen days in milliseconds, 14*24*60*60*1000 = 1,209,600,000, used as the age cutoff
     * against each row's updated_at_ms.
     */
    private const val RETENTION_MS = 14L * 24L * 60L * 60L * 1000L
    const val STAGE_SERVER_ENVELOPE = "SERVER_ENVELOPE_OBSERVED"
    const val STAGE_FCM_RECEIVED = "FCM_RECEIVED"
    const val STAGE_NATIVE_HANDLER = "NATIVE_HANDLER"
    const val STAGE_DISPLAYED = "DISPLAYED"
    const val STAGE_OPENED = "OPENED"
    const val STAGE_ACCEPTED = "ACCEPTED"
    const val STAGE_REJECTED = "REJECTED"
    const val STAGE_EXPIRED = "EXPIRED"
    const val STAGE_ENDED = "ENDED"
    const val STAGE_RECOVERY_RECLAIMED = "RECOVERY_RECLAIMED"
    const val STAGE_RESOLVED = "RESOLVED"
    const val STAGE_DISMISSED = "DISMISSED"
    const val STAGE_RECEIVED = "RECEIVED"

    /**
     * Any one of these stages sets a row's terminal flag and lets diagnose pass its "awaiting"
     * case. OPENED, RECEIVED and RECOVERY_RECLAIMED are not in this set.
     */
    private val TERMINAL = setOf(
        STAGE_ACCEPTED,
        STAGE_REJECTED,
        STAGE_EXPIRED,
        STAGE_ENDED,
        STAGE_RESOLVED,
        STAGE_DISMISSED,
    )

    /**
     * Writes four stages in a fixed order with one shared nowMs, so their at_ms values are equal.
     * Each recordStage call reloads and rewrites storage.
     */
    @Synchronized
    fun recordIngress(
        context: Context,
        eventId: String,
        routeType: String,
        sentAtMs: Long,
        expiresAtMs: Long,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        if (eventId.isBlank()) return
        // Only the detail code depends on sentAtMs; the status is OBSERVED either way.
        recordStage(
            context, eventId, routeType, STAGE_SERVER_ENVELOPE, "OBSERVED",
            if (sentAtMs > 0L) "server_timestamp_present" else "server_timestamp_fallback",
            expiresAtMs, nowMs,
        )
        recordStage(context, eventId, routeType, STAGE_RECEIVED, "PASS", "fcm_callback_ingress", expiresAtMs, nowMs)
        recordStage(context, eventId, routeType, STAGE_FCM_RECEIVED, "PASS", "firebase_messaging_service", expiresAtMs, nowMs)
        recordStage(context, eventId, routeType, STAGE_NATIVE_HANDLER, "PASS", "native_dispatch_started", expiresAtMs, nowMs)
    }


    @Synchronized
    fun recordReceipt(context: Context, eventId: String, routeType: String, stateRaw: String, nowMs: Long = System.currentTimeMillis()) {
        if (eventId.isBlank()) return
        // Normalizes the state, so " viewed " becomes VIEWED, maps to OPENED and gets the detail
        // "receipt_viewed". States not listed return without writing anything.
        val state = stateRaw.trim().uppercase(Locale.ROOT)
        val stage = when (state) {
            "RECEIVED" -> STAGE_RECEIVED
            "DISPLAYED" -> STAGE_DISPLAYED
            "VIEWED", "OPENED" -> STAGE_OPENED
            "ACCEPTED" -> STAGE_ACCEPTED
            "DISMISSED" -> STAGE_DISMISSED
            "REJECTED" -> STAGE_REJECTED
            "EXPIRED" -> STAGE_EXPIRED
            "ENDED" -> STAGE_ENDED
            "RESOLVED" -> STAGE_RESOLVED
            else -> return
        }
        // expiresAtMs stays at its default of 0, so a row keeps any expires_at_ms already set by
        // ingress.
        recordStage(context, eventId, routeType, stage, "PASS", "receipt_${state.lowercase(Locale.ROOT)}", nowMs = nowMs)
    }

    @Synchronized
    fun recordStage(
        context: Context,
        eventId: String,
        routeType: String,
        stage: String,
        status: String,
        detailCode: String,
        expiresAtMs: Long = 0L,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        if (eventId.isBlank()) return
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // readRows yields an empty array when the JSON can't be parsed, so unreadable storage is
        // replaced by a fresh list on this write.
        val rows = readRows(prefs.getString(KEY_ROWS, "[]"))
        val eventHash = sha256(eventId)
        val route = safe(routeType, 48)
        val deviceScopeHash = deviceScopeHash(app)
        // Rows last updated before this cutoff are dropped on every write, not only when read.
        val minAt = nowMs - RETENTION_MS
        val compact = JSONArray()
        var row: JSONObject? = null
        for (i in 0 until rows.length()) {
            val item = rows.optJSONObject(i) ?: continue
            if (item.optLong("updated_at_ms", 0L) < minAt) continue
            // A match needs both hashes, so the same event under another account or device gets
            // its own row. The matched row is copied out and re-added at the end. If duplicates
            // exist, the last one wins and the others are dropped.
            if (item.optString("event_hash") == eventHash && item.optString("device_scope_hash") == deviceScopeHash) {
                row = JSONObject(item.toString())
                continue
            }
            compact.put(item)
        }
        val current = row ?: JSONObject().put("event_hash", eventHash).put("device_scope_hash", deviceScopeHash).put("route", route).put("created_at_ms", nowMs).put("stages", JSONObject())
        // A blank route is turned into "unknown" by safe, and that value doesn't overwrite a route
        // recorded earlier.
        if (route.isNotBlank() && route != "unknown") current.put("route", route)
        if (expiresAtMs > 0L) current.put("expires_at_ms", expiresAtMs)
        val stages = current.optJSONObject("stages") ?: JSONObject()
        // Recording a stage again replaces its entry, so each stage keeps only its latest status,
        // detail and time.
        stages.put(stage, JSONObject().put("status", safeStatus(status)).put("detail_code", safe(detailCode, 80)).put("at_ms", nowMs))
        current.put("stages", stages)
        current.put("updated_at_ms", nowMs)
        current.put("terminal", TERMINAL.any { stages.has(it) })
        compact.put(current)
        val ordered = ArrayList<JSONObject>()
        for (i in 0 until compact.length()) compact.optJSONObject(i)?.let(ordered::add)
        // takeLast keeps the 96 rows with the latest updated_at_ms. The row just written carries
        // nowMs, so it is kept unless 96 other rows are newer.
        val trimmed = ordered.sortedBy { it.optLong("updated_at_ms", 0L) }.takeLast(MAX_ROWS)
        val out = JSONArray()
        trimmed.forEach(out::put)
        // commit writes synchronously, so the row is stored before the method returns.
        prefs.edit().putString(KEY_ROWS, out.toString()).commit()
    }

    @Synchronized
    fun snapshot(context: Context, nowMs: Long = System.currentTimeMillis()): JSONObject {
        // The snapshot filters expired rows in memory only and doesn't prune storage.
        val rows = readRows(context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ROWS, "[]"))
        val visible = JSONArray()
        val ordered = ArrayList<JSONObject>()
        for (i in 0 until rows.length()) {
            val item = rows.optJSONObject(i) ?: continue
            // event_count counts every row inside retention, not just the 20 returned in recent.
            if (item.optLong("updated_at_ms", 0L) >= nowMs - RETENTION_MS) ordered.add(item)
        }
        ordered.sortedByDescending { it.optLong("updated_at_ms", 0L) }.take(20).forEach { item ->
            val stages = item.optJSONObject("stages") ?: JSONObject()
            val diagnosis = diagnose(stages)
            // Hashes are cut to their first 12 hex characters. The stages object is copied through
            // a toString round-trip, so the output doesn't share objects with the parsed rows.
            visible.put(JSONObject().put("event_hash", item.optString("event_hash").take(12)).put("device_scope_hash", item.optString("device_scope_hash").take(12)).put("route", item.optString("route")).put("updated_at_ms", item.optLong("updated_at_ms", 0L)).put("terminal", item.optBoolean("terminal", false)).put("diagnosis", diagnosis).put("stages", JSONObject(stages.toString())))
        }
        return JSONObject().put("ok", true).put("release", RELEASE).put("fix", FIX).put("contract_version", CONTRACT_VERSION).put("event_count", ordered.size).put("recent", visible).put("privacy_safe", true).put("payload_stored", false).put("raw_event_id_stored", false).put("fcm_token_stored", false).put("device_id_stored", false).put("multi_device_scope", "hashed_device_plus_account")
    }

    /**
     * Checks the chain in order and reports the first gap. With FCM_RECEIVED and NATIVE_HANDLER
     * but no DISPLAYED, the result is NATIVE_RECEIVED_DISPLAY_EVIDENCE_MISSING even if a terminal
     * stage exists.
     */
    private fun diagnose(stages: JSONObject): String = when {
        !stages.has(STAGE_FCM_RECEIVED) -> "NO_FCM_CALLBACK_EVIDENCE"
        !stages.has(STAGE_NATIVE_HANDLER) -> "FCM_RECEIVED_NATIVE_HANDLER_MISSING"
        !stages.has(STAGE_DISPLAYED) -> "NATIVE_RECEIVED_DISPLAY_EVIDENCE_MISSING"
        !stages.has(STAGE_OPENED) -> "DISPLAYED_NOT_OPENED_YET"
        TERMINAL.none { stages.has(it) } -> "OPENED_AWAITING_TERMINAL_ACTION"
        else -> "DELIVERY_CHAIN_COMPLETE_OR_TERMINAL"
    }

    private fun deviceScopeHash(context: Context): String {
        // A failed or null ANDROID_ID lookup becomes "", and the hash is still taken over the
        // account, the separator and that empty id.
        val androidId = runCatching { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty() }.getOrDefault("")
        val account = NotificationInboxStore.currentAccountId(context)
        return sha256("$account|$androidId")
    }

    private fun readRows(raw: String?): JSONArray = runCatching { JSONArray(raw ?: "[]") }.getOrElse { JSONArray() }
    /**
     * "Call Invite!" becomes "call_invite_". The result is capped at max characters, and a blank
     * result becomes "unknown".
     */
    private fun safe(value: String, max: Int): String = value.trim().lowercase(Locale.ROOT).replace(Regex("[^a-z0-9_.:-]"), "_").take(max).ifBlank { "unknown" }
    /**
     * "pass-ok" becomes "PASS_OK". The result is capped at 24 characters, and a blank one becomes
     * "UNKNOWN".
     */
    private fun safeStatus(value: String): String = value.trim().uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9_]"), "_").take(24).ifBlank { "UNKNOWN" }
    /**
     * Returns 64 lowercase hex characters, two per digest byte.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
