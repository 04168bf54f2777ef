/*
 * Decides whether a stored JSON policy for the store_public item-list shell mount may be used.
 * validateManifest and validateStoreManifest take the nested policy object out of a manifest and
 * pass it to validateSelf, which ANDs together exact string, integer, array and flag checks.
 * active reads a user's single local record under the policy domain from
 * UserLocalDataCoreR617Fix18, parses its payload and returns it only when validateSelf accepts it.
 * Nothing is cached, so every call reads and checks the policy again, and a failed check yields
 * false or null.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

/**
 * R617-FIX101 - offline-only public/read-only item-list presentation-only main Activity shell mount policy.
 *
 * A stored policy is accepted only when it matches this contract, stage, schema and app
 * version exactly, pins the current FIX93 to FIX100 policy revisions, lists the exact
 * allowed and blocked mount states, sets every required guard flag and clears every
 * forbidden capability flag (a missing forbidden flag counts as enabled).
 */
object UserStorePublicReadOnlyItemListPresentationOnlyMainActivityShellMountPolicyR617Fix101 {
    /**
     * Compared with the stored "contract" field using case-sensitive equality, so any change here
     * rejects every policy stored under the old value.
     */
    const val CONTRACT =
        "yoren.app.super_app.store_public_read_only_item_list_presentation_only_main_activity_shell_mount.fix101.v1"
    const val STAGE = "R617-FIX101"
    /**
     * Matched against the stored integer "schema_version" through optInt, which gives 0 for a
     * missing field, so a policy without the field fails.
     */
    const val SCHEMA_VERSION = 101
    /**
     * Used only to select local records in active; it holds the same text as POLICY_CANONICAL_KEY,
     * but the two are checked at different steps.
     */
    const val POLICY_TRANSPORT_DOMAIN =
        "fix101:store_public_read_only_item_list_presentation_only_main_activity_shell_mount_policy"
    const val POLICY_CANONICAL_KEY =
        "fix101:store_public_read_only_item_list_presentation_only_main_activity_shell_mount_policy"
    /**
     * Compared with the stored "expected_app_version_code" field, not with the running app's
     * version, so both the constant and the stored field must change together.
     */
    const val EXPECTED_APP_VERSION_CODE = 670
    /**
     * Compared without regard to case, so a stored hex digest in upper case still matches.
     */
    const val POLICY_REVISION_SHA256 =
        "2a233d71ce4e2c67381ecd818bd00a025931ba5a2b877500349abfdbffd5160a"
    const val SOURCE_FIX100_POLICY_REVISION_SHA256 =
        "d87d6107875ffef30cc5b0efb558b14ea50323ecbcd649c86b389fcd11e73009"
    const val SOURCE_FIX99_POLICY_REVISION_SHA256 =
        "dc36bc827b61e2bcb04094f888e477f2acbb2cc9da10d623f8fd299af769d203"
    const val SOURCE_FIX98_POLICY_REVISION_SHA256 =
        "9ae9bb38f89fdc3fdcbff5c95fedc5cd7ea8885b28b617a26032d8384785e591"
    const val SOURCE_FIX97_POLICY_REVISION_SHA256 =
        "ffb29e7f618acb8261fd83bc7343409a1f6cd9a6a667aa86004f76d1ecda977c"
    const val SOURCE_FIX96_POLICY_REVISION_SHA256 =
        "0c5aaef6c6dd6e3ae5e817520fbb54efa4e8d07feaa375457648eb6cabd00d6f"
    const val SOURCE_FIX95_POLICY_REVISION_SHA256 =
        "b50404f6b2c373b54d66f2a7046b9bcf4557107cc8b4e53304fb54b7e45d38c0"
    const val SOURCE_FIX94_POLICY_REVISION_SHA256 =
        "3e2099e76f282365b9a74178aee7691e0b5f64cdee7e68e7b4a88479f692fdad"
    const val SOURCE_FIX93_POLICY_REVISION_SHA256 =
        "00b2e5f1067961e94b8d4c48b37afba417eaf5c67b246bdb7e81d772a8aa9c45"
    /**
     * Reads the nested policy object by key; if the key is absent or not an object, optJSONObject
     * gives null and validateSelf returns false.
     */
    fun validateManifest(manifest: JSONObject): Boolean =
        validateSelf(manifest.optJSONObject("store_public_read_only_item_list_presentation_only_main_activity_shell_mount_policy"))

    /**
     * Reads the same key and calls the same check as validateManifest, so the two calls always
     * return the same result for the same manifest.
     */
    fun validateStoreManifest(manifest: JSONObject): Boolean =
        validateSelf(manifest.optJSONObject("store_public_read_only_item_list_presentation_only_main_activity_shell_mount_policy"))

    /**
     * A null policy skips the run block, and null == true is false, so a missing policy is
     * rejected without throwing.
     */
    fun validateSelf(policy: JSONObject?): Boolean = policy?.run {
        // Missing string fields read as "" through optString and so fail every equality test
        // below. The chain is a short-circuit AND, so the first failed test ends the evaluation.
        optString("contract") == CONTRACT && optString("stage") == STAGE &&
            optInt("schema_version") == SCHEMA_VERSION &&
            optInt("expected_app_version_code") == EXPECTED_APP_VERSION_CODE &&
            optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256, true) &&
            optString("source_fix93_policy_revision_sha256").equals(SOURCE_FIX93_POLICY_REVISION_SHA256, true) &&
            optString("source_fix94_policy_revision_sha256").equals(SOURCE_FIX94_POLICY_REVISION_SHA256, true) &&
            optString("source_fix95_policy_revision_sha256").equals(SOURCE_FIX95_POLICY_REVISION_SHA256, true) &&
            optString("source_fix96_policy_revision_sha256").equals(SOURCE_FIX96_POLICY_REVISION_SHA256, true) &&
            optString("source_fix97_policy_revision_sha256").equals(SOURCE_FIX97_POLICY_REVISION_SHA256, true) &&
            optString("source_fix98_policy_revision_sha256").equals(SOURCE_FIX98_POLICY_REVISION_SHA256, true) &&
            optString("source_fix99_policy_revision_sha256").equals(SOURCE_FIX99_POLICY_REVISION_SHA256, true) &&
            optString("source_fix100_policy_revision_sha256").equals(SOURCE_FIX100_POLICY_REVISION_SHA256, true) &&
            optString("module_id") == "store_public" &&
            optString("entry_binding_route") == "/stores.php" &&
            optString("connectivity_policy") == "OFFLINE_ONLY" &&
            optString("bridge_class") == "com.evdatra.app.UserStorePublicReadOnlyItemListMainActivitySurfaceBridgeR617Fix101" &&
            optString("mount_coordinator_class") == "com.evdatra.app.UserStorePublicReadOnlyItemListPresentationOnlyMainActivityShellMountR617Fix101" &&
            optString("slot_class") == "com.evdatra.app.UserStorePublicReadOnlyItemListPresentationOnlyMainActivitySlotR617Fix101" &&
            optJSONArray("allowed_mount_states")?.let { states ->
                states.length() == 2 && (0 until states.length()).map { states.optString(it) } ==
                    listOf("FRESH", "STALE")
            } == true &&
            optJSONArray("blocked_mount_states")?.let { states ->
                states.length() == 4 && (0 until states.length()).map { states.optString(it) } ==
                    listOf("EXPIRED", "UNKNOWN", "UNMOUNTED", "INVALID")
            } == true &&
            listOf(
                "presentation_only_main_activity_mount_foundation_enabled",
                "main_activity_startup_gate_preserved", "main_activity_login_first_preserved",
                "main_activity_existing_webview_preserved", "main_activity_mount_enabled",
                "main_activity_slot_only_after_login_satisfied",
                "bridge_recomputes_current_fix93_projection", "bridge_hidden_until_admitted",
                "bridge_user_binding_required", "bridge_exact_fix95_host_required",
                "bridge_exact_fix96_lifecycle_required", "slot_internal_only",
                "slot_gone_when_unmounted", "slot_non_interactive",
                "slot_exact_single_child_required", "slot_rejects_arbitrary_child",
                "surface_non_interactive_required", "actual_main_activity_mount_enabled",
                "activity_embedding_forbidden", "main_activity_integration_enabled",
                "main_activity_mount_revalidates_current_projection",
                "main_activity_mount_revalidates_user", "main_activity_mount_revalidates_surface_instance",
                "main_activity_mount_revalidates_generation", "fix100_policy_required_at_mount",
                "fix100_semantics_revalidated_at_mount",
                "fix100_concrete_activity_target_not_embedded",
                "fix93_to_fix101_current_policy_chain_required",
                "fallback_fix91_preserved_when_fix101_policy_absent",
                "main_activity_source_changed_by_fix101", "store_manifest_fingerprint_includes_fix101",
                "future_navigation_requires_separate_release",
                "future_store_detail_requires_separate_release",
                "server_authorization_remains_authoritative",
                "fix48_exact_single_order_is_only_pos_business_write_path",
                "fix53_is_only_pos_sync_orchestrator"
            ).all { optBoolean(it) } &&
            listOf(
                "manifest_entry_added_by_fix101",
                "shell_runtime_activation_enabled", "production_business_shell_activation_enabled",
                "generic_adapter_activation_enabled", "generic_adapter_runtime_execution_enabled",
                "generic_module_hosting_enabled", "hybrid_deep_link_router_integration_enabled",
                "external_intent_enabled", "launcher_enabled", "deep_link_enabled",
                "deep_link_dispatch_enabled", "intent_filter_enabled",
                "intent_data_consumption_enabled", "intent_extras_consumption_enabled",
                "external_launch_enabled", "webview_enabled", "map_enabled", "image_loader_enabled",
                "network_fetch_enabled", "media_fetch_enabled", "wallet_app_route_enabled",
                "new_api_endpoint_enabled", "module_enablement_enabled",
                "navigation_enabled", "surface_navigation_enabled", "surface_click_enabled",
                "surface_long_click_enabled", "item_click_enabled", "item_long_click_enabled",
                "store_detail_enabled", "native_page_replacement_enabled",
                "caller_supplied_bundle_api_enabled", "caller_supplied_items_api_enabled",
                "caller_supplied_view_api_enabled",
                "caller_supplied_projection_api_enabled",
                "caller_supplied_business_data_api_enabled", "client_authorization_decision_enabled",
                "client_authorization_granted", "client_role_grant_enabled",
                "voucher_offline_enabled_by_fix101", "tracked_shared_stock_offline_enabled_by_fix101",
                "financial_settlement_offline_enabled_by_fix101",
                "batch_enabled_by_fix101", "automatic_sync_enabled_by_fix101",
                "inventory_native_write_enabled", "server_business_write_enabled",
                "server_schema_migration_required", "local_schema_migration_added",
                "saved_state_used_as_authority", "fix100_admission_result_reuse_allowed"
            ).none { optBoolean(it, true) } &&
            optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY" &&
            optString("sync_supervisor") == "FIX53_ONLY" &&
            optInt("fully_certified_module_count") == 0 && optInt("local_db_version") == 17
    } == true

    /**
     * Returns the validated policy for a user or null. It needs exactly one active record under
     * the policy domain, and that record must pass the same checks that validateSelf applies to
     * manifests.
     */
    fun active(context: Context, userId: Long): JSONObject? {
        // Non-positive user ids are rejected before any lookup. The count must be exactly 1, so
        // zero records or duplicate records both give null.
        if (userId <= 0L || UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_TRANSPORT_DOMAIN) != 1L) return null
        // singleOrNull also gives null when the fetched list holds zero records or more than one,
        // which guards against the list disagreeing with the count read just before.
        val record = UserLocalDataCoreR617Fix18.activeRecords(context, userId, null, POLICY_TRANSPORT_DOMAIN, 2).singleOrNull() ?: return null
        // A valid record must not be deleted, must belong to no store (storeId 0) and must carry
        // the canonical key, so a record under the right domain with another key is still refused.
        if (record.deleted || record.storeId != 0L || record.canonicalKey != POLICY_CANONICAL_KEY) return null
        // A payload that does not parse as JSON gives null instead of an exception, and a payload
        // that parses but fails validateSelf is also dropped, so callers only ever see a fully
        // checked policy.
        return try { JSONObject(record.payloadJson) } catch (e: Throwable) { null }?.takeIf(::validateSelf)
    }
}
