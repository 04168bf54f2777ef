/*
 * Gates local-first writes for orders, booking and trips against a policy kept in a secure
 * on-device record. verifiedPolicy reads the receipt stored under RECORD and hands back its
 * signed_policy only when the stage, schema version, user id, switches and block reason all match.
 * admit builds on that result to decide, per domain and operation, whether an action is refused,
 * server-only, local-first or local-first with server confirmation, and which payload fields it
 * may carry. verifyReceipt checks a receipt's payload hash, key hash, pinned key id and RSA
 * signature, relying on a verified lease already in the same secure database.
 */
package com.evdatra.app

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

object UserTransactionsPolicyR617Fix22 {
    const val ENDPOINT = "/api/app_local_transactions_policy_fix22.php"
    const val STAGE = "R617-FIX22"
    const val SCHEMA_VERSION = 22
    const val EXPECTED_APP_VERSION_CODE = 670
    const val RELEASE = "YOREN_APP_LOCAL_FIRST_ORDERS_BOOKING_TRIPS_R617_FIX22"
    const val DISPATCH_BLOCK_REASON = "SERVER_DISPATCH_NOT_ACTIVATED"
    /**
     * Key of the secure-database record that verifiedPolicy reads the receipt from.
     */
    private const val RECORD = "fix22_signed_transactions_policy"

    data class Result(
        val ok: Boolean,
        val code: String,
        val userId: Long = 0,
        val policyRevision: String = ""
    )

    /**
     * On every refusal authorityClass is empty, except for server-only operations, which report
     * SERVER_ONLY; allowedFields is filled only when the policy names fields for the operation.
     */
    data class Admission(
        val allowed: Boolean,
        val authorityClass: String,
        val code: String,
        val allowedFields: Set<String> = emptySet()
    )

    /**
     * Redirects are never followed, so a call only ever reaches the host it was sent to; the 45 s
     * call timeout caps the whole exchange, including the 12 s connect and 30 s read limits.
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

    suspend fun refresh(context: Context): Result = withContext(Dispatchers.IO) {
        Result(false, "FIX22_APP_VERSION_MISMATCH")
    }

    fun verifiedPolicy(context: Context, userId: Long): JSONObject? {
        val receipt = PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, RECORD) ?: return null
        // A missing field fails here too, since optBoolean, optInt and optLong fall back to false
        // or 0 and optString to an empty string.
        if (receipt.optBoolean("verified").not() || receipt.optString("stage") != STAGE || receipt.optInt("schema_version") != SCHEMA_VERSION || receipt.optLong("user_id") != userId) return null
        // Every dispatch/write switch must be explicitly off and server idempotency ready.
        if (receipt.optBoolean("production_write_enabled", true) || receipt.optBoolean("server_dispatch_enabled", true) || receipt.optBoolean("generic_dispatch_enabled", true) || receipt.optBoolean("booking_trip_server_idempotency_ready", false).not()) return null
        if (receipt.optString("dispatch_block_reason") != DISPATCH_BLOCK_REASON) return null
        return receipt.optJSONObject("signed_policy")
    }

    fun admit(context: Context, userId: Long, domain: String, operation: String, payload: JSONObject): Admission {
        // Each refusal carries its own code, so callers can tell a missing policy from a missing
        // rule section.
        val policy = verifiedPolicy(context, userId) ?: return Admission(false, "", "FIX22_POLICY_NOT_READY")
        val rules = policy.optJSONObject("rules") ?: return Admission(false, "", "FIX22_RULES_MISSING")
        // Domain matching ignores case and surrounding spaces, so " Orders" selects the orders
        // section, while any other domain is refused.
        val section = when (domain.trim().lowercase()) {
            "orders" -> rules.optJSONObject("orders")
            "booking" -> rules.optJSONObject("booking")
            "trips" -> rules.optJSONObject("trips")
            else -> null
        } ?: return Admission(false, "", "FIX22_DOMAIN_NOT_ALLOWED")
        val op = operation.trim().lowercase()
        // server_only is checked first, so an operation listed there is refused even if a later
        // list also names it.
        if (section.optJSONArray("server_only")?.contains(op) == true) return Admission(false, "SERVER_ONLY", "FIX22_SERVER_ONLY_OPERATION")
        val confirm = section.optJSONObject("local_first_server_confirm")
        // The lookup uses the lowercased op, so the policy's object keys must be lowercase to
        // match.
        if (confirm?.has(op) == true) {
            val allowed = confirm.optJSONArray(op).jsonSet()
            // Allowed names are lowercased by jsonSet but payload keys are not, so a payload key
            // "Amount" is refused against an allowed "amount". An empty field list lets any
            // payload through.
            if (allowed.isNotEmpty() && payload.keys().asSequence().any { it !in allowed }) return Admission(false, "", "FIX22_FIELD_NOT_ALLOWED")
            return Admission(true, "LOCAL_FIRST_SERVER_CONFIRM", "FIX22_ADMIT_SERVER_CONFIRM", allowed)
        }
        // Reached when local_first_server_confirm is an array rather than an object; no field
        // limit applies in that case.
        if (section.optJSONArray("local_first_server_confirm")?.contains(op) == true) return Admission(true, "LOCAL_FIRST_SERVER_CONFIRM", "FIX22_ADMIT_SERVER_CONFIRM")
        if (section.optJSONArray("local_first")?.contains(op) == true) return Admission(true, "LOCAL_FIRST", "FIX22_ADMIT_LOCAL_FIRST")
        return Admission(false, "", "FIX22_OPERATION_NOT_ALLOWED")
    }

    /**
     * Every "enabled" switch must be present and false, and both readiness flags present and true.
     * Any missing key yields false.
     */
    private fun safeFlags(value: JSONObject): Boolean = value.optBoolean("server_business_write_enabled", true).not() &&
        value.optBoolean("server_dispatch_enabled", true).not() &&
        value.optBoolean("generic_dispatch_enabled", true).not() &&
        value.optBoolean("production_import_enabled", true).not() &&
        value.optBoolean("automatic_production_sync_enabled", true).not() &&
        value.optBoolean("payment_reconciliation_enabled", true).not() &&
        value.optBoolean("voucher_offline_enabled", true).not() &&
        value.optBoolean("tracked_shared_stock_offline_enabled", true).not() &&
        value.optBoolean("transfer_auto_confirm_enabled", true).not() &&
        value.optBoolean("production_activation_enabled", true).not() &&
        value.optBoolean("booking_trip_server_idempotency_installed", false) &&
        value.optBoolean("device_archive_independent", false)

    private fun verifyReceipt(context: Context, receipt: JSONObject): JSONObject {
        val key = receipt.optJSONObject("signing_key") ?: throw IllegalStateException("FIX22_SIGNING_KEY_MISSING")
        if (key.optString("algorithm") != "RS256") throw IllegalStateException("FIX22_SIGNING_ALGORITHM_INVALID")
        val payload = receipt.optString("signed_payload_json")
        if (payload.isBlank()) throw IllegalStateException("FIX22_SIGNED_PAYLOAD_MISSING")
        val declaredHash = receipt.optString("payload_hash").lowercase()
        // The declared hash is lowercased before the 64-hex check, so an uppercase hash still
        // passes.
        if (Regex("[0-9a-f]{64}").matches(declaredHash).not() || sha256(payload.toByteArray()).equals(declaredHash, true).not()) throw IllegalStateException("FIX22_SIGNED_HASH_MISMATCH")
        // A PEM that fails to decode yields an empty array, which the next line turns into
        // FIX22_PUBLIC_KEY_INVALID.
        val der = pemDer(key.optString("public_key_pem"))
        if (der.isEmpty()) throw IllegalStateException("FIX22_PUBLIC_KEY_INVALID")
        val keyHash = key.optString("public_key_sha256").lowercase()
        if (Regex("[0-9a-f]{64}").matches(keyHash).not() || sha256(der).equals(keyHash, true).not()) throw IllegalStateException("FIX22_SIGNING_KEY_HASH_INVALID")
        // The signing key must match the one pinned by an already verified lease; its key id is
        // "r617-" plus the first 24 hex characters of the key hash, so the id pins the key.
        val lease = PosOfflineSecureDatabaseR617A3.readSecureJson(context, "verified_lease_shadow") ?: throw IllegalStateException("FIX22_VERIFIED_LEASE_REQUIRED")
        if (lease.optBoolean("cryptographically_verified", false).not()) throw IllegalStateException("FIX22_VERIFIED_LEASE_REQUIRED")
        if (lease.optString("signing_key_id") != key.optString("key_id") || key.optString("key_id") != "r617-${keyHash.take(24)}") throw IllegalStateException("FIX22_SIGNING_KEY_NOT_PINNED")
        // The DER bytes are read as an X.509 SubjectPublicKeyInfo, the structure a BEGIN PUBLIC
        // KEY block holds.
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
        val signature = Signature.getInstance("SHA256withRSA").apply { initVerify(publicKey); update(payload.toByteArray()) }
        // The signature covers the exact payload string bytes, and the payload is parsed only
        // after every check above has passed.
        if (signature.verify(Base64.decode(receipt.optString("signature_base64"), Base64.DEFAULT)).not()) throw IllegalStateException("FIX22_SIGNATURE_INVALID")
        return JSONObject(payload)
    }

    /**
     * Matches ignore case, so "Cancel" in the policy matches the lowercased op "cancel".
     */
    private fun JSONArray.contains(value: String): Boolean { for (index in 0 until length()) if (optString(index).equals(value, true)) return true; return false }
    /**
     * Entries are trimmed and lowercased, and blank ones are dropped. Insertion order is kept, and
     * duplicates collapse to one.
     */
    private fun JSONArray?.jsonSet(): Set<String> { if (this == null) return emptySet(); val out = linkedSetOf<String>(); for (index in 0 until length()) optString(index).trim().lowercase().takeIf { it.isNotEmpty() }?.let(out::add); return out }
    private fun pemDer(pem: String): ByteArray = runCatching { Base64.decode(pem.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "").replace(Regex("\\s+"), ""), Base64.DEFAULT) }.getOrDefault(ByteArray(0))
    /**
     * Yields lowercase hex with two characters per byte, 64 in all, which is the form the hash
     * regexes above expect.
     */
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    /**
     * Keys are sorted and no whitespace is added, while array order is kept, so
     * {"b":1,"a":[true,null]} becomes {"a":[true,null],"b":1}. Values of any other type are quoted
     * via toString.
     */
    private fun canonicalJson(value: Any?): String = when {
        value == null || value == JSONObject.NULL -> "null"
        value is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canonicalJson(value.opt(it)) }
        value is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonicalJson(value.opt(it)) }
        value is String -> JSONObject.quote(value)
        value is Boolean -> if (value) "true" else "false"
        value is Number -> value.toString()
        else -> JSONObject.quote(value.toString())
    }
}
