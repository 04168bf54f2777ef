/*
 * Builds and checks the native archive's SQLite schema as a chain of cumulative stages, each tied
 * to one database version from 66 to 76. On first creation every stage runs in order. On upgrade
 * only the stages above the old version run, after the database is checked at its current stage.
 * Each stage follows the same order: create its tables, verify the whole cumulative schema up to
 * that version, then write one row to the migration journal. This object holds no mutable state of
 * its own; everything lives in the database, including the feature gates that gateEnabled and
 * status read back.
 */
package com.evdatra.app

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

object NativeArchiveSchema {
    const val RELEASE = "LK24H_APP_NATIVE_ARCHIVE_WEBVIEW_PARITY_R9_R1"
    const val VERSION = "v20260722_app_native_archive_webview_parity_r9_r1"
    /**
     * Written to native_archive_schema_meta by ensureV67 and reported by status. It is a separate
     * number from the database version constants below.
     */
    const val SCHEMA_VERSION = 11
    /**
     * The database versions are consecutive integers from 66 to 76. The `>=` and `<` comparisons
     * in migrate, verifyOrThrow and recordMigration rely on that ascending order. Because of it,
     * each half-open range such as [70, 71) holds exactly one version.
     */
    const val FOUNDATION_DB_VERSION = 66
    const val BRIDGE_CORE_DB_VERSION = 67
    const val STORE_DUAL_WRITE_DB_VERSION = 68
    const val STORE_REPLAY_DB_VERSION = 69
    const val DRIVER_ARCHIVE_DB_VERSION = 70
    const val LOCAL_DELETE_DB_VERSION = 71
    const val TRANSFER_DB_VERSION = 72
    const val SIGNED_PROOF_DB_VERSION = 73
    const val SCALE_RECOVERY_DB_VERSION = 74
    const val FINAL_INTEGRATION_DB_VERSION = 75
    const val NATIVE_WEBVIEW_PARITY_DB_VERSION = 76

    /**
     * These are the ten base tables created by ensureV66. The later lists are cumulative: each one
     * is the previous list plus that stage's own tables.
     */
    private val requiredV66Tables = listOf(
        "native_archive_migration_journal",
        "native_archive_schema_meta",
        "native_archive_records",
        "native_archive_aliases",
        "native_archive_local_state",
        "native_archive_tombstones",
        "native_archive_outbox",
        "native_archive_integrity_events",
        "native_archive_recovery_index",
        "native_archive_transfer_ledger"
    )

    /**
     * Twelve tables at version 67. The counts then run 13, 14, 15 and 16 for versions 68 to 71.
     */
    private val requiredV67Tables = requiredV66Tables + listOf(
        "native_archive_bridge_idempotency",
        "native_archive_feature_gates"
    )

    private val requiredV68Tables = requiredV67Tables + listOf("native_archive_shadow_receipts")

    private val requiredV69Tables = requiredV68Tables + listOf("native_archive_replay_ledger")

    private val requiredV70Tables = requiredV69Tables + listOf("native_archive_driver_receipts")

    private val requiredV71Tables = requiredV70Tables + listOf("native_archive_local_delete_ledger")

    // V72 requires no additional tables beyond V71.
    private val requiredV72Tables = requiredV71Tables

    /**
     * Seventeen tables at version 73, built on the unchanged V72 list.
     */
    private val requiredV73Tables = requiredV72Tables + listOf("native_archive_signed_proofs")

    /**
     * Nineteen tables at version 74.
     */
    private val requiredV74Tables = requiredV73Tables + listOf(
        "native_archive_maintenance_runs",
        "native_archive_health_snapshots"
    )

    private val requiredV75Tables = requiredV74Tables + listOf("native_archive_final_readiness_seals")

    /**
     * Twenty-four tables at the final stage. Status uses this list unconditionally and reports its
     * size as required_table_count.
     */
    private val requiredV76Tables = requiredV75Tables + listOf(
        "native_archive_r9_document_transfers", "native_archive_r9_restore_receipts",
        "native_archive_r9_conflicts", "native_archive_r9_retention_proofs"
    )

    /**
     * Builds a fresh database straight to version 76 by running all eleven stages in order. A
     * failed verifyOrThrow throws and stops the chain, so a journal row is written only after its
     * stage has passed the full cumulative check. No later stage runs after a failure.
     */
    fun ensureForCreate(db: SQLiteDatabase) {
        ensureV66(db)
        verifyOrThrow(db, FOUNDATION_DB_VERSION)
        // A new database has no prior version, so the first journal row records a move from 0 to
        // 66.
        recordMigration(
            db,
            FOUNDATION_DB_VERSION,
            "A1_MIGRATION_FOUNDATION",
            0,
            FOUNDATION_DB_VERSION
        )
        // ensureV67 overwrites the schema_version and runtime meta values that ensureV66 has just
        // written.
        ensureV67(db)
        verifyOrThrow(db, BRIDGE_CORE_DB_VERSION)
        recordMigration(
            db,
            BRIDGE_CORE_DB_VERSION,
            "A2_CANONICAL_BRIDGE_CORE_LOCKED",
            FOUNDATION_DB_VERSION,
            BRIDGE_CORE_DB_VERSION
        )
        // From here on, every stage repeats the same three steps. First its stage object's ensure,
        // then a cumulative verifyOrThrow that also reruns the checks of all earlier stage
        // objects, then a journal row whose from-version is the previous stage.
        NativeArchiveStageA3.ensure(db)
        verifyOrThrow(db, STORE_DUAL_WRITE_DB_VERSION)
        recordMigration(
            db,
            STORE_DUAL_WRITE_DB_VERSION,
            "A3_STORE_DUAL_WRITE_SHADOW_VERIFIED_NO_PROOF",
            BRIDGE_CORE_DB_VERSION,
            STORE_DUAL_WRITE_DB_VERSION
        )
        NativeArchiveStageA4.ensure(db)
        verifyOrThrow(db, STORE_REPLAY_DB_VERSION)
        recordMigration(
            db,
            STORE_REPLAY_DB_VERSION,
            "A4_STORE_NATIVE_REPLAY_RECOVERY_VERIFIED_NO_PROOF",
            STORE_DUAL_WRITE_DB_VERSION,
            STORE_REPLAY_DB_VERSION
        )
        NativeArchiveStageA5.ensure(db)
        verifyOrThrow(db, DRIVER_ARCHIVE_DB_VERSION)
        recordMigration(
            db,
            DRIVER_ARCHIVE_DB_VERSION,
            "A5_DRIVER_ROLE_SEPARATED_ARCHIVE_VERIFIED_NO_PROOF",
            STORE_REPLAY_DB_VERSION,
            DRIVER_ARCHIVE_DB_VERSION
        )
        NativeArchiveStageA6.ensure(db)
        verifyOrThrow(db, LOCAL_DELETE_DB_VERSION)
        recordMigration(
            db,
            LOCAL_DELETE_DB_VERSION,
            "A6_LOCAL_DELETE_TOMBSTONE_CURRENT_DEVICE_ONLY",
            DRIVER_ARCHIVE_DB_VERSION,
            LOCAL_DELETE_DB_VERSION
        )
        NativeArchiveStageA7.ensure(db)
        verifyOrThrow(db, TRANSFER_DB_VERSION)
        recordMigration(
            db,
            TRANSFER_DB_VERSION,
            "A7_EXPORT_IMPORT_LOCAL_ONLY_CHECKSUM_VERIFIED",
            LOCAL_DELETE_DB_VERSION,
            TRANSFER_DB_VERSION
        )
        NativeArchiveStageA8.ensure(db)
        verifyOrThrow(db, SIGNED_PROOF_DB_VERSION)
        recordMigration(
            db,
            SIGNED_PROOF_DB_VERSION,
            "A8_DEVICE_KEY_SIGNED_PROOF_REPORT_ONLY",
            TRANSFER_DB_VERSION,
            SIGNED_PROOF_DB_VERSION
        )
        NativeArchiveStageA9.ensure(db)
        verifyOrThrow(db, SCALE_RECOVERY_DB_VERSION)
        recordMigration(
            db,
            SCALE_RECOVERY_DB_VERSION,
            "A9_BOUNDED_SCALE_RECOVERY_MAINTENANCE",
            SIGNED_PROOF_DB_VERSION,
            SCALE_RECOVERY_DB_VERSION
        )
        NativeArchiveStageA10.ensure(db)
        verifyOrThrow(db, FINAL_INTEGRATION_DB_VERSION)
        recordMigration(
            db,
            FINAL_INTEGRATION_DB_VERSION,
            "A10_FINAL_CUMULATIVE_LOCAL_READINESS_SEAL",
            SCALE_RECOVERY_DB_VERSION,
            FINAL_INTEGRATION_DB_VERSION
        )
        // This is the last stage. After its row is recorded, the journal holds one row for each
        // version from 66 to 76.
        NativeArchiveStageR9.ensure(db)
        verifyOrThrow(db, NATIVE_WEBVIEW_PARITY_DB_VERSION)
        recordMigration(
            db,
            NATIVE_WEBVIEW_PARITY_DB_VERSION,
            "R9_NATIVE_SQLITE_WEBVIEW_SAF_VERIFIED_REPORT_ONLY",
            FINAL_INTEGRATION_DB_VERSION,
            NATIVE_WEBVIEW_PARITY_DB_VERSION
        )
    }

    /**
     * Moves the schema from oldVersion to newVersion by running each stage whose version v
     * satisfies oldVersion < v <= newVersion, in ascending order. For example, with old 70 and new
     * 76 the pre-check at version 70 runs first, then stages 71 through 76 run. Their journal
     * from-versions are 70, 71, 72, 73, 74 and 75. A newVersion above 76 applies all stages and
     * ends with a check at 76.
     */
    fun migrate(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // A downgrade throws before anything is touched.
        if (newVersion < oldVersion) {
            throw IllegalArgumentException("native_archive_downgrade_not_supported")
        }
        // This runs for any pre-foundation database, including oldVersion 0. The journal row keeps
        // the real oldVersion, so an upgrade from 10 records the move as 10 to 66.
        if (oldVersion < FOUNDATION_DB_VERSION && newVersion >= FOUNDATION_DB_VERSION) {
            ensureV66(db)
            verifyOrThrow(db, FOUNDATION_DB_VERSION)
            recordMigration(
                db,
                FOUNDATION_DB_VERSION,
                "A1_MIGRATION_FOUNDATION",
                oldVersion,
                FOUNDATION_DB_VERSION
            )
        }
        // An existing database is verified at its current stage before the next stage is applied.
        if (oldVersion >= FOUNDATION_DB_VERSION && oldVersion < BRIDGE_CORE_DB_VERSION && newVersion >= BRIDGE_CORE_DB_VERSION) {
            verifyOrThrow(db, FOUNDATION_DB_VERSION)
        }
        // This also runs right after the foundation block when oldVersion was below 66, so stages
        // chain inside a single call.
        if (oldVersion < BRIDGE_CORE_DB_VERSION && newVersion >= BRIDGE_CORE_DB_VERSION) {
            ensureV67(db)
            verifyOrThrow(db, BRIDGE_CORE_DB_VERSION)
            // maxOf records the real starting point. Old 10 gives from 66, because the foundation
            // block has just run. Old 66 also gives 66.
            recordMigration(
                db,
                BRIDGE_CORE_DB_VERSION,
                "A2_CANONICAL_BRIDGE_CORE_LOCKED",
                maxOf(oldVersion, FOUNDATION_DB_VERSION),
                BRIDGE_CORE_DB_VERSION
            )
        }
        // Since the versions are consecutive, this range test holds only when oldVersion is
        // exactly 67. So at most one of these pre-checks fires per call, the one matching
        // oldVersion.
        if (oldVersion >= BRIDGE_CORE_DB_VERSION && oldVersion < STORE_DUAL_WRITE_DB_VERSION && newVersion >= STORE_DUAL_WRITE_DB_VERSION) {
            verifyOrThrow(db, BRIDGE_CORE_DB_VERSION)
        }
        if (oldVersion < STORE_DUAL_WRITE_DB_VERSION && newVersion >= STORE_DUAL_WRITE_DB_VERSION) {
            NativeArchiveStageA3.ensure(db)
            verifyOrThrow(db, STORE_DUAL_WRITE_DB_VERSION)
            recordMigration(
                db,
                STORE_DUAL_WRITE_DB_VERSION,
                "A3_STORE_DUAL_WRITE_SHADOW_VERIFIED_NO_PROOF",
                maxOf(oldVersion, BRIDGE_CORE_DB_VERSION),
                STORE_DUAL_WRITE_DB_VERSION
            )
        }
        if (oldVersion >= STORE_DUAL_WRITE_DB_VERSION && oldVersion < STORE_REPLAY_DB_VERSION && newVersion >= STORE_REPLAY_DB_VERSION) {
            verifyOrThrow(db, STORE_DUAL_WRITE_DB_VERSION)
        }
        // When upgrading across several stages, each stage's ensure runs only after the previous
        // stage has been verified and journaled in this same call.
        if (oldVersion < STORE_REPLAY_DB_VERSION && newVersion >= STORE_REPLAY_DB_VERSION) {
            NativeArchiveStageA4.ensure(db)
            verifyOrThrow(db, STORE_REPLAY_DB_VERSION)
            recordMigration(
                db,
                STORE_REPLAY_DB_VERSION,
                "A4_STORE_NATIVE_REPLAY_RECOVERY_VERIFIED_NO_PROOF",
                maxOf(oldVersion, STORE_DUAL_WRITE_DB_VERSION),
                STORE_REPLAY_DB_VERSION
            )
        }
        if (oldVersion >= STORE_REPLAY_DB_VERSION && oldVersion < DRIVER_ARCHIVE_DB_VERSION && newVersion >= DRIVER_ARCHIVE_DB_VERSION) {
            verifyOrThrow(db, STORE_REPLAY_DB_VERSION)
        }
        if (oldVersion < DRIVER_ARCHIVE_DB_VERSION && newVersion >= DRIVER_ARCHIVE_DB_VERSION) {
            NativeArchiveStageA5.ensure(db)
            verifyOrThrow(db, DRIVER_ARCHIVE_DB_VERSION)
            recordMigration(
                db,
                DRIVER_ARCHIVE_DB_VERSION,
                "A5_DRIVER_ROLE_SEPARATED_ARCHIVE_VERIFIED_NO_PROOF",
                maxOf(oldVersion, STORE_REPLAY_DB_VERSION),
                DRIVER_ARCHIVE_DB_VERSION
            )
        }
        if (oldVersion >= DRIVER_ARCHIVE_DB_VERSION && oldVersion < LOCAL_DELETE_DB_VERSION && newVersion >= LOCAL_DELETE_DB_VERSION) {
            verifyOrThrow(db, DRIVER_ARCHIVE_DB_VERSION)
        }
        if (oldVersion < LOCAL_DELETE_DB_VERSION && newVersion >= LOCAL_DELETE_DB_VERSION) {
            NativeArchiveStageA6.ensure(db)
            verifyOrThrow(db, LOCAL_DELETE_DB_VERSION)
            recordMigration(
                db,
                LOCAL_DELETE_DB_VERSION,
                "A6_LOCAL_DELETE_TOMBSTONE_CURRENT_DEVICE_ONLY",
                maxOf(oldVersion, DRIVER_ARCHIVE_DB_VERSION),
                LOCAL_DELETE_DB_VERSION
            )
        }
        if (oldVersion >= LOCAL_DELETE_DB_VERSION && oldVersion < TRANSFER_DB_VERSION && newVersion >= TRANSFER_DB_VERSION) {
            verifyOrThrow(db, LOCAL_DELETE_DB_VERSION)
        }
        if (oldVersion < TRANSFER_DB_VERSION && newVersion >= TRANSFER_DB_VERSION) {
            NativeArchiveStageA7.ensure(db)
            verifyOrThrow(db, TRANSFER_DB_VERSION)
            recordMigration(
                db,
                TRANSFER_DB_VERSION,
                "A7_EXPORT_IMPORT_LOCAL_ONLY_CHECKSUM_VERIFIED",
                maxOf(oldVersion, LOCAL_DELETE_DB_VERSION),
                TRANSFER_DB_VERSION
            )
        }
        if (oldVersion >= TRANSFER_DB_VERSION && oldVersion < SIGNED_PROOF_DB_VERSION && newVersion >= SIGNED_PROOF_DB_VERSION) {
            verifyOrThrow(db, TRANSFER_DB_VERSION)
        }
        if (oldVersion < SIGNED_PROOF_DB_VERSION && newVersion >= SIGNED_PROOF_DB_VERSION) {
            NativeArchiveStageA8.ensure(db)
            verifyOrThrow(db, SIGNED_PROOF_DB_VERSION)
            recordMigration(
                db,
                SIGNED_PROOF_DB_VERSION,
                "A8_DEVICE_KEY_SIGNED_PROOF_REPORT_ONLY",
                maxOf(oldVersion, TRANSFER_DB_VERSION),
                SIGNED_PROOF_DB_VERSION
            )
        }
        if (oldVersion >= SIGNED_PROOF_DB_VERSION && oldVersion < SCALE_RECOVERY_DB_VERSION && newVersion >= SCALE_RECOVERY_DB_VERSION) {
            verifyOrThrow(db, SIGNED_PROOF_DB_VERSION)
        }
        if (oldVersion < SCALE_RECOVERY_DB_VERSION && newVersion >= SCALE_RECOVERY_DB_VERSION) {
            NativeArchiveStageA9.ensure(db)
            verifyOrThrow(db, SCALE_RECOVERY_DB_VERSION)
            recordMigration(
                db,
                SCALE_RECOVERY_DB_VERSION,
                "A9_BOUNDED_SCALE_RECOVERY_MAINTENANCE",
                maxOf(oldVersion, SIGNED_PROOF_DB_VERSION),
                SCALE_RECOVERY_DB_VERSION
            )
        }
        if (oldVersion >= SCALE_RECOVERY_DB_VERSION && oldVersion < FINAL_INTEGRATION_DB_VERSION && newVersion >= FINAL_INTEGRATION_DB_VERSION) {
            verifyOrThrow(db, SCALE_RECOVERY_DB_VERSION)
        }
        if (oldVersion < FINAL_INTEGRATION_DB_VERSION && newVersion >= FINAL_INTEGRATION_DB_VERSION) {
            NativeArchiveStageA10.ensure(db)
            verifyOrThrow(db, FINAL_INTEGRATION_DB_VERSION)
            recordMigration(
                db,
                FINAL_INTEGRATION_DB_VERSION,
                "A10_FINAL_CUMULATIVE_LOCAL_READINESS_SEAL",
                maxOf(oldVersion, SCALE_RECOVERY_DB_VERSION),
                FINAL_INTEGRATION_DB_VERSION
            )
        }
        // This fires only when oldVersion is exactly 75. It confirms the sealed stage before the
        // final stage is added.
        if (oldVersion >= FINAL_INTEGRATION_DB_VERSION && oldVersion < NATIVE_WEBVIEW_PARITY_DB_VERSION && newVersion >= NATIVE_WEBVIEW_PARITY_DB_VERSION) {
            verifyOrThrow(db, FINAL_INTEGRATION_DB_VERSION)
        }
        // This is the last stage block. Every oldVersion from 0 to 75 reaches it whenever
        // newVersion is at least 76.
        if (oldVersion < NATIVE_WEBVIEW_PARITY_DB_VERSION && newVersion >= NATIVE_WEBVIEW_PARITY_DB_VERSION) {
            NativeArchiveStageR9.ensure(db)
            verifyOrThrow(db, NATIVE_WEBVIEW_PARITY_DB_VERSION)
            recordMigration(
                db,
                NATIVE_WEBVIEW_PARITY_DB_VERSION,
                "R9_NATIVE_SQLITE_WEBVIEW_SAF_VERIFIED_REPORT_ONLY",
                maxOf(oldVersion, FINAL_INTEGRATION_DB_VERSION),
                NATIVE_WEBVIEW_PARITY_DB_VERSION
            )
        }
        // The final check uses newVersion capped at 76. A call with old equal to new, for example
        // 76 and 76, runs no stage and only does this check. A target below 66 falls into the V66
        // branch of verifyOrThrow, so it still requires the foundation tables and the records
        // columns and index.
        verifyOrThrow(db, newVersion.coerceAtMost(NATIVE_WEBVIEW_PARITY_DB_VERSION))
    }

    /**
     * Reports schema and gate state as JSON without throwing on a partial schema. Table presence
     * is always measured against the full V76 list, whatever version the database has reached.
     */
    fun status(db: SQLiteDatabase): JSONObject {
        val required = requiredV76Tables
        val present = JSONArray()
        val missing = JSONArray()
        // Each required table goes into exactly one of the two arrays. So present plus missing
        // always adds up to 24.
        required.forEach {
            if (tableExists(db, it)) present.put(it) else missing.put(it)
        }
        val gates = JSONObject()
        // This guard lets status run on a database that has not reached version 67. In that case
        // feature_gates is an empty object.
        if (tableExists(db, "native_archive_feature_gates")) {
            db.rawQuery(
                "SELECT gate_key, enabled FROM native_archive_feature_gates ORDER BY gate_key",
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // Only a stored 1 counts as enabled. The CHECK on the column limits stored
                    // values to 0 or 1.
                    gates.put(cursor.getString(0), cursor.getInt(1) == 1)
                }
            }
        }
        // ok is true only when no V76 table is missing. Gate flags read through optBoolean, so a
        // gate with no row reports false. runtime_locked is the negation of
        // store_dual_write_shadow_enabled. server_delete_enabled is reported as false no matter
        // what row the gates table holds.
        return JSONObject()
            .put("ok", missing.length() == 0)
            .put("release", RELEASE)
            .put("version", VERSION)
            .put("schema_version", SCHEMA_VERSION)
            .put("target_db_version", NATIVE_WEBVIEW_PARITY_DB_VERSION)
            .put("required_table_count", required.size)
            .put("present_tables", present)
            .put("missing_tables", missing)
            .put("feature_gates", gates)
            .put("runtime_locked", gates.optBoolean("store_dual_write_shadow_enabled", false).not())
            .put("store_dual_write_shadow_enabled", gates.optBoolean("store_dual_write_shadow_enabled", false))
            .put("proof_signing_enabled", gates.optBoolean("proof_signing_enabled", false))
            .put("proof_retention_enabled", gates.optBoolean("proof_retention_enabled", false))
            .put("server_delete_enabled", false)
    }

    /**
     * Returns false when the gates table is absent, when there is no row for gateKey, or when
     * enabled is 0. It returns true only when a row exists with enabled equal to 1.
     */
    fun gateEnabled(db: SQLiteDatabase, gateKey: String): Boolean {
        if (!tableExists(db, "native_archive_feature_gates")) return false
        db.rawQuery(
            "SELECT enabled FROM native_archive_feature_gates WHERE gate_key=? LIMIT 1",
            arrayOf(gateKey)
        ).use { cursor ->
            return cursor.moveToFirst() && cursor.getInt(0) == 1
        }
    }

    /**
     * Throws IllegalStateException on the first failed check and returns nothing on success. The
     * checks run in this order: the cumulative table list for targetVersion, the required columns
     * of native_archive_records, the scope unique index, and then each stage object's own verifier
     * up to targetVersion.
     */
    fun verifyOrThrow(db: SQLiteDatabase, targetVersion: Int) {
        // The first matching threshold picks the largest list that applies. For example, a target
        // of 72 selects requiredV72Tables, which is the same 16 tables as V71. Any target below 67
        // selects the ten base tables.
        val required = when {
            targetVersion >= NATIVE_WEBVIEW_PARITY_DB_VERSION -> requiredV76Tables
            targetVersion >= FINAL_INTEGRATION_DB_VERSION -> requiredV75Tables
            targetVersion >= SCALE_RECOVERY_DB_VERSION -> requiredV74Tables
            targetVersion >= SIGNED_PROOF_DB_VERSION -> requiredV73Tables
            targetVersion >= TRANSFER_DB_VERSION -> requiredV72Tables
            targetVersion >= LOCAL_DELETE_DB_VERSION -> requiredV71Tables
            targetVersion >= DRIVER_ARCHIVE_DB_VERSION -> requiredV70Tables
            targetVersion >= STORE_REPLAY_DB_VERSION -> requiredV69Tables
            targetVersion >= STORE_DUAL_WRITE_DB_VERSION -> requiredV68Tables
            targetVersion >= BRIDGE_CORE_DB_VERSION -> requiredV67Tables
            else -> requiredV66Tables
        }
        // All missing tables are gathered before throwing, so the message lists every one of them,
        // joined with commas.
        val missing = required.filterNot { tableExists(db, it) }
        if (missing.isNotEmpty()) {
            throw IllegalStateException("native_archive_schema_missing:" + missing.joinToString(","))
        }
        // These are fifteen of the columns created by ensureV66. The other nullable columns, such
        // as store_id, code and idempotency_key, are not required.
        val recordColumns = setOf(
            "record_key", "canonical_key", "domain", "role", "account_id",
            "device_id", "entity_id", "payload_json", "payload_checksum",
            "source_revision", "saved_at", "updated_at", "sync_state",
            "integrity_state", "schema_version"
        )
        val actualColumns = tableColumns(db, "native_archive_records")
        // This is a set difference, so extra columns in the table are allowed. Only absent
        // required columns fail the check.
        val missingColumns = recordColumns - actualColumns
        if (missingColumns.isNotEmpty()) {
            throw IllegalStateException("native_archive_records_columns_missing:" + missingColumns.joinToString(","))
        }
        // The index is looked up by name only. Its columns and uniqueness are not inspected here.
        if (!indexExists(db, "uq_native_archive_scope_canonical")) {
            throw IllegalStateException("native_archive_scope_unique_index_missing")
        }
        // The stage verifiers are cumulative. A target of 74 runs the A3 through A9 verifiers, and
        // a target below 68 runs none of them.
        if (targetVersion >= STORE_DUAL_WRITE_DB_VERSION) NativeArchiveStageA3.verifyOrThrow(db)
        if (targetVersion >= STORE_REPLAY_DB_VERSION) NativeArchiveStageA4.verifyOrThrow(db)
        if (targetVersion >= DRIVER_ARCHIVE_DB_VERSION) NativeArchiveStageA5.verifyOrThrow(db)
        if (targetVersion >= LOCAL_DELETE_DB_VERSION) NativeArchiveStageA6.verifyOrThrow(db)
        if (targetVersion >= TRANSFER_DB_VERSION) NativeArchiveStageA7.verifyOrThrow(db)
        if (targetVersion >= SIGNED_PROOF_DB_VERSION) NativeArchiveStageA8.verifyOrThrow(db)
        if (targetVersion >= SCALE_RECOVERY_DB_VERSION) NativeArchiveStageA9.verifyOrThrow(db)
        if (targetVersion >= FINAL_INTEGRATION_DB_VERSION) NativeArchiveStageA10.verifyOrThrow(db)
        if (targetVersion >= NATIVE_WEBVIEW_PARITY_DB_VERSION) NativeArchiveStageR9.verifyOrThrow(db)
    }

    /**
     * Creates the ten foundation tables and their indexes. Every statement uses IF NOT EXISTS, so
     * a rerun leaves existing tables, their data and any differing definitions untouched.
     */
    private fun ensureV66(db: SQLiteDatabase) {
        strictExec(
            db,
            """
            CREATE TABLE IF NOT EXISTS native_archive_migration_journal (
                migration_version INTEGER PRIMARY KEY,
                migration_name TEXT NOT NULL,
                from_db_version INTEGER NOT NULL,
                to_db_version INTEGER NOT NULL,
                migration_checksum TEXT NOT NULL,
                applied_at TEXT NOT NULL,
                status TEXT NOT NULL CHECK(status IN ('APPLIED'))
            )
            """.trimIndent()
        )
        strictExec(
            db,
            """
            CREATE TABLE IF NOT EXISTS native_archive_schema_meta (
                meta_key TEXT PRIMARY KEY,
                meta_value TEXT NOT NULL,
                updated_at TEXT NOT NULL
            )
            """.trimIndent()
        )
        // A row is one archived entity, and its domain is limited by CHECK to store_order or
        // driver_trip. source_revision, sync_state and integrity_state have defaults, so inserts
        // may omit them.
        strictExec(
            db,
            """
            CREATE TABLE IF NOT EXISTS native_archive_records (
                record_key TEXT PRIMARY KEY,
                canonical_key TEXT NOT NULL,
                domain TEXT NOT NULL CHECK(domain IN ('store_order','driver_trip')),
                role TEXT NOT NULL,
                account_id TEXT NOT NULL,
                device_id TEXT NOT NULL,
                store_id TEXT,
                driver_id TEXT,
                entity_id TEXT NOT NULL,
                code TEXT,
                status TEXT,
                payment_status TEXT,
                payload_json TEXT NOT NULL,
                payload_checksum TEXT NOT NULL,
                full_page_relpath TEXT,
                full_page_checksum TEXT,
                source_revision TEXT NOT NULL DEFAULT '',
                saved_at TEXT NOT NULL,
                updated_at TEXT NOT NULL,
                server_deleted_at TEXT,
                local_deleted_at TEXT,
                sync_state TEXT NOT NULL DEFAULT 'LOCAL_ONLY',
                integrity_state TEXT NOT NULL DEFAULT 'UNVERIFIED',
                verified_at TEXT,
                schema_version INTEGER NOT NULL,
                idempotency_key TEXT
            )
            """.trimIndent()
        )
        // One canonical key may appear once per role, account and device scope. A second insert in
        // the same scope fails with a constraint error.
        strictExec(
            db,
            "CREATE UNIQUE INDEX IF NOT EXISTS uq_native_archive_scope_canonical ON native_archive_records(canonical_key, role, account_id, device_id)"
        )
        strictExec(
            db,
            "CREATE INDEX IF NOT EXISTS idx_native_archive_domain_updated ON native_archive_records(domain, updated_at DESC, record_key)"
        )
        strictExec(
            db,
            "CREATE INDEX IF NOT EXISTS idx_native_archive_entity ON native_archive_records(domain, entity_id)"
        )
        strictExec(
            db,
            "CREATE INDEX IF NOT EXISTS idx_native_archive_integrity ON native_archive_records(integrity_state, sync_state)"
        )
        // Aliases map extra keys onto a record. ON DELETE CASCADE removes them with their record
        // only when SQLite foreign-key enforcement is on for the connection.
        strictExec(
            db,
            """
            CREATE TABLE IF NOT EXISTS native_archive_aliases (
                alias_scope_key TEXT PRIMARY KEY,
                alias_key TEXT NOT NULL,
                record_key TEXT NOT NULL,
                role TEXT NOT NULL,
                account_id TEXT NOT NULL,
                device_id TEXT NOT NULL,
                created_at TEXT NOT NULL,
                updated_at TEXT NOT NULL,
                FOREIGN KEY(record_key) REFERENCES native_archive_records(record_key) ON DELETE CASCADE
            )
            """.trimIndent()
        )
        strictExec(
            db,
            "CREATE INDEX IF NOT EXISTS idx_native_archive_alias_record ON native_archive_aliases(record_key)"
        )
        // Each record holds at most one state row per state_key, because of the composite primary
        // key.
        strictExec(
            db,
            """
            CREATE TABLE IF NOT EXISTS native_archive_local_state (
                record_key TEXT NOT NULL,
                state_key TEXT NOT NULL,
                state_json TEXT NOT NULL,
                state_revision INTEGER NOT NULL DEFAULT 1,
                updated_at TEXT NOT NULL,
                PRIMARY KEY(record_key, state_key),
                FOREIGN KEY(record_key) REFERENCES native_archive_records(record_key) ON DELETE CASCADE
            )
            """.trimIndent()
        )
        // Tombstones have no foreign key to records, so a tombstone can outlive the record row it
        // describes. manual_restore_required defaults to 1.
        strictExec(
            db,
            """
            CREATE TABLE IF NOT EXISTS native_archive_tombstones (
                record_key TEXT PRIMARY KEY,
                canonical_key TEXT NOT NULL,
                role TEXT NOT NULL,
                account_id TEXT NOT NULL,
                device_id TEXT NOT NULL,
                deleted_at TEXT NOT NULL,
                reason TEXT NOT NULL,
                manual_restore_required INTEGER NOT NULL DEFAULT 1,
                schema_version INTEGER NOT NULL
            )
            """.trimIndent()
        )
        strictExec(
            db,
            "CREATE INDEX IF NOT EXISTS idx_native_archive_tombstone_scope ON native_archive_tombstones(account_id, role, device_id, deleted_at)"
        )
        // record_key is nullable, so an outbox operation need not point at a record. state
        // defaults to PENDING and attempt_count defaults to 0.
        strictExec(
            db,
            """
            CREATE TABLE IF NOT EXISTS native_archive_outbox (
                operation_id TEXT PRIMARY KEY,
                record_key TEXT,
                operation_type TEXT NOT NULL,
                idempotency_key TEXT NOT NULL,
                request_json TEXT NOT NULL,
                state TEXT NOT NULL DEFAULT 'PENDING',
                attempt_count INTEGER NOT NULL DEFAULT 0,
                next_attempt_at TEXT,
                last_error TEXT,
                created_at TEXT NOT NULL,
                updated_at TEXT NOT NULL
            )
            """.trimIndent()
        )
        // Two outbox rows can never share an idempotency key. A duplicate insert fails on this
        // unique index.
        strictExec(
            db,
            "CREATE UNIQUE INDEX IF NOT EXISTS uq_native_archive_outbox_idempotency ON native_archive_outbox(idempotency_key)"
        )
        strictExec(
            db,
            "CREATE INDEX IF NOT EXISTS idx_native_archive_outbox_state ON native_archive_outbox(state, next_attempt_at, created_at)"
        )
        strictExec(
            db,
            """
            CREATE TABLE IF NOT EXISTS native_archive_integrity_events (
                event_id TEXT PRIMARY KEY,
                record_key TEXT,
                event_type TEXT NOT NULL,
                severity TEXT NOT NULL,
                expected_checksum TEXT,
                actual_checksum TEXT,
                detail_json TEXT NOT NULL DEFAULT '{}',
                detected_at TEXT NOT NULL,
                resolved_at TEXT
            )
            """.trimIndent()
        )
        strictExec(
            db,
            "CREATE INDEX IF NOT EXISTS idx_native_archive_integrity_record ON native_archive_integrity_events(record_key, detected_at DESC)"
        )
        strictExec(
            db,
            """
            CREATE TABLE IF NOT EXISTS native_archive_recovery_index (
                recovery_key TEXT PRIMARY KEY,
                record_key TEXT,
                relative_path TEXT,
                recovery_state TEXT NOT NULL,
                detail_json TEXT NOT NULL DEFAULT '{}',
                first_seen_at TEXT NOT NULL,
                last_checked_at TEXT NOT NULL,
                resolved_at TEXT
            )
            """.trimIndent()
        )
        strictExec(
            db,
            "CREATE INDEX IF NOT EXISTS idx_native_archive_recovery_state ON native_archive_recovery_index(recovery_state, last_checked_at)"
        )
        // direction is limited by CHECK to EXPORT or IMPORT. Both checksums are required on every
        // row.
        strictExec(
            db,
            """
            CREATE TABLE IF NOT EXISTS native_archive_transfer_ledger (
                transfer_id TEXT PRIMARY KEY,
                direction TEXT NOT NULL CHECK(direction IN ('EXPORT','IMPORT')),
                archive_checksum TEXT NOT NULL,
                manifest_checksum TEXT NOT NULL,
                record_count INTEGER NOT NULL DEFAULT 0,
                state TEXT NOT NULL,
                detail_json TEXT NOT NULL DEFAULT '{}',
                created_at TEXT NOT NULL,
                completed_at TEXT
            )
            """.trimIndent()
        )
        strictExec(
            db,
            "CREATE INDEX IF NOT EXISTS idx_native_archive_transfer_state ON native_archive_transfer_ledger(direction, state, created_at DESC)"
        )
        // These are foundation-level values. On a chain that continues to version 67, ensureV67
        // replaces the schema_version, release and runtime entries.
        upsertMeta(db, "native_archive_schema_version", "1")
        upsertMeta(db, "native_archive_release", RELEASE)
        upsertMeta(db, "native_archive_runtime", "FOUNDATION_LOCKED")
    }

    /**
     * Adds the bridge idempotency table and the feature gates table, seeds six gates as disabled,
     * and stamps the meta values for this stage.
     */
    private fun ensureV67(db: SQLiteDatabase) {
        strictExec(
            db,
            """
            CREATE TABLE IF NOT EXISTS native_archive_bridge_idempotency (
                idempotency_key TEXT PRIMARY KEY,
                operation_name TEXT NOT NULL,
                request_checksum TEXT NOT NULL,
                response_json TEXT NOT NULL,
                state TEXT NOT NULL,
                created_at TEXT NOT NULL,
                updated_at TEXT NOT NULL,
                expires_at TEXT
            )
            """.trimIndent()
        )
        strictExec(
            db,
            "CREATE INDEX IF NOT EXISTS idx_native_archive_bridge_idempotency_expiry ON native_archive_bridge_idempotency(expires_at, state)"
        )
        // enabled is limited to 0 or 1. The only shown readers are status and gateEnabled.
        strictExec(
            db,
            """
            CREATE TABLE IF NOT EXISTS native_archive_feature_gates (
                gate_key TEXT PRIMARY KEY,
                enabled INTEGER NOT NULL DEFAULT 0 CHECK(enabled IN (0,1)),
                reason TEXT NOT NULL,
                updated_at TEXT NOT NULL
            )
            """.trimIndent()
        )
        // upsertGateLocked uses REPLACE, so each run of ensureV67 sets these six gates back to 0
        // with the given reason. That resets any earlier enabled value. Gates not in this list
        // keep whatever rows they already have.
        listOf(
            "bridge_runtime_enabled" to "A2 core present; Store/Driver wiring not certified",
            "local_delete_enabled" to "Reserved for A6",
            "export_enabled" to "Reserved for A7",
            "import_enabled" to "Reserved for A7",
            "proof_retention_enabled" to "Reserved for A8",
            "server_delete_enabled" to "Permanently false in native bridge"
        ).forEach { (key, reason) -> upsertGateLocked(db, key, reason) }
        // Writes SCHEMA_VERSION, which is 11, over the value "1" that ensureV66 stored.
        upsertMeta(db, "native_archive_schema_version", SCHEMA_VERSION.toString())
        upsertMeta(db, "native_archive_release", RELEASE)
        upsertMeta(db, "native_archive_version", VERSION)
        upsertMeta(db, "native_archive_runtime", "BRIDGE_CORE_LOCKED")
    }

    /**
     * Inserts or replaces one meta row keyed by meta_key, and refreshes updated_at on every call.
     */
    private fun upsertMeta(db: SQLiteDatabase, key: String, value: String) {
        val values = ContentValues().apply {
            put("meta_key", key)
            put("meta_value", value)
            put("updated_at", nowIso())
        }
        // insertWithOnConflict returns -1 when the write fails. That becomes an exception naming
        // the key, so a failed meta write aborts the caller's stage.
        if (db.insertWithOnConflict(
                "native_archive_schema_meta",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
            ) == -1L
        ) throw IllegalStateException("native_archive_meta_write_failed:$key")
    }

    /**
     * Always writes enabled as 0. A replace on an existing gate_key therefore disables that gate.
     */
    private fun upsertGateLocked(db: SQLiteDatabase, key: String, reason: String) {
        val values = ContentValues().apply {
            put("gate_key", key)
            put("enabled", 0)
            put("reason", reason)
            put("updated_at", nowIso())
        }
        if (db.insertWithOnConflict(
                "native_archive_feature_gates",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
            ) == -1L
        ) throw IllegalStateException("native_archive_gate_write_failed:$key")
    }

    /**
     * Writes one journal row per migration version. The checksum covers the stage's identity and
     * its required table names.
     */
    private fun recordMigration(
        db: SQLiteDatabase,
        version: Int,
        name: String,
        from: Int,
        to: Int
    ) {
        // This repeats the list selection in verifyOrThrow, so the checksum covers the same table
        // list that was just verified for this version.
        val required = when {
            version >= NATIVE_WEBVIEW_PARITY_DB_VERSION -> requiredV76Tables
            version >= FINAL_INTEGRATION_DB_VERSION -> requiredV75Tables
            version >= SCALE_RECOVERY_DB_VERSION -> requiredV74Tables
            version >= SIGNED_PROOF_DB_VERSION -> requiredV73Tables
            version >= TRANSFER_DB_VERSION -> requiredV72Tables
            version >= LOCAL_DELETE_DB_VERSION -> requiredV71Tables
            version >= DRIVER_ARCHIVE_DB_VERSION -> requiredV70Tables
            version >= STORE_REPLAY_DB_VERSION -> requiredV69Tables
            version >= STORE_DUAL_WRITE_DB_VERSION -> requiredV68Tables
            version >= BRIDGE_CORE_DB_VERSION -> requiredV67Tables
            else -> requiredV66Tables
        }
        // For version 67 with from 66, the hashed input is
        // "67|A2_CANONICAL_BRIDGE_CORE_LOCKED|66|67|" followed by the twelve V67 table names
        // joined by "|". A different from-version, as in an upgrade from 10 instead of 66, gives a
        // different checksum for the same stage.
        val checksum =
            sha256("$version|$name|$from|$to|${required.joinToString("|")}")
        val values = ContentValues().apply {
            put("migration_version", version)
            put("migration_name", name)
            put("from_db_version", from)
            put("to_db_version", to)
            put("migration_checksum", checksum)
            put("applied_at", nowIso())
            put("status", "APPLIED")
        }
        // migration_version is the primary key, so a repeated run replaces the row. Only the
        // latest applied_at and checksum for each version are kept.
        if (db.insertWithOnConflict(
                "native_archive_migration_journal",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE
            ) == -1L
        ) throw IllegalStateException("native_archive_migration_journal_write_failed:$version")
    }

    /**
     * Looks the name up in sqlite_master with a bound parameter. It returns true as soon as one
     * matching row exists.
     */
    private fun tableExists(db: SQLiteDatabase, table: String): Boolean {
        return db.rawQuery(
            "SELECT 1 FROM sqlite_master WHERE type='table' AND name=? LIMIT 1",
            arrayOf(table)
        ).use { it.moveToFirst() }
    }

    private fun indexExists(db: SQLiteDatabase, index: String): Boolean {
        return db.rawQuery(
            "SELECT 1 FROM sqlite_master WHERE type='index' AND name=? LIMIT 1",
            arrayOf(index)
        ).use { it.moveToFirst() }
    }

    /**
     * Returns the column names as a set, so order and duplicates do not matter to the caller's set
     * difference.
     */
    private fun tableColumns(db: SQLiteDatabase, table: String): Set<String> {
        val out = mutableSetOf<String>()
        db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
            val nameIndex = cursor.getColumnIndex("name")
            while (cursor.moveToNext()) out.add(cursor.getString(nameIndex))
        }
        return out
    }

    /**
     * Runs one statement through execSQL, which throws SQLException on failure. That exception
     * propagates out of the ensure method.
     */
    private fun strictExec(db: SQLiteDatabase, sql: String) {
        db.execSQL(sql)
    }

    /**
     * Formats the current time in UTC with milliseconds and a literal Z suffix. A new
     * SimpleDateFormat is built per call because instances are not safe to share across threads.
     */
    private fun nowIso(): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(Date())
    }

    /**
     * Hashes the UTF-8 bytes and renders each of the 32 digest bytes as two lowercase hex digits,
     * giving 64 characters. Negative bytes still format as two digits, so the length is fixed.
     */
    private fun sha256(value: String): String {
        return MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }
}
