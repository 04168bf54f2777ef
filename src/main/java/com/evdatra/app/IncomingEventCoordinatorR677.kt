/*
 * Keeps at most one active incoming-event slot (kind, normalized key, expiry) in a private
 * SharedPreferences file and checks each new event against it. canAttempt and claimSurface both
 * run evaluate, which reads the stored slot, clamps the expiry and asks
 * IncomingEventArbiterR677.decide for a verdict; only claimSurface writes the slot when the
 * verdict allows it. releaseSurface and releaseKind clear the slot only when it matches the
 * caller. Every read drops an expired or malformed slot. Public state-touching methods are
 * @Synchronized on this object, and claims, deferrals and releases are journaled through
 * ProductionObservabilityJournal.
 */
package com.evdatra.app

import android.content.Context
import android.content.Intent
import android.util.Log
import org.json.JSONObject

object IncomingEventCoordinatorR677 {
    private const val PREFS = "yoren_incoming_event_coordinator_r677"
    private const val KEY_KIND = "active_kind"
    private const val KEY_EVENT = "active_event_key"
    private const val KEY_EXPIRES = "active_expires_at_ms"
    private const val KEY_UPDATED = "active_updated_at_ms"
    private const val TAG = "IncomingCoordinatorR677"

    /**
     * Result handed back to callers; activeKind is the kind of the slot the arbiter reported as
     * active, null when it reported none.
     */
    data class Admission(
        val allowed: Boolean,
        val verdict: IncomingEventArbiterR677.Verdict,
        val reason: String,
        val activeKind: IncomingEventKindR677? = null,
    )

    /**
     * Dry run: gives the verdict a claim would get at this instant but stores nothing, though a
     * denial is still journaled as DEFERRED and an expired slot is still cleared.
     */
    @Synchronized
    fun canAttempt(
        context: Context,
        kind: IncomingEventKindR677,
        eventKey: String,
        expiresAtMs: Long = 0L,
        nowMs: Long = System.currentTimeMillis(),
    ): Admission = evaluate(context.applicationContext, kind, normalizeKey(kind, eventKey), expiresAtMs, nowMs, commit = false)

    /**
     * On an allowed verdict the stored slot is overwritten, a preempted one included, and the
     * caller then owns releasing it.
     */
    @Synchronized
    fun claimSurface(
        context: Context,
        kind: IncomingEventKindR677,
        eventKey: String,
        expiresAtMs: Long = 0L,
        nowMs: Long = System.currentTimeMillis(),
    ): Admission = evaluate(context.applicationContext, kind, normalizeKey(kind, eventKey), expiresAtMs, nowMs, commit = true)

    @Synchronized
    fun releaseSurface(
        context: Context,
        kind: IncomingEventKindR677,
        eventKey: String,
        reason: String = "finished",
    ): Boolean {
        val app = context.applicationContext
        val active = readActive(app, System.currentTimeMillis()) ?: return false
        val key = normalizeKey(kind, eventKey)
        /**
         * Both sides are normalized the same way, so the raw key passed to claimSurface matches;
         * an expired slot already reads as null and returns false.
         */
        if (active.kind != kind || active.eventKey != key) return false
        clear(app)
        record(app, "RELEASED", kind, reason)
        Log.d(TAG, "released kind=${kind.wire} reason=$reason")
        return true
    }

    /**
     * Clears the slot whatever its key, as long as the kind matches.
     */
    @Synchronized
    fun releaseKind(
        context: Context,
        kind: IncomingEventKindR677,
        reason: String = "terminal",
    ): Boolean {
        val app = context.applicationContext
        val active = readActive(app, System.currentTimeMillis()) ?: return false
        if (active.kind != kind) return false
        clear(app)
        record(app, "RELEASED", kind, reason)
        Log.d(TAG, "released-kind kind=${kind.wire} reason=$reason")
        return true
    }

    /**
     * Reading can clear an expired slot, so this is not free of side effects.
     */
    @Synchronized
    fun snapshot(context: Context, nowMs: Long = System.currentTimeMillis()): IncomingEventArbiterR677.Slot? =
        readActive(context.applicationContext, nowMs)

    /**
     * Not synchronized and touches no stored state; its result still goes through normalizeKey
     * when passed to the public methods.
     */
    fun keyFromIntent(kind: IncomingEventKindR677, intent: Intent): String {
        // First extra that is neither blank nor "0".
        fun str(vararg names: String): String {
            for (name in names) {
                val value = intent.extras?.get(name)?.toString()?.trim().orEmpty()
                if (value.isNotBlank() && value != "0") return value
            }
            return ""
        }
        // Names appearing twice in a list do not change the outcome; for example a CALL intent
        // with call_id "0" and call_url set yields the call_url value.
        return when (kind) {
            IncomingEventKindR677.CALL -> str(
                "room_key", "call_id", "room_key", "call_id", "call_url",
            )
            IncomingEventKindR677.DRIVER_OFFER -> str(
                "extra_offer_id", "extra_job_id", "offer_id", "job_id", "notification_id",
            )
            IncomingEventKindR677.STORE_ORDER -> str(
                "order_id", "order_id", "order_code_display", "notification_id",
            )
            IncomingEventKindR677.MESSAGE -> str(
                "thread_id", "thread_id", "lk24h_inbox_event_id", "notification_id",
            )
        }.ifBlank { "unknown" }
    }

    private fun evaluate(
        app: Context,
        kind: IncomingEventKindR677,
        eventKey: String,
        expiresAtMsRaw: Long,
        nowMs: Long,
        commit: Boolean,
    ): Admission {
        val active = readActive(app, nowMs)
        val expiresAtMs = normalizeExpiry(kind, expiresAtMsRaw, nowMs)
        val decision = IncomingEventArbiterR677.decide(active, kind, eventKey, expiresAtMs, nowMs)
        // An allowed verdict with commit false records nothing.
        if (commit && decision.allowed) {
            writeActive(app, IncomingEventArbiterR677.Slot(kind, eventKey, expiresAtMs), nowMs)
            record(
                app,
                state = if (decision.verdict == IncomingEventArbiterR677.Verdict.PREEMPT_LOWER) "PREEMPT" else "CLAIMED",
                kind = kind,
                reason = decision.reason,
            )
            Log.d(TAG, "claim kind=${kind.wire} verdict=${decision.verdict} reason=${decision.reason}")
        } else if (!decision.allowed) {
            record(app, "DEFERRED", kind, decision.reason)
            Log.d(TAG, "defer kind=${kind.wire} active=${decision.active?.kind?.wire} reason=${decision.reason}")
        }
        return Admission(decision.allowed, decision.verdict, decision.reason, decision.active?.kind)
    }

    // Values below 10^10 are taken as epoch seconds; the result is clamped to 1 s .. 10 min from now.
    private fun normalizeExpiry(kind: IncomingEventKindR677, raw: Long, nowMs: Long): Long {
        // For example, raw 0 for MESSAGE gives now + 60000, and raw 1700000000 is read as seconds
        // and multiplied by 1000.
        val expiresAtMs = when {
            raw <= 0L -> nowMs + kind.defaultTtlMs
            raw < 10_000_000_000L -> raw * 1000L
            else -> raw
        }
        // A past expiry such as now - 5000 becomes now + 1000, and anything beyond now + 600000 is
        // cut down to it.
        return expiresAtMs.coerceAtLeast(nowMs + 1000L).coerceAtMost(nowMs + 10 * 60 * 1000L)
    }

    private fun normalizeKey(kind: IncomingEventKindR677, raw: String): String {
        // For example " ab c/1 " becomes "ab_c_1" and then "call:ab_c_1"; distinct raw keys like
        // "a/b" and "a b" collapse to the same value.
        val safe = raw.trim().replace(Regex("[^A-Za-z0-9._:-]"), "_").take(160).ifBlank { "unknown" }
        return "${kind.wire}:$safe"
    }

    private fun readActive(app: Context, nowMs: Long): IncomingEventArbiterR677.Slot? {
        val p = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val wire = p.getString(KEY_KIND, "").orEmpty()
        val key = p.getString(KEY_EVENT, "").orEmpty()
        val expiresAtMs = p.getLong(KEY_EXPIRES, 0L)
        val kind = IncomingEventKindR677.entries.firstOrNull { it.wire == wire }
        // An expiry equal to nowMs already counts as expired.
        if (kind == null || key.isBlank() || expiresAtMs <= nowMs) {
            // Writes only when something is stored, so an empty file is not rewritten on every
            // read.
            if (wire.isNotBlank() || key.isNotBlank() || expiresAtMs > 0L) clear(app)
            return null
        }
        return IncomingEventArbiterR677.Slot(kind, key, expiresAtMs)
    }

    private fun writeActive(app: Context, slot: IncomingEventArbiterR677.Slot, nowMs: Long) {
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_KIND, slot.kind.wire)
            .putString(KEY_EVENT, slot.eventKey)
            .putLong(KEY_EXPIRES, slot.expiresAtMs)
            .putLong(KEY_UPDATED, nowMs)
            .commit()
    }

    private fun clear(app: Context) {
        // Wipes the whole file, including the update timestamp.
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit()
    }

    private fun record(app: Context, state: String, kind: IncomingEventKindR677, reason: String) {
        ProductionObservabilityJournal.recordAsync(
            app,
            eventType = "incoming_coordinator_r677",
            state = state,
            code = reason.take(80),
            detail = JSONObject().put("kind", kind.wire),
        )
    }
}
