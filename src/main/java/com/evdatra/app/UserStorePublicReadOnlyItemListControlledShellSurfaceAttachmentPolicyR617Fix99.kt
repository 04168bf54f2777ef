/*
 * Checks a policy object against a fixed set of expected values and returns one boolean, and loads
 * a user's stored copy of that policy. The policy comes either from a manifest's
 * store_public_read_only_item_list_controlled_shell_surface_attachment_policy entry or from a
 * stored record. Both manifest entry points hand that entry to validateSelf. The active method
 * fetches a user's record through UserLocalDataCoreR617Fix18 and uses validateSelf as its last
 * gate. Validation runs in a fixed order: identity fields, revision digests, surface wiring
 * strings, the two state arrays, flags that must be true, flags that must be false, then the
 * authority and count fields. The first mismatch returns false, and the object holds no mutable
 * state.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

/**
 * R617-FIX99 controlled-shell surface-attachment policy.
 *
 * Validates the FIX99 policy block of a store manifest and loads the single
 * active, valid policy record stored for a user.
 */
object UserStorePublicReadOnlyItemListControlledShellSurfaceAttachmentPolicyR617Fix99 {
    const val CONTRACT: String = "yoren.app.super_app.store_public_read_only_item_list_controlled_shell_surface_attachment.fix99.v1"
    const val SCHEMA_VERSION: Int = 99
    const val STAGE: String = "R617-FIX99"
    const val POLICY_TRANSPORT_DOMAIN: String = "fix99:store_public_read_only_item_list_controlled_shell_surface_attachment_policy"
    /**
     * The same string serves as the query domain and as the expected canonical key in active, so a
     * stored record must carry this exact key to be accepted.
     */
    const val POLICY_CANONICAL_KEY: String = POLICY_TRANSPORT_DOMAIN
    const val EXPECTED_APP_VERSION_CODE: Int = 670
    /**
     * These digests are compared with ignoreCase in validateSelf, so an upper-case hex spelling in
     * the policy still matches.
     */
    const val POLICY_REVISION_SHA256: String = "dc36bc827b61e2bcb04094f888e477f2acbb2cc9da10d623f8fd299af769d203"
    const val SOURCE_FIX98_POLICY_REVISION_SHA256: String = "9ae9bb38f89fdc3fdcbff5c95fedc5cd7ea8885b28b617a26032d8384785e591"
    const val SOURCE_FIX97_POLICY_REVISION_SHA256: String = "ffb29e7f618acb8261fd83bc7343409a1f6cd9a6a667aa86004f76d1ecda977c"
    const val SOURCE_FIX96_POLICY_REVISION_SHA256: String = "0c5aaef6c6dd6e3ae5e817520fbb54efa4e8d07feaa375457648eb6cabd00d6f"
    const val SOURCE_FIX95_POLICY_REVISION_SHA256: String = "b50404f6b2c373b54d66f2a7046b9bcf4557107cc8b4e53304fb54b7e45d38c0"
    const val SOURCE_FIX94_POLICY_REVISION_SHA256: String = "3e2099e76f282365b9a74178aee7691e0b5f64cdee7e68e7b4a88479f692fdad"
    const val SOURCE_FIX93_POLICY_REVISION_SHA256: String = "00b2e5f1067961e94b8d4c48b37afba417eaf5c67b246bdb7e81d772a8aa9c45"

    /**
     * A manifest without the block, or with a non-object value there, gets null from
     * optJSONObject, and validateSelf then returns false.
     */
    fun validateManifest(manifest: JSONObject): Boolean {
        return validateSelf(manifest.optJSONObject("store_public_read_only_item_list_controlled_shell_surface_attachment_policy"))
    }

    /**
     * Does the same as validateManifest, reading the same key and giving the same result for the
     * same manifest.
     */
    fun validateStoreManifest(manifest: JSONObject): Boolean {
        return validateSelf(manifest.optJSONObject("store_public_read_only_item_list_controlled_shell_surface_attachment_policy"))
    }

    fun validateSelf(policy: JSONObject?): Boolean {
        if (policy == null) return false
        // A missing key reads as "" from optString or 0 from optInt. Since every expected value
        // here is non-empty or non-zero, an absent field fails.
        if (policy.optString("contract") != CONTRACT ||
            policy.optString("stage") != STAGE ||
            policy.optInt("schema_version") != SCHEMA_VERSION ||
            policy.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE
        ) {
            return false
        }
        // A missing digest reads as "" and fails. All seven digests must match, not just the
        // current one.
        if (!policy.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256, ignoreCase = true) ||
            !policy.optString("source_fix98_policy_revision_sha256").equals(SOURCE_FIX98_POLICY_REVISION_SHA256, ignoreCase = true) ||
            !policy.optString("source_fix97_policy_revision_sha256").equals(SOURCE_FIX97_POLICY_REVISION_SHA256, ignoreCase = true) ||
            !policy.optString("source_fix96_policy_revision_sha256").equals(SOURCE_FIX96_POLICY_REVISION_SHA256, ignoreCase = true) ||
            !policy.optString("source_fix95_policy_revision_sha256").equals(SOURCE_FIX95_POLICY_REVISION_SHA256, ignoreCase = true) ||
            !policy.optString("source_fix94_policy_revision_sha256").equals(SOURCE_FIX94_POLICY_REVISION_SHA256, ignoreCase = true) ||
            !policy.optString("source_fix93_policy_revision_sha256").equals(SOURCE_FIX93_POLICY_REVISION_SHA256, ignoreCase = true)
        ) {
            return false
        }
        // These comparisons are exact and case-sensitive, unlike the digest checks above.
        if (policy.optString("module_id") != "store_public" ||
            policy.optString("entry_binding_route") != "/stores.php" ||
            policy.optString("connectivity_policy") != "OFFLINE_ONLY" ||
            policy.optString("surface_activity_class") != ".UserStorePublicReadOnlyItemListControlledShellSurfaceActivityR617Fix99" ||
            policy.optString("surface_superclass_class") != ".UserStorePublicReadOnlyItemListInternalPreviewActivityR617Fix97" ||
            policy.optString("surface_kind") != "CONTROLLED_INTERNAL_ACTIVITY_RESTORE_ONLY_ATTACHMENT" ||
            policy.optString("attachment_method") != "FIX98_SYSTEM_SAVED_STATE_REVALIDATION_ONLY"
        ) {
            return false
        }
        // Position matters: ["STALE", "FRESH"] fails, and any extra entry fails the length check,
        // so the array must be exactly FRESH then STALE.
        val allowed = policy.optJSONArray("allowed_attachment_states") ?: return false
        if (allowed.length() != 2 || allowed.optString(0) != "FRESH" || allowed.optString(1) != "STALE") return false
        // Blocked states must also appear in exactly this order, three entries with none extra.
        val blocked = policy.optJSONArray("blocked_attachment_states") ?: return false
        if (blocked.length() != 3 || blocked.optString(0) != "EXPIRED" || blocked.optString(1) != "UNKNOWN" || blocked.optString(2) != "UNMOUNTED") return false
        val requiredTrue = listOf(
            "non_exported_activity_required", "no_intent_filter_required", "restore_only_attachment",
            "attachment_requires_fix97_policy", "attachment_requires_fix98_policy",
            "attachment_requires_fix99_policy", "attachment_requires_current_fix93_to_fix98_chain", "fix97_policy_required_on_attachment",
            "fix98_policy_required_on_attachment", "fix99_policy_required_on_attachment", "fix94_policy_required_on_attachment",
            "fix95_policy_required_on_attachment", "fix96_policy_required_on_attachment", "fix93_policy_required_on_attachment",
            "restore_uses_fix98_coordinator", "restore_revalidates_current_chain", "pending_system_saved_state_sanitized_to_fix98_capsule",
            "controlled_shell_surface_attachment_foundation_enabled", "saved_state_is_evidence_only", "saved_state_is_never_authority",
            "saved_generation_is_evidence_only", "server_authorization_remains_authoritative", "surface_hidden_unmounted_by_default",
            "super_oncreate_saved_state_suppressed", "attachment_explicit_internal_call_only", "future_main_activity_integration_requires_separate_release",
            "attachment_failure_forces_hidden_unmounted", "store_manifest_fingerprint_includes_fix99", "future_store_detail_requires_separate_release",
            "future_shell_mount_admission_requires_separate_release", "surface_internal_only", "surface_non_interactive", "surface_non_exported",
            "surface_non_launcher", "surface_cannot_self_admit", "fix48_exact_single_order_is_only_pos_business_write_path",
            "fix53_is_only_pos_sync_orchestrator"
        )
        // optBoolean without a fallback gives false for a missing key, so every listed key must be
        // present and true.
        for (key in requiredTrue) {
            if (!policy.optBoolean(key)) return false
        }
        val requiredFalse = listOf(
            "item_click_enabled", "item_long_click_enabled", "navigation_enabled", "deep_link_enabled", "webview_enabled",
            "map_enabled", "external_launch_enabled", "launcher_enabled", "image_loader_enabled", "store_detail_enabled",
            "client_authorization_granted", "client_authorization_decision_enabled", "client_role_grant_enabled",
            "voucher_offline_enabled_by_fix99", "tracked_shared_stock_offline_enabled_by_fix99",
            "financial_settlement_offline_enabled_by_fix99", "local_schema_migration_added",
            "server_schema_migration_required", "inventory_native_write_enabled", "network_fetch_enabled",
            "media_fetch_enabled", "new_api_endpoint_enabled", "intent_extras_consumption_enabled",
            "intent_data_consumption_enabled", "deep_link_dispatch_enabled", "external_intent_enabled",
            "main_activity_integration_enabled", "shell_runtime_activation_enabled", "shell_mount_admission_enabled",
            "native_page_replacement_enabled", "generic_adapter_runtime_execution_enabled", "generic_adapter_activation_enabled",
            "module_enablement_enabled", "caller_supplied_view_api_enabled", "caller_supplied_projection_api_enabled", "caller_supplied_business_data_api_enabled",
            "caller_supplied_items_api_enabled",
            "caller_supplied_bundle_api_enabled", "intent_filter_enabled", "automatic_sync_enabled_by_fix99",
            "server_business_write_enabled", "wallet_app_route_enabled", "generic_module_hosting_enabled",
            "production_shell_attachment_enabled", "batch_enabled_by_fix99"
        )
        // Missing keys count as enabled and therefore fail validation.
        for (key in requiredFalse) {
            // A value that cannot be read as a boolean also returns the fallback true and fails.
            if (policy.optBoolean(key, true)) return false
        }
        // optInt gives 0 for a missing key, so an absent fully_certified_module_count passes that
        // check. An absent local_db_version reads as 0, not 17, and fails.
        return policy.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY" &&
            policy.optString("sync_supervisor") == "FIX53_ONLY" &&
            policy.optInt("fully_certified_module_count") == 0 &&
            policy.optInt("local_db_version") == 17
    }

    /**
     * Non-positive ids return null before any storage access.
     */
    fun active(context: Context, userId: Long): JSONObject? {
        if (userId <= 0L) return null
        // Zero records and duplicate active records both give null here, so one user can never
        // have two competing policies resolved.
        if (UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_CANONICAL_KEY) != 1L) return null
        // Fetching up to 2 rows lets singleOrNull return null if a second record appears between
        // the count and this read, instead of silently taking the first.
        val record = UserLocalDataCoreR617Fix18.activeRecords(
            context,
            userId,
            transportDomain = POLICY_CANONICAL_KEY,
            limit = 2
        ).singleOrNull() ?: return null
        // Each field of the record is checked again: a deleted record, a different canonical key
        // or any non-zero storeId is rejected.
        if (record.deleted || record.canonicalKey != POLICY_CANONICAL_KEY || record.storeId != 0L) return null
        // A malformed payloadJson makes the JSONObject constructor throw, and runCatching turns
        // that into null. A parsed object is returned only if validateSelf accepts it, so callers
        // get either a fully valid policy or null.
        return runCatching { JSONObject(record.payloadJson) }.getOrNull()?.takeIf(::validateSelf)
    }
}
