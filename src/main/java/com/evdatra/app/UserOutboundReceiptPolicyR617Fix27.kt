/*
 * Holds the identifiers, endpoint path and record name for one outbound receipt policy stage, plus
 * helpers to read and check that policy. refresh returns a fixed failure Result on the IO
 * dispatcher. verifiedPolicy reads the stored RECORD from PosOfflineSecureDatabaseR617A3 and
 * returns its signed_policy only when every gate matches. verifyPolicyReceipt checks a receipt's
 * hash, key fingerprint and key id, then a stored verified lease and the RSA signature, in that
 * order.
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

// Outbound receipt policy client; refresh always reports an app version mismatch.
object UserOutboundReceiptPolicyR617Fix27 {
    const val SCHEMA_VERSION = 27
    const val EXPECTED_APP_VERSION_CODE = 670
    const val STAGE = "R617-FIX27"
    const val RELEASE = "YOREN_APP_OUTBOUND_RECEIPT_POLICY_R617_FIX27"
    const val ENDPOINT = "/api/app_local_outbound_receipt_fix27.php"
    const val RECEIPT_CONTRACT = "yoren.outbound.receipt.fix27.v1"
    const val RECORD = "fix27.outbound.receipt.policy"

    /**
     * userId and revision default to 0 and an empty string, so a failure needs only ok and code.
     */
    data class Result(val ok: Boolean, val code: String, val userId: Long = 0L, val revision: String = "")

    /**
     * Built lazily on first use. Redirects are not followed, so a redirect response comes back
     * as-is. callTimeout caps the whole call at 45 seconds.
     */
    private val http: OkHttpClient by lazy { OkHttpClient.Builder().connectTimeout(12, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).callTimeout(45, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build() }

    suspend fun refresh(context: Context): Result = withContext(Dispatchers.IO) {
        context.applicationContext
        Result(false, "FIX27_APP_VERSION_MISMATCH")
    }

    fun verifiedPolicy(context: Context, userId: Long): JSONObject? {
        val root = PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, RECORD) ?: return null
        // The three dispatch and write flags default to true when absent, so a record that lacks
        // any of them is rejected. For example, a stored user_id of 42 queried with userId 7
        // returns null.
        return if (root.optBoolean("verified") && root.optString("stage")==STAGE && root.optInt("schema_version")==SCHEMA_VERSION && root.optLong("user_id")==userId && !root.optBoolean("server_dispatch_enabled", true) && !root.optBoolean("generic_dispatch_enabled", true) && !root.optBoolean("production_write_enabled", true)) root.optJSONObject("signed_policy") else null
    }

    /**
     * Every listed flag must be present and false, since a missing flag reads as enabled.
     * device_archive_independent must be present and true.
     */
    private fun safe(o: JSONObject) = !o.optBoolean("server_business_write_enabled", true) && !o.optBoolean("server_dispatch_enabled", true) && !o.optBoolean("generic_dispatch_enabled", true) && !o.optBoolean("production_import_enabled", true) && !o.optBoolean("automatic_production_sync_enabled", true) && !o.optBoolean("payment_reconciliation_enabled", true) && !o.optBoolean("voucher_offline_enabled", true) && !o.optBoolean("tracked_shared_stock_offline_enabled", true) && !o.optBoolean("transfer_auto_confirm_enabled", true) && !o.optBoolean("production_activation_enabled", true) && o.optBoolean("device_archive_independent", false)
    // Checks the payload hash, the signing key against the verified lease, and the RSA signature.
    private fun verifyPolicyReceipt(context: Context, r: JSONObject): JSONObject {
        // Each check throws IllegalStateException on failure, so the first failed step ends
        // verification.
        val k = r.optJSONObject("signing_key") ?: throw IllegalStateException("FIX27_SIGNING_KEY_MISSING"); check(k.optString("algorithm")=="RS256")
        // The hash covers the exact UTF-8 bytes of signed_payload_json, so any reformatting of
        // that string breaks the match. Case is ignored in the comparison.
        val canonical = r.optString("signed_payload_json"); val declaredHash = r.optString("payload_hash").lowercase(); check(declaredHash.matches(Regex("[0-9a-f]{64}")) && canonical.toByteArray(Charsets.UTF_8).sha256().equals(declaredHash, true))
        // A malformed PEM decodes to an empty array and is rejected. The key id must be "r617-"
        // followed by the first 24 hex characters of the DER hash.
        val publicPem = k.optString("public_key_pem"); val der = pemDer(publicPem); check(der.isNotEmpty()); val publicHash = der.sha256(); check(publicHash.equals(k.optString("public_key_sha256"),true)); val keyId=k.optString("key_id"); check(keyId=="r617-${publicHash.take(24)}")
        // The stored lease must be marked verified and bound to this same key id.
        val lease=PosOfflineSecureDatabaseR617A3.readSecureJson(context,"verified_lease_shadow") ?: throw IllegalStateException("FIX27_VERIFIED_LEASE_REQUIRED"); check(lease.optBoolean("cryptographically_verified",false) && lease.optString("signing_key_id")==keyId)
        val verified = Signature.getInstance("SHA256withRSA").apply { initVerify(KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))); update(canonical.toByteArray(Charsets.UTF_8)) }.verify(Base64.decode(r.optString("signature_base64"),Base64.DEFAULT))
        // The payload is parsed only after every check has passed.
        check(verified); return JSONObject(canonical)
    }
    /**
     * Linear scan over the string form of each element; an empty array returns false.
     */
    private fun contains(a:JSONArray,v:String):Boolean{for(i in 0 until a.length()) if(a.optString(i)==v)return true;return false}
    /**
     * Removes the PEM header, footer and all whitespace. Any decoding exception yields an empty
     * array.
     */
    private fun pemDer(p:String):ByteArray=runCatching{Base64.decode(p.replace("-----BEGIN PUBLIC KEY-----","").replace("-----END PUBLIC KEY-----","").replace(Regex("\\s+"),""),Base64.DEFAULT)}.getOrDefault(ByteArray(0))
    /**
     * Two lowercase hex digits per byte, so a SHA-256 digest gives 64 characters.
     */
    private fun ByteArray.sha256(): String = MessageDigest.getInstance("SHA-256").digest(this).joinToString("") { "%02x".format(it) }
    // Serializes JSON with sorted object keys so the output is stable.
    private fun canonicalJson(v:Any?):String=when(v){null,JSONObject.NULL->"null";is JSONObject->v.keys().asSequence().toList().sorted().joinToString(",","{","}"){"${JSONObject.quote(it)}:${canonicalJson(v.opt(it))}"};is JSONArray->(0 until v.length()).joinToString(",","[","]"){canonicalJson(v.opt(it))};is String->JSONObject.quote(v);is Number,is Boolean->v.toString();else->JSONObject.quote(v.toString())}
}
