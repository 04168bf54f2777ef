/*
 * Keeps a device's offline lease state in no-backup app storage: the server's device registration
 * reply, a signed lease, and the server signing key that is pinned after the first lease passes
 * every check. verifyAndStoreLease checks the signing key against its own hash and any pinned key,
 * verifies the RSA signature over the raw payload text, then checks the payload's fields stage by
 * stage. Only after that does it write to the secure database, anchor the clock guard, pin the key
 * and write the plain lease record. Any failed check is returned as a failed Verification carrying
 * the check's message, not thrown. snapshot merges the stored files, the secure database entry and
 * the device descriptor into one status object, using defaults where parts are absent.
 */
package com.evdatra.app

import android.content.Context
import android.util.Base64
import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import org.json.JSONObject

object PosOfflineShadowStoreR617A2 {
    /**
     * All three files live in this folder under noBackupFilesDir, which baseDir creates on demand.
     */
    private const val DIR = "pos_offline_shadow_r617a2"
    private const val DEVICE_FILE = "device_registration.json"
    private const val LEASE_FILE = "shadow_lease.json"
    private const val ANCHOR_FILE = "server_signing_anchor.json"

    /**
     * Result of verifyAndStoreLease. On failure only ok=false and code are set, and leaseId and
     * deadlineEpoch keep their defaults.
     */
    data class Verification(
        val ok: Boolean,
        val code: String,
        val leaseId: String = "",
        val deadlineEpoch: Long = 0L
    )

    /**
     * Throws IllegalStateException from check, writing nothing, unless the installation id matches
     * exactly and the fingerprint matches ignoring case. The stored copy always sets shadow_only
     * true and business_write_allowed false, whatever the reply says.
     */
    fun saveDeviceResponse(context: Context, response: JSONObject) {
        val device = response.optJSONObject("device")
            ?: throw IllegalStateException("R617_A2_DEVICE_RESPONSE_MISSING")
        val descriptor = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
        val serverInstallation = device.optString("installation_id")
        val serverFingerprint = device.optString("public_key_fingerprint")
        check(serverInstallation == descriptor.installationId) { "R617_A2_INSTALLATION_MISMATCH" }
        check(serverFingerprint.equals(descriptor.publicKeyFingerprint, true)) { "R617_A2_DEVICE_FINGERPRINT_MISMATCH" }
        /**
         * stage falls back to "R617-A2" when the reply has none.
         */
        val safe = JSONObject()
            .put("stage", response.optString("stage", "R617-A2"))
            .put("state", response.optString("state"))
            .put("device", device)
            .put("shadow_only", true)
            .put("business_write_allowed", false)
            .put("stored_at_ms", System.currentTimeMillis())
        writeAtomic(file(context, DEVICE_FILE), safe.toString())
    }

    fun verifyAndStoreLease(context: Context, response: JSONObject): Verification = runCatching {
        val signingKey = response.optJSONObject("signing_key") ?: throw IllegalStateException("SIGNING_KEY_MISSING")
        val lease = response.optJSONObject("lease") ?: throw IllegalStateException("LEASE_MISSING")
        check(signingKey.optString("algorithm") == "RS256") { "SIGNING_ALGORITHM_MISMATCH" }

        val publicPem = signingKey.optString("public_key_pem")
        val der = pemDer(publicPem)
        // pemDer returns an empty array when the body is not valid Base64, so undecodable keys are
        // rejected here before hashing.
        check(der.isNotEmpty()) { "SIGNING_KEY_INVALID" }
        val keyHash = sha256(der)
        // sha256 yields lowercase hex of the DER bytes, and the declared hash may be in any case.
        // key_id must be "r617-" followed by the first 24 hex characters of that hash.
        check(keyHash.equals(signingKey.optString("public_key_sha256"), true)) { "SIGNING_KEY_HASH_MISMATCH" }
        check(signingKey.optString("key_id") == "r617-" + keyHash.take(24)) { "SIGNING_KEY_ID_MISMATCH" }

        // Once a server key is pinned, later leases must be signed by the same key.
        val anchorFile = file(context, ANCHOR_FILE)
        // With no anchor yet, any self-consistent key is accepted; the pin is written only at the
        // end, after every check and store step succeeds.
        if (anchorFile.isFile) {
            val anchor = JSONObject(anchorFile.readText(Charsets.UTF_8))
            check(anchor.optString("public_key_sha256").equals(keyHash, true)) { "SIGNING_KEY_PIN_MISMATCH" }
            check(anchor.optString("key_id") == signingKey.optString("key_id")) { "SIGNING_KEY_ID_PIN_MISMATCH" }
        }

        val payloadJson = lease.optString("signed_payload_json")
        // Invalid Base64 makes decode throw, which runCatching turns into a failed Verification.
        val signature = Base64.decode(lease.optString("signature_base64"), Base64.DEFAULT)
        check(payloadJson.isNotBlank() && signature.isNotEmpty()) { "LEASE_SIGNATURE_MISSING" }
        val payloadBytes = payloadJson.toByteArray(Charsets.UTF_8)
        // The hash and signature cover the exact UTF-8 bytes of the string as sent, so
        // verification must use this string and not a re-serialised parse of it.
        check(sha256(payloadBytes).equals(lease.optString("payload_hash"), true)) { "LEASE_PAYLOAD_HASH_MISMATCH" }
        // X509EncodedKeySpec expects a SubjectPublicKeyInfo DER body, so a bare PKCS#1 key fails
        // here.
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
        val verifier = Signature.getInstance("SHA256withRSA").apply {
            initVerify(publicKey)
            update(payloadBytes)
        }
        check(verifier.verify(signature)) { "LEASE_SIGNATURE_INVALID" }

        val payload = JSONObject(payloadJson)
        val descriptor = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
        check(payload.optString("type") == "YOREN_POS_OFFLINE_LEASE") { "LEASE_TYPE_INVALID" }
        check(payload.optString("contract") == "YOREN_POS_OFFLINE_CONTRACT_V1") { "LEASE_CONTRACT_INVALID" }
        val stage = payload.optString("stage")
        val schemaVersion = payload.optInt("schema_version")
        // Each stage is bound to one schema version: "R617-A3" with 3 passes, and "R617-A3" with 4
        // fails.
        val validStageSchema = (stage == "R617-A2" && schemaVersion == 2) ||
            (stage == "R617-A3" && schemaVersion == 3) ||
            (stage == "R617-A4" && schemaVersion == 4) ||
            (stage == "R617-A5" && schemaVersion == 5)
        check(validStageSchema) { "LEASE_STAGE_OR_SCHEMA_INVALID" }
        check(payload.optString("installation_id") == descriptor.installationId) { "LEASE_INSTALLATION_MISMATCH" }
        check(payload.optString("device_public_key_fingerprint").equals(descriptor.publicKeyFingerprint, true)) { "LEASE_DEVICE_KEY_MISMATCH" }
        // Defaults are picked so that a missing flag fails: flags that must be true default to
        // false, and flags that must be false default to true.
        check(payload.optBoolean("shadow_only", false)) { "LEASE_MUST_BE_SHADOW" }
        check(!payload.optBoolean("business_write_allowed", true)) { "LEASE_BUSINESS_WRITE_MUST_BE_OFF" }
        // A4 and A5 require snapshot download allowed and read-only; A2 and A3 require snapshot
        // download off.
        if (stage == "R617-A4" || stage == "R617-A5") {
            check(payload.optBoolean("snapshot_download_allowed", false)) { "LEASE_SNAPSHOT_READ_ONLY_REQUIRED" }
            check(payload.optBoolean("snapshot_read_only", false)) { "LEASE_SNAPSHOT_READ_ONLY_FLAG_MISSING" }
        } else {
            check(!payload.optBoolean("snapshot_download_allowed", true)) { "LEASE_SNAPSHOT_MUST_BE_OFF" }
        }
        // Only A5 permits local order creation, and then it also requires journal-only scope and
        // offline payment off; all other stages require order creation off.
        if (stage == "R617-A5") {
            check(payload.optBoolean("offline_order_create_allowed", false)) { "LEASE_LOCAL_ORDER_CREATE_REQUIRED" }
            check(payload.optBoolean("local_order_journal_only", false)) { "LEASE_LOCAL_JOURNAL_SCOPE_REQUIRED" }
            check(!payload.optBoolean("payment_offline_allowed", true)) { "LEASE_PAYMENT_MUST_BE_OFF" }
        } else {
            check(!payload.optBoolean("offline_order_create_allowed", true)) { "LEASE_ORDER_CREATE_MUST_BE_OFF" }
        }
        check(!payload.optBoolean("import_accept_allowed", true)) { "LEASE_IMPORT_MUST_BE_OFF" }
        check(!payload.optBoolean("live_order_import_allowed", true)) { "LEASE_LIVE_IMPORT_MUST_BE_OFF" }
        check(payload.optBoolean("kill_switch_closed", false)) { "LEASE_KILL_SWITCH_MUST_BE_CLOSED" }
        // optInt returns 0 for a missing key, so an absent value fails these exact-match checks.
        check(payload.optInt("max_offline_hours") == 120) { "LEASE_MAX_HOURS_INVALID" }
        check(payload.optInt("issued_for_app_version") == 689) { "LEASE_APP_VERSION_MISMATCH" }

        val issued = payload.optLong("issued_at_epoch", 0L)
        val deadline = payload.optLong("offline_deadline_epoch", 0L)
        val subscriptionValidTo = payload.optLong("subscription_valid_to_epoch", 0L)
        val requestedHours = payload.optInt("requested_hours", 0)
        // Times are epoch seconds, matching the 3600 multiplier. Example: issued 1000 with
        // requested_hours 2 allows a deadline up to 1000 + 7200 = 8200, and the subscription must
        // run at least until that deadline.
        check(issued > 0L && deadline > issued && subscriptionValidTo >= deadline) { "LEASE_TIME_RANGE_INVALID" }
        check(requestedHours in 1..120) { "LEASE_REQUESTED_HOURS_INVALID" }
        check(deadline <= issued + requestedHours * 3600L) { "LEASE_DEADLINE_EXCEEDS_REQUEST" }
        check(deadline <= issued + 120 * 3600L) { "LEASE_DEADLINE_EXCEEDS_120H" }
        // The lease_id outside the signed payload must equal the signed one, tying the unsigned
        // wrapper to the payload.
        check(lease.optString("lease_id") == payload.optString("lease_id")) { "LEASE_ID_MISMATCH" }

        // From A3 on, the lease must demand the protected local database, keystore wrapping, clock
        // guard and reboot revalidation.
        if (stage == "R617-A3" || stage == "R617-A4" || stage == "R617-A5") {
            check(payload.optBoolean("protected_local_db_required", false)) { "LEASE_LOCAL_DB_REQUIREMENT_MISSING" }
            check(payload.optBoolean("keystore_wrapping_required", false)) { "LEASE_KEYSTORE_REQUIREMENT_MISSING" }
            check(payload.optBoolean("clock_guard_required", false)) { "LEASE_CLOCK_GUARD_REQUIREMENT_MISSING" }
            check(payload.optBoolean("reboot_revalidation_required", false)) { "LEASE_REBOOT_REQUIREMENT_MISSING" }
        }

        if (stage == "R617-A5") {
            // A failed preflight's code becomes the Verification code. If it reports the same
            // lease already committed, success returns early and the secure database, clock
            // anchor, pin and lease file are left as they are.
            val preflightFix13 = PosOfflineAuthorityContinuityR617Fix13.preflightVerifiedLease(context, payload)
            check(preflightFix13.ok) { preflightFix13.code }
            if (preflightFix13.code == "FIX13_SAME_LEASE_ALREADY_COMMITTED") {
                return@runCatching Verification(
                    true,
                    "FIX13_IDEMPOTENT_LEASE_ALREADY_VERIFIED",
                    payload.optString("lease_id"),
                    deadline
                )
            }
        }

        val shadowStatus = JSONObject()
            .put("lease", lease)
            .put("signing_key_id", signingKey.optString("key_id"))
            .put("verified_payload", payload)
            .put("cryptographically_verified", true)
            .put("shadow_only", true)
            .put("business_write_allowed", false)
            .put("verified_at_ms", System.currentTimeMillis())
        // Steps run in order (secure database, clock anchor, A5 commit, pin, plain lease file),
        // and any failing step stops every later one, so the key is pinned only after the lease is
        // stored.
        val secureDb = PosOfflineSecureDatabaseR617A3.initialize(context)
        check(secureDb.ok) { secureDb.code }
        PosOfflineSecureDatabaseR617A3.putSecureJson(context, "verified_lease_shadow", shadowStatus)
        PosOfflineClockGuardR617A3.anchorFromVerifiedLease(context, payload)
        if (stage == "R617-A5") {
            val commitFix13 = PosOfflineAuthorityContinuityR617Fix13.commitVerifiedLease(context, payload)
            check(commitFix13.ok) { commitFix13.code }
        }
        val pinJson = JSONObject()
            .put("key_id", signingKey.optString("key_id"))
            .put("algorithm", "RS256")
            .put("public_key_sha256", keyHash)
            .put("public_key_pem", publicPem)
            .put("pinned_at_ms", System.currentTimeMillis())
        writeAtomic(anchorFile, pinJson.toString())
        writeAtomic(file(context, LEASE_FILE), JSONObject()
            .put("lease_id", payload.optString("lease_id"))
            .put("lease_stage", stage)
            .put("offline_deadline_epoch", deadline)
            .put("cryptographically_verified", true)
            .put("shadow_only", true)
            .put("business_write_allowed", false)
            .put("payload_stored_in_secure_database", true)
            .put("verified_at_ms", System.currentTimeMillis())
            .toString())
        Verification(
            true,
            when (stage) {
                "R617-A5" -> "LOCAL_JOURNAL_LEASE_VERIFIED"
                "R617-A4" -> "READ_ONLY_LEASE_VERIFIED"
                else -> "SHADOW_LEASE_VERIFIED"
            },
            payload.optString("lease_id"),
            deadline
        )
    }.getOrElse {
        // A failed check yields its message as the code, for example "LEASE_TYPE_INVALID". A blank
        // message is replaced by the exception's class name.
        Verification(false, it.message.orEmpty().ifBlank { it.javaClass.simpleName })
    }

    /**
     * A descriptor or secure-database read failure, or a missing or unparsable file, becomes null
     * and then a default value, so a partial install still yields a full object.
     */
    fun snapshot(context: Context): JSONObject {
        val descriptor = runCatching { PosOfflineDeviceKeyStoreR617A2.descriptor(context) }.getOrNull()
        val device = readJson(file(context, DEVICE_FILE))
        // The plain lease file is read but not used; the verified payload comes from the secure database.
        readJson(file(context, LEASE_FILE))
        val secureLease = runCatching {
            PosOfflineSecureDatabaseR617A3.readSecureJson(context, "verified_lease_shadow")
        }.getOrNull()
        val lease = secureLease?.optJSONObject("verified_payload")
        val pin = readJson(file(context, ANCHOR_FILE))
        return JSONObject()
            .put("release", "YOREN_POS_OFFLINE_DEVICE_LEASE_SHADOW_R617_A2")
            .put("stage", lease?.optString("stage", "R617-A2") ?: "R617-A2")
            .put("safe_shadow_state", PosOfflineDeviceLeaseContractR617A2.safeShadowState())
            .put("installation_id", descriptor?.installationId ?: JSONObject.NULL)
            .put("device_public_key_fingerprint", descriptor?.publicKeyFingerprint ?: JSONObject.NULL)
            .put("device_key_algorithm", descriptor?.keyAlgorithm ?: JSONObject.NULL)
            .put("device_key_hardware_backed", descriptor?.hardwareBacked ?: false)
            .put("device_registered_shadow", device != null)
            .put("device_id", device?.optJSONObject("device")?.optLong("device_id", 0L) ?: 0L)
            .put("store_id", lease?.optLong("store_id", 0L) ?: device?.optJSONObject("device")?.optLong("store_id", 0L) ?: 0L)
            .put("sale_point_id", lease?.optLong("sale_point_id", 0L) ?: device?.optJSONObject("device")?.optLong("sale_point_id", 0L) ?: 0L)
            .put("shadow_lease_verified", secureLease?.optBoolean("cryptographically_verified", false) ?: false)
            .put("lease_id", lease?.optString("lease_id") ?: JSONObject.NULL)
            .put("offline_deadline_epoch", lease?.optLong("offline_deadline_epoch", 0L) ?: 0L)
            .put("server_signing_key_pinned", pin != null)
            .put("server_signing_key_id", pin?.optString("key_id") ?: JSONObject.NULL)
            .put("shadow_only", true)
            .put("business_write_allowed", false)
            .put("snapshot_download_allowed", lease?.optBoolean("snapshot_download_allowed", false) ?: false)
            .put("snapshot_read_only", lease?.optBoolean("snapshot_read_only", false) ?: false)
            .put("offline_order_create_allowed", lease?.optBoolean("offline_order_create_allowed", false) ?: false)
            .put("local_order_journal_only", lease?.optBoolean("local_order_journal_only", false) ?: false)
            .put("payment_offline_allowed", false)
            .put("import_accept_allowed", false)
            .put("kill_switch_enabled", true)
            .put("contains_business_payload", false)
            .put("stored_in_no_backup_files", true)
            .put("encrypted_local_database_available", PosOfflineSecureDatabaseR617A3.initialize(context).ok)
    }

    /**
     * mkdirs runs on every call, so a fresh install can write without setup.
     */
    private fun baseDir(context: Context): File = File(context.applicationContext.noBackupFilesDir, DIR).apply { mkdirs() }
    private fun file(context: Context, name: String): File = File(baseDir(context), name)
    private fun readJson(file: File): JSONObject? = runCatching { if (file.isFile) JSONObject(file.readText(Charsets.UTF_8)) else null }.getOrNull()

    /**
     * Writing to a hidden temp file in the same folder and then renaming means readers see either
     * the old or the new contents. If the rename fails, the temp file is copied over the target
     * and deleted, and a failed copy throws.
     */
    private fun writeAtomic(file: File, value: String) {
        file.parentFile?.mkdirs()
        val temp = File(file.parentFile, "." + file.name + ".tmp")
        temp.writeText(value, Charsets.UTF_8)
        val renamed = temp.renameTo(file)
        if (!renamed) {
            val copied = runCatching { temp.copyTo(file, overwrite = true); temp.delete(); true }.getOrDefault(false)
            check(copied) { "R617_A2_LOCAL_WRITE_FAILED" }
        }
    }

    /**
     * Drops header and footer lines starting with "-----", joins the rest, removes all whitespace
     * and Base64-decodes it. Any decode error gives an empty array.
     */
    private fun pemDer(pem: String): ByteArray {
        val body = pem.lineSequence()
            .filterNot { it.startsWith("-----") }
            .joinToString("")
            .replace(Regex("\\s"), "")
        return runCatching { Base64.decode(body, Base64.DEFAULT) }.getOrDefault(ByteArray(0))
    }

    /**
     * Each byte becomes two lowercase hex digits, so a SHA-256 digest gives 64 characters.
     */
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
