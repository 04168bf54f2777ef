/*
 * Moves server-delivered store orders and driver trips into the native archive and reads local
 * snapshots back out, always replying with a JSON string. localSnapshot forces newest-first
 * ordering and clamps the page size before asking the bridge. applyServerEnvelope checks the batch
 * size and scope fields once. It then turns each item into a save request with a payload checksum
 * and an idempotency key, and tallies the outcomes. When a server receipt is present, each saved
 * item also records a local sync-state entry. Replies report server_mutation as false.
 */
package com.evdatra.app

import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class LocalFirstSyncCoordinator(private val bridge: NativeArchiveBridgeCore) {
    fun localSnapshot(requestJson: String?): String {
        // Null or blank input parses as an empty object, so only malformed JSON fails here.
        val request = parse(requestJson) ?: return fail("INVALID_JSON", "request_json_invalid")
        // Any order_by the caller sent is overwritten.
        request.put("order_by", LocalFirstSyncContract.ORDER_BY_UPDATED_DESC)
        // A missing limit becomes 100, 0 becomes 1 and 500 becomes 100.
        request.put("limit", request.optInt("limit", LocalFirstSyncContract.LOCAL_PAGE_LIMIT).coerceIn(1, LocalFirstSyncContract.LOCAL_PAGE_LIMIT))
        val raw = bridge.listCanonicalRecords(request.toString())
        // An unparsable native reply becomes an error envelope instead of an exception.
        val response = try {
            JSONObject(raw)
        } catch (_: Throwable) {
            return fail("LOCAL_SNAPSHOT_INVALID", "native_snapshot_invalid")
        }
        // Only successful replies get the contract fields; a native failure passes through
        // unchanged.
        if (response.optBoolean("ok", false)) {
            response.put("contract_version", LocalFirstSyncContract.CONTRACT_VERSION)
            response.put("release", LocalFirstSyncContract.RELEASE)
            response.put("local_first", true)
            response.put("source", "NATIVE_ARCHIVE")
            response.put("server_mutation", false)
        }
        return response.toString()
    }

    fun applyServerEnvelope(requestJson: String?): String {
        val request = parse(requestJson) ?: return fail("INVALID_JSON", "request_json_invalid")
        val items = request.optJSONArray("items") ?: JSONArray()
        // The size cap is checked before scope, so 101 items fail even when the scope fields are
        // valid.
        if (items.length() > LocalFirstSyncContract.MAX_SERVER_ITEMS) return fail("TOO_MANY_ITEMS", "items_limit_exceeded")
        val domain = request.optString("domain").trim()
        val role = request.optString("role").trim()
        val accountId = request.optString("account_id").trim()
        val sourcePage = request.optString("source_page").trim()
        val sessionToken = request.optString("bridge_session_token").trim()
        if (domain !in setOf("store_order", "driver_trip")) return fail("DOMAIN_NOT_ADMITTED", "domain_invalid")
        if (role.isBlank() || accountId.isBlank() || sourcePage.isBlank() || sessionToken.isBlank()) return fail("FIELD_REQUIRED", "scope_or_session_missing")

        // Every item raises exactly one of these three counters, so applied + stale + failed
        // equals items.length().
        var applied = 0
        var stale = 0
        var failed = 0
        val errors = JSONArray()
        // One receipt is shared by every item in the batch.
        val receipt = request.optString("server_receipt").trim()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index)
            if (item == null) {
                failed += 1
                errors.put(JSONObject().put("index", index).put("code", "ITEM_INVALID"))
                continue
            }
            val entityId = item.optString("entity_id").trim()
            // updated_epoch wins; if it is blank and source_revision is "7", the revision is "7".
            val revision = item.optString("updated_epoch").trim().ifBlank { item.optString("source_revision").trim() }
            // A missing payload is saved and hashed as the text {}.
            val payload = item.optJSONObject("payload") ?: JSONObject()
            if (entityId.isBlank() || revision.isBlank()) {
                failed += 1
                errors.put(JSONObject().put("index", index).put("code", "ITEM_ID_OR_REVISION_MISSING"))
                continue
            }
            val payloadJson = payload.toString()
            val checksum = sha256(payloadJson)
            // request_id is random for each attempt. The idempotency_key depends only on scope,
            // entity, revision and payload checksum, so replaying the same delta produces the same
            // key.
            val saveRequest = JSONObject()
                .put("request_id", "b10:${UUID.randomUUID()}")
                .put("source_page", sourcePage)
                .put("bridge_session_token", sessionToken)
                .put("domain", domain)
                .put("role", role)
                .put("account_id", accountId)
                .put("entity_id", entityId)
                .put("code", item.optString("code"))
                .put("status", item.optString("status"))
                .put("payment_status", item.optString("payment_status"))
                .put("source_revision", revision)
                .put("payload_json", payloadJson)
                .put("payload_checksum", checksum)
                .put("idempotency_key", sha256("b10|$domain|$role|$accountId|$entityId|$revision|$checksum"))
                .put("aliases", JSONArray().put("${if (domain == "driver_trip") "job" else "order"}:$entityId"))
            // The domain-specific scope checks run only after the shared request is built, and a
            // rejection skips the save.
            val storeId = item.optString("store_id").trim()
            val driverId = item.optString("driver_id").trim()
            if (domain == "store_order") {
                if (storeId.isBlank()) {
                    failed += 1
                    errors.put(JSONObject().put("index", index).put("entity_id", entityId).put("code", "STORE_ID_MISSING"))
                    continue
                }
                saveRequest.put("store_id", storeId).put("order_id", entityId)
            } else {
                // A trip is accepted only when it belongs to the calling account; driver_id "42"
                // is rejected for account_id "41".
                if (driverId.isBlank() || driverId != accountId) {
                    failed += 1
                    errors.put(JSONObject().put("index", index).put("entity_id", entityId).put("code", "DRIVER_SCOPE_MISMATCH"))
                    continue
                }
                saveRequest.put("driver_user_id", driverId).put("job_id", entityId)
            }
            // A thrown bridge error or an unparsable reply counts as one failed item with
            // SAVE_RESULT_INVALID, and the batch continues.
            val saved = try {
                JSONObject(bridge.saveCanonicalRecord(saveRequest.toString()))
            } catch (_: Throwable) {
                JSONObject().put("ok", false).put("code", "SAVE_RESULT_INVALID")
            }
            if (!saved.optBoolean("ok", false)) {
                failed += 1
                // Keeps the bridge's own failure code, or SAVE_FAILED when none is given.
                errors.put(JSONObject().put("index", index).put("entity_id", entityId).put("code", saved.optString("code", "SAVE_FAILED")))
                continue
            }
            val data = saved.optJSONObject("data")
            // A save flagged stale_revision_ignored counts as stale; a reply without data counts
            // as applied.
            if (data?.optBoolean("stale_revision_ignored", false) == true) stale += 1 else applied += 1
            if (receipt.isNotBlank()) {
                // A failed state write is swallowed and leaves the counts unchanged.
                runCatching {
                    // The state request reuses every save field plus the state key. state_revision
                    // is the numeric revision, or the current time when the revision is not a
                    // number, such as "r7".
                    bridge.setLocalState(JSONObject(saveRequest.toString()).put("state_key", LocalFirstSyncContract.STATE_KEY).put("state_json", JSONObject().put("contract_version", LocalFirstSyncContract.CONTRACT_VERSION).put("server_receipt", receipt).put("source_revision", revision).put("synced_at_epoch_ms", System.currentTimeMillis()).put("server_mutation", false).toString()).put("state_revision", revision.toLongOrNull() ?: System.currentTimeMillis()).toString())
                }
            }
        }
        // Stale items do not make the result partial; only failed items set ok to false.
        return JSONObject()
            .put("ok", failed == 0)
            .put("code", if (failed == 0) "SERVER_DELTA_APPLIED_LOCAL_VERIFIED" else "SERVER_DELTA_PARTIAL")
            .put("contract_version", LocalFirstSyncContract.CONTRACT_VERSION)
            .put("release", LocalFirstSyncContract.RELEASE)
            .put("applied", applied)
            .put("stale_ignored", stale)
            .put("failed", failed)
            .put("errors", errors)
            .put("server_receipt", receipt)
            .put("local_first", true)
            .put("server_mutation", false)
            .put("server_delete", false)
            .toString()
    }

    private fun parse(raw: String?): JSONObject? = try { JSONObject(if (raw.isNullOrBlank()) "{}" else raw) } catch (_: Throwable) { null }
    /**
     * Returns 64 lowercase hex characters of the UTF-8 digest.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    /**
     * Unlike the success reply, this envelope carries no release field.
     */
    private fun fail(code: String, message: String): String = JSONObject().put("ok", false).put("code", code).put("error", message).put("contract_version", LocalFirstSyncContract.CONTRACT_VERSION).put("server_mutation", false).put("server_delete", false).toString()
}
