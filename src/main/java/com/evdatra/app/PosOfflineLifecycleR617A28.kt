/*
 * Decides whether the offline POS may keep writing to local storage and manages signed proofs for
 * deleting acknowledged orders. Storage admission needs four things: a verified policy that passes
 * a strict contract check, a trusted server-time estimate within the policy's validity, and disk
 * use and free space within the policy limits. A deletion proof is built for a journal order,
 * hashed over a fixed line-based form, signed by the device key, saved in the secure database
 * under a per-order key, and listed in a shared index record. Later passes read that index, finish
 * the auxiliary cleanup for orders already gone from the journal, mark their proofs COMPLETE, and
 * remove completed proofs once the retention period has passed.
 */
package com.evdatra.app

import android.content.Context
import android.os.StatFs
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object PosOfflineLifecycleR617A28 {
    const val RELEASE = "YOREN_POS_OFFLINE_LOCAL_RETENTION_CLEANUP_STORAGE_LIFECYCLE_R617_A28"
    const val STAGE = "R617-A28"
    /**
     * Must equal the policy's schema_version and expected_app_version_code fields, or
     * policyContractSafe rejects the policy.
     */
    const val SCHEMA_VERSION = 28
    const val EXPECTED_APP_VERSION_CODE = 670
    const val ENDPOINT = "/api/pos_offline_retention_a28.php"
    /**
     * Secure-database keys. Proof records use PROOF_PREFIX plus the lowercased order UUID, and the
     * index lists those UUIDs.
     */
    private const val RECORD_POLICY = "a28.lifecycle.policy"
    private const val RECORD_STATUS = "a28.lifecycle.status"
    private const val RECORD_PROOF_INDEX = "a28.lifecycle.proof.index"
    private const val PROOF_PREFIX = "a28.lifecycle.proof."
    /**
     * Phase values stored in each proof payload. pruneOldProofs only removes proofs whose phase is
     * COMPLETE.
     */
    private const val PHASE_PREPARED = "PREPARED"
    private const val PHASE_JOURNAL_DELETED = "JOURNAL_DELETED"
    private const val PHASE_COMPLETE = "COMPLETE"

    data class RefreshResult(val ok: Boolean, val retry: Boolean, val code: String)
    data class RunResult(val ok: Boolean, val code: String, val deletedOrders: Int = 0, val protectedOrders: Int = 0)

    suspend fun refreshPolicy(context: Context): RefreshResult = withContext(Dispatchers.IO) {
        RefreshResult(false, false, "A28_APP_VERSION_MISMATCH")
    }

    fun runLifecycle(context: Context): RunResult {
        return RunResult(false, "A28_APP_VERSION_MISMATCH")
    }

    /**
     * Fails closed: any missing policy, contract mismatch, untrusted clock or expired policy gives
     * false before storage is measured. With the default limits, 200 MiB of local data and 100 MiB
     * free gives true. Free space of -1 (StatFs failed) gives false.
     */
    fun storageAdmissionReady(context: Context): Boolean {
        val app = context.applicationContext
        val policy = verifiedPolicy(app) ?: return false
        if (!policyContractSafe(policy)) return false
        // The return inside let exits storageAdmissionReady itself, not just the lambda.
        val now = PosOfflineClockGuardR617A3.evaluate(app).let { clock ->
            if (!clock.trusted || clock.estimatedServerEpoch <= 0L) return false
            clock.estimatedServerEpoch
        }
        // A missing valid_until_epoch reads as 0, which is below any trusted now, so the result is
        // false.
        if (policy.optLong("valid_until_epoch") < now) return false
        val lifecycle = policy.optJSONObject("lifecycle") ?: return false
        val stats = storageSnapshot(app)
        val hard = lifecycle.optLong("hard_storage_bytes", 256L * 1024L * 1024L)
        val minFree = lifecycle.optLong("min_free_space_bytes", 64L * 1024L * 1024L)
        // A missing pos_local_bytes defaults to Long.MAX_VALUE, which is never below the hard
        // limit.
        return stats.optLong("pos_local_bytes", Long.MAX_VALUE) < hard && stats.optLong("filesystem_available_bytes") >= minFree
    }

    /**
     * Secure and journal stats are read without runCatching, so their exceptions reach the caller.
     * A queue or sync snapshot failure becomes an empty object, and its counts add 0 to the
     * protected total.
     */
    fun storageSnapshot(context: Context): JSONObject {
        val app = context.applicationContext
        val secure = PosOfflineSecureDatabaseR617A3.lifecycleStorageStatsA28(app)
        val journal = PosOfflineOrderJournalR617A5.lifecycleStorageStatsA28(app)
        val queue = runCatching { PosOfflineDurableUploadQueueR617A19.snapshot(app) }.getOrDefault(JSONObject())
        val sync = runCatching { PosOfflineReconnectSyncR617A20.snapshot(app) }.getOrDefault(JSONObject())
        val fs = runCatching { StatFs(app.noBackupFilesDir.absolutePath) }.getOrNull()
        // Negative sizes are clamped so they cannot shrink the total; secure 10 and journal -1
        // give 10 local bytes.
        val securePath = secure.optLong("secure_db_bytes", 0L).coerceAtLeast(0L)
        val journalPath = journal.optLong("order_db_bytes", 0L).coerceAtLeast(0L)
        val localBytes = securePath + journalPath
        // Sums every workflow count that blocks deletion. Absent keys count as 0.
        val protected = queue.optLong("pending", 0L) + queue.optLong("syncing", 0L) +
            queue.optLong("expired_not_imported", 0L) + sync.optLong("waiting", 0L) +
            sync.optLong("auth_required", 0L) + sync.optLong("manual_review", 0L) +
            sync.optLong("transfer_pending_reconciliation", 0L)
        return JSONObject().put("stage", STAGE).put("schema_version", SCHEMA_VERSION)
            .put("secure_db_bytes", securePath).put("order_db_bytes", journalPath)
            .put("pos_local_bytes", localBytes)
            .put("secure_record_count", secure.optLong("secure_record_count", -1L))
            .put("security_event_count", secure.optLong("security_event_count", -1L))
            .put("pending_orders", journal.optLong("pending_orders", -1L))
            .put("acked_orders", journal.optLong("acked_orders", -1L))
            .put("last_sequence_preserved", journal.optLong("last_sequence_preserved", -1L))
            .put("protected_workflow_entries", protected)
            .put("filesystem_available_bytes", fs?.availableBytes ?: -1L).put("filesystem_total_bytes", fs?.totalBytes ?: -1L)
            .put("pending_auto_delete_allowed", false).put("sequence_reset_allowed", false)
    }

    /**
     * Checks run in order and the first blocking one returns its reason. A missing queue entry or
     * sync state does not block by itself. Example: queue ACKED, sync CASH_RECONCILED, payment
     * paid_local gives (true, ACKED_CASH_RECONCILED).
     */
    private fun deletionEligibility(context: Context, uuid: String): Pair<Boolean, String> {
        val queue = PosOfflineDurableUploadQueueR617A19.entry(context, uuid)
        if (queue != null && queue.optString("status") != "ACKED") return false to "QUEUE_NOT_ACKED"
        val sync = PosOfflineReconnectSyncR617A20.lifecycleStateA28(context, uuid)
        if (sync != null && sync != "CASH_RECONCILED") return false to "SYNC_STATE_PROTECTED_$sync"
        val conflict = PosOfflineConflictAuthorityR617A21.lifecycleDecisionA28(context, uuid)
        if (conflict == "CONFLICT" || conflict == "MANUAL_REVIEW") return false to "CONFLICT_OR_MANUAL_REVIEW"
        val tender = PosOfflineOperationalTenderR617A17.read(context, uuid)?.optJSONObject("payload")
        val payment = tender?.optString("payment_local_status").orEmpty()
        if (payment == "pending_reconciliation") return false to "TRANSFER_PENDING_RECONCILIATION"
        // A paid_local order with no sync state (null) is also blocked here.
        if (payment == "paid_local" && sync != "CASH_RECONCILED") return false to "PAID_LOCAL_UNRECONCILED"
        if (!PosOfflineRecoveryR617A22.lifecycleCleanupSafeA28(context, uuid)) return false to "RECOVERY_CHECKPOINT_PROTECTED"
        return true to if (payment == "paid_local") "ACKED_CASH_RECONCILED" else "ACKED_FINAL"
    }

    /**
     * Any exception, whether from hashing, signing, storing or indexing, yields null. Because the
     * proof is saved before indexProof runs, a failing index write can leave a stored proof that
     * is not indexed.
     */
    private fun preparedProof(context: Context, c: PosOfflineOrderJournalR617A5.RetentionCandidateA28, now: Long, policy: JSONObject, reason: String): JSONObject? = runCatching {
        val policyPayload = policy.toString().toByteArray(Charsets.UTF_8)
        val policyHash = sha256(policyPayload)
        val proof = JSONObject()
            .put("type", "YOREN_POS_OFFLINE_A28_DELETION_PROOF")
            .put("stage", STAGE).put("schema_version", SCHEMA_VERSION)
            .put("offline_order_uuid", c.offlineOrderUuid).put("device_sequence", c.deviceSequence)
            .put("order_payload_hash", c.payloadHash.lowercase(Locale.ROOT))
            .put("server_order_id", c.serverOrderId).put("server_receipt_id", c.serverReceiptId)
            .put("server_receipt_envelope_hash", c.serverReceiptEnvelopeHash.lowercase(Locale.ROOT))
            .put("accepted_at_server_epoch", c.acceptedAtServerEpoch)
            .put("prepared_at_server_epoch", now).put("reason", reason)
            .put("policy_payload_hash", policyHash).put("phase", PHASE_PREPARED)
            .put("contains_customer_payload", false).put("contains_driver_payload", false)
            .put("sequence_reset_allowed", false)
        // The hash covers the newline-joined canonical fields, not the JSON text, so JSON key
        // order does not affect it.
        val hash = sha256(proofCanonical(proof).toByteArray(Charsets.UTF_8))
        // The signed message is a version tag, the hash and the canonical text, joined by
        // newlines.
        val sig = PosOfflineDeviceKeyStoreR617A2.sign(context, "YOREN_POS_OFFLINE_A28_DELETION_PROOF_V1\n$hash\n${proofCanonical(proof)}")
        JSONObject().put("payload", proof).put("payload_hash", hash).put("device_signature_base64", sig)
            .also {
                PosOfflineSecureDatabaseR617A3.putSecureJson(context, PROOF_PREFIX + c.offlineOrderUuid.lowercase(Locale.ROOT), it)
                indexProof(context, c.offlineOrderUuid)
            }
    }.getOrNull()

    /**
     * Re-hashes and re-signs the whole payload after changing its phase, so the stored signature
     * always covers the current phase. Returns false if the record or payload is missing or any
     * step throws.
     */
    private fun updateProofPhase(context: Context, uuid: String, phase: String, now: Long): Boolean = runCatching {
        val key = PROOF_PREFIX + uuid.lowercase(Locale.ROOT)
        val record = PosOfflineSecureDatabaseR617A3.readSecureJson(context, key) ?: return false
        val payload = record.optJSONObject("payload") ?: return false
        payload.put("phase", phase).put("phase_updated_at_server_epoch", now)
        // Only COMPLETE gets completed_at_server_epoch, and pruneOldProofs requires it to be
        // positive.
        if (phase == PHASE_COMPLETE) payload.put("completed_at_server_epoch", now)
        val hash = sha256(proofCanonical(payload).toByteArray(Charsets.UTF_8))
        val sig = PosOfflineDeviceKeyStoreR617A2.sign(context, "YOREN_POS_OFFLINE_A28_DELETION_PROOF_V1\n$hash\n${proofCanonical(payload)}")
        PosOfflineSecureDatabaseR617A3.putSecureJson(context, key, JSONObject().put("payload", payload).put("payload_hash", hash).put("device_signature_base64", sig))
        true
    }.getOrDefault(false)

    /**
     * Stops at the first failing step without undoing the earlier ones, and the step order is
     * queue, sync, recovery index, then secure auxiliary records.
     */
    private fun finishAuxiliaryCleanup(context: Context, uuid: String, reason: String): Boolean {
        if (!PosOfflineDurableUploadQueueR617A19.removeAckedForLifecycleA28(context, uuid)) return false
        val syncState = PosOfflineReconnectSyncR617A20.lifecycleStateA28(context, uuid)
        // Sync removal is attempted only when a sync state exists.
        if (syncState != null && !PosOfflineReconnectSyncR617A20.removeFinalForLifecycleA28(context, uuid, false)) return false
        if (!PosOfflineRecoveryR617A22.removeCompletedCheckpointIndexForLifecycleA28(context, uuid)) return false
        // The return inside onFailure exits finishAuxiliaryCleanup with false.
        runCatching { PosOfflineSecureDatabaseR617A3.lifecycleDeleteOrderAuxiliaryRecordsA28(context, uuid) }.onFailure { return false }
        // The event is written only after every removal has succeeded.
        PosOfflineSecureDatabaseR617A3.recordEvent(context, "A28_ACKED_ORDER_LIFECYCLE_CLEANUP", JSONObject().put("offline_order_uuid", uuid).put("reason", reason).put("pending_deleted", false))
        return true
    }

    /**
     * Only proofs whose order is no longer in the journal are finished here. Proofs for orders
     * still in the journal stay in their current phase for a later pass.
     */
    private fun resumePreparedProofs(context: Context, now: Long, evidenceRetention: Long) {
        proofIds(context).forEach { uuid ->
            val payload = runCatching { PosOfflineSecureDatabaseR617A3.readSecureJson(context, PROOF_PREFIX + uuid)?.optJSONObject("payload") }.getOrNull() ?: return@forEach
            if (payload.optString("phase") == PHASE_COMPLETE) return@forEach
            if (!PosOfflineOrderJournalR617A5.lifecycleContainsOrderA28(context, uuid)) {
                // If the phase update fails, the proof stays not COMPLETE and is retried on the
                // next pass.
                if (finishAuxiliaryCleanup(context, uuid, payload.optString("reason", "ACKED_FINAL"))) updateProofPhase(context, uuid, PHASE_COMPLETE, now)
            }
        }
        pruneOldProofs(context, now, evidenceRetention)
    }

    private fun indexProof(context: Context, uuid: String) {
        // A missing or unreadable index is replaced by a new one holding an empty uuids array.
        val index = runCatching { PosOfflineSecureDatabaseR617A3.readSecureJson(context, RECORD_PROOF_INDEX) }.getOrDefault(null) ?: JSONObject().put("uuids", JSONArray())
        val uuids = index.optJSONArray("uuids") ?: JSONArray().also { index.put("uuids", it) }
        // Duplicate check ignores case, and new entries are stored lowercased.
        val exists = (0 until uuids.length()).any { uuids.optString(it).equals(uuid, true) }
        if (!exists) uuids.put(uuid.lowercase(Locale.ROOT))
        index.put("stage", STAGE).put("schema_version", SCHEMA_VERSION)
        PosOfflineSecureDatabaseR617A3.putSecureJson(context, RECORD_PROOF_INDEX, index)
    }

    private fun proofIds(context: Context): List<String> {
        val index = runCatching { PosOfflineSecureDatabaseR617A3.readSecureJson(context, RECORD_PROOF_INDEX) }.getOrNull() ?: return emptyList()
        val array = index.optJSONArray("uuids") ?: return emptyList()
        // Entries that do not parse as a UUID are dropped, and repeats are removed.
        return (0 until array.length()).map { array.optString(it) }.filter { runCatching { UUID.fromString(it) }.isSuccess }.distinct()
    }

    /**
     * Example: with now 1000, completed_at 400 and retention 500, 1000 - 400 = 600 is at least
     * 500, so that proof is deleted.
     */
    private fun pruneOldProofs(context: Context, now: Long, retention: Long) {
        val ids = proofIds(context)
        if (ids.isEmpty()) return
        val keep = JSONArray(); val delete = mutableListOf<String>()
        ids.forEach { uuid ->
            val payload = runCatching { PosOfflineSecureDatabaseR617A3.readSecureJson(context, PROOF_PREFIX + uuid)?.optJSONObject("payload") }.getOrNull()
            val complete = payload != null && payload.optString("phase") == PHASE_COMPLETE && payload.optLong("completed_at_server_epoch") > 0
            // A proof with an unreadable payload is kept, not deleted.
            if (complete && now - payload!!.optLong("completed_at_server_epoch") >= retention) delete += uuid else keep.put(uuid)
        }
        if (delete.isNotEmpty()) {
            // An exception maps to -1, which never equals the request size, so the index is left
            // unchanged and the same ids are tried again later.
            val removed = runCatching { PosOfflineSecureDatabaseR617A3.lifecycleDeleteEvidenceRecordsA28(context, delete.toSet()) }.getOrDefault(-1)
            // The rewritten index keeps only the ids that passed the UUID filter.
            if (removed == delete.size) PosOfflineSecureDatabaseR617A3.putSecureJson(context, RECORD_PROOF_INDEX, JSONObject().put("stage", STAGE).put("schema_version", SCHEMA_VERSION).put("uuids", keep))
        }
    }

    /**
     * Returns the verified payload only when the stored record carries cryptographically_verified
     * set to true. Any read failure gives null.
     */
    private fun verifiedPolicy(context: Context): JSONObject? = runCatching {
        val record = PosOfflineSecureDatabaseR617A3.readSecureJson(context, RECORD_POLICY) ?: return null
        if (!record.optBoolean("cryptographically_verified", false)) return null
        record.optJSONObject("verified_payload")
    }.getOrNull()

    internal fun storePolicy(context: Context, record: JSONObject) =
        PosOfflineSecureDatabaseR617A3.putSecureJson(context.applicationContext, RECORD_POLICY, record)

    // The policy must enable only acked-order cleanup and keep every risky capability switched off.
    private fun policyContractSafe(p: JSONObject): Boolean {
        // Each default is the failing value: flags that must be true default to false, and flags
        // that must be false default to true. A policy missing any key is therefore rejected.
        val l = p.optJSONObject("lifecycle") ?: return false
        return p.optString("type") == "YOREN_POS_OFFLINE_RETENTION_POLICY" && p.optString("stage") == STAGE &&
            p.optInt("schema_version") == SCHEMA_VERSION && p.optInt("expected_app_version_code") == EXPECTED_APP_VERSION_CODE &&
            l.optBoolean("signed_policy_required", false) && l.optBoolean("acked_order_cleanup_enabled", false) &&
            !l.optBoolean("pending_order_delete_enabled", true) && !l.optBoolean("paid_local_unreconciled_delete_enabled", true) &&
            !l.optBoolean("conflict_manual_review_delete_enabled", true) && !l.optBoolean("sequence_reset_allowed", true) &&
            !p.optBoolean("offline_checkout_authorized", true) && !p.optBoolean("business_write_allowed", true) &&
            !p.optBoolean("production_import_enabled", true) && !p.optBoolean("automatic_sync_enabled", true) &&
            !p.optBoolean("payment_reconciliation_enabled", true) && !p.optBoolean("voucher_offline_enabled", true) &&
            !p.optBoolean("tracked_variant_stock_offline_enabled", true) && !p.optBoolean("transfer_auto_confirm_enabled", true)
    }

    /**
     * State and code are truncated to 64 and 96 characters. Write failures come back as a failed
     * Result instead of being thrown.
     */
    private fun writeStatus(context: Context, state: String, code: String, details: JSONObject): Result<Unit> = runCatching {
        PosOfflineSecureDatabaseR617A3.putSecureJson(context, RECORD_STATUS, JSONObject()
            .put("release", RELEASE).put("stage", STAGE).put("schema_version", SCHEMA_VERSION)
            .put("state", state.take(64)).put("code", code.take(96)).put("details", details)
            .put("updated_wall_ms", System.currentTimeMillis()).put("offline_checkout_authorized", false)
            .put("business_write_allowed", false).put("production_import_enabled", false).put("automatic_sync_enabled", false))
    }

    // Newline-joined proof fields that are hashed and signed by the device key.
    private fun proofCanonical(p: JSONObject): String = listOf(
        p.optString("type"), p.optString("stage"), p.optInt("schema_version").toString(),
        p.optString("offline_order_uuid"), p.optLong("device_sequence").toString(),
        p.optString("order_payload_hash").lowercase(Locale.ROOT), p.optLong("server_order_id").toString(),
        p.optString("server_receipt_id"), p.optString("server_receipt_envelope_hash").lowercase(Locale.ROOT),
        p.optLong("accepted_at_server_epoch").toString(), p.optLong("prepared_at_server_epoch").toString(),
        p.optString("reason"), p.optString("policy_payload_hash").lowercase(Locale.ROOT),
        p.optString("phase"), p.optLong("phase_updated_at_server_epoch", 0L).toString(),
        p.optLong("completed_at_server_epoch", 0L).toString(), "sequence_reset_allowed=false"
    ).joinToString("\n")

    /**
     * Lowercase hex with two characters per byte, so a digest is always 64 characters long.
     */
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
