/*
 * Validates a stored JSON policy object for a read-transport admission against fixed constants,
 * flags and ordered string lists, and loads it for a user from local records. active reads exactly
 * one record under POLICY_TRANSPORT_DOMAIN through UserLocalDataCoreR617Fix18 and parses it. It
 * returns the object only if validateSelf passes, and null otherwise. validateSelf relies on
 * validateSelfArr for the list fields, which must match the in-code lists element by element and
 * in order. Nothing is cached, so each call reads and checks afresh.
 */
package com.evdatra.app

import android.content.Context

import org.json.JSONObject

/**
 * Every constant and list here is an exact expected value for one field of the stored policy, and
 * a payload that differs in any of them is rejected.
 */
object UserStorePublicReadOnlyDetailClientReadTransportAdmissionPolicyR617Fix112 {
    const val STAGE = "R617-FIX112"
    const val SCHEMA_VERSION = 112
    const val CONTRACT =
        "yoren.app.super_app.store_public_read_only_detail_client_read_transport_admission.fix112.v1"
    const val POLICY_CANONICAL_KEY = "fix112:store_public_read_only_detail_client_read_transport_admission_policy:canonical"
    const val POLICY_TRANSPORT_DOMAIN = "fix112:store_public_read_only_detail_client_read_transport_admission_policy"
    const val EXPECTED_APP_VERSION_CODE = 670
    const val SOURCE_FIX111_POLICY_REVISION_SHA256 = "9326a14c2a641ad2a00440c8ca3b4f418acbcc49416d8beb8afc746c9010cd56"
    const val POLICY_REVISION_SHA256 = "71da7253a8909ff5ae92b9e727ed144905c0b1739f05cf59781cd9a5e6354ef5"
    const val ENDPOINT = "/api/app_store_public_read_only_detail_fix111.php"
    const val METHOD = "GET"
    /**
     * 30L * 1000L is 30_000 ms, and the stored transport_admission_max_age_ms must equal it
     * exactly.
     */
    const val MAX_AGE_MS = 30L * 1000L
    const val TRANSPORT_ADMISSION_BINDING_ALGORITHM =
        "FIX112-CLIENT-READ-TRANSPORT-ADMISSION-V1"
    /**
     * Expected content of query_allowlist, which is an array holding only store_id.
     */
    val QUERY_ALLOWLIST = listOf("store_id")
    /**
     * Header names are compared in this exact order and count. Reordering or adding an entry here
     * therefore also requires the stored array to change in step.
     */
    val ADMISSION_BOUND_HEADER_NAMES = listOf(
        "X-Yoren-FIX111-Contract",
        "X-LK24H-App-Version",
        "X-Yoren-Bound-User-Id",
        "X-Yoren-FIX110-Detail-Contract-SHA256",
        "X-Yoren-FIX110-Projection-SHA256",
        "X-Yoren-FIX110-Source-Content-SHA256",
        "X-Yoren-FIX110-Selection-SHA256",
        "X-Yoren-FIX110-Admission-SHA256",
        "X-Yoren-FIX110-Closure-SHA256",
        "X-Yoren-FIX111-Request-Binding-SHA256"
    )
    /**
     * Compared in order against response_top_level_fields. The list only has to match the stored
     * policy, and it is not applied to any response in this object.
     */
    val RESPONSE_TOP_LEVEL_FIELDS = listOf(
        "ok",
        "contract",
        "stage",
        "schema_version",
        "read_only",
        "server_user_id",
        "store_id",
        "request_binding_sha256",
        "response_content_sha256",
        "content",
        "business_write_authority_changed",
        "navigation_authorized",
        "item_click_authorized",
        "production_write_authority",
        "sync_supervisor"
    )
    /**
     * Equals 1024 × 1024 bytes and is matched exactly against max_response_bytes.
     */
    const val MAX_RESPONSE_BYTES = 1_048_576

    /**
     * Pulls the nested policy object by key. A missing or non-object value becomes null, which
     * validateSelf rejects.
     */
    fun validateManifest(m: JSONObject): Boolean {
        return validateSelf(m.optJSONObject("store_public_read_only_detail_client_read_transport_admission_policy"))
    }

    /**
     * Uses the same key and the same check as validateManifest.
     */
    fun validateStoreManifest(m: JSONObject): Boolean {
        return validateSelf(m.optJSONObject("store_public_read_only_detail_client_read_transport_admission_policy"))
    }

    /**
     * Passes only when each scalar field equals its constant, each of the four arrays matches
     * exactly, each required flag is true and each forbidden flag is present and false. Required
     * flags use optBoolean's default of false, so leaving one out fails the check.
     */
    fun validateSelf(x: JSONObject?): Boolean {
        // A null from an absent nested object fails here before any field is read.
        if (x == null) return false
        // Flags that must be false are read with a default of true, so a missing flag fails validation.
        if (x.optString("stage") != STAGE ||
            x.optInt("schema_version") != SCHEMA_VERSION ||
            x.optString("contract") != CONTRACT ||
            x.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE ||
            !x.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256, true) ||
            !x.optString("source_fix111_policy_revision_sha256")
                .equals(SOURCE_FIX111_POLICY_REVISION_SHA256, true) ||
            x.optString("endpoint") != ENDPOINT ||
            x.optString("method") != METHOD ||
            x.optLong("transport_admission_max_age_ms") != MAX_AGE_MS ||
            x.optInt("max_response_bytes") != MAX_RESPONSE_BYTES ||
            x.optString("transport_admission_binding_algorithm") != TRANSPORT_ADMISSION_BINDING_ALGORITHM ||
            x.optString("response_content_hash_source") != "EXACT_RAW_CONTENT_JSON_SLICE_UTF8" ||
            !validateSelfArr(x, "query_allowlist", QUERY_ALLOWLIST) ||
            !validateSelfArr(x, "admission_bound_header_names", ADMISSION_BOUND_HEADER_NAMES) ||
            !validateSelfArr(x, "response_top_level_fields", RESPONSE_TOP_LEVEL_FIELDS) ||
            !validateSelfArr(x, "response_content_fields", listOf("store", "products", "variants")) ||
            !arrayOf(
                "client_transport_admission_foundation_certified",
                "current_fix111_request_admission_required",
                "exact_fix111_endpoint_required",
                "exact_method_required",
                "exact_header_binding_required",
                "exact_query_allowlist_required",
                "response_schema_verifier_defined",
                "response_content_sha256_verification_required",
                "session_fingerprint_sha256_required",
                "shared_auth_context_fingerprint_required",
                "stale_transport_admission_rejected",
                "one_shot_consumption_required",
                "auth_secret_owned_by_shared_network_layer",
                "server_authorization_remains_authoritative",
                "future_network_execution_requires_separate_release",
                "future_ui_presentation_requires_separate_release",
                "future_navigation_requires_separate_release"
            ).all { x.optBoolean(it) } ||
            x.optBoolean("raw_cookie_accepted", true) ||
            x.optBoolean("raw_token_accepted", true) ||
            x.optBoolean("raw_session_secret_accepted", true) ||
            x.optBoolean("implicit_retry_enabled", true) ||
            x.optBoolean("app_network_detail_fetch_enabled", true) ||
            x.optBoolean("network_execution_enabled", true) ||
            x.optBoolean("item_click_enabled", true) ||
            x.optBoolean("item_long_click_enabled", true) ||
            x.optBoolean("navigation_enabled", true) ||
            x.optBoolean("store_detail_navigation_enabled", true) ||
            x.optBoolean("deep_link_enabled", true) ||
            x.optBoolean("external_intent_enabled", true) ||
            x.optBoolean("webview_enabled", true) ||
            x.optBoolean("route_authority_granted", true) ||
            x.optBoolean("client_authorization_granted", true) ||
            x.optBoolean("server_business_write_enabled", true) ||
            x.optBoolean("server_schema_migration_required", true) ||
            x.optBoolean("local_schema_migration_added", true) ||
            x.optBoolean("business_write_authority_changed", true) ||
            x.optInt("max_products") != 100 ||
            x.optInt("max_variants") != 500 ||
            x.optInt("local_db_version") != 17 ||
            x.optInt("fully_certified_module_count") != 0 ||
            x.optInt("single_order_live_certified") != 0 ||
            x.optInt("bounded_batch_live_certified") != 0 ||
            x.optString("production_write_authority") != "FIX48_EXACT_SINGLE_ORDER_ONLY" ||
            x.optString("sync_supervisor") != "FIX53_ONLY" ||
            x.optString("v25_provenance") !=
                "REVIEW_REQUIRED_MANUAL_RECONCILIATION_ONLY" ||
            x.optString("fix111_source_continuity") !=
                "EXACT_CANONICAL_FIX111_ARTIFACT_SHA256_VERIFIED"
        ) return false
        return true
    }

    /**
     * Checks a named array against expected: it must have the same length and the same string at
     * each index. For QUERY_ALLOWLIST, an array holding only store_id passes. An array of store_id
     * and page fails the length check, and an absent key fails at optJSONArray.
     */
    private fun validateSelfArr(x: JSONObject, name: String, expected: List<String>): Boolean {
        val a = x.optJSONArray(name) ?: return false
        if (a.length() != expected.size) return false
        // Compares by optString at each index, so a header array with two names swapped fails at
        // the first swapped position.
        for (i in expected.indices) if (a.optString(i) != expected[i]) return false
        return true
    }

    /**
     * Returns the validated policy for a positive userId whose domain holds exactly one active
     * record, and null otherwise.
     */
    fun active(context: Context, userId: Long): JSONObject? {
        if (userId <= 0L || UserLocalDataCoreR617Fix18.activeRecordCount(
                context,
                userId,
                POLICY_TRANSPORT_DOMAIN
            ) != 1L
        ) return null
        // limit = 2 lets a second row come back, so singleOrNull returns null rather than picking
        // one of several.
        val row = UserLocalDataCoreR617Fix18.activeRecords(
            context,
            userId,
            domain = POLICY_TRANSPORT_DOMAIN,
            limit = 2
        ).singleOrNull() ?: return null
        // A deleted row, a nonzero storeId or any canonical key other than POLICY_CANONICAL_KEY
        // yields null.
        if (row.deleted || row.storeId != 0L || row.canonicalKey != POLICY_CANONICAL_KEY) return null
        // A payload that is not valid JSON becomes null through runCatching, and a parsed one that
        // fails validateSelf is dropped by takeIf.
        return runCatching { JSONObject(row.payloadJson) }
            .getOrNull()
            ?.takeIf { validateSelf(it) }
    }
}
