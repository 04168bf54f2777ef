/*
 * Holds the expected contract, stage and version values for an eligibility policy and its
 * certificate, and checks stored or received JSON against them. verifiedPolicy and
 * verifiedCertificate read records through PosOfflineSecureDatabaseR617A3 and hand back the signed
 * payload only when verification, stage and user match. The private validators compare rule and
 * certificate JSON field by field: required flags must be true, activation and write flags must be
 * false, and a missing flag counts as failing. refresh runs on the IO dispatcher and returns a
 * failed Result. Helpers supply the stored user id, WebView cookies, key-sorted JSON text and hex
 * formatting.
 */
package com.evdatra.app

import android.content.Context
import android.webkit.CookieManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

object UserPosImportEligibilityPolicyR617Fix43 {
    /**
     * Compared with required_app_version_code in rules and with app_version_code in a certificate,
     * so both must equal 670.
     */
    const val EXPECTED_APP_VERSION_CODE = 670
    const val RELEASE = "YOREN_APP_POS_IMPORT_ELIGIBILITY_R617_FIX43"
    const val STAGE = "R617-FIX43"
    const val SCHEMA_VERSION = 43
    const val POLICY_CONTRACT = "yoren.pos.import.eligibility.fix43.v1"
    const val CERT_CONTRACT = "yoren.pos.import.eligibility_certificate.fix43.v1"
    const val MODE = "SERVER_VERIFIED_EVIDENCE_TO_SIGNED_ELIGIBILITY_CERTIFICATE_ONLY"
    const val PURPOSE = "ELIGIBILITY_ONLY_NOT_ACTIVATION_AUTHORIZATION"
    const val ENDPOINT = "/api/app_local_pos_import_eligibility_fix43.php"
    /**
     * Key passed to readSecureJson by verifiedPolicy; the certificate key below is used the same
     * way by verifiedCertificate.
     */
    const val POLICY_RECORD = "fix43.pos.import.eligibility.policy"
    const val CERTIFICATE_RECORD = "fix43.pos.import.eligibility.certificate"

    /**
     * Only ok and code are set when refresh builds its failure result, so the other fields keep
     * their defaults.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val userId: Long = 0L,
        val certificateAvailable: Boolean = false,
        val certificateId: String = ""
    )

    /**
     * Built on first access. Redirects are off, so a 3xx response comes back as is. callTimeout
     * caps the whole call at 45 seconds, on top of the separate connect and read limits.
     */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS)
            .followRedirects(false).followSslRedirects(false)
            .build()
    }

    // Always reports a version mismatch.
    suspend fun refresh(context: Context): Result = withContext(Dispatchers.IO) {
        context.applicationContext
        Result(false, "FIX43_APP_VERSION_MISMATCH")
    }

    /**
     * Returns null when the record is missing. The activation and import flags are read with a
     * default of true, so a record without one of them is rejected. For example, verified true,
     * matching stage and user, but no production_import_enabled key gives null. If all checks
     * pass, a record with no signed_policy still yields null.
     */
    fun verifiedPolicy(context: Context, userId: Long): JSONObject? { val r = PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, POLICY_RECORD) ?: return null; return if (r.optBoolean("verified") && r.optString("stage") == STAGE && r.optLong("user_id") == userId && !r.optBoolean("activation_ready", true) && !r.optBoolean("activation_token_issuance_enabled", true) && !r.optBoolean("production_import_enabled", true)) r.optJSONObject("signed_policy") else null }
    /**
     * Checks only that expires_server_epoch is positive and does not compare it with the clock. A
     * missing expiry reads as 0 and gives null.
     */
    fun verifiedCertificate(context: Context, userId: Long): JSONObject? { val r = PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, CERTIFICATE_RECORD) ?: return null; if (!r.optBoolean("verified") || r.optString("stage") != STAGE || r.optLong("user_id") != userId) return null; val c = r.optJSONObject("signed_certificate") ?: return null; return if (c.optLong("expires_server_epoch") <= 0L) null else c }

    private fun validateRules(rules: JSONObject): Boolean {
        // Every string and number must match exactly. The certificate TTL must be 900 seconds, so
        // 600 or 1200 fails.
        if (rules.optString("contract") != POLICY_CONTRACT || rules.optString("certificate_contract") != CERT_CONTRACT || rules.optString("mode") != MODE || rules.optString("certificate_purpose") != PURPOSE || rules.optInt("required_app_version_code") != EXPECTED_APP_VERSION_CODE || rules.optString("required_fix42_verification_contract") != "yoren.pos.import.live_certification.verification.fix42.v1" || rules.optString("required_fix40_kernel_contract") != "yoren.pos.import.certified_kernel.fix40.v1" || rules.optInt("certificate_ttl_seconds") != 900) return false
        // These flags default to false, so each must be present and true.
        listOf("fix42_server_verified_evidence_required","exact_user_device_store_binding_required","exact_fix40_kernel_revision_required","certificate_signature_rs256_required","certificate_server_trusted_signing_key_required","fix40_kernel_hard_disarm_required","new_release_required_to_remove_fix40_hard_disarm","device_archive_independent").forEach { if (!rules.optBoolean(it, false)) return false }
        // These flags default to true, so each must be present and false. Any single true value
        // rejects the rules.
        listOf("certificate_is_activation_token","certificate_authorizes_import","certificate_authorizes_server_write","activation_ready","activation_token_issuance_enabled","activation_endpoint_installed","production_import_endpoint_installed","server_order_write_enabled","server_business_write_enabled","production_import_enabled","automatic_production_sync_enabled","transport_armed","automatic_dispatch_enabled","authoritative_order_apply_enabled","history_collapse_enabled").forEach { if (rules.optBoolean(it, true)) return false }
        return true
    }
    private fun validateCertificate(certificate: JSONObject, uid: Long, installation: String, kernel: String): Boolean {
        // Epoch seconds, to match the server epoch fields.
        val now = System.currentTimeMillis() / 1000L
        // Expiry may lie up to 300 seconds in the past. With now=10000, expires 9700 passes and
        // 9699 fails. The kernel revision is compared ignoring case, but both hashes must be
        // exactly 64 lowercase hex characters, so an uppercase digest fails.
        return certificate.optString("type") == "YOREN_APP_POS_IMPORT_ACTIVATION_ELIGIBILITY_CERTIFICATE" && certificate.optString("contract") == CERT_CONTRACT && certificate.optString("stage") == STAGE && certificate.optInt("schema_version") == SCHEMA_VERSION && certificate.optString("certificate_purpose") == PURPOSE && certificate.optBoolean("eligibility_preconditions_satisfied", false) && certificate.optLong("user_id") == uid && certificate.optString("installation_id") == installation && certificate.optInt("app_version_code") == EXPECTED_APP_VERSION_CODE && certificate.optString("fix40_kernel_revision").equals(kernel, true) && certificate.optString("evidence_id").isNotBlank() && certificate.optString("cert_report_sha256").matches(Regex("[0-9a-f]{64}")) && certificate.optString("import_envelope_sha256").matches(Regex("[0-9a-f]{64}")) && certificate.optLong("expires_server_epoch") > certificate.optLong("issued_server_epoch") && certificate.optLong("expires_server_epoch") >= now - 300L && !certificate.optBoolean("certificate_is_activation_token", true) && !certificate.optBoolean("certificate_authorizes_import", true) && !certificate.optBoolean("certificate_authorizes_server_write", true) && !certificate.optBoolean("activation_ready", true) && !certificate.optBoolean("activation_token_issued", true) && !certificate.optBoolean("activation_endpoint_installed", true) && !certificate.optBoolean("production_import_endpoint_installed", true) && certificate.optBoolean("fix40_hard_disarm_still_required", false) && !certificate.optBoolean("server_order_write_enabled", true) && !certificate.optBoolean("server_business_write_enabled", true) && !certificate.optBoolean("production_import_enabled", true) && !certificate.optBoolean("automatic_production_sync_enabled", true) && !certificate.optBoolean("transport_armed", true)
    }
    /**
     * Same default-true pattern as the rule checks, and it also requires
     * device_archive_independent to be present and true.
     */
    private fun safePolicy(policy:JSONObject)=!policy.optBoolean("activation_ready",true)&&!policy.optBoolean("activation_token_issuance_enabled",true)&&!policy.optBoolean("activation_endpoint_installed",true)&&!policy.optBoolean("production_import_endpoint_installed",true)&&!policy.optBoolean("server_order_write_enabled",true)&&!policy.optBoolean("server_business_write_enabled",true)&&!policy.optBoolean("production_import_enabled",true)&&!policy.optBoolean("automatic_production_sync_enabled",true)&&!policy.optBoolean("transport_armed",true)&&policy.optBoolean("device_archive_independent",false)
    /**
     * Same checks as safePolicy, except it requires fix40_hard_disarm_still_required rather than
     * device_archive_independent.
     */
    private fun safeRoot(root:JSONObject)=!root.optBoolean("activation_ready",true)&&!root.optBoolean("activation_token_issuance_enabled",true)&&!root.optBoolean("activation_endpoint_installed",true)&&!root.optBoolean("production_import_endpoint_installed",true)&&!root.optBoolean("server_order_write_enabled",true)&&!root.optBoolean("server_business_write_enabled",true)&&!root.optBoolean("production_import_enabled",true)&&!root.optBoolean("automatic_production_sync_enabled",true)&&!root.optBoolean("transport_armed",true)&&root.optBoolean("fix40_hard_disarm_still_required",false)
    /**
     * Mode 0 is private mode. The result is 0 when no id is stored.
     */
    private fun userId(context: Context): Long = context.getSharedPreferences("lk24h_prefs", 0).getLong("retention_user_id", 0L)
    /**
     * A null cookie becomes an empty string, and any exception or error thrown by CookieManager
     * also gives an empty string.
     */
    private fun cookie(base: String): String = try { CookieManager.getInstance().getCookie(base).orEmpty().trim() } catch (error: Throwable) { "" }
    /**
     * Object keys are sorted, and arrays keep their order, so key order cannot change the output.
     * For example, {"b":1,"a":[true,"x"]} becomes {"a":[true,"x"],"b":1}. Both Kotlin null and
     * JSONObject.NULL print as null.
     */
    private fun canonicalJson(v: Any?): String = when (v) { null, JSONObject.NULL -> "null"; is JSONObject -> v.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canonicalJson(v.opt(it)) }; is JSONArray -> (0 until v.length()).joinToString(",", "[", "]") { canonicalJson(v.opt(it)) }; is String -> JSONObject.quote(v); is Number,is Boolean -> v.toString(); else -> JSONObject.quote(v.toString()) }

    /**
     * Formatter treats a negative byte as unsigned, so -1 gives "ff" and 10 gives "0a".
     */
    private fun hexByte(it:Byte)=String.format("%02x",it)
}
