/*
 * Moves one account's rows of native_archive_records, with their verified full-page files, into a
 * ZIP and back. export selects and serializes the rows, copies each verified page under files/,
 * and writes records.ndjson and then a manifest holding the record count, the records checksum and
 * an order-independent inventory hash. import checks those same values before opening a
 * transaction, sorts each incoming record into skipped, conflicting or inserted, and then reads
 * every restored row back. Both directions append one row to native_archive_transfer_ledger, and
 * any failure is caught and returned as a Result with ok false.
 */
package com.evdatra.app

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * The A7 local archive: a checksummed ZIP of one account's native archive records on this device
 * (manifest.json, records.ndjson and each record's full page or detail file). Export writes it into
 * the app's staging folder; import checks every checksum, restores the records under the importing
 * device's scope and reads each one back. Nothing leaves the device and nothing is deleted.
 */
class NativeArchiveTransfer(
    private val context: Context,
    private val db: SQLiteDatabase,
    private val fileStore: NativeArchiveFileStore,
) {
    /**
     * On success data carries the outputs; on failure error holds the exception message or a fixed
     * fallback code.
     */
    data class Result(val ok: Boolean, val code: String, val data: JSONObject = JSONObject(), val error: String = "")

    /**
     * A blank domain or role adds no filter, so with both blank every live row of that account and
     * device is exported; rows with local_deleted_at set never are.
     */
    fun export(accountId: String, deviceId: String, domain: String, role: String): Result = try {
        val where = StringBuilder("account_id=? AND device_id=? AND local_deleted_at IS NULL")
        val args = mutableListOf(accountId, deviceId)
        if (domain.isNotBlank()) { where.append(" AND domain=?"); args += domain }
        if (role.isNotBlank()) { where.append(" AND role=?"); args += role }
        val records = ArrayList<JSONObject>()
        /**
         * Ordering by record_key keeps records.ndjson in a stable order for the same rows.
         */
        db.rawQuery("SELECT $COLUMNS FROM native_archive_records WHERE $where ORDER BY record_key", args.toTypedArray()).use { c ->
            while (c.moveToNext()) records += row(c)
        }
        /**
         * A random id per export gives each ZIP its own file name, so earlier exports are not
         * overwritten.
         */
        val archiveId = UUID.randomUUID().toString()
        val root = File(context.filesDir, STAGING_FOLDER).canonicalFile.apply { mkdirs() }
        val output = File(root, "native_archive_$archiveId.zip")
        val files = JSONArray()
        /**
         * The use block yields the records checksum and closes the stream, which writes the ZIP's
         * central directory before the whole file is hashed below.
         */
        val recordsChecksum = ZipOutputStream(FileOutputStream(output)).use { zip ->
            val lines = StringBuilder()
            for (record in records) {
                val rel = record.optString("full_page_relpath")
                if (rel.isNotBlank()) {
                    // A full page that no longer matches its checksum is left out rather than
                    // copied; the record itself still travels.
                    val read = fileStore.readVerified(rel, record.optString("full_page_checksum"))
                    if (read.ok && read.bytes != null) {
                        // The entry name is the SHA-256 of record_key plus the page's extension,
                        // or bin when the path has no dot, e.g. a path ending in page.html keeps
                        // html.
                        val name = "files/" + sha256(record.getString("record_key").toByteArray()) + "." + rel.substringAfterLast('.', "bin")
                        zip.putNextEntry(ZipEntry(name)); zip.write(read.bytes); zip.closeEntry()
                        // Added before the record is serialized, so records.ndjson tells import
                        // where the bytes are; a record whose page failed verification has no
                        // file_entry and is restored without a file.
                        record.put("file_entry", name)
                        files.put(JSONObject().put("name", name).put("sha256", read.checksum))
                    }
                }
                lines.append(record.toString()).append('\n')
            }
            val recordBytes = lines.toString().toByteArray(Charsets.UTF_8)
            zip.putNextEntry(ZipEntry(RECORDS)); zip.write(recordBytes); zip.closeEntry()
            // Written last because it holds the checksum of the exact record bytes just stored;
            // file_entry does not enter the inventory, which uses only canonical_key, role and
            // payload_checksum.
            val manifest = JSONObject()
                .put("format", FORMAT)
                .put("archive_id", archiveId)
                .put("account_id", accountId)
                .put("source_device_id", deviceId)
                .put("domain", domain)
                .put("role", role)
                .put("record_count", records.size)
                .put("records_checksum", sha256(recordBytes))
                .put("inventory_sha256", inventory(records))
                .put("files", files)
                .put("created_at", nowIso())
                .put("local_only", true)
            zip.putNextEntry(ZipEntry(MANIFEST)); zip.write(manifest.toString().toByteArray(Charsets.UTF_8)); zip.closeEntry()
            sha256(recordBytes)
        }
        val archiveChecksum = sha256File(output)
        val inventory = inventory(records)
        /**
         * The ledger's manifest_checksum column receives the inventory hash in both directions.
         */
        ledger("EXPORT", archiveChecksum, inventory, records.size, "EXPORT_VERIFIED", JSONObject().put("archive_id", archiveId))
        Result(true, "ARCHIVE_EXPORTED_LOCAL_VERIFIED", JSONObject()
            .put("archive_id", archiveId)
            .put("archive_path", output.absolutePath)
            .put("archive_checksum", archiveChecksum)
            .put("records_checksum", recordsChecksum)
            .put("inventory_sha256", inventory)
            .put("record_count", records.size))
    } catch (error: Throwable) {
        Result(false, "ARCHIVE_EXPORT_FAILED", error = error.message ?: "archive_export_failed")
    }

    fun import(archivePath: String, accountId: String, deviceId: String): Result = try {
        ZipFile(File(archivePath)).use { zip ->
            val manifest = JSONObject(zip.text(MANIFEST) ?: error("archive_manifest_missing"))
            // Every check up to the transaction only reads the ZIP, so an archive failing any of
            // them changes nothing in the database.
            if (manifest.optString("format") != FORMAT) error("archive_format_invalid")
            // An archive restores only into the account it was exported from.
            if (manifest.optString("account_id") != accountId) error("archive_account_scope_mismatch")
            val recordText = zip.text(RECORDS) ?: error("archive_records_missing")
            // The text was decoded as UTF-8 and is re-encoded the same way, so the hashed bytes
            // match those written at export.
            if (sha256(recordText.toByteArray(Charsets.UTF_8)) != manifest.optString("records_checksum")) error("archive_records_checksum_mismatch")
            // Blank lines are dropped, which removes the empty piece after the final newline.
            val incoming = recordText.lineSequence().filter { it.isNotBlank() }.map { JSONObject(it) }.toList()
            // The default of -1 makes a missing count always fail, since a list size is never
            // negative.
            if (incoming.size != manifest.optInt("record_count", -1)) error("archive_record_count_mismatch")
            if (inventory(incoming) != manifest.optString("inventory_sha256")) error("archive_inventory_mismatch")
            var imported = 0; var skipped = 0; var conflicts = 0
            // Keys of rows that exist after the transaction: newly inserted and already identical
            // records; tombstoned and conflicting ones are not read back.
            val restored = ArrayList<Pair<String, JSONObject>>()
            // Any throw inside, such as a bad payload checksum or a failed insert, ends the
            // transaction without setTransactionSuccessful and rolls back every row this import
            // wrote.
            db.beginTransaction()
            try {
                for (record in incoming) {
                    if (sha256(record.getString("payload_json").toByteArray(Charsets.UTF_8)) != record.getString("payload_checksum")) error("archive_payload_checksum_mismatch")
                    // The key is rebuilt from canonical_key and role with the importing account
                    // and device, not taken from the archive's record_key column.
                    val key = NativeArchiveIdentity.recordKey(record.getString("canonical_key"), record.getString("role"), accountId, deviceId)
                    // Tombstones are checked first, so even an identical local row counts as
                    // skipped and is not read back.
                    val tombstoned = db.rawQuery("SELECT 1 FROM native_archive_tombstones WHERE record_key=? LIMIT 1", arrayOf(key)).use { it.moveToFirst() }
                    val existing = db.rawQuery("SELECT payload_checksum, source_revision FROM native_archive_records WHERE record_key=? LIMIT 1", arrayOf(key)).use { if (it.moveToFirst()) it.getString(0) to it.getString(1) else null }
                    when {
                        // A record deleted here on purpose stays deleted.
                        tombstoned -> skipped++
                        existing?.first == record.getString("payload_checksum") -> { skipped++; restored += key to record }
                        existing != null -> {
                            // The local copy is kept; the difference is recorded for the user.
                            conflicts++
                            db.insertOrThrow("native_archive_r9_conflicts", null, ContentValues().apply {
                                put("conflict_id", UUID.randomUUID().toString()); put("record_key", key); put("canonical_key", record.getString("canonical_key"))
                                put("account_id", accountId); put("device_id", deviceId); put("existing_revision", existing.second ?: "")
                                put("incoming_revision", record.optString("source_revision")); put("existing_payload_sha256", existing.first)
                                put("incoming_payload_sha256", record.getString("payload_checksum")); put("reason", "LOCAL_RECORD_DIFFERS"); put("created_at", nowIso())
                            })
                        }
                        else -> { insert(zip, key, record, accountId, deviceId); imported++; restored += key to record }
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // Every restored record is read back and its payload and file checked again.
            var verified = 0
            val readback = ArrayList<JSONObject>()
            for ((key, record) in restored) {
                // A row that cannot be found is not counted, so the check below fails; the
                // transaction is already committed by then, so the rows stay.
                val row = db.rawQuery("SELECT $COLUMNS FROM native_archive_records WHERE record_key=? LIMIT 1", arrayOf(key)).use { if (it.moveToFirst()) row(it) else null } ?: continue
                val payloadOk = sha256(row.getString("payload_json").toByteArray(Charsets.UTF_8)) == record.getString("payload_checksum")
                val rel = row.optString("full_page_relpath")
                // Records without file_entry pass; otherwise the row must name a page whose stored
                // checksum verifies.
                val fileOk = record.optString("file_entry").isBlank() || (rel.isNotBlank() && fileStore.readVerified(rel, row.optString("full_page_checksum")).ok)
                if (payloadOk && fileOk) { verified++; readback += row }
            }
            if (verified != restored.size) error("archive_readback_verification_failed")
            // Built from the read-back rows only, so it equals the source inventory only when
            // every incoming record was inserted or already identical.
            val readbackInventory = inventory(readback)
            // The ledger count is the number of records in the archive, not the number imported.
            ledger("IMPORT", sha256File(File(archivePath)), manifest.optString("inventory_sha256"), incoming.size, "IMPORT_READBACK_VERIFIED",
                JSONObject().put("archive_id", manifest.optString("archive_id")).put("imported", imported).put("skipped", skipped).put("conflicts", conflicts))
            Result(true, "ARCHIVE_IMPORTED_LOCAL_VERIFIED", JSONObject()
                .put("archive_id", manifest.optString("archive_id"))
                .put("source_inventory_sha256", manifest.optString("inventory_sha256"))
                .put("readback_inventory_sha256", readbackInventory)
                .put("imported", imported)
                .put("skipped", skipped)
                .put("conflicts", conflicts)
                .put("verified_readback", verified)
                .put("verification_state", "VERIFIED_READBACK_PASS"))
        }
    } catch (error: Throwable) {
        Result(false, "ARCHIVE_IMPORT_FAILED", error = error.message ?: "archive_import_failed")
    }

    private fun insert(zip: ZipFile, key: String, record: JSONObject, accountId: String, deviceId: String) {
        var relPath: String? = null
        var fileChecksum: String? = null
        val entry = record.optString("file_entry")
        if (entry.isNotBlank()) {
            val bytes = zip.getEntry(entry)?.let { e -> zip.getInputStream(e).use { it.readBytes() } } ?: error("archive_file_missing:$entry")
            // The page bytes are checked against the record's full_page_checksum before anything
            // is written.
            if (sha256(bytes) != record.optString("full_page_checksum")) error("archive_file_checksum_mismatch:$entry")
            // The file is written before the row, using the entry's extension; only a write whose
            // read-back verified is accepted.
            val write = fileStore.writeAtomicVersioned(key, bytes, entry.substringAfterLast('.', "bin"))
            if (!write.ok || !write.readbackVerified) error(write.error ?: "archive_file_write_failed")
            relPath = write.relativePath; fileChecksum = write.checksum
        }
        val now = nowIso()
        val values = ContentValues().apply {
            put("record_key", key)
            // JSON null becomes SQL NULL and every other value is stored as a string; record_key,
            // account and device come from this import instead of the archive.
            for (column in listOf("canonical_key", "domain", "role", "store_id", "driver_id", "entity_id", "code", "status", "payment_status", "payload_json", "payload_checksum", "source_revision", "saved_at")) {
                if (record.isNull(column)) putNull(column) else put(column, record.getString(column))
            }
            put("account_id", accountId); put("device_id", deviceId)
            put("full_page_relpath", relPath); put("full_page_checksum", fileChecksum)
            put("updated_at", now); put("verified_at", now); put("sync_state", "LOCAL_IMPORTED_NO_PROOF")
            // COMPLETE_VERIFIED only when a page file was restored, PAYLOAD_VERIFIED otherwise.
            put("integrity_state", if (relPath != null) "COMPLETE_VERIFIED" else "PAYLOAD_VERIFIED")
            // Falls back to the current schema version when the record carries none.
            put("schema_version", record.optInt("schema_version", NativeArchiveSchema.SCHEMA_VERSION))
        }
        db.insertOrThrow("native_archive_records", null, values)
    }

    private fun ledger(direction: String, archiveChecksum: String, manifestChecksum: String, count: Int, state: String, detail: JSONObject) {
        val now = nowIso()
        db.insertOrThrow("native_archive_transfer_ledger", null, ContentValues().apply {
            put("transfer_id", UUID.randomUUID().toString()); put("direction", direction); put("archive_checksum", archiveChecksum)
            put("manifest_checksum", manifestChecksum); put("record_count", count); put("state", state)
            put("detail_json", detail.toString()); put("created_at", now); put("completed_at", now)
        })
    }

    /**
     * Numbers come out as strings, so exported JSON carries every column as text or JSON null.
     */
    private fun row(c: Cursor): JSONObject = JSONObject().apply {
        for (i in 0 until c.columnCount) put(c.getColumnName(i), if (c.isNull(i)) JSONObject.NULL else c.getString(i))
    }

    // The inventory names what the archive holds independently of the device it sits on.
    private fun inventory(records: List<JSONObject>): String = sha256(
        records.map { "${it.optString("canonical_key")}|${it.optString("role")}|${it.optString("payload_checksum")}" }.sorted()
            .joinToString("\n").toByteArray(Charsets.UTF_8)
    )

    /**
     * Null when the entry is missing, which the callers turn into their own error codes.
     */
    private fun ZipFile.text(name: String): String? = getEntry(name)?.let { e -> getInputStream(e).use { String(it.readBytes(), Charsets.UTF_8) } }

    /**
     * Lowercase hex, 64 characters for the 32-byte digest.
     */
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Streams the file in 8 KiB chunks instead of reading the whole archive into memory.
     */
    private fun sha256File(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(8192)
            while (true) { val read = input.read(buffer); if (read < 0) break; digest.update(buffer, 0, read) }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Builds a new formatter per call, in UTC with milliseconds and a literal Z.
     */
    private fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    companion object {
        // Import rejects any manifest whose format differs from this value.
        private const val FORMAT = "LK24H_NATIVE_ARCHIVE_A7"
        private const val MANIFEST = "manifest.json"
        private const val RECORDS = "records.ndjson"
        // Created under filesDir, the app's internal storage.
        private const val STAGING_FOLDER = "lk24h_native_archive_exports"
        // Used for both export and read-back, so the JSON keys of every record are these column
        // names.
        private const val COLUMNS = "record_key,canonical_key,domain,role,account_id,device_id,store_id,driver_id,entity_id,code,status,payment_status,payload_json,payload_checksum,full_page_relpath,full_page_checksum,source_revision,saved_at,schema_version"
    }
}
