/*
 * Stores push-notification deliveries in a local SQLite inbox, one row per account-scoped event,
 * and serves listing, counts, read and action-state changes and server receipt reconciliation for
 * them. capture turns a RemoteMessage data map into normalized fields and hashes account plus
 * logical event into the primary key. It then upserts the row in a transaction that also trims old
 * rows. list and summary first flip overdue PENDING rows of that account to EXPIRED. Local read
 * and action changes update the table and are then passed to OfflineActionQueueStore and
 * MultiDeviceStateStore, while the apply* methods write server receipts without enqueueing
 * anything. One shared instance comes from get, and capture and maintenance are synchronized on
 * it.
 */
package com.evdatra.app

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.firebase.messaging.RemoteMessage
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private so every caller goes through get and shares one helper and connection
 * pool; the application context is what reaches SQLiteOpenHelper.
 */
class NotificationInboxStore private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {

    /**
     * Used for the account preference lookup and for the queue stores that read and action changes
     * are forwarded to.
     */
    private val appContext = context.applicationContext

    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        db.setForeignKeyConstraintsEnabled(true)
    }

    override fun onCreate(db: SQLiteDatabase) {
        // The CHECK constraints make an insert fail for event ids shorter than 16 or longer than
        // 128 characters and for any action_state outside the nine listed values. Ids built here
        // are "evt_" plus 48 hex characters, 52 in all, so they fall inside that range.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS notification_inbox_events (
              event_id TEXT PRIMARY KEY,
              notification_key TEXT NOT NULL,
              event_type TEXT NOT NULL,
              group_name TEXT NOT NULL,
              account_id INTEGER NOT NULL DEFAULT 0,
              role TEXT NOT NULL DEFAULT '',
              entity_type TEXT NOT NULL DEFAULT '',
              entity_id TEXT NOT NULL DEFAULT '',
              revision TEXT NOT NULL DEFAULT '',
              title TEXT NOT NULL DEFAULT '',
              body TEXT NOT NULL DEFAULT '',
              deep_link TEXT NOT NULL DEFAULT '',
              payload_json TEXT NOT NULL DEFAULT '{}',
              payload_checksum TEXT NOT NULL,
              notification_id INTEGER NOT NULL DEFAULT 0,
              received_at INTEGER NOT NULL,
              last_seen_at INTEGER NOT NULL,
              expires_at INTEGER NOT NULL DEFAULT 0,
              read_at INTEGER NOT NULL DEFAULT 0,
              action_state TEXT NOT NULL DEFAULT 'PENDING',
              action_at INTEGER NOT NULL DEFAULT 0,
              dedupe_count INTEGER NOT NULL DEFAULT 1,
              source_contract TEXT NOT NULL DEFAULT '',
              CHECK (length(event_id) BETWEEN 16 AND 128),
              CHECK (action_state IN ('PENDING','VIEWED','DISMISSED','ACCEPTED','REJECTED','EXPIRED','ENDED','RESOLVED','FAILED'))
            )
            """.trimIndent()
        )
        // Each index serves a query below: this one serves list, the next serves list with
        // unreadOnly, then markActionByEntity and markActionByNotificationId, each filtered by
        // account and ordered by newest received_at.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_notification_inbox_account_received ON notification_inbox_events(account_id, received_at DESC)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_notification_inbox_account_unread ON notification_inbox_events(account_id, read_at, received_at DESC)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_notification_inbox_entity ON notification_inbox_events(account_id, entity_type, entity_id, received_at DESC)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_notification_inbox_notification_id ON notification_inbox_events(account_id, notification_id, received_at DESC)")
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS ux_notification_inbox_scope_key ON notification_inbox_events(account_id, notification_key, event_id)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 1) onCreate(db)
    }

    @Synchronized
    private fun captureInternal(routeType: String, rawData: Map<String, String>, remoteMessage: RemoteMessage, notificationId: Int): String {
        val now = System.currentTimeMillis()
        // Keys are trimmed and blank keys dropped. If two raw keys trim to the same text, the
        // later entry in iteration order wins.
        val data = rawData
            .mapKeys { it.key.trim() }
            .filterKeys { it.isNotBlank() }
        val eventType = normalizeEventType(routeType, data)
        val group = normalizeGroup(data["notify_group"], eventType)
        // Only the first non-blank key among these is parsed. For example,
        // {"account_id":"x","user_id":"42"} yields 0 because "x" is not a number, and the stored
        // preference account is used instead of 42.
        val accountId = firstLong(data, "recipient_account_id", "account_id", "user_id", "recipient_user_id", "to_user_id")
            .takeIf { it > 0L } ?: currentAccountId(appContext)
        val role = first(data, "recipient_role", "role", "archive_role", "user_role").lowercase(Locale.ROOT)
        val identity = entityIdentity(eventType, data)
        val entityType = identity.first
        val entityId = identity.second
        val revision = first(data, "revision", "source_revision", "event_revision", "updated_at", "status_changed_at")
        // Without an explicit key, the key is group plus a stable id: entityId, else
        // notification_id or id, else 24 hex characters of the sorted map's hash. An "order" group
        // with order_id "981" gives "order:981". The result is capped at 180 characters.
        val notificationKey = first(data, "notification_key").ifBlank {
            val stable = entityId.ifBlank { first(data, "notification_id", "id").ifBlank { sha256(data.toSortedMap().toString()).take(24) } }
            "$group:$stable"
        }.take(180)
        // The default logical id includes the revision, so a newer revision of the same entity
        // becomes a separate row, while an exact repeat lands on the same row.
        val logicalEventId = first(data, "event_id").ifBlank {
            listOf(notificationKey, eventType, entityType, entityId, revision).joinToString("|")
        }
        // Putting the account in the hash gives the same logical event separate rows for different
        // accounts. diagnosticsEventId rebuilds this same formula.
        val eventId = "evt_" + sha256("$accountId|$logicalEventId").take(48)
        // A title or body in the data map takes precedence over the notification block; they are
        // cut to 240 and 2000 characters.
        val title = first(data, "title").ifBlank { remoteMessage.notification?.title.orEmpty() }.take(240)
        val body = first(data, "body", "message").ifBlank { remoteMessage.notification?.body.orEmpty() }.take(2000)
        // A null result from normalizeInApp is stored as an empty string, which matches the
        // column's NOT NULL default.
        val deepLink = NotificationOpenHelper.normalizeInApp(first(data, "url", "deep_link", "open_url")).orEmpty()
        val payloadJson = sanitizedPayload(data)
        val checksum = sha256(payloadJson)
        val expiresAt = parseEpochMillis(first(data, "expires_at", "expires", "expiresAt", "offer_expires_at"))
        // Expiry is judged once, at capture time; later expiry is handled by expireDueEvents and
        // runBackgroundMaintenance.
        val expired = expiresAt > 0L && expiresAt <= now
        val sourceContract = first(data, "notification_inbox_contract_version", "notification_contract_version").take(96)
        // A positive notificationId argument wins. Otherwise a numeric notification_id in the data
        // is used, and non-numeric text gives 0.
        val explicitNotificationId = if (notificationId > 0) notificationId else first(data, "notification_id").toIntOrNull() ?: 0
        return writableDatabase.run {
            beginTransaction()
            try {
                // The existing row is read inside the same transaction that replaces it, so the
                // carried-over state matches what gets overwritten.
                val existing = rawQuery(
                    "SELECT read_at,action_state,action_at,dedupe_count,revision FROM notification_inbox_events WHERE event_id=? LIMIT 1",
                    arrayOf(eventId),
                ).use { c -> if (c.moveToFirst()) Existing(c.getLong(0), c.getString(1), c.getLong(2), c.getInt(3), c.getString(4)) else null }
                // A repeated delivery keeps the user's action unless the stored event had failed or expired.
                val keepExistingState = existing != null && existing.actionState !in setOf("FAILED", "EXPIRED")
                // CONFLICT_REPLACE deletes and reinserts the row, so every column must be supplied
                // here; any column left out would fall back to its schema default.
                val values = ContentValues().apply {
                    put("event_id", eventId)
                    put("notification_key", notificationKey)
                    put("event_type", eventType)
                    put("group_name", group)
                    put("account_id", accountId)
                    put("role", role)
                    put("entity_type", entityType)
                    put("entity_id", entityId)
                    put("revision", revision)
                    put("title", title)
                    put("body", body)
                    put("deep_link", deepLink)
                    put("payload_json", payloadJson)
                    put("payload_checksum", checksum)
                    put("notification_id", explicitNotificationId)
                    // The first delivery's time is kept on repeats. It is read separately because
                    // Existing does not select received_at.
                    put("received_at", if (existing == null) now else queryReceivedAt(this@run, eventId, now))
                    put("last_seen_at", now)
                    put("expires_at", expiresAt)
                    // The read time survives a redelivery even when the action state is reset.
                    put("read_at", existing?.readAt ?: 0L)
                    // Stored ACCEPTED with a new delivery stays ACCEPTED with its old action_at.
                    // Stored FAILED with expires_at already past becomes EXPIRED with action_at
                    // now. A new, unexpired event starts PENDING with action_at 0. existing is
                    // non-null whenever keepExistingState is true.
                    put("action_state", if (keepExistingState) existing!!.actionState else if (expired) "EXPIRED" else "PENDING")
                    put("action_at", if (keepExistingState) existing!!.actionAt else if (expired) now else 0L)
                    // The first insert stores 1, and each later delivery of the same event id adds
                    // one.
                    put("dedupe_count", (existing?.dedupeCount ?: 0) + 1)
                    put("source_contract", sourceContract)
                }
                insertWithOnConflict("notification_inbox_events", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                // Trimming runs inside the capture transaction, so the new row and the deletions
                // commit together.
                cleanupLocked(this, now)
                setTransactionSuccessful()
                eventId
            } finally {
                endTransaction()
            }
        }
    }

    /**
     * A blank id returns null without touching the database.
     */
    fun findEvent(eventId: String): NotificationInboxEntry? = if (eventId.isBlank()) null else readableDatabase.query(
        TABLE,
        COLUMNS,
        "event_id=?",
        arrayOf(eventId),
        null,
        null,
        null,
        "1",
    ).use { if (it.moveToFirst()) toEntry(it) else null }

    /**
     * Overdue pending rows are expired first so returned states are current. limit is clamped to
     * 1..300, so 0 reads one row and 1000 reads 300, newest first.
     */
    fun list(accountId: Long, unreadOnly: Boolean, limit: Int = NotificationInboxContract.LIST_LIMIT): List<NotificationInboxEntry> {
        expireDueEvents(accountId)
        val safeLimit = limit.coerceIn(1, 300)
        val unreadPredicate = if (unreadOnly) "account_id=? AND read_at=0" else "account_id=?"
        readableDatabase.query(TABLE, COLUMNS, unreadPredicate, arrayOf(accountId.toString()), null, null, "received_at DESC", safeLimit.toString()).use { cursor ->
            val out = ArrayList<NotificationInboxEntry>(min(cursor.count, safeLimit))
            while (cursor.moveToNext()) out.add(toEntry(cursor))
            return out
        }
    }

    /**
     * The four counts are all rows, unread rows, pending rows not past expiry, and rows either
     * marked EXPIRED or past expiry. An aggregate query over zero rows still returns one row, so
     * moveToFirst succeeds for an empty account.
     */
    fun summary(accountId: Long): NotificationInboxSummary {
        expireDueEvents(accountId)
        val now = System.currentTimeMillis()
        readableDatabase.rawQuery(
            """
            SELECT COUNT(*),SUM(CASE WHEN read_at=0 THEN 1 ELSE 0 END),
                       SUM(CASE WHEN action_state='PENDING' AND (expires_at=0 OR expires_at>?) THEN 1 ELSE 0 END),
                       SUM(CASE WHEN action_state='EXPIRED' OR (expires_at>0 AND expires_at<=?) THEN 1 ELSE 0 END)
                       FROM notification_inbox_events WHERE account_id=?
            """.trimIndent(),
            arrayOf(now.toString(), now.toString(), accountId.toString()),
        ).use { c ->
            if (!c.moveToFirst()) return NotificationInboxSummary(0, 0, 0, 0)
            return NotificationInboxSummary(c.getInt(0), c.getInt(1), c.getInt(2), c.getInt(3))
        }
    }

    /**
     * The CASE keeps the earliest read time when the event was already read. The read is then
     * queued for both stores, with a server id taken from the stored payload, which is 0 when none
     * is found.
     */
    fun markRead(eventId: String) {
        writableDatabase.execSQL(
            "UPDATE notification_inbox_events SET read_at=CASE WHEN read_at=0 THEN ? ELSE read_at END WHERE event_id=?",
            arrayOf(System.currentTimeMillis(), eventId),
        )
        OfflineActionQueueStore.enqueueNotificationRead(appContext, eventId)
        MultiDeviceStateStore.enqueueRead(appContext, serverNotificationId(eventId))
    }

    /**
     * Only unread rows of the account get the new timestamp, so earlier read times are kept.
     */
    fun markAllRead(accountId: Long) {
        writableDatabase.execSQL(
            "UPDATE notification_inbox_events SET read_at=? WHERE account_id=? AND read_at=0",
            arrayOf(System.currentTimeMillis(), accountId),
        )
        OfflineActionQueueStore.enqueueNotificationReadAll(appContext, accountId)
        MultiDeviceStateStore.enqueueReadAll(appContext)
    }

    /**
     * Any state outside the accepted set, including PENDING, is stored as VIEWED. The offline
     * queue always receives the state, whatever markRead is.
     */
    fun markAction(eventId: String, state: String, markRead: Boolean = true) {
        val safeState = normalizeActionState(state)
        val now = System.currentTimeMillis()
        val sql = if (markRead) {
            "UPDATE notification_inbox_events SET action_state=?,action_at=?,read_at=CASE WHEN read_at=0 THEN ? ELSE read_at END WHERE event_id=?"
        } else {
            "UPDATE notification_inbox_events SET action_state=?,action_at=? WHERE event_id=?"
        }
        val args = if (markRead) arrayOf(safeState, now, now, eventId) else arrayOf(safeState, now, eventId)
        writableDatabase.execSQL(sql, args)
        OfflineActionQueueStore.enqueueNotificationState(appContext, eventId, safeState)
        // A read is enqueued here only when markRead is true.
        if (markRead) MultiDeviceStateStore.enqueueRead(appContext, serverNotificationId(eventId))
    }

    /**
     * Only the newest row with that notification id for the account is changed; a missing row
     * leaves everything untouched.
     */
    private fun markActionByNotificationId(accountId: Long, notificationId: Int, state: String, markRead: Boolean) {
        val eventId = readableDatabase.rawQuery(
            "SELECT event_id FROM notification_inbox_events WHERE account_id=? AND notification_id=? ORDER BY received_at DESC LIMIT 1",
            arrayOf(accountId.toString(), notificationId.toString()),
        ).use { if (it.moveToFirst()) it.getString(0) else "" }
        if (eventId.isNotBlank()) markAction(eventId, state, markRead)
    }

    /**
     * As with the notification-id lookup, only the newest row for the entity is changed.
     */
    private fun markActionByEntity(accountId: Long, entityType: String, entityId: String, state: String, markRead: Boolean) {
        val eventId = readableDatabase.rawQuery(
            "SELECT event_id FROM notification_inbox_events WHERE account_id=? AND entity_type=? AND entity_id=? ORDER BY received_at DESC LIMIT 1",
            arrayOf(accountId.toString(), entityType, entityId),
        ).use { if (it.moveToFirst()) it.getString(0) else "" }
        if (eventId.isNotBlank()) markAction(eventId, state, markRead)
    }

    /**
     * Only PENDING rows with a positive expires_at at or before now change; an action_at that is
     * already set is kept.
     */
    private fun expireDueEvents(accountId: Long) {
        val now = System.currentTimeMillis()
        writableDatabase.execSQL(
            "UPDATE notification_inbox_events SET action_state='EXPIRED',action_at=CASE WHEN action_at=0 THEN ? ELSE action_at END " +
                "WHERE account_id=? AND action_state='PENDING' AND expires_at>0 AND expires_at<=?",
            arrayOf(now, accountId, now),
        )
    }

    @Synchronized
    fun runBackgroundMaintenance(): JSONObject {
        val now = System.currentTimeMillis()
        writableDatabase.run {
            var expired = 0
            compileStatement(
                "SELECT COUNT(*) FROM notification_inbox_events WHERE action_state='PENDING' AND expires_at>0 AND expires_at<=?"
            ).apply { bindLong(1, now); expired = simpleQueryForLong().toInt() }.close()
            execSQL(
                "UPDATE notification_inbox_events SET action_state='EXPIRED',action_at=CASE WHEN action_at=0 THEN ? ELSE action_at END " +
                    "WHERE action_state='PENDING' AND expires_at>0 AND expires_at<=?",
                arrayOf(now, now),
            )
            val before = compileStatement("SELECT COUNT(*) FROM notification_inbox_events").use { it.simpleQueryForLong() }.toInt()
            cleanupLocked(this, now)
            val after = compileStatement("SELECT COUNT(*) FROM notification_inbox_events").use { it.simpleQueryForLong() }.toInt()
            return JSONObject()
                .put("expired_marked", expired)
                .put("deleted", (before - after).coerceAtLeast(0))
                .put("remaining", after)
                .put("bounded", true)
                .put("server_mutation", false)
        }
    }

    /**
     * Only rows that are both read and in one of these six states are deleted; PENDING, ACCEPTED
     * and FAILED rows stay. Returns the number of rows removed.
     */
    fun clearResolved(accountId: Long): Int = writableDatabase.delete(
        TABLE,
        "account_id=? AND read_at>0 AND action_state IN ('VIEWED','DISMISSED','REJECTED','EXPIRED','ENDED','RESOLVED')",
        arrayOf(accountId.toString()),
    )

    /**
     * Stored JSON that fails to parse gives null, just like a missing row.
     */
    fun payload(eventId: String): JSONObject? = readableDatabase.rawQuery(
        "SELECT payload_json FROM notification_inbox_events WHERE event_id=? LIMIT 1",
        arrayOf(eventId),
    ).use { c -> if (c.moveToFirst()) runCatching { JSONObject(c.getString(0)) }.getOrNull() else null }


    /**
     * At most 100 receipts are read. A hash must be 64 hex characters after lowercasing, and the
     * state must be a remote presentation state. A later receipt with the same hash replaces an
     * earlier one. Returns the number of rows rewritten, or 0 when there is no account.
     */
    fun applyCoordinatedStates(receipts: JSONArray): Int {
        if (receipts.length() == 0) return 0
        val accountId = currentAccountId(appContext)
        if (accountId <= 0L) return 0
        val remote = LinkedHashMap<String, Pair<String, Long>>()
        for (i in 0 until min(receipts.length(), 100)) {
            val row = receipts.optJSONObject(i) ?: continue
            val hash = row.optString("event_hash").lowercase(Locale.ROOT)
            val state = row.optString("state").uppercase(Locale.ROOT)
            if (!hash.matches(Regex("^[a-f0-9]{64}$")) || state !in EventCoordinationContractR615.REMOTE_PRESENTATION_STATES) continue
            remote[hash] = state to parseEpochMillis(row.optString("updated_at"))
        }
        if (remote.isEmpty()) return 0
        val updates = ArrayList<Triple<String, String, Long>>()
        // The newest 1000 rows of the current account are matched through
        // OfflineActionQueueStore.coordinationEntityHash. Updates are collected first and written
        // after the cursor closes.
        readableDatabase.rawQuery(
            "SELECT event_id,action_state FROM notification_inbox_events WHERE account_id=? ORDER BY received_at DESC LIMIT 1000",
            arrayOf(accountId.toString()),
        ).use { c ->
            while (c.moveToNext()) {
                val eventId = c.getString(0)
                val current = c.getString(1).uppercase(Locale.ROOT)
                // Rows already in a local terminal state are never overwritten by these receipts.
                if (current in EventCoordinationContractR615.LOCAL_TERMINAL_STATES) continue
                val hash = OfflineActionQueueStore.coordinationEntityHash(appContext, eventId)
                val remoteState = remote[hash] ?: continue
                // A remote "viewed" only advances events that are still pending locally.
                if (remoteState.first == "VIEWED" && current != "PENDING") continue
                // A row already in the remote state is skipped, so it does not count toward the
                // return value.
                if (remoteState.first == current) continue
                // A missing or unparsable updated_at falls back to the current time for both
                // action_at and the read time.
                val at = if (remoteState.second > 0L) remoteState.second else System.currentTimeMillis()
                updates += Triple(eventId, remoteState.first, at)
            }
        }
        if (updates.isEmpty()) return 0
        // All updates commit together, and each one also sets read_at if the row was still unread.
        writableDatabase.run {
            beginTransaction()
            try {
                for (u in updates) {
                    execSQL(
                        "UPDATE notification_inbox_events SET action_state=?,action_at=?,read_at=CASE WHEN read_at=0 THEN ? ELSE read_at END WHERE event_id=?",
                        arrayOf(u.second, u.third, u.third, u.first),
                    )
                }
                setTransactionSuccessful()
                return updates.size
            } finally { endTransaction() }
        }
    }


    /**
     * Receipts are keyed by group and hash, so one hash under two groups stays two entries. Unlike
     * applyCoordinatedStates, this has no terminal-state skip, so it can replace any local state
     * for rows in an authority group.
     */
    fun applyAuthorityStates(receipts: JSONArray): Int {
        data class Authority(
            val group: String,
            val state: String,
            val at: Long,
        )

        if (receipts.length() == 0) return 0
        val accountId = currentAccountId(appContext)
        if (accountId <= 0L) return 0
        val remote = LinkedHashMap<String, Authority>()
        for (i in 0 until min(receipts.length(), 100)) {
            val row = receipts.optJSONObject(i) ?: continue
            val hash = row.optString("event_hash").lowercase(Locale.ROOT)
            val group = row.optString("event_group").lowercase(Locale.ROOT)
            val state = row.optString("state").uppercase(Locale.ROOT)
            if (!hash.matches(Regex("^[a-f0-9]{64}$")) ||
                group !in EventCoordinationContractR615.REMOTE_AUTHORITY_GROUPS ||
                state !in EventCoordinationContractR615.REMOTE_AUTHORITY_STATES) continue
            remote["$group|$hash"] = Authority(group, state, parseEpochMillis(row.optString("updated_at")))
        }
        if (remote.isEmpty()) return 0
        val updates = ArrayList<Triple<String, String, Long>>()
        readableDatabase.rawQuery(
            "SELECT event_id,group_name,action_state FROM notification_inbox_events WHERE account_id=? ORDER BY received_at DESC LIMIT 1000",
            arrayOf(accountId.toString()),
        ).use { c ->
            while (c.moveToNext()) {
                val eventId = c.getString(0)
                val group = c.getString(1).lowercase(Locale.ROOT)
                val current = c.getString(2).uppercase(Locale.ROOT)
                // Rows whose stored group is not an authority group are ignored before any
                // hashing.
                if (group !in EventCoordinationContractR615.REMOTE_AUTHORITY_GROUPS) continue
                val hash = OfflineActionQueueStore.coordinationEntityHash(appContext, eventId)
                val authority = remote["$group|$hash"] ?: continue
                if (current == authority.state) continue
                val at = if (authority.at > 0L) authority.at else System.currentTimeMillis()
                updates += Triple(eventId, authority.state, at)
            }
        }
        if (updates.isEmpty()) return 0
        writableDatabase.run {
            beginTransaction()
            try {
                updates.forEach { u ->
                    execSQL(
                        "UPDATE notification_inbox_events SET action_state=?,action_at=?,read_at=CASE WHEN read_at=0 THEN ? ELSE read_at END WHERE event_id=?",
                        arrayOf(u.second, u.third, u.third, u.first),
                    )
                }
                setTransactionSuccessful()
                return updates.size
            } finally { endTransaction() }
        }
    }

    /**
     * The scan is not limited to one account: it takes the newest 1000 unread rows of all accounts
     * and marks those whose payload's server id is in ids. Rows with unparsable payloads are
     * skipped. Returns the number of rows matched.
     */
    fun applyServerReadNotificationIds(ids: Set<Long>): Int {
        if (ids.isEmpty()) return 0
        val db = writableDatabase
        val pending = ArrayList<String>()
        db.rawQuery(
            "SELECT event_id,payload_json FROM notification_inbox_events WHERE read_at=0 ORDER BY received_at DESC LIMIT 1000",
            emptyArray(),
        ).use { c ->
            while (c.moveToNext()) {
                val payload = runCatching { JSONObject(c.getString(1)) }.getOrNull() ?: continue
                if (serverNotificationId(payload) in ids) pending.add(c.getString(0))
            }
        }
        if (pending.isEmpty()) return 0
        val now = System.currentTimeMillis()
        db.beginTransaction()
        try {
            pending.forEach { eventId ->
                db.execSQL(
                    "UPDATE notification_inbox_events SET read_at=CASE WHEN read_at=0 THEN ? ELSE read_at END WHERE event_id=?",
                    arrayOf(now, eventId),
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return pending.size
    }

    /**
     * Returns 0 when the event has no row or its payload cannot be parsed.
     */
    private fun serverNotificationId(eventId: String): Long =
        payload(eventId)?.let { serverNotificationId(it) } ?: 0L

    /**
     * Takes the first positive value among three keys. Payload values are stored as strings, and
     * optLong converts numeric text, so {"notification_db_id":"77"} gives 77, while non-numeric
     * text gives 0.
     */
    private fun serverNotificationId(payload: JSONObject): Long {
        for (key in listOf("server_notification_id", "notification_db_id", "db_notification_id")) {
            val value = payload.optLong(key, 0L)
            if (value > 0L) return value
        }
        return 0L
    }

    // Drops events read over 90 days ago, expired over 30 days ago, and anything beyond the newest MAX_EVENTS.
    private fun cleanupLocked(db: SQLiteDatabase, now: Long) {
        // Retention days become milliseconds; 90 days, for example, is 7,776,000,000 ms.
        val readCutoff = now - NotificationInboxContract.READ_RETENTION_DAYS * 24L * 60L * 60L * 1_000L
        val resolvedCutoff = now - NotificationInboxContract.EXPIRED_RETENTION_DAYS * 24L * 60L * 60L * 1_000L
        db.delete(TABLE, "read_at>0 AND read_at<?", arrayOf(readCutoff.toString()))
        db.delete(
            TABLE,
            "action_state='EXPIRED' AND action_at>0 AND action_at<?",
            arrayOf(resolvedCutoff.toString()),
        )
        // LIMIT -1 OFFSET MAX_EVENTS selects every row after the newest 3000 by received_at,
        // across all accounts, so the cap is global rather than per account.
        db.execSQL(
            "DELETE FROM notification_inbox_events WHERE event_id IN (" +
                "SELECT event_id FROM notification_inbox_events ORDER BY received_at DESC LIMIT -1 OFFSET ?" +
                ")",
            arrayOf(MAX_EVENTS),
        )
    }

    /**
     * Returns fallback when the row is gone.
     */
    private fun queryReceivedAt(db: SQLiteDatabase, eventId: String, fallback: Long): Long =
        db.rawQuery(
            "SELECT received_at FROM notification_inbox_events WHERE event_id=? LIMIT 1",
            arrayOf(eventId),
        ).use { c -> if (c.moveToFirst()) c.getLong(0) else fallback }

    /**
     * Reads by position, so it depends on the order of COLUMNS: 20 columns, without
     * payload_checksum, last_seen_at or source_contract.
     */
    private fun toEntry(c: Cursor): NotificationInboxEntry = NotificationInboxEntry(
        c.getString(0), c.getString(1), c.getString(2), c.getString(3),
        c.getLong(4), c.getString(5), c.getString(6), c.getString(7),
        c.getString(8), c.getString(9), c.getString(10), c.getString(11),
        c.getString(12), c.getInt(13), c.getLong(14), c.getLong(15),
        c.getLong(16), c.getString(17), c.getLong(18), c.getInt(19),
    )

    /**
     * Keys are sorted, so the same map always gives the same JSON and the same checksum. size
     * starts at 2 for the braces. Each pair adds its UTF-8 key and value bytes plus 6 for two
     * pairs of quotes, the colon and the comma. Key "a" with value "bc" adds 9, giving 11. The
     * loop stops at the first pair over budget instead of skipping it, and take limits characters,
     * not bytes.
     */
    private fun sanitizedPayload(data: Map<String, String>): String {
        val out = JSONObject()
        var size = 2
        for ((key, value) in data.toSortedMap()) {
            if (out.length() >= MAX_PAYLOAD_FIELDS) break
            val k = key.take(96)
            val v = value.take(MAX_PAYLOAD_FIELD_BYTES)
            val pair = k.toByteArray(Charsets.UTF_8).size + v.toByteArray(Charsets.UTF_8).size + 6
            if (size + pair > MAX_PAYLOAD_BYTES) break
            out.put(k, v)
            size += pair
        }
        return out.toString()
    }

    private fun normalizeEventType(routeType: String, data: Map<String, String>): String {
        // Explicit type keys win over routeType, and the result is lowercased and cut to 64
        // characters.
        return first(data, "type", "event_type", "event", "action").ifBlank { routeType }
            .lowercase(Locale.ROOT)
            .take(64)
    }

    /**
     * A recognized group in the data is used as is. Otherwise substrings are checked in this
     * order, so "order_call_update" maps to "call" and "messenger" maps to "chat"; no match gives
     * "system".
     */
    private fun normalizeGroup(raw: String?, eventType: String): String {
        val normalized = (raw ?: "").lowercase(Locale.ROOT)
        if (normalized in setOf("call", "order", "job", "chat", "money", "system")) return normalized
        return when {
            eventType.contains("call") -> "call"
            eventType.contains("order") || eventType.contains("shipping") -> "order"
            eventType.contains("job") || eventType.contains("offer") || eventType.contains("trip") -> "job"
            eventType.contains("mess") || eventType.contains("chat") -> "chat"
            eventType.contains("money") || eventType.contains("payment") -> "money"
            else -> "system"
        }
    }

    /**
     * The first non-blank id in this priority order decides the entity, so data with both order_id
     * and job_id is an order. The fallback type is the event type's group, and its id may be
     * empty.
     */
    private fun entityIdentity(eventType: String, data: Map<String, String>): Pair<String, String> {
        first(data, "order_id").takeIf { it.isNotBlank() }?.let { return "order" to it }
        first(data, "job_id", "trip_id").takeIf { it.isNotBlank() }?.let { return "job" to it }
        first(data, "call_id", "room_key").takeIf { it.isNotBlank() }?.let { return "call" to it }
        first(data, "message_id", "thread_id", "conversation_id").takeIf { it.isNotBlank() }?.let { return "message" to it }
        first(data, "money_event_key", "payment_event_id", "tx_id", "raw_hash").takeIf { it.isNotBlank() }?.let { return "payment" to it }
        return normalizeGroup(null, eventType) to first(data, "notification_id", "alert_id", "id")
    }

    /**
     * Returns 0 for blank or unparsable text.
     */
    private fun parseEpochMillis(raw: String): Long {
        val value = raw.trim()
        if (value.isBlank()) return 0L
        // Numbers below 10^10 are taken as epoch seconds.
        value.toLongOrNull()?.let { return if (it in 1..9_999_999_999L) it * 1_000L else it }
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd HH:mm:ss",
        )
        // Fractions longer than three digits are cut to milliseconds, so ".123456" becomes ".123"
        // before the patterns are tried in order. The zone-less pattern is read in the device's
        // default time zone.
        val text = value.replace(Regex("(\\.\\d{3})\\d+"), "\$1")
        for (pattern in patterns) {
            runCatching { SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }.parse(text) }
                .getOrNull()?.let { return it.time }
        }
        return 0L
    }

    /**
     * The match is case- and whitespace-insensitive; " accepted " becomes "ACCEPTED", and anything
     * unknown becomes "VIEWED".
     */
    private fun normalizeActionState(raw: String): String = raw.trim().uppercase(Locale.ROOT).let { state ->
        when (state) {
            "ACCEPTED", "DISMISSED", "REJECTED", "EXPIRED", "ENDED", "RESOLVED", "VIEWED", "FAILED" -> raw.trim().uppercase(Locale.ROOT)
            else -> "VIEWED"
        }
    }

    /**
     * Tries the keys in order and returns the first trimmed non-blank value, or "" when none is
     * present.
     */
    private fun first(data: Map<String, String>, vararg keys: String): String = keys.asSequence()
        .mapNotNull { data[it]?.trim()?.takeIf(String::isNotBlank) }
        .firstOrNull().orEmpty()

    private fun firstLong(data: Map<String, String>, vararg keys: String): Long = first(data, *keys).toLongOrNull() ?: 0L
    /**
     * Returns 64 lowercase hex characters, which callers shorten with take.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(Locale.ROOT, it) }

    /**
     * Snapshot of the stored row read before an upsert, used to carry user state across
     * redeliveries.
     */
    private data class Existing(
        val readAt: Long,
        val actionState: String,
        val actionAt: Long,
        val dedupeCount: Int,
        val revision: String,
    )

    companion object {
        private const val DB_NAME = "lk24h_notification_inbox_v1.db"
        private const val DB_VERSION = 1
        private const val TABLE = "notification_inbox_events"
        /**
         * Global row cap enforced by cleanupLocked.
         */
        private const val MAX_EVENTS = 3_000
        private const val MAX_PAYLOAD_FIELDS = 128
        /**
         * This limit applies to characters per value, while MAX_PAYLOAD_BYTES bounds the byte
         * estimate of the whole payload.
         */
        private const val MAX_PAYLOAD_FIELD_BYTES = 4_096
        private const val MAX_PAYLOAD_BYTES = 32_768
        /**
         * The order must stay in step with the positional reads in toEntry.
         */
        private val COLUMNS = arrayOf(
            "event_id", "notification_key", "event_type", "group_name", "account_id", "role", "entity_type", "entity_id", "revision",
            "title", "body", "deep_link", "payload_json", "notification_id", "received_at", "expires_at", "read_at",
            "action_state", "action_at", "dedupe_count",
        )

        @Volatile private var instance: NotificationInboxStore? = null

        fun get(context: Context): NotificationInboxStore = instance ?: synchronized(this) {
            instance ?: NotificationInboxStore(context).also { instance = it }
        }

        /**
         * Returns 0 when the preference is missing or reading it throws; callers treat any value
         * of 0 or less as no signed-in account.
         */
        fun currentAccountId(context: Context): Long = runCatching {
            context.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE).getLong("retention_user_id", 0L)
        }.getOrDefault(0L)

        /**
         * Rebuilds captureInternal's event id from outside: the same account resolution, a first
         * non-blank numeric value above 0 or else the stored account, and the same hash cut to 48
         * characters. A blank source gives "".
         */
        fun diagnosticsEventId(
            context: Context,
            canonicalSourceEventId: String,
            canonicalData: Map<String, String> = emptyMap(),
        ): String {
            val source = canonicalSourceEventId.trim()
            if (source.isBlank()) return ""
            val accountId = listOf(
                "recipient_account_id", "account_id", "user_id", "recipient_user_id", "to_user_id",
            ).asSequence()
                .mapNotNull { canonicalData[it]?.trim()?.takeIf(String::isNotBlank) }
                .firstOrNull()?.toLongOrNull()?.takeIf { value -> value > 0L } ?: currentAccountId(context)
            return "evt_" + MessageDigest.getInstance("SHA-256")
                .digest("$accountId|$source".toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(Locale.ROOT, it) }
                .take(48)
        }

        /**
         * Any failure, including a CHECK violation, returns "" instead of throwing.
         */
        fun capture(context: Context, routeType: String, data: Map<String, String>, remoteMessage: RemoteMessage, notificationId: Int = 0): String =
            runCatching { get(context).captureInternal(routeType, data, remoteMessage, notificationId) }.getOrDefault("")

        /**
         * Non-positive ids are ignored, and exceptions from the lookup or update are discarded.
         */
        fun markByNotificationId(context: Context, notificationId: Int, state: String, markRead: Boolean = true) {
            if (notificationId <= 0) return
            runCatching { get(context).markActionByNotificationId(currentAccountId(context), notificationId, state, markRead) }
        }

        /**
         * A blank entityId returns without a query; errors are discarded as in
         * markByNotificationId.
         */
        fun markByEntity(context: Context, entityType: String, entityId: String, state: String, markRead: Boolean = true) {
            if (entityId.isBlank()) return
            runCatching { get(context).markActionByEntity(currentAccountId(context), entityType, entityId, state, markRead) }
        }

        /**
         * A blank eventId is ignored, and exceptions from markAction, including those from the
         * queue stores, are discarded.
         */
        fun markEvent(context: Context, eventId: String, state: String, markRead: Boolean = true) {
            if (eventId.isBlank()) return
            runCatching { get(context).markAction(eventId, state, markRead) }
        }
    }
}
