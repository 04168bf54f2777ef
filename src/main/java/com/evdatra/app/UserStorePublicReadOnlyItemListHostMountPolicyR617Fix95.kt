/*
 * Checks a policy JSON object field by field against fixed constants, and loads a user's single
 * stored policy record from the local data core. validateManifest and validateStoreManifest read
 * the same nested key and hand it to validateSelf, so all three accept exactly the same policies.
 * active uses validateSelf as its last gate. Any change to the rules there also changes which
 * stored records active returns. A record that fails validation is treated the same as having no
 * record.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

/** Exact policy for R617-FIX95 STORE_PUBLIC read-only item-list host mount foundation. */
object UserStorePublicReadOnlyItemListHostMountPolicyR617Fix95 {
    const val STAGE = "R617-FIX95"
    const val SCHEMA_VERSION = 95
    const val CONTRACT = "yoren.app.super_app.store_public_read_only_item_list_host_mount.fix95.v1"
    const val POLICY_CANONICAL_KEY = "fix95:store_public_read_only_item_list_host_mount_policy"
    /**
     * The transport domain is the same string as the canonical key, so active queries by this
     * value and then checks the record's key against it.
     */
    const val POLICY_TRANSPORT_DOMAIN = POLICY_CANONICAL_KEY
    /**
     * Compared ignoring case, so upper-case hex in the policy still matches.
     */
    const val POLICY_REVISION_SHA256 =
        "b50404f6b2c373b54d66f2a7046b9bcf4557107cc8b4e53304fb54b7e45d38c0"
    const val SOURCE_FIX94_POLICY_REVISION_SHA256 =
        "3e2099e76f282365b9a74178aee7691e0b5f64cdee7e68e7b4a88479f692fdad"
    const val EXPECTED_APP_VERSION_CODE = 670
    /**
     * Only exact equality with max_items is checked here; nothing in this file counts items.
     */
    const val MAX_ITEMS = 20

    fun validateManifest(manifest: JSONObject): Boolean = validateSelf(
        manifest.optJSONObject("store_public_read_only_item_list_host_mount_policy")
    )

    /**
     * This reads the same key as validateManifest. A missing or non-object value gives null, which
     * validateSelf rejects.
     */
    fun validateStoreManifest(manifest: JSONObject): Boolean = validateSelf(
        manifest.optJSONObject("store_public_read_only_item_list_host_mount_policy")
    )

    /**
     * Every check is a conjunction that returns false at the first mismatch, so their order
     * changes only which check fails first, not the result.
     */
    fun validateSelf(policy: JSONObject?): Boolean {
        if (policy == null) return false
        // Missing keys read as empty text or 0, and neither equals these non-empty, non-zero
        // constants, so an absent field fails.
        if (policy.optString("contract") != CONTRACT ||
            policy.optString("stage") != STAGE ||
            policy.optInt("schema_version") != SCHEMA_VERSION ||
            policy.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE) return false
        // Only the two revision hashes are compared case-insensitively; every other string check
        // in this method is exact.
        if (!policy.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256, true) ||
            !policy.optString("source_fix94_policy_revision_sha256")
                .equals(SOURCE_FIX94_POLICY_REVISION_SHA256, true)) return false
        if (policy.optString("module_id") != "store_public") return false
        if (policy.optString("entry_binding_route") != "/stores.php") return false
        if (policy.optString("connectivity_policy") != "OFFLINE_ONLY") return false
        // The expected value is the runtime Class.name. Renaming or moving either class changes
        // the string a valid policy must carry.
        if (policy.optString("host_class") !=
            UserStorePublicReadOnlyItemListHostR617Fix95::class.java.name) return false
        if (policy.optString("child_ui_class") !=
            UserStorePublicReadOnlyItemListViewR617Fix94::class.java.name) return false
        if (policy.optString("host_kind") != "INTERNAL_BOUNDED_SINGLE_ITEM_LIST_HOST") return false
        if (policy.optString("host_child_contract") != "EXACT_FIX94_ITEM_LIST_UI_ONLY") return false
        if (policy.optInt("max_items") != MAX_ITEMS) return false
        // The array must be exactly ["FRESH", "STALE"] in that order. ["STALE", "FRESH"] fails at
        // index 0, and a third entry fails the length check.
        val states = policy.optJSONArray("allowed_states") ?: return false
        if (states.length() != 2 || states.optString(0) != "FRESH" || states.optString(1) != "STALE") {
            return false
        }
        // Each flag must be true. optBoolean defaults to false, so a missing key fails just like
        // an explicit false.
        listOf(
            "read_only_item_list_host_mount_foundation",
            "host_mount_enabled",
            "host_unmount_enabled",
            "host_internal_only",
            "host_non_interactive",
            "host_single_child_only",
            "host_reject_arbitrary_children",
            "host_creates_fix94_child_internally",
            "host_calls_fix94_render_internally",
            "host_requires_fix94_policy",
            "host_requires_fix94_render_ok",
            "host_requires_fresh_stale_only",
            "host_requires_projection_sha256",
            "host_requires_source_content_sha256",
            "host_requires_item_count_bounded",
            "host_unmounted_by_default",
            "host_hidden_when_unmounted",
            "host_visible_only_when_mounted",
            "host_fail_closed_clears_child",
            "host_detach_clears_child",
            "host_descendant_focus_blocked",
            "host_preserves_fix94_non_interactive_boundary",
            "unknown_connectivity_fail_closed",
            "online_mount_forbidden",
            "expired_mount_forbidden",
            "server_authorization_remains_authoritative",
            "future_main_activity_integration_requires_separate_release",
            "future_item_click_requires_separate_release",
            "future_store_detail_requires_separate_release",
            "fix48_exact_single_order_is_only_pos_business_write_path",
            "fix53_is_only_pos_sync_orchestrator",
            "store_manifest_fingerprint_includes_fix95",
        ).forEach { if (!policy.optBoolean(it)) return false }
        // Each flag must be false. The default of true makes a missing key fail, so omitting
        // "webview_enabled" rejects the whole policy.
        listOf(
            "main_activity_source_changed_by_fix95",
            "activity_added_by_fix95",
            "fragment_added_by_fix95",
            "manifest_entry_added_by_fix95",
            "fix84_ui_source_changed_by_fix95",
            "fix89_surface_source_changed_by_fix95",
            "fix91_mount_source_changed_by_fix95",
            "fix92_bootstrap_source_changed_by_fix95",
            "fix93_projection_source_changed_by_fix95",
            "fix94_ui_source_changed_by_fix95",
            "host_main_activity_integration_enabled",
            "host_shell_integration_enabled",
            "host_router_integration_enabled",
            "host_launcher_integration_enabled",
            "host_accepts_caller_view",
            "host_accepts_caller_projection",
            "host_accepts_caller_items",
            "host_click_enabled",
            "host_long_click_enabled",
            "host_focus_action_enabled",
            "host_navigation_enabled",
            "host_store_detail_enabled",
            "host_webview_enabled",
            "host_network_fetch_enabled",
            "host_media_fetch_enabled",
            "host_image_view_enabled",
            "host_map_enabled",
            "host_persists_projection",
            "host_persists_authority",
            "host_uses_raw_fix81_json",
            "launcher_enabled",
            "external_launch_enabled",
            "external_intent_enabled",
            "intent_filter_enabled",
            "deep_link_enabled",
            "deep_link_dispatch_enabled",
            "hybrid_deep_link_router_integration_enabled",
            "shell_navigation_enabled",
            "item_click_enabled",
            "item_long_click_enabled",
            "store_detail_enabled",
            "webview_enabled",
            "network_fetch_enabled",
            "media_fetch_enabled",
            "image_loader_enabled",
            "map_enabled",
            "generic_module_hosting_enabled",
            "generic_adapter_activation_enabled",
            "generic_adapter_runtime_execution_enabled",
            "client_authorization_decision_enabled",
            "client_role_grant_enabled",
            "client_authorization_granted",
            "module_enablement_enabled",
            "shell_runtime_activation_enabled",
            "native_page_replacement_enabled",
            "new_api_endpoint_enabled",
            "server_business_write_enabled",
            "server_schema_migration_required",
            "local_schema_migration_added",
            "wallet_app_route_enabled",
            "inventory_native_write_enabled",
            "batch_enabled_by_fix95",
            "automatic_sync_enabled_by_fix95",
            "voucher_offline_enabled_by_fix95",
            "tracked_shared_stock_offline_enabled_by_fix95",
            "financial_settlement_offline_enabled_by_fix95",
        ).forEach { if (policy.optBoolean(it, true)) return false }
        if (policy.optString("production_write_authority") != "FIX48_EXACT_SINGLE_ORDER_ONLY" ||
            policy.optString("sync_supervisor") != "FIX53_ONLY") return false
        // optInt defaults to 0, so a missing fully_certified_module_count passes. A missing
        // local_db_version reads as 0 and fails against 17.
        if (policy.optInt("fully_certified_module_count") != 0 ||
            policy.optInt("local_db_version") != 17) return false
        return true
    }

    /**
     * Returns null for a non-positive userId, or when the domain does not hold exactly one active
     * record. It also returns null if that record is deleted, scoped to a store, keyed
     * differently, unparseable or invalid.
     */
    fun active(context: Context, userId: Long): JSONObject? {
        // Zero records and duplicate records both give null; only a count of exactly 1 continues.
        if (userId <= 0L || UserLocalDataCoreR617Fix18.activeRecordCount(
                context,
                userId,
                POLICY_TRANSPORT_DOMAIN,
            ) != 1L
        ) return null
        // Asking for up to 2 lets singleOrNull notice if the list disagrees with the count: two
        // rows, or none, give null.
        val record = UserLocalDataCoreR617Fix18.activeRecords(
            context,
            userId,
            domain = POLICY_TRANSPORT_DOMAIN,
            limit = 2,
        ).singleOrNull() ?: return null
        // The record must be live, carry storeId 0 and use the policy's canonical key.
        if (record.deleted || record.storeId != 0L || record.canonicalKey != POLICY_CANONICAL_KEY) {
            return null
        }
        // Malformed JSON is caught and becomes null. Callers get either null or a policy that
        // passed validateSelf.
        return runCatching { JSONObject(record.payloadJson) }.getOrNull()
            ?.takeIf { validateSelf(it) }
    }
}
