/*
 * Checks that a JSON policy object matches one exact, pinned shape, and fetches the stored copy of
 * that policy for a user. validateManifest and validateStoreManifest take the nested policy object
 * out of a manifest and pass it to validateSelf. validateSelf compares fixed strings, integers,
 * hash strings, two ordered state arrays and two lists of boolean flags against the constants
 * here. active reads the user's record under POLICY_CANONICAL_KEY from UserLocalDataCoreR617Fix18,
 * parses its payload and returns it only when validateSelf accepts it. Nothing is cached, so each
 * call reads the store or the input again.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object UserStorePublicReadOnlyItemSelectionRouteAuthorityAuditPolicyR617Fix108 {
    const val STAGE = "R617-FIX108"
    const val CONTRACT = "yoren.app.super_app.store_public_read_only_item_list_item_selection_route_authority_audit.fix108.v1"
    const val SCHEMA_VERSION = 108
    const val EXPECTED_APP_VERSION_CODE = 670
    const val POLICY_CANONICAL_KEY = "fix108:store_public_read_only_item_list_item_selection_route_authority_audit_policy"
    /**
     * The transport domain reuses the canonical key string, so both name the policy by the same
     * value.
     */
    const val POLICY_TRANSPORT_DOMAIN = POLICY_CANONICAL_KEY
    const val CANONICAL_STORE_DETAIL_ROUTE = "/store.php"
    const val CANONICAL_STORE_DETAIL_QUERY_KEY = "id"
    const val POLICY_REVISION_SHA256 = "e66b501f2f32bb6d1c13f07c7115104d0eb33824de383703ff4395a66ed382a8"
    const val SOURCE_FIX107_POLICY_REVISION_SHA256 = "3c14da03cf7c24e9140c51f26df0946ba0eb6b5bb593471983be39bca54b80d2"
    const val FRESH_SERVER_ZIP_SHA256 = "2f54063f06058c785c2303e717e71c2c5b9111d42db736e666a45162bb13e15e"
    const val FRESH_SQL_GZIP_SHA256 = "c4e924d8bb63951888fb143e98607e5898fff5b0fd932ab37bb9ec87f8eacefe"
    /**
     * Both manifest entry points look up the same nested key; a missing or non-object value gives
     * null, which validateSelf rejects.
     */
    fun validateManifest(manifest: JSONObject): Boolean = validateSelf(manifest.optJSONObject("store_public_read_only_item_list_item_selection_route_authority_audit_policy"))
    fun validateStoreManifest(manifest: JSONObject): Boolean = validateSelf(manifest.optJSONObject("store_public_read_only_item_list_item_selection_route_authority_audit_policy"))

    fun validateSelf(policy: JSONObject?): Boolean {
        // Checks run from identity fields to flags and return false at the first mismatch. An
        // absent key reads as an empty string or 0, so a missing field fails every check that
        // expects a non-empty or non-zero value.
        if (policy == null || policy.optString("contract") != CONTRACT || policy.optString("stage") != STAGE || policy.optInt("schema_version") != SCHEMA_VERSION || policy.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE) return false
        // Hash fields are compared ignoring case, so an upper-case hex form of the same digest
        // still passes.
        if (!policy.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256, ignoreCase = true) || !policy.optString("source_fix107_policy_revision_sha256").equals(SOURCE_FIX107_POLICY_REVISION_SHA256, ignoreCase = true)) return false
        if (!policy.optString("fresh_server_zip_sha256").equals(FRESH_SERVER_ZIP_SHA256, ignoreCase = true) || !policy.optString("fresh_sql_gzip_sha256").equals(FRESH_SQL_GZIP_SHA256, ignoreCase = true)) return false
        if (policy.optString("module_id") != "store_public" || policy.optString("entry_binding_route") != "/stores.php" || policy.optString("connectivity_policy") != "LOCAL_SNAPSHOT_SELECTION_METADATA_ONLY") return false
        if (policy.optString("canonical_store_detail_route") != CANONICAL_STORE_DETAIL_ROUTE || policy.optString("canonical_store_detail_query_key") != CANONICAL_STORE_DETAIL_QUERY_KEY || policy.optString("stable_selection_identity") != "stores.id") return false
        if (policy.optString("future_route_status") != "BLOCKED_PENDING_READ_ONLY_DETAIL_ADMISSION" || policy.optString("product_detail_schema_status") != "BLOCKED_PRODUCT_VARIANTS_VS_STORE_PRODUCT_VARIANTS") return false
        val fresh = policy.optJSONArray("allowed_runtime_states") ?: return false
        val blocked = policy.optJSONArray("blocked_runtime_states") ?: return false
        // The allowed states must be exactly FRESH then STALE; a third entry or the reverse order
        // fails.
        if (fresh.length() != 2 || fresh.optString(0) != "FRESH" || fresh.optString(1) != "STALE") return false
        val expectedBlocked = listOf("EXPIRED", "UNKNOWN", "UNMOUNTED", "INVALID", "NO_SNAPSHOT", "UNAVAILABLE")
        // Blocked states are compared by position as well as count, so a six-entry array that
        // starts UNKNOWN, EXPIRED fails at index 0.
        if (blocked.length() != expectedBlocked.size || expectedBlocked.indices.any { blocked.optString(it) != expectedBlocked[it] }) return false
        // optBoolean defaults to false here, so each of these flags must be present and true;
        // leaving one out rejects the policy.
        listOf("authority_audit_only","read_only_selection_intent_foundation_enabled","store_manifest_fingerprint_includes_fix108","canonical_store_detail_uses_positive_numeric_store_id","canonical_store_detail_route_verified_against_fresh_source","selection_intent_ephemeral_only","selection_intent_never_grants_navigation","selection_intent_never_grants_server_authorization","selection_intent_binds_positive_store_id","selection_intent_binds_current_user","selection_intent_binds_current_projection_sha256","selection_intent_binds_current_source_content_sha256","selection_intent_is_metadata_only","server_authorization_remains_authoritative","fix48_exact_single_order_is_only_pos_business_write_path","fix53_is_only_pos_sync_orchestrator","current_user_required","current_user_policy_scope_required","fix74_store_public_registry_contains_store_php","store_php_route_identity_audited","store_php_not_certified_as_read_only_detail_surface","store_php_interactive_surface_detected","store_php_network_fetch_surface_detected","legacy_store_detail_php_not_canonical_app_route","future_route_must_be_internal_relative_path","future_route_requires_read_only_mode_or_equivalent_certified_boundary","future_route_query_generated_from_stable_store_id_only","future_detail_admission_requires_fresh_runtime_revalidation","future_detail_admission_requires_server_authorization","product_detail_schema_drift_is_blocker","current_fix107_presentation_freeze_required_for_future_activation","future_detail_admission_requires_separate_release","fix76_navigation_activation_remains_disabled","current_local_bundle_policy_records_required","fresh_server_hash_pinned","fresh_sql_hash_pinned").forEach { if (!policy.optBoolean(it)) return false }
        // Here the default is true, so each flag must be present and explicitly false; a flag that
        // is left out counts as enabled and rejects the policy.
        listOf("item_click_enabled","item_long_click_enabled","store_detail_enabled","navigation_enabled","surface_navigation_enabled","deep_link_enabled","deep_link_dispatch_enabled","external_intent_enabled","external_launch_enabled","webview_enabled","wallet_app_route_enabled","map_enabled","media_fetch_enabled","image_loader_enabled","server_business_write_enabled","inventory_native_write_enabled","local_schema_migration_added","server_schema_migration_required","module_enablement_enabled","native_page_replacement_enabled","voucher_offline_enabled_by_fix108","tracked_shared_stock_offline_enabled_by_fix108","financial_settlement_offline_enabled_by_fix108","batch_enabled_by_fix108","automatic_sync_enabled_by_fix108","new_api_endpoint_enabled","network_fetch_enabled","selection_intent_persisted","selection_intent_contains_route","selection_intent_used_as_navigation_authority","route_authority_granted","product_detail_activation_enabled","read_only_store_detail_mode_certified","hybrid_deep_link_router_integration_enabled","client_authorization_decision_enabled","client_role_grant_enabled","client_authorization_granted","surface_click_enabled","surface_long_click_enabled").forEach { if (policy.optBoolean(it, true)) return false }
        // An absent fully_certified_module_count reads as 0 and so passes, while local_db_version
        // must be present and equal 17.
        return policy.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY" && policy.optString("sync_supervisor") == "FIX53_ONLY" && policy.optInt("fully_certified_module_count") == 0 && policy.optInt("local_db_version") == 17
    }

    fun active(context: Context, userId: Long): JSONObject? {
        // A non-positive user id, or any count other than one active record under the policy key,
        // yields null before any row is read.
        if (userId <= 0L || UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_CANONICAL_KEY) != 1L) return null
        // singleOrNull returns null when the call yields no row or more than one.
        val row = UserLocalDataCoreR617Fix18.activeRecords(context, userId, null, POLICY_CANONICAL_KEY, 2).singleOrNull() ?: return null
        // The row must be live, tied to no store (storeId 0) and carry the exact policy key.
        if (row.deleted || row.storeId != 0L || row.canonicalKey != POLICY_CANONICAL_KEY) return null
        // A payload that is not valid JSON is caught by runCatching and gives null, as does one
        // that fails validateSelf.
        return runCatching { JSONObject(row.payloadJson) }.getOrNull()?.takeIf { validateSelf(it) }
    }
}
