/*
 * Decides whether a user's locally stored state-restore policy record exists and matches a fixed
 * template, and returns the parsed policy only when it does. active looks up the single record
 * under the policy key through UserLocalDataCoreR617Fix18, parses its payload and passes it to
 * validateSelf. The two manifest checks pass a nested object to the same validator. validateSelf
 * keeps no state: it compares scalar fields with the constants, checks two freshness arrays, and
 * then requires two lists of flags to be true and false. A missing, mismatched or unparsable part
 * yields null or false instead of an exception.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

/** Bounded aggregate state-restoration policy for the FIX87 exact Activity only. */
object UserStorePublicInternalPreviewStateRestorePolicyR617Fix88 {
    /**
     * validateSelf accepts a policy only when its same-named field equals each constant from here
     * down to MAX_FUTURE_SKEW_SEC, so changing one means changing the stored policy too.
     */
    const val CONTRACT = "yoren.app.super_app.store_public_internal_preview_state_restore.fix88.v1"
    const val STAGE = "R617-FIX88"
    const val SCHEMA_VERSION = 88
    const val EXPECTED_APP_VERSION_CODE = 670
    const val POLICY_TRANSPORT_DOMAIN = "fix88:store_public_internal_preview_state_restore_policy"
    const val POLICY_CANONICAL_KEY = "fix88:store_public_internal_preview_state_restore_policy"
    /**
     * The hash constants are compared ignoring case, so an upper-case hex value in the policy
     * still matches.
     */
    const val POLICY_REVISION_SHA256 = "6d2e2bc26073f3ec049cf4dd83209de5d47b044f6cd0e925942a79e065d16b3a"
    const val SOURCE_FIX87_POLICY_REVISION_SHA256 = "9638321769db101fa3865f1ddeef54b1ac0e452662f67b1f854daf17c3bbe25f"
    const val SOURCE_FIX86_POLICY_REVISION_SHA256 = "c70dabba0229c26d0b6fddc430ba52dcb2347b4d44c76c16d1da071f68eb0a5d"
    const val SOURCE_FIX83_POLICY_REVISION_SHA256 = "cd70cb6e3e34ed08b29e3c73ac1fb240de3fa79d239c130456a4a9f7c964269a"
    const val CAPSULE_SCHEMA_VERSION = 1
    /**
     * 24 * 60 * 60 = 86400 seconds; in the shown code it is only matched against
     * max_restore_capsule_age_sec.
     */
    const val MAX_RESTORE_CAPSULE_AGE_SEC = 24L * 60L * 60L
    /**
     * 5 * 60 = 300 seconds, matched only against max_future_skew_sec.
     */
    const val MAX_FUTURE_SKEW_SEC = 5L * 60L

    fun active(context: Context, userId: Long): JSONObject? {
        // A zero or negative user id returns null before any storage is read.
        if (userId <= 0L) return null
        // Exactly one active record under the canonical key is required; zero or two both end the
        // lookup.
        if (UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_CANONICAL_KEY) != 1L) return null
        // Fetching up to 2 records lets singleOrNull return null when a second record appears by
        // domain, so duplicates are rejected even if the count above passed.
        val record = UserLocalDataCoreR617Fix18.activeRecords(context, userId, domain = POLICY_TRANSPORT_DOMAIN, limit = 2).singleOrNull() ?: return null
        // The record must not be deleted, must have store id 0 and must carry the canonical key.
        if (record.deleted || record.storeId != 0L || record.canonicalKey != POLICY_CANONICAL_KEY) return null
        // runCatching turns a malformed payload into null, and takeIf keeps the parsed object only
        // if validateSelf accepts it.
        return runCatching { JSONObject(record.payloadJson) }.getOrNull()?.takeIf(::validateSelf)
    }

    /**
     * A manifest without this nested object gives null from optJSONObject, which validateSelf
     * rejects.
     */
    fun validateManifest(manifest: JSONObject): Boolean =
        validateSelf(manifest.optJSONObject("store_public_internal_preview_state_restore_policy"))

    fun validateStoreManifest(manifest: JSONObject): Boolean =
        validateSelf(manifest.optJSONObject("store_public_internal_preview_state_restore_policy"))

    fun validateSelf(policy: JSONObject?): Boolean {
        if (policy == null) return false
        // opt getters return defaults such as 0 for missing keys, so an absent field fails these
        // comparisons instead of throwing.
        if (policy.optString("contract") != CONTRACT || policy.optString("stage") != STAGE ||
            policy.optInt("schema_version") != SCHEMA_VERSION ||
            policy.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE ||
            !policy.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256, true) ||
            !policy.optString("source_fix87_policy_revision_sha256").equals(SOURCE_FIX87_POLICY_REVISION_SHA256, true) ||
            !policy.optString("source_fix86_policy_revision_sha256").equals(SOURCE_FIX86_POLICY_REVISION_SHA256, true) ||
            !policy.optString("source_fix83_policy_revision_sha256").equals(SOURCE_FIX83_POLICY_REVISION_SHA256, true) ||
            policy.optString("module_id") != "store_public" ||
            policy.optString("entry_binding_route") != "/stores.php" ||
            policy.optString("connectivity_policy") != "OFFLINE_ONLY" ||
            policy.optString("preview_activity_class") != ".UserStorePublicOfflineTileInternalPreviewActivityR617Fix87" ||
            policy.optString("restore_surface_kind") != "SAVED_INSTANCE_STATE_AGGREGATE_DESCRIPTOR_REVALIDATED_VIA_FIX83" ||
            policy.optInt("capsule_schema_version") != CAPSULE_SCHEMA_VERSION ||
            policy.optLong("max_restore_capsule_age_sec") != MAX_RESTORE_CAPSULE_AGE_SEC ||
            policy.optLong("max_future_skew_sec") != MAX_FUTURE_SKEW_SEC) {
            return false
        }
        // Both arrays must match exactly in length and order; for example ["STALE", "FRESH"] or
        // ["FRESH", "STALE", "EXPIRED"] is rejected.
        val states = policy.optJSONArray("restorable_freshness_states") ?: return false
        if (states.length() != 2 || states.optString(0) != "FRESH" || states.optString(1) != "STALE") return false
        val none = policy.optJSONArray("non_restorable_freshness_states") ?: return false
        if (none.length() != 1 || none.optString(0) != "EXPIRED") return false
        // optBoolean defaults to false here, so each of these flags must be present and true; the
        // first one that is missing or false rejects the policy.
        listOf(
            "state_restore_certification_enabled", "state_capsule_versioned",
            "state_capsule_aggregate_metadata_only", "saved_instance_state_only",
            "restore_requires_fix88_policy", "restore_requires_fix87_policy",
            "restore_requires_fix83_revalidation", "restore_requires_exact_fetched_wall_ms",
            "restore_requires_exact_source_content_sha256", "restore_requires_exact_item_count",
            "restore_requires_saved_generation_positive", "saved_generation_is_evidence_only",
            "restore_recreates_fix86_generation", "restore_does_not_preserve_saved_generation_authority",
            "malformed_capsule_fails_closed", "policy_mismatch_fails_closed",
            "stale_snapshot_fails_closed", "expired_replay_fails_closed", "future_time_fails_closed",
            "capsule_age_bounded", "capsule_hash_required",
            "restore_failure_forces_unmounted", "restore_success_uses_fix86_mount_only",
            "host_internal_only", "host_non_interactive", "server_authorization_remains_authoritative",
            "fix48_exact_single_order_is_only_pos_business_write_path", "fix53_is_only_pos_sync_orchestrator",
            "store_manifest_fingerprint_projection_repaired_through_fix88"
        ).forEach { if (!policy.optBoolean(it)) return false }
        // A missing disabled-flag counts as enabled, so the policy fails closed.
        listOf(
            "intent_restore_enabled", "intent_extras_restore_enabled", "intent_data_restore_enabled",
            "raw_store_item_content_in_capsule", "raw_snapshot_json_in_capsule", "expired_state_restore_enabled",
            "external_launch_enabled", "deep_link_enabled", "launcher_enabled",
            "main_activity_integration_enabled", "hybrid_deep_link_router_integration_enabled",
            "deep_link_dispatch_enabled", "shell_navigation_enabled",
            "host_navigation_enabled", "host_click_enabled", "host_long_click_enabled",
            "host_webview_enabled", "host_network_fetch_enabled", "host_media_fetch_enabled",
            "store_detail_enabled", "generic_module_hosting_enabled", "generic_adapter_activation_enabled",
            "generic_adapter_runtime_execution_enabled", "client_authorization_decision_enabled", "client_role_grant_enabled",
            "client_authorization_granted", "module_enablement_enabled",
            "shell_runtime_activation_enabled", "native_page_replacement_enabled", "new_api_endpoint_enabled",
            "server_business_write_enabled", "server_schema_migration_required", "local_schema_migration_added",
            "wallet_app_route_enabled",
            "inventory_native_write_enabled", "batch_enabled_by_fix88", "automatic_sync_enabled_by_fix88",
            "voucher_offline_enabled_by_fix88", "tracked_shared_stock_offline_enabled_by_fix88",
            "financial_settlement_offline_enabled_by_fix88",
            "restore_uses_saved_state_as_authority", "restore_skips_current_binding_revalidation"
        ).forEach { if (policy.optBoolean(it, true)) return false }
        // After all the flags pass, the write authority and sync supervisor strings must match
        // exactly, the certified module count must be 0 and local_db_version must be exactly 17.
        return policy.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY" &&
            policy.optString("sync_supervisor") == "FIX53_ONLY" && policy.optInt("fully_certified_module_count") == 0 &&
            policy.optInt("local_db_version") == 17
    }
}
