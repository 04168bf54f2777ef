/*
 * Checks that a stored JSON policy object matches a fixed set of expected constants and flags, and
 * loads that object for a user from local records. active reads the single record under
 * POLICY_TRANSPORT_DOMAIN through UserLocalDataCoreR617Fix18, parses its payload and runs it
 * through validateSelf. A caller therefore gets either a fully matching JSONObject or null.
 * validateManifest and validateStoreManifest take a larger manifest, pull the nested policy object
 * by key and hand it to the same validateSelf. No state is kept between calls, so every result
 * comes from the arguments and the stored rows.
 */
package com.evdatra.app

import android.content.Context

import org.json.JSONObject

/**
 * Holds the expected values as constants, and each one is compared for exact equality against the
 * matching field of a policy object. Changing a constant here therefore rejects every stored
 * payload that still carries the old value.
 */
object UserStorePublicReadOnlyDetailClientNetworkExecutorAdmissionPolicyR617Fix114 {
    const val STAGE = "R617-FIX114"
    const val SCHEMA_VERSION = 114
    const val CONTRACT =
        "yoren.app.super_app.store_public_read_only_detail_client_network_executor_admission.fix114.v1"
    const val POLICY_CANONICAL_KEY = "fix114:store_public_read_only_detail_client_network_executor_admission_policy:canonical"
    const val POLICY_TRANSPORT_DOMAIN = "fix114:store_public_read_only_detail_client_network_executor_admission_policy"
    const val EXPECTED_APP_VERSION_CODE = 670
    const val SOURCE_FIX113_POLICY_REVISION_SHA256 = "eb2aebb1d633e0561aa391b4f9a29d590dc932b453869b3fb5f40872f081685c"
    /**
     * Revision hashes are compared case-insensitively in validateSelf, so the same hex digits in
     * upper case also pass.
     */
    const val POLICY_REVISION_SHA256 = "0ed561ba930e0a7c8a0ec5fe5d0f6a954b74f0baec07448f00bf7af174a08cb7"
    /**
     * This is the same endpoint string as in the FIX112 read-transport policy, and the stored
     * policy must repeat it character for character.
     */
    const val ENDPOINT = "/api/app_store_public_read_only_detail_fix111.php"
    const val METHOD = "GET"
    /**
     * These ages and timeouts are only checked as exact matches against the stored policy, and
     * nothing in this object measures time. For example, a stored executor_admission_max_age_ms of
     * 4999 fails because it is not 5_000.
     */
    const val EXECUTOR_ADMISSION_MAX_AGE_MS = 5_000L
    const val PARENT_FIX113_MAX_AGE_MS = 10_000L
    const val CONNECT_TIMEOUT_MS = 5_000L
    const val READ_TIMEOUT_MS = 8_000L
    const val CALL_TIMEOUT_MS = 12_000L
    /**
     * 1_048_576 is 1024 × 1024 bytes, and the stored max_response_bytes must equal it exactly.
     */
    const val MAX_RESPONSE_BYTES = 1_048_576
    const val AUTH_HEADER_NAME = "Cookie"
    const val AUTH_INJECTION_MODE = "EPHEMERAL_FUTURE_EXECUTION_STACK_FRAME_ONLY"
    const val FIX113_HANDOFF_SHA256 = "0af7e576482ba3c308cc57ce119c1f3f6663cf95c0c13c036a849d928f1e28f3"
    const val EXECUTOR_ADMISSION_BINDING_ALGORITHM =
        "FIX114-CLIENT-NETWORK-EXECUTOR-ADMISSION-V1"

    /**
     * Reads the nested object under the policy key. If the key is absent or not an object,
     * optJSONObject yields null and validateSelf returns false.
     */
    fun validateManifest(m: JSONObject): Boolean {
        return validateSelf(m.optJSONObject("store_public_read_only_detail_client_network_executor_admission_policy"))
    }

    /**
     * Uses the same key and the same check as validateManifest, so both give the same answer for
     * the same manifest.
     */
    fun validateStoreManifest(m: JSONObject): Boolean {
        return validateSelf(m.optJSONObject("store_public_read_only_detail_client_network_executor_admission_policy"))
    }

    /**
     * Returns true only when every scalar field equals its constant, every flag in the required
     * array is true, and every forbidden flag is present and false. Any single mismatch
     * short-circuits the whole condition to false.
     */
    fun validateSelf(x: JSONObject?): Boolean {
        // A null input, such as an absent nested object passed on from validateManifest, fails at
        // once.
        if (x == null) return false
        // Flags that must be false are read with a default of true, so a missing flag fails validation.
        if (x.optString("stage") != STAGE ||
            x.optInt("schema_version") != SCHEMA_VERSION ||
            x.optString("contract") != CONTRACT ||
            x.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE ||
            !x.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256, true) ||
            !x.optString("source_fix113_policy_revision_sha256")
                .equals(SOURCE_FIX113_POLICY_REVISION_SHA256, true) ||
            x.optString("fix113_source_continuity") !=
                "EXACT_CANONICAL_FIX113_HANDOFF_SHA256_VERIFIED" ||
            !x.optString("fix113_handoff_sha256").equals(FIX113_HANDOFF_SHA256, true) ||
            x.optString("endpoint") != ENDPOINT ||
            x.optString("method") != METHOD ||
            x.optLong("executor_admission_max_age_ms") != EXECUTOR_ADMISSION_MAX_AGE_MS ||
            x.optLong("parent_fix113_max_age_ms") != PARENT_FIX113_MAX_AGE_MS ||
            x.optLong("connect_timeout_ms") != CONNECT_TIMEOUT_MS ||
            x.optLong("read_timeout_ms") != READ_TIMEOUT_MS ||
            x.optLong("call_timeout_ms") != CALL_TIMEOUT_MS ||
            x.optInt("max_response_bytes") != MAX_RESPONSE_BYTES ||
            x.optString("executor_admission_binding_algorithm") != EXECUTOR_ADMISSION_BINDING_ALGORITHM ||
            x.optString("auth_header_name") != AUTH_HEADER_NAME ||
            x.optString("auth_injection_mode") != AUTH_INJECTION_MODE ||
            x.optString("ambiguous_outcome_policy") !=
                "NO_IMPLICIT_RETRY_DISCARD_EXECUTOR_ADMISSION_REQUIRE_FRESH_FIX112_CHAIN" ||
            !arrayOf(
                "current_fix113_preflight_required",
                "one_shot_fix113_preflight_consumption_required",
                "dedicated_executor_profile_required",
                "exact_non_secret_header_binding_required",
                "raw_auth_material_must_not_be_persisted",
                "raw_auth_material_must_not_be_logged",
                "raw_auth_material_must_not_be_hashed_into_admission",
                "auth_material_resolution_requires_separate_release",
                "raw_auth_material_must_not_escape_future_executor_stack",
                "executor_admission_foundation_certified",
                "one_shot_executor_admission_consumption_required",
                "dedicated_executor_admission_required",
                "shared_auth_context_fingerprint_required",
                "session_fingerprint_sha256_required",
                "trusted_https_origin_required",
                "future_http_execution_requires_separate_release",
                "future_response_consumption_requires_fix112_verifier",
                "response_verifier_fix112_required",
                "response_content_sha256_verification_required",
                "server_authorization_remains_authoritative",
                "future_ui_presentation_requires_separate_release",
                "future_navigation_requires_separate_release"
            ).all { x.optBoolean(it) } ||
            x.optBoolean("auth_secret_in_executor_admission", true) ||
            x.optBoolean("auth_material_resolution_enabled", true) ||
            x.optBoolean("auth_injection_execution_enabled", true) ||
            x.optBoolean("network_execution_enabled", true) ||
            x.optBoolean("http_call_created", true) ||
            x.optBoolean("executor_constructs_http_client", true) ||
            x.optBoolean("executor_reads_cookie_manager", true) ||
            x.optBoolean("executor_admission_persisted", true) ||
            x.optBoolean("executor_admission_replay_allowed", true) ||
            x.optBoolean("item_click_enabled", true) ||
            x.optBoolean("item_long_click_enabled", true) ||
            x.optBoolean("navigation_enabled", true) ||
            x.optBoolean("store_detail_navigation_enabled", true) ||
            x.optBoolean("deep_link_enabled", true) ||
            x.optBoolean("external_intent_enabled", true) ||
            x.optBoolean("webview_enabled", true) ||
            x.optBoolean("route_authority_granted", true) ||
            x.optBoolean("client_authorization_granted", true) ||
            x.optBoolean("business_write_authority_changed", true) ||
            x.optBoolean("server_business_write_enabled", true) ||
            x.optBoolean("server_schema_migration_required", true) ||
            x.optBoolean("local_schema_migration_added", true) ||
            x.optBoolean("app_network_detail_fetch_enabled", true) ||
            x.optBoolean("cleartext_allowed", true) ||
            x.optBoolean("non_default_https_port_allowed", true) ||
            x.optBoolean("follow_redirects", true) ||
            x.optBoolean("follow_ssl_redirects", true) ||
            x.optBoolean("implicit_retry_enabled", true) ||
            x.optBoolean("retry_on_connection_failure", true) ||
            x.optBoolean("request_body_allowed", true) ||
            x.optInt("local_db_version") != 17 ||
            x.optInt("fully_certified_module_count") != 0 ||
            x.optInt("single_order_live_certified") != 0 ||
            x.optInt("bounded_batch_live_certified") != 0 ||
            x.optString("production_write_authority") != "FIX48_EXACT_SINGLE_ORDER_ONLY" ||
            x.optString("sync_supervisor") != "FIX53_ONLY" ||
            x.optString("v25_provenance") !=
                "REVIEW_REQUIRED_MANUAL_RECONCILIATION_ONLY"
        ) {
            // Reached when any check above fails. Required flags in the array are read with
            // optBoolean's default of false, so a required flag that is absent also lands here.
            return false
        }
        return true
    }

    /**
     * Returns the validated policy for userId, or null in any of these cases: the id is not
     * positive, the domain does not hold exactly one active record, the row does not match, or its
     * payload is unparsable or fails validateSelf.
     */
    fun active(context: Context, userId: Long): JSONObject? {
        if (userId <= 0L || UserLocalDataCoreR617Fix18.activeRecordCount(
                context,
                userId,
                POLICY_TRANSPORT_DOMAIN
            ) != 1L
        ) return null
        // Fetches up to two rows so that a second row, if one appears, makes singleOrNull return
        // null instead of quietly picking the first.
        val row = UserLocalDataCoreR617Fix18.activeRecords(
            context,
            userId,
            domain = POLICY_TRANSPORT_DOMAIN,
            limit = 2
        ).singleOrNull() ?: return null
        // Only a live row with store id 0 and the canonical key is accepted. For example, a row
        // under the right domain but with storeId 5 yields null.
        if (row.deleted || row.storeId != 0L || row.canonicalKey != POLICY_CANONICAL_KEY) {
            return null
        }
        // runCatching turns a malformed payload into null instead of an exception, and takeIf
        // drops a parsed object that fails validateSelf.
        return runCatching { JSONObject(row.payloadJson) }
            .getOrNull()
            ?.takeIf { validateSelf(it) }
    }
}
