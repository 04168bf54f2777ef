/*
 * Checks a JSON policy object against fixed expected values and loads the one active stored copy
 * of it for a user. Both manifest entry points read the same nested object and pass it to
 * validateSelf, which demands exact identity fields, a set of flags that must be true, a set that
 * must be false and four closing values, stopping at the first mismatch. active reads records
 * under POLICY_CANONICAL_KEY from UserLocalDataCoreR617Fix18, requires exactly one matching
 * record, parses its payload and returns it only when validateSelf accepts it, otherwise null.
 */
package com.evdatra.app

import android.content.Context

import org.json.JSONObject

object UserStorePublicOfflineTileHostMountPolicyR617Fix85 {

        const val CONTRACT = "yoren.app.super_app.store_public_offline_tile_host_mount.fix85.v1"
        const val STAGE = "R617-FIX85"
        const val SCHEMA_VERSION = 85
        const val EXPECTED_APP_VERSION_CODE = 670
        /**
         * Used three ways in active: as the key whose active records are counted, as the transport
         * domain queried, and as the canonicalKey the record must carry.
         */
        const val POLICY_CANONICAL_KEY =
            "fix85:store_public_offline_tile_host_mount_policy"
        const val POLICY_TRANSPORT_DOMAIN = POLICY_CANONICAL_KEY
        /**
         * Compared case-insensitively in validateSelf, so the hex digest matches in upper or lower
         * case.
         */
        const val POLICY_REVISION_SHA256 =
            "d62883859fc78229d8eec1232cc1d16d12c4fbcec677dfb511953ef045af2e1f"
        const val SOURCE_FIX84_POLICY_REVISION_SHA256 =
            "eba86261145f079d79f3e2d8156d6a6f92c117b92f3df44fdbfd006dfa9b3b20"

        fun validateManifest(manifest: JSONObject): Boolean =
            validateSelf(manifest.optJSONObject("store_public_offline_tile_host_mount_policy"))

        fun validateStoreManifest(manifest: JSONObject): Boolean =
            validateSelf(manifest.optJSONObject("store_public_offline_tile_host_mount_policy"))

        /**
         * A null object fails at once; otherwise checks run in order and the first failed one
         * returns false.
         */
        fun validateSelf(p: JSONObject?): Boolean {
            if (p == null) return false
            // Every string here must match exactly, case included, except the two revision
            // digests; integers are read with optInt.
            if (
                p.optString("contract") != CONTRACT ||
                p.optString("stage") != STAGE ||
                p.optInt("schema_version") != SCHEMA_VERSION ||
                p.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE ||
                !p.optString("policy_revision_sha256")
                    .equals(POLICY_REVISION_SHA256, ignoreCase = true) ||
                !p.optString("source_fix84_policy_revision_sha256")
                    .equals(SOURCE_FIX84_POLICY_REVISION_SHA256, ignoreCase = true) ||
                p.optString("module_id") != "store_public" ||
                p.optString("entry_binding_route") != "/stores.php" ||
                p.optString("shell_section") != "COMMERCE" ||
                p.optInt("shell_module_order") != 10 ||
                p.optString("tile_icon_token") != "storefront" ||
                p.optString("tile_internal_route_key") != "module:store_public" ||
                p.optString("tile_label") != "Cửa hàng công khai" ||
                p.optString("connectivity_policy") != "OFFLINE_ONLY" ||
                p.optString("host_kind") != "INTERNAL_BOUNDED_SINGLE_TILE_HOST" ||
                p.optString("host_child_contract") != "EXACT_FIX84_TILE_ONLY"
            ) return false

            // Flags that must be true: optBoolean without a default reads an absent key as false,
            // so leaving one out fails the same as setting it false.
            listOf(
                "host_mount_enabled",
                "host_unmount_enabled",
                "host_internal_only",
                "host_non_interactive",
                "host_single_child_only",
                "host_reject_arbitrary_children",
                "host_mount_requires_fix84_policy",
                "host_mount_requires_fix84_render_ok",
                "host_mount_requires_exact_store_public",
                "host_unmounted_by_default",
                "host_detach_clears_child",
                "host_metadata_only",
                "server_authorization_remains_authoritative",
                "fix48_exact_single_order_is_only_pos_business_write_path",
                "fix53_is_only_pos_sync_orchestrator"
            ).forEach { key ->
                if (!p.optBoolean(key)) return false
            }

            // Flags that must be false: the default of true makes an absent key fail, so only an
            // explicit false passes; omitting host_click_enabled rejects the policy.
            listOf(
                "host_exported_enabled",
                "host_launcher_enabled",
                "host_activity_enabled",
                "host_fragment_enabled",
                "host_main_activity_integration_enabled",
                "host_router_integration_enabled",
                "host_deep_link_enabled",
                "host_click_enabled",
                "host_long_click_enabled",
                "host_focus_action_enabled",
                "host_navigation_enabled",
                "host_webview_enabled",
                "host_network_fetch_enabled",
                "host_media_fetch_enabled",
                "host_store_detail_enabled",
                "host_generic_child_api_enabled",
                "host_generic_module_surface_enabled",
                "host_item_content_enabled",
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
                "batch_enabled_by_fix85",
                "automatic_sync_enabled_by_fix85",
                "voucher_offline_enabled_by_fix85",
                "tracked_shared_stock_offline_enabled_by_fix85",
                "financial_settlement_offline_enabled_by_fix85"
            ).forEach { key ->
                if (p.optBoolean(key, true)) return false
            }

            // The four closing fields are joined with &&, so the result is true only when all of
            // them and every earlier check pass.
            return p.optString("production_write_authority") ==
                "FIX48_EXACT_SINGLE_ORDER_ONLY" &&
                p.optString("sync_supervisor") == "FIX53_ONLY" &&
                p.optInt("fully_certified_module_count") == 0 &&
                p.optInt("local_db_version") == 17
        }

        fun active(context: Context, userId: Long): JSONObject? {
            // Non-positive ids return null before storage is touched.
            if (userId <= 0L) return null
            // Zero active records or more than one both give null.
            if (
                UserLocalDataCoreR617Fix18.activeRecordCount(
                    context,
                    userId,
                    POLICY_CANONICAL_KEY
                ) != 1L
            ) return null

            // Asking for two rather than one lets singleOrNull see a second record and return null
            // instead of choosing one; an empty list also yields null.
            val record = UserLocalDataCoreR617Fix18.activeRecords(
                context = context,
                userId = userId,
                transportDomain = POLICY_CANONICAL_KEY,
                limit = 2
            ).singleOrNull() ?: return null

            // The fetched record must also be live, have storeId 0, and carry the policy's own
            // canonical key.
            if (record.deleted || record.storeId != 0L || record.canonicalKey != POLICY_CANONICAL_KEY) {
                return null
            }

            // runCatching turns a malformed payload into null instead of an exception; a parsed
            // object is returned only when validateSelf accepts it.
            val parsed = runCatching { JSONObject(record.payloadJson) }.getOrNull()
            return parsed?.takeIf(::validateSelf)
        }
    }
