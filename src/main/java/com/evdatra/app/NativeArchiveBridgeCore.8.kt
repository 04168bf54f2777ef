package com.evdatra.app

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import java.util.UUID
import kotlin.io.use
import org.json.JSONObject

class NativeArchiveBridgeCore(
    private val store: OfflineBridgeStore,
    private val currentTopLevelUrlProvider: () -> String,
    private val sessionTokenProvider: () -> String,
    private val mutationLock: Any
) {
    companion object {
        private val STORE_ROLES: Set<String>
        private val DRIVER_ROLES: Set<String>
        private val ALLOWED_SOURCE_PAGES: Set<String>
    }

    private class BridgeException(val code: String, override val message: String) : IllegalArgumentException(message)

    /**
     * The whole call holds mutationLock, so the proof lookup and the update that follows cannot
     * interleave with other writers that share the same lock.
     */
    fun recordRetentionProofServerResult(requestJson: String?): String = synchronized(mutationLock) {
        /**
         * No request id can be read from unparseable input, so a fresh UUID tags this failure.
         * Null input is treated as empty text.
         */
        val request = parse(requestJson.orEmpty()) ?: return failure("INVALID_JSON", UUID.randomUUID().toString(), "request_json_invalid")
        val requestId = requestId(request)
        /**
         * The gate is checked before the session, so a disabled feature answers "locked" without
         * ever validating the token.
         */
        if (!gate("proof_signing_enabled")) return locked("recordRetentionProofServerResult", requestId, "proof_signing_enabled")
        /**
         * Every throw below, BridgeException or otherwise, becomes a response through
         * throwableResponse instead of escaping to the caller.
         */
        runCatching {
            requireSession(request)
            val localProofId = requiredText(request, "local_proof_id", 64)
            val challengeId = requiredText(request, "challenge_id", 64)
            val accepted = request.optBoolean("accepted", false)
            val serverReceiptId = text(request, "server_receipt_id", 64)
            val serverResultCode = requiredText(request, "server_result_code", 120)
            val nextState = if (accepted) "SERVER_ACK_REPORTED" else "SERVER_REJECTED_REPORTED"

            val db = store.writableDatabase
            val local = db.rawQuery(
                "SELECT account_id,device_id FROM native_archive_signed_proofs WHERE local_proof_id=? AND challenge_id=? LIMIT 1",
                arrayOf(localProofId, challengeId)
            ).use { c -> if (c.moveToFirst()) Pair(c.getString(0), c.getString(1)) else null }
                ?: throw BridgeException("SIGNED_PROOF_NOT_FOUND", "local_signed_proof_not_found")

            val account = requiredText(request, "account_id", 160)
            // The proof must belong to the requesting account and to this device's stable id. A
            // device id sent in the request is never used here.
            if (local.first != account || local.second != stableDeviceId()) {
                throw BridgeException("PROOF_SCOPE_MISMATCH", "signed_proof_scope_mismatch")
            }

            // Recording a server verdict always clears the retention, delete and mutation flags.
            // Even an accepted result is stored only as a local report and grants nothing.
            val cv = ContentValues().apply {
                put("verification_state", nextState)
                // An absent or blank receipt is stored as SQL NULL rather than as an empty string.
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
            // Anything other than exactly one updated row is a failure. This includes duplicate
            // rows sharing the same proof and challenge pair.
            if (updated != 1) throw BridgeException("SIGNED_PROOF_ACK_WRITE_FAILED", "signed_proof_ack_write_failed")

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

    private fun scopeForWrite(request: JSONObject): Scope {
        val domain = requiredText(request, "domain", 40)
        // Lowercasing uses Locale.US so that locale-specific case rules, such as dotless i, cannot
        // change a role match.
        val requestedRole = requiredText(request, "role", 40).lowercase(java.util.Locale.US)
        val accountId = requiredText(request, "account_id", 160)
        val deviceId = stableDeviceId()
        val requestedDevice = text(request, "device_id", 200)
        // device_id is optional, but when sent it must equal the stable id. The scope always
        // stores the stable id.
        if (requestedDevice.isNotBlank() && requestedDevice != deviceId) {
            throw BridgeException("DEVICE_SCOPE_MISMATCH", "device_id_mismatch")
        }
        val sourcePage = requiredText(request, "source_page", 120)
        if (sourcePage !in ALLOWED_SOURCE_PAGES) {
            throw BridgeException("SOURCE_PAGE_NOT_ADMITTED", "source_page_not_allowed")
        }

        return when (domain) {
            "store_order" -> {
                if (requestedRole !in STORE_ROLES) throw BridgeException("ROLE_NOT_ADMITTED", "store_or_customer_role_required")
                val storeId = requiredText(request, "store_id", 160)
                val orderId = requiredText(request, "order_id", 160)
                val canonical = NativeArchiveIdentity.storeCanonicalKey(storeId, orderId)
                // A blank canonical_key is accepted and the derived key is used. A non-blank one
                // must match exactly.
                verifyCanonical(request, canonical)
                Scope(domain, requestedRole, accountId, deviceId, storeId, "", orderId, canonical, NativeArchiveIdentity.recordKey(canonical, requestedRole, accountId, deviceId))
            }
            "driver_trip" -> {
                if (requestedRole !in DRIVER_ROLES) throw BridgeException("ROLE_NOT_ADMITTED", "driver_role_required")
                val driverId = requiredText(request, "driver_user_id", 160)
                // A driver may only write trips whose driver_user_id is their own account.
                if (driverId != accountId) throw BridgeException("DRIVER_ACCOUNT_SCOPE_MISMATCH", "driver_user_id_must_match_account_id")
                val jobId = requiredText(request, "job_id", 160)
                val canonical = NativeArchiveIdentity.driverCanonicalKey(driverId, jobId)
                verifyCanonical(request, canonical)
                Scope(domain, requestedRole, accountId, deviceId, "", driverId, jobId, canonical, NativeArchiveIdentity.recordKey(canonical, requestedRole, accountId, deviceId))
            }
            else -> throw BridgeException("DOMAIN_NOT_ADMITTED", "domain_invalid")
        }
    }

    private fun resolveRecordForRead(request: JSONObject): JSONObject? {
        // Reads default to store_order when no domain is given.
        val domain = request.optString("domain", "store_order")
        val accountId = requiredText(request, "account_id", 160)
        val deviceId = stableDeviceId()
        val requestedDevice = text(request, "device_id", 200)
        if (requestedDevice.isNotBlank() && requestedDevice != deviceId) {
            throw BridgeException("DEVICE_SCOPE_MISMATCH", "device_id_mismatch")
        }

        val db = store.readableDatabase
        if (domain == "driver_trip") {
            // Unlike the write path, driver_user_id is optional here and falls back to the account
            // id.
            val driverId = text(request, "driver_user_id", 160).ifBlank { accountId }
            if (driverId != accountId) throw BridgeException("DRIVER_ACCOUNT_SCOPE_MISMATCH", "driver_user_id_must_match_account_id")
            val jobId = requiredText(request, "job_id", 160)
            val canonical = NativeArchiveIdentity.driverCanonicalKey(driverId, jobId)
            // The key is built with the literal role "driver", so only records written under that
            // role string can be found.
            val recordKey = NativeArchiveIdentity.recordKey(canonical, "driver", accountId, deviceId)
            return readRecord(db, recordKey)
                ?: throw BridgeException("CANONICAL_RECORD_NOT_FOUND", "native_driver_trip_not_found")
        }

        if (domain != "store_order") throw BridgeException("DOMAIN_NOT_ADMITTED", "domain_invalid")

        val storeId = text(request, "store_id", 160)
        val orderId = text(request, "order_id", 160)
        val explicitCanonical = text(request, "canonical_key", 400)
        // An empty canonical key means the lookup falls back to the order id alone.
        val canonical = when {
            suppledNonBlank(explicitCanonical) -> explicitCanonical
            storeId.isNotBlank() && orderId.isNotBlank() -> NativeArchiveIdentity.storeCanonicalKey(storeId, orderId)
            orderId.isNotBlank() -> ""
            else -> throw BridgeException("IDENTITY_REQUIRED", "canonical_key_or_order_id_required")
        }
        val candidates = mutableListOf<String>()
        val r = text(request, "role", 40).lowercase(java.util.Locale.US)
        // An explicit role goes first and is not filtered yet. Listed candidates follow in array
        // order, limited to STORE_ROLES and deduplicated. Order decides which record wins.
        if (r.isNotBlank() && r != "auto") candidates += r
        request.optJSONArray("role_candidates")?.let { arr ->
            for (i in 0 until arr.length()) {
                val role = arr.optString(i).trim().lowercase(java.util.Locale.US)
                if (role in STORE_ROLES && role !in candidates) candidates += role
            }
        }
        // With no role given, "store" is tried before "customer".
        if (candidates.isEmpty()) candidates += listOf("store", "customer")
        // Rejects an explicit role outside STORE_ROLES instead of silently skipping it.
        candidates.forEach { if (it !in STORE_ROLES) throw BridgeException("ROLE_NOT_ADMITTED", "store_or_customer_role_required") }

        for (role in candidates) {
            val recordKey = if (canonical.isNotBlank()) {
                db.rawQuery(
                    "SELECT record_key FROM native_archive_records WHERE canonical_key=? AND domain='store_order' AND role=? AND account_id=? AND device_id=? AND local_deleted_at IS NULL LIMIT 1",
                    arrayOf(canonical, role, accountId, deviceId)
                ).use { c -> if (c.moveToFirst()) c.getString(0) else null }
            } else {
                // Without a canonical key, the most recently updated row for this order id wins,
                // whatever store it came from.
                db.rawQuery(
                    "SELECT record_key FROM native_archive_records WHERE entity_id=? AND domain='store_order' AND role=? AND account_id=? AND device_id=? AND local_deleted_at IS NULL ORDER BY updated_at DESC LIMIT 1",
                    arrayOf(orderId, role, accountId, deviceId)
                ).use { c -> if (c.moveToFirst()) c.getString(0) else null }
            }
            if (recordKey != null) {
                val read = readRecord(db, recordKey)
                // A key whose row cannot be read falls through to the next candidate role.
                if (read != null) return read
            }
        }
        throw BridgeException("CANONICAL_RECORD_NOT_FOUND", "native_store_order_not_found_for_scope")
    }

    private fun suppledNonBlank(v: String): Boolean = v.isNotBlank()

    private fun verifyCanonical(request: JSONObject, expected: String) {
        val supplied = text(request, "canonical_key", 400)
        if (supplied.isNotBlank() && supplied != expected) throw BridgeException("CANONICAL_KEY_MISMATCH", "canonical_key_mismatch")
    }

    /**
     * Missing fields become empty strings, not nulls.
     */
    private fun scopeFromRecord(record: JSONObject): Scope = Scope(
        record.optString("domain"), record.optString("role"), record.optString("account_id"), record.optString("device_id"),
        record.optString("store_id"), record.optString("driver_id"), record.optString("entity_id"), record.optString("canonical_key"), record.optString("record_key")
    )

    private fun requireSession(request: JSONObject) {
        val sourcePage = requiredText(request, "source_page", 120)
        val sessionToken = requiredText(request, "bridge_session_token", 256)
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

    private fun readRecord(db: SQLiteDatabase, recordKey: String): JSONObject? {
        db.rawQuery(
            "SELECT record_key,canonical_key,domain,role,account_id,device_id,store_id,driver_id,entity_id,code,status,payment_status,payload_json,payload_checksum,full_page_relpath,full_page_checksum,source_revision,saved_at,updated_at,sync_state,integrity_state,verified_at,schema_version FROM native_archive_records WHERE record_key=? LIMIT 1",
            arrayOf(recordKey)
        ).use { c ->
            if (!c.moveToFirst()) return null
            return JSONObject().apply {
                for (i in 0 until c.columnCount) {
                    val n = c.getColumnName(i)
                    // Every column comes back as a string, numbers included. SQL NULL is kept as
                    // JSON null.
                    if (c.isNull(i)) put(n, JSONObject.NULL) else put(n, c.getString(i))
                }
            }
        }
    }

    private fun verifyPayload(record: JSONObject): Boolean {
        val actual = sha256(record.optString("payload_json").toByteArray(Charsets.UTF_8))
        val expected = record.optString("payload_checksum")
        // A blank stored checksum always fails. Hex case is ignored in the comparison.
        val ok = expected.isNotBlank() && actual.equals(expected, ignoreCase = true)
        // A failed check writes a corrupt mark, so this read has a database side effect.
        if (!ok) markCorrupt(store.writableDatabase, record.optString("record_key"), "PAYLOAD_VERIFY_FAILED", expected, actual)
        return ok
    }

    private fun verifyFile(record: JSONObject): Boolean {
        val rel = record.optString("full_page_relpath")
        val expected = record.optString("full_page_checksum")
        // A missing path or checksum fails without reading the file and, unlike verifyPayload,
        // without marking the record corrupt.
        if (rel.isBlank()) return false
        if (expected.isBlank()) return false
        return getFileStore().readVerified(rel, expected).ok
    }


}
