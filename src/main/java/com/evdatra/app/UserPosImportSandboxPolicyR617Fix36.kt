/*
 * Reads a locally stored import-sandbox policy record and accepts it for a user only if every
 * gating flag and contract string has the exact expected value. It also checks a signed payload
 * against its RS256 public key before parsing it. verifiedRecord checks the record's top-level
 * flags first and then the nested signed_policy.rules object through validateRules. verifySigned
 * runs cheap checks first: payload hash, key fingerprint and key id. It then checks the stored
 * lease binding, and does the RSA check last. It throws on the first failure.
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
import java.util.concurrent.TimeUnit

object UserPosImportSandboxPolicyR617Fix36 {
    const val STAGE = "R617-FIX36"
    const val SCHEMA_VERSION = 36
    const val EXPECTED_APP_VERSION_CODE = 670
    const val RELEASE = "YOREN_APP_POS_IMPORT_SANDBOX_POLICY_R617_FIX36"
    const val RECORD = "fix36.pos.import.sandbox.policy"
    const val POLICY_CONTRACT = "yoren.pos.import.sandbox.fix36.v1"
    const val REQUEST_CONTRACT = "yoren.pos.import.dry_run.request.fix36.v1"
    const val RECEIPT_CONTRACT = "yoren.pos.import.dry_run.receipt.fix36.v1"
    const val ENDPOINT = "/api/app_local_pos_import_sandbox_fix36.php"

    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS).followRedirects(false)
            .followSslRedirects(false).build()
    }

    /**
     * userId and revision default to 0 and an empty string, so a failure result only needs ok and
     * code.
     */
    data class Result(val ok: Boolean, val code: String, val userId: Long = 0L, val revision: String = "")

    // Always reports an app version mismatch; no policy is fetched.
    suspend fun refresh(context: Context): Result = withContext(Dispatchers.IO) {
        context.applicationContext
        Result(false, "FIX36_APP_VERSION_MISMATCH")
    }

    /**
     * Returns null whenever verifiedRecord rejects the record, so callers never see a policy from
     * a record that failed the gate.
     */
    fun verifiedPolicy(context: Context, userId: Long): JSONObject? =
        verifiedRecord(context, userId)?.optJSONObject("signed_policy")

    fun verifiedRecord(context: Context, userId: Long): JSONObject? {
        // A missing or unreadable secure record ends the check with null before any field is read.
        val r = PosOfflineSecureDatabaseR617A3.readSecureJson(
            context.applicationContext,
            RECORD
        ) ?: return null
        // Defaults are chosen so that a missing field fails the check. Flags that must be true
        // default to false, and flags that must be false default to true. A record without
        // transport_armed, for example, is read as armed and is rejected.
        if (!r.optBoolean("verified") || r.optString("stage") != STAGE ||
            r.optInt("schema_version") != SCHEMA_VERSION || r.optLong("user_id") != userId ||
            !r.optBoolean("post_endpoint_installed", false) ||
            r.optString("post_mode") != "DRY_RUN_ONLY" ||
            r.optBoolean("transport_armed", true) ||
            r.optBoolean("production_import_enabled", true) ||
            r.optString("csrf").isBlank()
        ) return null
        // On success the whole record is returned, not just its rules, so callers can still read
        // csrf and the other top-level fields.
        val signed = r.optJSONObject("signed_policy") ?: return null
        val rules = signed.optJSONObject("rules") ?: return null
        return if (validateRules(rules)) r else null
    }

    private fun validateRules(r: JSONObject): Boolean {
        // These are exact string matches. max_batch_size uses optInt, so an absent value reads as
        // 0 and fails. The first list must all be true, with a missing key read as false. The
        // second list must all be false, with a missing key read as true.
        if (r.optString("contract") != POLICY_CONTRACT ||
            r.optString("request_contract") != REQUEST_CONTRACT ||
            r.optString("receipt_contract") != RECEIPT_CONTRACT ||
            r.optString("import_contract") != "yoren.pos.server_import.fix34.v1" ||
            r.optString("mode") != "VALIDATION_DRY_RUN_READ_ONLY" ||
            !r.optBoolean("post_endpoint_installed", false) ||
            r.optString("post_mode") != "DRY_RUN_ONLY" ||
            !r.optBoolean("manual_dry_run_enabled", false) ||
            !r.optBoolean("manual_dry_run_network_enabled", false) ||
            r.optBoolean("production_network_send_enabled", true) || r.optInt("max_batch_size") != 1 ||
            listOf(
                "authentication_required", "csrf_required", "verified_device_required",
                "verified_lease_required", "store_pos_permission_required",
                "cash_only", "untracked_stock_only", "server_catalog_revalidation_required",
                "exact_idempotency_lookup_required", "device_mapping_required",
                "dry_run_signed_receipt_required",
                "runtime_kill_switch_required", "lease_time_validity_required",
                "device_lease_public_key_binding_required"
            ).any { !r.optBoolean(it, false) } ||
            r.optString("installation_id_transport") != "UUID" ||
            r.optString("offline_origin_device_id_storage") != "YOREN_POS_OFFLINE_DEVICES.ID_BIGINT" ||
            listOf(
                "server_order_write_enabled", "server_order_item_write_enabled",
                "server_business_write_enabled", "production_import_enabled",
                "automatic_production_sync_enabled", "transport_armed",
                "automatic_dispatch_enabled",
                "heuristic_dedupe_allowed", "dry_run_mutates_orders",
                "dry_run_mutates_order_items", "dry_run_mutates_import_tables",
                "dry_run_receipt_applies_authoritative_order"
            ).any { r.optBoolean(it, true) }
        ) return false
        return true
    }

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
            !o.optBoolean("transport_armed", true) &&
            !o.optBoolean("automatic_dispatch_enabled", true) &&
            !o.optBoolean("network_send_enabled", true) &&
            o.optBoolean("manual_dry_run_network_enabled", false) &&
            o.optBoolean("post_endpoint_installed", false) &&
            o.optString("post_mode") == "DRY_RUN_ONLY" &&
            !o.optBoolean("business_write_performed", true) &&
            o.optBoolean("device_archive_independent", false)

    /**
     * Every failure throws IllegalStateException through error(). Only the missing-key and
     * missing-lease cases have distinct messages, and the rest say only "Check failed.". On
     * success it returns the parsed payload.
     */
    internal fun verifySigned(context: Context, r: JSONObject): JSONObject {
        val k = r.optJSONObject("signing_key") ?: error("FIX36_SIGNING_KEY_MISSING")
        if (k.optString("algorithm") != "RS256") error("Check failed.")
        val payloadText = r.optString("signed_payload_json")
        // The hash is lowercased and must be exactly 64 hex characters. It must equal the SHA-256
        // hex of the payload's UTF-8 bytes, which are the same bytes that are later
        // signature-checked.
        val h = r.optString("payload_hash").lowercase()
        if (!h.matches(Regex("[0-9a-f]{64}")) ||
            !sha256(payloadText.toByteArray(Charsets.UTF_8)).equals(h, ignoreCase = true)
        ) error("Check failed.")
        // pemDer returns an empty array on any decode error, so an empty result here means the PEM
        // was unusable.
        val der = pemDer(k.optString("public_key_pem"))
        if (der.isEmpty()) error("Check failed.")
        // The key id is derived from the fingerprint. If the DER hashes to a value starting
        // "0123456789abcdef01234567", key_id must be "r617-0123456789abcdef01234567", the prefix
        // plus the first 24 hex characters.
        val publicSha = sha256(der)
        if (!publicSha.equals(k.optString("public_key_sha256"), ignoreCase = true) ||
            k.optString("key_id") != "r617-${publicSha.take(24)}"
        ) error("Check failed.")
        // This binds the policy key to the device lease. The stored lease must be marked
        // cryptographically verified and carry the same signing key id.
        val lease = PosOfflineSecureDatabaseR617A3.readSecureJson(
            context,
            "verified_lease_shadow"
        ) ?: error("FIX36_VERIFIED_LEASE_REQUIRED")
        if (!lease.optBoolean("cryptographically_verified", false) ||
            lease.optString("signing_key_id") != k.optString("key_id")
        ) error("Check failed.")
        // X509EncodedKeySpec expects SubjectPublicKeyInfo DER, which is the body of a "PUBLIC KEY"
        // PEM block.
        val pk = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(der))
        val sig = Signature.getInstance("SHA256withRSA")
        sig.initVerify(pk)
        sig.update(payloadText.toByteArray(Charsets.UTF_8))
        // An invalid Base64 signature makes Base64.decode throw IllegalArgumentException rather
        // than returning false.
        if (!sig.verify(Base64.decode(r.optString("signature_base64"), Base64.DEFAULT)))
            error("Check failed.")

        // The payload is parsed only after the signature passes. Text that is not a JSON object
        // throws JSONException.
        return JSONObject(payloadText)
    }

    /**
     * Strips the PEM armor lines and all whitespace before decoding. Any exception collapses to an
     * empty array instead of propagating.
     */
    private fun pemDer(p: String): ByteArray = runCatching {
        Base64.decode(
            p.replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "").replace(Regex("\\s+"), ""),
            Base64.DEFAULT
        )
    }.getOrDefault(ByteArray(0))

    /**
     * Produces lowercase hex with two characters per byte, 64 for SHA-256. This matches the format
     * required of payload_hash and compared with public_key_sha256.
     */
    internal fun sha256(b: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    private fun canonicalJson(v: Any?): String = when (v) {
        null, JSONObject.NULL -> "null"; is JSONObject -> v.keys().asSequence().toList().sorted().joinToString(
        ",","{","}") { JSONObject.quote(it)+":"+canonicalJson(v.opt(it)) }
        is JSONArray -> (0 until v.length()).joinToString(",","[","]"){canonicalJson(v.opt(it))}
        is String -> JSONObject.quote(v)
        is Number, is Boolean -> v.toString(); else -> JSONObject.quote(v.toString())
    }
}
