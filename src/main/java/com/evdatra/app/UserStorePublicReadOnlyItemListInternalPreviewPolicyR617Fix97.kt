/*
 * Checks that a stored JSON policy record for the store_public read-only item list preview has one
 * exact, fixed shape, and loads that record for a user only when it does. The two manifest entry
 * points pull the nested policy object out of a larger manifest and pass it to validateSelf.
 * active reads the single live record from UserLocalDataCoreR617Fix18, parses its payload and runs
 * the same validateSelf over it, so callers get either a fully matching policy or null. The object
 * keeps no mutable state.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

internal object UserStorePublicReadOnlyItemListInternalPreviewPolicyR617Fix97 {
    const val SCHEMA_VERSION = 97
    const val STAGE = "R617-FIX97"
    const val CONTRACT = "yoren.app.super_app.store_public_read_only_item_list_internal_preview_surface.fix97.v1"
    const val POLICY_CANONICAL_KEY = "fix97:store_public_read_only_item_list_internal_preview_surface_policy"
    /**
     * Defined as POLICY_CANONICAL_KEY, so changing the key changes this value too.
     */
    const val POLICY_TRANSPORT_DOMAIN = POLICY_CANONICAL_KEY
    const val EXPECTED_APP_VERSION_CODE = 670
    /**
     * Compared case-insensitively, so the same hex in upper case still passes. The FIX98 object
     * holds this same string as SOURCE_FIX97_POLICY_REVISION_SHA256, so both must change together.
     */
    const val POLICY_REVISION_SHA256 = "ffb29e7f618acb8261fd83bc7343409a1f6cd9a6a667aa86004f76d1ecda977c"
    /**
     * Checked against the record's source_fix96_policy_revision_sha256. The FIX98 object pins the
     * same string.
     */
    const val SOURCE_FIX96_POLICY_REVISION_SHA256 = "0c5aaef6c6dd6e3ae5e817520fbb54efa4e8d07feaa375457648eb6cabd00d6f"
    /**
     * validateSelf only checks that the record declares max_items equal to this value. No item
     * list is counted here.
     */
    const val MAX_ITEMS = 20

    /**
     * Both entry points read the same nested key. A missing or non-object value gives null, which
     * validateSelf rejects.
     */
    fun validateManifest(m: JSONObject) = validateSelf(m.optJSONObject("store_public_read_only_item_list_internal_preview_surface_policy"))
    fun validateStoreManifest(m: JSONObject) = validateSelf(m.optJSONObject("store_public_read_only_item_list_internal_preview_surface_policy"))

    fun validateSelf(x: JSONObject?): Boolean {
        if (x == null) return false
        // A missing or non-array allowed_preview_states returns false before any flag is read.
        val states = x.optJSONArray("allowed_preview_states") ?: return false
        // Each flag here must be present and true. optBoolean defaults to false, so an absent key
        // fails the check.
        val trueKeys = listOf(
            "activity_added_by_fix97",
            "manifest_entry_added_by_fix97",
            "fix96_policy_required",
            "preview_uses_exact_fix95_host",
            "preview_uses_exact_fix96_lifecycle",
            "preview_internal_only",
            "preview_surface_fail_closed",
            "fresh_stale_only",
            "preview_lineage_ephemeral_only",
            "preview_hidden_by_default",
            "preview_unmounted_by_default",
            "preview_non_launcher",
            "preview_non_exported",
            "preview_non_interactive",
            "preview_generation_bound",
            "preview_clear_converges_unmounted",
            "preview_detach_converges_unmounted",
            "preview_destroy_converges_unmounted",
            "preview_no_intent_payload_consumption",
            "preview_no_intent_filters",
            "server_authorization_remains_authoritative",
            "fix48_exact_single_order_is_only_pos_business_write_path",
            "fix53_is_only_pos_sync_orchestrator",
            "future_item_click_requires_separate_release",
            "future_store_detail_requires_separate_release",
            "future_main_activity_integration_requires_separate_release",
            "unknown_connectivity_fail_closed",
            "store_manifest_fingerprint_includes_fix97"
        )
        // Each flag here must be present and false. The read below passes true as the default, so
        // an absent key fails just like an explicit true.
        val falseKeys = listOf(
            "item_click_enabled",
            "item_long_click_enabled",
            "store_detail_enabled",
            "main_activity_integration_enabled",
            "launcher_enabled",
            "intent_filter_enabled",
            "router_integration_enabled",
            "navigation_enabled",
            "client_authorization_decision_enabled",
            "client_authorization_granted",
            "client_role_grant_enabled",
            "fragment_added_by_fix97",
            "network_fetch_enabled",
            "new_api_endpoint_enabled",
            "image_loader_enabled",
            "map_enabled",
            "media_fetch_enabled",
            "webview_enabled",
            "deep_link_enabled",
            "external_intent_enabled",
            "deep_link_dispatch_enabled",
            "external_launch_enabled",
            "caller_supplies_items",
            "caller_supplies_projection",
            "caller_supplies_view",
            "caller_supplies_binding",
            "preview_external_inputs_enabled",
            "preview_accepts_saved_state_as_authority",
            "preview_state_persisted",
            "local_schema_migration_added",
            "server_schema_migration_required",
            "inventory_native_write_enabled",
            "financial_settlement_offline_enabled_by_fix97",
            "voucher_offline_enabled_by_fix97",
            "tracked_shared_stock_offline_enabled_by_fix97",
            "automatic_sync_enabled_by_fix97",
            "batch_enabled_by_fix97",
            "server_business_write_enabled",
            "fix94_ui_source_changed_by_fix97",
            "fix95_host_source_changed_by_fix97",
            "fix96_lifecycle_source_changed_by_fix97",
            "main_activity_source_changed_by_fix97",
            "shell_integration_enabled",
            "module_enablement_enabled",
            "native_page_replacement_enabled",
            "generic_adapter_activation_enabled",
            "generic_adapter_runtime_execution_enabled",
            "shell_runtime_activation_enabled",
            "generic_module_hosting_enabled",
            "wallet_app_route_enabled"
        )
        // The checks are joined with &&, so the first mismatch ends evaluation. optString turns an
        // absent field into an empty string, which fails every equality here. The states array
        // must be exactly [FRESH, STALE] in that order, so [STALE, FRESH] or a third entry fails.
        // optInt turns an absent field into 0, so fully_certified_module_count passes when it is 0
        // or missing, while local_db_version must be present as 17.
        return x.optString("contract") == CONTRACT &&
            x.optString("stage") == STAGE &&
            x.optInt("schema_version") == SCHEMA_VERSION &&
            x.optInt("expected_app_version_code") == EXPECTED_APP_VERSION_CODE &&
            x.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256, ignoreCase = true) &&
            x.optString("source_fix96_policy_revision_sha256").equals(SOURCE_FIX96_POLICY_REVISION_SHA256, ignoreCase = true) &&
            x.optString("module_id") == "store_public" &&
            x.optString("entry_binding_route") == "/stores.php" &&
            x.optString("connectivity_policy") == "OFFLINE_ONLY" &&
            x.optString("preview_activity_class") == ".UserStorePublicReadOnlyItemListInternalPreviewActivityR617Fix97" &&
            x.optString("preview_surface_kind") == "INTERNAL_NON_EXPORTED_FIX96_ITEM_LIST_PREVIEW_ACTIVITY" &&
            x.optInt("max_items") == MAX_ITEMS &&
            states.length() == 2 &&
            states.optString(0) == "FRESH" &&
            states.optString(1) == "STALE" &&
            trueKeys.all { x.optBoolean(it) } &&
            falseKeys.all { !x.optBoolean(it, true) } &&
            x.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY" &&
            x.optString("sync_supervisor") == "FIX53_ONLY" &&
            x.optInt("fully_certified_module_count") == 0 &&
            x.optInt("local_db_version") == 17
    }

    fun active(context: Context, userId: Long): JSONObject? {
        // A non-positive user id returns null before any storage access.
        if (userId <= 0L) return null
        // Exactly one active record must exist under this key. Zero records, or two or more, give
        // null.
        if (UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_CANONICAL_KEY) != 1L) return null
        // Up to two rows are fetched so that a second row makes singleOrNull yield null instead of
        // quietly taking the first match.
        val r = UserLocalDataCoreR617Fix18.activeRecords(context, userId, domain = POLICY_CANONICAL_KEY, limit = 2).singleOrNull() ?: return null
        // The record must be live, not bound to any store (storeId 0), and carry exactly this
        // canonical key.
        if (r.deleted || r.storeId != 0L || r.canonicalKey != POLICY_CANONICAL_KEY) return null
        // A malformed payload is caught by runCatching and becomes null. A parsed object is
        // returned only if validateSelf accepts it.
        return runCatching { JSONObject(r.payloadJson) }.getOrNull()?.takeIf(::validateSelf)
    }
}
