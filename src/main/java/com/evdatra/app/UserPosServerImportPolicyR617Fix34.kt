/*
 * Reads a stored, signed server-import policy for one user and accepts it only when both the
 * wrapper and its rule set match an exact, disarmed contract. verifiedPolicy loads the record
 * through PosOfflineSecureDatabaseR617A3, checks the wrapper fields, then hands the rules to
 * validateRules. verifyReceipt checks an RS256-signed server response in a fixed order: payload
 * hash, key fingerprint, derived key id, stored verified lease, then signature. It needs the
 * "verified_lease_shadow" record to exist first. The OkHttp client is the only shared state and is
 * built lazily.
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

object UserPosServerImportPolicyR617Fix34 {
    const val STAGE = "R617-FIX34"
    const val CONTRACT = "yoren.pos.server_import.fix34.v1"
    const val ENDPOINT = "/api/app_local_pos_server_import_fix34.php"
    const val RELEASE = "YOREN_APP_POS_SERVER_IMPORT_POLICY_R617_FIX34"
    const val RECORD = "fix34.pos.server.import.policy"
    const val SCHEMA_VERSION = 34
    const val EXPECTED_APP_VERSION_CODE = 670
    /**
     * The client is built on first access and then reused. Redirects are turned off, so a response
     * can only come from the host that was called. Timeouts are 12 s to connect, 30 s per read and
     * 45 s for the whole call.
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

    /**
     * userId and revision fall back to 0 and an empty string when a result carries no user or
     * revision.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val userId: Long = 0L,
        val revision: String = ""
    )

    // This build never matches the expected app version, so the refresh always reports a mismatch.
    suspend fun refresh(context: Context): Result = withContext(Dispatchers.IO) {
        context.applicationContext
        Result(false, "FIX34_APP_VERSION_MISMATCH")
    }

    /**
     * Returns the signed policy only when every check passes. A missing record, a missing
     * "signed_policy" or any mismatch gives null.
     */
    fun verifiedPolicy(context: Context, userId: Long): JSONObject? {
        val wrapper = PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, RECORD) ?: return null
        val policy = wrapper.optJSONObject("signed_policy") ?: return null
        // The optBoolean defaults make a missing field fail. An absent "verified" reads as false.
        // An absent "transport_armed" reads as true, so a wrapper without it returns null.
        if (!wrapper.optBoolean("verified", false) || wrapper.optString("stage") != STAGE ||
            wrapper.optInt("schema_version") != SCHEMA_VERSION || wrapper.optLong("user_id") != userId ||
            wrapper.optBoolean("transport_armed", true) || wrapper.optBoolean("network_send_enabled", true) ||
            wrapper.optBoolean("production_import_enabled", true)) return null
        // A missing "rules" object becomes an empty JSONObject, which fails the first contract
        // comparison, so the result is null.
        return policy.takeIf { validateRules(it.optJSONObject("rules") ?: JSONObject()) }
    }

    /**
     * Returns true only when every string matches exactly, each trust flag is explicitly true and
     * the idempotency block maps the origin fields exactly.
     */
    private fun validateRules(rules: JSONObject): Boolean {
        if (rules.optString("contract") != "yoren.pos.server_import.fix34.v1" ||
            rules.optString("ack_contract") != "yoren.pos.server_import.ack.fix34.v1" ||
            rules.optString("mode") != "EXACT_POS_IMPORT_CONTRACT_DISARMED" ||
            rules.optString("operation_type") != "POS_OFFLINE_CASH_ORDER_IMPORT" ||
            rules.optString("source") != "FIX31_IMMUTABLE_LOCAL_RECEIPT_PLUS_FIX25_PREPROCESSED_ENVELOPE" ||
            rules.optBoolean("server_must_not_trust_ui_price", false).not() ||
            rules.optBoolean("server_must_bind_exact_receipt_sha256", false).not() ||
            rules.optBoolean("server_must_bind_exact_preprocessed_hashes", false).not() ||
            rules.optBoolean("ack_signed_receipt_required", false).not() ||
            rules.optString("future_authoritative_order_origin_binding") != "EXACT_OFFLINE_ORIGIN_UUID_DEVICE_SEQUENCE" ||
            rules.optString("ack_signature_algorithm") != "RS256") return false
        // Without an idempotency block the rules are rejected outright.
        val idempotency = rules.optJSONObject("idempotency") ?: return false
        if (idempotency.optString("offline_origin_uuid") != "operation_uuid" ||
            idempotency.optString("offline_origin_device_id") != "installation_id" ||
            idempotency.optString("offline_origin_sequence") != "device_sequence" ||
            idempotency.optString("server_contract") != "FIX12_ORDER_EXACT_UUID_DEVICE_SEQUENCE" ||
            idempotency.optBoolean("heuristic_payload_dedupe_allowed", true)) return false
        // A missing array becomes empty, so the first of the eight required names is not found and
        // validation fails. Extra entries, repeats and ordering do not matter.
        val required = rules.optJSONArray("server_revalidation_required") ?: JSONArray()
        return listOf("authenticated_user", "verified_installation_lease", "store_pos_permission", "cash_only",
            "untracked_stock_only", "catalog_evidence", "exact_totals", "exact_idempotency")
            .all { value -> contains(required, value) } &&
            listOf("transport_armed", "network_send_enabled", "automatic_dispatch_enabled",
                "post_endpoint_installed", "production_import_enabled", "automatic_production_sync_enabled",
                "server_business_write_enabled")
                .all { key -> rules.optBoolean(key, true).not() }
    }

    /**
     * Thirteen flags must each be present and false, and "device_archive_independent" must be
     * present and true. A receipt missing any of them fails.
     */
    private fun safe(receipt: JSONObject): Boolean =
        receipt.optBoolean("server_business_write_enabled", true).not() &&
            receipt.optBoolean("server_dispatch_enabled", true).not() &&
            receipt.optBoolean("generic_dispatch_enabled", true).not() &&
            receipt.optBoolean("production_import_enabled", true).not() &&
            receipt.optBoolean("automatic_production_sync_enabled", true).not() &&
            receipt.optBoolean("payment_reconciliation_enabled", true).not() &&
            receipt.optBoolean("voucher_offline_enabled", true).not() &&
            receipt.optBoolean("tracked_shared_stock_offline_enabled", true).not() &&
            receipt.optBoolean("transfer_auto_confirm_enabled", true).not() &&
            receipt.optBoolean("production_activation_enabled", true).not() &&
            receipt.optBoolean("transport_armed", true).not() &&
            receipt.optBoolean("network_send_enabled", true).not() &&
            receipt.optBoolean("post_endpoint_installed", true).not() &&
            receipt.optBoolean("device_archive_independent", false)

    /**
     * Each failed check throws IllegalStateException through check or error. On success it returns
     * the parsed object built from the exact string whose signature was verified.
     */
    private fun verifyReceipt(context: Context, response: JSONObject): JSONObject {
        val signingKey = response.optJSONObject("signing_key") ?: error("FIX34_SIGNING_KEY_MISSING")
        check(signingKey.optString("algorithm") == "RS256")
        val signed = response.optString("signed_payload_json")
        // The hash is lowercased first, so it must be 64 hex characters and equal the SHA-256 of
        // the UTF-8 payload text.
        val payloadHash = response.optString("payload_hash").lowercase(Locale.ROOT)
        check(payloadHash.matches(Regex("[0-9a-f]{64}")) &&
            sha256(signed.toByteArray(Charsets.UTF_8)).equals(payloadHash, ignoreCase = true))
        val publicPem = signingKey.optString("public_key_pem")
        val publicDer = pemDer(publicPem)
        check(publicDer.isNotEmpty())
        val publicSha = sha256(publicDer)
        // The fingerprint is taken over the decoded DER bytes, not the PEM text, so differences in
        // whitespace or line wrapping do not change it.
        check(publicSha.equals(signingKey.optString("public_key_sha256"), ignoreCase = true))
        val keyId = signingKey.optString("key_id")
        // The key id is derived from the fingerprint: "r617-" followed by its first 24 hex
        // characters, for 29 characters in all.
        check(keyId == "r617-${publicSha.take(24)}")
        // The key must also be the one a cryptographically verified lease recorded, which binds
        // the receipt to that lease.
        val lease = PosOfflineSecureDatabaseR617A3.readSecureJson(context, "verified_lease_shadow")
            ?: error("FIX34_VERIFIED_LEASE_REQUIRED")
        check(lease.optBoolean("cryptographically_verified", false) &&
            lease.optString("signing_key_id") == keyId)
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(publicDer))
        val verifier = Signature.getInstance("SHA256withRSA").apply {
            initVerify(publicKey)
            update(signed.toByteArray(Charsets.UTF_8))
        }
        // Android's Base64.decode throws IllegalArgumentException on malformed input, and nothing
        // here catches it.
        val signature = Base64.decode(response.optString("signature_base64"), Base64.DEFAULT)
        check(verifier.verify(signature))
        return JSONObject(signed)
    }

    private fun contains(values: JSONArray, expected: String): Boolean = (0 until values.length()).any { index -> values.optString(index) == expected }
    /**
     * Strips the PEM armor and all whitespace before decoding. Any decode failure returns an empty
     * array, which verifyReceipt rejects.
     */
    private fun pemDer(pem: String): ByteArray = try {
        Base64.decode(pem.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "")
            .replace(Regex("\\s+"), ""), Base64.DEFAULT)
    } catch (_: Throwable) { ByteArray(0) }
    /**
     * Produces 64 lowercase hex characters, two per digest byte.
     */
    private fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { byte -> "%02x".format(byte) }
    /**
     * Sorts object keys, keeps array order and adds no whitespace. For example, {"b":1,"a":[true]}
     * becomes {"a":[true],"b":1}. Both null and JSONObject.NULL become null, and any other
     * non-number value is written as a quoted string.
     */
    private fun canonicalJson(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { key -> JSONObject.quote(key) + ":" + canonicalJson(value.opt(key)) }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { index -> canonicalJson(value.opt(index)) }
        is Number, is Boolean -> value.toString()
        else -> JSONObject.quote(if (value is String) value else value.toString())
    }
}
