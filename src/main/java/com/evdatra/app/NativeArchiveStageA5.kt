/*
 * Sets up and checks the driver-receipt stage of the same local archive. ensure creates a receipts
 * table keyed by record_key, so each archived record holds at most one receipt, and adds an index
 * by driver and device. It then replaces gate rows and the four shared schema-meta rows with stage
 * 5 values. verifyOrThrow requires the table, the index, both driver gates on, and the proof and
 * server-delete gates off. Running this ensure after the replay stage's ensure leaves the version,
 * release and runtime meta rows reporting this stage.
 */
package com.evdatra.app

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object NativeArchiveStageA5 {
    /**
     * Written as the schema version meta value; any other stage's ensure that writes the same key
     * replaces it.
     */
    const val SCHEMA_VERSION = 5
    const val DB_VERSION = 70
    const val VERSION = "v20260716_native_offline_archive_stage_a5_driver_role_separated_archive_r1"
    const val RELEASE = "LK24H_NATIVE_OFFLINE_ARCHIVE_STAGE_A5_DRIVER_ROLE_SEPARATED_ARCHIVE_R1"
    const val RUNTIME = "A5_DRIVER_ROLE_SEPARATED_ARCHIVE_VERIFIED_NO_PROOF"
    const val RECEIPTS_TABLE = "native_archive_driver_receipts"

    /**
     * verification_state is free text with no CHECK, unlike the two verified flags, which are
     * limited to 0 and 1. The checksum and source_revision columns default to an empty string when
     * an insert omits them, and proof_emitted and retention_eligible can only hold 0.
     */
    fun ensure(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $RECEIPTS_TABLE (
                record_key TEXT PRIMARY KEY,
                canonical_key TEXT NOT NULL,
                driver_user_id TEXT NOT NULL,
                job_id TEXT NOT NULL,
                account_id TEXT NOT NULL,
                device_id TEXT NOT NULL,
                payload_verified INTEGER NOT NULL CHECK(payload_verified IN (0,1)),
                full_detail_verified INTEGER NOT NULL CHECK(full_detail_verified IN (0,1)),
                verification_state TEXT NOT NULL,
                payload_checksum TEXT NOT NULL DEFAULT '',
                full_detail_checksum TEXT NOT NULL DEFAULT '',
                source_revision TEXT NOT NULL DEFAULT '',
                verified_at TEXT NOT NULL,
                proof_emitted INTEGER NOT NULL DEFAULT 0 CHECK(proof_emitted=0),
                retention_eligible INTEGER NOT NULL DEFAULT 0 CHECK(retention_eligible=0),
                FOREIGN KEY(record_key) REFERENCES native_archive_records(record_key) ON DELETE CASCADE
            )
            """.trimIndent()
        )
        // The column order lets queries filtered by driver_user_id, or by driver and device, read
        // receipts newest verified_at first; a query by account_id alone cannot use this index.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_native_archive_driver_receipts_scope ON $RECEIPTS_TABLE(driver_user_id, device_id, verified_at DESC)")
        // These four values are exactly the ones verifyOrThrow below demands.
        upsertGate(db, "driver_archive_enabled", true, "A5 Driver-owned trip payload/detail readback archive")
        upsertGate(db, "driver_native_replay_enabled", true, "A5 Driver detail recovery through existing page renderer")
        upsertGate(db, "proof_retention_enabled", false, "A5 Driver receipts are local-only")
        upsertGate(db, "server_delete_enabled", false, "Permanently false in native bridge")
        upsertMeta(db, "native_archive_schema_version", SCHEMA_VERSION.toString())
        upsertMeta(db, "native_archive_release", RELEASE)
        upsertMeta(db, "native_archive_version", VERSION)
        upsertMeta(db, "native_archive_runtime", RUNTIME)
    }

    /**
     * Each failed check throws IllegalStateException with its own message, and checking stops at
     * the first failure in the order listed.
     */
    fun verifyOrThrow(db: SQLiteDatabase) {
        check(tableExists(db, RECEIPTS_TABLE)) { "native_archive_a5_driver_receipts_missing" }
        check(indexExists(db, "idx_native_archive_driver_receipts_scope")) { "native_archive_a5_driver_receipts_index_missing" }
        check(gateValue(db, "driver_archive_enabled")) { "native_archive_a5_driver_gate_off" }
        check(gateValue(db, "driver_native_replay_enabled")) { "native_archive_a5_driver_replay_gate_off" }
        check(!gateValue(db, "proof_retention_enabled")) { "native_archive_a5_proof_gate_must_be_off" }
        check(!gateValue(db, "server_delete_enabled")) { "native_archive_a5_server_delete_gate_must_be_off" }
    }

    private fun upsertGate(db: SQLiteDatabase, key: String, enabled: Boolean, reason: String) {
        val values = ContentValues().apply {
            put("gate_key", key); put("enabled", if (enabled) 1 else 0); put("reason", reason); put("updated_at", nowIso())
        }
        check(db.insertWithOnConflict("native_archive_feature_gates", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1L) { "a5_gate_write_failed:$key" }
    }

    private fun upsertMeta(db: SQLiteDatabase, key: String, value: String) {
        val values = ContentValues().apply {
            put("meta_key", key); put("meta_value", value); put("updated_at", nowIso())
        }
        check(db.insertWithOnConflict("native_archive_schema_meta", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1L) { "a5_meta_write_failed:$key" }
    }

    /**
     * Returns false both for an absent gate and for one set to 0: enabled 1 gives true, while
     * enabled 0 or no row gives false.
     */
    private fun gateValue(db: SQLiteDatabase, key: String): Boolean = db.rawQuery("SELECT enabled FROM native_archive_feature_gates WHERE gate_key=? LIMIT 1", arrayOf(key)).use { cursor -> cursor.moveToFirst() && cursor.getInt(0) == 1 }

    private fun tableExists(db: SQLiteDatabase, table: String): Boolean = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=? LIMIT 1", arrayOf(table)).use { it.moveToFirst() }

    private fun indexExists(db: SQLiteDatabase, index: String): Boolean = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='index' AND name=? LIMIT 1", arrayOf(index)).use { it.moveToFirst() }

    private fun nowIso(): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }
}
