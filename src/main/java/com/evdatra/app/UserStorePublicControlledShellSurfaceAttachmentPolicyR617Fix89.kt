/*
 * Checks a JSON policy that describes a restore-only attachment of an internal shell surface for
 * the store_public module, and loads that policy for a user from local storage. validateManifest
 * and validateStoreManifest take the nested policy object out of a manifest and pass it to
 * validateSelf. validateSelf accepts only exact identity constants, revision hashes, fixed
 * strings, ordered state lists and flag values. active reads the one active record stored under
 * POLICY_CANONICAL_KEY for the user, parses its payload and returns it only when validateSelf
 * accepts it, otherwise null. Nothing is cached, so every call repeats all checks.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

/**
 * The object holds no mutable state, so its methods can be called in any order and from any
 * caller.
 */
object UserStorePublicControlledShellSurfaceAttachmentPolicyR617Fix89 {
    /**
     * Each constant from here to the source hashes must match the field of the same meaning in the
     * policy JSON exactly. A change to any of them makes every stored policy fail until its
     * payload is rewritten.
     */
    const val CONTRACT = "yoren.app.super_app.store_public_controlled_shell_surface_attachment.fix89.v1"
    const val STAGE = "R617-FIX89"
    const val SCHEMA_VERSION = 89
    const val EXPECTED_APP_VERSION_CODE = 670
    const val POLICY_CANONICAL_KEY = "fix89:store_public_controlled_shell_surface_attachment_policy"
    /**
     * Same value as POLICY_CANONICAL_KEY. active uses that key as both the storage domain and the
     * expected canonical key.
     */
    const val POLICY_TRANSPORT_DOMAIN = POLICY_CANONICAL_KEY
    /**
     * The hash fields are compared ignoring case, so an upper-case hex copy in the payload still
     * matches.
     */
    const val POLICY_REVISION_SHA256 = "d2a6151f214bb4a1d4c41ddde843793fc5ed61a7d8048ed907961c2866290de1"
    const val SOURCE_FIX88_POLICY_REVISION_SHA256 = "6d2e2bc26073f3ec049cf4dd83209de5d47b044f6cd0e925942a79e065d16b3a"
    const val SOURCE_FIX86_POLICY_REVISION_SHA256 = "c70dabba0229c26d0b6fddc430ba52dcb2347b4d44c76c16d1da071f68eb0a5d"
    const val SOURCE_FIX85_POLICY_REVISION_SHA256 = "d62883859fc78229d8eec1232cc1d16d12c4fbcec677dfb511953ef045af2e1f"
    const val SOURCE_FIX83_POLICY_REVISION_SHA256 = "cd70cb6e3e34ed08b29e3c73ac1fb240de3fa79d239c130456a4a9f7c964269a"

    /**
     * A manifest without the nested object, or with a non-object under that key, gives null from
     * optJSONObject, and validateSelf then returns false.
     */
    fun validateManifest(manifest: JSONObject): Boolean =
        validateSelf(manifest.optJSONObject("store_public_controlled_shell_surface_attachment_policy"))

    /**
     * Reads the same key as validateManifest, so both return the same result for the same
     * manifest.
     */
    fun validateStoreManifest(manifest: JSONObject): Boolean =
        validateSelf(manifest.optJSONObject("store_public_controlled_shell_surface_attachment_policy"))

    /**
     * optInt returns 0 for a missing field, so an absent schema_version, app version code or
     * local_db_version fails its comparison. The only integer check that accepts a missing value
     * is fully_certified_module_count, which must be 0. Unknown extra fields are ignored.
     */
    fun validateSelf(policy: JSONObject?): Boolean {
        // A null policy is rejected before any field is read.
        policy ?: return false
        // Required flags must be true; forbidden flags count as enabled when missing.
        return policy.optString("contract") == CONTRACT &&
            policy.optString("stage") == STAGE &&
            policy.optInt("schema_version") == SCHEMA_VERSION &&
            policy.optInt("expected_app_version_code") == EXPECTED_APP_VERSION_CODE &&
            policy.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256, true) &&
            policy.optString("source_fix88_policy_revision_sha256").equals(SOURCE_FIX88_POLICY_REVISION_SHA256, true) &&
            policy.optString("source_fix86_policy_revision_sha256").equals(SOURCE_FIX86_POLICY_REVISION_SHA256, true) &&
            policy.optString("source_fix85_policy_revision_sha256").equals(SOURCE_FIX85_POLICY_REVISION_SHA256, true) &&
            policy.optString("source_fix83_policy_revision_sha256").equals(SOURCE_FIX83_POLICY_REVISION_SHA256, true) &&
            policy.optString("module_id") == "store_public" &&
            policy.optString("entry_binding_route") == "/stores.php" &&
            policy.optString("connectivity_policy") == "OFFLINE_ONLY" &&
            policy.optString("surface_class") == "com.evdatra.app.UserStorePublicControlledShellSurfaceR617Fix89" &&
            policy.optString("surface_kind") == "BOUNDED_INTERNAL_VIEW_RESTORE_ONLY_ATTACHMENT" &&
            policy.optString("attachment_method") == "FIX88_RESTORE_ONLY" &&
            policy.optJSONArray("allowed_attachment_states").let {
                // Order matters: ["STALE","FRESH"] fails, and so does a third entry such as
                // ["FRESH","STALE","EXPIRED"], because the length must be exactly 2.
                it != null && it.length() == 2 && it.optString(0) == "FRESH" && it.optString(1) == "STALE"
            } &&
            policy.optJSONArray("blocked_attachment_states").let {
                // Same exact-order, exact-length rule as the allowed list, with EXPIRED first and
                // UNMOUNTED second.
                it != null && it.length() == 2 && it.optString(0) == "EXPIRED" && it.optString(1) == "UNMOUNTED"
            } &&
            policy.optBoolean("controlled_shell_surface_attachment_foundation_enabled") &&
            policy.optBoolean("exact_one_surface_host") &&
            policy.optBoolean("exact_fix85_host_only") &&
            policy.optBoolean("restore_only_attachment") &&
            policy.optBoolean("restore_requires_fix89_policy") &&
            policy.optBoolean("restore_requires_fix88_state_restore") &&
            policy.optBoolean("restore_requires_current_fix83_binding") &&
            policy.optBoolean("restore_success_requires_fix86_mounted") &&
            policy.optBoolean("restore_user_id_must_match_current_user") &&
            policy.optBoolean("attachment_failure_forces_hidden_unmounted") &&
            policy.optBoolean("surface_hidden_by_default") &&
            policy.optBoolean("surface_internal_only") &&
            policy.optBoolean("surface_non_interactive") &&
            policy.optBoolean("surface_not_activity") &&
            policy.optBoolean("surface_not_fragment") &&
            policy.optBoolean("surface_has_no_manifest_entry") &&
            policy.optBoolean("arbitrary_child_rejected") &&
            policy.optBoolean("direct_binding_api_absent") &&
            policy.optBoolean("direct_fix83_binding_api_absent") &&
            policy.optBoolean("direct_fix85_mount_api_absent") &&
            policy.optBoolean("direct_fix86_mount_api_absent") &&
            policy.optBoolean("saved_state_is_evidence_only") &&
            policy.optBoolean("server_authorization_remains_authoritative") &&
            policy.optBoolean("fix48_exact_single_order_is_only_pos_business_write_path") &&
            policy.optBoolean("fix53_is_only_pos_sync_orchestrator") &&
            policy.optBoolean("store_manifest_fingerprint_includes_fix89") &&
            !policy.optBoolean("activity_added_by_fix89", true) &&
            !policy.optBoolean("fragment_added_by_fix89", true) &&
            !policy.optBoolean("manifest_entry_added_by_fix89", true) &&
            !policy.optBoolean("external_launch_enabled", true) &&
            !policy.optBoolean("intent_filter_enabled", true) &&
            !policy.optBoolean("launcher_enabled", true) &&
            !policy.optBoolean("deep_link_enabled", true) &&
            !policy.optBoolean("main_activity_integration_enabled", true) &&
            !policy.optBoolean("hybrid_deep_link_router_integration_enabled", true) &&
            !policy.optBoolean("deep_link_dispatch_enabled", true) &&
            !policy.optBoolean("shell_navigation_enabled", true) &&
            !policy.optBoolean("surface_navigation_enabled", true) &&
            !policy.optBoolean("surface_click_enabled", true) &&
            !policy.optBoolean("surface_long_click_enabled", true) &&
            !policy.optBoolean("surface_webview_enabled", true) &&
            !policy.optBoolean("surface_network_fetch_enabled", true) &&
            !policy.optBoolean("surface_media_fetch_enabled", true) &&
            !policy.optBoolean("store_detail_enabled", true) &&
            !policy.optBoolean("generic_module_hosting_enabled", true) &&
            !policy.optBoolean("generic_adapter_activation_enabled", true) &&
            !policy.optBoolean("generic_adapter_runtime_execution_enabled", true) &&
            !policy.optBoolean("client_authorization_decision_enabled", true) &&
            !policy.optBoolean("client_role_grant_enabled", true) &&
            !policy.optBoolean("client_authorization_granted", true) &&
            !policy.optBoolean("module_enablement_enabled", true) &&
            !policy.optBoolean("shell_runtime_activation_enabled", true) &&
            !policy.optBoolean("native_page_replacement_enabled", true) &&
            !policy.optBoolean("new_api_endpoint_enabled", true) &&
            !policy.optBoolean("server_business_write_enabled", true) &&
            !policy.optBoolean("server_schema_migration_required", true) &&
            !policy.optBoolean("local_schema_migration_added", true) &&
            !policy.optBoolean("wallet_app_route_enabled", true) &&
            !policy.optBoolean("inventory_native_write_enabled", true) &&
            !policy.optBoolean("batch_enabled_by_fix89", true) &&
            !policy.optBoolean("automatic_sync_enabled_by_fix89", true) &&
            !policy.optBoolean("voucher_offline_enabled_by_fix89", true) &&
            !policy.optBoolean("tracked_shared_stock_offline_enabled_by_fix89", true) &&
            !policy.optBoolean("financial_settlement_offline_enabled_by_fix89", true) &&
            !policy.optBoolean("restore_uses_saved_state_as_authority", true) &&
            !policy.optBoolean("restore_skips_current_binding_revalidation", true) &&
            policy.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY" &&
            policy.optString("sync_supervisor") == "FIX53_ONLY" &&
            policy.optInt("fully_certified_module_count") == 0 &&
            policy.optInt("local_db_version") == 17
    }

    /**
     * Returns null for every failed lookup, parse or validation step, so callers can't tell which
     * check rejected the record.
     */
    fun active(context: Context, userId: Long): JSONObject? {
        // Zero and negative IDs are rejected before any storage read.
        if (userId <= 0L) return null
        // Requires exactly one active record for this domain. Both zero records and duplicates,
        // for example a count of 2, return null rather than choosing one.
        if (UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_CANONICAL_KEY) != 1L) return null
        // limit = 2 lets singleOrNull detect a second record that may have appeared after the
        // count check. If the list holds 0 or 2 entries, the result is null.
        val record = UserLocalDataCoreR617Fix18.activeRecords(
            context = context,
            userId = userId,
            domain = POLICY_CANONICAL_KEY,
            limit = 2,
        ).singleOrNull() ?: return null
        // storeId must be 0, so only a record that isn't tied to a store is accepted. A deleted
        // flag or a mismatched canonicalKey also rejects the record, even if storage returned it
        // as active.
        if (record.deleted || record.storeId != 0L || record.canonicalKey != POLICY_CANONICAL_KEY) return null
        // A malformed payload makes the JSONObject constructor throw. runCatching turns that into
        // null instead of letting the exception reach the caller.
        val policy = runCatching { JSONObject(record.payloadJson) }.getOrNull() ?: return null
        // A parsed payload is returned only when it passes the full validateSelf check, so a
        // correctly stored but outdated policy still yields null.
        return policy.takeIf { validateSelf(it) }
    }

}
