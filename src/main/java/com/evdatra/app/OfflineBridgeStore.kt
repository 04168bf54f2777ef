/*
 * Keeps the offline bridge's data in one SQLite database opened through SQLiteOpenHelper. onCreate
 * and onUpgrade both run ensureTables, which can safely run again, before the native archive
 * schema code gets the same connection. Every write goes through upsert with REPLACE, so writing
 * an existing key swaps in a whole new row, and any column left out falls back to its default.
 * Records are keyed by data type and record id joined with '|', and receipts and ledger items by
 * caller keys. All stage ledger writers funnel into ledger, which packs named fields into one JSON
 * text column. Callers supply the timestamps, except in saveRecord.
 */
package com.evdatra.app

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * The offline bridge's local SQLite store (lk24h_offline_bridge_v22.db, version 80): records kept on
 * the device, their receipts, queue and outbox state, readbacks, export/import ledgers, the policy
 * cache and the report-only stage ledgers. The native archive tables share this database; their
 * schema is NativeArchiveSchema's. The device data tables (B27 coverage, B28 datasets) are made
 * with it.
 */
class OfflineBridgeStore(context: Context) : SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {
    companion object {
        /**
         * The file name is also reported in statusJson and in every export bundle. Changing it
         * makes SQLiteOpenHelper open a different file, starting from an empty database.
         */
        const val DB_NAME = "lk24h_offline_bridge_v22.db"
        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade on devices that hold a lower version.
         * Lowering it makes opening fail, because the default onDowngrade throws and this class
         * does not override it.
         */
        const val DB_VERSION = 80

        /**
         * Run in this order on every create and upgrade. IF NOT EXISTS leaves an existing table
         * untouched even when its columns differ, so later columns are added through ADDED_COLUMNS
         * rather than by editing these statements. offline_queue_status keys on type, record and
         * batch together.
         */
        private val CORE_TABLES = listOf(
            "CREATE TABLE IF NOT EXISTS offline_records (local_key TEXT PRIMARY KEY, data_type TEXT NOT NULL, record_id TEXT NOT NULL, record_version TEXT, payload_hash TEXT NOT NULL, payload_json TEXT NOT NULL, sync_batch_id TEXT, stored_at_device TEXT NOT NULL, sent_status TEXT NOT NULL DEFAULT 'LOCAL_ONLY')",
            "CREATE TABLE IF NOT EXISTS offline_receipts (receipt_key TEXT PRIMARY KEY, data_type TEXT NOT NULL, record_id TEXT NOT NULL, payload_hash TEXT NOT NULL, sync_batch_id TEXT NOT NULL, proof_json TEXT NOT NULL, sent_status TEXT NOT NULL DEFAULT 'PENDING', server_response TEXT, created_at_device TEXT NOT NULL, updated_at_device TEXT)",
            "CREATE TABLE IF NOT EXISTS offline_queue_status (data_type TEXT NOT NULL, record_id TEXT NOT NULL, payload_hash TEXT, sync_batch_id TEXT NOT NULL, queue_status TEXT NOT NULL, response_json TEXT, last_error TEXT, updated_at_device TEXT NOT NULL, PRIMARY KEY (data_type, record_id, sync_batch_id))",
            "CREATE TABLE IF NOT EXISTS offline_delete_dryrun_status (eligibility_key TEXT PRIMARY KEY, data_type TEXT, record_id TEXT, payload_hash TEXT, sync_batch_id TEXT, would_delete INTEGER NOT NULL DEFAULT 0, delete_state TEXT, reason_text TEXT, response_json TEXT, actual_delete INTEGER NOT NULL DEFAULT 0, updated_at_device TEXT NOT NULL)",
            "CREATE TABLE IF NOT EXISTS offline_policy_cache (policy_hash TEXT PRIMARY KEY, policy_version TEXT, policy_json TEXT NOT NULL, cached_at_device TEXT NOT NULL)",
            "CREATE TABLE IF NOT EXISTS offline_export_ledger (export_key TEXT PRIMARY KEY, export_hash TEXT NOT NULL, bundle_json TEXT NOT NULL, record_count INTEGER NOT NULL, receipt_count INTEGER NOT NULL, exported_at_device TEXT NOT NULL)",
            "CREATE TABLE IF NOT EXISTS offline_import_ledger (import_key TEXT PRIMARY KEY, import_hash TEXT NOT NULL, import_source TEXT, import_status TEXT NOT NULL, accepted_count INTEGER NOT NULL, rejected_count INTEGER NOT NULL, imported_at_device TEXT NOT NULL)",
            "CREATE TABLE IF NOT EXISTS offline_retry_outbox (outbox_key TEXT PRIMARY KEY, action_type TEXT NOT NULL, payload_json TEXT NOT NULL, outbox_status TEXT NOT NULL, last_error TEXT, updated_at_device TEXT NOT NULL)",
            "CREATE TABLE IF NOT EXISTS offline_readback_ledger (readback_key TEXT PRIMARY KEY, data_type TEXT, record_id TEXT, payload_hash TEXT, local_exists INTEGER NOT NULL, hash_matched INTEGER NOT NULL, readback_status TEXT NOT NULL, created_at_device TEXT NOT NULL)",
            "CREATE TABLE IF NOT EXISTS offline_browser_cache_manifest (manifest_key TEXT PRIMARY KEY, manifest_json TEXT NOT NULL, updated_at_device TEXT NOT NULL)"
        )

        // Columns added after the first schemas, for databases made by older versions.
        private val ADDED_COLUMNS = listOf(
            "offline_records" to "dry_run_only INTEGER NOT NULL DEFAULT 1",
            "offline_records" to "actual_delete INTEGER NOT NULL DEFAULT 0",
            "offline_receipts" to "server_validation_status TEXT",
            "offline_receipts" to "retry_count INTEGER NOT NULL DEFAULT 0",
            "offline_receipts" to "last_error TEXT"
        )

        // Report-only stage ledgers; a table's stage is its _vNN suffix.
        private val LEDGER_TABLES = listOf(
            "local_admin_review_decision_dossiers_v46",
            "local_admin_review_decision_items_v46",
            "local_admin_review_packets_v45",
            "local_bridge_method_integrities_v44",
            "local_data_portability_manifests_v43",
            "local_disaster_recovery_export_restore_evidences_v43",
            "local_disaster_recovery_restore_drills_v43",
            "local_final_archive_integrity_watches_v52",
            "local_final_no_action_preservation_ledgers_v55",
            "local_final_operations_archive_indexes_v51",
            "local_final_operations_archive_receipts_v51",
            "local_final_support_readiness_closure_packets_v50",
            "local_immutable_noop_activations_v41",
            "local_incident_drill_evidences_v48",
            "local_integrity_selftest_schema_drift_audits_v44",
            "local_integrity_selftest_schema_drift_items_v44",
            "local_long_horizon_retention_export_evidences_v42",
            "local_no_action_audit_continuity_items_v51",
            "local_no_action_closure_receipt_chain_items_v60",
            "local_no_action_continuity_certificates_v50",
            "local_no_action_final_receipt_registries_v54",
            "local_no_action_inheritance_receipts_v61",
            "local_no_action_receipt_audit_chain_items_v59",
            "local_observability_snapshot_metrics_v45",
            "local_observability_snapshot_packets_v45",
            "local_operator_runbook_rehearsal_packets_v47",
            "local_operator_runbook_rehearsal_steps_v47",
            "local_owner_approval_blocker_ledger_v38",
            "local_owner_handoff_blockers_v46",
            "local_permanent_closeout_receipt_catalogues_v58",
            "local_permanent_closeout_receipt_registries_v58",
            "local_permanent_no_action_closeout_indexes_v57",
            "local_permanent_no_action_custody_ledgers_v62",
            "local_permanent_no_action_finality_custody_ledgers_v65",
            "local_permanent_no_action_finality_witnesses_v64",
            "local_permanent_no_action_receipt_items_v52",
            "local_permanent_no_action_receipt_vaults_v52",
            "local_permanent_no_action_succession_witnesses_v63",
            "local_permanent_no_action_witness_ledgers_v56",
            "local_permanent_terminal_archive_verifications_v54",
            "local_permanent_terminal_receipt_vault_indexes_v55",
            "local_post_stage49_support_readiness_items_v50",
            "local_pre_real_canary_readiness_dossiers",
            "local_production_activation_impossibility_proofs_v40",
            "local_real_canary_authorization_attempt_blocks_v39",
            "local_real_canary_authorization_preflight_locks_v39",
            "local_release_freeze_audits_v41",
            "local_release_freezes_v40",
            "local_server_storage_disabled_verifications_v42",
            "local_support_handoff_evidences_v47",
            "local_support_kb_articles_v48",
            "local_support_kb_readiness_packets_v48",
            "local_support_response_slas_v49",
            "local_support_sla_escalation_audit_packets_v49",
            "local_support_sla_escalation_items_v49",
            "local_terminal_archive_succession_ledgers_v61",
            "local_terminal_archive_succession_receipts_v61",
            "local_terminal_archive_verification_items_v54",
            "local_terminal_closeout_bundle_receipts_v59",
            "local_terminal_custody_finality_receipts_v64",
            "local_terminal_custody_handoff_receipts_v63",
            "local_terminal_custody_handoff_vaults_v63",
            "local_terminal_custody_receipt_finality_registries_v64",
            "local_terminal_dossier_indexes_v53",
            "local_terminal_dossier_receipts_v53",
            "local_terminal_finality_archive_lockboxes_v65",
            "local_terminal_finality_archive_receipts_v65",
            "local_terminal_handoff_archive_receipts_v60",
            "local_terminal_no_action_audit_registry_items_v58",
            "local_terminal_no_action_continuity_seals_v53",
            "local_terminal_permanent_closeout_bundle_registries_v59",
            "local_terminal_permanent_handoff_archive_indexes_v60",
            "local_terminal_receipt_checksum_items_v56",
            "local_terminal_receipt_checksum_registries_v56",
            "local_terminal_receipt_vault_index_items_v55",
            "local_terminal_succession_custody_receipts_v62",
            "local_terminal_succession_receipt_vaults_v62",
            "local_terminal_witness_receipt_items_v57",
            "local_terminal_witness_receipt_registries_v57",
            "local_user_data_export_requests_v42",
            "offline_canary_dry_run_reports",
            "offline_stage1_final_reports",
            "offline_stage2_authority_reports",
            "offline_stage2_blueprint_reports",
            "offline_stage2_canary_review_reports",
            "offline_stage2_canary_simulation_reports",
            "offline_stage2_owner_decision_packet_reports",
            "offline_stage2_prearm_dossier_reports",
            "offline_stage2_preflight_reports",
            "offline_stage2_signature_quorum_reports"
        )
    }

    /**
     * A fresh database gets the bridge tables first, then the native archive tables and the two
     * device data schemas. All of them use the connection SQLiteOpenHelper passes in, inside its
     * create transaction, so an exception rolls back the lot.
     */
    override fun onCreate(db: SQLiteDatabase) {
        ensureTables(db)
        NativeArchiveSchema.ensureForCreate(db)
        YorenDeviceDataCoverageR617Build27.ensureSchema(db)
        YorenCloudDataAgentR617Build28.ensureSchema(db)
    }

    /**
     * An existing database first gets any missing bridge tables and columns, then the native
     * archive migration from oldVersion. YorenDeviceDataCoverageR617Build27 and
     * YorenCloudDataAgentR617Build28 are called from onCreate only, not here.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        ensureTables(db)
        NativeArchiveSchema.migrate(db, oldVersion, newVersion)
    }

    /**
     * Can run any number of times, because tables are created only when absent and columns are
     * added only when missing. The core tables come first because the ALTER TABLE step needs them
     * to exist.
     */
    private fun ensureTables(db: SQLiteDatabase) {
        CORE_TABLES.forEach { db.execSQL(it) }
        ADDED_COLUMNS.forEach { (table, column) ->
            val name = column.substringBefore(' ')
            val present = db.rawQuery("SELECT COUNT(*) FROM pragma_table_info(?) WHERE name=?", arrayOf(table, name)).use { it.moveToFirst() && it.getInt(0) > 0 }
            // SQLite accepts a NOT NULL column in ALTER TABLE only with a default, and that
            // default fills every existing row. Old records therefore read back with dry_run_only
            // 1 and actual_delete 0. Adding a column that already exists raises an error, which is
            // why the presence check comes first.
            if (!present) db.execSQL("ALTER TABLE $table ADD COLUMN $column")
        }
        // Every stage ledger gets the same five columns; only the suffix in its name ties a table
        // to a stage. The name is pasted into the SQL, so only names from this fixed list reach
        // it.
        LEDGER_TABLES.forEach {
            db.execSQL("CREATE TABLE IF NOT EXISTS $it (item_key TEXT PRIMARY KEY, item_json TEXT NOT NULL, fields_json TEXT NOT NULL, created_at_device TEXT NOT NULL, actual_delete INTEGER NOT NULL DEFAULT 0)")
        }
    }

    /**
     * Returns the lowercase hex of the SHA-256 digest of the UTF-8 bytes, always 64 characters.
     * Each signed byte formats as two unsigned digits, so -1 becomes ff and 10 becomes 0a.
     */
    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /**
     * Gives the current device time in UTC with milliseconds and a literal Z. A new formatter is
     * made per call because SimpleDateFormat is not thread-safe. Values of this fixed width sort
     * as text in time order.
     */
    private fun nowIso(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    /**
     * CONFLICT_REPLACE deletes any row with the same primary key and inserts a new one. A column
     * not set in values therefore drops back to its default or NULL, and the rowid changes. The
     * row id that insertWithOnConflict returns is not passed on.
     */
    private fun upsert(table: String, values: ContentValues) {
        writableDatabase.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Stores the record as given; the hash and version come from the caller and are not checked
     * against the payload.
     */
    fun putRecord(dataType: String, recordId: String, recordVersion: String?, payloadHash: String, payloadJson: String, syncBatchId: String?, createdAt: String) =
        upsert("offline_records", ContentValues().apply {
            // The local key joins type and id with '|', so data type trip and id 42 give trip|42.
            // Writing the same pair again replaces the row and resets sent_status to LOCAL_ONLY.
            // Since they are not set here, dry_run_only returns to 1 and actual_delete to 0.
            put("local_key", "$dataType|$recordId"); put("data_type", dataType); put("record_id", recordId)
            put("record_version", recordVersion); put("payload_hash", payloadHash); put("payload_json", payloadJson)
            put("sync_batch_id", syncBatchId); put("stored_at_device", createdAt); put("sent_status", "LOCAL_ONLY")
        })

    // A probe's local record or proof: the hash is the payload's own, and the flags are kept as given.
    fun saveRecord(dataType: String, recordId: String, payloadJson: String, actualDelete: Int, dryRunOnly: Int, localProof: Int) =
        upsert("offline_records", ContentValues().apply {
            // Uses the same key scheme as putRecord, so a probe record and a putRecord call for
            // the same type and id overwrite each other. record_version and sync_batch_id are not
            // set and become NULL.
            put("local_key", "$dataType|$recordId"); put("data_type", dataType); put("record_id", recordId)
            // The hash covers the exact text stored, so reformatting the same JSON, with different
            // spacing or key order, gives a different hash.
            put("payload_hash", sha256(payloadJson)); put("payload_json", payloadJson)
            // Only localProof 1 gives LOCAL_PROOF; 0, 2 or any other value gives LOCAL_ONLY. The
            // stored time is taken at the moment of writing, in UTC, and is not passed in.
            put("stored_at_device", nowIso()); put("sent_status", if (localProof == 1) "LOCAL_PROOF" else "LOCAL_ONLY")
            // Both flags are written exactly as passed, with no check that they are 0 or 1.
            put("actual_delete", actualDelete); put("dry_run_only", dryRunOnly)
        })

    /**
     * Reads columns by position, so the SELECT must list them in recordColumns order. A payload
     * that does not parse as an object comes back as {}. A NULL column such as record_version
     * leaves its key out, because org.json's put with a null value removes the key.
     */
    private fun recordJson(c: android.database.Cursor): JSONObject = JSONObject()
        .put("data_type", c.getString(0)).put("record_id", c.getString(1)).put("record_version", c.getString(2))
        .put("payload_hash", c.getString(3))
        .put("payload", runCatching { JSONObject(c.getString(4)) }.getOrElse { JSONObject() })
        .put("sync_batch_id", c.getString(5)).put("stored_at_device", c.getString(6)).put("sent_status", c.getString(7))

    /**
     * The order is fixed: index 0 is data_type and index 7 is sent_status, matching recordJson. A
     * new column belongs at the end, read at the next index.
     */
    private val recordColumns = "data_type,record_id,record_version,payload_hash,payload_json,sync_batch_id,stored_at_device,sent_status"

    /**
     * Returns null when no row matches; LIMIT 1 takes the first row found.
     */
    fun readOfflineRecord(dataType: String, recordId: String): JSONObject? =
        readableDatabase.rawQuery("SELECT $recordColumns FROM offline_records WHERE data_type=? AND record_id=? LIMIT 1", arrayOf(dataType, recordId))
            .use { if (it.moveToFirst()) recordJson(it) else null }

    /**
     * updated_at_device is set to createdAt on every write. retry_count is not set, so rewriting
     * an existing receiptKey replaces the row, resets retry_count to 0 and drops anything earlier
     * updates stored.
     */
    fun putReceipt(receiptKey: String, dataType: String, recordId: String, payloadHash: String, syncBatchId: String, proofJson: String, sentStatus: String, serverResponse: String?, createdAt: String, validationStatus: String? = null, lastError: String? = null) =
        upsert("offline_receipts", ContentValues().apply {
            put("receipt_key", receiptKey); put("data_type", dataType); put("record_id", recordId); put("payload_hash", payloadHash)
            put("sync_batch_id", syncBatchId); put("proof_json", proofJson); put("sent_status", sentStatus); put("server_response", serverResponse)
            put("server_validation_status", validationStatus); put("last_error", lastError); put("created_at_device", createdAt); put("updated_at_device", createdAt)
        })

    // A failed send counts one more retry.
    fun updateReceiptSendStatus(receiptKey: String, sentStatus: String, serverResponse: String?, validationStatus: String?, lastError: String?, updatedAt: String) {
        // COALESCE keeps the stored server response and validation status when null is passed, but
        // last_error is always overwritten, null included. The retry count rises by one only when
        // lastError is non-null: at 2, a call with an error gives 3, and a later call with null
        // keeps 3 and clears last_error. An unknown receiptKey matches no row and changes nothing,
        // without an error.
        writableDatabase.execSQL(
            "UPDATE offline_receipts SET sent_status=?, server_response=COALESCE(?, server_response), server_validation_status=COALESCE(?, server_validation_status), last_error=?, retry_count=retry_count+?, updated_at_device=? WHERE receipt_key=?",
            arrayOf(sentStatus, serverResponse, validationStatus, lastError, if (lastError != null) 1 else 0, updatedAt, receiptKey)
        )
    }

    // Receipts still to be sent, oldest first, as their stored proofs.
    fun pendingReceipts(limit: Int): List<JSONObject> =
        readableDatabase.rawQuery(
            "SELECT receipt_key, proof_json FROM offline_receipts WHERE sent_status IN ('PENDING','SEND_FAILED_RETRY_LATER') ORDER BY created_at_device LIMIT ?",
            arrayOf(limit.toString())
        ).use { c ->
            val out = mutableListOf<JSONObject>()
            // Rows are ordered by created_at_device as text, which is chronological only if
            // callers pass times in one fixed-width format such as nowIso's. The limit is bound as
            // text, and SQLite treats a negative limit as no limit. A proof that does not parse
            // becomes {}. receipt_key is added from the row only when the proof has none, so a key
            // already in the proof wins even if it differs.
            while (c.moveToNext()) out += runCatching { JSONObject(c.getString(1)) }.getOrElse { JSONObject() }.apply { if (!has("receipt_key")) put("receipt_key", c.getString(0)) }
            out
        }

    /**
     * There is one row per type, record and batch. The same triple replaces its row, while a new
     * batch for the same record adds a row next to the old one.
     */
    fun putQueueStatus(dataType: String, recordId: String, payloadHash: String?, syncBatchId: String, status: String, responseJson: String?, lastError: String?, updatedAt: String) =
        upsert("offline_queue_status", ContentValues().apply {
            put("data_type", dataType); put("record_id", recordId); put("payload_hash", payloadHash); put("sync_batch_id", syncBatchId)
            put("queue_status", status); put("response_json", responseJson); put("last_error", lastError); put("updated_at_device", updatedAt)
        })

    /**
     * Keyed only by outboxKey, so a second write with the same key replaces the first entry
     * whatever its action type.
     */
    fun saveRetryOutbox(outboxKey: String, actionType: String, payloadJson: String, status: String, lastError: String?, updatedAt: String) =
        upsert("offline_retry_outbox", ContentValues().apply {
            put("outbox_key", outboxKey); put("action_type", actionType); put("payload_json", payloadJson)
            put("outbox_status", status); put("last_error", lastError); put("updated_at_device", updatedAt)
        })

    /**
     * SQLite has no boolean type, so both flags are stored as 1 or 0. A repeated readbackKey
     * replaces the earlier result instead of adding to a history.
     */
    fun saveReadback(readbackKey: String, dataType: String, recordId: String, payloadHash: String?, localExists: Boolean, hashMatched: Boolean, status: String, createdAt: String) =
        upsert("offline_readback_ledger", ContentValues().apply {
            put("readback_key", readbackKey); put("data_type", dataType); put("record_id", recordId); put("payload_hash", payloadHash)
            put("local_exists", if (localExists) 1 else 0); put("hash_matched", if (hashMatched) 1 else 0)
            put("readback_status", status); put("created_at_device", createdAt)
        })

    /**
     * actual_delete is always written as 0, whatever the caller holds; wouldDelete goes in as 1 or
     * 0. A repeated eligibilityKey replaces the previous decision.
     */
    fun putDeleteDryRunStatus(eligibilityKey: String, dataType: String?, recordId: String?, payloadHash: String?, syncBatchId: String?, wouldDelete: Boolean, deleteState: String?, reasonText: String?, responseJson: String?, updatedAt: String) =
        upsert("offline_delete_dryrun_status", ContentValues().apply {
            put("eligibility_key", eligibilityKey); put("data_type", dataType); put("record_id", recordId); put("payload_hash", payloadHash)
            put("sync_batch_id", syncBatchId); put("would_delete", if (wouldDelete) 1 else 0); put("delete_state", deleteState)
            put("reason_text", reasonText); put("response_json", responseJson); put("actual_delete", 0); put("updated_at_device", updatedAt)
        })

    /**
     * Keyed by policy hash. Caching the same hash again replaces its row, giving it a new rowid
     * and the new cache time, and latestPolicyCache ranks by both.
     */
    fun putPolicyCache(policyHash: String, version: String, policyJson: String, cachedAt: String) =
        upsert("offline_policy_cache", ContentValues().apply {
            put("policy_hash", policyHash); put("policy_version", version); put("policy_json", policyJson); put("cached_at_device", cachedAt)
        })

    // The policy cached last: equal cache times fall back to the order of writing (a re-cached policy is a new row).
    fun latestPolicyCache(): JSONObject =
        readableDatabase.rawQuery("SELECT policy_hash, policy_version, policy_json, cached_at_device FROM offline_policy_cache ORDER BY cached_at_device DESC, rowid DESC LIMIT 1", null).use { c ->
            if (!c.moveToFirst()) JSONObject().put("ok", true).put("cached", false)
            else JSONObject().put("ok", true).put("cached", true).put("policy_hash", c.getString(0)).put("version", c.getString(1))
                .put("policy", JSONObject(c.getString(2))).put("cached_at", c.getString(3))
        }

    // Every record (payload as an object) and receipt, in the shape importOfflineData reads back.
    fun exportBundleJson(exportedAt: String): JSONObject {
        val db = readableDatabase
        val records = JSONArray()
        // Ordered by type, then id, so the same rows always come out in the same order.
        db.rawQuery("SELECT $recordColumns FROM offline_records ORDER BY data_type, record_id", null).use { while (it.moveToNext()) records.put(recordJson(it)) }
        val receipts = JSONArray()
        // Each receipt's proof is nested as an object, or {} if it does not parse. The bundle
        // leaves out retry_count, server_response, server_validation_status, last_error and
        // updated_at_device.
        db.rawQuery("SELECT receipt_key, data_type, record_id, payload_hash, sync_batch_id, sent_status, proof_json, created_at_device FROM offline_receipts ORDER BY receipt_key", null).use { c ->
            while (c.moveToNext()) receipts.put(JSONObject().put("receipt_key", c.getString(0)).put("data_type", c.getString(1)).put("record_id", c.getString(2))
                .put("payload_hash", c.getString(3)).put("sync_batch_id", c.getString(4)).put("sent_status", c.getString(5))
                .put("proof", runCatching { JSONObject(c.getString(6)) }.getOrElse { JSONObject() }).put("created_at_device", c.getString(7)))
        }
        // The envelope records which database and schema version produced the bundle; exportedAt
        // is whatever the caller passed.
        return JSONObject().put("local_db_name", DB_NAME).put("local_db_version", DB_VERSION).put("exported_at_device", exportedAt)
            .put("records", records).put("receipts", receipts)
    }

    /**
     * The two counts are stored as passed and are not recounted from bundleJson.
     */
    fun saveExportBundle(exportKey: String, exportHash: String, bundleJson: String, recordCount: Int, receiptCount: Int, exportedAt: String) =
        upsert("offline_export_ledger", ContentValues().apply {
            put("export_key", exportKey); put("export_hash", exportHash); put("bundle_json", bundleJson)
            put("record_count", recordCount); put("receipt_count", receiptCount); put("exported_at_device", exportedAt)
        })

    /**
     * accepted and rejected are the caller's counts. A repeated importKey replaces the earlier
     * ledger row.
     */
    fun saveImportLedger(importKey: String, importHash: String, importSource: String, status: String, accepted: Int, rejected: Int, importedAt: String) =
        upsert("offline_import_ledger", ContentValues().apply {
            put("import_key", importKey); put("import_hash", importHash); put("import_source", importSource); put("import_status", status)
            put("accepted_count", accepted); put("rejected_count", rejected); put("imported_at_device", importedAt)
        })

    /**
     * where is raw SQL handed to DatabaseUtils.queryNumEntries; null counts every row.
     */
    private fun count(table: String, where: String? = null): Long = DatabaseUtils.queryNumEntries(readableDatabase, table, where)

    /**
     * pending_receipts uses the same two statuses as pendingReceipts, so it equals the number of
     * rows that method returns with no limit. dry_run_only and actual_delete are constants and are
     * not read from any row.
     */
    fun statusJson(): JSONObject = JSONObject()
        .put("ok", true)
        .put("local_db_name", DB_NAME)
        .put("local_db_version", DB_VERSION)
        .put("records", count("offline_records"))
        .put("receipts", count("offline_receipts"))
        .put("pending_receipts", count("offline_receipts", "sent_status IN ('PENDING','SEND_FAILED_RETRY_LATER')"))
        .put("queue_status_rows", count("offline_queue_status"))
        .put("retry_outbox", count("offline_retry_outbox"))
        .put("readbacks", count("offline_readback_ledger"))
        .put("exports", count("offline_export_ledger"))
        .put("imports", count("offline_import_ledger"))
        .put("dry_run_only", true)
        .put("actual_delete", false)

    // The final cleanup gate: the build's danger locks and the caller's nine local proof flags.
    fun canAcknowledgeFinalServerTransitCleanup(appReceived: Boolean, localCommitOk: Boolean, readbackOk: Boolean, checksumOk: Boolean, idempotencyOk: Boolean, noConflict: Boolean, notInDispute: Boolean, rollbackSnapshotReady: Boolean, killSwitchReady: Boolean): JSONObject {
        // All nine flags are Booleans passed by position, so their order here must match
        // OfflineFinalLocalProof's constructor; a swap would still compile.
        val proof = OfflineFinalLocalProof(appReceived, localCommitOk, readbackOk, checksumOk, idempotencyOk, noConflict, notInDispute, rollbackSnapshotReady, killSwitchReady)
        // ok is always true once the calls return. The answer comes from
        // OfflineFinalGuardedCleanupPolicy, and danger_locks_ok and local_proof_complete appear
        // beside it so a false result can be traced to either side.
        return JSONObject().put("ok", true)
            .put("can_acknowledge_server_transit_cleanup", OfflineFinalGuardedCleanupPolicy.canAckServerTransitCleanup(proof))
            .put("danger_locks_ok", OfflineFinalGuardedCleanupPolicy.dangerLocksOk())
            .put("local_proof_complete", proof.isComplete())
            .put("global_actual_delete", OfflineFinalGuardedCleanupPolicy.GLOBAL_ACTUAL_DELETE)
            .put("global_actual_purge", OfflineFinalGuardedCleanupPolicy.GLOBAL_ACTUAL_PURGE)
    }

    /**
     * Reads nothing from this database; it returns whatever the stage 1801 to 1820 probe's status
     * gives.
     */
    fun getFinalAppAdminSyncMonitoringStatus(): JSONObject = OfflineBridgeStage1801To1820FinalAppAdminSyncProbe.status()

    /**
     * Shared writer for every stage ledger. A null itemJson is stored as {}, and actual_delete is
     * always 0. A null field value is put as JSONObject.NULL so the key stays with a JSON null,
     * e.g. "reason" to null gives {"reason":null}. Int and Boolean values keep their JSON types. A
     * repeated key replaces the whole row, fields included.
     */
    private fun ledger(table: String, key: String, itemJson: String?, createdAt: String, vararg fields: Pair<String, Any?>) =
        upsert(table, ContentValues().apply {
            put("item_key", key); put("item_json", itemJson ?: "{}"); put("created_at_device", createdAt); put("actual_delete", 0)
            put("fields_json", JSONObject().apply { fields.forEach { (name, value) -> put(name, value ?: JSONObject.NULL) } }.toString())
        })

    /**
     * Counts the rows of every ledger whose name ends in _v followed by the stage number. For 43
     * that is three tables, and their counts are summed into local_item_count. Tables without such
     * a suffix, like offline_stage1_final_reports, are never counted, and a stage with no tables
     * gives an empty map and 0.
     */
    private fun stageStatus(stage: Int): JSONObject {
        val tables = JSONObject()
        var total = 0L
        // endsWith matches the whole suffix, so stage 4 would not pick up the _v44 tables.
        LEDGER_TABLES.filter { it.endsWith("_v$stage") }.forEach { tables.put(it, count(it)); total += count(it) }
        return JSONObject().put("stage", stage).put("local_tables", tables).put("local_item_count", total)
            .put("dry_run_only", true).put("actual_delete", false)
    }

    /**
     * Public wrappers exist only for stages 43 to 65. The v38 to v42 ledgers have tables but no
     * status method here, and stageStatus is private.
     */
    fun stage43StatusJson(): JSONObject = stageStatus(43)
    fun stage44StatusJson(): JSONObject = stageStatus(44)
    fun stage45StatusJson(): JSONObject = stageStatus(45)
    fun stage46StatusJson(): JSONObject = stageStatus(46)
    fun stage47StatusJson(): JSONObject = stageStatus(47)
    fun stage48StatusJson(): JSONObject = stageStatus(48)
    fun stage49StatusJson(): JSONObject = stageStatus(49)
    fun stage50StatusJson(): JSONObject = stageStatus(50)
    fun stage51StatusJson(): JSONObject = stageStatus(51)
    fun stage52StatusJson(): JSONObject = stageStatus(52)
    fun stage53StatusJson(): JSONObject = stageStatus(53)
    fun stage54StatusJson(): JSONObject = stageStatus(54)
    fun stage55StatusJson(): JSONObject = stageStatus(55)
    fun stage56StatusJson(): JSONObject = stageStatus(56)
    fun stage57StatusJson(): JSONObject = stageStatus(57)
    fun stage58StatusJson(): JSONObject = stageStatus(58)
    fun stage59StatusJson(): JSONObject = stageStatus(59)
    fun stage60StatusJson(): JSONObject = stageStatus(60)
    fun stage61StatusJson(): JSONObject = stageStatus(61)
    fun stage62StatusJson(): JSONObject = stageStatus(62)
    fun stage63StatusJson(): JSONObject = stageStatus(63)
    fun stage64StatusJson(): JSONObject = stageStatus(64)
    fun stage65StatusJson(): JSONObject = stageStatus(65)

    /**
     * Writes one row to local_admin_review_decision_dossiers_v46 keyed by dossierKey. The two
     * counts go into fields_json as JSON numbers, and a null id or version goes in as JSON null.
     */
    fun putAdminReviewDecisionDossierV46(dossierKey: String, deviceId: String?, clientId: String?, appVersion: String?, bridgeVersion: String?, adminReviewCount: Int, unresolvedBlockerCount: Int, itemJson: String, createdAt: String) =
        ledger("local_admin_review_decision_dossiers_v46", dossierKey, itemJson, createdAt, "device_id" to deviceId, "client_id" to clientId, "app_version" to appVersion, "bridge_version" to bridgeVersion, "admin_review_count" to adminReviewCount, "unresolved_blocker_count" to unresolvedBlockerCount)

    /**
     * An item refers to its dossier only through dossier_key inside fields_json; the schema has no
     * foreign key linking the two rows.
     */
    fun putAdminReviewDecisionItemV46(itemKey: String, dossierKey: String?, itemScope: String?, itemName: String?, itemStatus: String?, blockerStatus: String?, itemJson: String, createdAt: String) =
        ledger("local_admin_review_decision_items_v46", itemKey, itemJson, createdAt, "dossier_key" to dossierKey, "item_scope" to itemScope, "item_name" to itemName, "item_status" to itemStatus, "blocker_status" to blockerStatus)

    /**
     * stage45StatusJson counts this table together with the v45 observability metrics and packets.
     * packetHash is stored as given and is not computed here.
     */
    fun putAdminReviewPacketV45(key: String, snapshotKey: String?, reviewerScope: String?, packetHash: String?, itemJson: String, createdAt: String) =
        ledger("local_admin_review_packets_v45", key, itemJson, createdAt, "snapshot_key" to snapshotKey, "reviewer_scope" to reviewerScope, "packet_hash" to packetHash)

    /**
     * methodHash is stored as the caller gives it; this store does not hash method names.
     */
    fun putBridgeMethodIntegrityV44(key: String, auditKey: String?, methodName: String?, bridgeScope: String?, methodHash: String?, itemJson: String, createdAt: String) =
        ledger("local_bridge_method_integrities_v44", key, itemJson, createdAt, "audit_key" to auditKey, "method_name" to methodName, "bridge_scope" to bridgeScope, "method_hash" to methodHash)

    /**
     * Writes to offline_canary_dry_run_reports, which has no _vNN suffix, so stageStatus never
     * counts it.
     */
    fun putCanaryDryRunReport(reportKey: String, runKey: String?, status: String?, itemJson: String, createdAt: String) =
        ledger("offline_canary_dry_run_reports", reportKey, itemJson, createdAt, "run_key" to runKey, "status" to status)

    /**
     * Here the manifest itself is the item_json, so a null manifestJson stores {}. manifestHash is
     * kept as a field and is not checked against the manifest.
     */
    fun putDataPortabilityManifestV43(key: String, evidenceKey: String?, deviceId: String?, manifestType: String?, manifestJson: String?, manifestHash: String?, createdAt: String) =
        ledger("local_data_portability_manifests_v43", key, manifestJson, createdAt, "evidence_key" to evidenceKey, "device_id" to deviceId, "manifest_type" to manifestType, "manifest_hash" to manifestHash)

    /**
     * The export and restore manifests go into fields_json as strings, so they appear there as
     * quoted, escaped JSON text rather than nested objects. Both hashes are kept as given.
     */
    fun putDisasterRecoveryExportRestoreEvidenceV43(key: String, recoveryKey: String?, deviceId: String?, clientId: String?, clientType: String?, appVersion: String?, bridgeVersion: String?, exportManifestJson: String?, restoreManifestJson: String?, exportHash: String?, restoreHash: String?, itemJson: String, createdAt: String) =
        ledger("local_disaster_recovery_export_restore_evidences_v43", key, itemJson, createdAt, "recovery_key" to recoveryKey, "device_id" to deviceId, "client_id" to clientId, "client_type" to clientType, "app_version" to appVersion, "bridge_version" to bridgeVersion, "export_manifest_json" to exportManifestJson, "restore_manifest_json" to restoreManifestJson, "export_hash" to exportHash, "restore_hash" to restoreHash)

    /**
     * The source and restored snapshot hashes are both stored as given; nothing here compares
     * them.
     */
    fun putDisasterRecoveryRestoreDrillV43(key: String, evidenceKey: String?, deviceId: String?, drillType: String?, sourceSnapshotHash: String?, restoredSnapshotHash: String?, itemJson: String, createdAt: String) =
        ledger("local_disaster_recovery_restore_drills_v43", key, itemJson, createdAt, "evidence_key" to evidenceKey, "device_id" to deviceId, "drill_type" to drillType, "source_snapshot_hash" to sourceSnapshotHash, "restored_snapshot_hash" to restoredSnapshotHash)

    fun putFinalArchiveIntegrityWatchV52(key: String, vaultKey: String?, watchScope: String?, watchStatus: String?, watchResult: String?, itemJson: String, createdAt: String) =
        ledger("local_final_archive_integrity_watches_v52", key, itemJson, createdAt, "vault_key" to vaultKey, "watch_scope" to watchScope, "watch_status" to watchStatus, "watch_result" to watchResult)

    /**
     * The key parameter becomes item_key; calling again with the same key replaces the earlier row
     * and its fields.
     */
    fun putFinalNoActionPreservationLedgerV55(finalNoActionPreservationKey: String, vaultIndexKey: String?, preservationScope: String?, preservationStatus: String?, preservationResult: String?, itemJson: String, createdAt: String) =
        ledger("local_final_no_action_preservation_ledgers_v55", finalNoActionPreservationKey, itemJson, createdAt, "vault_index_key" to vaultIndexKey, "preservation_scope" to preservationScope, "preservation_status" to preservationStatus, "preservation_result" to preservationResult)

    /**
     * The two counts are non-null Ints and always appear as numbers; any of the four id strings
     * may be JSON null.
     */
    fun putFinalOperationsArchiveIndexV51(key: String, deviceId: String?, clientId: String?, appVersion: String?, bridgeVersion: String?, archiveItemCount: Int, openEvidenceGapCount: Int, itemJson: String, createdAt: String) =
        ledger("local_final_operations_archive_indexes_v51", key, itemJson, createdAt, "device_id" to deviceId, "client_id" to clientId, "app_version" to appVersion, "bridge_version" to bridgeVersion, "archive_item_count" to archiveItemCount, "open_evidence_gap_count" to openEvidenceGapCount)

    fun putFinalOperationsArchiveReceiptV51(key: String, archiveKey: String?, receiptScope: String?, evidenceHash: String?, itemJson: String, createdAt: String) =
        ledger("local_final_operations_archive_receipts_v51", key, itemJson, createdAt, "archive_key" to archiveKey, "receipt_scope" to receiptScope, "evidence_hash" to evidenceHash)

    /**
     * All three counts are stored as JSON numbers, and zero is stored as 0 rather than left out.
     */
    fun putFinalSupportReadinessClosurePacketV50(key: String, deviceId: String?, clientId: String?, appVersion: String?, bridgeVersion: String?, readinessItemCount: Int, openSupportGapCount: Int, unresolvedNoActionExceptionCount: Int, itemJson: String, createdAt: String) =
        ledger("local_final_support_readiness_closure_packets_v50", key, itemJson, createdAt, "device_id" to deviceId, "client_id" to clientId, "app_version" to appVersion, "bridge_version" to bridgeVersion, "readiness_item_count" to readinessItemCount, "open_support_gap_count" to openSupportGapCount, "unresolved_no_action_exception_count" to unresolvedNoActionExceptionCount)

    /**
     * The row records only the attempted action and its audit key; the method performs nothing
     * beyond the write.
     */
    fun putImmutableNoopActivationV41(noopKey: String, auditKey: String?, attemptedAction: String?, itemJson: String, createdAt: String) =
        ledger("local_immutable_noop_activations_v41", noopKey, itemJson, createdAt, "audit_key" to auditKey, "attempted_action" to attemptedAction)

    /**
     * stage48StatusJson counts this table together with the v48 KB articles and readiness packets.
     */
    fun putIncidentDrillEvidenceV48(drillKey: String, packetKey: String?, drillScope: String?, evidenceHash: String?, itemJson: String, createdAt: String) =
        ledger("local_incident_drill_evidences_v48", drillKey, itemJson, createdAt, "packet_key" to packetKey, "drill_scope" to drillScope, "evidence_hash" to evidenceHash)

    /**
     * The three hashes and three counts are stored as passed. driftCount is not derived from the
     * table counts, so 40 local and 42 expected tables with a drift count of 0 are kept as they
     * are.
     */
    fun putIntegritySelftestSchemaDriftAuditV44(key: String, deviceId: String?, clientId: String?, appVersion: String?, bridgeVersion: String?, appSchemaHash: String?, systemSqlHash: String?, bridgeMethodHash: String?, localTableCount: Int, expectedTableCount: Int, driftCount: Int, itemJson: String, createdAt: String) =
        ledger("local_integrity_selftest_schema_drift_audits_v44", key, itemJson, createdAt, "device_id" to deviceId, "client_id" to clientId, "app_version" to appVersion, "bridge_version" to bridgeVersion, "app_schema_hash" to appSchemaHash, "system_sql_hash" to systemSqlHash, "bridge_method_hash" to bridgeMethodHash, "local_table_count" to localTableCount, "expected_table_count" to expectedTableCount, "drift_count" to driftCount)

    /**
     * expectedState and actualState are stored side by side. driftStatus and severity come from
     * the caller and are not derived by comparing the two states.
     */
    fun putIntegritySelftestSchemaDriftItemV44(key: String, auditKey: String?, itemScope: String?, itemName: String?, expectedState: String?, actualState: String?, driftStatus: String?, severity: String?, itemJson: String, createdAt: String) =
        ledger("local_integrity_selftest_schema_drift_items_v44", key, itemJson, createdAt, "audit_key" to auditKey, "item_scope" to itemScope, "item_name" to itemName, "expected_state" to expectedState, "actual_state" to actualState, "drift_status" to driftStatus, "severity" to severity)

    fun putLongHorizonRetentionExportEvidenceV42(evidenceKey: String, reportKey: String?, auditKey: String?, deviceId: String?, clientType: String?, appVersion: String?, bridgeVersion: String?, itemJson: String, createdAt: String) =
        ledger("local_long_horizon_retention_export_evidences_v42", evidenceKey, itemJson, createdAt, "report_key" to reportKey, "audit_key" to auditKey, "device_id" to deviceId, "client_type" to clientType, "app_version" to appVersion, "bridge_version" to bridgeVersion)

    fun putNoActionAuditContinuityItemV51(key: String, archiveKey: String?, auditScope: String?, auditStatus: String?, blockerStatus: String?, itemJson: String, createdAt: String) =
        ledger("local_no_action_audit_continuity_items_v51", key, itemJson, createdAt, "archive_key" to archiveKey, "audit_scope" to auditScope, "audit_status" to auditStatus, "blocker_status" to blockerStatus)

    /**
     * mismatchFlag is an Int stored as a JSON number, with no check that it is 0 or 1 or that it
     * agrees with the two hashes.
     */
    fun putNoActionClosureReceiptChainItemV60(key: String, handoffArchiveKey: String?, itemScope: String?, itemStatus: String?, itemResult: String?, receiptHash: String?, closureChainHash: String?, mismatchFlag: Int, itemJson: String, createdAt: String) =
        ledger("local_no_action_closure_receipt_chain_items_v60", key, itemJson, createdAt, "handoff_archive_key" to handoffArchiveKey, "item_scope" to itemScope, "item_status" to itemStatus, "item_result" to itemResult, "receipt_hash" to receiptHash, "closure_chain_hash" to closureChainHash, "mismatch_flag" to mismatchFlag)

    fun putNoActionContinuityCertificateV50(key: String, packetKey: String?, certificateScope: String?, evidenceHash: String?, itemJson: String, createdAt: String) =
        ledger("local_no_action_continuity_certificates_v50", key, itemJson, createdAt, "packet_key" to packetKey, "certificate_scope" to certificateScope, "evidence_hash" to evidenceHash)

    fun putNoActionFinalReceiptRegistryV54(finalReceiptRegistryKey: String, verificationKey: String?, registryScope: String?, registryStatus: String?, registryResult: String?, itemJson: String, createdAt: String) =
        ledger("local_no_action_final_receipt_registries_v54", finalReceiptRegistryKey, itemJson, createdAt, "verification_key" to verificationKey, "registry_scope" to registryScope, "registry_status" to registryStatus, "registry_result" to registryResult)

    /**
     * predecessorHash and successorHash are kept as given, and mismatchFlag is likewise the
     * caller's value, not a comparison of them.
     */
    fun putNoActionInheritanceReceiptV61(key: String, successionKey: String?, receiptScope: String?, receiptStatus: String?, receiptResult: String?, predecessorHash: String?, successorHash: String?, mismatchFlag: Int, itemJson: String, createdAt: String) =
        ledger("local_no_action_inheritance_receipts_v61", key, itemJson, createdAt, "succession_key" to successionKey, "receipt_scope" to receiptScope, "receipt_status" to receiptStatus, "receipt_result" to receiptResult, "predecessor_hash" to predecessorHash, "successor_hash" to successorHash, "mismatch_flag" to mismatchFlag)

    fun putNoActionReceiptAuditChainItemV59(key: String, bundleRegistryKey: String?, itemScope: String?, itemStatus: String?, itemResult: String?, receiptHash: String?, chainHash: String?, mismatchFlag: Int, itemJson: String, createdAt: String) =
        ledger("local_no_action_receipt_audit_chain_items_v59", key, itemJson, createdAt, "bundle_registry_key" to bundleRegistryKey, "item_scope" to itemScope, "item_status" to itemStatus, "item_result" to itemResult, "receipt_hash" to receiptHash, "chain_hash" to chainHash, "mismatch_flag" to mismatchFlag)

    /**
     * metricValue is a String, so a numeric metric lands in fields_json as text, e.g. "12" rather
     * than 12.
     */
    fun putObservabilitySnapshotMetricV45(key: String, snapshotKey: String?, metricScope: String?, metricName: String?, metricValue: String?, metricStatus: String?, itemJson: String, createdAt: String) =
        ledger("local_observability_snapshot_metrics_v45", key, itemJson, createdAt, "snapshot_key" to snapshotKey, "metric_scope" to metricScope, "metric_name" to metricName, "metric_value" to metricValue, "metric_status" to metricStatus)

    /**
     * evidenceCoveragePercent is stored without a range check, so values outside 0 to 100 are
     * kept.
     */
    fun putObservabilitySnapshotPacketV45(key: String, deviceId: String?, clientId: String?, appVersion: String?, bridgeVersion: String?, evidenceCoveragePercent: Int, warningCount: Int, failCount: Int, itemJson: String, createdAt: String) =
        ledger("local_observability_snapshot_packets_v45", key, itemJson, createdAt, "device_id" to deviceId, "client_id" to clientId, "app_version" to appVersion, "bridge_version" to bridgeVersion, "evidence_coverage_percent" to evidenceCoveragePercent, "warning_count" to warningCount, "fail_count" to failCount)

    fun putOperatorRunbookRehearsalPacketV47(rehearsalKey: String, deviceId: String?, clientId: String?, appVersion: String?, bridgeVersion: String?, runbookStepCount: Int, unresolvedSupportGapCount: Int, itemJson: String, createdAt: String) =
        ledger("local_operator_runbook_rehearsal_packets_v47", rehearsalKey, itemJson, createdAt, "device_id" to deviceId, "client_id" to clientId, "app_version" to appVersion, "bridge_version" to bridgeVersion, "runbook_step_count" to runbookStepCount, "unresolved_support_gap_count" to unresolvedSupportGapCount)

    fun putOperatorRunbookRehearsalStepV47(stepKey: String, rehearsalKey: String?, stepScope: String?, stepName: String?, stepStatus: String?, supportGapStatus: String?, itemJson: String, createdAt: String) =
        ledger("local_operator_runbook_rehearsal_steps_v47", stepKey, itemJson, createdAt, "rehearsal_key" to rehearsalKey, "step_scope" to stepScope, "step_name" to stepName, "step_status" to stepStatus, "support_gap_status" to supportGapStatus)

    /**
     * Writes to local_owner_approval_blocker_ledger_v38, which has no public status wrapper in
     * this class.
     */
    fun putOwnerApprovalBlockerV38(blockerKey: String, reason: String?, itemJson: String, createdAt: String) =
        ledger("local_owner_approval_blocker_ledger_v38", blockerKey, itemJson, createdAt, "reason" to reason)

    fun putOwnerHandoffBlockerV46(blockerKey: String, dossierKey: String?, blockerScope: String?, blockerHash: String?, itemJson: String, createdAt: String) =
        ledger("local_owner_handoff_blockers_v46", blockerKey, itemJson, createdAt, "dossier_key" to dossierKey, "blocker_scope" to blockerScope, "blocker_hash" to blockerHash)

    /**
     * stage58StatusJson sums the rows of this table, the v58 registries and the v58 audit registry
     * items. The three counts are stored as given.
     */
    fun putPermanentCloseoutReceiptCatalogueV58(key: String, deviceId: String?, clientId: String?, appVersion: String?, bridgeVersion: String?, receiptCount: Int, auditItemCount: Int, mismatchCount: Int, itemJson: String, createdAt: String) =
        ledger("local_permanent_closeout_receipt_catalogues_v58", key, itemJson, createdAt, "device_id" to deviceId, "client_id" to clientId, "app_version" to appVersion, "bridge_version" to bridgeVersion, "receipt_count" to receiptCount, "audit_item_count" to auditItemCount, "mismatch_count" to mismatchCount)

    fun putPermanentCloseoutReceiptRegistryV58(key: String, catalogueKey: String?, registryScope: String?, registryStatus: String?, registryResult: String?, itemJson: String, createdAt: String) =
        ledger("local_permanent_closeout_receipt_registries_v58", key, itemJson, createdAt, "catalogue_key" to catalogueKey, "registry_scope" to registryScope, "registry_status" to registryStatus, "registry_result" to registryResult)

    fun putPermanentNoActionCloseoutIndexV57(key: String, witnessRegistryKey: String?, closeoutScope: String?, closeoutStatus: String?, closeoutResult: String?, itemJson: String, createdAt: String) =
        ledger("local_permanent_no_action_closeout_indexes_v57", key, itemJson, createdAt, "witness_registry_key" to witnessRegistryKey, "closeout_scope" to closeoutScope, "closeout_status" to closeoutStatus, "closeout_result" to closeoutResult)

    /**
     * stage62StatusJson sums three tables: this one, the v62 custody receipts and the v62 receipt
     * vaults.
     */
    fun putPermanentNoActionCustodyLedgerV62(key: String, vaultKey: String?, custodyScope: String?, custodyStatus: String?, custodyResult: String?, predecessorHash: String?, successorHash: String?, mismatchFlag: Int, itemJson: String, createdAt: String) =
        ledger("local_permanent_no_action_custody_ledgers_v62", key, itemJson, createdAt, "vault_key" to vaultKey, "custody_scope" to custodyScope, "custody_status" to custodyStatus, "custody_result" to custodyResult, "predecessor_hash" to predecessorHash, "successor_hash" to successorHash, "mismatch_flag" to mismatchFlag)

    /**
     * Keyed by key. stage65StatusJson counts this table with the v65 lockboxes and archive
     * receipts.
     */
    fun putPermanentNoActionFinalityCustodyLedgerV65(key: String, lockboxKey: String?, custodyScope: String?, custodyStatus: String?, custodyResult: String?, predecessorHash: String?, successorHash: String?, mismatchFlag: Int, itemJson: String, createdAt: String) =
        ledger("local_permanent_no_action_finality_custody_ledgers_v65", key, itemJson, createdAt, "lockbox_key" to lockboxKey, "custody_scope" to custodyScope, "custody_status" to custodyStatus, "custody_result" to custodyResult, "predecessor_hash" to predecessorHash, "successor_hash" to successorHash, "mismatch_flag" to mismatchFlag)

    /**
     * The finality witnesses are one of three v64 tables summed by stage64StatusJson. The hashes
     * and flag are stored without comparison.
     */
    fun putPermanentNoActionFinalityWitnessV64(key: String, registryKey: String?, witnessScope: String?, witnessStatus: String?, witnessResult: String?, predecessorHash: String?, successorHash: String?, mismatchFlag: Int, itemJson: String, createdAt: String) =
        ledger("local_permanent_no_action_finality_witnesses_v64", key, itemJson, createdAt, "registry_key" to registryKey, "witness_scope" to witnessScope, "witness_status" to witnessStatus, "witness_result" to witnessResult, "predecessor_hash" to predecessorHash, "successor_hash" to successorHash, "mismatch_flag" to mismatchFlag)

    fun putPermanentNoActionReceiptItemV52(key: String, vaultKey: String?, receiptScope: String?, receiptStatus: String?, blockerStatus: String?, evidenceHash: String?, itemJson: String, createdAt: String) =
        ledger("local_permanent_no_action_receipt_items_v52", key, itemJson, createdAt, "vault_key" to vaultKey, "receipt_scope" to receiptScope, "receipt_status" to receiptStatus, "blocker_status" to blockerStatus, "evidence_hash" to evidenceHash)

    fun putPermanentNoActionReceiptVaultV52(key: String, deviceId: String?, clientId: String?, appVersion: String?, bridgeVersion: String?, receiptCount: Int, openExceptionCount: Int, itemJson: String, createdAt: String) =
        ledger("local_permanent_no_action_receipt_vaults_v52", key, itemJson, createdAt, "device_id" to deviceId, "client_id" to clientId, "app_version" to appVersion, "bridge_version" to bridgeVersion, "receipt_count" to receiptCount, "open_exception_count" to openExceptionCount)

    fun putPermanentNoActionSuccessionWitnessV63(key: String, handoffVaultKey: String?, witnessScope: String?, witnessStatus: String?, witnessResult: String?, predecessorHash: String?, successorHash: String?, mismatchFlag: Int, itemJson: String, createdAt: String) =
        ledger("local_permanent_no_action_succession_witnesses_v63", key, itemJson, createdAt, "handoff_vault_key" to handoffVaultKey, "witness_scope" to witnessScope, "witness_status" to witnessStatus, "witness_result" to witnessResult, "predecessor_hash" to predecessorHash, "successor_hash" to successorHash, "mismatch_flag" to mismatchFlag)

    fun putPermanentNoActionWitnessLedgerV56(permanentNoActionWitnessKey: String, checksumRegistryKey: String?, witnessScope: String?, witnessStatus: String?, witnessResult: String?, itemJson: String, createdAt: String) =
        ledger("local_permanent_no_action_witness_ledgers_v56", permanentNoActionWitnessKey, itemJson, createdAt, "checksum_registry_key" to checksumRegistryKey, "witness_scope" to witnessScope, "witness_status" to witnessStatus, "witness_result" to witnessResult)

    /**
     * stage54StatusJson counts this table with the v54 final receipt registries and verification
     * items. mismatchCount is stored as passed.
     */
    fun putPermanentTerminalArchiveVerificationV54(archiveVerificationKey: String, deviceId: String?, clientId: String?, appVersion: String?, bridgeVersion: String?, receiptCount: Int, mismatchCount: Int, itemJson: String, createdAt: String) =
        ledger("local_permanent_terminal_archive_verifications_v54", archiveVerificationKey, itemJson, createdAt, "device_id" to deviceId, "client_id" to clientId, "app_version" to appVersion, "bridge_version" to bridgeVersion, "receipt_count" to receiptCount, "mismatch_count" to mismatchCount)

    fun putPermanentTerminalReceiptVaultIndexV55(vaultIndexKey: String, deviceId: String?, clientId: String?, appVersion: String?, bridgeVersion: String?, receiptCount: Int, mismatchCount: Int, itemJson: String, createdAt: String) =
        ledger("local_permanent_terminal_receipt_vault_indexes_v55", vaultIndexKey, itemJson, createdAt, "device_id" to deviceId, "client_id" to clientId, "app_version" to appVersion, "bridge_version" to bridgeVersion, "receipt_count" to receiptCount, "mismatch_count" to mismatchCount)

    fun putPostStage49SupportReadinessItemV50(key: String, packetKey: String?, readinessScope: String?, readinessStatus: String?, blockerStatus: String?, itemJson: String, createdAt: String) =
        ledger("local_post_stage49_support_readiness_items_v50", key, itemJson, createdAt, "packet_key" to packetKey, "readiness_scope" to readinessScope, "readiness_status" to readinessStatus, "blocker_status" to blockerStatus)

    /**
     * Despite V38 in its name, this writes to local_pre_real_canary_readiness_dossiers, which has
     * no _vNN suffix and is never counted by stageStatus. missingJson is stored as a string field.
     */
    fun putPreRealCanaryReadinessDossierV38(dossierKey: String, reportKey: String?, deviceId: String?, clientType: String?, appVersion: String?, bridgeVersion: String?, readinessStatus: String?, missingJson: String?, itemJson: String, createdAt: String) =
        ledger("local_pre_real_canary_readiness_dossiers", dossierKey, itemJson, createdAt, "report_key" to reportKey, "device_id" to deviceId, "client_type" to clientType, "app_version" to appVersion, "bridge_version" to bridgeVersion, "readiness_status" to readinessStatus, "missing_json" to missingJson)

    /**
     * reasonsJson and missingJson are strings inside fields_json, so their contents are escaped
     * text rather than parsed arrays.
     */
    fun putProductionActivationImpossibilityProofV40(proofKey: String, reportKey: String?, deviceId: String?, clientType: String?, appVersion: String?, bridgeVersion: String?, proofStatus: String?, freezeStatus: String?, reasonsJson: String?, missingJson: String?, itemJson: String, createdAt: String) =
        ledger("local_production_activation_impossibility_proofs_v40", proofKey, itemJson, createdAt, "report_key" to reportKey, "device_id" to deviceId, "client_type" to clientType, "app_version" to appVersion, "bridge_version" to bridgeVersion, "proof_status" to proofStatus, "freeze_status" to freezeStatus, "reasons_json" to reasonsJson, "missing_json" to missingJson)

    fun putRealCanaryAuthorizationAttemptBlockV39(attemptKey: String, lockKey: String?, reason: String?, itemJson: String, createdAt: String) =
        ledger("local_real_canary_authorization_attempt_blocks_v39", attemptKey, itemJson, createdAt, "lock_key" to lockKey, "reason" to reason)

    /**
     * requiredJson and missingJson are kept as text fields. lockStatus and authorizationStatus are
     * the caller's and are not checked.
     */
    fun putRealCanaryAuthorizationPreflightLockV39(lockKey: String, reportKey: String?, deviceId: String?, clientType: String?, appVersion: String?, bridgeVersion: String?, lockStatus: String?, authorizationStatus: String?, requiredJson: String?, missingJson: String?, itemJson: String, createdAt: String) =
        ledger("local_real_canary_authorization_preflight_locks_v39", lockKey, itemJson, createdAt, "report_key" to reportKey, "device_id" to deviceId, "client_type" to clientType, "app_version" to appVersion, "bridge_version" to bridgeVersion, "lock_status" to lockStatus, "authorization_status" to authorizationStatus, "required_json" to requiredJson, "missing_json" to missingJson)

    fun putReleaseFreezeAuditV41(auditKey: String, reportKey: String?, proofKey: String?, deviceId: String?, clientType: String?, appVersion: String?, bridgeVersion: String?, reasonsJson: String?, itemJson: String, createdAt: String) =
        ledger("local_release_freeze_audits_v41", auditKey, itemJson, createdAt, "report_key" to reportKey, "proof_key" to proofKey, "device_id" to deviceId, "client_type" to clientType, "app_version" to appVersion, "bridge_version" to bridgeVersion, "reasons_json" to reasonsJson)

    fun putReleaseFreezeV40(freezeKey: String, proofKey: String?, reason: String?, itemJson: String, createdAt: String) =
        ledger("local_release_freezes_v40", freezeKey, itemJson, createdAt, "proof_key" to proofKey, "reason" to reason)

    fun putServerStorageDisabledVerificationV42(key: String, evidenceKey: String?, moduleScope: String?, itemJson: String, createdAt: String) =
        ledger("local_server_storage_disabled_verifications_v42", key, itemJson, createdAt, "evidence_key" to evidenceKey, "module_scope" to moduleScope)

    /**
     * The two Booleans are stored as JSON true or false in fields_json.
     * offline_stage1_final_reports has no stage suffix and is left out of stage counts.
     */
    fun putStage1FinalReport(reportKey: String, runKey: String?, status: String?, itemJson: String, stage1PassCandidate: Boolean, nextStageDesignAllowed: Boolean, createdAt: String) =
        ledger("offline_stage1_final_reports", reportKey, itemJson, createdAt, "run_key" to runKey, "status" to status, "stage1_pass_candidate" to stage1PassCandidate, "next_stage_design_allowed" to nextStageDesignAllowed)

    fun putStage2AuthorityReport(reportKey: String, packetKey: String?, requestKey: String?, status: String?, itemJson: String, readyForOwnerReview: Boolean, readyForRealArm: Boolean, createdAt: String) =
        ledger("offline_stage2_authority_reports", reportKey, itemJson, createdAt, "packet_key" to packetKey, "request_key" to requestKey, "status" to status, "ready_for_owner_review" to readyForOwnerReview, "ready_for_real_arm" to readyForRealArm)

    fun putStage2BlueprintReport(reportKey: String, blueprintKey: String?, status: String?, itemJson: String, readyForAuthorityReview: Boolean, readyForRealCanary: Boolean, createdAt: String) =
        ledger("offline_stage2_blueprint_reports", reportKey, itemJson, createdAt, "blueprint_key" to blueprintKey, "status" to status, "ready_for_authority_review" to readyForAuthorityReview, "ready_for_real_canary" to readyForRealCanary)

    /**
     * allowed is stored as given; setting it true changes only this row's JSON.
     */
    fun putStage2CanaryReviewReport(reportKey: String, runKey: String?, status: String?, allowed: Boolean, itemJson: String, createdAt: String) =
        ledger("offline_stage2_canary_review_reports", reportKey, itemJson, createdAt, "run_key" to runKey, "status" to status, "allowed" to allowed)

    /**
     * zeroMutationVerified is recorded exactly as passed; nothing is verified inside this method.
     */
    fun putStage2CanarySimulationReport(reportKey: String, runKey: String?, status: String?, zeroMutationVerified: Boolean, itemJson: String, createdAt: String) =
        ledger("offline_stage2_canary_simulation_reports", reportKey, itemJson, createdAt, "run_key" to runKey, "status" to status, "zero_mutation_verified" to zeroMutationVerified)

    fun putStage2PrearmDossierReport(reportKey: String, runKey: String?, status: String?, itemJson: String, createdAt: String) =
        ledger("offline_stage2_prearm_dossier_reports", reportKey, itemJson, createdAt, "run_key" to runKey, "status" to status)

    fun putStage2PreflightReport(reportKey: String, runKey: String?, status: String?, itemJson: String, readyForStage2Design: Boolean, readyForRealCanary: Boolean, createdAt: String) =
        ledger("offline_stage2_preflight_reports", reportKey, itemJson, createdAt, "run_key" to runKey, "status" to status, "ready_for_stage2_design" to readyForStage2Design, "ready_for_real_canary" to readyForRealCanary)

    /**
     * verificationKey, packetKey and requestKey are plain fields rather than keys, so two reports
     * may share them.
     */
    fun putStage2SignatureQuorumReport(reportKey: String, verificationKey: String?, packetKey: String?, requestKey: String?, status: String?, itemJson: String, readyForReportOnlyReview: Boolean, readyForRealArm: Boolean, createdAt: String) =
        ledger("offline_stage2_signature_quorum_reports", reportKey, itemJson, createdAt, "verification_key" to verificationKey, "packet_key" to packetKey, "request_key" to requestKey, "status" to status, "ready_for_report_only_review" to readyForReportOnlyReview, "ready_for_real_arm" to readyForRealArm)

    fun putSupportHandoffEvidenceV47(handoffKey: String, rehearsalKey: String?, handoffScope: String?, evidenceHash: String?, itemJson: String, createdAt: String) =
        ledger("local_support_handoff_evidences_v47", handoffKey, itemJson, createdAt, "rehearsal_key" to rehearsalKey, "handoff_scope" to handoffScope, "evidence_hash" to evidenceHash)

    fun putSupportKbArticleV48(articleKey: String, packetKey: String?, articleScope: String?, articleTitle: String?, articleStatus: String?, coverageStatus: String?, articleHash: String?, itemJson: String, createdAt: String) =
        ledger("local_support_kb_articles_v48", articleKey, itemJson, createdAt, "packet_key" to packetKey, "article_scope" to articleScope, "article_title" to articleTitle, "article_status" to articleStatus, "coverage_status" to coverageStatus, "article_hash" to articleHash)

    fun putSupportKbReadinessPacketV48(packetKey: String, deviceId: String?, clientId: String?, appVersion: String?, bridgeVersion: String?, kbArticleCount: Int, incidentDrillCount: Int, unresolvedSupportGapCount: Int, itemJson: String, createdAt: String) =
        ledger("local_support_kb_readiness_packets_v48", packetKey, itemJson, createdAt, "device_id" to deviceId, "client_id" to clientId, "app_version" to appVersion, "bridge_version" to bridgeVersion, "kb_article_count" to kbArticleCount, "incident_drill_count" to incidentDrillCount, "unresolved_support_gap_count" to unresolvedSupportGapCount)

    /**
     * The deadline and actual response times are strings stored as given; nothing here compares
     * them to mark a breach.
     */
    fun putSupportResponseSlaV49(key: String, packetKey: String?, slaScope: String?, responseDeadlineAt: String?, responseActualAt: String?, evidenceHash: String?, itemJson: String, createdAt: String) =
        ledger("local_support_response_slas_v49", key, itemJson, createdAt, "packet_key" to packetKey, "sla_scope" to slaScope, "response_deadline_at" to responseDeadlineAt, "response_actual_at" to responseActualAt, "evidence_hash" to evidenceHash)

    /**
     * slaBreachCount is stored as given and is not derived from the v49 SLA rows.
     */
    fun putSupportSlaEscalationAuditPacketV49(packetKey: String, deviceId: String?, clientId: String?, appVersion: String?, bridgeVersion: String?, escalationItemCount: Int, slaBreachCount: Int, unresolvedEscalationCount: Int, itemJson: String, createdAt: String) =
        ledger("local_support_sla_escalation_audit_packets_v49", packetKey, itemJson, createdAt, "device_id" to deviceId, "client_id" to clientId, "app_version" to appVersion, "bridge_version" to bridgeVersion, "escalation_item_count" to escalationItemCount, "sla_breach_count" to slaBreachCount, "unresolved_escalation_count" to unresolvedEscalationCount)

    fun putSupportSlaEscalationItemV49(itemKey: String, packetKey: String?, escalationScope: String?, escalationReason: String?, escalationStatus: String?, responseSlaStatus: String?, itemJson: String, createdAt: String) =
        ledger("local_support_sla_escalation_items_v49", itemKey, itemJson, createdAt, "packet_key" to packetKey, "escalation_scope" to escalationScope, "escalation_reason" to escalationReason, "escalation_status" to escalationStatus, "response_sla_status" to responseSlaStatus)

    fun putTerminalArchiveSuccessionLedgerV61(key: String, deviceId: String?, clientId: String?, appVersion: String?, bridgeVersion: String?, inheritanceReceiptCount: Int, successionReceiptCount: Int, mismatchCount: Int, itemJson: String, createdAt: String) =
        ledger("local_terminal_archive_succession_ledgers_v61", key, itemJson, createdAt, "device_id" to deviceId, "client_id" to clientId, "app_version" to appVersion, "bridge_version" to bridgeVersion, "inheritance_receipt_count" to inheritanceReceiptCount, "succession_receipt_count" to successionReceiptCount, "mismatch_count" to mismatchCount)

    fun putTerminalArchiveSuccessionReceiptV61(key: String, successionKey: String?, receiptScope: String?, receiptStatus: String?, receiptResult: String?, itemJson: String, createdAt: String) =
        ledger("local_terminal_archive_succession_receipts_v61", key, itemJson, createdAt, "succession_key" to successionKey, "receipt_scope" to receiptScope, "receipt_status" to receiptStatus, "receipt_result" to receiptResult)

    fun putTerminalArchiveVerificationItemV54(archiveVerificationItemKey: String, verificationKey: String?, itemScope: String?, itemStatus: String?, itemResult: String?, evidenceHash: String?, itemJson: String, createdAt: String) =
        ledger("local_terminal_archive_verification_items_v54", archiveVerificationItemKey, itemJson, createdAt, "verification_key" to verificationKey, "item_scope" to itemScope, "item_status" to itemStatus, "item_result" to itemResult, "evidence_hash" to evidenceHash)

    fun putTerminalCloseoutBundleReceiptV59(key: String, bundleRegistryKey: String?, receiptScope: String?, receiptStatus: String?, receiptResult: String?, itemJson: String, createdAt: String) =
        ledger("local_terminal_closeout_bundle_receipts_v59", key, itemJson, createdAt, "bundle_registry_key" to bundleRegistryKey, "receipt_scope" to receiptScope, "receipt_status" to receiptStatus, "receipt_result" to receiptResult)

    fun putTerminalCustodyFinalityReceiptV64(key: String, registryKey: String?, receiptScope: String?, receiptStatus: String?, receiptResult: String?, itemJson: String, createdAt: String) =
        ledger("local_terminal_custody_finality_receipts_v64", key, itemJson, createdAt, "registry_key" to registryKey, "receipt_scope" to receiptScope, "receipt_status" to receiptStatus, "receipt_result" to receiptResult)

    fun putTerminalCustodyHandoffReceiptV63(key: String, handoffVaultKey: String?, receiptScope: String?, receiptStatus: String?, receiptResult: String?, itemJson: String, createdAt: String) =
        ledger("local_terminal_custody_handoff_receipts_v63", key, itemJson, createdAt, "handoff_vault_key" to handoffVaultKey, "receipt_scope" to receiptScope, "receipt_status" to receiptStatus, "receipt_result" to receiptResult)

    fun putTerminalCustodyHandoffVaultV63(key: String, deviceId: String?, clientId: String?, appVersion: String?, bridgeVersion: String?, witnessCount: Int, handoffReceiptCount: Int, mismatchCount: Int, itemJson: String, createdAt: String) =
        ledger("local_terminal_custody_handoff_vaults_v63", key, itemJson, createdAt, "device_id" to deviceId, "client_id" to clientId, "app_version" to appVersion, "bridge_version" to bridgeVersion, "witness_count" to witnessCount, "handoff_receipt_count" to handoffReceiptCount, "mismatch_count" to mismatchCount)

    fun putTerminalCustodyReceiptFinalityRegistryV64(key: String, deviceId: String?, clientId: String?, appVersion: String?, bridgeVersion: String?, witnessCount: Int, finalityReceiptCount: Int, mismatchCount: Int, itemJson: String, createdAt: String) =
        ledger("local_terminal_custody_receipt_finality_registries_v64", key, itemJson, createdAt, "device_id" to deviceId, "client_id" to clientId, "app_version" to appVersion, "bridge_version" to bridgeVersion, "witness_count" to witnessCount, "finality_receipt_count" to finalityReceiptCount, "mismatch_count" to mismatchCount)

    fun putTerminalDossierIndexV53(key: String, deviceId: String?, clientId: String?, appVersion: String?, bridgeVersion: String?, receiptCount: Int, openExceptionCount: Int, itemJson: String, createdAt: String) =
        ledger("local_terminal_dossier_indexes_v53", key, itemJson, createdAt, "device_id" to deviceId, "client_id" to clientId, "app_version" to appVersion, "bridge_version" to bridgeVersion, "receipt_count" to receiptCount, "open_exception_count" to openExceptionCount)

    fun putTerminalDossierReceiptV53(terminalDossierReceiptKey: String, dossierKey: String?, receiptScope: String?, receiptStatus: String?, evidenceHash: String?, itemJson: String, createdAt: String) =
        ledger("local_terminal_dossier_receipts_v53", terminalDossierReceiptKey, itemJson, createdAt, "dossier_key" to dossierKey, "receipt_scope" to receiptScope, "receipt_status" to receiptStatus, "evidence_hash" to evidenceHash)

    fun putTerminalFinalityArchiveLockboxV65(key: String, deviceId: String?, clientId: String?, appVersion: String?, bridgeVersion: String?, custodyLedgerCount: Int, archiveReceiptCount: Int, mismatchCount: Int, itemJson: String, createdAt: String) =
        ledger("local_terminal_finality_archive_lockboxes_v65", key, itemJson, createdAt, "device_id" to deviceId, "client_id" to clientId, "app_version" to appVersion, "bridge_version" to bridgeVersion, "custody_ledger_count" to custodyLedgerCount, "archive_receipt_count" to archiveReceiptCount, "mismatch_count" to mismatchCount)

    fun putTerminalFinalityArchiveReceiptV65(key: String, lockboxKey: String?, receiptScope: String?, receiptStatus: String?, receiptResult: String?, itemJson: String, createdAt: String) =
        ledger("local_terminal_finality_archive_receipts_v65", key, itemJson, createdAt, "lockbox_key" to lockboxKey, "receipt_scope" to receiptScope, "receipt_status" to receiptStatus, "receipt_result" to receiptResult)

    fun putTerminalHandoffArchiveReceiptV60(key: String, handoffArchiveKey: String?, receiptScope: String?, receiptStatus: String?, receiptResult: String?, itemJson: String, createdAt: String) =
        ledger("local_terminal_handoff_archive_receipts_v60", key, itemJson, createdAt, "handoff_archive_key" to handoffArchiveKey, "receipt_scope" to receiptScope, "receipt_status" to receiptStatus, "receipt_result" to receiptResult)

    /**
     * mismatchFlag sits next to receiptHash and auditHash but is the caller's value, not a
     * comparison of the two hashes.
     */
    fun putTerminalNoActionAuditRegistryItemV58(key: String, catalogueKey: String?, itemScope: String?, itemStatus: String?, itemResult: String?, receiptHash: String?, auditHash: String?, mismatchFlag: Int, itemJson: String, createdAt: String) =
        ledger("local_terminal_no_action_audit_registry_items_v58", key, itemJson, createdAt, "catalogue_key" to catalogueKey, "item_scope" to itemScope, "item_status" to itemStatus, "item_result" to itemResult, "receipt_hash" to receiptHash, "audit_hash" to auditHash, "mismatch_flag" to mismatchFlag)

    fun putTerminalNoActionContinuitySealV53(terminalNoActionContinuitySealKey: String, dossierKey: String?, sealScope: String?, sealStatus: String?, sealResult: String?, itemJson: String, createdAt: String) =
        ledger("local_terminal_no_action_continuity_seals_v53", terminalNoActionContinuitySealKey, itemJson, createdAt, "dossier_key" to dossierKey, "seal_scope" to sealScope, "seal_status" to sealStatus, "seal_result" to sealResult)

    fun putTerminalPermanentCloseoutBundleRegistryV59(key: String, deviceId: String?, clientId: String?, appVersion: String?, bridgeVersion: String?, receiptCount: Int, auditChainItemCount: Int, mismatchCount: Int, itemJson: String, createdAt: String) =
        ledger("local_terminal_permanent_closeout_bundle_registries_v59", key, itemJson, createdAt, "device_id" to deviceId, "client_id" to clientId, "app_version" to appVersion, "bridge_version" to bridgeVersion, "receipt_count" to receiptCount, "audit_chain_item_count" to auditChainItemCount, "mismatch_count" to mismatchCount)

    fun putTerminalPermanentHandoffArchiveIndexV60(key: String, deviceId: String?, clientId: String?, appVersion: String?, bridgeVersion: String?, receiptCount: Int, closureChainItemCount: Int, mismatchCount: Int, itemJson: String, createdAt: String) =
        ledger("local_terminal_permanent_handoff_archive_indexes_v60", key, itemJson, createdAt, "device_id" to deviceId, "client_id" to clientId, "app_version" to appVersion, "bridge_version" to bridgeVersion, "receipt_count" to receiptCount, "closure_chain_item_count" to closureChainItemCount, "mismatch_count" to mismatchCount)

    /**
     * expectedHash and observedHash are stored as given, and mismatchFlag is not derived from
     * them, so equal hashes with flag 1 are kept as they are.
     */
    fun putTerminalReceiptChecksumItemV56(terminalReceiptChecksumItemKey: String, checksumRegistryKey: String?, itemScope: String?, itemStatus: String?, itemResult: String?, expectedHash: String?, observedHash: String?, mismatchFlag: Int, itemJson: String, createdAt: String) =
        ledger("local_terminal_receipt_checksum_items_v56", terminalReceiptChecksumItemKey, itemJson, createdAt, "checksum_registry_key" to checksumRegistryKey, "item_scope" to itemScope, "item_status" to itemStatus, "item_result" to itemResult, "expected_hash" to expectedHash, "observed_hash" to observedHash, "mismatch_flag" to mismatchFlag)

    fun putTerminalReceiptChecksumRegistryV56(terminalReceiptChecksumRegistryKey: String, deviceId: String?, clientId: String?, appVersion: String?, bridgeVersion: String?, checksumCount: Int, mismatchCount: Int, itemJson: String, createdAt: String) =
        ledger("local_terminal_receipt_checksum_registries_v56", terminalReceiptChecksumRegistryKey, itemJson, createdAt, "device_id" to deviceId, "client_id" to clientId, "app_version" to appVersion, "bridge_version" to bridgeVersion, "checksum_count" to checksumCount, "mismatch_count" to mismatchCount)

    fun putTerminalReceiptVaultIndexItemV55(vaultIndexItemKey: String, vaultIndexKey: String?, itemScope: String?, itemStatus: String?, itemResult: String?, evidenceHash: String?, itemJson: String, createdAt: String) =
        ledger("local_terminal_receipt_vault_index_items_v55", vaultIndexItemKey, itemJson, createdAt, "vault_index_key" to vaultIndexKey, "item_scope" to itemScope, "item_status" to itemStatus, "item_result" to itemResult, "evidence_hash" to evidenceHash)

    fun putTerminalSuccessionCustodyReceiptV62(key: String, vaultKey: String?, receiptScope: String?, receiptStatus: String?, receiptResult: String?, itemJson: String, createdAt: String) =
        ledger("local_terminal_succession_custody_receipts_v62", key, itemJson, createdAt, "vault_key" to vaultKey, "receipt_scope" to receiptScope, "receipt_status" to receiptStatus, "receipt_result" to receiptResult)

    /**
     * vaultKey becomes item_key; the v62 custody ledgers and receipts point to a vault only
     * through their own vault_key field.
     */
    fun putTerminalSuccessionReceiptVaultV62(vaultKey: String, deviceId: String?, clientId: String?, appVersion: String?, bridgeVersion: String?, custodyLedgerCount: Int, custodyReceiptCount: Int, mismatchCount: Int, itemJson: String, createdAt: String) =
        ledger("local_terminal_succession_receipt_vaults_v62", vaultKey, itemJson, createdAt, "device_id" to deviceId, "client_id" to clientId, "app_version" to appVersion, "bridge_version" to bridgeVersion, "custody_ledger_count" to custodyLedgerCount, "custody_receipt_count" to custodyReceiptCount, "mismatch_count" to mismatchCount)

    fun putTerminalWitnessReceiptItemV57(key: String, witnessRegistryKey: String?, itemScope: String?, itemStatus: String?, itemResult: String?, receiptHash: String?, witnessHash: String?, mismatchFlag: Int, itemJson: String, createdAt: String) =
        ledger("local_terminal_witness_receipt_items_v57", key, itemJson, createdAt, "witness_registry_key" to witnessRegistryKey, "item_scope" to itemScope, "item_status" to itemStatus, "item_result" to itemResult, "receipt_hash" to receiptHash, "witness_hash" to witnessHash, "mismatch_flag" to mismatchFlag)

    fun putTerminalWitnessReceiptRegistryV57(key: String, deviceId: String?, clientId: String?, appVersion: String?, bridgeVersion: String?, witnessReceiptCount: Int, mismatchCount: Int, itemJson: String, createdAt: String) =
        ledger("local_terminal_witness_receipt_registries_v57", key, itemJson, createdAt, "device_id" to deviceId, "client_id" to clientId, "app_version" to appVersion, "bridge_version" to bridgeVersion, "witness_receipt_count" to witnessReceiptCount, "mismatch_count" to mismatchCount)

    /**
     * As with the portability manifest, the export manifest itself is the item_json, or {} when it
     * is null. exportHash is kept as given.
     */
    fun putUserDataExportRequestV42(key: String, evidenceKey: String?, requesterClientId: String?, deviceId: String?, exportType: String?, exportManifestJson: String?, exportHash: String?, createdAt: String) =
        ledger("local_user_data_export_requests_v42", key, exportManifestJson, createdAt, "evidence_key" to evidenceKey, "requester_client_id" to requesterClientId, "device_id" to deviceId, "export_type" to exportType, "export_hash" to exportHash)
}
