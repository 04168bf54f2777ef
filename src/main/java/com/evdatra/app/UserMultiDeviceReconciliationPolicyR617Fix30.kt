/*
 * Decides whether a locally stored multi-device reconciliation policy may be used for a given
 * user. verifiedPolicy reads the stored record, checks its header fields and an explicit "off" for
 * each transport flag, and returns the signed policy only if validateRules accepts its rules.
 * transportArmed is derived from that result. verifyPolicyReceipt checks an RS256-signed payload
 * in a fixed order: payload hash, then key fingerprint and key id, then a stored lease, then the
 * signature. Throughout, a missing "disabled" flag is read as enabled, so incomplete data is
 * rejected.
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

object UserMultiDeviceReconciliationPolicyR617Fix30 {
    const val STAGE = "R617-FIX30"
    const val RELEASE = "YOREN_APP_MULTI_DEVICE_RECONCILIATION_POLICY_R617_FIX30"
    const val CONTRACT = "yoren.multi_device.reconciliation.fix30.v1"
    const val RECORD = "fix30.multi_device.reconciliation.policy"
    const val ENDPOINT = "/api/app_local_multi_device_reconciliation_fix30.php"
    const val EXPECTED_APP_VERSION_CODE = 670
    const val SCHEMA_VERSION = 30
    private val ALLOWED = setOf("BOOKING_REQUEST", "ORDER_CREATE_REQUEST")
    /**
     * Redirects are switched off, and the call timeout of 45 s caps the whole exchange, including
     * the 12 s connect and 30 s read limits.
     */
    private val http by lazy { OkHttpClient.Builder().connectTimeout(12, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).callTimeout(45, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build() }
    /**
     * The defaults are userId 0 and an empty revision, so a failure result only needs ok and code.
     */
    data class Result(val ok: Boolean, val code: String, val userId: Long = 0L, val revision: String = "")

    // No request is made; this build always reports a version mismatch.
    suspend fun refresh(context: Context): Result = withContext(Dispatchers.IO) {
        context.applicationContext
        Result(false, "FIX30_APP_VERSION_MISMATCH")
    }

    /**
     * Returns the signed_policy object, not the raw record or its rules. Any failed check gives
     * null.
     */
    fun verifiedPolicy(context: Context, userId: Long): JSONObject? {
        val raw = PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, RECORD) ?: return null
        // The flags default to true when the key is absent, so a record that leaves out a flag is
        // rejected. Only "verified" defaults to false, so it must be present and true.
        if (!raw.optBoolean("verified") || raw.optString("stage") != STAGE || raw.optInt("schema_version") != SCHEMA_VERSION || raw.optLong("user_id") != userId || raw.optBoolean("transport_armed", true) || raw.optBoolean("automatic_dispatch_enabled", true) || raw.optBoolean("network_send_enabled", true) || raw.optBoolean("server_dispatch_enabled", true) || raw.optBoolean("generic_dispatch_enabled", true) || raw.optBoolean("production_write_enabled", true)) return null
        val signed = raw.optJSONObject("signed_policy") ?: return null
        val rules = signed.optJSONObject("rules") ?: return null
        return signed.takeIf { validateRules(rules) }
    }

    /**
     * validateRules accepts only rules with transport_armed explicitly false, and a null policy
     * compares unequal to true. Every path therefore yields false.
     */
    fun transportArmed(context: Context, userId: Long): Boolean = verifiedPolicy(context, userId)?.optJSONObject("rules")?.optBoolean("transport_armed", false) == true

    /**
     * Text fields must match exactly. Flags that must be true default to false, and flags that
     * must be false default to true, so a missing key fails either way. A missing array becomes an
     * empty JSONArray, which fails the membership checks. For example, rules lacking
     * "reconciliation_states" are rejected even if every other field matches.
     */
    private fun validateRules(r: JSONObject): Boolean =
        r.optString("reconciliation_contract") == CONTRACT &&
            r.optString("reconciliation_mode") == "REVISION_AWARE_NO_SILENT_OVERWRITE" &&
            r.optString("convergence_scope") == "USER_ACCOUNT" &&
            r.optString("device_identity") == "INSTALLATION_ID" &&
            !r.optBoolean("transport_armed", true) && !r.optBoolean("automatic_dispatch_enabled", true) && !r.optBoolean("network_send_enabled", true) && !r.optBoolean("post_endpoint_installed", true) && !r.optBoolean("generic_dispatch_enabled", true) &&
            r.optBoolean("server_revision_authoritative") && r.optBoolean("signed_receipt_authoritative") && !r.optBoolean("local_wall_clock_can_win", true) && !r.optBoolean("silent_overwrite_allowed", true) &&
            r.optBoolean("cross_device_server_advance_requires_review") && r.optBoolean("server_revision_regression_fail_closed") &&
            r.optString("same_client_uuid_same_request_hash") == "SAME_INTENT" &&
            r.optString("same_client_uuid_different_request_hash") == "CONFLICT" &&
            r.optString("different_client_uuid_same_payload") == "DISTINCT_INTENTS_NO_HEURISTIC_DEDUPE" &&
            r.optString("request_contract") == "yoren.outbound.transaction.fix26.v1" &&
            r.optString("receipt_contract") == "yoren.outbound.receipt.fix27.v1" &&
            r.optString("recovery_contract") == "yoren.outbound.recovery.fix29.v1" &&
            listOf("reconciliation_scan_mutates_business_rows", "reconciliation_scan_creates_dispatch_attempt", "reconciliation_scan_applies_server_business_state").all { !r.optBoolean(it, true) } &&
            r.optString("outbound_state") == "LOCAL_ONLY_DISARMED" &&
            listOf("BOOKING_REQUEST", "ORDER_CREATE_REQUEST").all { contains(r.optJSONArray("allowlisted_operations") ?: JSONArray(), it) } &&
            listOf("LOCAL_PENDING_HELD", "SIGNED_RETRY_HELD", "LOST_ACK_HELD", "TERMINAL_SERVER_EVIDENCE_HELD", "SERVER_AUTHORITATIVE_REFRESH", "SERVER_ADVANCED_REVIEW_REQUIRED", "CROSS_DEVICE_SERVER_ADVANCED_REVIEW_REQUIRED").all { contains(r.optJSONArray("reconciliation_states") ?: JSONArray(), it) }

    /**
     * Needs all ten listed flags present and false, plus device_archive_independent present and
     * true.
     */
    private fun safe(o: JSONObject): Boolean = listOf("server_business_write_enabled", "server_dispatch_enabled", "generic_dispatch_enabled", "production_import_enabled", "automatic_production_sync_enabled", "payment_reconciliation_enabled", "voucher_offline_enabled", "tracked_shared_stock_offline_enabled", "transfer_auto_confirm_enabled", "production_activation_enabled").all { !o.optBoolean(it, true) } && o.optBoolean("device_archive_independent")

    /**
     * Every check throws IllegalStateException on failure. Only a fully verified receipt returns
     * its parsed payload.
     */
    private fun verifyPolicyReceipt(context: Context, r: JSONObject): JSONObject {
        val key = r.optJSONObject("signing_key") ?: throw IllegalStateException("FIX30_SIGNING_KEY_MISSING")
        if (key.optString("algorithm") != "RS256") throw IllegalStateException("Check failed.")
        val payloadText = r.optString("signed_payload_json")
        val expected = r.optString("payload_hash").lowercase(Locale.ROOT)
        // The expected hash must be exactly 64 hex characters after lowercasing. It is compared
        // with the SHA-256 of the payload text's UTF-8 bytes.
        if (!expected.matches(Regex("[0-9a-f]{64}")) || !sha256(payloadText.toByteArray()).equals(expected, true)) throw IllegalStateException("Check failed.")
        val publicPem = key.optString("public_key_pem")
        val publicDer = pemDer(publicPem)
        if (publicDer.isEmpty()) throw IllegalStateException("Check failed.")
        val publicHash = sha256(publicDer)
        // The fingerprint is the SHA-256 of the decoded DER key. key_id must be "r617-" followed
        // by the first 24 hex characters of that fingerprint.
        if (!publicHash.equals(key.optString("public_key_sha256"), true) || key.optString("key_id") != "r617-${publicHash.take(24)}") throw IllegalStateException("Check failed.")
        // The key is accepted only if a stored lease is marked cryptographically verified and
        // names the same key id.
        val lease = PosOfflineSecureDatabaseR617A3.readSecureJson(context, "verified_lease_shadow") ?: throw IllegalStateException("FIX30_VERIFIED_LEASE_REQUIRED")
        if (!lease.optBoolean("cryptographically_verified") || lease.optString("signing_key_id") != key.optString("key_id")) throw IllegalStateException("Check failed.")
        // The DER bytes are read as an X.509 SubjectPublicKeyInfo RSA key, and the signature
        // covers the same UTF-8 payload bytes that were hashed.
        val signature = Signature.getInstance("SHA256withRSA").apply { initVerify(KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(publicDer))); update(payloadText.toByteArray()) }
        if (!signature.verify(Base64.decode(r.optString("signature_base64"), Base64.DEFAULT))) throw IllegalStateException("Check failed.")
        // Returns the payload text re-parsed, not the receipt wrapper.
        return JSONObject(payloadText)
    }

    /**
     * Elements are compared through optString, so non-string entries are compared in their string
     * form.
     */
    private fun contains(a: JSONArray, v: String) = (0 until a.length()).any { a.optString(it) == v }

    /**
     * Strips the PEM armour and all whitespace before decoding. Any decode failure yields an empty
     * array, which the caller rejects.
     */
    private fun pemDer(pem: String) = runCatching { Base64.decode(pem.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "").replace(Regex("\\s+"), ""), Base64.DEFAULT) }.getOrDefault(byteArrayOf())
    /**
     * Formats each byte as two lowercase hex digits, so the result is always 64 characters.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    /**
     * Object keys are sorted and array order is kept. For example, {"b":1,"a":[true,"x"]} becomes
     * {"a":[true,"x"],"b":1}.
     */
    private fun canonicalJson(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canonicalJson(value.opt(it)) }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonicalJson(value.opt(it)) }
        is String -> JSONObject.quote(value)
        is Number, is Boolean -> value.toString()
        else -> JSONObject.quote(value.toString())
    }
}
