/*
 * Checks a locally stored POS history policy and checks signed policy envelopes before either is
 * used. verifiedPolicy reads one record from PosOfflineSecureDatabaseR617A3. It requires that
 * record to be marked verified for this stage, schema and user, with every transport and write
 * flag off, and then passes its rules to validateRules. validateRules checks contract strings,
 * flags that must be true, flags that must be false and required routes. verifyReceipt checks an
 * RS256 envelope in a fixed order: payload hash, key fingerprint, key id, a stored verified lease
 * naming the same key, and finally the RSA signature. sha256, pemDer and the canonical JSON
 * helpers supply hex digests, key bytes and sorted-key serialization.
 */
package com.evdatra.app

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

object UserPosLocalHistoryPolicyR617Fix33 {
    const val STAGE = "R617-FIX33"
    const val RELEASE = "YOREN_APP_POS_LOCAL_HISTORY_POLICY_R617_FIX33"
    const val CONTRACT = "yoren.pos.local_history.fix33.v1"
    const val ENDPOINT = "/api/app_local_pos_local_history_fix33.php"
    const val RECORD = "fix33.pos.local.history.policy"
    const val SCHEMA_VERSION = 33
    const val EXPECTED_APP_VERSION_CODE = 670

    /**
     * code carries the outcome string, while userId and revision fall back to 0 and empty when a
     * caller does not set them.
     */
    data class Result(val ok: Boolean, val code: String, val userId: Long = 0L, val revision: String = "")

    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    suspend fun refresh(context: Context): Result = withContext(Dispatchers.IO) {
        return@withContext Result(false, "FIX33_APP_VERSION_MISMATCH")
    }

    /**
     * Returns the whole signed_policy object, not just its rules, or null on the first failed
     * check, so callers never receive a partially checked policy.
     */
    fun verifiedPolicy(context: Context, userId: Long): JSONObject? {
        val stored = PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, RECORD) ?: return null
        // The three capability flags default to true, so a record that omits any of them is
        // rejected the same way as one that sets it on.
        if (!stored.optBoolean("verified") || stored.optString("stage") != STAGE ||
            stored.optInt("schema_version") != SCHEMA_VERSION || stored.optLong("user_id") != userId ||
            stored.optBoolean("transport_armed", true) || stored.optBoolean("network_send_enabled", true) ||
            stored.optBoolean("production_write_enabled", true)) return null
        val signed = stored.optJSONObject("signed_policy") ?: return null
        val policy = signed.optJSONObject("rules") ?: return null
        return if (validateRules(policy)) signed else null
    }

    private fun validateRules(policy: JSONObject): Boolean {
        if (policy.optString("contract") != CONTRACT ||
            policy.optString("source") != "FIX31_IMMUTABLE_LOCAL_RECEIPT" ||
            policy.optString("target") != "FIX23_DURABLE_HISTORY_ORDER_DOMAIN" ||
            policy.optString("retention_state") != "LOCAL_ONLY_HISTORICAL_PENDING_IMPORT" ||
            policy.optString("history_source") != "FIX33_LOCAL_POS_HISTORY") return false
        // Each of these keys must be present and true, because a missing key reads as false and
        // fails.
        for (key in listOf("atomic_future_commit","backfill_existing_fix31_fix32","history_read_merged_into_orders",
            "server_retention_must_not_delete_local_pos","native_reopen_enabled","reprint_from_immutable_receipt",
            "future_server_import_collapse_requires_exact_offline_origin_uuid"))
            if (!policy.optBoolean(key, false)) return false
        // Each of these keys must be present and false, because a missing key reads as true and
        // fails, so absence never counts as disabled.
        for (key in listOf("heuristic_payload_dedupe_allowed","server_business_write_enabled","transport_armed",
            "network_send_enabled","automatic_dispatch_enabled","production_import_enabled","automatic_production_sync_enabled"))
            if (policy.optBoolean(key, true)) return false
        // A missing allowed_routes array becomes an empty one, which then fails the route check
        // below.
        val routes = policy.optJSONArray("allowed_routes") ?: JSONArray()
        // Extra routes are tolerated, and only the absence of one of these five fails the check.
        return listOf("/orders.php","/my_orders.php","/order_history.php","/store_orders.php","/order_success.php").all { route -> routes.contains(route) }
    }

    // Every server-side and automatic capability must be explicitly off, and the device archive must be independent.
    private fun safe(state: JSONObject): Boolean =
        !state.optBoolean("server_business_write_enabled", true) &&
            !state.optBoolean("server_dispatch_enabled", true) &&
            !state.optBoolean("generic_dispatch_enabled", true) &&
            !state.optBoolean("production_import_enabled", true) &&
            !state.optBoolean("automatic_production_sync_enabled", true) &&
            !state.optBoolean("payment_reconciliation_enabled", true) &&
            !state.optBoolean("voucher_offline_enabled", true) &&
            !state.optBoolean("tracked_shared_stock_offline_enabled", true) &&
            !state.optBoolean("transfer_auto_confirm_enabled", true) &&
            !state.optBoolean("production_activation_enabled", true) &&
            state.optBoolean("device_archive_independent", false)

    /**
     * Linear scan comparing each element's optString form, so a non-string element matches only
     * through its string rendering.
     */
    private fun JSONArray.contains(value: String): Boolean { for (i in 0 until length()) if (optString(i) == value) return true; return false }

    /**
     * Throws IllegalStateException at the first failed step and returns the parsed payload only
     * after the signature verifies, with the hash and key checks running before the lease read and
     * the RSA work.
     */
    private fun verifyReceipt(context: Context, envelope: JSONObject): JSONObject {
        val key = envelope.optJSONObject("signing_key") ?: throw IllegalStateException("FIX33_SIGNING_KEY_MISSING")
        if (key.optString("algorithm") != "RS256") throw IllegalStateException("Check failed.")
        val payloadText = envelope.optString("signed_payload_json")
        val payloadHash = envelope.optString("payload_hash").lowercase(Locale.ROOT)
        // The hash must be 64 hex characters, lowercased above, and must equal the SHA-256 of the
        // exact UTF-8 payload text, so any reformatting of the payload fails.
        if (!payloadHash.matches(Regex("[0-9a-f]{64}")) || sha256(payloadText.toByteArray(Charsets.UTF_8)) != payloadHash) throw IllegalStateException("Check failed.")
        val der = pemDer(key.optString("public_key_pem"))
        if (der.isEmpty()) throw IllegalStateException("Check failed.")
        // The fingerprint is the hex SHA-256 of the decoded DER key bytes, not of the PEM text.
        val fingerprint = sha256(der)
        if (fingerprint != key.optString("public_key_sha256", "").lowercase(Locale.ROOT)) throw IllegalStateException("Check failed.")
        val keyId = key.optString("key_id")
        // The key id is derived from the fingerprint: for a fingerprint f, key_id must equal r617-
        // followed by the first 24 hex characters of f.
        if (keyId != "r617-${fingerprint.take(24)}") throw IllegalStateException("Check failed.")
        val lease = PosOfflineSecureDatabaseR617A3.readSecureJson(context, "verified_lease_shadow")
            ?: throw IllegalStateException("FIX33_VERIFIED_LEASE_REQUIRED")
        // Binds the envelope to a lease already stored as cryptographically verified for the same
        // key id, so nothing is accepted without that lease.
        if (!lease.optBoolean("cryptographically_verified", false) || lease.optString("signing_key_id") != keyId) throw IllegalStateException("Check failed.")
        val publicKey: PublicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(publicKey)
        verifier.update(payloadText.toByteArray(Charsets.UTF_8))
        // The signature is checked over the same UTF-8 payload bytes that were hashed above.
        val signature = Base64.decode(envelope.optString("signature_base64"), Base64.DEFAULT)
        if (!verifier.verify(signature)) throw IllegalStateException("Check failed.")
        return JSONObject(payloadText)
    }

    /**
     * Strips the PEM armour and all whitespace, then Base64-decodes; any decoding failure yields
     * an empty array, which verifyReceipt rejects.
     */
    private fun pemDer(pem: String): ByteArray = try {
        Base64.decode(pem.replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace("\\s+".toRegex(), ""), Base64.DEFAULT)
    } catch (_: Throwable) { ByteArray(0) }

    /**
     * Produces lowercase hex with two characters per byte, so a SHA-256 digest gives 64 characters
     * matching the format checked in verifyReceipt.
     */
    private fun sha256(data: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

    /**
     * Serializes with object keys sorted and no spaces, recursing into nested values while keeping
     * array order, so {"b":1,"a":[true]} becomes {"a":[true],"b":1}.
     */
    private fun canonicalJson(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") {
            "${canonicalQuote(it)}:${canonicalJson(value.opt(it))}"
        }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonicalJson(value.opt(it)) }
        is Number, is Boolean -> value.toString()
        else -> canonicalQuote(value.toString())
    }

    /**
     * JSONObject.quote escapes forward slashes as \/, and undoing that keeps slashes literal in
     * the canonical text.
     */
    private fun canonicalQuote(value: String): String =
        JSONObject.quote(value).replace("\\/", "/")
}
