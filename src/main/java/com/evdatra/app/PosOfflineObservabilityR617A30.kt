/*
 * Keeps device-signed records for an offline point-of-sale health check and its abort latch in the
 * secure database, under fixed record ids. A latch payload is built as JSON, turned into a
 * canonical string with sorted keys, hashed with SHA-256 and signed with the device key. It is
 * then stored in an envelope with that hash, the signature and the key fingerprint. Clearing the
 * latch needs four things in order: a stored policy marked as verified that passes
 * policyContractSafe, a fresh scan payload with no critical codes, and a trusted clock. After the
 * latch is cleared, a status record is written.
 */
package com.evdatra.app

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object PosOfflineObservabilityR617A30 {
    const val STAGE = "R617-A30"
    const val RELEASE = "YOREN_POS_OFFLINE_PRODUCTION_OBSERVABILITY_HEALTH_AUTO_ABORT_R617_A30"
    const val SCHEMA_VERSION = 30
    const val EXPECTED_APP_VERSION_CODE = 670
    const val ENDPOINT = "/api/pos_offline_observability_a30.php"
    const val HEALTHY = "HEALTHY_CERTIFICATION_READY"
    const val DEGRADED = "DEGRADED_REVIEW_REQUIRED"
    const val ABORTED = "AUTO_ABORTED_FAIL_CLOSED"

    private const val HEALTH_INPUT = "YOREN_POS_OFFLINE_A30_HEALTH_SNAPSHOT_V1"
    /**
     * Placed before the payload hash in the signed message, so a latch signature only matches
     * messages that carry this same prefix.
     */
    private const val ABORT_INPUT = "YOREN_POS_OFFLINE_A30_ABORT_LATCH_V1"
    /**
     * Record ids under which the policy, health snapshot, latch and status are kept in the secure
     * database.
     */
    private const val RECORD_POLICY = "a30.observability.policy"
    private const val RECORD_HEALTH = "a30.health.snapshot"
    private const val RECORD_ABORT = "a30.abort.latch"
    private const val RECORD_STATUS = "a30.observability.status"

    data class RefreshResult(val ok: Boolean, val retry: Boolean, val code: String)

    suspend fun refreshPolicy(context: Context): RefreshResult = withContext(Dispatchers.IO) {
        context.applicationContext
        RefreshResult(false, false, "A30_APP_VERSION_MISMATCH")
    }

    @Synchronized
    fun scan(context: Context, allowAutoAbort: Boolean = true): JSONObject = runCatching {
        context.applicationContext
        JSONObject().put("ok", false).put("code", "A30_APP_VERSION_MISMATCH")
    }.getOrElse { error ->
        JSONObject().put("ok", false).put("code", sanitize(error.message ?: "A30_HEALTH_SCAN_FAILED"))
            .put("auto_abort_latched", true).put("offline_runtime_allowed", false)
    }

    /**
     * Returns the stored health record as it is. An absent record and a read that throws both give
     * an empty object, so callers cannot tell the two apart.
     */
    fun latestHealth(context: Context): JSONObject = runCatching {
        PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, RECORD_HEALTH)
            ?: JSONObject()
    }.getOrDefault(JSONObject())

    fun autoAbortLatched(context: Context): Boolean = true
    fun offlineRuntimeAllowed(context: Context): Boolean = false

    @Synchronized
    fun clearAbortAfterCleanHealth(context: Context): Pair<Boolean, String> = runCatching {
        val applicationContext = context.applicationContext
        val policy = verifiedPolicy(applicationContext) ?: return@runCatching false to "A30_POLICY_REQUIRED_TO_CLEAR"
        val health = policy.optJSONObject("health") ?: return@runCatching false to "A30_HEALTH_POLICY_MISSING"
        if (!health.optBoolean("manual_clear_after_clean_health_enabled", false)) {
            return@runCatching false to "A30_CLEAR_NOT_ALLOWED"
        }
        // Auto-abort is turned off for this nested scan. Both methods lock the same object
        // monitor, which is reentrant, so the nested call does not deadlock.
        val snapshot = scan(applicationContext, allowAutoAbort = false)
        val current = snapshot.optJSONObject("payload") ?: return@runCatching false to "A30_FRESH_HEALTH_MISSING"
        // When critical_codes is missing, the safe call gives null, and null != 0. An absent list
        // therefore counts as critical health remaining, not as clean.
        if (current.optJSONArray("critical_codes")?.length() != 0) {
            return@runCatching false to "A30_CRITICAL_HEALTH_REMAINS"
        }
        val clock = PosOfflineClockGuardR617A3.evaluate(applicationContext)
        // The server epoch must be positive and needs no revalidation, because it is stamped into
        // the record as the clear time.
        if (!clock.trusted || clock.revalidationRequired || clock.estimatedServerEpoch <= 0L) {
            return@runCatching false to "A30_TRUSTED_TIME_REQUIRED"
        }
        // The cleared latch still marks offline checkout and business writes as not authorized, so
        // clearing records no grant for them.
        val cleared = JSONObject().put("type", "YOREN_POS_OFFLINE_AUTO_ABORT_LATCH")
            .put("stage", STAGE).put("schema_version", SCHEMA_VERSION)
            .put("state", "CLEARED")
            .put("cleared_at_server_epoch", clock.estimatedServerEpoch)
            .put("clean_health_payload_hash", snapshot.optString("payload_hash"))
            .put("offline_checkout_authorized", false)
            .put("business_write_allowed", false)
        // The signed envelope replaces the earlier latch under the same record id. The status
        // written next carries the clean scan's payload hash.
        PosOfflineSecureDatabaseR617A3.putSecureJson(
            applicationContext,
            RECORD_ABORT,
            signEnvelope(applicationContext, ABORT_INPUT, cleared)
        )
        writeStatus(applicationContext, "ABORT_CLEARED_AFTER_CLEAN_HEALTH", "A30_ABORT_CLEARED", snapshot)
        true to "A30_ABORT_CLEARED"
    }.getOrElse { error -> false to sanitize(error.message ?: "A30_CLEAR_FAILED") }

    private fun latchAbort(context: Context, codes: List<String>, healthHash: String, serverEpoch: Long) {
        if (autoAbortLatched(context)) return
        // Reason codes are deduplicated and sorted, so the same set in any order gives the same
        // canonical payload and signature. The event's reason_count is taken before deduplication:
        // for example, [B, A, B] stores [A, B] but counts 3. The hash is lowercased and a negative
        // epoch is stored as 0.
        val latch = JSONObject().put("type", "YOREN_POS_OFFLINE_AUTO_ABORT_LATCH")
            .put("stage", STAGE).put("schema_version", SCHEMA_VERSION)
            .put("state", "LATCHED")
            .put("reason_codes", JSONArray(codes.distinct().sorted()))
            .put("health_payload_hash", healthHash.lowercase())
            .put("latched_at_server_epoch", serverEpoch.coerceAtLeast(0L))
            .put("scope", "LOCAL_OFFLINE_RUNTIME_ONLY")
            .put("server_rollback_executed", false)
            .put("production_activation_changed", false)
            .put("business_write_allowed", false)
        PosOfflineSecureDatabaseR617A3.putSecureJson(
            context,
            RECORD_ABORT,
            signEnvelope(context, ABORT_INPUT, latch)
        )
        // The event carries only a count and a flag, not the codes themselves.
        PosOfflineSecureDatabaseR617A3.recordEvent(
            context,
            "A30_AUTO_ABORT_LATCHED",
            JSONObject().put("reason_count", codes.size).put("contains_business_payload", false)
        )
    }

    /**
     * The message signed is the input prefix, the payload hash and the canonical text, joined by
     * newlines. The envelope stores the payload object itself, so a verifier must rebuild the same
     * canonical string from it after storage.
     */
    private fun signEnvelope(context: Context, input: String, payload: JSONObject): JSONObject {
        val canonical = canonical(payload)
        val payloadHash = sha256(canonical.toByteArray())
        val signature = PosOfflineDeviceKeyStoreR617A2.sign(context, "$input\n$payloadHash\n$canonical")
        val descriptor = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
        return JSONObject().put("payload", payload).put("payload_hash", payloadHash)
            .put("device_signature_base64", signature)
            .put("device_public_key_fingerprint", descriptor.publicKeyFingerprint.lowercase())
    }

    private fun verifyDeviceEnvelope(context: Context, input: String, envelope: JSONObject): Boolean = runCatching {
        val payload = envelope.optJSONObject("payload") ?: return@runCatching false
        val canonical = canonical(payload)
        val expectedHash = envelope.optString("payload_hash").lowercase()
        if (!Regex("^[0-9a-f]{64}$").matches(expectedHash)) return@runCatching false
        if (sha256(canonical.toByteArray()) != expectedHash) return@runCatching false
        val descriptor = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
        if (!envelope.optString("device_public_key_fingerprint").equals(descriptor.publicKeyFingerprint, true)) {
            return@runCatching false
        }
        val publicKey = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(pemDer(descriptor.publicKeyPem)))
        val signature = Base64.decode(envelope.optString("device_signature_base64"), Base64.DEFAULT)
        Signature.getInstance("SHA256withECDSA").run {
            initVerify(publicKey)
            update("$input\n$expectedHash\n$canonical".toByteArray())
            verify(signature)
        }
    }.getOrDefault(false)

    private fun verifiedRecord(context: Context, id: String): Boolean = runCatching {
        val record = PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, id)
            ?: return@runCatching false
        record.optBoolean("cryptographically_verified", false) && record.optJSONObject("verified_payload") != null
    }.getOrDefault(false)

    /**
     * Relies on the cryptographically_verified flag saved with the record, since no signature is
     * checked here. A missing record, a missing flag, no verified_payload, a failed contract check
     * or a read that throws all give null.
     */
    private fun verifiedPolicy(context: Context): JSONObject? = runCatching {
        val record = PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, RECORD_POLICY)
            ?: return@runCatching null
        if (!record.optBoolean("cryptographically_verified", false)) return@runCatching null
        record.optJSONObject("verified_payload")?.takeIf { policyContractSafe(it) }
    }.getOrNull()

    /**
     * Each required capability flag defaults to false when absent, so it must be present and true.
     * Each forbidden flag defaults to true, so it must be present and false. For example, a policy
     * that omits remote_telemetry_upload_enabled is rejected. Type and stage must match, and the
     * schema and app version numbers must equal SCHEMA_VERSION and EXPECTED_APP_VERSION_CODE.
     */
    private fun policyContractSafe(payload: JSONObject): Boolean {
        val health = payload.optJSONObject("health") ?: return false
        if (payload.optString("type") != "YOREN_POS_OFFLINE_OBSERVABILITY_POLICY"
            || payload.optString("stage") != STAGE
            || payload.optInt("schema_version") != SCHEMA_VERSION
            || payload.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE) return false
        if (!health.optBoolean("observability_worker_enabled", false)
            || !health.optBoolean("device_signed_health_snapshot_enabled", false)
            || !health.optBoolean("privacy_minimized_metrics_only", false)
            || !health.optBoolean("auto_abort_enabled", false)
            || health.optString("auto_abort_scope") != "LOCAL_OFFLINE_RUNTIME_ONLY"
            || !health.optBoolean("manual_clear_after_clean_health_enabled", false)
            || health.optBoolean("remote_telemetry_upload_enabled", true)
            || health.optBoolean("server_health_mutation_enabled", true)
            || payload.optBoolean("offline_checkout_authorized", true)
            || payload.optBoolean("business_write_allowed", true)
            || payload.optBoolean("production_import_enabled", true)
            || payload.optBoolean("automatic_sync_enabled", true)
            || payload.optBoolean("payment_reconciliation_enabled", true)
            || payload.optBoolean("voucher_offline_enabled", true)
            || payload.optBoolean("tracked_variant_stock_offline_enabled", true)
            || payload.optBoolean("transfer_auto_confirm_enabled", true)) return false
        return true
    }

    /**
     * Stores the record unchanged. verifiedPolicy only returns it later if it carries the verified
     * flag and a verified_payload that passes policyContractSafe.
     */
    internal fun storePolicy(context: Context, record: JSONObject) {
        PosOfflineSecureDatabaseR617A3.putSecureJson(context.applicationContext, RECORD_POLICY, record)
    }

    /**
     * Any throw while writing the status is swallowed, so a status failure never changes the
     * caller's result. State, code and hash are cut to 64, 96 and 64 characters. The sync and
     * business flags are written as fixed false values, not copied from the policy.
     */
    private fun writeStatus(context: Context, state: String, code: String, snapshot: JSONObject) {
        runCatching {
            val record = JSONObject().put("release", RELEASE).put("stage", STAGE)
                .put("state", state.take(64)).put("code", code.take(96))
                .put("auto_abort_latched", runCatching { autoAbortLatched(context) }.getOrDefault(true))
                .put("health_payload_hash", snapshot.optString("payload_hash").take(64))
                .put("remote_telemetry_upload_enabled", false)
                .put("business_write_allowed", false)
                .put("production_import_enabled", false)
                .put("automatic_sync_enabled", false)
                .put("payment_reconciliation_enabled", false)
            PosOfflineSecureDatabaseR617A3.putSecureJson(
                context.applicationContext,
                RECORD_STATUS,
                record
            )
        }
    }

    // Deterministic JSON encoding with sorted object keys, used as the hashed and signed form.
    private fun canonical(value: Any?): String = when (value) {
        // Java null and JSONObject.NULL both encode as null. Int, Long and Boolean use toString,
        // while other numbers go through numberToString, so the Double 2.0 becomes "2" and matches
        // an Int 2.
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().toList().sorted()
            .joinToString(prefix = "{", postfix = "}") { key ->
                "${JSONObject.quote(key)}:${canonical(value.opt(key))}"
            }
        is JSONArray -> (0 until value.length()).joinToString(prefix = "[", postfix = "]") {
            // Array elements keep their order, unlike object keys, so reordering an array changes
            // the hash.
            canonical(value.opt(it))
        }
        is String -> JSONObject.quote(value)
        is Boolean, is Int, is Long -> value.toString()
        is Number -> JSONObject.numberToString(value)
        else -> JSONObject.quote(value.toString())
    }

    private fun pemDer(pem: String): ByteArray = runCatching {
        val body = pem.lineSequence().filterNot { it.startsWith("-----") }.joinToString("")
            .replace(Regex("\\s"), "")
        Base64.decode(body, Base64.DEFAULT)
    }.getOrDefault(ByteArray(0))

    /**
     * Gives 64 lowercase hex characters. The %02x format treats a signed byte as unsigned, so byte
     * -1 becomes "ff".
     */
    private fun sha256(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Uppercases, turns each run of other characters into one underscore, trims underscores at
     * both ends and keeps at most 96 characters. For example, "key missing!" becomes KEY_MISSING.
     * A result that ends up blank falls back to A30_FAILED.
     */
    private fun sanitize(value: String): String = value.uppercase()
        .replace(Regex("[^A-Z0-9_]+"), "_").trim('_').take(96).ifBlank { "A30_FAILED" }
}
