/*
 * Reads a policy record from the secure local store and accepts it only when it reports the
 * consume-once ledger, endpoint and atomic contract as installed, while every flag that would
 * enable token use, activation, import or sync is off. refresh does no network work and always
 * returns a failed Result with a version-mismatch code. validateRules, safePolicy and safeRoot
 * apply the same kind of check to other JSON objects: required flags must be true and forbidden
 * flags false. Each check reads a missing key as the failing value, so an absent key counts as a
 * rejection. canonicalJson produces key-sorted JSON text so equal objects render identically.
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

/**
 * R6.17-FIX45 hard-disarmed consume-once token ledger policy client.
 *
 * This verifies installed replay-protection barriers only. It must never treat the
 * policy as permission to issue tokens, consume tokens, activate, import, sync or
 * authorize orders.
 */
object UserPosImportTokenConsumePolicyR617Fix45 {
    /**
     * verifiedPolicy compares this to the stored record's "stage" field by exact string match.
     */
    const val STAGE = "R617-FIX45"
    /**
     * validateRules rejects any rules whose required_app_version_code differs from this value.
     */
    const val EXPECTED_APP_VERSION_CODE = 670
    const val SCHEMA_VERSION = 45
    const val RELEASE = "YOREN_APP_POS_IMPORT_TOKEN_CONSUME_R617_FIX45"
    const val POLICY_CONTRACT = "yoren.pos.import.token_consume.fix45.v1"
    const val MODE = "TOKEN_CONSUME_LEDGER_INSTALLED_RUNTIME_DISABLED"
    const val PURPOSE = "CONSUME_ONCE_REPLAY_PROTECTION_FOUNDATION_ONLY"
    const val ENDPOINT = "/api/app_local_pos_import_token_consume_fix45.php"
    const val POLICY_RECORD = "fix45.pos.import.token.consume.policy"

    /**
     * userId and ledgerInstalled keep their defaults of 0 and false unless a caller sets them;
     * refresh sets only ok and code.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val userId: Long = 0L,
        val ledgerInstalled: Boolean = false
    )

    /**
     * Built on first access and then reused. Limits are 12 s to connect, 30 s per read and 45 s
     * for the whole call. Redirects are not followed, including switches between http and https,
     * so a redirect response comes back unchanged.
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
     * Ignores the context and returns ok=false with FIX45_APP_VERSION_MISMATCH on the IO
     * dispatcher, without reading or writing the policy record.
     */
    suspend fun refresh(context: Context): Result = withContext(Dispatchers.IO) {
        return@withContext Result(false, "FIX45_APP_VERSION_MISMATCH")
    }

    /**
     * Returns the nested signed_policy only for a stored, verified record of this stage and user
     * with the ledger flags set and every enabling flag off. Otherwise, including when no record
     * is stored, it returns null.
     */
    fun verifiedPolicy(context: Context, userId: Long): JSONObject? {
        val policy = PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, POLICY_RECORD) ?: return null
        // Required flags default to false and forbidden flags default to true, so a record missing
        // token_consume_enabled reads as enabled and is rejected. A missing user_id reads as 0, so
        // it matches only when userId is 0.
        if (!policy.optBoolean("verified") ||
            policy.optString("stage") != STAGE ||
            policy.optLong("user_id") != userId ||
            !policy.optBoolean("consume_once_ledger_installed", false) ||
            !policy.optBoolean("consume_endpoint_installed", false) ||
            !policy.optBoolean("atomic_consume_contract_installed", false) ||
            policy.optBoolean("token_consume_enabled", true) ||
            policy.optBoolean("activation_token_available", true) ||
            policy.optBoolean("activation_token_issuance_enabled", true) ||
            policy.optBoolean("activation_ready", true) ||
            policy.optBoolean("production_import_enabled", true)
        ) {
            return null
        }
        // A record that passes every check still yields null if signed_policy is missing or is not
        // an object.
        return policy.optJSONObject("signed_policy")
    }

    /**
     * Checks rule objects in three stages and stops at the first failure: exact contract strings
     * and version, then 24 flags that must be true, then 13 that must be false.
     */
    private fun validateRules(r: JSONObject): Boolean {
        // optString gives an empty string and optInt gives 0 for missing keys, so an absent
        // contract or version never matches.
        if (r.optString("contract") != POLICY_CONTRACT ||
            r.optString("mode") != MODE ||
            r.optString("purpose") != PURPOSE ||
            r.optInt("required_app_version_code") != EXPECTED_APP_VERSION_CODE ||
            r.optString("required_fix44_policy_contract") != "yoren.pos.import.activation_token_issuance.fix44.v1" ||
            r.optString("required_fix44_token_contract") != "yoren.pos.import.activation_token.fix44.v1" ||
            r.optString("required_fix43_certificate_contract") != "yoren.pos.import.eligibility_certificate.fix43.v1" ||
            r.optString("required_fix40_kernel_contract") != "yoren.pos.import.certified_kernel.fix40.v1"
        ) return false
        listOf(
            "consume_once_ledger_installed",
            "consume_endpoint_installed",
            "atomic_consume_contract_installed",
            "token_id_unique_required",
            "token_nonce_unique_required",
            "consume_request_uuid_unique_required",
            "token_payload_sha256_required",
            "eligibility_certificate_binding_required",
            "evidence_binding_required",
            "exact_user_device_store_binding_required",
            "exact_fix40_kernel_revision_required",
            "exact_activation_release_binding_required",
            "token_expiry_validation_required",
            "token_max_uses_must_equal_one",
            "token_one_time_must_be_true",
            "duplicate_token_is_replay",
            "duplicate_nonce_is_replay",
            "consume_transaction_required",
            "consume_before_future_import_required",
            "consume_rollback_on_failure_required",
            "consume_failure_must_not_authorize_import",
            "fix40_kernel_hard_disarm_required",
            "legacy_production_import_must_remain_disarmed",
            "device_archive_independent"
        ).forEach {
            // A flag that is missing or false fails the rules.
            if (!r.optBoolean(it, false)) return false
        }
        listOf(
            "token_consume_enabled",
            "activation_token_issuance_enabled",
            "activation_token_available",
            "activation_ready",
            "activation_endpoint_installed",
            "production_import_endpoint_installed",
            "server_order_write_enabled",
            "server_business_write_enabled",
            "production_import_enabled",
            "automatic_production_sync_enabled",
            "transport_armed",
            "automatic_dispatch_enabled",
            "authoritative_order_apply_enabled"
        ).forEach {
            // Defaults to true, so a forbidden flag that is absent fails the same way as one set
            // to true.
            if (r.optBoolean(it, true)) return false
        }
        return true
    }

    /**
     * Same checks as safeRoot, plus device_archive_independent must be true.
     */
    private fun safePolicy(o: JSONObject): Boolean = o.optBoolean("consume_once_ledger_installed", false) &&
        o.optBoolean("consume_endpoint_installed", false) &&
        o.optBoolean("atomic_consume_contract_installed", false) &&
        !o.optBoolean("token_consume_enabled", true) &&
        !o.optBoolean("activation_token_available", true) &&
        !o.optBoolean("activation_token_issuance_enabled", true) &&
        !o.optBoolean("activation_ready", true) &&
        !o.optBoolean("activation_endpoint_installed", true) &&
        !o.optBoolean("production_import_endpoint_installed", true) &&
        o.optBoolean("fix40_hard_disarm_still_required", false) &&
        !o.optBoolean("server_order_write_enabled", true) &&
        !o.optBoolean("server_business_write_enabled", true) &&
        !o.optBoolean("production_import_enabled", true) &&
        !o.optBoolean("automatic_production_sync_enabled", true) &&
        !o.optBoolean("transport_armed", true) &&
        o.optBoolean("legacy_production_import_must_remain_disarmed", false) &&
        o.optBoolean("device_archive_independent", false)

    /**
     * Requires the three install flags and both hard-disarm flags to be true, and every enabling
     * flag to be explicitly false.
     */
    private fun safeRoot(o: JSONObject): Boolean = o.optBoolean("consume_once_ledger_installed", false) &&
        o.optBoolean("consume_endpoint_installed", false) &&
        o.optBoolean("atomic_consume_contract_installed", false) &&
        !o.optBoolean("token_consume_enabled", true) &&
        !o.optBoolean("activation_token_available", true) &&
        !o.optBoolean("activation_token_issuance_enabled", true) &&
        !o.optBoolean("activation_ready", true) &&
        !o.optBoolean("activation_endpoint_installed", true) &&
        !o.optBoolean("production_import_endpoint_installed", true) &&
        o.optBoolean("fix40_hard_disarm_still_required", false) &&
        !o.optBoolean("server_order_write_enabled", true) &&
        !o.optBoolean("server_business_write_enabled", true) &&
        !o.optBoolean("production_import_enabled", true) &&
        !o.optBoolean("automatic_production_sync_enabled", true) &&
        !o.optBoolean("transport_armed", true) &&
        o.optBoolean("legacy_production_import_must_remain_disarmed", false)

    /**
     * Reads retention_user_id from the private preferences file lk24h_prefs and returns 0 when it
     * was never stored.
     */
    private fun userId(context: Context): Long = context.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE)
        .getLong("retention_user_id", 0L)

    /**
     * A null cookie or any exception from CookieManager gives an empty string. Other results are
     * trimmed.
     */
    private fun cookie(base: String): String = runCatching { CookieManager.getInstance().getCookie(base).orEmpty().trim() }.getOrDefault("")

    /**
     * Keys are sorted and arrays keep their order, so {"b":1,"a":[true,null]} becomes
     * {"a":[true,null],"b":1}. Numbers use toString, so 1.0 stays "1.0". Unknown types are quoted
     * as their toString.
     */
    private fun canonicalJson(v: Any?): String = when (v) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> v.keys().asSequence().toList().sorted().joinToString(",", "{", "}") { key -> JSONObject.quote(key) + ":" + canonicalJson(v.opt(key)) }
        is JSONArray -> (0 until v.length()).joinToString(",", "[", "]") { i -> canonicalJson(v.opt(i)) }
        is String -> JSONObject.quote(v)
        is Number, is Boolean -> v.toString()
        else -> JSONObject.quote(v.toString())
    }
}
