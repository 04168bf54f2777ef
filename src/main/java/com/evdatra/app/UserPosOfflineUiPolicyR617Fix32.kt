/*
 * Checks a locally stored offline point-of-sale UI policy and signed receipts, failing closed at
 * every step. verifiedPolicy reads the policy record from PosOfflineSecureDatabaseR617A3. It
 * checks the record's stage, schema, user and transport flags, then runs validateRules on the
 * signed policy's rules. verifyReceipt binds a receipt to its embedded RSA key, to the stored
 * verified lease and to a SHA256withRSA signature over the raw payload string. The helpers give
 * hex SHA-256, PEM decoding, route lookup and a sorted-key JSON form.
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
import java.util.Locale
import java.util.concurrent.TimeUnit

object UserPosOfflineUiPolicyR617Fix32 {

    const val RELEASE = "YOREN_APP_POS_OFFLINE_UI_RECEIPT_PRINT_POLICY_R617_FIX32"
    const val CONTRACT = "yoren.pos.offline.ui.receipt.print.fix32.v1"
    const val ENDPOINT = "/api/app_local_pos_offline_ui_fix32.php"
    const val RECORD = "fix32.pos.offline.ui.policy"
    const val EXPECTED_APP_VERSION_CODE = 670
    const val SCHEMA_VERSION = 32
    const val STAGE = "R617-FIX32"

    /**
     * Built on first use; neither kind of redirect is followed, and a whole call is capped at 45
     * seconds even when the connect and read limits would allow more.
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
     * userId and revision default to 0 and empty when not given.
     */
    data class Result(val ok: Boolean, val code: String, val userId: Long = 0L, val revision: String = "")

    /**
     * Switches to the IO dispatcher and yields a failed result with code
     * FIX32_APP_VERSION_MISMATCH, leaving userId and revision at their defaults.
     */
    suspend fun refresh(context: Context): Result = withContext(Dispatchers.IO) {
        context.applicationContext
        Result(false, "FIX32_APP_VERSION_MISMATCH")
    }

    fun verifiedPolicy(context: Context, userId: Long): JSONObject? {
        val record = PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, RECORD) ?: return null
        // A missing verified flag reads as false and fails; the stage and schema must match
        // exactly.
        if (!record.optBoolean("verified") || record.optString("stage") != "R617-FIX32" || record.optInt("schema_version") != SCHEMA_VERSION) return null
        // These flags default to true, so a record that omits transport_armed,
        // network_send_enabled or production_write_enabled is rejected just like one that sets
        // them.
        if (record.optLong("user_id") != userId || record.optBoolean("transport_armed", true) || record.optBoolean("network_send_enabled", true) || record.optBoolean("production_write_enabled", true)) return null
        val policy = record.optJSONObject("signed_policy") ?: return null
        val rules = policy.optJSONObject("rules") ?: return null
        if (!validateRules(rules)) return null
        // Returns the whole signed_policy object, not only its rules; any failed check above
        // yields null rather than an exception.
        return policy
    }

    private fun validateRules(rules: JSONObject): Boolean {
        // Each string must match exactly and case-sensitively; a missing key reads as empty and
        // fails.
        if (rules.optString("contract") != "yoren.pos.offline.ui.receipt.print.fix32.v1" ||
            rules.optString("source_route") != "/pos.php" ||
            rules.optString("result_surface") != "NATIVE_LOCAL_ORDER_SUCCESS" ||
            rules.optString("web_cart_source") != "LK_POS_LOCALSTORAGE_TABLE_CART" ||
            rules.optString("cart_authority") != "INTENT_ONLY" ||
            rules.optString("price_authority") != "VERIFIED_FIX18_PRODUCT_SNAPSHOT" ||
            rules.optString("payment_mode") != "CASH_ONLY" ||
            rules.optString("stock_mode") != "UNTRACKED_ONLY"
        ) return false
        // Required flags default to false, so each must be present and true.
        listOf(
            "offline_network_required", "explicit_cash_confirmation_required", "fix31_local_commit_required",
            "native_order_success_enabled", "local_receipt_reopen_enabled", "thermal_print_foundation_enabled",
            "print_uses_immutable_local_receipt", "web_ui_price_ignored"
        ).forEach { if (!rules.optBoolean(it, false)) return false }
        // Forbidden flags default to true, so each must be present and explicitly false.
        listOf(
            "online_checkout_intercept_allowed", "tracked_stock_allowed", "variant_allowed",
            "voucher_allowed", "transfer_allowed", "server_business_write_enabled",
            "transport_armed", "network_send_enabled", "automatic_dispatch_enabled",
            "production_import_enabled", "automatic_production_sync_enabled"
        ).forEach { if (rules.optBoolean(it, true)) return false }
        // A missing route list becomes empty and fails; routes beyond the two required ones are
        // tolerated.
        val routes = rules.optJSONArray("allowed_routes") ?: JSONArray()
        return contains(routes, "/pos.php") && contains(routes, "/order_success.php")
    }

    /**
     * Follows the same pattern: ten flags must be explicitly false, and device_archive_independent
     * must be explicitly true.
     */
    private fun validateSafety(safety: JSONObject): Boolean {
        return !safety.optBoolean("server_business_write_enabled", true) && !safety.optBoolean("server_dispatch_enabled", true) &&
            !safety.optBoolean("generic_dispatch_enabled", true) && !safety.optBoolean("production_import_enabled", true) &&
            !safety.optBoolean("automatic_production_sync_enabled", true) && !safety.optBoolean("payment_reconciliation_enabled", true) &&
            !safety.optBoolean("voucher_offline_enabled", true) && !safety.optBoolean("tracked_shared_stock_offline_enabled", true) &&
            !safety.optBoolean("transfer_auto_confirm_enabled", true) && !safety.optBoolean("production_activation_enabled", true) &&
            safety.optBoolean("device_archive_independent", false)
    }

    // Checks the signed receipt against its embedded RSA key and the verified lease, then returns the signed payload.
    private fun verifyReceipt(context: Context, receipt: JSONObject): JSONObject {
        // Failures throw IllegalStateException through error or check instead of returning a flag,
        // so callers must catch to treat a bad receipt as rejected.
        val key = receipt.optJSONObject("signing_key") ?: error("FIX32_SIGNING_KEY_MISSING")
        check(key.optString("algorithm") == "RS256")
        val payload = receipt.optString("signed_payload_json")
        val hash = receipt.optString("payload_hash").lowercase(Locale.ROOT)
        // The hash is lowercased first, so uppercase hex passes the pattern; it must equal the
        // SHA-256 of the payload's UTF-8 bytes as stored, not of canonicalJson output.
        check(Regex("[0-9a-f]{64}").matches(hash) && sha256(payload.toByteArray(Charsets.UTF_8)).equals(hash, ignoreCase = true))
        val publicDer = pemDer(key.optString("public_key_pem"))
        // pemDer returns an empty array on any decode error, and this check turns that into a
        // failure.
        check(publicDer.isNotEmpty())
        val publicSha = sha256(publicDer)
        check(publicSha.equals(key.optString("public_key_sha256"), ignoreCase = true))
        val keyId = key.optString("key_id")
        // Binds the id to the key bytes: the prefix r617- plus the first 24 of the 64 hex digest
        // chars, 29 chars in all.
        check(keyId == "r617-" + publicSha.take(24))
        val lease = PosOfflineSecureDatabaseR617A3.readSecureJson(context, "verified_lease_shadow")
            ?: error("FIX32_VERIFIED_LEASE_REQUIRED")
        // The lease must name the same key id, so a self-consistent receipt under a different key
        // is still refused.
        check(lease.optBoolean("cryptographically_verified", false) && lease.optString("signing_key_id") == keyId)
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(publicDer))
        val signature = Base64.decode(receipt.optString("signature_base64"), Base64.DEFAULT)
        val verified = Signature.getInstance("SHA256withRSA").run {
            initVerify(publicKey)
            update(payload.toByteArray(Charsets.UTF_8))
            verify(signature)
        }
        check(verified)
        // Parsing happens only after verification; a payload that is not a JSON object throws
        // JSONException.
        return JSONObject(payload)
    }

    private fun contains(values: JSONArray, expected: String): Boolean {
        // optString turns non-string elements into text, so a route stored as another type can
        // still compare equal.
        for (i in 0 until values.length()) if (values.optString(i) == expected) return true
        return false
    }

    private fun pemDer(pem: String): ByteArray = runCatching {
        // Only PUBLIC KEY armor is stripped; all whitespace, line breaks included, is dropped
        // before decoding.
        val clean = pem.replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace(Regex("\\s+"), "")
        Base64.decode(clean, Base64.DEFAULT)
    }.getOrDefault(ByteArray(0))

    private fun canonicalJson(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(prefix = "{", postfix = "}", separator = ",") {
            canonicalString(it) + ":" + canonicalJson(value.opt(it))
        }
        is JSONArray -> (0 until value.length()).joinToString(prefix = "[", postfix = "]", separator = ",") { canonicalJson(value.opt(it)) }
        is String -> canonicalString(value)
        is Number, is Boolean -> value.toString()
        else -> canonicalString(value.toString())
    }

    private fun canonicalString(value: String): String =
        JSONObject.quote(value).replace("\\/", "/")

    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
