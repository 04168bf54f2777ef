/*
 * Checks a server-sent backup payload for one Store or Driver entity against a fixed, ordered list
 * of expected tables, then records the verified result in two local SQLite tables. validatePayload
 * recomputes every per-table count and SHA-256 and the overall coverage hash, and throws on the
 * first mismatch, so nothing is written unless it returns. Its VerifiedCoverage result is then
 * passed to persistVerifiedCoverage, which upserts the per-entity row and rebuilds the
 * module/party/account/device summary row in one transaction. statusJson reads those summary rows
 * back, along with the deferred domain list. ensureSchema creates both tables and runs before
 * every database access.
 */
package com.evdatra.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * R617 build 27 — exact entity coverage for Store/Driver device backups.
 *
 * - validates the canonical server coverage contract before any local state advances;
 * - persists per-entity coverage and a per module/party/account/device backup index;
 * - reports the large domains that are still deferred.
 */
object YorenDeviceDataCoverageR617Build27 {
    const val RELEASE = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX27_DEVICE_DATA_PLATFORM_EXACT_ENTITY_COVERAGE"
    const val COVERAGE_SCHEMA = "yoren.device-data.coverage.v2"
    const val BACKUP_SCOPE = "ENTITY_GRAPH_V2"
    const val GLOBAL_DOMAIN_STATE = "PENDING_BUILD28_CLOUD_DATA_AGENT_V2"
    const val SERVER_SCHEMA_VERSION = "lk24h.web.global-device-data.v2"
    /**
     * Holds one row per record_key, so a later verification of the same record replaces the
     * earlier row instead of adding one.
     */
    const val TABLE_ENTITY_COVERAGE = "yoren_device_entity_coverage_b27"
    /**
     * Holds one summary row per module, party, account and device, rebuilt from the entity
     * coverage table on each write.
     */
    const val TABLE_BACKUP_INDEX = "yoren_device_backup_index_b27"
    const val VERSION_CODE = 670
    const val LOCAL_DB_VERSION = 78
    const val BUILD = 27

    /**
     * Order matters because validatePayload compares the server's required_tables list in order
     * and treats the first table as the root entity.
     */
    private val storeCustomerTables = listOf(
        "orders", "order_items", "order_item_addons", "order_item_options", "order_cancellations",
        "order_shipments", "order_shipment_events", "order_shipment_messages", "store_order_customer_receipts",
        "store_order_status_light_events", "store_order_workflow_events"
    )
    /**
     * The customer tables come first, so "orders" stays the root for providers as well.
     */
    private val storeProviderTables = storeCustomerTables + listOf(
        "order_staff_traces", "store_order_light_ledgers", "store_payment_splits",
        "store_promotion_redemptions", "store_receipt_print_jobs"
    )
    private val driverCustomerTables = listOf(
        "jobs", "job_events", "job_waypoints", "job_ratings", "trip_receipts", "trip_receipt_items",
        "driver_trip_customer_receipts", "job_cancellations", "driver_trip_cancellations",
        "driver_trip_light_ledgers", "driver_trip_timeline_events"
    )
    // The driver sees everything the customer sees except the customer receipt, plus driver-only tables.
    private val driverDriverTables = driverCustomerTables.filter { it != "driver_trip_customer_receipts" } + listOf(
        "driver_trip_driver_receipts", "job_offers", "job_items", "driver_trip_adjustments",
        "driver_trip_payment_requests", "driver_wallet_ledger"
    )
    /**
     * Only reported by statusJson; validatePayload never checks these domains.
     */
    private val deferredLargeDomains = listOf(
        "driver_job_tracks_paginated",
        "driver_job_media_paginated",
        "store_catalog_master_data",
        "store_product_media",
        "store_customers_master_data",
        "store_tables_and_sale_points"
    )

    /**
     * Returns the internal list itself, not a copy.
     */
    fun getDeferredLargeDomains(): List<String> = deferredLargeDomains

    /**
     * The lookup ignores case, but validatePayload still compares the raw module and party strings
     * with the payload exactly. For store, any party other than "provider" gets the customer list;
     * for driver, any party other than "driver" does. An unknown module gives an empty list, which
     * validatePayload rejects.
     */
    fun expectedTables(module: String, party: String): List<String> {
        val cleanModule = module.lowercase(Locale.ROOT)
        val cleanParty = party.lowercase(Locale.ROOT)
        return when (cleanModule) {
            "store" -> if (cleanParty == "provider") storeProviderTables else storeCustomerTables
            "driver" -> if (cleanParty == "driver") driverDriverTables else driverCustomerTables
            else -> emptyList()
        }
    }

    /**
     * Built only by validatePayload, which always sets backupComplete to true and gives
     * tableCounts and tableSha256 copied objects.
     */
    data class VerifiedCoverage(
        val coverageSha256: String,
        val totalRecordCount: Int,
        val tableCounts: JSONObject,
        val tableSha256: JSONObject,
        val backupComplete: Boolean
    )

    /**
     * Checks the scope, then the coverage header fields, then the table list, then each table's
     * count and hash, then the total, and last the hash over the rebuilt coverage core. Any
     * failure throws an exception whose message names the failed check.
     */
    @Throws(NoSuchAlgorithmException::class, JSONException::class)
    fun validatePayload(module: String, party: String, payload: JSONObject): VerifiedCoverage {
        val tables = expectedTables(module, party)
        if (tables.isEmpty()) throw IllegalArgumentException("build27_coverage_scope_invalid")
        val coverage = payload.optJSONObject("coverage") ?: throw IllegalStateException("build27_coverage_missing")
        if (coverage.optString("schema") != COVERAGE_SCHEMA) throw IllegalArgumentException("build27_coverage_schema_mismatch")
        if (coverage.optString("module") != module) throw IllegalArgumentException("build27_coverage_module_mismatch")
        if (coverage.optString("party") != party) throw IllegalArgumentException("build27_coverage_party_mismatch")
        if (coverage.optString("backup_scope") != BACKUP_SCOPE) throw IllegalArgumentException("build27_backup_scope_mismatch")
        if (!coverage.optBoolean("complete", false)) throw IllegalArgumentException("build27_coverage_not_complete")
        val required = coverage.optJSONArray("required_tables") ?: throw IllegalStateException("build27_required_tables_missing")
        /**
         * Blank entries are dropped before the comparison, so a list with an extra empty string
         * still matches.
         */
        val requiredList = (0 until required.length()).mapNotNull { required.optString(it).takeIf(String::isNotBlank) }
        /**
         * List equality is order-sensitive, so the right tables in a different order are rejected.
         */
        if (requiredList != tables) throw IllegalArgumentException("build27_required_tables_mismatch")
        val counts = coverage.optJSONObject("table_counts") ?: throw IllegalStateException("build27_table_counts_missing")
        val hashes = coverage.optJSONObject("table_sha256") ?: throw IllegalStateException("build27_table_hashes_missing")
        /**
         * A missing related or root object becomes an empty object, so its tables are hashed as
         * empty arrays or as {} rather than skipped.
         */
        val related = payload.optJSONObject("related") ?: JSONObject()
        val root = payload.optJSONObject("root") ?: JSONObject()
        var actualTotal = 0
        for (tableName in tables) {
            if (!counts.has(tableName) || !hashes.has(tableName)) throw IllegalArgumentException("build27_table_coverage_missing:" + tableName)
            // A missing or negative count gives -1 here and is rejected on the next line.
            val expectedCount = counts.optInt(tableName, -1)
            if (expectedCount < 0) throw IllegalArgumentException("build27_table_count_invalid:" + tableName)
            // The first table is the root entity itself; the others are related child arrays.
            val value: Any = if (tableName == tables.first()) root else related.optJSONArray(tableName) ?: JSONArray()
            val actualCount = if (tableName == tables.first()) 1 else (value as JSONArray).length()
            if (actualCount != expectedCount) throw IllegalArgumentException("build27_table_count_mismatch:" + tableName + ":" + actualCount + ":" + expectedCount)
            // Hashes the canonical JSON of the value and compares it with the server's hex string,
            // ignoring case.
            val actualHash = AppGlobalDeviceDataStoreB49.Companion.sha256(AppGlobalDeviceDataStoreB49.Companion.canonicalJson(value))
            if (!actualHash.equals(hashes.optString(tableName), ignoreCase = true)) throw IllegalArgumentException("build27_table_hash_mismatch:" + tableName)
            // Example: a store customer payload with 2 order_items and no other related rows
            // totals 1 + 2 + 0 for the other nine tables = 3.
            actualTotal += actualCount
        }
        /**
         * A missing total_record_count defaults to -1, which can never equal a sum of non-negative
         * counts.
         */
        if (actualTotal != coverage.optInt("total_record_count", -1)) throw IllegalArgumentException("build27_total_record_count_mismatch")
        /**
         * The core has the server's fields but uses the local table order and actualTotal, with
         * complete forced to true, and leaves out coverage_sha256 itself. The server must hash
         * exactly this key set for the comparison to pass.
         */
        val core = JSONObject()
            .put("schema", coverage.optString("schema"))
            .put("module", coverage.optString("module"))
            .put("party", coverage.optString("party"))
            .put("required_tables", JSONArray(tables))
            .put("table_counts", counts)
            .put("table_sha256", hashes)
            .put("total_record_count", actualTotal)
            .put("backup_scope", coverage.optString("backup_scope"))
            .put("complete", true)
        val actualCoverageHash = AppGlobalDeviceDataStoreB49.Companion.sha256(AppGlobalDeviceDataStoreB49.Companion.canonicalJson(core))
        if (!actualCoverageHash.equals(coverage.optString("coverage_sha256"), ignoreCase = true)) throw IllegalArgumentException("build27_coverage_hash_mismatch")
        /**
         * Round-tripping through toString gives VerifiedCoverage its own copies, which later edits
         * to the payload cannot change.
         */
        return VerifiedCoverage(actualCoverageHash, actualTotal, JSONObject(counts.toString()), JSONObject(hashes.toString()), true)
    }

    /**
     * Call only with a result from validatePayload. Both upserts and the aggregate run in one
     * transaction, so the coverage row and the summary row are committed together or not at all.
     */
    fun persistVerifiedCoverage(
        context: Context,
        recordKey: String,
        module: String,
        entityId: Long,
        party: String,
        accountId: Long,
        deviceId: String,
        sourceRevision: String,
        payloadBytes: Int,
        verified: VerifiedCoverage
    ) {
        val store = OfflineBridgeStore(context.applicationContext)
        val db = store.writableDatabase
        ensureSchema(db)
        // ISO-8601 UTC timestamp with milliseconds, shared by every row written in this call.
        val now = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        db.beginTransaction()
        try {
            val coverageValues = ContentValues().apply {
                put("record_key", recordKey)
                put("module_key", module)
                put("entity_id", entityId)
                put("party", party)
                put("account_user_id", accountId)
                put("device_id", deviceId)
                // The revision is cut to at most 96 characters here and in the summary row.
                put("source_revision", sourceRevision.take(96))
                put("coverage_sha256", verified.coverageSha256)
                put("total_record_count", verified.totalRecordCount)
                put("table_counts_json", verified.tableCounts.toString())
                put("table_sha256_json", verified.tableSha256.toString())
                // A negative byte count is stored as 0, so storage_bytes sums never go down
                // because of bad input.
                put("payload_bytes", payloadBytes.coerceAtLeast(0))
                put("backup_complete", if (verified.backupComplete) 1 else 0)
                put("verified_at", now)
                put("updated_at", now)
            }
            // insertWithOnConflict returns -1 on failure; throwing here skips
            // setTransactionSuccessful, so the transaction rolls back.
            if (db.insertWithOnConflict(TABLE_ENTITY_COVERAGE, null, coverageValues, SQLiteDatabase.CONFLICT_REPLACE) == -1L) throw IllegalStateException("build27_entity_coverage_write_failed")
            // One summary key per module, party, account and device, joined with colons.
            val indexKey = listOf(module, party, accountId.toString(), deviceId).joinToString(":")
            // Runs after the upsert inside the same transaction, so the new row is included.
            // Example: two complete entities with totals 3 and 5 and payloads of 100 and 200 bytes
            // give (2, 8, 300).
            val aggregate = db.rawQuery(
                "SELECT COUNT(*),COALESCE(SUM(total_record_count),0),COALESCE(SUM(payload_bytes),0) FROM $TABLE_ENTITY_COVERAGE WHERE module_key=? AND party=? AND account_user_id=? AND device_id=? AND backup_complete=1",
                arrayOf(module, party, accountId.toString(), deviceId)
            ).use { cursor -> if (!cursor.moveToFirst()) throw IllegalStateException("build27_backup_index_aggregate_failed"); Triple(cursor.getInt(0), cursor.getLong(1), cursor.getLong(2)) }
            val indexValues = ContentValues().apply {
                put("index_key", indexKey)
                put("module_key", module)
                put("party", party)
                put("account_user_id", accountId)
                put("device_id", deviceId)
                // This path never sets the server count or an operational count.
                putNull("server_count")
                put("local_operational_count", 0)
                put("local_archive_count", aggregate.first)
                put("local_total_record_count", aggregate.second)
                put("revision", sourceRevision.take(96))
                put("manifest_sha256", verified.coverageSha256)
                put("last_sync_at", now)
                put("last_readback_verify_at", now)
                put("storage_bytes", aggregate.third)
                put("parent_child_coverage", "ENTITY_GRAPH_V2_VERIFIED")
                put("backup_eligibility", "ENTITY_ARCHIVE_BACKUP_READY")
                put("global_domain_coverage", GLOBAL_DOMAIN_STATE)
                put("updated_at", now)
            }
            if (db.insertWithOnConflict(TABLE_BACKUP_INDEX, null, indexValues, SQLiteDatabase.CONFLICT_REPLACE) == -1L) throw IllegalStateException("build27_backup_index_write_failed")
            // Without this call, endTransaction rolls back both writes.
            db.setTransactionSuccessful()
        } finally {
            // Runs on both success and failure, so the transaction always ends and the helper is
            // closed.
            db.endTransaction(); store.close()
        }
    }

    /**
     * Returns one dataset entry per summary row, sorted by module and then party. Account and
     * device are not output, so rows for several devices under one module and party show up as
     * separate entries that cannot be told apart.
     */
    @Throws(JSONException::class)
    fun statusJson(context: Context): JSONObject {
        val store = OfflineBridgeStore(context.applicationContext)
        val db = store.readableDatabase
        ensureSchema(db)
        val out = JSONArray()
        db.rawQuery(
            "SELECT module_key,party,local_archive_count,local_total_record_count,revision,manifest_sha256,last_sync_at,last_readback_verify_at,storage_bytes,parent_child_coverage,backup_eligibility,global_domain_coverage FROM $TABLE_BACKUP_INDEX ORDER BY module_key,party",
            null
        ).use { cursor ->
            while (cursor.moveToNext()) out.put(JSONObject().put("module", cursor.getString(0)).put("party", cursor.getString(1)).put("local_archive_count", cursor.getInt(2)).put("local_total_record_count", cursor.getLong(3)).put("revision", cursor.getString(4)).put("manifest_sha256", cursor.getString(5)).put("last_sync_at", cursor.getString(6)).put("last_readback_verify_at", cursor.getString(7)).put("storage_bytes", cursor.getLong(8)).put("parent_child_coverage", cursor.getString(9)).put("backup_eligibility", cursor.getString(10)).put("global_domain_coverage", cursor.getString(11)))
        }
        store.close()
        // The release, build and coverage constants are added to every response, even when
        // datasets is empty.
        return JSONObject().put("release", RELEASE).put("build", BUILD).put("version_code", VERSION_CODE).put("coverage_schema", COVERAGE_SCHEMA).put("global_domain_coverage", GLOBAL_DOMAIN_STATE).put("deferred_large_domains", JSONArray(deferredLargeDomains)).put("datasets", out)
    }

    /**
     * Idempotent because of IF NOT EXISTS; an existing table with different columns is left as it
     * is.
     */
    fun ensureSchema(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_ENTITY_COVERAGE (\n" +
            "    record_key TEXT PRIMARY KEY,\n" +
            "    module_key TEXT NOT NULL CHECK(module_key IN ('store','driver')),\n" +
            "    entity_id INTEGER NOT NULL,\n" +
            "    party TEXT NOT NULL,\n" +
            "    account_user_id INTEGER NOT NULL,\n" +
            "    device_id TEXT NOT NULL,\n" +
            "    source_revision TEXT NOT NULL,\n" +
            "    coverage_sha256 TEXT NOT NULL,\n" +
            "    total_record_count INTEGER NOT NULL,\n" +
            "    table_counts_json TEXT NOT NULL,\n" +
            "    table_sha256_json TEXT NOT NULL,\n" +
            "    payload_bytes INTEGER NOT NULL DEFAULT 0,\n" +
            "    backup_complete INTEGER NOT NULL DEFAULT 0 CHECK(backup_complete IN (0,1)),\n" +
            "    verified_at TEXT NOT NULL,\n" +
            "    updated_at TEXT NOT NULL,\n" +
            "    FOREIGN KEY(record_key) REFERENCES native_archive_records(record_key) ON DELETE CASCADE\n" +
            ")")
        // Covers the four equality columns used in the aggregate query in persistVerifiedCoverage.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_yoren_device_entity_coverage_b27 ON $TABLE_ENTITY_COVERAGE(module_key,party,account_user_id,device_id,updated_at)")
        db.execSQL("CREATE TABLE IF NOT EXISTS $TABLE_BACKUP_INDEX (\n" +
            "    index_key TEXT PRIMARY KEY,\n" +
            "    module_key TEXT NOT NULL CHECK(module_key IN ('store','driver')),\n" +
            "    party TEXT NOT NULL,\n" +
            "    account_user_id INTEGER NOT NULL,\n" +
            "    device_id TEXT NOT NULL,\n" +
            "    server_count INTEGER,\n" +
            "    local_operational_count INTEGER NOT NULL DEFAULT 0,\n" +
            "    local_archive_count INTEGER NOT NULL DEFAULT 0,\n" +
            "    local_total_record_count INTEGER NOT NULL DEFAULT 0,\n" +
            "    revision TEXT NOT NULL DEFAULT '',\n" +
            "    manifest_sha256 TEXT NOT NULL DEFAULT '',\n" +
            "    last_sync_at TEXT,\n" +
            "    last_readback_verify_at TEXT,\n" +
            "    storage_bytes INTEGER NOT NULL DEFAULT 0,\n" +
            "    parent_child_coverage TEXT NOT NULL,\n" +
            "    backup_eligibility TEXT NOT NULL,\n" +
            "    global_domain_coverage TEXT NOT NULL,\n" +
            "    updated_at TEXT NOT NULL\n" +
            ")")
        // Starts with the module_key and party columns that statusJson sorts by.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_yoren_device_backup_index_b27 ON $TABLE_BACKUP_INDEX(module_key,party,updated_at)")
    }
}
