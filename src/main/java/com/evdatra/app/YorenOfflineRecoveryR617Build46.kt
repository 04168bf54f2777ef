/*
 * Runs one local recovery pass for the signed-in account and device. It reconciles derived dataset
 * state, re-checks each active dataset's stored pages against its generation record and index row,
 * discards stale inactive staging generations, re-hashes indexed media files, and deletes stale
 * partial downloads. Each check feeds a YorenOfflineRecoveryPolicyR617Build46 decision, and the
 * result either marks the rows READY or flags them RECOVERY_REQUIRED. Counters and the issue and
 * repair arrays build up through run, which writes one JSON report to shared preferences for
 * latest to read back. run opens its own OfflineBridgeStore and closes it in finally.
 */
package com.evdatra.app

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Build-46 recovery tự sửa an toàn.
 *
 * Kiểm tra lại dataset/media local, dựng lại state từ generation, xóa rác staging/partial
 * và không sửa signed payload.
 */
object YorenOfflineRecoveryR617Build46 {
    /**
     * baseReport copies this value into every report that run returns.
     */
    const val RELEASE = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX46_OFFLINE_RECOVERY_SELF_HEALING"
    /**
     * This preferences file holds only the most recent report, because each persist call
     * overwrites KEY_LAST.
     */
    private const val PREFS = "yoren_build46_offline_recovery"
    private const val KEY_LAST = "last_report"

    /**
     * Returns null when no report has been stored yet, or when the stored text fails to parse,
     * because runCatching swallows the JSON exception.
     */
    fun latest(context: Context): JSONObject? = runCatching {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LAST, null)?.let(::JSONObject)
    }.getOrNull()

    /**
     * Each path that returns a report also persists it first. reason is cut to 80 characters in
     * the report, and requestRedownloadWhenOnline only controls whether a redownload is scheduled.
     */
    fun run(context: Context, reason: String, requestRedownloadWhenOnline: Boolean = true): JSONObject {
        val app = context.applicationContext
        // A missing id reads as 0, and a negative id is clamped to 0, so both fail the scope check
        // below.
        val accountId = app.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE)
            .getLong("retention_user_id", 0L).coerceAtLeast(0L)
        val deviceId = CanonicalDeviceIdentity.getOrCreate(app)
        val startedAt = System.currentTimeMillis()
        val repaired = JSONArray()
        val blocked = JSONArray()
        var derivedStateRebuilt = 0
        var staleStagingDiscarded = 0
        var staleStagingPagesDiscarded = 0
        var mediaFilesVerified = 0
        var mediaFilesQuarantined = 0
        var stalePartialFiles = 0
        var stalePartialBytes = 0L
        var redownloadRequested = false
        // Exits before the database is opened, so nothing is audited or changed while the account
        // or device scope is unknown.
        if (accountId <= 0L || deviceId.isBlank()) {
            return baseReport(reason, accountId, deviceId, startedAt)
                .put("ok", false)
                .put("code", "BUILD46_SCOPE_NOT_READY")
                .also { persist(app, it) }
        }

        val helper = OfflineBridgeStore(app)
        // Measured before any pages or partial files are deleted, so disk_before and disk_after in
        // the report can be compared.
        val beforeAvailable = app.filesDir.usableSpace.coerceAtLeast(0L)
        // Placeholder that the catch block reports if a failure happens before the readiness audit
        // finishes.
        var beforeReadiness = JSONObject().put("ready", false).put("code", "BUILD46_NOT_AUDITED")
        try {
            val db = helper.writableDatabase
            // The schemas are ensured before any query, so the b28 and b34 tables exist on a fresh
            // install.
            YorenCloudDataAgentR617Build28.ensureSchema(db)
            YorenDatasetGenerationR617Build34.ensureSchema(db)
            // A failed readiness audit is recorded as a JSON code and does not abort the recovery
            // pass.
            beforeReadiness = runCatching {
                YorenDatasetGenerationR617Build34.augmentReadiness(
                    app, db, accountId, deviceId,
                    YorenDeviceBackupRestoreR617Build29.readiness(app, db, accountId, deviceId)
                )
            }.getOrElse { JSONObject().put("ready", false).put("code", "BUILD46_READINESS_AUDIT_FAILED") }

            // Rows are counted before and after reconciliation so the report can show how many
            // derived state rows were rebuilt.
            val stateBefore = scalarScope(
                db,
                "SELECT COUNT(*) FROM yoren_dataset_state_b34 WHERE account_user_id=? AND device_id=?",
                accountId,
                deviceId
            )
            YorenDatasetGenerationR617Build34.reconcileFromBuild28(db, accountId, deviceId)
            val stateAfter = scalarScope(
                db,
                "SELECT COUNT(*) FROM yoren_dataset_state_b34 WHERE account_user_id=? AND device_id=?",
                accountId,
                deviceId
            )
            // Only growth is recorded. For example, 3 rows before and 5 after adds a repair entry
            // with rows 2. If reconciliation removes rows, nothing is reported.
            if (stateAfter > stateBefore) {
                derivedStateRebuilt += stateAfter - stateBefore
                repaired.put(JSONObject().put("action", "REBUILD_DERIVED_GENERATION_STATE").put("rows", stateAfter - stateBefore))
            }

            var datasetReady = 0
            var datasetBlocked = 0
            var staleStaging = 0
            // The LEFT JOINs keep state rows that have no generation or no index row. A missing
            // generation leaves column 4 null. A missing index row leaves columns 11 to 15 null,
            // and these become "" or -1, which makes indexConsistent false.
            db.rawQuery(
                """
                SELECT s.dataset_key, s.module_key, s.active_generation_id, s.readiness,
                       g.snapshot_id, g.server_count, g.local_count, g.local_bytes,
                       g.aggregate_sha256, g.state, g.is_active,
                       i.snapshot_id, i.server_count, i.local_count, i.coverage_state,
                       i.backup_eligibility
                FROM yoren_dataset_state_b34 s
                LEFT JOIN yoren_dataset_generations_b34 g ON g.generation_id=s.active_generation_id
                LEFT JOIN yoren_device_dataset_index_b28 i
                    ON i.dataset_key=s.dataset_key AND i.account_user_id=s.account_user_id AND i.device_id=s.device_id
                WHERE s.account_user_id=? AND s.device_id=?
                ORDER BY s.dataset_key
                """.trimIndent(),
                arrayOf(accountId.toString(), deviceId)
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val datasetKey = cursor.getString(0)
                    // A blank generation id or a missing generation row blocks the dataset. This
                    // path passes indexQuarantine false, so the index row is left unchanged.
                    val generationId = if (cursor.isNull(2)) "" else cursor.getString(2)
                    if (generationId.isBlank() || cursor.isNull(4)) {
                        datasetBlocked++
                        blocked.put(blockedPayload(datasetKey, "BUILD46_ACTIVE_GENERATION_MISSING", "REQUEST_REDOWNLOAD"))
                        markDatasetRecovery(db, datasetKey, accountId, deviceId, "BUILD46_ACTIVE_GENERATION_MISSING", false)
                        continue
                    }
                    // Hex identifiers and hashes are lowercased so the comparisons below do not
                    // depend on case.
                    val snapshotId = cursor.getString(4).lowercase(Locale.ROOT)
                    val expectedCount = cursor.getLong(5)
                    val rowCount = cursor.getLong(6)
                    val expectedBytes = cursor.getLong(7)
                    val expectedHash = cursor.getString(8).lowercase(Locale.ROOT)
                    val generationState = cursor.getString(9)
                    val generationActive = cursor.getInt(10) == 1
                    val indexSnapshot = if (cursor.isNull(11)) "" else cursor.getString(11).lowercase(Locale.ROOT)
                    val indexServerCount = if (cursor.isNull(12)) -1L else cursor.getLong(12)
                    val indexLocalCount = if (cursor.isNull(13)) -1L else cursor.getLong(13)
                    val indexCoverage = if (cursor.isNull(14)) "" else cursor.getString(14)
                    val indexBackup = if (cursor.isNull(15)) "" else cursor.getString(15)
                    // Reads and checks every stored page of this dataset's active snapshot, in
                    // page_cursor order.
                    val pageAudit = auditPages(db, datasetKey, snapshotId, accountId, deviceId)
                    // The aggregate is rebuilt from page tokens that carry the stored page hashes.
                    // This check ties the page metadata to the generation record, while auditPages
                    // ties each payload to its stored hash.
                    val aggregateHash = YorenDatasetGenerationPolicyR617Build34.aggregateHash(
                        datasetKey, snapshotId, pageAudit.aggregateCount, pageAudit.pageTokens
                    )
                    val chainOk = pageAudit.cursorOk
                    // The summed record_count must equal both server_count and local_count. For
                    // example, pages of 100 and 50 give 150, which passes only if both columns are
                    // 150; a local_count of 149 fails.
                    val countOk = pageAudit.aggregateCount == expectedCount && pageAudit.aggregateCount == rowCount
                    // Compares the sum of the stored payload_bytes values. Each page's canonical
                    // size was already checked against its own value in auditPages.
                    val bytesOk = pageAudit.aggregateBytes == expectedBytes
                    val hashOk = aggregateHash.equals(expectedHash, ignoreCase = true)
                    val generationVerified = chainOk && countOk && bytesOk && hashOk
                    // The index row must carry the same snapshot, must report the generation's
                    // server_count as both its server and local count, and must have the verified
                    // coverage and backup states. The generation itself must also be READY and
                    // active.
                    val indexConsistent = indexSnapshot == snapshotId && indexServerCount == expectedCount &&
                        indexLocalCount == expectedCount && indexCoverage == "GLOBAL_DATASET_VERIFIED" &&
                        indexBackup == "DATASET_BACKUP_READY" && generationState == "READY" && generationActive
                    val decision = YorenOfflineRecoveryPolicyR617Build46.activeDataset(
                        pageAudit.parses,
                        pageAudit.hashOk && pageAudit.cursorOk,
                        pageAudit.countOk,
                        generationVerified,
                        indexConsistent
                    )
                    // The WHERE clause includes active_generation_id, so the row is marked READY
                    // only if it still points at the generation that was just audited.
                    if (decision.allowed) {
                        datasetReady++
                        db.execSQL(
                            "UPDATE yoren_dataset_state_b34 SET readiness='READY',last_failure_code=NULL,updated_at=? WHERE account_user_id=? AND device_id=? AND dataset_key=? AND active_generation_id=?",
                            arrayOf(now(), accountId, deviceId, datasetKey, generationId)
                        )
                    } else {
                        datasetBlocked++
                        val firstReason = if (!pageAudit.cursorOk) "BUILD46_ACTIVE_PAGE_CURSOR_INVALID" else decision.code
                        blocked.put(blockedPayload(datasetKey, firstReason, decision.action.name).put("bad_pages", pageAudit.badPages))
                        // indexQuarantine is true here, so the b28 index row is also moved to a
                        // recovery state.
                        markDatasetRecovery(db, datasetKey, accountId, deviceId, firstReason, true)
                    }
                }
            }

            // Every staging row's age is measured against this one instant.
            val staleBeforeMs = System.currentTimeMillis()
            // Only inactive generations in download or verify states, or in FAILED, are
            // candidates. They are read oldest updated_at first.
            db.rawQuery(
                """
                SELECT g.generation_id, g.dataset_key, g.snapshot_id, g.state, g.updated_at,
                       COALESCE(s.active_generation_id,'')
                FROM yoren_dataset_generations_b34 g
                LEFT JOIN yoren_dataset_state_b34 s
                    ON s.account_user_id=g.account_user_id AND s.device_id=g.device_id AND s.dataset_key=g.dataset_key
                WHERE g.account_user_id=? AND g.device_id=? AND g.is_active=0
                    AND g.state IN ('DOWNLOADING','STAGED','VERIFYING','FAILED')
                ORDER BY g.updated_at
                """.trimIndent(),
                arrayOf(accountId.toString(), deviceId)
            ).use { cursor ->
                while (cursor.moveToNext() && staleStaging < YorenOfflineRecoveryPolicyR617Build46.MAX_STAGING_GENERATIONS_PER_RUN) {
                    staleStaging++
                    val generationId = cursor.getString(0)
                    val datasetKey = cursor.getString(1)
                    val snapshotId = cursor.getString(2)
                    val state = cursor.getString(3)
                    val updatedAt = cursor.getString(4)
                    val activeGenerationId = cursor.getString(5)
                    // The dataset's current active generation is fetched separately as snapshot,
                    // state and is_active, so the policy can tell whether a verified active copy
                    // exists.
                    val activeGeneration = activeGenerationId.takeIf { it.isNotBlank() }?.let { id ->
                        db.rawQuery("SELECT snapshot_id,state,is_active FROM yoren_dataset_generations_b34 WHERE generation_id=? LIMIT 1", arrayOf(id)).use { row ->
                            if (row.moveToFirst()) Triple(row.getString(0), row.getString(1), row.getInt(2) == 1) else null
                        }
                    }
                    // An updated_at that cannot be parsed falls back to the reference time, which
                    // gives an age of 0.
                    val updatedMs = runCatching { Instant.parse(updatedAt).toEpochMilli() }.getOrDefault(staleBeforeMs)
                    val activeVerified = activeGeneration != null && activeGeneration.second == "READY" && activeGeneration.third
                    val sameSnapshot = activeGeneration?.first == snapshotId
                    val decision = YorenOfflineRecoveryPolicyR617Build46.staging(
                        activeVerified, sameSnapshot, state, (staleBeforeMs - updatedMs).coerceAtLeast(0L)
                    )
                    if (decision.action == YorenOfflineRecoveryPolicyR617Build46.Action.DISCARD_UNACTIVATED_STAGING) {
                        // The pages are counted before they are deleted so the report can state
                        // how many were removed.
                        val pages = db.rawQuery(
                            "SELECT COUNT(*) FROM yoren_device_dataset_pages_b28 WHERE account_user_id=? AND device_id=? AND dataset_key=? AND snapshot_id=?",
                            arrayOf(accountId.toString(), deviceId, datasetKey, snapshotId)
                        ).use { if (it.moveToFirst()) it.getInt(0) else 0 }
                        // Pages are keyed by snapshot, not by generation, so this removes every
                        // page of that snapshot for this dataset under the account and device.
                        db.delete(
                            "yoren_device_dataset_pages_b28",
                            "account_user_id=? AND device_id=? AND dataset_key=? AND snapshot_id=?",
                            arrayOf(accountId.toString(), deviceId, datasetKey, snapshotId)
                        )
                        // The is_active=0 guard keeps this update from ever marking an active
                        // generation FAILED.
                        db.execSQL(
                            "UPDATE yoren_dataset_generations_b34 SET state='FAILED',failure_code='BUILD46_DISCARDED_UNACTIVATED_STAGING',updated_at=? WHERE generation_id=? AND is_active=0",
                            arrayOf(now(), generationId)
                        )
                        // The staging pointer is cleared only if it still names this generation.
                        db.execSQL(
                            "UPDATE yoren_dataset_state_b34 SET staging_generation_id=NULL,updated_at=? WHERE account_user_id=? AND device_id=? AND dataset_key=? AND staging_generation_id=?",
                            arrayOf(now(), accountId, deviceId, datasetKey, generationId)
                        )
                        staleStagingDiscarded++
                        staleStagingPagesDiscarded += pages
                        repaired.put(JSONObject().put("dataset_key", datasetKey).put("action", "DISCARD_UNACTIVATED_STAGING").put("pages", pages))
                    }
                }
            }

            // RECOVERY_REQUIRED rows are included, so media quarantined in an earlier run can pass
            // again and return to MEDIA_BACKUP_READY.
            db.rawQuery(
                "SELECT media_key, server_sha256, local_sha256, size_bytes, local_path, state FROM yoren_device_media_index_b28 WHERE account_user_id=? AND device_id=? AND state IN ('MEDIA_BACKUP_READY','RECOVERY_REQUIRED') ORDER BY media_key",
                arrayOf(accountId.toString(), deviceId)
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val mediaKey = cursor.getString(0)
                    val server = cursor.getString(1).lowercase(Locale.ROOT)
                    val local = cursor.getString(2).lowercase(Locale.ROOT)
                    val size = cursor.getLong(3)
                    val path = if (cursor.isNull(4)) "" else cursor.getString(4)
                    // A null or blank path gives no File, so exists is false and the row is
                    // quarantined.
                    val file = path.takeIf { it.isNotBlank() }?.let(::File)
                    val exists = file?.isFile == true
                    // When the file is missing, the expression yields null, which never equals
                    // size, so sizeOk is false.
                    val sizeOk = file?.takeIf { exists }?.length() == size
                    // The file is hashed only when it exists and has the expected length. sha256
                    // returns "" on a read failure, which then fails hashOk.
                    val actual = if (exists && sizeOk) sha256(file!!) else ""
                    // The computed hash must match both the server hash and the local hash
                    // recorded in the row.
                    val hashOk = actual.isNotBlank() && actual == server && actual == local
                    val decision = YorenOfflineRecoveryPolicyR617Build46.media(exists, sizeOk, hashOk)
                    if (decision.allowed) {
                        mediaFilesVerified++
                        db.execSQL(
                            "UPDATE yoren_device_media_index_b28 SET state='MEDIA_BACKUP_READY',verified_at=COALESCE(verified_at,?),updated_at=? WHERE account_user_id=? AND device_id=? AND media_key=?",
                            arrayOf(now(), now(), accountId, deviceId, mediaKey)
                        )
                    } else {
                        // Quarantine marks both the media index row and every generation binding
                        // for this media key.
                        mediaFilesQuarantined++
                        db.execSQL(
                            "UPDATE yoren_device_media_index_b28 SET state='RECOVERY_REQUIRED',updated_at=? WHERE account_user_id=? AND device_id=? AND media_key=?",
                            arrayOf(now(), accountId, deviceId, mediaKey)
                        )
                        db.execSQL(
                            "UPDATE yoren_generation_media_bindings_b34 SET state='RECOVERY_REQUIRED',updated_at=? WHERE account_user_id=? AND device_id=? AND media_key=?",
                            arrayOf(now(), accountId, deviceId, mediaKey)
                        )
                        blocked.put(blockedPayload(mediaKey, decision.code, decision.action.name))
                    }
                }
            }

            val mediaRoot = File(app.filesDir, "yoren_device_data_build28/media_sha256")
            // listFiles returns null when the directory is missing, so the step is skipped. The
            // oldest files are handled first, so any per-run limit the policy enforces through the
            // running totals applies to them first.
            mediaRoot.listFiles()
                ?.filter { it.isFile && it.name.contains(".part.") }
                ?.sortedBy { it.lastModified() }
                ?.forEach { part ->
                    val age = (System.currentTimeMillis() - part.lastModified()).coerceAtLeast(0L)
                    // The running file and byte totals are passed in so the policy can stop
                    // deleting once a per-run budget is reached.
                    val decision = YorenOfflineRecoveryPolicyR617Build46.partialFile(
                        age, part.length(), stalePartialFiles, stalePartialBytes
                    )
                    // The size is read before the delete and counted only if delete returns true,
                    // so the totals reflect files actually removed.
                    val size = part.length().coerceAtLeast(0L)
                    if (decision.action == YorenOfflineRecoveryPolicyR617Build46.Action.DELETE_STALE_PARTIAL && part.delete()) {
                        stalePartialFiles++
                        stalePartialBytes += size
                    }
                }

            // The POS and driver audits run in runCatching, so a failure in either becomes an
            // audit_ok false object instead of failing this run.
            val posRecovery = runCatching { PosOfflineCrashRecoveryR617Build41.recover(app) }
                .getOrElse { JSONObject().put("audit_ok", false).put("error", it.message.orEmpty()) }
            val driverAudit = runCatching { YorenDriverOfflineRecoveryR617Build44.snapshot(app) }
                .getOrElse { JSONObject().put("audit_ok", false).put("error", it.message.orEmpty()) }
            // Readiness is measured again after all the repairs and quarantines above, and this
            // result decides ok and the final code.
            val afterReadiness = runCatching {
                YorenDatasetGenerationR617Build34.augmentReadiness(
                    app, db, accountId, deviceId,
                    YorenDeviceBackupRestoreR617Build29.readiness(app, db, accountId, deviceId)
                )
            }.getOrElse { JSONObject().put("ready", false).put("code", "BUILD46_POST_READINESS_FAILED") }

            val redownloadNeeded = datasetBlocked > 0 || mediaFilesQuarantined > 0 ||
                !afterReadiness.optBoolean("ready", false)
            // A redownload is scheduled only when the caller allows it, something is blocked or
            // not ready, and the network is available. redownloadRequested only records that
            // schedule did not throw.
            if (requestRedownloadWhenOnline && redownloadNeeded && YorenLoginFirstR617Fix17.isNetworkAvailable(app)) {
                redownloadRequested = runCatching {
                    AppGlobalDeviceDataAgentB49.schedule(app, "build46_recovery_request")
                }.isSuccess
            }
            // For example, one blocked dataset makes ok false and the code
            // BUILD46_DATASET_RECOVERY_REQUIRED, even if media and readiness pass. Dataset
            // problems outrank media problems, which outrank readiness.
            val ok = datasetBlocked == 0 && mediaFilesQuarantined == 0 &&
                afterReadiness.optBoolean("ready", false)
            // The trailing flags are fixed false values. They state in the report that this pass
            // did not rewrite signed payloads, delete active generations, change the server,
            // upload or print.
            val report = baseReport(reason, accountId, deviceId, startedAt)
                .put("ok", ok)
                .put(
                    "code",
                    when {
                        datasetBlocked > 0 -> "BUILD46_DATASET_RECOVERY_REQUIRED"
                        mediaFilesQuarantined > 0 -> "BUILD46_MEDIA_RECOVERY_REQUIRED"
                        !afterReadiness.optBoolean("ready", false) -> "BUILD46_READINESS_RECOVERY_REQUIRED"
                        else -> "BUILD46_VERIFIED_HEALTHY"
                    }
                )
                .put("before_readiness", beforeReadiness)
                .put("after_readiness", afterReadiness)
                .put("datasets_ready", datasetReady)
                .put("datasets_blocked", datasetBlocked)
                .put("derived_state_rebuilt", derivedStateRebuilt)
                .put("staging_generations_discarded", staleStagingDiscarded)
                .put("staging_pages_discarded", staleStagingPagesDiscarded)
                .put("media_ready", mediaFilesVerified)
                .put("media_blocked", mediaFilesQuarantined)
                .put("partial_files_deleted", stalePartialFiles)
                .put("partial_bytes_deleted", stalePartialBytes)
                .put(
                    "disk_before",
                    YorenOfflineRecoveryPolicyR617Build46.diskCode(beforeAvailable)
                )
                .put(
                    "disk_after",
                    YorenOfflineRecoveryPolicyR617Build46.diskCode(app.filesDir.usableSpace.coerceAtLeast(0L))
                )
                .put("redownload_needed", redownloadNeeded)
                .put("redownload_requested", redownloadRequested)
                .put("issues", blocked)
                .put("repairs", repaired)
                .put("pos_recovery", posRecovery)
                .put("driver_audit", driverAudit)
                .put("signed_payload_rewrite_allowed", false)
                .put("active_verified_generation_delete_allowed", false)
                .put("server_mutation", false)
                .put("pos_auto_upload", false)
                .put("driver_auto_upload", false)
                .put("automatic_print", false)
                .put("completed_wall_ms", System.currentTimeMillis())
            // The report is persisted before it is returned, so latest sees it even if the caller
            // drops the result.
            persist(app, report)
            return report
        } catch (error: Throwable) {
            // Any Throwable lands here. No transaction is opened in run, so database updates and
            // file deletions made before the failure stay in place.
            val report = baseReport(reason, accountId, deviceId, startedAt)
                .put("ok", false)
                .put("code", "BUILD46_RECOVERY_AUDIT_FAILED")
                .put("error", sanitize(error.message ?: error.javaClass.simpleName))
                .put("before_readiness", beforeReadiness)
                .put("server_mutation", false)
                .put("pos_auto_upload", false)
                .put("driver_auto_upload", false)
            persist(app, report)
            return report
        } finally {
            // Runs on both the success path and the failure path, closing the helper that this
            // method opened.
            helper.close()
        }
    }

    /**
     * Result of auditPages. The aggregate fields sum the stored counts and bytes of each page that
     * parsed, tokens holds one entry per parsed page, and badPages counts pages that failed any
     * check.
     */
    private data class PageAudit(
        val parses: Boolean,
        val hashOk: Boolean,
        val countOk: Boolean,
        val cursorOk: Boolean,
        val aggregateCount: Long,
        val aggregateBytes: Long,
        val pageTokens: List<String>,
        val badPages: Int
    )

    /**
     * Each boolean starts true and only ever turns false, so a single bad page fails that check
     * for the whole dataset.
     */
    private fun auditPages(
        db: SQLiteDatabase,
        datasetKey: String,
        snapshotId: String,
        accountId: Long,
        deviceId: String
    ): PageAudit {
        var parses = true
        var hashOk = true
        var countOk = true
        var cursorOk = true
        var aggregateCount = 0L
        var aggregateBytes = 0L
        var badPages = 0
        /**
         * Null for the first page, so the ordering check starts from the second page.
         */
        var previousCursor: Long? = null
        val tokens = ArrayList<String>()
        db.rawQuery(
            "SELECT page_cursor,next_cursor,record_count,page_sha256,payload_json,payload_bytes FROM yoren_device_dataset_pages_b28 WHERE account_user_id=? AND device_id=? AND dataset_key=? AND snapshot_id=? ORDER BY page_cursor",
            arrayOf(accountId.toString(), deviceId, datasetKey, snapshotId)
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val pageCursor = cursor.getLong(0)
                val nextCursor = cursor.getLong(1)
                val count = cursor.getLong(2)
                val expectedHash = cursor.getString(3).lowercase(Locale.ROOT)
                val payload = cursor.getString(4)
                val expectedBytes = cursor.getLong(5)
                // Cursors must rise strictly. Because rows arrive sorted by page_cursor, this
                // mainly catches duplicate cursors.
                if (previousCursor?.let { pageCursor <= it } == true) cursorOk = false
                // A non-empty page must point past itself. For example, page 100 with next 200
                // passes, but page 100 with next 100 and 5 records fails. Empty pages are exempt.
                if (count > 0L && nextCursor <= pageCursor) cursorOk = false
                previousCursor = pageCursor
                // A payload that fails to parse fails all three content checks and is skipped, so
                // it adds no count, bytes or token and the aggregate checks fail as well.
                val array = runCatching { JSONArray(payload) }.getOrNull()
                if (array == null) {
                    parses = false
                    hashOk = false
                    countOk = false
                    badPages++
                    continue
                }
                // The hash and byte size are computed over the canonical JSON form, not the raw
                // stored text.
                val canonical = AppGlobalDeviceDataStoreB49.canonicalJson(array)
                val actualHash = AppGlobalDeviceDataStoreB49.sha256(canonical).lowercase(Locale.ROOT)
                val pageHashOk = actualHash == expectedHash
                val pageCountOk = array.length().toLong() == count
                val bytesOk = canonical.toByteArray(Charsets.UTF_8).size.toLong() == expectedBytes
                if (!pageHashOk) hashOk = false
                if (!pageCountOk || !bytesOk) countOk = false
                if (!pageHashOk || !pageCountOk || !bytesOk) badPages++
                aggregateCount += count
                aggregateBytes += expectedBytes
                tokens += YorenDatasetGenerationPolicyR617Build34.pageToken(pageCursor, nextCursor, count, expectedHash)
            }
        }
        return PageAudit(parses, hashOk, countOk, cursorOk, aggregateCount, aggregateBytes, tokens, badPages)
    }

    /**
     * Always sets the state row to RECOVERY_REQUIRED with the failure code. When indexQuarantine
     * is true, it also downgrades the matching b28 index row.
     */
    private fun markDatasetRecovery(
        db: SQLiteDatabase,
        datasetKey: String,
        accountId: Long,
        deviceId: String,
        code: String,
        indexQuarantine: Boolean
    ) {
        val timestamp = now()
        db.execSQL(
            "UPDATE yoren_dataset_state_b34 SET readiness='RECOVERY_REQUIRED',last_failure_code=?,updated_at=? WHERE account_user_id=? AND device_id=? AND dataset_key=?",
            arrayOf(code.take(180), timestamp, accountId, deviceId, datasetKey)
        )
        if (indexQuarantine) {
            db.execSQL(
                "UPDATE yoren_device_dataset_index_b28 SET coverage_state='RECOVERY_REQUIRED',backup_eligibility='DATASET_RECOVERY_REQUIRED',updated_at=? WHERE account_user_id=? AND device_id=? AND dataset_key=?",
                arrayOf(timestamp, accountId, deviceId, datasetKey)
            )
        }
    }

    /**
     * Binds the account and device as the two query parameters and returns 0 when the query yields
     * no row.
     */
    private fun scalarScope(db: SQLiteDatabase, sql: String, accountId: Long, deviceId: String): Int =
        db.rawQuery(sql, arrayOf(accountId.toString(), deviceId)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }

    /**
     * Returns "" on any failure, including a missing or unreadable file, and callers treat "" as a
     * hash mismatch.
     */
    private fun sha256(file: File): String = runCatching {
        val digest = MessageDigest.getInstance("SHA-256")
        BufferedInputStream(FileInputStream(file), 8 * 1024).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                // read returns -1 at end of stream, and that ends the loop.
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Writes each digest byte as two lowercase hex characters, giving 64 characters, to match
        // the lowercased hashes stored in the index.
        digest.digest().joinToString("") { "%02x".format(Locale.ROOT, it) }
    }.getOrDefault("")

    /**
     * Shared shape for every entry in the issues array: the dataset or media key, the failure code
     * and the suggested action.
     */
    private fun blockedPayload(subject: String, code: String, action: String): JSONObject =
        JSONObject().put("subject", subject).put("code", code).put("action", action)

    /**
     * Holds the fields common to every report, including the early-exit and failure reports, so
     * all of them identify the release, schema, scope and start time.
     */
    private fun baseReport(reason: String, accountId: Long, deviceId: String, startedAt: Long): JSONObject =
        JSONObject()
            .put("release", RELEASE)
            .put("schema_version", YorenOfflineRecoveryPolicyR617Build46.SCHEMA_VERSION)
            .put("version_code", 689)
            .put("reason", reason.take(80))
            .put("account_id", accountId)
            .put("device_id", deviceId)
            .put("started_wall_ms", startedAt)
            .put("server_mutation", false)
            .put("signed_payload_rewrite_allowed", false)

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so a
     * latest call made right after this sees the new report.
     */
    private fun persist(app: Context, report: JSONObject) {
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_LAST, report.toString()).apply()
    }

    /**
     * ISO-8601 UTC instant string, used for every updated_at and verified_at value written above.
     */
    private fun now(): String = Instant.now().toString()

    /**
     * Turns an exception message into a code-like token. For example, "disk I/O error" becomes
     * "DISK_I_O_ERROR". Text that reduces to nothing becomes BUILD46_ERROR.
     */
    private fun sanitize(value: String): String =
        value.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9_]+"), "_").trim('_').take(120).ifBlank { "BUILD46_ERROR" }
}
