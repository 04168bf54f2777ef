/*
 * Keeps a capped, rolling journal of app health events as one JSON array in private
 * SharedPreferences and summarizes it on demand. Callers add events through record, either
 * directly or through recordAsync on a single background thread. Each write rereads the whole
 * array, drops rows older than seven days, appends the new row and keeps only the newest 128.
 * snapshot first calls capturePreviousExit, so the platform's latest reported process exit is
 * added as an event, then counts rows by type and state over the last 24 hours. Storage reads and
 * writes run inside methods synchronized on the object, so read-modify-write cycles don't
 * interleave.
 */
package com.evdatra.app

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.net.Uri
import android.os.Build
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** B13: bounded, PII-safe local journal plus best-effort historical ApplicationExitInfo reconciliation.
It never stores payloads, account/device identifiers, authorization material, phone, address or exact business IDs. */
object ProductionObservabilityJournal {
    private const val PREFS = "lk24h_production_observability_b13"
    private const val KEY_EVENTS = "events_json"
    private const val KEY_LAST_EXIT_TS = "last_exit_timestamp_ms"
    private const val MAX_EVENTS = 128
    /**
     * This is 7 × 24 × 60 × 60,000 = 604,800,000 ms, or seven days; a row whose at_ms is below now
     * minus this is dropped on the next write.
     */
    private const val MAX_AGE_MS = 7L * 24L * 60L * 60_000L
    /**
     * One daemon thread runs queued writes in submission order and does not keep the process
     * alive.
     */
    private val asyncWriter: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "yoren-b13-observability-io").apply { isDaemon = true }
    }

    /**
     * Detail keys are lowercased and dropped if they contain any of these substrings, so
     * "deviceModel" and "hostname" are both rejected ("device", "name").
     */
    private val blockedKeyParts = listOf(
        "token", "cookie", "session", "authorization", "payload", "message", "body",
        "phone", "address", "name", "email", "account", "device", "order_id", "job_id",
        "offer_id", "trip_id", "url", "query", "csrf",
    )

    /**
     * The application context is taken before the hop so the queued task holds no Activity, and
     * nowMs is evaluated at call time, so the stored timestamp is the enqueue time; any exception,
     * including JSONException, is swallowed by runCatching.
     */
    fun recordAsync(
        context: Context,
        eventType: String,
        state: String,
        code: String = "",
        durationMs: Long = -1L,
        httpStatus: Int = 0,
        detail: JSONObject = JSONObject(),
        nowMs: Long = System.currentTimeMillis(),
    ) {
        val appContext = context.applicationContext
        asyncWriter.execute {
            runCatching {
                record(
                    context = appContext,
                    eventType = eventType,
                    state = state,
                    code = code,
                    durationMs = durationMs,
                    httpStatus = httpStatus,
                    detail = detail,
                    nowMs = nowMs,
                )
            }
        }
    }

    @Synchronized
    @Throws(JSONException::class)
    fun record(
        context: Context,
        eventType: String,
        state: String,
        code: String = "",
        durationMs: Long = -1L,
        httpStatus: Int = 0,
        detail: JSONObject = JSONObject(),
        nowMs: Long = System.currentTimeMillis(),
    ) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing or unparsable stored value falls back to an empty array, so a corrupt blob is
        // overwritten by this write instead of failing it.
        val raw = runCatching { JSONArray(prefs.getString(KEY_EVENTS, "[]") ?: "[]") }.getOrDefault(JSONArray())
        val minTs = nowMs - MAX_AGE_MS
        val kept = ArrayList<JSONObject>()
        for (index in 0 until raw.length()) {
            val row = raw.optJSONObject(index) ?: continue
            // A row without at_ms reads as 0 and is pruned; rows with future timestamps are always
            // kept.
            if (row.optLong("at_ms") >= minTs) kept.add(row)
        }
        // durationMs below -1 is clamped to -1, and httpStatus is clamped to 0..599, so 700 is
        // stored as 599.
        kept.add(JSONObject()
            .put("event_type", safeAtom(eventType, 64))
            .put("state", safeAtom(state, 48))
            .put("code", safeAtom(code, 96))
            .put("duration_ms", durationMs.coerceAtLeast(-1L))
            .put("http_status", httpStatus.coerceIn(0, 599))
            .put("at_ms", nowMs)
            .put("detail", sanitizeDetail(detail))
            .put("local_only", true))
        val output = JSONArray()
        // The cap applies after appending, so with 128 stored rows the oldest is dropped to admit
        // the new one; apply() persists to disk asynchronously.
        kept.takeLast(MAX_EVENTS).forEach { output.put(it) }
        prefs.edit().putString(KEY_EVENTS, output.toString()).apply()
    }

    @Synchronized
    @Throws(JSONException::class)
    fun capturePreviousExit(context: Context) {
        // getHistoricalProcessExitReasons requires API level 30.
        if (Build.VERSION.SDK_INT < 30) return
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val latest = prefs.getLong(KEY_LAST_EXIT_TS, 0L)
        val manager = app.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return
        val exits = runCatching {
            // A pid of 0 matches any process of this package, and maxNum 1 asks only for the
            // newest record.
            manager.getHistoricalProcessExitReasons(app.packageName, 0, 1)
        }.getOrDefault(emptyList())
        val newest = exits.firstOrNull() ?: return
        // The stored timestamp acts as a watermark, so each exit is journaled at most once; on
        // first run the watermark is 0 and the newest exit is recorded.
        if (newest.timestamp <= latest) return
        // The watermark is committed synchronously before recording, so if record throws
        // afterwards, this exit is not retried.
        prefs.edit().putLong(KEY_LAST_EXIT_TS, newest.timestamp).commit()
        val abnormal = newest.reason in setOf(
            ApplicationExitInfo.REASON_CRASH,
            ApplicationExitInfo.REASON_CRASH_NATIVE,
            ApplicationExitInfo.REASON_ANR,
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE,
        )
        record(app,
            eventType = "process_exit",
            state = if (abnormal) "ABNORMAL" else "NORMAL_OR_SYSTEM",
            code = exitReason(newest.reason),
            detail = JSONObject()
                .put("importance", newest.importance)
                .put("pss_kb", newest.pss.toLong().coerceAtLeast(0L))
                .put("rss_kb", newest.rss.toLong().coerceAtLeast(0L)),
            nowMs = newest.timestamp)
    }

    @Synchronized
    @Throws(JSONException::class)
    fun snapshot(context: Context, nowMs: Long = System.currentTimeMillis()): JSONObject {
        // A snapshot can itself write, because it may first append a newly seen process exit.
        capturePreviousExit(context)
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val raw = runCatching { JSONArray(prefs.getString(KEY_EVENTS, "[]") ?: "[]") }.getOrDefault(JSONArray())
        val dayAgo = nowMs - 86_400_000L
        var total = 0
        var last = 0
        var errors = 0
        var abnormalExits = 0
        var rendererGone = 0
        var notifDuplicate = 0
        var workerRetries = 0
        // latest spans all stored rows, not just the last 24 hours, and stays 0 when the journal
        // is empty.
        var latest = 0L
        val recent = JSONArray()
        val rows = ArrayList<JSONObject>()
        for (index in 0 until raw.length()) {
            val row = raw.optJSONObject(index) ?: continue
            rows.add(row)
            val ts = row.optLong("at_ms")
            total++
            latest = maxOf(latest, ts)
            if (ts >= dayAgo) {
                last++
                val type = row.optString("event_type")
                val state = row.optString("state")
                // This generic counter spans every event type, so an ABNORMAL process exit
                // increments both errors and abnormalExits.
                if (state in setOf("ERROR", "FAILED", "ABNORMAL", "RETRY")) errors++
                if (type == "process_exit" && state == "ABNORMAL") abnormalExits++
                if (type == "webview_renderer" && state == "GONE") rendererGone++
                if (type == "notification_delivery" && state == "DROPPED_DUPLICATE") notifDuplicate++
                if (type == "background_worker" && state in setOf("FAILED", "RETRY")) workerRetries++
            }
        }
        // These are the last 20 rows in storage order, reversed; storage order is append order,
        // and exit events carry past timestamps, so the list is not strictly sorted by at_ms.
        rows.takeLast(20).asReversed().forEach { recent.put(it) }
        return JSONObject()
            .put("ok", true)
            .put("release", "LK24H_APP_PRODUCTION_OBSERVABILITY_APP_HEALTH_B13_R1_FIXED_R1")
            .put("contract_version", "LK24H_PRODUCTION_OBSERVABILITY_CONTRACT_V1")
            .put("event_count", total)
            .put("last_24h", last)
            .put("errors_24h", errors)
            .put("abnormal_exits_24h", abnormalExits)
            .put("webview_renderer_gone_24h", rendererGone)
            .put("notification_duplicates_blocked_24h", notifDuplicate)
            .put("worker_failures_24h", workerRetries)
            .put("latest_event_at_ms", latest)
            .put("recent_events", recent)
            .put("max_events", MAX_EVENTS)
            .put("max_age_ms", MAX_AGE_MS)
            .put("local_only", true)
            .put("server_ingest_enabled", false)
            .put("sensitive_payload_allowed", false)
            .put("database_migration", false)
            .put("business_mutation", false)
    }

    fun routeLabel(rawUrl: String?): String {
        val uri = runCatching { Uri.parse(rawUrl.orEmpty()) }.getOrNull() ?: return "/"
        val parts = uri.pathSegments.take(3).map { segment ->
            when {
                segment.matches(Regex("^[0-9]+$")) -> ":id"
                segment.matches(Regex("^[0-9a-fA-F-]{16,}$")) -> ":key"
                else -> safeAtom(segment, 40)
            }
        }.filter { it.isNotBlank() }
        return "/" + parts.joinToString("/")
    }

    @Throws(JSONException::class)
    private fun sanitizeDetail(source: JSONObject): JSONObject {
        val out = JSONObject()
        val keys = source.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val lower = key.lowercase(Locale.ROOT)
            // Blocked keys are checked on the raw key before sanitizing.
            if (blockedKeyParts.any { lower.contains(it) }) continue
            val safeKey = safeAtom(key, 48)
            if (safeKey.isBlank()) continue
            // Only boolean and numeric values and strings are copied; nested objects, arrays and
            // null values are dropped.
            when (val value = source.opt(key)) {
                is Boolean, is Int, is Long, is Double -> out.put(safeKey, value)
                is Float -> out.put(safeKey, value.toDouble())
                is String -> out.put(safeKey, safeAtom(value, 120))
            }
        }
        return out
    }

    /**
     * Tabs and line breaks become spaces and http(s) URLs become "[url]" before trimming, and
     * truncation comes last, so the length limit applies to the rewritten text.
     */
    private fun safeAtom(value: String, max: Int): String =
        value.replace(Regex("[\\r\\n\\t]"), " ").replace(Regex("https?://\\S+", RegexOption.IGNORE_CASE), "[url]").trim().take(max)

    private fun exitReason(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_ANR -> "ANR"
        ApplicationExitInfo.REASON_CRASH -> "CRASH"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
        ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
        else -> "REASON_$reason"
    }
}
