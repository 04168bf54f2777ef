package com.evdatra.app

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class NativeArchiveBridgeCore(
    private val store: OfflineBridgeStore,
    private val deviceIdProvider: () -> String,
) {
    /**
     * Carries a machine-readable code next to the message. Subclassing IllegalArgumentException
     * lets callers that catch that type handle it too.
     */
    private class BridgeException(
        val code: String,
        override val message: String,
    ) : IllegalArgumentException(message)

    companion object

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

    private fun upsertAliases(db: SQLiteDatabase, scope: Scope, aliases: JSONArray?, now: String) {
        // The primary alias goes first, so it survives the 16-entry cap. The linked set drops
        // duplicates and keeps insertion order.
        val primary = if (scope.domain == "driver_trip") "job:${scope.entityId}" else "order:${scope.entityId}"
        val values = linkedSetOf(primary)
        if (aliases != null) {
            for (index in 0 until aliases.length()) {
                aliases.optString(index).trim().takeIf { it.isNotBlank() }?.let(values::add)
            }
        }
        // The cap counts the primary alias, leaving room for 15 caller aliases.
        values.take(16).forEach { alias ->
            val record = ContentValues().apply {
                // The scope key uses the full alias, while the stored alias_key is cut to 240
                // characters.
                put("alias_scope_key", NativeArchiveIdentity.aliasScopeKey(alias, scope.role, scope.accountId, scope.deviceId))
                put("alias_key", alias.take(240))
                put("record_key", scope.recordKey)
                put("role", scope.role)
                put("account_id", scope.accountId)
                put("device_id", scope.deviceId)
                put("created_at", now)
                put("updated_at", now)
            }
            // REPLACE points an existing alias at this record instead of failing on a duplicate.
            if (db.insertWithOnConflict("native_archive_aliases", null, record, SQLiteDatabase.CONFLICT_REPLACE) == -1L) {
                throw BridgeException("ALIAS_WRITE_FAILED", "alias_write_failed")
            }
        }
    }

    private fun upsertReceipt(
        db: SQLiteDatabase, scope: Scope, sourcePage: String,
        payloadVerified: Boolean, fullDetailVerified: Boolean,
        payloadChecksum: String, fullChecksum: String, sourceRevision: String,
    ) {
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
                // A record with only the full detail verified still counts as CORRUPT, because the
                // payload check gates every other state.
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
        // This writes through the store's own database, not a caller's db handle. A fresh UUID per
        // call means every replay adds a new ledger row.
        if (store.writableDatabase.insert("native_archive_replay_ledger", null, values) == -1L) {
            throw BridgeException("REPLAY_LEDGER_WRITE_FAILED", "replay_ledger_write_failed")
        }
    }

    private fun tombstoneExists(db: SQLiteDatabase, key: String): Boolean = db.rawQuery(
        "SELECT 1 FROM native_archive_tombstones WHERE record_key=? AND manual_restore_required=1 LIMIT 1",
        arrayOf(key),
    ).use { it.moveToFirst() }

    private fun markCorrupt(
        db: SQLiteDatabase,
        key: String,
        eventType: String,
        expected: String,
        actual: String,
    ) {
        // Any failure in these writes is swallowed, so marking a record corrupt never throws to
        // the caller.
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

    private fun idempotencyReplay(operation: String, key: String, rawRequest: String): String? =
        store.readableDatabase.rawQuery(
            "SELECT operation_name,request_checksum,response_json FROM native_archive_bridge_idempotency WHERE idempotency_key=? LIMIT 1",
            arrayOf(key),
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                null
            } else {
                // Same key with a different operation or request body is a conflict. A match
                // returns the stored response so the retry repeats the first result.
                val requestChecksum = semanticRequestChecksum(rawRequest)
                if (cursor.getString(0) != operation ||
                    cursor.getString(1) != requestChecksum
                ) {
                    throw BridgeException(
                        "IDEMPOTENCY_CONFLICT",
                        "idempotency_key_reused_with_different_request",
                    )
                }
                cursor.getString(2)
            }
        }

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
        // CONFLICT_ABORT makes a second write for an existing key fail instead of replacing the
        // first stored response. insertWithOnConflict reports that failure as -1.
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
        val request = runCatching { JSONObject(raw) }
            .getOrElse { throw BridgeException("INVALID_JSON", "idempotency_request_json_invalid") }
        // A blank request_id is replaced by a random UUID in requestId(), so keeping it would give
        // every retry a different checksum.
        request.remove("bridge_session_token")
        request.remove("request_id")
        return sha256(request.toString().toByteArray(Charsets.UTF_8))
    }

    /**
     * Both values are compared as numbers when both parse as Long, otherwise as strings. For
     * example, "9" vs "10" is older by number, but "9" > "10" as text. A blank value on either
     * side never counts as older.
     */
    private fun isOlderRevision(local: String, source: String): Boolean {
        val localNumber = local.toLongOrNull()
        val sourceNumber = source.toLongOrNull()
        if (local.isBlank() || source.isBlank()) return false
        return if (localNumber != null && sourceNumber != null) localNumber < sourceNumber
        else local.compareTo(source) < 0
    }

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

    private fun tableExists(db: SQLiteDatabase, name: String): Boolean = db.rawQuery(
        "SELECT 1 FROM sqlite_master WHERE type='table' AND name=? LIMIT 1",
        arrayOf(name),
    ).use { it.moveToFirst() }

    private fun scalarInt(db: SQLiteDatabase, sql: String): Int = db.rawQuery(sql, null).use {
        // An empty result reads as 0.
        if (it.moveToFirst()) it.getInt(0) else 0
    }

    /**
     * Any error reading the gate counts as disabled.
     */
    private fun gate(key: String): Boolean = runCatching {
        NativeArchiveSchema.gateEnabled(store.readableDatabase, key)
    }.getOrDefault(false)

    /**
     * A blank id after trimming throws rather than yielding an empty device scope.
     */
    private fun stableDeviceId(): String = deviceIdProvider()
        .trim()
        .also { if (it.isBlank()) throw BridgeException("DEVICE_ID_UNAVAILABLE", "stable_device_id_unavailable") }

    /**
     * Blank input parses as an empty object. Malformed JSON gives null, not an exception.
     */
    private fun parse(raw: String): JSONObject? = runCatching { JSONObject(raw.ifBlank { "{}" }) }.getOrNull()
    private fun requestId(json: JSONObject): String = json.optString("request_id").trim().ifBlank { UUID.randomUUID().toString() }
    /**
     * The value is trimmed, then the limit is checked in UTF-8 bytes. "é" counts as 2.
     */
    private fun requiredText(json: JSONObject, key: String, maxLength: Int): String = json.optString(key).trim().also {
        if (it.isBlank()) throw BridgeException("FIELD_REQUIRED", "$key required")
        if (it.toByteArray(Charsets.UTF_8).size > maxLength) throw BridgeException("FIELD_TOO_LARGE", "$key too_large")
    }
    /**
     * Like requiredText but without trimming, so surrounding whitespace is kept and counted.
     */
    private fun requiredRawText(json: JSONObject, key: String, maxLength: Int): String = json.optString(key).also {
        if (it.isBlank()) throw BridgeException("FIELD_REQUIRED", "$key required")
        if (it.toByteArray(Charsets.UTF_8).size > maxLength) throw BridgeException("FIELD_TOO_LARGE", "$key too_large")
    }
    /**
     * This limit counts UTF-16 chars, not bytes. A blank value passes as "".
     */
    private fun text(json: JSONObject, key: String, maxLength: Int): String = json.optString(key).trim().also {
        if (it.length > maxLength) throw BridgeException("FIELD_TOO_LARGE", "$key too_large")
    }
    /**
     * Upper-case hex is accepted and lowercased before the 64-character hex check.
     */
    private fun requiredSha256(json: JSONObject, key: String): String = requiredText(json, key, 64)
        .lowercase(Locale.US)
        .also { if (!Regex("^[0-9a-f]{64}$").matches(it)) throw BridgeException("CHECKSUM_INVALID", "$key invalid") }
}
