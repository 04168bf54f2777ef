/*
 * Holds the device side of a signed live-certification grant. It reads the grant record from a
 * secure JSON store and exposes its verified payload. It also runs a readiness gate over health,
 * recovery and identity checks, and builds signed evidence entries. Most methods go through
 * payload(), which yields data only when the stored record is flagged cryptographically_verified.
 * recordEvidence hashes a canonical JSON form of each entry, signs it with the device key and
 * queues it by evidence id; evidenceSnapshot lists the queue and markEvidenceUploaded removes one
 * id at a time. In this build verifyAndStore stores nothing and authorized returns false, so the
 * gate and evidence paths return error results.
 */
package com.evdatra.app

import android.content.Context
import android.os.SystemClock
import android.util.Base64
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * R617-A31: client side of the signed live-certification grant: stored grant
 * access, safety gate and the signed device evidence queue. It never activates
 * production offline sale and never requests A25 membership.
 */
object PosOfflineFinalLiveCertificationR617A31 {
    /**
     * RELEASE, STAGE and SCHEMA_VERSION are stamped into gate results, gate error results and
     * evidence payloads; SCHEMA_VERSION also goes into the queue wrapper.
     */
    const val RELEASE = "YOREN_POS_OFFLINE_FINAL_LIVE_CERTIFICATION_R617_A31"
    const val STAGE = "R617-A31"
    const val SCHEMA_VERSION = 31
    const val EXPECTED_APP_VERSION_CODE = 670
    const val ENDPOINT = "/api/pos_offline_live_certification_a31.php"

    /**
     * GRANT_KEY holds the grant record read by record(); EVIDENCE_KEY holds the wrapper object
     * around the evidence queue.
     */
    private const val GRANT_KEY = "a31.final.live.certification.grant"
    private const val PROOF_STATE_KEY = "a31.final.live.proof.state"
    private const val EVIDENCE_KEY = "a31.final.live.evidence.queue"
    /**
     * Placed before the hash and the canonical JSON, separated by newlines, in the text the device
     * key signs, so the signed text is more than the bare hash.
     */
    private const val EVIDENCE_INPUT = "YOREN_POS_OFFLINE_FINAL_LIVE_EVIDENCE_V1"

    /**
     * code carries a sanitized failure code when ok is false; sessionId defaults to empty.
     */
    data class Verification(val ok: Boolean, val code: String, val sessionId: String = "")

    // This build is not the EXPECTED_APP_VERSION_CODE build, so every grant is rejected.
    fun verifyAndStore(context: Context, response: JSONObject): Verification = runCatching<Verification> {
        /**
         * The block always throws, so every call returns ok=false with code
         * A31_APP_VERSION_MISMATCH, which sanitize leaves unchanged; context and response are
         * never read.
         */
        error("A31_APP_VERSION_MISMATCH")
    }.getOrElse { Verification(false, sanitize(it.message ?: it.javaClass.simpleName)) }

    /**
     * Returns the whole stored record, or null when the read throws or finds nothing, so a failed
     * read looks the same as having no grant.
     */
    fun record(context: Context): JSONObject? = runCatching {
        PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, GRANT_KEY)
    }.getOrNull()

    /**
     * Only a record whose cryptographically_verified flag is true yields its verified_payload; a
     * missing flag counts as false, and a verified record without that object still gives null.
     */
    fun payload(context: Context): JSONObject? =
        record(context)?.takeIf { it.optBoolean("cryptographically_verified") }?.optJSONObject("verified_payload")

    /**
     * Always false, so safetyGate, recordEvidence and recordClockGuardEvidenceIfObserved stop at
     * A31_CERTIFICATION_DISARMED once they reach this check.
     */
    fun authorized(context: Context): Boolean = false

    /**
     * Checks run in this order and the first failure becomes the code: grant payload,
     * authorization, A30 scan, critical codes, A22 recovery, A23 identity. With no grant the
     * result is {ok:false, code:A31_GRANT_MISSING, release, stage, schema_version}. With a grant
     * present it is A31_CERTIFICATION_DISARMED, and the scan and later checks never run.
     */
    fun safetyGate(context: Context): JSONObject = runCatching {
        val app = context.applicationContext
        val p = payload(app) ?: error("A31_GRANT_MISSING")
        require(authorized(app)) { "A31_CERTIFICATION_DISARMED" }
        val health = PosOfflineObservabilityR617A30.scan(app, true)
        // auto_abort_latched defaults to true when absent, so a scan result lacking that field
        // fails; the scan's own code becomes the failure message.
        require(health.optBoolean("ok") && !health.optBoolean("auto_abort_latched", true)) { health.optString("code", "A31_A30_HEALTH_NOT_READY") }
        val healthPayload = health.optJSONObject("payload") ?: error("A31_A30_HEALTH_PAYLOAD_MISSING")
        // A missing critical_codes array gives null, which is not 0, so it fails just like a
        // non-empty list.
        require(healthPayload.optJSONArray("critical_codes")?.length() == 0) { "A31_A30_CRITICAL_HEALTH" }
        val recovery = PosOfflineRecoveryR617A22.safetyGate(app)
        require(recovery.optBoolean("ok")) { recovery.optString("code", "A31_A22_RECOVERY_NOT_READY") }
        val identity = PosOfflineMultiDeviceHardeningR617A23.localIdentityIntegrity(app)
        require(identity.optBoolean("ok")) { identity.optString("code", "A31_A23_LOCAL_IDENTITY_INVALID") }
        // On success the gate echoes grant fields and embeds the recovery and identity results
        // whole, plus fixed flags stating no production activation.
        JSONObject()
            .put("ok", true)
            .put("code", "A31_FINAL_LIVE_CERTIFICATION_READY")
            .put("release", RELEASE)
            .put("stage", STAGE)
            .put("schema_version", SCHEMA_VERSION)
            .put("session_id", p.optString("session_id"))
            .put("grant_hash", p.optString("grant_hash"))
            .put("matrix_hash", p.optString("matrix_hash"))
            .put("valid_until_epoch", p.optLong("valid_until_epoch"))
            .put("max_orders", p.optInt("max_orders"))
            .put("max_order_total", p.optString("max_order_total"))
            .put("certification_device_scope_only", true)
            .put("a25_production_membership_required", false)
            .put("a30_health_payload_hash", health.optString("payload_hash"))
            .put("a30_health_state", healthPayload.optString("health_state"))
            .put("recovery", recovery)
            .put("journal_identity", identity)
            .put("production_activation", false)
            .put("a25_must_remain_disarmed", true)
    }.getOrElse { JSONObject().put("ok", false).put("code", sanitize(it.message ?: it.javaClass.simpleName)).put("release", RELEASE).put("stage", STAGE).put("schema_version", SCHEMA_VERSION) }

    /**
     * Falls back to an empty payload, so every claim key is still present: strings become empty
     * and device_split_count becomes -1. payload_hash is read from the raw record instead, so it
     * can be set while the other fields are empty when the record is not flagged verified.
     */
    fun tenderClaims(context: Context): JSONObject {
        val p = payload(context.applicationContext) ?: JSONObject()
        return JSONObject()
            .put("final_live_certification_required_a31", false)
            .put("final_live_certification_session_id_a31", p.optString("session_id"))
            .put("final_live_certification_grant_hash_a31", p.optString("grant_hash").lowercase(Locale.ROOT))
            .put("final_live_certification_grant_payload_hash_a31", record(context.applicationContext)?.optString("payload_hash")?.lowercase(Locale.ROOT).orEmpty())
            .put("final_live_certification_matrix_hash_a31", p.optString("matrix_hash").lowercase(Locale.ROOT))
            .put("final_live_certification_exact_scope_a31", true)
            .put("final_live_certification_not_production_activation_a31", true)
            .put("final_live_certification_a25_must_remain_disarmed_a31", true)
            .put("final_live_certification_artifact_binding_version_a31", p.optString("artifact_binding_version"))
            .put("final_live_certification_distribution_mode_a31", p.optString("distribution_mode"))
            .put("final_live_certification_source_release_sha256_a31", p.optString("source_release_sha256").lowercase(Locale.ROOT))
            .put("final_live_certification_signing_cert_sha256_a31", p.optString("signing_cert_sha256").lowercase(Locale.ROOT))
            .put("final_live_certification_device_base_apk_sha256_a31", p.optString("device_base_apk_sha256").lowercase(Locale.ROOT))
            .put("final_live_certification_device_apk_set_sha256_a31", p.optString("device_installed_apk_set_sha256").lowercase(Locale.ROOT))
            .put("final_live_certification_installer_package_a31", p.optString("expected_installer_package"))
            .put("final_live_certification_device_split_count_a31", p.optInt("device_split_count", -1))
    }

    /**
     * Returns the stored signed grant without checking the verified flag. signing_key is written
     * as JSON null when absent, so the key is kept rather than dropped.
     */
    fun proofForImport(context: Context): JSONObject? {
        val stored = record(context.applicationContext) ?: return null
        return JSONObject()
            .put("signed_payload_json", stored.optString("signed_payload_json"))
            .put("payload_hash", stored.optString("payload_hash"))
            .put("signature_base64", stored.optString("signature_base64"))
            .put("key_id", stored.optJSONObject("signing_key")?.optString("key_id").orEmpty())
            .put("signing_key", stored.optJSONObject("signing_key") ?: JSONObject.NULL)
    }

    // Historical grant proofs are always rejected by this build.
    fun tenderClaimsFromProof(context: Context, proof: JSONObject, authorityEpoch: Long, base: JSONObject): JSONObject? = runCatching<JSONObject> {
        // Always throws, so the result is always null whatever the proof, epoch or base object.
        error("A31_HISTORICAL_APP_VERSION_INVALID")
    }.getOrNull()

    /**
     * Synchronized on this object, as are evidenceSnapshot and markEvidenceUploaded, so their
     * read-modify-write of the queue does not interleave. Any failure, from a missing grant to a
     * signing error, comes back as an object holding only an error field, never as a throw.
     */
    @Synchronized
    fun recordEvidence(context: Context, evidenceType: String, details: JSONObject = JSONObject(), offlineOrderUuid: String = "", deviceSequence: Long = 0): JSONObject = runCatching {
        val app = context.applicationContext
        val p = payload(app) ?: error("A31_GRANT_MISSING")
        require(authorized(app)) { "A31_CERTIFICATION_DISARMED" }
        val descriptor = PosOfflineDeviceKeyStoreR617A2.descriptor(app)
        val artifact = PosOfflineCertificationArtifactIdentityR617A31Live1.current(app)
        require(artifact.ok) { artifact.code }
        // Both the artifact's own ok flag and a field-by-field match against the grant must pass
        // before anything is built or signed.
        require(artifactMatchesGrant(p, artifact)) { "A31_PLAY1_CURRENT_ARTIFACT_MISMATCH" }
        // The clock result is recorded as data and never rejects the entry; an untrusted clock
        // writes estimated_server_epoch as 0.
        val clock = PosOfflineClockGuardR617A3.evaluate(app)
        // evidence_type is uppercased, each character outside A-Z, 0-9 and underscore becomes an
        // underscore, and it is cut to 64 characters, so "clock-guard ok" becomes CLOCK_GUARD_OK.
        // details is copied by reparsing its text, so later edits to the caller's object do not
        // alter the entry.
        val evidence = JSONObject()
            .put("type", "YOREN_POS_OFFLINE_FINAL_LIVE_EVIDENCE")
            .put("stage", STAGE)
            .put("schema_version", SCHEMA_VERSION)
            .put("evidence_id", UUID.randomUUID().toString().lowercase(Locale.ROOT))
            .put("session_id", p.optString("session_id"))
            .put("grant_hash", p.optString("grant_hash"))
            .put("matrix_hash", p.optString("matrix_hash"))
            .put("installation_id", descriptor.installationId)
            .put("device_public_key_fingerprint", descriptor.publicKeyFingerprint.lowercase(Locale.ROOT))
            .put("store_id", p.optLong("store_id"))
            .put("sale_point_id", p.optLong("sale_point_id"))
            .put("user_id", p.optLong("user_id"))
            .put("evidence_type", evidenceType.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9_]"), "_").take(64))
            .put("offline_order_uuid", offlineOrderUuid.lowercase(Locale.ROOT))
            .put("device_sequence", deviceSequence)
            .put("app_version_code", 689)
            .put("artifact_binding_version", "A31_PLAY1_DUAL_DISTRIBUTION_V1")
            .put("distribution_mode", artifact.distributionMode)
            .put("package_name", artifact.packageName)
            .put("base_apk_sha256", artifact.baseApkSha256)
            .put("installed_apk_set_sha256", artifact.installedApkSetSha256)
            .put("signing_cert_sha256", artifact.signingCertSha256)
            .put("installer_package", artifact.installerPackage)
            .put("build_type", artifact.buildType)
            .put("split_count", artifact.splitCount)
            .put("estimated_server_epoch", if (clock.trusted) clock.estimatedServerEpoch else 0L)
            .put("elapsed_realtime_ms", SystemClock.elapsedRealtime())
            .put("clock_state", clock.state)
            .put("clock_trusted", clock.trusted)
            .put("clock_revalidation_required", clock.revalidationRequired)
            .put("a30_auto_abort_latched", PosOfflineObservabilityR617A30.autoAbortLatched(app))
            .put("production_activation", false)
            .put("a25_must_remain_disarmed", true)
            .put("details", JSONObject(details.toString()))
        // Sorted keys make the hash independent of JSONObject key order; the signed text is
        // EVIDENCE_INPUT, the hex hash and the canonical JSON joined by newlines.
        val canonical = canonicalJson(evidence)
        val hash = sha256(canonical.toByteArray())
        val deviceSignature = PosOfflineDeviceKeyStoreR617A2.sign(app, EVIDENCE_INPUT + "\n" + hash + "\n" + canonical)
        // created_wall_ms sits outside the hashed payload, so the signature does not cover it.
        val entry = JSONObject()
            .put("payload", evidence)
            .put("payload_hash", hash)
            .put("device_signature_base64", deviceSignature)
            .put("created_wall_ms", System.currentTimeMillis())
        // Each call adds a new entry under a fresh random UUID; a failure before this point leaves
        // the stored queue unchanged.
        val queue = evidenceQueue(app)
        queue.put(evidence.getString("evidence_id"), entry)
        saveEvidenceQueue(app, queue)
        entry
    }.getOrElse { JSONObject().put("error", sanitize(it.message ?: it.javaClass.simpleName)) }

    /**
     * Requires a trusted clock, no pending revalidation, state
     * TIME_CHANGE_OBSERVED_MONOTONIC_CONTINUES, and either positive wall-clock drift or a timezone
     * change. Drift 0 with no timezone change returns the not-observed error with those values;
     * drift 5000 ms goes on to recordEvidence. The clock is evaluated even when authorization then
     * fails.
     */
    fun recordClockGuardEvidenceIfObserved(context: Context): JSONObject {
        val app = context.applicationContext
        val clock = PosOfflineClockGuardR617A3.evaluate(app)
        if (!authorized(app)) return JSONObject().put("error", "A31_CERTIFICATION_DISARMED")
        if (!clock.trusted || clock.revalidationRequired || clock.state != "TIME_CHANGE_OBSERVED_MONOTONIC_CONTINUES" || (clock.wallClockDriftMs <= 0L && !clock.timezoneChanged)) {
            return JSONObject()
                .put("error", "A31_REAL_CLOCK_TAMPER_PROOF_NOT_OBSERVED")
                .put("clock_state", clock.state)
                .put("wall_clock_drift_ms", clock.wallClockDriftMs)
                .put("timezone_changed", clock.timezoneChanged)
        }
        return recordEvidence(app, "CLOCK_GUARD_VERIFIED", JSONObject()
            .put("proof_source", "A3_MONOTONIC_TIME_CHANGE_OBSERVED")
            .put("clock_state", clock.state)
            .put("wall_clock_drift_ms", clock.wallClockDriftMs)
            .put("timezone_changed", clock.timezoneChanged)
            .put("monotonic_authority_continues", true))
    }

    /**
     * The snapshots go into details without being required to be ok, unlike in safetyGate; the
     * grant and authorization checks inside recordEvidence still apply. The scan runs even when
     * that later check rejects the entry.
     */
    fun recordDeviceStateEvidence(context: Context): JSONObject {
        val app = context.applicationContext
        val health = PosOfflineObservabilityR617A30.scan(app, true)
        return recordEvidence(app, "DEVICE_STATE_SNAPSHOT", JSONObject()
            .put("a22", PosOfflineRecoveryR617A22.safetyGate(app))
            .put("a23_local", PosOfflineMultiDeviceHardeningR617A23.localIdentityIntegrity(app))
            .put("queue_a19", PosOfflineDurableUploadQueueR617A19.snapshot(app))
            .put("sync_a20", PosOfflineReconnectSyncR617A20.snapshot(app))
            .put("a29", PosOfflineSyncRecoveryR617A29.snapshot(app, false))
            .put("a30_health_payload_hash", health.optString("payload_hash"))
            .put("a30_health_state", health.optJSONObject("payload")?.optString("health_state").orEmpty())
            .put("contains_business_payload", false))
    }

    /**
     * Entries are sorted by evidence id, and ids are random UUIDs, so the list order is not
     * creation order.
     */
    @Synchronized
    fun evidenceSnapshot(context: Context): JSONObject {
        val queue = evidenceQueue(context.applicationContext)
        val entries = JSONArray()
        queue.keys().asSequence().toList().sorted().forEach { entries.put(queue.optJSONObject(it)) }
        return JSONObject().put("pending_count", entries.length()).put("entries", entries)
    }

    /**
     * An unknown id leaves the entries unchanged, but the queue is still rewritten with a fresh
     * updated_wall_ms.
     */
    @Synchronized
    fun markEvidenceUploaded(context: Context, evidenceId: String) {
        val queue = evidenceQueue(context.applicationContext)
        queue.remove(evidenceId)
        saveEvidenceQueue(context.applicationContext, queue)
    }

    /**
     * A read failure, no stored record, or a record without entries all give an empty queue, so
     * the next save overwrites whatever was stored.
     */
    private fun evidenceQueue(context: Context): JSONObject =
        runCatching { PosOfflineSecureDatabaseR617A3.readSecureJson(context, EVIDENCE_KEY) }.getOrNull()?.optJSONObject("entries") ?: JSONObject()

    /**
     * The whole queue is rewritten on every save, wrapped with the schema version and the save
     * time.
     */
    private fun saveEvidenceQueue(context: Context, queue: JSONObject) {
        val wrapper = JSONObject().put("schema_version", SCHEMA_VERSION).put("entries", queue).put("updated_wall_ms", System.currentTimeMillis())
        PosOfflineSecureDatabaseR617A3.putSecureJson(context, EVIDENCE_KEY, wrapper)
    }

    /**
     * Hashes are compared ignoring case; the other fields, including build type release, must
     * match exactly. A grant without device_split_count defaults to -1 and matches only an
     * artifact split count of -1.
     */
    private fun artifactMatchesGrant(p: JSONObject, artifact: PosOfflineCertificationArtifactIdentityR617A31Live1.Identity): Boolean {
        if (!artifact.ok || p.optString("artifact_binding_version") != "A31_PLAY1_DUAL_DISTRIBUTION_V1" || p.optString("distribution_mode") != artifact.distributionMode || p.optString("package_name") != artifact.packageName || !p.optString("signing_cert_sha256").equals(artifact.signingCertSha256, true) || !p.optString("device_base_apk_sha256").equals(artifact.baseApkSha256, true) || !p.optString("device_installed_apk_set_sha256").equals(artifact.installedApkSetSha256, true) || p.optString("build_type") != "release" || p.optInt("device_split_count", -1) != artifact.splitCount) return false
        val sourceHash = p.optString("source_release_sha256").lowercase(Locale.ROOT)
        if (!isSha256(sourceHash)) return false
        // DIRECT_APK needs source type APK, a source hash equal to the base APK hash, and zero
        // splits. That hash comparison is case-sensitive, so the artifact hash must be lowercase.
        // GOOGLE_PLAY needs source type AAB and the same fixed installer package in both grant and
        // artifact. Any other mode fails.
        return when (artifact.distributionMode) {
            "DIRECT_APK" -> p.optString("source_release_type") == "APK" && sourceHash == artifact.baseApkSha256 && artifact.splitCount == 0
            "GOOGLE_PLAY" -> p.optString("source_release_type") == "AAB" && p.optString("expected_installer_package") == "com.android.vending" && artifact.installerPackage == "com.android.vending"
            else -> false
        }
    }

    /**
     * Only 64 lowercase hex characters pass, which is why the source hash is lowercased before
     * this check.
     */
    private fun isSha256(value: String): Boolean = Regex("^[0-9a-f]{64}$").matches(value)

    /**
     * Objects sort their keys by string order, arrays keep their order, strings are quoted with
     * JSONObject.quote, and numbers use toString; {"b":1,"a":[true,null]} becomes
     * {"a":[true,null],"b":1}. Any other type is quoted as its string form.
     */
    fun canonicalJson(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { key ->
            JSONObject.quote(key) + ":" + canonicalJson(value.opt(key))
        }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonicalJson(value.opt(it)) }
        is String -> JSONObject.quote(value)
        is Boolean -> if (value) "true" else "false"
        is Number -> value.toString()
        else -> JSONObject.quote(value.toString())
    }

    private fun pemDer(pem: String): ByteArray = runCatching {
        Base64.decode(pem.lineSequence().filterNot { it.startsWith("-----") }.joinToString("").replace(Regex("\\s"), ""), Base64.DEFAULT)
    }.getOrDefault(ByteArray(0))

    /**
     * Lowercase hex, two characters per byte, 64 characters for the 32-byte digest.
     */
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Uppercases the text, turns each character outside A-Z, 0-9 and underscore into an
     * underscore, trims outer underscores and keeps at most 96 characters. "bad value!" becomes
     * BAD_VALUE, and a message made only of punctuation becomes A31_FAILED.
     */
    private fun sanitize(value: String): String = value.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9_]"), "_").trim('_').take(96).ifBlank { "A31_FAILED" }
}
