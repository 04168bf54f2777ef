/*
 * Holds the fixed constants for one activation-token policy stage and checks locally stored policy
 * JSON against them. refresh runs on the IO dispatcher and returns a failed Result without making
 * any request. verifiedPolicy reads the stored record and accepts it only when it is marked
 * verified, matches STAGE and the given user, and reports each listed activation and import flag
 * as explicitly false; it then returns the record's nested signed_policy. The private checks share
 * one convention: a flag that must be off is read with a default of true, and a flag that must be
 * on is read with a default of false, so an absent key fails the check. canonicalJson turns JSON
 * values into key-sorted text.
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
 * Holds no mutable state of its own; the only stored value is the lazily built HTTP client.
 */
object UserPosImportActivationTokenPolicyR617Fix44 {

    /**
     * verifiedPolicy compares this with the record's "stage" string for exact equality, so a
     * missing stage, which reads as an empty string, is rejected.
     */
    const val STAGE = "R617-FIX44"

    const val RELEASE =
        "YOREN_APP_POS_IMPORT_ACTIVATION_TOKEN_R617_FIX44"

    const val ENDPOINT =
        "/api/app_local_pos_import_activation_token_fix44.php"

    const val POLICY_RECORD =
        "fix44.pos.import.activation.token.policy"

    const val TOKEN_CONTRACT =
        "yoren.pos.import.activation_token.fix44.v1"

    const val POLICY_CONTRACT =
        "yoren.pos.import.activation_token_issuance.fix44.v1"

    const val MODE =
        "ACTIVATION_TOKEN_ISSUANCE_CONTRACT_INSTALLED_DISABLED"

    const val PURPOSE =
        "ONE_TIME_ACTIVATION_TOKEN_CONTRACT_FUTURE_RELEASE_ONLY"

    /**
     * Compared through optInt, which yields 0 for a missing or non-numeric value, so such a policy
     * can never match 670.
     */
    const val EXPECTED_APP_VERSION_CODE = 670

    const val SCHEMA_VERSION = 44

    /**
     * Five minutes, in seconds. It must equal both the top-level "token_ttl_seconds" and the
     * schema's "ttl_seconds"; if either is missing it reads as 0 and fails.
     */
    const val TOKEN_TTL_SEC = 300

    /**
     * Must equal both the top-level "token_max_uses" and the schema's "max_uses"; a missing key
     * reads as 0, which is not 1.
     */
    const val TOKEN_MAX_USES = 1

    /**
     * Built on first access. Redirects are turned off, so a 3xx response comes back to the caller
     * instead of being followed. callTimeout caps the whole call at 45 seconds, even when the
     * connect and read limits of 12 and 30 seconds are each met.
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
     * The defaults mean a failure result carries userId 0 and eligibilityPreconditionsSatisfied
     * false unless the caller sets them.
     */
    data class Result(

        val ok: Boolean,

        val code: String,

        val userId: Long = 0L,

        val eligibilityPreconditionsSatisfied: Boolean = false

    )

    /**
     * withContext moves the block onto the IO dispatcher and suspends the caller until it
     * finishes. The result has ok false, so userId and eligibilityPreconditionsSatisfied keep
     * their defaults.
     */
    suspend fun refresh(context: Context): Result =
        withContext(Dispatchers.IO) {

            context.applicationContext

            // Refresh always reports an app version mismatch.
            Result(
                ok = false,
                code =
                    "FIX44_APP_VERSION_MISMATCH"
            )

        }

    fun verifiedPolicy(
        context: Context,
        userId: Long
    ): JSONObject? {

        // If no record is stored under POLICY_RECORD, the method returns null right away, before
        // any field is checked.
        val local =
            PosOfflineSecureDatabaseR617A3
                .readSecureJson(
                    context.applicationContext,
                    POLICY_RECORD
                ) ?: return null

        // Any single failing condition rejects the whole record. Example: a record with verified
        // true, the right stage and user, but no "transport"-style flags at all still fails,
        // because activation_token_available is read with a default of true. A missing user_id
        // reads as 0, so it matches only when the caller passes a userId of 0.
        if (
            local.optBoolean(
                "verified",
                false
            ) != true ||
            local.optString(
                "stage",
                ""
            ) != STAGE ||
            local.optLong(
                "user_id"
            ) != userId ||
            local.optBoolean(
                "activation_token_available",
                true
            ) ||
            local.optBoolean(
                "activation_token_issuance_enabled",
                true
            ) ||
            local.optBoolean(
                "token_consume_ledger_installed",
                true
            ) ||
            local.optBoolean(
                "token_consume_endpoint_installed",
                true
            ) ||
            local.optBoolean(
                "activation_ready",
                true
            ) ||
            local.optBoolean(
                "production_import_enabled",
                true
            )
        ) {

            return null

        }

        // Returns null if signed_policy is absent or is not a JSON object; this field gets no
        // further checks here.
        return local.optJSONObject(
            "signed_policy"
        )

    }

    /**
     * Runs three stages, and each stops at its first failure. First, exact string and number
     * matches against the constants plus required-true flags. Second, a list of flags that must be
     * explicitly false. Third, the nested future_token_schema.
     */
    private fun validateRules(
        policy: JSONObject
    ): Boolean {

        // Required-true flags use a default of false, so a missing key, a key set to false, or a
        // value that cannot be read as a boolean all fail. Example: without
        // "token_one_time_required" the method returns false.
        if (
            policy.optString(
                "contract",
                ""
            ) != POLICY_CONTRACT ||
            policy.optString(
                "token_contract",
                ""
            ) != TOKEN_CONTRACT ||
            policy.optString(
                "mode",
                ""
            ) != MODE ||
            policy.optString(
                "purpose",
                ""
            ) != PURPOSE ||
            policy.optInt(
                "required_app_version_code"
            ) != EXPECTED_APP_VERSION_CODE ||
            policy.optString(
                "required_fix43_certificate_contract",
                ""
            ) !=
            "yoren.pos.import.eligibility_certificate.fix43.v1" ||
            policy.optString(
                "required_fix43_certificate_purpose",
                ""
            ) !=
            "ELIGIBILITY_ONLY_NOT_ACTIVATION_AUTHORIZATION" ||
            policy.optString(
                "required_fix40_kernel_contract",
                ""
            ) !=
            "yoren.pos.import.certified_kernel.fix40.v1" ||
            policy.optInt(
                "token_ttl_seconds"
            ) != TOKEN_TTL_SEC ||
            policy.optInt(
                "token_max_uses"
            ) != TOKEN_MAX_USES ||
            !policy.optBoolean(
                "exact_fix43_certificate_binding_required",
                false
            ) ||
            !policy.optBoolean(
                "exact_fix42_evidence_binding_required",
                false
            ) ||
            !policy.optBoolean(
                "exact_user_device_store_binding_required",
                false
            ) ||
            !policy.optBoolean(
                "exact_fix40_kernel_revision_required",
                false
            ) ||
            !policy.optBoolean(
                "exact_activation_release_binding_required",
                false
            ) ||
            !policy.optBoolean(
                "token_signature_rs256_required",
                false
            ) ||
            !policy.optBoolean(
                "token_server_trusted_signing_key_required",
                false
            ) ||
            !policy.optBoolean(
                "token_one_time_required",
                false
            ) ||
            !policy.optBoolean(
                "token_replay_protection_required",
                false
            ) ||
            !policy.optBoolean(
                "token_consume_ledger_required",
                false
            ) ||
            !policy.optBoolean(
                "fix40_kernel_hard_disarm_required",
                false
            ) ||
            !policy.optBoolean(
                "new_release_required_to_remove_fix40_hard_disarm",
                false
            ) ||
            !policy.optBoolean(
                "new_release_required_to_enable_token_issuance",
                false
            ) ||
            !policy.optBoolean(
                "device_archive_independent",
                false
            )
        ) {

            return false

        }

        // These 17 keys must each be present and false. Reading them with a default of true means
        // that leaving a key out counts the same as enabling it.
        val forbiddenFalse = listOf(

            "eligibility_certificate_is_activation_token",

            "current_release_can_issue_activation_token",

            "activation_token_issuance_enabled",

            "activation_token_available",

            "token_consume_ledger_installed",

            "token_consume_endpoint_installed",

            "activation_ready",

            "activation_endpoint_installed",

            "production_import_endpoint_installed",

            "server_order_write_enabled",

            "server_business_write_enabled",

            "production_import_enabled",

            "automatic_production_sync_enabled",

            "transport_armed",

            "automatic_dispatch_enabled",

            "authoritative_order_apply_enabled",

            "history_collapse_enabled"

        )

        // any stops at the first key that reads true. The list order therefore decides only how
        // soon the check stops, not whether it passes.
        if (
            forbiddenFalse.any { key ->

                policy.optBoolean(
                    key,
                    true
                )

            }
        ) {

            return false

        }

        // A missing schema, or one that is not an object, fails validation outright.
        val schema =
            policy.optJSONObject(
                "future_token_schema"
            ) ?: return false

        // The schema must repeat the token contract, the purpose, the TTL and the use limit, name
        // the eligibility certificate contract and purpose, and set all 12 listed flags to true.
        // all stops at the first false; for example, a missing "replay_after_consume_forbidden"
        // reads as false and makes schemaOk false.
        val schemaOk =
            schema.optString(
                "contract",
                ""
            ) == TOKEN_CONTRACT &&
                schema.optString(
                    "purpose",
                    ""
                ) == PURPOSE &&
                schema.optBoolean(
                    "one_time",
                    false
                ) &&
                schema.optInt(
                    "max_uses"
                ) == TOKEN_MAX_USES &&
                schema.optInt(
                    "ttl_seconds"
                ) == TOKEN_TTL_SEC &&
                schema.optString(
                    "eligibility_certificate_contract",
                    ""
                ) ==
                "yoren.pos.import.eligibility_certificate.fix43.v1" &&
                schema.optString(
                    "eligibility_certificate_purpose",
                    ""
                ) ==
                "ELIGIBILITY_ONLY_NOT_ACTIVATION_AUTHORIZATION" &&
                listOf(

                    "token_id_uuid_required",

                    "token_nonce_256bit_required",

                    "eligibility_certificate_payload_sha256_required",

                    "exact_user_device_store_binding_required",

                    "exact_fix40_kernel_revision_required",

                    "exact_activation_release_binding_required",

                    "rs256_server_signature_required",

                    "server_trusted_signing_key_required",

                    "server_side_consume_once_ledger_required",

                    "atomic_consume_before_import_required",

                    "replay_after_consume_forbidden",

                    "consume_failure_must_not_enable_import"

                ).all { key ->

                    schema.optBoolean(
                        key,
                        false
                    )

                }

        if (!schemaOk) {

            return false

        }

        return true

    }

    /**
     * Every off flag is read with a default of true and every on flag with a default of false. A
     * policy passes only if it states each of these keys explicitly, including
     * fix40_hard_disarm_still_required and device_archive_independent as true.
     */
    private fun safePolicy(
        policy: JSONObject
    ): Boolean {

        return !policy.optBoolean("activation_token_available", true) &&
            !policy.optBoolean("activation_token_issuance_enabled", true) &&
            !policy.optBoolean("token_consume_ledger_installed", true) &&
            !policy.optBoolean("token_consume_endpoint_installed", true) &&
            !policy.optBoolean("activation_ready", true) &&
            !policy.optBoolean("activation_endpoint_installed", true) &&
            !policy.optBoolean("production_import_endpoint_installed", true) &&
            policy.optBoolean("fix40_hard_disarm_still_required", false) &&
            !policy.optBoolean("server_order_write_enabled", true) &&
            !policy.optBoolean("server_business_write_enabled", true) &&
            !policy.optBoolean("production_import_enabled", true) &&
            !policy.optBoolean("automatic_production_sync_enabled", true) &&
            !policy.optBoolean("transport_armed", true) &&
            policy.optBoolean("device_archive_independent", false)

    }

    /**
     * The same checks as safePolicy, except that device_archive_independent is not required at the
     * root level.
     */
    private fun safeRoot(
        root: JSONObject
    ): Boolean {

        return !root.optBoolean("activation_token_available", true) &&
            !root.optBoolean("activation_token_issuance_enabled", true) &&
            !root.optBoolean("token_consume_ledger_installed", true) &&
            !root.optBoolean("token_consume_endpoint_installed", true) &&
            !root.optBoolean("activation_ready", true) &&
            !root.optBoolean("activation_endpoint_installed", true) &&
            !root.optBoolean("production_import_endpoint_installed", true) &&
            root.optBoolean("fix40_hard_disarm_still_required", false) &&
            !root.optBoolean("server_order_write_enabled", true) &&
            !root.optBoolean("server_business_write_enabled", true) &&
            !root.optBoolean("production_import_enabled", true) &&
            !root.optBoolean("automatic_production_sync_enabled", true) &&
            !root.optBoolean("transport_armed", true)

    }

    /**
     * Returns 0 when the preference key is absent. SharedPreferences.getLong throws
     * ClassCastException if the key holds a non-long value.
     */
    private fun userId(
        context: Context
    ): Long {

        return context
            .getSharedPreferences(
                "lk24h_prefs",
                Context.MODE_PRIVATE
            )
            .getLong(
                "retention_user_id",
                0L
            )

    }

    /**
     * runCatching turns any exception from CookieManager into null. getCookie returns null when no
     * cookie matches, and both cases end as an empty string after orEmpty. Surrounding whitespace
     * is trimmed.
     */
    private fun cookie(
        baseUrl: String
    ): String {

        return runCatching {

            CookieManager.getInstance()
                .getCookie(
                    baseUrl
                )

        }.getOrNull()
            .orEmpty()
            .trim()

    }

    // Serializes JSON with sorted object keys so equal content gives equal text.
    private fun canonicalJson(
        value: Any?
    ): String {

        // Recurses through objects and arrays, so nested objects are sorted at every depth.
        // Example: {"b":1,"a":[true,"x"]} becomes {"a":[true,"x"],"b":1}.
        return when (value) {
            // Covers both a Kotlin null and the JSONObject.NULL sentinel that opt returns for an
            // explicit JSON null, so each produces the literal null.
            null,
            JSONObject.NULL ->
                "null"

            is JSONObject -> {

                // Keys are sorted in String natural order, which compares UTF-16 code units. Each
                // key is escaped through JSONObject.quote before its value is serialized
                // recursively.
                value.keys()
                    .asSequence()
                    .toList()
                    .sorted()
                    .joinToString(
                        prefix = "{",
                        postfix = "}",
                        separator = ","
                    ) { key ->

                        JSONObject.quote(
                            key
                        ) +
                            ":" +
                            canonicalJson(
                                value.opt(
                                    key
                                )
                            )

                    }

            }

            is JSONArray -> {

                (0 until value.length())
                    .joinToString(
                        prefix = "[",
                        postfix = "]",
                        separator = ","
                    ) { index ->

                        canonicalJson(
                            value.opt(
                                index
                            )
                        )

                    }

            }

            is Number,
            is Boolean ->

                value.toString()

            else ->

                JSONObject.quote(
                    value.toString()
                )

        }

    }

}
