/*
 * Keeps a small persistent queue of notification actions (read, read-all, state changes) as a JSON
 * array in SharedPreferences, so they can be sent later. Enqueue checks the action type against
 * OfflineActionQueueContract, hashes the account and entity, deduplicates by id, stores a PENDING
 * row and asks BackgroundTaskScheduler to run. Callers take a batch from due() and report each
 * outcome through the mark methods, each of which reloads, changes one row and rewrites the whole
 * list. Every path goes through load, which turns overdue active rows EXPIRED, and bounded before
 * saving. @Synchronized serializes these read-modify-write cycles within one process.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object OfflineActionQueueStore {
    private const val PREFS = "lk24h_offline_action_queue_b14_v1"
    private const val KEY = "actions_json"
    /**
     * Seven days, 604,800,000 ms, capping both an action's TTL and how long any row is kept.
     */
    private const val MAX_RETRY_WINDOW_MS = 7L * 24L * 60L * 60L * 1000L
    private const val MAX_ACTIONS = 128
    /**
     * due() never returns more than this many actions.
     */
    private const val MAX_ACTION_BATCH = 12
    /**
     * markAttempt and parse clamp attempts to this, and markRetry turns a row FAILED once it is
     * reached.
     */
    private const val MAX_ATTEMPTS = 6
    /**
     * Six hours, 21,600,000 ms.
     */
    private const val AUTH_DEFER_MS = 6L * 60L * 60L * 1000L

    /**
     * One stored row holding only hashes of the account and entity, never the raw event id; status
     * takes PENDING, RETRY, CONFIRMED, FAILED or EXPIRED.
     */
    data class Action(
        val actionId: String,
        val actionType: String,
        val accountScopeHash: String,
        val entityHash: String,
        val state: String,
        val payloadHash: String,
        val createdAtMs: Long,
        val expiresAtMs: Long,
        val attempts: Int,
        val nextAttemptAtMs: Long,
        val status: String,
        val receiptId: String,
        val lastError: String
    ) {
        /**
         * An expiry exactly equal to now already counts as expired.
         */
        fun expired(nowMs: Long): Boolean = expiresAtMs <= nowMs
        fun toJson(): JSONObject = JSONObject()
            .put("action_id", actionId)
            .put("action_type", actionType)
            .put("account_scope_hash", accountScopeHash)
            .put("entity_hash", entityHash)
            .put("state", state)
            .put("payload_hash", payloadHash)
            .put("created_at_ms", createdAtMs)
            .put("expires_at_ms", expiresAtMs)
            .put("attempts", attempts)
            .put("next_attempt_at_ms", nextAttemptAtMs)
            .put("status", status)
            .put("receipt_id", receiptId)
            .put("last_error", lastError)
    }

    fun enqueueNotificationRead(context: Context, eventId: String): String =
        enqueue(context, "notification_read", eventId, "READ", MAX_RETRY_WINDOW_MS)
    /**
     * The entity is keyed on the account, so there is at most one read-all row per account at a
     * time.
     */
    fun enqueueNotificationReadAll(context: Context, accountId: Long): String =
        enqueue(context, "notification_read_all", "account:$accountId", "READ_ALL", MAX_RETRY_WINDOW_MS)
    /**
     * The state is normalized by safeState, and the contract TTL is later clamped to between one
     * minute and seven days.
     */
    fun enqueueNotificationState(context: Context, eventId: String, state: String): String =
        enqueue(context, "notification_state", eventId, safeState(state), OfflineActionQueueContract.STATE_TTL_MS)

    @Synchronized
    private fun enqueue(context: Context, actionType: String, entityRef: String, state: String, ttlMs: Long): String {
        val app = context.applicationContext
        // An empty string tells the caller the action was rejected.
        if (actionType !in OfflineActionQueueContract.SAFE_ACTION_TYPES || entityRef.isBlank()) return ""
        // Rejects any type containing a forbidden word, case-insensitively, even if it passed the
        // allow-list.
        if (OfflineActionQueueContract.FORBIDDEN_BUSINESS_ACTIONS.any { actionType.contains(it, ignoreCase = true) }) return ""
        val now = System.currentTimeMillis()
        val account = accountScopeHash(app)
        val entity = coordinationEntityHash(app, entityRef)
        // Deterministic id so the same action for the same account and entity is deduplicated.
        val actionId = "act_${sha256("b14|$account|$actionType|$entity|$state").take(48)}"
        val values = load(app, now).toMutableList()
        val existing = values.indexOfFirst { it.actionId == actionId }
        if (existing >= 0) {
            val current = values[existing]
            // A live or confirmed duplicate returns the same id unchanged, while a FAILED or
            // EXPIRED one is dropped and queued again with zero attempts.
            if (current.status in setOf("PENDING", "RETRY", "CONFIRMED")) return actionId
            values.removeAt(existing)
        }
        // nextAttemptAtMs = now makes the row due at once; a ttlMs of 10,000 becomes 60,000.
        values += Action(
            actionId, actionType, account, entity, state, sha256("$actionType|$entity|$state"),
            now, now + ttlMs.coerceIn(60_000L, MAX_RETRY_WINDOW_MS), 0, now, "PENDING", "", ""
        )
        save(app, bounded(values, now))
        // queue_size is counted before bounded trims, so it can exceed what was saved.
        ProductionObservabilityJournal.record(app, "offline_action_queue", "QUEUED", actionType, detail = JSONObject().put("queue_size", values.size))
        BackgroundTaskScheduler.enqueueOfflineActionsNow(app)
        return actionId
    }

    /**
     * The limit is clamped, so 0 gives 1 and 50 gives 12; the save persists expiry changes even
     * when nothing is due.
     */
    @Synchronized fun due(context: Context, limit: Int = MAX_ACTION_BATCH, nowMs: Long = System.currentTimeMillis()): List<Action> {
        val app = context.applicationContext
        val values = load(app, nowMs)
        save(app, bounded(values, nowMs))
        return values.filter { it.status in setOf("PENDING", "RETRY") && !it.expired(nowMs) && it.nextAttemptAtMs <= nowMs }
            .sortedWith(compareBy<Action> { it.nextAttemptAtMs }.thenBy { it.createdAtMs })
            .take(limit.coerceIn(1, MAX_ACTION_BATCH))
    }

    /**
     * Meant to be called before sending, so attempts counts sends; it also moves a RETRY row back
     * to PENDING.
     */
    @Synchronized fun markAttempt(context: Context, actionId: String, nowMs: Long = System.currentTimeMillis()) =
        update(context, actionId, nowMs) { it.copy(attempts = (it.attempts + 1).coerceAtMost(MAX_ATTEMPTS), status = "PENDING", lastError = "") }
    @Synchronized fun markConfirmed(context: Context, actionId: String, receiptId: String, nowMs: Long = System.currentTimeMillis()) =
        update(context, actionId, nowMs) { it.copy(status = "CONFIRMED", receiptId = receiptId.take(96), nextAttemptAtMs = Long.MAX_VALUE, lastError = "") }
    /**
     * Gives back the attempt taken by markAttempt, so auth failures never move a row toward
     * FAILED, and waits six hours.
     */
    @Synchronized fun markAuthDeferred(context: Context, actionId: String, nowMs: Long = System.currentTimeMillis()) =
        update(context, actionId, nowMs) { it.copy(attempts = (it.attempts - 1).coerceAtLeast(0), status = "RETRY", nextAttemptAtMs = nowMs + AUTH_DEFER_MS, lastError = "AUTH_REQUIRED") }
    @Synchronized fun markRetry(context: Context, actionId: String, error: String, nowMs: Long = System.currentTimeMillis()) =
        update(context, actionId, nowMs) {
            // With attempts at 2 the next try waits 60 s; at 6 the row becomes FAILED.
            if (it.attempts >= MAX_ATTEMPTS) it.copy(status = "FAILED", nextAttemptAtMs = Long.MAX_VALUE, lastError = safeError(error))
            else it.copy(status = "RETRY", nextAttemptAtMs = nowMs + retryDelay(it.attempts), lastError = safeError(error))
        }
    /**
     * Any status other than EXPIRED is stored as FAILED.
     */
    @Synchronized fun markFinal(context: Context, actionId: String, status: String, error: String, nowMs: Long = System.currentTimeMillis()) =
        update(context, actionId, nowMs) { it.copy(status = if (status == "EXPIRED") "EXPIRED" else "FAILED", nextAttemptAtMs = Long.MAX_VALUE, lastError = safeError(error)) }

    /**
     * PENDING and RETRY are counted together as pending; the other fields are fixed values.
     */
    @Synchronized fun snapshot(context: Context, nowMs: Long = System.currentTimeMillis()): JSONObject {
        val app = context.applicationContext
        val values = bounded(load(app, nowMs), nowMs)
        save(app, values)
        return JSONObject().put("ok", true).put("release", "LK24H_APP_OFFLINE_ACTION_QUEUE_B14_R1_FIXED_R1")
            .put("contract_version", "LK24H_OFFLINE_ACTION_QUEUE_CONTRACT_V1").put("total", values.size)
            .put("pending", values.count { it.status == "PENDING" || it.status == "RETRY" })
            .put("confirmed", values.count { it.status == "CONFIRMED" }).put("failed", values.count { it.status == "FAILED" })
            .put("expired", values.count { it.status == "EXPIRED" }).put("max_actions", MAX_ACTIONS)
            .put("max_attempts", MAX_ATTEMPTS).put("receipt_only", true)
            .put("business_action_replay", false).put("auth_failure_consumes_attempt", false)
            .put("auth_defer_ms", AUTH_DEFER_MS).put("server_delete_allowed", false)
            .put("payment_allowed", false).put("driver_offer_action_allowed", false).put("local_database_migration", false)
    }

    /**
     * An unknown id changes nothing and saves nothing; the lambda sees the row after load's expiry
     * mapping.
     */
    @Synchronized private fun update(context: Context, actionId: String, nowMs: Long, change: (Action) -> Action) {
        val app = context.applicationContext
        val values = load(app, nowMs).toMutableList()
        val index = values.indexOfFirst { it.actionId == actionId }; if (index < 0) return
        values[index] = change(values[index]); save(app, bounded(values, nowMs))
    }

    private fun load(context: Context, nowMs: Long): List<Action> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Missing or unreadable JSON gives an empty queue, which the next save overwrites.
        val array = runCatching { JSONArray(prefs.getString(KEY, "[]") ?: "[]") }.getOrElse { JSONArray() }
        // Entries that are not objects or fail parse are dropped.
        return (0 until array.length()).mapNotNull { index -> array.optJSONObject(index)?.let(::parse) }.map {
            if (it.expired(nowMs) && it.status in setOf("PENDING", "RETRY")) it.copy(status = "EXPIRED", nextAttemptAtMs = Long.MAX_VALUE, lastError = "TTL_EXPIRED") else it
        }
    }
    private fun save(context: Context, values: List<Action>) {
        // commit writes synchronously before returning.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, JSONArray().apply { values.forEach { put(it.toJson()) } }.toString()).commit()
    }
    // Drops rows older than the retry window; active rows are kept first, terminal rows fill the remaining room.
    private fun bounded(values: List<Action>, nowMs: Long): List<Action> {
        val oldest = nowMs - MAX_RETRY_WINDOW_MS
        val retained = values.filter { it.createdAtMs >= oldest }
        val active = retained.filter { it.status in setOf("PENDING", "RETRY") }.sortedBy { it.createdAtMs }
        val excess = (MAX_ACTIONS - active.size).coerceAtLeast(0)
        val terminal = retained.filter { it.status !in setOf("PENDING", "RETRY") }.sortedBy { it.createdAtMs }.takeLast(excess)
        // This only trims when active rows alone exceed 128: with 130 active, excess is 0 and the
        // two oldest active rows go.
        return (active + terminal).takeLast(MAX_ACTIONS)
    }
    private fun parse(o: JSONObject): Action? {
        val id = o.optString("action_id")
        // Accepts only the id shape enqueue builds: act_ plus 48 lowercase hex digits.
        if (!Regex("^act_[0-9a-f]{48}$").matches(id)) return null
        val actionType = o.optString("action_type"); if (actionType !in OfflineActionQueueContract.SAFE_ACTION_TYPES) return null
        // Missing numbers read as 0, so a row without expires_at_ms turns EXPIRED on the next
        // load, and status defaults to PENDING.
        return Action(id, actionType, o.optString("account_scope_hash"), o.optString("entity_hash"), o.optString("state"),
            o.optString("payload_hash"), o.optLong("created_at_ms"), o.optLong("expires_at_ms"), o.optInt("attempts").coerceIn(0, MAX_ATTEMPTS),
            o.optLong("next_attempt_at_ms"), o.optString("status", "PENDING").uppercase(), o.optString("receipt_id"), o.optString("last_error"))
    }
    /**
     * Binds an event id, cut to 256 characters, to the current account, so the same event under
     * another account hashes differently.
     */
    fun coordinationEntityHash(context: Context, eventId: String): String =
        if (eventId.isBlank()) "" else sha256("${accountScopeHash(context.applicationContext)}|${eventId.take(256)}")
    private fun accountScopeHash(context: Context): String {
        // A missing id reads as 0 and negatives are raised to 0, so both share one scope.
        val id = context.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE).getLong("retention_user_id", 0L)
        return sha256("${context.packageName}|account|${id.coerceAtLeast(0L)}")
    }
    /**
     * "dismissed-now" becomes "DISMISSED_NOW", and a blank value becomes VIEWED.
     */
    private fun safeState(value: String) = value.uppercase().replace(Regex("[^A-Z0-9_]"), "_").take(32).ifBlank { "VIEWED" }
    private fun safeError(value: String) = value.uppercase().replace(Regex("[^A-Z0-9_]"), "_").take(64)
    /**
     * Attempts 1 to 6 map to 15 s, 60 s, 5 min, 30 min, 2 h and 6 h; 0 is treated as 1, and
     * anything past 6 gets 6 h.
     */
    private fun retryDelay(attempts: Int) = listOf(15_000L, 60_000L, 5 * 60_000L, 30 * 60_000L, 2 * 60 * 60_000L, 6 * 60 * 60_000L)
        .getOrElse((attempts.coerceAtLeast(1) - 1)) { 6 * 60 * 60_000L }
    /**
     * Gives 64 lowercase hex characters, of which action ids keep the first 48.
     */
    private fun sha256(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
