/*
 * Reads one per-user policy record from local storage, parses it as JSON and returns it only when
 * it matches a fixed set of expected values; manifests can be checked against the same rules. The
 * active method narrows the stored records to exactly one matching row before parsing it. All
 * acceptance decisions, for stored records and manifests alike, go through validateSelf. That
 * method rejects on the first mismatch and returns true only when every scalar, array and flag
 * check passes. No state is kept between calls, so each call re-reads and re-checks from scratch.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

/**
 * R617-FIX106: current-user runtime observation stability policy.
 *
 * Reads the locally stored FIX106 policy record for the current user and accepts it only
 * when every contract field, required flag and forbidden flag matches exactly.
 */
object UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationBootstrapRuntimeObservationPolicyR617Fix106 {
    /**
     * Compared with exact, case-sensitive string equality, so any difference in spelling or case
     * rejects the policy.
     */
    const val CONTRACT = "yoren.app.super_app.store_public_read_only_item_list_fresh_local_main_activity_presentation_bootstrap_runtime_observation_stability.fix106.v1"
    const val STAGE = "R617-FIX106"
    /**
     * Both integers are read with optInt, which gives 0 for an absent key, so a policy missing
     * either field fails.
     */
    const val SCHEMA_VERSION = 106
    const val EXPECTED_APP_VERSION_CODE = 670
    /**
     * The transport domain selects which local records are counted and fetched; the canonical key,
     * although the same text here, is checked separately on the fetched row.
     */
    const val POLICY_TRANSPORT_DOMAIN = "fix106:store_public_read_only_item_list_fresh_local_main_activity_presentation_bootstrap_runtime_observation_stability_policy"
    const val POLICY_CANONICAL_KEY = "fix106:store_public_read_only_item_list_fresh_local_main_activity_presentation_bootstrap_runtime_observation_stability_policy"
    /**
     * Both hashes are compared ignoring case, so a stored value written in upper- or lower-case
     * hex is accepted.
     */
    const val POLICY_REVISION_SHA256 = "8f0e39efd9ddc412ce7e7c94678f07aba919c9b6f2f4bbfe00c8ad7b71c16577"
    const val SOURCE_FIX105_POLICY_REVISION_SHA256 = "1cc956ebcb98da47bf7fe1ac64dd0b18e9833a0ed9e8f12a7e4f3c348add293c"

    /**
     * Returns the parsed policy object, or null when there is no usable record for this user.
     */
    fun active(context: Context, userId: Long): JSONObject? {
        // A non-positive user id is rejected before any storage access. The count must be exactly
        // one: zero records and duplicate records both give null.
        if (userId <= 0L || UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_TRANSPORT_DOMAIN) != 1L) return null
        // singleOrNull yields null for an empty or multi-element result, so a count that changes
        // between the two calls still cannot slip through.
        val row = UserLocalDataCoreR617Fix18.activeRecords(context, userId, null, POLICY_TRANSPORT_DOMAIN, 2).singleOrNull() ?: return null
        // The row must be live, must not be tied to any store (storeId 0) and must carry the
        // expected canonical key.
        if (row.deleted || row.storeId != 0L || row.canonicalKey != POLICY_CANONICAL_KEY) return null
        // A malformed payload throws inside runCatching and becomes null instead of propagating.
        val policy = runCatching { JSONObject(row.payloadJson) }.getOrNull() ?: return null
        // The same parsed object is returned unchanged when it validates.
        return policy.takeIf(::validateSelf)
    }

    /**
     * optJSONObject gives null when the nested key is absent or not an object, and validateSelf
     * then returns false.
     */
    fun validateManifest(manifest: JSONObject): Boolean = validateSelf(
        manifest.optJSONObject("store_public_read_only_item_list_fresh_local_main_activity_presentation_bootstrap_runtime_observation_stability_policy")
    )

    /**
     * Looks up the same nested key as validateManifest, so both accept and reject exactly the same
     * manifests.
     */
    fun validateStoreManifest(manifest: JSONObject): Boolean = validateSelf(manifest.optJSONObject("store_public_read_only_item_list_fresh_local_main_activity_presentation_bootstrap_runtime_observation_stability_policy"))

    /**
     * After the scalar and array checks, every required flag is read with optBoolean, whose
     * default is false, so an absent required flag fails. Every forbidden flag is read with a
     * default of true, so it fails both when it is true and when it is absent. Four final scalars
     * must also match: production_write_authority, sync_supervisor, a fully_certified_module_count
     * of 0 and a local_db_version of 17.
     */
    fun validateSelf(policy: JSONObject?): Boolean {
        if (policy == null || policy.optString("contract") != CONTRACT || policy.optString("stage") != STAGE) return false
        // A record written for another schema or app version code fails here even if every other
        // field matches.
        if (policy.optInt("schema_version") != SCHEMA_VERSION || policy.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE) return false
        if (!policy.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256, true)) return false
        if (!policy.optString("source_fix105_policy_revision_sha256").equals(SOURCE_FIX105_POLICY_REVISION_SHA256, true)) return false
        // The module id and the entry route are fixed literals; any other module or route is
        // rejected.
        if (policy.optString("module_id") != "store_public" || policy.optString("entry_binding_route") != "/stores.php") return false
        if (policy.optString("connectivity_policy") != "LOCAL_SNAPSHOT_ONLY") return false
        if (policy.optString("runtime_observer_class") != "com.evdatra.app.UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationBootstrapRuntimeObserverR617Fix106") return false
        // A missing array rejects the policy. Order matters: ["FRESH", "STALE"] passes, while
        // ["STALE", "FRESH"] or a third entry fails.
        val allowed = policy.optJSONArray("allowed_continuity_states") ?: return false
        if (allowed.length() != 2 || allowed.optString(0) != "FRESH" || allowed.optString(1) != "STALE") return false
        val blocked = policy.optJSONArray("blocked_continuity_states") ?: return false
        // The length check comes first, so extra trailing states are rejected even when the first
        // six match.
        if (blocked.length() != 6) return false
        // The return inside the lambda exits validateSelf itself, returning false at the first
        // position whose state differs from the expected list.
        listOf("EXPIRED", "UNKNOWN", "UNMOUNTED", "INVALID", "NO_SNAPSHOT", "UNAVAILABLE").forEachIndexed { index, value ->
            if (blocked.optString(index) != value) return false
        }
        // Required flags must be true; forbidden flags must be present and false.
        return listOf(
            "activity_recreation_creates_new_runtime_observer",
            "continuity_sha_must_match_current_fix105_certificate",
            "cross_user_policy_record_forbidden",
            "current_fix105_continuity_required_every_observation",
            "current_fix106_policy_required_every_observation",
            "current_local_bundle_policy_records_required",
            "current_user_policy_scope_required", "current_user_required",
            "expired_continuity_forbidden",
            "fix105_continuity_rebuilt_from_current_local_only",
            "fix105_exact_continuity_coordinator_required",
            "fix48_exact_single_order_is_only_pos_business_write_path",
            "fix53_is_only_pos_sync_orchestrator",
            "fix92_to_fix106_current_policy_chain_required",
            "foreground_resume_forces_compose_reconcile",
            "foreground_resume_invalidates_fix105_continuity_evidence",
            "foreground_resume_invalidates_runtime_observation_evidence",
            "fresh_local_main_activity_presentation_bootstrap_runtime_observation_stability_certification_enabled",
            "fresh_stale_only", "future_navigation_requires_separate_release",
            "future_store_detail_requires_separate_release",
            "local_snapshot_generation_drift_invalidates_runtime_observation",
            "local_snapshot_state_drift_invalidates_runtime_observation",
            "logout_clears_runtime_observation_and_subordinate_mount",
            "main_activity_bootstrap_enabled", "main_activity_existing_webview_preserved",
            "main_activity_integration_enabled", "main_activity_login_first_preserved",
            "main_activity_mount_enabled", "main_activity_startup_gate_preserved",
            "missing_policy_continuity_forbidden", "no_snapshot_continuity_forbidden",
            "policy_drift_invalidates_runtime_observation",
            "projection_drift_invalidates_runtime_observation",
            "recomposition_requires_exact_fix105_certificate",
            "runtime_observation_certificate_ephemeral_only",
            "runtime_observation_never_grants_business_write",
            "runtime_observation_never_grants_mount",
            "runtime_observation_never_grants_navigation",
            "runtime_observation_never_grants_observation",
            "saved_state_cannot_grant_runtime_observation",
            "server_authorization_remains_authoritative",
            "slot_cardinality_exactly_one_after_runtime_observation",
            "slot_identity_drift_invalidates_runtime_observation",
            "source_content_drift_invalidates_runtime_observation",
            "stable_cycles_preserve_exact_current_lineage",
            "stale_runtime_observation_certificate_cannot_be_reused",
            "store_manifest_fingerprint_includes_fix106", "surface_remains_non_interactive",
            "unknown_continuity_forbidden",
            "user_switch_clears_old_runtime_observation_before_rebind",
        ).all(policy::optBoolean) && listOf(
            "automatic_sync_enabled_by_fix106",
            "batch_enabled_by_fix106", "caller_supplied_business_data_api_enabled",
            "caller_supplied_certificate_api_enabled", "caller_supplied_items_api_enabled",
            "caller_supplied_projection_api_enabled", "caller_supplied_view_api_enabled",
            "client_authorization_decision_enabled", "client_authorization_granted",
            "client_role_grant_enabled", "deep_link_dispatch_enabled", "deep_link_enabled",
            "external_intent_enabled", "external_launch_enabled",
            "financial_settlement_offline_enabled_by_fix106",
            "hybrid_deep_link_router_integration_enabled", "image_loader_enabled",
            "intent_data_consumption_enabled", "intent_extras_consumption_enabled",
            "inventory_native_write_enabled", "item_click_enabled",
            "item_long_click_enabled", "local_schema_migration_added", "map_enabled",
            "media_fetch_enabled", "module_enablement_enabled",
            "native_page_replacement_enabled", "navigation_enabled",
            "network_fetch_enabled", "new_api_endpoint_enabled",
            "runtime_observation_certificate_persisted",
            "runtime_observation_uses_media_fetch",
            "runtime_observation_uses_network_fetch",
            "runtime_observation_uses_saved_state_as_authority",
            "runtime_observation_used_as_business_write_authority",
            "runtime_observation_used_as_mount_authority",
            "runtime_observation_used_as_navigation_authority",
            "runtime_observation_used_as_observation_authority",
            "server_business_write_enabled", "server_schema_migration_required",
            "store_detail_enabled", "surface_click_enabled", "surface_long_click_enabled",
            "surface_navigation_enabled", "tracked_shared_stock_offline_enabled_by_fix106",
            "voucher_offline_enabled_by_fix106", "wallet_app_route_enabled",
            "webview_enabled",
        ).none { policy.optBoolean(it, true) } && policy.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY" &&
            policy.optString("sync_supervisor") == "FIX53_ONLY" && policy.optInt("fully_certified_module_count") == 0 &&
            policy.optInt("local_db_version") == 17
    }
}
