/*
 * Checks a JSON policy record against a fixed contract and loads the one active copy of it from
 * local storage. validateManifest and validateStoreManifest both take the nested policy object
 * from a manifest and pass it to validateSelf. validateSelf checks identity strings, hashes, route
 * and class names, a fixed state list, two lists of flags and some closing values, and returns
 * false on the first mismatch. active reads the user's stored records through
 * UserLocalDataCoreR617Fix18, needs exactly one matching record, parses its payload and returns it
 * only if validateSelf accepts it; otherwise it returns null.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

/**
 * Holds only constants and stateless functions, so each call rereads storage and revalidates with
 * nothing cached between calls.
 */
object UserStorePublicReadOnlyItemListHostLifecyclePolicyR617Fix96 {
    const val STAGE = "R617-FIX96"
    const val SCHEMA_VERSION = 96
    const val EXPECTED_APP_VERSION_CODE = 670
    const val CONTRACT = "yoren.app.super_app.store_public_read_only_item_list_host_lifecycle_rebind.fix96.v1"
    const val POLICY_TRANSPORT_DOMAIN = "fix96:store_public_read_only_item_list_host_lifecycle_rebind_policy"
    const val POLICY_CANONICAL_KEY = "fix96:store_public_read_only_item_list_host_lifecycle_rebind_policy"
    const val POLICY_REVISION_SHA256 = "0c5aaef6c6dd6e3ae5e817520fbb54efa4e8d07feaa375457648eb6cabd00d6f"
    const val SOURCE_FIX95_POLICY_REVISION_SHA256 = "b50404f6b2c373b54d66f2a7046b9bcf4557107cc8b4e53304fb54b7e45d38c0"
    /**
     * Compared only against the record's max_items field; nothing here counts items.
     */
    const val MAX_ITEMS = 20

    /**
     * When the nested key is missing, optJSONObject yields null, which validateSelf rejects, so a
     * manifest without the policy block fails.
     */
    fun validateManifest(m: JSONObject): Boolean = validateSelf(m.optJSONObject("store_public_read_only_item_list_host_lifecycle_rebind_policy"))

    fun validateStoreManifest(m: JSONObject): Boolean = validateSelf(m.optJSONObject("store_public_read_only_item_list_host_lifecycle_rebind_policy"))

    fun validateSelf(x: JSONObject?): Boolean {
        if (x == null) return false
        // A missing key reads as "" through optString and 0 through optInt, and none of the
        // constants equal those defaults, so each absent field fails this check.
        if (x.optString("contract") != CONTRACT || x.optString("stage") != STAGE || x.optInt("schema_version") != SCHEMA_VERSION || x.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE) return false
        // Only the two hashes ignore case, so an upper-case hex value passes; every other string
        // comparison here is exact.
        if (!x.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256, true) || !x.optString("source_fix95_policy_revision_sha256").equals(SOURCE_FIX95_POLICY_REVISION_SHA256, true)) return false
        if (x.optString("module_id") != "store_public" || x.optString("entry_binding_route") != "/stores.php" || x.optString("connectivity_policy") != "OFFLINE_ONLY") return false
        if (x.optString("host_class") != "com.evdatra.app.UserStorePublicReadOnlyItemListHostR617Fix95" || x.optString("lifecycle_class") != "com.evdatra.app.UserStorePublicReadOnlyItemListHostLifecycleR617Fix96") return false
        if (x.optString("lifecycle_kind") != "INTERNAL_BOUNDED_ITEM_LIST_HOST_LIFECYCLE_REBIND" || x.optInt("max_items") != MAX_ITEMS) return false
        val states = x.optJSONArray("allowed_states") ?: return false
        // The list must hold exactly these three names in this order; a fourth entry or a swapped
        // pair such as FRESH before UNMOUNTED is rejected.
        if (states.length() != 3 || states.optString(0) != "UNMOUNTED" || states.optString(1) != "FRESH" || states.optString(2) != "STALE") return false
        // Guarantee flags must be explicitly true; capability flags must be explicitly false (a missing flag counts as enabled).
        for (k in listOf("host_mount_delegated_to_fix95", "mount_requires_unmounted", "rebind_requires_mounted", "unmount_requires_exact_generation", "generation_monotonic", "stale_child_reuse_forbidden", "rebind_replaces_child", "unmount_clears_child", "stale_generation_clears_child", "stale_generation_fail_closed", "host_detach_converges_on_snapshot_or_reconcile", "lineage_ephemeral_only", "lifecycle_rebind_certification", "projection_sha256_required", "source_content_sha256_required", "fix95_policy_required", "item_count_bounded", "server_authorization_remains_authoritative", "fresh_stale_only", "unknown_connectivity_fail_closed", "expired_forbidden", "online_forbidden", "fix53_is_only_pos_sync_orchestrator", "fix48_exact_single_order_is_only_pos_business_write_path", "successful_transition_increments_generation", "failed_transition_increments_generation", "snapshot_reconciles_physical_state", "reconcile_detects_missing_physical_child", "reconcile_detects_unexpected_mounted_host", "reconcile_detects_wrong_child_type", "reconcile_converges_to_unmounted", "store_manifest_fingerprint_includes_fix96", "future_main_activity_integration_requires_separate_release", "future_store_detail_requires_separate_release", "future_item_click_requires_separate_release")) if (!x.optBoolean(k)) return false
        for (k in listOf("snapshot_contains_item_data", "financial_settlement_offline_enabled_by_fix96", "voucher_offline_enabled_by_fix96", "tracked_shared_stock_offline_enabled_by_fix96", "fix93_projection_source_changed_by_fix96", "fix94_ui_source_changed_by_fix96", "host_source_changed_by_fix96", "main_activity_source_changed_by_fix96", "activity_added_by_fix96", "fragment_added_by_fix96", "caller_supplies_items", "caller_supplies_projection", "caller_supplies_binding", "caller_supplies_view", "lifecycle_persists_projection", "lifecycle_persists_authority", "item_click_enabled", "item_long_click_enabled", "store_detail_enabled", "navigation_enabled", "network_fetch_enabled", "media_fetch_enabled", "image_loader_enabled", "webview_enabled", "map_enabled", "external_intent_enabled", "deep_link_enabled", "intent_filter_enabled", "launcher_enabled", "deep_link_dispatch_enabled", "external_launch_enabled", "router_integration_enabled", "main_activity_integration_enabled", "shell_integration_enabled", "native_page_replacement_enabled", "wallet_app_route_enabled", "client_authorization_granted", "client_authorization_decision_enabled", "client_role_grant_enabled", "module_enablement_enabled", "shell_runtime_activation_enabled", "generic_adapter_activation_enabled", "generic_adapter_runtime_execution_enabled", "generic_module_hosting_enabled", "new_api_endpoint_enabled", "batch_enabled_by_fix96", "server_business_write_enabled", "inventory_native_write_enabled", "automatic_sync_enabled_by_fix96", "manifest_entry_added_by_fix96", "local_schema_migration_added", "server_schema_migration_required")) if (x.optBoolean(k, true)) return false
        // Unlike the other integer checks, fully_certified_module_count passes when the key is
        // absent, because optInt then returns 0, which is the required value; local_db_version
        // must be present and equal 17.
        return x.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY" && x.optString("sync_supervisor") == "FIX53_ONLY" && x.optInt("fully_certified_module_count") == 0 && x.optInt("local_db_version") == 17
    }

    fun active(context: Context, userId: Long): JSONObject? {
        // A zero or negative id is rejected before any storage read.
        if (userId <= 0L) return null
        if (UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_TRANSPORT_DOMAIN) != 1L) return null
        // The count above and this query both use the same key string, since both constants share
        // one value; limit 2 with singleOrNull makes a second returned row give null instead of
        // choosing one.
        val r = UserLocalDataCoreR617Fix18.activeRecords(context, userId, transportDomain = POLICY_CANONICAL_KEY, limit = 2).singleOrNull() ?: return null
        // A record tied to a store id other than 0 or carrying another canonical key is not
        // treated as this policy.
        if (r.deleted || r.storeId != 0L || r.canonicalKey != POLICY_CANONICAL_KEY) return null
        // runCatching turns a payload that is not valid JSON into null, so a bad row gives null
        // instead of an exception reaching the caller.
        val x = runCatching { JSONObject(r.payloadJson) }.getOrNull() ?: return null
        return if (validateSelf(x)) x else null
    }
}
