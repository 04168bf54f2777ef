/*
 * Checks that a stored JSON policy for the offline, read-only public store item list has one
 * fixed, expected shape, and loads that policy for a user only when it does. active looks up the
 * single live local record under the policy key, parses its payload and passes the result to
 * validateSelf. Both manifest checks pass validateSelf the same nested object instead.
 * validateSelf accepts a policy only when every identity field, hash, route, class name, list,
 * message and flag matches its hard-coded expectation.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

/** R617-FIX94 local-DB bound, non-interactive public item-list UI policy. */
internal object UserStorePublicReadOnlyItemListUiPolicyR617Fix94 {
    /**
     * validateSelf demands these exact values in the policy JSON. Changing one here without
     * changing the stored policies makes active return null for every user.
     */
    const val STAGE = "R617-FIX94"
    const val CONTRACT = "yoren.app.super_app.store_public_read_only_item_list_ui.fix94.v1"
    const val SCHEMA_VERSION = 94
    const val POLICY_CANONICAL_KEY = "fix94:store_public_read_only_item_list_ui_policy"
    const val POLICY_TRANSPORT_DOMAIN = "fix94:store_public_read_only_item_list_ui_policy"
    const val EXPECTED_APP_VERSION_CODE = 670
    const val POLICY_REVISION_SHA256 = "3e2099e76f282365b9a74178aee7691e0b5f64cdee7e68e7b4a88479f692fdad"
    const val SOURCE_FIX93_POLICY_REVISION_SHA256 = "00b2e5f1067961e94b8d4c48b37afba417eaf5c67b246bdb7e81d772a8aa9c45"
    const val MAX_ITEMS = 20
    /**
     * Order matters, because validateSelf compares display_fields against this list position by
     * position.
     */
    val DISPLAY_FIELDS = listOf("title", "category_label", "address", "status_label", "shipping_label", "rating_label")

    /**
     * A missing or non-object policy entry gives null from optJSONObject, and validateSelf rejects
     * null.
     */
    fun validateManifest(m: JSONObject): Boolean = validateSelf(m.optJSONObject("store_public_read_only_item_list_ui_policy"))
    fun validateStoreManifest(m: JSONObject): Boolean = validateSelf(m.optJSONObject("store_public_read_only_item_list_ui_policy"))

    fun active(context: Context, userId: Long): JSONObject? {
        // Rejects a non-positive user id and any count other than exactly one active record, so
        // zero policies and duplicate policies both give null.
        if (userId <= 0L || UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_CANONICAL_KEY) != 1L) return null
        // A limit of 2 is enough to detect a second match, and singleOrNull turns an empty or
        // two-element list into null.
        val record = UserLocalDataCoreR617Fix18.activeRecords(context, userId, transportDomain = POLICY_CANONICAL_KEY, limit = 2)
            .singleOrNull() ?: return null
        // The record must be live, must not be tied to a store (storeId 0) and must be stored
        // under the exact policy key.
        if (record.deleted || record.storeId != 0L || record.canonicalKey != POLICY_CANONICAL_KEY) return null
        // runCatching catches malformed payload JSON, and takeIf drops a parsed object that fails
        // validateSelf, so callers get null rather than an exception.
        return runCatching { JSONObject(record.payloadJson) }.getOrNull()?.takeIf(::validateSelf)
    }

    fun validateSelf(x: JSONObject?): Boolean {
        // optString gives an empty string and optInt gives 0 for an absent key, so a missing field
        // never equals these non-empty, non-zero expected values.
        if (x == null || x.optString("contract") != CONTRACT || x.optString("stage") != STAGE || x.optInt("schema_version") != SCHEMA_VERSION || x.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE) return false
        // The hash comparison ignores case, so an uppercase hex revision passes as long as its
        // digits match.
        if (!x.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256, true) || !x.optString("source_fix93_policy_revision_sha256").equals(SOURCE_FIX93_POLICY_REVISION_SHA256, true)) return false
        if (x.optString("module_id") != "store_public" || x.optString("entry_binding_route") != "/stores.php" || x.optString("connectivity_policy") != "OFFLINE_ONLY") return false
        if (x.optString("ui_class") != "com.evdatra.app.UserStorePublicReadOnlyItemListViewR617Fix94" || x.optString("projection_class") != "com.evdatra.app.UserStorePublicReadOnlyItemProjectionR617Fix93") return false
        if (x.optInt("max_items") != MAX_ITEMS) return false
        // render_states must be exactly FRESH and then STALE, so a third entry or the reversed
        // order fails.
        val states = x.optJSONArray("render_states") ?: return false; if (states.length() != 2 || states.optString(0) != "FRESH" || states.optString(1) != "STALE") return false
        // Each display field must sit at the same index as in DISPLAY_FIELDS. Swapping title and
        // address fails even though the set of names is the same.
        val fields = x.optJSONArray("display_fields") ?: return false; if (fields.length() != DISPLAY_FIELDS.size || DISPLAY_FIELDS.indices.any { fields.optString(it) != DISPLAY_FIELDS[it] }) return false
        // These user-facing texts are compared character for character, so any change in wording
        // or diacritics rejects the policy.
        if (x.optString("empty_state_message") != "Chưa có cửa hàng trong dữ liệu đã lưu." || x.optString("fresh_status_badge") != "Ngoại tuyến · Dữ liệu mới" || x.optString("stale_status_badge") != "Ngoại tuyến · Dữ liệu cũ") return false
        val required = listOf(
            "read_only_item_list_ui_foundation", "ui_component_enabled", "ui_component_non_interactive",
            "ui_consumes_fix93_projection_only", "ui_calls_fix93_projector_internally", "ui_requires_fix93_policy",
            "ui_requires_projection_ok", "ui_requires_projection_code_exact", "ui_requires_projection_sha256",
            "ui_requires_source_content_sha256", "ui_requires_item_count_exact", "ui_requires_fresh_stale_only",
            "ui_preserves_projection_order", "ui_max_items_bounded", "ui_renders_projected_fields_only",
            "ui_store_id_not_displayed", "ui_slug_not_displayed", "ui_description_not_displayed",
            "ui_avatar_not_displayed", "ui_cover_image_not_displayed", "ui_coordinates_not_displayed",
            "ui_updated_at_not_displayed", "ui_no_media_reference", "ui_empty_state_enabled",
            "ui_banner_required", "ui_status_badge_required", "ui_descendant_focus_blocked",
            "unknown_connectivity_fail_closed", "online_ui_forbidden", "expired_ui_forbidden",
            "server_authorization_remains_authoritative", "future_host_integration_requires_separate_release",
            "future_item_click_requires_separate_release", "future_store_detail_requires_separate_release",
            "fix48_exact_single_order_is_only_pos_business_write_path", "fix53_is_only_pos_sync_orchestrator",
            "store_manifest_fingerprint_includes_fix94"
        )
        // optBoolean without a default returns false for a missing key, so every required flag
        // must be present and true.
        if (required.any { !x.optBoolean(it) }) return false
        val forbidden = listOf(
            "main_activity_source_changed_by_fix94", "activity_added_by_fix94", "fragment_added_by_fix94",
            "manifest_entry_added_by_fix94", "fix84_ui_source_changed_by_fix94", "fix89_surface_source_changed_by_fix94",
            "fix91_mount_source_changed_by_fix94", "fix92_bootstrap_source_changed_by_fix94",
            "fix93_projection_source_changed_by_fix94", "ui_component_host_integration_enabled",
            "ui_component_main_activity_integration_enabled", "ui_component_router_integration_enabled",
            "ui_component_launcher_integration_enabled", "ui_component_click_enabled",
            "ui_component_long_click_enabled", "ui_component_focus_action_enabled",
            "ui_component_navigation_enabled", "ui_component_store_detail_enabled",
            "ui_component_webview_enabled", "ui_component_network_fetch_enabled",
            "ui_component_media_fetch_enabled", "ui_component_image_view_enabled", "ui_component_map_enabled",
            "ui_accepts_caller_projection", "ui_accepts_caller_items", "ui_persists_projection",
            "ui_persists_authority", "ui_uses_raw_fix81_json", "launcher_enabled", "external_launch_enabled",
            "external_intent_enabled", "intent_filter_enabled", "deep_link_enabled", "deep_link_dispatch_enabled",
            "hybrid_deep_link_router_integration_enabled", "shell_navigation_enabled", "item_click_enabled",
            "item_long_click_enabled", "store_detail_enabled", "webview_enabled", "network_fetch_enabled",
            "media_fetch_enabled", "image_loader_enabled", "map_enabled", "generic_module_hosting_enabled",
            "generic_adapter_activation_enabled", "generic_adapter_runtime_execution_enabled",
            "client_authorization_decision_enabled", "client_role_grant_enabled", "client_authorization_granted",
            "module_enablement_enabled", "shell_runtime_activation_enabled", "native_page_replacement_enabled",
            "new_api_endpoint_enabled", "server_business_write_enabled", "server_schema_migration_required",
            "local_schema_migration_added", "wallet_app_route_enabled", "inventory_native_write_enabled",
            "batch_enabled_by_fix94", "automatic_sync_enabled_by_fix94", "voucher_offline_enabled_by_fix94",
            "tracked_shared_stock_offline_enabled_by_fix94", "financial_settlement_offline_enabled_by_fix94"
        )
        // Here the default is true, so each forbidden flag must be present and explicitly false.
        // Leaving one out rejects the policy just as setting it to true does.
        if (forbidden.any { x.optBoolean(it, true) }) return false
        // optInt returns 0 for a missing fully_certified_module_count, so a policy without that
        // key still passes this check. local_db_version must be exactly 17.
        return x.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY" &&
            x.optString("sync_supervisor") == "FIX53_ONLY" && x.optInt("fully_certified_module_count") == 0 && x.optInt("local_db_version") == 17
    }
}
