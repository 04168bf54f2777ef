/*
 * Keeps the set of active foreground sessions in private SharedPreferences as one JSON array
 * string, together with start and stop counters and the last error text. Every public mutator
 * reads the whole array into a LinkedHashMap through readMap, changes that map, and writes the
 * whole array back through writeMap. @Synchronized on the object serializes these
 * read-modify-write cycles within the process. active also deletes expired entries from storage,
 * and snapshot is built on active, so its output never lists an expired session.
 */
package com.evdatra.app

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ActiveSessionForegroundStoreB43 {
    private const val PREFS = "lk24h_active_session_foreground_b43"
    private const val KEY_SESSIONS = "sessions"
    private const val KEY_START_COUNT = "start_count"
    private const val KEY_STOP_COUNT = "stop_count"
    private const val KEY_LAST_ERROR = "last_error"
    private const val KEY_LAST_ERROR_AT = "last_error_at"

    data class Record(
        val kind: ActiveSessionForegroundContractB43.Kind,
        val sessionId: String,
        val label: String,
        val startedAtMs: Long,
        val expiresAtMs: Long,
        val jobId: Long = 0L,
        val returnUrl: String = "",
        val usesCamera: Boolean = false,
        val usesMicrophone: Boolean = false
    ) {
        /**
         * Map key built from kind wire and session id, so the same session id under two kinds
         * gives two entries; remove rebuilds this same format, so the two must change together.
         */
        val key: String get() = "${kind.wire}:$sessionId"

        /**
         * Field names here must match those fromJson reads; returnUrl is cut to 300 characters on
         * write and again on read.
         */
        fun toJson(): JSONObject = JSONObject()
            .put("kind", kind.wire)
            .put("session_id", sessionId)
            .put("label", label)
            .put("started_at_ms", startedAtMs)
            .put("expires_at_ms", expiresAtMs)
            .put("job_id", jobId)
            .put("return_url", returnUrl.take(300))
            .put("uses_camera", usesCamera)
            .put("uses_microphone", usesMicrophone)

        companion object {
            // A null result makes readMap drop the stored entry, which happens for a kind fromWire
            // does not recognise and for invalid timestamps.
            fun fromJson(obj: JSONObject): Record? {
                val kind = ActiveSessionForegroundContractB43.Kind.fromWire(obj.optString("kind")) ?: return null
                val session = ActiveSessionForegroundContractB43.safeSessionId(obj.optString("session_id"))
                val started = obj.optLong("started_at_ms", 0L)
                val expires = obj.optLong("expires_at_ms", 0L)
                // A missing or non-positive start is rejected, and so is any expiry not strictly
                // after start: started 1000 with expires 1000 is dropped, while expires 1001 is
                // kept.
                if (started <= 0L || expires <= started) return null
                // When uses_camera is missing, only LIVE implies camera; when uses_microphone is
                // missing, CALL and LIVE imply it; a negative job_id becomes 0.
                return Record(
                    kind = kind,
                    sessionId = session,
                    label = ActiveSessionForegroundContractB43.safeLabel(obj.optString("label"), kind.title),
                    startedAtMs = started,
                    expiresAtMs = expires,
                    jobId = obj.optLong("job_id", 0L).coerceAtLeast(0L),
                    returnUrl = obj.optString("return_url").trim().take(300),
                    usesCamera = if (obj.has("uses_camera")) obj.optBoolean("uses_camera", false) else kind == ActiveSessionForegroundContractB43.Kind.LIVE,
                    usesMicrophone = if (obj.has("uses_microphone")) obj.optBoolean("uses_microphone", false) else kind == ActiveSessionForegroundContractB43.Kind.CALL || kind == ActiveSessionForegroundContractB43.Kind.LIVE
                )
            }
        }
    }

    /**
     * Replaces any record with the same key, so putting an existing session again overwrites it
     * and still adds 1 to start_count.
     */
    @Synchronized
    fun put(context: Context, record: Record) {
        val map = readMap(context)
        map[record.key] = record
        writeMap(context, map)
        val prefs = prefs(context)
        prefs.edit().putLong(KEY_START_COUNT, prefs.getLong(KEY_START_COUNT, 0L) + 1L).apply()
    }

    @Synchronized
    fun remove(context: Context, kind: ActiveSessionForegroundContractB43.Kind, sessionId: String): Boolean {
        val map = readMap(context)
        // The id goes through safeSessionId, the same normalization fromJson applies to stored
        // ids, so the rebuilt key matches keys readMap produced.
        val removed = map.remove("${kind.wire}:${ActiveSessionForegroundContractB43.safeSessionId(sessionId)}") != null
        // When the key was absent, nothing is written and stop_count is left unchanged.
        if (removed) {
            writeMap(context, map)
            val prefs = prefs(context)
            prefs.edit().putLong(KEY_STOP_COUNT, prefs.getLong(KEY_STOP_COUNT, 0L) + 1L).apply()
        }
        return removed
    }

    @Synchronized
    fun removeKind(context: Context, kind: ActiveSessionForegroundContractB43.Kind): Int {
        val map = readMap(context)
        val removing = map.filterValues { it.kind == kind }.keys.toList()
        removing.forEach { map.remove(it) }
        if (removing.isNotEmpty()) {
            writeMap(context, map)
            val prefs = prefs(context)
            // stop_count grows by the number removed; removing three records of one kind adds 3.
            prefs.edit().putLong(KEY_STOP_COUNT, prefs.getLong(KEY_STOP_COUNT, 0L) + removing.size).apply()
        }
        return removing.size
    }

    @Synchronized
    fun active(context: Context, nowMs: Long = System.currentTimeMillis()): List<Record> {
        val map = readMap(context)
        // Expiry is inclusive: a record whose expiresAtMs equals nowMs counts as expired and is
        // deleted from storage, not just left out of the result.
        val expired = map.filterValues { it.expiresAtMs <= nowMs }.keys.toList()
        if (expired.isNotEmpty()) {
            expired.forEach { map.remove(it) }
            writeMap(context, map)
        }
        // Higher kind priority comes first, then earlier start; two records of equal priority
        // started at 100 and 50 come out as 50, then 100.
        return map.values.sortedWith(
            compareByDescending<Record> { it.kind.priority }.thenBy { it.startedAtMs }
        )
    }

    @Synchronized
    fun recordError(context: Context, code: String, message: String?) {
        // Trimmed code and message are joined with ": " and blank parts are skipped: code "E1"
        // with a null message stores "E1", and a blank code with message "x" stores "x"; the
        // result is capped at 300 characters.
        prefs(context).edit()
            .putString(KEY_LAST_ERROR, listOf(code.trim(), message.orEmpty().trim()).filter { it.isNotBlank() }.joinToString(": ").take(300))
            .putLong(KEY_LAST_ERROR_AT, System.currentTimeMillis())
            .apply()
    }

    @Throws(JSONException::class)
    fun snapshot(context: Context): JSONObject {
        // Because this goes through active, taking a snapshot also deletes expired records from
        // storage.
        val active = active(context)
        val sessions = JSONArray()
        // Each entry leaves out label and return_url and cuts session_id to 24 characters.
        active.forEach { record ->
            sessions.put(JSONObject()
                .put("kind", record.kind.wire)
                .put("session_id", record.sessionId.take(24))
                .put("started_at_ms", record.startedAtMs)
                .put("expires_at_ms", record.expiresAtMs)
                .put("job_id", record.jobId)
                .put("uses_camera", record.usesCamera)
                .put("uses_microphone", record.usesMicrophone))
        }
        val prefs = prefs(context)
        // Starts from the contract's snapshot object and adds this store's fields to it.
        return ActiveSessionForegroundContractB43.snapshot()
            .put("active_count", active.size)
            .put("active_sessions", sessions)
            .put("start_count", prefs.getLong(KEY_START_COUNT, 0L))
            .put("stop_count", prefs.getLong(KEY_STOP_COUNT, 0L))
            .put("last_error", prefs.getString(KEY_LAST_ERROR, "").orEmpty())
            .put("last_error_at", prefs.getLong(KEY_LAST_ERROR_AT, 0L))
    }

    /**
     * Every method reaches the same preferences file through the application context.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun readMap(context: Context): LinkedHashMap<String, Record> {
        val result = LinkedHashMap<String, Record>()
        val rawValue = prefs(context).getString(KEY_SESSIONS, "[]").orEmpty()
        // Stored text that does not parse gives an empty map instead of an exception, and the next
        // writeMap replaces that text.
        val arr = runCatching { JSONArray(rawValue) }.getOrDefault(JSONArray())
        for (i in 0 until arr.length()) {
            // Array items that are not objects are skipped.
            val item = arr.optJSONObject(i) ?: continue
            // A later item with a duplicate key overwrites the earlier one, and the LinkedHashMap
            // keeps the first item's position.
            Record.fromJson(item)?.let { result[it.key] = it }
        }
        return result
    }

    private fun writeMap(context: Context, map: Map<String, Record>) {
        val arr = JSONArray()
        // Writes in map insertion order; apply() persists asynchronously, and later reads in the
        // same process already see the new string.
        map.values.forEach { arr.put(it.toJson()) }
        prefs(context).edit().putString(KEY_SESSIONS, arr.toString()).apply()
    }
}
