package com.evdatra.app

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

/**
 * Bridge entry points that take a JSON request string and return a JSON response string. Deletes
 * take mutationLock, so they run one at a time against each other and against anything else
 * holding that lock; the read methods do not take it.
 */
class NativeArchiveBridgeCore internal constructor(
    private val store: OfflineBridgeStore,
    private val mutationLock: Any = Any()
) {
    private class BridgeException(val code: String, override val message: String) :
        IllegalArgumentException(message)

    companion object {
        private val STORE_ROLES: Set<String> = NativeArchiveConstants.STORE_ROLES
        private val DRIVER_ROLES: Set<String> = NativeArchiveConstants.DRIVER_ROLES
    }

    fun listCanonicalRecords(requestJson: String?): String {
        // A request that cannot be parsed has no request id to echo, so a fresh random one is
        // used.
        val request = parse(requestJson.orEmpty()) ?: return failure(
            "INVALID_JSON",
            UUID.randomUUID().toString(),
            "request_json_invalid"
        )
        val requestId = requestId(request)
        val domain = request.optString("domain", "store_order")
        // The gate is picked before the domain is validated. An unknown domain falls back to the
        // store gate and is rejected at the domain check, after the gate and session checks.
        val gateName = when (domain) {
            "driver_trip" -> "driver_native_replay_enabled"
            else -> "store_native_replay_enabled"
        }
        if (!gate(gateName)) return locked("listCanonicalRecords", requestId, gateName)
        return try {
            requireSession(request)
            if (domain !in setOf("store_order", "driver_trip")) {
                throw BridgeException("DOMAIN_NOT_ADMITTED", "domain_invalid")
            }
            val accountId = requiredText(request, "account_id", 160)
            // The device id comes from this device, not the request, so only rows written on this
            // device are listed.
            val deviceId = stableDeviceId()
            val role = text(request, "role", 40).lowercase(Locale.US)
            val allowedRoles = if (domain == "driver_trip") DRIVER_ROLES else STORE_ROLES
            // A blank role applies no role filter. A non-blank role is lowercased with Locale.US
            // and must be in the set for the domain.
            if (role.isNotBlank() && role !in allowedRoles) throw BridgeException("ROLE_NOT_ADMITTED", "role_invalid")
            val afterRecordKey = text(request, "after_record_key", 500)
            // Clamped to 1..100, for example 0 becomes 1 and 500 becomes 100. It is an Int, so it
            // is placed directly in the SQL text.
            val limit = request.optInt("limit", 50).coerceIn(1, 100)
            // Any order_by other than updated_at_desc, including none, means record_key ascending.
            val orderByUpdatedAt = request.optString("order_by").equals("updated_at_desc", ignoreCase = true)
            val cursorUpdatedAt = text(request, "cursor_updated_at", 80)
            val cursorRecordKey = text(request, "cursor_record_key", 500)
            val args = mutableListOf(domain, accountId, deviceId)
            val clause = StringBuilder("domain=? AND account_id=? AND device_id=? AND local_deleted_at IS NULL")
            if (role.isNotBlank()) {clause.append(" AND role=?"); args.add(role)}
            // Keyset pagination: (updated_at, record_key) cursor when newest-first, record_key cursor otherwise.
            if (orderByUpdatedAt && cursorUpdatedAt.isNotBlank() && cursorRecordKey.isNotBlank()) {
                // This matches the DESC order on both columns. If either cursor field is blank, no
                // cursor is applied and the first page is returned.
                clause.append(" AND (updated_at<? OR (updated_at=? AND record_key<?))")
                args.add(cursorUpdatedAt); args.add(cursorUpdatedAt); args.add(cursorRecordKey)
            } else if (!orderByUpdatedAt && afterRecordKey.isNotBlank()) {
                clause.append(" AND record_key>?")
                args.add(afterRecordKey)
            }
            val rows = JSONArray()
            var next = ""
            var nextUpdated = ""
            // Only fixed strings are spliced into the SQL; request values reach it only through
            // args.
            val order = if (orderByUpdatedAt) "updated_at DESC, record_key DESC" else "record_key ASC"
            store.readableDatabase.rawQuery(
                """
                SELECT record_key,canonical_key,role,store_id,driver_id,entity_id,code,status,payment_status,
                payload_checksum,full_page_checksum,source_revision,updated_at,integrity_state,sync_state
                FROM native_archive_records WHERE $clause ORDER BY $order LIMIT $limit
                """.trimIndent(),
                args.toTypedArray()
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // After the loop this holds the last row's key, or an empty string when no
                    // rows matched, which is the next-page cursor.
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

    fun restoreNativeToIndexedDb(requestJson: String?): String {
        val request = parse(requestJson.orEmpty()) ?: return failure(
            "INVALID_JSON",
            UUID.randomUUID().toString(),
            "request_json_invalid"
        )
        val requestId = requestId(request)
        val domain = request.optString("domain", "store_order")
        val gateName = when (domain) {
            "driver_trip" -> "driver_native_replay_enabled"
            else -> "store_native_restore_enabled"
        }
        if (!gate(gateName)) return locked("restoreNativeToIndexedDb", requestId, gateName)
        return try {
            requireSession(request)
            val record = resolveRecordForRead(request)
            // A bad payload checksum fails the restore. A missing or unverified full-page file
            // does not: the page field is just left out.
            if (!verifyPayload(record)) throw BridgeException("PAYLOAD_CORRUPT", "payload_readback_checksum_mismatch")
            val data = dataFor(record, payloadOk = true, fileOk = verifyFile(record))
                .put("payload_json", record.getString("payload_json"))
                .put("restore_only", true)
            val rel = record.optString("full_page_relpath")
            val checksum = record.optString("full_page_checksum")
            if (rel.isNotBlank() && checksum.isNotBlank()) {
                val read = getFileStore().readVerified(rel, checksum)
                read.bytes?.takeIf { read.ok }?.let {
                    if (domain == "driver_trip") {
                        data.put("full_detail_json", String(it, Charsets.UTF_8))
                    } else {
                        data.put("full_page_html", String(it, Charsets.UTF_8))
                    }
                }
            }
            if (domain == "store_order") {
                // Only store_order restores are recorded as replays.
                recordReplay(record, request.optString("source_page"), "NATIVE_TO_INDEXEDDB", true, verifyFile(record), true)
            }
            success("NATIVE_RESTORE_BUNDLE_VERIFIED", requestId, data)
        } catch (throwable: Throwable) {
            throwableResponse(throwable, requestId)
        }
    }

    fun deleteLocalRecord(requestJson: String?): String = synchronized(mutationLock) {
        val request = parse(requestJson.orEmpty()) ?: return@synchronized failure(
            "INVALID_JSON",
            UUID.randomUUID().toString(),
            "request_json_invalid"
        )
        val requestId = requestId(request)
        if (!gate("local_delete_enabled")) return@synchronized locked("deleteLocalRecord", requestId, "local_delete_enabled")
        try {
            requireSession(request)
            // Deleting needs two checks: server_row_missing must be true, and
            // explicit_confirmation must be "DELETE_LOCAL:" plus the canonical key, for example
            // "DELETE_LOCAL:abc" for key "abc".
            if (!request.optBoolean("server_row_missing", false)) throw BridgeException("SERVER_ROW_STILL_PRESENT", "local_delete_requires_server_row_missing")
            val record = resolveRecordForRead(request)
            val canonicalKey = record.getString("canonical_key")
            if (request.optString("explicit_confirmation") != "DELETE_LOCAL:$canonicalKey") throw BridgeException("DELETE_CONFIRMATION_REQUIRED", "explicit_local_delete_confirmation_required")
            val key = record.getString("record_key")
            val rel = record.optString("full_page_relpath")
            val timestamp = nowIso()
            val writableDatabase = store.writableDatabase
            // The tombstone and all related row deletes commit together. Any throw before
            // setTransactionSuccessful rolls all of them back.
            writableDatabase.beginTransaction()
            try {
                if (writableDatabase.insertWithOnConflict("native_archive_tombstones", null, ContentValues().apply {
                    put("record_key", key); put("canonical_key", canonicalKey); put("role", record.getString("role")); put("account_id", record.getString("account_id")); put("device_id", record.getString("device_id")); put("deleted_at", timestamp); put("reason", "user_explicit_local_delete_server_missing"); put("manual_restore_required", 1); put("schema_version", 6)
                }, SQLiteDatabase.CONFLICT_REPLACE) == -1L) throw BridgeException("TOMBSTONE_WRITE_FAILED", "tombstone_write_failed")
                writableDatabase.delete("native_archive_aliases", "record_key=?", arrayOf(key))
                writableDatabase.delete("native_archive_outbox", "record_key=?", arrayOf(key))
                writableDatabase.delete("native_archive_local_state", "record_key=?", arrayOf(key))
                writableDatabase.delete("native_archive_shadow_receipts", "record_key=?", arrayOf(key))
                writableDatabase.delete("native_archive_driver_receipts", "record_key=?", arrayOf(key))
                // These rows are matched by the key appearing anywhere in the stored response
                // text.
                writableDatabase.delete("native_archive_bridge_idempotency", "response_json LIKE ?", arrayOf("%$key%"))
                writableDatabase.delete("native_archive_records", "record_key=?", arrayOf(key))
                writableDatabase.setTransactionSuccessful()
            } finally { writableDatabase.endTransaction() }
            // The file is removed only after the metadata commit. A failure here is recorded as
            // file_deleted=0 and does not fail the request. A blank path counts as deleted.
            val fileDeleted = if (rel.isBlank()) true else try { getFileStore().delete(rel) } catch (ignored: Throwable) { false }
            if (writableDatabase.insert("native_archive_local_delete_ledger", null, ContentValues().apply {
                put("delete_id", UUID.randomUUID().toString()); put("record_key", key); put("canonical_key", canonicalKey); put("domain", record.getString("domain")); put("role", record.getString("role")); put("account_id", record.getString("account_id")); put("device_id", record.getString("device_id")); put("server_row_missing", 1); put("metadata_deleted", 1); put("file_deleted", if (fileDeleted) 1 else 0); put("deleted_at", timestamp); put("server_mutation", 0)
            }) == -1L) throw BridgeException("DELETE_LEDGER_WRITE_FAILED", "delete_ledger_write_failed")
            // A file that could not be removed is kept in the recovery index for a later retry.
            if (!fileDeleted && rel.isNotBlank()) writableDatabase.insertWithOnConflict("native_archive_recovery_index", null, ContentValues().apply {
                put("recovery_key", "orphan:$key"); put("record_key", key); put("relative_path", rel); put("recovery_state", "ORPHAN_AFTER_LOCAL_DELETE"); put("detail_json", JSONObject().put("delete_retry_required", true).toString()); put("first_seen_at", timestamp); put("last_checked_at", timestamp)
            }, SQLiteDatabase.CONFLICT_REPLACE)
            success("LOCAL_RECORD_DELETED_TOMBSTONED", requestId, JSONObject().put("record_key", key).put("canonical_key", canonicalKey).put("metadata_deleted", true).put("file_deleted", fileDeleted).put("tombstone_active", true).put("server_mutation", false))
        } catch (throwable: Throwable) {
            throwableResponse(throwable, requestId)
        }
    }
}
