/*
 * Reads a per-user policy record from the secure offline store and returns its nested signed
 * policy only when every gate flag in it shows the activation path disabled. verifiedPolicy checks
 * the wrapping record first, then validateRules checks the rules' contract strings and flag lists,
 * then safePolicy checks the policy's own flags; any failed check gives null rather than an error.
 * refresh switches to the IO dispatcher and returns a failed Result without reading storage or the
 * network. The remaining helpers build a non-redirecting HTTP client, read a stored user id, read
 * WebView cookies and turn JSON into a string with sorted keys.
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
 * FIX46: policy holder for the R617 controlled import activation release.
 *
 * This class deliberately does not activate an import.  A stored policy is only
 * accepted while the activation mutation, token issuance/consumption, activation
 * ready state, production import runtime and transport are all disabled.
 */
object UserPosImportControlledActivationPolicyR617Fix46 {
    const val RELEASE = "YOREN_APP_POS_IMPORT_CONTROLLED_ACTIVATION_R617_FIX46"
    const val STAGE = "R617-FIX46"
    const val SCHEMA_VERSION = 46
    const val EXPECTED_APP_VERSION_CODE = 670
    const val ENDPOINT = "/api/app_local_pos_import_controlled_activation_fix46.php"
    /**
     * Key under which the secure store holds the record read by verifiedPolicy.
     */
    const val POLICY_RECORD = "fix46.pos.import.controlled.activation.policy"
    const val POLICY_CONTRACT = "yoren.pos.import.controlled_activation.fix46.v1"
    const val RELEASE_CONTRACT = "yoren.pos.import.activation_release.fix46.v1"
    const val MODE = "CONTROLLED_ACTIVATION_AUTHORITY_INSTALLED_RUNTIME_DISABLED"
    const val PURPOSE = "ACTIVATION_RELEASE_AUTHORITY_ONLY_NOT_TOKEN_NOT_IMPORT"
    const val ACTIVATION_RELEASE_ID = "YOREN-R617-FIX46-AR1"
    const val RELEASE_STATE = "CONTROLLED_ACTIVATION_RELEASE_DECLARED_DISABLED"

    /**
     * When a Result is built with only ok and code, as refresh does, userId is 0 and
     * releaseInstalled is false.
     */
    data class Result(
        val ok: Boolean,
        val code: String,
        val userId: Long = 0L,
        val releaseInstalled: Boolean = false
    )

    /**
     * Built once, on first access; both plain and TLS redirects are off, so a 3xx response reaches
     * the caller as is, and the 45-second call timeout caps the whole call, connect and read
     * included.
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
     * The context is not read; the result is ok=false with the version-mismatch code, userId 0 and
     * releaseInstalled false.
     */
    suspend fun refresh(context: Context): Result = withContext(Dispatchers.IO) {
        Result(false, "FIX46_APP_VERSION_MISMATCH")
    }

    /**
     * Returns null for a missing record or for any failed check, so callers can't tell which gate
     * rejected the record.
     */
    fun verifiedPolicy(context: Context, userId: Long): JSONObject? {
        val record = PosOfflineSecureDatabaseR617A3.readSecureJson(
            context.applicationContext, POLICY_RECORD
        ) ?: return null
        // Flags that must be true default to false when absent, and flags that must be false
        // default to true, so a missing key always rejects; for example, a record with no
        // "activation_ready" key returns null. A missing "user_id" reads as 0.
        if (!record.optBoolean("verified") ||
            record.optString("stage") != STAGE ||
            record.optLong("user_id") != userId ||
            record.optString("activation_release_id") != ACTIVATION_RELEASE_ID ||
            !record.optBoolean("activation_release_installed", false) ||
            !record.optBoolean("activation_release_authority_valid", false) ||
            record.optBoolean("activation_mutation_enabled", true) ||
            record.optBoolean("activation_token_available", true) ||
            record.optBoolean("activation_token_issuance_enabled", true) ||
            record.optBoolean("token_consume_enabled", true) ||
            record.optBoolean("activation_ready", true) ||
            record.optBoolean("production_import_enabled", true)
        ) return null
        // Only the nested signed policy is returned, not the wrapping record; it is null if the
        // record passed every check but has no "signed_policy" object, or if that policy or its
        // rules are not in the required disabled state.
        val policy = record.optJSONObject("signed_policy") ?: return null
        // A signed policy without a "rules" object is rejected before any flag on the policy
        // itself is read.
        val rules = policy.optJSONObject("rules") ?: return null
        // The rules are checked before the policy's top-level flags; both must pass, and the
        // policy object is returned unchanged.
        if (!validateRules(rules) || !safePolicy(policy)) return null
        return policy
    }

    /**
     * Each check returns false at the first mismatch: exact string and app-version equality first,
     * then the list of flags that must be true, then the list that must be false.
     */
    private fun validateRules(rules: JSONObject): Boolean {
        if (rules.optString("contract") != POLICY_CONTRACT ||
            rules.optString("release_contract") != RELEASE_CONTRACT ||
            rules.optString("mode") != MODE ||
            rules.optString("purpose") != PURPOSE ||
            rules.optInt("required_app_version_code") != EXPECTED_APP_VERSION_CODE ||
            rules.optString("required_fix40_kernel_contract") != "yoren.pos.import.certified_kernel.fix40.v1" ||
            rules.optString("required_fix43_certificate_contract") != "yoren.pos.import.eligibility_certificate.fix43.v1" ||
            rules.optString("required_fix44_token_contract") != "yoren.pos.import.activation_token.fix44.v1" ||
            rules.optString("required_fix45_consume_contract") != "yoren.pos.import.token_consume.fix45.v1"
        ) return false
        // Each key here must be present and true; an absent key reads as false and fails.
        for (key in listOf(
            "activation_release_authority_required",
            "exact_activation_release_id_required",
            "exact_activation_release_manifest_hash_required",
            "exact_fix40_kernel_revision_required",
            "exact_user_device_store_binding_required",
            "fix45_consume_once_ledger_required",
            "legacy_production_import_must_remain_disarmed",
            "activation_release_installed",
            "controlled_activation_policy_endpoint_installed",
            "fix40_kernel_hard_disarm_required",
            "device_archive_independent"
        )) if (!rules.optBoolean(key, false)) return false
        // Each key here must be present and false; an absent key reads as true and fails, so a
        // rules object with no "transport_armed" key is rejected.
        for (key in listOf(
            "activation_mutation_enabled",
            "activation_token_issuance_enabled",
            "activation_token_available",
            "token_consume_enabled",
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
        )) if (rules.optBoolean(key, true)) return false
        return true
    }

    /**
     * Reads flags on the signed policy itself, not on its rules; besides the disabled flags,
     * fix40_hard_disarm_still_required, legacy_production_import_must_remain_disarmed and
     * device_archive_independent must all be true.
     */
    private fun safePolicy(policy: JSONObject): Boolean =
        policy.optBoolean("activation_release_installed", false) &&
            policy.optBoolean("activation_release_authority_valid", false) &&
            policy.optBoolean("controlled_activation_policy_endpoint_installed", false) &&
            !policy.optBoolean("activation_mutation_enabled", true) &&
            !policy.optBoolean("activation_token_available", true) &&
            !policy.optBoolean("activation_token_issuance_enabled", true) &&
            !policy.optBoolean("token_consume_enabled", true) &&
            !policy.optBoolean("activation_ready", true) &&
            !policy.optBoolean("activation_endpoint_installed", true) &&
            !policy.optBoolean("production_import_endpoint_installed", true) &&
            policy.optBoolean("fix40_hard_disarm_still_required", false) &&
            !policy.optBoolean("server_order_write_enabled", true) &&
            !policy.optBoolean("server_business_write_enabled", true) &&
            !policy.optBoolean("production_import_enabled", true) &&
            !policy.optBoolean("automatic_production_sync_enabled", true) &&
            !policy.optBoolean("transport_armed", true) &&
            policy.optBoolean("legacy_production_import_must_remain_disarmed", false) &&
            policy.optBoolean("device_archive_independent", false)

    /**
     * Makes the same checks as safePolicy except device_archive_independent, which a root object
     * doesn't need.
     */
    private fun safeRoot(root: JSONObject): Boolean =
        root.optBoolean("activation_release_installed", false) &&
            root.optBoolean("activation_release_authority_valid", false) &&
            root.optBoolean("controlled_activation_policy_endpoint_installed", false) &&
            !root.optBoolean("activation_mutation_enabled", true) &&
            !root.optBoolean("activation_token_available", true) &&
            !root.optBoolean("activation_token_issuance_enabled", true) &&
            !root.optBoolean("token_consume_enabled", true) &&
            !root.optBoolean("activation_ready", true) &&
            !root.optBoolean("activation_endpoint_installed", true) &&
            !root.optBoolean("production_import_endpoint_installed", true) &&
            root.optBoolean("fix40_hard_disarm_still_required", false) &&
            !root.optBoolean("server_order_write_enabled", true) &&
            !root.optBoolean("server_business_write_enabled", true) &&
            !root.optBoolean("production_import_enabled", true) &&
            !root.optBoolean("automatic_production_sync_enabled", true) &&
            !root.optBoolean("transport_armed", true) &&
            root.optBoolean("legacy_production_import_must_remain_disarmed", false)

    /**
     * Returns 0 when the preference has never been written.
     */
    private fun userId(context: Context): Long =
        context.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE)
            .getLong("retention_user_id", 0L)

    /**
     * A null cookie string from CookieManager and any exception thrown by the call both give an
     * empty string.
     */
    private fun cookie(base: String): String = runCatching {
        CookieManager.getInstance().getCookie(base).orEmpty().trim()
    }.getOrDefault("")

    /**
     * Object keys are sorted and arrays keep their order, recursively, so equal content gives one
     * string whatever the key order; for example {"b":1,"a":[true,null]} becomes
     * {"a":[true,null],"b":1}.
     */
    private fun canonicalJson(value: Any?): String {
        if (value == null || value == JSONObject.NULL) return "null"
        if (value is JSONObject) {
            return value.keys().asSequence().toList().sorted().joinToString(",", "{", "}") {
                JSONObject.quote(it) + ":" + canonicalJson(value.opt(it))
            }
        }
        if (value is JSONArray) {
            return (0 until value.length()).joinToString(",", "[", "]") {
                canonicalJson(value.opt(it))
            }
        }
        if (value is String) return JSONObject.quote(value)
        // Numbers and booleans are written by toString with no quotes, so a Double 1.0 gives 1.0
        // while an Int 1 gives 1; any other type is quoted from its toString.
        if (value is Number || value is Boolean) return value.toString()
        return JSONObject.quote(value.toString())
    }
}
