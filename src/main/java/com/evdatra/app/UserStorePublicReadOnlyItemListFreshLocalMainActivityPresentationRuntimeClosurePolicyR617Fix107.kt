/*
 * Looks up a per-user policy record in local storage and accepts it only when its JSON payload
 * matches a fixed shape. active fetches the user's single record under a fixed domain, checks the
 * record's own fields, parses the payload and passes it to validateSelf. validateManifest and
 * validateStoreManifest run the same check on an object nested in a larger manifest. validateSelf
 * compares identity strings and hashes with the constants below, checks two state lists in exact
 * order, and requires long lists of flags to be true or explicitly false.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

/**
 * Holds no mutable fields, so every member depends only on its arguments and the local store, and
 * callers need no setup or call order.
 */
object UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationRuntimeClosurePolicyR617Fix107 {
    /**
     * CONTRACT, STAGE and the two integer constants below must match the payload exactly, and
     * these string comparisons are case-sensitive.
     */
    const val CONTRACT = "yoren.app.super_app.store_public_read_only_item_list_fresh_local_main_activity_presentation_runtime_closure_freeze.fix107.v1"
    const val STAGE = "R617-FIX107"
    const val SCHEMA_VERSION = 107
    const val EXPECTED_APP_VERSION_CODE = 670
    /**
     * The hash constants are compared ignoring case, so an upper-case hex value in the payload
     * still passes.
     */
    const val POLICY_REVISION_SHA256 = "3c14da03cf7c24e9140c51f26df0946ba0eb6b5bb593471983be39bca54b80d2"
    const val SOURCE_FIX101_POLICY_REVISION_SHA256 = "2a233d71ce4e2c67381ecd818bd00a025931ba5a2b877500349abfdbffd5160a"
    const val SOURCE_FIX102_POLICY_REVISION_SHA256 = "c50497197074dc0c296586b877f967026beb6ac31fb6ee9c40ebc6d26df9dccb"
    const val SOURCE_FIX103_POLICY_REVISION_SHA256 = "4ee253c65437e1d775cdeddb1fc4dde7ccd696730a413d705cd720bdbe7c5dea"
    const val SOURCE_FIX104_POLICY_REVISION_SHA256 = "74c365f585610c8db92bf7c21fab68924e7deafa08ab43554db6e910849a6d6d"
    const val SOURCE_FIX105_POLICY_REVISION_SHA256 = "1cc956ebcb98da47bf7fe1ac64dd0b18e9833a0ed9e8f12a7e4f3c348add293c"
    const val SOURCE_FIX106_POLICY_REVISION_SHA256 = "8f0e39efd9ddc412ce7e7c94678f07aba919c9b6f2f4bbfe00c8ad7b71c16577"
    /**
     * POLICY_TRANSPORT_DOMAIN is used to count and fetch records, while POLICY_CANONICAL_KEY is
     * checked on the one record found. The two hold the same text but are used in different steps.
     */
    const val POLICY_TRANSPORT_DOMAIN = "fix107:store_public_read_only_item_list_fresh_local_main_activity_presentation_runtime_closure_freeze_policy"
    const val POLICY_CANONICAL_KEY = "fix107:store_public_read_only_item_list_fresh_local_main_activity_presentation_runtime_closure_freeze_policy"

    /**
     * Returns the parsed payload of the user's single active policy record, or null when anything
     * is missing, duplicated or fails validation.
     */
    fun active(context: Context, userId: Long): JSONObject? {
        // A non-positive user id is rejected before any store access. The count must be exactly
        // one, so zero records and two or more both return null. A duplicate record therefore
        // disables the policy instead of one of the copies being picked.
        if (userId <= 0L || UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_TRANSPORT_DOMAIN) != 1L) return null
        // singleOrNull returns null if the fetched list is empty or holds more than one record, so
        // cardinality is checked again on the records actually read.
        val r = UserLocalDataCoreR617Fix18.activeRecords(context, userId, null, POLICY_TRANSPORT_DOMAIN, 2).singleOrNull() ?: return null
        // Only a record that is not deleted, has store id 0 and carries the exact canonical key is
        // accepted. A record under the right domain but with another key is ignored.
        if (r.deleted || r.storeId != 0L || r.canonicalKey != POLICY_CANONICAL_KEY) return null
        // Malformed JSON throws inside runCatching and becomes null. A parsed object that fails
        // validateSelf is also turned into null by takeIf.
        return runCatching { JSONObject(r.payloadJson) }.getOrNull()?.takeIf(::validateSelf)
    }

    /**
     * Both manifest checks read the same nested key and delegate to validateSelf, so they give the
     * same answer for the same manifest. A missing or non-object value yields null there, and so
     * false.
     */
    fun validateManifest(m: JSONObject) = validateSelf(m.optJSONObject("store_public_read_only_item_list_fresh_local_main_activity_presentation_runtime_closure_freeze_policy"))
    fun validateStoreManifest(m: JSONObject) = validateSelf(m.optJSONObject("store_public_read_only_item_list_fresh_local_main_activity_presentation_runtime_closure_freeze_policy"))

    /**
     * Returns false at the first failed check, and only a payload that passes every group returns
     * true.
     */
    fun validateSelf(x: JSONObject?): Boolean {
        if (x == null || x.optString("contract") != CONTRACT || x.optString("stage") != STAGE ||
            x.optInt("schema_version") != SCHEMA_VERSION || x.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE ||
            !x.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256, true) ||
            x.optString("module_id") != "store_public" ||
            x.optString("entry_binding_route") != "/stores.php" ||
            x.optString("connectivity_policy") != "LOCAL_SNAPSHOT_ONLY" ||
            x.optString("closure_coordinator_class") != "com.evdatra.app.UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationRuntimeClosureR617Fix107" ||
            !x.optString("source_fix101_policy_revision_sha256").equals(SOURCE_FIX101_POLICY_REVISION_SHA256, true) ||
            !x.optString("source_fix102_policy_revision_sha256").equals(SOURCE_FIX102_POLICY_REVISION_SHA256, true) ||
            !x.optString("source_fix103_policy_revision_sha256").equals(SOURCE_FIX103_POLICY_REVISION_SHA256, true) ||
            !x.optString("source_fix104_policy_revision_sha256").equals(SOURCE_FIX104_POLICY_REVISION_SHA256, true) ||
            !x.optString("source_fix105_policy_revision_sha256").equals(SOURCE_FIX105_POLICY_REVISION_SHA256, true) ||
            !x.optString("source_fix106_policy_revision_sha256").equals(SOURCE_FIX106_POLICY_REVISION_SHA256, true)) return false
        // A missing array fails. The allowed list must hold exactly two entries, FRESH then STALE,
        // so the reversed order or an extra entry is rejected.
        val a = x.optJSONArray("allowed_runtime_states") ?: return false
        if (a.length() != 2 || a.optString(0) != "FRESH" || a.optString(1) != "STALE") return false
        val b = x.optJSONArray("blocked_runtime_states") ?: return false
        // The blocked list is compared by length first and then position by position, so the same
        // six names in another order fail.
        val expected = listOf("EXPIRED", "UNKNOWN", "UNMOUNTED", "INVALID", "NO_SNAPSHOT", "UNAVAILABLE")
        if (b.length() != expected.size || expected.indices.any { b.optString(it) != expected[it] }) return false
        // Every one of these flags must be present and true.
        for (k in listOf("current_fix101_policy_required_every_closure", "current_fix102_policy_required_every_closure", "current_fix103_policy_required_every_closure", "current_fix104_policy_required_every_closure", "current_fix105_policy_required_every_closure", "current_fix106_policy_required_every_closure", "current_fix107_policy_required_every_closure", "current_local_bundle_policy_records_required", "current_user_policy_scope_required", "fix106_exact_runtime_observer_required", "policy_drift_invalidates_closure", "source_content_drift_invalidates_closure", "projection_drift_invalidates_closure", "slot_identity_drift_invalidates_closure", "recomposition_requires_exact_fix106_observation", "current_user_required", "fresh_stale_only", "no_secondary_authority_plane_created", "missing_policy_runtime_forbidden", "expired_runtime_forbidden", "unknown_runtime_forbidden", "slot_cardinality_exactly_one_after_closure", "no_duplicate_children_across_stable_cycles", "surface_remains_non_interactive", "closure_fingerprint_freezes_exact_policy_lineage_fix101_to_fix107", "closure_fingerprint_ignores_runtime_observation_epoch", "activity_recreation_creates_new_closure_coordinator", "foreground_resume_forces_compose_reconcile", "foreground_resume_invalidates_fix106_observation_evidence", "foreground_resume_invalidates_fix107_closure_evidence", "fully_frozen_slice_requires_exact_current_fix106_observation", "closure_certificate_ephemeral_only", "saved_state_cannot_grant_runtime_closure", "stale_closure_certificate_cannot_be_reused", "closure_sha_must_bind_current_fix106_observation", "fix101_to_fix107_current_policy_chain_required", "logout_clears_closure_and_subordinate_mount", "user_switch_clears_old_closure_before_rebind", "cross_user_policy_record_forbidden", "runtime_closure_never_grants_observation", "runtime_closure_never_grants_mount", "runtime_closure_never_grants_navigation", "runtime_closure_never_grants_business_write", "runtime_closure_never_grants_module_certification", "fresh_local_main_activity_presentation_runtime_closure_freeze_certification_enabled", "fix48_exact_single_order_is_only_pos_business_write_path", "fix53_is_only_pos_sync_orchestrator", "future_module_certification_requires_separate_release", "future_navigation_requires_separate_release", "future_store_detail_requires_separate_release", "main_activity_bootstrap_enabled", "main_activity_existing_webview_preserved", "main_activity_integration_enabled", "main_activity_login_first_preserved", "main_activity_mount_enabled", "main_activity_startup_gate_preserved", "server_authorization_remains_authoritative", "stable_cycles_preserve_frozen_lineage_fingerprint", "store_manifest_fingerprint_includes_fix107")) if (!x.optBoolean(k)) return false
        // Every one of these flags must be explicitly false; a missing flag counts as enabled.
        for (k in listOf("runtime_closure_certificate_persisted", "runtime_closure_uses_network_fetch", "runtime_closure_uses_media_fetch", "runtime_closure_uses_saved_state_as_authority", "runtime_closure_used_as_observation_authority", "runtime_closure_used_as_mount_authority", "runtime_closure_used_as_navigation_authority", "runtime_closure_used_as_business_write_authority", "runtime_closure_used_as_module_certification_authority", "map_enabled", "deep_link_enabled", "deep_link_dispatch_enabled", "external_intent_enabled", "external_launch_enabled", "intent_data_consumption_enabled", "intent_extras_consumption_enabled", "hybrid_deep_link_router_integration_enabled", "client_authorization_decision_enabled", "client_authorization_granted", "client_role_grant_enabled", "server_business_write_enabled", "network_fetch_enabled", "media_fetch_enabled", "image_loader_enabled", "inventory_native_write_enabled", "wallet_app_route_enabled", "financial_settlement_offline_enabled_by_fix107", "tracked_shared_stock_offline_enabled_by_fix107", "voucher_offline_enabled_by_fix107", "caller_supplied_certificate_api_enabled", "caller_supplied_projection_api_enabled", "caller_supplied_view_api_enabled", "caller_supplied_items_api_enabled", "caller_supplied_business_data_api_enabled", "module_enablement_enabled", "item_click_enabled", "item_long_click_enabled", "surface_click_enabled", "surface_long_click_enabled", "surface_navigation_enabled", "navigation_enabled", "store_detail_enabled", "new_api_endpoint_enabled", "automatic_sync_enabled_by_fix107", "batch_enabled_by_fix107", "webview_enabled", "native_page_replacement_enabled", "local_schema_migration_added", "server_schema_migration_required")) if (x.optBoolean(k, true)) return false
        // After the flag loops, these final values must match exactly. optInt returns 0 for a
        // missing key, so an absent fully_certified_module_count passes as 0, while an absent
        // local_db_version reads as 0 and fails against 17.
        return x.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY" &&
            x.optString("sync_supervisor") == "FIX53_ONLY" && x.optInt("fully_certified_module_count") == 0 &&
            x.optInt("local_db_version") == 17
    }
}
