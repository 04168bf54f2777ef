/*
 * Verifies and reads an outbound contract policy held in a secure local store. verifiedPolicy
 * returns the stored signed_policy only when the record matches this stage, schema version and
 * user, and has dispatch and production writes switched off. verifyReceipt checks a signed receipt
 * in a fixed order: payload hash, public key fingerprint, binding to a verified lease, then the
 * RSA signature. It throws on the first failure and otherwise returns the parsed payload. refresh
 * returns a fixed Result without reading the store or using the network.
 */
package com.evdatra.app

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

object UserOutboundContractPolicyR617Fix26 {

    /**
     * Outcome of refresh: ok and code carry the status, and userId and revision default to 0 and
     * "" when not set.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val userId: Long = 0L,
        val revision: String = ""
    )

    const val RELEASE = "YOREN_APP_OUTBOUND_CONTRACT_POLICY_R617_FIX26"
    const val STAGE = "R617-FIX26"
    const val RECORD = "fix26.outbound.contract.policy"
    const val ENDPOINT = "/api/app_local_outbound_contract_fix26.php"
    const val SCHEMA_VERSION = 26
    const val EXPECTED_APP_VERSION_CODE = 670

    /**
     * Built once on first use. Redirects are not followed, so a 3xx comes back as the response,
     * and the whole call is capped at 45 seconds.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    // This build never matches the expected version, so refresh always reports a mismatch.
    suspend fun refresh(context: Context): Result = withContext(Dispatchers.IO) {
        context.applicationContext
        Result(false, "FIX26_APP_VERSION_MISMATCH")
    }

    /**
     * A flag missing from the record counts as enabled because optBoolean defaults to true here. A
     * record without server_dispatch_enabled therefore yields null, as does a mismatched user_id.
     */
    fun verifiedPolicy(context: Context, userId: Long): JSONObject? {
        val stored = com.evdatra.app.PosOfflineSecureDatabaseR617A3
            .readSecureJson(context.applicationContext, RECORD) ?: return null
        return stored.takeIf {
            it.optBoolean("verified") &&
                it.optString("stage") == STAGE &&
                it.optInt("schema_version") == SCHEMA_VERSION &&
                it.optLong("user_id") == userId &&
                !it.optBoolean("server_dispatch_enabled", true) &&
                !it.optBoolean("generic_dispatch_enabled", true) &&
                !it.optBoolean("production_write_enabled", true)
        }?.optJSONObject("signed_policy")
    }

    /**
     * Passes only when each listed flag is present and false, and device_archive_independent is
     * present and true.
     */
    private fun safe(o: JSONObject): Boolean = !o.optBoolean("server_business_write_enabled", true) &&
        !o.optBoolean("server_dispatch_enabled", true) &&
        !o.optBoolean("generic_dispatch_enabled", true) &&
        !o.optBoolean("production_import_enabled", true) &&
        !o.optBoolean("automatic_production_sync_enabled", true) &&
        !o.optBoolean("payment_reconciliation_enabled", true) &&
        !o.optBoolean("voucher_offline_enabled", true) &&
        !o.optBoolean("tracked_shared_stock_offline_enabled", true) &&
        !o.optBoolean("transfer_auto_confirm_enabled", true) &&
        !o.optBoolean("production_activation_enabled", true) &&
        o.optBoolean("device_archive_independent", false)

    /**
     * Each failed check throws IllegalStateException before any later check runs, so callers must
     * catch it.
     */
    private fun verifyReceipt(context: Context, r: JSONObject): JSONObject {
        val key = r.optJSONObject("signing_key") ?: error("FIX26_SIGNING_KEY_MISSING")
        check(key.optString("algorithm") == "RS256")
        val payload = r.optString("signed_payload_json")
        val payloadHash = r.optString("payload_hash").lowercase(Locale.ROOT)
        // The hash must be exactly 64 hex digits after lowercasing and must match the SHA-256 of
        // the UTF-8 payload.
        check(payloadHash.matches(Regex("[0-9a-f]{64}")) && sha256(payload.toByteArray(Charsets.UTF_8)).equals(payloadHash, true))
        val publicKey = key.optString("public_key_pem"); val der = pemDer(publicKey)
        // pemDer returns an empty array on undecodable input, and this check turns that into a
        // failure.
        check(der.isNotEmpty())
        check(sha256(der).equals(key.optString("public_key_sha256"), true))
        val lease = com.evdatra.app.PosOfflineSecureDatabaseR617A3.readSecureJson(context, "verified_lease_shadow")
            ?: error("FIX26_VERIFIED_LEASE_REQUIRED")
        // The receipt's key_id must equal the signing key id held by a cryptographically verified
        // lease, and be "r617-" plus the first 24 hex characters of the key's SHA-256.
        check(lease.optBoolean("cryptographically_verified", false) &&
            lease.optString("signing_key_id") == key.optString("key_id") &&
            key.optString("key_id") == "r617-${sha256(der).take(24)}")
        // The key is parsed as X.509 SubjectPublicKeyInfo, and the signature is checked over the
        // same UTF-8 payload bytes that were hashed above. The payload is parsed as JSON only
        // after verification passes.
        val parsed = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
        val signatureBytes = Base64.decode(r.optString("signature_base64"), Base64.DEFAULT)
        val signature = Signature.getInstance("SHA256withRSA")
        signature.initVerify(parsed); signature.update(payload.toByteArray(Charsets.UTF_8))
        check(signature.verify(signatureBytes))
        return JSONObject(payload)
    }

    /**
     * Scans linearly, comparing each element's string form; an empty array returns false.
     */
    private fun contains(a: JSONArray, v: String): Boolean { for (i in 0 until a.length()) if (a.optString(i) == v) return true; return false }
    /**
     * Strips the PEM armor lines and all whitespace before Base64 decoding.
     */
    private fun pemDer(p: String): ByteArray = runCatching {
        Base64.decode(p.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "").replace(Regex("\\s+"), ""), Base64.DEFAULT)
    }.getOrDefault(ByteArray(0))
    /**
     * Each byte becomes two lowercase hex digits, giving 64 characters, the form the hash and
     * key_id checks compare against.
     */
    private fun sha256(b: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    // Serializes JSON with sorted object keys so equal content yields identical text.
    private fun canonicalJson(v: Any?): String = when (v) {
        // For example, {"b":1,"a":[true]} becomes {"a":[true],"b":1}. Both null and JSON null
        // print as null, and leaves that are neither numbers nor booleans are quoted as strings.
        null, JSONObject.NULL -> "null"
        is JSONObject -> "{" + v.keys().asSequence().toList().sorted().joinToString(",") { JSONObject.quote(it) + ":" + canonicalJson(v.opt(it)) } + "}"
        is JSONArray -> "[" + (0 until v.length()).joinToString(",") { canonicalJson(v.opt(it)) } + "]"
        is Number, is Boolean -> v.toString()
        else -> JSONObject.quote(v.toString())
    }
}
