/*
 * Keeps byte payloads as files in a private app directory, sharding each record by the first two
 * hex characters of the SHA-256 of its key. A write goes to a hidden temporary file in the shard,
 * is synced and hashed, and is then renamed onto the target and hashed again. The returned
 * relative path and checksum are what callers later pass to readVerified, verifyFile or delete.
 * Every built or resolved path is canonicalized and checked against the root before use. Most
 * failures come back as result objects with error codes, but blank keys or paths, and path escapes
 * found outside a try block, throw instead.
 */
package com.evdatra.app

import android.content.Context
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

/**
 * Building the store creates the root directory if needed and throws IllegalStateException when
 * that fails.
 */
class NativeArchiveFileStore(context: Context) {
    /**
     * ok is true only after the renamed file's hash and length match the input; relativePath is
     * empty on failures, except a readback mismatch, where the file already sits at its target.
     */
    data class WriteResult(
        val ok: Boolean,
        val relativePath: String,
        val checksum: String,
        val sizeBytes: Long,
        val readbackVerified: Boolean,
        val error: String? = null
    )

    data class ReadResult(val ok: Boolean, val bytes: ByteArray?, val checksum: String, val error: String? = null)
    /**
     * temporary marks names following the write path's leading-dot, trailing-.tmp pattern.
     */
    data class VerifyResult(val ok: Boolean, val relativePath: String, val checksum: String, val sizeBytes: Long, val temporary: Boolean, val error: String? = null)

    data class FileEntry(
        val relativePath: String,
        val sizeBytes: Long,
        val lastModified: Long,
        val temporary: Boolean
    )

    companion object {
        /**
         * 32 MiB, that is 33,554,432 bytes.
         */
        const val MAX_SINGLE_FILE_BYTES = 32L * 1024L * 1024L
        /**
         * Headroom that must remain after a write.
         */
        const val MIN_FREE_BYTES_AFTER_WRITE = 64L * 1024L * 1024L
    }

    /**
     * Canonical, so prefix checks in ensureInsideRoot compare like with like against canonicalized
     * children.
     */
    private val root = File(context.filesDir, "lk24h_native_archive_v1").canonicalFile

    init {
        if (!root.exists() && !root.mkdirs()) throw IllegalStateException("native_archive_root_create_failed")
    }

    fun writeAtomic(recordKey: String, content: ByteArray, extension: String = "bin"): WriteResult {
        require(recordKey.isNotBlank()) { "record_key_required" }
        if (content.size > MAX_SINGLE_FILE_BYTES) {
            return WriteResult(false, "", "", 0L, false, "native_archive_file_too_large")
        }
        // Example: with 90 MiB usable and a 30 MiB payload, 60 MiB would remain, which is below 64
        // MiB, so the write is refused.
        if (root.usableSpace - content.size < MIN_FREE_BYTES_AFTER_WRITE) {
            return WriteResult(false, "", "", 0L, false, "native_archive_storage_quota_guard")
        }
        // Example: "TAR.GZ" becomes "targz", and "..." filters to empty, which falls back to
        // "bin"; isLetterOrDigit also admits non-ASCII letters.
        val safeExtension = extension.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }.take(8).ifBlank { "bin" }
        // Hashing the key keeps arbitrary key text out of path names; the same key and extension
        // always yield the same target name.
        val key = sha256(recordKey.toByteArray(Charsets.UTF_8))
        // Two hex characters give at most 256 shard directories.
        val directory = File(root, key.take(2)).canonicalFile
        ensureInsideRoot(directory)
        if (!directory.exists() && !directory.mkdirs()) {
            return WriteResult(false, "", "", 0L, false, "native_archive_shard_create_failed")
        }
        val target = File(directory, "$key.$safeExtension").canonicalFile
        ensureInsideRoot(target)
        // The random UUID keeps concurrent writers apart, and sharing the target's directory keeps
        // the rename on one filesystem.
        val temporary = File(directory, ".${target.name}.${UUID.randomUUID()}.tmp").canonicalFile
        ensureInsideRoot(temporary)
        val expectedChecksum = sha256(content)
        return try {
            FileOutputStream(temporary).use { output ->
                BufferedOutputStream(output).use { buffered ->
                    buffered.write(content)
                    buffered.flush()
                    // flush must come first so buffered bytes reach the descriptor before sync
                    // forces them to storage, ahead of hashing and rename.
                    output.fd.sync()
                }
            }
            // Hashes what was actually stored on disk, not the in-memory array.
            val temporaryChecksum = sha256File(temporary)
            if (temporaryChecksum != expectedChecksum) {
                temporary.delete()
                return WriteResult(false, "", temporaryChecksum, 0L, false, "native_archive_temp_checksum_mismatch")
            }
            if (!temporary.renameTo(target)) {
                temporary.delete()
                return WriteResult(false, "", "", 0L, false, "native_archive_atomic_rename_failed")
            }
            val targetChecksum = sha256File(target)
            val readbackVerified = targetChecksum == expectedChecksum && target.length() == content.size.toLong()
            if (!readbackVerified) {
                // The file has already been renamed, so its path is returned for the caller to
                // inspect or delete.
                return WriteResult(false, relative(target), targetChecksum, target.length(), false, "native_archive_readback_mismatch")
            }
            WriteResult(true, relative(target), targetChecksum, target.length(), true)
        } catch (error: Exception) {
            // runCatching stops a failed cleanup from replacing the original error, whose message
            // becomes the error code.
            runCatching { temporary.delete() }
            WriteResult(false, "", "", 0L, false, error.message ?: "native_archive_write_failed")
        }
    }

    /**
     * Unlike writeAtomic, the file name includes content, so new content for a key lands in a
     * separate file while identical content is reused.
     */
    fun writeAtomicVersioned(recordKey: String, content: ByteArray, extension: String = "bin"): WriteResult {
        require(recordKey.isNotBlank()) { "record_key_required" }
        if (content.size > MAX_SINGLE_FILE_BYTES) {
            return WriteResult(false, "", "", 0L, false, "native_archive_file_too_large")
        }
        if (root.usableSpace - content.size < MIN_FREE_BYTES_AFTER_WRITE) {
            return WriteResult(false, "", "", 0L, false, "native_archive_storage_quota_guard")
        }
        val safeExtension = extension.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }.take(8).ifBlank { "bin" }
        val keyHash = sha256(recordKey.toByteArray(Charsets.UTF_8))
        val expectedChecksum = sha256(content)
        val directory = File(root, keyHash.take(2)).canonicalFile
        ensureInsideRoot(directory)
        if (!directory.exists() && !directory.mkdirs()) {
            return WriteResult(false, "", "", 0L, false, "native_archive_shard_create_failed")
        }
        // Gives names like "<64 hex>-<first 24 hex of content hash>.bin" inside the shard.
        val target = File(directory, "$keyHash-${expectedChecksum.take(24)}.$safeExtension").canonicalFile
        ensureInsideRoot(target)
        // An existing file with matching content is reused as-is.
        if (target.isFile) {
            // An unreadable existing file yields "", which never matches, so it is rewritten.
            val existingChecksum = runCatching { sha256File(target) }.getOrDefault("")
            if (existingChecksum == expectedChecksum && target.length() == content.size.toLong()) {
                return WriteResult(true, relative(target), existingChecksum, target.length(), true)
            }
        }
        val temporary = File(directory, ".${target.name}.${UUID.randomUUID()}.tmp").canonicalFile
        ensureInsideRoot(temporary)
        return try {
            FileOutputStream(temporary).use { output ->
                BufferedOutputStream(output).use { buffered ->
                    buffered.write(content)
                    buffered.flush()
                    output.fd.sync()
                }
            }
            val temporaryChecksum = sha256File(temporary)
            if (temporaryChecksum != expectedChecksum) {
                temporary.delete()
                return WriteResult(false, "", temporaryChecksum, 0L, false, "native_archive_temp_checksum_mismatch")
            }
            if (!temporary.renameTo(target)) {
                temporary.delete()
                return WriteResult(false, "", "", 0L, false, "native_archive_atomic_rename_failed")
            }
            val targetChecksum = sha256File(target)
            val verified = targetChecksum == expectedChecksum && target.length() == content.size.toLong()
            if (!verified) return WriteResult(false, relative(target), targetChecksum, target.length(), false, "native_archive_readback_mismatch")
            WriteResult(true, relative(target), targetChecksum, target.length(), true)
        } catch (error: Exception) {
            runCatching { temporary.delete() }
            WriteResult(false, "", "", 0L, false, error.message ?: "native_archive_write_failed")
        }
    }

    /**
     * Loads the whole file into memory; the case-insensitive compare accepts uppercase hex from
     * callers, since this class produces lowercase.
     */
    fun readVerified(relativePath: String, expectedChecksum: String): ReadResult {
        return try {
            val file = resolve(relativePath)
            if (!file.isFile) return ReadResult(false, null, "", "native_archive_file_missing")
            val bytes = file.inputStream().buffered().use { it.readBytes() }
            val checksum = sha256(bytes)
            if (!checksum.equals(expectedChecksum, ignoreCase = true)) ReadResult(false, null, checksum, "native_archive_checksum_mismatch") else ReadResult(true, bytes, checksum)
        } catch (error: Exception) {
            ReadResult(false, null, "", error.message ?: "native_archive_read_failed")
        }
    }

    fun verifyFile(relativePath: String, expectedChecksum: String): VerifyResult {
        return try {
            val file = resolve(relativePath)
            if (!file.isFile) return VerifyResult(false, relativePath, "", 0L, false, "native_archive_file_missing")
            val checksum = sha256File(file)
            // Same naming rule as listEntries uses.
            val temporary = file.name.startsWith(".") && file.name.endsWith(".tmp")
            if (!checksum.equals(expectedChecksum, ignoreCase = true)) VerifyResult(false, relativePath, checksum, file.length(), temporary, "native_archive_checksum_mismatch") else VerifyResult(true, relativePath, checksum, file.length(), temporary)
        } catch (error: Exception) {
            VerifyResult(false, relativePath, "", 0L, false, error.message ?: "native_archive_verify_failed")
        }
    }

    /**
     * Keyset pagination: pass the last relativePath seen to get the next page; the limit is
     * clamped, so 0 becomes 1 and 500 becomes 100. Shards and then files are walked in name order,
     * so results come out sorted.
     */
    fun listEntries(afterRelativePath: String, requestedLimit: Int): List<FileEntry> {
        val limit = requestedLimit.coerceIn(1, 100)
        val after = afterRelativePath.trim()
        val entries = ArrayList<FileEntry>(limit)
        val directories = root.listFiles()?.filter { it.isDirectory }?.sortedBy { it.name } ?: emptyList()
        for (directory in directories) {
            val canonicalDirectory = directory.canonicalFile
            ensureInsideRoot(canonicalDirectory)
            val files = directory.listFiles()?.filter { it.isFile }?.sortedBy { it.name } ?: emptyList()
            for (candidate in files) {
                val file = candidate.canonicalFile
                val relativePath = relative(file)
                // Lexicographic string comparison; a path equal to the cursor is excluded, so
                // pages do not overlap.
                if (after.isNotBlank() && relativePath <= after) continue
                entries += FileEntry(
                    relativePath = relativePath,
                    sizeBytes = candidate.length(),
                    lastModified = candidate.lastModified(),
                    temporary = candidate.name.startsWith(".") && candidate.name.endsWith(".tmp")
                )
                // Returning as soon as the page is full avoids listing further shards.
                if (entries.size >= limit) return entries
            }
        }
        return entries
    }

    fun delete(relativePath: String): Boolean {
        val file = resolve(relativePath)
        // A missing file counts as deleted, so repeating a delete still returns true.
        return !file.exists() || file.delete()
    }

    /**
     * Snapshot of root state and the two size limits, for diagnostics.
     */
    fun health(): Map<String, Any> = mapOf(
        "root_exists" to root.exists(),
        "root_writable" to root.canWrite(),
        "usable_bytes" to root.usableSpace,
        "total_bytes" to root.totalSpace,
        "max_single_file_bytes" to MAX_SINGLE_FILE_BYTES,
        "min_free_bytes_after_write" to MIN_FREE_BYTES_AFTER_WRITE
    )

    private fun resolve(relativePath: String): File {
        require(relativePath.isNotBlank()) { "relative_path_required" }
        // Canonicalizing resolves ".." and symbolic links, so an input like "../x" lands outside
        // the root and is rejected.
        val file = File(root, relativePath).canonicalFile
        ensureInsideRoot(file)
        return file
    }

    /**
     * Yields forward-slash paths such as "ab/ab12…ef.bin", the form that resolve accepts back.
     */
    private fun relative(file: File): String = root.toURI().relativize(file.toURI()).path

    private fun ensureInsideRoot(file: File) {
        // The trailing separator stops a sibling such as a directory named root plus "_old" from
        // passing the prefix test.
        val rootPath = root.path + File.separator
        if (file != root && !file.path.startsWith(rootPath)) throw SecurityException("native_archive_path_escape")
    }

    private fun sha256File(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                // Zero-length reads are skipped; only -1 ends the stream.
                if (read > 0) digest.update(buffer, 0, read)
            }
        }
        // Two lowercase hex digits per byte give a 64-character string, the same format sha256
        // produces, so the two can be compared directly.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
