/*
 * Checks a network preflight policy JSON object against fixed request settings: endpoint, GET
 * method, timeouts, a response size cap, auth injection labels, and ordered lists of query
 * parameters, header names and cancellation triggers. It also loads the single stored copy of the
 * policy for a user. validateSelf runs its checks in order and returns false at the first
 * mismatch, and it hands the three lists to validateStringArray. active applies the same record
 * filters as the FIX117 policy object and accepts a stored payload only if validateSelf passes.
 * The object only compares values; nothing in it opens a connection.
 */
package com.evdatra.app

import android.content.Context

import org.json.JSONObject

object UserStorePublicReadOnlyDetailClientNetworkExecutionPreflightPolicyR617Fix113 {
    const val STAGE = "R617-FIX113"
    const val CONTRACT = "yoren.app.super_app.store_public_read_only_detail_client_network_execution_preflight.fix113.v1"
    const val SCHEMA_VERSION = 113
    const val EXPECTED_APP_VERSION_CODE = 670
    /**
     * Must match preflight_max_age_ms exactly; validateSelf also requires parent_fix112_max_age_ms
     * to be 30,000, which has no constant here.
     */
    const val PREFLIGHT_MAX_AGE_MS = 10_000L
    const val ENDPOINT = "/api/app_store_public_read_only_detail_fix111.php"
    const val METHOD = "GET"
    /**
     * The three timeouts, 5,000, 8,000 and 12,000 ms, are each compared for exact equality with
     * the policy's values.
     */
    const val CONNECT_TIMEOUT_MS = 5_000L
    const val READ_TIMEOUT_MS = 8_000L
    const val CALL_TIMEOUT_MS = 12_000L
    /**
     * 1024 * 1024 = 1,048,576 bytes; the policy's max_response_bytes must hold this exact number.
     */
    const val MAX_RESPONSE_BYTES = 1024 * 1024
    const val POLICY_TRANSPORT_DOMAIN = "fix113:store_public_read_only_detail_client_network_execution_preflight_policy"
    const val POLICY_CANONICAL_KEY = "$POLICY_TRANSPORT_DOMAIN:canonical"
    const val SOURCE_FIX112_POLICY_REVISION_SHA256 = "71da7253a8909ff5ae92b9e727ed144905c0b1739f05cf59781cd9a5e6354ef5"
    const val PREFLIGHT_BINDING_ALGORITHM = "FIX113-CLIENT-NETWORK-EXECUTION-PREFLIGHT-V1"
    const val AUTH_SOURCE_AUDIT = "ANDROID_WEBVIEW_COOKIE_MANAGER_FIRST_PARTY_SESSION"
    const val AUTH_INJECTION_TARGET = "OKHTTP_REQUEST_BUILDER_COOKIE_HEADER"
    const val AUTH_INJECTION_MODE = "EPHEMERAL_FUTURE_EXECUTOR_STACK_FRAME_ONLY"
    const val POLICY_REVISION_SHA256 = "eb2aebb1d633e0561aa391b4f9a29d590dc932b453869b3fb5f40872f081685c"
    /**
     * These three lists are compared with the policy's arrays in order, so the same names in
     * another order fail validation.
     */
    val QUERY_ALLOWLIST = listOf("store_id")
    val NON_SECRET_HEADER_NAMES = listOf("Accept", "Cache-Control", "X-Yoren-FIX111-Contract", "X-LK24H-App-Version", "X-Yoren-Bound-User-Id", "X-Yoren-FIX110-Detail-Contract-SHA256", "X-Yoren-FIX110-Projection-SHA256", "X-Yoren-FIX110-Source-Content-SHA256", "X-Yoren-FIX110-Selection-SHA256", "X-Yoren-FIX110-Admission-SHA256", "X-Yoren-FIX110-Closure-SHA256", "X-Yoren-FIX111-Request-Binding-SHA256")
    val CANCELLATION_TRIGGERS = listOf("USER_ID_CHANGE", "SESSION_FINGERPRINT_CHANGE", "AUTH_CONTEXT_FINGERPRINT_CHANGE", "FIX112_PARENT_CHANGE", "FIX111_PARENT_CHANGE", "POLICY_DRIFT", "TTL_EXPIRED")

    fun validateManifest(m: JSONObject): Boolean = validateSelf(m.optJSONObject("store_public_read_only_detail_client_network_execution_preflight_policy"))
    fun validateStoreManifest(m: JSONObject): Boolean = validateSelf(m.optJSONObject("store_public_read_only_detail_client_network_execution_preflight_policy"))
    fun validateSelf(x: JSONObject?): Boolean {
        if (x == null) return false
        if (x.optString("stage") != STAGE || x.optInt("schema_version") != SCHEMA_VERSION || x.optString("contract") != CONTRACT || x.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE) return false
        if (!x.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256, true) || !x.optString("source_fix112_policy_revision_sha256").equals(SOURCE_FIX112_POLICY_REVISION_SHA256, true)) return false
        // This handoff hash is compared case-sensitively, while the two revision hashes on the
        // line above ignore case.
        if (x.optString("fix112_source_continuity") != "EXACT_CANONICAL_FIX112_HANDOFF_SHA256_VERIFIED" || x.optString("fix112_handoff_sha256") != "07634538451e7411838723fee57e8fa3a7b911f1591a1381c49f90f695d24846") return false
        // optLong returns 0 for a missing key, so an absent max-age field fails, since neither
        // expected value is 0.
        if (x.optString("endpoint") != ENDPOINT || x.optString("method") != METHOD || x.optLong("preflight_max_age_ms") != PREFLIGHT_MAX_AGE_MS || x.optLong("parent_fix112_max_age_ms") != 30_000L) return false
        if (x.optLong("connect_timeout_ms") != CONNECT_TIMEOUT_MS || x.optLong("read_timeout_ms") != READ_TIMEOUT_MS || x.optLong("call_timeout_ms") != CALL_TIMEOUT_MS || x.optInt("max_response_bytes") != MAX_RESPONSE_BYTES) return false
        if (x.optString("preflight_binding_algorithm") != PREFLIGHT_BINDING_ALGORITHM || x.optString("auth_source_audit") != AUTH_SOURCE_AUDIT || x.optString("auth_injection_target") != AUTH_INJECTION_TARGET || x.optString("auth_injection_mode") != AUTH_INJECTION_MODE) return false
        // Only exact strings pass; a content type prefix of "application/json; charset=utf-8"
        // would be rejected.
        if (x.optString("ambiguous_outcome_policy") != "NO_IMPLICIT_RETRY_DISCARD_PREFLIGHT_REQUIRE_FRESH_ADMISSION" || x.optString("required_content_type_prefix") != "application/json") return false
        // For example, a cancellation_triggers array without TTL_EXPIRED has length 6 instead of 7
        // and fails.
        if (!validateStringArray(x, "query_allowlist", QUERY_ALLOWLIST) || !validateStringArray(x, "non_secret_header_names", NON_SECRET_HEADER_NAMES) || !validateStringArray(x, "cancellation_triggers", CANCELLATION_TRIGGERS)) return false
        // Every key here must be present and true; optBoolean gives false for a missing key.
        val trues = listOf("current_fix112_transport_admission_required", "current_fix111_read_admission_required", "session_fingerprint_sha256_required", "shared_auth_context_fingerprint_required", "trusted_https_origin_required", "one_shot_preflight_consumption_required", "future_executor_must_consume_preflight_once", "dedicated_future_executor_required", "existing_detail_client_reuse_prohibited", "existing_shared_network_stack_audited", "response_verifier_fix112_required", "response_content_sha256_verification_required", "raw_auth_material_must_not_be_logged", "raw_auth_material_must_not_be_persisted", "raw_auth_material_must_not_enter_fix112_evidence", "raw_auth_material_must_not_escape_injection_scope", "network_execution_preflight_foundation_certified", "future_network_execution_requires_separate_release", "future_navigation_requires_separate_release", "future_ui_presentation_requires_separate_release", "server_authorization_remains_authoritative"); for (k in trues) if (!x.optBoolean(k)) return false
        // With a default of true, any of these keys that is absent or set to true fails the
        // policy.
        val falses = listOf("preflight_contains_raw_auth_material", "preflight_reads_cookie_manager", "auth_injection_execution_enabled", "network_execution_enabled", "app_network_detail_fetch_enabled", "retry_on_connection_failure", "follow_redirects", "follow_ssl_redirects", "implicit_retry_enabled", "cleartext_allowed", "non_default_https_port_allowed", "request_body_allowed", "item_click_enabled", "item_long_click_enabled", "navigation_enabled", "store_detail_navigation_enabled", "deep_link_enabled", "external_intent_enabled", "webview_enabled", "route_authority_granted", "client_authorization_granted", "server_business_write_enabled", "server_schema_migration_required", "local_schema_migration_added", "business_write_authority_changed"); for (k in falses) if (x.optBoolean(k, true)) return false
        // Missing count fields read as 0 and pass, while local_db_version must be exactly 17.
        return x.optInt("local_db_version") == 17 && x.optInt("fully_certified_module_count") == 0 && x.optInt("single_order_live_certified") == 0 && x.optInt("bounded_batch_live_certified") == 0 && x.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY" && x.optString("sync_supervisor") == "FIX53_ONLY" && x.optString("v25_provenance") == "REVIEW_REQUIRED_MANUAL_RECONCILIATION_ONLY"
    }

    // The array under [name] must match [expected] exactly, element by element and in order.
    private fun validateStringArray(x: JSONObject, name: String, expected: List<String>): Boolean {
        // A missing key, or a value that is not an array, fails.
        val a = x.optJSONArray(name) ?: return false
        if (a.length() != expected.size) return false
        // Elements are compared as strings by position, so any differing or reordered entry
        // returns false.
        for (i in expected.indices) if (a.optString(i) != expected[i]) return false
        return true
    }
    fun active(context: Context, userId: Long): JSONObject? {
        // A positive user id and a record count of exactly 1 in this policy's domain are required
        // before anything is read.
        if (userId <= 0L || UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_TRANSPORT_DOMAIN) != 1L) return null
        // Fetching with a limit of 2 lets singleOrNull reject a second record instead of picking
        // one.
        val r = UserLocalDataCoreR617Fix18.activeRecords(context, userId, transportDomain = POLICY_TRANSPORT_DOMAIN, limit = 2).singleOrNull() ?: return null
        // A deleted record, a non-zero storeId or any other canonical key gives null.
        if (r.deleted || r.storeId != 0L || r.canonicalKey != POLICY_CANONICAL_KEY) return null
        // Parse failures and payloads that fail validateSelf both yield null.
        return runCatching { JSONObject(r.payloadJson) }.getOrNull()?.takeIf(::validateSelf)
    }
}
