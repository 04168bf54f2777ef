/*
 * Checks a JSON policy record against fixed expected values and returns or accepts it only when
 * every check passes. Both manifest entry points pull one named sub-object and hand it to
 * validateSelf. The active method reads the user's stored record for the policy transport domain
 * from UserLocalDataCoreR617Fix18, parses its payload, and runs the same validateSelf check. No
 * mutable state is held, so the methods can be called in any order.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

/**
 * Stateless singleton whose constants are the exact values validateSelf demands. validateSelf also
 * requires allowed_bootstrap_states to be exactly FRESH then STALE, the blocked list to be its six
 * names in order, fully_certified_module_count to be 0 and local_db_version to be 17.
 */
object UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationBootstrapPolicyR617Fix104 {
    /**
     * Compared by exact, case-sensitive string equality against the record's stage field.
     */
    const val STAGE="R617-FIX104"
    /**
     * Must equal the record's contract field exactly, with no trimming or case folding.
     */
    const val CONTRACT="yoren.app.super_app.store_public_read_only_item_list_fresh_local_main_activity_presentation_bootstrap.fix104.v1"
    /**
     * Read with optInt, which yields 0 when the field is missing or not numeric, so a record
     * without schema_version fails.
     */
    const val SCHEMA_VERSION=104
    /**
     * Also read with optInt, so a missing expected_app_version_code becomes 0 and fails the match.
     */
    const val EXPECTED_APP_VERSION_CODE=670
    /**
     * Checked in active against the stored record's canonicalKey, after lookup by transport
     * domain.
     */
    const val POLICY_CANONICAL_KEY="fix104:store_public_read_only_item_list_fresh_local_main_activity_presentation_bootstrap_policy"
    /**
     * Holds the same text as the canonical key, but serves a different purpose: it is the domain
     * used to count and fetch the user's records.
     */
    const val POLICY_TRANSPORT_DOMAIN="fix104:store_public_read_only_item_list_fresh_local_main_activity_presentation_bootstrap_policy"
    /**
     * Compared with equals(..., true), which ignores case, so the hex digest passes in either
     * upper or lower case.
     */
    const val POLICY_REVISION_SHA256="74c365f585610c8db92bf7c21fab68924e7deafa08ab43554db6e910849a6d6d"
    /**
     * Matched case-insensitively in the same way, against source_fix103_policy_revision_sha256.
     */
    const val SOURCE_FIX103_POLICY_REVISION_SHA256="4ee253c65437e1d775cdeddb1fc4dde7ccd696730a413d705cd720bdbe7c5dea"
    /**
     * optJSONObject returns null when the key is absent or not an object, and validateSelf returns
     * false for null.
     */
    fun validateManifest(m:JSONObject):Boolean=validateSelf(m.optJSONObject("store_public_read_only_item_list_fresh_local_main_activity_presentation_bootstrap_policy"))
    /**
     * Runs the same logic under the same key as validateManifest, so both manifest kinds give
     * identical results.
     */
    fun validateStoreManifest(m:JSONObject):Boolean=validateSelf(m.optJSONObject("store_public_read_only_item_list_fresh_local_main_activity_presentation_bootstrap_policy"))
    // First flag list must be explicitly true; second list must be explicitly false (a missing flag counts as true).
    fun validateSelf(x:JSONObject?):Boolean{if(x==null)return false;if(x.optString("contract")!=CONTRACT||x.optString("stage")!=STAGE||x.optInt("schema_version")!=SCHEMA_VERSION||x.optInt("expected_app_version_code")!=EXPECTED_APP_VERSION_CODE||!x.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256,true)||!x.optString("source_fix103_policy_revision_sha256").equals(SOURCE_FIX103_POLICY_REVISION_SHA256,true)||x.optString("module_id")!="store_public"||x.optString("entry_binding_route")!="/stores.php"||x.optString("connectivity_policy")!="LOCAL_SNAPSHOT_ONLY")return false;if(x.optString("bootstrap_coordinator_class")!="com.evdatra.app.UserStorePublicReadOnlyItemListFreshLocalMainActivityPresentationBootstrapR617Fix104")return false;val allowed=x.optJSONArray("allowed_bootstrap_states")?:return false;if(allowed.length()!=2||allowed.optString(0)!="FRESH"||allowed.optString(1)!="STALE")return false;val blocked=x.optJSONArray("blocked_bootstrap_states")?:return false;val expectedBlocked=listOf("EXPIRED","UNKNOWN","UNMOUNTED","INVALID","NO_SNAPSHOT","UNAVAILABLE");if(blocked.length()!=expectedBlocked.size||expectedBlocked.indices.any{blocked.optString(it)!=expectedBlocked[it]})return false;for(k in listOf("fresh_local_main_activity_presentation_bootstrap_certification_enabled","main_activity_integration_enabled","main_activity_mount_enabled","main_activity_bootstrap_enabled","main_activity_existing_webview_preserved","main_activity_login_first_preserved","main_activity_startup_gate_preserved","current_user_required","current_user_policy_scope_required","cross_user_policy_record_forbidden","current_local_bundle_policy_records_required","fix92_to_fix104_current_policy_chain_required","current_fix103_observer_required_after_bootstrap","current_fix104_policy_required_before_bootstrap","current_local_projection_required_before_observation","current_local_projection_rechecked_after_observation","pre_post_projection_lineage_must_match","fix103_observation_lineage_must_match_projection","fresh_stale_only","expired_bootstrap_forbidden","unknown_bootstrap_forbidden","missing_policy_bootstrap_forbidden","no_snapshot_bootstrap_forbidden","bootstrap_uses_current_local_data_only","bootstrap_uses_current_local_policy_only","bootstrap_certificate_ephemeral_only","bootstrap_never_grants_mount","bootstrap_never_grants_observation","bootstrap_failure_clears_fix103_and_subordinate_mount","bootstrap_failure_forces_hidden_unmounted","activity_recreation_creates_new_bootstrap_coordinator","logout_clears_bootstrap_evidence","user_switch_clears_bootstrap_evidence","slot_cardinality_exactly_one_after_observation","surface_remains_non_interactive","saved_state_cannot_grant_bootstrap","server_authorization_remains_authoritative","future_navigation_requires_separate_release","future_store_detail_requires_separate_release","fix48_exact_single_order_is_only_pos_business_write_path","fix53_is_only_pos_sync_orchestrator","store_manifest_fingerprint_includes_fix104"))if(!x.optBoolean(k))return false;for(k in listOf("bootstrap_certificate_persisted","bootstrap_used_as_mount_authority","bootstrap_used_as_observation_authority","bootstrap_uses_network_fetch","bootstrap_uses_media_fetch","bootstrap_uses_saved_state_as_authority","caller_supplied_business_data_api_enabled","caller_supplied_certificate_api_enabled","caller_supplied_items_api_enabled","caller_supplied_projection_api_enabled","caller_supplied_view_api_enabled","client_authorization_decision_enabled","client_authorization_granted","client_role_grant_enabled","deep_link_dispatch_enabled","deep_link_enabled","external_intent_enabled","external_launch_enabled","hybrid_deep_link_router_integration_enabled","image_loader_enabled","intent_data_consumption_enabled","intent_extras_consumption_enabled","inventory_native_write_enabled","item_click_enabled","item_long_click_enabled","local_schema_migration_added","map_enabled","media_fetch_enabled","module_enablement_enabled","native_page_replacement_enabled","navigation_enabled","network_fetch_enabled","new_api_endpoint_enabled","server_business_write_enabled","server_schema_migration_required","store_detail_enabled","surface_click_enabled","surface_long_click_enabled","surface_navigation_enabled","webview_enabled","wallet_app_route_enabled","batch_enabled_by_fix104","automatic_sync_enabled_by_fix104","voucher_offline_enabled_by_fix104","tracked_shared_stock_offline_enabled_by_fix104","financial_settlement_offline_enabled_by_fix104"))if(x.optBoolean(k,true))return false;if(x.optString("production_write_authority")!="FIX48_EXACT_SINGLE_ORDER_ONLY"||x.optString("sync_supervisor")!="FIX53_ONLY"||x.optInt("fully_certified_module_count")!=0||x.optInt("local_db_version")!=17)return false;return true}
    /**
     * Returns null unless userId is positive and exactly one active record exists. The fetch uses
     * limit=2 with singleOrNull, so if two records come back, the result is null rather than an
     * arbitrary pick. For example, a count of 1 with one returned record passes; a count of 2
     * fails at once. The record must also not be deleted, must have storeId 0, and must carry the
     * canonical key. runCatching turns malformed payload JSON into null, and takeIf drops any
     * payload that fails validateSelf.
     */
    fun active(context:Context,userId:Long):JSONObject?{if(userId<=0L||UserLocalDataCoreR617Fix18.activeRecordCount(context,userId,POLICY_TRANSPORT_DOMAIN)!=1L)return null;val r=UserLocalDataCoreR617Fix18.activeRecords(context,userId,transportDomain=POLICY_TRANSPORT_DOMAIN,limit=2).singleOrNull()?:return null;if(r.deleted||r.storeId!=0L||r.canonicalKey!=POLICY_CANONICAL_KEY)return null;return runCatching{JSONObject(r.payloadJson)}.getOrNull()?.takeIf(::validateSelf)}
}
