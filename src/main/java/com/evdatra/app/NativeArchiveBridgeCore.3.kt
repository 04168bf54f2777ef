package com.evdatra.app

import android.content.Context
import android.content.ContentValues
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

class NativeArchiveBridgeCore(
    context: Context
) {
    private class BridgeException(val code: String, override val message: String) : IllegalArgumentException(message)

    companion object {
        private const val ERR_INVALID_JSON = "INVALID_JSON"
        private const val ERR_PAYLOAD_CORRUPT = "PAYLOAD_CORRUPT"
        private const val ERR_TOMBSTONE_ACTIVE = "LOCAL_TOMBSTONE_ACTIVE"
    }

    private val store = OfflineBridgeStore(context)
    private val mutationLock = Any()

    /**
     * Mutations share mutationLock, so two saves for the same record cannot interleave the file
     * write, the pointer update and the old-file delete. Reads do not take this lock.
     */
    fun saveFullPage(requestJson: String?): String = synchronized(mutationLock) {
        val raw = requestJson.orEmpty()
        val request = parse(raw) ?: return@synchronized failure(ERR_INVALID_JSON, UUID.randomUUID().toString(), "request_json_invalid")
        val id = requestId(request)
        val domain = request.optString("domain").trim()
        // Any domain other than "driver_trip", including a missing one, is checked against the
        // store gate. Here the domain defaults to "", while reads and verify default to
        // "store_order".
        val gateKey = if (domain == "driver_trip") "driver_archive_enabled" else "store_dual_write_shadow_enabled"
        if (!gate(gateKey)) return@synchronized locked("saveFullPage", id, gateKey)
        return@synchronized try {
            requireSession(request)
            val scope = scopeForWrite(request)
            val idempotencyKey = requiredText(request, "idempotency_key", 240)
            // A repeated request returns the response stored for its idempotency key.
            idempotencyReplay("saveFullPage", idempotencyKey, raw)?.let { return@synchronized it }
            val fullContent = if (scope.domain == "driver_trip") {
                // The limit is 32 × 1024 × 1024. The driver domain stores a JSON detail and every
                // other domain stores HTML.
                requiredRawText(request, "full_detail_json", 33554432)
            } else {
                requiredRawText(request, "full_page_html", 33554432)
            }
            if (scope.domain != "driver_trip") {
                // The page must be long enough and carry an <html tag near its start.
                if (fullContent.length < 800 || !fullContent.take(4096).lowercase(Locale.US).contains("<html")) {
                    throw BridgeException("FULL_PAGE_INVALID", "full_page_html_invalid")
                }
            } else {
                // The driver detail must parse as a JSON object, not just be non-empty text.
                runCatching { JSONObject(fullContent) }.getOrElse { throw BridgeException("FULL_DETAIL_INVALID", "full_detail_json_invalid") }
            }
            val bytes = fullContent.toByteArray(Charsets.UTF_8)
            // The checksum covers the UTF-8 bytes that get written. The caller's checksum may use
            // either hex case.
            val expectedChecksum = sha256(bytes)
            val actualChecksum = requiredSha256(request, if (scope.domain == "driver_trip") "full_detail_checksum" else "full_page_checksum")
            if (!expectedChecksum.equals(actualChecksum, ignoreCase = true)) {
                throw BridgeException("FULL_CONTENT_CHECKSUM_MISMATCH", "full_content_checksum_mismatch")
            }
            val db = store.writableDatabase
            // A tombstone blocks every rewrite until a manual restore.
            if (tombstoneExists(db, scope.recordKey)) throw BridgeException(ERR_TOMBSTONE_ACTIVE, "manual_restore_required")
            // Full content only attaches to an existing record whose payload still verifies. These
            // checks run before any file is written.
            val canonical = readRecord(db, scope.recordKey) ?: throw BridgeException("CANONICAL_RECORD_REQUIRED", "save_payload_before_full_content")
            if (!verifyPayload(canonical)) throw BridgeException(ERR_PAYLOAD_CORRUPT, "payload_must_verify_before_full_content")
            // The old path is captured before the write so it can be removed once the new pointer
            // is proven.
            val oldPath = canonical.optString("full_page_relpath")
            val write = getFileStore().writeAtomicVersioned(
                scope.recordKey,
                bytes,
                if (scope.domain == "driver_trip") "json" else "html"
            )
            // The database pointer only moves to a file that was read back and matched.
            if (!write.ok || !write.readbackVerified) throw BridgeException("FILE_WRITE_FAILED", write.error ?: "file_write_failed")
            db.beginTransaction()
            try {
                val values = ContentValues().apply {
                    put("full_page_relpath", write.relativePath)
                    put("full_page_checksum", write.checksum)
                    put("updated_at", nowIso())
                    put("verified_at", nowIso())
                    put("integrity_state", "COMPLETE_VERIFIED")
                    put("schema_version", 11)
                }
                // The update must touch exactly one row. Throwing here skips
                // setTransactionSuccessful, so endTransaction rolls the update back.
                if (db.update("native_archive_records", values, "record_key=?", arrayOf(scope.recordKey)) != 1) {
                    throw BridgeException("DB_UPDATE_FAILED", "full_content_pointer_update_failed")
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // The record is re-read after commit and the file is checked through the stored
            // pointer. A mismatch marks the record corrupt.
            val verified = readRecord(db, scope.recordKey) ?: throw BridgeException("READBACK_MISSING", "full_content_record_missing")
            if (!verifyFile(verified)) {
                markCorrupt(db, scope.recordKey, "FULL_CONTENT_READBACK_MISMATCH", expectedChecksum, "")
                throw BridgeException("FULL_CONTENT_READBACK_MISMATCH", "full_content_readback_failed")
            }
            // The old file is deleted only after the new one verifies and only when the path
            // changed. A failed delete does not fail the save.
            if (oldPath.isNotBlank() && oldPath != write.relativePath) runCatching { getFileStore().delete(oldPath) }
            upsertReceipt(db, scope, request.optString("source_page"), true, true, verified.optString("payload_checksum"), expectedChecksum, verified.optString("source_revision"))
            val response = success("FULL_CONTENT_SAVED_LOCAL_VERIFIED", id, dataFor(verified, true, true).put("full_content_bytes", bytes.size))
            // Only successful responses are remembered, so a failed request can be retried under
            // the same key.
            rememberIdempotency(db, "saveFullPage", idempotencyKey, raw, response)
            response
        } catch (t: Throwable) {
            throwableResponse(t, id)
        }
    }

    fun readCanonicalRecord(requestJson: String?): String = readRecordOperation(requestJson, includeFile = false, "readCanonicalRecord")

    fun readFullPage(requestJson: String?): String = readRecordOperation(requestJson, includeFile = true, "readFullPage")

    private fun readRecordOperation(requestJson: String?, includeFile: Boolean, operation: String): String {
        val request = parse(requestJson.orEmpty()) ?: return failure(ERR_INVALID_JSON, UUID.randomUUID().toString(), "request_json_invalid")
        val id = requestId(request)
        val gateKey = if (request.optString("domain", "store_order") == "driver_trip") "driver_native_replay_enabled" else "store_native_replay_enabled"
        if (!gate(gateKey)) return locked(operation, id, gateKey)
        return try {
            requireSession(request)
            val record = resolveRecordForRead(request)
            // Both reads reject a bad payload. File validity is reported separately in the data.
            if (!verifyPayload(record)) throw BridgeException(ERR_PAYLOAD_CORRUPT, "payload_readback_checksum_mismatch")
            val data = dataFor(record, true, verifyFile(record)).put("payload_json", record.getString("payload_json"))
            if (includeFile) {
                val relPath = record.optString("full_page_relpath")
                val checksum = record.optString("full_page_checksum")
                if (relPath.isBlank() || checksum.isBlank()) throw BridgeException("FULL_CONTENT_MISSING", "full_content_not_saved")
                val read = getFileStore().readVerified(relPath, checksum)
                val bytes = read.bytes
                if (!read.ok || bytes == null) {
                    // A failed replay read marks the record corrupt with the expected and observed
                    // checksums.
                    markCorrupt(store.writableDatabase, record.getString("record_key"), "FULL_CONTENT_REPLAY_VERIFY_FAILED", checksum, read.checksum)
                    throw BridgeException("FULL_CONTENT_CORRUPT", read.error ?: "full_content_read_failed")
                }
                if (record.optString("domain") == "driver_trip") data.put("full_detail_json", String(bytes, Charsets.UTF_8))
                else data.put("full_page_html", String(bytes, Charsets.UTF_8))
            }
            // Replay is recorded only for store_order records.
            if (record.optString("domain") == "store_order") {
                recordReplay(record, request.optString("source_page"), if (includeFile) "NATIVE_FILE" else "NATIVE_DB", true, verifyFile(record), false)
            }
            success(if (includeFile) "FULL_CONTENT_READ_VERIFIED" else "CANONICAL_RECORD_READ_VERIFIED", id, data)
        } catch (t: Throwable) {
            throwableResponse(t, id)
        }
    }

    fun verifyCanonicalRecord(requestJson: String?): String = synchronized(mutationLock) {
        val request = parse(requestJson.orEmpty()) ?: return@synchronized failure(ERR_INVALID_JSON, UUID.randomUUID().toString(), "request_json_invalid")
        val id = requestId(request)
        val domain = request.optString("domain", "store_order")
        val gateKey = if (domain == "driver_trip") "driver_archive_enabled" else "store_dual_write_shadow_enabled"
        if (!gate(gateKey)) return@synchronized locked("verifyCanonicalRecord", id, gateKey)
        return@synchronized try {
            requireSession(request)
            val record = resolveRecordForRead(request)
            val payloadOk = verifyPayload(record)
            val fileOk = verifyFile(record)
            // A valid file with an invalid payload still yields CORRUPT. The payload decides.
            val state = when {
                payloadOk && fileOk -> "COMPLETE_VERIFIED"
                payloadOk -> "PAYLOAD_VERIFIED"
                else -> "CORRUPT"
            }
            store.writableDatabase.execSQL(
                "UPDATE native_archive_records SET integrity_state=?,verified_at=?,updated_at=? WHERE record_key=?",
                arrayOf(state, nowIso(), nowIso(), record.getString("record_key"))
            )
            val scope = scopeFromRecord(record)
            upsertReceipt(store.writableDatabase, scope, request.optString("source_page"), payloadOk, fileOk, record.optString("payload_checksum"), record.optString("full_page_checksum"), record.optString("source_revision"))
            success("CANONICAL_RECORD_VERIFIED_LOCAL", id, dataFor(record, payloadOk, fileOk).put("verification_state", state))
        } catch (t: Throwable) {
            throwableResponse(t, id)
        }
    }

}
