/*
 * Keeps a persistent queue of "mark_read" and "mark_all_read" actions as a JSON array in private
 * SharedPreferences, together with the last remote state snapshot. Each queued action gets an id
 * hashed from the device identity, action type and notification id, so the same request cannot be
 * queued twice. Callers enqueue an action, which also asks the background scheduler to run now. A
 * processing pass then reads the due batch and reports each action back as confirmed, retried with
 * growing delays, or deferred after an auth failure. Every change does a full load, transform and
 * save of the array.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object MultiDeviceStateStore {
    private const val PREFS = "lk24h_multi_device_state_b17_v1"
    private const val KEY_QUEUE = "queue_json"
    private const val KEY_REMOTE = "snapshot_json"
    private const val MAX_ATTEMPTS = 6
    /**
     * Indexed by attempt count minus one, so the first retry waits 15 s and the sixth waits 6 h;
     * higher counts reuse the last entry.
     */
    private val RETRY_DELAYS = longArrayOf(
        15L * 1000L,
        60L * 1000L,
        5L * 60L * 1000L,
        30L * 60L * 1000L,
        2L * 60L * 60L * 1000L,
        6L * 60L * 60L * 1000L
    )

    data class Action(
        val id: String,
        val type: String,
        val notificationId: Long,
        val createdAt: Long,
        val attempts: Int,
        val nextAt: Long
    ) {
        fun json(): JSONObject = JSONObject()
            .put("id", id)
            .put("type", type)
            .put("notification_id", notificationId)
            .put("created_at", createdAt)
            .put("attempts", attempts)
            .put("next_at", nextAt)
    }

    @Synchronized
    fun enqueueRead(context: Context, notificationId: Long) {
        // Zero and negative ids are dropped here; 0 is only used internally as the notification id
        // for "mark_all_read".
        if (notificationId <= 0L) return
        enqueue(context, "mark_read", notificationId)
    }

    @Synchronized
    fun enqueueReadAll(context: Context) {
        enqueue(context, "mark_all_read", 0L)
    }

    private fun enqueue(context: Context, type: String, notificationId: Long) {
        val app = context.applicationContext
        val now = System.currentTimeMillis()
        val deviceId = CanonicalDeviceIdentity.getOrCreate(app)
        // Deterministic id per device/action/notification so repeated requests are deduplicated
        val id = "mds_" + sha256("$deviceId|$type|$notificationId").take(48)
        val current = load(app).toMutableList()
        // A duplicate leaves the existing entry's attempts and nextAt as they are and does not
        // trigger the scheduler again.
        if (current.any { it.id == id }) {
            return
        }
        current += Action(
            id = id,
            type = type,
            notificationId = notificationId,
            createdAt = now,
            attempts = 0,
            nextAt = now
        )
        // When the queue grows past MAX_QUEUE, the oldest entries at the front are discarded.
        save(app, current.takeLast(MultiDeviceStateContract.MAX_QUEUE))
        BackgroundTaskScheduler.enqueueMultiDeviceNow(app)
    }

    @Synchronized
    fun due(context: Context, now: Long = System.currentTimeMillis()): List<Action> {
        // Entries come back in stored order, which is insertion order, so the oldest due actions
        // fill the MAX_BATCH slots first.
        return load(context)
            .filter { it.nextAt <= now && it.attempts < MAX_ATTEMPTS }
            .take(MultiDeviceStateContract.MAX_BATCH)
    }

    @Synchronized
    fun confirmed(context: Context, id: String) {
        save(context, load(context).filter { it.id != id })
    }

    @Synchronized
    fun deferAuth(context: Context, id: String) {
        val now = System.currentTimeMillis()
        // Unlike retry(), this does not raise attempts, so auth failures never make an action run
        // out of tries; it only pushes nextAt 6 h ahead.
        save(context, load(context).map { action ->
            if (action.id != id) action
            else action.copy(nextAt = now + 6L * 60L * 60L * 1000L)
        }.takeLast(MultiDeviceStateContract.MAX_QUEUE))
    }

    @Synchronized
    fun retry(context: Context, id: String) {
        val now = System.currentTimeMillis()
        // Example: attempts 0 becomes 1 with nextAt = now + 15 s; attempts 5 becomes 6 and the
        // filter then removes the action from the queue.
        val updated = load(context).map { action ->
            if (action.id != id) action
            else action.copy(
                attempts = action.attempts + 1,
                nextAt = now + retryDelay(action.attempts + 1)
            )
        }.filter { it.attempts < MAX_ATTEMPTS }
        save(context, updated.takeLast(MultiDeviceStateContract.MAX_QUEUE))
    }

    @Synchronized
    fun recordSnapshot(context: Context, snapshot: JSONObject) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_REMOTE, snapshot.toString())
            .apply()
    }

    fun snapshot(context: Context): JSONObject {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A missing or unparsable stored snapshot becomes an empty object, so the fields below
        // fall back to 0 devices, not seen, and unread -1.
        val remote = runCatching { JSONObject(prefs.getString(KEY_REMOTE, "{}") ?: "{}") }
            .getOrElse { JSONObject() }
        return JSONObject()
            .put("ok", true)
            .put("contract_version", "LK24H_MULTI_DEVICE_STATE_CONTRACT_V1")
            .put("queued", load(context).size)
            .put("active_devices", remote.optInt("active_device_count", 0))
            .put("current_device_seen", remote.optBoolean("current_device_seen", false))
            .put("remote_unread", remote.optInt("unread_count", -1))
            .put("cross_device_read_sync", true)
            .put("archive_device_scope_independent", true)
            .put("auth_failure_consumes_attempt", false)
            .put("auth_defer_ms", 6L * 60L * 60L * 1000L)
            .put("cross_device_local_delete", false)
    }

    private fun load(context: Context): List<Action> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val array = runCatching { JSONArray(prefs.getString(KEY_QUEUE, "[]") ?: "[]") }
            .getOrElse { JSONArray() }
        return (0 until array.length()).mapNotNull { index ->
            val item = array.optJSONObject(index) ?: return@mapNotNull null
            val id = item.optString("id")
            val type = item.optString("type")
            // Rows without the "mds_" prefix or with an unknown type are skipped, and the next
            // save() writes the queue back without them.
            if (!id.startsWith("mds_") || type !in setOf("mark_read", "mark_all_read")) return@mapNotNull null
            Action(
                id = id,
                type = type,
                notificationId = item.optLong("notification_id"),
                createdAt = item.optLong("created_at"),
                attempts = item.optInt("attempts"),
                nextAt = item.optLong("next_at")
            )
        }
    }

    private fun save(context: Context, rows: List<Action>) {
        val array = JSONArray()
        rows.forEach { array.put(it.json()) }
        // commit() writes before returning, while recordSnapshot uses apply().
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_QUEUE, array.toString())
            .commit()
    }

    /**
     * Example: retryDelay(1) reads index 0 (15 s), retryDelay(0) is raised to index 0, and
     * retryDelay(9) falls back to the 6 h entry.
     */
    private fun retryDelay(attempt: Int): Long =
        RETRY_DELAYS.getOrElse((attempt - 1).coerceAtLeast(0)) { RETRY_DELAYS.last() }

    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }
}
