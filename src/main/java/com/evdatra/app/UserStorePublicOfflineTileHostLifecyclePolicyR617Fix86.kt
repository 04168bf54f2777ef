/*
 * Loads and checks the per-user policy record for the lifecycle of the offline public store tile
 * host, using the same loading steps as the presentation policy in the other file. active()
 * requires exactly one live, user-wide record under its domain, parses its payload and validates
 * it. validateSelf() demands exact identifier, route, tile and state-contract strings. It then
 * requires one list of flags to be true and a longer list to be explicitly false, and ends with
 * the write-authority, sync and database-version checks.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

/**
 * Stateless like the presentation policy object; nothing is cached between calls.
 */
object UserStorePublicOfflineTileHostLifecyclePolicyR617Fix86 {
    const val STAGE = "R617-FIX86"
    const val CONTRACT = "yoren.app.super_app.store_public_offline_tile_host_lifecycle_rebind.fix86.v1"
    const val SCHEMA_VERSION = 86
    const val EXPECTED_APP_VERSION_CODE = 670
    const val POLICY_REVISION_SHA256 = "c70dabba0229c26d0b6fddc430ba52dcb2347b4d44c76c16d1da071f68eb0a5d"
    /**
     * validateSelf requires source_fix85_policy_revision_sha256 to equal this, ignoring case.
     */
    const val SOURCE_FIX85_POLICY_REVISION_SHA256 = "d62883859fc78229d8eec1232cc1d16d12c4fbcec677dfb511953ef045af2e1f"
    /**
     * active() checks record.canonicalKey against POLICY_TRANSPORT_DOMAIN; this key holds the same
     * text.
     */
    const val POLICY_CANONICAL_KEY = "fix86:store_public_offline_tile_host_lifecycle_rebind_policy"
    const val POLICY_TRANSPORT_DOMAIN = "fix86:store_public_offline_tile_host_lifecycle_rebind_policy"

    /**
     * Returns null for a non-positive user id, a missing or duplicated record, or a payload that
     * fails parsing or validateSelf; otherwise it returns the validated payload.
     */
    fun active(context: Context, userId: Long): JSONObject? {
        if (userId <= 0L) return null
        if (com.evdatra.app.UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_TRANSPORT_DOMAIN) != 1L) return null
        // At most two records are fetched so that a duplicate makes singleOrNull() fail closed.
        val record = com.evdatra.app.UserLocalDataCoreR617Fix18.activeRecords(context, userId, null, POLICY_TRANSPORT_DOMAIN, 2).singleOrNull() ?: return null
        // A record tied to any store, already deleted, or keyed differently is refused.
        if (record.deleted || record.storeId != 0L || record.canonicalKey != POLICY_TRANSPORT_DOMAIN) return null
        // A malformed payload becomes null here instead of throwing.
        val parsed = runCatching { JSONObject(record.payloadJson) }.getOrNull()
        return parsed?.takeIf { validateSelf(it) }
    }

    /**
     * Both entry points read the same nested key; if it is absent, optJSONObject yields null and
     * the check fails.
     */
    fun validateStoreManifest(manifest: JSONObject): Boolean = validateSelf(manifest.optJSONObject("store_public_offline_tile_host_lifecycle_rebind_policy"))

    fun validateManifest(manifest: JSONObject): Boolean = validateSelf(manifest.optJSONObject("store_public_offline_tile_host_lifecycle_rebind_policy"))

    fun validateSelf(p: JSONObject?): Boolean {
        if (p == null) return false
        // Absent strings read as empty and absent ints as 0, so none of these identifiers can
        // match by default.
        if (p.optString("contract") != CONTRACT || p.optString("stage") != STAGE || p.optInt("schema_version") != SCHEMA_VERSION || p.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE) return false
        if (!p.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256, true) || !p.optString("source_fix85_policy_revision_sha256").equals(SOURCE_FIX85_POLICY_REVISION_SHA256, true)) return false
        // shell_module_order is read with optInt, so an absent key reads as 0 and fails against
        // 10.
        if (p.optString("module_id") != "store_public" || p.optString("entry_binding_route") != "/stores.php" || p.optString("shell_section") != "COMMERCE" || p.optInt("shell_module_order") != 10) return false
        // The label is compared as exact text with no case folding or Unicode normalization, so
        // the payload must carry the same code points.
        if (p.optString("tile_icon_token") != "storefront" || p.optString("tile_internal_route_key") != "module:store_public" || p.optString("tile_label") != "Cửa hàng công khai") return false
        if (p.optString("connectivity_policy") != "OFFLINE_ONLY" || p.optString("host_kind") != "INTERNAL_BOUNDED_SINGLE_TILE_HOST" || p.optString("tile_child_contract") != "EXACT_FIX84_TILE_VIA_FIX85_HOST_ONLY") return false
        // The state list is matched as one string, so reordering the four states or changing the
        // separator fails the check.
        if (p.optString("lifecycle_state_contract") != "UNMOUNTED|FRESH|STALE|EXPIRED") return false
        // An absent flag reads as false here and fails the policy.
        if (listOf(
                "lifecycle_certification_enabled", "lifecycle_mount_enabled", "lifecycle_rebind_enabled", "lifecycle_unmount_enabled",
                "lifecycle_snapshot_enabled", "lifecycle_detach_reconcile_enabled", "lifecycle_generation_monotonic",
                "lifecycle_rebind_requires_expected_generation", "lifecycle_rebind_replaces_previous_child",
                "failed_transition_fails_closed_to_unmounted", "stale_generation_rebind_fails_closed",
                "transition_duplicate_child_forbidden", "transition_stale_child_forbidden", "host_detach_clears_child_certified",
                "host_internal_only", "host_non_interactive", "host_metadata_only", "server_authorization_remains_authoritative",
                "fix48_exact_single_order_is_only_pos_business_write_path", "fix53_is_only_pos_sync_orchestrator"
            ).any { !p.optBoolean(it) }) return false
        // Defaulting to true means only an explicit false passes; an omitted key such as
        // host_click_enabled rejects the policy.
        if (listOf(
                "host_exported_enabled", "host_launcher_enabled", "host_activity_enabled", "host_fragment_enabled",
                "host_main_activity_integration_enabled", "host_router_integration_enabled", "host_deep_link_enabled",
                "host_click_enabled", "host_long_click_enabled", "host_focus_action_enabled", "host_navigation_enabled",
                "host_webview_enabled", "host_network_fetch_enabled", "host_media_fetch_enabled", "host_store_detail_enabled",
                "host_generic_child_api_enabled", "host_generic_module_surface_enabled", "host_item_content_enabled",
                "client_authorization_decision_enabled", "client_role_grant_enabled", "client_authorization_granted",
                "module_enablement_enabled", "shell_runtime_activation_enabled", "shell_navigation_enabled", "main_activity_integration_enabled",
                "hybrid_deep_link_router_integration_enabled", "deep_link_dispatch_enabled", "webview_enabled", "store_detail_enabled",
                "store_detail_route_enabled", "store_detail_fetch_enabled", "native_page_replacement_enabled",
                "generic_adapter_activation_enabled", "generic_adapter_runtime_execution_enabled", "new_api_endpoint_enabled",
                "server_business_write_enabled", "server_schema_migration_required", "local_schema_migration_added",
                "wallet_app_route_enabled", "inventory_native_write_enabled", "batch_enabled_by_fix86", "automatic_sync_enabled_by_fix86",
                "voucher_offline_enabled_by_fix86", "tracked_shared_stock_offline_enabled_by_fix86", "financial_settlement_offline_enabled_by_fix86"
            ).any { p.optBoolean(it, true) }) return false
        // The closing checks form one expression; && stops at the first false, and an absent
        // fully_certified_module_count reads as 0 and so meets the required value.
        return p.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY" && p.optString("sync_supervisor") == "FIX53_ONLY" && p.optInt("fully_certified_module_count") == 0 && p.optInt("local_db_version") == 17
    }
}
