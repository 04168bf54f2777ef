/*
 * Decides whether a JSON policy object matches one fixed specification, and loads the single
 * stored copy of that policy for a user. Both manifest entry points take the nested object under
 * one key and pass it to validateSelf. validateSelf compares the fields against constants and
 * literals and returns false at the first mismatch. active reads the user's local records in the
 * policy domain through UserLocalDataCoreR617Fix18 and insists on exactly one well-formed record.
 * It then parses the record's payload and returns it only if validateSelf accepts it, so callers
 * get either a fully matching policy or null.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object UserStorePublicShellOfflineTileUiPolicyR617Fix84 {
    const val CONTRACT = "yoren.app.super_app.store_public_shell_offline_tile_ui.fix84.v1"
    const val STAGE = "R617-FIX84"
    const val SCHEMA_VERSION = 84
    const val EXPECTED_APP_VERSION_CODE = 670
    const val POLICY_REVISION_SHA256 =
        "eba86261145f079d79f3e2d8156d6a6f92c117b92f3df44fdbfd006dfa9b3b20"
    const val SOURCE_FIX83_POLICY_REVISION_SHA256 =
        "cd70cb6e3e34ed08b29e3c73ac1fb240de3fa79d239c130456a4a9f7c964269a"
    const val POLICY_TRANSPORT_DOMAIN =
        "fix84:store_public_shell_offline_tile_ui_policy"
    const val POLICY_CANONICAL_KEY =
        "fix84:store_public_shell_offline_tile_ui_policy"

    /**
     * A manifest without the nested key, or with a non-object value there, gives null from
     * optJSONObject, which validateSelf rejects.
     */
    fun validateStoreManifest(manifest: JSONObject): Boolean =
        validateSelf(
            manifest.optJSONObject("store_public_shell_offline_tile_ui_policy")
        )

    /**
     * Runs the same check as validateStoreManifest, on the same key.
     */
    fun validateManifest(manifest: JSONObject): Boolean =
        validateSelf(
            manifest.optJSONObject("store_public_shell_offline_tile_ui_policy")
        )

    fun active(context: Context, userId: Long): JSONObject? {
        // Non-positive ids are rejected before any storage access.
        if (userId <= 0L) return null
        // The count must be exactly one. Zero means no policy is stored, and two or more makes the
        // stored state ambiguous, so neither case is resolved by picking a record.
        if (
            UserLocalDataCoreR617Fix18.activeRecordCount(
                context,
                userId,
                POLICY_TRANSPORT_DOMAIN
            ) != 1L
        ) return null
        // Asking for up to two records lets singleOrNull catch a second record that appeared after
        // the count check. If two come back, the result is null rather than the first record.
        val record = UserLocalDataCoreR617Fix18.activeRecords(
            context,
            userId,
            domain = POLICY_TRANSPORT_DOMAIN,
            limit = 2
        ).singleOrNull() ?: return null
        // The record must carry store id 0 and the fixed canonical key, and a deleted flag also
        // rejects it.
        if (
            record.deleted ||
            record.storeId != 0L ||
            record.canonicalKey != POLICY_CANONICAL_KEY
        ) return null
        // Malformed payload JSON makes the JSONObject constructor throw, and runCatching turns
        // that into null instead of passing the exception on.
        val policy = runCatching { JSONObject(record.payloadJson) }.getOrNull()
            ?: return null
        // Parsing alone is not enough: the parsed payload is returned only when it passes the full
        // field check.
        return policy.takeIf(::validateSelf)
    }

    /**
     * A missing key passes only where the expected value equals the accessor default. optString
     * gives an empty string and optInt gives 0, so a missing fully_certified_module_count reads as
     * 0 and passes that check.
     */
    fun validateSelf(p: JSONObject?): Boolean {
        if (p == null) return false
        // The two hash fields are compared ignoring case, so upper- and lower-case hex both match.
        // The other identity fields must match exactly.
        if (
            p.optString("contract") != CONTRACT ||
            p.optString("stage") != STAGE ||
            p.optInt("schema_version") != SCHEMA_VERSION ||
            p.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE ||
            !p.optString("policy_revision_sha256")
                .equals(POLICY_REVISION_SHA256, true) ||
            !p.optString("source_fix83_policy_revision_sha256")
                .equals(
                    SOURCE_FIX83_POLICY_REVISION_SHA256,
                    true
                )
        ) return false
        if (
            p.optString("module_id") != "store_public" ||
            p.optString("entry_binding_route") != "/stores.php" ||
            p.optString("shell_section") != "COMMERCE" ||
            p.optInt("shell_module_order") != 10 ||
            p.optString("tile_icon_token") != "storefront" ||
            p.optString("tile_internal_route_key") != "module:store_public" ||
            p.optString("tile_label") != "Cửa hàng công khai"
        ) return false
        // The states must be exactly this list in this order. The length check rejects extra or
        // missing entries, and the indexed comparison rejects reordering, so [STALE, FRESH,
        // EXPIRED] fails at index 0.
        val states = p.optJSONArray("render_states") ?: return false
        val expected = listOf("FRESH", "STALE", "EXPIRED")
        if (
            states.length() != expected.size ||
            expected.indices.any { states.optString(it) != expected[it] }
        ) return false
        // A missing array fails. The five field names are checked the same way as the states, by
        // length and by position.
        val fields = p.optJSONArray("display_fields") ?: return false
        val requiredFields = listOf(
            "title",
            "status_badge",
            "item_count",
            "age_label",
            "banner"
        )
        if (
            fields.length() != requiredFields.size ||
            requiredFields.indices.any { fields.optString(it) != requiredFields[it] }
        ) return false
        // optBoolean defaults to false here, so each of these flags must be present and true, and
        // a missing flag fails.
        if (
            listOf(
                "ui_component_enabled",
                "ui_component_non_interactive",
                "ui_component_metadata_only",
                "fresh_render_enabled",
                "stale_render_enabled",
                "expired_render_enabled",
                "stale_warning_required",
                "expired_empty_state_required",
                "expired_item_count_must_be_zero",
                "fresh_item_count_visible",
                "stale_item_count_visible",
                "age_label_enabled",
                "banner_visible",
                "source_content_sha256_not_displayed",
                "component_bind_requires_fix83_ok",
                "component_bind_requires_exact_store_public",
                "component_bind_requires_non_executable_fix83",
                "unknown_connectivity_fail_closed",
                "server_authorization_remains_authoritative",
                "fix48_exact_single_order_is_only_pos_business_write_path",
                "fix53_is_only_pos_sync_orchestrator"
            ).any { !p.optBoolean(it) }
        ) return false
        // Here the default is true, so each flag must be present and explicitly false. Leaving one
        // out counts as enabled and rejects the policy.
        if (
            listOf(
                "ui_component_host_integration_enabled",
                "ui_component_launcher_integration_enabled",
                "ui_component_main_activity_integration_enabled",
                "ui_component_router_integration_enabled",
                "ui_component_click_enabled",
                "ui_component_long_click_enabled",
                "ui_component_focus_action_enabled",
                "ui_component_navigation_enabled",
                "ui_component_webview_enabled",
                "ui_component_media_fetch_enabled",
                "ui_component_network_fetch_enabled",
                "ui_component_store_detail_enabled",
                "ui_component_deep_link_enabled",
                "ui_component_item_content_enabled",
                "ui_component_image_view_enabled",
                "expired_item_count_visible",
                "client_authorization_decision_enabled",
                "client_role_grant_enabled",
                "client_authorization_granted",
                "module_enablement_enabled",
                "shell_runtime_activation_enabled",
                "shell_navigation_enabled",
                "main_activity_integration_enabled",
                "hybrid_deep_link_router_integration_enabled",
                "deep_link_dispatch_enabled",
                "webview_enabled",
                "store_detail_enabled",
                "store_detail_route_enabled",
                "store_detail_fetch_enabled",
                "native_page_replacement_enabled",
                "generic_adapter_activation_enabled",
                "generic_adapter_runtime_execution_enabled",
                "new_api_endpoint_enabled",
                "server_business_write_enabled",
                "server_schema_migration_required",
                "local_schema_migration_added",
                "wallet_app_route_enabled",
                "inventory_native_write_enabled",
                "batch_enabled_by_fix84",
                "automatic_sync_enabled_by_fix84",
                "voucher_offline_enabled_by_fix84",
                "tracked_shared_stock_offline_enabled_by_fix84",
                "financial_settlement_offline_enabled_by_fix84"
            ).any { p.optBoolean(it, true) }
        ) return false
        // These mode strings are compared case-sensitively against fixed values.
        if (
            p.optString("connectivity_policy") != "OFFLINE_ONLY" ||
            p.optString("production_write_authority") !=
            "FIX48_EXACT_SINGLE_ORDER_ONLY" ||
            p.optString("sync_supervisor") != "FIX53_ONLY"
        ) return false
        // local_db_version must be exactly 17, and a missing value reads as 0 and fails.
        if (
            p.optInt("fully_certified_module_count") != 0 ||
            p.optInt("local_db_version") != 17
        ) return false
        // The badge and message texts are pinned to exact strings, so any change of wording in the
        // payload rejects the whole policy.
        if (
            p.optString("fresh_status_badge") != "Ngoại tuyến · Dữ liệu mới" ||
            p.optString("stale_status_badge") != "Ngoại tuyến · Dữ liệu cũ" ||
            p.optString("expired_status_badge") !=
            "Ngoại tuyến · Dữ liệu hết hạn" ||
            p.optString("expired_message") !=
            "Kết nối mạng để cập nhật dữ liệu cửa hàng."
        ) return false
        // Reached only when every group above has matched.
        return true
    }
}
