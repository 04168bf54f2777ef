/*
 * Stages an archive document that arrives as base64 chunks in a cache file, then copies it to a
 * document URI and checks the copy by reading it back. Calls must run in order: begin creates a
 * session and an empty staging file, append adds chunks in order, seal checks the size, syncs the
 * file and records its SHA-256, and writeToDocument copies, hashes and verifies. cancel discards a
 * session at any point. Sessions share a concurrent map keyed by a random transfer id. Staging
 * files older than two hours are swept at construction and on each begin.
 */
package com.evdatra.app

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class CanonicalArchiveDocumentBridgeR12(private val context: Context) {
    /**
     * Mutable per-transfer state. Only append advances nextChunkIndex and writtenBytes. seal sets
     * sealedSha256 and sealed together, and writeToDocument compares both the written and the
     * read-back hash against sealedSha256.
     */
    private data class Session(
        val transferId: String,
        val accountId: String,
        val requestId: String,
        val fileName: String,
        val expectedBytes: Long,
        val stagingFile: File,
        var nextChunkIndex: Int = 0,
        var writtenBytes: Long = 0L,
        var sealedSha256: String = "",
        var sealed: Boolean = false
    )

    companion object {
        const val RELEASE = "LK24H_APP_DEVICE_ARCHIVE_CANONICAL_WEBVIEW_PARITY_R12_R1"
        const val VERSION = "v20260723_app_device_archive_canonical_webview_parity_r12_r1"
        const val CANONICAL_SCHEMA = "yoren.device_archive.canonical"
        const val CANONICAL_SCHEMA_VERSION = 1
        const val FILE_EXTENSION = ".yoren"
        const val MIME_TYPE = "application/vnd.yoren.archive"
        /**
         * 420 MiB, or 440,401,920 bytes, caps the declared total and every byte count streamed to
         * or from the document.
         */
        private const val MAX_DOCUMENT_BYTES = 420L * 1024L * 1024L
        /**
         * 320 KiB, or 327,680 bytes, per decoded chunk; append allows base64 text up to twice this
         * many characters.
         */
        private const val MAX_CHUNK_BYTES = 320 * 1024
        /**
         * Two hours, or 7,200,000 ms, compared against each staging file's last-modified time.
         */
        private const val STALE_TTL_MS = 2L * 60L * 60L * 1000L
    }

    /**
     * A concurrent map, because writeToDocument, fileName and hasSealedTransfer read it without
     * the instance lock.
     */
    private val sessions = ConcurrentHashMap<String, Session>()
    /**
     * The canonical path is used so that ensureInRoot compares resolved paths; the constructor
     * throws if the directory cannot be created.
     */
    private val root = File(context.cacheDir, "lk24h_canonical_archive_r12").canonicalFile.also { dir ->
        if (!dir.exists() && !dir.mkdirs()) error("r12_staging_root_create_failed")
    }

    /**
     * At this point the session map is empty, so the sweep only deletes leftover staging files
     * from earlier instances.
     */
    init {
        cleanupStale()
    }

    /**
     * Returns fixed flags and limits plus the two ids; it touches no session state and fails only
     * on blank ids.
     */
    fun capabilities(accountId: String, deviceId: String): JSONObject {
        require(accountId.isNotBlank()) { "account_id_required" }
        require(deviceId.isNotBlank()) { "device_id_required" }
        return JSONObject()
            .put("available", true)
            .put("release", RELEASE)
            .put("version", VERSION)
            .put("canonical_schema", CANONICAL_SCHEMA)
            .put("canonical_schema_version", CANONICAL_SCHEMA_VERSION)
            .put("file_extension", FILE_EXTENSION)
            .put("mime_type", MIME_TYPE)
            .put("same_web_ui", true)
            .put("webview_canonical_engine", true)
            .put("saf_export", true)
            .put("saf_import_via_web_file_input", true)
            .put("google_drive_provider_supported", true)
            .put("document_readback_verification", true)
            .put("chunked_bridge", true)
            .put("max_document_bytes", MAX_DOCUMENT_BYTES)
            .put("max_chunk_bytes", MAX_CHUNK_BYTES)
            .put("account_id", accountId)
            .put("device_id", deviceId)
            .put("server_mutation", false)
            .put("server_delete_allowed", false)
            .put("retention_authority", false)
    }

    @Synchronized
    fun begin(request: JSONObject): JSONObject {
        cleanupStale()
        val accountId = request.requiredText("account_id", 160)
        val requestId = request.requiredText("request_id", 160)
        // A missing total_bytes reads as -1 and fails the range check, as does 0; 440,401,920 is
        // the largest accepted value.
        val expectedBytes = request.optLong("total_bytes", -1L)
        require(expectedBytes in 1..MAX_DOCUMENT_BYTES) { "r12_total_bytes_invalid" }
        val fileName = sanitizeArchiveFileName(request.optString("file_name", "YOREN_Backup.yoren"))
        val transferId = UUID.randomUUID().toString()
        // The dot prefix and .part suffix mark staging files; the UUID keeps each transfer's path
        // separate.
        val staging = File(root, ".$transferId.part").canonicalFile
        ensureInRoot(staging)
        // Any file already at this path is removed, so createNewFile starts the session from zero
        // bytes.
        if (staging.exists() && !staging.delete()) error("r12_staging_reset_failed")
        if (!staging.createNewFile()) error("r12_staging_create_failed")
        val session = Session(transferId, accountId, requestId, fileName, expectedBytes, staging)
        // The session is registered only after its staging file exists.
        sessions[transferId] = session
        return sessionSnapshot(session, "R12_EXPORT_STAGING_READY")
    }

    @Synchronized
    fun append(request: JSONObject): JSONObject {
        val transferId = request.requiredText("transfer_id", 80)
        val session = sessions[transferId] ?: error("r12_transfer_not_found")
        require(!session.sealed) { "r12_transfer_already_sealed" }
        // Chunks must arrive as 0, 1, 2 and so on. A missing index reads as -1, and resending an
        // accepted index is rejected because nextChunkIndex has moved past it.
        val chunkIndex = request.optInt("chunk_index", -1)
        require(chunkIndex == session.nextChunkIndex) { "r12_chunk_index_out_of_order" }
        // 655,360 characters is looser than the 436,908 base64 characters a full 327,680-byte
        // chunk needs; the exact bound is checked on the decoded bytes.
        val encoded = request.requiredText("data_b64", MAX_CHUNK_BYTES * 2)
        val bytes = try {
            Base64.decode(encoded, Base64.DEFAULT)
        } catch (_: Throwable) {
            throw IllegalArgumentException("r12_chunk_base64_invalid")
        }
        require(bytes.isNotEmpty() && bytes.size <= MAX_CHUNK_BYTES) { "r12_chunk_size_invalid" }
        // A running total check: with 1000 bytes declared and 700 written, a 400-byte chunk is
        // rejected because 1100 exceeds 1000, and the file is left untouched.
        require(session.writtenBytes + bytes.size <= session.expectedBytes) { "r12_chunk_exceeds_declared_size" }
        // The file is opened in append mode. The counters change only after the write returns, so
        // seal's file-length check catches any bytes that reached the file before an exception.
        FileOutputStream(session.stagingFile, true).use { output ->
            output.write(bytes)
            output.flush()
        }
        session.writtenBytes += bytes.size
        session.nextChunkIndex += 1
        // Keeps the modification time current so that cleanupStale measures idle time from the
        // latest chunk.
        session.stagingFile.setLastModified(System.currentTimeMillis())
        return sessionSnapshot(session, "R12_EXPORT_CHUNK_ACCEPTED")
            .put("accepted_chunk_index", chunkIndex)
    }

    @Synchronized
    fun seal(request: JSONObject): JSONObject {
        val transferId = request.requiredText("transfer_id", 80)
        val session = sessions[transferId] ?: error("r12_transfer_not_found")
        // The in-memory counter and the on-disk length must both equal the declared total.
        require(session.writtenBytes == session.expectedBytes) { "r12_staging_size_mismatch" }
        require(session.stagingFile.isFile && session.stagingFile.length() == session.expectedBytes) {
            "r12_staging_file_size_mismatch"
        }
        // Opening in append mode writes nothing; the sync pushes the staged bytes to storage
        // before they are hashed.
        FileOutputStream(session.stagingFile, true).use { output -> output.fd.sync() }
        val sha = sha256File(session.stagingFile)
        session.sealedSha256 = sha
        session.sealed = true
        return sessionSnapshot(session, "R12_EXPORT_STAGING_SEALED").put("archive_sha256", sha)
    }

    /**
     * Once sealed, append refuses the session, so the staging file no longer changes while this
     * unsynchronized copy reads it.
     */
    fun writeToDocument(transferId: String, uri: Uri): JSONObject {
        val session = sessions[transferId] ?: error("r12_transfer_not_found")
        require(session.sealed) { "r12_transfer_not_sealed" }
        val digest = MessageDigest.getInstance("SHA-256")
        // Mode "wt" asks the provider to truncate any existing content. A null stream becomes
        // r12_document_open_output_failed.
        val written = context.contentResolver.openOutputStream(uri, "wt")?.use { output ->
            BufferedOutputStream(output).use { buffered ->
                var total = 0L
                session.stagingFile.inputStream().buffered().use { input ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // This guards against the staging file growing past the cap after seal.
                        if (total > MAX_DOCUMENT_BYTES) error("r12_document_write_limit_exceeded")
                        buffered.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                    }
                }
                buffered.flush()
                total
            }
        } ?: error("r12_document_open_output_failed")
        // Both the byte count and the hash of the bytes sent must match what seal recorded.
        require(written == session.expectedBytes) { "r12_document_written_size_mismatch" }
        val writtenSha = digest.digest().toHex()
        require(writtenSha.equals(session.sealedSha256, ignoreCase = true)) {
            "r12_document_write_checksum_mismatch"
        }
        // Read the document back from the provider to confirm what was actually stored.
        val readback = sha256Uri(uri)
        // readback pairs the hex digest with the byte count read from the provider.
        require(readback.second == session.expectedBytes) { "r12_document_readback_size_mismatch" }
        require(readback.first.equals(session.sealedSha256, ignoreCase = true)) {
            "r12_document_readback_checksum_mismatch"
        }
        // The session is removed only after every check passes. On any failure, the session and
        // its sealed file remain, so the caller can retry with another URI or cancel.
        sessions.remove(transferId)
        runCatching { session.stagingFile.delete() }
        return JSONObject()
            .put("transfer_id", session.transferId)
            .put("request_id", session.requestId)
            .put("file_name", session.fileName)
            .put("written_bytes", written)
            .put("archive_sha256", session.sealedSha256)
            .put("verification_state", "DOCUMENT_WRITE_READBACK_VERIFIED")
            .put("provider_uri_scheme", uri.scheme.orEmpty())
            .put("canonical_schema", CANONICAL_SCHEMA)
            .put("canonical_schema_version", CANONICAL_SCHEMA_VERSION)
            .put("file_extension", FILE_EXTENSION)
            .put("local_or_user_selected_cloud", true)
            .put("server_mutation", false)
            .put("server_delete_allowed", false)
            .put("retention_authority", false)
    }

    /**
     * Safe to repeat: an unknown or already removed id still returns ok with
     * R12_EXPORT_ALREADY_CLEARED.
     */
    @Synchronized
    fun cancel(transferId: String): JSONObject {
        val removed = sessions.remove(transferId)
        if (removed != null) runCatching { removed.stagingFile.delete() }
        return JSONObject()
            .put("ok", true)
            .put("code", if (removed != null) "R12_EXPORT_CANCELLED" else "R12_EXPORT_ALREADY_CLEARED")
            .put("transfer_id", transferId)
            .put("staging_deleted", removed != null)
            .put("server_mutation", false)
    }

    /**
     * Throws for unknown ids, including ids already removed by writeToDocument, cancel or the
     * stale sweep.
     */
    fun fileName(transferId: String): String =
        sessions[transferId]?.fileName ?: error("r12_transfer_not_found")

    /**
     * Returns false for unknown ids and for sessions not yet sealed.
     */
    fun hasSealedTransfer(transferId: String): Boolean = sessions[transferId]?.sealed == true

    private fun sessionSnapshot(session: Session, code: String): JSONObject =
        JSONObject()
            .put("ok", true)
            .put("code", code)
            .put("transfer_id", session.transferId)
            .put("request_id", session.requestId)
            .put("account_id", session.accountId)
            .put("file_name", session.fileName)
            .put("expected_bytes", session.expectedBytes)
            .put("written_bytes", session.writtenBytes)
            .put("next_chunk_index", session.nextChunkIndex)
            .put("sealed", session.sealed)
            .put("file_extension", FILE_EXTENSION)
            .put("canonical_schema", CANONICAL_SCHEMA)
            .put("canonical_schema_version", CANONICAL_SCHEMA_VERSION)
            .put("server_mutation", false)

    private fun cleanupStale() {
        val now = System.currentTimeMillis()
        // The first pass deletes any root file idle longer than the TTL, even one whose session is
        // still mapped. The second pass then drops sessions whose file is gone or idle, for
        // example a file last touched two hours and one minute ago.
        root.listFiles()?.forEach { file ->
            if (file.isFile && now - file.lastModified() > STALE_TTL_MS) runCatching { file.delete() }
        }
        sessions.entries.removeIf { (_, value) ->
            !value.stagingFile.exists() || now - value.stagingFile.lastModified() > STALE_TTL_MS
        }
    }

    /**
     * Example: " my:back/up " trims to "my:back/up", each run of forbidden characters becomes "_"
     * to give "my_back_up", and the extension is appended to give "my_back_up.yoren". The
     * 120-character cut comes before the extension, so results can reach 126 characters.
     */
    private fun sanitizeArchiveFileName(raw: String): String {
        var name = raw.trim()
            .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]+"), "_")
            .replace(Regex("\\s+"), " ")
            .trim('.', ' ')
            .take(120)
        if (name.isBlank()) name = "YOREN_Backup.yoren"
        if (!name.lowercase(Locale.US).endsWith(FILE_EXTENSION)) name += FILE_EXTENSION
        return name
    }

    /**
     * A missing key reads as "" and fails. The error code embeds the key, for example
     * r12_transfer_id_invalid.
     */
    private fun JSONObject.requiredText(key: String, maxChars: Int): String {
        val value = optString(key, "").trim()
        require(value.isNotBlank() && value.length <= maxChars) { "r12_${key}_invalid" }
        return value
    }

    private fun ensureInRoot(file: File) {
        // The trailing separator keeps a sibling directory whose name merely starts with the root
        // name from passing.
        val prefix = root.path + File.separator
        require(file.path.startsWith(prefix)) { "r12_staging_path_escape" }
    }

    /**
     * Hashes the whole staging file in a single streaming pass.
     */
    private fun sha256File(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().toHex()
    }

    /**
     * Returns the provider copy's hex digest and byte count, and stops once the count passes the
     * document cap.
     */
    private fun sha256Uri(uri: Uri): Pair<String, Long> {
        val digest = MessageDigest.getInstance("SHA-256")
        val input = context.contentResolver.openInputStream(uri)
            ?: error("r12_document_open_input_failed")
        val size = input.use { stream ->
            var total = 0L
            stream.buffered().use { buffered ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = buffered.read(buffer)
                    if (read < 0) break
                    total += read
                    if (total > MAX_DOCUMENT_BYTES) error("r12_document_readback_limit_exceeded")
                    digest.update(buffer, 0, read)
                }
            }
            total
        }
        return Pair(digest.digest().toHex(), size)
    }

    /**
     * Lowercase, two digits per byte, giving 64 characters for SHA-256; byte -1 formats as "ff".
     */
    private fun ByteArray.toHex(): String = joinToString(separator = "") { byte -> "%02x".format(byte) }
}
