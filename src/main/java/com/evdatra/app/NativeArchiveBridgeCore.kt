/*
 * Serves a web page's archive bridge: each public method takes a request as a JSON string, checks
 * a feature gate stored in SQLite, validates the session against the current top-level page, and
 * returns a JSON envelope built by success, failure or locked. Order data flows through
 * saveCanonicalRecord first (payload row, aliases, receipt), then saveFullPage (verified file plus
 * a pointer on that row). Reads, restores, proofs, deletes, maintenance and export or import then
 * work from that row and file. Mutating methods share mutationLock, and idempotency replay stores
 * their successful responses. Errors raised as BridgeException become failure envelopes.
 */
package com.evdatra.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.io.use
import org.json.JSONArray
import org.json.JSONObject

/**
 * The three providers are invoked on every use rather than cached: deviceIdProvider through
 * stableDeviceId, and the URL and token providers inside requireSession. A change in the host's
 * page or session therefore takes effect on the next request.
 */
class NativeArchiveBridgeCore(
    private val context: Context,
    private val store: OfflineBridgeStore,
    private val deviceIdProvider: () -> String,
    private val currentTopLevelUrlProvider: () -> String,
    private val sessionTokenProvider: () -> String,
) {
    /**
     * Gate names, size limits, admitted pages and role sets shared by the entry points; the gate
     * checks below pass the same gate strings as literals.
     */
    companion object {
        private const val DRIVER_GATE = "driver_archive_enabled"
        private const val DRIVER_REPLAY_GATE = "driver_native_replay_enabled"
        /**
         * Upper bound, in UTF-8 bytes, for payload_json in saveCanonicalRecord: 8 × 1024 × 1024.
         */
        private const val MAX_PAYLOAD_BYTES = 8388608
        private const val STORE_REPLAY_GATE = "store_native_replay_enabled"
        private const val STORE_RESTORE_GATE = "store_native_restore_enabled"
        private const val STORE_WRITE_GATE = "store_dual_write_shadow_enabled"

        // Pages allowed to call into the archive bridge
        private val ALLOWED_SOURCE_PAGES = setOf(
            "/store_orders.php",
            "/order_history.php",
            "/order_success.php",
            "/driver/orders.php",
            "/driver/history_order_driver.php",
            "/device_archive.php",
        )
        /**
         * Error codes reused by saveFullPage and readRecordOperation; other methods write the same
         * code strings inline, so a rename must cover both forms.
         */
        private const val ERR_INVALID_JSON = "INVALID_JSON"
        private const val ERR_PAYLOAD_CORRUPT = "PAYLOAD_CORRUPT"
        private const val ERR_TOMBSTONE_ACTIVE = "LOCAL_TOMBSTONE_ACTIVE"
        /**
         * Role sets decide which role values are admitted per domain in scopeForWrite,
         * resolveRecordForRead and listCanonicalRecords.
         */
        private val STORE_ROLES: Set<String> = NativeArchiveConstants.STORE_ROLES
        private val DRIVER_ROLES: Set<String> = NativeArchiveConstants.DRIVER_ROLES
        /**
         * Upper bound, in UTF-8 bytes, for state_json in setLocalState: 1024 × 1024.
         */
        private const val MAX_STATE_BYTES = 1024 * 1024
    }

    /**
     * Created on first use, so no NativeArchiveFileStore exists until a file operation or a health
     * check needs one; every later access returns the same instance.
     */
    private val fileStore by lazy { NativeArchiveFileStore(context) }
    /**
     * Gives the private accessor an explicit JVM method name; it returns the same lazily created
     * instance that fileStore does.
     */
    @JvmName("nativeArchiveFileStore")
    private fun getFileStore(): NativeArchiveFileStore = fileStore
    /**
     * Monitor for the entry points that change the database; while one thread holds it, the others
     * wait. Kotlin synchronized is reentrant, which lets reconcileIndexedDbToNative call
     * saveCanonicalRecord and saveFullPage while it already holds the lock.
     */
    private val mutationLock = Any()

    /**
     * Needs only a valid session, with no feature gate. It returns the trimmed provider id, or
     * DEVICE_ID_UNAVAILABLE when that id is blank.
     */
    fun getDeviceId(requestJson: String?): String {
        // No request id can be read from unparseable input, so the failure carries a fresh random
        // UUID. Null or blank input parses as an empty object and fails later in requireSession
        // instead.
        val request = parse(requestJson.orEmpty()) ?: return failure("INVALID_JSON", UUID.randomUUID().toString(), "request_json_invalid")
        val requestId = requestId(request)
        return runCatching {
            requireSession(request)
            success("DEVICE_ID", requestId, JSONObject().put("device_id", stableDeviceId()))
        }.getOrElse { throwableResponse(it, requestId) }
    }

    /**
     * Read-only report: schema status, file store health, live record counts, open integrity
     * events and the newest health snapshot.
     */
    fun getStorageHealth(requestJson: String?): String {
        val request = parse(requestJson.orEmpty()) ?: return failure("INVALID_JSON", UUID.randomUUID().toString(), "request_json_invalid")
        val requestId = requestId(request)
        return runCatching {
            requireSession(request)
            // The record counts exclude rows with local_deleted_at set. The integrity count covers
            // events whose resolved_at is still NULL.
            val db = store.readableDatabase
            success("STORAGE_HEALTH", requestId, JSONObject()
                .put("database", NativeArchiveSchema.status(db))
                .put("file_store", JSONObject(fileStore.health()))
                .put("record_count", scalarInt(db, "SELECT COUNT(*) FROM native_archive_records WHERE local_deleted_at IS NULL"))
                .put("store_record_count", scalarInt(db, "SELECT COUNT(*) FROM native_archive_records WHERE domain='store_order' AND local_deleted_at IS NULL"))
                .put("driver_record_count", scalarInt(db, "SELECT COUNT(*) FROM native_archive_records WHERE domain='driver_trip' AND local_deleted_at IS NULL"))
                .put("integrity_error_count", scalarInt(db, "SELECT COUNT(*) FROM native_archive_integrity_events WHERE resolved_at IS NULL"))
                .put("latest_health_snapshot", latestHealthSnapshot(db))
                .put("runtime_stage", "A9_BOUNDED_SCALE_RECOVERY_MAINTENANCE"))
        }.getOrElse { throwableResponse(it, requestId) }
    }

    // The saveCanonicalRecord write path. It signals bridge errors with the private BridgeException type.
    fun saveCanonicalRecord(requestJson: String?): String = synchronized(mutationLock) {
        // The unmodified request text is kept so idempotencyReplay and rememberIdempotency can
        // hash it.
        val raw = requestJson.orEmpty()
        val request = parse(raw) ?: return@synchronized failure("INVALID_JSON", UUID.randomUUID().toString(), "request_json_invalid")
        val operationId = requestId(request)
        val domain = request.optString("domain").trim()
        // Only the exact value "driver_trip" selects the driver gate. Blank or unknown domains
        // fall to the store gate and are rejected later by scopeForWrite with DOMAIN_NOT_ADMITTED.
        val gateKey = if (domain == "driver_trip") "driver_archive_enabled" else "store_dual_write_shadow_enabled"
        // The gate is checked before the session, so a disabled gate yields BRIDGE_RUNTIME_LOCKED
        // even for a request without a session token.
        if (!gate(gateKey)) return@synchronized locked("saveCanonicalRecord", operationId, gateKey)
        runCatching {
            requireSession(request)
            val scope = scopeForWrite(request)
            // The idempotency key is limited to 240 UTF-8 bytes after trimming.
            val idempotencyKey = requiredText(request, "idempotency_key", 240)
            // A repeat with the same key returns the stored response without re-checking the
            // payload. A key reused by another operation, or with different request content,
            // throws IDEMPOTENCY_CONFLICT.
            idempotencyReplay("saveCanonicalRecord", idempotencyKey, raw)?.let { return@synchronized it }
            
            // Read without trimming, because the checksum has to cover the exact text the page
            // hashed.
            val payloadJson = requiredRawText(request, "payload_json", MAX_PAYLOAD_BYTES)
            if (runCatching { JSONObject(payloadJson) }.isFailure) throw BridgeException("PAYLOAD_JSON_INVALID", "payload_json_invalid")
            // Lowercase hex SHA-256 of the UTF-8 payload. The caller's payload_checksum must be 64
            // hex characters and is compared case-insensitively.
            val payloadChecksum = sha256(payloadJson.toByteArray(Charsets.UTF_8))
            if (!payloadChecksum.equals(requiredSha256(request, "payload_checksum"), ignoreCase = true)) {
                throw BridgeException("PAYLOAD_CHECKSUM_MISMATCH", "payload_checksum_mismatch")
            }

            val db = store.writableDatabase
            // A tombstone left by deleteLocalRecord blocks rewriting unless manual_restore is true
            // and the confirmation equals "RESTORE_LOCAL:" plus the canonical key. For canonical
            // key K that is "RESTORE_LOCAL:K".
            if (tombstoneExists(db, scope.recordKey)) {
                val manual = request.optBoolean("manual_restore", false)
                val confirmation = request.optString("manual_restore_confirmation")
                if (!manual || confirmation != "RESTORE_LOCAL:${scope.canonicalKey}") {
                    throw BridgeException("LOCAL_TOMBSTONE_ACTIVE", "manual_restore_required")
                }
                // The tombstone is removed before the write transaction begins and on its own, so
                // it stays removed even if the record write that follows fails.
                db.delete("native_archive_tombstones", "record_key=?", arrayOf(scope.recordKey))
            }

            // readRecord leaves out NULL columns, so fields such as full_page_relpath read as ""
            // through optString when they are unset.
            val existing = readRecord(db, scope.recordKey)
            val sourceRevision = text(request, "source_revision", 240)
            var staleIgnored = false
            // isOlderRevision(incoming, stored): incoming "9" against stored "10" compares
            // numerically and is older, so nothing is written. The stale path still runs
            // read-back, the receipt and idempotency, and reports stale_revision_ignored=true.
            if (existing != null && isOlderRevision(sourceRevision, existing.optString("source_revision"))) {
                staleIgnored = true
            } else {
                // The record row and its aliases are committed together; any throw before
                // setTransactionSuccessful rolls both back.
                db.beginTransaction()
                try {
                    val now = nowIso()
                    val values = ContentValues().apply {
                        put("record_key", scope.recordKey); put("canonical_key", scope.canonicalKey)
                        put("domain", scope.domain); put("role", scope.role); put("account_id", scope.accountId)
                        // Blank store or driver ids become SQL NULL, which readRecord then leaves
                        // out of the row object.
                        put("device_id", scope.deviceId); if (scope.storeId.isBlank()) putNull("store_id") else put("store_id", scope.storeId)
                        if (scope.driverId.isBlank()) putNull("driver_id") else put("driver_id", scope.driverId)
                        put("entity_id", scope.entityId); put("code", text(request, "code", 240)); put("status", text(request, "status", 120))
                        put("payment_status", text(request, "payment_status", 120)); put("payload_json", payloadJson)
                        put("payload_checksum", payloadChecksum); put("source_revision", sourceRevision)
                        // saved_at keeps the first save time across rewrites, while updated_at
                        // moves to now.
                        put("saved_at", existing?.optString("saved_at", now) ?: now); put("updated_at", now); put("sync_state", "LOCAL_VERIFIED_NO_PROOF")
                        // A rewrite of a row that already points at a full-content file stays
                        // COMPLETE_VERIFIED. A first save, or a row without a file, is
                        // PAYLOAD_VERIFIED.
                        put("integrity_state", if ((existing?.optString("full_page_relpath") ?: "").isNotBlank()) "COMPLETE_VERIFIED" else "PAYLOAD_VERIFIED")
                        put("verified_at", now); put("schema_version", 11); put("idempotency_key", idempotencyKey)
                    }
                    // A new row must insert (insert does not return -1). An existing one must
                    // update exactly one row, matched by record_key.
                    val ok = if (existing == null) db.insert("native_archive_records", null, values) != -1L else db.update("native_archive_records", values, "record_key=?", arrayOf(scope.recordKey)) == 1
                    if (!ok) throw BridgeException("DB_WRITE_FAILED", "canonical_record_write_failed")
                    // Alias rows are written inside the same transaction, so a failed alias insert
                    // undoes the record write as well.
                    upsertAliases(db, scope, request.optJSONArray("aliases"), now); db.setTransactionSuccessful()
                } finally { db.endTransaction() }
            }
            // Verify read-back from DB
            val verified = readRecord(db, scope.recordKey) ?: throw BridgeException("READBACK_MISSING", "canonical_record_readback_missing")
            // verifyPayload also flags the row CORRUPT and logs an integrity event when the stored
            // checksum does not match.
            if (!verifyPayload(verified)) throw BridgeException("READBACK_CHECKSUM_MISMATCH", "payload_readback_checksum_mismatch")
            // This is false after a first save, since no full-content file exists until
            // saveFullPage runs.
            val fileVerified = verifyFile(verified)
            // Receipts go to the driver or store receipt table by domain; see upsertReceipt.
            upsertReceipt(db, scope, request.optString("source_page"), true, fileVerified, verified.optString("payload_checksum"), verified.optString("full_page_checksum"), verified.optString("source_revision"))
            
            // The response data is built from the read-back row plus the stale flag.
            val response = success("CANONICAL_RECORD_SAVED_LOCAL_VERIFIED", operationId, dataFor(verified, true, fileVerified).put("stale_revision_ignored", staleIgnored))
            // Only successful responses are stored. A failed attempt leaves no idempotency row, so
            // it can be retried with the same key.
            rememberIdempotency(db, "saveCanonicalRecord", idempotencyKey, raw, response)
            response
        }.getOrElse { throwableResponse(it, operationId) }
    }


    /**
     * Stores the full page (HTML for stores, JSON detail for drivers) as a verified file and
     * points the canonical row at it. The canonical row must already exist and verify, so
     * saveCanonicalRecord has to run first.
     */
    fun saveFullPage(requestJson: String?): String = synchronized(mutationLock) {
        val raw = requestJson.orEmpty()
        val request = parse(raw) ?: return@synchronized failure(ERR_INVALID_JSON, UUID.randomUUID().toString(), "request_json_invalid")
        val id = requestId(request)
        val domain = request.optString("domain").trim()
        val gateKey = if (domain == "driver_trip") "driver_archive_enabled" else "store_dual_write_shadow_enabled"
        if (!gate(gateKey)) return@synchronized locked("saveFullPage", id, gateKey)
        return@synchronized try {
            requireSession(request)
            val scope = scopeForWrite(request)
            val idempotencyKey = requiredText(request, "idempotency_key", 240)
            // A repeated request returns the response stored for its idempotency key.
            idempotencyReplay("saveFullPage", idempotencyKey, raw)?.let { return@synchronized it }
            // The content field depends on the domain. Either is capped at 33554432 UTF-8 bytes
            // (32 × 1024 × 1024) and kept untrimmed for hashing.
            val fullContent = if (scope.domain == "driver_trip") {
                requiredRawText(request, "full_detail_json", 33554432)
            } else {
                requiredRawText(request, "full_page_html", 33554432)
            }
            // HTML must be at least 800 characters and contain "<html" in its first 4096
            // characters, case-insensitively. A 700-character page fails; so does a long page
            // whose tag only appears after character 4096.
            if (scope.domain != "driver_trip") {
                // The page must be long enough and carry an <html tag near its start.
                if (fullContent.length < 800 || !fullContent.take(4096).lowercase(Locale.US).contains("<html")) {
                    throw BridgeException("FULL_PAGE_INVALID", "full_page_html_invalid")
                }
            } else {
                // Driver detail must parse as a JSON object; the parsed value is discarded, and
                // only the check matters.
                runCatching { JSONObject(fullContent) }.getOrElse { throw BridgeException("FULL_DETAIL_INVALID", "full_detail_json_invalid") }
            }
            val bytes = fullContent.toByteArray(Charsets.UTF_8)
            val expectedChecksum = sha256(bytes)
            // The checksum field name follows the domain: full_detail_checksum for drivers,
            // full_page_checksum for stores.
            val actualChecksum = requiredSha256(request, if (scope.domain == "driver_trip") "full_detail_checksum" else "full_page_checksum")
            if (!expectedChecksum.equals(actualChecksum, ignoreCase = true)) {
                throw BridgeException("FULL_CONTENT_CHECKSUM_MISMATCH", "full_content_checksum_mismatch")
            }
            val db = store.writableDatabase
            // Unlike saveCanonicalRecord, this path offers no manual-restore override; the
            // canonical record must be restored first.
            if (tombstoneExists(db, scope.recordKey)) throw BridgeException(ERR_TOMBSTONE_ACTIVE, "manual_restore_required")
            // CANONICAL_RECORD_REQUIRED enforces the save order: payload first, full content
            // second.
            val canonical = readRecord(db, scope.recordKey) ?: throw BridgeException("CANONICAL_RECORD_REQUIRED", "save_payload_before_full_content")
            // A payload that no longer matches its checksum blocks attaching content;
            // verifyPayload has already marked the row CORRUPT.
            if (!verifyPayload(canonical)) throw BridgeException(ERR_PAYLOAD_CORRUPT, "payload_must_verify_before_full_content")
            // The previous file path is captured before the pointer changes, so the old file can
            // be removed once the new one is verified.
            val oldPath = canonical.optString("full_page_relpath")
            // A new file is written for each call (the extension depends on the domain); the
            // relative path and checksum it returns are stored on the row.
            val write = getFileStore().writeAtomicVersioned(
                scope.recordKey,
                bytes,
                if (scope.domain == "driver_trip") "json" else "html"
            )
            // Both the write and the file store's own read-back must succeed before the database
            // is touched, so the row never points at an unverified file.
            if (!write.ok || !write.readbackVerified) throw BridgeException("FILE_WRITE_FAILED", write.error ?: "file_write_failed")
            // Only the pointer columns and states change; payload columns are left as they are.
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
                // Exactly one row must match the record key; zero means the row vanished after it
                // was read.
                if (db.update("native_archive_records", values, "record_key=?", arrayOf(scope.recordKey)) != 1) {
                    throw BridgeException("DB_UPDATE_FAILED", "full_content_pointer_update_failed")
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // The row is re-read so the file check uses the stored pointer, not the write result.
            val verified = readRecord(db, scope.recordKey) ?: throw BridgeException("READBACK_MISSING", "full_content_record_missing")
            // verifyFile re-reads the file against the stored checksum. On mismatch the row is
            // marked CORRUPT with the expected checksum and an empty actual checksum.
            if (!verifyFile(verified)) {
                markCorrupt(db, scope.recordKey, "FULL_CONTENT_READBACK_MISMATCH", expectedChecksum, "")
                throw BridgeException("FULL_CONTENT_READBACK_MISMATCH", "full_content_readback_failed")
            }
            // The old file is deleted only after the new pointer is committed and verified. Delete
            // errors are ignored, so a leftover file never fails the save.
            if (oldPath.isNotBlank() && oldPath != write.relativePath) runCatching { getFileStore().delete(oldPath) }
            // The receipt records full content as verified, with the checksum computed from the
            // bytes just written.
            upsertReceipt(db, scope, request.optString("source_page"), true, true, verified.optString("payload_checksum"), expectedChecksum, verified.optString("source_revision"))
            val response = success("FULL_CONTENT_SAVED_LOCAL_VERIFIED", id, dataFor(verified, true, true).put("full_content_bytes", bytes.size))
            // Stored under the saveFullPage operation name, so the same key cannot later be
            // replayed for saveCanonicalRecord.
            rememberIdempotency(db, "saveFullPage", idempotencyKey, raw, response)
            response
        } catch (t: Throwable) {
            throwableResponse(t, id)
        }
    }

    /**
     * Payload-only read: includeFile=false skips loading the file body, though the file is still
     * checked for the verified flag.
     */
    fun readCanonicalRecord(requestJson: String?): String = readRecordOperation(requestJson, includeFile = false, "readCanonicalRecord")

    /**
     * Full read: adds the stored HTML or JSON detail, read back and checked against its stored
     * checksum.
     */
    fun readFullPage(requestJson: String?): String = readRecordOperation(requestJson, includeFile = true, "readFullPage")

    /**
     * Shared body of both reads. It is not under mutationLock, yet it can still write: integrity
     * events on a checksum mismatch, and replay ledger rows for store orders.
     */
    private fun readRecordOperation(requestJson: String?, includeFile: Boolean, operation: String): String {
        val request = parse(requestJson.orEmpty()) ?: return failure(ERR_INVALID_JSON, UUID.randomUUID().toString(), "request_json_invalid")
        val id = requestId(request)
        // A missing domain counts as store_order for gate selection, matching the default in
        // resolveRecordForRead.
        val gateKey = if (request.optString("domain", "store_order") == "driver_trip") "driver_native_replay_enabled" else "store_native_replay_enabled"
        if (!gate(gateKey)) return locked(operation, id, gateKey)
        return try {
            requireSession(request)
            val record = resolveRecordForRead(request)
            // A payload mismatch fails the read and leaves the row marked CORRUPT.
            if (!verifyPayload(record)) throw BridgeException(ERR_PAYLOAD_CORRUPT, "payload_readback_checksum_mismatch")
            // The payload text itself is added to the common data block built by dataFor.
            val data = dataFor(record, true, verifyFile(record)).put("payload_json", record.getString("payload_json"))
            if (includeFile) {
                val relPath = record.optString("full_page_relpath")
                val checksum = record.optString("full_page_checksum")
                // A full read of a record that never had content saved fails with
                // FULL_CONTENT_MISSING rather than returning an empty body.
                if (relPath.isBlank() || checksum.isBlank()) throw BridgeException("FULL_CONTENT_MISSING", "full_content_not_saved")
                val read = getFileStore().readVerified(relPath, checksum)
                val bytes = read.bytes
                // A failed read or missing bytes marks the row CORRUPT, logging both the stored
                // and the read checksum.
                if (!read.ok || bytes == null) {
                    markCorrupt(store.writableDatabase, record.getString("record_key"), "FULL_CONTENT_REPLAY_VERIFY_FAILED", checksum, read.checksum)
                    throw BridgeException("FULL_CONTENT_CORRUPT", read.error ?: "full_content_read_failed")
                }
                // The content key in the response follows the record's domain: full_detail_json
                // for drivers, full_page_html otherwise.
                if (record.optString("domain") == "driver_trip") data.put("full_detail_json", String(bytes, Charsets.UTF_8))
                else data.put("full_page_html", String(bytes, Charsets.UTF_8))
            }
            // Replay ledger rows are written for store orders only; driver reads leave no ledger
            // trace.
            if (record.optString("domain") == "store_order") {
                recordReplay(record, request.optString("source_page"), if (includeFile) "NATIVE_FILE" else "NATIVE_DB", true, verifyFile(record), false)
            }
            success(if (includeFile) "FULL_CONTENT_READ_VERIFIED" else "CANONICAL_RECORD_READ_VERIFIED", id, data)
        } catch (t: Throwable) {
            throwableResponse(t, id)
        }
    }

    /**
     * Re-checks the payload and file, then writes the resulting integrity state and a receipt.
     */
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
            // File success without payload success still yields CORRUPT; the payload check decides
            // first.
            val state = when {
                payloadOk && fileOk -> "COMPLETE_VERIFIED"
                payloadOk -> "PAYLOAD_VERIFIED"
                else -> "CORRUPT"
            }
            // Both verified_at and updated_at are refreshed, each from its own nowIso call.
            store.writableDatabase.execSQL(
                "UPDATE native_archive_records SET integrity_state=?,verified_at=?,updated_at=? WHERE record_key=?",
                arrayOf(state, nowIso(), nowIso(), record.getString("record_key"))
            )
            // The scope is rebuilt from the stored row, so the receipt uses its stored ids, not
            // request fields.
            val scope = scopeFromRecord(record)
            upsertReceipt(store.writableDatabase, scope, request.optString("source_page"), payloadOk, fileOk, record.optString("payload_checksum"), record.optString("full_page_checksum"), record.optString("source_revision"))
            // dataFor uses the row as it was read before the update, while the verification flags
            // and state come from this run.
            success("CANONICAL_RECORD_VERIFIED_LOCAL", id, dataFor(record, payloadOk, fileOk).put("verification_state", state))
        } catch (t: Throwable) {
            throwableResponse(t, id)
        }
    }


    /**
     * Keyset-paginated listing of live records for one account on this device, in one of two sort
     * orders.
     */
    fun listCanonicalRecords(requestJson: String?): String {
        val request = parse(requestJson.orEmpty()) ?: return failure(
            "INVALID_JSON",
            UUID.randomUUID().toString(),
            "request_json_invalid"
        )
        val requestId = requestId(request)
        val domain = request.optString("domain", "store_order")
        // The gate is picked before the domain is validated; unknown domains use the store gate
        // and are then rejected.
        val gateName = when (domain) {
            "driver_trip" -> "driver_native_replay_enabled"
            else -> "store_native_replay_enabled"
        }
        if (!gate(gateName)) return locked("listCanonicalRecords", requestId, gateName)
        return try {
            requireSession(request)
            // Only the two known domains pass; anything else fails after the session check with
            // DOMAIN_NOT_ADMITTED.
            if (domain !in setOf("store_order", "driver_trip")) {
                throw BridgeException("DOMAIN_NOT_ADMITTED", "domain_invalid")
            }
            val accountId = requiredText(request, "account_id", 160)
            // The device is always this device's stable id, so one device cannot list another
            // device's rows.
            val deviceId = stableDeviceId()
            val role = text(request, "role", 40).lowercase(Locale.US)
            val allowedRoles = if (domain == "driver_trip") DRIVER_ROLES else STORE_ROLES
            // A blank role lists every role; a non-blank role must belong to the domain's role
            // set.
            if (role.isNotBlank() && role !in allowedRoles) throw BridgeException("ROLE_NOT_ADMITTED", "role_invalid")
            val afterRecordKey = text(request, "after_record_key", 500)
            // limit is clamped: 0 becomes 1, 500 becomes 100, and a missing value gives 50.
            val limit = request.optInt("limit", 50).coerceIn(1, 100)
            // Any case of "updated_at_desc" selects newest-first order; anything else sorts by
            // record_key ascending.
            val orderByUpdatedAt = request.optString("order_by").equals("updated_at_desc", ignoreCase = true)
            val cursorUpdatedAt = text(request, "cursor_updated_at", 80)
            val cursorRecordKey = text(request, "cursor_record_key", 500)
            // The bound values are appended in the same order as the ? placeholders added to
            // clause below.
            val args = mutableListOf(domain, accountId, deviceId)
            val clause = StringBuilder("domain=? AND account_id=? AND device_id=? AND local_deleted_at IS NULL")
            if (role.isNotBlank()) {clause.append(" AND role=?"); args.add(role)}
            // Keyset pagination: (updated_at, record_key) cursor when newest-first, record_key cursor otherwise.
            if (orderByUpdatedAt && cursorUpdatedAt.isNotBlank() && cursorRecordKey.isNotBlank()) {
                // Newest-first cursor: with cursor values U and R, a row is returned if
                // updated_at<U, or updated_at=U and record_key<R. This breaks ties between rows
                // with the same timestamp.
                clause.append(" AND (updated_at<? OR (updated_at=? AND record_key<?))")
                args.add(cursorUpdatedAt); args.add(cursorUpdatedAt); args.add(cursorRecordKey)
            } else if (!orderByUpdatedAt && afterRecordKey.isNotBlank()) {
                // Ascending cursor: a row is returned only if its record_key is strictly after the
                // last key of the previous page.
                clause.append(" AND record_key>?")
                args.add(afterRecordKey)
            }
            val rows = JSONArray()
            var next = ""
            var nextUpdated = ""
            // Each order ends with record_key, so both pagination modes step through a total
            // order.
            val order = if (orderByUpdatedAt) "updated_at DESC, record_key DESC" else "record_key ASC"
            // Only fixed SQL fragments enter the text; user values go through bound args, and
            // LIMIT is the clamped integer.
            store.readableDatabase.rawQuery(
                """
                SELECT record_key,canonical_key,role,store_id,driver_id,entity_id,code,status,payment_status,
                payload_checksum,full_page_checksum,source_revision,updated_at,integrity_state,sync_state
                FROM native_archive_records WHERE $clause ORDER BY $order LIMIT $limit
                """.trimIndent(),
                args.toTypedArray()
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // These end up holding the last row's key and updated_at, which form the next
                    // page's cursor.
                    next = cursor.getString(0)
                    nextUpdated = cursor.getString(12)
                    rows.put(JSONObject()
                        .put("record_key", cursor.getString(0))
                        .put("canonical_key", cursor.getString(1))
                        .put("role", cursor.getString(2))
                        .put("store_id", cursor.getString(3))
                        .put("driver_id", cursor.getString(4))
                        .put("entity_id", cursor.getString(5))
                        .put("code", cursor.getString(6))
                        .put("status", cursor.getString(7))
                        .put("payment_status", cursor.getString(8))
                        .put("payload_checksum", cursor.getString(9))
                        .put("full_content_checksum", cursor.getString(10))
                        .put("source_revision", cursor.getString(11))
                        .put("updated_at", cursor.getString(12))
                        .put("integrity_state", cursor.getString(13))
                        .put("sync_state", cursor.getString(14))
                    )
                }
            }
            // Both key cursors carry the last row's record_key, and both are "" when the page is
            // empty. The caller passes them back unchanged.
            success("CANONICAL_RECORDS_LISTED", requestId, JSONObject()
                .put("rows", rows)
                .put("next_after_record_key", next)
                .put("next_cursor_updated_at", nextUpdated)
                .put("next_cursor_record_key", next)
                .put("order_by", if (orderByUpdatedAt) "updated_at_desc" else "record_key_asc")
                .put("limit", limit))
        } catch (throwable: Throwable) {
            throwableResponse(throwable, requestId)
        }
    }

    /**
     * Returns a verified bundle (payload and, when it verifies, full content) for the page to
     * reload into its IndexedDB; the native data is not changed.
     */
    fun restoreNativeToIndexedDb(requestJson: String?): String {
        val request = parse(requestJson.orEmpty()) ?: return failure(
            "INVALID_JSON",
            UUID.randomUUID().toString(),
            "request_json_invalid"
        )
        val requestId = requestId(request)
        val domain = request.optString("domain", "store_order")
        // Store restores use their own restore gate, while driver restores share the driver replay
        // gate.
        val gateName = when (domain) {
            "driver_trip" -> "driver_native_replay_enabled"
            else -> "store_native_restore_enabled"
        }
        if (!gate(gateName)) return locked("restoreNativeToIndexedDb", requestId, gateName)
        return try {
            requireSession(request)
            val record = resolveRecordForRead(request)
            // The payload must verify; a mismatch fails the restore and marks the row CORRUPT.
            if (!verifyPayload(record)) throw BridgeException("PAYLOAD_CORRUPT", "payload_readback_checksum_mismatch")
            val data = dataFor(record, payloadOk = true, fileOk = verifyFile(record))
                .put("payload_json", record.getString("payload_json"))
                .put("restore_only", true)
            val rel = record.optString("full_page_relpath")
            val checksum = record.optString("full_page_checksum")
            // Full content is optional here. Records without a pointer restore with the payload
            // only.
            if (rel.isNotBlank() && checksum.isNotBlank()) {
                val read = getFileStore().readVerified(rel, checksum)
                // Content that fails verification is left out silently, with no CORRUPT mark.
                // full_content_verified in data tells the caller it is missing.
                read.bytes?.takeIf { read.ok }?.let {
                    if (domain == "driver_trip") {
                        data.put("full_detail_json", String(it, Charsets.UTF_8))
                    } else {
                        data.put("full_page_html", String(it, Charsets.UTF_8))
                    }
                }
            }
            // The replay row is written with restored_indexeddb=1 and source NATIVE_TO_INDEXEDDB.
            if (domain == "store_order") {
                recordReplay(record, request.optString("source_page"), "NATIVE_TO_INDEXEDDB", true, verifyFile(record), true)
            }
            success("NATIVE_RESTORE_BUNDLE_VERIFIED", requestId, data)
        } catch (throwable: Throwable) {
            throwableResponse(throwable, requestId)
        }
    }

    /**
     * Removes one local record and its dependent rows, leaves a tombstone that blocks re-saving,
     * then tries to delete its file. Each deletion is logged in the delete ledger.
     */
    fun deleteLocalRecord(requestJson: String?): String = synchronized(mutationLock) {
        val request = parse(requestJson.orEmpty()) ?: return@synchronized failure(
            "INVALID_JSON",
            UUID.randomUUID().toString(),
            "request_json_invalid"
        )
        val requestId = requestId(request)
        // Deletion has its own gate, independent of the domain.
        if (!gate("local_delete_enabled")) return@synchronized locked("deleteLocalRecord", requestId, "local_delete_enabled")
        try {
            requireSession(request)
            // The caller must state that the server copy is gone; without server_row_missing=true
            // nothing is deleted.
            if (!request.optBoolean("server_row_missing", false)) throw BridgeException("SERVER_ROW_STILL_PRESENT", "local_delete_requires_server_row_missing")
            val record = resolveRecordForRead(request)
            val canonicalKey = record.getString("canonical_key")
            // The confirmation must be "DELETE_LOCAL:" followed by the stored canonical key. For
            // key K that is "DELETE_LOCAL:K".
            if (request.optString("explicit_confirmation") != "DELETE_LOCAL:$canonicalKey") throw BridgeException("DELETE_CONFIRMATION_REQUIRED", "explicit_local_delete_confirmation_required")
            val key = record.getString("record_key")
            val rel = record.optString("full_page_relpath")
            val timestamp = nowIso()
            val writableDatabase = store.writableDatabase
            writableDatabase.beginTransaction()
            try {
                // The tombstone is written first, with manual_restore_required=1, replacing any
                // conflicting tombstone. That flag is what tombstoneExists looks for.
                if (writableDatabase.insertWithOnConflict("native_archive_tombstones", null, ContentValues().apply {
                    put("record_key", key); put("canonical_key", canonicalKey); put("role", record.getString("role")); put("account_id", record.getString("account_id")); put("device_id", record.getString("device_id")); put("deleted_at", timestamp); put("reason", "user_explicit_local_delete_server_missing"); put("manual_restore_required", 1); put("schema_version", 6)
                }, SQLiteDatabase.CONFLICT_REPLACE) == -1L) throw BridgeException("TOMBSTONE_WRITE_FAILED", "tombstone_write_failed")
                // Alias, outbox, local state and both receipt tables are cleared in the same
                // transaction as the record.
                writableDatabase.delete("native_archive_aliases", "record_key=?", arrayOf(key))
                writableDatabase.delete("native_archive_outbox", "record_key=?", arrayOf(key))
                writableDatabase.delete("native_archive_local_state", "record_key=?", arrayOf(key))
                writableDatabase.delete("native_archive_shadow_receipts", "record_key=?", arrayOf(key))
                writableDatabase.delete("native_archive_driver_receipts", "record_key=?", arrayOf(key))
                // Idempotency rows whose stored response text contains the record key are removed,
                // so an old key no longer replays a response for a record that is gone.
                writableDatabase.delete("native_archive_bridge_idempotency", "response_json LIKE ?", arrayOf("%$key%"))
                // The record row goes last; an exception before commit restores every row deleted
                // above.
                writableDatabase.delete("native_archive_records", "record_key=?", arrayOf(key))
                writableDatabase.setTransactionSuccessful()
            } finally { writableDatabase.endTransaction() }
            // The file is deleted after the database commit; a blank path counts as deleted, and
            // any error counts as not deleted.
            val fileDeleted = if (rel.isBlank()) true else try { getFileStore().delete(rel) } catch (ignored: Throwable) { false }
            // A ledger row is written for every deletion, including whether the file went. Its
            // failure returns an error even though the metadata is already gone.
            if (writableDatabase.insert("native_archive_local_delete_ledger", null, ContentValues().apply {
                put("delete_id", UUID.randomUUID().toString()); put("record_key", key); put("canonical_key", canonicalKey); put("domain", record.getString("domain")); put("role", record.getString("role")); put("account_id", record.getString("account_id")); put("device_id", record.getString("device_id")); put("server_row_missing", 1); put("metadata_deleted", 1); put("file_deleted", if (fileDeleted) 1 else 0); put("deleted_at", timestamp); put("server_mutation", 0)
            }) == -1L) throw BridgeException("DELETE_LEDGER_WRITE_FAILED", "delete_ledger_write_failed")
            // A file that could not be removed is kept in the recovery index for a later retry.
            if (!fileDeleted && rel.isNotBlank()) writableDatabase.insertWithOnConflict("native_archive_recovery_index", null, ContentValues().apply {
                // The recovery key is "orphan:" plus the record key, so repeated failures replace
                // one entry instead of adding more.
                put("recovery_key", "orphan:$key"); put("record_key", key); put("relative_path", rel); put("recovery_state", "ORPHAN_AFTER_LOCAL_DELETE"); put("detail_json", JSONObject().put("delete_retry_required", true).toString()); put("first_seen_at", timestamp); put("last_checked_at", timestamp)
            }, SQLiteDatabase.CONFLICT_REPLACE)
            // tombstone_active=true tells the page that saving this record again needs a manual
            // restore.
            success("LOCAL_RECORD_DELETED_TOMBSTONED", requestId, JSONObject().put("record_key", key).put("canonical_key", canonicalKey).put("metadata_deleted", true).put("file_deleted", fileDeleted).put("tombstone_active", true).put("server_mutation", false))
        } catch (throwable: Throwable) {
            throwableResponse(throwable, requestId)
        }
    }

    // The members below cover the local-state read and write,
    // the IndexedDB reconcile batch, and the archive export and import entry points.
    fun setLocalState(requestJson: String?): String = synchronized(mutationLock) {
        // No gate is checked, but the target record must resolve for this account and device
        // before state is stored.
        val request = parse(requestJson ?: "") ?: return failure("INVALID_JSON", UUID.randomUUID().toString(), "request_json_invalid")
        val requestId = requestId(request)
        try {
            requireSession(request)
            val record = resolveRecordForRead(request)
            val stateKey = requiredText(request, "state_key", 120)
            // Limited to 1 MiB of UTF-8 and must parse as a JSON object; it is stored untrimmed.
            val stateJson = requiredRawText(request, "state_json", MAX_STATE_BYTES)
            runCatching { JSONObject(stateJson) }.getOrElse { throw BridgeException("STATE_JSON_INVALID", "state_json_invalid") }
            val updatedAt = nowIso()
            val values = ContentValues().apply {
                put("record_key", record.getString("record_key"))
                put("state_key", stateKey)
                put("state_json", stateJson)
                // Without a caller-supplied state_revision, the current epoch milliseconds are
                // used.
                put("state_revision", request.optLong("state_revision", System.currentTimeMillis()))
                put("updated_at", updatedAt)
            }
            // CONFLICT_REPLACE overwrites any existing row that conflicts with the new one.
            if (store.writableDatabase.insertWithOnConflict("native_archive_local_state", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1L) throw BridgeException("STATE_WRITE_FAILED", "local_state_write_failed")
            success("LOCAL_STATE_SAVED", requestId, JSONObject().put("record_key", record.getString("record_key")).put("state_key", stateKey).put("updated_at", updatedAt))
        } catch (error: Throwable) {
            throwableResponse(error, requestId)
        }
    }

    /**
     * Reads one saved state entry for a resolved record; no gate is checked, and the mutation lock
     * is not taken.
     */
    fun getLocalState(requestJson: String?): String {
        val request = parse(requestJson ?: "") ?: return failure("INVALID_JSON", UUID.randomUUID().toString(), "request_json_invalid")
        val requestId = requestId(request)
        return try {
            requireSession(request)
            val record = resolveRecordForRead(request)
            val stateKey = requiredText(request, "state_key", 120)
            // A missing entry throws LOCAL_STATE_NOT_FOUND from inside use, which still closes the
            // cursor.
            val state = store.readableDatabase.rawQuery("SELECT state_json,state_revision,updated_at FROM native_archive_local_state WHERE record_key=? AND state_key=? LIMIT 1", arrayOf(record.getString("record_key"), stateKey)).use { cursor ->
                if (!cursor.moveToFirst()) throw BridgeException("LOCAL_STATE_NOT_FOUND", "local_state_not_found")
                JSONObject().put("record_key", record.getString("record_key")).put("state_key", stateKey).put("state_json", cursor.getString(0)).put("state_revision", cursor.getLong(1)).put("updated_at", cursor.getString(2))
            }
            success("LOCAL_STATE_READ", requestId, state)
        } catch (error: Throwable) {
            throwableResponse(error, requestId)
        }
    }

    /**
     * Replays up to ten records from the page's IndexedDB through saveCanonicalRecord and, when
     * content is present, saveFullPage, collecting one result per item.
     */
    fun reconcileIndexedDbToNative(requestJson: String?): String = synchronized(mutationLock) {
        val request = parse(requestJson ?: "") ?: return failure("INVALID_JSON", UUID.randomUUID().toString(), "request_json_invalid")
        val requestId = requestId(request)
        try {
            requireSession(request)
            val records = request.optJSONArray("records") ?: throw BridgeException("FIELD_REQUIRED", "records required")
            // A batch needs 1 to 10 records; 0 or 11 rejects the whole call before anything is
            // saved.
            if (records.length() < 1 || records.length() > 10) throw BridgeException("BATCH_LIMIT_INVALID", "records batch must be 1..10")
            val results = JSONArray()
            var saved = 0
            var failed = 0
            for (index in 0 until records.length()) {
                val item = records.optJSONObject(index)
                // A non-object entry counts as failed and processing moves on to the next index.
                if (item == null) {
                    failed++
                    results.put(JSONObject().put("index", index).put("ok", false).put("code", "RECORD_INVALID"))
                    continue
                }
                // Each item inherits the batch's session token and source page, so the nested save
                // passes its own requireSession check.
                item.put("bridge_session_token", request.getString("bridge_session_token"))
                item.put("source_page", request.getString("source_page"))
                // Items without a request id get "reconcile:<batch id>:<index>", so results trace
                // back to their position.
                item.put("request_id", item.optString("request_id").ifBlank { "reconcile:$requestId:$index" })
                // The nested call runs on this thread while mutationLock is held; reentrancy lets
                // it enter. An unparseable response becomes SAVE_RESPONSE_INVALID.
                val recordResult = parse(saveCanonicalRecord(item.toString())) ?: JSONObject().put("ok", false).put("code", "SAVE_RESPONSE_INVALID")
                // Full content is saved only after the record save succeeded and the item carries
                // full_page_html or full_detail_json.
                val fullResult = if (recordResult.optBoolean("ok") && (item.has("full_page_html") || item.has("full_detail_json"))) {
                    // This throw ends the whole batch with a failure; items saved at earlier
                    // indexes stay saved.
                    if (!item.has("idempotency_key_full")) throw BridgeException("FIELD_REQUIRED", "idempotency_key_full required for full content")
                    // Full content uses idempotency_key_full as its key, so it is deduplicated
                    // apart from the record save.
                    val fullRequest = JSONObject(item.toString()).put("idempotency_key", item.getString("idempotency_key_full")).put("request_id", "reconcile-full:$requestId:$index")
                    parse(saveFullPage(fullRequest.toString())) ?: JSONObject().put("ok", false).put("code", "FULL_RESPONSE_INVALID")
                } else null
                // An item counts as saved only when the record save and any content save both
                // succeeded.
                val ok = recordResult.optBoolean("ok") && (fullResult == null || fullResult.optBoolean("ok"))
                if (ok) saved++ else failed++
                results.put(JSONObject().put("index", index).put("ok", ok).put("record", recordResult).put("full_content", fullResult ?: JSONObject.NULL))
            }
            // processed equals the batch length, including entries that were not objects.
            success("INDEXEDDB_RECONCILE_BATCH_COMPLETE", requestId, JSONObject().put("processed", records.length()).put("saved", saved).put("failed", failed).put("results", results).put("bounded", true).put("server_mutation", false))
        } catch (error: Throwable) {
            throwableResponse(error, requestId)
        }
    }

    /**
     * Exports the account's records on this device through NativeArchiveTransfer, optionally
     * filtered by domain and role; blank filters are passed as blank.
     */
    fun exportArchive(requestJson: String?): String = synchronized(mutationLock) {
        val request = parse(requestJson ?: "") ?: return failure("INVALID_JSON", UUID.randomUUID().toString(), "request_json_invalid")
        val requestId = requestId(request)
        if (!gate("export_enabled")) return locked("exportArchive", requestId, "export_enabled")
        try {
            requireSession(request)
            val accountId = requiredText(request, "account_id", 160)
            val domain = text(request, "domain", 40)
            val role = text(request, "role", 40)
            // A failed transfer result is rethrown as BridgeException carrying the transfer's own
            // code and error.
            val result = NativeArchiveTransfer(context, store.writableDatabase, getFileStore()).export(accountId, stableDeviceId(), domain, role)
            if (!result.ok) throw BridgeException(result.code, result.error)
            return success(result.code, requestId, result.data.put("local_only", true).put("server_mutation", false))
        } catch (error: Throwable) {
            return throwableResponse(error, requestId)
        }
    }

    /**
     * Imports an archive file from archive_path (up to 2048 bytes) into local storage for this
     * account and device.
     */
    fun importArchive(requestJson: String?): String = synchronized(mutationLock) {
        val request = parse(requestJson ?: "") ?: return failure("INVALID_JSON", UUID.randomUUID().toString(), "request_json_invalid")
        val requestId = requestId(request)
        if (!gate("import_enabled")) return locked("importArchive", requestId, "import_enabled")
        try {
            requireSession(request)
            val accountId = requiredText(request, "account_id", 160)
            val archivePath = requiredText(request, "archive_path", 2048)
            // Requests asking to send the import to the server are refused before the transfer is
            // built.
            if (request.optBoolean("send_to_server", false)) throw BridgeException("SERVER_IMPORT_FORBIDDEN", "import_is_local_only")
            val result = NativeArchiveTransfer(context, store.writableDatabase, getFileStore()).import(archivePath, accountId, stableDeviceId())
            if (!result.ok) throw BridgeException(result.code, result.error)
            return success(result.code, requestId, result.data.put("local_only", true).put("server_mutation", false))
        } catch (error: Throwable) {
            return throwableResponse(error, requestId)
        }
    }

    /**
     * Signs a report-only proof that a record's payload and full content verified locally, and
     * stores it in the signed proof ledger.
     */
    fun createRetentionProof(requestJson: String?): String {
        return synchronized(mutationLock) {
            val request = parse(requestJson.orEmpty())
                ?: return failure("INVALID_JSON", UUID.randomUUID().toString(), "request_json_invalid")
            val requestId = requestId(request)
            if (!gate("proof_signing_enabled")) {
                return locked("createRetentionProof", requestId, "proof_signing_enabled")
            }
            return runCatching {
                requireSession(request)
                val record = resolveRecordForRead(request)

                // Signing is allowed only after both payload and full-content verification passed.
                val payloadOk = verifyPayload(record)
                // Signing requires both checks to pass, not just a payload check.
                val contentOk = verifyFile(record)
                if (!payloadOk || !contentOk) {
                    throw BridgeException(
                        "LOCAL_ARCHIVE_NOT_COMPLETE",
                        "signed_proof_requires_verified_payload_and_full_content"
                    )
                }

                // Both the stored device id and any device id in the request must equal this
                // device's stable id.
                val device = stableDeviceId()
                // The record must belong to this device, and a requested device id must match it too.
                if (record.getString("device_id") != device) {
                    throw BridgeException("DEVICE_SCOPE_MISMATCH", "record_device_scope_mismatch")
                }
                val reqDeviceId = text(request, "device_id", 200)
                if (reqDeviceId.isNotBlank() && reqDeviceId != device) {
                    throw BridgeException("DEVICE_SCOPE_MISMATCH", "request_device_scope_mismatch")
                }

                // Challenge id, nonce and expiry window are validated before anything is signed.
                val challengeId = requiredText(request, "challenge_id", 64)
                // challenge_id must be exactly 36 characters from hex digits and hyphens.
                if (!Regex("^[0-9a-fA-F-]{36}$").matches(challengeId)) {
                    throw BridgeException("CHALLENGE_ID_INVALID", "challenge_id_invalid")
                }
                val challengeNonce = requiredText(request, "challenge_nonce", 160)
                // The nonce must be 32 to 160 characters of letters, digits, underscore or hyphen.
                if (!Regex("^[A-Za-z0-9_-]{32,160}$").matches(challengeNonce)) {
                    throw BridgeException("CHALLENGE_NONCE_INVALID", "challenge_nonce_invalid")
                }
                val challengeExpiresAt = requiredText(request, "challenge_expires_at", 64)
                // Expiry is parsed as UTC; see parseUtcMillis for the accepted formats.
                val expMs = parseUtcMillis(challengeExpiresAt)
                val nowMs = System.currentTimeMillis()
                // The expiry must lie between 5 minutes ago and 20 minutes ahead. With now at T,
                // T−3 minutes and T+15 minutes pass; T−6 and T+25 are rejected.
                if (expMs < nowMs - 5 * 60_000L || expMs - nowMs > 20 * 60_000L) {
                    throw BridgeException("CHALLENGE_EXPIRED_OR_INVALID", "challenge_expiry_invalid")
                }

                val sourcePage = requiredText(request, "source_page", 120)
                val verifiedAt = nowIso()
                // The insertion order of this map is the order the signer receives; it is copied
                // into a LinkedHashMap to keep that order.
                val field = linkedMapOf(
                    "challenge_id" to challengeId,
                    "challenge_nonce" to challengeNonce,
                    "challenge_expires_at" to challengeExpiresAt,
                    "domain" to record.getString("domain"),
                    "role" to record.getString("role"),
                    "account_id" to record.getString("account_id"),
                    "device_id" to device,
                    "canonical_key" to record.getString("canonical_key"),
                    "entity_id" to record.getString("entity_id"),
                    "payload_checksum" to record.getString("payload_checksum"),
                    "full_content_checksum" to record.getString("full_page_checksum"),
                    "source_revision" to record.optString("source_revision"),
                    "payload_verified" to "1",
                    "full_content_verified" to "1",
                    "readback_verified" to "1",
                    "source_page" to sourcePage,
                    "verified_at" to verifiedAt
                )
                // The signer returns the serialized payload, its checksum, the signature, the
                // public key and its fingerprint, all of which are stored or returned below.
                val signed = NativeArchiveProofSigner().sign(LinkedHashMap(field))

                val proofId = UUID.randomUUID().toString()
                val now = nowIso()
                val values = ContentValues().apply {
                    put("local_proof_id", proofId)
                    put("record_key", record.getString("record_key"))
                    put("canonical_key", record.getString("canonical_key"))
                    put("domain", record.getString("domain"))
                    put("role", record.getString("role"))
                    put("account_id", record.getString("account_id"))
                    put("device_id", device)
                    put("challenge_id", challengeId)
                    // Only a SHA-256 of the nonce goes into the ledger; the signed payload still
                    // carries the nonce itself.
                    put("challenge_nonce_checksum", sha256(challengeNonce.toByteArray(Charsets.UTF_8)))
                    put("challenge_expires_at", challengeExpiresAt)
                    put("source_page", sourcePage)
                    put("key_fingerprint", signed.keyFingerprint)
                    put("payload_checksum", record.getString("payload_checksum"))
                    put("full_content_checksum", record.getString("full_page_checksum"))
                    put("source_revision", record.optString("source_revision"))
                    put("signed_payload_checksum", signed.payloadChecksum)
                    put("signature_b64", signed.signatureB64)
                    put("verification_state", "SIGNED_LOCAL_REPORT_ONLY")
                    put("created_at", now)
                    put("updated_at", now)
                    // The stored flags stay 0: the proof is a local report and grants neither
                    // retention nor server deletion.
                    put("proof_retention_eligible", 0)
                    put("server_delete_allowed", 0)
                    put("server_mutation", 0)
                }
                // CONFLICT_ABORT: a ledger insert returning -1 fails the request, so no proof is
                // returned without its ledger row.
                if (store.writableDatabase.insertWithOnConflict(
                        "native_archive_signed_proofs", null, values, SQLiteDatabase.CONFLICT_ABORT
                    ) == -1L
                ) {
                    throw BridgeException("SIGNED_PROOF_LEDGER_FAILED", "signed_proof_ledger_write_failed")
                }

                // The response repeats the signed fields outside the signed payload; the signature
                // covers only signed.payload.
                val proof = JSONObject()
                    .put("local_proof_id", proofId)
                    .put("proof_version", "LK24H_NATIVE_ARCHIVE_PROOF_V1")
                    .put("signed_payload", signed.payload)
                    .put("signed_payload_checksum", signed.payloadChecksum)
                    .put("signature_b64", signed.signatureB64)
                    .put("public_key_pem", signed.publicKeyPem)
                    .put("key_fingerprint", signed.keyFingerprint)
                    .put("challenge_id", challengeId)
                    .put("challenge_expires_at", challengeExpiresAt)
                    .put("domain", record.getString("domain"))
                    .put("role", record.getString("role"))
                    .put("account_id", record.getString("account_id"))
                    .put("device_id", device)
                    .put("canonical_key", record.getString("canonical_key"))
                    .put("entity_id", record.getString("entity_id"))
                    .put("payload_checksum", record.getString("payload_checksum"))
                    .put("full_content_checksum", record.getString("full_page_checksum"))
                    .put("source_revision", record.optString("source_revision"))
                    .put("verified_at", verifiedAt)
                    .put("payload_verified", true)
                    .put("full_content_verified", true)
                    .put("readback_verified", true)
                    .put("signed_proof_created", true)
                    .put("verification_state", "SIGNED_LOCAL_REPORT_ONLY")
                    .put("retention_eligible", false)
                    .put("server_delete_allowed", false)
                    .put("server_mutation", false)
                success("RETENTION_PROOF_SIGNED_REPORT_ONLY", requestId, proof)
            }.getOrElse { throwable -> throwableResponse(throwable, requestId) }
        }
    }

    /**
     * Runs one bounded maintenance pass for this account and device, continuing from the record
     * key and file path cursors.
     */
    fun runArchiveMaintenance(requestJson: String?): String {
        return synchronized(mutationLock) {
            val request = parse(requestJson.orEmpty())
                ?: return failure("INVALID_JSON", UUID.randomUUID().toString(), "request_json_invalid")
            val requestId = requestId(request)
            if (!gate("maintenance_enabled")) {
                return locked("runArchiveMaintenance", requestId, "maintenance_enabled")
            }
            return runCatching {
                requireSession(request)
                val accountId = requiredText(request, "account_id", 160)
                val requestedDevice = text(request, "device_id", 200)
                val device = stableDeviceId()
                if (requestedDevice.isNotBlank() && requestedDevice != device) {
                    throw BridgeException("DEVICE_SCOPE_MISMATCH", "device_id_mismatch")
                }
                val afterRecordKey = text(request, "after_record_key", 500)
                val afterFilePath = text(request, "after_file_path", 500)
                // record_limit wins, then limit, then 50, all clamped to 1..100. For example,
                // limit=7 without record_limit gives 7.
                val recordLimit = request.optInt("record_limit", request.optInt("limit", 50)).coerceIn(1, 100)
                val fileLimit = request.optInt("file_limit", 50).coerceIn(1, 100)
                // Uses the same lazily created file store instance as the rest of this class, plus
                // the app's files directory.
                val result = NativeArchiveMaintenance(
                    store.writableDatabase,
                    fileStore,
                    context.filesDir
                ).run(accountId, device, afterRecordKey, afterFilePath, recordLimit, fileLimit)
                if (!result.ok) throw BridgeException(result.code, result.error)
                success(result.code, requestId, result.data)
            }.getOrElse { throwable -> throwableResponse(throwable, requestId) }
        }
    }

    /**
     * Runs the final readiness check for this account and device and returns its result as is.
     */
    fun runArchiveFinalSelfCheck(requestJson: String?): String {
        return synchronized(mutationLock) {
            val request = parse(requestJson.orEmpty())
                ?: return failure("INVALID_JSON", UUID.randomUUID().toString(), "request_json_invalid")
            val requestId = requestId(request)
            if (!gate("final_self_check_enabled")) {
                return locked("runArchiveFinalSelfCheck", requestId, "final_self_check_enabled")
            }
            return runCatching {
                requireSession(request)
                val accountId = requiredText(request, "account_id", 160)
                val requestedDevice = text(request, "device_id", 200)
                val device = stableDeviceId()
                if (requestedDevice.isNotBlank() && requestedDevice != device) {
                    throw BridgeException("DEVICE_SCOPE_MISMATCH", "device_id_mismatch")
                }
                // A failed readiness result becomes a BridgeException carrying the check's own
                // code.
                val result = NativeArchiveFinalReadiness(store.writableDatabase)
                    .run(accountId, device)
                if (!result.ok) throw BridgeException(result.code, result.error)
                success(result.code, requestId, result.data)
            }.getOrElse { throwable -> throwableResponse(throwable, requestId) }
        }
    }

    /**
     * Read-only: no gate and no mutation lock. It returns the latest stored readiness result, or
     * JSON null when none exists.
     */
    fun getArchiveReadiness(requestJson: String?): String {
        val request = parse(requestJson.orEmpty())
            ?: return failure("INVALID_JSON", UUID.randomUUID().toString(), "request_json_invalid")
        val requestId = requestId(request)
        return runCatching {
            requireSession(request)
            val accountId = requiredText(request, "account_id", 160)
            val requestedDevice = text(request, "device_id", 200)
            val device = stableDeviceId()
            if (requestedDevice.isNotBlank() && requestedDevice != device) {
                throw BridgeException("DEVICE_SCOPE_MISMATCH", "device_id_mismatch")
            }
            // latest works on the readable database and returns null when no result was stored.
            val latest = NativeArchiveFinalReadiness(store.readableDatabase).latest(accountId, device)
            val data = JSONObject()
                .put("latest", latest ?: JSONObject.NULL)
                .put("release", "LK24H_NATIVE_OFFLINE_ARCHIVE_STAGE_A10_FINAL_CUMULATIVE_INTEGRATION_R1")
                .put("retention_eligible", false)
                .put("server_delete_allowed", false)
                .put("server_mutation", false)
            success("FINAL_LOCAL_READINESS", requestId, data)
        }.getOrElse { throwable -> throwableResponse(throwable, requestId) }
    }

    // Creates a locally signed retention proof for a verified R8 restore receipt and returns a JSON response string.
    fun createRetentionProofR8(requestJson: String?): String = synchronized(mutationLock) {
        // Signs a proof that ties a fully verified record to a verified restore receipt, under its
        // own gate.
        val request = parse(requestJson.orEmpty())
            ?: return failure("INVALID_JSON", UUID.randomUUID().toString(), "request_json_invalid")
        val id = requestId(request)
        if (!gate("r9_retention_proof_r8_signing_enabled")) {
            return locked("createRetentionProofR8", id, "r9_retention_proof_r8_signing_enabled")
        }
        runCatching {
            requireSession(request)
    
            // Both the payload and the full content of the record must verify.
            val record = resolveRecordForRead(request).also {
                // As in createRetentionProof, both the payload and the full-content file must
                // verify before any receipt is read.
                if (!verifyPayload(it) || !verifyFile(it)) {
                    throw BridgeException("R8_FULL_READBACK_REQUIRED", "verified_payload_and_full_content_required")
                }
            }
            // The record must have been saved on this device.
            val stableDeviceId = stableDeviceId()
            if (record.getString("device_id") != stableDeviceId) {
                throw BridgeException("DEVICE_SCOPE_MISMATCH", "record_device_scope_mismatch")
            }
    
            val restoreReceiptId = requiredText(request, "restore_receipt_id", 80)
            // The receipt is looked up by id only; its account and device are compared with the
            // record further down.
            val receipt = store.readableDatabase.rawQuery(
                """SELECT archive_id,account_id,device_id,readback_inventory_sha256,created_at,verification_state
                       FROM native_archive_r9_restore_receipts
                      WHERE receipt_id=? LIMIT 1""",
                arrayOf(restoreReceiptId)
            ).use { c ->
                if (!c.moveToFirst()) null else JSONObject()
                    .put("archive_id", c.getString(0))
                    .put("account_id", c.getString(1))
                    .put("device_id", c.getString(2))
                    .put("inventory_sha256", c.getString(3))
                    .put("readback_at", c.getString(4))
                    .put("verification_state", c.getString(5))
            } ?: throw BridgeException("R8_RESTORE_RECEIPT_NOT_FOUND", "verified_restore_receipt_required")
            // Only receipts in state VERIFIED_READBACK_PASS can back a proof.
            if (receipt.getString("verification_state") != "VERIFIED_READBACK_PASS") {
                throw BridgeException("R8_RESTORE_RECEIPT_NOT_VERIFIED", "restore_receipt_readback_not_verified")
            }
    
            val accountId = record.getString("account_id")
            val inventorySha = receipt.getString("inventory_sha256")
            // The inventory checksum must be 64 hex characters in either case.
            if (!Regex("^[0-9a-fA-F]{64}$").matches(inventorySha)) {
                throw BridgeException("R8_INVENTORY_CHECKSUM_INVALID", "verified_inventory_sha256_required")
            }
            // The receipt must belong to the record's account and to this device.
            if (receipt.getString("account_id") != accountId || receipt.getString("device_id") != stableDeviceId) {
                throw BridgeException("R8_RECEIPT_SCOPE_MISMATCH", "restore_receipt_scope_mismatch")
            }
            val readbackAt = receipt.getString("readback_at")
            val now = System.currentTimeMillis()
            val readbackMs = parseUtcMillis(readbackAt)
            // Readback must be at most 5 minutes ahead of now and at most 24 hours old. A readback
            // 25 hours ago fails; one 2 hours ago passes.
            if (readbackMs > now + 300_000L || now - readbackMs > 86_400_000L) {
                throw BridgeException("R8_READBACK_STALE", "readback_must_be_within_24_hours")
            }
    
            val proofId = UUID.randomUUID().toString()
            val issuedAt = nowIso()
            // The proof expires 24 hours after issue, as a UTC millisecond timestamp.
            val expiry = isoAt(now + 86_400_000L)
            val domain = record.getString("domain")
            // Driver records map to entity type trip with owner role driver; store records map to
            // order and store.
            val entityType = if (domain == "driver_trip") "trip" else "order"
            val ownerRole = if (domain == "driver_trip") "driver" else "store"
            // Store-order proofs need a record saved under the role "store"; customer-role records
            // are refused.
            if (domain == "store_order" && record.getString("role") != "store") {
                throw BridgeException("R8_OWNER_ROLE_NOT_ELIGIBLE", "store_owner_archive_record_required")
            }
            // The owner scope id is the store id or driver id from the row; it is blank when the
            // column was stored as NULL.
            val ownerScopeId = if (domain == "driver_trip") record.optString("driver_id") else record.optString("store_id")
            if (ownerScopeId.isBlank()) throw BridgeException("R8_OWNER_SCOPE_MISSING", "owner_scope_id_required")
    
            // The fields are signed in this order through signR8.
            val payload = linkedMapOf<String, String>(
                "proof_id" to proofId,
                "entity_type" to entityType,
                "entity_id" to record.getString("entity_id"),
                "owner_role" to ownerRole,
                "owner_user_id" to accountId,
                "owner_scope_id" to ownerScopeId,
                "account_id" to accountId,
                "device_id" to stableDeviceId,
                "canonical_key" to record.getString("canonical_key"),
                "archive_id" to receipt.getString("archive_id"),
                "restore_receipt_id" to restoreReceiptId,
                "payload_sha256" to record.getString("payload_checksum"),
                "full_content_sha256" to record.getString("full_page_checksum"),
                "inventory_sha256" to inventorySha,
                "source_revision" to record.optString("source_revision"),
                "readback_at" to readbackAt,
                "issued_at" to issuedAt,
                "proof_expires_at" to expiry,
                "verification_state" to "SIGNED_LOCAL_REPORT_ONLY"
            )
            // signR8 receives a copy of the payload map; its checksum, signature and fingerprint
            // go to the ledger and the response.
            val signed = NativeArchiveProofSigner().signR8(LinkedHashMap(payload))
            val row = ContentValues().apply {
                put("proof_id", proofId)
                put("record_key", record.getString("record_key"))
                put("canonical_key", record.getString("canonical_key"))
                put("entity_type", entityType)
                put("entity_id", record.getString("entity_id"))
                put("owner_role", ownerRole)
                put("owner_user_id", accountId)
                put("owner_scope_id", ownerScopeId)
                put("account_id", accountId)
                put("device_id", stableDeviceId)
                put("archive_id", receipt.getString("archive_id"))
                put("restore_receipt_id", restoreReceiptId)
                put("payload_sha256", record.getString("payload_checksum"))
                put("full_content_sha256", record.getString("full_page_checksum"))
                put("inventory_sha256", inventorySha)
                put("source_revision", record.optString("source_revision"))
                put("readback_at", readbackAt)
                put("proof_expires_at", expiry)
                put("signed_payload_sha256", signed.payloadChecksum)
                put("signature_b64", signed.signatureB64)
                put("public_key_fingerprint", signed.keyFingerprint)
                put("verification_state", "SIGNED_LOCAL_REPORT_ONLY")
                put("created_at", issuedAt)
                put("retention_eligible", 0)
                put("server_delete_allowed", 0)
                put("server_mutation", 0)
            }
            // The proof is recorded in the local ledger before it is returned.
            if (store.writableDatabase.insertWithOnConflict("native_archive_r9_retention_proofs", null, row, SQLiteDatabase.CONFLICT_ABORT) == -1L) {
                // A failed ledger insert fails the request, so no proof leaves without a stored
                // row.
                throw BridgeException("R8_PROOF_LEDGER_FAILED", "r8_proof_ledger_write_failed")
            }
    
            // As in the ledger row, retention and server deletion stay false in the response.
            success("R8_RETENTION_PROOF_SIGNED_REPORT_ONLY", id, JSONObject()
                .put("proof_id", proofId)
                .put("proof_version", "LK24H_RETENTION_PROOF_R8_NATIVE_V1")
                .put("signed_payload", signed.payload)
                .put("signed_payload_sha256", signed.payloadChecksum)
                .put("signature_b64", signed.signatureB64)
                .put("public_key_pem", signed.publicKeyPem)
                .put("public_key_fingerprint", signed.keyFingerprint)
                .put("archive_id", receipt.getString("archive_id"))
                .put("restore_receipt_id", restoreReceiptId)
                .put("inventory_sha256", inventorySha)
                .put("readback_at", readbackAt)
                .put("proof_expires_at", expiry)
                .put("verification_state", "SIGNED_LOCAL_REPORT_ONLY")
                .put("retention_eligible", false)
                .put("server_delete_allowed", false)
                .put("server_mutation", false))
        }.getOrElse { throwableResponse(it, id) }
    }
    /**
     * Stores the server's accept or reject outcome on an existing local signed proof; the
     * retention and deletion flags stay 0 either way.
     */
    fun recordRetentionProofServerResult(requestJson: String?): String = synchronized(mutationLock) {
        val request = parse(requestJson.orEmpty()) ?: return failure("INVALID_JSON", UUID.randomUUID().toString(), "request_json_invalid")
        val requestId = requestId(request)
        if (!gate("proof_signing_enabled")) return locked("recordRetentionProofServerResult", requestId, "proof_signing_enabled")
        runCatching {
            requireSession(request)
            val localProofId = requiredText(request, "local_proof_id", 64)
            val challengeId = requiredText(request, "challenge_id", 64)
            val accepted = request.optBoolean("accepted", false)
            val serverReceiptId = text(request, "server_receipt_id", 64)
            val serverResultCode = requiredText(request, "server_result_code", 120)
            // accepted defaults to false, so a missing flag is recorded as a rejection.
            val nextState = if (accepted) "SERVER_ACK_REPORTED" else "SERVER_REJECTED_REPORTED"

            val db = store.writableDatabase
            // The proof must match both its local id and its challenge id.
            val local = db.rawQuery(
                "SELECT account_id,device_id FROM native_archive_signed_proofs WHERE local_proof_id=? AND challenge_id=? LIMIT 1",
                arrayOf(localProofId, challengeId)
            ).use { c -> if (c.moveToFirst()) Pair(c.getString(0), c.getString(1)) else null }
                ?: throw BridgeException("SIGNED_PROOF_NOT_FOUND", "local_signed_proof_not_found")

            val account = requiredText(request, "account_id", 160)
            // The stored account must equal the request's account_id, and the stored device this
            // device's id.
            if (local.first != account || local.second != stableDeviceId()) {
                throw BridgeException("PROOF_SCOPE_MISMATCH", "signed_proof_scope_mismatch")
            }

            val cv = ContentValues().apply {
                put("verification_state", nextState)
                // A blank server receipt id is stored as NULL rather than "".
                if (serverReceiptId.isNotBlank()) put("server_receipt_id", serverReceiptId) else putNull("server_receipt_id")
                put("server_result_code", serverResultCode)
                put("updated_at", nowIso())
                put("proof_retention_eligible", 0)
                put("server_delete_allowed", 0)
                put("server_mutation", 0)
            }
            val updated = db.update(
                "native_archive_signed_proofs",
                cv,
                "local_proof_id=? AND challenge_id=?",
                arrayOf(localProofId, challengeId)
            )
            // Anything other than exactly one updated row fails the call.
            if (updated != 1) throw BridgeException("SIGNED_PROOF_ACK_WRITE_FAILED", "signed_proof_ack_write_failed")

            // The response marks the server result as an untrusted local report.
            success(
                "SERVER_PROOF_RESULT_RECORDED_REPORT_ONLY",
                requestId,
                JSONObject()
                    .put("local_proof_id", localProofId)
                    .put("challenge_id", challengeId)
                    .put("verification_state", nextState)
                    .put("server_receipt_id", serverReceiptId)
                    .put("server_result_code", serverResultCode)
                    .put("server_result_untrusted_local_report", true)
                    .put("retention_eligible", false)
                    .put("server_delete_allowed", false)
                    .put("server_mutation", false)
            )
        }.getOrElse { throwableResponse(it, requestId) }
    }

    /**
     * Validates the write request's identity fields and builds the Scope that keys every row a
     * save writes.
     */
    private fun scopeForWrite(request: JSONObject): Scope {
        val domain = requiredText(request, "domain", 40)
        // Roles are lowercased, so "Store" and "store" are the same role.
        val requestedRole = requiredText(request, "role", 40).lowercase(java.util.Locale.US)
        val accountId = requiredText(request, "account_id", 160)
        val deviceId = stableDeviceId()
        val requestedDevice = text(request, "device_id", 200)
        // device_id is optional, but when present it must equal this device's stable id.
        if (requestedDevice.isNotBlank() && requestedDevice != deviceId) {
            throw BridgeException("DEVICE_SCOPE_MISMATCH", "device_id_mismatch")
        }
        val sourcePage = requiredText(request, "source_page", 120)
        // Writes are accepted only from the listed pages, checked here and again inside
        // requireSession.
        if (sourcePage !in ALLOWED_SOURCE_PAGES) {
            throw BridgeException("SOURCE_PAGE_NOT_ADMITTED", "source_page_not_allowed")
        }

        return when (domain) {
            "store_order" -> {
                // Store orders need a role from STORE_ROLES; the canonical key is built from
                // store_id and order_id.
                if (requestedRole !in STORE_ROLES) throw BridgeException("ROLE_NOT_ADMITTED", "store_or_customer_role_required")
                val storeId = requiredText(request, "store_id", 160)
                val orderId = requiredText(request, "order_id", 160)
                val canonical = NativeArchiveIdentity.storeCanonicalKey(storeId, orderId)
                // A caller-supplied canonical_key must equal the derived one; a blank one is
                // accepted.
                verifyCanonical(request, canonical)
                // Positional arguments: store orders leave driverId blank and use order_id as
                // entityId.
                Scope(domain, requestedRole, accountId, deviceId, storeId, "", orderId, canonical, NativeArchiveIdentity.recordKey(canonical, requestedRole, accountId, deviceId))
            }
            "driver_trip" -> {
                if (requestedRole !in DRIVER_ROLES) throw BridgeException("ROLE_NOT_ADMITTED", "driver_role_required")
                val driverId = requiredText(request, "driver_user_id", 160)
                // Drivers can only write their own trips: driver_user_id must equal account_id.
                if (driverId != accountId) throw BridgeException("DRIVER_ACCOUNT_SCOPE_MISMATCH", "driver_user_id_must_match_account_id")
                val jobId = requiredText(request, "job_id", 160)
                val canonical = NativeArchiveIdentity.driverCanonicalKey(driverId, jobId)
                verifyCanonical(request, canonical)
                Scope(domain, requestedRole, accountId, deviceId, "", driverId, jobId, canonical, NativeArchiveIdentity.recordKey(canonical, requestedRole, accountId, deviceId))
            }
            else -> throw BridgeException("DOMAIN_NOT_ADMITTED", "domain_invalid")
        }
    }

    /**
     * Finds the live record a read or mutation targets, scoped to the request's account and this
     * device.
     */
    private fun resolveRecordForRead(request: JSONObject): JSONObject {
        val domain = request.optString("domain", "store_order")
        val accountId = requiredText(request, "account_id", 160)
        val deviceId = stableDeviceId()
        val requestedDevice = text(request, "device_id", 200)
        if (requestedDevice.isNotBlank() && requestedDevice != deviceId) {
            throw BridgeException("DEVICE_SCOPE_MISMATCH", "device_id_mismatch")
        }

        val db = store.readableDatabase
        if (domain == "driver_trip") {
            // A missing driver_user_id falls back to account_id, so drivers may omit it.
            val driverId = text(request, "driver_user_id", 160).ifBlank { accountId }
            if (driverId != accountId) throw BridgeException("DRIVER_ACCOUNT_SCOPE_MISMATCH", "driver_user_id_must_match_account_id")
            val jobId = requiredText(request, "job_id", 160)
            val canonical = NativeArchiveIdentity.driverCanonicalKey(driverId, jobId)
            // Driver record keys always use the role "driver", whatever role the request names.
            val recordKey = NativeArchiveIdentity.recordKey(canonical, "driver", accountId, deviceId)
            return readRecord(db, recordKey)
                ?: throw BridgeException("CANONICAL_RECORD_NOT_FOUND", "native_driver_trip_not_found")
        }

        // Any domain other than the two known ones is rejected here.
        if (domain != "store_order") throw BridgeException("DOMAIN_NOT_ADMITTED", "domain_invalid")

        val storeId = text(request, "store_id", 160)
        val orderId = text(request, "order_id", 160)
        val explicitCanonical = text(request, "canonical_key", 400)
        // An empty canonical key means the lookup falls back to the order id alone.
        val canonical = when {
            // An explicit canonical key wins over store_id and order_id.
            suppledNonBlank(explicitCanonical) -> explicitCanonical
            storeId.isNotBlank() && orderId.isNotBlank() -> NativeArchiveIdentity.storeCanonicalKey(storeId, orderId)
            // With only order_id known, canonical stays "" and the entity_id query below is used.
            orderId.isNotBlank() -> ""
            else -> throw BridgeException("IDENTITY_REQUIRED", "canonical_key_or_order_id_required")
        }
        // Candidate roles are tried in order and the first live match wins.
        val candidates = mutableListOf<String>()
        val r = text(request, "role", 40).lowercase(java.util.Locale.US)
        if (r.isNotBlank() && r != "auto") candidates += r
        request.optJSONArray("role_candidates")?.let { arr ->
            for (i in 0 until arr.length()) {
                val role = arr.optString(i).trim().lowercase(java.util.Locale.US)
                if (role in STORE_ROLES && role !in candidates) candidates += role
            }
        }
        // With no usable role, "store" is tried first, then "customer".
        if (candidates.isEmpty()) candidates += listOf("store", "customer")
        // An explicit role outside STORE_ROLES fails here; role_candidates were already filtered
        // to that set.
        candidates.forEach { if (it !in STORE_ROLES) throw BridgeException("ROLE_NOT_ADMITTED", "store_or_customer_role_required") }

        for (role in candidates) {
            // With a canonical key the query matches it exactly; otherwise it takes the most
            // recently updated row whose entity_id equals order_id.
            val recordKey = if (canonical.isNotBlank()) {
                db.rawQuery(
                    "SELECT record_key FROM native_archive_records WHERE canonical_key=? AND domain='store_order' AND role=? AND account_id=? AND device_id=? AND local_deleted_at IS NULL LIMIT 1",
                    arrayOf(canonical, role, accountId, deviceId)
                ).use { c -> if (c.moveToFirst()) c.getString(0) else null }
            } else {
                db.rawQuery(
                    "SELECT record_key FROM native_archive_records WHERE entity_id=? AND domain='store_order' AND role=? AND account_id=? AND device_id=? AND local_deleted_at IS NULL ORDER BY updated_at DESC LIMIT 1",
                    arrayOf(orderId, role, accountId, deviceId)
                ).use { c -> if (c.moveToFirst()) c.getString(0) else null }
            }
            if (recordKey != null) {
                val read = readRecord(db, recordKey)
                if (read != null) return read
            }
        }
        // Reached only when no candidate role produced a readable row.
        throw BridgeException("CANONICAL_RECORD_NOT_FOUND", "native_store_order_not_found_for_scope")
    }

    /**
     * True for any non-blank string; used to choose the explicit canonical key.
     */
    private fun suppledNonBlank(v: String): Boolean = v.isNotBlank()

    /**
     * A blank supplied key passes, leaving the derived key in charge.
     */
    private fun verifyCanonical(request: JSONObject, expected: String) {
        val supplied = text(request, "canonical_key", 400)
        if (supplied.isNotBlank() && supplied != expected) throw BridgeException("CANONICAL_KEY_MISMATCH", "canonical_key_mismatch")
    }

    /**
     * Rebuilds a Scope from a stored row; NULL columns become "", as they were omitted by
     * readRecord.
     */
    private fun scopeFromRecord(record: JSONObject): Scope = Scope(
        record.optString("domain"), record.optString("role"), record.optString("account_id"), record.optString("device_id"),
        record.optString("store_id"), record.optString("driver_id"), record.optString("entity_id"), record.optString("canonical_key"), record.optString("record_key")
    )

    /**
     * Every entry point except the idempotent replay path runs this before touching data. It needs
     * source_page and bridge_session_token.
     */
    private fun requireSession(request: JSONObject) {
        val sourcePage = requiredText(request, "source_page", 120)
        val sessionToken = requiredText(request, "bridge_session_token", 256)
        // The guard compares the host's token and current page URL with what the request sent,
        // using the app base URL and the admitted pages.
        val result = NativeArchiveSessionGuard.validate(
            sessionTokenProvider().trim(),
            sessionToken,
            currentTopLevelUrlProvider().trim(),
            sourcePage,
            AppConfig.BASE_URL,
            ALLOWED_SOURCE_PAGES
        )
        if (!result.ok) throw BridgeException(result.code, result.detail)
    }

    /**
     * Returns the whole row as a JSON object, or null when the record key has no row.
     */
    private fun readRecord(db: SQLiteDatabase, recordKey: String): JSONObject? {
        db.rawQuery(
            "SELECT record_key,canonical_key,domain,role,account_id,device_id,store_id,driver_id,entity_id,code,status,payment_status,payload_json,payload_checksum,full_page_relpath,full_page_checksum,source_revision,saved_at,updated_at,sync_state,integrity_state,verified_at,schema_version FROM native_archive_records WHERE record_key=? LIMIT 1",
            arrayOf(recordKey)
        ).use { c ->
            if (!c.moveToFirst()) return null
            // Only the selected columns are copied, under their column names.
            return JSONObject().apply {
                for (i in 0 until c.columnCount) {
                    val n = c.getColumnName(i)
                    // Every column comes back as a string, numbers included. A SQL NULL column is
                    // left out, so optString reads it as "" and not as the text "null".
                    if (!c.isNull(i)) put(n, c.getString(i))
                }
            }
        }
    }

    /**
     * Recomputes the payload hash and compares it with the stored checksum; a blank stored
     * checksum always fails.
     */
    private fun verifyPayload(record: JSONObject): Boolean {
        val actual = sha256(record.optString("payload_json").toByteArray(Charsets.UTF_8))
        val expected = record.optString("payload_checksum")
        val ok = expected.isNotBlank() && actual.equals(expected, ignoreCase = true)
        // On failure the row is marked CORRUPT as a side effect, even in read-only entry points.
        if (!ok) markCorrupt(store.writableDatabase, record.optString("record_key"), "PAYLOAD_VERIFY_FAILED", expected, actual)
        return ok
    }

    /**
     * Pure check: a blank path or checksum returns false, and no corruption is recorded here.
     */
    private fun verifyFile(record: JSONObject): Boolean {
        val rel = record.optString("full_page_relpath")
        val expected = record.optString("full_page_checksum")
        if (rel.isBlank()) return false
        if (expected.isBlank()) return false
        return getFileStore().readVerified(rel, expected).ok
    }


    /**
     * Common data block for responses. driver_id is exposed as driver_user_id, and entity_id
     * appears again as order_id or job_id depending on domain.
     */
    private fun dataFor(r: JSONObject, payloadOk: Boolean, fileOk: Boolean): JSONObject = JSONObject()
        .put("record_key", r.optString("record_key"))
        .put("canonical_key", r.optString("canonical_key"))
        .put("domain", r.optString("domain"))
        .put("role", r.optString("role"))
        .put("account_id", r.optString("account_id"))
        .put("device_id", r.optString("device_id"))
        .put("store_id", r.optString("store_id"))
        .put("driver_user_id", r.optString("driver_id"))
        .put("entity_id", r.optString("entity_id"))
        .put("order_id", if (r.optString("domain") == "store_order") r.optString("entity_id") else "")
        .put("job_id", if (r.optString("domain") == "driver_trip") r.optString("entity_id") else "")
        .put("code", r.optString("code"))
        .put("status", r.optString("status"))
        .put("payment_status", r.optString("payment_status"))
        .put("payload_checksum", r.optString("payload_checksum"))
        .put("full_content_checksum", r.optString("full_page_checksum"))
        .put("source_revision", r.optString("source_revision"))
        .put("payload_verified", payloadOk)
        .put("full_content_verified", fileOk)
        .put("local_complete", payloadOk && fileOk)
        .put("proof_emitted", false)
        .put("retention_eligible", false)
        .put("server_mutation", false)
        .put("server_delete", false)
        .put("runtime_stage", "A8_DEVICE_KEY_SIGNED_PROOF_VERIFIED_REPORT_ONLY")

    /**
     * Writes the record's lookup aliases, starting with "order:<entity>" or "job:<entity>", then
     * the trimmed, deduplicated caller aliases.
     */
    private fun upsertAliases(db: SQLiteDatabase, scope: Scope, aliases: JSONArray?, now: String) {
        val primary = if (scope.domain == "driver_trip") "job:${scope.entityId}" else "order:${scope.entityId}"
        val values = linkedSetOf(primary)
        if (aliases != null) {
            for (index in 0 until aliases.length()) {
                aliases.optString(index).trim().takeIf { it.isNotBlank() }?.let(values::add)
            }
        }
        // At most 16 aliases, the primary included. If 20 distinct aliases are supplied, the
        // primary plus the first 15 are written.
        values.take(16).forEach { alias ->
            val record = ContentValues().apply {
                put("alias_scope_key", NativeArchiveIdentity.aliasScopeKey(alias, scope.role, scope.accountId, scope.deviceId))
                // The stored alias text is cut to 240 characters, while the scope key is built
                // from the full alias.
                put("alias_key", alias.take(240))
                put("record_key", scope.recordKey)
                put("role", scope.role)
                put("account_id", scope.accountId)
                put("device_id", scope.deviceId)
                put("created_at", now)
                put("updated_at", now)
            }
            if (db.insertWithOnConflict("native_archive_aliases", null, record, SQLiteDatabase.CONFLICT_REPLACE) == -1L) {
                throw BridgeException("ALIAS_WRITE_FAILED", "alias_write_failed")
            }
        }
    }

    /**
     * Upserts one verification receipt per record, in the driver or store table depending on
     * domain.
     */
    private fun upsertReceipt(
        db: SQLiteDatabase, scope: Scope, sourcePage: String,
        payloadVerified: Boolean, fullDetailVerified: Boolean,
        payloadChecksum: String, fullChecksum: String, sourceRevision: String,
    ) {
        // The state follows the flags: both true gives COMPLETE_VERIFIED, payload only gives
        // PAYLOAD_VERIFIED, otherwise CORRUPT.
        if (scope.domain == "driver_trip") {
            val values = ContentValues().apply {
                put("record_key", scope.recordKey)
                put("canonical_key", scope.canonicalKey)
                put("driver_user_id", scope.driverId)
                put("job_id", scope.entityId)
                put("account_id", scope.accountId)
                put("device_id", scope.deviceId)
                put("payload_verified", if (payloadVerified) 1 else 0)
                put("full_detail_verified", if (fullDetailVerified) 1 else 0)
                put("verification_state", if (payloadVerified && fullDetailVerified) "COMPLETE_VERIFIED" else if (payloadVerified) "PAYLOAD_VERIFIED" else "CORRUPT")
                put("payload_checksum", payloadChecksum)
                put("full_detail_checksum", fullChecksum)
                put("source_revision", sourceRevision)
                put("verified_at", nowIso())
                put("proof_emitted", 0)
                put("retention_eligible", 0)
            }
            if (db.insertWithOnConflict("native_archive_driver_receipts", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1L) {
                throw BridgeException("DRIVER_RECEIPT_WRITE_FAILED", "driver_receipt_write_failed")
            }
        } else {
            val values = ContentValues().apply {
                put("record_key", scope.recordKey)
                put("canonical_key", scope.canonicalKey)
                put("domain", "store_order")
                put("role", scope.role)
                put("account_id", scope.accountId)
                put("device_id", scope.deviceId)
                // A blank source page is stored as "/order_success.php".
                put("source_page", sourcePage.ifBlank { "/order_success.php" })
                put("payload_verified", if (payloadVerified) 1 else 0)
                put("full_page_verified", if (fullDetailVerified) 1 else 0)
                put("verification_state", if (payloadVerified && fullDetailVerified) "COMPLETE_VERIFIED" else if (payloadVerified) "PAYLOAD_VERIFIED" else "CORRUPT")
                put("payload_checksum", payloadChecksum)
                put("full_page_checksum", fullChecksum)
                put("source_revision", sourceRevision)
                put("verified_at", nowIso())
                put("proof_emitted", 0)
                put("retention_eligible", 0)
            }
            if (db.insertWithOnConflict("native_archive_shadow_receipts", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1L) {
                throw BridgeException("SHADOW_RECEIPT_WRITE_FAILED", "shadow_receipt_write_failed")
            }
        }
    }

    /**
     * Appends one ledger row per store-order read or restore; rows are never replaced.
     */
    private fun recordReplay(
        record: JSONObject, sourcePage: String, source: String,
        payloadVerified: Boolean, fullDetailVerified: Boolean, restoredIndexedDb: Boolean,
    ) {
        val values = ContentValues().apply {
            put("replay_id", UUID.randomUUID().toString())
            put("record_key", record.optString("record_key"))
            put("canonical_key", record.optString("canonical_key"))
            put("account_id", record.optString("account_id"))
            put("role", record.optString("role"))
            put("device_id", record.optString("device_id"))
            put("source_page", sourcePage.ifBlank { "/order_success.php" })
            put("replay_source", source)
            put("payload_verified", if (payloadVerified) 1 else 0)
            put("full_page_verified", if (fullDetailVerified) 1 else 0)
            put("restored_indexeddb", if (restoredIndexedDb) 1 else 0)
            put("replayed_at", nowIso())
            put("proof_emitted", 0)
            put("retention_eligible", 0)
        }
        // A failed ledger insert fails the read that triggered it.
        if (store.writableDatabase.insert("native_archive_replay_ledger", null, values) == -1L) {
            throw BridgeException("REPLAY_LEDGER_WRITE_FAILED", "replay_ledger_write_failed")
        }
    }

    /**
     * Only tombstones with manual_restore_required=1 block writes.
     */
    private fun tombstoneExists(db: SQLiteDatabase, key: String): Boolean = db.rawQuery(
        "SELECT 1 FROM native_archive_tombstones WHERE record_key=? AND manual_restore_required=1 LIMIT 1",
        arrayOf(key),
    ).use { it.moveToFirst() }

    /**
     * Best-effort: the row update and the event insert run without a transaction.
     */
    private fun markCorrupt(
        db: SQLiteDatabase,
        key: String,
        eventType: String,
        expected: String,
        actual: String,
    ) {
        // Any failure is swallowed, so the caller's verification result is returned whether or not
        // the marking succeeded.
        runCatching {
            db.execSQL(
                "UPDATE native_archive_records SET integrity_state='CORRUPT',updated_at=? WHERE record_key=?",
                arrayOf(nowIso(), key),
            )
            db.insertOrThrow("native_archive_integrity_events", null, ContentValues().apply {
                put("event_id", UUID.randomUUID().toString())
                put("record_key", key)
                put("event_type", eventType)
                put("severity", "ERROR")
                put("expected_checksum", expected)
                put("actual_checksum", actual)
                put("detail_json", JSONObject()
                    .put("runtime", "A8_DEVICE_KEY_SIGNED_PROOF_VERIFIED_REPORT_ONLY")
                    .put("proof_emitted", false)
                    .toString())
                put("detected_at", nowIso())
            })
        }
    }

    /**
     * Returns the stored response for a known key, null for an unknown key, or throws when the key
     * was used differently.
     */
    private fun idempotencyReplay(operation: String, key: String, rawRequest: String): String? =
        store.readableDatabase.rawQuery(
            "SELECT operation_name,request_checksum,response_json FROM native_archive_bridge_idempotency WHERE idempotency_key=? LIMIT 1",
            arrayOf(key),
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                null
            } else {
                // The checksum ignores session token and request id; see semanticRequestChecksum.
                val requestChecksum = semanticRequestChecksum(rawRequest)
                if (cursor.getString(0) != operation ||
                    cursor.getString(1) != requestChecksum
                ) {
                    throw BridgeException(
                        "IDEMPOTENCY_CONFLICT",
                        "idempotency_key_reused_with_different_request",
                    )
                }
                // The stored response is returned verbatim, including the request_id of the
                // original call.
                cursor.getString(2)
            }
        }

    /**
     * Stores a completed response under its key; an existing row for the key makes the insert
     * fail.
     */
    private fun rememberIdempotency(
        db: SQLiteDatabase,
        operation: String,
        idempotencyKey: String,
        rawRequest: String,
        response: String,
    ) {
        val now = nowIso()
        val values = ContentValues().apply {
            put("idempotency_key", idempotencyKey)
            put("operation_name", operation)
            put("request_checksum", semanticRequestChecksum(rawRequest))
            put("response_json", response)
            put("state", "COMPLETED")
            put("created_at", now)
            put("updated_at", now)
        }
        // CONFLICT_ABORT: a result of -1 turns into IDEMPOTENCY_WRITE_FAILED.
        if (db.insertWithOnConflict(
                "native_archive_bridge_idempotency",
                null,
                values,
                SQLiteDatabase.CONFLICT_ABORT,
            ) == -1L
        ) {
            throw BridgeException(
                "IDEMPOTENCY_WRITE_FAILED",
                "idempotency_receipt_write_failed",
            )
        }
    }

    // Session token and request id are excluded so retries of the same request hash alike.
    private fun semanticRequestChecksum(raw: String): String {
        // Callers have already parsed this text, but the helper re-parses it and fails with
        // INVALID_JSON when it cannot.
        val request = runCatching { JSONObject(raw) }
            .getOrElse { throw BridgeException("INVALID_JSON", "idempotency_request_json_invalid") }
        request.remove("bridge_session_token")
        request.remove("request_id")
        return sha256(request.toString().toByteArray(Charsets.UTF_8))
    }

    /**
     * True when the first argument sorts before the second; saveCanonicalRecord passes the
     * incoming revision first and the stored one second.
     */
    private fun isOlderRevision(local: String, source: String): Boolean {
        val localNumber = local.toLongOrNull()
        val sourceNumber = source.toLongOrNull()
        // A blank value on either side never counts as older, so blank revisions always write.
        if (local.isBlank() || source.isBlank()) return false
        // Two numbers compare numerically ("9" < "10"); otherwise the comparison is by string,
        // where "10" < "9".
        return if (localNumber != null && sourceNumber != null) localNumber < sourceNumber
        else local.compareTo(source) < 0
    }

    /**
     * Newest snapshot by captured_at, or available=false when the table or any row is missing.
     */
    private fun latestHealthSnapshot(db: SQLiteDatabase): JSONObject =
        if (!tableExists(db, "native_archive_health_snapshots")) {
            JSONObject().put("available", false)
        } else {
            db.rawQuery(
                "SELECT record_count,corrupt_count,recovery_open_count,orphan_file_count,temporary_file_count,free_bytes,storage_state,captured_at FROM native_archive_health_snapshots ORDER BY captured_at DESC LIMIT 1",
                null,
            ).use { cursor ->
                if (!cursor.moveToFirst()) {
                    JSONObject().put("available", false)
                } else {
                    JSONObject()
                        .put("available", true)
                        .put("record_count", cursor.getInt(0))
                        .put("corrupt_count", cursor.getInt(1))
                        .put("recovery_open_count", cursor.getInt(2))
                        .put("orphan_file_count", cursor.getInt(3))
                        .put("temporary_file_count", cursor.getInt(4))
                        .put("free_bytes", cursor.getLong(5))
                        .put("storage_state", cursor.getString(6))
                        .put("captured_at", cursor.getString(7))
                }
            }
        }

    /**
     * Checks sqlite_master so databases without the snapshot table do not fail.
     */
    private fun tableExists(db: SQLiteDatabase, name: String): Boolean = db.rawQuery(
        "SELECT 1 FROM sqlite_master WHERE type='table' AND name=? LIMIT 1",
        arrayOf(name),
    ).use { it.moveToFirst() }

    /**
     * Returns 0 when the query yields no row.
     */
    private fun scalarInt(db: SQLiteDatabase, sql: String): Int = db.rawQuery(sql, null).use {
        if (it.moveToFirst()) it.getInt(0) else 0
    }

    /**
     * Any error while reading the gate counts as disabled, so the operation returns locked.
     */
    private fun gate(key: String): Boolean = runCatching {
        NativeArchiveSchema.gateEnabled(store.readableDatabase, key)
    }.getOrDefault(false)

    /**
     * Throws DEVICE_ID_UNAVAILABLE when the provider gives a blank id.
     */
    private fun stableDeviceId(): String = deviceIdProvider()
        .trim()
        .also { if (it.isBlank()) throw BridgeException("DEVICE_ID_UNAVAILABLE", "stable_device_id_unavailable") }

    /**
     * Blank input becomes "{}"; only non-blank text that fails to parse returns null.
     */
    private fun parse(raw: String): JSONObject? = runCatching { JSONObject(raw.ifBlank { "{}" }) }.getOrNull()
    /**
     * Generates a random UUID when the request carries no id.
     */
    private fun requestId(json: JSONObject): String = json.optString("request_id").trim().ifBlank { UUID.randomUUID().toString() }
    /**
     * Trims, requires a non-blank value and caps its UTF-8 byte length, so multibyte text reaches
     * the limit sooner.
     */
    private fun requiredText(json: JSONObject, key: String, maxLength: Int): String = json.optString(key).trim().also {
        if (it.isBlank()) throw BridgeException("FIELD_REQUIRED", "$key required")
        if (it.toByteArray(Charsets.UTF_8).size > maxLength) throw BridgeException("FIELD_TOO_LARGE", "$key too_large")
    }
    /**
     * Same checks as requiredText but without trimming, so hashed content keeps its exact
     * whitespace.
     */
    private fun requiredRawText(json: JSONObject, key: String, maxLength: Int): String = json.optString(key).also {
        if (it.isBlank()) throw BridgeException("FIELD_REQUIRED", "$key required")
        if (it.toByteArray(Charsets.UTF_8).size > maxLength) throw BridgeException("FIELD_TOO_LARGE", "$key too_large")
    }
    /**
     * Optional field: blank is allowed, and the limit counts characters rather than bytes.
     */
    private fun text(json: JSONObject, key: String, maxLength: Int): String = json.optString(key).trim().also {
        if (it.length > maxLength) throw BridgeException("FIELD_TOO_LARGE", "$key too_large")
    }
    /**
     * Requires exactly 64 hex characters after lowercasing; "ABCD…" is accepted as "abcd…".
     */
    private fun requiredSha256(json: JSONObject, key: String): String = requiredText(json, key, 64)
        .lowercase(Locale.US)
        .also { if (!Regex("^[0-9a-f]{64}$").matches(it)) throw BridgeException("CHECKSUM_INVALID", "$key invalid") }

    // The members below cover the JSON response builders,
    // the UTC time helpers, the SHA-256 hex helper, the bridge exception and the scope key type.
    private fun sha256(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Two lowercase hex digits per byte, 64 characters for a SHA-256 digest.
        return digest.joinToString("") { byte -> "%02x".format(byte) }
    }

    /**
     * Parses a UTC timestamp to epoch milliseconds, with or without milliseconds, and strictly
     * rather than leniently.
     */
    private fun parseUtcMillis(value: String): Long {
        // Cut fractional seconds down to milliseconds so SimpleDateFormat can parse them
        val normalized = value.replace(Regex("""\.(\d{3})\d+Z$"""), ".$1Z")
        // The millisecond pattern is tried first, then whole seconds; a fraction such as .123456
        // was already cut to .123.
        val patterns = listOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")
        for (pattern in patterns) {
            try {
                return SimpleDateFormat(pattern, Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                    isLenient = false
                }.parse(normalized)!!.time
            } catch (_: Throwable) {
            }
        }
        // The same error code is raised whichever field is being parsed, including readback_at.
        throw BridgeException("CHALLENGE_EXPIRES_INVALID", "challenge_expires_at_invalid")
    }

    /**
     * Formats epoch milliseconds as UTC with three fractional digits and a trailing Z, the form
     * parseUtcMillis reads first.
     */
    private fun isoAt(value: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date(value))

    private fun nowIso(): String = isoAt(System.currentTimeMillis())

    /**
     * Builds a locked response from raw request text, taking the request id if it parses, and
     * defaulting the gate name to bridge_runtime_enabled.
     */
    private fun lockedForParsed(operation: String, json: String?, gate: String = "bridge_runtime_enabled"): String {
        val parsed = parse(json.orEmpty())
        val requestId = parsed?.let { requestId(it) } ?: UUID.randomUUID().toString()
        return locked(operation, requestId, gate)
    }

    /**
     * gate_enabled reads the gate again at response time, rather than reusing the caller's result.
     */
    private fun locked(operation: String, requestId: String, gateKey: String): String = JSONObject()
        .put("ok", false)
        .put("code", "BRIDGE_RUNTIME_LOCKED")
        .put("request_id", requestId)
        .put("operation", operation)
        .put("gate", gateKey)
        .put("gate_enabled", gate(gateKey))
        .put("runtime_stage", "A8_DEVICE_KEY_SIGNED_PROOF_VERIFIED_REPORT_ONLY")
        .put("proof_emitted", false)
        .put("retention_eligible", false)
        .put("server_mutation", false)
        .put("server_delete", false)
        .put("error", JSONObject().put("message", "Operation reserved for a later certified stage"))
        .toString()

    /**
     * Success envelope: error is JSON null and the flag fields are fixed to false.
     */
    private fun success(code: String, requestId: String?, data: JSONObject) = JSONObject()
        .put("ok", true)
        .put("code", code)
        .put("request_id", requestId)
        .put("data", data)
        .put("proof_emitted", false)
        .put("retention_eligible", false)
        .put("server_mutation", false)
        .put("server_delete", false)
        .put("error", JSONObject.NULL)
        .toString()

    /**
     * Failure envelope with data set to JSON null and the message under error.message.
     */
    private fun failure(code: String, requestId: String?, message: String) = JSONObject()
        .put("ok", false)
        .put("code", code)
        .put("request_id", requestId)
        .put("data", JSONObject.NULL)
        .put("proof_emitted", false)
        .put("retention_eligible", false)
        .put("server_mutation", false)
        .put("server_delete", false)
        .put("error", JSONObject().put("message", message))
        .toString()

    /**
     * BridgeException keeps its code and message; any other throwable becomes NATIVE_ARCHIVE_ERROR
     * with its own message or a default.
     */
    private fun throwableResponse(error: Throwable, requestId: String?): String {
        val bridgeError = error as? BridgeException
        return failure(bridgeError?.code ?: "NATIVE_ARCHIVE_ERROR", requestId, bridgeError?.message ?: error.message ?: "native_archive_error")
    }

    /**
     * Thrown inside the try blocks so throwableResponse turns the code and message into the reply.
     * Carries a response code alongside the message so throwableResponse can report both.
     * The code field carries the machine-readable error. The message is a short reason string.
     * Carries a machine-readable code next to the message. Subclassing IllegalArgumentException
     * lets callers that catch that type handle it too.
     * Extends IllegalArgumentException, so handlers for that type also catch it.
     */
    private class BridgeException(
        val code: String,
        override val message: String,
    ) : IllegalArgumentException(message)

    /**
     * Identity of one written record. Exactly one of storeId and driverId is filled, depending on
     * domain, and recordKey is the primary key for rows across the tables.
     */
    private data class Scope(
        val domain: String,
        val role: String,
        val accountId: String,
        val deviceId: String,
        val storeId: String,
        val driverId: String,
        val entityId: String,
        val canonicalKey: String,
        val recordKey: String,
    )
}
