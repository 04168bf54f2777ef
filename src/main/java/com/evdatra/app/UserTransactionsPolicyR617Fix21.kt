/*
 * Decides from a stored signed policy whether an orders, booking or trips operation may run on the
 * device first, must be confirmed by the server, or may only run on the server. verifiedPolicy
 * gates every admit call: the stored record must match this stage, schema version and user and
 * must show production writes and dispatch switched off, or admit refuses with
 * FIX21_POLICY_NOT_READY. Private helpers check an RS256-signed receipt against a pinned key and
 * the verified lease record, and build sorted-key JSON text.
 */
package com.evdatra.app

import android.content.Context
import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit

/**
 * R617-FIX21: kiểm tra receipt chính sách đã ký và phân loại thao tác theo
 * LOCAL_FIRST, LOCAL_FIRST_SERVER_CONFIRM hoặc SERVER_ONLY.
 */
object UserTransactionsPolicyR617Fix21 {
    const val ENDPOINT = "/api/app_local_transactions_policy_fix21.php"
    /**
     * verifiedPolicy rejects any stored record whose stage, schema_version or
     * dispatch_block_reason differs from these values.
     */
    const val STAGE = "R617-FIX21"
    const val SCHEMA_VERSION = 21
    const val EXPECTED_APP_VERSION_CODE = 670
    const val RELEASE = "YOREN_APP_LOCAL_FIRST_ORDERS_BOOKING_TRIPS_R617_FIX21"
    const val DISPATCH_BLOCK_REASON = "SERVER_IDEMPOTENCY_CONTRACT_NOT_INSTALLED"

    /**
     * Key of the secure-database entry that verifiedPolicy reads.
     */
    private const val RECORD = "fix21_signed_transactions_policy"

    /**
     * Created on first use; both redirect switches are off, so a 3xx reply is handed back to the
     * caller as is instead of being followed.
     */
    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    data class Result(val ok: Boolean, val code: String, val userId: Long = 0L, val policyRevision: String = "")
    /**
     * admit sets authorityClass to "", "SERVER_ONLY", "LOCAL_FIRST_SERVER_CONFIRM" or
     * "LOCAL_FIRST"; allowedFields is filled only when the object form of
     * local_first_server_confirm lists fields for the operation.
     */
    data class Admission(
        val allowed: Boolean,
        val authorityClass: String,
        val code: String,
        val allowedFields: Set<String> = emptySet()
    )

    suspend fun refresh(context: Context): Result = withContext(Dispatchers.IO) {
        Result(false, "FIX21_APP_VERSION_MISMATCH")
    }

    fun verifiedPolicy(context: Context, userId: Long): JSONObject? {
        val ctx = context.applicationContext
        val record = PosOfflineSecureDatabaseR617A3.readSecureJson(ctx, RECORD) ?: return null
        // The three switch flags default to true when absent, so a record missing any of them is
        // refused; they must be present and false.
        if (!record.optBoolean("verified") || record.optString("stage") != STAGE || record.optInt("schema_version") != SCHEMA_VERSION ||
            record.optLong("user_id") != userId || record.optBoolean("production_write_enabled", true) ||
            record.optBoolean("generic_dispatch_enabled", true) || record.optBoolean("booking_trip_server_idempotency_ready", true) ||
            record.optString("dispatch_block_reason") != DISPATCH_BLOCK_REASON
        ) return null
        // May still be null if the record has no signed_policy object, which admit treats like a
        // missing policy.
        return record.optJSONObject("signed_policy")
    }

    fun admit(context: Context, userId: Long, domain: String, operation: String, payload: JSONObject): Admission {
        val policy = verifiedPolicy(context, userId) ?: return Admission(false, "", "FIX21_POLICY_NOT_READY")
        val rules = policy.optJSONObject("rules") ?: return Admission(false, "", "FIX21_RULES_MISSING")
        // Trimming and lowercasing make " Orders " and "orders" the same domain; only the three
        // names below have rules.
        val normalizedDomain = domain.trim().lowercase()
        val normalizedOperation = operation.trim().lowercase()
        val domainRules = when (normalizedDomain) {
            "orders" -> rules.optJSONObject("orders")
            "booking" -> rules.optJSONObject("booking")
            "trips" -> rules.optJSONObject("trips")
            else -> null
        } ?: return Admission(false, "", "FIX21_DOMAIN_NOT_ALLOWED")

        // server_only is checked first, so an operation listed there is refused even if another
        // list also names it.
        if (contains(domainRules.optJSONArray("server_only"), normalizedOperation)) {
            return Admission(false, "SERVER_ONLY", "FIX21_SERVER_ONLY_OPERATION")
        }
        // local_first_server_confirm may be an object that maps each operation to its allowed
        // payload fields; this branch handles that form.
        val confirmRules = domainRules.optJSONObject("local_first_server_confirm")
        if (confirmRules != null && confirmRules.has(normalizedOperation)) {
            // Field names are trimmed and lowercased, but payload keys are compared as they are,
            // so a key "Amount" fails against the field "amount".
            val fields = jsonSet(confirmRules.optJSONArray(normalizedOperation))
            // An empty or missing field list admits any payload and returns an empty
            // allowedFields.
            if (fields.isNotEmpty()) {
                // The return inside forEach leaves admit itself, so the first key outside the list
                // refuses the whole operation.
                payload.keys().forEach { key -> if (key !in fields) return Admission(false, "", "FIX21_FIELD_NOT_ALLOWED") }
            }
            return Admission(true, "LOCAL_FIRST_SERVER_CONFIRM", "FIX21_ADMIT_SERVER_CONFIRM", fields)
        }
        // The array form of the same key is seen only when it is not an object, since optJSONArray
        // returns null for an object.
        if (contains(domainRules.optJSONArray("local_first_server_confirm"), normalizedOperation)) {
            return Admission(true, "LOCAL_FIRST_SERVER_CONFIRM", "FIX21_ADMIT_SERVER_CONFIRM")
        }
        if (contains(domainRules.optJSONArray("local_first"), normalizedOperation)) {
            return Admission(true, "LOCAL_FIRST", "FIX21_ADMIT_LOCAL_FIRST")
        }
        return Admission(false, "", "FIX21_OPERATION_NOT_ALLOWED")
    }

    /**
     * A missing flag counts as enabled, so every listed flag must be present and false, and
     * device_archive_independent must be present and true.
     */
    private fun safeFlags(policy: JSONObject): Boolean {
        return !policy.optBoolean("server_business_write_enabled", true) &&
            !policy.optBoolean("generic_dispatch_enabled", true) &&
            !policy.optBoolean("production_import_enabled", true) &&
            !policy.optBoolean("automatic_production_sync_enabled", true) &&
            !policy.optBoolean("payment_reconciliation_enabled", true) &&
            !policy.optBoolean("voucher_offline_enabled", true) &&
            !policy.optBoolean("tracked_shared_stock_offline_enabled", true) &&
            !policy.optBoolean("transfer_auto_confirm_enabled", true) &&
            !policy.optBoolean("production_activation_enabled", true) &&
            !policy.optBoolean("booking_trip_server_idempotency_installed", true) &&
            policy.optBoolean("device_archive_independent", false)
    }

    private fun verifyReceipt(context: Context, receipt: JSONObject): JSONObject {
        val key = receipt.optJSONObject("signing_key") ?: throw IllegalStateException("FIX21_SIGNING_KEY_MISSING")
        if (key.optString("algorithm") != "RS256") throw IllegalStateException("FIX21_SIGNING_ALGORITHM_INVALID")
        val signedJson = receipt.optString("signed_payload_json")
        check(signedJson.isNotBlank()) { "FIX21_SIGNED_PAYLOAD_MISSING" }
        // These exact bytes are both hashed and signature-checked, so the payload is never
        // re-serialised before checking.
        val canonical = signedJson.toByteArray(Charsets.UTF_8)
        val expectedHash = receipt.optString("payload_hash").lowercase()
        // The expected hash is lowercased first, so upper-case hex in the receipt still matches
        // the lowercase output of sha256.
        if (!expectedHash.matches(Regex("[0-9a-f]{64}")) || sha256(canonical) != expectedHash) throw IllegalStateException("FIX21_SIGNED_HASH_MISMATCH")
        val publicKeyDer = pemDer(key.optString("public_key_pem"))
        if (publicKeyDer.isEmpty()) throw IllegalStateException("FIX21_PUBLIC_KEY_INVALID")
        val pinned = key.optString("public_key_sha256").lowercase()
        // Pins the key: the SHA-256 of the decoded DER must equal public_key_sha256.
        if (!pinned.matches(Regex("[0-9a-f]{64}")) || sha256(publicKeyDer) != pinned) throw IllegalStateException("FIX21_SIGNING_KEY_HASH_INVALID")
        // The receipt key must also match the key id held in a lease record that is already marked
        // cryptographically verified.
        val verifiedLease = PosOfflineSecureDatabaseR617A3.readSecureJson(context, "verified_lease_shadow")
            ?: throw IllegalStateException("FIX21_VERIFIED_LEASE_REQUIRED")
        if (!verifiedLease.optBoolean("cryptographically_verified", false)) {
            throw IllegalStateException("FIX21_VERIFIED_LEASE_REQUIRED")
        }
        // The key id must be "r617-" plus the first 24 hex characters of the key's SHA-256, so it pins the key.
        if (verifiedLease.optString("signing_key_id") != key.optString("key_id") || key.optString("key_id") != "r617-${pinned.take(24)}") {
            throw IllegalStateException("FIX21_SIGNING_KEY_NOT_PINNED")
        }
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(publicKeyDer))
        val signature = Base64.decode(receipt.optString("signature_base64"), Base64.DEFAULT)
        val verifier = Signature.getInstance("SHA256withRSA").apply { initVerify(publicKey); update(canonical) }
        if (!verifier.verify(signature)) throw IllegalStateException("FIX21_SIGNATURE_INVALID")
        // Returns the payload parsed from the same text whose signature just passed.
        return JSONObject(signedJson)
    }

    private fun contains(arr: JSONArray?, value: String): Boolean {
        if (arr == null) return false
        // Matches ignore case, unlike the exact has() lookup that admit uses on the confirm
        // object.
        for (i in 0 until arr.length()) if (arr.optString(i).equals(value, ignoreCase = true)) return true
        return false
    }
    private fun jsonSet(arr: JSONArray?): Set<String> {
        if (arr == null) return emptySet()
        val out = LinkedHashSet<String>()
        for (i in 0 until arr.length()) {
            // Blank entries are dropped; the LinkedHashSet keeps first-seen order and removes
            // duplicates.
            val value = arr.optString(i).trim().lowercase()
            if (value.isNotEmpty()) out.add(value)
        }
        return out
    }
    /**
     * Strips the PEM armour lines and all whitespace before decoding; any decode failure yields an
     * empty array, which verifyReceipt treats as an invalid key.
     */
    private fun pemDer(pem: String): ByteArray = try {
        Base64.decode(pem.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "").replace(Regex("\\s+"), ""), Base64.DEFAULT)
    } catch (_: Throwable) { ByteArray(0) }
    /**
     * Yields 64 lowercase hex characters, the form that the hash and pin checks compare against.
     */
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    /**
     * Emits object keys in sorted order with no spaces; for example {"b":1,"a":[true,null]}
     * becomes {"a":[true,null],"b":1}, and array order is kept.
     */
    private fun canonicalJson(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { key -> JSONObject.quote(key) + ":" + canonicalJson(value.opt(key)) }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { index -> canonicalJson(value.opt(index)) }
        is String -> JSONObject.quote(value)
        is Boolean -> if (value) "true" else "false"
        is Number -> value.toString()
        else -> JSONObject.quote(value.toString())
    }
}
