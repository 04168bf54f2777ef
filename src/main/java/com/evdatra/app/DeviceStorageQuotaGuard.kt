/*
 * Keeps the app's cache directory within quota. evaluateAndHeal scans the cache, has
 * DeviceStoragePrunePlanner choose the oldest files, deletes them after rechecking each path, then
 * rescans. It stores a JSON result in private preferences, which snapshot later reads back
 * alongside fresh measurements. hasWriteReserve and copyAutomaticFileBounded are standalone checks
 * for callers that write files.
 */
package com.evdatra.app

import android.content.Context
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import org.json.JSONException
import org.json.JSONObject

object DeviceStorageQuotaGuard {
    private const val PREFS = "lk24h_device_storage_quota_b21"

    fun evaluateAndHeal(context: Context): JSONObject {
        val appContext = context.applicationContext
        val cacheRoot = appContext.cacheDir
        val freeBefore = cacheRoot.usableSpace.coerceAtLeast(0L)
        val scan = cacheRoot.scanCache()
        val overSoftLimit = scan.bytes > DeviceStorageQuotaContract.CACHE_SOFT_LIMIT_BYTES
        val lowReserve = freeBefore < DeviceStorageQuotaContract.MIN_FREE_RESERVE_BYTES
        val cleanupRequired = overSoftLimit || lowReserve
        // A target equal to the current size makes the required amount zero, so the plan is empty.
        // For example, a 100 MiB cache with only 200 MiB free is low on reserve, but 100 − 128 is
        // coerced to 0, so nothing is deleted.
        val target = if (cleanupRequired) DeviceStorageQuotaContract.CACHE_TARGET_BYTES else scan.bytes

        val plan = DeviceStoragePrunePlanner.plan(
            scan.candidates,
            scan.bytes,
            target,
            DeviceStorageQuotaContract.MAX_DELETE_FILES
        )
        var deletedFiles = 0
        var deletedBytes = 0L
        var deleteErrors = 0

        if (cleanupRequired) {
            // If the root cannot be resolved, every selected file fails the check below and is
            // counted as a delete error.
            val root = runCatching { cacheRoot.canonicalFile }.getOrNull()
            plan.selected.forEach { candidate ->
                val file = File(candidate.path)
                // Only regular files that resolve inside the cache root may be deleted.
                val safe = runCatching {
                    // The path is resolved again at delete time rather than trusting the scan.
                    // Only a regular file strictly below the cache root passes.
                    val canonical = file.canonicalFile
                    root != null &&
                        canonical.path.startsWith(root.path + File.separator) &&
                        canonical.isFile
                }.getOrDefault(false)
                if (!safe) {
                    deleteErrors += 1
                    return@forEach
                }
                val deleted = runCatching { file.delete() }.getOrDefault(false)
                if (deleted) {
                    deletedFiles += 1
                    // The bytes counted are the size recorded during the scan, not the file's size
                    // at deletion.
                    deletedBytes += candidate.sizeBytes
                } else {
                    deleteErrors += 1
                }
            }
            // Subdirectories emptied by the deletions are removed as well; the cache root itself
            // is kept.
            removeEmptyDirectories(cacheRoot, cacheRoot)
        }

        // The cache is rescanned so the reported after-size reflects actual deletions. This rescan
        // is also capped at MAX_SCAN_FILES.
        val after = cacheRoot.scanCache()
        val freeAfter = cacheRoot.usableSpace.coerceAtLeast(0L)
        val now = System.currentTimeMillis()
        // "ok" is false whenever any selected file failed the path check or could not be deleted.
        val result = JSONObject()
            .put("ok", deleteErrors == 0)
            .put("contract_version", DeviceStorageQuotaContract.CONTRACT_VERSION)
            .put("release", DeviceStorageQuotaContract.RELEASE)
            .put("scanned_files", scan.files)
            .put("scan_truncated", scan.truncated)
            .put("cache_before_bytes", scan.bytes)
            .put("cache_after_bytes", after.bytes)
            .put("free_before_bytes", freeBefore)
            .put("free_after_bytes", freeAfter)
            .put("cleanup_required", cleanupRequired)
            .put("deleted_files", deletedFiles)
            .put("deleted_bytes", deletedBytes)
            .put("delete_errors", deleteErrors)
            .put("cache_only_cleanup", true)
            .put("protected_user_data", true)
            .put("completed_at_ms", now)
        // apply() writes asynchronously. A snapshot taken right afterwards in the same process
        // still sees the new values through the in-memory preferences.
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString("last_result", result.toString())
            .putLong("last_scan_at_ms", now)
            .apply()
        return result
    }

    /**
     * Requires the 384 MiB reserve plus the expected size, with negative sizes treated as zero;
     * for example, 10 MiB expected needs 394 MiB free. A null directory returns false, and a
     * failure reading free space counts as 0 free.
     */
    fun hasWriteReserve(directory: File?, expectedBytes: Long = 0L): Boolean {
        val root = directory ?: return false
        val required = DeviceStorageQuotaContract.MIN_FREE_RESERVE_BYTES +
            expectedBytes.coerceAtLeast(0L)
        val free = runCatching { root.usableSpace }.getOrDefault(0L).coerceAtLeast(0L)
        return free >= required
    }

    @Throws(IOException::class)
    fun copyAutomaticFileBounded(input: InputStream, output: OutputStream): Long {
        val buffer = ByteArray(16 * 1024)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            if (read != 0) {
                total += read.toLong()
                if (total > DeviceStorageQuotaContract.MAX_AUTOMATIC_FILE_BYTES) {
                    throw IOException("automatic_file_limit_exceeded")
                }
                output.write(buffer, 0, read)
            }
        }
        output.flush()
        return total
    }

    @Throws(JSONException::class)
    fun snapshot(context: Context): JSONObject {
        val appContext = context.applicationContext
        val preferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val previous = runCatching { JSONObject(preferences.getString("last_result", "").orEmpty()) }
            .getOrNull() ?: JSONObject()
        val cacheRoot = appContext.cacheDir
        return JSONObject()
            .put("contract_version", DeviceStorageQuotaContract.CONTRACT_VERSION)
            .put("release", DeviceStorageQuotaContract.RELEASE)
            .put("last_scan_at_ms", preferences.getLong("last_scan_at_ms", 0L))
            .put("last_result", previous)
            .put("current_cache_bytes", cacheRoot.scanCache().bytes)
            .put(
                "current_free_bytes",
                appContext.cacheDir.usableSpace.coerceAtLeast(0L)
            )
            .put("cache_soft_limit_bytes", DeviceStorageQuotaContract.CACHE_SOFT_LIMIT_BYTES)
            .put("cache_target_bytes", DeviceStorageQuotaContract.CACHE_TARGET_BYTES)
            .put("min_free_reserve_bytes", DeviceStorageQuotaContract.MIN_FREE_RESERVE_BYTES)
            .put(
                "max_automatic_file_bytes",
                DeviceStorageQuotaContract.MAX_AUTOMATIC_FILE_BYTES
            )
            .put("cache_only_cleanup", true)
            .put("user_download_delete_allowed", false)
            .put("delivery_proof_delete_allowed", false)
            .put("native_archive_delete_allowed", false)
            .put("database_delete_allowed", false)
            .put("webview_storage_delete_allowed", false)
            .put("business_mutation", false)
            .put("database_migration", false)
    }

    /**
     * Totals from one scan: byte sum, file count, whether the file cap cut the walk short, and one
     * candidate per counted file.
     */
    private data class Scan(
        val bytes: Long,
        val files: Int,
        val truncated: Boolean,
        val candidates: List<DeviceStorageFileCandidate>
    )

    /**
     * Walks the tree breadth-first with a queue, using canonical paths. If the root itself cannot
     * be resolved, the result is empty; unreadable directories contribute no children.
     */
    private fun File.scanCache(): Scan {
        val root = runCatching { canonicalFile }.getOrNull() ?: return Scan(0L, 0, false, emptyList())
        val directories = ArrayDeque<File>()
        directories.add(this)
        val candidates = ArrayList<DeviceStorageFileCandidate>()
        var totalBytes = 0L
        var files = 0

        while (directories.isNotEmpty()) {
            val directory = directories.removeFirst()
            val children = runCatching { directory.listFiles()?.toList().orEmpty() }
                .getOrDefault(emptyList())
            children.forEach { candidate ->
                val canonical = runCatching { candidate.canonicalFile }.getOrNull() ?: return@forEach
                // Appending the separator excludes the root itself and sibling directories whose
                // names merely start with the root's name. It also excludes any entry that
                // resolves outside the root through a link.
                if (!canonical.path.startsWith(root.path + File.separator)) {
                    return@forEach
                }
                if (canonical.isDirectory) {
                    directories.add(canonical)
                } else if (canonical.isFile) {
                    files += 1
                    val bytes = canonical.length().coerceAtLeast(0L)
                    totalBytes += bytes
                    candidates.add(
                        DeviceStorageFileCandidate(
                            canonical.path,
                            bytes,
                            canonical.lastModified().coerceAtLeast(0L)
                        )
                    )
                    if (files >= DeviceStorageQuotaContract.MAX_SCAN_FILES) {
                        // Reports truncation when directories are still queued or the current
                        // entry is not the last child listed.
                        val truncated = directories.isNotEmpty() || children.lastOrNull() != candidate
                        return Scan(totalBytes, files, truncated, candidates)
                    }
                }
            }
        }
        return Scan(totalBytes, files, false, candidates)
    }

    /**
     * Recurses into children first, so a parent emptied in the same pass can also be removed. The
     * root is never deleted, and failed deletions are ignored.
     */
    private fun removeEmptyDirectories(root: File, directory: File) {
        val children = runCatching { directory.listFiles()?.toList().orEmpty() }
            .getOrDefault(emptyList())
        children.filter(File::isDirectory).forEach { removeEmptyDirectories(root, it) }
        if (directory != root && runCatching { directory.list()?.isEmpty() == true }.getOrDefault(false)) {
            runCatching { directory.delete() }
        }
    }
}
