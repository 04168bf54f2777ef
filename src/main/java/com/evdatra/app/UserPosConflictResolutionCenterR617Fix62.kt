/*
 * Builds a list of offline POS sync items that look like conflicts and lets a manager store a
 * local proposal for resolving one of them. snapshot reads the verified A5 payload to find the
 * store and sale point, and asks the policy for readiness and the allowed actions. It then pulls
 * up to 500 queue items from the FIX61 sync center, keeps the conflict-like ones, and tags each
 * with a type, a fingerprint and any stored draft. recordDraft re-runs snapshot and writes only if
 * the caller's fingerprint still matches, so a proposal is tied to the exact state the manager
 * saw. currentDraft returns a stored draft only when its envelope hash verifies.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

/**
 * FIX62 — trung tâm gợi ý xử lý xung đột POS offline.
 *
 * Chỉ ghi bản nháp đề xuất cục bộ: FIX62 không apply quyết định lên server,
 * không skip queue, không mở khóa retry, không mutate đơn cục bộ.
 */
object UserPosConflictResolutionCenterR617Fix62 {
    const val STAGE = "R617-FIX62"
    /**
     * Written into both the snapshot JSON and every recorded draft, next to STAGE.
     */
    const val CONTRACT = "yoren.pos.conflict_resolution_center.fix62.v1"
    const val RELEASE = "YOREN_APP_POS_CONFLICT_RESOLUTION_CENTER_R617_FIX62"

    /**
     * Prefix for draft keys in the secure database; the rest of each key is a hash built in
     * draftKey.
     */
    private const val DRAFT_PREFIX = "fix62.resolution."

    /**
     * One queue item that passed the snapshot filter. actions lists the resolutions the policy
     * allows for conflictType, and is empty when the policy lists none. currentDraft is the
     * verified stored draft, or null.
     */
    data class ConflictCase(
        val operationUuid: String,
        val deviceSequence: Long,
        val storeId: Long,
        val offlineOrderCode: String,
        val syncState: String,
        val conflictType: String,
        val conflictLabel: String,
        val sourceCode: String,
        val fingerprint: String,
        val isHead: Boolean,
        val actions: List<String>,
        val currentDraft: JSONObject?
    )

    /**
     * ok is true only when both the queue snapshot and the policy are ready, and code explains the
     * first one that is not.
     */
    data class Snapshot(
        val ok: Boolean,
        val code: String,
        val policyReady: Boolean,
        val canRecordManagerDraft: Boolean,
        val roleCode: String,
        val cases: List<ConflictCase>
    ) {
        /**
         * The execution, apply, skip and unblock flags are fixed literals and do not come from the
         * snapshot's fields.
         */
        fun toJson(): JSONObject = JSONObject()
            .put("ok", ok)
            .put("code", code)
            .put("release", RELEASE)
            .put("stage", STAGE)
            .put("contract", CONTRACT)
            .put("policy_ready", policyReady)
            .put("can_record_manager_resolution_draft", canRecordManagerDraft)
            .put("role_code", roleCode)
            .put("case_count", cases.size)
            .put("local_data_core_runtime_authority", true)
            .put("device_archive_runtime_authority", false)
            .put("execution_enabled", false)
            .put("server_apply_enabled", false)
            .put("queue_skip_enabled", false)
            .put("retry_unblock_enabled", false)
            .put("production_write_authority", "FIX48_EXACT_SINGLE_ORDER_ONLY")
            .put("cases", JSONArray().also { array -> cases.forEach { array.put(it.toJson()) } })
    }

    /**
     * draft is set only on success; it holds the read-back copy that carries draft_sha256.
     */
    data class RecordResult(
        val ok: Boolean,
        val code: String,
        val draft: JSONObject? = null
    )

    fun snapshot(context: Context, userId: Long): Snapshot {
        /**
         * A userId of zero or below throws here; inside recordDraft this becomes a failed result
         * with this code.
         */
        require(userId > 0L) { "FIX62_USER_INVALID" }
        val app = context.applicationContext
        /**
         * Without a verified payload no policy lookup is made. optLong returns 0 for a missing
         * store_id or sale_point_id.
         */
        val payload = PosOfflineSnapshotStoreR617A5.verifiedPayload(app)
        val policy = if (payload != null) {
            UserPosConflictResolutionPolicyR617Fix62.status(
                app,
                userId,
                payload.optLong("store_id"),
                payload.optLong("sale_point_id")
            )
        } else {
            // Cases are still built from the queue on this path, but the snapshot reports ok false
            // with this code.
            UserPosConflictResolutionPolicyR617Fix62.Status(
                ready = false,
                code = "FIX62_A5_PAYLOAD_REQUIRED"
            )
        }
        val queue = UserPosSyncCenterR617Fix61.snapshot(app, userId, 500)
        /**
         * source joins the four codes with '|' and upper-cases them, for example
         * "PRICE_CHANGED|OK|OK|NONE".
         */
        val cases = queue.items.mapNotNull { item ->
            val source = listOf(item.lastCode, item.eligibilityCode, item.integrityCode, item.actionCode)
                .joinToString("|")
                .uppercase(Locale.ROOT)
            val conflictLike = item.state in setOf("CONFLICT", "PERMANENT_FAIL", "AUTHORITY_BLOCKED")
            val type = classify(source)
            // An item is kept if its state is conflict-like or its codes classify to a known type.
            // A CONFLICT item with unmatched codes is kept as UNKNOWN, and an item in another
            // state is kept if its codes contain PRICE_CHANGED.
            if (!conflictLike && type == "UNKNOWN") return@mapNotNull null
            // In-flight and acknowledged states are dropped even when their codes classify.
            if (item.state in setOf("ACKED", "PENDING", "SENDING", "RETRY_WAIT", "LOST_ACK")) return@mapNotNull null
            // Any change to the user, store, operation, sequence, state, type or sanitized source
            // yields a different hash, which makes recordDraft reject a fingerprint the caller
            // read earlier.
            val fingerprint = fingerprint(
                userId = userId,
                storeId = item.storeId,
                op = item.operationUuid,
                sequence = item.deviceSequence,
                state = item.state,
                type = type,
                source = source
            )
            // sourceCode falls back to eligibilityCode when lastCode is blank.
            ConflictCase(
                operationUuid = item.operationUuid,
                deviceSequence = item.deviceSequence,
                storeId = item.storeId,
                offlineOrderCode = item.offlineOrderCode,
                syncState = item.state,
                conflictType = type,
                conflictLabel = label(type),
                sourceCode = sanitizeCode(item.lastCode.ifBlank { item.eligibilityCode }),
                fingerprint = fingerprint,
                isHead = item.isHead,
                actions = policy.actions[type].orEmpty(),
                currentDraft = currentDraft(app, userId, item.storeId, item.operationUuid)
            )
        }
        return Snapshot(
            ok = queue.ok && policy.ready,
            code = when {
                // Policy failure takes precedence over queue failure when both occur.
                !policy.ready -> policy.code
                !queue.ok -> queue.code
                else -> "FIX62_CONFLICT_RESOLUTION_CENTER_READY"
            },
            policyReady = policy.ready,
            canRecordManagerDraft = policy.canRecordManagerDraft,
            roleCode = policy.roleCode,
            cases = cases
        )
    }

    /**
     * Serialises drafts within this process, so the check, the write and the read-back of one call
     * do not interleave with another call.
     */
    @Synchronized
    fun recordDraft(
        context: Context,
        userId: Long,
        operationUuid: String,
        expectedConflictFingerprint: String,
        action: String,
        note: String
    ): RecordResult {
        // Any throwable, including the require messages below, becomes a failed RecordResult and
        // is never rethrown.
        return try {
            val app = context.applicationContext
            // A malformed UUID throws here; a valid one is normalised to lowercase before matching
            // cases and building keys.
            val op = UUID.fromString(operationUuid.trim()).toString().lowercase(Locale.ROOT)
            // The fingerprint must be exactly 64 lowercase hex characters, the form sha256
            // produces.
            require(Regex("[0-9a-f]{64}").matches(expectedConflictFingerprint)) { "FIX62_CONFLICT_FINGERPRINT_INVALID" }
            // A fresh snapshot is taken so that policy, role and case state are checked at write
            // time, not taken from the caller.
            val status = snapshot(app, userId)
            require(status.ok && status.policyReady) { "FIX62_POLICY_NOT_READY" }
            require(status.canRecordManagerDraft) { "FIX62_MANAGER_AUTHORITY_REQUIRED" }
            // singleOrNull fails both when no case matches and when more than one does.
            val current = status.cases.singleOrNull { it.operationUuid == op } ?: throw IllegalStateException("FIX62_CURRENT_CONFLICT_REQUIRED")
            require(current.fingerprint == expectedConflictFingerprint) { "FIX62_CONFLICT_CHANGED_REFRESH_REQUIRED" }
            val cleanAction = action.trim().uppercase(Locale.ROOT)
            // The action is compared upper-cased, so " adjust " and "ADJUST" are treated the same.
            require(cleanAction in current.actions) { "FIX62_RESOLUTION_ACTION_NOT_ALLOWED" }
            val device = PosOfflineDeviceKeyStoreR617A2.descriptor(app)
            // Control characters become spaces, then the note is trimmed and capped at 280
            // characters.
            val cleanNote = note.replace(Regex("[\\u0000-\\u001F\\u007F]"), " ").trim().take(280)
            val previous = currentDraft(app, userId, current.storeId, op)
            // A previous hash that is not 64 hex characters is dropped, and "" is written as
            // supersedes_draft_sha256.
            val previousSha = previous?.optString("draft_sha256").orEmpty().takeIf {
                Regex("[0-9a-f]{64}").matches(it)
            }
            val resolutionId = UUID.randomUUID().toString().lowercase(Locale.ROOT)
            val now = System.currentTimeMillis()
            val draft = JSONObject()
                .put("type", "YOREN_POS_CONFLICT_RESOLUTION_DRAFT")
                .put("contract", CONTRACT)
                .put("stage", STAGE)
                .put("schema_version", UserPosConflictResolutionPolicyR617Fix62.SCHEMA_VERSION)
                .put("resolution_id", resolutionId)
                .put("operation_uuid", op)
                .put("manager_user_id", userId)
                .put("installation_id", device.installationId)
                .put("store_id", current.storeId)
                .put("device_sequence", current.deviceSequence)
                .put("conflict_type", current.conflictType)
                .put("conflict_fingerprint", current.fingerprint)
                .put("resolution_action", cleanAction)
                .put("manager_note", cleanNote)
                .put("state", "PENDING_SERVER_REVALIDATION")
                .put("created_wall_ms", now)
                .put("supersedes_draft_sha256", previousSha.orEmpty())
                .put("execution_enabled", false)
                .put("server_apply_enabled", false)
                .put("local_order_mutation_enabled", false)
                .put("queue_skip_enabled", false)
                .put("retry_unblock_enabled", false)
                .put("production_import_enabled", false)
            // The hash covers draft.toString(). currentDraft recomputes it over the stored draft's
            // toString(), so verification depends on both serialising the same way.
            val canonical = draft.toString()
            val draftSha = sha256(canonical)
            val envelope = JSONObject()
                .put("draft", draft)
                .put("draft_sha256", draftSha)
            // The audit event stores hashes of the installation id and operation instead of the
            // raw values, and leaves out the note.
            val event = JSONObject()
                .put("resolution_id", resolutionId)
                .put("manager_user_id", userId)
                .put("installation_id_sha256", sha256(device.installationId))
                .put("operation_uuid_sha256", sha256(op))
                .put("store_id", current.storeId)
                .put("conflict_type", current.conflictType)
                .put("conflict_fingerprint", current.fingerprint)
                .put("resolution_action", cleanAction)
                .put("draft_sha256", draftSha)
                .put("supersedes_draft_sha256", previousSha.orEmpty())
                .put("contains_business_payload", false)
                .put("execution_enabled", false)
                .put("server_apply_enabled", false)
                .put("queue_mutated", false)
            // The intent event is logged before the write; the committed event only follows a
            // verified read-back. A failed write therefore leaves an intent with no matching
            // commit.
            PosOfflineSecureDatabaseR617A3.recordEvent(app, "FIX62_RESOLUTION_DRAFT_INTENT", event)
            val key = draftKey(userId, current.storeId, op)
            // The key depends only on user, store and operation, so this overwrites any earlier
            // draft, which the new one names in supersedes_draft_sha256.
            PosOfflineSecureDatabaseR617A3.putSecureJson(app, key, envelope)
            // Read-back goes through currentDraft, so the stored envelope's hash is checked again
            // before success is reported.
            val readBack = currentDraft(app, userId, current.storeId, op)
                ?: throw IllegalStateException("FIX62_DRAFT_READBACK_FAILED")
            require(readBack.optString("draft_sha256") == draftSha) { "FIX62_DRAFT_HASH_READBACK_FAILED" }
            PosOfflineSecureDatabaseR617A3.recordEvent(app, "FIX62_RESOLUTION_DRAFT_COMMITTED", event)
            RecordResult(true, "FIX62_LOCAL_PROPOSAL_RECORDED_NOT_EXECUTED", readBack)
        } catch (error: Throwable) {
            // Error messages pass through sanitizeCode, so the require codes above arrive
            // unchanged; a null message falls back to the generic code.
            RecordResult(false, sanitizeCode(error.message ?: "FIX62_RESOLUTION_DRAFT_FAILED"))
        }
    }

    /**
     * Returns a copy of the stored draft with draft_sha256 added. It returns null for a malformed
     * UUID, a missing envelope or draft, a non-hex hash or a hash mismatch, and read errors are
     * swallowed as null.
     */
    fun currentDraft(context: Context, userId: Long, storeId: Long, operationUuid: String): JSONObject? {
        return runCatching {
            val op = UUID.fromString(operationUuid.trim()).toString().lowercase(Locale.ROOT)
            val envelope = PosOfflineSecureDatabaseR617A3.readSecureJson(
                context.applicationContext,
                draftKey(userId, storeId, op)
            ) ?: return null
            val draft = envelope.optJSONObject("draft") ?: return null
            val declared = envelope.optString("draft_sha256")
            if (!declared.matches(Regex("[0-9a-f]{64}"))) return null
            if (sha256(draft.toString()) != declared) return null
            // The draft is re-parsed so adding the hash does not alter the object from the
            // envelope.
            JSONObject(draft.toString()).put("draft_sha256", declared)
        }.getOrNull()
    }

    /**
     * Substring checks run in order and the first match wins, so "PRICE_CHANGED|PRODUCT_NOT_FOUND"
     * classifies as PRICE_CHANGED.
     */
    private fun classify(source: String): String {
        return when {
            source.contains("PRICE_CHANGED") -> "PRICE_CHANGED"
            source.contains("PRODUCT_ARCHIVED") || source.contains("PRODUCT_NOT_FOUND") -> "PRODUCT_ARCHIVED"
            source.contains("STOCK_MODE_CHANGED") || source.contains("PRODUCT_SCOPE_CHANGED") -> "STOCK_MODE_CHANGED"
            source.contains("DEVICE_USER_REVOKED") || source.contains("DEVICE_NOT_ACTIVE") || source.contains(
                "DEVICE_NOT_FOUND"
            ) || source.contains("CALLER_BINDING_MISMATCH") || source.contains("EVIDENCE_IDENTITY_MISMATCH") -> "DEVICE_USER_REVOKED"
            source.contains("STORE_PERMISSION_CHANGED") || source.contains("POS_PERMISSION_INVALID") || source.contains(
                "CURRENT_ELIGIBILITY_CHANGED"
            ) || source.contains("STORE_BINDING_MISMATCH") -> "STORE_PERMISSION_CHANGED"
            source.contains("CONFLICT_DUPLICATE") || source.contains("REPLAY_CONFLICT") || source.contains(
                "IDEMPOTENCY_CONFLICT"
            ) || source.contains("KEYS_DIVERGE") -> "DUPLICATE"
            source.contains("CATALOG_CHANGED") || source.contains("SNAPSHOT_CHANGED") || source.contains("PAYLOAD_HASH_MISMATCH") -> "CATALOG_CHANGED"
            else -> "UNKNOWN"
        }
    }

    /**
     * Vietnamese display labels shown with each case; any unlisted type, UNKNOWN included, gets
     * the support-check label.
     */
    private fun label(type: String): String = when (type) {
        "PRODUCT_ARCHIVED" -> "Sản phẩm đã ngừng bán / không còn tồn tại"
        "PRICE_CHANGED" -> "Giá sản phẩm đã thay đổi"
        "STOCK_MODE_CHANGED" -> "Chế độ tồn kho đã thay đổi"
        "DEVICE_USER_REVOKED" -> "Thiết bị hoặc người dùng đã bị thu hồi"
        "STORE_PERMISSION_CHANGED" -> "Quyền cửa hàng đã thay đổi"
        "CATALOG_CHANGED" -> "Snapshot danh mục đã thay đổi"
        "DUPLICATE" -> "Có dấu hiệu đơn trùng / replay khác nội dung"
        else -> "Cần bộ phận hỗ trợ kiểm tra"
    }

    private fun draftKey(userId: Long, storeId: Long, operationUuid: String): String {
        // Keeps the first 40 hex characters (160 bits) of the hash of "user|store|operation",
        // giving one draft slot per triple.
        return DRAFT_PREFIX + sha256("$userId|$storeId|$operationUuid").take(40)
    }

    /**
     * The "FIX62" prefix and '|' separators keep this hash distinct from the draftKey input, which
     * uses the same identifiers.
     */
    private fun fingerprint(
        userId: Long,
        storeId: Long,
        op: String,
        sequence: Long,
        state: String,
        type: String,
        source: String
    ): String = sha256(
        "FIX62|$userId|$storeId|${op.lowercase(Locale.ROOT)}|$sequence|$state|$type|${
            sanitizeCode(
                source
            )
        }"
    )

    /**
     * Produces 64 lowercase hex characters, the form the fingerprint and draft hash regexes
     * accept.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

    /**
     * Example: "price changed!" becomes "PRICE CHANGED!", then "PRICE_CHANGED_", then
     * "PRICE_CHANGED". Trimming happens before the 180-character cut, so a cut can still end in
     * '_'. An empty result becomes "UNKNOWN".
     */
    private fun sanitizeCode(value: String): String = value
        .uppercase(Locale.ROOT)
        .replace(Regex("[^A-Z0-9_|]"), "_")
        .trim('_')
        .take(180)
        .ifBlank { "UNKNOWN" }

    /**
     * A null currentDraft is written as JSONObject.NULL, so the key is always present in the
     * output.
     */
    private fun ConflictCase.toJson(): JSONObject =
        JSONObject()
            .put("operation_uuid", operationUuid)
            .put("device_sequence", deviceSequence)
            .put("store_id", storeId)
            .put("offline_order_code", offlineOrderCode)
            .put("sync_state", syncState)
            .put("conflict_type", conflictType)
            .put("conflict_label", conflictLabel)
            .put("source_code", sourceCode)
            .put("conflict_fingerprint", fingerprint)
            .put("is_head", isHead)
            .put("allowed_resolution_actions", JSONArray(actions))
            .put("current_resolution_draft", currentDraft ?: JSONObject.NULL)
            .put("resolution_execution_enabled", false)
            .put("server_apply_enabled", false)
            .put("queue_mutation_enabled", false)
}
