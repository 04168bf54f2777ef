/*
 * Reads one user's stored policy record from local data and accepts its JSON payload only if every
 * field matches the constants and literals pinned here. The same field-by-field check also
 * validates a policy object nested in a manifest. The policy requires that the store_public
 * module's bootstrap is offline only, that only FRESH and STALE bootstrap states are allowed, and
 * that a fixed list of feature flags is switched off.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object UserStorePublicFreshLocalPresentationBootstrapPolicyR617Fix92 {
    /**
     * validateSelf compares these identity values exactly: contract and stage as strings, and
     * schema and app version as integers, so a payload for any other stage is rejected.
     */
    const val CONTRACT = "yoren.app.super_app.store_public_fresh_local_presentation_bootstrap.fix92.v1"
    const val STAGE = "R617-FIX92"
    const val SCHEMA_VERSION = 92
    const val EXPECTED_APP_VERSION_CODE = 670
    const val POLICY_CANONICAL_KEY = "fix92:store_public_fresh_local_presentation_bootstrap_policy"
    const val POLICY_TRANSPORT_DOMAIN = "fix92:store_public_fresh_local_presentation_bootstrap_policy"
    /**
     * The revision hashes are compared with equals(..., true), so hex in either upper or lower
     * case passes.
     */
    const val POLICY_REVISION_SHA256 = "7313b16c994ba29181e5618f4e28fe5aaae74c347c555fcda704acaea7f2f949"
    const val SOURCE_FIX91_POLICY_REVISION_SHA256 = "0c5b9b83f410d12ff01c5d49981b5650091c442a46aa0fb012157dc61353ec95"
    const val SOURCE_FIX90_POLICY_REVISION_SHA256 = "2e198a181dfbf054fb657247fbfe4389ed4a8a6448ed10c081d1f431a356b6c4"
    const val SOURCE_FIX89_POLICY_REVISION_SHA256 = "d2a6151f214bb4a1d4c41ddde843793fc5ed61a7d8048ed907961c2866290de1"
    const val SOURCE_FIX88_POLICY_REVISION_SHA256 = "6d2e2bc26073f3ec049cf4dd83209de5d47b044f6cd0e925942a79e065d16b3a"
    const val SOURCE_FIX83_POLICY_REVISION_SHA256 = "cd70cb6e3e34ed08b29e3c73ac1fb240de3fa79d239c130456a4a9f7c964269a"
    /**
     * A record is returned only when the user id is positive and the count for this domain is
     * exactly 1. The records are then fetched with limit 2 so that singleOrNull still yields null
     * if a second record appears between the two calls. A record is also rejected if it is
     * deleted, carries a nonzero storeId or has a different canonical key. A payload that is not
     * valid JSON becomes null through runCatching rather than throwing.
     */
    fun active(context: Context, userId: Long): JSONObject? { if (userId <= 0L || UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_TRANSPORT_DOMAIN) != 1L) return null; val r = UserLocalDataCoreR617Fix18.activeRecords(context, userId, domain = POLICY_TRANSPORT_DOMAIN, limit = 2).singleOrNull() ?: return null; if (r.deleted || r.storeId != 0L || r.canonicalKey != POLICY_CANONICAL_KEY) return null; return runCatching { JSONObject(r.payloadJson) }.getOrNull()?.takeIf { validateSelf(it) } }
    /**
     * optJSONObject returns null when the key is missing or is not an object, and validateSelf
     * then returns false. validateStoreManifest performs the identical check.
     */
    fun validateManifest(m: JSONObject): Boolean = validateSelf(m.optJSONObject("store_public_fresh_local_presentation_bootstrap_policy"))
    fun validateStoreManifest(m: JSONObject): Boolean = validateSelf(m.optJSONObject("store_public_fresh_local_presentation_bootstrap_policy"))
    /**
     * The checks run in order and return false at the first mismatch. optString yields an empty
     * string for a missing key, so any missing string field fails. Both state arrays must match
     * exactly, in the same order and length: ["FRESH","STALE"] passes, while ["STALE","FRESH"]
     * fails. In the first flag list, optBoolean(it) defaults to false, so each flag must be
     * present and true. In the second list, optBoolean(it, true) defaults to true, so each flag
     * must be present and explicitly false: a payload that simply omits launcher_enabled is
     * rejected.
     */
    fun validateSelf(x: JSONObject?): Boolean { if (x == null || x.optString("contract") != CONTRACT || x.optString("stage") != STAGE || x.optInt("schema_version") != SCHEMA_VERSION || x.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE || !x.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256, true) || !x.optString("source_fix91_policy_revision_sha256").equals(SOURCE_FIX91_POLICY_REVISION_SHA256, true) || !x.optString("source_fix90_policy_revision_sha256").equals(SOURCE_FIX90_POLICY_REVISION_SHA256, true) || !x.optString("source_fix89_policy_revision_sha256").equals(SOURCE_FIX89_POLICY_REVISION_SHA256, true) || !x.optString("source_fix88_policy_revision_sha256").equals(SOURCE_FIX88_POLICY_REVISION_SHA256, true) || !x.optString("source_fix83_policy_revision_sha256").equals(SOURCE_FIX83_POLICY_REVISION_SHA256, true) || x.optString("module_id") != "store_public" || x.optString("entry_binding_route") != "/stores.php" || x.optString("connectivity_policy") != "OFFLINE_ONLY" || x.optString("bootstrap_coordinator_class") != "com.evdatra.app.UserStorePublicFreshLocalPresentationBootstrapR617Fix92") return false; val allowed = x.optJSONArray("allowed_bootstrap_states") ?: return false; if (allowed.length() != 2 || allowed.optString(0) != "FRESH" || allowed.optString(1) != "STALE") return false; val blocked = x.optJSONArray("blocked_bootstrap_states") ?: return false; val expectedBlocked = listOf("EXPIRED","UNMOUNTED","ONLINE","UNKNOWN","INVALID","NO_SNAPSHOT"); if (blocked.length() != expectedBlocked.size || expectedBlocked.indices.any { blocked.optString(it) != expectedBlocked[it] }) return false; listOf("fresh_local_presentation_bootstrap_certified","fresh_local_bootstrap_enabled","bootstrap_current_local_snapshot_only","bootstrap_requires_absent_fix88_state_key","present_fix88_state_key_forces_restore_path","malformed_fix88_state_key_blocks_fresh_fallback","stale_fix88_state_blocks_fresh_fallback","expired_fix88_state_blocks_fresh_fallback","saved_state_remains_evidence_only","saved_state_not_bootstrap_authority","offline_connectivity_oracle_required","validated_online_bootstrap_forbidden","unknown_connectivity_fail_closed","exact_fix83_current_binding_required","exact_fix89_surface_required","exact_fix90_admission_required_after_bootstrap","exact_fix91_mount_rechecks_preserved","exact_fix92_policy_required","caller_supplied_fix83_binding_forbidden","fix89_current_local_attachment_method_internal_only","fix89_restore_path_preserved","fix86_unmounted_precondition_required","fix86_generation_recheck_required","fresh_stale_only","expired_bootstrap_forbidden","no_snapshot_bootstrap_forbidden","snapshot_content_hash_required","snapshot_item_count_bounded","current_user_required","post_bootstrap_fix90_admission_required","bootstrap_failure_forces_hidden_unmounted","fresh_boot_can_mount_only_from_current_local_snapshot","restorable_fix88_evidence_can_be_captured_after_fresh_mount","capture_revalidates_current_fix83_binding","main_activity_login_first_preserved","main_activity_slot_contract_unchanged","future_navigation_requires_separate_release","server_authorization_remains_authoritative","fix48_exact_single_order_is_only_pos_business_write_path","fix53_is_only_pos_sync_orchestrator","store_manifest_fingerprint_includes_fix92").forEach { if (x.optBoolean(it) != true) return false }; listOf("main_activity_source_changed_by_fix92","activity_added_by_fix92","fragment_added_by_fix92","manifest_entry_added_by_fix92","launcher_enabled","external_launch_enabled","external_intent_enabled","intent_filter_enabled","deep_link_enabled","deep_link_dispatch_enabled","hybrid_deep_link_router_integration_enabled","shell_navigation_enabled","surface_navigation_enabled","surface_click_enabled","surface_long_click_enabled","surface_webview_enabled","surface_network_fetch_enabled","surface_media_fetch_enabled","store_detail_enabled","generic_module_hosting_enabled","generic_adapter_activation_enabled","generic_adapter_runtime_execution_enabled","client_authorization_decision_enabled","client_role_grant_enabled","client_authorization_granted","module_enablement_enabled","shell_runtime_activation_enabled","native_page_replacement_enabled","bootstrap_uses_network_fetch","bootstrap_uses_media_fetch","bootstrap_uses_saved_state_as_authority","bootstrap_allows_online","bootstrap_allows_unknown_connectivity","bootstrap_accepts_caller_binding","bootstrap_bypasses_present_fix88_key","bootstrap_persists_authority","new_api_endpoint_enabled","server_business_write_enabled","server_schema_migration_required","local_schema_migration_added","wallet_app_route_enabled","inventory_native_write_enabled","batch_enabled_by_fix92","automatic_sync_enabled_by_fix92","voucher_offline_enabled_by_fix92","tracked_shared_stock_offline_enabled_by_fix92","financial_settlement_offline_enabled_by_fix92").forEach { if (x.optBoolean(it,true)) return false }
        // The result is true only if, after all earlier checks, write authority is
        // FIX48_EXACT_SINGLE_ORDER_ONLY, the sync supervisor is FIX53_ONLY, the certified module
        // count is 0 and local_db_version is exactly 17.
        return x.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY" && x.optString("sync_supervisor") == "FIX53_ONLY" && x.optInt("fully_certified_module_count") == 0 && x.optInt("local_db_version") == 17 }
}
