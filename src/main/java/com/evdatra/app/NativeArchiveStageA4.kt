/*
 * Sets up and checks the replay-ledger stage of a local SQLite archive. ensure creates the ledger
 * table and its scope index if they are absent, then overwrites four rows in
 * native_archive_feature_gates and four in native_archive_schema_meta. verifyOrThrow reads the
 * table, index and gates back and throws IllegalStateException when any of them differs from what
 * ensure wrote, so calling it before ensure fails. Gate and meta rows are keyed by name and shared
 * with the other stage objects, so whichever stage's ensure runs last decides their values.
 */
package com.evdatra.app

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object NativeArchiveStageA4 {
    /**
     * Stored as text in the native_archive_schema_version meta row; VERSION, RELEASE and RUNTIME
     * fill the other three meta rows.
     */
    const val SCHEMA_VERSION = 4
    const val DB_VERSION = 69
    const val VERSION = "v20260716_native_offline_archive_stage_a4_store_native_replay_recovery_r1"
    const val RELEASE = "LK24H_NATIVE_OFFLINE_ARCHIVE_STAGE_A4_STORE_NATIVE_REPLAY_RECOVERY_R1"
    const val RUNTIME = "A4_STORE_NATIVE_REPLAY_RECOVERY_VERIFIED_NO_PROOF"
    const val REPLAY_LEDGER_TABLE = "native_archive_replay_ledger"

    /**
     * Can run repeatedly: the table and index use IF NOT EXISTS, while every gate and meta row is
     * replaced on each call, which refreshes updated_at and resets any gate edited since. The
     * CHECK clauses make the database reject a row whose proof_emitted or retention_eligible is
     * not 0, or whose flag is outside 0 and 1. ON DELETE CASCADE removes ledger rows together with
     * their record only when SQLite foreign keys are enabled on the connection.
     */
    fun ensure(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS $REPLAY_LEDGER_TABLE (
                replay_id TEXT PRIMARY KEY,
                record_key TEXT NOT NULL,
                canonical_key TEXT NOT NULL,
                account_id TEXT NOT NULL,
                role TEXT NOT NULL,
                device_id TEXT NOT NULL,
                source_page TEXT NOT NULL,
                replay_source TEXT NOT NULL,
                payload_verified INTEGER NOT NULL CHECK(payload_verified IN (0,1)),
                full_page_verified INTEGER NOT NULL CHECK(full_page_verified IN (0,1)),
                restored_indexeddb INTEGER NOT NULL DEFAULT 0 CHECK(restored_indexeddb IN (0,1)),
                replayed_at TEXT NOT NULL,
                proof_emitted INTEGER NOT NULL DEFAULT 0 CHECK(proof_emitted=0),
                retention_eligible INTEGER NOT NULL DEFAULT 0 CHECK(retention_eligible=0),
                FOREIGN KEY(record_key) REFERENCES native_archive_records(record_key) ON DELETE CASCADE
            )
        """.trimIndent())
        // The leading columns account_id, role and device_id match scope filters, and replayed_at
        // DESC serves newest-first ordering within one scope.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_native_archive_replay_scope ON $REPLAY_LEDGER_TABLE(account_id, role, device_id, replayed_at DESC)")
        upsertGate(db, "store_native_replay_enabled", true, "A4 exact verified Store full-page replay")
        upsertGate(db, "store_native_restore_enabled", true, "A4 verified Native to IndexedDB recovery payload")
        upsertGate(db, "proof_retention_enabled", false, "A4 replay evidence is local-only")
        upsertGate(db, "server_delete_enabled", false, "Permanently false in native bridge")
        upsertMeta(db, "native_archive_schema_version", SCHEMA_VERSION.toString())
        upsertMeta(db, "native_archive_release", RELEASE)
        upsertMeta(db, "native_archive_version", VERSION)
        upsertMeta(db, "native_archive_runtime", RUNTIME)
    }

    /**
     * A missing gate row reads as false, so an absent enabled gate fails here while an absent
     * disabled gate passes.
     */
    fun verifyOrThrow(db: SQLiteDatabase) {
        check(tableExists(db, REPLAY_LEDGER_TABLE)) { "native_archive_a4_replay_ledger_missing" }
        check(indexExists(db, "idx_native_archive_replay_scope")) { "native_archive_a4_replay_index_missing" }
        check(gateValue(db, "store_native_replay_enabled")) { "native_archive_a4_replay_gate_off" }
        check(gateValue(db, "store_native_restore_enabled")) { "native_archive_a4_restore_gate_off" }
        check(!gateValue(db, "proof_retention_enabled")) { "native_archive_a4_proof_gate_must_be_off" }
        check(!gateValue(db, "server_delete_enabled")) { "native_archive_a4_server_delete_gate_must_be_off" }
    }

    /**
     * With CONFLICT_REPLACE, a row that clashes on a unique key is deleted and reinserted. A
     * return of -1 marks a failed write and becomes an exception naming the key.
     */
    private fun upsertGate(db: SQLiteDatabase, key: String, enabled: Boolean, reason: String) {
        val values = ContentValues().apply {
            put("gate_key", key); put("enabled", if (enabled) 1 else 0); put("reason", reason); put("updated_at", nowIso())
        }
        check(db.insertWithOnConflict("native_archive_feature_gates", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1L) { "native_archive_a4_gate_write_failed:$key" }
    }

    private fun upsertMeta(db: SQLiteDatabase, key: String, value: String) {
        val values = ContentValues().apply {
            put("meta_key", key); put("meta_value", value); put("updated_at", nowIso())
        }
        check(db.insertWithOnConflict("native_archive_schema_meta", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1L) { "native_archive_a4_meta_write_failed:$key" }
    }

    /**
     * True only when a row exists and enabled is exactly 1; use closes the cursor even if reading
     * throws.
     */
    private fun gateValue(db: SQLiteDatabase, key: String): Boolean = db.rawQuery("SELECT enabled FROM native_archive_feature_gates WHERE gate_key=? LIMIT 1", arrayOf(key)).use { cursor -> cursor.moveToFirst() && cursor.getInt(0) == 1 }

    private fun tableExists(db: SQLiteDatabase, table: String): Boolean = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=? LIMIT 1", arrayOf(table)).use { it.moveToFirst() }

    private fun indexExists(db: SQLiteDatabase, index: String): Boolean = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='index' AND name=? LIMIT 1", arrayOf(index)).use { it.moveToFirst() }

    /**
     * SimpleDateFormat is not thread-safe, so a fresh one is built on each call; forcing UTC makes
     * the literal Z suffix accurate.
     */
    private fun nowIso(): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }
}
