/*
 * Keeps a persisted queue of soak evidence events, stored as one JSON object under QUEUE_KEY
 * through PosOfflineSecureDatabaseR617A3, together with a sequence counter and boot and network
 * flags in SharedPreferences. beginProcessSession logs a session start once per process, logs a
 * reboot when the stored boot count changed and the clock guard passes, and then checks
 * connectivity; observeConnectivity logs a reconnect when the stored state goes from offline to
 * online. Writes are skipped unless PosOfflineSoakContractR617A10.safeClientState() holds. pending
 * reads the oldest events for upload, acknowledgeUploaded removes the sent ones by event_id, and
 * snapshot counts the pending events by type. Each method that reads or rewrites the queue is
 * synchronized on the object, so those steps do not interleave within one process.
 */
package com.evdatra.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object PosOfflineSoakEvidenceR617A10 {
    private const val PREFS = "yoren_pos_offline_r617a10_soak"
    private const val QUEUE_KEY = "r617a10_soak_event_queue"
    /**
     * Set only once per process, so later calls skip straight to the connectivity check.
     */
    @Volatile private var processSessionStarted = false
    /**
     * Shared by every event in this process; record creates it if it runs before
     * beginProcessSession.
     */
    @Volatile private var processSessionId: String? = null

    @Synchronized
    fun beginProcessSession(context: Context) {
        if (!PosOfflineSoakContractR617A10.safeClientState()) return
        val app = context.applicationContext
        if (!processSessionStarted) {
            // Keeps an id that an earlier record call already created, so those events share a
            // session with this one.
            if (processSessionId == null) processSessionId = UUID.randomUUID().toString()
            processSessionStarted = true
            record(app, "app_session_start", JSONObject().put("source", "process_session"))
            val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val currentBoot = PosOfflineClockGuardR617A3.bootCount(app)
            val previousBoot = prefs.getInt("last_boot_count", -1)
            // A value of -1 means no stored count or an unreadable one. For example, stored 4 and
            // current 5 triggers the clock guard check, while stored -1 never does.
            if (previousBoot >= 0 && currentBoot >= 0 && currentBoot != previousBoot) {
                val guard = PosOfflineClockGuardR617A3.evaluate(app)
                if (guard.trusted && !guard.revalidationRequired) {
                    record(app, "reboot_revalidated", JSONObject().put("from_boot", previousBoot).put("to_boot", currentBoot))
                }
            }
            // Stored only when readable, so a failed read keeps the last known count.
            if (currentBoot >= 0) prefs.edit().putInt("last_boot_count", currentBoot).apply()
        }
        observeConnectivity(app)
    }

    @Synchronized
    fun observeConnectivity(context: Context) {
        if (!PosOfflineSoakContractR617A10.safeClientState()) return
        val app = context.applicationContext
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val connected = isConnected(app)
        val hadState = prefs.contains("network_connected")
        // With no stored value this defaults to the current state, so the first observation only
        // seeds the flag and never logs a reconnect.
        val wasConnected = prefs.getBoolean("network_connected", connected)
        if (hadState && !wasConnected && connected) {
            record(app, "reconnect", JSONObject().put("transport", "validated_network"))
        }
        prefs.edit().putBoolean("network_connected", connected).apply()
    }

    @Synchronized
    fun record(context: Context, type: String, payload: JSONObject = JSONObject()) {
        if (!PosOfflineSoakContractR617A10.safeClientState()) return
        val app = context.applicationContext
        val session = processSessionId ?: UUID.randomUUID().toString().also { processSessionId = it }
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The counter is saved before the queue is read, so if that read fails this number is used
        // up and a gap appears in the sequence.
        val seq = prefs.getLong("event_sequence", 0L) + 1L
        prefs.edit().putLong("event_sequence", seq).apply()
        val event = JSONObject()
            .put("event_id", UUID.randomUUID().toString())
            .put("session_id", session)
            .put("boot_count", PosOfflineClockGuardR617A3.bootCount(app).coerceAtLeast(0))
            .put("event_type", type)
            .put("event_sequence", seq)
            .put("payload", payload)
        // A missing queue counts as empty; an unreadable one is left as stored and this event is
        // not written.
        val queue = runCatching { PosOfflineSecureDatabaseR617A3.readSecureJson(app, QUEUE_KEY) }.getOrElse { return } ?: JSONObject()
        val oldEvents = queue.optJSONArray("events") ?: JSONArray()
        val events = JSONArray()
        if (oldEvents.length() >= 200) {
            // Queue full: keep the newest 198 events, then an overflow marker and the new event.
            val start = (oldEvents.length() - 198).coerceAtLeast(0)
            for (i in start until oldEvents.length()) oldEvents.optJSONObject(i)?.let { events.put(it) }
            // The marker takes seq + 1, so it is numbered after the new event even though it sits
            // before it in the array.
            val overflowSeq = seq + 1L
            prefs.edit().putLong("event_sequence", overflowSeq).apply()
            events.put(
                JSONObject()
                    .put("event_id", UUID.randomUUID().toString())
                    .put("session_id", session)
            .put("boot_count", PosOfflineClockGuardR617A3.bootCount(app).coerceAtLeast(0))
                    .put("event_type", "evidence_overflow")
                    .put("event_sequence", overflowSeq)
                    .put("payload", JSONObject().put("queue_limit", 200))
            )
        } else {
            for (i in 0 until oldEvents.length()) oldEvents.optJSONObject(i)?.let { events.put(it) }
        }
        events.put(event)
        // Drops the oldest entries so that at most 200 remain.
        while (events.length() > 200) events.remove(0)
        PosOfflineSecureDatabaseR617A3.putSecureJson(app, QUEUE_KEY, JSONObject().put("events", events))
    }

    @Synchronized
    fun pending(context: Context, limit: Int = 50): JSONArray {
        val app = context.applicationContext
        val queue = runCatching { PosOfflineSecureDatabaseR617A3.readSecureJson(app, QUEUE_KEY) }.getOrNull()
            ?: return JSONArray()
        val events = queue.optJSONArray("events") ?: return JSONArray()
        val result = JSONArray()
        for (i in 0 until minOf(events.length(), limit.coerceIn(1, 50))) {
            events.optJSONObject(i)?.let { result.put(it) }
        }
        return result
    }

    @Synchronized
    fun acknowledgeUploaded(context: Context, uploaded: JSONArray) {
        // Uploaded entries with a missing or blank event_id are ignored, and if none has an id the
        // queue is left untouched.
        if (uploaded.length() == 0) return
        val ids = buildSet {
            for (i in 0 until uploaded.length()) uploaded.optJSONObject(i)?.optString("event_id")?.takeIf { it.isNotBlank() }?.let(::add)
        }
        if (ids.isEmpty()) return
        val app = context.applicationContext
        val queue = runCatching { PosOfflineSecureDatabaseR617A3.readSecureJson(app, QUEUE_KEY) }.getOrNull()
            ?: return
        val events = queue.optJSONArray("events") ?: return
        val kept = JSONArray()
        for (i in 0 until events.length()) {
            val event = events.optJSONObject(i) ?: continue
            // Stored events without an event_id read as an empty string, which is never in ids, so
            // they are kept.
            if (event.optString("event_id") !in ids) kept.put(event)
        }
        PosOfflineSecureDatabaseR617A3.putSecureJson(app, QUEUE_KEY, JSONObject().put("events", kept))
    }

    fun snapshot(context: Context): JSONObject {
        // Because pending clamps its limit, pending_events and the counts cover at most the first
        // 50 queued events.
        val events = pending(context, 200)
        val counts = JSONObject()
        for (i in 0 until events.length()) {
            val type = events.optJSONObject(i)?.optString("event_type") ?: continue
            counts.put(type, counts.optInt(type, 0) + 1)
        }
        return JSONObject()
            .put("release", "YOREN_POS_OFFLINE_MULTI_ORDER_SOAK_PROMOTION_CONTROLLER_R617_A10")
            .put("safe_client_state", PosOfflineSoakContractR617A10.safeClientState())
            .put("pending_events", events.length())
            .put("pending_event_counts", counts)
            .put("promotion_auto", false)
            .put("production_business_write", false)
            .put("payment_offline", false)
    }

    /**
     * Counts as connected only when the active network has both the internet and the validated
     * capability; any exception yields false.
     */
    private fun isConnected(context: Context): Boolean = try {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork ?: return false
        val caps = manager.getNetworkCapabilities(network) ?: return false
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    } catch (_: Throwable) { false }
}
