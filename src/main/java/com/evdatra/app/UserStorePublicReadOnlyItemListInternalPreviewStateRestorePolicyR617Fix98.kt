/*
 * Validates the stored policy record that governs restoring the store_public item list preview
 * from saved instance state, and loads it for a user only when it matches. It follows the same
 * path as the FIX97 policy: the manifest entry points extract a nested object for validateSelf,
 * and active fetches the single live record from UserLocalDataCoreR617Fix18, parses it and
 * validates it. Beyond the FIX97 checks, it pins the revision hashes of FIX93 through FIX97 and
 * fixed capsule limits. It also requires separate, exactly ordered lists of restorable and
 * non-restorable freshness states. Any mismatch yields false or null.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

internal object UserStorePublicReadOnlyItemListInternalPreviewStateRestorePolicyR617Fix98 {
    const val SCHEMA_VERSION = 98
    const val STAGE = "R617-FIX98"
    const val CONTRACT = "yoren.app.super_app.store_public_read_only_item_list_internal_preview_state_restore.fix98.v1"
    const val POLICY_CANONICAL_KEY = "fix98:store_public_read_only_item_list_internal_preview_state_restore_policy"
    const val POLICY_TRANSPORT_DOMAIN = POLICY_CANONICAL_KEY
    const val EXPECTED_APP_VERSION_CODE = 670
    const val POLICY_REVISION_SHA256 = "9ae9bb38f89fdc3fdcbff5c95fedc5cd7ea8885b28b617a26032d8384785e591"
    /**
     * Same string as the FIX97 object's POLICY_REVISION_SHA256, so both objects pin the same FIX97
     * revision. If one changes without the other, a record updated to match one object is rejected
     * by the other.
     */
    const val SOURCE_FIX97_POLICY_REVISION_SHA256 = "ffb29e7f618acb8261fd83bc7343409a1f6cd9a6a667aa86004f76d1ecda977c"
    /**
     * Same string as SOURCE_FIX96_POLICY_REVISION_SHA256 in the FIX97 object.
     */
    const val SOURCE_FIX96_POLICY_REVISION_SHA256 = "0c5aaef6c6dd6e3ae5e817520fbb54efa4e8d07feaa375457648eb6cabd00d6f"
    /**
     * Each pinned earlier-stage hash is compared case-insensitively with the matching
     * source_fixNN_policy_revision_sha256 field of the record.
     */
    const val SOURCE_FIX95_POLICY_REVISION_SHA256 = "b50404f6b2c373b54d66f2a7046b9bcf4557107cc8b4e53304fb54b7e45d38c0"
    const val SOURCE_FIX94_POLICY_REVISION_SHA256 = "3e2099e76f282365b9a74178aee7691e0b5f64cdee7e68e7b4a88479f692fdad"
    const val SOURCE_FIX93_POLICY_REVISION_SHA256 = "00b2e5f1067961e94b8d4c48b37afba417eaf5c67b246bdb7e81d772a8aa9c45"
    /**
     * validateSelf only compares this with the record's declared capsule_schema_version. No
     * capsule is parsed in this object.
     */
    const val CAPSULE_SCHEMA_VERSION = 1
    const val MAX_ITEMS = 20
    /**
     * 24 × 60 × 60 = 86,400 seconds, one day. The record's max_restore_capsule_age_sec must equal
     * this exactly.
     */
    const val MAX_RESTORE_CAPSULE_AGE_SEC = 24L * 60L * 60L
    /**
     * 300 seconds, five minutes. The record's max_future_skew_sec must equal this exactly.
     */
    const val MAX_FUTURE_SKEW_SEC = 300L

    /**
     * Both entry points read the same nested key. A missing or non-object value reaches
     * validateSelf as null and returns false.
     */
    fun validateManifest(m: JSONObject) = validateSelf(m.optJSONObject("store_public_read_only_item_list_internal_preview_state_restore_policy"))
    fun validateStoreManifest(m: JSONObject) = validateSelf(m.optJSONObject("store_public_read_only_item_list_internal_preview_state_restore_policy"))

    fun validateSelf(x: JSONObject?): Boolean {
        if (x == null) return false
        // Both freshness arrays must be present as JSON arrays. If either is absent, the method
        // returns false before any flag is read.
        val restorable = x.optJSONArray("restorable_freshness_states") ?: return false
        val nonRestorable = x.optJSONArray("non_restorable_freshness_states") ?: return false
        // Every flag listed must be present and true. An absent key reads as false through
        // optBoolean and fails.
        val trueKeys = listOf(
            "state_restore_certification_enabled",
            "saved_instance_state_only",
            "state_capsule_versioned",
            "state_capsule_metadata_only",
            "saved_generation_is_evidence_only",
            "restore_requires_exact_source_content_sha256",
            "restore_requires_exact_projection_sha256",
            "restore_requires_exact_item_count",
            "restore_requires_exact_freshness",
            "restore_requires_saved_generation_positive",
            "fix93_policy_required_on_restore",
            "fix94_policy_required_on_restore",
            "fix95_policy_required_on_restore",
            "fix96_policy_required_on_restore",
            "fix97_policy_required_on_restore",
            "fix98_policy_required_on_restore",
            "restore_recomputes_current_fix93_projection",
            "restore_recreates_fix94_ui_via_fix95_fix96",
            "restore_success_uses_fix97_mount_only",
            "restore_failure_forces_hidden_unmounted",
            "restore_does_not_preserve_saved_generation_authority",
            "stale_lineage_fails_closed",
            "expired_replay_fails_closed",
            "capsule_age_bounded",
            "future_time_fails_closed",
            "malformed_capsule_fails_closed",
            "policy_mismatch_fails_closed",
            "capsule_hash_required",
            "projection_sha256_required",
            "server_authorization_remains_authoritative",
            "fix48_exact_single_order_is_only_pos_business_write_path",
            "fix53_is_only_pos_sync_orchestrator",
            "future_item_click_requires_separate_release",
            "future_store_detail_requires_separate_release",
            "future_main_activity_integration_requires_separate_release",
            "unknown_connectivity_fail_closed",
            "store_manifest_fingerprint_includes_fix98"
        )
        // Every flag listed must be present and false. The read below defaults to true, so an
        // omitted key fails exactly like an explicit true.
        val falseKeys = listOf(
            "expired_state_restore_enabled",
            "intent_restore_enabled",
            "intent_extras_restore_enabled",
            "intent_data_restore_enabled",
            "restore_uses_saved_state_as_authority",
            "restore_uses_saved_generation_as_mount_authority",
            "restore_skips_current_chain_revalidation",
            "raw_item_rows_in_capsule",
            "raw_projection_json_in_capsule",
            "raw_snapshot_json_in_capsule",
            "client_authorization_decision_enabled",
            "client_authorization_granted",
            "client_role_grant_enabled",
            "deep_link_enabled",
            "external_intent_enabled",
            "deep_link_dispatch_enabled",
            "external_launch_enabled",
            "network_fetch_enabled",
            "new_api_endpoint_enabled",
            "image_loader_enabled",
            "map_enabled",
            "media_fetch_enabled",
            "webview_enabled",
            "item_click_enabled",
            "item_long_click_enabled",
            "store_detail_enabled",
            "main_activity_integration_enabled",
            "launcher_enabled",
            "navigation_enabled",
            "local_schema_migration_added",
            "server_schema_migration_required",
            "inventory_native_write_enabled",
            "financial_settlement_offline_enabled_by_fix98",
            "voucher_offline_enabled_by_fix98",
            "tracked_shared_stock_offline_enabled_by_fix98",
            "automatic_sync_enabled_by_fix98",
            "batch_enabled_by_fix98",
            "server_business_write_enabled",
            "shell_integration_enabled",
            "module_enablement_enabled",
            "native_page_replacement_enabled",
            "generic_adapter_activation_enabled",
            "generic_adapter_runtime_execution_enabled",
            "shell_runtime_activation_enabled",
            "generic_module_hosting_enabled",
            "wallet_app_route_enabled"
        )
        // The chain stops at the first false. All five source hashes must match, not just the
        // FIX97 one. restore_surface_kind is its own field, while preview_activity_class still
        // names the FIX97 activity. optLong returns 0 for a missing limit, which can never equal
        // 86,400 or 300, so both limits must be present. Restorable states must be exactly [FRESH,
        // STALE] and non-restorable exactly [EXPIRED, UNKNOWN], each in that order with no extra
        // entries. As in FIX97, a missing fully_certified_module_count reads as 0 and passes.
        return x.optString("contract") == CONTRACT &&
            x.optString("stage") == STAGE &&
            x.optInt("schema_version") == SCHEMA_VERSION &&
            x.optInt("expected_app_version_code") == EXPECTED_APP_VERSION_CODE &&
            x.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256, ignoreCase = true) &&
            x.optString("source_fix97_policy_revision_sha256").equals(SOURCE_FIX97_POLICY_REVISION_SHA256, ignoreCase = true) &&
            x.optString("source_fix96_policy_revision_sha256").equals(SOURCE_FIX96_POLICY_REVISION_SHA256, ignoreCase = true) &&
            x.optString("source_fix95_policy_revision_sha256").equals(SOURCE_FIX95_POLICY_REVISION_SHA256, ignoreCase = true) &&
            x.optString("source_fix94_policy_revision_sha256").equals(SOURCE_FIX94_POLICY_REVISION_SHA256, ignoreCase = true) &&
            x.optString("source_fix93_policy_revision_sha256").equals(SOURCE_FIX93_POLICY_REVISION_SHA256, ignoreCase = true) &&
            x.optString("module_id") == "store_public" &&
            x.optString("entry_binding_route") == "/stores.php" &&
            x.optString("connectivity_policy") == "OFFLINE_ONLY" &&
            x.optString("preview_activity_class") == ".UserStorePublicReadOnlyItemListInternalPreviewActivityR617Fix97" &&
            x.optString("restore_surface_kind") == "SAVED_INSTANCE_STATE_METADATA_LINEAGE_REVALIDATED_VIA_FIX93_TO_FIX97" &&
            x.optInt("capsule_schema_version") == CAPSULE_SCHEMA_VERSION &&
            x.optInt("max_items") == MAX_ITEMS &&
            x.optLong("max_restore_capsule_age_sec") == MAX_RESTORE_CAPSULE_AGE_SEC &&
            x.optLong("max_future_skew_sec") == MAX_FUTURE_SKEW_SEC &&
            restorable.length() == 2 &&
            restorable.optString(0) == "FRESH" &&
            restorable.optString(1) == "STALE" &&
            nonRestorable.length() == 2 &&
            nonRestorable.optString(0) == "EXPIRED" &&
            nonRestorable.optString(1) == "UNKNOWN" &&
            trueKeys.all { x.optBoolean(it) } &&
            falseKeys.all { !x.optBoolean(it, true) } &&
            x.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY" &&
            x.optString("sync_supervisor") == "FIX53_ONLY" &&
            x.optInt("fully_certified_module_count") == 0 &&
            x.optInt("local_db_version") == 17
    }

    fun active(context: Context, userId: Long): JSONObject? {
        // A user id of 0 or below returns null without touching storage.
        if (userId <= 0L) return null
        // The count must be exactly 1. An empty domain, or duplicates under this key, give null.
        if (UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_CANONICAL_KEY) != 1L) return null
        // With limit 2, a second row makes singleOrNull return null rather than picking one
        // record.
        val r = UserLocalDataCoreR617Fix18.activeRecords(context, userId, domain = POLICY_CANONICAL_KEY, limit = 2).singleOrNull() ?: return null
        // Deleted rows, rows tied to a store, and rows whose key differs from the queried domain
        // are all rejected.
        if (r.deleted || r.storeId != 0L || r.canonicalKey != POLICY_CANONICAL_KEY) return null
        // JSON parse errors become null. The parsed policy is returned only when validateSelf
        // passes.
        return runCatching { JSONObject(r.payloadJson) }.getOrNull()?.takeIf(::validateSelf)
    }
}
