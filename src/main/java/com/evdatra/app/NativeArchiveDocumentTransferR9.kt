/*
 * Packages a local archive into a user-chosen document URI and restores it, keeping SQLite audit
 * rows for both directions. On export, an inner archive is built in the staging folder. It is
 * encrypted with AES-GCM under a PBKDF2 key derived from the caller's password, written behind a
 * magic prefix and a plaintext JSON header that is bound in as AAD, then re-read from the URI to
 * compare SHA-256 before logging and deleting the staging copy. On import, the document is copied
 * into staging and decrypted (or a plain ZIP is passed through). The inner checksum is checked,
 * and the result goes to the matching importer, which must report a verified readback before
 * transfer and receipt rows are written. Both paths share the staging root, the store's database
 * and the lazily built transfer helper, and both always clean their staging files in finally
 * blocks.
 */
package com.evdatra.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.util.Base64
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.DigestOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Apart from the lazily built helpers, it holds no mutable state; each database access asks the
 * store again.
 */
class NativeArchiveDocumentTransferR9(
    private val context: Context,
    private val store: OfflineBridgeStore,
) {
    /**
     * Canonicalised once at construction so ensureInStagingRoot compares real paths. Construction
     * throws if the folder cannot be created.
     */
    private val stagingRoot = File(context.filesDir, STAGING_FOLDER).canonicalFile.apply {
        if (!exists() && !mkdirs()) throw IllegalStateException("r9_staging_root_create_failed")
    }
    /**
     * A getter, not a stored value: every use calls store.writableDatabase again.
     */
    private val db get() = store.writableDatabase
    private val fileStore by lazy { NativeArchiveFileStore(context) }
    /**
     * Built on first use with the database returned at that moment and the shared file store.
     */
    private val transfer by lazy { NativeArchiveTransfer(context, db, fileStore) }

    /**
     * Rejects blank ids, then counts live order and trip records, unresolved conflicts and
     * verified restore receipts for this account and device. The rest of the object is fixed
     * flags. For example, 3 orders and 5 trips give record_count 8. Because accountId.toLong() is
     * passed to the readiness call, a non-numeric account id throws NumberFormatException here.
     */
    fun capabilities(accountId: String, deviceId: String): JSONObject {
        if (accountId.isBlank()) throw IllegalArgumentException("account_id_required")
        if (deviceId.isBlank()) throw IllegalArgumentException("device_id_required")
        val orders = count("store_order", accountId, deviceId)
        val trips = count("driver_trip", accountId, deviceId)
        val openConflicts = scalarInt(
            "SELECT COUNT(*) FROM native_archive_r9_conflicts WHERE account_id=? AND device_id=? AND resolved_at IS NULL",
            arrayOf(accountId, deviceId),
        )
        val verifiedReceipts = scalarInt(
            "SELECT COUNT(*) FROM native_archive_r9_restore_receipts WHERE account_id=? AND device_id=? AND verification_state='VERIFIED_READBACK_PASS'",
            arrayOf(accountId, deviceId),
        )
        // A missing database file reports 0 bytes rather than failing.
        val databaseFile = context.getDatabasePath("lk24h_offline_bridge_v22.db")
        return JSONObject()
            .put("release", "LK24H_APP_NATIVE_ARCHIVE_WEBVIEW_PARITY_R9_R1")
            .put("version", "v20260722_app_native_archive_webview_parity_r9_r1")
            .put("runtime", "R9_NATIVE_SQLITE_WEBVIEW_SAF_VERIFIED_REPORT_ONLY")
            .put("available", true)
            .put("account_id", accountId)
            .put("device_id", deviceId)
            .put("order_count", orders)
            .put("trip_count", trips)
            .put("record_count", orders + trips)
            .put("database_bytes", if (databaseFile.isFile) databaseFile.length() else 0L)
            .put("open_conflict_count", openConflicts)
            .put("verified_restore_receipt_count", verifiedReceipts)
            .put("supported_scopes", JSONArray(SCOPES.toList()))
            .put("build29", YorenDeviceBackupRestoreR617Build29.readiness(context, db, accountId.toLong(), deviceId))
            .put("saf_export", true)
            .put("saf_import", true)
            .put("verified_readback", true)
            .put("encryption", "AES-256-GCM")
            .put("kdf", "PBKDF2-HMAC-SHA256")
            .put("kdf_iterations", KDF_ITERATIONS)
            .put("r8_proof_signing", true)
            .put("retention_eligible", false)
            .put("server_delete_allowed", false)
            .put("server_mutation", false)
    }

    /**
     * Account id, source page and password are validated before any archive is built. The password
     * array is zeroed by the key derivation below, so it serves exactly one export.
     */
    fun exportToDocument(uri: Uri, request: JSONObject, deviceId: String): JSONObject {
        val accountId = required(request, "account_id", 160)
        val sourcePage = required(request, "source_page", 120)
        val password = requiredPassword(request)
        // Any unknown or empty scope silently becomes full_device_data.
        val scope = normalizedScope(request.optString("scope", "full_device_data"))
        val filter = scopeFilter(scope)
        // Only full_device_data uses the Build29 exporter. The other scopes go through
        // transfer.export, and orders_and_trips passes an empty domain filter.
        val exported = if (scope == "full_device_data") {
            YorenDeviceBackupRestoreR617Build29.exportInnerArchive(
                context,
                db,
                transfer,
                accountId,
                deviceId,
            )
        } else {
            transfer.export(
                accountId,
                deviceId,
                filter.first,
                filter.second,
            )
        }
        // The exporter's code and error become the exception message, and no staging cleanup is
        // attempted because the try has not started.
        if (!exported.ok) throw IllegalStateException("${exported.code}:${exported.error}")
        // The reported path must resolve inside the staging root; otherwise SecurityException is
        // thrown before the try, and the file is left alone.
        val innerArchive = File(exported.data.getString("archive_path")).canonicalFile
        ensureInStagingRoot(innerArchive)
        try {
        // The staged archive must hold between 1 byte and MAX_DOCUMENT_BYTES.
        if (!innerArchive.isFile || innerArchive.length() <= 0L || innerArchive.length() > MAX_DOCUMENT_BYTES) {
            throw IllegalArgumentException("r9_export_staging_invalid")
        }
        // The exporter's checksum is trusted as is and not recomputed from the staged file.
        val innerSha = exported.data.getString("archive_checksum")
        // A fresh random salt and nonce are drawn per export. Their sizes, 16 and 12 bytes, are
        // exactly what decryptDocument requires.
        val salt = ByteArray(16).also(SecureRandom()::nextBytes)
        val nonce = ByteArray(12).also(SecureRandom()::nextBytes)
        // The header stays readable so import can find the KDF parameters. Because its exact bytes
        // are fed as AAD, changing any header byte makes tag verification fail on import.
        val plaintextHeader = JSONObject()
            .put("format", ENCRYPTED_FORMAT)
            .put("format_version", 1)
            .put("cipher", "AES-256-GCM")
            .put("kdf", "PBKDF2-HMAC-SHA256")
            .put("iterations", KDF_ITERATIONS)
            .put("salt_b64", Base64.encodeToString(salt, Base64.NO_WRAP))
            .put("iv_b64", Base64.encodeToString(nonce, Base64.NO_WRAP))
            .put("inner_archive_sha256", innerSha)
            .put("archive_id", exported.data.optString("archive_id", ""))
            .put("local_only", true)
            .put("server_mutation", false)
        val headerBytes = plaintextHeader.toString().toByteArray(Charsets.UTF_8)
        // This shares the 64 KiB limit that decryptDocument applies to the length prefix.
        if (headerBytes.size > HEADER_MAX_BYTES) throw IllegalArgumentException("r9_encrypted_header_too_large")
        val key = SecretKeySpec(
            pbkdf2HmacSha256(password, salt, KDF_ITERATIONS, 32),
            "AES",
        )
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit tag length must match the GCMParameterSpec used in decryptDocument.
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce))
        cipher.updateAAD(headerBytes)
        // The digest sees every byte that reaches the document: magic, length, header, ciphertext
        // and tag.
        val digest = MessageDigest.getInstance("SHA-256")
        var plaintextBytes = 0L
        // Mode "wt" truncates any existing content at the URI. A null stream from the resolver
        // becomes an exception.
        context.contentResolver.openOutputStream(uri, "wt")?.use { rawOut ->
            val out = DataOutputStream(DigestOutputStream(BufferedOutputStream(rawOut), digest))
            out.write(MAGIC)
            // This is a 4-byte big-endian length, read back by readInt in decryptDocument.
            out.writeInt(headerBytes.size)
            out.write(headerBytes)
            // Flushing first pushes the plaintext framing out before the cipher stream wraps the
            // same chain.
            out.flush()
            // Closing the cipher stream finishes GCM, appending the tag, and closes the whole
            // chain down to rawOut. The hash below is therefore only complete after this block
            // exits.
            CipherOutputStream(out, cipher).use { encrypted ->
                BufferedInputStream(FileInputStream(innerArchive)).use { input ->
                    plaintextBytes = copyBounded(input, encrypted, MAX_DOCUMENT_BYTES)
                }
            }
        } ?: throw IllegalStateException("r9_export_document_open_failed")
        // The hash of what was written is compared with a fresh read of the URI, so a provider
        // that stored different bytes fails the export.
        val written = toHex(digest.digest())
        val remote = sha256Uri(uri)
        if (!remote.first.equals(written, ignoreCase = true)) {
            throw IllegalStateException("r9_export_document_readback_mismatch")
        }
        // The read-back document must be longer than its framing alone. With a 300-byte header it
        // must exceed 8 + 4 + 300 = 312 bytes.
        if (remote.second <= MAGIC.size + 4 + headerBytes.size) {
            throw IllegalStateException("r9_export_document_readback_empty")
        }
        // The transfer id is random per call, and the archive id falls back to it when the
        // exporter gave none.
        val transferId = UUID.randomUUID().toString()
        val archiveId = exported.data.optString("archive_id", transferId)
        // Prefers inventory_sha256, then records_checksum, then an empty string.
        val inventorySha = exported.data.optString("inventory_sha256", exported.data.optString("records_checksum", ""))
        val recordCount = exported.data.optInt("record_count", 0)
        // For exports, archive_sha256 holds the inner archive checksum; a failed insert throws and
        // the finally block still removes the staging file.
        insertDocumentTransfer(
            transferId,
            "EXPORT",
            accountId,
            deviceId,
            sourcePage,
            scope,
            uri,
            archiveId,
            innerSha,
            inventorySha,
            recordCount,
            "DOCUMENT_WRITE_VERIFIED",
            JSONObject()
                .put("written_bytes", remote.second)
                .put("plaintext_bytes", plaintextBytes)
                .put("encrypted", true)
                .put("internal_staging_deleted", true),
        )
        // The staging archive is deleted only after the transfer row is stored. If an exception
        // occurs first, the finally block below removes the file from stagingRoot.
        runCatching { innerArchive.delete() }
        // The result repeats the stored values plus archive metadata from the exporter, with
        // defaults for absent keys.
        return JSONObject()
            .put("transfer_id", transferId)
            .put("archive_id", archiveId)
            .put("archive_sha256", innerSha)
            .put("inventory_sha256", inventorySha)
            .put("record_count", recordCount)
            .put("backup_schema", exported.data.optString("backup_schema", "legacy_native_archive"))
            .put("backup_set_id", exported.data.optString("backup_set_id", archiveId))
            .put("entry_count", exported.data.optInt("entry_count", 0))
            .put("written_bytes", remote.second)
            .put("plaintext_bytes", plaintextBytes)
            .put("encrypted", true)
            .put("encryption", "AES-256-GCM")
            .put("scope", scope)
            .put("verification_state", "DOCUMENT_WRITE_VERIFIED")
            .put("local_only", true)
            .put("retention_eligible", false)
            .put("server_delete_allowed", false)
            .put("server_mutation", false)
        } finally {
            // The second delete is harmless after the one in the try, and it covers every
            // exception path.
            runCatching { innerArchive.delete() }
        }
    }

    /**
     * Every staging file created here is named by a new transfer id, so concurrent imports use
     * distinct files. The password array is zeroed during decryption.
     */
    fun importFromDocument(uri: Uri, request: JSONObject, deviceId: String): JSONObject {
        val accountId = required(request, "account_id", 160)
        val sourcePage = required(request, "source_page", 120)
        val password = requiredPassword(request)
        val transferId = UUID.randomUUID().toString()
        // The leading dot and transfer id keep these files distinct from the export archives in
        // the same folder.
        val encryptedDocument = File(stagingRoot, ".${transferId}.document.yoren").canonicalFile
        val decryptedArchive = File(stagingRoot, ".${transferId}.import.zip").canonicalFile
        // The file names are built from a UUID, so these checks pass unless the staging root
        // itself changes.
        ensureInStagingRoot(encryptedDocument)
        ensureInStagingRoot(decryptedArchive)
        try {
            // The document is copied into private storage first, under the size cap, and synced to
            // disk before it is hashed and decrypted.
            val documentBytes = context.contentResolver.openInputStream(uri)?.use { input ->
                BufferedInputStream(input).use { source ->
                    FileOutputStream(encryptedDocument).use { output ->
                        BufferedOutputStream(output).use { target ->
                            val copied = copyBounded(source, target, MAX_DOCUMENT_BYTES)
                            target.flush()
                            output.fd.sync()
                            copied
                        }
                    }
                }
            } ?: throw IllegalStateException("r9_import_document_open_failed")
            // An empty document is rejected before any format sniffing.
            if (documentBytes <= 0L) throw IllegalArgumentException("r9_import_document_empty")
            // This hashes the document bytes as received, which are ciphertext for encrypted
            // documents.
            val documentSha = sha256File(encryptedDocument)
            val envelope = decryptDocument(encryptedDocument, decryptedArchive, password)
            val innerSha = sha256File(decryptedArchive)
            val expectedInnerSha = envelope.optString("inner_archive_sha256", "")
            // A legacy plain-ZIP envelope carries no expected checksum, so the check is skipped
            // for it.
            if (expectedInnerSha.isNotBlank() && !innerSha.equals(expectedInnerSha, ignoreCase = true)) {
                throw IllegalStateException("r9_import_inner_archive_checksum_mismatch")
            }
            // The decrypted bundle's own content chooses the importer, not the requested scope.
            val imported = if (YorenDeviceBackupRestoreR617Build29.isBuild29Bundle(decryptedArchive)) {
                YorenDeviceBackupRestoreR617Build29.importInnerArchive(
                    context,
                    db,
                    transfer,
                    decryptedArchive,
                    accountId,
                    deviceId,
                )
            } else {
                transfer.import(decryptedArchive.absolutePath, accountId, deviceId)
            }
            if (!imported.ok) throw IllegalStateException("${imported.code}:${imported.error}")
            // A successful import without a verified readback still aborts, so neither the
            // transfer row nor the receipt is written.
            if (imported.data.optString("verification_state") != "VERIFIED_READBACK_PASS") {
                throw IllegalStateException("r9_import_verified_readback_required")
            }
            val archiveId = imported.data.optString("archive_id", transferId)
            val sourceInventorySha = imported.data.optString("source_inventory_sha256", "")
            val readbackInventorySha = imported.data.optString("readback_inventory_sha256", "")
            val importedCount = imported.data.optInt("imported", 0)
            val skipped = imported.data.optInt("skipped", 0)
            val conflicts = imported.data.optInt("conflicts", 0)
            val verifiedReadback = imported.data.optInt("verified_readback", 0)
            // For imports, archive_sha256 receives the document hash and record_count sums the
            // outcomes; for example, 10 imported + 2 skipped + 1 conflict gives 13.
            insertDocumentTransfer(
                transferId,
                "IMPORT",
                accountId,
                deviceId,
                sourcePage,
                "archive_manifest",
                uri,
                archiveId,
                documentSha,
                sourceInventorySha,
                importedCount + skipped + conflicts,
                "DOCUMENT_READ_VERIFIED",
                JSONObject()
                    .put("read_bytes", documentBytes)
                    .put("verified_readback", verifiedReadback)
                    .put("encrypted", envelope.optBoolean("encrypted", false)),
            )
            val receiptId = UUID.randomUUID().toString()
            // capabilities counts this receipt through its VERIFIED_READBACK_PASS state.
            db.insertWithOnConflict(
                "native_archive_r9_restore_receipts",
                null,
                ContentValues().apply {
                    put("receipt_id", receiptId)
                    put("transfer_id", transferId)
                    put("archive_id", archiveId)
                    put("account_id", accountId)
                    put("device_id", deviceId)
                    put("archive_sha256", innerSha)
                    put("inventory_sha256", sourceInventorySha)
                    put("imported_count", importedCount)
                    put("skipped_count", skipped)
                    put("conflict_count", conflicts)
                    put("verified_readback_count", verifiedReadback)
                    put("readback_inventory_sha256", readbackInventorySha)
                    put("verification_state", "VERIFIED_READBACK_PASS")
                    put("created_at", nowIso())
                    put("local_only", 1)
                    put("server_delete_allowed", 0)
                    put("retention_eligible", 0)
                },
                SQLiteDatabase.CONFLICT_ABORT,
            ).let { if (it == -1L) throw IllegalStateException("r9_restore_receipt_write_failed") }
            // The encryption field is the envelope's cipher, or legacy-unencrypted for plain ZIP
            // documents.
            return JSONObject()
                .put("transfer_id", transferId)
                .put("restore_receipt_id", receiptId)
                .put("archive_id", archiveId)
                .put("archive_sha256", innerSha)
                .put("document_sha256", documentSha)
                .put("encrypted", envelope.optBoolean("encrypted", false))
                .put("encryption", envelope.optString("cipher", "legacy-unencrypted"))
                .put("source_inventory_sha256", sourceInventorySha)
                .put("readback_inventory_sha256", readbackInventorySha)
                .put("imported", importedCount)
                .put("skipped", skipped)
                .put("conflicts", conflicts)
                .put("verified_readback", verifiedReadback)
                .put("backup_schema", imported.data.optString("backup_schema", "legacy_native_archive"))
                .put("metadata_rows", imported.data.optInt("metadata_rows", 0))
                .put("media_rows", imported.data.optInt("media_rows", 0))
                .put("verification_state", "VERIFIED_READBACK_PASS")
                .put("local_only", true)
                .put("retention_eligible", false)
                .put("server_delete_allowed", false)
                .put("server_mutation", false)
        } finally {
            // Both staging files are removed whether the import succeeded or failed, including
            // partly decrypted output.
            runCatching { decryptedArchive.delete() }
            runCatching { encryptedDocument.delete() }
        }
    }

    /**
     * Writes one audit row per completed transfer. CONFLICT_ABORT with a random transfer id means
     * a failed insert returns -1 and is turned into an exception.
     */
    private fun insertDocumentTransfer(
        transferId: String,
        direction: String,
        accountId: String,
        deviceId: String,
        sourcePage: String,
        scope: String,
        uri: Uri,
        archiveId: String,
        archiveSha: String,
        inventorySha: String,
        recordCount: Int,
        verificationState: String,
        detail: JSONObject,
    ) {
        db.insertWithOnConflict(
            "native_archive_r9_document_transfers",
            null,
            ContentValues().apply {
                put("transfer_id", transferId)
                put("direction", direction)
                put("account_id", accountId)
                put("device_id", deviceId)
                put("source_page", sourcePage)
                put("requested_scope", scope)
                // Only a hash of the URI string is stored, so the row records which document was
                // used without storing its URI.
                put("document_uri_sha256", sha256(uri.toString().toByteArray(Charsets.UTF_8)))
                put("archive_id", archiveId)
                put("archive_sha256", archiveSha)
                put("inventory_sha256", inventorySha)
                put("record_count", recordCount)
                put("verification_state", verificationState)
                put("detail_json", detail.toString())
                // The two timestamps come from separate calls and can differ by a millisecond.
                put("created_at", nowIso())
                put("completed_at", nowIso())
                put("local_only", 1)
                put("server_mutation", 0)
                put("retention_eligible", 0)
            },
            SQLiteDatabase.CONFLICT_ABORT,
        ).let { if (it == -1L) throw IllegalStateException("r9_document_transfer_write_failed") }
    }

    /**
     * Counts only records without a local deletion time.
     */
    private fun count(domain: String, accountId: String, deviceId: String): Int = scalarInt(
        "SELECT COUNT(*) FROM native_archive_records WHERE domain=? AND account_id=? AND device_id=? AND local_deleted_at IS NULL",
        arrayOf(domain, accountId, deviceId),
    )

    /**
     * Returns 0 when the query yields no row.
     */
    private fun scalarInt(sql: String, args: Array<String>): Int =
        db.rawQuery(sql, args).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }

    /**
     * The second element is always empty. full_device_data and orders_and_trips both give no
     * domain filter.
     */
    private fun scopeFilter(scope: String): Pair<String, String> = when (scope) {
        "orders_only" -> "store_order" to ""
        "trips_only" -> "driver_trip" to ""
        else -> "" to ""
    }

    /**
     * For example, " Orders_Only " becomes orders_only, and "xyz" becomes full_device_data.
     */
    private fun normalizedScope(value: String): String =
        value.trim().lowercase(Locale.US).takeIf { it in SCOPES } ?: "full_device_data"

    /**
     * The value is trimmed first, and the limit counts UTF-8 bytes, so 40 three-byte characters
     * (120 bytes) pass a 120-byte limit while 41 fail.
     */
    private fun required(source: JSONObject, key: String, maxBytes: Int): String {
        val value = source.optString(key, "").trim()
        if (value.isBlank()) throw IllegalArgumentException("$key required")
        if (value.toByteArray(Charsets.UTF_8).size > maxBytes) throw IllegalArgumentException("$key too_large")
        return value
    }

    /**
     * The separator suffix stops a sibling such as the root name followed by "2" from passing a
     * plain prefix test. Callers must pass canonical files.
     */
    private fun ensureInStagingRoot(file: File) {
        if (file != stagingRoot && !file.path.startsWith(stagingRoot.path + File.separator)) {
            throw SecurityException("r9_staging_path_escape")
        }
    }

    /**
     * The total is checked before writing, so an oversized chunk is never written. With a 10-byte
     * cap, reads of 8 then 8 bytes write 8 and then throw at 16.
     */
    private fun copyBounded(input: InputStream, output: OutputStream, maxBytes: Long): Long {
        val buffer = ByteArray(8192)
        var total = 0L
        while (true) {
            val read = input.read(buffer)
            if (read < 0) return total
            // A zero-length read is retried instead of being treated as the end of the stream.
            if (read == 0) continue
            total += read
            if (total > maxBytes) throw IllegalArgumentException("r9_document_too_large")
            output.write(buffer, 0, read)
        }
    }

    /**
     * Returns the lowercase hex SHA-256 and the byte count of the document as the provider now
     * serves it, under the same size cap.
     */
    private fun sha256Uri(uri: Uri): Pair<String, Long> {
        context.contentResolver.openInputStream(uri)?.use { input ->
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(8192)
            var total = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read == 0) continue
                total += read
                if (total > MAX_DOCUMENT_BYTES) throw IllegalArgumentException("r9_document_too_large")
                digest.update(buffer, 0, read)
            }
            return toHex(digest.digest()) to total
        } ?: throw IllegalStateException("r9_document_readback_open_failed")
    }

    /**
     * Writes the inner archive to target and returns the envelope, marked encrypted or legacy. Any
     * exception leaves a partial target for the caller's finally block to delete.
     */
    private fun decryptDocument(source: File, target: File, password: CharArray): JSONObject {
        FileInputStream(source).use { rawInput ->
            DataInputStream(BufferedInputStream(rawInput)).use { input ->
                val magic = ByteArray(MAGIC.size)
                // A single read may return fewer bytes; a short read is handled like a missing
                // magic and falls to the legacy path.
                val read = input.read(magic)
                if (read != MAGIC.size || !magic.contentEquals(MAGIC)) {
                    // The first stream is closed before the file is reopened from its start,
                    // because the magic bytes were already consumed.
                    rawInput.close()
                    // Without the encrypted magic, only a plain ZIP document is accepted
                    // and copied through unchanged.
                    BufferedInputStream(FileInputStream(source)).use { legacy ->
                        val sniff = ByteArray(2)
                        // These are the first two bytes of the ZIP local file header signature.
                        if (legacy.read(sniff) != 2 || sniff[0].toInt() != 0x50 || sniff[1].toInt() != 0x4b) {
                            throw IllegalStateException("r9_document_format_invalid")
                        }
                    }
                    FileInputStream(source).use { legacyInput ->
                        FileOutputStream(target).use { output ->
                            BufferedOutputStream(output).use { buffered ->
                                copyBounded(legacyInput, buffered, MAX_DOCUMENT_BYTES)
                                buffered.flush()
                                output.fd.sync()
                            }
                        }
                    }
                    // Legacy documents get a synthetic envelope with no inner checksum, which the
                    // import treats as nothing to compare.
                    return JSONObject().put("encrypted", false).put("cipher", "legacy-unencrypted")
                }
                val headerLength = input.readInt()
                // The minimum of 2 allows the smallest JSON object, "{}".
                if (headerLength !in 2..HEADER_MAX_BYTES) throw IllegalArgumentException("r9_encrypted_header_invalid")
                val headerBytes = ByteArray(headerLength)
                input.readFully(headerBytes)
                val envelope = JSONObject(headerBytes.toString(Charsets.UTF_8))
                if (envelope.optString("format") != ENCRYPTED_FORMAT) throw IllegalArgumentException("r9_encrypted_format_invalid")
                if (envelope.optString("cipher") != "AES-256-GCM") throw IllegalArgumentException("r9_encrypted_cipher_invalid")
                if (envelope.optString("kdf") != "PBKDF2-HMAC-SHA256") throw IllegalArgumentException("r9_encrypted_kdf_invalid")
                // The iteration count must equal the constant exactly, so documents using any
                // other count are rejected rather than honoured.
                if (envelope.optInt("iterations") != KDF_ITERATIONS) throw IllegalArgumentException("r9_encrypted_kdf_iterations_invalid")
                val salt = Base64.decode(envelope.getString("salt_b64"), Base64.DEFAULT)
                val nonce = Base64.decode(envelope.getString("iv_b64"), Base64.DEFAULT)
                // This repeats the export sizes. Wrong lengths are rejected before any key
                // derivation work is spent.
                if (salt.size != 16 || nonce.size != 12) throw IllegalArgumentException("r9_encrypted_parameters_invalid")
                val key = SecretKeySpec(pbkdf2HmacSha256(password, salt, KDF_ITERATIONS, 32), "AES")
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, nonce))
                // The raw header bytes are used as AAD, not the re-serialised JSON, so they match
                // exactly what export authenticated.
                cipher.updateAAD(headerBytes)
                CipherInputStream(input, cipher).use { decrypted ->
                    FileOutputStream(target).use { output ->
                        BufferedOutputStream(output).use { buffered ->
                            copyBounded(decrypted, buffered, MAX_DOCUMENT_BYTES)
                            buffered.flush()
                            output.fd.sync()
                        }
                    }
                }
                // The GCM tag is checked when the cipher stream reaches its end.
                return envelope.put("encrypted", true)
            }
        }
    }

    /**
     * Unlike required, the password is not trimmed. Its length is counted in UTF-16 chars, from 8
     * to 128.
     */
    private fun requiredPassword(source: JSONObject): CharArray {
        val value = source.optString("archive_password", "")
        if (value.length !in 8..128) throw IllegalArgumentException("archive_password_length_invalid")
        return value.toCharArray()
    }

    /**
     * Each output block starts as HMAC of the salt plus its big-endian block number. Every later
     * iteration HMACs the previous result and XORs it into the block. In the finally block, the
     * password bytes and the caller's char array are both zeroed, leaving that array unusable
     * afterwards.
     */
    private fun pbkdf2HmacSha256(
        password: CharArray,
        salt: ByteArray,
        iterations: Int,
        outputBytes: Int,
    ): ByteArray {
        // The guard allows at least 100,000 iterations and between 16 and 64 output bytes; both
        // callers ask for 310,000 and 32.
        if (iterations < 100_000 || outputBytes !in 16..64) throw IllegalArgumentException("r9_kdf_parameters_invalid")
        val passwordBytes = String(password).toByteArray(Charsets.UTF_8)
        try {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(passwordBytes, "HmacSHA256"))
            val hashBytes = mac.macLength
            // This is ceiling division by the 32-byte HMAC length. For example, 32 bytes need 1
            // block, and 40 bytes need (40 + 31) / 32 = 2 blocks.
            val blocks = (outputBytes + hashBytes - 1) / hashBytes
            val out = ByteArrayOutputStream(blocks * hashBytes)
            for (block in 1..blocks) {
                val blockIndex = byteArrayOf(
                    (block ushr 24).toByte(),
                    (block ushr 16).toByte(),
                    (block ushr 8).toByte(),
                    block.toByte(),
                )
                // reset clears leftover input but keeps the password key set by init.
                mac.reset()
                mac.update(salt)
                var previous = mac.doFinal(blockIndex)
                val output = previous.copyOf()
                for (index in 2..iterations) {
                    mac.reset()
                    previous = mac.doFinal(previous)
                    for (position in output.indices) output[position] = (output[position].toInt() xor previous[position].toInt()).toByte()
                }
                out.write(output)
            }
            // Trims the concatenated blocks; for example, 64 bytes are cut to 40.
            return out.toByteArray().copyOf(outputBytes)
        } finally {
            passwordBytes.fill(0)
            password.fill('\u0000')
        }
    }

    /**
     * Streams the file in 8 KiB chunks and has no size cap; callers have already bounded the file.
     */
    private fun sha256File(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read > 0) digest.update(buffer, 0, read)
            }
        }
        return toHex(digest.digest())
    }

    private fun sha256(value: ByteArray): String = toHex(MessageDigest.getInstance("SHA-256").digest(value))

    /**
     * Two lowercase hex digits per byte; comparisons elsewhere ignore case anyway.
     */
    private fun toHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

    /**
     * UTC with milliseconds; a new formatter is created per call.
     */
    private fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date())

    companion object {
        const val MIME_TYPE = "application/octet-stream"
        // Replaces each character outside letters, digits, underscore and hyphen, so "a.b@c"
        // becomes "a_b_c", and keeps at most 48 characters. Only an empty id becomes "account".
        // The stamp uses the device's default time zone, unlike nowIso.
        fun suggestedFileName(accountId: String, scope: String): String {
            val account = accountId.replace(Regex("[^A-Za-z0-9_-]"), "_").take(48).ifBlank { "account" }
            val safeScope = scope.takeIf { it in SCOPES } ?: "full_device_data"
            val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            return "YOREN_Native_Archive_${safeScope}_${account}_${stamp}.$EXTENSION"
        }

        private const val EXTENSION = "yoren"
        private const val STAGING_FOLDER = "lk24h_native_archive_exports"
        // The size cap is 8 GiB (2^33 bytes); it applies to staged archives, document copies,
        // read-backs and plaintext alike.
        private const val MAX_DOCUMENT_BYTES = 8_589_934_592L
        private const val HEADER_MAX_BYTES = 64 * 1024
        // This is both the value written into headers and the only value accepted when decrypting.
        private const val KDF_ITERATIONS = 310_000
        // This is an 8-byte ASCII prefix; its length also feeds the framing size check after
        // export.
        private val MAGIC = "LK24HR9E".toByteArray(Charsets.US_ASCII)
        private const val ENCRYPTED_FORMAT = "LK24H_NATIVE_ENCRYPTED_ARCHIVE_R9"
        // These are the scopes accepted by normalizedScope and suggestedFileName and reported by
        // capabilities.
        private val SCOPES = setOf(
            "full_device_data",
            "orders_and_trips",
            "orders_only",
            "trips_only",
        )
    }
}
