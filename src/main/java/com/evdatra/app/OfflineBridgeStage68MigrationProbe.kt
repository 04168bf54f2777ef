/*
 * Checks OfflineBridgeStore's upgrade path against several legacy schema versions. For each
 * version it creates a throwaway SQLite file in the cache directory and seeds the tables that
 * version would have. It then calls the store's onUpgrade up to DB_VERSION and compares the
 * resulting tables and columns against fixed expectation lists. A round-trip insert and read on
 * offline_records confirms the upgraded table still accepts writes. Each version yields one JSON
 * row, and run folds those rows into a summary with constant dry-run flags; every probe file is
 * closed and deleted in a finally block.
 */
package com.evdatra.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object OfflineBridgeStage68MigrationProbe {
    private const val STAGE = 68
    private const val STAGE_NAME = "OFFLINE_STAGE68_LOCAL_DB_MIGRATION_TEST"

    /**
     * Source versions are tested in this order. seedLegacySchema adds tables cumulatively at
     * thresholds 22, 38 and 64, so version 1 gets only the two base tables and version 64 gets all
     * five seeded tables.
     */
    private val legacyVersions = listOf(1, 22, 38, 64)

    /**
     * Tables that must exist after every upgrade, whatever the source version. Any absent name
     * goes into missing_tables and fails that row; extra tables beyond this list are not checked.
     */
    private val expectedTables = listOf(
        "offline_records",
        "offline_receipts",
        "offline_queue_status",
        "offline_delete_dryrun_status",
        "offline_policy_cache",
        "offline_export_ledger",
        "offline_import_ledger",
        "offline_retry_outbox",
        "offline_readback_ledger",
        "offline_browser_cache_manifest",
        "offline_stage2_owner_decision_packet_reports",
        "local_pre_real_canary_readiness_dossiers",
        "local_owner_approval_blocker_ledger_v38",
        "local_integrity_selftest_schema_drift_audits_v44",
        "local_final_operations_archive_indexes_v51",
        "local_terminal_archive_succession_ledgers_v61",
        "local_terminal_custody_receipt_finality_registries_v64",
        "local_terminal_finality_archive_lockboxes_v65",
        "local_terminal_finality_archive_receipts_v65"
    )

    /**
     * Required offline_records columns; they match both the seeded schema and the column list used
     * by the write/read insert.
     */
    private val offlineRecordColumns = listOf(
        "local_key",
        "data_type",
        "record_id",
        "record_version",
        "payload_hash",
        "payload_json",
        "sync_batch_id",
        "stored_at_device",
        "sent_status"
    )

    /**
     * Required offline_receipts columns. The seeded table lacks server_validation_status,
     * retry_count and last_error, so a row passes only if onUpgrade adds all three.
     */
    private val offlineReceiptColumns = listOf(
        "receipt_key",
        "data_type",
        "record_id",
        "payload_hash",
        "sync_batch_id",
        "proof_json",
        "sent_status",
        "server_response",
        "server_validation_status",
        "retry_count",
        "last_error",
        "created_at_device",
        "updated_at_device"
    )

    /**
     * Each legacy version is probed independently, so one failure does not stop the others.
     * Example: if version 38 throws, its row has ok false and the totals become pass 3, fail 1,
     * with overall ok false.
     */
    fun run(context: Context): JSONObject {
        val results = JSONArray()
        var passed = 0
        var failed = 0
        var warnings = 0

        legacyVersions.forEach { oldVersion ->
            val row = runOneMigration(context, oldVersion)
            results.put(row)

            // optBoolean defaults to false, so a row without an ok field counts as a failure.
            if (row.optBoolean("ok", false)) {
                passed += 1
            } else {
                failed += 1
            }

            warnings += row.optInt("warning_count", 0)
        }

        // Overall ok is true only when fail_count is 0; target_db_version is read from the store,
        // and the remaining flags are constants.
        return JSONObject()
            .put("ok", failed == 0)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("target_db_version", OfflineBridgeStore.DB_VERSION)
            .put("migration_source_versions", JSONArray(legacyVersions))
            .put("pass_count", passed)
            .put("fail_count", failed)
            .put("warning_count", warnings)
            .put("results", results)
            .put("dry_run_only", true)
            .put("actual_delete", false)
            .put("server_call_performed", false)
            .put("production_delete_allowed", false)
            .put("real_canary_allowed", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("runtime_state", "LOCKED/OFF")
    }

    /**
     * The file name includes the version and System.nanoTime so repeated runs get distinct files.
     * Any exception from open, seeding, upgrade or the checks becomes an error row instead of
     * propagating.
     */
    private fun runOneMigration(context: Context, oldVersion: Int): JSONObject {
        val dbFile = File(
            context.cacheDir,
            "lk24h_stage68_migration_${oldVersion}_${System.nanoTime()}.db"
        )

        var db: SQLiteDatabase? = null

        return try {
            dbFile.parentFile?.mkdirs()

            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null)

            seedLegacySchema(db, oldVersion)
            // The version is stamped after seeding so the file reports the legacy version before
            // the upgrade call.
            db.version = oldVersion

            val before = readTables(db)

            // onUpgrade is called by hand on the probe database, with the legacy version as the
            // old version.
            val store = OfflineBridgeStore(context)
            store.onUpgrade(
                db,
                oldVersion,
                OfflineBridgeStore.DB_VERSION
            )

            // Stamped explicitly because the upgrade was invoked directly, not through an open
            // path that would record the new version.
            db.version = OfflineBridgeStore.DB_VERSION

            val after = readTables(db)
            val missingTables = JSONArray()

            expectedTables
                .filterNot { after.contains(it) }
                .forEach { missingTables.put(it) }

            val missingOfflineRecordColumns = JSONArray()
            val recordColumns = readColumns(db, "offline_records")
            offlineRecordColumns
                .filterNot { recordColumns.contains(it) }
                .forEach { missingOfflineRecordColumns.put(it) }

            val missingOfflineReceiptColumns = JSONArray()
            val receiptColumns = readColumns(db, "offline_receipts")
            offlineReceiptColumns
                .filterNot { receiptColumns.contains(it) }
                .forEach { missingOfflineReceiptColumns.put(it) }

            // Runs after the schema checks. If the insert throws, for example because a column is
            // absent, the catch block builds an error row instead.
            val writeReadOk = validateStage68WriteRead(db, oldVersion)
            // schema_drift reflects only missing tables or columns; a failed write/read alone
            // gives ok false while schema_drift stays false.
            val fatalFindings =
                missingTables.length() > 0 ||
                missingOfflineRecordColumns.length() > 0 ||
                missingOfflineReceiptColumns.length() > 0

            val ok = !fatalFindings && writeReadOk

            JSONObject()
                .put("ok", ok)
                .put("from_db_version", oldVersion)
                .put("to_db_version", OfflineBridgeStore.DB_VERSION)
                .put("before_table_count", before.size)
                .put("after_table_count", after.size)
                .put("expected_table_count", expectedTables.size)
                .put("missing_tables", missingTables)
                .put("missing_offline_record_columns", missingOfflineRecordColumns)
                .put("missing_offline_receipt_columns", missingOfflineReceiptColumns)
                .put("write_read_ok", writeReadOk)
                .put("duplicate_column_crash", false)
                .put("duplicate_table_crash", false)
                .put("schema_drift", fatalFindings)
                .put("warning_count", 0)
                .put("dry_run_only", true)
                .put("actual_delete", false)
        } catch (ex: Exception) {
            // ex.message can be null, in which case "unknown" is reported.
            JSONObject()
                .put("ok", false)
                .put("from_db_version", oldVersion)
                .put("to_db_version", OfflineBridgeStore.DB_VERSION)
                .put("error", "stage68_migration_failed")
                .put("message", ex.message ?: "unknown")
                .put("warning_count", 0)
                .put("dry_run_only", true)
                .put("actual_delete", false)
        } finally {
            // Wrapped in runCatching so a close or delete error cannot replace the row already
            // returned. The database is closed before its file is deleted.
            runCatching { db?.close() }
            runCatching { dbFile.delete() }
        }
    }

    /**
     * Every statement uses IF NOT EXISTS, and the two base tables are created for every version.
     * Example: version 22 also gets the stage2 report table but not the v38 or v64 tables.
     */
    private fun seedLegacySchema(db: SQLiteDatabase, oldVersion: Int) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS offline_records (
                local_key TEXT PRIMARY KEY,
                data_type TEXT NOT NULL,
                record_id TEXT NOT NULL,
                record_version TEXT,
                payload_hash TEXT NOT NULL,
                payload_json TEXT NOT NULL,
                sync_batch_id TEXT,
                stored_at_device TEXT NOT NULL,
                sent_status TEXT NOT NULL DEFAULT 'LOCAL_ONLY'
            )
            """.trimIndent()
        )

        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS offline_receipts (
                receipt_key TEXT PRIMARY KEY,
                data_type TEXT NOT NULL,
                record_id TEXT NOT NULL,
                payload_hash TEXT NOT NULL,
                sync_batch_id TEXT NOT NULL,
                proof_json TEXT NOT NULL,
                sent_status TEXT NOT NULL DEFAULT 'PENDING',
                server_response TEXT,
                created_at_device TEXT NOT NULL,
                updated_at_device TEXT
            )
            """.trimIndent()
        )

        if (oldVersion >= 22) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS offline_stage2_owner_decision_packet_reports (
                    report_key TEXT PRIMARY KEY,
                    report_json TEXT NOT NULL,
                    created_at_device TEXT NOT NULL,
                    dry_run_only INTEGER NOT NULL DEFAULT 1,
                    actual_delete INTEGER NOT NULL DEFAULT 0
                )
                """.trimIndent()
            )
        }

        if (oldVersion >= 38) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS local_owner_approval_blocker_ledger_v38 (
                    blocker_key TEXT PRIMARY KEY,
                    blocker_scope TEXT,
                    blocker_status TEXT,
                    blocker_json TEXT NOT NULL,
                    created_at_device TEXT NOT NULL,
                    actual_delete INTEGER NOT NULL DEFAULT 0
                )
                """.trimIndent()
            )
        }

        if (oldVersion >= 64) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS local_terminal_custody_receipt_finality_registries_v64 (
                    registry_key TEXT PRIMARY KEY,
                    registry_scope TEXT,
                    registry_status TEXT,
                    registry_json TEXT NOT NULL,
                    created_at_device TEXT NOT NULL,
                    actual_delete INTEGER NOT NULL DEFAULT 0
                )
                """.trimIndent()
            )
        }
    }

    private fun validateStage68WriteRead(db: SQLiteDatabase, oldVersion: Int): Boolean {
        // The key is unique per call and is reused below as record_id and, truncated by take(64),
        // as payload_hash.
        val localKey = "stage68_migration_probe_${oldVersion}_${System.nanoTime()}"
        val payload = JSONObject()
            .put("stage", STAGE)
            .put("from_db_version", oldVersion)
            .put("dry_run_only", true)
            .put("actual_delete", false)
            .toString()

        // INSERT OR REPLACE fills all nine required columns, with a fixed epoch timestamp and
        // LOCAL_ONLY status.
        db.execSQL(
            "INSERT OR REPLACE INTO offline_records(local_key,data_type,record_id,record_version,payload_hash,payload_json,sync_batch_id,stored_at_device,sent_status) " +
                "VALUES(?,?,?,?,?,?,?,?,?)",
            arrayOf(
                localKey,
                "stage68_migration_probe",
                localKey,
                "v1",
                localKey.take(64),
                payload,
                "stage68_local_only",
                "1970-01-01T00:00:00.000Z",
                "LOCAL_ONLY"
            )
        )

        // The stored payload must read back unchanged
        return db.rawQuery(
            "SELECT payload_json FROM offline_records WHERE local_key=?",
            arrayOf(localKey)
        ).use { cursor ->
            cursor.moveToFirst() && cursor.getString(0) == payload
        }
    }

    /**
     * sqlite_master lists every table in the file, which may include platform tables such as
     * android_metadata. That is why before and after counts can differ from expected_table_count.
     */
    private fun readTables(db: SQLiteDatabase): Set<String> {
        val tables = linkedSetOf<String>()
        db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null).use { cursor ->
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0))
            }
        }
        return tables
    }

    /**
     * Column 1 of table_info rows is the column name. The table name is interpolated directly and
     * is only ever passed as a constant from this object.
     */
    private fun readColumns(db: SQLiteDatabase, tableName: String): Set<String> {
        val columns = linkedSetOf<String>()
        db.rawQuery("PRAGMA table_info($tableName)", null).use { cursor ->
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(1))
            }
        }
        return columns
    }
}
