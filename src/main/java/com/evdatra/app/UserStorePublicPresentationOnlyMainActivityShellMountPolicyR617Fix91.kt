/*
 * Checks a JSON policy for mounting a store view in the main activity shell, and loads that policy
 * for a user from local storage. Both manifest functions pass one nested object to validateSelf.
 * validateSelf requires matching identity strings and versions, four upstream revision digests and
 * two fully qualified class names. It also requires exact ordered lists of allowed and blocked
 * mount states, one set of flags that must be true, another that must be false, and fixed
 * authority values. active fetches the single live stored record under the policy's transport
 * domain, parses it and returns it only when validateSelf accepts it; every failure returns null.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object UserStorePublicPresentationOnlyMainActivityShellMountPolicyR617Fix91 {
    const val CONTRACT = "yoren.app.super_app.store_public_presentation_only_main_activity_shell_mount.fix91.v1"
    const val STAGE = "R617-FIX91"
    const val SCHEMA_VERSION = 91
    const val EXPECTED_APP_VERSION_CODE = 670

    /**
     * The canonical key and the transport domain share one string. active filters storage by the
     * domain, then checks the record's own key against the canonical key.
     */
    const val POLICY_CANONICAL_KEY = "fix91:store_public_presentation_only_main_activity_shell_mount_policy"
    const val POLICY_TRANSPORT_DOMAIN = "fix91:store_public_presentation_only_main_activity_shell_mount_policy"
    const val POLICY_REVISION_SHA256 = "0c5b9b83f410d12ff01c5d49981b5650091c442a46aa0fb012157dc61353ec95"

    /**
     * These are the digests of the upstream policies. Each must appear under its own
     * "source_fix…_policy_revision_sha256" field and is compared ignoring case.
     */
    const val SOURCE_FIX83_POLICY_REVISION_SHA256 =
        "cd70cb6e3e34ed08b29e3c73ac1fb240de3fa79d239c130456a4a9f7c964269a"
    const val SOURCE_FIX88_POLICY_REVISION_SHA256 =
        "6d2e2bc26073f3ec049cf4dd83209de5d47b044f6cd0e925942a79e065d16b3a"
    const val SOURCE_FIX89_POLICY_REVISION_SHA256 =
        "d2a6151f214bb4a1d4c41ddde843793fc5ed61a7d8048ed907961c2866290de1"
    const val SOURCE_FIX90_POLICY_REVISION_SHA256 =
        "2e198a181dfbf054fb657247fbfe4389ed4a8a6448ed10c081d1f431a356b6c4"

    /**
     * Both entry points read the same nested key, so they always agree. A manifest lacking that
     * object, or holding a non-object there, fails.
     */
    fun validateManifest(manifest: JSONObject): Boolean =
        validateSelf(manifest.optJSONObject("store_public_presentation_only_main_activity_shell_mount_policy"))

    fun validateStoreManifest(manifest: JSONObject): Boolean =
        validateSelf(manifest.optJSONObject("store_public_presentation_only_main_activity_shell_mount_policy"))

    /**
     * A non-null object must pass each group of checks below in turn, and the first failure
     * returns false. With org.json, absent string fields read as empty and absent numbers read as
     * 0, so they never match the expected values.
     */
    fun validateSelf(x: JSONObject?): Boolean {
        if (x == null) return false
        // The digests ignore case, and every other value must match exactly. The coordinator and
        // slot class names must be the full package-qualified names, not relative ones.
        if (x.optString("contract") != CONTRACT || x.optString("stage") != STAGE ||
            x.optInt("schema_version") != SCHEMA_VERSION ||
            x.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE ||
            !x.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256, ignoreCase = true) ||
            !x.optString("source_fix90_policy_revision_sha256").equals(SOURCE_FIX90_POLICY_REVISION_SHA256, ignoreCase = true) ||
            !x.optString("source_fix89_policy_revision_sha256").equals(SOURCE_FIX89_POLICY_REVISION_SHA256, ignoreCase = true) ||
            !x.optString("source_fix88_policy_revision_sha256").equals(SOURCE_FIX88_POLICY_REVISION_SHA256, ignoreCase = true) ||
            !x.optString("source_fix83_policy_revision_sha256").equals(SOURCE_FIX83_POLICY_REVISION_SHA256, ignoreCase = true) ||
            x.optString("module_id") != "store_public" ||
            x.optString("entry_binding_route") != "/stores.php" ||
            x.optString("connectivity_policy") != "OFFLINE_ONLY" ||
            x.optString("mount_coordinator_class") != "com.evdatra.app.UserStorePublicPresentationOnlyMainActivityShellMountR617Fix91" ||
            x.optString("mount_slot_class") != "com.evdatra.app.UserStorePublicPresentationOnlyMainActivitySlotR617Fix91") return false

        // The allowed states array must be exactly ["FRESH", "STALE"] in that order. An extra
        // entry, a reversed order or a missing array all fail.
        val fresh = x.optJSONArray("allowed_mount_states") ?: return false
        if (fresh.length() != 2 || fresh.optString(0) != "FRESH" || fresh.optString(1) != "STALE") return false
        val blocked = x.optJSONArray("blocked_mount_states") ?: return false
        val expected = listOf("EXPIRED", "UNMOUNTED", "UNKNOWN", "INVALID")
        // After the length check, entries are matched position by position against expected. So
        // ["EXPIRED", "UNMOUNTED", "INVALID", "UNKNOWN"] is rejected even though it holds the same
        // four values.
        if (blocked.length() != expected.size || expected.indices.any { blocked.optString(it) != expected[it] }) return false

        // Every key here must be present and true, since optBoolean falls back to false for an
        // absent key.
        val required = listOf(
            "main_activity_shell_mount_foundation_enabled",
            "actual_main_activity_mount_enabled",
            "main_activity_integration_enabled",
            "main_activity_source_changed_by_fix91",
            "presentation_only_mount_enabled",
            "exact_fix89_surface_required",
            "exact_fix90_admission_required",
            "exact_fix90_policy_required",
            "exact_fix89_policy_required",
            "exact_fix88_policy_required",
            "exact_fix83_policy_required",
            "fix88_restore_required_before_admission",
            "fix90_admission_rechecked_immediately_before_add_view",
            "fix90_admission_rechecked_after_add_view",
            "surface_instance_identity_recheck_required",
            "surface_generation_recheck_required",
            "slot_exact_single_child_required",
            "slot_rejects_arbitrary_child",
            "slot_internal_only",
            "slot_non_interactive",
            "slot_gone_when_unmounted",
            "surface_non_interactive_required",
            "fresh_stale_only",
            "saved_state_capsule_carry_forward_enabled",
            "saved_state_capsule_is_evidence_only",
            "saved_state_capsule_revalidated_by_fix88",
            "saved_state_capsule_not_bootstrap_authority",
            "fresh_boot_without_capsule_remains_unmounted",
            "mount_failure_forces_unmounted",
            "main_activity_login_first_preserved",
            "main_activity_existing_webview_preserved",
            "main_activity_startup_gate_preserved",
            "main_activity_slot_only_after_login_satisfied",
            "future_navigation_requires_separate_release",
            "server_authorization_remains_authoritative",
            "fix48_exact_single_order_is_only_pos_business_write_path",
            "fix53_is_only_pos_sync_orchestrator",
            "store_manifest_fingerprint_includes_fix91"
        )
        for (key in required) if (!x.optBoolean(key)) return false

        // These checks use a default of true, so each key must be stored explicitly as false. An
        // omitted key such as "launcher_enabled" rejects the whole policy.
        val forbiddenTrue = listOf(
            "activity_added_by_fix91",
            "fragment_added_by_fix91",
            "manifest_entry_added_by_fix91",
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
            "saved_state_used_as_authority",
            "direct_fix83_binding_from_main_activity_enabled",
            "direct_fix85_mount_from_main_activity_enabled",
            "direct_fix86_mount_from_main_activity_enabled",
            "new_api_endpoint_enabled",
            "server_business_write_enabled",
            "server_schema_migration_required",
            "local_schema_migration_added",
            "wallet_app_route_enabled",
            "inventory_native_write_enabled",
            "batch_enabled_by_fix91",
            "automatic_sync_enabled_by_fix91",
            "voucher_offline_enabled_by_fix91",
            "tracked_shared_stock_offline_enabled_by_fix91",
            "financial_settlement_offline_enabled_by_fix91"
        )
        for (key in forbiddenTrue) if (x.optBoolean(key, true)) return false

        // The certified module count must be 0, which an absent key also satisfies because optInt
        // returns 0 for it. The local database version must be exactly 17.
        return x.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY" &&
            x.optString("sync_supervisor") == "FIX53_ONLY" &&
            x.optInt("fully_certified_module_count") == 0 &&
            x.optInt("local_db_version") == 17
    }

    /**
     * Each check returns null on failure, so a caller cannot tell a missing record from a
     * duplicated, unparsable or invalid one.
     */
    fun active(context: Context, userId: Long): JSONObject? {
        // Ids of 0 or below are refused before storage is queried.
        if (userId <= 0L) return null
        // Exactly one active record must exist under the transport domain; zero or several return
        // null.
        if (UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_TRANSPORT_DOMAIN) != 1L) return null
        // Requesting up to two records lets singleOrNull return null when a second record comes
        // back as well as when none does.
        val r = UserLocalDataCoreR617Fix18.activeRecords(
            context = context,
            userId = userId,
            transportDomain = POLICY_TRANSPORT_DOMAIN,
            limit = 2
        ).singleOrNull() ?: return null
        // The record must not be deleted, must carry store id 0 and must use this policy's
        // canonical key.
        if (r.deleted || r.storeId != 0L || r.canonicalKey != POLICY_CANONICAL_KEY) return null
        // Invalid JSON makes the constructor throw, and runCatching turns that into null.
        val x = runCatching { JSONObject(r.payloadJson) }.getOrNull() ?: return null
        // The parsed object goes through the same validateSelf checks as a manifest copy and is
        // returned only if it passes.
        return x.takeIf { validateSelf(it) }
    }
}
