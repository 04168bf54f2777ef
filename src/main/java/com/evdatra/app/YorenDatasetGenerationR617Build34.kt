/*
 * Tracks each downloaded dataset as a versioned generation in SQLite, so a new snapshot can be
 * downloaded, staged, verified and activated while the last good one stays readable. Generation
 * rows hold counts, hashes and a lifecycle state. A per-dataset state row holds the active and
 * staging generation pointers plus a readiness label, and a binding table links media to
 * generations. A refresh runs beginGeneration, markStaged, markVerifying, then
 * activateInOpenTransaction inside a caller's transaction, and markFailed can abort the refresh
 * while keeping the active pointer. Most entry points first create the schema and fold in verified
 * rows from the older dataset index tables, and state moves are checked against the policy
 * object's transition rules.
 */
package com.evdatra.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.time.Instant
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object YorenDatasetGenerationR617Build34 {
    /**
     * Written into every augmentReadiness report under generation_release.
     */
    const val RELEASE = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX34_ATOMIC_DATASET_GENERATION_READINESS"
    const val TABLE_GENERATIONS = "yoren_dataset_generations_b34"
    const val TABLE_STATE = "yoren_dataset_state_b34"
    const val TABLE_MEDIA_BINDINGS = "yoren_generation_media_bindings_b34"

    /**
     * Totals computed from the staged page rows. The hash comes from the policy object, built from
     * the dataset key, snapshot, record count and the ordered page tokens, so a change in page
     * order, counts or page hashes changes it.
     */
    data class StagedAggregate(val recordCount: Long, val bytes: Long, val aggregateSha256: String)

    /**
     * Every statement uses IF NOT EXISTS, so repeated calls are harmless, which lets most public
     * methods call this first. It creates missing tables and indexes but never changes the columns
     * of existing tables.
     */
    fun ensureSchema(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_GENERATIONS (
                generation_id TEXT PRIMARY KEY,
                dataset_key TEXT NOT NULL,
                module_key TEXT NOT NULL,
                snapshot_id TEXT NOT NULL,
                revision_epoch INTEGER NOT NULL,
                server_count INTEGER NOT NULL,
                local_count INTEGER NOT NULL DEFAULT 0,
                local_bytes INTEGER NOT NULL DEFAULT 0,
                aggregate_sha256 TEXT NOT NULL DEFAULT '',
                manifest_sha256 TEXT NOT NULL,
                state TEXT NOT NULL,
                is_active INTEGER NOT NULL DEFAULT 0,
                failure_code TEXT,
                created_at TEXT NOT NULL,
                verified_at TEXT,
                activated_at TEXT,
                updated_at TEXT NOT NULL,
                account_user_id INTEGER NOT NULL,
                device_id TEXT NOT NULL
            )
            """.trimIndent()
        )
        /**
         * Allows at most one generation row per account, device, dataset, snapshot and revision
         * epoch. An insert using CONFLICT_REPLACE that clashes on this index deletes the older
         * row.
         */
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_yoren_generation_identity_b34 ON $TABLE_GENERATIONS(account_user_id,device_id,dataset_key,snapshot_id,revision_epoch)")
        /**
         * Covers lookups that filter a dataset scope by is_active and state, such as finding the
         * READY active generation.
         */
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_yoren_generation_active_b34 ON $TABLE_GENERATIONS(account_user_id,device_id,dataset_key,is_active,state)")
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_STATE (
                state_key TEXT PRIMARY KEY,
                dataset_key TEXT NOT NULL,
                module_key TEXT NOT NULL,
                data_class TEXT NOT NULL,
                active_generation_id TEXT,
                staging_generation_id TEXT,
                readiness TEXT NOT NULL,
                last_failure_code TEXT,
                updated_at TEXT NOT NULL,
                account_user_id INTEGER NOT NULL,
                device_id TEXT NOT NULL
            )
            """.trimIndent()
        )
        /**
         * Keeps one state row per account, device and dataset. upsertState's state_key encodes the
         * same triple, so both unique constraints agree.
         */
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_yoren_dataset_state_scope_b34 ON $TABLE_STATE(account_user_id,device_id,dataset_key)")
        /**
         * Lets readiness be counted or filtered per data class within one account and device.
         */
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_yoren_dataset_state_readiness_b34 ON $TABLE_STATE(account_user_id,device_id,data_class,readiness)")
        /**
         * The composite primary key on generation and media key means rebinding the same media to
         * a generation replaces the row instead of adding one.
         */
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_MEDIA_BINDINGS (
                generation_id TEXT NOT NULL,
                media_key TEXT NOT NULL,
                server_sha256 TEXT NOT NULL,
                size_bytes INTEGER NOT NULL,
                state TEXT NOT NULL,
                updated_at TEXT NOT NULL,
                account_user_id INTEGER NOT NULL,
                device_id TEXT NOT NULL,
                PRIMARY KEY(generation_id,media_key)
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_yoren_generation_media_scope_b34 ON $TABLE_MEDIA_BINDINGS(account_user_id,device_id,media_key,state)")
    }

    // Promotes verified Build28 datasets whose staged pages match the server count to active READY generations.
    fun reconcileFromBuild28(db: SQLiteDatabase, accountId: Long, deviceId: String) {
        ensureSchema(db)
        // The schema is still created, but without a positive account id and a non-blank device
        // there is nothing to reconcile.
        if (accountId <= 0L || deviceId.isBlank()) return
        // Only legacy rows already marked globally verified and backup ready are candidates.
        // Ordering by dataset_key makes the processing order deterministic.
        val legacyCursor = db.rawQuery(
            "SELECT dataset_key,module_key,snapshot_id,revision_epoch,server_count,local_count,local_bytes,manifest_sha256 FROM yoren_device_dataset_index_b28 WHERE account_user_id=? AND device_id=? AND coverage_state='GLOBAL_DATASET_VERIFIED' AND backup_eligibility='DATASET_BACKUP_READY' ORDER BY dataset_key",
            arrayOf(accountId.toString(), deviceId)
        )
        legacyCursor.use { cursor ->
            while (cursor.moveToNext()) {
                val key = cursor.getString(0)
                val module = cursor.getString(1)
                // Snapshot ids and manifest hashes are lowercased, the same normalization
                // beginGeneration applies, so ids derived here match ids derived there.
                val snapshot = cursor.getString(2).lowercase(Locale.ROOT)
                val epoch = cursor.getLong(3)
                val serverCount = cursor.getLong(4)
                val localCount = cursor.getLong(5)
                val localBytes = cursor.getLong(6)
                val manifestHash = cursor.getString(7).lowercase(Locale.ROOT)
                if (!Regex("").matches(snapshot) || localCount != serverCount) continue
                val aggregate = stagedAggregate(db, key, snapshot, accountId, deviceId)
                // Re-reads the staged pages themselves rather than trusting the legacy index. The
                // summed page record counts must equal server_count, for example pages of 60 and
                // 40 records pass only when server_count is 100.
                if (aggregate.recordCount != serverCount) continue
                val generationId = YorenDatasetGenerationPolicyR617Build34.generationId(accountId, deviceId, key, snapshot, epoch)
                val now = Instant.now().toString()
                val values = ContentValues().apply {
                    put("generation_id", generationId)
                    put("dataset_key", key)
                    put("module_key", module)
                    put("snapshot_id", snapshot)
                    put("revision_epoch", epoch)
                    put("server_count", serverCount)
                    put("local_count", localCount)
                    put("local_bytes", localBytes)
                    put("aggregate_sha256", aggregate.aggregateSha256)
                    put("manifest_sha256", manifestHash)
                    put("state", "READY")
                    put("is_active", 1)
                    putNull("failure_code")
                    put("created_at", now)
                    put("verified_at", now)
                    put("activated_at", now)
                    put("updated_at", now)
                    put("account_user_id", accountId)
                    put("device_id", deviceId)
                }
                // CONFLICT_IGNORE leaves an existing row with this id or identity tuple as it is,
                // including its counts, hashes and timestamps. The activation decision below is
                // made separately.
                db.insertWithOnConflict(TABLE_GENERATIONS, null, values, SQLiteDatabase.CONFLICT_IGNORE)
                val activeId = activeGenerationId(db, key, accountId, deviceId)
                // Switches only when the state pointer names another generation or none. Every
                // generation of the dataset is deactivated first, then this one is forced to
                // READY, so only it stays active. COALESCE keeps any verified and activated
                // timestamps the row already had.
                if (activeId != generationId) {
                    db.execSQL("UPDATE $TABLE_GENERATIONS SET is_active=0 WHERE account_user_id=? AND device_id=? AND dataset_key=?", arrayOf(accountId, deviceId, key))
                    db.execSQL("UPDATE $TABLE_GENERATIONS SET state='READY',is_active=1,failure_code=NULL,verified_at=COALESCE(verified_at,?),activated_at=COALESCE(activated_at,?),updated_at=? WHERE generation_id=?", arrayOf(now, now, now, generationId))
                    // Rewrites the state row as READY with no staging pointer and no failure code,
                    // which clears any in-flight staging reference.
                    upsertState(db, key, module, generationId, null, "READY", null, accountId, deviceId)
                }
            }
        }
    }

    fun markManifestObserved(db: SQLiteDatabase, key: String, module: String, accountId: Long, deviceId: String) {
        ensureSchema(db)
        // Reconciling first lets a dataset that the legacy index already proves get activated
        // before its readiness is marked.
        reconcileFromBuild28(db, accountId, deviceId)
        val active = activeGenerationId(db, key, accountId, deviceId)
        // A newly observed manifest marks the dataset STALE if it has an active generation and
        // MISSING otherwise. The staging pointer and last failure are cleared because upsertState
        // rewrites the whole row.
        upsertState(db, key, module, active, null, if (active == null) "MISSING" else "STALE", null, accountId, deviceId)
    }

    fun beginGeneration(db: SQLiteDatabase, key: String, module: String, snapshot: String, revision: Long, serverCount: Long, manifestHash: String, accountId: Long, deviceId: String): String {
        ensureSchema(db)
        reconcileFromBuild28(db, accountId, deviceId)
        val normalizedSnapshot = snapshot.lowercase(Locale.ROOT)
        val generationId = YorenDatasetGenerationPolicyR617Build34.generationId(accountId, deviceId, key, normalizedSnapshot, revision)
        val now = Instant.now().toString()
        val existingState = generationState(db, generationId)
        // Beginning a download for the generation that is already active and READY returns its id
        // without touching it, so the active data is not reset to DOWNLOADING.
        if (existingState == "READY" && activeGenerationId(db, key, accountId, deviceId) == generationId) return generationId
        val values = ContentValues().apply {
            put("generation_id", generationId)
            put("dataset_key", key)
            put("module_key", module)
            put("snapshot_id", normalizedSnapshot)
            put("revision_epoch", revision)
            put("server_count", serverCount)
            put("local_count", 0)
            put("local_bytes", 0)
            put("aggregate_sha256", "")
            put("manifest_sha256", manifestHash.lowercase(Locale.ROOT))
            put("state", "DOWNLOADING")
            put("is_active", 0)
            putNull("failure_code")
            put("created_at", now)
            putNull("verified_at")
            putNull("activated_at")
            put("updated_at", now)
            put("account_user_id", accountId)
            put("device_id", deviceId)
        }
        // CONFLICT_REPLACE resets any earlier row with the same id, such as a FAILED or
        // half-staged attempt, back to DOWNLOADING with zero counts and an empty aggregate hash.
        // insertWithOnConflict returns -1 on failure, which is turned into an exception.
        val inserted = db.insertWithOnConflict(TABLE_GENERATIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        if (inserted == -1L) throw IllegalStateException("BUILD34_GENERATION_BEGIN_FAILED")
        // The active pointer is carried over unchanged and this generation becomes the staging
        // pointer, so readers keep using the previous snapshot during the download.
        upsertState(db, key, module, activeGenerationId(db, key, accountId, deviceId), generationId, "DOWNLOADING", null, accountId, deviceId)
        return generationId
    }

    /**
     * Stores the page totals passed in. activateInOpenTransaction later recomputes them from the
     * page table and needs an identical count, byte total and hash.
     */
    fun markStaged(db: SQLiteDatabase, generationId: String, aggregate: StagedAggregate) {
        // Throws if the row is missing, if its state string is not a policy enum name (valueOf
        // throws), or if the policy forbids moving to STAGED.
        requireTransition(db, generationId, YorenDatasetGenerationPolicyR617Build34.GenerationState.STAGED)
        val now = Instant.now().toString()
        db.execSQL("UPDATE $TABLE_GENERATIONS SET local_count=?,local_bytes=?,aggregate_sha256=?,state='STAGED',updated_at=? WHERE generation_id=?", arrayOf(aggregate.recordCount, aggregate.bytes, aggregate.aggregateSha256, now, generationId))
        // Updates the state row's readiness to STAGED while keeping the active pointer and naming
        // this generation as staging.
        mirrorStagingReadiness(db, generationId, "STAGED", null)
    }

    fun markVerifying(db: SQLiteDatabase, generationId: String) {
        // Same checks as markStaged, with VERIFYING as the target. Only the state and timestamp
        // change.
        requireTransition(db, generationId, YorenDatasetGenerationPolicyR617Build34.GenerationState.VERIFYING)
        val now = Instant.now().toString()
        db.execSQL("UPDATE $TABLE_GENERATIONS SET state='VERIFYING',updated_at=? WHERE generation_id=?", arrayOf(now, generationId))
        mirrorStagingReadiness(db, generationId, "VERIFYING", null)
    }

    fun markFailed(db: SQLiteDatabase, generationId: String, failureCode: String) {
        ensureSchema(db)
        // Unlike the other transitions, this one fails quietly. A missing generation, an
        // unrecognized state string or a disallowed transition just returns without writing
        // anything.
        val currentState = generationState(db, generationId) ?: return
        val from = runCatching { YorenDatasetGenerationPolicyR617Build34.GenerationState.valueOf(currentState) }.getOrNull() ?: return
        if (!YorenDatasetGenerationPolicyR617Build34.canTransition(from, YorenDatasetGenerationPolicyR617Build34.GenerationState.FAILED)) return
        val row = generationScope(db, generationId) ?: return
        val active = activeGenerationId(db, row.first, row.third, row.fourth)
        // FAILED_KEEPING_LAST_GOOD is reported only when an earlier generation is still active.
        // Otherwise the dataset is MISSING.
        val readiness = if (active == null) "MISSING" else "FAILED_KEEPING_LAST_GOOD"
        val now = Instant.now().toString()
        // Failure codes are capped at 180 characters before being stored in both tables.
        val safeCode = failureCode.take(180)
        db.execSQL("UPDATE $TABLE_GENERATIONS SET state='FAILED',is_active=0,failure_code=?,updated_at=? WHERE generation_id=?", arrayOf(safeCode, now, generationId))
        // Keeps the active pointer and clears the staging pointer, so a failed refresh leaves the
        // last good generation readable.
        upsertState(db, row.first, row.second, active, null, readiness, safeCode, row.third, row.fourth)
    }

    fun activateInOpenTransaction(db: SQLiteDatabase, generationId: String) {
        // Runs inside the caller's open transaction, so deactivation, activation, the state row
        // and the media bindings commit or roll back together. Each exception below reaches the
        // caller, who can then end the transaction without marking it successful.
        if (!db.inTransaction()) throw IllegalStateException("BUILD34_ACTIVATION_REQUIRES_TRANSACTION")
        requireTransition(db, generationId, YorenDatasetGenerationPolicyR617Build34.GenerationState.READY)
        val row = generationScope(db, generationId) ?: throw IllegalStateException("BUILD34_GENERATION_SCOPE_MISSING")
        val aggregate = generationAggregate(db, generationId) ?: throw IllegalStateException("BUILD34_GENERATION_AGGREGATE_MISSING")
        // Recomputes the totals from the page rows now present (row.fifth is the snapshot) and
        // compares them with what markStaged stored. For example, a page deleted after staging
        // lowers the count and blocks activation.
        val currentAggregate = stagedAggregate(db, row.first, row.fifth, row.third, row.fourth)
        if (currentAggregate.recordCount != aggregate.first || currentAggregate.bytes != aggregate.second || currentAggregate.aggregateSha256 != aggregate.third) {
            throw IllegalStateException("BUILD34_STAGED_READBACK_FAILED")
        }
        val now = Instant.now().toString()
        // Clearing is_active on every generation of the dataset before setting this one leaves
        // only this generation active.
        db.execSQL("UPDATE $TABLE_GENERATIONS SET is_active=0 WHERE account_user_id=? AND device_id=? AND dataset_key=?", arrayOf(row.third, row.fourth, row.first))
        db.execSQL("UPDATE $TABLE_GENERATIONS SET state='READY',is_active=1,failure_code=NULL,verified_at=?,activated_at=?,updated_at=? WHERE generation_id=?", arrayOf(now, now, now, generationId))
        upsertState(db, row.first, row.second, generationId, null, "READY", null, row.third, row.fourth)
        // Media the device already holds as backup-ready is bound to the new generation inside the
        // same transaction.
        bindExistingMediaForGeneration(db, generationId)
        // A final readback of the state pointer confirms the upsert took effect before the caller
        // commits.
        if (activeGenerationId(db, row.first, row.third, row.fourth) != generationId) throw IllegalStateException("BUILD34_ACTIVE_POINTER_READBACK_FAILED")
    }

    /**
     * Pages are read in page_cursor order, which fixes the order of the tokens passed to the hash.
     * A snapshot with no pages gives zero records, zero bytes and the hash of an empty token list.
     */
    fun stagedAggregate(db: SQLiteDatabase, key: String, snapshot: String, accountId: Long, deviceId: String): StagedAggregate {
        var count = 0L
        var bytes = 0L
        val tokens = mutableListOf<String>()
        db.rawQuery(
            "SELECT page_cursor,next_cursor,record_count,page_sha256,payload_bytes FROM yoren_device_dataset_pages_b28 WHERE dataset_key=? AND snapshot_id=? AND account_user_id=? AND device_id=? ORDER BY page_cursor",
            arrayOf(key, snapshot, accountId.toString(), deviceId)
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val pageCount = cursor.getLong(2)
                // Totals are summed as Long. For example, pages of 250 and 125 records with 4096
                // and 2048 payload bytes give 375 records and 6144 bytes.
                count += pageCount
                bytes += cursor.getLong(4)
                tokens += YorenDatasetGenerationPolicyR617Build34.pageToken(cursor.getLong(0), cursor.getLong(1), pageCount, cursor.getString(3).lowercase(Locale.ROOT))
            }
        }
        return StagedAggregate(count, bytes, YorenDatasetGenerationPolicyR617Build34.aggregateHash(key, snapshot, count, tokens))
    }

    /**
     * Returns true only if every requested key passes, so an empty key set returns true.
     */
    fun selectedDatasetsReady(db: SQLiteDatabase, accountId: Long, deviceId: String, keys: Set<String>): Boolean {
        ensureSchema(db)
        reconcileFromBuild28(db, accountId, deviceId)
        // The inner joins mean a key with no state row, no active generation row or no legacy
        // index row returns no result. moveToFirst then fails and the key counts as not ready.
        keys.forEach { key ->
            val ready = db.rawQuery(
                "SELECT s.readiness,g.state,g.is_active,g.snapshot_id,g.server_count,g.local_count,i.snapshot_id,i.server_count,i.local_count,i.coverage_state,i.backup_eligibility FROM $TABLE_STATE s JOIN $TABLE_GENERATIONS g ON g.generation_id=s.active_generation_id JOIN yoren_device_dataset_index_b28 i ON i.dataset_key=s.dataset_key AND i.account_user_id=s.account_user_id AND i.device_id=s.device_id WHERE s.dataset_key=? AND s.account_user_id=? AND s.device_id=? LIMIT 1",
                arrayOf(key, accountId.toString(), deviceId)
            ).use { cursor ->
                cursor.moveToFirst() &&
                    cursor.getString(0) == "READY" &&
                    cursor.getString(1) == YorenDatasetGenerationPolicyR617Build34.GenerationState.READY.name &&
                    cursor.getInt(2) == 1 &&
                    cursor.getString(3) == cursor.getString(6) &&
                    cursor.getLong(4) == cursor.getLong(5) &&
                    cursor.getLong(7) == cursor.getLong(8) &&
                    cursor.getLong(4) == cursor.getLong(7) &&
                    cursor.getString(9) == "GLOBAL_DATASET_VERIFIED" &&
                    cursor.getString(10) == "DATASET_BACKUP_READY"
            }
            // A key passes only if the state is READY, the generation is READY and active, its
            // snapshot equals the legacy index snapshot, and the server and local counts agree
            // within and across both tables. For example, 500/500 in both passes, while 500/499
            // anywhere fails and stops the loop.
            if (!ready) return false
        }
        return true
    }

    /**
     * Returns an enriched copy of base. Because the copy is built by reparsing base.toString(),
     * base itself is not modified.
     */
    fun augmentReadiness(context: Context, db: SQLiteDatabase, accountId: Long, deviceId: String, base: JSONObject): JSONObject {
        ensureSchema(db)
        reconcileFromBuild28(db, accountId, deviceId)
        // Counts the state rows for this account and device, broken down into READY,
        // failed-with-fallback and in-flight readiness.
        val total = scalar(db, "SELECT COUNT(*) FROM $TABLE_STATE WHERE account_user_id=? AND device_id=?", arrayOf(accountId.toString(), deviceId))
        val readyCount = scalar(db, "SELECT COUNT(*) FROM $TABLE_STATE WHERE account_user_id=? AND device_id=? AND readiness='READY'", arrayOf(accountId.toString(), deviceId))
        val failed = scalar(db, "SELECT COUNT(*) FROM $TABLE_STATE WHERE account_user_id=? AND device_id=? AND readiness='FAILED_KEEPING_LAST_GOOD'", arrayOf(accountId.toString(), deviceId))
        val inProgress = scalar(db, "SELECT COUNT(*) FROM $TABLE_STATE WHERE account_user_id=? AND device_id=? AND readiness IN ('DOWNLOADING','STAGED','VERIFYING')", arrayOf(accountId.toString(), deviceId))
        val build29Ready = base.optBoolean("ready", false)
        // Verified only when the base report is ready and every state row is READY. With no state
        // rows, 0 equals 0, so verification then follows the base alone.
        val verified = build29Ready && total == readyCount
        // Codes are checked in priority order: a not-ready base keeps its own code, then any
        // in-progress refresh, then any failure, then any other non-READY row such as STALE or
        // MISSING. For example, 4 rows with 3 READY and 1 STAGED give REFRESH_IN_PROGRESS and
        // ready=false.
        val code = when {
            !build29Ready -> base.optString("code", "BUILD29_NOT_READY")
            inProgress > 0 -> "BUILD34_REFRESH_IN_PROGRESS_LAST_GOOD_READABLE"
            failed > 0 -> "BUILD34_FAILED_KEEPING_LAST_GOOD"
            total != readyCount -> "BUILD34_DATASET_GENERATION_NOT_READY"
            else -> "BUILD34_VERIFIED_READY"
        }
        return JSONObject(base.toString()).apply {
            put("generation_release", RELEASE)
            put("generation_state_rows", total)
            put("generation_ready_rows", readyCount)
            put("generation_in_progress_rows", inProgress)
            put("failed_keeping_last_good_rows", failed)
            // These flags take the same fixed values in every report.
            put("downloaded_equals_ready", false)
            put("verified_ready", verified)
            // Overwrites the base's ready and code keys with the generation-aware result.
            put("ready", verified)
            put("code", code)
            put("operational_archive_partition", true)
            put("server_mutation", false)
            put("device_to_server_pos_auto_sync", false)
        }
    }

    /**
     * Serves a page only for datasets the policy classifies as OPERATIONAL, and only from the
     * active generation's snapshot, so a refresh being downloaded does not change what readers
     * get.
     */
    fun readOperationalPage(db: SQLiteDatabase, datasetKey: String, pageCursor: Long, accountId: Long, deviceId: String): JSONArray? {
        ensureSchema(db)
        reconcileFromBuild28(db, accountId, deviceId)
        if (YorenDatasetGenerationPolicyR617Build34.dataClass(datasetKey) != YorenDatasetGenerationPolicyR617Build34.DataClass.OPERATIONAL) return null
        // Returns null when there is no READY active generation, or when the dataset's readiness
        // is MISSING or STALE, which activeSnapshot excludes.
        val snapshot = activeSnapshot(db, datasetKey, accountId, deviceId) ?: return null
        // Also returns null when the active snapshot has no page at pageCursor.
        val cursor = db.rawQuery("SELECT payload_json FROM yoren_device_dataset_pages_b28 WHERE dataset_key=? AND snapshot_id=? AND page_cursor=? AND account_user_id=? AND device_id=? LIMIT 1", arrayOf(datasetKey, snapshot, pageCursor.toString(), accountId.toString(), deviceId))
        cursor.use {
            if (!it.moveToFirst()) return null
            // payload_json must hold a JSON array. A malformed value makes the JSONArray
            // constructor throw.
            return JSONArray(it.getString(0))
        }
    }

    /**
     * Summarizes the older backup index as the ARCHIVE data class. Unlike the other readers, it
     * skips schema setup and reconcile. COALESCE turns a SUM over no rows into 0.
     */
    fun archiveInventory(db: SQLiteDatabase, accountId: Long, deviceId: String): JSONObject {
        val rows = scalar(db, "SELECT COUNT(*) FROM yoren_device_backup_index_b27 WHERE account_user_id=? AND device_id=?", arrayOf(accountId.toString(), deviceId))
        val records = scalarLong(db, "SELECT COALESCE(SUM(local_total_record_count),0) FROM yoren_device_backup_index_b27 WHERE account_user_id=? AND device_id=?", arrayOf(accountId.toString(), deviceId))
        return JSONObject().put("data_class", "ARCHIVE").put("index_rows", rows).put("record_count", records)
    }

    /**
     * Binds one media item to each active READY generation it belongs to: store product and option
     * media go to that store's datasets, and driver job media goes to all driver datasets. Other
     * media is ignored.
     */
    fun bindMediaToActiveGenerations(db: SQLiteDatabase, mediaKey: String, kind: String, serverHash: String, size: Long, accountId: Long, deviceId: String) {
        ensureSchema(db)
        val likePrefix = when {
            mediaKey.startsWith("store_product:") || mediaKey.startsWith("store_option:") -> {
                // Returns without binding when the store part of the key does not parse as a
                // number.
                val store = mediaKey.split(*charArrayOf()).getOrNull(1)?.toLongOrNull() ?: return
                "store:$store:%"
            }
            kind == "driver_job" -> "driver:%"
            else -> return
        }
        val generations = mutableListOf<String>()
        // The LIKE prefix selects this account and device's active datasets for the store or for
        // drivers. Ids are collected first, so the cursor is closed before any binding writes.
        db.rawQuery("SELECT generation_id FROM $TABLE_GENERATIONS WHERE account_user_id=? AND device_id=? AND is_active=1 AND state='READY' AND dataset_key LIKE ? ORDER BY dataset_key", arrayOf(accountId.toString(), deviceId, likePrefix)).use { cursor -> while (cursor.moveToNext()) generations += cursor.getString(0) }
        generations.forEach { generationId -> bindMedia(db, generationId, mediaKey, serverHash, size, accountId, deviceId) }
    }

    /**
     * Called during activation to backfill bindings for media the device already holds as
     * MEDIA_BACKUP_READY.
     */
    private fun bindExistingMediaForGeneration(db: SQLiteDatabase, generationId: String) {
        val row = generationScope(db, generationId) ?: return
        val pattern = when {
            row.first.startsWith("store:") -> row.first.split(*charArrayOf()).getOrNull(1)?.let { "store_%:$it:%" }
            row.first.startsWith("driver:") -> "driver_%"
            else -> null
        } ?: return
        // Store datasets match media by GLOB, with the LIKE-style pattern rewritten so % becomes
        // *. GLOB is case-sensitive and treats the underscore literally. Driver datasets instead
        // take every driver_job media row.
        val sql = if (row.first.startsWith("store:")) "SELECT media_key,server_sha256,size_bytes FROM yoren_device_media_index_b28 WHERE account_user_id=? AND device_id=? AND state='MEDIA_BACKUP_READY' AND media_key GLOB ? ORDER BY media_key" else "SELECT media_key,server_sha256,size_bytes FROM yoren_device_media_index_b28 WHERE account_user_id=? AND device_id=? AND state='MEDIA_BACKUP_READY' AND kind='driver_job' ORDER BY media_key"
        db.rawQuery(sql, if (row.first.startsWith("store:")) arrayOf(row.third.toString(), row.fourth, pattern.replace("%", "*")) else arrayOf(row.third.toString(), row.fourth)).use { cursor ->
            while (cursor.moveToNext()) bindMedia(db, generationId, cursor.getString(0), cursor.getString(1), cursor.getLong(2), row.third, row.fourth)
        }
    }

    /**
     * Replaces on the generation and media key, so a rebind refreshes hash, size and timestamp.
     * Hashes are lowercased, the state is set to VERIFIED_BOUND, and a failed write throws.
     */
    private fun bindMedia(db: SQLiteDatabase, generationId: String, mediaKey: String, hash: String, size: Long, accountId: Long, deviceId: String) {
        val values = ContentValues().apply {
            put("generation_id", generationId)
            put("media_key", mediaKey)
            put("server_sha256", hash.lowercase(Locale.ROOT))
            put("size_bytes", size)
            put("state", "VERIFIED_BOUND")
            put("updated_at", Instant.now().toString())
            put("account_user_id", accountId)
            put("device_id", deviceId)
        }
        if (db.insertWithOnConflict(TABLE_MEDIA_BINDINGS, null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1L) throw IllegalStateException("BUILD34_MEDIA_BIND_FAILED")
    }

    /**
     * Requires the generation itself to be READY and active and the readiness label to be one that
     * keeps the last good data readable. Any other readiness gives null.
     */
    private fun activeSnapshot(db: SQLiteDatabase, key: String, accountId: Long, deviceId: String): String? = db.rawQuery("SELECT g.snapshot_id FROM $TABLE_STATE s JOIN $TABLE_GENERATIONS g ON g.generation_id=s.active_generation_id WHERE s.dataset_key=? AND s.account_user_id=? AND s.device_id=? AND s.readiness IN ('READY','FAILED_KEEPING_LAST_GOOD','DOWNLOADING','STAGED','VERIFYING') AND g.state='READY' AND g.is_active=1 LIMIT 1", arrayOf(key, accountId.toString(), deviceId)).use { if (!it.moveToFirst()) null else it.getString(0) }
    /**
     * Reads the state table's pointer rather than the is_active flags. Returns null when there is
     * no state row or the pointer is NULL.
     */
    private fun activeGenerationId(db: SQLiteDatabase, key: String, accountId: Long, deviceId: String): String? = db.rawQuery("SELECT active_generation_id FROM $TABLE_STATE WHERE dataset_key=? AND account_user_id=? AND device_id=? LIMIT 1", arrayOf(key, accountId.toString(), deviceId)).use { if (!it.moveToFirst() || it.isNull(0)) null else it.getString(0) }
    private fun generationState(db: SQLiteDatabase, id: String): String? = db.rawQuery("SELECT state FROM $TABLE_GENERATIONS WHERE generation_id=? LIMIT 1", arrayOf(id)).use { if (!it.moveToFirst()) null else it.getString(0) }
    /**
     * Quintuple positions are dataset key, module key, account id, device id and snapshot id, and
     * callers rely on this order.
     */
    private fun generationScope(db: SQLiteDatabase, id: String): Quintuple? = db.rawQuery("SELECT dataset_key,module_key,account_user_id,device_id,snapshot_id FROM $TABLE_GENERATIONS WHERE generation_id=? LIMIT 1", arrayOf(id)).use { if (!it.moveToFirst()) null else Quintuple(it.getString(0), it.getString(1), it.getLong(2), it.getString(3), it.getString(4)) }
    private fun generationAggregate(db: SQLiteDatabase, id: String): Triple<Long, Long, String>? = db.rawQuery("SELECT local_count,local_bytes,aggregate_sha256 FROM $TABLE_GENERATIONS WHERE generation_id=? LIMIT 1", arrayOf(id)).use { if (!it.moveToFirst()) null else Triple(it.getLong(0), it.getLong(1), it.getString(2)) }
    /**
     * valueOf throws IllegalArgumentException for a state string outside the enum, before the
     * policy check runs.
     */
    private fun requireTransition(db: SQLiteDatabase, id: String, target: YorenDatasetGenerationPolicyR617Build34.GenerationState) {
        val current = generationState(db, id) ?: throw IllegalStateException("BUILD34_GENERATION_MISSING")
        val from = YorenDatasetGenerationPolicyR617Build34.GenerationState.valueOf(current)
        if (!YorenDatasetGenerationPolicyR617Build34.canTransition(from, target)) throw IllegalStateException("BUILD34_GENERATION_TRANSITION_INVALID:$current:${target.name}")
    }
    /**
     * Keeps the current active pointer, records this generation as staging, and sets or clears the
     * failure code.
     */
    private fun mirrorStagingReadiness(db: SQLiteDatabase, id: String, readiness: String, failure: String?) {
        val row = generationScope(db, id) ?: throw IllegalStateException("BUILD34_GENERATION_SCOPE_MISSING")
        upsertState(db, row.first, row.second, activeGenerationId(db, row.first, row.third, row.fourth), id, readiness, failure, row.third, row.fourth)
    }
    /**
     * Replaces the whole state row keyed by account|device|key, so every field must be passed each
     * time. Nulls clear the pointers and the failure code, and data_class comes from the policy's
     * classification of the key.
     */
    private fun upsertState(db: SQLiteDatabase, key: String, module: String, active: String?, staging: String?, readiness: String, failure: String?, accountId: Long, deviceId: String) {
        val values = ContentValues().apply {
            put("state_key", "$accountId|$deviceId|$key")
            put("dataset_key", key)
            put("module_key", module)
            put("data_class", YorenDatasetGenerationPolicyR617Build34.dataClass(key).name)
            if (active == null) putNull("active_generation_id") else put("active_generation_id", active)
            if (staging == null) putNull("staging_generation_id") else put("staging_generation_id", staging)
            put("readiness", readiness)
            if (failure == null) putNull("last_failure_code") else put("last_failure_code", failure)
            put("updated_at", Instant.now().toString())
            put("account_user_id", accountId)
            put("device_id", deviceId)
        }
        if (db.insertWithOnConflict(TABLE_STATE, null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1L) throw IllegalStateException("BUILD34_STATE_WRITE_FAILED")
    }
    /**
     * Both scalar helpers return 0 when the query yields no row.
     */
    private fun scalar(db: SQLiteDatabase, sql: String, args: Array<String>): Int = db.rawQuery(sql, args).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    private fun scalarLong(db: SQLiteDatabase, sql: String, args: Array<String>): Long = db.rawQuery(sql, args).use { if (it.moveToFirst()) it.getLong(0) else 0L }
    private data class Quintuple(val first: String, val second: String, val third: Long, val fourth: String, val fifth: String)
}
