/*
 * Builds an operator recovery report for queued offline orders and checks signed per-order sync
 * plans. snapshot gathers snapshots from the queue, sync, recovery and storage modules, assigns
 * each queue entry a class through classify, and maps that class to an operator action.
 * verifyStoredPlan loads a plan envelope from the secure database under PLAN_PREFIX plus the
 * lowercased order UUID. It accepts the plan only when its hash, its copies of local order
 * records, the current verified policy and the device signature all agree. planCanonical supplies
 * the exact text that is both hashed and signed. verifiedPolicy gates the policy record on
 * contract checks and on expiry against a trusted server clock.
 */
package com.evdatra.app

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object PosOfflineSyncRecoveryR617A29 {
    const val RELEASE = "YOREN_POS_OFFLINE_SYNC_RELIABILITY_OPERATOR_RECOVERY_CENTER_R617_A29"
    const val STAGE = "R617-A29"
    const val SCHEMA_VERSION = 29
    const val EXPECTED_APP_VERSION_CODE = 670
    const val ENDPOINT = "/api/pos_offline_sync_recovery_a29.php"

    /**
     * These class strings go into each snapshot entry and into classification_counts, and
     * operatorAction maps each one to an action string.
     */
    const val CLASS_READY_PLAN = "READY_EXACT_UUID_PLAN"
    const val CLASS_PLAN_REQUIRED = "PLAN_REQUIRED"
    const val CLASS_INFLIGHT = "INFLIGHT_OR_STALE_RECOVERABLE"
    const val CLASS_ATTEMPT_LIMIT = "ATTEMPT_LIMIT_MANUAL_REVIEW"
    const val CLASS_RETENTION_EXPIRED = "RETENTION_EXPIRED_MANUAL_REVIEW"
    const val CLASS_AUTH_REQUIRED = "AUTH_REQUIRED"
    const val CLASS_TRANSFER_PENDING = "TRANSFER_PENDING_RECONCILIATION"
    const val CLASS_FINAL_CASH = "FINAL_CASH_RECONCILED"
    const val CLASS_ACKED_RECONCILIATION_PENDING = "ACKED_PAYMENT_RECONCILIATION_PENDING"
    const val CLASS_MANUAL_REVIEW = "MANUAL_REVIEW"
    const val CLASS_PROTECTED_UNKNOWN = "PROTECTED_UNKNOWN"

    /**
     * Secure database keys: one policy record and one status record, plus one plan envelope per
     * order keyed by PLAN_PREFIX followed by the lowercased UUID.
     */
    private const val RECORD_POLICY = "a29.sync.recovery.policy"
    private const val RECORD_STATUS = "a29.sync.recovery.status"
    private const val PLAN_PREFIX = "a29.sync.plan."
    /**
     * Placed first, followed by a newline, in the message that is checked against the device
     * signature, so a signature made over the same hash and text without this exact prefix does
     * not verify.
     */
    private const val PLAN_INPUT = "YOREN_POS_OFFLINE_A29_SYNC_PLAN_V1"

    /**
     * retry tells the caller whether trying the refresh again could help; code carries the outcome
     * string.
     */
    data class RefreshResult(val ok: Boolean, val retry: Boolean, val code: String)
    /**
     * uuid and planHash default to empty strings, so failed results need only ok and code.
     */
    data class PlanResult(
        val ok: Boolean,
        val code: String,
        val uuid: String = "",
        val planHash: String = ""
    )

    suspend fun refreshPolicy(context: Context): RefreshResult = withContext(Dispatchers.IO) {
        return@withContext RefreshResult(false, false, "A29_APP_VERSION_MISMATCH")
    }

    @Synchronized
    fun reconcileMetadata(context: Context): JSONObject {
        return JSONObject().put("ok", false).put("code", "A29_APP_VERSION_MISMATCH")
    }

    @Synchronized
    fun preparePlan(context: Context, offlineOrderUuid: String): PlanResult = runCatching {
        PlanResult(false, "A29_APP_VERSION_MISMATCH")
    }.getOrElse {
        PlanResult(false, sanitize(it.message ?: it.javaClass.simpleName))
    }

    fun executionAuthorized(context: Context): Boolean = false

    fun certificationPlanReady(context: Context, offlineOrderUuid: String): Boolean = false

    fun certificationPlanProof(context: Context, offlineOrderUuid: String): JSONObject? {
        val app = context.applicationContext
        // Parsing and re-printing gives the canonical lowercase form that plan keys use, for
        // example "ABCD…" becomes "abcd…"; a string that fails to parse returns null instead of
        // throwing.
        val uuid = runCatching { UUID.fromString(offlineOrderUuid).toString().lowercase(Locale.ROOT) }.getOrNull()
            ?: return null
        if (!certificationPlanReady(app, uuid)) return null
        // A thrown read error and a missing record both end as null.
        val envelope = runCatching {
            PosOfflineSecureDatabaseR617A3.readSecureJson(app, PLAN_PREFIX + uuid)
        }.getOrNull() ?: return null
        // Returns a separate object parsed from the envelope text rather than the instance the
        // database call returned.
        return JSONObject(envelope.toString())
    }

    fun snapshot(context: Context, includeEntries: Boolean = true): JSONObject {
        val app = context.applicationContext
        // Each sub-snapshot is wrapped so a failing module contributes an empty object instead of
        // aborting the whole report.
        val queueSnapshot = runCatching { PosOfflineDurableUploadQueueR617A19.snapshot(app) }.getOrDefault(JSONObject())
        val syncSnapshot = runCatching { PosOfflineReconnectSyncR617A20.snapshot(app) }.getOrDefault(JSONObject())
        val recoverySnapshot = runCatching { PosOfflineRecoveryR617A22.recoverySnapshot(app) }.getOrDefault(JSONObject())
        val storageSnapshot = runCatching { PosOfflineLifecycleR617A28.storageSnapshot(app) }.getOrDefault(JSONObject())
        val policy = verifiedPolicy(app)
        // The limit comes from the verified policy or defaults to 12 when the policy is null or
        // the key is absent; 0 is raised to 1 and 500 is cut to 100.
        val maxAttempts = policy?.optJSONObject("recovery")?.optInt("max_attempts_before_manual_review", 12)?.coerceIn(1, 100) ?: 12
        val classifications = JSONArray()
        // A linked map keeps classes in first-seen order, and classification_counts is written in
        // that order.
        val counts = linkedMapOf<String, Int>()
        val entries = queueSnapshot.optJSONArray("entries") ?: JSONArray()
        for (index in 0 until entries.length()) {
            val entry = entries.optJSONObject(index) ?: continue
            // Lowercasing matches the lowercased keys used by classify and verifyStoredPlan.
            val uuid = entry.optString("offline_order_uuid").lowercase(Locale.ROOT)
            val classification = classify(app, entry, maxAttempts)
            counts[classification] = (counts[classification] ?: 0) + 1
            // Counts include every entry; with includeEntries false the report still has
            // classification_counts but an empty entries array.
            if (!includeEntries) continue
            classifications.put(
                JSONObject()
                    .put("offline_order_uuid", uuid)
                    .put("device_sequence", entry.optLong("device_sequence"))
                    .put("store_id", entry.optLong("store_id"))
                    .put("sale_point_id", entry.optLong("sale_point_id"))
                    .put("queue_status", entry.optString("status"))
                    .put("attempt_count", entry.optInt("attempt_count", 0))
                    .put("last_result_code", entry.optString("last_result_code"))
                    .put("legacy_next_attempt_wall_ms", entry.optLong("next_attempt_wall_ms", 0L))
                    .put("legacy_wall_clock_is_retry_authority", false)
                    .put("a20_state", PosOfflineReconnectSyncR617A20.lifecycleStateA28(app, uuid).orEmpty())
                    .put("classification", classification)
                    .put("plan_verified", verifyStoredPlan(app, uuid))
                    .put("operator_action", operatorAction(classification))
            )
        }
        val countsJson = JSONObject()
        counts.forEach { (key, value) -> countsJson.put(key, value) }
        // Apart from the nested snapshots and counts, only signed_policy_verified and
        // sync_execution_authorized are computed here; every other flag is a fixed value.
        return JSONObject()
            .put("release", RELEASE)
            .put("stage", STAGE)
            .put("schema_version", SCHEMA_VERSION)
            .put("expected_app_version_code", EXPECTED_APP_VERSION_CODE)
            .put("signed_policy_verified", policy != null)
            .put("retry_clock", "TRUSTED_SERVER_EPOCH_ONLY")
            .put("legacy_wall_clock_retry_authority", false)
            .put("exact_uuid_plan_required", true)
            .put("idempotent_import_required", true)
            .put("operator_recovery_center_enabled", true)
            .put("sync_execution_authorized", executionAuthorized(app))
            .put("production_import_enabled", false)
            .put("automatic_sync_enabled", false)
            .put("payment_reconciliation_enabled", false)
            .put("pending_auto_delete_allowed", false)
            .put("sequence_reset_allowed", false)
            .put("queue", queueSnapshot)
            .put("sync", syncSnapshot)
            .put("recovery", recoverySnapshot)
            .put("storage", storageSnapshot)
            .put("classification_counts", countsJson)
            .put("entries", classifications)
    }

    /**
     * Reads the entry's queue status and its reconnect-sync lifecycle state, then returns the
     * first class whose condition matches.
     */
    private fun classify(context: Context, entry: JSONObject, maxAttempts: Int): String {
        val uuid = entry.optString("offline_order_uuid").lowercase(Locale.ROOT)
        val queueStatus = entry.optString("status")
        val a20State = PosOfflineReconnectSyncR617A20.lifecycleStateA28(context, uuid).orEmpty()
        // Order decides ties. EXPIRED_NOT_IMPORTED beats every lifecycle state, lifecycle states
        // beat ACKED and SYNCING, and SYNCING beats the attempt limit. With maxAttempts 12, a
        // PENDING entry at 12 attempts is ATTEMPT_LIMIT, while at 11 attempts it gets READY or
        // PLAN_REQUIRED depending on its plan. An unlisted status below the limit, or a blank one,
        // falls to PROTECTED_UNKNOWN.
        return when {
            queueStatus == "EXPIRED_NOT_IMPORTED" -> CLASS_RETENTION_EXPIRED
            a20State == "MANUAL_REVIEW" -> CLASS_MANUAL_REVIEW
            a20State == "AUTH_REQUIRED" -> CLASS_AUTH_REQUIRED
            a20State == "TRANSFER_PENDING_RECONCILIATION" -> CLASS_TRANSFER_PENDING
            a20State == "CASH_RECONCILED" -> CLASS_FINAL_CASH
            queueStatus == "ACKED" -> CLASS_ACKED_RECONCILIATION_PENDING
            queueStatus == "SYNCING" -> CLASS_INFLIGHT
            entry.optInt("attempt_count", 0) >= maxAttempts -> CLASS_ATTEMPT_LIMIT
            queueStatus == "PENDING" -> if (verifyStoredPlan(context, uuid)) CLASS_READY_PLAN else CLASS_PLAN_REQUIRED
            else -> CLASS_PROTECTED_UNKNOWN
        }
    }

    /**
     * Any string not listed, including unexpected classes, maps to manual review with no delete.
     */
    private fun operatorAction(classification: String): String = when (classification) {
        CLASS_READY_PLAN -> "WAIT_FOR_FINAL_AUTHORITY_OR_OPERATOR_RETRY_WHEN_ARMED"
        CLASS_PLAN_REQUIRED -> "RUN_LOCAL_RECOVERY_SCAN"
        CLASS_INFLIGHT -> "RUN_LOCAL_RECOVERY_SCAN_STALE_MARKER_USES_ELAPSED_TIME"
        CLASS_AUTH_REQUIRED -> "LOGIN_AND_REFRESH_AUTHORITY"
        CLASS_TRANSFER_PENDING -> "RECONCILE_BANK_ONLINE_NEVER_AUTO_CONFIRM_OFFLINE"
        CLASS_RETENTION_EXPIRED, CLASS_ATTEMPT_LIMIT, CLASS_MANUAL_REVIEW, CLASS_PROTECTED_UNKNOWN -> "OPERATOR_MANUAL_REVIEW_NO_DELETE"
        CLASS_ACKED_RECONCILIATION_PENDING -> "WAIT_PAYMENT_RECONCILIATION_AUTHORITY"
        CLASS_FINAL_CASH -> "NONE_FINAL_ACKED"
        else -> "OPERATOR_MANUAL_REVIEW_NO_DELETE"
    }

    // A stored plan counts only if its hash, its binding to local order records and policy,
    // and the device signature all check out; any failure yields false.
    private fun verifyStoredPlan(context: Context, uuid: String): Boolean = runCatching {
        val app = context.applicationContext
        // runCatching is inline, so these early returns exit verifyStoredPlan directly with false;
        // any exception thrown further down becomes false through getOrDefault.
        val envelope = PosOfflineSecureDatabaseR617A3.readSecureJson(app, PLAN_PREFIX + uuid) ?: return false
        val payload = envelope.optJSONObject("payload") ?: return false
        val storedHash = envelope.optString("payload_hash").lowercase(Locale.ROOT)
        // The stored hash is lowercased before the lowercase-only hex check, so an uppercase hash
        // still passes.
        if (!isSha256(storedHash)) return false
        val canonical = planCanonical(payload)
        // The hash covers only the fields in planCanonical, so changing any of them breaks the
        // match, while payload keys outside that list are not covered.
        if (sha256(canonical.toByteArray(Charsets.UTF_8)) != storedHash) return false
        // production_execution_authorized defaults to true, so a plan missing it fails; the two
        // required flags default to false, so they must be present and true.
        if (payload.optString("type") != "YOREN_POS_OFFLINE_SYNC_PLAN" || payload.optString("stage") != STAGE ||
            payload.optInt("schema_version") != SCHEMA_VERSION || payload.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE ||
            !payload.optString("offline_order_uuid").equals(uuid, ignoreCase = true) ||
            !payload.optBoolean("exact_uuid_required", false) || !payload.optBoolean("idempotent_server_import_required", false) ||
            payload.optBoolean("production_execution_authorized", true)
        ) return false
        // Binds the plan to this installation and to the current device key; an envelope from
        // another device fails here.
        val descriptor = PosOfflineDeviceKeyStoreR617A2.descriptor(app)
        if (payload.optString("installation_id") != descriptor.installationId ||
            envelope.optString("device_public_key_fingerprint") != descriptor.publicKeyFingerprint
        ) return false
        // Each local record the plan refers to must exist; if any one is absent, the plan is
        // rejected.
        val queueEntry = PosOfflineDurableUploadQueueR617A19.entry(app, uuid) ?: return false
        val journal = findJournal(app, uuid) ?: return false
        val journalPayload = journal.optJSONObject("payload") ?: return false
        val operationalTender = PosOfflineOperationalTenderR617A17.read(app, uuid) ?: return false
        val receiptParity = PosOfflineReceiptParityR617A18.read(app, uuid) ?: return false
        val policyRecord = policyRecord(app) ?: return false
        // Beyond the stored flag, the policy must pass verifiedPolicy, so an expired or
        // contract-failing policy invalidates every stored plan.
        if (!policyRecord.optBoolean("cryptographically_verified", false) || verifiedPolicy(app) == null) return false
        val policyReceipt = policyRecord.optJSONObject("receipt")
        val policyReceiptHash = policyReceipt?.optString("payload_hash")?.lowercase(Locale.ROOT).orEmpty()
        // The plan must name the current policy receipt hash, so storing a policy with a different
        // receipt hash invalidates earlier plans.
        if (!isSha256(policyReceiptHash) || !payload.optString("policy_payload_hash").equals(policyReceiptHash, ignoreCase = true)) return false
        // Compares the plan's snapshot with live state, so any change after the plan was prepared,
        // such as a new attempt count or queue status, voids it. A server order id counts only
        // when the journal trusts the server ack, and a null or absent plan id counts as 0. For
        // example, an untrusted journal with id 55 and a null plan id compare 0 to 0 and pass.
        if (payload.optLong("device_sequence") != journal.optLong("device_sequence") ||
            payload.optLong("device_sequence") != queueEntry.optLong("device_sequence") ||
            payload.optLong("store_id") != journalPayload.optLong("store_id") ||
            payload.optLong("sale_point_id") != journalPayload.optLong("sale_point_id") ||
            payload.optLong("store_id") != queueEntry.optLong("store_id") ||
            payload.optLong("sale_point_id") != queueEntry.optLong("sale_point_id") ||
            !payload.optString("order_payload_hash").equals(journal.optString("payload_hash"), ignoreCase = true) ||
            !payload.optString("operational_tender_hash").equals(operationalTender.optString("payload_hash"), ignoreCase = true) ||
            !payload.optString("offline_print_snapshot_hash").equals(receiptParity.optString("payload_hash"), ignoreCase = true) ||
            payload.optString("queue_status") != queueEntry.optString("status") ||
            payload.optInt("queue_attempt_count") != queueEntry.optInt("attempt_count", 0) ||
            payload.optString("a20_state") != (PosOfflineReconnectSyncR617A20.lifecycleStateA28(app, uuid).orEmpty()) ||
            payload.optBoolean("server_ack_trusted", false) != journal.optBoolean("server_ack_trusted", false) ||
            (if (journal.optBoolean("server_ack_trusted", false)) journal.optLong("server_order_id", 0L) else 0L) !=
            (if (payload.isNull("server_order_id")) 0L else payload.optLong("server_order_id", 0L))
        ) return false
        // The descriptor's PEM text is turned into DER and read as an X.509 EC public key.
        val publicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(pemDer(descriptor.publicKeyPem)))
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(publicKey)
            // The signed message is PLAN_INPUT, the stored hash and the canonical text, joined by
            // newlines and encoded as UTF-8.
            update((PLAN_INPUT + "\n" + storedHash + "\n" + planCanonical(payload)).toByteArray(Charsets.UTF_8))
        }
        // Bad Base64 throws and yields false through getOrDefault; the result of verify is the
        // method's result.
        signature.verify(Base64.decode(envelope.optString("device_signature_base64"), Base64.DEFAULT))
    }.getOrDefault(false)

    private fun findJournal(context: Context, uuid: String): JSONObject? {
        // Searches the array returned by list with argument 500, matching the UUID without regard
        // to case; the first match wins, and a failing list call gives null.
        val entries = runCatching { PosOfflineOrderJournalR617A5.list(context.applicationContext, 500) }.getOrNull() ?: return null
        for (index in 0 until entries.length()) {
            val entry = entries.optJSONObject(index) ?: continue
            if (entry.optString("offline_order_uuid").equals(uuid, ignoreCase = true)) return entry
        }
        return null
    }

    /**
     * A read exception is treated the same as a missing record.
     */
    private fun policyRecord(context: Context): JSONObject? = runCatching {
        PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, RECORD_POLICY)
    }.getOrNull()

    private fun verifiedPolicy(context: Context): JSONObject? {
        val record = policyRecord(context) ?: return null
        // The stored flag must be true before the payload is used.
        if (!record.optBoolean("cryptographically_verified", false)) return null
        val payload = record.optJSONObject("verified_payload") ?: return null
        if (!policyContractSafe(payload)) return null
        val clock = PosOfflineClockGuardR617A3.evaluate(context.applicationContext)
        // Without a trusted clock that gives a positive server epoch, no policy counts as
        // verified.
        if (!clock.trusted || clock.estimatedServerEpoch <= 0L) return null
        // Expiry is inclusive: valid_until 1000 with server epoch 1000 passes, and epoch 1001
        // fails; an absent valid_until reads as 0 and fails.
        return if (payload.optLong("valid_until_epoch", 0L) >= clock.estimatedServerEpoch) payload else null
    }

    /**
     * Writes the record as given; the contract and expiry checks happen only when verifiedPolicy
     * reads it back.
     */
    internal fun storePolicy(context: Context, record: JSONObject) {
        PosOfflineSecureDatabaseR617A3.putSecureJson(context.applicationContext, RECORD_POLICY, record)
    }

    /**
     * Every enable flag defaults to false and every disable flag defaults to true, so a missing
     * key fails the contract either way; each listed flag must be present with the required value.
     */
    private fun policyContractSafe(payload: JSONObject): Boolean {
        val recovery = payload.optJSONObject("recovery") ?: return false
        return payload.optString("type") == "YOREN_POS_OFFLINE_SYNC_RECOVERY_POLICY" &&
            payload.optString("stage") == STAGE && payload.optInt("schema_version") == SCHEMA_VERSION &&
            payload.optInt("expected_app_version_code") == EXPECTED_APP_VERSION_CODE &&
            recovery.optBoolean("operator_recovery_center_enabled", false) &&
            recovery.optBoolean("local_metadata_repair_enabled", false) &&
            recovery.optBoolean("signed_exact_uuid_plan_enabled", false) &&
            recovery.optString("retry_clock") == "TRUSTED_SERVER_EPOCH_ONLY" &&
            recovery.optBoolean("idempotent_import_required", false) &&
            recovery.optBoolean("sync_execution_enabled", true).not() &&
            recovery.optBoolean("operator_retry_execution_enabled", true).not() &&
            recovery.optBoolean("automatic_retry_execution_enabled", true).not() &&
            recovery.optBoolean("final_a31_a32_authority_required", false) &&
            payload.optBoolean("offline_checkout_authorized", true).not() &&
            payload.optBoolean("business_write_allowed", true).not() &&
            payload.optBoolean("production_import_enabled", true).not() &&
            payload.optBoolean("automatic_sync_enabled", true).not() &&
            payload.optBoolean("payment_reconciliation_enabled", true).not() &&
            payload.optBoolean("voucher_offline_enabled", true).not() &&
            payload.optBoolean("tracked_variant_stock_offline_enabled", true).not() &&
            payload.optBoolean("transfer_auto_confirm_enabled", true).not()
    }

    private fun writeStatus(context: Context, state: String, code: String, details: JSONObject): Result<Unit> = runCatching {
        val app = context.applicationContext
        PosOfflineSecureDatabaseR617A3.putSecureJson(
            app,
            RECORD_STATUS,
            JSONObject()
                .put("release", RELEASE).put("stage", STAGE).put("schema_version", SCHEMA_VERSION)
                .put("state", state.take(80)).put("code", code.take(96)).put("details", details)
                .put("updated_wall_ms", System.currentTimeMillis())
                .put("production_import_enabled", false).put("automatic_sync_enabled", false)
                .put("payment_reconciliation_enabled", false).put("business_write_allowed", false)
        )
    }

    // Newline-joined field list that is hashed and signed; order and formatting must stay fixed.
    private fun planCanonical(payload: JSONObject): String = listOf(
        payload.optString("type"), payload.optString("stage"), payload.optInt("schema_version").toString(),
        payload.optInt("expected_app_version_code").toString(), payload.optString("installation_id"),
        payload.optLong("store_id").toString(), payload.optLong("sale_point_id").toString(),
        payload.optString("offline_order_uuid").lowercase(Locale.ROOT),
        payload.optLong("device_sequence").toString(), payload.optString("order_payload_hash").lowercase(Locale.ROOT),
        payload.optString("operational_tender_hash").lowercase(Locale.ROOT),
        payload.optString("offline_print_snapshot_hash").lowercase(Locale.ROOT),
        payload.optString("queue_status"), payload.optInt("queue_attempt_count").toString(),
        payload.optString("a20_state"), payload.optBoolean("server_ack_trusted", false).toString(),
        if (payload.isNull("server_order_id")) "null" else payload.optLong("server_order_id").toString(),
        payload.optString("policy_payload_hash").lowercase(Locale.ROOT),
        payload.optLong("prepared_at_server_epoch").toString(), payload.optString("retry_clock"),
        payload.optBoolean("legacy_next_attempt_wall_ms_is_authority", true).toString(),
        payload.optBoolean("exact_uuid_required", false).toString(),
        payload.optBoolean("idempotent_server_import_required", false).toString(),
        payload.optBoolean("operator_review_on_ambiguous_failure", false).toString(),
        payload.optBoolean("production_execution_authorized", true).toString()
    ).joinToString("\n")

    /**
     * Anchored and lowercase only: exactly 64 hex digits, so uppercase or padded input is rejected
     * unless the caller lowercases it first.
     */
    private fun isSha256(value: String): Boolean = value.matches(Regex("^[0-9a-f]{64}$"))
    /**
     * Each byte becomes two lowercase hex digits, giving 64 characters for SHA-256, the form
     * isSha256 accepts.
     */
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    /**
     * Drops lines starting with "-----", such as the PEM header and footer, joins the rest, strips
     * all whitespace and decodes the Base64 body.
     */
    private fun pemDer(pem: String): ByteArray = Base64.decode(pem.lineSequence().filterNot { it.startsWith("-----") }.joinToString("").replace(Regex("\\s"), ""), Base64.DEFAULT)
    /**
     * For example, "bad uuid: x-1" becomes "BAD_UUID_X_1"; the result is capped at 96 characters,
     * and input left blank after trimming becomes "A29_FAILED".
     */
    private fun sanitize(value: String): String = value.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9_]+"), "_").trim('_').take(96).ifBlank { "A29_FAILED" }
}
