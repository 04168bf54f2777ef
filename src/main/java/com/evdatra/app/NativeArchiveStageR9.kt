/*
 * Sets up and checks the local SQLite storage for the R9 archive stage: four tables with their
 * lookup indexes, plus rows in a feature-gate table and a schema-meta table. ensure creates the
 * tables and indexes only when they are absent, then overwrites each gate and meta row by key on
 * every call, stamping it with the current UTC time. verifyOrThrow reads the same database back
 * and throws IllegalStateException naming the first table or gate that differs from what ensure
 * writes. The gate and meta tables are not created here, so they must already exist before ensure
 * runs.
 */
package com.evdatra.app

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object NativeArchiveStageR9 {
    /**
     * Stored as text under native_archive_schema_version by ensure.
     */
    const val SCHEMA_VERSION = 11
    const val DB_VERSION = 76
    /**
     * RELEASE, VERSION and RUNTIME are written as meta values unchanged, so editing them changes
     * what the next ensure call records.
     */
    const val RELEASE = "LK24H_APP_NATIVE_ARCHIVE_WEBVIEW_PARITY_R9_R1"
    const val VERSION = "v20260722_app_native_archive_webview_parity_r9_r1"
    const val RUNTIME = "R9_NATIVE_SQLITE_WEBVIEW_SAF_VERIFIED_REPORT_ONLY"

    /**
     * ensure creates each of these tables and verifyOrThrow looks each one up in sqlite_master, so
     * renaming a constant here changes both.
     */
    const val DOCUMENT_TRANSFERS_TABLE = "native_archive_r9_document_transfers"
    const val RESTORE_RECEIPTS_TABLE = "native_archive_r9_restore_receipts"
    const val CONFLICTS_TABLE = "native_archive_r9_conflicts"
    const val PROOFS_TABLE = "native_archive_r9_retention_proofs"

    fun ensure(db: SQLiteDatabase) {
        // The CHECK constraints make SQLite reject any row whose local_only is not 1 or whose
        // server_mutation or retention_eligible is not 0. They also limit direction and
        // verification_state to the listed words. Because of IF NOT EXISTS, editing these columns
        // later does not change a table that already exists.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $DOCUMENT_TRANSFERS_TABLE(
                transfer_id TEXT PRIMARY KEY,
                direction TEXT NOT NULL CHECK(direction IN('EXPORT','IMPORT')),
                account_id TEXT NOT NULL,
                device_id TEXT NOT NULL,
                source_page TEXT NOT NULL,
                requested_scope TEXT NOT NULL,
                document_uri_sha256 TEXT NOT NULL,
                archive_id TEXT NOT NULL,
                archive_sha256 TEXT NOT NULL,
                inventory_sha256 TEXT NOT NULL,
                record_count INTEGER NOT NULL DEFAULT 0,
                verification_state TEXT NOT NULL CHECK(verification_state IN('PICKER_LAUNCHED','DOCUMENT_WRITE_VERIFIED','DOCUMENT_READ_VERIFIED','CANCELLED','FAILED')),
                detail_json TEXT NOT NULL DEFAULT '{}',
                created_at TEXT NOT NULL,
                completed_at TEXT,
                local_only INTEGER NOT NULL DEFAULT 1 CHECK(local_only=1),
                server_mutation INTEGER NOT NULL DEFAULT 0 CHECK(server_mutation=0),
                retention_eligible INTEGER NOT NULL DEFAULT 0 CHECK(retention_eligible=0)
            )
            """.trimIndent()
        )
        // Suits lookups filtered by account, device and direction and read newest first, since
        // created_at is the last key and is descending.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_native_archive_r9_document_scope " +
                "ON $DOCUMENT_TRANSFERS_TABLE(account_id,device_id,direction,created_at DESC)"
        )

        // transfer_id is UNIQUE, so a plain insert of a second receipt for the same transfer
        // fails. verification_state allows only a passed readback or a rolled-back failure.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $RESTORE_RECEIPTS_TABLE(
                receipt_id TEXT PRIMARY KEY,
                transfer_id TEXT NOT NULL UNIQUE,
                archive_id TEXT NOT NULL,
                account_id TEXT NOT NULL,
                device_id TEXT NOT NULL,
                archive_sha256 TEXT NOT NULL,
                inventory_sha256 TEXT NOT NULL,
                imported_count INTEGER NOT NULL DEFAULT 0,
                skipped_count INTEGER NOT NULL DEFAULT 0,
                conflict_count INTEGER NOT NULL DEFAULT 0,
                verified_readback_count INTEGER NOT NULL DEFAULT 0,
                readback_inventory_sha256 TEXT NOT NULL,
                verification_state TEXT NOT NULL CHECK(verification_state IN('VERIFIED_READBACK_PASS','FAILED_ROLLED_BACK')),
                created_at TEXT NOT NULL,
                local_only INTEGER NOT NULL DEFAULT 1 CHECK(local_only=1),
                server_delete_allowed INTEGER NOT NULL DEFAULT 0 CHECK(server_delete_allowed=0),
                retention_eligible INTEGER NOT NULL DEFAULT 0 CHECK(retention_eligible=0)
            )
            """.trimIndent()
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_native_archive_r9_restore_scope " +
                "ON $RESTORE_RECEIPTS_TABLE(account_id,device_id,created_at DESC)"
        )

        // Revisions default to an empty string rather than null, and resolved_at stays null until
        // some code sets it.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $CONFLICTS_TABLE(
                conflict_id TEXT PRIMARY KEY,
                record_key TEXT NOT NULL,
                canonical_key TEXT NOT NULL,
                account_id TEXT NOT NULL,
                device_id TEXT NOT NULL,
                existing_revision TEXT NOT NULL DEFAULT '',
                incoming_revision TEXT NOT NULL DEFAULT '',
                existing_payload_sha256 TEXT NOT NULL,
                incoming_payload_sha256 TEXT NOT NULL,
                reason TEXT NOT NULL,
                created_at TEXT NOT NULL,
                resolved_at TEXT,
                local_only INTEGER NOT NULL DEFAULT 1 CHECK(local_only=1),
                server_mutation INTEGER NOT NULL DEFAULT 0 CHECK(server_mutation=0)
            )
            """.trimIndent()
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_native_archive_r9_conflict_scope " +
                "ON $CONFLICTS_TABLE(account_id,device_id,created_at DESC)"
        )

        // Proofs are limited to the entity types order and trip. The foreign key links each proof
        // to a native_archive_records row by record_key, so deleting that record also deletes its
        // proofs while SQLite foreign key enforcement is on.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $PROOFS_TABLE(
                proof_id TEXT PRIMARY KEY,
                record_key TEXT NOT NULL,
                canonical_key TEXT NOT NULL,
                entity_type TEXT NOT NULL CHECK(entity_type IN('order','trip')),
                entity_id TEXT NOT NULL,
                owner_role TEXT NOT NULL,
                owner_user_id TEXT NOT NULL,
                owner_scope_id TEXT NOT NULL,
                account_id TEXT NOT NULL,
                device_id TEXT NOT NULL,
                archive_id TEXT NOT NULL,
                restore_receipt_id TEXT NOT NULL,
                payload_sha256 TEXT NOT NULL,
                full_content_sha256 TEXT NOT NULL,
                inventory_sha256 TEXT NOT NULL,
                source_revision TEXT NOT NULL DEFAULT '',
                readback_at TEXT NOT NULL,
                proof_expires_at TEXT NOT NULL,
                signed_payload_sha256 TEXT NOT NULL,
                signature_b64 TEXT NOT NULL,
                public_key_fingerprint TEXT NOT NULL,
                verification_state TEXT NOT NULL DEFAULT 'SIGNED_LOCAL_REPORT_ONLY',
                created_at TEXT NOT NULL,
                retention_eligible INTEGER NOT NULL DEFAULT 0 CHECK(retention_eligible=0),
                server_delete_allowed INTEGER NOT NULL DEFAULT 0 CHECK(server_delete_allowed=0),
                server_mutation INTEGER NOT NULL DEFAULT 0 CHECK(server_mutation=0),
                FOREIGN KEY(record_key) REFERENCES native_archive_records(record_key) ON DELETE CASCADE
            )
            """.trimIndent()
        )
        // entity_type sits before created_at, so newest-first reads can be narrowed to orders or
        // trips for one account and device.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_native_archive_r9_proof_scope " +
                "ON $PROOFS_TABLE(account_id,device_id,entity_type,created_at DESC)"
        )

        // Each call resets these flags to the values here, even if they were changed elsewhere.
        // The first five are written enabled and the last two disabled, which is exactly what
        // verifyOrThrow requires.
        gate(db, "r9_native_webview_parity_enabled", true, "R9 trusted /device_archive.php bridge")
        gate(db, "r9_saf_export_enabled", true, "R9 Android Storage Access Framework export")
        gate(db, "r9_saf_import_enabled", true, "R9 Android Storage Access Framework import")
        gate(db, "r9_verified_restore_readback_enabled", true, "R9 import write/readback verification")
        gate(db, "r9_retention_proof_r8_signing_enabled", true, "R9 R8-contract Keystore signing report-only")
        gate(db, "proof_retention_enabled", false, "R9 proof remains report-only")
        gate(db, "server_delete_enabled", false, "R9 permanently forbids server deletion")

        // Replaced by key like the gates, so after each ensure call these rows hold this object's
        // constants.
        meta(db, "native_archive_schema_version", SCHEMA_VERSION.toString())
        meta(db, "native_archive_release", RELEASE)
        meta(db, "native_archive_version", VERSION)
        meta(db, "native_archive_runtime", RUNTIME)
    }

    fun verifyOrThrow(db: SQLiteDatabase) {
        // The first missing table stops the check, and its name goes into the message, for example
        // r9_table_missing:native_archive_r9_conflicts.
        listOf(
            DOCUMENT_TRANSFERS_TABLE,
            RESTORE_RECEIPTS_TABLE,
            CONFLICTS_TABLE,
            PROOFS_TABLE,
        ).forEach { if (!table(db, it)) throw IllegalStateException("r9_table_missing:$it") }
        // A required-on gate fails when its row is missing or holds anything other than 1, because
        // gateValue returns false in both cases.
        if (!gateValue(db, "r9_native_webview_parity_enabled")) throw IllegalStateException("r9_webview_parity_gate_off")
        if (!gateValue(db, "r9_saf_export_enabled")) throw IllegalStateException("r9_saf_export_gate_off")
        if (!gateValue(db, "r9_saf_import_enabled")) throw IllegalStateException("r9_saf_import_gate_off")
        if (!gateValue(db, "r9_verified_restore_readback_enabled")) throw IllegalStateException("r9_readback_gate_off")
        if (!gateValue(db, "r9_retention_proof_r8_signing_enabled")) throw IllegalStateException("r9_proof_gate_off")
        // A required-off gate fails only when its row exists with enabled set to 1, so a missing
        // proof_retention_enabled or server_delete_enabled row passes.
        if (gateValue(db, "proof_retention_enabled")) throw IllegalStateException("r9_retention_authority_must_be_off")
        if (gateValue(db, "server_delete_enabled")) throw IllegalStateException("r9_server_delete_must_be_off")
    }

    /**
     * Turns the flag into 1 or 0. With CONFLICT_REPLACE, any existing row that clashes on a unique
     * column such as gate_key is removed before the new row goes in.
     */
    private fun gate(db: SQLiteDatabase, key: String, enabled: Boolean, reason: String) {
        val values = ContentValues()
        values.put("gate_key", key)
        values.put("enabled", if (enabled) 1 else 0)
        values.put("reason", reason)
        values.put("updated_at", now())
        // insertWithOnConflict returns -1 when the write fails, and that becomes an exception
        // naming the gate key.
        if (db.insertWithOnConflict("native_archive_feature_gates", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1L) {
            throw IllegalStateException("r9_gate_write:$key")
        }
    }

    /**
     * Uses the same replace-by-key write as gate, for the meta table keyed by meta_key.
     */
    private fun meta(db: SQLiteDatabase, key: String, value: String) {
        val values = ContentValues()
        values.put("meta_key", key)
        values.put("meta_value", value)
        values.put("updated_at", now())
        // A failed write throws r9_meta_write followed by the key.
        if (db.insertWithOnConflict("native_archive_schema_meta", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1L) {
            throw IllegalStateException("r9_meta_write:$key")
        }
    }

    /**
     * Reads at most one row. A missing gate gives false because moveToFirst fails, and an enabled
     * value of 0 or any number other than 1 also gives false.
     */
    private fun gateValue(db: SQLiteDatabase, key: String): Boolean =
        db.rawQuery("SELECT enabled FROM native_archive_feature_gates WHERE gate_key=? LIMIT 1", arrayOf(key)).use {
            // use closes the cursor once this expression has been evaluated, whatever its result.
            it.moveToFirst() && it.getInt(0) == 1
        }

    /**
     * True only when sqlite_master lists a table with exactly this name; an index or view with the
     * same name does not count.
     */
    private fun table(db: SQLiteDatabase, name: String): Boolean =
        db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=? LIMIT 1", arrayOf(name)).use {
            it.moveToFirst()
        }

    /**
     * Builds a new formatter on each call and renders the current instant with milliseconds and a
     * literal Z suffix. Locale.US keeps the text independent of the device locale.
     */
    private fun now(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            // Without UTC, the literal Z would be attached to a local time.
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())
}
