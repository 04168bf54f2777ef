/*
 * Keeps a local SQLite record of background task runs, queued signals and one cached server
 * policy, reached through a single shared instance from get. A task calls startRun, keeps the
 * returned id and passes it to finishRun later. Signals go from enqueueSignal through
 * pendingSignals and markSignalDispatched to completeSignal, or become EXPIRED once their deadline
 * passes. statusJson reads all three tables into one summary object. The tables' CHECK constraints
 * and the write methods both hold the mutation, retention and delete flags at zero or false, and
 * run and signal counts are trimmed after each insert.
 */
package com.evdatra.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * The helper is built from the application context, so the long-lived singleton does not hold on
 * to an activity; the database name and schema version 1 are fixed here.
 */
class BackgroundTaskStore private constructor(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    "lk24h_background_task_engine_v1.db",
    null,
    1,
) {

    /**
     * Runs each time a connection opens, before onCreate or onUpgrade, so foreign key enforcement
     * is on for every statement this helper issues.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        super.onConfigure(db)
        db.setForeignKeyConstraintsEnabled(true)
    }

    /**
     * IF NOT EXISTS lets this run again over an existing database without error or data loss. The
     * CHECK clauses reject any row with a nonzero flag column or with a state or mutation_scope
     * outside the listed values, so insertOrThrow with such values throws.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS background_task_runs (
              run_id TEXT PRIMARY KEY,
              task_name TEXT NOT NULL,
              unique_work_name TEXT NOT NULL,
              account_id INTEGER NOT NULL DEFAULT 0,
              device_id TEXT NOT NULL DEFAULT '',
              attempt_count INTEGER NOT NULL DEFAULT 0,
              state TEXT NOT NULL,
              result_code TEXT NOT NULL DEFAULT '',
              detail_json TEXT NOT NULL DEFAULT '{}',
              started_at_ms INTEGER NOT NULL,
              completed_at_ms INTEGER NOT NULL DEFAULT 0,
              mutation_scope TEXT NOT NULL DEFAULT 'none' CHECK(mutation_scope IN ('none','push_token_registration')),
              business_data_mutation INTEGER NOT NULL DEFAULT 0 CHECK(business_data_mutation=0),
              retention_eligible INTEGER NOT NULL DEFAULT 0 CHECK(retention_eligible=0),
              server_delete_allowed INTEGER NOT NULL DEFAULT 0 CHECK(server_delete_allowed=0),
              CHECK(state IN ('RUNNING','SUCCEEDED','RETRY','SKIPPED','FAILED','CANCELLED'))
            )
        """.trimIndent())
        // Serves per-task history newest first; the next index matches the account and device
        // filters followed by newest-first ordering.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_b4_runs_task_started ON background_task_runs(task_name,started_at_ms DESC)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_b4_runs_scope_started ON background_task_runs(account_id,device_id,started_at_ms DESC)")
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS background_task_signals (
              signal_id TEXT PRIMARY KEY,
              signal_type TEXT NOT NULL,
              account_id INTEGER NOT NULL DEFAULT 0,
              device_id TEXT NOT NULL DEFAULT '',
              state TEXT NOT NULL DEFAULT 'PENDING',
              payload_json TEXT NOT NULL DEFAULT '{}',
              created_at_ms INTEGER NOT NULL,
              last_dispatch_at_ms INTEGER NOT NULL DEFAULT 0,
              completed_at_ms INTEGER NOT NULL DEFAULT 0,
              attempt_count INTEGER NOT NULL DEFAULT 0,
              expires_at_ms INTEGER NOT NULL,
              CHECK(state IN ('PENDING','DISPATCHED','SUCCEEDED','FAILED','EXPIRED'))
            )
        """.trimIndent())
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_b4_signals_scope_state ON background_task_signals(account_id,device_id,state,created_at_ms)")
        // This partial unique index covers only open rows, and state is part of its key, so one
        // PENDING and one DISPATCHED row of the same type and scope may coexist. Rows in terminal
        // states fall outside the index and may repeat freely.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS ux_b4_signal_open ON background_task_signals(signal_type,account_id,device_id,state) WHERE state IN ('PENDING','DISPATCHED')")
        // Only the key 'active' is ever written by upsertPolicy, so this table holds at most one
        // row in practice.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS background_task_policy_cache (
              policy_key TEXT PRIMARY KEY,
              contract_version TEXT NOT NULL,
              policy_json TEXT NOT NULL,
              fetched_at_ms INTEGER NOT NULL,
              expires_at_ms INTEGER NOT NULL,
              server_mutation INTEGER NOT NULL DEFAULT 0 CHECK(server_mutation=0)
            )
        """.trimIndent())
    }

    /**
     * Rebuilds through onCreate only when the stored version is below 1; any other upgrade leaves
     * the schema as it is.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 1) onCreate(db)
    }

    /**
     * Inserts a RUNNING row and returns its random UUID, which the caller must keep for finishRun.
     * Bad inputs are normalized rather than rejected: a negative accountId or attempt becomes 0,
     * deviceId is cut to 200 characters, and an unknown mutationScope such as 'sync' is stored as
     * 'none'.
     */
    @Synchronized
    fun startRun(
        taskName: String,
        uniqueWorkName: String,
        accountId: Long,
        deviceId: String,
        attempt: Int,
        mutationScope: String,
    ): String {
        val runId = UUID.randomUUID().toString()
        val values = ContentValues().apply {
            put("run_id", runId)
            put("task_name", taskName)
            put("unique_work_name", uniqueWorkName)
            put("account_id", accountId.coerceAtLeast(0))
            put("device_id", deviceId.take(200))
            put("attempt_count", attempt.coerceAtLeast(0))
            put("state", "RUNNING")
            put("started_at_ms", System.currentTimeMillis())
            put("mutation_scope", mutationScope.takeIf { it in setOf("none", "push_token_registration") } ?: "none")
            put("business_data_mutation", 0)
            put("retention_eligible", 0)
            put("server_delete_allowed", 0)
        }
        // insertOrThrow raises a constraint failure as an exception instead of returning -1, so a
        // rejected row never yields a run id.
        writableDatabase.insertOrThrow("background_task_runs", null, values)
        // LIMIT -1 OFFSET n selects every row after the newest n by started_at_ms, because SQLite
        // reads a negative limit as no limit. With n plus five rows, the five oldest are deleted
        // whatever their state, RUNNING included, and a later finishRun for a deleted id then
        // updates nothing.
        cleanupRuns()
        return runId
    }

    /**
     * Any state outside the five listed names, including RUNNING or a misspelling, is stored as
     * FAILED. The three flags are put into detail itself, so the caller's JSONObject is changed.
     * The text is then cut to 32768 characters, which can leave invalid JSON that statusJson reads
     * back as an empty object. An unknown runId updates no row and raises nothing, and a second
     * call overwrites the first result.
     */
    @Synchronized
    fun finishRun(runId: String, state: String, resultCode: String, detail: JSONObject = JSONObject()) {
        val values = ContentValues().apply {
            put("state", state.takeIf { it in setOf("SUCCEEDED", "RETRY", "SKIPPED", "FAILED", "CANCELLED") } ?: "FAILED")
            put("result_code", resultCode.take(120))
            put("detail_json", detail.put("business_data_mutation", false).put("retention_eligible", false).put("server_delete_allowed", false).toString().take(32_768))
            put("completed_at_ms", System.currentTimeMillis())
        }
        writableDatabase.update("background_task_runs", values, "run_id=?", arrayOf(runId))
    }

    /**
     * Overdue signals are expired first, so a stale open row is not handed back as the existing
     * one. The caller's payload object gains local_only and server_mutation keys before it is
     * stored, cut to 16384 characters. The expiry is set from SIGNAL_TTL_MS when the row is
     * created and is not extended when the signal is reused.
     */
    @Synchronized
    fun enqueueSignal(signalType: String, accountId: Long, deviceId: String, payload: JSONObject = JSONObject()): String {
        expireSignals()
        val db = writableDatabase
        // An open signal of the same type and scope is reused instead of inserting a new one.
        val existing = db.rawQuery(
            "SELECT signal_id FROM background_task_signals WHERE signal_type=? AND account_id=? AND device_id=? AND state IN ('PENDING','DISPATCHED') ORDER BY created_at_ms DESC LIMIT 1",
            arrayOf(signalType, accountId.toString(), deviceId),
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else "" }
        if (existing.isNotBlank()) return existing
        val signalId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        val values = ContentValues().apply {
            put("signal_id", signalId)
            put("signal_type", signalType)
            put("account_id", accountId.coerceAtLeast(0))
            put("device_id", deviceId.take(200))
            put("state", "PENDING")
            put("payload_json", payload.put("local_only", true).put("server_mutation", false).toString().take(16_384))
            put("created_at_ms", now)
            put("expires_at_ms", now + BackgroundTaskContract.SIGNAL_TTL_MS)
        }
        db.insertOrThrow("background_task_signals", null, values)
        // Trimming counts signals in every state, so an old PENDING signal can be deleted here;
        // its id then matches nothing in markSignalDispatched or completeSignal.
        cleanupSignals()
        return signalId
    }

    /**
     * Returns open signals for one account and device, oldest first. DISPATCHED rows are included,
     * so a signal keeps coming back until completeSignal or expiry closes it. limit is clamped to
     * 1..10, so 0 yields at most one row and 50 at most ten. Expiry still runs when types is
     * empty.
     */
    @Synchronized
    fun pendingSignals(accountId: Long, deviceId: String, types: Set<String>, limit: Int = 4): List<JSONObject> {
        expireSignals()
        if (types.isEmpty()) return emptyList()
        // One placeholder per type keeps the values bound. For types {A,B} the clause becomes IN
        // (?,?) and args become [accountId, deviceId, A, B], both built by iterating the same set.
        val mark = types.joinToString(",") { "?" }
        val args = ArrayList<String>()
        args += accountId.toString(); args += deviceId; args += types
        readableDatabase.rawQuery(
            "SELECT signal_id,signal_type,payload_json,attempt_count,created_at_ms,expires_at_ms FROM background_task_signals WHERE account_id=? AND device_id=? AND state IN ('PENDING','DISPATCHED') AND signal_type IN ($mark) ORDER BY created_at_ms ASC LIMIT ${limit.coerceIn(1, 10)}",
            args.toTypedArray(),
        ).use { cursor ->
            val rows = mutableListOf<JSONObject>()
            // A payload that no longer parses, for instance after truncation, becomes an empty
            // object instead of failing the whole list.
            while (cursor.moveToNext()) rows += JSONObject()
                .put("signal_id", cursor.getString(0))
                .put("signal_type", cursor.getString(1))
                .put("payload", runCatching { JSONObject(cursor.getString(2)) }.getOrDefault(JSONObject()))
                .put("attempt_count", cursor.getInt(3))
                .put("created_at_ms", cursor.getLong(4))
                .put("expires_at_ms", cursor.getLong(5))
            return rows
        }
    }

    /**
     * Each call on an open row adds one to attempt_count and refreshes last_dispatch_at_ms, so two
     * calls for one delivery count as two attempts. Expiry is not checked here, so a row past
     * expires_at_ms that no expireSignals call has reached yet is still updated.
     */
    @Synchronized
    fun markSignalDispatched(signalId: String) {
        writableDatabase.execSQL("UPDATE background_task_signals SET state='DISPATCHED',last_dispatch_at_ms=?,attempt_count=attempt_count+1 WHERE signal_id=? AND state IN ('PENDING','DISPATCHED')", arrayOf(System.currentTimeMillis(), signalId))
    }

    /**
     * The WHERE clause requires an open state, so a signal already completed or EXPIRED keeps its
     * first outcome.
     */
    @Synchronized
    fun completeSignal(signalId: String, success: Boolean) {
        writableDatabase.execSQL("UPDATE background_task_signals SET state=?,completed_at_ms=? WHERE signal_id=? AND state IN ('PENDING','DISPATCHED')", arrayOf(if (success) "SUCCEEDED" else "FAILED", System.currentTimeMillis(), signalId))
    }

    /**
     * CONFLICT_REPLACE deletes the old 'active' row and inserts the new one, so nothing from the
     * previous policy survives. json itself gains the server_mutation key. A missing
     * contract_version falls back to the V1 contract name. With a ttlMs of 1000 the row expires
     * one minute after now, and with thirty days it expires after seven.
     */
    @Synchronized
    fun upsertPolicy(json: JSONObject, ttlMs: Long = 86_400_000L) {
        val now = System.currentTimeMillis()
        val values = ContentValues().apply {
            put("policy_key", "active")
            put("contract_version", json.optString("contract_version", "LK24H_BACKGROUND_TASK_CONTRACT_V1").take(120))
            put("policy_json", json.put("server_mutation", false).toString().take(65_536))
            put("fetched_at_ms", now)
            // TTL is clamped between one minute and seven days.
            put("expires_at_ms", now + ttlMs.coerceIn(60_000L, 604_800_000L))
            put("server_mutation", 0)
        }
        writableDatabase.insertWithOnConflict("background_task_policy_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Runs match the given account or account 0 and the given device or a blank one, so runs
     * stored without a scope show up for every caller. The pending count needs an exact account
     * and device match. It starts with expireSignals, so reading status also writes.
     */
    fun statusJson(accountId: Long, deviceId: String): JSONObject {
        expireSignals()
        val latest = JSONArray()
        readableDatabase.rawQuery(
            "SELECT task_name,state,result_code,attempt_count,started_at_ms,completed_at_ms,detail_json,mutation_scope FROM background_task_runs WHERE account_id IN (0,?) AND (device_id='' OR device_id=?) ORDER BY started_at_ms DESC LIMIT 20",
            arrayOf(accountId.toString(), deviceId),
        ).use { cursor ->
            while (cursor.moveToNext()) latest.put(JSONObject()
                .put("task_name", cursor.getString(0))
                .put("state", cursor.getString(1))
                .put("result_code", cursor.getString(2))
                .put("attempt_count", cursor.getInt(3))
                .put("started_at_ms", cursor.getLong(4))
                .put("completed_at_ms", cursor.getLong(5))
                .put("detail", runCatching { JSONObject(cursor.getString(6)) }.getOrDefault(JSONObject()))
                .put("mutation_scope", cursor.getString(7)))
        }
        // A query made only of aggregates returns exactly one row even when no rows match; each
        // SUM is then NULL rather than 0.
        val counts = readableDatabase.rawQuery(
            "SELECT SUM(CASE WHEN state='RUNNING' THEN 1 ELSE 0 END),SUM(CASE WHEN state='RETRY' THEN 1 ELSE 0 END),SUM(CASE WHEN state='FAILED' THEN 1 ELSE 0 END) FROM background_task_runs WHERE account_id IN (0,?) AND (device_id='' OR device_id=?)",
            arrayOf(accountId.toString(), deviceId),
        ).use { c -> if (c.moveToFirst()) intArrayOf(c.getInt(0), c.getInt(1), c.getInt(2)) else intArrayOf(0,0,0) }
        val pending = readableDatabase.rawQuery("SELECT COUNT(*) FROM background_task_signals WHERE account_id=? AND device_id=? AND state IN ('PENDING','DISPATCHED')", arrayOf(accountId.toString(), deviceId)).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }
        // Yields JSONObject.NULL when no policy has been stored; an expired policy is still
        // returned along with its expires_at_ms.
        val policyRow = readableDatabase.rawQuery("SELECT policy_json,fetched_at_ms,expires_at_ms FROM background_task_policy_cache WHERE policy_key='active'", null).use { c ->
            if (!c.moveToFirst()) JSONObject.NULL else JSONObject().put("data", runCatching { JSONObject(c.getString(0)) }.getOrDefault(JSONObject())).put("fetched_at_ms", c.getLong(1)).put("expires_at_ms", c.getLong(2))
        }
        // Only the last eight characters of deviceId are reported, or a shorter id whole, and the
        // three flag fields are fixed to false whatever is stored.
        return JSONObject()
            .put("ok", true)
            .put("release", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("contract_version", "LK24H_BACKGROUND_TASK_CONTRACT_V1")
            .put("account_id", accountId)
            .put("device_id_suffix", deviceId.takeLast(8))
            .put("running", counts[0])
            .put("retry", counts[1])
            .put("failed", counts[2])
            .put("pending_web_signals", pending)
            .put("latest_runs", latest)
            .put("server_policy", policyRow)
            .put("retention_eligible", false)
            .put("server_delete_allowed", false)
            .put("business_data_mutation", false)
    }

    /**
     * Closes every open signal whose expires_at_ms is at or before now and stamps completed_at_ms.
     * Once EXPIRED, the row leaves the open unique index, so enqueueSignal can create a fresh
     * signal for that type and scope.
     */
    private fun expireSignals() {
        val now = System.currentTimeMillis()
        writableDatabase.execSQL("UPDATE background_task_signals SET state='EXPIRED',completed_at_ms=? WHERE state IN ('PENDING','DISPATCHED') AND expires_at_ms<=?", arrayOf(now, now))
    }
    // Keeps only the 1200 most recent runs.
    private fun cleanupRuns() = writableDatabase.execSQL("DELETE FROM background_task_runs WHERE run_id IN (SELECT run_id FROM background_task_runs ORDER BY started_at_ms DESC LIMIT -1 OFFSET ?)", arrayOf(BackgroundTaskContract.MAX_RUN_ROWS))
    // Keeps only the 100 most recent signals.
    private fun cleanupSignals() = writableDatabase.execSQL("DELETE FROM background_task_signals WHERE signal_id IN (SELECT signal_id FROM background_task_signals ORDER BY created_at_ms DESC LIMIT -1 OFFSET ?)", arrayOf(BackgroundTaskContract.MAX_SIGNAL_ROWS))

    companion object {
        // Volatile, so a thread reading outside the lock sees a fully built instance.
        @Volatile private var instance: BackgroundTaskStore? = null
        // The unlocked read serves the usual case. The second check inside synchronized stops two
        // threads that both saw null from each building a helper. All callers share this one
        // instance, so the @Synchronized methods all lock on the same object.
        fun get(context: Context): BackgroundTaskStore = instance ?: synchronized(this) { instance ?: BackgroundTaskStore(context).also { instance = it } }
    }
}
