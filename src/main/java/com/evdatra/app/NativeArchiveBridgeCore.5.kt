package com.evdatra.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// This file holds one section of a larger class. It covers the local-state read and write,
// the IndexedDB reconcile batch, and the archive export and import entry points.
// Members used here but declared in other sections:
//   private fun getFileStore(): NativeArchiveFileStore
//   fun saveCanonicalRecord(requestJson: String): String
//   fun saveFullPage(requestJson: String): String
//   private fun resolveRecordForRead(request: JSONObject): JSONObject
//   private fun requireSession(request: JSONObject)
//   private fun gate(key: String): Boolean
//   private fun stableDeviceId(): String
//   private fun parse(raw: String): JSONObject?
//   private fun requestId(o: JSONObject): String
//   private fun requiredText(o: JSONObject, k: String, max: Int): String
//   private fun requiredRawText(o: JSONObject, k: String, max: Int): String
//   private fun text(o: JSONObject, k: String, max: Int): String
//   private fun nowIso(): String
//   private fun locked(op: String, id: String, gateKey: String): String
//   private fun success(code: String, id: String, data: JSONObject): String
//   private fun failure(code: String, id: String, msg: String): String
//   private fun throwableResponse(e: Throwable, id: String): String
class NativeArchiveBridgeCore(
    private val context: Context,
    private val store: OfflineBridgeStore,
    private val mutationLock: Any,
) {
    companion object {
        private const val MAX_STATE_BYTES = 1024 * 1024
    }

    /**
     * Thrown inside the try blocks so throwableResponse turns the code and message into the reply.
     */
    private class BridgeException(val code: String, override val message: String) : IllegalArgumentException(message)

    /**
     * Writes hold mutationLock so they serialize with the other mutating calls; getLocalState only
     * reads and takes no lock.
     */
    fun setLocalState(requestJson: String?): String = synchronized(mutationLock) {
        /**
         * An unparseable request has no request id, so a random UUID identifies the failure.
         */
        val request = parse(requestJson ?: "") ?: return failure("INVALID_JSON", UUID.randomUUID().toString(), "request_json_invalid")
        val requestId = requestId(request)
        try {
            requireSession(request)
            val record = resolveRecordForRead(request)
            val stateKey = requiredText(request, "state_key", 120)
            val stateJson = requiredRawText(request, "state_json", MAX_STATE_BYTES)
            // state_json must parse as a JSON object; an array or scalar is rejected. The raw
            // string, not the parsed form, is stored.
            runCatching { JSONObject(stateJson) }.getOrElse { throw BridgeException("STATE_JSON_INVALID", "state_json_invalid") }
            val updatedAt = nowIso()
            val values = ContentValues().apply {
                put("record_key", record.getString("record_key"))
                put("state_key", stateKey)
                put("state_json", stateJson)
                // Without a supplied revision, the current epoch milliseconds are used.
                put("state_revision", request.optLong("state_revision", System.currentTimeMillis()))
                put("updated_at", updatedAt)
            }
            // CONFLICT_REPLACE overwrites a row that clashes on a constrained column; -1 signals
            // the insert failed.
            if (store.writableDatabase.insertWithOnConflict("native_archive_local_state", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1L) throw BridgeException("STATE_WRITE_FAILED", "local_state_write_failed")
            success("LOCAL_STATE_SAVED", requestId, JSONObject().put("record_key", record.getString("record_key")).put("state_key", stateKey).put("updated_at", updatedAt))
        } catch (error: Throwable) {
            throwableResponse(error, requestId)
        }
    }

    fun getLocalState(requestJson: String?): String {
        val request = parse(requestJson ?: "") ?: return failure("INVALID_JSON", UUID.randomUUID().toString(), "request_json_invalid")
        val requestId = requestId(request)
        return try {
            requireSession(request)
            val record = resolveRecordForRead(request)
            val stateKey = requiredText(request, "state_key", 120)
            val state = store.readableDatabase.rawQuery("SELECT state_json,state_revision,updated_at FROM native_archive_local_state WHERE record_key=? AND state_key=? LIMIT 1", arrayOf(record.getString("record_key"), stateKey)).use { cursor ->
                if (!cursor.moveToFirst()) throw BridgeException("LOCAL_STATE_NOT_FOUND", "local_state_not_found")
                JSONObject().put("record_key", record.getString("record_key")).put("state_key", stateKey).put("state_json", cursor.getString(0)).put("state_revision", cursor.getLong(1)).put("updated_at", cursor.getString(2))
            }
            success("LOCAL_STATE_READ", requestId, state)
        } catch (error: Throwable) {
            throwableResponse(error, requestId)
        }
    }

    fun reconcileIndexedDbToNative(requestJson: String?): String = synchronized(mutationLock) {
        val request = parse(requestJson ?: "") ?: return failure("INVALID_JSON", UUID.randomUUID().toString(), "request_json_invalid")
        val requestId = requestId(request)
        try {
            requireSession(request)
            val records = request.optJSONArray("records") ?: throw BridgeException("FIELD_REQUIRED", "records required")
            // Batches hold 1 to 10 records, so one call stays bounded under the lock.
            if (records.length() < 1 || records.length() > 10) throw BridgeException("BATCH_LIMIT_INVALID", "records batch must be 1..10")
            val results = JSONArray()
            var saved = 0
            var failed = 0
            for (index in 0 until records.length()) {
                val item = records.optJSONObject(index)
                // Non-object entries are reported as failed and the rest of the batch continues.
                if (item == null) {
                    failed++
                    results.put(JSONObject().put("index", index).put("ok", false).put("code", "RECORD_INVALID"))
                    continue
                }
                // The outer session token and source_page overwrite any values in the item.
                // getString throws if either is absent, which fails the whole batch rather than
                // one item.
                item.put("bridge_session_token", request.getString("bridge_session_token"))
                item.put("source_page", request.getString("source_page"))
                // The caller's own request_id is kept; a blank one becomes, for example,
                // "reconcile:abc:2" for index 2 of request "abc".
                item.put("request_id", item.optString("request_id").ifBlank { "reconcile:$requestId:$index" })
                // saveCanonicalRecord answers with a JSON string, so a reply that cannot be parsed
                // counts as a failed item instead of aborting.
                val recordResult = parse(saveCanonicalRecord(item.toString())) ?: JSONObject().put("ok", false).put("code", "SAVE_RESPONSE_INVALID")
                // Full content is saved only after the canonical record succeeded.
                val fullResult = if (recordResult.optBoolean("ok") && (item.has("full_page_html") || item.has("full_detail_json"))) {
                    // A missing idempotency_key_full throws out of the loop and fails the whole
                    // batch. Items saved earlier stay saved, but their per-item results are not
                    // returned.
                    if (!item.has("idempotency_key_full")) throw BridgeException("FIELD_REQUIRED", "idempotency_key_full required for full content")
                    // The full-page request is a copy of the item with its own idempotency key and
                    // request id, so it does not reuse the record save's key.
                    val fullRequest = JSONObject(item.toString()).put("idempotency_key", item.getString("idempotency_key_full")).put("request_id", "reconcile-full:$requestId:$index")
                    parse(saveFullPage(fullRequest.toString())) ?: JSONObject().put("ok", false).put("code", "FULL_RESPONSE_INVALID")
                } else null
                // An item counts as saved only when the record and, if present, the full content
                // both succeed.
                val ok = recordResult.optBoolean("ok") && (fullResult == null || fullResult.optBoolean("ok"))
                if (ok) saved++ else failed++
                results.put(JSONObject().put("index", index).put("ok", ok).put("record", recordResult).put("full_content", fullResult ?: JSONObject.NULL))
            }
            success("INDEXEDDB_RECONCILE_BATCH_COMPLETE", requestId, JSONObject().put("processed", records.length()).put("saved", saved).put("failed", failed).put("results", results).put("bounded", true).put("server_mutation", false))
        } catch (error: Throwable) {
            throwableResponse(error, requestId)
        }
    }

    fun exportArchive(requestJson: String?): String = synchronized(mutationLock) {
        val request = parse(requestJson ?: "") ?: return failure("INVALID_JSON", UUID.randomUUID().toString(), "request_json_invalid")
        val requestId = requestId(request)
        // The gate is checked before the session, so a disabled export answers locked without
        // validating the request.
        if (!gate("export_enabled")) return locked("exportArchive", requestId, "export_enabled")
        try {
            requireSession(request)
            val accountId = requiredText(request, "account_id", 160)
            val domain = text(request, "domain", 40)
            val role = text(request, "role", 40)
            val result = NativeArchiveTransfer(context, store.writableDatabase, getFileStore()).export(accountId, stableDeviceId(), domain, role)
            // A failed transfer is rethrown so it is reported through the same error path.
            if (!result.ok) throw BridgeException(result.code, result.error)
            return success(result.code, requestId, result.data.put("local_only", true).put("server_mutation", false))
        } catch (error: Throwable) {
            return throwableResponse(error, requestId)
        }
    }

    fun importArchive(requestJson: String?): String = synchronized(mutationLock) {
        val request = parse(requestJson ?: "") ?: return failure("INVALID_JSON", UUID.randomUUID().toString(), "request_json_invalid")
        val requestId = requestId(request)
        if (!gate("import_enabled")) return locked("importArchive", requestId, "import_enabled")
        try {
            requireSession(request)
            val accountId = requiredText(request, "account_id", 160)
            val archivePath = requiredText(request, "archive_path", 2048)
            // Import is local only; asking to send to the server is refused before any file is
            // read.
            if (request.optBoolean("send_to_server", false)) throw BridgeException("SERVER_IMPORT_FORBIDDEN", "import_is_local_only")
            val result = NativeArchiveTransfer(context, store.writableDatabase, getFileStore()).import(archivePath, accountId, stableDeviceId())
            if (!result.ok) throw BridgeException(result.code, result.error)
            return success(result.code, requestId, result.data.put("local_only", true).put("server_mutation", false))
        } catch (error: Throwable) {
            return throwableResponse(error, requestId)
        }
    }

}
