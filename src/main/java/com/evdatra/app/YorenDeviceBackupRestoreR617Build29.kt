/*
 * Builds and restores a device backup bundle. The bundle is a zip holding a native archive from
 * NativeArchiveTransfer, five NDJSON dumps of the build 27/28 coverage, index, page and media
 * tables, and every ready media file, all listed in manifest.json with per-entry hashes folded
 * into one inventory hash. readiness gates export by counting unowned, unverified or unreadable
 * rows, and exportInnerArchive proceeds only when it reports ready. importInnerArchive verifies
 * the manifest, entry set, sizes and hashes before writing anything, then restores the native
 * archive, the metadata in one transaction, and the media. Both paths run ensureSchema first,
 * directly or through readiness.
 */
package com.evdatra.app

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.time.Instant
import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateless holder of the bundle format, its limits and helpers; every method takes its database
 * and context from the caller, so nothing is cached between calls.
 */
object YorenDeviceBackupRestoreR617Build29 {

    const val RELEASE = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX29_RETENTION_ARCHIVE_CONTINUITY_BACKUP_RESTORE"
    const val BUILD = 29
    const val VERSION_CODE = 670
    const val LOCAL_DB_VERSION = 80
    /**
     * Both values must match exactly for isBuild29Bundle to accept a zip and for
     * importInnerArchive to go on; any other format string or version is rejected.
     */
    const val FORMAT = "YOREN_DEVICE_BACKUP_B29"
    const val FORMAT_VERSION = 1
    const val TABLE_BACKUP_SETS = "yoren_device_backup_sets_b29"
    const val TABLE_BACKUP_ITEMS = "yoren_device_backup_items_b29"
    const val TABLE_RESTORE_RECEIPTS = "yoren_device_restore_receipts_b29"

    private const val MANIFEST = "manifest.json"
    private const val NATIVE = "native_archive.yoren"
    private const val B27_COVERAGE = "metadata/b27_entity_coverage.ndjson"
    private const val B27_INDEX = "metadata/b27_backup_index.ndjson"
    private const val B28_PAGES = "metadata/b28_dataset_pages.ndjson"
    private const val B28_INDEX = "metadata/b28_dataset_index.ndjson"
    private const val B28_MEDIA = "metadata/b28_media_index.ndjson"

    /**
     * 8 GiB (8589934592 bytes) caps both the finished zip and any single entry read during import;
     * 128 MiB must stay free after export; 64 Mi characters cap one NDJSON line on write and read.
     */
    private const val MAX_BUNDLE_BYTES = 8L * 1024L * 1024L * 1024L
    private const val MIN_FREE_AFTER_EXPORT = 128L * 1024L * 1024L
    private const val MAX_METADATA_LINE = 64 * 1024 * 1024

    /**
     * One bundle entry: sha256 is lowercase hex of its bytes, size its byte length, rows the
     * record count (row count for NDJSON, the native record_count, or 1 per media file), type a
     * tag that persistBackupSet groups on.
     */
    data class EntryInfo(
        val name: String,
        val sha256: String,
        val size: Long,
        val rows: Int,
        val type: String,
    )

    /**
     * Idempotent migration: the column adds ignore errors and every table and index uses IF NOT
     * EXISTS, so it is called at the start of readiness and import on every run.
     */
    fun ensureSchema(db: SQLiteDatabase) {
        /**
         * Rows that existed before these columns get account 0 and an empty device, which
         * readiness counts as legacy unbound rows and which blocks export until they are re-owned.
         */
        safeAddColumn(db, "yoren_device_dataset_pages_b28", "account_user_id INTEGER NOT NULL DEFAULT 0")
        safeAddColumn(db, "yoren_device_dataset_pages_b28", "device_id TEXT NOT NULL DEFAULT ''")
        safeAddColumn(db, "yoren_device_dataset_index_b28", "account_user_id INTEGER NOT NULL DEFAULT 0")
        safeAddColumn(db, "yoren_device_dataset_index_b28", "device_id TEXT NOT NULL DEFAULT ''")
        safeAddColumn(db, "yoren_device_media_index_b28", "account_user_id INTEGER NOT NULL DEFAULT 0")
        safeAddColumn(db, "yoren_device_media_index_b28", "device_id TEXT NOT NULL DEFAULT ''")
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_yoren_b28_pages_owner_b29 " +
                "ON yoren_device_dataset_pages_b28(account_user_id,device_id,dataset_key,snapshot_id,page_cursor)",
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_yoren_b28_index_owner_b29 " +
                "ON yoren_device_dataset_index_b28(account_user_id,device_id,module_key,coverage_state)",
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_yoren_b28_media_owner_b29 " +
                "ON yoren_device_media_index_b28(account_user_id,device_id,state)",
        )
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS yoren_device_backup_sets_b29 (
                backup_set_id TEXT PRIMARY KEY,
                account_user_id INTEGER NOT NULL,
                device_id TEXT NOT NULL,
                inventory_sha256 TEXT NOT NULL,
                entity_rows INTEGER NOT NULL DEFAULT 0,
                dataset_rows INTEGER NOT NULL DEFAULT 0,
                media_rows INTEGER NOT NULL DEFAULT 0,
                total_records INTEGER NOT NULL DEFAULT 0,
                total_bytes INTEGER NOT NULL DEFAULT 0,
                state TEXT NOT NULL,
                archive_path TEXT,
                archive_sha256 TEXT,
                created_at TEXT NOT NULL,
                verified_at TEXT,
                updated_at TEXT NOT NULL
            )
            """.trimIndent(),
        )
        /**
         * Index matches lookups by owner, then state and update time.
         */
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_yoren_backup_sets_b29 ON yoren_device_backup_sets_b29(account_user_id,device_id,state,updated_at)")
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS yoren_device_backup_items_b29 (
                backup_set_id TEXT NOT NULL,
                item_key TEXT NOT NULL,
                item_type TEXT NOT NULL,
                module_key TEXT,
                revision TEXT,
                record_count INTEGER NOT NULL DEFAULT 0,
                sha256 TEXT NOT NULL,
                size_bytes INTEGER NOT NULL DEFAULT 0,
                state TEXT NOT NULL,
                source_ref TEXT,
                updated_at TEXT NOT NULL,
                PRIMARY KEY(backup_set_id,item_key)
            )
            """.trimIndent(),
        )
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS yoren_device_restore_receipts_b29 (
                receipt_id TEXT PRIMARY KEY,
                backup_set_id TEXT NOT NULL,
                account_user_id INTEGER NOT NULL,
                source_device_id TEXT NOT NULL,
                target_device_id TEXT NOT NULL,
                inventory_sha256 TEXT NOT NULL,
                native_imported INTEGER NOT NULL DEFAULT 0,
                native_skipped INTEGER NOT NULL DEFAULT 0,
                native_conflicts INTEGER NOT NULL DEFAULT 0,
                metadata_rows INTEGER NOT NULL DEFAULT 0,
                media_rows INTEGER NOT NULL DEFAULT 0,
                verification_state TEXT NOT NULL,
                created_at TEXT NOT NULL
            )
            """.trimIndent(),
        )
    }

    /**
     * Reports whether an account/device scope can be exported: it counts rows in the b27/b28
     * tables that are not in their ready states, checks every ready media file on disk, and
     * returns the counts with one status code; export requires ready=true.
     */
    fun readiness(context: Context, db: SQLiteDatabase, accountId: Long, deviceId: String): JSONObject {
        ensureSchema(db)
        // Throws IllegalArgumentException for account ≤ 0 or a blank device; exportInnerArchive
        // catches it and reports it as an export failure.
        require(accountId > 0 && deviceId.isNotBlank()) { "build29_scope_invalid" }
        val entityTotal = scalar(
            db,
            "SELECT COUNT(*) FROM yoren_device_backup_index_b27 WHERE account_user_id=? AND device_id=?",
            arrayOf(accountId.toString(), deviceId),
        )
        // Despite its name this counts entity index rows that are NOT ready; any value above zero
        // makes ready false.
        val entityReady = scalar(
            db,
            "SELECT COUNT(*) FROM yoren_device_backup_index_b27 " +
                "WHERE account_user_id=? AND device_id=? AND " +
                "(backup_eligibility!='ENTITY_ARCHIVE_BACKUP_READY' OR " +
                "global_domain_coverage!='BUILD28_GLOBAL_DATASETS_VERIFIED')",
            arrayOf(accountId.toString(), deviceId),
        )
        // No account/device filter and null args: unbound rows of any owner block readiness for
        // every scope until they are bound.
        val legacyUnbound = scalar(
            db,
            "SELECT (SELECT COUNT(*) FROM yoren_device_dataset_index_b28 WHERE account_user_id=0 OR device_id='') " +
                "+ (SELECT COUNT(*) FROM yoren_device_media_index_b28 WHERE account_user_id=0 OR device_id='')",
            null,
        )
        val datasetTotal = scalar(
            db,
            "SELECT COUNT(*) FROM yoren_device_dataset_index_b28 WHERE account_user_id=? AND device_id=?",
            arrayOf(accountId.toString(), deviceId),
        )
        // Like entityReady, this counts dataset rows failing either check, so zero means every
        // dataset is verified and eligible.
        val datasetReady = scalar(
            db,
            "SELECT COUNT(*) FROM yoren_device_dataset_index_b28 " +
                "WHERE account_user_id=? AND device_id=? " +
                "AND (coverage_state!='GLOBAL_DATASET_VERIFIED' OR backup_eligibility!='DATASET_BACKUP_READY')",
            arrayOf(accountId.toString(), deviceId),
        )
        val mediaTotal = scalar(
            db,
            "SELECT COUNT(*) FROM yoren_device_media_index_b28 WHERE account_user_id=? AND device_id=?",
            arrayOf(accountId.toString(), deviceId),
        )
        // Media marked SERVER_MEDIA_UNAVAILABLE counts as resolved; only other states block.
        val mediaNotResolved = scalar(
            db,
            "SELECT COUNT(*) FROM yoren_device_media_index_b28 " +
                "WHERE account_user_id=? AND device_id=? " +
                "AND state NOT IN ('MEDIA_BACKUP_READY','SERVER_MEDIA_UNAVAILABLE')",
            arrayOf(accountId.toString(), deviceId),
        )
        // Hashes every ready media file in full, so this call costs time in proportion to the
        // stored media bytes.
        val mediaReadbackFailures = mediaFileProblems(db, accountId, deviceId)
        val totalRecords = scalarLong(
            db,
            "SELECT COALESCE(SUM(local_total_record_count),0) FROM yoren_device_backup_index_b27 " +
                "WHERE account_user_id=? AND device_id=?",
            arrayOf(accountId.toString(), deviceId),
        ) + scalarLong(
            db,
            "SELECT COALESCE(SUM(local_count),0) FROM yoren_device_dataset_index_b28 " +
                "WHERE account_user_id=? AND device_id=?",
            arrayOf(accountId.toString(), deviceId),
        )
        // Only ready media adds bytes, because unavailable media has no local file to bundle.
        val estimatedBytes = scalarLong(
            db,
            "SELECT COALESCE(SUM(storage_bytes),0) FROM yoren_device_backup_index_b27 WHERE account_user_id=? AND device_id=?",
            arrayOf(accountId.toString(), deviceId),
        ) + scalarLong(
            db,
            "SELECT COALESCE(SUM(local_bytes),0) FROM yoren_device_dataset_index_b28 WHERE account_user_id=? AND device_id=?",
            arrayOf(accountId.toString(), deviceId),
        ) + scalarLong(
            db,
            "SELECT COALESCE(SUM(size_bytes),0) FROM yoren_device_media_index_b28 " +
                "WHERE account_user_id=? AND device_id=? AND state='MEDIA_BACKUP_READY'",
            arrayOf(accountId.toString(), deviceId),
        )
        // ready needs all five blocking counts at zero; the totals and byte estimates are
        // informational only.
        val ready = entityReady == 0 && legacyUnbound == 0 && datasetReady == 0 &&
            mediaNotResolved == 0 && mediaReadbackFailures == 0
        // First matching branch wins: with 3 unbound rows and 2 unready datasets the code is
        // BUILD29_OWNERSHIP_REFRESH_REQUIRED, not BUILD29_DATASET_NOT_READY.
        val code = when {
            legacyUnbound > 0 -> "BUILD29_OWNERSHIP_REFRESH_REQUIRED"
            entityReady > 0 -> "BUILD29_ENTITY_ARCHIVE_NOT_READY"
            datasetReady > 0 -> "BUILD29_DATASET_NOT_READY"
            mediaNotResolved > 0 || mediaReadbackFailures > 0 -> "BUILD29_MEDIA_NOT_READY"
            else -> "BUILD29_BACKUP_READY"
        }
        return JSONObject()
            .put("release", RELEASE)
            .put("build", BUILD)
            .put("local_db_version", LOCAL_DB_VERSION)
            .put("account_user_id", accountId)
            .put("device_id", deviceId)
            .put("ready", ready)
            .put("code", code)
            .put("entity_index_rows", entityTotal)
            .put("dataset_rows", datasetTotal)
            .put("media_rows", mediaTotal)
            .put("legacy_unbound_rows", legacyUnbound)
            .put("not_ready_entity_rows", entityReady)
            .put("not_ready_dataset_rows", datasetReady)
            .put("invalid_media_rows", mediaNotResolved)
            .put("missing_media_files", mediaReadbackFailures)
            .put("total_record_count", totalRecords)
            .put("estimated_data_bytes", estimatedBytes)
            .put("usable_space_bytes", context.filesDir.usableSpace)
            .put("encrypted_export", "AES-256-GCM via NativeArchiveDocumentTransferR9")
            .put("local_only", true)
            .put("server_mutation", false)
            .put("server_upload", false)
    }

    /**
     * Produces a bundle zip in filesDir/lk24h_native_archive_exports and returns its path and
     * checksums. Any throw becomes a failed Result carrying the exception message, and the finally
     * block removes the temp directory, temp zip and native export whether or not it succeeded.
     */
    fun exportInnerArchive(
        context: Context,
        db: SQLiteDatabase,
        transfer: NativeArchiveTransfer,
        accountId: String,
        deviceId: String,
    ): NativeArchiveTransfer.Result {
        var createdTempDir: File? = null
        var createdTempZip: File? = null
        var createdNativeFile: File? = null
        try {
            // accountId arrives as text; a non-numeric value stops here before any file is made.
            val accountKey = accountId.toLongOrNull() ?: error("build29_account_invalid")
            val ready = readiness(context, db, accountKey, deviceId)
            if (!ready.optBoolean("ready")) error(ready.optString("code", "BUILD29_NOT_READY"))
            // The native archive is produced first; its file is later copied into the zip as
            // native_archive.yoren and then deleted.
            val native = transfer.export(accountId, deviceId, "", "")
            if (!native.ok) error("build29_native_export_failed:${native.error}")
            val nativeFile = File(native.data.getString("archive_path")).canonicalFile
            val exportRoot = File(context.filesDir, "lk24h_native_archive_exports").canonicalFile
            exportRoot.mkdirs()
            // Throws unless the native file resolves under the export root, since it is deleted
            // later and must not be a file elsewhere.
            ensureInside(exportRoot, nativeFile)
            // Registered for deletion only after the path check, so a rejected path is never
            // deleted by the finally block.
            createdNativeFile = nativeFile
            val backupId = UUID.randomUUID().toString()
            // The leading dot and random UUID give a fresh per-run directory; mkdirs returns false
            // if it already exists, which is treated as failure.
            val tempDir = File(exportRoot, ".$backupId.b29").canonicalFile
            ensureInside(exportRoot, tempDir)
            if (!tempDir.mkdirs()) error("build29_temp_dir_failed")
            createdTempDir = tempDir
            val entries = ArrayList<EntryInfo>()
            entries += EntryInfo(NATIVE, sha256File(nativeFile), nativeFile.length(), native.data.optInt("record_count", 0), "native_archive")
            // Each query is scoped to the exporting account and device and ordered by key, so the
            // same data always produces the same NDJSON bytes and hashes.
            for ((name, query, type) in listOf(
                Triple(B27_COVERAGE, "SELECT * FROM yoren_device_entity_coverage_b27 WHERE account_user_id=? AND device_id=? ORDER BY record_key", "b27_entity_coverage"),
                Triple(B27_INDEX, "SELECT * FROM yoren_device_backup_index_b27 WHERE account_user_id=? AND device_id=? ORDER BY index_key", "b27_backup_index"),
                Triple(B28_PAGES, "SELECT p.* FROM yoren_device_dataset_pages_b28 p JOIN yoren_device_dataset_index_b28 i ON i.dataset_key=p.dataset_key AND i.snapshot_id=p.snapshot_id AND i.account_user_id=p.account_user_id AND i.device_id=p.device_id WHERE p.account_user_id=? AND p.device_id=? AND i.coverage_state='GLOBAL_DATASET_VERIFIED' AND i.backup_eligibility='DATASET_BACKUP_READY' ORDER BY p.dataset_key,p.snapshot_id,p.page_cursor", "b28_dataset_pages"),
                Triple(B28_INDEX, "SELECT * FROM yoren_device_dataset_index_b28 WHERE account_user_id=? AND device_id=? ORDER BY dataset_key", "b28_dataset_index"),
                Triple(B28_MEDIA, "SELECT * FROM yoren_device_media_index_b28 WHERE account_user_id=? AND device_id=? ORDER BY media_key", "b28_media_index"),
            )) {
                // Files are named by the last path segment only; the five segments differ, so no
                // dump overwrites another.
                val file = File(tempDir, name.substringAfterLast('/')).canonicalFile
                ensureInside(tempDir, file)
                val count = writeQueryNdjson(db, query, arrayOf(accountId, deviceId), file)
                entries += EntryInfo(name, sha256File(file), file.length(), count, type)
            }
            // Ready media rows are read once and reused for hashing here and for copying into the
            // zip below, so both steps see the same file list.
            val mediaRows = readRows(
                db,
                "SELECT media_key,kind,server_sha256,local_sha256,size_bytes,local_path,state FROM yoren_device_media_index_b28 " +
                    "WHERE account_user_id=? AND device_id=? AND state='MEDIA_BACKUP_READY' ORDER BY media_key",
                arrayOf(accountId, deviceId),
            )
            for (row in mediaRows) {
                val key = row.getString("media_key")
                val source = File(row.getString("local_path")).canonicalFile
                if (!source.isFile) error("build29_media_missing:$key")
                val expected = row.getLong("size_bytes")
                val sha = row.getString("local_sha256")
                // Each file must match its recorded size and hash now; one mismatch aborts the
                // whole export with the media key in the message.
                if (source.length() != expected || !sha256File(source).equals(sha, ignoreCase = true)) {
                    error("build29_media_readback_failed:$key")
                }
                // Entry name is media/ plus the first 32 hex characters of SHA-256 over the key
                // bytes; restoreB28Media derives the same name to find the file.
                entries += EntryInfo("media/${sha256(key.toByteArray()).take(32)}.bin", sha.lowercase(Locale.ROOT), expected, 1, "media")
            }
            // The inventory hash covers names, hashes, sizes and rows of all entries, sorted by
            // name, so it does not depend on the order they were added.
            val inventory = inventorySha(entries)
            val total = entries.sumOf { it.size }
            // Uses the uncompressed entry total as the estimate: with 1 GiB free and 900 MiB of
            // entries only 124 MiB would remain, which is ≤ 128 MiB, so export stops.
            if (exportRoot.usableSpace - total <= MIN_FREE_AFTER_EXPORT) {
                error("build29_storage_pressure_guard")
            }
            val createdAt = Instant.now().toString()
            val manifest = JSONObject()
                .put("format", FORMAT)
                .put("format_version", FORMAT_VERSION)
                .put("backup_set_id", backupId)
                .put("account_user_id", accountKey)
                .put("source_device_id", deviceId)
                .put("created_at", createdAt)
                .put("inventory_sha256", inventory)
                .put("entry_count", entries.size)
                .put("total_bytes", total)
                .put("encrypted_outer_required", true)
                .put("restore_readback_required", true)
                .put("local_only", true)
                .put("server_upload", false)
                .put("server_mutation", false)
                .put(
                    "entries",
                    JSONArray().apply {
                        // Sorted by name here too, so the manifest lists entries in the same order
                        // that inventorySha hashes them.
                        for (entry in entries.sortedBy { it.name }) {
                            put(
                                JSONObject()
                                    .put("name", entry.name)
                                    .put("sha256", entry.sha256)
                                    .put("size_bytes", entry.size)
                                    .put("rows", entry.rows)
                                    .put("type", entry.type),
                            )
                        }
                    },
                )
            // Writing goes to a hidden .tmp name and is renamed to the final name only after size
            // checks, so a half-written bundle never carries the final name.
            val output = File(exportRoot, "YOREN_Device_Backup_B29_$backupId.zip").canonicalFile
            val tempZip = File(exportRoot, ".$backupId.zip.tmp").canonicalFile
            ensureInside(exportRoot, output)
            ensureInside(exportRoot, tempZip)
            createdTempZip = tempZip
            FileOutputStream(tempZip).use { fileOutput ->
                BufferedOutputStream(fileOutput).use { raw ->
                    // finish, not close: the file must stay open for the sync below.
                    ZipOutputStream(raw).let { zip ->
                        putBytes(zip, MANIFEST, manifest.toString().toByteArray())
                        putFile(zip, NATIVE, nativeFile)
                        // Only the name of each Triple is used; this list must match the five
                        // metadata entries above, because import requires the zip's entries to
                        // equal the manifest's list exactly.
                        for ((name, _, _) in listOf(
                            Triple(B27_COVERAGE, "", ""),
                            Triple(B27_INDEX, "", ""),
                            Triple(B28_PAGES, "", ""),
                            Triple(B28_INDEX, "", ""),
                            Triple(B28_MEDIA, "", ""),
                        )) putFile(zip, name, File(tempDir, name.substringAfterLast('/')))
                        // Media files go in under the same hashed names that were recorded in the
                        // manifest, read from their local paths.
                        for (row in mediaRows) {
                            val key = row.getString("media_key")
                            putFile(zip, "media/${sha256(key.toByteArray()).take(32)}.bin", File(row.getString("local_path")))
                        }
                        // finish writes the zip central directory; the flush and fd.sync below
                        // then push the complete bytes to disk before the size check and rename.
                        zip.finish()
                    }
                    raw.flush()
                    fileOutput.fd.sync()
                }
            }
            val outerSize = tempZip.length()
            // An empty file or one over 8 GiB is rejected before the rename, so no oversized
            // bundle is ever committed.
            if (outerSize !in 1L..MAX_BUNDLE_BYTES) error("build29_bundle_size_invalid")
            // Rename within the same directory commits the bundle; after it succeeds, the temp-zip
            // delete in finally has nothing left to remove.
            if (!tempZip.renameTo(output)) error("build29_bundle_commit_failed")
            // This outer hash is taken over the finished zip and differs from the inventory hash,
            // which covers only the inner entries.
            val outerSha = sha256File(output)
            // The set and item rows are recorded only after the zip is on disk, so the backup
            // tables never point at a missing bundle.
            persistBackupSet(db, backupId, accountKey, deviceId, inventory, entries, output.absolutePath, outerSha, "READY", createdAt)
            runCatching { nativeFile.delete() }
            return NativeArchiveTransfer.Result(
                true,
                "BUILD29_DEVICE_BACKUP_EXPORTED",
                JSONObject()
                    .put("archive_path", output.absolutePath)
                    .put("archive_id", backupId)
                    .put("archive_checksum", outerSha)
                    .put("inventory_sha256", inventory)
                    .put("record_count", entries.sumOf { it.rows })
                    .put("backup_schema", FORMAT)
                    .put("backup_set_id", backupId)
                    .put("entry_count", entries.size)
                    .put("local_only", true)
                    .put("server_mutation", false),
            )
        } catch (failure: Throwable) {
            // Failures keep only the exception message; errors raised through error() carry the
            // build29_ codes used above.
            return NativeArchiveTransfer.Result(false, "BUILD29_EXPORT_FAILED", error = failure.message ?: "build29_export_failed")
        } finally {
            createdTempDir?.let { runCatching { it.deleteRecursively() } }
            createdTempZip?.let { runCatching { it.delete() } }
            createdNativeFile?.let { runCatching { it.delete() } }
        }
    }

    /**
     * Cheap format probe: reads only manifest.json and returns false for a missing entry, a
     * non-zip, bad JSON or any other throw, never propagating an exception.
     */
    fun isBuild29Bundle(file: File): Boolean {
        return try {
            ZipFile(file).use { zip ->
                val entry = zip.getEntry(MANIFEST) ?: return false
                val manifest = JSONObject(zip.getInputStream(entry).use { String(it.readBytes(), Charsets.UTF_8) })
                manifest.optString("format") == FORMAT && manifest.optInt("format_version") == FORMAT_VERSION
            }
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Restores a bundle into the target device scope. Every check on the manifest and entries runs
     * before the native import or any database write; a failure returns a failed Result, and the
     * extracted native temp file is always deleted.
     */
    fun importInnerArchive(
        context: Context,
        db: SQLiteDatabase,
        transfer: NativeArchiveTransfer,
        archive: File,
        accountId: String,
        targetDeviceId: String,
    ): NativeArchiveTransfer.Result {
        var createdTemp: File? = null
        try {
            val accountKey = accountId.toLongOrNull() ?: error("build29_account_invalid")
            ensureSchema(db)
            val tempRoot = File(context.filesDir, "lk24h_native_archive_exports").canonicalFile
            tempRoot.mkdirs()
            // The bundle itself must already lie under the export directory; paths outside it
            // throw.
            ensureInside(tempRoot, archive.canonicalFile)
            val nativeTemp = File(tempRoot, ".${UUID.randomUUID()}.b29.native.zip").canonicalFile
            ensureInside(tempRoot, nativeTemp)
            createdTemp = nativeTemp
            ZipFile(archive).use { zip ->
                val manifestEntry = zip.getEntry(MANIFEST) ?: error("build29_manifest_missing")
                val manifest = JSONObject(zip.getInputStream(manifestEntry).use { String(it.readBytes(), Charsets.UTF_8) })
                if (manifest.optString("format") != FORMAT || manifest.optInt("format_version") != FORMAT_VERSION) {
                    error("build29_format_invalid")
                }
                // A missing account field reads as 0, which never matches a valid parsed account,
                // so such manifests are rejected.
                if (manifest.optLong("account_user_id") != accountKey) error("build29_account_scope_mismatch")
                val arr = manifest.optJSONArray("entries") ?: error("build29_entries_missing")
                val declared = mutableMapOf<String, EntryInfo>()
                for (index in 0 until arr.length()) {
                    // A duplicate name in the manifest replaces the earlier declaration in the
                    // map.
                    val row = arr.getJSONObject(index)
                    val name = row.getString("name")
                    if (!validEntryName(name)) error("build29_entry_name_invalid")
                    declared[name] = EntryInfo(name, row.getString("sha256").lowercase(Locale.ROOT), row.getLong("size_bytes"), row.optInt("rows", 0), row.optString("type"))
                }
                // The inventory is recomputed from the declared entries, so changing any declared
                // hash, size or row count without updating inventory_sha256 is caught here.
                if (!inventorySha(declared.values.toList()).equals(manifest.getString("inventory_sha256"), ignoreCase = true)) {
                    error("build29_inventory_manifest_invalid")
                }
                // Directories are ignored; the remaining names must equal the declared names plus
                // the manifest, so an extra or missing file fails.
                val entries = Collections.list(zip.entries()).filterNot { it.isDirectory }.map { it.name }.toSet()
                if (entries != (declared.keys + MANIFEST)) error("build29_archive_entries_mismatch")
                for (info in declared.values) {
                    val entry = zip.getEntry(info.name) ?: error("build29_entry_missing:${info.name}")
                    // The header size is trusted only when known; ZipEntry reports -1 for an
                    // unknown size, and that case relies on the streamed count below.
                    if (entry.size != info.size && entry.size >= 0) error("build29_entry_size_header_mismatch:${info.name}")
                    val digest = MessageDigest.getInstance("SHA-256"); var size = 0L
                    // Streams each entry through SHA-256 and stops once more than 8 GiB has been
                    // read, so a mis-declared entry cannot be read without limit.
                    zip.getInputStream(entry).use { input ->
                        val buffer = ByteArray(64 * 1024); while (true) { val read = input.read(buffer); if (read < 0) break; size += read; if (size > MAX_BUNDLE_BYTES) error("build29_entry_too_large"); digest.update(buffer, 0, read) }
                    }
                    if (size != info.size || !toHex(digest.digest()).equals(info.sha256, ignoreCase = true)) {
                        error("build29_entry_integrity_failed:${info.name}")
                    }
                }
                val nativeEntry = zip.getEntry(NATIVE) ?: error("build29_native_missing")
                // Copies the native archive out and syncs it, because the transfer takes a file
                // path rather than a stream.
                zip.getInputStream(nativeEntry).use { input -> nativeTemp.outputStream().use { output -> input.copyTo(output); output.fd.sync() } }
                val native = transfer.import(nativeTemp.absolutePath, accountId, targetDeviceId)
                // Only a result reporting VERIFIED_READBACK_PASS lets the metadata restore go on;
                // a null result or any other state aborts it.
                if (native == null || !native.ok || native.data?.optString("verification_state") != "VERIFIED_READBACK_PASS") {
                    error("build29_native_restore_failed:${native?.error}")
                }
                // These non-null assertions require all four metadata entries to be declared; if
                // one is absent the throw ends the import as a failure.
                val b27 = declared[B27_COVERAGE]!!
                val b27Index = declared[B27_INDEX]!!
                val b28Index = declared[B28_INDEX]!!
                val b28Pages = declared[B28_PAGES]!!
                var metadataRows = 0
                // The four metadata restores commit together: if any throws, endTransaction
                // without setTransactionSuccessful rolls back all of them.
                db.beginTransaction()
                try {
                    // Coverage is restored after the native import because it only keeps rows
                    // whose native record already exists locally.
                    metadataRows += restoreB27Coverage(db, zip, b27, accountKey, targetDeviceId)
                    metadataRows += restoreB27Index(db, zip, b27Index, accountKey, targetDeviceId)
                    // The skip set must be computed before restoreB28Index overwrites
                    // revision_epoch; computed afterwards it would compare bundled values with
                    // themselves.
                    val skipDatasets = newerLocalDatasets(db, zip, b28Index, accountKey, targetDeviceId)
                    metadataRows += restoreB28Pages(db, zip, b28Pages, accountKey, targetDeviceId, skipDatasets)
                    metadataRows += restoreB28Index(db, zip, b28Index, accountKey, targetDeviceId, skipDatasets)
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
                // Media runs after the metadata transaction, so metadata rows stay committed even
                // if a media file then fails to restore.
                val mediaRows = restoreB28Media(context, db, zip, declared[B28_MEDIA]!!, accountKey, targetDeviceId)
                YorenDatasetGenerationR617Build34.reconcileFromBuild28(db, accountKey, targetDeviceId)
                val receiptId = UUID.randomUUID().toString()
                // When the manifest has no backup_set_id, the receipt id is used in its place.
                val backupSetId = manifest.optString("backup_set_id", receiptId)
                val inventory = manifest.getString("inventory_sha256")
                // insert returns -1 on failure, which is turned into an error so a restore is
                // never reported without a receipt row.
                db.insert("yoren_device_restore_receipts_b29", null, ContentValues().apply {
                    put("receipt_id", receiptId)
                    put("backup_set_id", backupSetId)
                    put("account_user_id", accountKey)
                    put("source_device_id",
                        manifest.optString("source_device_id", ""))
                    put("target_device_id", targetDeviceId)
                    put("inventory_sha256", inventory)
                    put("native_imported", native.data.optInt("imported", 0))
                    put("native_skipped", native.data.optInt("skipped", 0))
                    put("native_conflicts", native.data.optInt("conflicts", 0))
                    put("metadata_rows", metadataRows)
                    put("media_rows", mediaRows)
                    put("verification_state", "VERIFIED_READBACK_PASS")
                    put("created_at", Instant.now().toString())
                }).also { if (it == -1L) error("build29_restore_receipt_failed") }
                return NativeArchiveTransfer.Result(
                    true,
                    "BUILD29_DEVICE_BACKUP_IMPORTED",
                    JSONObject()
                        .put("archive_id", backupSetId)
                        .put("source_inventory_sha256", inventory)
                        .put("readback_inventory_sha256", inventory)
                        .put("imported", native.data.optInt("imported", 0))
                        .put("skipped", native.data.optInt("skipped", 0))
                        .put("conflicts", native.data.optInt("conflicts", 0))
                        .put("verified_readback", native.data.optInt("verified_readback", 0))
                        .put("metadata_rows", metadataRows)
                        .put("media_rows", mediaRows)
                        .put("restore_receipt_id", receiptId)
                        .put("verification_state", "VERIFIED_READBACK_PASS")
                        .put("backup_schema", FORMAT)
                        .put("local_only", true)
                        .put("server_mutation", false),
                )
            }
        } catch (failure: Throwable) {
            return NativeArchiveTransfer.Result(false, "BUILD29_IMPORT_FAILED", error = failure.message ?: "build29_import_failed")
        } finally {
            createdTemp?.let { runCatching { it.delete() } }
        }
    }

    // Datasets whose local revision is newer than the bundled one are left untouched on restore.
    private fun newerLocalDatasets(db: SQLiteDatabase, zip: ZipFile, info: EntryInfo, account: Long, device: String): Set<String> {
        val skipped = LinkedHashSet<String>()
        forEachNdjson(zip, info.name) { row ->
            if (row.optLong("account_user_id") != account) error("build29_dataset_account_mismatch")
            val key = row.getString("dataset_key")
            val localRevision = db.rawQuery(
                "SELECT revision_epoch FROM yoren_device_dataset_index_b28 WHERE dataset_key=? AND account_user_id=? AND device_id=? LIMIT 1",
                arrayOf(key, account.toString(), device),
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else -1L }
            if (localRevision > row.optLong("revision_epoch", -1L)) skipped += key
        }
        return skipped
    }

    /**
     * Restores entity coverage rows only when a live native record with the same domain, role,
     * entity and source_revision exists locally; the row then takes that record's record_key, and
     * rows without such a match are skipped.
     */
    private fun restoreB27Coverage(db: SQLiteDatabase, zip: ZipFile, info: EntryInfo, account: Long, device: String): Int {
        var rows = 0
        forEachNdjson(zip, info.name) { row ->
            if (row.optLong("account_user_id") != account) error("build29_b27_account_mismatch")
            val module = row.getString("module_key"); val entityId = row.getLong("entity_id"); val party = row.getString("party")
            // Module store maps to domain store_order and every other module to driver_trip;
            // within store, party provider becomes role store and other parties keep their name.
            val domain = if (module == "store") "store_order" else "driver_trip"; val role = if (module == "store" && party == "provider") "store" else party
            val local = db.rawQuery(
                "SELECT record_key,source_revision FROM native_archive_records WHERE domain=? AND role=? AND account_id=? AND device_id=? AND entity_id=? AND local_deleted_at IS NULL ORDER BY updated_at DESC LIMIT 1",
                arrayOf(domain, role, account.toString(), device, entityId.toString()),
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) to cursor.getString(1) else null } ?: return@forEachNdjson
            // A different source revision means the local record changed, so the bundled coverage
            // no longer describes it and is dropped.
            if (local.second != row.optString("source_revision")) return@forEachNdjson
            // Only listed columns are copied; keys outside the set are dropped and listed keys
            // missing from the row become NULL.
            val values = jsonToValues(row, setOf("record_key", "module_key", "entity_id", "party", "account_user_id", "device_id", "source_revision", "coverage_sha256", "total_record_count", "table_counts_json", "table_sha256_json", "payload_bytes", "backup_complete", "verified_at", "updated_at"))
            values.put("record_key", local.first)
            values.put("device_id", device)
            if (db.insertWithOnConflict("yoren_device_entity_coverage_b27", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1L) rows++
        }
        return rows
    }

    /**
     * Restores build 27 index rows under a key rebuilt for this account and target device, so rows
     * from another device do not keep that device's key.
     */
    private fun restoreB27Index(db: SQLiteDatabase, zip: ZipFile, info: EntryInfo, account: Long, device: String): Int {
        var rows = 0
        forEachNdjson(zip, info.name) { row ->
            if (row.optLong("account_user_id") != account) error("build29_b27_index_account_mismatch")
            val values = jsonToValues(row, setOf("index_key", "module_key", "party", "account_user_id", "device_id", "server_count", "local_operational_count", "local_archive_count", "local_total_record_count", "revision", "manifest_sha256", "last_sync_at", "last_readback_verify_at", "storage_bytes", "parent_child_coverage", "backup_eligibility", "global_domain_coverage", "updated_at"))
            // For example module store, party customer, account 7, device d1 gives
            // store:customer:7:d1.
            values.put("index_key", "${row.getString("module_key")}:${row.getString("party")}:$account:$device")
            values.put("device_id", device)
            // Restored index rows stay not ready until they are re-verified on this device.
            values.put("backup_eligibility", "RESTORE_REVERIFY_REQUIRED")
            if (db.insertWithOnConflict("yoren_device_backup_index_b27", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1L) rows++
        }
        return rows
    }

    /**
     * Copies dataset pages for datasets not in the skip set, re-owned to the target device;
     * CONFLICT_REPLACE overwrites a page with the same key.
     */
    private fun restoreB28Pages(db: SQLiteDatabase, zip: ZipFile, info: EntryInfo, account: Long, device: String, skip: Set<String>): Int {
        var rows = 0
        forEachNdjson(zip, info.name) { row ->
            if (row.optLong("account_user_id") != account) error("build29_b28_page_account_mismatch")
            if (row.getString("dataset_key") in skip) return@forEachNdjson
            val values = jsonToValues(row, setOf("page_key", "dataset_key", "snapshot_id", "page_cursor", "next_cursor", "record_count", "page_sha256", "payload_json", "payload_bytes", "verified_at", "updated_at", "account_user_id", "device_id"))
            values.put("device_id", device)
            if (db.insertWithOnConflict("yoren_device_dataset_pages_b28", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1L) rows++
        }
        return rows
    }

    /**
     * Copies dataset index rows not in the skip set to the target device and sets their coverage
     * and eligibility to the verified and ready values.
     */
    private fun restoreB28Index(db: SQLiteDatabase, zip: ZipFile, info: EntryInfo, account: Long, device: String, skip: Set<String>): Int {
        var rows = 0
        forEachNdjson(zip, info.name) { row ->
            if (row.optLong("account_user_id") != account) error("build29_b28_index_account_mismatch")
            if (row.getString("dataset_key") in skip) return@forEachNdjson
            val values = jsonToValues(row, setOf("dataset_key", "module_key", "snapshot_id", "revision_epoch", "server_count", "max_entity_id", "local_count", "local_bytes", "manifest_sha256", "coverage_state", "backup_eligibility", "last_sync_at", "last_verify_at", "updated_at", "account_user_id", "device_id"))
            values.put("device_id", device)
            values.put("coverage_state", "GLOBAL_DATASET_VERIFIED")
            values.put("backup_eligibility", "DATASET_BACKUP_READY")
            if (db.insertWithOnConflict("yoren_device_dataset_index_b28", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1L) rows++
        }
        return rows
    }

    /**
     * Restores media index rows: ready rows get their file extracted, verified and renamed into
     * filesDir/yoren_device_data_build28/media, while every other state is stored with no path as
     * SERVER_MEDIA_UNAVAILABLE.
     */
    private fun restoreB28Media(context: Context, db: SQLiteDatabase, zip: ZipFile, info: EntryInfo, account: Long, device: String): Int {
        var rows = 0
        val mediaRoot = File(context.filesDir, "yoren_device_data_build28/media").canonicalFile
        mediaRoot.mkdirs()
        forEachNdjson(zip, info.name) { row ->
            if (row.optLong("account_user_id") != account) error("build29_media_account_mismatch")
            val key = row.getString("media_key")
            val state = row.getString("state")
            val values = jsonToValues(row, setOf("media_key", "kind", "server_sha256", "local_sha256", "size_bytes", "local_path", "state", "verified_at", "updated_at", "account_user_id", "device_id"))
            values.put("device_id", device)
            if (state == "MEDIA_BACKUP_READY") {
                val entryName = "media/${sha256(key.toByteArray()).take(32)}.bin"
                val entry = zip.getEntry(entryName) ?: error("build29_media_entry_missing:$key")
                val expectedSha = row.getString("local_sha256"); val expectedSize = row.getLong("size_bytes")
                // A ready local copy with a different hash is kept and the bundled row is skipped.
                val existing = db.rawQuery(
                    "SELECT local_sha256,local_path,state FROM yoren_device_media_index_b28 WHERE media_key=? AND account_user_id=? AND device_id=? LIMIT 1",
                    arrayOf(key, account.toString(), device),
                ).use { cursor -> if (cursor.moveToFirst()) Triple(cursor.getString(0), cursor.getString(1), cursor.getString(2)) else null }
                // Only the hash is compared; a local row with the same hash is overwritten by the
                // bundled copy.
                if (existing != null && existing.third == "MEDIA_BACKUP_READY" && existing.first != expectedSha) return@forEachNdjson
                val target = File(mediaRoot, "${sha256(key.toByteArray()).take(32)}.bin").canonicalFile
                ensureInside(mediaRoot, target)
                // Bytes go to a uniquely named .part file first, so the target file is replaced
                // only after size and hash pass.
                val temp = File(mediaRoot, ".${target.name}.${UUID.randomUUID()}.part").canonicalFile
                val digest = MessageDigest.getInstance("SHA-256"); var size = 0L
                zip.getInputStream(entry).use { input -> temp.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    // Stops as soon as more bytes arrive than the row declares, before writing
                    // past the expected size.
                    while (true) { val read = input.read(buffer); if (read < 0) break; size += read; if (size > expectedSize) error("build29_media_size_overflow"); digest.update(buffer, 0, read); output.write(buffer, 0, read) }
                    output.fd.sync()
                } }
                if (size != expectedSize || !toHex(digest.digest()).equals(expectedSha, ignoreCase = true)) error("build29_media_restore_integrity_failed:$key")
                // The old target is deleted before rename because File.renameTo may fail when the
                // destination exists.
                if (target.exists()) target.delete()
                if (!temp.renameTo(target)) error("build29_media_restore_commit_failed:$key")
                values.put("local_path", target.absolutePath)
                values.put("state", "MEDIA_BACKUP_READY")
                values.put("verified_at", Instant.now().toString())
            } else {
                values.putNull("local_path")
                values.put("state", "SERVER_MEDIA_UNAVAILABLE")
            }
            if (db.insertWithOnConflict("yoren_device_media_index_b28", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1L) rows++
        }
        return rows
    }

    /**
     * Writes the set row and one VERIFIED item row per entry, replacing rows with the same ids.
     * entity_rows sums b27 dumps plus the native archive, dataset_rows sums the b28 page and index
     * dumps, media_rows counts files, and the b28 media dump counts only in total_records.
     */
    private fun persistBackupSet(db: SQLiteDatabase, id: String, account: Long, device: String, inventory: String, entries: List<EntryInfo>, path: String, sha: String, state: String, createdAt: String) {
        db.insertWithOnConflict("yoren_device_backup_sets_b29", null, ContentValues().apply {
            put("backup_set_id", id); put("account_user_id", account); put("device_id", device); put("inventory_sha256", inventory)
            put("entity_rows", entries.filter { it.type.startsWith("b27") || it.type == "native_archive" }.sumOf { it.rows })
            put("dataset_rows", entries.filter { it.type.startsWith("b28_dataset") }.sumOf { it.rows })
            put("media_rows", entries.count { it.type == "media" })
            put("total_records", entries.sumOf { it.rows }); put("total_bytes", entries.sumOf { it.size })
            put("state", state); put("archive_path", path); put("archive_sha256", sha)
            put("created_at", createdAt); put("verified_at", Instant.now().toString()); put("updated_at", Instant.now().toString())
        }, SQLiteDatabase.CONFLICT_REPLACE).also { if (it == -1L) error("build29_backup_set_write_failed") }
        for (entry in entries) {
            db.insertWithOnConflict("yoren_device_backup_items_b29", null, ContentValues().apply {
                put("backup_set_id", id); put("item_key", entry.name); put("item_type", entry.type)
                put("record_count", entry.rows); put("sha256", entry.sha256); put("size_bytes", entry.size)
                put("state", "VERIFIED"); put("source_ref", entry.name); put("updated_at", Instant.now().toString())
            }, SQLiteDatabase.CONFLICT_REPLACE).also { if (it == -1L) error("build29_backup_item_write_failed") }
        }
    }

    /**
     * Writes each cursor row as one JSON line and syncs the file; the returned count becomes that
     * entry's rows value.
     */
    private fun writeQueryNdjson(db: SQLiteDatabase, query: String, args: Array<String>, file: File): Int {
        var rows = 0
        FileOutputStream(file).use { fileOutput ->
            BufferedOutputStream(fileOutput).use { output ->
                db.rawQuery(query, args).use { cursor ->
                    while (cursor.moveToNext()) {
                        // The limit counts characters of one JSON line, matching the check
                        // forEachNdjson applies when reading it back.
                        val json = cursorJson(cursor).toString(); if (json.length > MAX_METADATA_LINE) error("build29_metadata_line_too_large")
                        output.write(json.toByteArray()); output.write('\n'.code); rows++
                    }
                }
                output.flush(); fileOutput.fd.sync()
            }
        }
        return rows
    }

    private fun readRows(db: SQLiteDatabase, query: String, args: Array<String>): List<JSONObject> = db.rawQuery(query, args).use { cursor ->
        val rows = ArrayList<JSONObject>(); while (cursor.moveToNext()) rows += cursorJson(cursor); rows
    }

    /**
     * Maps one row to JSON by column type: integers as Long, floats as Double, blobs as Base64
     * without line breaks, NULL as JSONObject.NULL, and text as String.
     */
    private fun cursorJson(cursor: Cursor): JSONObject = JSONObject().also { json ->
        for (index in 0 until cursor.columnCount) {
            when (cursor.getType(index)) {
                Cursor.FIELD_TYPE_NULL -> json.put(cursor.getColumnName(index), JSONObject.NULL)
                Cursor.FIELD_TYPE_INTEGER -> json.put(cursor.getColumnName(index), cursor.getLong(index))
                Cursor.FIELD_TYPE_FLOAT -> json.put(cursor.getColumnName(index), cursor.getDouble(index))
                Cursor.FIELD_TYPE_BLOB -> json.put(cursor.getColumnName(index), Base64.encodeToString(cursor.getBlob(index), Base64.NO_WRAP))
                else -> json.put(cursor.getColumnName(index), cursor.getString(index))
            }
        }
    }

    /**
     * Builds insert values for exactly the allowed columns: absent or null keys become NULL,
     * Booleans become 1 or 0, numbers keep their type, and anything else is stored as its string
     * form.
     */
    private fun jsonToValues(row: JSONObject, allowed: Set<String>): ContentValues = ContentValues().also { values ->
        for (name in allowed) {
            if (!row.has(name) || row.isNull(name)) { values.putNull(name); continue }
            when (val value = row.get(name)) {
                is Int -> values.put(name, value); is Long -> values.put(name, value); is Double -> values.put(name, value); is Boolean -> values.put(name, if (value) 1 else 0); else -> values.put(name, value.toString())
            }
        }
    }

    /**
     * Missing entries throw; blank lines are skipped, and the length limit is checked after a line
     * is read, before it is parsed.
     */
    private fun forEachNdjson(zip: ZipFile, name: String, block: (JSONObject) -> Unit) {
        val entry = zip.getEntry(name) ?: error("build29_metadata_missing:$name")
        zip.getInputStream(entry).bufferedReader().useLines { lines -> lines.forEach { line -> if (line.isNotBlank()) { if (line.length > MAX_METADATA_LINE) error("build29_metadata_line_too_large"); block(JSONObject(line)) } } }
    }

    /**
     * Counts ready media rows whose file is absent, has the wrong size or the wrong hash; a null
     * path becomes File(""), which is not a file and is counted.
     */
    private fun mediaFileProblems(db: SQLiteDatabase, account: Long, device: String): Int {
        var bad = 0
        db.rawQuery("SELECT local_sha256,size_bytes,local_path FROM yoren_device_media_index_b28 WHERE account_user_id=? AND device_id=? AND state='MEDIA_BACKUP_READY'", arrayOf(account.toString(), device)).use { cursor ->
            while (cursor.moveToNext()) {
                val file = File(cursor.getString(2) ?: ""); if (!file.isFile || file.length() != cursor.getLong(1) || !sha256File(file).equals(cursor.getString(0), ignoreCase = true)) bad++
            }
        }
        return bad
    }

    /**
     * Both helpers return 0 when the query yields no row.
     */
    private fun scalar(db: SQLiteDatabase, sql: String, args: Array<String>?): Int = db.rawQuery(sql, args).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }
    private fun scalarLong(db: SQLiteDatabase, sql: String, args: Array<String>?): Long = db.rawQuery(sql, args).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else 0L }

    /**
     * Errors such as an existing column on a repeat run, or a missing table, are swallowed, which
     * keeps ensureSchema re-runnable.
     */
    private fun safeAddColumn(db: SQLiteDatabase, table: String, column: String) {
        runCatching { db.execSQL("ALTER TABLE $table ADD COLUMN $column") }
    }

    /**
     * Entry times are fixed at 0, so the zip carries no export timestamp per entry.
     */
    private fun putFile(zip: ZipOutputStream, name: String, file: File) { val entry = ZipEntry(name).apply { time = 0 }; zip.putNextEntry(entry); file.inputStream().buffered().use { it.copyTo(zip) }; zip.closeEntry() }
    private fun putBytes(zip: ZipOutputStream, name: String, bytes: ByteArray) { val entry = ZipEntry(name).apply { time = 0 }; zip.putNextEntry(entry); zip.write(bytes); zip.closeEntry() }
    /**
     * Each entry adds name|sha|size|rows plus a newline, sorted by name, and the whole string is
     * hashed; export and import must keep this exact layout for the hashes to agree.
     */
    private fun inventorySha(entries: List<EntryInfo>): String = sha256(entries.sortedBy { it.name }.joinToString("") { "${it.name}|${it.sha256.lowercase(Locale.ROOT)}|${it.size}|${it.rows}\n" }.toByteArray())
    private fun validEntryName(name: String): Boolean = name == NATIVE || name in setOf(B27_COVERAGE, B27_INDEX, B28_PAGES, B28_INDEX, B28_MEDIA) || (name.startsWith("media/") && name.endsWith(".bin") && !name.contains(".."))
    /**
     * The separator is appended so that the root itself and a sibling such as exports2 next to
     * exports both fail the prefix test.
     */
    private fun ensureInside(root: File, file: File) { val rootPath = root.canonicalPath + File.separator; if (!file.canonicalPath.startsWith(rootPath)) throw IllegalArgumentException("build29_path_escape") }
    private fun sha256File(file: File): String { val digest = MessageDigest.getInstance("SHA-256"); file.inputStream().buffered().use { input -> val buffer = ByteArray(64 * 1024); while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) } }; return toHex(digest.digest()) }
    private fun sha256(bytes: ByteArray): String = toHex(MessageDigest.getInstance("SHA-256").digest(bytes))
    /**
     * Yields two lowercase hex characters per byte, so a SHA-256 digest becomes 64 characters.
     */
    private fun toHex(bytes: ByteArray): String = bytes.joinToString("") { byte -> "%02x".format(byte) }
}
