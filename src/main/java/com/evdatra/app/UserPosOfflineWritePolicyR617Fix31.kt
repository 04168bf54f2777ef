/*
 * Decides whether a stored offline point-of-sale write policy may be used for a given user.
 * verifiedPolicy reads the record saved under RECORD and checks its envelope flags. It then
 * returns the signed_policy object only when validateRules accepts its rules. verifyReceipt
 * separately checks a signed payload against its hash, its key fingerprint, its key id, a stored
 * lease and an RSA signature before parsing it, and canonicalJson renders JSON deterministically.
 * Across the checks, a missing flag counts as the unsafe value, so an absent key fails.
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

object UserPosOfflineWritePolicyR617Fix31 {
    const val STAGE = "R617-FIX31"
    const val SCHEMA_VERSION = 31
    const val RELEASE = "YOREN_APP_POS_OFFLINE_WRITE_POLICY_R617_FIX31"
    const val CONTRACT = "yoren.pos.offline.write.fix31.v1"
    const val ENDPOINT = "/api/app_local_pos_offline_write_fix31.php"
    const val RECORD = "fix31.pos.offline.write.policy"
    const val EXPECTED_APP_VERSION_CODE = 670

    /**
     * Built on first access only. Redirects are off, so a 3xx reply reaches the caller instead of
     * being followed.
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

    /**
     * Only ok and code are always set; userId and revision default to 0 and empty.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val userId: Long = 0L,
        val revision: String = "",
    )

    // Always reports a version mismatch; no request is sent.
    suspend fun refresh(context: Context): Result = withContext(Dispatchers.IO) {
        context.applicationContext
        Result(false, "FIX31_APP_VERSION_MISMATCH")
    }

    fun verifiedPolicy(context: Context, userId: Long): JSONObject? {
        // A null record from the secure store ends the lookup with null.
        val record = context.applicationContext.let { PosOfflineSecureDatabaseR617A3.readSecureJson(it, RECORD) } ?: return null
        // Flags that must be false are read with default true, and verified with default false, so
        // a record lacking any of these keys is rejected.
        if (!(record.optBoolean("verified") && record.optString("stage") == STAGE &&
                record.optInt("schema_version") == SCHEMA_VERSION &&
                record.optLong("user_id") == userId &&
                !record.optBoolean("transport_armed", true) &&
                !record.optBoolean("network_send_enabled", true) &&
                !record.optBoolean("production_write_enabled", true))) return null
        val policy = record.optJSONObject("signed_policy") ?: return null
        val rules = policy.optJSONObject("rules") ?: return null
        // Returns the whole signed policy, not just its rules, once the rules pass.
        return policy.takeIf { validateRules(rules) }
    }

    /**
     * Every rule must match exactly. For example, a rules object without "voucher_allowed" reads
     * true in the all{} check and is rejected. A missing max_items reads 0 and fails the equality
     * with 100. Missing arrays become empty, so contains returns false.
     */
    private fun validateRules(r: JSONObject) = r.optString("pos_contract") == CONTRACT &&
        r.optString("mode") == "LOCAL_COMMIT_ONLY_CASH_UNTRACKED" &&
        r.optString("source_route") == "/pos.php" &&
        r.optString("pricing_source") == "VERIFIED_FIX18_ACTIVE_BUNDLE_PRODUCT_PRICE" &&
        !r.optBoolean("ui_price_is_authoritative", true) &&
        r.optBoolean("local_preprocessing_required", false) &&
        r.optBoolean("local_validation_required", false) &&
        r.optBoolean("durable_local_commit_required", false) &&
        r.optBoolean("receipt_snapshot_required", false) &&
        r.optBoolean("local_order_visible_immediately", false) &&
        r.optBoolean("active_product_required", false) &&
        r.optBoolean("product_deleted_at_must_be_empty", false) &&
        listOf(
            "tracked_stock_allowed", "shared_stock_allowed", "variant_allowed", "options_allowed",
            "voucher_allowed", "discount_allowed", "shipping_fee_allowed", "transfer_allowed",
            "payment_reconciliation_enabled", "server_business_write_enabled",
            "transport_armed", "network_send_enabled", "automatic_dispatch_enabled",
            "post_endpoint_installed", "production_import_enabled", "automatic_production_sync_enabled",
        ).all { !r.optBoolean(it, true) } &&
        r.optInt("max_items") == 100 &&
        r.optInt("max_qty_per_item") == 9999 &&
        r.optString("local_total_formula") == "SUM(QTY_X_VERIFIED_SNAPSHOT_UNIT_PRICE)" &&
        r.optString("outbound_state") == "LOCAL_ONLY_DISARMED" &&
        contains(r.optJSONArray("allowed_payment_methods") ?: JSONArray(), "cash") &&
        contains(r.optJSONArray("allowed_operations") ?: JSONArray(), "POS_OFFLINE_CASH_ORDER")

    /**
     * Uses the same default-true reading for forbidden flags. device_archive_independent must be
     * present and true.
     */
    private fun safe(r: JSONObject) = !r.optBoolean("server_business_write_enabled", true) &&
        !r.optBoolean("server_dispatch_enabled", true) &&
        !r.optBoolean("generic_dispatch_enabled", true) &&
        !r.optBoolean("production_import_enabled", true) &&
        !r.optBoolean("automatic_production_sync_enabled", true) &&
        !r.optBoolean("payment_reconciliation_enabled", true) &&
        !r.optBoolean("voucher_offline_enabled", true) &&
        !r.optBoolean("tracked_shared_stock_offline_enabled", true) &&
        !r.optBoolean("transfer_auto_confirm_enabled", true) &&
        !r.optBoolean("production_activation_enabled", true) &&
        r.optBoolean("device_archive_independent")

    /**
     * Each failed step throws rather than returning, so the parsed payload is returned only after
     * the hash, key, lease and signature checks all pass, in that order.
     */
    private fun verifyReceipt(context: Context, r: JSONObject): JSONObject {
        val key = r.optJSONObject("signing_key") ?: error("FIX31_SIGNING_KEY_MISSING")
        check(key.optString("algorithm") == "RS256")
        val payload = r.optString("signed_payload_json")
        // The hash is lowercased first, so uppercase hex input still passes the 64-character
        // lowercase regex.
        val hash = r.optString("payload_hash").lowercase()
        val payloadBytes = payload.toByteArray(Charsets.UTF_8)
        check(Regex("[0-9a-f]{64}").matches(hash) && sha256(payloadBytes).equals(hash, true))
        val der = pemDer(key.optString("public_key_pem"))
        check(der.isNotEmpty())
        val publicSha = sha256(der)
        check(publicSha.equals(key.optString("public_key_sha256"), true))
        val keyId = key.optString("key_id")
        // The key id must be "r617-" plus the first 24 hex characters of the key's SHA-256, which
        // makes 29 characters in all.
        check(keyId == "r617-" + publicSha.take(24))
        val lease = PosOfflineSecureDatabaseR617A3.readSecureJson(context, "verified_lease_shadow")
            ?: error("FIX31_VERIFIED_LEASE_REQUIRED")
        check(lease.optBoolean("cryptographically_verified") && lease.optString("signing_key_id") == keyId)
        val verifier = Signature.getInstance("SHA256withRSA").apply {
            initVerify(KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der)))
            update(payloadBytes)
        }
        // Malformed base64 throws from Base64.decode instead of yielding false.
        check(verifier.verify(Base64.decode(r.optString("signature_base64"), Base64.DEFAULT)))
        // Throws JSONException if the verified payload is not a JSON object.
        return JSONObject(payload)
    }

    /**
     * Strips the PEM armor lines and all whitespace before decoding. Any decode failure gives an
     * empty array, which verifyReceipt rejects.
     */
    private fun pemDer(pem: String): ByteArray = runCatching {
        Base64.decode(pem.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "").replace(Regex("\\s+"), ""), Base64.DEFAULT)
    }.getOrDefault(ByteArray(0))
    /**
     * Formats each byte as two lowercase hex digits, so a SHA-256 digest gives 64 characters.
     */
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    /**
     * Compares the string form of each element in a linear scan.
     */
    private fun contains(values: JSONArray, expected: String) = (0 until values.length()).any { values.optString(it) == expected }

    private fun canonicalQuote(value: String): String = JSONObject.quote(value).replace("\\/", "/")

    // Serializes JSON with sorted object keys and unescaped slashes.
    private fun canonicalJson(v: Any?): String = when {
        // Both Kotlin null and JSONObject.NULL print as null.
        v == null || v == JSONObject.NULL -> "null"
        // Keys are sorted by natural string order, so {"b":1,"a":[true]} becomes
        // {"a":[true],"b":1}.
        v is JSONObject -> v.keys().asSequence().toList().sorted()
            .joinToString(",", "{", "}") { canonicalQuote(it) + ":" + canonicalJson(v.opt(it)) }
        v is JSONArray -> (0 until v.length()).joinToString(",", "[", "]") { canonicalJson(v.opt(it)) }
        v is String -> canonicalQuote(v)
        // Numbers use toString, so Int 1 prints "1" while Double 1.0 prints "1.0".
        v is Number || v is Boolean -> v.toString()
        else -> canonicalQuote(v.toString())
    }
}
