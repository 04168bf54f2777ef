/*
 * Reads and checks a signed, per-user preprocessing policy kept in the secure local database.
 * verifiedPolicy returns the stored record's signed_policy only when every stage, schema, user and
 * flag check passes. verifyReceipt checks a signed receipt step by step and returns its payload:
 * key algorithm, payload hash, key fingerprint, binding to a verified lease, then the RSA
 * signature. The remaining private helpers do flag checks, array lookup, PEM decoding, hashing and
 * key-sorted JSON serialization.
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

object UserCanonicalPreprocessingPolicyR617Fix25 {
    /**
     * A stored record whose "stage" and "schema_version" differ from these values is rejected by
     * verifiedPolicy, so changing either makes existing records unreadable.
     */
    const val STAGE = "R617-FIX25"; const val RELEASE = "YOREN_APP_CANONICAL_PREPROCESSING_POLICY_R617_FIX25"; const val SCHEMA_VERSION = 25
    const val ENDPOINT = "/api/app_local_preprocessing_policy_fix25.php"; const val RECORD = "fix25.preprocessing.policy"
    const val EXPECTED_APP_VERSION_CODE = 670
    data class Result(val ok: Boolean, val code: String, val userId: Long = 0L, val revision: String = "")
    /**
     * Redirects are not followed, so a redirect response is returned as is rather than fetched
     * from another location.
     */
    private val http by lazy { OkHttpClient.Builder().connectTimeout(12,TimeUnit.SECONDS).readTimeout(30,TimeUnit.SECONDS).callTimeout(45,TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build() }

    // Refreshing is not available in this build: it always reports a version mismatch.
    suspend fun refresh(context: Context): Result = withContext(Dispatchers.IO) {
        context.applicationContext
        Result(false,"FIX25_APP_VERSION_MISMATCH")
    }

    /**
     * The three dispatch and write flags default to true when absent, so a record lacking any of
     * them is rejected. A missing user_id reads as 0 and fails the match. Any mismatch gives null
     * rather than an exception.
     */
    fun verifiedPolicy(context: Context, userId: Long): JSONObject? = PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, RECORD)?.takeIf { it.optBoolean("verified") && it.optString("stage")==STAGE && it.optInt("schema_version")==SCHEMA_VERSION && it.optLong("user_id")==userId && !it.optBoolean("server_dispatch_enabled",true) && !it.optBoolean("generic_dispatch_enabled",true) && !it.optBoolean("production_write_enabled",true) }?.optJSONObject("signed_policy")

    // True only when every server-side or production feature is explicitly disabled.
    private fun safe(o: JSONObject): Boolean = !o.optBoolean("server_business_write_enabled",true) && !o.optBoolean("server_dispatch_enabled",true) && !o.optBoolean("generic_dispatch_enabled",true) && !o.optBoolean("production_import_enabled",true) && !o.optBoolean("automatic_production_sync_enabled",true) && !o.optBoolean("payment_reconciliation_enabled",true) && !o.optBoolean("voucher_offline_enabled",true) && !o.optBoolean("tracked_shared_stock_offline_enabled",true) && !o.optBoolean("transfer_auto_confirm_enabled",true) && !o.optBoolean("production_activation_enabled",true) && o.optBoolean("device_archive_independent",false)

    /**
     * Each failed check or error call throws IllegalStateException, so the caller gets either the
     * parsed payload or an exception.
     */
    private fun verifyReceipt(context: Context, r: JSONObject): JSONObject {
        // RS256 must match exactly, because the verification below uses SHA256withRSA only.
        val k = r.optJSONObject("signing_key") ?: throw IllegalStateException("FIX25_SIGNING_KEY_MISSING"); check(k.optString("algorithm") == "RS256")
        // The hash covers the exact bytes of signed_payload_json, so the payload must be kept
        // verbatim, not re-serialized.
        val p = r.optString("signed_payload_json"); val ph = r.optString("payload_hash").lowercase(); check(Regex("[0-9a-f]{64}").matches(ph) && sha256(p.toByteArray()).equals(ph,true))
        // pemDer yields an empty array on bad input, which isNotEmpty turns into a failure.
        val pem=k.optString("public_key_pem"); val der=pemDer(pem); check(der.isNotEmpty()); check(sha256(der).equals(k.optString("public_key_sha256"),true))
        // The receipt is accepted only if a stored lease was verified and names the same key_id as
        // the receipt's signing key, and that key_id is "r617-" plus the first 24 hex characters of
        // the key's SHA-256.
        val lease=PosOfflineSecureDatabaseR617A3.readSecureJson(context,"verified_lease_shadow") ?: error("FIX25_VERIFIED_LEASE_REQUIRED"); check(lease.optBoolean("cryptographically_verified",false) && lease.optString("signing_key_id")==k.optString("key_id") && k.optString("key_id")=="r617-${sha256(der).take(24)}")
        // The signature is checked over the same raw payload bytes that were hashed above.
        val key=KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der)); val signature=Base64.decode(r.optString("signature_base64"),Base64.DEFAULT); val sig=Signature.getInstance("SHA256withRSA").apply{initVerify(key);update(p.toByteArray())}
        check(sig.verify(signature))
        // The payload is parsed only after the signature has been verified.
        return JSONObject(p)
    }
    /**
     * optString turns non-string elements into text, so the number 5 matches "5".
     */
    private fun contains(a: JSONArray, v: String): Boolean { for (i in 0 until a.length()) if (a.optString(i) == v) return true; return false }
    /**
     * The PEM header, footer and all whitespace are removed before Base64 decoding.
     */
    private fun pemDer(p:String)=runCatching{Base64.decode(p.replace("-----BEGIN PUBLIC KEY-----","").replace("-----END PUBLIC KEY-----","").replace("\\s+".toRegex(),""),Base64.DEFAULT)}.getOrDefault(ByteArray(0))
    /**
     * Each byte becomes two lowercase hex digits, so a 32-byte digest gives 64 characters, which
     * matches the format checked in verifyReceipt.
     */
    private fun sha256(b:ByteArray)=MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
    // Serializes JSON with object keys sorted so equal content always yields the same text.
    private fun canonicalJson(v: Any?): String = when {
        v == null || v == JSONObject.NULL -> "null"
        // Keys are sorted as strings while array order is kept, e.g. {"b":1,"a":[true]} becomes
        // {"a":[true],"b":1}.
        v is JSONObject -> v.keys().asSequence().toList().sorted().joinToString(",","{","}") { JSONObject.quote(it) + ":" + canonicalJson(v.opt(it)) }
        v is JSONArray -> (0 until v.length()).joinToString(",","[","]") { canonicalJson(v.opt(it)) }
        v is String -> JSONObject.quote(v)
        // Numbers use toString, so 1.0 stays "1.0" and is not shortened to "1".
        v is Number || v is Boolean -> v.toString()
        else -> JSONObject.quote(v.toString())
    }
}
