/*
 * Checks a JSON policy object against fixed expectations and loads that policy for a user from
 * local storage. Both manifest entry points read the same nested object and hand it to
 * validateSelf. validateSelf compares pinned constants, revision hashes, two state lists with a
 * fixed order, a set of flags that must be true, a set that must be false, and a few fixed strings
 * and counts. Any mismatch returns false at once. active() reads exactly one stored record under
 * the policy key, parses its payload and returns it only if validateSelf accepts it.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

/**
 * R617-FIX90 exact public Store surface presentation-only mount admission policy.
 *
 * This policy allows a future internal surface mount only under exact local admission.
 * It does not itself mutate any surface, launch Activity, open shell, navigate,
 * route deep links, enable WebView/network/media, call generic adapters, grant
 * authorization, enable modules, activate generic runtime, mount pages, integrate with
 * MainActivity, claim certification, or perform any server business mutation.
 */
object UserStorePublicPresentationOnlyShellMountAdmissionPolicyR617Fix90 {
    /**
     * The contract, stage and the fixed strings below are compared case-sensitively, so any
     * difference in letter case rejects the policy.
     */
    const val CONTRACT =
        "yoren.app.super_app.store_public_presentation_only_shell_mount_admission.fix90.v1"
    const val STAGE = "R617-FIX90"
    const val SCHEMA_VERSION = 90
    /**
     * active() passes this value as both the transport domain and the expected canonical key of
     * the stored record.
     */
    const val POLICY_CANONICAL_KEY =
        "fix90:store_public_presentation_only_shell_mount_admission_policy"
    const val POLICY_TRANSPORT_DOMAIN =
        "fix90:store_public_presentation_only_shell_mount_admission_policy"
    /**
     * The revision hashes are compared ignoring case, so the same hex digits in upper case still
     * pass.
     */
    const val POLICY_REVISION_SHA256 =
        "2e198a181dfbf054fb657247fbfe4389ed4a8a6448ed10c081d1f431a356b6c4"
    const val SOURCE_FIX89_POLICY_REVISION_SHA256 =
        "d2a6151f214bb4a1d4c41ddde843793fc5ed61a7d8048ed907961c2866290de1"
    const val SOURCE_FIX88_POLICY_REVISION_SHA256 =
        "6d2e2bc26073f3ec049cf4dd83209de5d47b044f6cd0e925942a79e065d16b3a"
    const val SOURCE_FIX83_POLICY_REVISION_SHA256 =
        "cd70cb6e3e34ed08b29e3c73ac1fb240de3fa79d239c130456a4a9f7c964269a"
    const val SOURCE_FIX78_POLICY_REVISION_SHA256 =
        "7d70f86fde02b0b787aa9570abf9dd43e23477b5de8c7fe35d29ae20ed07eb74"
    /**
     * This is read with optInt, so a missing key reads as 0 and fails the check.
     */
    const val EXPECTED_APP_VERSION_CODE = 670

    /**
     * If the nested key is missing or is not a JSON object, optJSONObject gives null, which
     * validateSelf rejects.
     */
    fun validateManifest(manifest: JSONObject): Boolean =
        validateSelf(manifest.optJSONObject("store_public_presentation_only_shell_mount_admission_policy"))

    fun validateStoreManifest(manifest: JSONObject): Boolean =
        validateSelf(manifest.optJSONObject("store_public_presentation_only_shell_mount_admission_policy"))

    fun validateSelf(policy: JSONObject?): Boolean {
        val p = policy ?: return false
        // optString returns an empty string for a missing key, so an absent field fails each
        // equality check.
        if (p.optString("contract") != CONTRACT || p.optString("stage") != STAGE) return false
        if (p.optInt("schema_version") != SCHEMA_VERSION || p.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE) return false
        if (!p.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256, true)) return false
        if (!p.optString("source_fix89_policy_revision_sha256").equals(SOURCE_FIX89_POLICY_REVISION_SHA256, true)) return false
        if (!p.optString("source_fix88_policy_revision_sha256").equals(SOURCE_FIX88_POLICY_REVISION_SHA256, true)) return false
        if (!p.optString("source_fix83_policy_revision_sha256").equals(SOURCE_FIX83_POLICY_REVISION_SHA256, true)) return false
        if (!p.optString("source_fix78_policy_revision_sha256").equals(SOURCE_FIX78_POLICY_REVISION_SHA256, true)) return false
        if (p.optString("module_id") != "store_public" || p.optString("entry_binding_route") != "/stores.php") return false
        if (p.optString("connectivity_policy") != "OFFLINE_ONLY") return false
        if (p.optString("admission_class") != "com.evdatra.app.UserStorePublicPresentationOnlyShellMountAdmissionR617Fix90") return false
        if (p.optString("admission_kind") != "EPHEMERAL_PRESENTATION_ONLY_GENERATION_BOUND") return false
        if (p.optString("future_mount_target") != "FUTURE_MAIN_ACTIVITY_INTERNAL_SHELL_PRESENTATION_SLOT") return false
        // The list must be exactly two entries in this order: ["FRESH","STALE"] passes, while
        // ["STALE","FRESH"] or a third entry fails.
        val admallowed = p.optJSONArray("allowed_admission_states") ?: return false
        if (admallowed.length() != 2 || admallowed.optString(0) != "FRESH" || admallowed.optString(1) != "STALE") return false
        val admblocked = p.optJSONArray("blocked_admission_states") ?: return false
        val expectedAdm = listOf("EXPIRED", "UNMOUNTED", "UNKNOWN", "INVALID")
        // The length must be exactly 4 and each index must match in order, so extra, missing or
        // reordered states are rejected.
        if (admblocked.length() != expectedAdm.size || expectedAdm.indices.any { admblocked.optString(it) != expectedAdm[it] }) return false
        // Each flag must read as true. optBoolean defaults to false, so a missing key rejects the
        // policy. org.json also accepts the string "true" here.
        listOf(
            "mount_admission_certification_enabled",
            "presentation_only_admission_enabled",
            "exact_fix89_surface_required",
            "exact_fix89_policy_required",
            "exact_fix88_policy_required",
            "exact_fix83_policy_required",
            "surface_attachment_snapshot_required",
            "admission_requires_fix89_attached",
            "aggregate_metadata_only",
            "generation_must_be_positive",
            "admission_bound_to_fix89_generation",
            "admission_bound_to_surface_instance",
            "future_mount_generation_recheck_required",
            "future_mount_surface_instance_recheck_required",
            "admission_ephemeral_only",
            "admission_not_persisted",
            "admission_is_not_navigation_authority",
            "admission_is_not_client_authorization",
            "surface_internal_only_required",
            "surface_non_interactive_required",
            "expired_unknown_invalid_hidden_unmounted",
            "main_activity_source_must_remain_unchanged",
            "future_actual_mount_requires_separate_release",
            "server_authorization_remains_authoritative",
            "fix48_exact_single_order_is_only_pos_business_write_path",
            "fix53_is_only_pos_sync_orchestrator",
            "store_manifest_fingerprint_includes_fix90"
        ).forEach { if (!p.optBoolean(it)) return false }
        // The default of true means a missing key counts as enabled and rejects the policy, so
        // each of these flags must be present and false.
        listOf(
            "actual_main_activity_mount_enabled",
            "main_activity_integration_enabled",
            "main_activity_source_changed_by_fix90",
            "activity_added_by_fix90",
            "fragment_added_by_fix90",
            "manifest_entry_added_by_fix90",
            "launcher_enabled",
            "external_launch_enabled",
            "external_intent_enabled",
            "intent_filter_enabled",
            "deep_link_enabled",
            "deep_link_dispatch_enabled",
            "hybrid_deep_link_router_integration_enabled",
            "shell_navigation_enabled",
            "surface_navigation_enabled",
            "surface_click_enabled",
            "surface_long_click_enabled",
            "surface_webview_enabled",
            "surface_network_fetch_enabled",
            "surface_media_fetch_enabled",
            "store_detail_enabled",
            "generic_module_hosting_enabled",
            "generic_adapter_activation_enabled",
            "generic_adapter_runtime_execution_enabled",
            "client_authorization_decision_enabled",
            "client_role_grant_enabled",
            "client_authorization_granted",
            "module_enablement_enabled",
            "shell_runtime_activation_enabled",
            "native_page_replacement_enabled",
            "admission_persisted",
            "admission_reusable_across_generation",
            "admission_uses_saved_state_as_authority",
            "admission_calls_restore",
            "admission_calls_mount",
            "admission_calls_bind",
            "admission_mutates_surface",
            "new_api_endpoint_enabled",
            "server_business_write_enabled",
            "server_schema_migration_required",
            "local_schema_migration_added",
            "wallet_app_route_enabled",
            "inventory_native_write_enabled",
            "batch_enabled_by_fix90",
            "automatic_sync_enabled_by_fix90",
            "voucher_offline_enabled_by_fix90",
            "tracked_shared_stock_offline_enabled_by_fix90",
            "financial_settlement_offline_enabled_by_fix90"
        ).forEach { if (p.optBoolean(it, true)) return false }
        if (p.optString("production_write_authority") != "FIX48_EXACT_SINGLE_ORDER_ONLY") return false
        if (p.optString("sync_supervisor") != "FIX53_ONLY") return false
        // A missing fully_certified_module_count reads as 0 and passes. A missing local_db_version
        // also reads as 0, which is not 17, so it fails.
        if (p.optInt("fully_certified_module_count") != 0 || p.optInt("local_db_version") != 17) return false
        return true
    }

    fun active(context: Context, userId: Long): JSONObject? {
        // Zero or negative user ids return null before any storage is read.
        if (userId <= 0L) return null
        // The count must be exactly 1. No record, or two or more records under the key, gives
        // null.
        if (UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_CANONICAL_KEY) != 1L) return null
        // With a limit of 2, a second match is still returned, so singleOrNull yields null instead
        // of picking one of several records.
        val record = UserLocalDataCoreR617Fix18.activeRecords(context, userId, transportDomain = POLICY_CANONICAL_KEY, limit = 2).singleOrNull() ?: return null
        // The record is accepted only if it is not deleted, is not tied to a store (storeId 0) and
        // carries the policy key as its canonical key.
        if (record.deleted || record.storeId != 0L || record.canonicalKey != POLICY_CANONICAL_KEY) return null
        // A payload that is not valid JSON throws, and runCatching turns that into null. A payload
        // that parses but fails validateSelf is also dropped.
        return runCatching { JSONObject(record.payloadJson) }.getOrNull()?.takeIf { validateSelf(it) }
    }
}
