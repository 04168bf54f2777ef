package com.evdatra.app

import android.content.Context
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.util.UUID
import org.json.JSONObject

// Holds the saveCanonicalRecord write path and a private exception type used to signal bridge errors.
// Members used here but declared in other parts of the class:
//   fun getDeviceId(requestJson: String): String
//   private fun scopeForWrite(request: JSONObject): Scope
//   private fun requireSession(request: JSONObject)
//   private fun readRecord(db: SQLiteDatabase, key: String): JSONObject?
//   private fun verifyPayload(r: JSONObject): Boolean
//   private fun verifyFile(r: JSONObject): Boolean
//   private fun dataFor(r: JSONObject, payloadOk: Boolean, fileOk: Boolean): JSONObject
//   private fun upsertAliases(db: SQLiteDatabase, scope: Scope, aliases: JSONArray?, now: String)
//   private fun upsertReceipt(db: SQLiteDatabase, scope: Scope, sourcePage: String, payloadOk: Boolean, fileOk: Boolean, payloadChecksum: String, fileChecksum: String, revision: String)
//   private fun tombstoneExists(db: SQLiteDatabase, key: String): Boolean
//   private fun idempotencyReplay(op: String, key: String, raw: String): String?
//   private fun rememberIdempotency(db: SQLiteDatabase, op: String, key: String, raw: String, response: String)
//   private fun isOlderRevision(a: String, b: String): Boolean
//   private fun gate(key: String): Boolean
//   private fun parse(raw: String): JSONObject?
//   private fun requestId(o: JSONObject): String
//   private fun requiredText(o: JSONObject, k: String, max: Int): String
//   private fun requiredRawText(o: JSONObject, k: String, max: Int): String
//   private fun text(o: JSONObject, k: String, max: Int): String
//   private fun requiredSha256(o: JSONObject, k: String): String
//   private fun sha256(b: ByteArray): String
//   private fun nowIso(): String
//   private fun locked(op: String, id: String, gateKey: String): String
//   private fun success(code: String, id: String, data: JSONObject): String
//   private fun failure(code: String, id: String, msg: String): String
//   private fun throwableResponse(e: Throwable, id: String): String
//   private class Scope
class NativeArchiveBridgeCore(
    context: Context
) {
    private class BridgeException(val code: String, override val message: String) : IllegalArgumentException(message)

    private val store = OfflineBridgeStore(context)
    private val mutationLock = Any()

    /**
     * Whole save runs under one lock, so the idempotency check, tombstone check, write and
     * read-back never interleave with another save on this instance.
     */
    fun saveCanonicalRecord(requestJson: String?): String = synchronized(mutationLock) {
        val raw = requestJson.orEmpty()
        /**
         * Unparseable input has no request id to echo, so a fresh random one is used.
         */
        val request = parse(raw) ?: return@synchronized failure("INVALID_JSON", UUID.randomUUID().toString(), "request_json_invalid")
        val operationId = requestId(request)
        val domain = request.optString("domain").trim()
        /**
         * Only the "driver_trip" domain uses the driver archive flag; every other domain,
         * including a blank one, uses the store shadow flag.
         */
        val gateKey = if (domain == "driver_trip") "driver_archive_enabled" else "store_dual_write_shadow_enabled"
        if (!gate(gateKey)) return@synchronized locked("saveCanonicalRecord", operationId, gateKey)
        runCatching {
            requireSession(request)
            val scope = scopeForWrite(request)
            val idempotencyKey = requiredText(request, "idempotency_key", 240)
            // A replayed key returns the stored response before the payload or checksum is checked
            // again.
            idempotencyReplay("saveCanonicalRecord", idempotencyKey, raw)?.let { return@synchronized it }
            
            val payloadJson = requiredRawText(request, "payload_json", 8 * 1024 * 1024)
            // The payload must parse as a JSON object; a top-level array or scalar is rejected.
            if (runCatching { JSONObject(payloadJson) }.isFailure) throw BridgeException("PAYLOAD_JSON_INVALID", "payload_json_invalid")
            val payloadChecksum = sha256(payloadJson.toByteArray(Charsets.UTF_8))
            // The checksum covers the exact UTF-8 bytes of the raw payload text, and the hex
            // digests compare case-insensitively.
            if (!payloadChecksum.equals(requiredSha256(request, "payload_checksum"), ignoreCase = true)) {
                throw BridgeException("PAYLOAD_CHECKSUM_MISMATCH", "payload_checksum_mismatch")
            }

            val db = store.writableDatabase
            if (tombstoneExists(db, scope.recordKey)) {
                val manual = request.optBoolean("manual_restore", false)
                val confirmation = request.optString("manual_restore_confirmation")
                // A tombstone blocks the write unless restore is explicit and the confirmation
                // matches exactly, e.g. canonical key "abc" needs "RESTORE_LOCAL:abc".
                if (!manual || confirmation != "RESTORE_LOCAL:${scope.canonicalKey}") {
                    throw BridgeException("LOCAL_TOMBSTONE_ACTIVE", "manual_restore_required")
                }
                db.delete("native_archive_tombstones", "record_key=?", arrayOf(scope.recordKey))
            }

            val existing = readRecord(db, scope.recordKey)
            val sourceRevision = text(request, "source_revision", 240)
            var staleIgnored = false
            // An older revision writes nothing, but the stored row is still read back, receipted
            // and returned with stale_revision_ignored set.
            if (existing != null && isOlderRevision(sourceRevision, existing.optString("source_revision"))) {
                staleIgnored = true
            } else {
                db.beginTransaction()
                try {
                    val now = nowIso()
                    val values = ContentValues().apply {
                        put("record_key", scope.recordKey); put("canonical_key", scope.canonicalKey)
                        put("domain", scope.domain); put("role", scope.role); put("account_id", scope.accountId)
                        // Blank store and driver ids are stored as NULL rather than empty strings.
                        put("device_id", scope.deviceId); if (scope.storeId.isBlank()) putNull("store_id") else put("store_id", scope.storeId)
                        if (scope.driverId.isBlank()) putNull("driver_id") else put("driver_id", scope.driverId)
                        put("entity_id", scope.entityId); put("code", text(request, "code", 240)); put("status", text(request, "status", 120))
                        put("payment_status", text(request, "payment_status", 120)); put("payload_json", payloadJson)
                        put("payload_checksum", payloadChecksum); put("source_revision", sourceRevision)
                        // saved_at keeps the first save time; only updated_at moves.
                        put("saved_at", existing?.optString("saved_at", now) ?: now); put("updated_at", now); put("sync_state", "LOCAL_VERIFIED_NO_PROOF")
                        // COMPLETE_VERIFIED only when the existing row already has a full-page
                        // path.
                        put("integrity_state", if ((existing?.optString("full_page_relpath") ?: "").isNotBlank()) "COMPLETE_VERIFIED" else "PAYLOAD_VERIFIED")
                        put("verified_at", now); put("schema_version", 11); put("idempotency_key", idempotencyKey)
                    }
                    // An update must touch exactly one row to count as written.
                    val ok = if (existing == null) db.insert("native_archive_records", null, values) != -1L else db.update("native_archive_records", values, "record_key=?", arrayOf(scope.recordKey)) == 1
                    if (!ok) throw BridgeException("DB_WRITE_FAILED", "canonical_record_write_failed")
                    // Aliases share the record's transaction; any throw before
                    // setTransactionSuccessful rolls both back.
                    upsertAliases(db, scope, request.optJSONArray("aliases"), now); db.setTransactionSuccessful()
                } finally { db.endTransaction() }
            }
            // Verify read-back from DB
            val verified = readRecord(db, scope.recordKey) ?: throw BridgeException("READBACK_MISSING", "canonical_record_readback_missing")
            if (!verifyPayload(verified)) throw BridgeException("READBACK_CHECKSUM_MISMATCH", "payload_readback_checksum_mismatch")
            val fileVerified = verifyFile(verified)
            upsertReceipt(db, scope, request.optString("source_page"), true, fileVerified, verified.optString("payload_checksum"), verified.optString("full_page_checksum"), verified.optString("source_revision"))
            
            val response = success("CANONICAL_RECORD_SAVED_LOCAL_VERIFIED", operationId, dataFor(verified, true, fileVerified).put("stale_revision_ignored", staleIgnored))
            // Only successful responses are remembered, so a failed request retried with the same
            // key runs again.
            rememberIdempotency(db, "saveCanonicalRecord", idempotencyKey, raw, response)
            response
        }.getOrElse { throwableResponse(it, operationId) }
    }

    companion object
}
