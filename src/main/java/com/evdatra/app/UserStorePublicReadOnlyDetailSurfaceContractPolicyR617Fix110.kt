/*
 * Checks that a JSON policy record matches a fixed store detail contract, and loads a user's
 * stored copy of that record. The manifest entry points pull the nested policy object and pass it
 * to validateSelf. validateSelf rejects on the first mismatch: identity constants, hashes,
 * required-true flags, required-false flags, ordered table and field lists, then closing scalars.
 * active reads the user's local records for the policy domain, demands exactly one, parses its
 * payload and returns it only if validateSelf accepts it.
 */
package com.evdatra.app

import android.content.Context

import org.json.JSONObject

object UserStorePublicReadOnlyDetailSurfaceContractPolicyR617Fix110 {
    const val CONTRACT = "yoren.app.super_app.store_public_read_only_detail_surface_contract.fix110.v1"
    const val STAGE = "R617-FIX110"
    const val SCHEMA_VERSION = 110
    const val EXPECTED_APP_VERSION_CODE = 670
    const val POLICY_TRANSPORT_DOMAIN = "fix110:store_public_read_only_detail_surface_contract_policy"
    /**
     * Holds the same string as POLICY_TRANSPORT_DOMAIN, and active compares the record's canonical
     * key against that string.
     */
    const val POLICY_CANONICAL_KEY = "$POLICY_TRANSPORT_DOMAIN"
    const val POLICY_REVISION_SHA256 = "b0e09b70e593c13c234448541dfd6468fec9c9b36c0b3f799174f71d2f3cbe01"
    const val SOURCE_FIX109_POLICY_REVISION_SHA256 = "e918bd015e4b8e9be4599a5e9296f9b0865d1feb6eb9bd736c7f1be0eb2288de"
    const val FRESH_SERVER_ZIP_SHA256 = "2f54063f06058c785c2303e717e71c2c5b9111d42db736e666a45162bb13e15e"
    const val FRESH_SQL_GZIP_SHA256 = "c4e924d8bb63951888fb143e98607e5898fff5b0fd932ab37bb9ec87f8eacefe"
    const val FRESH_SOURCE_FINGERPRINT_SHA256 = "a33f08602c6407fa408dd8510395d1f488062c7a459bc3438282199eb65f281c"
    const val FRESH_SCHEMA_FINGERPRINT_SHA256 = "ad0bc2540f4103a03e534720d4ddca69ec19156faae894cc71a3350731f842d5"
    /**
     * These field lists are compared element by element and in order by validateSelf, so
     * reordering an entry here changes which manifests pass.
     */
    val STORE_FIELDS = listOf("id","name","slug","description","avatar","cover_image","category","address","lat","lng","shipping_enabled","status","rating_avg","rating_count","updated_at")
    val PRODUCT_FIELDS = listOf("id","store_id","name","kind","category_id","description","price","original_price","show_compare_price","image","status","badge_type","is_featured","featured_rank","created_at","updated_at","product_image_visible")
    val VARIANT_FIELDS = listOf("id","store_id","product_id","variant_label","attributes_json","price_delta","price_override","sort_order","status","updated_at")

    /**
     * Both manifest entry points read the same nested key and behave identically.
     */
    fun validateManifest(m: JSONObject): Boolean = validateSelf(m.optJSONObject("store_public_read_only_detail_surface_contract_policy"))
    fun validateStoreManifest(m: JSONObject): Boolean = validateSelf(m.optJSONObject("store_public_read_only_detail_surface_contract_policy"))

    fun validateSelf(x: JSONObject?): Boolean {
        if (x == null) return false
        // optString gives an empty string and optInt gives 0 for absent keys, so a missing field
        // fails here rather than throwing.
        if (x.optString("contract") != CONTRACT || x.optString("stage") != STAGE || x.optInt("schema_version") != SCHEMA_VERSION || x.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE) return false
        // Only the hash fields are compared ignoring case, so an upper-case hex digest still
        // matches; every other string check is exact.
        if (!x.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256, true)) return false
        if (!x.optString("source_fix109_policy_revision_sha256").equals(SOURCE_FIX109_POLICY_REVISION_SHA256, true)) return false
        if (!x.optString("fresh_server_zip_sha256").equals(FRESH_SERVER_ZIP_SHA256, true)) return false
        if (!x.optString("fresh_sql_gzip_sha256").equals(FRESH_SQL_GZIP_SHA256, true)) return false
        if (!x.optString("fresh_source_fingerprint_sha256").equals(FRESH_SOURCE_FINGERPRINT_SHA256, true)) return false
        if (!x.optString("fresh_schema_fingerprint_sha256").equals(FRESH_SCHEMA_FINGERPRINT_SHA256, true)) return false
        if (x.optString("module_id") != "store_public" || x.optString("stable_selection_identity") != "stores.id" || x.optString("connectivity_policy") != "LOCAL_SNAPSHOT_DETAIL_CONTRACT_BINDING_ONLY") return false
        if (x.optString("product_detail_api_status") != "BLOCKED_PRODUCT_VARIANTS_TABLE_MISSING_AND_OPTIONAL_TABLES_ABSENT") return false
        // optBoolean defaults to false, so each of these keys must be present and true.
        for (k in listOf("read_only_detail_contract_foundation_certified","current_fix109_admission_required","selection_admission_binding_required","selection_admission_certificate_must_be_current_ram_only","current_user_required","current_projection_revalidation_required","current_local_bundle_policy_records_required","current_user_policy_scope_required","server_authorization_remains_authoritative","store_php_interactive_surface_blocked","future_navigation_requires_separate_release","future_network_read_requires_separate_release","future_server_response_content_sha256_required","future_server_request_binding_sha256_required","store_manifest_fingerprint_includes_fix110","product_detail_schema_mismatch_confirmed")) if (!x.optBoolean(k)) return false
        // Each of these flags must be explicitly false, because the default of true makes an
        // absent key count as enabled and rejects the record.
        for (k in listOf("read_only_store_detail_mode_certified","store_detail_enabled","surface_click_enabled","surface_long_click_enabled","surface_navigation_enabled","item_click_enabled","item_long_click_enabled","tracked_shared_stock_offline_enabled_by_fix110","voucher_offline_enabled_by_fix110","financial_settlement_offline_enabled_by_fix110","map_enabled","media_fetch_enabled","image_loader_enabled","external_launch_enabled","external_intent_enabled","deep_link_enabled","deep_link_dispatch_enabled","hybrid_deep_link_router_integration_enabled","wallet_app_route_enabled","route_authority_granted","native_page_replacement_enabled","webview_enabled","batch_enabled_by_fix110","automatic_sync_enabled_by_fix110","local_schema_migration_added","server_schema_migration_required","navigation_enabled","network_fetch_enabled","network_detail_fetch_enabled","new_api_endpoint_enabled","client_role_grant_enabled","client_authorization_granted","client_authorization_decision_enabled","server_business_write_enabled","inventory_native_write_enabled","module_enablement_enabled","store_php_used_as_read_only_authority")) if (x.optBoolean(k, true)) return false
        if (!validateSelfArr(x, "detail_contract_tables", listOf("stores", "products", "store_product_variants"))) return false
        if (!validateSelfArr(x, "detail_contract_missing_or_blocked_tables", listOf("product_variants", "product_addons", "product_addon_links", "product_media"))) return false
        if (!validateSelfArr(x, "store_fields", STORE_FIELDS)) return false
        if (!validateSelfArr(x, "product_fields", PRODUCT_FIELDS)) return false
        if (!validateSelfArr(x, "variant_fields", VARIANT_FIELDS)) return false
        // The closing checks need a fully certified module count of exactly 0 and a local DB
        // version of exactly 17, alongside the fixed authority strings.
        return x.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY" && x.optString("sync_supervisor") == "FIX53_ONLY" && x.optInt("fully_certified_module_count") == 0 && x.optInt("local_db_version") == 17 && x.optString("v25_provenance") == "REVIEW_REQUIRED_MANUAL_RECONCILIATION_ONLY"
    }

    /**
     * Requires an array of the same length whose entries match in order, so extra, missing or
     * reordered names fail. For example, ["products","stores","store_product_variants"] fails at
     * index 0 against the expected tables.
     */
    private fun validateSelfArr(x: JSONObject, name: String, expected: List<String>): Boolean { val a = x.optJSONArray(name) ?: return false; if (a.length() != expected.size) return false; return expected.indices.all { a.optString(it) == expected[it] } }

    fun active(context: Context, userId: Long): JSONObject? {
        // Non-positive user ids are rejected, and a count of anything but 1 returns null, so both
        // zero records and duplicate active records give no policy.
        if (userId <= 0 || UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_TRANSPORT_DOMAIN) != 1L) return null
        // Asking for up to 2 lets singleOrNull catch a duplicate that appears after the count
        // check.
        val r = UserLocalDataCoreR617Fix18.activeRecords(context, userId, domain = POLICY_TRANSPORT_DOMAIN, limit = 2).singleOrNull() ?: return null
        // The policy must be a global record (storeId 0) whose canonical key is the domain itself,
        // and it must not be marked deleted.
        if (r.deleted || r.storeId != 0L || r.canonicalKey != POLICY_TRANSPORT_DOMAIN) return null
        // A malformed payload becomes null instead of an exception.
        val x = runCatching { JSONObject(r.payloadJson) }.getOrNull() ?: return null
        // The payload is validated as the policy object directly, not under the nested key that
        // validateManifest looks up.
        return x.takeIf { validateSelf(it) }
    }
}
