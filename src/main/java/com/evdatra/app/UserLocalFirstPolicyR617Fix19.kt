/*
 * Decides whether a local edit to a user domain (content, profile, settings, privacy) may go
 * ahead, using a policy record kept in the secure offline store. verifiedPolicy accepts the stored
 * record only when its flags, stage, schema and user all match, and admit reads the domain's rule
 * from it. Refusals for server-only operations and fields come first, then a per-operation field
 * list, then plain operation lists. verifyReceipt checks an RS256 signed receipt against its
 * payload hash, its key hash and the key recorded in a verified lease, then returns the signed
 * payload. refresh never contacts the server.
 */
package com.evdatra.app

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.TimeUnit
import kotlin.sequences.asSequence
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

// R617 FIX19 app-side local-first policy verifier + admission matrix.
// Verifies signed server policy receipt; local policy never grants server-only privileges.
object UserLocalFirstPolicyR617Fix19 {
    const val STAGE = "R617-FIX19"
    const val RELEASE = "YOREN_APP_LOCAL_FIRST_PROFILE_SETTINGS_CONTENT_R617_FIX19"
    const val SCHEMA_VERSION = 19
    const val EXPECTED_APP_VERSION_CODE = 670
    const val ENDPOINT = "/api/app_local_policy_fix19.php"
    private const val RECORD = "fix19_signed_local_first_policy"
    /**
     * Built on first use; redirects are not followed, so a 3xx response comes back to the caller
     * unchanged.
     */
    private val http by lazy { OkHttpClient.Builder().connectTimeout(12,TimeUnit.SECONDS).readTimeout(30,TimeUnit.SECONDS).callTimeout(45,TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build() }
    /**
     * userId and policyRevision keep their defaults, 0 and "", when a result only reports a code.
     */
    data class Result(val ok: Boolean, val code: String, val userId: Long = 0L, val policyRevision: String = "")
    /**
     * authorityClass is empty on most refusals; allowedFields is filled only when a per-operation
     * field list was applied.
     */
    data class Admission(val allowed: Boolean, val authorityClass: String, val code: String, val allowedFields: Set<String> = emptySet())

    // This build always reports a version mismatch; no policy is fetched.
    suspend fun refresh(context: Context): Result = withContext(Dispatchers.IO) {
        Result(false, "FIX19_APP_VERSION_MISMATCH")
    }

    /**
     * Returns null unless every check passes; production_write_enabled and
     * generic_dispatch_enabled default to true when absent, so a record lacking them is rejected.
     */
    fun verifiedPolicy(context: Context, userId: Long): JSONObject? {
        val rec = PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, RECORD) ?: return null
        if (!rec.optBoolean("verified") || rec.optString("stage") != STAGE || rec.optInt("schema_version") != SCHEMA_VERSION || rec.optLong("user_id") != userId || rec.optBoolean("production_write_enabled", true) || rec.optBoolean("generic_dispatch_enabled", true)) return null
        return rec.optJSONObject("signed_policy")
    }

    /**
     * Checks run in a fixed order, so no local-first listing can admit an operation or field the
     * rule marks server-only.
     */
    fun admit(context: Context, userId: Long, domain: String, operation: String, payload: JSONObject): Admission {
        val policy = verifiedPolicy(context, userId) ?: return Admission(false, "", "FIX19_POLICY_NOT_READY")
        val rules = policy.optJSONObject("rules") ?: return Admission(false, "", "FIX19_RULES_MISSING")
        // Trimming and lowercasing let " Profile " and "UPDATE" match "profile" and "update".
        val d = domain.trim().lowercase(); val op = operation.trim().lowercase()
        // Only these five domain names are looked up; any other key under rules is never reached.
        val rule = when (d) {
            "user_content" -> rules.optJSONObject("user_content")
            "saved_content" -> rules.optJSONObject("saved_content")
            "profile" -> rules.optJSONObject("profile")
            "settings" -> rules.optJSONObject("settings")
            "privacy_security" -> rules.optJSONObject("privacy_security")
            else -> null
        } ?: return Admission(false, "", "FIX19_DOMAIN_NOT_ALLOWED")
        if (contains(rule.optJSONArray("server_only"), op)) return Admission(false, "SERVER_ONLY", "FIX19_SERVER_ONLY_OPERATION")
        val serverOnlyFields = jsonSet(rule.optJSONArray("server_only_fields"))
        // Payload keys are trimmed and lowercased before matching, so " Email" hits a listed
        // "email".
        if (payload.keys().asSequence().any { serverOnlyFields.contains(it.trim().lowercase()) }) return Admission(false, "SERVER_ONLY", "FIX19_SERVER_ONLY_FIELD")
        val confirm = rule.optJSONObject("local_first_server_confirm")
        // When local_first_server_confirm is an object holding the operation, its array is a field
        // allowlist; an empty list admits any payload, and payload keys are compared as given
        // against the trimmed, lowercased list.
        if (confirm != null && confirm.has(op)) {
            val fields = jsonSet(confirm.optJSONArray(op))
            if (fields.isNotEmpty() && payload.keys().asSequence().any { !fields.contains(it) }) return Admission(false, "", "FIX19_FIELD_NOT_ALLOWED")
            return Admission(true, "LOCAL_FIRST_SERVER_CONFIRM", "FIX19_ADMIT_SERVER_CONFIRM", fields)
        }
        // If local_first_server_confirm is an array, optJSONObject returned null above, and a
        // listed operation is admitted with no field set.
        if (contains(rule.optJSONArray("local_first_server_confirm"), op)) return Admission(true, "LOCAL_FIRST_SERVER_CONFIRM", "FIX19_ADMIT_SERVER_CONFIRM")
        if (contains(rule.optJSONArray("local_first"), op)) return Admission(true, "LOCAL_FIRST", "FIX19_ADMIT_LOCAL_FIRST")
        return Admission(false, "", "FIX19_OPERATION_NOT_ALLOWED")
    }

    /**
     * Throws IllegalStateException carrying a FIX19 code at the first failed check; the hash, key
     * and lease checks all run before the signature is verified.
     */
    private fun verifyReceipt(context: Context, receipt: JSONObject): JSONObject {
        val key = receipt.optJSONObject("signing_key") ?: throw IllegalStateException("FIX19_SIGNING_KEY_MISSING")
        if (key.optString("algorithm") != "RS256") throw IllegalStateException("FIX19_SIGNING_ALGORITHM_INVALID")
        val signedText = receipt.optString("signed_payload_json")
        if (signedText.isBlank()) throw IllegalStateException("FIX19_SIGNED_PAYLOAD_MISSING")
        val expectedHash = receipt.optString("payload_hash").lowercase()
        val signedBytes = signedText.toByteArray(Charsets.UTF_8)
        // The expected hash must be 64 hex characters after lowercasing, and the computed digest
        // is compared ignoring case.
        if (!expectedHash.matches(Regex("[0-9a-f]{64}")) || !sha256(signedBytes).equals(expectedHash, true)) throw IllegalStateException("FIX19_SIGNED_HASH_MISMATCH")
        val pem = key.optString("public_key_pem")
        val der = pemDer(pem)
        if (der.isEmpty()) throw IllegalStateException("FIX19_PUBLIC_KEY_INVALID")
        val keyHash = key.optString("public_key_sha256").lowercase()
        if (!keyHash.matches(Regex("[0-9a-f]{64}")) || !sha256(der).equals(keyHash, true)) throw IllegalStateException("FIX19_SIGNING_KEY_HASH_INVALID")
        // The signing key can only be pinned when a lease exists in the secure store and is marked
        // cryptographically verified.
        val lease = PosOfflineSecureDatabaseR617A3.readSecureJson(context, "verified_lease_shadow") ?: throw IllegalStateException("FIX19_VERIFIED_LEASE_REQUIRED")
        if (!lease.optBoolean("cryptographically_verified", false)) throw IllegalStateException("FIX19_VERIFIED_LEASE_REQUIRED")
        // The receipt's key_id must equal the key recorded in the verified lease, and be "r617-" plus
        // the first 24 hex characters of the key hash, so it pins the key.
        if (lease.optString("signing_key_id") != key.optString("key_id") || key.optString("key_id") != "r617-${keyHash.take(24)}") throw IllegalStateException("FIX19_SIGNING_KEY_NOT_PINNED")
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
        // Android Base64 throws IllegalArgumentException on malformed input rather than one of the
        // FIX19 codes.
        val sig = Base64.decode(receipt.optString("signature_base64"), Base64.DEFAULT)
        val verifier = Signature.getInstance("SHA256withRSA").apply { initVerify(publicKey); update(signedBytes) }
        if (!verifier.verify(sig)) throw IllegalStateException("FIX19_SIGNATURE_INVALID")
        // Only the signed text is parsed, so fields outside signed_payload_json never reach the
        // caller.
        return JSONObject(signedText)
    }
    /**
     * Case-insensitive but not trimmed; a null array holds nothing.
     */
    private fun contains(arr: JSONArray?, value: String): Boolean {
        if (arr == null) return false
        for (i in 0 until arr.length()) if (arr.optString(i).equals(value, true)) return true
        return false
    }
    /**
     * Trims, lowercases and drops empty entries; duplicates collapse and the first-seen order is
     * kept.
     */
    private fun jsonSet(arr: JSONArray?): Set<String> {
        if (arr == null) return emptySet(); val out = linkedSetOf<String>()
        for (i in 0 until arr.length()) arr.optString(i).trim().lowercase().takeIf { it.isNotEmpty() }?.let(out::add)
        return out
    }
    /**
     * Strips the PEM header, footer and all whitespace; a decode failure yields an empty array,
     * which verifyReceipt treats as an invalid key.
     */
    private fun pemDer(pem: String): ByteArray = runCatching { Base64.decode(pem.replace("-----BEGIN PUBLIC KEY-----","").replace("-----END PUBLIC KEY-----","").replace(Regex("\\s+"), ""), Base64.DEFAULT) }.getOrDefault(ByteArray(0))
    /**
     * Lowercase hex, two characters per byte, so always 64 characters.
     */
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    @Suppress("unused")
    private fun canonicalJson(value: Any?): String = when (value) { null, JSONObject.NULL -> "null"; is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { k -> JSONObject.quote(k) + ":" + canonicalJson(value.opt(k)) }; is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { i -> canonicalJson(value.opt(i)) }; is String -> JSONObject.quote(value); is Boolean -> if (value) "true" else "false"; is Number -> value.toString(); else -> JSONObject.quote(value.toString()) }
}
