/*
 * Validates a JSON policy object for the store public read-only item list shell mount admission,
 * and loads the single stored copy of it for a user. validateSelf is the one gate: it checks the
 * identity constants, the pinned revision hashes, fixed string fields, exact state arrays and two
 * lists of boolean flags, and it returns false at the first mismatch. Both manifest validators and
 * active pass their candidate object through validateSelf. active reads the per-user record from
 * UserLocalDataCoreR617Fix18 and returns the parsed payload only when that record is unique, live
 * and passes validation.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object UserStorePublicReadOnlyItemListPresentationOnlyShellMountAdmissionPolicyR617Fix100 {
    /**
     * A manifest must carry these identity values exactly; a missing string reads as empty and a
     * missing int reads as 0, so either one fails validation.
     */
    const val STAGE = "R617-FIX100"; const val CONTRACT = "yoren.app.super_app.store_public_read_only_item_list_presentation_only_shell_mount_admission.fix100.v1"; const val SCHEMA_VERSION = 100; const val EXPECTED_APP_VERSION_CODE = 670
    /**
     * The transport domain and the canonical key hold the same text, and active uses the canonical
     * key in both record lookups.
     */
    const val POLICY_TRANSPORT_DOMAIN = "fix100:store_public_read_only_item_list_presentation_only_shell_mount_admission_policy"; const val POLICY_CANONICAL_KEY = "fix100:store_public_read_only_item_list_presentation_only_shell_mount_admission_policy"; const val POLICY_REVISION_SHA256 = "d87d6107875ffef30cc5b0efb558b14ea50323ecbcd649c86b389fcd11e73009"
    /**
     * Each source revision hash pins one field of the same name in the policy object, and the
     * comparison ignores letter case.
     */
    const val SOURCE_FIX93_POLICY_REVISION_SHA256 = "00b2e5f1067961e94b8d4c48b37afba417eaf5c67b246bdb7e81d772a8aa9c45"
    const val SOURCE_FIX94_POLICY_REVISION_SHA256 = "3e2099e76f282365b9a74178aee7691e0b5f64cdee7e68e7b4a88479f692fdad"
    const val SOURCE_FIX95_POLICY_REVISION_SHA256 = "b50404f6b2c373b54d66f2a7046b9bcf4557107cc8b4e53304fb54b7e45d38c0"
    const val SOURCE_FIX96_POLICY_REVISION_SHA256 = "0c5aaef6c6dd6e3ae5e817520fbb54efa4e8d07feaa375457648eb6cabd00d6f"
    const val SOURCE_FIX97_POLICY_REVISION_SHA256 = "ffb29e7f618acb8261fd83bc7343409a1f6cd9a6a667aa86004f76d1ecda977c"
    const val SOURCE_FIX98_POLICY_REVISION_SHA256 = "9ae9bb38f89fdc3fdcbff5c95fedc5cd7ea8885b28b617a26032d8384785e591"
    const val SOURCE_FIX99_POLICY_REVISION_SHA256 = "dc36bc827b61e2bcb04094f888e477f2acbb2cc9da10d623f8fd299af769d203"
    /**
     * Both entry points read the same nested key, and a missing key yields null, which
     * validateSelf rejects, so the two behave the same.
     */
    fun validateManifest(m: JSONObject) = validateSelf(m.optJSONObject("store_public_read_only_item_list_presentation_only_shell_mount_admission_policy")); fun validateStoreManifest(m: JSONObject) = validateSelf(m.optJSONObject("store_public_read_only_item_list_presentation_only_shell_mount_admission_policy"))
    /**
     * The checks return false at the first mismatch. A null object is rejected before any field is
     * read.
     */
    fun validateSelf(x: JSONObject?): Boolean { if(x==null) return false; if(x.optString("contract")!=CONTRACT||x.optString("stage")!=STAGE||x.optInt("schema_version")!=SCHEMA_VERSION||x.optInt("expected_app_version_code")!=EXPECTED_APP_VERSION_CODE) return false
        // Comparing with ignoreCase set to true lets an upper-case hex copy of the same hash pass.
        if(!x.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256,true)) return false
        if(!x.optString("source_fix93_policy_revision_sha256").equals(SOURCE_FIX93_POLICY_REVISION_SHA256,true)||!x.optString("source_fix94_policy_revision_sha256").equals(SOURCE_FIX94_POLICY_REVISION_SHA256,true)||!x.optString("source_fix95_policy_revision_sha256").equals(SOURCE_FIX95_POLICY_REVISION_SHA256,true)||!x.optString("source_fix96_policy_revision_sha256").equals(SOURCE_FIX96_POLICY_REVISION_SHA256,true)||!x.optString("source_fix97_policy_revision_sha256").equals(SOURCE_FIX97_POLICY_REVISION_SHA256,true)||!x.optString("source_fix98_policy_revision_sha256").equals(SOURCE_FIX98_POLICY_REVISION_SHA256,true)||!x.optString("source_fix99_policy_revision_sha256").equals(SOURCE_FIX99_POLICY_REVISION_SHA256,true)) return false
        // The string checks compare whole values exactly; for example, "offline_only" fails
        // against OFFLINE_ONLY.
        if(x.optString("module_id")!="store_public"||x.optString("entry_binding_route")!="/stores.php"||x.optString("connectivity_policy")!="OFFLINE_ONLY") return false
        if(x.optString("admission_target_surface_class")!=".UserStorePublicReadOnlyItemListControlledShellSurfaceActivityR617Fix99"||x.optString("admission_kind")!="EPHEMERAL_PRESENTATION_ONLY_CURRENT_CHAIN_BOUND") return false
        // The array must be exactly FRESH then STALE. A reversed order, an extra entry or a
        // missing array fails.
        val a=x.optJSONArray("allowed_admission_states")?:return false;if(a.length()!=2||a.optString(0)!="FRESH"||a.optString(1)!="STALE") return false
        // The length and each position must match. For example, EXPIRED, UNKNOWN, INVALID,
        // UNMOUNTED fails at index 2.
        val b=x.optJSONArray("blocked_admission_states")?:return false;val bx=listOf("EXPIRED","UNKNOWN","UNMOUNTED","INVALID");if(b.length()!=bx.size||bx.indices.any{b.optString(it)!=bx[it]}) return false
        // Each required flag is read with a default of false, so an absent flag rejects the policy
        // just as an explicit false does.
        if(listOf("admission_ephemeral_only","admission_explicit_evaluation_only","admission_not_persisted","admission_is_not_business_authority","admission_is_not_client_authorization","admission_is_not_module_enablement","admission_is_not_navigation_authority","admission_failure_grants_nothing","admission_requires_fix99_attached","admission_requires_current_fix93_to_fix99_chain","admission_requires_fix99_policy","admission_requires_positive_generation","fix93_policy_required_on_admission","fix94_policy_required_on_admission","fix95_policy_required_on_admission","fix96_policy_required_on_admission","fix97_policy_required_on_admission","fix98_policy_required_on_admission","fix99_policy_required_on_admission","fix100_policy_required_on_admission","admission_bound_to_user","admission_bound_to_source_content_sha256","admission_bound_to_projection_sha256","admission_bound_to_fix99_generation","admission_bound_to_surface_instance","admission_requires_visible_internal_surface","surface_attached_user_binding_required","surface_non_exported_required","surface_internal_only_required","surface_non_interactive_required","saved_state_is_evidence_only","saved_state_is_never_authority","saved_generation_is_evidence_only","future_mount_must_recheck_surface_instance","future_mount_must_recheck_generation","future_mount_must_revalidate_current_policies","future_main_activity_mount_requires_separate_release","future_store_detail_requires_separate_release","server_authorization_remains_authoritative","presentation_only_shell_mount_admission_certification_enabled","store_manifest_fingerprint_includes_fix100","fix48_exact_single_order_is_only_pos_business_write_path","fix53_is_only_pos_sync_orchestrator").any{!x.optBoolean(it)}) return false
        // Each forbidden flag is read with a default of true, so it must be present and false; an
        // absent key counts as enabled and rejects the policy.
        if(listOf("main_activity_mount_enabled","main_activity_integration_enabled","production_shell_mount_enabled","shell_runtime_activation_enabled","store_detail_enabled","item_click_enabled","item_long_click_enabled","navigation_enabled","new_api_endpoint_enabled","caller_supplied_items_api_enabled","caller_supplied_business_data_api_enabled","caller_supplied_projection_api_enabled","caller_supplied_bundle_api_enabled","caller_supplied_view_api_enabled","server_business_write_enabled","inventory_native_write_enabled","automatic_sync_enabled_by_fix100","batch_enabled_by_fix100","voucher_offline_enabled_by_fix100","tracked_shared_stock_offline_enabled_by_fix100","financial_settlement_offline_enabled_by_fix100","local_schema_migration_added","server_schema_migration_required","external_launch_enabled","deep_link_enabled","deep_link_dispatch_enabled","intent_filter_enabled","external_intent_enabled","intent_data_consumption_enabled","intent_extras_consumption_enabled","image_loader_enabled","media_fetch_enabled","network_fetch_enabled","native_page_replacement_enabled","webview_enabled","map_enabled","launcher_enabled","wallet_app_route_enabled","module_enablement_enabled","generic_module_hosting_enabled","generic_adapter_activation_enabled","generic_adapter_runtime_execution_enabled","client_authorization_decision_enabled","client_authorization_granted","client_role_grant_enabled").any{x.optBoolean(it,true)}) return false
        // The authority and supervisor strings are matched exactly, and the two counts must be 0
        // and 17.
        if(x.optString("production_write_authority")!="FIX48_EXACT_SINGLE_ORDER_ONLY"||x.optString("sync_supervisor")!="FIX53_ONLY"||x.optInt("fully_certified_module_count")!=0||x.optInt("local_db_version")!=17) return false
        // Reaching this line means every check above passed.
        return true
    }
    /**
     * Returns null for a non-positive userId, or unless the active record count for this key is
     * exactly 1. The fetch asks for up to 2 records so that singleOrNull can still catch a second
     * one. The record must not be deleted, must have storeId 0 and must carry the same canonical
     * key. A malformed payload makes the JSONObject constructor throw, which runCatching turns
     * into null. Finally the payload has to pass validateSelf.
     */
    fun active(context: Context,userId:Long):JSONObject?{if(userId<=0||UserLocalDataCoreR617Fix18.activeRecordCount(context,userId,POLICY_CANONICAL_KEY)!=1L)return null;val r=UserLocalDataCoreR617Fix18.activeRecords(context,userId,transportDomain=POLICY_CANONICAL_KEY,limit=2).singleOrNull()?:return null;if(r.deleted||r.storeId!=0L||r.canonicalKey!=POLICY_CANONICAL_KEY)return null;return runCatching{JSONObject(r.payloadJson)}.getOrNull()?.takeIf{validateSelf(it)}}
}
