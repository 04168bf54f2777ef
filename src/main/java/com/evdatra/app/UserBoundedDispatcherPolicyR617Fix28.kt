/*
 * Decides whether a locally stored dispatcher policy for one user can be used, and holds helpers
 * that check an RSA-signed server response. verifiedPolicy reads the secure record stored under
 * RECORD, requires the envelope to be verified, to match STAGE, SCHEMA_VERSION and the given user,
 * and to have every dispatch flag off, then checks the nested rules against fixed contract values
 * through validateRules. transportArmed is derived from that result. verifyPolicyReceipt checks a
 * response in order: payload hash, key fingerprint, key id, the stored verified lease and finally
 * the RSA signature.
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * R617-FIX28.
 * Verifica a policy assinada, mas não arma transporte nem POST.
 */
object UserBoundedDispatcherPolicyR617Fix28 {

    /**
     * Outcome of a refresh: code carries the reason, and userId and revision keep their defaults
     * of 0 and an empty string unless set.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val userId: Long = 0L,
        val revision: String = ""
    )

    /**
     * Built on first use; with both redirect options off, a 3xx reply comes back to the caller as
     * is instead of being followed to another host.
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
     * Exact set of operations the signed rules must list, no more and no fewer.
     */
    private val ALLOWED = setOf("BOOKING_REQUEST", "ORDER_CREATE_REQUEST")

    suspend fun refresh(context: Context): Result = withContext(Dispatchers.IO) {
        context.applicationContext
        return@withContext Result(false, "FIX28_APP_VERSION_MISMATCH")
    }

    fun verifiedPolicy(context: Context, userId: Long): JSONObject? {
        val context = context.applicationContext
        val envelope = PosOfflineSecureDatabaseR617A3.readSecureJson(
            context,
            RECORD
        ) ?: return null
        // Each flag is read with a default of true, so a missing key counts as enabled and rejects
        // the envelope just as an explicit true does.
        if (!envelope.optBoolean("verified") ||
            envelope.optString("stage") != STAGE ||
            envelope.optInt("schema_version") != SCHEMA_VERSION ||
            envelope.optLong("user_id") != userId ||
            envelope.optBoolean("transport_armed", true) ||
            envelope.optBoolean("automatic_dispatch_enabled", true) ||
            envelope.optBoolean("network_send_enabled", true) ||
            envelope.optBoolean("server_dispatch_enabled", true) ||
            envelope.optBoolean("generic_dispatch_enabled", true) ||
            envelope.optBoolean("production_write_enabled", true)
        ) return null
        val signedPolicy = envelope.optJSONObject("signed_policy") ?: return null
        val rules = signedPolicy.optJSONObject("rules") ?: return null
        // The signed policy is returned only after its rules pass every fixed check; any mismatch
        // yields null, not an exception.
        if (!validateRules(rules)) return null
        return signedPolicy
    }

    /**
     * A rules object that passes validateRules has transport_armed set to false, so this returns
     * false for every policy verifiedPolicy accepts.
     */
    fun transportArmed(context: Context, userId: Long): Boolean =
        verifiedPolicy(context, userId)?.optJSONObject("rules")
            ?.optBoolean("transport_armed", false) == true

    /**
     * Every scalar rule must equal one fixed value, for example max_attempts exactly 8 and
     * backoff_max_seconds exactly 900; values read as absent fall back to defaults chosen so that
     * the check fails.
     */
    private fun validateRules(rules: JSONObject): Boolean {
        if (rules.optString("dispatcher_contract") != CONTRACT ||
            rules.optString("dispatcher_mode") != "BOUNDED_ALLOWLISTED_FOUNDATION" ||
            rules.optBoolean("transport_armed", true) ||
            rules.optBoolean("automatic_dispatch_enabled", true) ||
            rules.optBoolean("network_send_enabled", true) ||
            rules.optBoolean("post_endpoint_installed", true) ||
            rules.optBoolean("generic_dispatch_enabled", true) ||
            rules.optString("request_contract") != "yoren.outbound.transaction.fix26.v1" ||
            rules.optString("receipt_contract") != "yoren.outbound.receipt.fix27.v1" ||
            rules.optString("selection_order") != "DEVICE_SEQUENCE_ASC" ||
            rules.optString("single_flight_scope") != "USER+INSTALLATION" ||
            rules.optInt("max_in_flight") != 1 ||
            rules.optInt("batch_size") != 1 ||
            rules.optInt("lease_seconds") != 60 ||
            rules.optInt("max_attempts") != 8 ||
            rules.optString("backoff_algorithm") != "DETERMINISTIC_EXPONENTIAL_CAP" ||
            rules.optInt("backoff_initial_seconds") != 30 ||
            rules.optInt("backoff_max_seconds") != 900 ||
            !rules.optBoolean("retry_metadata_outside_wire", false) ||
            !rules.optBoolean("retry_reuses_exact_fix26_wire", false) ||
            !rules.optBoolean("signed_fix27_receipt_required", false) ||
            rules.optString("wire_state_required") != "LOCAL_ONLY_DISARMED" ||
            rules.optString("outbound_state") != "LOCAL_ONLY_DISARMED"
        ) return false
        val allowed = rules.optJSONArray("allowlisted_operations") ?: JSONArray()
        // The length check together with the membership check rejects duplicates:
        // ["BOOKING_REQUEST","BOOKING_REQUEST"] has length 2 but lacks ORDER_CREATE_REQUEST.
        if (allowed.length() != ALLOWED.size || ALLOWED.any { !allowed.contains(it) }) {
            return false
        }
        val retryable = rules.optJSONArray("retryable_receipt_states") ?: JSONArray()
        // The retryable and terminal lists must contain the named states, but extra states are
        // accepted.
        if (!retryable.contains("NO_RECEIPT") || !retryable.contains("SERVER_RETRY_LATER")) return false
        val terminal = rules.optJSONArray("terminal_receipt_states") ?: JSONArray()
        for (state in listOf(
            "SERVER_ACKED",
            "SERVER_REJECTED",
            "SERVER_CONFLICT",
            "SERVER_ONLY_BLOCKED",
            "STALE_AUTHORITY_BLOCKED"
        )) {
            if (!terminal.contains(state)) return false
        }
        return true
    }

    /**
     * True only when every listed flag is present and false and device_archive_independent is
     * present and true; a missing flag counts as enabled.
     */
    private fun safe(flags: JSONObject): Boolean =
        !flags.optBoolean("server_business_write_enabled", true) &&
            !flags.optBoolean("server_dispatch_enabled", true) &&
            !flags.optBoolean("generic_dispatch_enabled", true) &&
            !flags.optBoolean("production_import_enabled", true) &&
            !flags.optBoolean("automatic_production_sync_enabled", true) &&
            !flags.optBoolean("payment_reconciliation_enabled", true) &&
            !flags.optBoolean("voucher_offline_enabled", true) &&
            !flags.optBoolean("tracked_shared_stock_offline_enabled", true) &&
            !flags.optBoolean("transfer_auto_confirm_enabled", true) &&
            !flags.optBoolean("production_activation_enabled", true) &&
            flags.optBoolean("device_archive_independent", false)

    /**
     * Each failed check throws IllegalStateException, so the caller gets either the parsed payload
     * or an exception, never a partial result.
     */
    private fun verifyPolicyReceipt(context: Context, response: JSONObject): JSONObject {
        val signingKey = response.optJSONObject("signing_key")
            ?: throw IllegalStateException("FIX28_SIGNING_KEY_MISSING")
        check(signingKey.optString("algorithm") == "RS256")
        val payload = response.optString("signed_payload_json")
        val payloadHash = response.optString("payload_hash").lowercase(Locale.ROOT)
        // The hash is taken over the exact UTF-8 bytes of the payload string, so any reformatting
        // of that JSON changes the digest.
        check(payloadHash.matches(Regex("[0-9a-f]{64}")) && sha256(payload.toByteArray(Charsets.UTF_8)).equals(payloadHash, true))
        val publicPem = signingKey.optString("public_key_pem")
        val der = pemDer(publicPem)
        check(der.isNotEmpty())
        val publicFingerprint = sha256(der)
        check(publicFingerprint.equals(signingKey.optString("public_key_sha256"), true))
        val keyId = signingKey.optString("key_id")
        // The key id is derived from the fingerprint: a fingerprint starting "abc…" must give
        // "r617-" followed by its first 24 hex characters.
        check(keyId == "r617-${publicFingerprint.take(24)}")

        val root = PosOfflineSecureDatabaseR617A3.readSecureJson(context, "verified_lease_shadow")
            ?: throw IllegalStateException("FIX28_VERIFIED_LEASE_REQUIRED")
        // The response key must be the one named in the stored verified lease, so a key that only
        // checks against itself is rejected.
        check(root.optBoolean("cryptographically_verified", false) &&
            root.optString("signing_key_id") == keyId
        )

        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
        val signatureBytes = Base64.decode(response.optString("signature_base64"), Base64.DEFAULT)
        val signature = Signature.getInstance("SHA256withRSA")
        signature.initVerify(publicKey)
        signature.update(payload.toByteArray(Charsets.UTF_8))
        check(signature.verify(signatureBytes))
        // The payload is parsed only after the signature verifies.
        return JSONObject(payload)
    }

    /**
     * Compares each element as a string through optString.
     */
    private fun JSONArray.contains(value: String): Boolean {
        for (index in 0 until length()) if (optString(index) == value) return true
        return false
    }

    /**
     * Strips the PEM header, footer and all whitespace before decoding; a decode failure gives an
     * empty array, which the caller's non-empty check turns into an exception.
     */
    private fun pemDer(pem: String): ByteArray = try {
        Base64.decode(
            pem
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replace(Regex("\\s+"), ""),
            Base64.DEFAULT
        )
    } catch (_: Throwable) { ByteArray(0) }

    /**
     * Lowercase hex with two digits per byte, so a byte of 10 becomes "0a" and a SHA-256 digest is
     * always 64 characters.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256")
            .digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * Sorts object keys and recurses, so {"b":1,"a":[true]} becomes {"a":[true],"b":1} whatever
     * the insertion order.
     */
    private fun canonicalJson(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(prefix = "{", postfix = "}", separator = ",") {
            JSONObject.quote(it) + ":" + canonicalJson(value.opt(it))
        }
        is JSONArray -> (0 until value.length()).joinToString(prefix = "[", postfix = "]", separator = ",") {
            canonicalJson(value.opt(it))
        }
        is String -> JSONObject.quote(value)
        is Number, is Boolean -> value.toString()
        else -> JSONObject.quote(value.toString())
    }

    /**
     * Fixed values the stored envelope and its rules must match exactly.
     */
    const val STAGE = "R617-FIX28"
    const val SCHEMA_VERSION = 28
    const val EXPECTED_APP_VERSION_CODE = 670
    const val RELEASE = "YOREN_APP_BOUNDED_DISPATCHER_POLICY_R617_FIX28"
    const val ENDPOINT = "/api/app_local_bounded_dispatcher_fix28.php"
    const val CONTRACT = "yoren.outbound.dispatcher.fix28.v1"
    const val RECORD = "fix28.outbound.dispatcher.policy"
}
