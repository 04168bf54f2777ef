/*
 * Gates access to a locally stored outbound recovery policy. verifiedPolicy reads the RECORD entry
 * from PosOfflineSecureDatabaseR617A3 and rejects it unless its stage, schema, user and disarm
 * flags match. It then passes the nested signed_policy rules to validateRules, which requires
 * exact contract strings, required flags set to true, forbidden flags set to false, and full
 * operation and state lists. transportArmed reads one flag from whatever verifiedPolicy returns,
 * and refresh returns a fixed failure without reading storage. Private helpers check an
 * RS256-signed payload against its hash, its embedded key and a stored lease shadow, and build hex
 * hashes and sorted-key JSON text.
 */
package com.evdatra.app

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * R617-FIX29 – Outbound recovery / lost-ACK policy.
 *
 * Verifies and reads the locally stored signed recovery rules. It exposes no
 * POST endpoint and has no armed dispatcher.
 */
object UserOutboundRecoveryPolicyR617Fix29 {
    const val ENDPOINT = "/api/app_local_outbound_recovery_fix29.php"
    const val CONTRACT = "yoren.outbound.recovery.fix29.v1"
    const val RECORD = "fix29.outbound.recovery.policy"
    const val STAGE = "R617-FIX29"
    const val RELEASE = "YOREN_APP_OUTBOUND_RECOVERY_POLICY_R617_FIX29"
    const val SCHEMA_VERSION = 29
    const val EXPECTED_APP_VERSION_CODE = 670

    private val ALLOWED = setOf("BOOKING_REQUEST", "ORDER_CREATE_REQUEST")

    /**
     * Built on first access. With both redirect flags off, a 3xx reply goes back to the caller
     * instead of being followed, and callTimeout caps the whole call at 45 seconds.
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
     * userId and revision default to 0 and an empty string when a result has no user or policy to
     * report.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val userId: Long = 0L,
        val revision: String = ""
    )

    // Always reports a version mismatch; no policy is fetched.
    suspend fun refresh(context: Context): Result = withContext(Dispatchers.IO) {
        context.applicationContext
        Result(false, "FIX29_APP_VERSION_MISMATCH")
    }

    fun verifiedPolicy(context: Context, userId: Long): JSONObject? {
        val appContext = context.applicationContext
        // A missing record gives null, the same answer as a record that fails any check below.
        val record = PosOfflineSecureDatabaseR617A3.readSecureJson(appContext, RECORD) ?: return null
        // Each disarm flag defaults to true when absent, so the record must state false for every
        // one. An absent user_id reads as 0 and therefore matches only a caller passing userId 0.
        if (!record.optBoolean("verified") || record.optString("stage") != STAGE ||
            record.optInt("schema_version") != SCHEMA_VERSION ||
            record.optLong("user_id") != userId ||
            record.optBoolean("transport_armed", true) ||
            record.optBoolean("automatic_dispatch_enabled", true) ||
            record.optBoolean("network_send_enabled", true) ||
            record.optBoolean("server_dispatch_enabled", true) ||
            record.optBoolean("generic_dispatch_enabled", true) ||
            record.optBoolean("production_write_enabled", true)
        ) return null
        // Only the nested signed_policy object is returned, not the outer record.
        val policy = record.optJSONObject("signed_policy") ?: return null
        val rules = policy.optJSONObject("rules") ?: return null
        if (!validateRules(rules)) return null
        return policy
    }

    /**
     * validateRules rejects any rules whose transport_armed is not explicitly false, so a non-null
     * policy always carries false here and this returns false in every case.
     */
    fun transportArmed(context: Context, userId: Long): Boolean =
        verifiedPolicy(context, userId)?.optJSONObject("rules")?.optBoolean("transport_armed", false) == true

    private fun validateRules(rules: JSONObject): Boolean {
        // An absent contract string fails its exact comparison, and the boolean disarm flags again
        // default to true, so leaving one out fails the check.
        if (rules.optString("recovery_contract") != CONTRACT ||
            rules.optString("recovery_mode") != "CRASH_LOST_ACK_FOUNDATION" ||
            rules.optBoolean("transport_armed", true) ||
            rules.optBoolean("automatic_dispatch_enabled", true) ||
            rules.optBoolean("network_send_enabled", true) ||
            rules.optBoolean("post_endpoint_installed", true) ||
            rules.optBoolean("generic_dispatch_enabled", true) ||
            rules.optString("request_contract") != "yoren.outbound.transaction.fix26.v1" ||
            rules.optString("receipt_contract") != "yoren.outbound.receipt.fix27.v1" ||
            rules.optString("dispatcher_contract") != "yoren.outbound.dispatcher.fix28.v1"
        ) return false
        val required = listOf(
            "expired_lease_cleanup_local_only",
            "unresolved_attempt_requires_exact_wire_hash",
            "lost_ack_never_generates_new_operation_uuid",
            "lost_ack_never_generates_new_device_sequence",
            "lost_ack_retry_reuses_exact_fix26_wire",
            "signed_retry_later_controls_next_eligible_epoch",
            "terminal_receipt_never_redispatches"
        )
        // Required flags default to false, so a missing key fails just like an explicit false.
        for (key in required) if (!rules.optBoolean(key, false)) return false
        val forbidden = listOf(
            "recovery_scan_mutates_business_rows",
            "recovery_scan_creates_dispatch_attempt",
            "recovery_scan_increments_attempt_count"
        )
        // Forbidden flags default to true, so each one must be present and false.
        for (key in forbidden) if (rules.optBoolean(key, true)) return false
        if (rules.optString("wire_state_required") != "LOCAL_ONLY_DISARMED" ||
            rules.optString("outbound_state") != "LOCAL_ONLY_DISARMED"
        ) return false
        // A missing array becomes empty and fails the membership loop. Entries beyond the two
        // required names are accepted.
        val operations = rules.optJSONArray("allowlisted_operations") ?: JSONArray()
        for (operation in listOf("BOOKING_REQUEST", "ORDER_CREATE_REQUEST")) {
            if (!operations.contains(operation)) return false
        }
        val states = rules.optJSONArray("recovery_states") ?: JSONArray()
        // All five states must appear, and neither their order nor extra states matter.
        for (state in listOf(
            "READY_DISARMED",
            "SIGNED_RETRY_WAIT",
            "SIGNED_RETRY_DUE_DISARMED",
            "LOST_ACK_UNCERTAIN_HELD",
            "TERMINAL_RECEIPT_HELD"
        )) if (!states.contains(state)) return false
        return true
    }

    /**
     * Passes only when every listed capability flag is explicitly false and
     * device_archive_independent is explicitly true, so an absent key fails on either side.
     */
    private fun safe(payload: JSONObject): Boolean =
        !payload.optBoolean("server_business_write_enabled", true) &&
            !payload.optBoolean("server_dispatch_enabled", true) &&
            !payload.optBoolean("generic_dispatch_enabled", true) &&
            !payload.optBoolean("production_import_enabled", true) &&
            !payload.optBoolean("automatic_production_sync_enabled", true) &&
            !payload.optBoolean("payment_reconciliation_enabled", true) &&
            !payload.optBoolean("voucher_offline_enabled", true) &&
            !payload.optBoolean("tracked_shared_stock_offline_enabled", true) &&
            !payload.optBoolean("transfer_auto_confirm_enabled", true) &&
            !payload.optBoolean("production_activation_enabled", true) &&
            payload.optBoolean("device_archive_independent", false)

    /**
     * Returns the parsed payload or throws IllegalStateException. The checks run in order: payload
     * hash, key fingerprint, key id, stored lease shadow, then RSA signature.
     */
    private fun verifyPolicyReceipt(context: Context, signed: JSONObject): JSONObject {
        val key = signed.optJSONObject("signing_key")
            ?: throw IllegalStateException("FIX29_SIGNING_KEY_MISSING")
        check(key.optString("algorithm") == "RS256")
        val payload = signed.optString("signed_payload_json")
        // Lowercasing first lets an upper-case hex hash pass the regex. sha256 produces lower-case
        // hex, and the comparison ignores case anyway.
        val payloadHash = signed.optString("payload_hash").lowercase()
        check(
            payloadHash.matches(Regex("[0-9a-f]{64}")) &&
                sha256(payload.toByteArray(Charsets.UTF_8)).equals(payloadHash, ignoreCase = true)
        )
        val publicKeyPem = key.optString("public_key_pem")
        val publicKeyDer = pemDer(publicKeyPem)
        check(publicKeyDer.isNotEmpty())
        val publicKeySha = sha256(publicKeyDer)
        check(publicKeySha.equals(key.optString("public_key_sha256"), ignoreCase = true))
        val keyId = key.optString("key_id")
        // Binds the id to the key: it must be "r617-" followed by the first 24 of the 64 hex
        // characters of the key's SHA-256.
        check(keyId == "r617-${publicKeySha.take(24)}")
        // The stored lease shadow must be marked cryptographically verified and name the same key
        // id, so the policy is accepted only under the key the lease was verified with.
        val shadowLease = PosOfflineSecureDatabaseR617A3.readSecureJson(context, "verified_lease_shadow")
            ?: throw IllegalStateException("FIX29_VERIFIED_LEASE_REQUIRED")
        check(
            shadowLease.optBoolean("cryptographically_verified", false) &&
                shadowLease.optString("signing_key_id") == keyId
        )
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(publicKeyDer))
        // A malformed signature_base64 makes Base64.decode throw rather than reach verify.
        val signature = Base64.decode(signed.optString("signature_base64"), Base64.DEFAULT)
        val verifier = Signature.getInstance("SHA256withRSA")
        verifier.initVerify(publicKey)
        // The signature covers the exact UTF-8 bytes that were hashed above, so reformatting the
        // payload text breaks both checks.
        verifier.update(payload.toByteArray(Charsets.UTF_8))
        check(verifier.verify(signature))
        return JSONObject(payload)
    }

    private fun JSONArray.contains(value: String): Boolean {
        // Comparison goes through optString, so non-string entries match by their string form.
        for (index in 0 until length()) if (optString(index) == value) return true
        return false
    }
    /**
     * Any decoding failure collapses to an empty array, which the caller's isNotEmpty check
     * rejects.
     */
    private fun pemDer(pem: String): ByteArray = runCatching {
        Base64.decode(pem.replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "").replace(Regex("\\s+"), ""), Base64.DEFAULT)
    }.getOrDefault(ByteArray(0))
    /**
     * Each byte becomes two lower-case hex digits, for example 10 becomes "0a", giving 64
     * characters for SHA-256.
     */
    private fun sha256(value: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .digest(value).joinToString("") { "%02x".format(it) }

    /**
     * Object keys are sorted at every level while array order is kept, so {b:1,a:[2,1]} becomes
     * {"a":[2,1],"b":1}. Numbers and booleans use toString, and anything else is quoted as a
     * string.
     */
    private fun canonicalJson(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { key ->
            JSONObject.quote(key) + ":" + canonicalJson(value.opt(key))
        }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") {
            canonicalJson(value.opt(it))
        }
        is Number, is Boolean -> value.toString()
        else -> JSONObject.quote(value as? String ?: value.toString())
    }
}
