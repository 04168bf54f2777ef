/*
 * Sets up the A3 shadow-receipt table and the gate and metadata rows for this stage. ensure
 * creates a receipt table tied to native_archive_records and two indexes on it, then replaces
 * seven feature gates and four metadata rows. verifyOrThrow checks the table, both indexes, the
 * shadow-write gate on, and the proof and server-delete gates off, throwing IllegalStateException
 * at the first failure. The gate and metadata tables are shared with other stages, so ensure calls
 * from different stages overwrite one another's rows.
 */
package com.evdatra.app

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Stage A3 is a shadow-write stage only. It owns local Store verification receipts
 * linked to archive records; it does not emit proof or make records eligible for retention.
 */
internal object NativeArchiveStageA3 {
    const val SCHEMA_VERSION = 3
    const val DB_VERSION = 68
    const val RELEASE = "LK24H_NATIVE_OFFLINE_ARCHIVE_STAGE_A3_STORE_DUAL_WRITE_SHADOW_R1"
    const val RUNTIME = "A3_STORE_DUAL_WRITE_SHADOW_VERIFIED_NO_PROOF"
    const val VERSION = "v20260715_native_offline_archive_stage_a3_store_dual_write_shadow_r1"
    const val RECEIPTS_TABLE = "native_archive_shadow_receipts"

    fun ensure(db: SQLiteDatabase) {
        // record_key is the primary key, so each archive record has at most one receipt, and a new
        // receipt for the same key fails unless the writer replaces the old one. The cascade
        // removes receipts with their record only when SQLite foreign-key enforcement is on for
        // the connection. Any insert with a domain other than store_order, or with proof_emitted
        // or retention_eligible set to 1, fails its CHECK.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $RECEIPTS_TABLE (
                record_key TEXT PRIMARY KEY,
                canonical_key TEXT NOT NULL,
                domain TEXT NOT NULL CHECK(domain='store_order'),
                role TEXT NOT NULL,
                account_id TEXT NOT NULL,
                device_id TEXT NOT NULL,
                source_page TEXT NOT NULL,
                payload_verified INTEGER NOT NULL DEFAULT 0 CHECK(payload_verified IN (0,1)),
                full_page_verified INTEGER NOT NULL DEFAULT 0 CHECK(full_page_verified IN (0,1)),
                verification_state TEXT NOT NULL,
                payload_checksum TEXT NOT NULL DEFAULT '',
                full_page_checksum TEXT NOT NULL DEFAULT '',
                source_revision TEXT NOT NULL DEFAULT '',
                verified_at TEXT NOT NULL,
                proof_emitted INTEGER NOT NULL DEFAULT 0 CHECK(proof_emitted=0),
                retention_eligible INTEGER NOT NULL DEFAULT 0 CHECK(retention_eligible=0),
                FOREIGN KEY(record_key) REFERENCES native_archive_records(record_key) ON DELETE CASCADE
            )
            """.trimIndent()
        )
        // The index name is built from RECEIPTS_TABLE, and verifyOrThrow builds it the same way,
        // so both follow a rename of the table.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_${RECEIPTS_TABLE}_scope " +
                "ON $RECEIPTS_TABLE(account_id, role, device_id, verified_at DESC)"
        )
        // Supports listing receipts by verification_state, newest first. verified_at is text, so
        // this order matches time only when the stored strings share one format.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_${RECEIPTS_TABLE}_state " +
                "ON $RECEIPTS_TABLE(verification_state, verified_at DESC)"
        )
        // Gates are rewritten on every ensure call, so values changed elsewhere go back to these.
        upsertGate(
            db,
            "store_dual_write_shadow_enabled",
            true,
            "A3 Store payload/full-page shadow write with native readback; no proof"
        )
        // bridge_runtime_enabled, local_delete, export and import are written here but not checked
        // by verifyOrThrow.
        upsertGate(
            db,
            "bridge_runtime_enabled",
            false,
            "Generic bridge remains locked; only A3 Store shadow methods are admitted"
        )
        upsertGate(db, "local_delete_enabled", false, "Reserved for A6")
        upsertGate(db, "export_enabled", false, "Reserved for A7")
        upsertGate(db, "import_enabled", false, "Reserved for A7")
        upsertGate(db, "proof_retention_enabled", false, "A3 receipts are local shadow evidence only")
        upsertGate(db, "server_delete_enabled", false, "Permanently false in native bridge")
        // NativeArchiveStageA10 writes these same keys, so the stage whose ensure runs last
        // decides the stored version.
        upsertMeta(db, "native_archive_schema_version", SCHEMA_VERSION.toString())
        upsertMeta(db, "native_archive_release", RELEASE)
        upsertMeta(db, "native_archive_version", VERSION)
        upsertMeta(db, "native_archive_runtime", RUNTIME)
    }

    /**
     * Checks run in order and the first failure's message is thrown. No gate or metadata row is
     * written here.
     */
    fun verifyOrThrow(db: SQLiteDatabase) {
        if (!tableExists(db, RECEIPTS_TABLE)) throw IllegalStateException("native_archive_a3_shadow_receipts_missing")
        if (!indexExists(db, "idx_${RECEIPTS_TABLE}_scope")) throw IllegalStateException("native_archive_a3_scope_index_missing")
        if (!indexExists(db, "idx_${RECEIPTS_TABLE}_state")) throw IllegalStateException("native_archive_a3_state_index_missing")
        if (!gateValue(db, "store_dual_write_shadow_enabled")) {
            throw IllegalStateException("native_archive_a3_shadow_gate_not_enabled")
        }
        // A missing gate row reads as false, so these two checks pass when the row is absent.
        if (gateValue(db, "proof_retention_enabled")) {
            throw IllegalStateException("native_archive_a3_proof_gate_must_be_off")
        }
        if (gateValue(db, "server_delete_enabled")) {
            throw IllegalStateException("native_archive_a3_server_delete_gate_must_be_off")
        }
    }

    /**
     * CONFLICT_REPLACE removes any row that clashes on a unique key and inserts the new one, so
     * updated_at is refreshed on every call.
     */
    private fun upsertGate(db: SQLiteDatabase, key: String, enabled: Boolean, reason: String) {
        val values = ContentValues().apply {
            put("gate_key", key)
            put("enabled", if (enabled) 1 else 0)
            put("reason", reason)
            put("updated_at", nowIso())
        }
        // -1L means the row was not written; the exception includes the key.
        if (db.insertWithOnConflict(
                "native_archive_feature_gates",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
            ) == -1L) throw IllegalStateException("native_archive_a3_gate_write_failed:$key")
    }

    private fun upsertMeta(db: SQLiteDatabase, key: String, value: String) {
        val values = ContentValues().apply {
            put("meta_key", key)
            put("meta_value", value)
            put("updated_at", nowIso())
        }
        if (db.insertWithOnConflict(
                "native_archive_schema_meta",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
            ) == -1L) throw IllegalStateException("native_archive_a3_meta_write_failed:$key")
    }

    /**
     * Reads only the first matching row; a missing row or any value other than 1 gives false.
     */
    private fun gateValue(db: SQLiteDatabase, key: String): Boolean =
        db.rawQuery(
            "SELECT enabled FROM native_archive_feature_gates WHERE gate_key=? LIMIT 1",
            arrayOf(key)
        ).use { cursor -> cursor.moveToFirst() && cursor.getInt(0) == 1 }

    /**
     * Matches the exact object name in sqlite_master; a row being present is enough.
     */
    private fun tableExists(db: SQLiteDatabase, table: String): Boolean =
        db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=? LIMIT 1", arrayOf(table)).use {
            it.moveToFirst()
        }

    private fun indexExists(db: SQLiteDatabase, index: String): Boolean =
        db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='index' AND name=? LIMIT 1", arrayOf(index)).use {
            it.moveToFirst()
        }

    /**
     * Builds a new formatter per call, set to UTC, because SimpleDateFormat is not thread-safe.
     */
    private fun nowIso(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())
}
