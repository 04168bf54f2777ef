/*
 * Loads and checks one stored policy record that the user's local data core holds under a fixed
 * transport domain. active looks up that record for a user, parses its payload as JSON and returns
 * it only if validateSelf accepts it. validateSelf is a pure check on a JSON object: fixed string
 * and number fields must match the constants, one array must hold exactly two states in order, and
 * two lists of flag names must read all true and all false. The two manifest validators run the
 * same check on a policy object nested under one fixed key.
 */
package com.evdatra.app

import android.content.Context

import org.json.JSONObject

object UserStorePublicReadOnlyItemListPresentationOnlyMainActivityMountRuntimeObservationPolicyR617Fix103 {
    /**
     * validateSelf compares these constants with the payload's contract, stage, schema_version,
     * expected_app_version_code and the two sha256 fields.
     */
    const val CONTRACT = "yoren.app.super_app.store_public_read_only_item_list_presentation_only_main_activity_mount_runtime_observation_stability.fix103.v1"
    const val STAGE = "R617-FIX103"
    const val SCHEMA_VERSION = 103
    const val EXPECTED_APP_VERSION_CODE = 670
    /**
     * The transport domain picks the records to read, and each record's own canonicalKey must also
     * equal this key before its payload is used.
     */
    const val POLICY_CANONICAL_KEY = "fix103:store_public_read_only_item_list_presentation_only_main_activity_mount_runtime_observation_stability_policy"
    const val POLICY_TRANSPORT_DOMAIN = "fix103:store_public_read_only_item_list_presentation_only_main_activity_mount_runtime_observation_stability_policy"
    const val POLICY_REVISION_SHA256 = "4ee253c65437e1d775cdeddb1fc4dde7ccd696730a413d705cd720bdbe7c5dea"
    const val SOURCE_FIX102_POLICY_REVISION_SHA256 = "c50497197074dc0c296586b877f967026beb6ac31fb6ee9c40ebc6d26df9dccb"
    /**
     * Returns null for a non-positive userId, for anything other than exactly one active record,
     * or for a payload that fails parsing or validation.
     */
    fun active(context: Context, userId: Long): JSONObject? {
        if (userId <= 0L || UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_TRANSPORT_DOMAIN) != 1L) return null
        // The fetch asks for up to two rows so that singleOrNull yields null if a second record
        // exists by then, even though the count was 1. Any Throwable from JSON parsing becomes
        // null, and a record that is deleted or has a non-zero storeId is rejected.
        val r = UserLocalDataCoreR617Fix18.activeRecords(context, userId, transportDomain = POLICY_TRANSPORT_DOMAIN, limit = 2).singleOrNull() ?: return null; return if (r.deleted || r.storeId != 0L || r.canonicalKey != POLICY_CANONICAL_KEY) null else try { JSONObject(r.payloadJson) } catch (e: Throwable) { null }?.takeIf(::validateSelf)
    }
    /**
     * If the manifest lacks the nested object, optJSONObject gives null and validateSelf returns
     * false.
     */
    fun validateStoreManifest(m: JSONObject): Boolean = validateSelf(m.optJSONObject("store_public_read_only_item_list_presentation_only_main_activity_mount_runtime_observation_stability_policy"))
    fun validateManifest(m: JSONObject): Boolean = validateSelf(m.optJSONObject("store_public_read_only_item_list_presentation_only_main_activity_mount_runtime_observation_stability_policy"))
    fun validateSelf(x: JSONObject?): Boolean {
        // Missing fields read as "" or 0, so an absent contract or schema_version never matches
        // and the policy is rejected.
        if (x == null || x.optString("contract") != CONTRACT || x.optString("stage") != STAGE || x.optInt("schema_version") != SCHEMA_VERSION || x.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE) return false
        // The hex digests are compared ignoring case, so an upper-case copy of the same digest
        // still passes.
        if (!x.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256, true)) return false
        if (!x.optString("source_fix102_policy_revision_sha256").equals(SOURCE_FIX102_POLICY_REVISION_SHA256, true)) return false
        if (x.optString("module_id") != "store_public" || x.optString("entry_binding_route") != "/stores.php") return false
        if (x.optString("connectivity_policy") != "OFFLINE_ONLY") return false
        if (x.optString("runtime_observer_class") != "com.evdatra.app.UserStorePublicReadOnlyItemListPresentationOnlyMainActivityMountRuntimeObserverR617Fix103") return false
        val states = x.optJSONArray("allowed_mount_states") ?: return false
        // The order matters: ["STALE","FRESH"] or a third entry fails the check.
        if (states.length() != 2 || states.optString(0) != "FRESH" || states.optString(1) != "STALE") return false
        // Flags that must all be present and true
        val yes = listOf("fix102_exact_lifecycle_coordinator_required","fix93_to_fix103_current_policy_chain_required","current_fix102_policy_required_every_observation","current_fix103_policy_required_every_observation","stable_observation_requires_exact_certificate_lineage","main_activity_runtime_observation_stability_certification_enabled","main_activity_startup_gate_preserved","presentation_only_main_activity_mount_runtime_observation_stability_certification_enabled","main_activity_login_first_preserved","main_activity_existing_webview_preserved","main_activity_mount_enabled","main_activity_integration_enabled","slot_cardinality_exactly_one","fix48_exact_single_order_is_only_pos_business_write_path","fix53_is_only_pos_sync_orchestrator","surface_remains_non_interactive","activity_recreation_creates_new_runtime_observer","user_switch_clears_runtime_observation","logout_clears_runtime_observation","foreground_resume_is_observation_only","resume_requires_next_reconcile_revalidation","detach_clears_runtime_observation","saved_state_cannot_grant_mount","recomposition_requires_exact_fix102_certificate","server_authorization_remains_authoritative","observation_never_grants_mount","observation_certificate_ephemeral_only","policy_drift_forces_unmounted","future_navigation_requires_separate_release","future_store_detail_requires_separate_release","store_manifest_fingerprint_includes_fix103")
        // optBoolean with no default reads a missing key as false, so every flag named here must
        // be present and true.
        if (!yes.all(x::optBoolean)) return false
        // Flags that must be present and false; a missing flag counts as true
        val no = listOf("item_click_enabled","item_long_click_enabled","surface_click_enabled","surface_long_click_enabled","navigation_enabled","surface_navigation_enabled","store_detail_enabled","wallet_app_route_enabled","external_intent_enabled","external_launch_enabled","deep_link_enabled","deep_link_dispatch_enabled","hybrid_deep_link_router_integration_enabled","intent_extras_consumption_enabled","intent_data_consumption_enabled","network_fetch_enabled","media_fetch_enabled","image_loader_enabled","map_enabled","webview_enabled","batch_enabled_by_fix103","new_api_endpoint_enabled","caller_supplied_business_data_api_enabled","caller_supplied_items_api_enabled","caller_supplied_projection_api_enabled","caller_supplied_view_api_enabled","caller_supplied_certificate_api_enabled","module_enablement_enabled","native_page_replacement_enabled","client_role_grant_enabled","client_authorization_granted","client_authorization_decision_enabled","server_business_write_enabled","inventory_native_write_enabled","tracked_shared_stock_offline_enabled_by_fix103","voucher_offline_enabled_by_fix103","financial_settlement_offline_enabled_by_fix103","automatic_sync_enabled_by_fix103","observation_certificate_persisted","observation_used_as_authority","stale_observation_certificate_reuse_allowed","server_schema_migration_required","local_schema_migration_added")
        if (no.any { x.optBoolean(it, true) }) return false
        // A missing fully_certified_module_count reads as 0 and passes, while a missing
        // local_db_version reads as 0 and fails because 17 is required.
        return x.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY" && x.optString("sync_supervisor") == "FIX53_ONLY" && x.optInt("fully_certified_module_count") == 0 && x.optInt("local_db_version") == 17
    }
}
