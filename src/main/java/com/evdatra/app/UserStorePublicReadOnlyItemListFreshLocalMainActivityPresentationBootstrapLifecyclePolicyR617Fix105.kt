/*
 * Checks a JSON policy object against fixed expected values, and loads the current user's one
 * stored copy of that policy from local data. The two manifest methods pull the same nested object
 * and hand it to validateSelf, which returns false at the first mismatch: identity strings and
 * numbers, two exactly ordered state arrays, flags that must be true, flags that must be false,
 * then four closing fields. active asks UserLocalDataCoreR617Fix18 for the user's records in the
 * policy domain, parses the only one and returns it only when validateSelf accepts it. No state is
 * kept between calls.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

internal object UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationBootstrapLifecyclePolicyR617Fix105 {
  const val STAGE = "R617-FIX105"
  const val SCHEMA_VERSION = 105
  const val EXPECTED_APP_VERSION_CODE = 670
  /**
   * This key is compared with the record's canonicalKey in active, while the identical transport
   * domain string below is what active uses to look records up.
   */
  const val POLICY_CANONICAL_KEY = "fix105:store_public_read_only_item_list_fresh_local_main_activity_presentation_bootstrap_lifecycle_rebind_continuity_policy"
  const val POLICY_TRANSPORT_DOMAIN = "fix105:store_public_read_only_item_list_fresh_local_main_activity_presentation_bootstrap_lifecycle_rebind_continuity_policy"
  const val CONTRACT = "yoren.app.super_app.store_public_read_only_item_list_fresh_local_main_activity_presentation_bootstrap_lifecycle_rebind_continuity.fix105.v1"
  /**
   * validateSelf compares this and the source hash ignoring letter case, so an upper-case hex copy
   * in the policy still matches.
   */
  const val POLICY_REVISION_SHA256 = "1cc956ebcb98da47bf7fe1ac64dd0b18e9833a0ed9e8f12a7e4f3c348add293c"
  const val SOURCE_FIX104_POLICY_REVISION_SHA256 = "74c365f585610c8db92bf7c21fab68924e7deafa08ab43554db6e910849a6d6d"

  /**
   * validateManifest and validateStoreManifest read the same key and give the same result. A
   * missing or non-object entry reaches validateSelf as null and fails.
   */
  fun validateManifest(manifest: JSONObject): Boolean =
    validateSelf(manifest.optJSONObject("store_public_read_only_item_list_fresh_local_main_activity_presentation_bootstrap_lifecycle_rebind_continuity_policy"))

  fun validateStoreManifest(manifest: JSONObject): Boolean =
    validateSelf(manifest.optJSONObject("store_public_read_only_item_list_fresh_local_main_activity_presentation_bootstrap_lifecycle_rebind_continuity_policy"))

  /**
   * Missing fields do not throw: org.json's optString gives an empty string and optInt gives 0, so
   * a policy without schema_version reads as 0, differs from 105 and is rejected.
   */
  fun validateSelf(policy: JSONObject?): Boolean {
    if (policy == null ||
      policy.optString("contract") != CONTRACT ||
      policy.optString("stage") != STAGE ||
      policy.optInt("schema_version") != SCHEMA_VERSION ||
      policy.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE ||
      !policy.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256, true) ||
      !policy.optString("source_fix104_policy_revision_sha256").equals(SOURCE_FIX104_POLICY_REVISION_SHA256, true) ||
      policy.optString("module_id") != "store_public" ||
      policy.optString("entry_binding_route") != "/stores.php" ||
      policy.optString("connectivity_policy") != "LOCAL_SNAPSHOT_ONLY" ||
      policy.optString("continuity_coordinator_class") != "com.evdatra.app.UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationBootstrapLifecycleR617Fix105"
    ) return false
    // Order matters: ["FRESH","STALE"] passes, while ["STALE","FRESH"] or a third entry fails.
    val allowed = policy.optJSONArray("allowed_bootstrap_states") ?: return false
    if (allowed.length() != 2 || allowed.optString(0) != "FRESH" || allowed.optString(1) != "STALE") return false
    val blocked = policy.optJSONArray("blocked_bootstrap_states") ?: return false
    // A missing array fails at the elvis return. A list with seven entries fails the length check
    // before any element is compared.
    val expectedBlocked = listOf("EXPIRED", "UNKNOWN", "UNMOUNTED", "INVALID", "NO_SNAPSHOT", "UNAVAILABLE")
    // any compares by index, so each position must hold exactly the expected name. The same six
    // names in another order are rejected.
    if (blocked.length() != expectedBlocked.size || expectedBlocked.indices.any { blocked.optString(it) != expectedBlocked[it] }) return false
    // Every flag here must be present and true.
    listOf(
      "fresh_local_main_activity_presentation_bootstrap_lifecycle_rebind_continuity_certification_enabled",
      "main_activity_integration_enabled",
      "main_activity_mount_enabled",
      "main_activity_bootstrap_enabled",
      "main_activity_existing_webview_preserved",
      "main_activity_login_first_preserved",
      "main_activity_startup_gate_preserved",
      "current_user_required",
      "current_user_policy_scope_required",
      "cross_user_policy_record_forbidden",
      "current_local_bundle_policy_records_required",
      "fix92_to_fix105_current_policy_chain_required",
      "current_fix104_bootstrap_required",
      "current_fix105_policy_required_before_continuity",
      "continuity_certificate_ephemeral_only",
      "continuity_never_grants_mount",
      "continuity_never_grants_observation",
      "continuity_never_grants_navigation",
      "continuity_never_grants_business_write",
      "foreground_resume_invalidates_continuity_evidence",
      "foreground_resume_invalidates_fix104_bootstrap_evidence",
      "foreground_resume_forces_compose_reconcile",
      "recomposition_reissues_current_evidence_only",
      "user_switch_clears_old_bootstrap_before_new_projection",
      "logout_clears_continuity_and_subordinate_mount",
      "policy_drift_invalidates_continuity",
      "local_snapshot_state_drift_invalidates_continuity",
      "local_snapshot_generation_drift_invalidates_continuity",
      "projection_drift_invalidates_continuity",
      "source_content_drift_invalidates_continuity",
      "slot_identity_drift_invalidates_continuity",
      "activity_recreation_creates_new_continuity_coordinator",
      "saved_state_cannot_grant_continuity",
      "stale_continuity_certificate_cannot_be_reused",
      "fix104_bootstrap_rebuilt_from_current_local_only",
      "bootstrap_sha_must_match_current_fix104_certificate",
      "bootstrap_lineage_must_match_current_user_and_slot",
      "fresh_stale_only",
      "expired_bootstrap_forbidden",
      "unknown_bootstrap_forbidden",
      "missing_policy_bootstrap_forbidden",
      "no_snapshot_bootstrap_forbidden",
      "slot_cardinality_exactly_one_after_continuity",
      "surface_remains_non_interactive",
      "server_authorization_remains_authoritative",
      "future_navigation_requires_separate_release",
      "future_store_detail_requires_separate_release",
      "fix48_exact_single_order_is_only_pos_business_write_path",
      "fix53_is_only_pos_sync_orchestrator",
      "store_manifest_fingerprint_includes_fix105",
    ).forEach { if (!policy.optBoolean(it)) return false }
    // Every flag here must be present and false; a missing flag counts as true.
    listOf(
      "continuity_certificate_persisted",
      "continuity_used_as_mount_authority",
      "continuity_used_as_observation_authority",
      "continuity_used_as_navigation_authority",
      "continuity_used_as_business_write_authority",
      "continuity_uses_network_fetch",
      "continuity_uses_media_fetch",
      "continuity_uses_saved_state_as_authority",
      "caller_supplied_business_data_api_enabled",
      "caller_supplied_certificate_api_enabled",
      "caller_supplied_items_api_enabled",
      "caller_supplied_projection_api_enabled",
      "caller_supplied_view_api_enabled",
      "client_authorization_decision_enabled",
      "client_authorization_granted",
      "client_role_grant_enabled",
      "deep_link_dispatch_enabled",
      "deep_link_enabled",
      "external_intent_enabled",
      "external_launch_enabled",
      "hybrid_deep_link_router_integration_enabled",
      "image_loader_enabled",
      "intent_data_consumption_enabled",
      "intent_extras_consumption_enabled",
      "inventory_native_write_enabled",
      "item_click_enabled",
      "item_long_click_enabled",
      "local_schema_migration_added",
      "map_enabled",
      "media_fetch_enabled",
      "module_enablement_enabled",
      "native_page_replacement_enabled",
      "navigation_enabled",
      "network_fetch_enabled",
      "new_api_endpoint_enabled",
      "server_business_write_enabled",
      "server_schema_migration_required",
      "store_detail_enabled",
      "surface_click_enabled",
      "surface_long_click_enabled",
      "surface_navigation_enabled",
      "webview_enabled",
      "wallet_app_route_enabled",
      "batch_enabled_by_fix105",
      "automatic_sync_enabled_by_fix105",
      "voucher_offline_enabled_by_fix105",
      "tracked_shared_stock_offline_enabled_by_fix105",
      "financial_settlement_offline_enabled_by_fix105",
    ).forEach { if (policy.optBoolean(it, true)) return false }
    // fully_certified_module_count is read with optInt, so a policy that omits it reads as 0 and
    // passes this check. local_db_version, by contrast, must be present and equal to 17.
    return policy.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY" &&
      policy.optString("sync_supervisor") == "FIX53_ONLY" &&
      policy.optInt("fully_certified_module_count") == 0 &&
      policy.optInt("local_db_version") == 17
  }

  /**
   * Returns null rather than throwing on every failure path, so callers get either a policy that
   * passed validateSelf or null.
   */
  fun active(context: Context, userId: Long): JSONObject? {
    // A non-positive userId is rejected before any lookup. The count must be exactly 1: zero
    // records or two active copies both give null.
    if (userId <= 0L ||
      UserLocalDataCoreR617Fix18.activeRecordCount(
        context,
        userId,
        POLICY_TRANSPORT_DOMAIN,
      ) != 1L
    ) return null
    // Fetches up to two records so that a duplicate makes singleOrNull() yield null.
    val record = UserLocalDataCoreR617Fix18.activeRecords(
      context,
      userId,
      domain = POLICY_TRANSPORT_DOMAIN,
      limit = 2,
    ).singleOrNull() ?: return null
    // Even an active record is refused if it is flagged deleted, carries a non-zero storeId, or
    // has a canonical key other than POLICY_CANONICAL_KEY.
    if (record.deleted ||
      record.storeId != 0L ||
      record.canonicalKey != POLICY_CANONICAL_KEY
    ) return null
    // A malformed payload makes the JSONObject constructor throw. runCatching turns that into
    // null, so a corrupt record yields null instead of crashing the caller.
    val policy = runCatching { JSONObject(record.payloadJson) }.getOrNull()
    // The stored payload passes the same full validateSelf check as a manifest, so a record that
    // is well formed but stale or altered is still refused.
    return if (policy != null && validateSelf(policy)) policy else null
  }
}
