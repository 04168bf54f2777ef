/*
 * Verifies a signed live-certification grant from a server response, exposes the stored grant to
 * the safety gate, tender claims and import proof, and keeps a queue of device-signed evidence
 * events in secure storage. Grant checks run in a fixed order: payload hash, signing key, pinning
 * against the verified lease shadow, RSA signature, snapshot presence, then the contract fields.
 * Evidence flows from recordEvidence, which builds, canonicalizes, hashes, signs and enqueues an
 * event, to evidenceSnapshot, which lists entries, and markEvidenceUploaded, which removes them.
 * The three queue methods synchronize on this object, so their read-modify-write cycles on the
 * shared queue record do not interleave.
 */
package com.evdatra.app

import android.content.Context
import android.os.SystemClock
import android.util.Base64
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object PosOfflineLiveCertificationR617A24 {
    const val RELEASE = "YOREN_POS_OFFLINE_FULL_LIVE_CERTIFICATION_R617_A24"
    /**
     * Compared against the grant contract and stamped on gate results, evidence events and the
     * stored queue record.
     */
    const val SCHEMA_VERSION = 24

    private const val GRANT_KEY = "a24.live.certification.grant"
    /**
     * Holds a wrapper object whose "entries" map links each evidence id to its signed envelope.
     */
    private const val EVIDENCE_KEY = "a24.live.evidence.queue"

    /**
     * On failure, code carries the sanitized error message and sessionId keeps its empty default.
     */
    data class Verification(val ok: Boolean, val code: String, val sessionId: String = "")

    /**
     * Each failed step throws IllegalStateException with its A24 code as the message, which the
     * catch below turns into the returned code.
     */
    fun verifyAndStore(context: Context, response: JSONObject): Verification {
        return try {
            val grant = response.optJSONObject("grant") ?: throw IllegalStateException("A24_GRANT_MISSING")
            val payloadJson = grant.optString("signed_payload_json")
            val expectedHash = grant.optString("payload_hash").lowercase(Locale.ROOT)
            val signatureBase64 = grant.optString("signature_base64")
            // The expected hash must be 64 characters, the length of lowercase hex SHA-256, and
            // must match the hash of the payload's UTF-8 bytes.
            check(payloadJson.isNotBlank() && expectedHash.length == 64 &&
                sha256(payloadJson.toByteArray(Charsets.UTF_8)) == expectedHash) { "A24_GRANT_HASH_INVALID" }
            val keyObject = grant.optJSONObject("signing_key") ?: throw IllegalStateException("A24_GRANT_KEY_MISSING")
            check(keyObject.optString("algorithm") == "RS256") { "A24_GRANT_ALGORITHM_INVALID" }
            val publicKeyPem = keyObject.optString("public_key_pem")
            val keyDer = pemDer(publicKeyPem)
            // pemDer yields an empty array for undecodable PEM, so the emptiness test rejects it;
            // key_id must be "r617-" followed by the first 24 hex characters of the DER hash.
            check(keyDer.isNotEmpty() && sha256(keyDer) == keyObject.optString("public_key_sha256").lowercase(Locale.ROOT) &&
                keyObject.optString("key_id") == "r617-${sha256(keyDer).take(24)}") {
                "A24_GRANT_KEY_INVALID"
            }
            // The grant key is only accepted when it equals the signing_key_id of a lease that was
            // itself marked cryptographically verified.
            val lease = PosOfflineSecureDatabaseR617A3.readSecureJson(context, "verified_lease_shadow")
                ?: throw IllegalStateException("A24_VERIFIED_LEASE_MISSING")
            check(lease.optBoolean("cryptographically_verified", false)
                && lease.optString("signing_key_id") == keyObject.optString("key_id")) { "A24_GRANT_KEY_NOT_PINNED" }
            val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(keyDer))
            val signature = Signature.getInstance("SHA256withRSA")
            signature.initVerify(publicKey)
            signature.update(payloadJson.toByteArray(Charsets.UTF_8))
            // Malformed base64 makes decode throw, and the catch below turns that exception's
            // message into the code.
            check(signature.verify(Base64.decode(signatureBase64, Base64.DEFAULT))) { "A24_GRANT_SIGNATURE_INVALID" }
            val payload = JSONObject(payloadJson)
            PosOfflineDeviceKeyStoreR617A2.descriptor(context)
            if (PosOfflineSnapshotStoreR617A5.verifiedPayload(context) == null) {
                throw IllegalStateException("A24_SNAPSHOT_REQUIRED")
            }
            check(payload.optString("type") == "YOREN_POS_OFFLINE_LIVE_CERTIFICATION_GRANT"
                && payload.optString("stage") == "R617-A24"
                && payload.optInt("schema_version") == SCHEMA_VERSION) { "A24_GRANT_CONTRACT_INVALID" }
            // No grant version is accepted by this build.
            payload.optInt("expected_app_version_code")
            throw IllegalStateException("A24_APP_VERSION_MISMATCH")
        } catch (error: Throwable) {
            // Example: a message "bad base-64" becomes "BAD_BASE_64".
            Verification(false, sanitize(error.message ?: error.javaClass.simpleName))
        }
    }

    /**
     * Returns null both when nothing is stored and when the read throws.
     */
    fun record(context: Context): JSONObject? = runCatching {
        PosOfflineSecureDatabaseR617A3.readSecureJson(context, GRANT_KEY)
    }.getOrNull()

    /**
     * A record without cryptographically_verified set to true yields null, as if no grant existed.
     */
    fun payload(context: Context): JSONObject? = record(context)?.takeIf { it.optBoolean("cryptographically_verified", false) }
        ?.optJSONObject("verified_payload")

    fun authorized(context: Context): Boolean {
        // Certification is never armed on this build.
        return false
    }

    /**
     * Checks run as grant, authorization, A22 recovery, then A23 identity; the first failure's
     * code is returned, and upstream gates pass their own code through, or a local default when
     * they give none.
     */
    fun safetyGate(context: Context): JSONObject {
        return runCatching {
            val grant = payload(context.applicationContext) ?: throw IllegalStateException("A24_GRANT_MISSING")
            check(authorized(context)) { "A24_CERTIFICATION_DISARMED" }
            val recovery = PosOfflineRecoveryR617A22.safetyGate(context)
            check(recovery.optBoolean("ok", false)) { recovery.optString("code", "A24_A22_RECOVERY_NOT_READY") }
            val journal = PosOfflineMultiDeviceHardeningR617A23.localIdentityIntegrity(context)
            check(journal.optBoolean("ok", false)) { journal.optString("code", "A24_A23_LOCAL_IDENTITY_INVALID") }
            JSONObject()
                .put("ok", true)
                .put("code", "A24_LIVE_CERTIFICATION_READY")
                .put("release", RELEASE)
                .put("schema_version", SCHEMA_VERSION)
                .put("session_id", grant.optString("session_id"))
                .put("grant_hash", grant.optString("grant_hash"))
                .put("matrix_hash", grant.optString("matrix_hash"))
                .put("valid_until_epoch", grant.optLong("valid_until_epoch"))
                .put("max_orders", grant.optInt("max_orders", 0))
                .put("recovery", recovery)
                .put("journal_identity", journal)
        }.getOrElse {
            JSONObject()
                .put("ok", false)
                .put("code", sanitize(it.message ?: it.javaClass.simpleName))
                .put("release", RELEASE)
                .put("schema_version", SCHEMA_VERSION)
        }
    }

    /**
     * Never throws on a missing grant: the grant fields fall back to empty strings, and the
     * payload hash is read from the stored record, not the verified payload.
     */
    fun tenderClaims(context: Context): JSONObject {
        val grant = payload(context.applicationContext) ?: JSONObject()
        return JSONObject()
            .put("live_certification_required_a24", false)
            .put("live_certification_session_id_a24", grant.optString("session_id"))
            .put("live_certification_grant_hash_a24", grant.optString("grant_hash").lowercase(Locale.ROOT))
            .put("live_certification_grant_payload_hash_a24", record(context.applicationContext)?.optString("payload_hash")?.lowercase(Locale.ROOT) ?: "")
            .put("live_certification_matrix_hash_a24", grant.optString("matrix_hash").lowercase(Locale.ROOT))
            .put("live_certification_exact_scope_a24", true)
            .put("live_certification_not_production_activation_a24", true)
    }

    /**
     * Returns the stored signed material so the grant can be verified again elsewhere; key_id is
     * empty and signing_key is JSON null when the record has no signing key.
     */
    fun proofForImport(context: Context): JSONObject? {
        val record = record(context.applicationContext) ?: return null
        return JSONObject()
            .put("signed_payload_json", record.optString("signed_payload_json"))
            .put("payload_hash", record.optString("payload_hash"))
            .put("signature_base64", record.optString("signature_base64"))
            .put("key_id", record.optJSONObject("signing_key")?.optString("key_id") ?: "")
            .put("signing_key", record.optJSONObject("signing_key") ?: JSONObject.NULL)
    }

    @Synchronized
    fun recordEvidence(context: Context, evidenceType: String, details: JSONObject = JSONObject(), offlineOrderUuid: String = "", deviceSequence: Long = 0L): JSONObject {
        return runCatching {
            val grant = payload(context.applicationContext) ?: throw IllegalStateException("A24_GRANT_MISSING")
            val identity = PosOfflineDeviceKeyStoreR617A2.descriptor(context.applicationContext)
            val clock = PosOfflineClockGuardR617A3.evaluate(context.applicationContext)
            val event = JSONObject()
                .put("type", "YOREN_POS_OFFLINE_LIVE_EVIDENCE")
                .put("stage", "R617-A24")
                .put("schema_version", SCHEMA_VERSION)
                .put("evidence_id", UUID.randomUUID().toString().lowercase(Locale.ROOT))
                .put("session_id", grant.optString("session_id"))
                .put("grant_hash", grant.optString("grant_hash"))
                .put("installation_id", identity.installationId)
                .put("device_public_key_fingerprint", identity.publicKeyFingerprint.lowercase(Locale.ROOT))
                .put("store_id", grant.optLong("store_id"))
                .put("sale_point_id", grant.optLong("sale_point_id"))
                .put("user_id", grant.optLong("user_id"))
                .put("evidence_type", evidenceType.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9_]"), "_").take(64))
                .put("offline_order_uuid", offlineOrderUuid.lowercase(Locale.ROOT))
                .put("device_sequence", deviceSequence)
                .put("app_version_code", 689)
                .put("estimated_server_epoch", if (clock.trusted) clock.estimatedServerEpoch else 0L)
                .put("elapsed_realtime_ms", SystemClock.elapsedRealtime())
                .put("clock_state", clock.state)
                .put("clock_trusted", clock.trusted)
                .put("details", JSONObject(details.toString()))
            // Sorted keys make the hash reproducible; the signed text joins a fixed domain label,
            // the hash and the JSON with newlines.
            val eventJson = canonicalJson(event)
            val hash = sha256(eventJson.toByteArray(Charsets.UTF_8))
            val signature = PosOfflineDeviceKeyStoreR617A2.sign(
                context.applicationContext,
                "YOREN_POS_OFFLINE_LIVE_EVIDENCE_V1\n$hash\n$eventJson",
            )
            val envelope = JSONObject()
                .put("payload", event)
                .put("payload_hash", hash)
                .put("device_signature_base64", signature)
                .put("created_wall_ms", System.currentTimeMillis())
            val queue = evidenceQueue(context.applicationContext)
            // The key is a fresh random UUID, so each call adds one entry rather than replacing an
            // existing one.
            queue.put(event.optString("evidence_id"), envelope)
            saveEvidenceQueue(context.applicationContext, queue)
            envelope
        }.getOrElse { JSONObject().put("error", sanitize(it.message ?: it.javaClass.simpleName)) }
    }

    @Synchronized
    fun evidenceSnapshot(context: Context): JSONObject {
        val queue = runCatching { evidenceQueue(context.applicationContext) }.getOrDefault(JSONObject())
        val array = JSONArray()
        // Entries are ordered by their random evidence id, which is lexical order, not creation
        // order.
        queue.keys().asSequence().toList().sorted().forEach { array.put(queue.optJSONObject(it)) }
        return JSONObject().put("pending_count", array.length()).put("entries", array)
    }

    @Synchronized
    fun markEvidenceUploaded(context: Context, evidenceId: String) {
        // A failed read returns without writing, so an unreadable store is never replaced; an
        // unknown id still rewrites the record with a new timestamp.
        val queue = runCatching { evidenceQueue(context.applicationContext) }.getOrNull() ?: return
        queue.remove(evidenceId)
        saveEvidenceQueue(context.applicationContext, queue)
    }

    /**
     * A missing store yields an empty queue. An unreadable store throws, so the stored queue is
     * not overwritten.
     */
    private fun evidenceQueue(context: Context): JSONObject =
        PosOfflineSecureDatabaseR617A3.readSecureJson(context, EVIDENCE_KEY)?.optJSONObject("entries") ?: JSONObject()

    /**
     * The whole queue is written back on every save, wrapped with the schema version and
     * wall-clock time.
     */
    private fun saveEvidenceQueue(context: Context, queue: JSONObject) {
        PosOfflineSecureDatabaseR617A3.putSecureJson(context, EVIDENCE_KEY, JSONObject()
            .put("schema_version", SCHEMA_VERSION)
            .put("entries", queue)
            .put("updated_wall_ms", System.currentTimeMillis()))
    }

    /**
     * Objects get sorted keys, arrays keep their order and no whitespace is added; example:
     * {"b":1,"a":[true,null]} becomes {"a":[true,null],"b":1}. Numbers use toString, so a Double
     * 1.0 prints as "1.0".
     */
    fun canonicalJson(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { key ->
            JSONObject.quote(key) + ":" + canonicalJson(value.opt(key))
        }
        is org.json.JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonicalJson(value.opt(it)) }
        is String -> JSONObject.quote(value)
        is Boolean -> if (value) "true" else "false"
        is Number -> value.toString()
        else -> JSONObject.quote(value.toString())
    }

    /**
     * Drops header and footer lines starting with dashes, strips all whitespace, and returns an
     * empty array when decoding fails.
     */
    private fun pemDer(pem: String): ByteArray = runCatching {
        Base64.decode(pem.lineSequence().filterNot { it.startsWith("-----") }.joinToString("").replace(Regex("\\s"), ""), Base64.DEFAULT)
    }.getOrDefault(ByteArray(0))

    /**
     * Produces 64 lowercase hex characters, two per digest byte.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Upper-cases the message, replaces anything outside A–Z, 0–9 and underscore with an
     * underscore, and keeps at most 96 characters.
     */
    private fun sanitize(value: String): String = value.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9_]"), "_").take(96)
}
