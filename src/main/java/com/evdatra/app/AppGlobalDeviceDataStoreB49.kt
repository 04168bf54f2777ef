/*
 * Keeps a local SQLite ledger for a background agent: key/value state, run records, verified
 * archive writes with a receipt per record, and a retry outbox of proof messages. saveAndVerify
 * checks a payload against a supplied SHA-256 hash and writes the archive record, alias and
 * receipt in one transaction. It then reads the payload back, re-hashes it and moves the receipt
 * to PROOF_PENDING. Proof bodies enter the outbox through enqueueProof and are fetched when due by
 * pendingOutbox. Each one ends in markProofAcked, which deletes the row and marks receipt and
 * record acked together, in dropOutbox, or in markOutboxFailure, which reschedules it with
 * exponential backoff.
 */
package com.evdatra.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.text.Charsets

/**
 * B49: Local receipt/outbox ledger dành riêng cho Store/Driver Agent.
 */
class AppGlobalDeviceDataStoreB49(context: Context) {
    /**
     * Built from applicationContext, so an Activity passed in as context is not kept alive by the
     * helper.
     */
    private val helper = OfflineBridgeStore(context.applicationContext)

    /**
     * payloadHash is the hash recomputed from the read-back payload, storedAt is the time of the
     * transactional write, and readbackAt is when the read-back check passed.
     */
    data class SaveResult(
        val recordKey: String,
        val payloadHash: String,
        val storedAt: String,
        val readbackAt: String,
    )

    /**
     * attemptCount counts earlier failed sends; markOutboxFailure stores attemptCount + 1 and
     * derives the next delay from it.
     */
    data class OutboxTask(
        val proofKey: String,
        val bodyJson: String,
        val attemptCount: Int,
    )

    /**
     * Runs only CREATE IF NOT EXISTS statements, so calling it before every operation is harmless
     * after the first time and guarantees the b49 tables exist before any query.
     */
    fun ensureReady() {
        ensureSchema(helper.writableDatabase)
    }

    fun readStateJson(key: String): JSONObject? {
        ensureReady()
        // Returns null both when the key has no row and when the stored text does not parse as a
        // JSON object; parse errors are swallowed by runCatching.
        return helper.readableDatabase.rawQuery(
            "SELECT state_json FROM app_global_device_agent_state_b49 WHERE state_key=? LIMIT 1",
            arrayOf(key),
        ).use { cursor ->
            if (!cursor.moveToFirst()) null else runCatching { JSONObject(cursor.getString(0)) }.getOrNull()
        }
    }

    fun writeStateJson(key: String, value: JSONObject) {
        ensureReady()
        val now = nowIso()
        val values = ContentValues().apply {
            put("state_key", key)
            put("state_json", value.toString())
            put("updated_at", now)
        }
        // CONFLICT_REPLACE turns the insert into an upsert keyed by state_key, so writing the same
        // key again replaces the JSON and updated_at; -1 signals a failed write.
        val rc = helper.writableDatabase.insertWithOnConflict(
            "app_global_device_agent_state_b49",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE,
        )
        if (rc == -1L) throw IllegalStateException("b49_state_write_failed")
    }

    /**
     * Creates a RUNNING row with zero counters and returns its random UUID; the caller must pass
     * that id to finishRun, which is the only place the row is closed.
     */
    fun startRun(reason: String): String {
        ensureReady()
        val runId = UUID.randomUUID().toString()
        val values = ContentValues().apply {
            put("run_id", runId)
            // Reason is cut to 80 characters so long caller text cannot bloat the runs table.
            put("reason", reason.take(80))
            put("status", "RUNNING")
            put("processed_count", 0)
            put("proof_sent_count", 0)
            put("failed_count", 0)
            put("started_at", nowIso())
            putNull("finished_at")
            putNull("error_code")
        }
        if (helper.writableDatabase.insert("app_global_device_agent_runs_b49", null, values) == -1L) {
            throw IllegalStateException("b49_run_start_failed")
        }
        return runId
    }

    fun finishRun(
        runId: String,
        status: String,
        processed: Int,
        proofSent: Int,
        failed: Int,
        error: String?,
    ) {
        ensureReady()
        val values = ContentValues().apply {
            put("status", status.take(32))
            // Negative counts are clamped to 0, so a miscounted -1 is stored as 0.
            put("processed_count", processed.coerceAtLeast(0))
            put("proof_sent_count", proofSent.coerceAtLeast(0))
            put("failed_count", failed.coerceAtLeast(0))
            put("finished_at", nowIso())
            // A null or blank error is stored as SQL NULL; anything else is cut to 160 characters.
            if (error.isNullOrBlank()) putNull("error_code") else put("error_code", error.take(160))
        }
        // The update result is not checked, so an unknown runId changes no row and raises no
        // error.
        helper.writableDatabase.update(
            "app_global_device_agent_runs_b49",
            values,
            "run_id=?",
            arrayOf(runId),
        )
    }

    fun saveAndVerify(
        module: String,
        entityId: Long,
        party: String,
        accountId: Long,
        deviceId: String,
        status: String,
        entityUpdatedAt: String,
        canonicalPayloadJson: String,
        expectedPayloadHash: String,
    ): SaveResult {
        ensureReady()
        // Each require throws IllegalArgumentException with the quoted code before any database
        // write happens.
        require(module in setOf("store", "driver")) { "b49_module_invalid" }
        require(party in setOf("customer", "provider", "driver")) { "b49_party_invalid" }
        require(entityId > 0 && accountId > 0) { "b49_scope_invalid" }
        require(deviceId.isNotBlank()) { "b49_device_id_required" }
        // The 2 MiB limit (2,097,152) is measured in UTF-8 bytes, not characters, so multi-byte
        // text reaches it with fewer characters.
        require(canonicalPayloadJson.toByteArray(Charsets.UTF_8).size <= 2 * 1024 * 1024) { "b49_payload_too_large" }
        val actualHash = sha256(canonicalPayloadJson)
        // sha256 yields lowercase hex, so the comparison ignores case to accept an uppercase
        // expected hash.
        require(actualHash.equals(expectedPayloadHash, ignoreCase = true)) { "b49_server_payload_hash_mismatch" }
        // The text must be a JSON object or JSONObject throws; a missing "root" becomes an empty
        // object, so store_id or driver_user_id then defaults to "0".
        val payload = JSONObject(canonicalPayloadJson)
        val root = payload.optJSONObject("root") ?: JSONObject()
        val canonicalKey = if (module == "store") {
            NativeArchiveIdentity.storeCanonicalKey(
                root.optLong("store_id", 0).toString(),
                entityId.toString(),
            )
        } else {
            NativeArchiveIdentity.driverCanonicalKey(
                root.optLong("driver_user_id", 0).toString(),
                entityId.toString(),
            )
        }
        // Only a provider in the store module is archived under the role "store"; for example
        // store/provider gives "store", store/customer gives "customer", driver/driver gives
        // "driver".
        val archiveRole = if (module == "store" && party == "provider") "store" else party
        val recordKey = NativeArchiveIdentity.recordKey(canonicalKey, archiveRole, accountId.toString(), deviceId)
        val now = nowIso()
        // Hashes a fixed label plus every scope field, entityUpdatedAt and the payload hash,
        // joined with "|"; a new revision or payload therefore yields a new key even for the same
        // record.
        val idempotencyKey = sha256(listOf("LK24H_APP_GLOBAL_DEVICE_DATA_AGENT_AND_AUTOMATIC_PROOF_SYNC_B49_R1", module, entityId.toString(), party, accountId.toString(), deviceId, entityUpdatedAt, actualHash).joinToString("|"))

        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            // REPLACE deletes and reinserts the row, so the existing saved_at is read first and
            // written back; only a first-time save uses the current time.
            val createdAt = db.rawQuery("SELECT saved_at FROM native_archive_records WHERE record_key=? LIMIT 1", arrayOf(recordKey)).use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else now
            }
            val record = ContentValues().apply {
                put("record_key", recordKey)
                put("canonical_key", canonicalKey)
                put("domain", if (module == "store") "store_order" else "driver_trip")
                put("role", archiveRole)
                put("account_id", accountId.toString())
                put("device_id", deviceId)
                if (module == "store") put("store_id", root.optLong("store_id", 0).toString()) else putNull("store_id")
                if (module == "driver") put("driver_id", root.optLong("driver_user_id", 0).toString()) else putNull("driver_id")
                put("entity_id", entityId.toString())
                put("code", root.optString("code", "").take(240))
                put("status", status.take(120))
                put("payment_status", root.optString("payment_status", "").take(120))
                put("payload_json", canonicalPayloadJson)
                put("payload_checksum", actualHash)
                putNull("full_page_relpath")
                putNull("full_page_checksum")
                put("source_revision", entityUpdatedAt.take(240))
                put("saved_at", createdAt)
                put("updated_at", now)
                putNull("server_deleted_at")
                putNull("local_deleted_at")
                // Every save resets the record to APP_PROOF_PENDING and PAYLOAD_VERIFIED, even one
                // that markProofAcked had already acked.
                put("sync_state", "APP_PROOF_PENDING")
                put("integrity_state", "PAYLOAD_VERIFIED")
                put("verified_at", now)
                put("schema_version", NativeArchiveSchema.SCHEMA_VERSION)
                put("idempotency_key", idempotencyKey)
            }
            if (db.insertWithOnConflict("native_archive_records", null, record, SQLiteDatabase.CONFLICT_REPLACE) == -1L) {
                throw IllegalStateException("b49_native_archive_write_failed")
            }
            // Store entity 42 gets the alias "order:42" and driver entity 42 gets "job:42"; the
            // alias row points back at the record_key just written.
            val aliasKey = when (module) {
                "store" -> "order:${entityId}"
                "driver" -> "job:${entityId}"
                else -> entityId.toString()
            }
            val alias = ContentValues().apply {
                put("alias_scope_key", NativeArchiveIdentity.aliasScopeKey(aliasKey, archiveRole, accountId.toString(), deviceId))
                put("alias_key", aliasKey)
                put("record_key", recordKey)
                put("role", archiveRole)
                put("account_id", accountId.toString())
                put("device_id", deviceId)
                put("created_at", now)
                put("updated_at", now)
            }
            if (db.insertWithOnConflict("native_archive_aliases", null, alias, SQLiteDatabase.CONFLICT_REPLACE) == -1L) {
                throw IllegalStateException("b49_native_archive_alias_failed")
            }
            // The receipt is written after the record it references by foreign key; it starts as
            // LOCAL_COMMITTED with readback_ok and checksum_ok at 0 until the read-back check
            // below passes.
            val receipt = ContentValues().apply {
                put("record_key", recordKey)
                put("module_key", module)
                put("entity_id", entityId)
                put("party", party)
                put("account_user_id", accountId)
                put("device_id", deviceId)
                put("entity_status", status.take(120))
                put("entity_updated_at", entityUpdatedAt.take(64))
                put("payload_sha256", actualHash)
                put("local_commit_ok", 1)
                put("readback_ok", 0)
                put("checksum_ok", 0)
                put("full_payload_ok", 1)
                put("proof_state", "LOCAL_COMMITTED")
                put("stored_at", now)
                putNull("readback_at")
                putNull("proof_acked_at")
                put("updated_at", now)
            }
            if (db.insertWithOnConflict("app_global_device_record_receipts_b49", null, receipt, SQLiteDatabase.CONFLICT_REPLACE) == -1L) {
                throw IllegalStateException("b49_receipt_write_failed")
            }
            // If any write above throws, endTransaction runs without this flag and all three
            // writes are rolled back together.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }

        // The read-back runs after the commit so it checks what actually reached the database; a
        // missing row throws.
        val readback = db.rawQuery("SELECT payload_json,payload_checksum FROM native_archive_records WHERE record_key=? LIMIT 1", arrayOf(recordKey)).use { cursor ->
            if (!cursor.moveToFirst()) throw IllegalStateException("b49_readback_missing")
            cursor.getString(0) to cursor.getString(1)
        }
        val readbackHash = sha256(readback.first)
        // The stored checksum and the hash recomputed from the stored payload must both equal the
        // input hash; a failure here throws and leaves the committed receipt at LOCAL_COMMITTED.
        if (!readbackHash.equals(readback.second, ignoreCase = true) || !readbackHash.equals(actualHash, ignoreCase = true)) {
            throw IllegalStateException("b49_readback_checksum_mismatch")
        }
        val readbackAt = nowIso()
        val updated = ContentValues().apply {
            put("readback_ok", 1)
            put("checksum_ok", 1)
            put("proof_state", "PROOF_PENDING")
            put("readback_at", readbackAt)
            put("updated_at", readbackAt)
        }
        // Exactly one receipt row must change; any other count throws after the data is already
        // committed.
        val changed = db.update("app_global_device_record_receipts_b49", updated, "record_key=?", arrayOf(recordKey))
        if (changed != 1) throw IllegalStateException("b49_receipt_readback_update_failed")
        // storedAt is this call's write time, not the saved_at preserved from an earlier save.
        return SaveResult(recordKey, readbackHash, now, readbackAt)
    }

    /**
     * Upserts a proof body as due right now, keeping the attempt_count and created_at of any
     * existing row with the same key; a fresh key starts at 0 attempts.
     */
    fun enqueueProof(proofKey: String, bodyJson: String, error: String? = null) {
        ensureReady()
        val now = nowIso()
        // Reads the existing row before the REPLACE because the replace would otherwise reset
        // attempt_count to 0 and lose the original created_at.
        val current = helper.readableDatabase.rawQuery(
            "SELECT attempt_count,created_at FROM app_global_device_proof_outbox_b49 WHERE proof_key=? LIMIT 1",
            arrayOf(proofKey),
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(0) to cursor.getString(1) else 0 to now
        }
        val values = ContentValues().apply {
            put("proof_key", proofKey)
            put("body_json", bodyJson)
            put("state", "PENDING")
            put("attempt_count", current.first)
            put("next_attempt_at_epoch_ms", System.currentTimeMillis())
            if (error.isNullOrBlank()) putNull("last_error") else put("last_error", error.take(240))
            put("created_at", current.second)
            put("updated_at", now)
        }
        if (helper.writableDatabase.insertWithOnConflict("app_global_device_proof_outbox_b49", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1L) {
            throw IllegalStateException("b49_outbox_write_failed")
        }
    }

    /**
     * Returns only PENDING rows whose next attempt time has passed, least recently updated first.
     */
    fun pendingOutbox(limit: Int = AppGlobalDeviceDataContractB49.MAX_OUTBOX_PER_CYCLE): List<OutboxTask> {
        ensureReady()
        val rows = mutableListOf<OutboxTask>()
        helper.readableDatabase.rawQuery(
            "SELECT proof_key,body_json,attempt_count FROM app_global_device_proof_outbox_b49 WHERE state='PENDING' AND next_attempt_at_epoch_ms<=? ORDER BY updated_at ASC LIMIT ?",
            arrayOf(System.currentTimeMillis().toString(), limit.coerceIn(1, 100).toString()),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                rows += OutboxTask(cursor.getString(0), cursor.getString(1), cursor.getInt(2))
            }
        }
        return rows
    }

    /**
     * Deleting the outbox row and marking the receipt PROOF_ACKED and the record APP_PROOF_ACKED
     * happen in one transaction, so either all three change or none do.
     */
    fun markProofAcked(proofKey: String, recordKey: String) {
        ensureReady()
        val now = nowIso()
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            db.delete("app_global_device_proof_outbox_b49", "proof_key=?", arrayOf(proofKey))
            val receipt = ContentValues().apply {
                put("proof_state", "PROOF_ACKED")
                put("proof_acked_at", now)
                put("updated_at", now)
            }
            // Update counts are not checked; a recordKey with no receipt or record still commits
            // the outbox deletion.
            db.update("app_global_device_record_receipts_b49", receipt, "record_key=?", arrayOf(recordKey))
            val record = ContentValues().apply {
                put("sync_state", "APP_PROOF_ACKED")
                put("updated_at", now)
            }
            db.update("native_archive_records", record, "record_key=?", arrayOf(recordKey))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Removes the task without touching the receipt or record, which keep their pending proof
     * states.
     */
    fun dropOutbox(proofKey: String) {
        ensureReady()
        helper.writableDatabase.delete("app_global_device_proof_outbox_b49", "proof_key=?", arrayOf(proofKey))
    }

    fun markOutboxFailure(task: OutboxTask, error: String) {
        ensureReady()
        val next = task.attemptCount + 1
        // Delay is 30 s × 2^min(next, 8): next 1 waits 60,000 ms, next 3 waits 240,000 ms, and any
        // next of 8 or more waits 7,680,000 ms (128 minutes), which is below the 6-hour cap.
        val delay = (30_000L * (1L shl next.coerceAtMost(8))).coerceAtMost(6 * 60 * 60 * 1000L)
        val values = ContentValues().apply {
            put("state", "PENDING")
            put("attempt_count", next)
            put("next_attempt_at_epoch_ms", System.currentTimeMillis() + delay)
            put("last_error", error.take(240))
            put("updated_at", nowIso())
        }
        // Keyed only by proofKey; a task already removed by markProofAcked or dropOutbox updates
        // no row.
        helper.writableDatabase.update("app_global_device_proof_outbox_b49", values, "proof_key=?", arrayOf(task.proofKey))
    }

    /**
     * Returns the record_key of the first receipt matching module, entity, party and device, or
     * null if none exists.
     */
    fun receiptRecordKey(module: String, entityId: Long, party: String, deviceId: String): String? {
        ensureReady()
        return helper.readableDatabase.rawQuery(
            "SELECT record_key FROM app_global_device_record_receipts_b49 WHERE module_key=? AND entity_id=? AND party=? AND device_id=? LIMIT 1",
            arrayOf(module, entityId.toString(), party, deviceId),
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    }

    companion object {
        /**
         * All statements are IF NOT EXISTS, so the schema can be applied repeatedly. The outbox
         * state CHECK allows only PENDING, so finished tasks must be deleted rather than moved to
         * another state. The unique scope index allows one receipt per module, entity, party,
         * account and device.
         */
        fun ensureSchema(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS app_global_device_agent_state_b49 (\n    state_key TEXT PRIMARY KEY,\n    state_json TEXT NOT NULL,\n    updated_at TEXT NOT NULL\n)")
            db.execSQL("CREATE TABLE IF NOT EXISTS app_global_device_record_receipts_b49 (\n    record_key TEXT PRIMARY KEY,\n    module_key TEXT NOT NULL CHECK(module_key IN ('store','driver')),\n    entity_id INTEGER NOT NULL,\n    party TEXT NOT NULL CHECK(party IN ('customer','provider','driver')),\n    account_user_id INTEGER NOT NULL,\n    device_id TEXT NOT NULL,\n    entity_status TEXT NOT NULL,\n    entity_updated_at TEXT NOT NULL,\n    payload_sha256 TEXT NOT NULL,\n    local_commit_ok INTEGER NOT NULL DEFAULT 0 CHECK(local_commit_ok IN (0,1)),\n    readback_ok INTEGER NOT NULL DEFAULT 0 CHECK(readback_ok IN (0,1)),\n    checksum_ok INTEGER NOT NULL DEFAULT 0 CHECK(checksum_ok IN (0,1)),\n    full_payload_ok INTEGER NOT NULL DEFAULT 0 CHECK(full_payload_ok IN (0,1)),\n    proof_state TEXT NOT NULL,\n    stored_at TEXT NOT NULL,\n    readback_at TEXT,\n    proof_acked_at TEXT,\n    updated_at TEXT NOT NULL,\n    FOREIGN KEY(record_key) REFERENCES native_archive_records(record_key) ON DELETE CASCADE\n)")
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS uq_app_global_device_receipt_scope_b49 ON app_global_device_record_receipts_b49(module_key,entity_id,party,account_user_id,device_id)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_app_global_device_receipt_state_b49 ON app_global_device_record_receipts_b49(proof_state,updated_at)")
            db.execSQL("CREATE TABLE IF NOT EXISTS app_global_device_proof_outbox_b49 (\n    proof_key TEXT PRIMARY KEY,\n    body_json TEXT NOT NULL,\n    state TEXT NOT NULL CHECK(state IN ('PENDING')),\n    attempt_count INTEGER NOT NULL DEFAULT 0,\n    next_attempt_at_epoch_ms INTEGER NOT NULL DEFAULT 0,\n    last_error TEXT,\n    created_at TEXT NOT NULL,\n    updated_at TEXT NOT NULL\n)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_app_global_device_outbox_due_b49 ON app_global_device_proof_outbox_b49(state,next_attempt_at_epoch_ms,updated_at)")
            db.execSQL("CREATE TABLE IF NOT EXISTS app_global_device_agent_runs_b49 (\n    run_id TEXT PRIMARY KEY,\n    reason TEXT NOT NULL,\n    status TEXT NOT NULL,\n    processed_count INTEGER NOT NULL DEFAULT 0,\n    proof_sent_count INTEGER NOT NULL DEFAULT 0,\n    failed_count INTEGER NOT NULL DEFAULT 0,\n    started_at TEXT NOT NULL,\n    finished_at TEXT,\n    error_code TEXT\n)")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_app_global_device_runs_b49 ON app_global_device_agent_runs_b49(started_at DESC,status)")
        }

        /**
         * Builds a new SimpleDateFormat on every call because that class is not thread-safe; the
         * output is UTC with millisecond precision and a literal Z.
         */
        private fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())

        /**
         * Serializes recursively with object keys sorted and no whitespace, so equal content gives
         * equal text; for example {"b":1,"a":[true,null]} becomes {"a":[true,null],"b":1}.
         */
        fun canonicalJson(value: Any?): String = when (value) {
            null, JSONObject.NULL -> "null"
            is JSONObject -> value.keys().asSequence().sorted().joinToString(prefix = "{", postfix = "}", separator = ",") { key ->
                "${quoteJson(key)}:${canonicalJson(value.opt(key))}"
            }
            is JSONArray -> (0 until value.length()).joinToString(prefix = "[", postfix = "]", separator = ",") { index ->
                canonicalJson(value.opt(index))
            }
            is String -> quoteJson(value)
            is Boolean -> if (value) "true" else "false"
            is Number -> JSONObject.numberToString(value)
            else -> quoteJson(value.toString())
        }

        private fun quoteJson(value: String): String {
            val out = StringBuilder(value.length + 2)
            out.append('"')
            for (ch in value) {
                when (ch) {
                    '\\' -> out.append("\\\\")
                    '"' -> out.append("\\\"")
                    '\b' -> out.append("\\b")
                    '\u000C' -> out.append("\\f")
                    '\n' -> out.append("\\n")
                    '\r' -> out.append("\\r")
                    '\t' -> out.append("\\t")
                    else -> if (ch.code < 0x20) out.append(String.format("\\u%04x", ch.code)) else out.append(ch)
                }
            }
            out.append('"')
            return out.toString()
        }

        /**
         * Hashes the UTF-8 bytes and renders each byte as two lowercase hex digits, giving 64
         * characters; negative bytes are formatted unsigned, so -1 becomes "ff".
         */
        fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { "%02x".format(it) }

        /**
         * Joins five body fields with ":"; for example store, 42, customer, dev1, t1 gives
         * "store:42:customer:dev1:t1", and a missing field becomes "" or "0".
         */
        fun proofKey(body: JSONObject): String = listOf(
            body.optString("module"),
            body.optLong("entity_id").toString(),
            body.optString("party"),
            body.optString("device_id"),
            body.optString("entity_updated_at"),
        ).joinToString(":")
    }
}
