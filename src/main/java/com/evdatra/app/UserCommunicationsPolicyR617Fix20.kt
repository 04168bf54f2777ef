/*
 * Decides whether a messaging, contacts or calls operation may run locally, using a policy record
 * read from PosOfflineSecureDatabaseR617A3. admit gets the policy through verifiedPolicy, which
 * accepts the record only for the matching stage, schema and user. It then walks the domain's rule
 * section in a fixed order: server-only, then local-first with server confirmation, then plain
 * local-first. verifyReceipt checks a signed receipt by payload hash, key hash, a key id pinned to
 * the stored verified lease, and an RSA SHA-256 signature, then returns the parsed payload. The
 * remaining private functions are JSON and hashing helpers.
 */
package com.evdatra.app

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * R617-FIX20.
 *
 * Admits local-first operations on messages, contacts and calls against a
 * signed communications policy stored in the secure local database.
 */
object UserCommunicationsPolicyR617Fix20 {
    const val STAGE = "R617-FIX20"
    const val RELEASE = "YOREN_APP_LOCAL_FIRST_MESSAGES_CONTACTS_CALLS_R617_FIX20"
    const val EXPECTED_APP_VERSION_CODE = 670
    const val SCHEMA_VERSION = 20
    const val ENDPOINT = "/api/app_local_communications_policy_fix20.php"
    /**
     * Key of the secure-database record that verifiedPolicy reads.
     */
    private const val RECORD = "fix20_signed_communications_policy"

    data class Result(
        val ok: Boolean,
        val code: String,
        val userId: Long = 0L,
        val policyRevision: String = ""
    )

    /**
     * Decision from admit. authorityClass is empty on every denial except SERVER_ONLY, and
     * allowedFields is non-empty only when the object form of local_first_server_confirm lists
     * fields for the operation.
     */
    data class Admission(
        val allowed: Boolean,
        val authorityClass: String,
        val code: String,
        val allowedFields: Set<String> = emptySet()
    )

    /**
     * Built on first access. Redirects are not followed, so a 3xx response is returned as is
     * instead of being chased to another location.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).callTimeout(45, TimeUnit.SECONDS)
            .followRedirects(false).followSslRedirects(false).build()
    }

    /**
     * Switches to the IO dispatcher and returns a failed Result with code
     * FIX20_APP_VERSION_MISMATCH; context is not read.
     */
    suspend fun refresh(context: Context): Result = withContext(Dispatchers.IO) {
        Result(false, "FIX20_APP_VERSION_MISMATCH")
    }

    fun verifiedPolicy(context: Context, userId: Long): JSONObject? {
        val rec = PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, RECORD) ?: return null
        // Both flags default to true, so a record missing either key is rejected; each must be
        // stored as an explicit false. A missing verified flag, or a stage, schema_version or
        // user_id that differs, also yields null.
        if (!rec.optBoolean("verified") || rec.optString("stage") != STAGE || rec.optInt("schema_version") != SCHEMA_VERSION ||
            rec.optLong("user_id") != userId || rec.optBoolean("production_write_enabled", true) || rec.optBoolean("generic_dispatch_enabled", true)) return null
        return rec.optJSONObject("signed_policy")
    }

    fun admit(context: Context, userId: Long, domain: String, operation: String, payload: JSONObject): Admission {
        val policy = verifiedPolicy(context, userId) ?: return Admission(false, "", "FIX20_POLICY_NOT_READY")
        val rules = policy.optJSONObject("rules") ?: return Admission(false, "", "FIX20_RULES_MISSING")
        // Domain and operation are trimmed and lowercased, so " Calls " and "SEND" match "calls"
        // and "send". Any domain outside the three yields FIX20_DOMAIN_NOT_ALLOWED.
        val d = domain.trim().lowercase(); val op = operation.trim().lowercase()
        val section = when (d) { "messaging" -> rules.optJSONObject("messaging"); "contacts" -> rules.optJSONObject("contacts"); "calls" -> rules.optJSONObject("calls"); else -> null }
            ?: return Admission(false, "", "FIX20_DOMAIN_NOT_ALLOWED")
        // server_only is checked first, so an operation listed there is denied even if it also
        // appears under a local-first key.
        if (contains(section.optJSONArray("server_only"), op)) return Admission(false, "SERVER_ONLY", "FIX20_SERVER_ONLY_OPERATION")
        val confirm = section.optJSONObject("local_first_server_confirm")
        if (confirm != null && confirm.has(op)) {
            val fields = jsonSet(confirm.optJSONArray(op))
            // Payload keys are compared case-sensitively against the lowercased field set.
            // Example: fields {to, body} with payload keys to, body, ts stops at ts with
            // FIX20_FIELD_NOT_ALLOWED. An empty field list admits any payload.
            if (fields.isNotEmpty()) payload.keys().asSequence().forEach { if (it !in fields) return Admission(false, "", "FIX20_FIELD_NOT_ALLOWED") }
            return Admission(true, "LOCAL_FIRST_SERVER_CONFIRM", "FIX20_ADMIT_SERVER_CONFIRM", fields)
        }
        // When local_first_server_confirm is an object, optJSONArray returns null here. This array
        // form therefore applies only when the key holds a list of operation names, and it admits
        // without a field restriction.
        val confirmList = section.optJSONArray("local_first_server_confirm")
        if (confirmList != null && contains(confirmList, op)) return Admission(true, "LOCAL_FIRST_SERVER_CONFIRM", "FIX20_ADMIT_SERVER_CONFIRM")
        if (contains(section.optJSONArray("local_first"), op)) return Admission(true, "LOCAL_FIRST", "FIX20_ADMIT_LOCAL_FIRST")
        return Admission(false, "", "FIX20_OPERATION_NOT_ALLOWED")
    }

    private fun verifyReceipt(context: Context, receipt: JSONObject): JSONObject {
        val key = receipt.optJSONObject("signing_key") ?: throw IllegalStateException("FIX20_SIGNING_KEY_MISSING")
        if (key.optString("algorithm") != "RS256") throw IllegalStateException("FIX20_SIGNING_ALGORITHM_INVALID")
        val signed = receipt.optString("signed_payload_json"); if (signed.isBlank()) throw IllegalStateException("FIX20_SIGNED_PAYLOAD_MISSING")
        // The hash must be 64 lowercase-hex characters and equal the SHA-256 of the UTF-8 payload
        // text before any signature work is done.
        val hash = receipt.optString("payload_hash").lowercase(); if (!hash.matches(Regex("[0-9a-f]{64}")) || !sha256(signed.toByteArray(Charsets.UTF_8)).equals(hash, true)) throw IllegalStateException("FIX20_SIGNED_HASH_MISMATCH")
        val der = pemDer(key.optString("public_key_pem")); if (der.isEmpty()) throw IllegalStateException("FIX20_PUBLIC_KEY_INVALID")
        val keyHash = key.optString("public_key_sha256").lowercase(); if (!keyHash.matches(Regex("[0-9a-f]{64}")) || !sha256(der).equals(keyHash, true)) throw IllegalStateException("FIX20_SIGNING_KEY_HASH_INVALID")
        // The key id is compared with the one stored in the verified_lease_shadow record, which
        // must exist and be flagged cryptographically_verified.
        val verified = PosOfflineSecureDatabaseR617A3.readSecureJson(context, "verified_lease_shadow") ?: throw IllegalStateException("FIX20_VERIFIED_LEASE_REQUIRED")
        if (!verified.optBoolean("cryptographically_verified", false)) throw IllegalStateException("FIX20_VERIFIED_LEASE_REQUIRED")
        // The key id must be "r617-" plus the first 24 hex characters of the key's SHA-256, so it pins the key.
        if (verified.optString("signing_key_id") != key.optString("key_id") || key.optString("key_id") != "r617-${keyHash.take(24)}") throw IllegalStateException("FIX20_SIGNING_KEY_NOT_PINNED")
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
        // The signature is checked over the exact signed_payload_json bytes, and the returned
        // JSONObject is parsed from those same verified bytes.
        val ok = Signature.getInstance("SHA256withRSA").apply { initVerify(publicKey); update(signed.toByteArray(Charsets.UTF_8)) }.verify(Base64.decode(receipt.optString("signature_base64"), Base64.DEFAULT))
        if (!ok) throw IllegalStateException("FIX20_SIGNATURE_INVALID")
        return JSONObject(signed)
    }

    /**
     * Case-insensitive membership test; a null array yields false.
     */
    private fun contains(arr: JSONArray?, value: String) = arr?.let { a -> (0 until a.length()).any { a.optString(it).equals(value, ignoreCase = true) } } == true
    /**
     * Trims and lowercases each entry and drops empty ones; null gives an empty set.
     */
    private fun jsonSet(arr: JSONArray?): Set<String> = arr?.let { a -> (0 until a.length()).map { a.optString(it).trim().lowercase() }.filter { it.isNotEmpty() }.toSet() } ?: emptySet()
    /**
     * Strips the PEM armour and whitespace, then decodes the rest. A decode failure yields an
     * empty array, which verifyReceipt rejects.
     */
    private fun pemDer(pem: String): ByteArray = runCatching { Base64.decode(pem.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "").replace(Regex("\\s+"), ""), Base64.DEFAULT) }.getOrElse { ByteArray(0) }
    /**
     * Lowercase hex with two digits per byte, so the 32 digest bytes give the 64 characters the
     * regex checks expect.
     */
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    /**
     * Writes object keys in sorted order with no spaces, recursing into values. For example,
     * {"b":1,"a":[true,null]} becomes {"a":[true,null],"b":1}.
     */
    private fun canonicalJson(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canonicalJson(value.opt(it)) }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonicalJson(value.opt(it)) }
        is String -> JSONObject.quote(value); is Boolean -> if (value) "true" else "false"; is Number -> value.toString(); else -> JSONObject.quote(value.toString())
    }
}
