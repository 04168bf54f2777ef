/*
 * Reads and checks one stored policy document for a read-only, presentation-only store item list
 * mounted in the main activity. active loads a user's record from the local data core under one
 * canonical key, parses its JSON payload and passes it to validateSelf. validateManifest and
 * validateStoreManifest run the same check on the object nested under one field of a larger
 * manifest. validateSelf accepts a document only if every pinned identifier, both mount-state
 * lists, every required and forbidden flag and a few final values match the constants held here.
 * Nothing is written or cached, and each call to active reads and validates the record again.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object UserStorePublicReadOnlyItemListPresentationOnlyMainActivityMountLifecyclePolicyR617Fix102{
/**
 * CONTRACT, STAGE, SCHEMA_VERSION and EXPECTED_APP_VERSION_CODE must equal the matching fields of
 * the stored document exactly, or validateSelf rejects it.
 */
const val CONTRACT="yoren.app.super_app.store_public_read_only_item_list_presentation_only_main_activity_mount_lifecycle_rebind.fix102.v1"
const val STAGE="R617-FIX102"
const val SCHEMA_VERSION=102
const val EXPECTED_APP_VERSION_CODE=670
/**
 * Both SHA-256 strings are compared ignoring case, so an upper-case copy in the document still
 * passes; every other string field must match case-sensitively.
 */
const val POLICY_REVISION_SHA256="c50497197074dc0c296586b877f967026beb6ac31fb6ee9c40ebc6d26df9dccb"
const val SOURCE_FIX101_POLICY_REVISION_SHA256="2a233d71ce4e2c67381ecd818bd00a025931ba5a2b877500349abfdbffd5160a"
const val POLICY_TRANSPORT_DOMAIN="fix102:store_public_read_only_item_list_presentation_only_main_activity_mount_lifecycle_rebind_policy"
/**
 * active uses this one key to count records and again as the transport domain when fetching them,
 * and it also requires the record's own canonicalKey to equal it.
 */
const val POLICY_CANONICAL_KEY="fix102:store_public_read_only_item_list_presentation_only_main_activity_mount_lifecycle_rebind_policy"
/**
 * Name of the nested object that both manifest checks pull out; if it is absent, optJSONObject
 * yields null and validation fails.
 */
private const val FIELD="store_public_read_only_item_list_presentation_only_main_activity_mount_lifecycle_rebind_policy"
private const val MODULE_ID="store_public"
private const val ROUTE="/stores.php"
private const val CONNECTIVITY_POLICY="OFFLINE_ONLY"
private const val COORDINATOR_CLASS="com.evdatra.app.UserStorePublicReadOnlyItemListPresentationOnlyMainActivityMountLifecycleR617Fix102"
/**
 * These lists are compared position by position, so the stored arrays must list exactly FRESH then
 * STALE, and the four blocked states in this order.
 */
private val ALLOWED_MOUNT_STATES=listOf("FRESH","STALE")
private val BLOCKED_MOUNT_STATES=listOf("EXPIRED","UNKNOWN","UNMOUNTED","INVALID")
/**
 * Only the names listed here and in FALSE_FIELDS are inspected, so extra flags in the document
 * neither help nor hurt validation.
 */
private val TRUE_FIELDS=listOf(
"fix101_mount_coordinator_required",
"fix101_exact_surface_required",
"fix101_exact_single_child_slot_required",
"generation_drift_forces_clear_before_rebind",
"user_switch_forces_clear_before_rebind",
"surface_identity_drift_forces_clear_before_rebind",
"slot_identity_drift_forces_clear_before_rebind",
"projection_drift_forces_clear_before_rebind",
"source_content_drift_forces_clear_before_rebind",
"policy_drift_forces_unmounted",
"single_retry_rebind_only",
"detach_forces_surface_internal_unmount",
"activity_recreation_requires_new_lifecycle_coordinator",
"reattach_requires_current_revalidation",
"stable_reconcile_requires_exact_certificate_lineage",
"lifecycle_certificate_ephemeral_only",
"saved_state_cannot_grant_mount",
"activity_embedding_forbidden",
"server_authorization_remains_authoritative",
"current_fix101_policy_required_every_reconcile",
"current_fix102_policy_required_every_reconcile",
"fallback_fix101_preserved_when_fix102_policy_absent",
"fallback_fix91_preserved_when_fix101_policy_absent",
"fix93_to_fix102_current_policy_chain_required",
"fix48_exact_single_order_is_only_pos_business_write_path",
"fix53_is_only_pos_sync_orchestrator",
"main_activity_integration_enabled",
"main_activity_mount_enabled",
"main_activity_mount_lifecycle_rebind_certification_enabled",
"presentation_only_main_activity_mount_lifecycle_rebind_certification_enabled",
"main_activity_source_changed_by_fix102",
"main_activity_existing_webview_preserved",
"main_activity_startup_gate_preserved",
"main_activity_login_first_preserved",
"store_manifest_fingerprint_includes_fix102",
"future_store_detail_requires_separate_release",
"future_navigation_requires_separate_release")
/**
 * The order of names does not matter, because each one is looked up by key on its own.
 */
private val FALSE_FIELDS=listOf(
"automatic_sync_enabled_by_fix102","client_authorization_decision_enabled","client_authorization_granted","client_role_grant_enabled",
"saved_mount_certificate_persisted","stale_mount_certificate_reuse_allowed","cross_user_certificate_reuse_allowed","multiple_rebind_retry_enabled",
"saved_state_used_as_authority","caller_supplied_certificate_api_enabled","caller_supplied_view_api_enabled","caller_supplied_bundle_api_enabled",
"caller_supplied_items_api_enabled","caller_supplied_projection_api_enabled","caller_supplied_business_data_api_enabled","batch_enabled_by_fix102",
"item_long_click_enabled","item_click_enabled","surface_click_enabled","surface_long_click_enabled","store_detail_enabled","navigation_enabled",
"surface_navigation_enabled","native_page_replacement_enabled","deep_link_enabled","deep_link_dispatch_enabled",
"hybrid_deep_link_router_integration_enabled","external_intent_enabled","external_launch_enabled","webview_enabled",
"intent_filter_enabled","launcher_enabled","intent_data_consumption_enabled","intent_extras_consumption_enabled","image_loader_enabled",
"media_fetch_enabled","map_enabled","network_fetch_enabled","new_api_endpoint_enabled","generic_adapter_activation_enabled","generic_adapter_runtime_execution_enabled",
"shell_runtime_activation_enabled","production_business_shell_activation_enabled","generic_module_hosting_enabled",
"manifest_entry_added_by_fix102","module_enablement_enabled","voucher_offline_enabled_by_fix102","wallet_app_route_enabled",
"tracked_shared_stock_offline_enabled_by_fix102","financial_settlement_offline_enabled_by_fix102","local_schema_migration_added",
"server_business_write_enabled","server_schema_migration_required","inventory_native_write_enabled")
// Returns the stored policy only when exactly one global, non-deleted record exists and it validates.
fun active(context:Context,userId:Long):JSONObject?{
// A non-positive user id, or any count other than one, such as zero or two duplicates, ends the
// lookup before any record is fetched.
if(userId<=0L||UserLocalDataCoreR617Fix18.activeRecordCount(context,userId,POLICY_CANONICAL_KEY)!=1L)return null
// Fetching up to two records lets singleOrNull return null when more than one comes back, so a
// duplicate is still rejected even if the count check passed.
val r=UserLocalDataCoreR617Fix18.activeRecords(context,userId,transportDomain=POLICY_CANONICAL_KEY,limit=2).singleOrNull()?:return null
// storeId 0 marks the record as global rather than tied to one store; a deleted flag or a key
// mismatch also rejects the record.
if(r.deleted||r.storeId!=0L||r.canonicalKey!=POLICY_CANONICAL_KEY)return null
// Malformed payload JSON makes the constructor throw, and runCatching turns that into null, so
// active returns null instead of propagating the exception.
val parsed=runCatching{JSONObject(r.payloadJson)}.getOrNull()
return if(parsed!=null&&validateSelf(parsed))parsed else null
}
/**
 * Both manifest checks behave the same way: each reads the FIELD object and passes it, possibly
 * null, to validateSelf.
 */
fun validateManifest(m:JSONObject)=validateSelf(m.optJSONObject(FIELD))
fun validateStoreManifest(m:JSONObject)=validateSelf(m.optJSONObject(FIELD))
fun validateSelf(x:JSONObject?):Boolean{
// Missing string fields read as empty and missing ints as 0, so any absent identifier fails one of
// these comparisons.
if(x==null||x.optString("contract")!=CONTRACT||x.optString("stage")!=STAGE||x.optInt("schema_version")!=SCHEMA_VERSION||x.optInt("expected_app_version_code")!=EXPECTED_APP_VERSION_CODE||!x.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256,true)||!x.optString("source_fix101_policy_revision_sha256").equals(SOURCE_FIX101_POLICY_REVISION_SHA256,true)||x.optString("module_id")!=MODULE_ID||x.optString("entry_binding_route")!=ROUTE||x.optString("connectivity_policy")!=CONNECTIVITY_POLICY||x.optString("lifecycle_coordinator_class")!=COORDINATOR_CLASS)return false
val allowed=x.optJSONArray("allowed_mount_states")?:return false
// For example, ["STALE","FRESH"] has the right length, but index 0 reads STALE against FRESH, so
// it is rejected; ["FRESH","STALE","EXPIRED"] fails on length.
if(allowed.length()!=ALLOWED_MOUNT_STATES.size||ALLOWED_MOUNT_STATES.indices.any{allowed.optString(it)!=ALLOWED_MOUNT_STATES[it]})return false
val blocked=x.optJSONArray("blocked_mount_states")?:return false
if(blocked.length()!=BLOCKED_MOUNT_STATES.size||BLOCKED_MOUNT_STATES.indices.any{blocked.optString(it)!=BLOCKED_MOUNT_STATES[it]})return false
// Missing flags count as false for required ones and as true for forbidden ones.
if(TRUE_FIELDS.any{!x.optBoolean(it)}||FALSE_FIELDS.any{x.optBoolean(it,true)})return false
// The last checks pin the write-authority and sync-supervisor names, require
// fully_certified_module_count to be exactly 0 (also its value when missing) and require
// local_db_version to be 17.
return x.optString("production_write_authority")=="FIX48_EXACT_SINGLE_ORDER_ONLY"&&x.optString("sync_supervisor")=="FIX53_ONLY"&&x.optInt("fully_certified_module_count")==0&&x.optInt("local_db_version")==17
}}
