/*
 * Checks a store public snapshot policy object against fixed expected values, and loads the one
 * active copy of that policy from a user's local records. validateManifest and
 * validateStoreManifest read the "store_public_snapshot_policy" object from a manifest and pass it
 * to validateSelf. validateSelf accepts the policy only when every identity string, limit,
 * capability flag and authority value matches exactly. active reads the policy stored under
 * POLICY_CANONICAL_KEY through UserLocalDataCoreR617Fix18. It returns the policy only when exactly
 * one record exists and that record passes validateSelf.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object UserStorePublicSnapshotPolicyR617Fix81 {
    const val STAGE="R617-FIX81"
    const val SCHEMA_VERSION=81
    const val EXPECTED_APP_VERSION_CODE=670
    const val POLICY_CANONICAL_KEY="fix81:store_public_snapshot_policy"
    const val POLICY_TRANSPORT_DOMAIN="fix81:store_public_snapshot_policy"
    const val SNAPSHOT_CANONICAL_KEY="fix81:store_public_snapshot"
    const val SNAPSHOT_TRANSPORT_DOMAIN="fix81:store_public_snapshot"
    const val CONTRACT="yoren.app.super_app.store_public_snapshot_offline_replay.fix81.v1"
    const val SNAPSHOT_CONTRACT="yoren.app.store_public.snapshot.fix81.v1"
    const val SNAPSHOT_AUX_BUNDLE_ID="fix81-store-public-snapshot-v1"
    const val SOURCE_FIX80_POLICY_REVISION_SHA256="32b42ef623e61e3aee8e528036504f9d7cb711ade9a05cf144746d33e81b216b"

    const val POLICY_REVISION_SHA256="72b0ceabbfe15bbfdbb824fc874dca13e872edabbecf4bd774efca1c35e9d663"
    const val MAX_ITEMS=20

    /**
     * Derived limits: 256*1024 gives 262144 bytes, 15*60 gives 900 seconds, and 5*24*60*60 gives
     * 432000 seconds (five days).
     */
    const val MAX_SNAPSHOT_BYTES=256*1024
    const val FRESH_DISPLAY_TTL_SEC=15*60L
    const val MAX_OFFLINE_REPLAY_AGE_SEC=5L*24*60*60
    const val FUTURE_CLOCK_SKEW_SEC=300L

    /**
     * Returns false when the manifest has no "store_public_snapshot_policy" object, because
     * validateSelf rejects null.
     */
    fun validateManifest(manifest:JSONObject):Boolean{
        return validateSelf(manifest.optJSONObject("store_public_snapshot_policy"))
    }
    /**
     * Runs the same check as validateManifest and reads the same manifest key.
     */
    fun validateStoreManifest(manifest:JSONObject):Boolean{
        return validateSelf(manifest.optJSONObject("store_public_snapshot_policy"))
    }

    fun validateSelf(p:JSONObject?): Boolean {
        if(p==null)return false
        // optString returns an empty string for a missing key, so any absent identity field fails
        // its equality check.
        if(p.optString("contract")!=CONTRACT||p.optString("stage")!=STAGE)return false
        if(p.optInt("schema_version")!=SCHEMA_VERSION)return false
        if(p.optInt("expected_app_version_code")!=EXPECTED_APP_VERSION_CODE)return false
        // Revision hashes are compared without regard to case, so upper-case hex also matches.
        if(!p.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256,true))return false
        if(!p.optString("source_fix80_policy_revision_sha256").equals(SOURCE_FIX80_POLICY_REVISION_SHA256,true))return false
        if(p.optString("snapshot_aux_bundle_id")!=SNAPSHOT_AUX_BUNDLE_ID||p.optString("snapshot_transport_domain")!=SNAPSHOT_TRANSPORT_DOMAIN||p.optString("snapshot_canonical_key")!=SNAPSHOT_CANONICAL_KEY||p.optString("snapshot_contract")!=SNAPSHOT_CONTRACT)return false
        // Each numeric limit must equal this object's constant exactly, for example
        // max_snapshot_bytes 262144 and max_offline_replay_age_sec 432000, and local_db_version
        // must be 17.
        if(p.optInt("max_items")!=MAX_ITEMS||p.optInt("max_snapshot_bytes")!=MAX_SNAPSHOT_BYTES||p.optLong("fresh_display_ttl_sec")!=FRESH_DISPLAY_TTL_SEC||p.optLong("max_offline_replay_age_sec")!=MAX_OFFLINE_REPLAY_AGE_SEC||p.optLong("future_clock_skew_sec")!=FUTURE_CLOCK_SKEW_SEC||p.optInt("local_db_version")!=17)return false
        // Each listed flag must be present and true, because optBoolean defaults to false and a
        // missing key therefore rejects the policy.
        for(k in listOf("persist_validated_fix80_result_enabled","offline_replay_enabled","auxiliary_records_bundle_isolated","active_bundle_head_unchanged","active_bundle_fingerprint_unchanged","auxiliary_bundle_prune_protected","encrypted_local_storage_required","content_hash_required","user_binding_required","installation_binding_required","fix80_revision_binding_required","staleness_is_display_metadata_only","offline_replay_read_only","server_authorization_remains_authoritative","fix48_exact_single_order_is_only_pos_business_write_path","fix53_is_only_pos_sync_orchestrator"))if(!p.optBoolean(k))return false
        // Each listed flag must be present and explicitly false, because the default of true makes
        // a missing key reject the policy as well.
        for(k in listOf("staleness_grants_authority","offline_replay_navigation_authorized","offline_replay_webview_authorized","offline_replay_client_authorization_granted","generic_adapter_activation_enabled","generic_adapter_runtime_execution_enabled","arbitrary_network_fetch_enabled","webview_load_enabled","shell_runtime_activation_enabled","shell_navigation_enabled","module_click_execution_enabled","module_enablement_enabled","main_activity_integration_enabled","hybrid_deep_link_router_integration_enabled","deep_link_dispatch_enabled","native_page_replacement_enabled","client_authorization_decision_enabled","client_role_grant_enabled","client_authorization_granted","new_business_write_api_endpoint_enabled","server_business_write_enabled","server_schema_migration_required","local_schema_migration_added","wallet_app_route_enabled","inventory_native_write_enabled","batch_enabled_by_fix81","automatic_sync_enabled_by_fix81","voucher_offline_enabled_by_fix81","tracked_shared_stock_offline_enabled_by_fix81","financial_settlement_offline_enabled_by_fix81"))if(p.optBoolean(k,true))return false
        // A missing fully_certified_module_count reads as 0 and passes, while both authority
        // strings must be present with exactly these values.
        return p.optInt("fully_certified_module_count")==0&&p.optString("production_write_authority")=="FIX48_EXACT_SINGLE_ORDER_ONLY"&&p.optString("sync_supervisor")=="FIX53_ONLY"
    }
    fun active(context: Context,userId:Long):JSONObject?{
        // Returns null before any records are read when the user id is not positive, or when the
        // active count is not exactly one (either none or duplicates).
        if(userId<=0L||UserLocalDataCoreR617Fix18.activeRecordCount(context,userId,POLICY_CANONICAL_KEY)!=1L)return null
        // Fetch up to two records so a duplicate policy record yields null
        val r=UserLocalDataCoreR617Fix18.activeRecords(context,userId,null,POLICY_CANONICAL_KEY,2).singleOrNull()?:return null
        // Checks the fetched record itself: it must not be deleted, it must have storeId 0, and
        // its key must exactly match the policy key.
        if(r.deleted||r.storeId!=0L||r.canonicalKey!=POLICY_CANONICAL_KEY)return null
        // Payload JSON that fails to parse is caught and gives null, and so does a parsed payload
        // that fails validateSelf; otherwise the parsed object is returned.
        return runCatching{JSONObject(r.payloadJson)}.getOrNull()?.takeIf(::validateSelf)
    }
}
