/*
 * Checks that a stored or shipped JSON policy for bounded network execution matches the constants
 * on this object field for field, and loads the one stored copy of that policy for a user.
 * validateManifest and validateStoreManifest each take the nested policy object out of a larger
 * manifest and pass it to validateSelf. validateSelf returns true only when every fixed value,
 * every required-true flag and every required-false flag holds. active looks in the policy's
 * transport domain and accepts only a single non-deleted record with storeId 0 and the canonical
 * key. It parses that record's payload and returns it only if validateSelf passes, otherwise null.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object UserStorePublicReadOnlyDetailClientBoundedNetworkExecutionPolicyR617Fix115 {
    const val STAGE = "R617-FIX115"
    const val SCHEMA_VERSION = 115
    const val CONTRACT = "yoren.app.super_app.store_public_read_only_detail_client_bounded_network_execution.fix115.v1"
    const val POLICY_TRANSPORT_DOMAIN = "fix115:store_public_read_only_detail_client_bounded_network_execution_policy"
    /**
     * Resolves to the transport domain followed by ":canonical"; active rejects any record whose
     * canonicalKey differs from it.
     */
    const val POLICY_CANONICAL_KEY = "$POLICY_TRANSPORT_DOMAIN:canonical"
    /**
     * validateSelf compares this and the other two hex digests with ignoreCase, so a manifest may
     * carry them in upper or lower case.
     */
    const val POLICY_REVISION_SHA256 = "1efb87acc3ef05c0c8d5c42087703c63224d2a2904d188fe6dc69dfd7609bbe5"
    const val SOURCE_FIX114_POLICY_REVISION_SHA256 = "0ed561ba930e0a7c8a0ec5fe5d0f6a954b74f0baec07448f00bf7af174a08cb7"
    const val FIX114_HANDOFF_SHA256 = "682328cb6a75a870d8d7a324744011716c355ff55e0b1d08b3f6ce66452d1f5d"
    const val EXPECTED_APP_VERSION_CODE = 670
    const val ENDPOINT = "/api/app_store_public_read_only_detail_fix111.php"
    const val METHOD = "GET"
    const val JWT_COOKIE_NAME = "lk_jwt"
    const val JWT_COOKIE_MAX_BYTES = 8192
    const val SESSION_FINGERPRINT_ALGORITHM = "FIX115-JWT-SESSION-FINGERPRINT-SHA256-V1"
    /**
     * validateSelf reads these three timeouts with optLong, so the manifest must hold exactly
     * 8000, 5000 and 12000 milliseconds.
     */
    const val READ_TIMEOUT_MS = 8_000L
    const val CONNECT_TIMEOUT_MS = 5_000L
    const val CALL_TIMEOUT_MS = 12_000L
    /**
     * This is 1,048,576 bytes, that is 1024 × 1024, and the manifest value must match it exactly.
     */
    const val MAX_RESPONSE_BYTES = 1_048_576
    /**
     * The same value must appear under both executor_generated_accept_encoding and
     * content_encoding_required.
     */
    const val EXECUTOR_GENERATED_ACCEPT_ENCODING = "identity"

    /**
     * Both manifest entry points read the same key and give the same answer for the same manifest;
     * an absent or non-object entry reaches validateSelf as null and fails.
     */
    fun validateManifest(m: JSONObject): Boolean = validateSelf(
        m.optJSONObject("store_public_read_only_detail_client_bounded_network_execution_policy")
    )

    fun validateStoreManifest(m: JSONObject): Boolean = validateSelf(
        m.optJSONObject("store_public_read_only_detail_client_bounded_network_execution_policy")
    )

    fun validateSelf(x: JSONObject?): Boolean {
        if (x == null) return false
        // A missing key reads as an empty string or 0, which never equals these non-empty
        // constants, so every field here must be present. Both method and http_method must be GET.
        if (x.optString("stage") != STAGE ||
            x.optInt("schema_version") != SCHEMA_VERSION ||
            x.optString("contract") != CONTRACT ||
            x.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE ||
            !x.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256, true) ||
            !x.optString("source_fix114_policy_revision_sha256").equals(
                SOURCE_FIX114_POLICY_REVISION_SHA256,
                true,
            ) ||
            x.optString("fix114_source_continuity") !=
            "EXACT_CANONICAL_FIX114_HANDOFF_SHA256_VERIFIED" ||
            !x.optString("fix114_handoff_sha256").equals(FIX114_HANDOFF_SHA256, true) ||
            x.optString("endpoint") != ENDPOINT ||
            x.optString("method") != METHOD ||
            x.optString("http_method") != METHOD ||
            x.optString("jwt_cookie_name") != JWT_COOKIE_NAME ||
            x.optInt("jwt_cookie_max_bytes") != JWT_COOKIE_MAX_BYTES ||
            x.optString("session_fingerprint_algorithm") != SESSION_FINGERPRINT_ALGORITHM ||
            x.optLong("connect_timeout_ms") != CONNECT_TIMEOUT_MS ||
            x.optLong("read_timeout_ms") != READ_TIMEOUT_MS ||
            x.optLong("call_timeout_ms") != CALL_TIMEOUT_MS ||
            x.optInt("max_response_bytes") != MAX_RESPONSE_BYTES ||
            x.optString("executor_generated_accept_encoding") != EXECUTOR_GENERATED_ACCEPT_ENCODING ||
            x.optString("content_encoding_required") != EXECUTOR_GENERATED_ACCEPT_ENCODING ||
            x.optString("content_type_required_prefix") != "application/json" ||
            x.optString("auth_header_name") != "Cookie" ||
            x.optString("auth_injection_mode") !=
            "EPHEMERAL_SINGLE_JWT_COOKIE_EXECUTION_STACK_ONLY" ||
            x.optString("ambiguous_outcome_policy") !=
            "NO_IMPLICIT_RETRY_DISCARD_EXECUTION_CHAIN_REQUIRE_FRESH_FIX112_CHAIN"
        ) return false

        // optBoolean without a default gives false for a missing key, so each of these flags must
        // be present and true.
        listOf(
            "current_fix114_executor_admission_required",
            "exact_fix114_profile_binding_required",
            "one_shot_fix114_executor_admission_consumption_required",
            "current_fix112_transport_admission_required",
            "one_shot_fix112_transport_consumption_required",
            "exact_fix111_endpoint_required",
            "shared_auth_context_fingerprint_required",
            "session_fingerprint_must_match_resolved_jwt",
            "exact_jwt_cookie_name_required",
            "server_authorization_remains_authoritative",
            "trusted_https_origin_required",
            "dedicated_ephemeral_http_client_required",
            "executor_constructs_http_client",
            "jwt_cookie_only_injection_required",
            "jwt_cookie_duplicate_rejected",
            "response_verification_before_semantic_consumption_required",
            "verified_payload_only_returned",
            "response_size_hard_bound_required",
            "response_content_sha256_verification_required",
            "strict_utf8_response_required",
            "network_execution_enabled",
            "http_call_created",
            "executor_reads_cookie_manager",
            "auth_material_resolution_enabled",
            "auth_injection_execution_enabled",
            "fix112_response_verifier_required",
            "bounded_get_network_execution_foundation_certified",
            "future_ui_presentation_requires_separate_release",
            "future_navigation_requires_separate_release",
        ).forEach { if (!x.optBoolean(it)) return false }

        // The default of true makes an absent flag count as enabled and reject the policy; only an
        // explicit false passes.
        listOf(
            "implicit_retry_enabled",
            "unverified_response_consumption_allowed",
            "raw_response_body_returned",
            "raw_response_body_persisted",
            "raw_auth_material_returned",
            "raw_auth_material_persisted",
            "raw_auth_material_logged",
            "auth_secret_in_result",
            "ui_network_detail_fetch_enabled",
            "store_detail_navigation_enabled",
            "deep_link_enabled",
            "external_intent_enabled",
            "webview_enabled",
            "cookie_jar_enabled",
            "authenticator_enabled",
            "proxy_authenticator_enabled",
            "authorization_header_enabled",
            "set_cookie_persistence_enabled",
            "full_cookie_header_forwarding_enabled",
            "cleartext_allowed",
            "non_default_https_port_allowed",
            "follow_redirects",
            "follow_ssl_redirects",
            "retry_on_connection_failure",
            "request_body_allowed",
            "client_authorization_granted",
            "route_authority_granted",
            "business_write_authority_changed",
            "navigation_enabled",
            "item_click_enabled",
            "item_long_click_enabled",
            "server_business_write_enabled",
            "server_schema_migration_required",
            "local_schema_migration_added",
        ).forEach { if (x.optBoolean(it, true)) return false }

        // optInt returns 0 for a missing key, so the three count fields pass when absent.
        // local_db_version must be present and equal 17, and the three strings must match exactly.
        return x.optInt("local_db_version") == 17 &&
            x.optInt("fully_certified_module_count") == 0 &&
            x.optInt("single_order_live_certified") == 0 &&
            x.optInt("bounded_batch_live_certified") == 0 &&
            x.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY" &&
            x.optString("sync_supervisor") == "FIX53_ONLY" &&
            x.optString("v25_provenance") == "REVIEW_REQUIRED_MANUAL_RECONCILIATION_ONLY"
    }

    fun active(context: Context, userId: Long): JSONObject? {
        // Rejects a non-positive user id before any storage call, then requires the domain's
        // active record count to be exactly 1.
        if (userId <= 0L || UserLocalDataCoreR617Fix18.activeRecordCount(
                context,
                userId,
                POLICY_TRANSPORT_DOMAIN,
            ) != 1L
        ) return null

        val records = UserLocalDataCoreR617Fix18.activeRecords(
            context,
            userId,
            null,
            POLICY_TRANSPORT_DOMAIN,
            2,
        )
        // singleOrNull gives null for an empty list or for more than one record, so a duplicate
        // found here also yields null even after the count check.
        val r = records.singleOrNull() ?: return null

        // Only a live global record passes: a record that is deleted, has any storeId other than
        // 0, or has a non-canonical key returns null.
        if (r.deleted ||
            r.storeId != 0L ||
            r.canonicalKey != POLICY_CANONICAL_KEY
        ) return null

        // runCatching turns malformed payload JSON into null, and takeIf drops parsed JSON that
        // fails validateSelf. A caller therefore gets either a fully validated policy or null.
        return runCatching { JSONObject(r.payloadJson) }.getOrNull()
            ?.takeIf { validateSelf(it) }
    }
}
