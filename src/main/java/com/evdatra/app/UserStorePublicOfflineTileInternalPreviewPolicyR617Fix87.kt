/*
 * Checks a JSON policy object against a fixed contract, and loads that policy for a user from
 * local storage. validateManifest and validateStoreManifest read one nested object from a manifest
 * and pass it to validateSelf. validateSelf rejects it unless every identity string, version
 * number, revision digest, flag and authority value matches what this object expects. active reads
 * the stored copy only when exactly one live record exists under the policy's transport domain. It
 * then parses that record's payload and returns it only if validateSelf also accepts it.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object UserStorePublicOfflineTileInternalPreviewPolicyR617Fix87 {
    /**
     * These are the exact values validateSelf expects in the policy's identity fields. The two
     * digests are compared ignoring case; every other string must match exactly.
     */
    const val CONTRACT = "yoren.app.super_app.store_public_offline_tile_internal_preview_surface.fix87.v1"
    const val STAGE = "R617-FIX87"
    const val SCHEMA_VERSION = 87
    const val EXPECTED_APP_VERSION_CODE = 670
    const val POLICY_CANONICAL_KEY =
        "fix87:store_public_offline_tile_internal_preview_surface_policy"
    const val POLICY_REVISION_SHA256 =
        "9638321769db101fa3865f1ddeef54b1ac0e452662f67b1f854daf17c3bbe25f"
    const val SOURCE_FIX86_POLICY_REVISION_SHA256 =
        "c70dabba0229c26d0b6fddc430ba52dcb2347b4d44c76c16d1da071f68eb0a5d"
    /**
     * This holds the same text as POLICY_CANONICAL_KEY. active uses this one to select stored
     * records and the other to check the selected record's own key.
     */
    const val POLICY_TRANSPORT_DOMAIN =
        "fix87:store_public_offline_tile_internal_preview_surface_policy"

    /**
     * Both manifest entry points read the same nested key and give the same result. A manifest
     * without that key, or with a non-object value under it, yields null and so false.
     */
    fun validateManifest(manifest: JSONObject): Boolean =
        validateSelf(
            manifest.optJSONObject("store_public_offline_tile_internal_preview_surface_policy")
        )

    fun validateStoreManifest(manifest: JSONObject): Boolean =
        validateSelf(
            manifest.optJSONObject("store_public_offline_tile_internal_preview_surface_policy")
        )

    /**
     * Returns false at the first mismatch. With org.json, optString yields an empty string and
     * optInt yields 0 for an absent key, so a missing identity field fails the comparisons below.
     */
    fun validateSelf(policy: JSONObject?): Boolean {
        if (policy == null) return false
        if (policy.optString("contract") != CONTRACT ||
            policy.optString("stage") != STAGE ||
            policy.optInt("schema_version") != SCHEMA_VERSION ||
            policy.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE ||
            !policy.optString("policy_revision_sha256")
                .equals(POLICY_REVISION_SHA256, ignoreCase = true) ||
            !policy.optString("source_fix86_policy_revision_sha256")
                .equals(SOURCE_FIX86_POLICY_REVISION_SHA256, ignoreCase = true) ||
            policy.optString("module_id") != "store_public" ||
            policy.optString("entry_binding_route") != "/stores.php" ||
            policy.optString("preview_activity_class") !=
                ".UserStorePublicOfflineTileInternalPreviewActivityR617Fix87" ||
            policy.optString("preview_surface_kind") !=
                "INTERNAL_NON_EXPORTED_SINGLE_TILE_PREVIEW_ACTIVITY" ||
            policy.optString("connectivity_policy") != "OFFLINE_ONLY"
        ) return false

        // Each of these must read as true. optBoolean falls back to false, so an absent key
        // rejects the policy just as an explicit false does.
        val requiredTrue = listOf(
            "preview_surface_declared",
            "preview_surface_internal_only",
            "preview_surface_non_exported",
            "preview_surface_non_launcher",
            "preview_surface_no_intent_filters",
            "preview_surface_no_external_inputs",
            "preview_surface_no_intent_payload_consumption",
            "preview_surface_uses_fix85_host",
            "preview_surface_uses_fix86_lifecycle",
            "preview_surface_default_unmounted",
            "preview_surface_non_interactive",
            "preview_surface_fail_closed",
            "preview_surface_single_tile_only",
            "preview_surface_status_only_until_internal_bind",
            "host_internal_only",
            "host_non_interactive",
            "server_authorization_remains_authoritative",
            "fix48_exact_single_order_is_only_pos_business_write_path",
            "fix53_is_only_pos_sync_orchestrator"
        )
        for (key in requiredTrue) if (!policy.optBoolean(key)) return false

        // Each of these must be present and false. optBoolean is called below with a default of
        // true, so leaving a key out fails the same way as setting it to true. For example, a
        // policy with no "host_click_enabled" entry is rejected.
        val forbiddenTrue = listOf(
            "preview_launch_path_enabled",
            "preview_external_launch_enabled",
            "preview_deep_link_enabled",
            "preview_intent_filter_enabled",
            "preview_launcher_enabled",
            "main_activity_integration_enabled",
            "hybrid_deep_link_router_integration_enabled",
            "deep_link_dispatch_enabled",
            "shell_navigation_enabled",
            "host_navigation_enabled",
            "host_click_enabled",
            "host_long_click_enabled",
            "host_webview_enabled",
            "host_network_fetch_enabled",
            "host_media_fetch_enabled",
            "store_detail_enabled",
            "store_detail_route_enabled",
            "store_detail_fetch_enabled",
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
            "batch_enabled_by_fix87",
            "automatic_sync_enabled_by_fix87",
            "voucher_offline_enabled_by_fix87",
            "tracked_shared_stock_offline_enabled_by_fix87",
            "financial_settlement_offline_enabled_by_fix87",
            "preview_consumes_store_item_content",
            "preview_network_refresh_enabled",
            "preview_media_load_enabled"
        )
        for (key in forbiddenTrue) {
            if (policy.optBoolean(key, true)) return false
        }

        // These are the final authority values. Because optInt returns 0 for an absent key, a
        // policy that omits "fully_certified_module_count" still passes that comparison. An absent
        // "local_db_version" also reads as 0, but it fails against 17.
        return policy.optString("production_write_authority") ==
                "FIX48_EXACT_SINGLE_ORDER_ONLY" &&
                policy.optString("sync_supervisor") == "FIX53_ONLY" &&
                policy.optInt("fully_certified_module_count") == 0 &&
                policy.optInt("local_db_version") == 17
    }

    /**
     * Each check below returns null on failure, so a caller sees a missing, duplicated, malformed
     * or invalid stored policy in the same way.
     */
    fun active(context: Context, userId: Long): JSONObject? {
        // Ids of 0 or below are refused before any storage call.
        if (userId <= 0L) return null
        // The count must be exactly 1, so both zero stored records and two active records return
        // null.
        if (UserLocalDataCoreR617Fix18.activeRecordCount(
                context,
                userId,
                POLICY_TRANSPORT_DOMAIN
            ) != 1L
        ) return null
        // Asking for up to two records means singleOrNull returns null when more than one comes
        // back, not only when none does.
        val record = UserLocalDataCoreR617Fix18.activeRecords(
            context = context,
            userId = userId,
            transportDomain = POLICY_TRANSPORT_DOMAIN,
            limit = 2
        ).singleOrNull() ?: return null
        // The record must be live, carry store id 0 and use the expected canonical key. A record
        // tied to any specific store is refused.
        if (record.deleted ||
            record.storeId != 0L ||
            record.canonicalKey != POLICY_CANONICAL_KEY
        ) return null
        // A payload that is not valid JSON makes the JSONObject constructor throw, and runCatching
        // turns that into null.
        val policy = runCatching { JSONObject(record.payloadJson) }.getOrNull()
            ?: return null
        // The stored content must pass the same checks as a manifest copy, so a record that parses
        // but breaks any rule still returns null.
        return policy.takeIf { validateSelf(it) }
    }
}
