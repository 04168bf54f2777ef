/*
 * Decides whether a read-admission policy given as JSON matches an exact contract compiled into
 * the app, and loads such a policy for a user from local storage. validateSelf checks identity
 * strings, hashes compared ignoring case, flags that must be true or false, ordered field lists
 * and fixed limits, and returns false at the first mismatch. The two manifest entry points take
 * the nested policy object and pass it to validateSelf. active reads the one stored record for the
 * user and returns its parsed payload only when it passes the same check, so callers get either a
 * fully matching policy or null.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

/** Fix 111: exact policy contract validation plus a strict local policy reader. */
internal object UserStorePublicReadOnlyDetailServerReadAdmissionPolicyR617Fix111 {
    const val CONTRACT = "yoren.app.super_app.store_public_read_only_detail_server_read_admission.fix111.v1"
    const val STAGE = "R617-FIX111"
    const val SCHEMA_VERSION = 111
    const val EXPECTED_APP_VERSION_CODE = 670
    const val POLICY_REVISION_SHA256 = "9326a14c2a641ad2a00440c8ca3b4f418acbcc49416d8beb8afc746c9010cd56"
    const val SOURCE_FIX110_POLICY_REVISION_SHA256 = "b0e09b70e593c13c234448541dfd6468fec9c9b36c0b3f799174f71d2f3cbe01"
    const val FRESH_SOURCE_FINGERPRINT_SHA256 = "0b64a3ea36677a2f4dafe8f03a828ba91ba11e0c3abd7e93923e30bb0a7811a4"
    const val FRESH_SCHEMA_FINGERPRINT_SHA256 = "864c3c9275c3d89c837ee512b0a885fb507426e5a2f85bcfd944d0d05e561853"
    const val POLICY_CANONICAL_KEY = "fix111:store_public_read_only_detail_server_read_admission_policy"
    const val POLICY_TRANSPORT_DOMAIN = POLICY_CANONICAL_KEY
    const val ENDPOINT = "/api/app_store_public_read_only_detail_fix111.php"
    const val BOUND_USER_HEADER = "X-Yoren-Bound-User-Id"
    const val REQUEST_BINDING_HEADER = "X-Yoren-FIX111-Request-Binding-SHA256"
    const val REQUEST_BINDING_ALGORITHM = "FIX111-DETAIL-READ-BINDING-V1"
    /**
     * validateSelfArray compares these field lists by exact order and length, so reordering an
     * entry here changes which policies are accepted.
     */
    val STORE_FIELDS = listOf("id", "name", "slug", "description", "avatar", "cover_image", "category", "address", "lat", "lng", "shipping_enabled", "status", "rating_avg", "rating_count", "updated_at")
    val PRODUCT_FIELDS = listOf("id", "store_id", "name", "kind", "category_id", "description", "price", "original_price", "show_compare_price", "image", "status", "badge_type", "is_featured", "featured_rank", "created_at", "updated_at", "product_image_visible")
    val VARIANT_FIELDS = listOf("id", "store_id", "product_id", "variant_label", "attributes_json", "price_delta", "price_override", "sort_order", "status", "updated_at")

    /**
     * A missing nested object gives null, which validateSelf rejects.
     */
    fun validateManifest(m: JSONObject) = validateSelf(m.optJSONObject("store_public_read_only_detail_server_read_admission_policy"))
    fun validateStoreManifest(m: JSONObject) = validateSelf(m.optJSONObject("store_public_read_only_detail_server_read_admission_policy"))

    fun validateSelf(x: JSONObject?): Boolean {
        // Absent string keys read as empty and absent integers as 0, so they fail these equality
        // checks.
        if (x == null || x.optString("contract") != CONTRACT || x.optString("stage") != STAGE ||
            x.optInt("schema_version") != SCHEMA_VERSION || x.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE ||
            !x.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256, true) ||
            !x.optString("fix110_policy_revision_sha256").equals(SOURCE_FIX110_POLICY_REVISION_SHA256, true) ||
            !x.optString("fresh_source_fingerprint_sha256").equals(FRESH_SOURCE_FINGERPRINT_SHA256, true) ||
            !x.optString("fresh_schema_fingerprint_sha256").equals(FRESH_SCHEMA_FINGERPRINT_SHA256, true) ||
            x.optString("endpoint") != ENDPOINT || x.optString("server_auth_function") != "require_login" ||
            x.optString("overflow_policy") != "FAIL_CLOSED_413_NO_TRUNCATION") return false
        // Each of these flags must be present and true, because optBoolean defaults a missing key
        // to false and that rejects the policy.
        listOf("server_read_runtime_enabled", "app_server_read_request_admission_enabled", "bound_user_must_equal_server_user", "server_resolved_user_required", "new_read_only_api_endpoint_enabled", "read_only_transaction_required", "store_id_positive_required", "response_content_sha256_required", "server_authorization_remains_authoritative").forEach { if (!x.optBoolean(it)) return false }
        // Each of these flags must be present and false: the default of true makes a missing key
        // reject the policy, and so does a value of true.
        listOf("app_network_detail_fetch_enabled", "store_detail_navigation_enabled", "item_click_enabled", "item_long_click_enabled", "navigation_enabled", "deep_link_enabled", "route_authority_granted", "webview_enabled", "automatic_sync_enabled_by_fix111", "batch_enabled_by_fix111", "voucher_offline_enabled_by_fix111", "tracked_shared_stock_offline_enabled_by_fix111", "financial_settlement_offline_enabled_by_fix111", "server_business_write_enabled", "client_authorization_granted", "client_lineage_grants_authority", "client_user_id_grants_authority", "business_write_authority_changed", "server_schema_migration_required", "local_schema_migration_added", "module_enablement_enabled").forEach { if (x.optBoolean(it, true)) return false }
        if (!validateSelfArray(x, "allowed_methods", listOf("GET")) || !validateSelfArray(x, "query_allowlist", listOf("store_id")) || !validateSelfArray(x, "store_fields", STORE_FIELDS) || !validateSelfArray(x, "product_fields", PRODUCT_FIELDS) || !validateSelfArray(x, "variant_fields", VARIANT_FIELDS)) return false
        // Limits and authority labels must match exactly, so a max_products of 99 or 101 returns
        // false.
        return x.optInt("max_products") == 100 && x.optInt("max_variants") == 500 && x.optInt("max_response_bytes") == 1048576 && x.optInt("fully_certified_module_count") == 0 && x.optInt("local_db_version") == 17 && x.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY" && x.optString("sync_supervisor") == "FIX53_ONLY" && x.optString("v25_provenance") == "REVIEW_REQUIRED_MANUAL_RECONCILIATION_ONLY"
    }

    /**
     * A missing or non-array value returns false.
     */
    private fun validateSelfArray(x: JSONObject, name: String, expected: List<String>): Boolean {
        val a = x.optJSONArray(name) ?: return false
        // For example, expected [GET] against [GET, POST] fails on length, and [store_id] against
        // [storeid] fails on content.
        return a.length() == expected.size && expected.indices.all { a.optString(it) == expected[it] }
    }

    fun active(context: Context, userId: Long): JSONObject? {
        // Non-positive user ids, and any count other than exactly one stored policy, return null
        // before records are read.
        if (userId <= 0 || UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_CANONICAL_KEY) != 1L) return null
        // Asking for up to two records lets singleOrNull return null when more than one comes back
        // despite the count.
        val r = UserLocalDataCoreR617Fix18.activeRecords(context, userId, transportDomain = POLICY_CANONICAL_KEY, limit = 2).singleOrNull() ?: return null
        // POLICY_TRANSPORT_DOMAIN holds the same string as POLICY_CANONICAL_KEY, so the record's
        // key must equal the key it was queried by. Deleted records and records with a nonzero
        // storeId are refused.
        if (r.deleted || r.storeId != 0L || r.canonicalKey != POLICY_TRANSPORT_DOMAIN) return null
        // Unparseable JSON becomes null through runCatching, and parsed payloads are returned only
        // if validateSelf accepts them.
        return runCatching { JSONObject(r.payloadJson) }.getOrNull()?.takeIf(::validateSelf)
    }
}
