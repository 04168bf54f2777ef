/*
 * Keeps a rolling, per-event log of how incoming pushes move through delivery stages, persisted as
 * JSON arrays in one private SharedPreferences file. Each row is keyed by the SHA-256 of the
 * trimmed event ref and holds a map from stage name to its latest status, detail, time and repeat
 * count, plus a device environment capture. A second list links hashed action ids to event hashes.
 * linkQueuedReceipt writes that link and must run before recordReceiptConfirmed, which finds the
 * row through it. The writers and snapshot are @Synchronized on this object, and every load drops
 * entries past retention and beyond the row caps.
 */
package com.evdatra.app

import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PowerManager

import androidx.core.app.NotificationManagerCompat

import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject

/**
 * Privacy-safe incoming event diagnostics.
 *
 * Stores metadata only; event and action identifiers are SHA-256 hashed before storage.
 */
object IncomingDiagnosticsStoreR678 {
    /**
     * Emitted with RELEASE and FIX at the top of every snapshot; none of the three is written into
     * stored rows.
     */
    const val CONTRACT_VERSION = "YOREN_INCOMING_DIAGNOSTICS_R678_V1"
    const val RELEASE = "R678"
    const val FIX = "FIX125"

    /**
     * record keeps only these two source values and maps any other input to SOURCE_UNKNOWN.
     */
    const val SOURCE_FCM = "FCM_REAL"
    const val SOURCE_LOCAL = "LOCAL_SELF_TEST"
    const val SOURCE_UNKNOWN = "UNKNOWN"

    /**
     * Stage names become keys of a row's "stages" object; recording a stage again overwrites its
     * status, detail and time but increments its count.
     */
    const val STAGE_FCM_RECEIVED = "FCM_RECEIVED"
    const val STAGE_NATIVE_HANDLER = "NATIVE_HANDLER_INVOKED"
    const val STAGE_NOTIFICATION_PRESENTED = "NOTIFICATION_PRESENTED"
    const val STAGE_SOUND = "SOUND"
    const val STAGE_FULL_SCREEN = "FULL_SCREEN"
    const val STAGE_SURFACE_DISPLAYED = "SURFACE_DISPLAYED"
    const val STAGE_RECEIPT_LOCAL = "RECEIPT_LOCAL"
    const val STAGE_RECEIPT_QUEUED = "RECEIPT_QUEUED"
    const val STAGE_RECEIPT_CONFIRMED = "RECEIPT_CONFIRMED"

    /**
     * Statuses pass through safeStatus, so other strings are accepted, upper-cased and sanitized
     * rather than rejected.
     */
    const val STATUS_PASS = "PASS"
    const val STATUS_BLOCKED = "BLOCKED"
    const val STATUS_PENDING = "PENDING"
    const val STATUS_INFO = "INFO"
    const val STATUS_NOT_APPLICABLE = "N_A"

    /**
     * Rows and action links are stored as JSON array strings under two keys in this single
     * preferences file.
     */
    private const val PREFS = "yoren_incoming_diagnostics_r678"
    private const val KEY_ROWS = "rows_json"
    private const val KEY_ACTION_LINKS = "receipt_action_links_json"
    /**
     * Both caps apply on load and on save; when exceeded, the entries with the oldest timestamps
     * are dropped first.
     */
    private const val MAX_ROWS = 48
    private const val MAX_ACTION_LINKS = 96
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. Every load filters out older entries, so they
     * disappear at the next save.
     */
    private const val RETENTION_MS = 7L * 24L * 60L * 60L * 1000L

    data class EventIdentity(
        val eventRef: String,
        val routeType: String,
        val source: String,
    )

    /**
     * Loads all live rows, finds or creates the row for this event, overwrites one stage entry and
     * writes the whole list back. It returns silently on a blank ref or a route with no kind. A
     * row's kind and creation time are fixed when it is first made.
     */
    @Synchronized
    fun record(
        context: Context,
        eventRefRaw: String,
        routeTypeRaw: String,
        sourceRaw: String,
        stage: String,
        status: String = STATUS_PASS,
        detailCode: String = "",
        nowMs: Long = System.currentTimeMillis(),
        captureEnvironment: Boolean = false,
    ) {
        val eventRef = eventRefRaw.trim()
        if (eventRef.isBlank()) return
        val routeType = safeRoute(routeTypeRaw)
        /**
         * For example, "call_ended" contains "end", so it matches no kind and nothing is recorded.
         */
        val kind = kindForRoute(routeType) ?: return
        val source = when (sourceRaw) {
            SOURCE_FCM, SOURCE_LOCAL -> sourceRaw
            else -> SOURCE_UNKNOWN
        }
        /**
         * Rows are matched only by this hash, so one trimmed ref always reaches the same row,
         * whatever route or source later calls pass.
         */
        val eventHash = sha256(eventRef)
        val app = context.applicationContext
        val rows = loadRows(app, nowMs).toMutableList()
        val index = rows.indexOfFirst { it.optString("event_hash") == eventHash }
        val row = if (index >= 0) rows[index] else JSONObject()
            .put("event_hash", eventHash)
            .put("kind", kind)
            .put("route", routeType)
            .put("source", source)
            .put("created_at_ms", nowMs)
            .put("stages", JSONObject())
        /**
         * The source can move up from UNKNOWN but is never replaced once set, so the wrappers'
         * SOURCE_UNKNOWN never erases an FCM or LOCAL tag.
         */
        if (row.optString("source") == SOURCE_UNKNOWN && source != SOURCE_UNKNOWN) {
            row.put("source", source)
        }
        if (row.optString("route").isBlank() && routeType.isNotBlank()) {
            row.put("route", routeType)
        }
        row.put("updated_at_ms", nowMs)
        val stages = row.optJSONObject("stages") ?: JSONObject().also { row.put("stages", it) }
        val previous = stages.optJSONObject(stage)
        /**
         * A stage recorded for the third time finds a previous count of 2 and stores 3; the stored
         * value stops at 999.
         */
        val count = (previous?.optInt("count", 0) ?: 0) + 1
        stages.put(
            stage,
            JSONObject()
                .put("status", safeStatus(status))
                .put("detail_code", safeDetail(detailCode))
                .put("at_ms", nowMs)
                .put("count", count.coerceAtMost(999)),
        )
        /**
         * The environment is captured when the row first gets one or when the caller asks.
         * recordFcmReceived asks, so it replaces any earlier capture.
         */
        if (captureEnvironment || row.optJSONObject("environment") == null) {
            row.put("environment", environmentSnapshot(app))
        }
        if (index >= 0) rows[index] = row else rows.add(row)
        /**
         * Sorting by updated_at_ms before truncating keeps the row just touched; with 49 rows, the
         * least recently updated is dropped.
         */
        saveRows(app, rows.sortedByDescending { it.optLong("updated_at_ms") }.take(MAX_ROWS))
    }

    /**
     * Two separate load/save cycles. Passing SOURCE_FCM upgrades a row that an earlier stage
     * created as UNKNOWN.
     */
    fun recordFcmReceived(context: Context, eventRef: String, routeType: String) {
        record(context, eventRef, routeType, SOURCE_FCM, STAGE_FCM_RECEIVED, captureEnvironment = true)
        record(context, eventRef, routeType, SOURCE_FCM, STAGE_NATIVE_HANDLER)
    }

    fun recordNotificationPresented(
        context: Context,
        eventRef: String,
        routeType: String,
        notificationId: Int,
    ) {
        val app = context.applicationContext
        // A failing app-level query counts as enabled, but a failing channel lookup below yields
        // false and so BLOCKED.
        val appEnabled = runCatching { NotificationManagerCompat.from(app).areNotificationsEnabled() }.getOrDefault(true)
        var channelEnabled = true
        // Notification channels exist only from API 26. On older devices, or for routes with no
        // channel, channelEnabled stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = channelForRoute(routeType)
            if (!channelId.isNullOrBlank()) {
                channelEnabled = runCatching {
                    val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    val channel = manager.getNotificationChannel(channelId)
                    channel != null && channel.importance != NotificationManager.IMPORTANCE_NONE
                }.getOrDefault(false)
            }
        }
        val status = if (appEnabled && channelEnabled) STATUS_PASS else STATUS_BLOCKED
        // App-level disablement takes precedence over the channel check. Negative ids are clamped,
        // so -5 gives "notify_api_posted_0".
        val detail = when {
            !appEnabled -> "app_notifications_disabled"
            !channelEnabled -> "channel_disabled"
            else -> "notify_api_posted_${notificationId.coerceAtLeast(0)}"
        }
        record(app, eventRef, routeType, SOURCE_UNKNOWN, STAGE_NOTIFICATION_PRESENTED, status, detail)
    }

    fun recordSound(context: Context, eventRef: String, routeType: String, status: String, detailCode: String) {
        record(context, eventRef, routeType, SOURCE_UNKNOWN, STAGE_SOUND, status, detailCode)
    }

    fun recordFullScreen(context: Context, eventRef: String, routeType: String, eligible: Boolean?, requested: Boolean = false) {
        val status = when (eligible) {
            true -> STATUS_PASS
            false -> STATUS_BLOCKED
            null -> STATUS_NOT_APPLICABLE
        }
        // "requested" wins whenever eligible is non-null, so eligible=false with requested=true
        // stores BLOCKED with detail "requested".
        val detail = when {
            eligible == null -> "not_applicable"
            requested -> "requested"
            eligible -> "eligible_not_requested"
            else -> "not_eligible"
        }
        record(context, eventRef, routeType, SOURCE_UNKNOWN, STAGE_FULL_SCREEN, status, detail)
    }

    fun recordSurfaceDisplayed(context: Context, eventRef: String, routeType: String) {
        record(context, eventRef, routeType, SOURCE_UNKNOWN, STAGE_SURFACE_DISPLAYED, STATUS_PASS, "activity_resumed")
    }

    fun recordLocalReceipt(context: Context, eventRef: String, routeType: String, state: String) {
        // The state is upper-cased by safeState, then lower-cased again by safeDetail inside
        // record, so "Delivered" is stored as "delivered".
        record(context, eventRef, routeType, SOURCE_UNKNOWN, STAGE_RECEIPT_LOCAL, STATUS_PASS, safeState(state))
    }

    /**
     * Replaces any existing link for the same action hash, saves the links, then marks the event
     * RECEIPT_QUEUED as PENDING. The nested record call takes the same object monitor again, which
     * the JVM allows because monitors are reentrant.
     */
    @Synchronized
    fun linkQueuedReceipt(
        context: Context,
        actionIdRaw: String,
        eventRefRaw: String,
        routeTypeRaw: String,
        state: String,
    ) {
        val actionId = actionIdRaw.trim()
        val eventRef = eventRefRaw.trim()
        if (actionId.isBlank() || eventRef.isBlank()) return
        val routeType = safeRoute(routeTypeRaw)
        if (kindForRoute(routeType) == null) return
        val app = context.applicationContext
        val now = System.currentTimeMillis()
        val actionHash = sha256(actionId)
        val eventHash = sha256(eventRef)
        val links = loadLinks(app, now).toMutableList()
        // Re-linking an action id moves it to the new event instead of keeping duplicates.
        links.removeAll { it.optString("action_hash") == actionHash }
        links.add(
            JSONObject()
                .put("action_hash", actionHash)
                .put("event_hash", eventHash)
                .put("route", routeType)
                .put("state", safeState(state))
                .put("created_at_ms", now),
        )
        // The newest 96 links by creation time are kept.
        saveLinks(app, links.sortedByDescending { it.optLong("created_at_ms") }.take(MAX_ACTION_LINKS))
        record(app, eventRef, routeType, SOURCE_UNKNOWN, STAGE_RECEIPT_QUEUED, STATUS_PENDING, safeState(state))
    }

    /**
     * Resolves the action through its link and stamps RECEIPT_CONFIRMED on the linked row. It
     * returns silently if the link never existed, has aged past retention or was pushed out by the
     * cap. The link is not removed, so repeated confirmations raise the stage count.
     */
    @Synchronized
    fun recordReceiptConfirmed(context: Context, actionIdRaw: String, receiptIdRaw: String = "") {
        val actionId = actionIdRaw.trim()
        if (actionId.isBlank()) return
        val app = context.applicationContext
        val now = System.currentTimeMillis()
        val actionHash = sha256(actionId)
        val links = loadLinks(app, now)
        val link = links.firstOrNull { it.optString("action_hash") == actionHash } ?: return
        val eventHash = link.optString("event_hash")
        val route = link.optString("route")
        if (eventHash.isBlank() || kindForRoute(route) == null) return
        recordByHash(
            context = app,
            eventHash = eventHash,
            routeType = route,
            stage = STAGE_RECEIPT_CONFIRMED,
            status = STATUS_PASS,
            detailCode = if (receiptIdRaw.isBlank()) "server_ack" else "server_ack_${sha256(receiptIdRaw).take(12)}",
            nowMs = now,
        )
    }

    /**
     * Unlike record, this never creates a row and leaves source, route, kind and environment
     * untouched; it only updates a stage on an existing row.
     */
    @Synchronized
    private fun recordByHash(
        context: Context,
        eventHash: String,
        routeType: String,
        stage: String,
        status: String,
        detailCode: String,
        nowMs: Long,
    ) {
        val app = context.applicationContext
        val rows = loadRows(app, nowMs).toMutableList()
        val index = rows.indexOfFirst { it.optString("event_hash") == eventHash }
        // If the row expired or was evicted while its link survived, the confirmation is dropped.
        if (index < 0) return
        val row = rows[index]
        val stages = row.optJSONObject("stages") ?: JSONObject().also { row.put("stages", it) }
        stages.put(
            stage,
            JSONObject()
                .put("status", safeStatus(status))
                .put("detail_code", safeDetail(detailCode))
                .put("at_ms", nowMs)
                .put("count", ((stages.optJSONObject(stage)?.optInt("count", 0) ?: 0) + 1).coerceAtMost(999)),
        )
        row.put("updated_at_ms", nowMs)
        rows[index] = row
        saveRows(app, rows.sortedByDescending { it.optLong("updated_at_ms") }.take(MAX_ROWS))
    }

    /**
     * Detail covers only the 12 most recently updated rows, and by_kind counts only those.
     * event_count and the source counts cover every retained row, up to 48.
     */
    @Synchronized
    fun snapshot(context: Context, nowMs: Long = System.currentTimeMillis()): JSONObject {
        val app = context.applicationContext
        val rows = loadRows(app, nowMs)
        val recent = JSONArray()
        val byKind = JSONObject()
        rows.take(12).forEach { row ->
            val kind = row.optString("kind")
            byKind.put(kind, byKind.optInt(kind, 0) + 1)
            recent.put(
                JSONObject()
                    .put("event_hash", row.optString("event_hash").take(12))
                    .put("kind", kind)
                    .put("source", row.optString("source"))
                    .put("created_at_ms", row.optLong("created_at_ms"))
                    .put("updated_at_ms", row.optLong("updated_at_ms"))
                    .put("environment", row.optJSONObject("environment") ?: JSONObject())
                    .put("stages", row.optJSONObject("stages") ?: JSONObject()),
            )
        }
        // The privacy flags are hard-coded literals, not computed from the stored data.
        return JSONObject()
            .put("release", RELEASE)
            .put("fix", FIX)
            .put("contract_version", CONTRACT_VERSION)
            .put("privacy_safe", true)
            .put("payload_body_stored", false)
            .put("fcm_token_stored", false)
            .put("raw_event_id_stored", false)
            .put("retention_ms", RETENTION_MS)
            .put("event_count", rows.size)
            .put("real_fcm_count", rows.count { it.optString("source") == SOURCE_FCM })
            .put("local_self_test_count", rows.count { it.optString("source") == SOURCE_LOCAL })
            .put("by_kind", byKind)
            .put("recent", recent)
            .put("current_environment", environmentSnapshot(app))
    }

    /**
     * Drops LOCAL_SELF_TEST rows while leaving action links in place. Because loadRows prunes
     * expired rows, this save also removes those.
     */
    @Synchronized
    fun clearLocalSelfTests(context: Context) {
        val app = context.applicationContext
        val now = System.currentTimeMillis()
        val rows = loadRows(app, now).filterNot { it.optString("source") == SOURCE_LOCAL }
        saveRows(app, rows)
    }

    /**
     * The first matching branch wins. "call_order" is CALL, "job_offer_message" is DRIVER_OFFER,
     * and "order_status" matches nothing and returns null. Input is trimmed and lower-cased here,
     * so it accepts unsanitized routes.
     */
    fun kindForRoute(routeTypeRaw: String): String? {
        val route = routeTypeRaw.trim().lowercase()
        return when {
            route in setOf("incoming_call", "call_incoming", "incoming_video_call", "incoming_audio_call") || (route.contains("call") && !route.contains("end")) -> "CALL"
            route in setOf("driver_offer", "driver_job", "job_offer", "trip_offer", "incoming_job") || route.contains("driver_offer") || route.contains("job_offer") -> "DRIVER_OFFER"
            route in setOf("order_new", "incoming_order", "store_order", "new_order") || (route.contains("order") && !route.contains("status") && !route.contains("payment")) -> "STORE_ORDER"
            route in setOf("incoming_message", "mess_message", "message", "message_notify", "chat_message") || route.contains("message") || route.startsWith("mess_") -> "MESSAGE"
            else -> null
        }
    }

    /**
     * Gives the channel id that recordNotificationPresented checks for each kind; routes with no
     * kind get null.
     */
    private fun channelForRoute(routeTypeRaw: String): String? = when (kindForRoute(routeTypeRaw)) {
        "CALL" -> "lk24h_incoming_calls_v2"
        "MESSAGE" -> "lk24h_incoming_messages_v2"
        "DRIVER_OFFER" -> "lk24h_driver_offers_r686"
        "STORE_ORDER" -> "lk24h_incoming_orders_r686"
        else -> null
    }

    /**
     * Each probe falls back to a fixed value if it throws: foreground false, keyguard false,
     * interactive true, saver false, notifications true, DND 0 and ringer -1. The value -1 is
     * outside AudioManager's ringer modes, so it marks a failed read.
     */
    private fun environmentSnapshot(context: Context): JSONObject {
        val app = context.applicationContext
        val appProcessForeground = runCatching {
            val info = ActivityManager.RunningAppProcessInfo()
            // getMyMemoryState fills in this process's own importance; both foreground and visible
            // count as foreground here.
            ActivityManager.getMyMemoryState(info)
            info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
        }.getOrDefault(false)
        val keyguardLocked = runCatching { (app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked }.getOrDefault(false)
        val powerManager = app.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val screenInteractive = runCatching { powerManager?.isInteractive ?: true }.getOrDefault(true)
        val batterySaver = runCatching { powerManager?.isPowerSaveMode ?: false }.getOrDefault(false)
        val notificationsEnabled = runCatching { NotificationManagerCompat.from(app).areNotificationsEnabled() }.getOrDefault(true)
        val notificationManager = app.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        val dndFilter = runCatching { notificationManager?.currentInterruptionFilter ?: 0 }.getOrDefault(0)
        val ringerMode = runCatching { (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode }.getOrDefault(-1)
        val network = networkLabel(app)
        return JSONObject()
            .put("sdk", Build.VERSION.SDK_INT)
            .put("manufacturer", safeDevice(Build.MANUFACTURER))
            .put("model", safeDevice(Build.MODEL))
            .put("app_process_foreground", appProcessForeground)
            .put("screen_interactive", screenInteractive)
            .put("keyguard_locked", keyguardLocked)
            .put("battery_saver", batterySaver)
            .put("notifications_enabled", notificationsEnabled)
            .put("dnd_filter", dndFilter)
            .put("ringer_mode", ringerMode)
            .put("network", network)
    }

    private fun networkLabel(context: Context): String = runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        // Wi-Fi is checked first, so a network with both Wi-Fi and cellular transports reports
        // WIFI. No active network gives NONE, and any exception gives UNKNOWN.
        when {
            caps == null -> "NONE"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            else -> "OTHER"
        }
    }.getOrDefault("UNKNOWN")

    /**
     * Corrupt stored JSON becomes an empty list, and the next save overwrites it. Age uses
     * updated_at_ms, falling back to created_at_ms. Rows with no positive timestamp are dropped,
     * while future-dated rows have a negative age and are kept.
     */
    private fun loadRows(context: Context, nowMs: Long): List<JSONObject> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ROWS, "[]") ?: "[]"
        val arr = runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
        val out = ArrayList<JSONObject>()
        for (i in 0 until arr.length()) {
            val row = arr.optJSONObject(i) ?: continue
            val updated = row.optLong("updated_at_ms", row.optLong("created_at_ms"))
            if (updated > 0L && nowMs - updated <= RETENTION_MS) out.add(row)
        }
        return out.sortedByDescending { it.optLong("updated_at_ms") }.take(MAX_ROWS)
    }

    /**
     * commit writes synchronously before returning; its boolean result is ignored.
     */
    private fun saveRows(context: Context, rows: List<JSONObject>) {
        val arr = JSONArray()
        rows.take(MAX_ROWS).forEach { arr.put(it) }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ROWS, arr.toString())
            .commit()
    }

    /**
     * Links age only by created_at_ms, so a link expires seven days after it was made, even if its
     * event row is still being updated.
     */
    private fun loadLinks(context: Context, nowMs: Long): List<JSONObject> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ACTION_LINKS, "[]") ?: "[]"
        val arr = runCatching { JSONArray(raw) }.getOrElse { JSONArray() }
        val out = ArrayList<JSONObject>()
        for (i in 0 until arr.length()) {
            val row = arr.optJSONObject(i) ?: continue
            val created = row.optLong("created_at_ms")
            if (created > 0L && nowMs - created <= RETENTION_MS) out.add(row)
        }
        return out.sortedByDescending { it.optLong("created_at_ms") }.take(MAX_ACTION_LINKS)
    }

    private fun saveLinks(context: Context, rows: List<JSONObject>) {
        val arr = JSONArray()
        rows.take(MAX_ACTION_LINKS).forEach { arr.put(it) }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ACTION_LINKS, arr.toString())
            .commit()
    }

    /**
     * For example, " Incoming Call " becomes "incoming_call". Any character outside the allowed
     * set becomes an underscore, and the result is cut to 64 characters.
     */
    private fun safeRoute(raw: String): String = raw.trim().lowercase()
        .replace(Regex("[^a-z0-9_.:-]"), "_")
        .take(64)

    private fun safeStatus(raw: String): String = raw.trim().uppercase()
        .replace(Regex("[^A-Z0-9_.:-]"), "_")
        .take(32)

    private fun safeState(raw: String): String = raw.trim().uppercase()
        .replace(Regex("[^A-Z0-9_.:-]"), "_")
        .take(48)

    private fun safeDetail(raw: String): String = raw.trim().lowercase()
        .replace(Regex("[^a-z0-9_.:-]"), "_")
        .take(96)

    /**
     * Unlike the other sanitizers, this keeps case, spaces and parentheses; null becomes an empty
     * string.
     */
    private fun safeDevice(raw: String?): String = (raw ?: "").trim()
        .replace(Regex("[^A-Za-z0-9 ._()/-]"), "_")
        .take(80)

    /**
     * Produces 64 lowercase hex characters; "%02x" formats each signed byte as two digits.
     */
    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return bytes.joinToString(separator = "") { "%02x".format(it) }
    }
}
