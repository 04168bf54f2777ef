/*
 * Checks whether a JSON policy object matches one fixed, hard-coded shape, and loads that policy
 * for a user from local storage. validateSelf compares identity strings, hash strings, module and
 * tile settings, an ordered list of metadata field names and two groups of boolean flags, and
 * returns false at the first mismatch. The two manifest entry points take the nested object under
 * store_public_shell_presentation_binding_policy and pass it to validateSelf. active reads the
 * user's stored record for the policy key, parses its payload and runs the same validation, so
 * callers get either a fully matching policy or null.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object UserStorePublicShellPresentationBindingPolicyR617Fix83 {
    const val STAGE = "R617-FIX83"
    const val CONTRACT = "yoren.app.super_app.store_public_shell_presentation_binding.fix83.v1"
    const val SCHEMA_VERSION = 83
    const val POLICY_CANONICAL_KEY = "fix83:store_public_shell_presentation_binding_policy"
    /**
     * The transport domain and the canonical key are the same string; active uses the first to
     * look up records and the second to check the record it finds.
     */
    const val POLICY_TRANSPORT_DOMAIN = POLICY_CANONICAL_KEY
    const val EXPECTED_APP_VERSION_CODE = 670
    /**
     * validateSelf compares these hash strings ignoring case, so an upper-case hex form of the
     * same value also matches.
     */
    const val POLICY_REVISION_SHA256 = "cd70cb6e3e34ed08b29e3c73ac1fb240de3fa79d239c130456a4a9f7c964269a"
    const val SOURCE_FIX78_POLICY_REVISION_SHA256 = "7d70f86fde02b0b787aa9570abf9dd43e23477b5de8c7fe35d29ae20ed07eb74"
    const val SOURCE_FIX82_POLICY_REVISION_SHA256 = "6614881d35d3a4ff479edf26972f63fe29311ae5499e97ce0e2f1ff3edba3505"

    /**
     * Both entry points read the same nested key; a missing or non-object value gives null, which
     * validateSelf rejects.
     */
    fun validateStoreManifest(manifest: JSONObject): Boolean = validateSelf(manifest.optJSONObject("store_public_shell_presentation_binding_policy"))

    fun validateManifest(manifest: JSONObject): Boolean = validateSelf(manifest.optJSONObject("store_public_shell_presentation_binding_policy"))

    /**
     * optString gives an empty string and optInt gives 0 for absent keys, so a missing field fails
     * any comparison against a non-empty or non-zero expected value.
     */
    fun validateSelf(p: JSONObject?): Boolean {
        if (p == null) return false
        if (p.optString("contract") != CONTRACT || p.optString("stage") != STAGE || p.optInt("schema_version") != SCHEMA_VERSION || p.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE) return false
        if (!p.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256, ignoreCase = true)) return false
        if (!p.optString("source_fix78_policy_revision_sha256").equals(SOURCE_FIX78_POLICY_REVISION_SHA256, ignoreCase = true)) return false
        if (!p.optString("source_fix82_policy_revision_sha256").equals(SOURCE_FIX82_POLICY_REVISION_SHA256, ignoreCase = true)) return false
        if (p.optString("module_id") != "store_public" || p.optString("entry_binding_route") != "/stores.php" || p.optString("shell_section") != "COMMERCE" || p.optInt("shell_module_order") != 10) return false
        if (p.optString("tile_icon_token") != "storefront" || p.optString("tile_internal_route_key") != "module:store_public") return false
        val fields = p.optJSONArray("tile_metadata_fields") ?: return false
        val expected = listOf("freshness", "item_count", "age_sec", "fetched_wall_ms", "banner", "content_renderable", "source_content_sha256")
        // The match is positional: the array must hold exactly these seven names in this order, so
        // a reordered, shorter or longer list fails.
        if (fields.length() != expected.size || expected.indices.any { fields.optString(it) != expected[it] }) return false
        // Flags that must be explicitly true.
        listOf(
            "shell_binding_enabled", "aggregate_metadata_only", "fresh_binding_enabled",
            "stale_binding_enabled", "stale_warning_required", "expired_empty_state_binding_enabled",
            "expired_item_count_must_be_zero", "tile_match_must_be_exact", "unknown_connectivity_fail_closed", "server_authorization_remains_authoritative",
            "fix48_exact_single_order_is_only_pos_business_write_path", "fix53_is_only_pos_sync_orchestrator"
        ).forEach { if (!p.optBoolean(it)) return false }
        // Flags that must be explicitly false; a missing flag counts as enabled.
        listOf(
            "presentation_item_content_bound_to_shell", "shell_click_enabled", "shell_navigation_enabled",
            "shell_runtime_activation_enabled", "tile_navigation_allowed", "tile_webview_allowed", "webview_enabled",
            "module_click_execution_enabled", "module_enablement_enabled", "main_activity_integration_enabled", "hybrid_deep_link_router_integration_enabled", "deep_link_dispatch_enabled", "native_page_replacement_enabled", "generic_adapter_activation_enabled", "generic_adapter_runtime_execution_enabled",
            "client_authorization_decision_enabled", "client_role_grant_enabled", "client_authorization_granted",
            "new_api_endpoint_enabled", "server_business_write_enabled", "server_schema_migration_required", "local_schema_migration_added",
            "store_detail_enabled", "store_detail_route_enabled", "store_detail_fetch_enabled", "wallet_app_route_enabled", "inventory_native_write_enabled",
            "batch_enabled_by_fix83", "automatic_sync_enabled_by_fix83", "voucher_offline_enabled_by_fix83", "tracked_shared_stock_offline_enabled_by_fix83", "financial_settlement_offline_enabled_by_fix83"
        ).forEach { if (p.optBoolean(it, true)) return false }
        // Because optInt gives 0 for an absent key, a policy that leaves out
        // max_shell_preview_items or fully_certified_module_count still passes these zero checks.
        if (p.optString("connectivity_policy") != "OFFLINE_ONLY" || p.optInt("max_shell_preview_items") != 0) return false
        if (p.optInt("fully_certified_module_count") != 0 || p.optInt("local_db_version") != 17) return false
        if (p.optString("production_write_authority") != "FIX48_EXACT_SINGLE_ORDER_ONLY" || p.optString("sync_supervisor") != "FIX53_ONLY") return false
        return true
    }

    fun active(context: Context, userId: Long): JSONObject? {
        // Non-positive user ids return null before storage is read.
        if (userId <= 0L) return null
        val r = UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_TRANSPORT_DOMAIN)
        // Zero records or several stored records both give null rather than picking one.
        if (r != 1L) return null
        // singleOrNull gives null unless the returned list holds exactly one record.
        val record = UserLocalDataCoreR617Fix18.activeRecords(context, userId, null, POLICY_TRANSPORT_DOMAIN, 2).singleOrNull()
            ?: return null
        // The record must not be deleted, must carry store id 0 and must have exactly the policy's
        // canonical key.
        if (record.deleted || record.storeId != 0L || record.canonicalKey != POLICY_CANONICAL_KEY) return null
        // Malformed payload JSON makes the JSONObject constructor throw; runCatching turns that
        // into null, and takeIf drops a parsed object that fails validateSelf.
        return runCatching { JSONObject(record.payloadJson) }.getOrNull()?.takeIf { validateSelf(it) }
    }
}
