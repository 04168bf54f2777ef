/*
 * Decides whether a stored or supplied policy JSON object matches one fixed read-only store item
 * projection policy. active fetches the user's single policy record from
 * UserLocalDataCoreR617Fix18, parses its payload and passes it through validateSelf. The two
 * manifest validators pick out the nested policy object and hand it to the same check.
 * validateSelf compares identity strings, revision hashes, field lists, states, required-true and
 * required-false flags and a few final values against the constants declared here, and rejects at
 * the first mismatch. The object keeps no state between calls.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

/**
 * Stateless holder; every value a policy must carry is pinned by the constants below or by
 * literals inside validateSelf.
 */
object UserStorePublicReadOnlyItemProjectionPolicyR617Fix93 {
    /**
     * Compared exactly, so a policy whose contract, stage, schema version or app version code
     * differs by any character or number is rejected.
     */
    const val CONTRACT = "yoren.app.super_app.store_public_read_only_item_projection.fix93.v1"
    const val STAGE = "R617-FIX93"
    const val SCHEMA_VERSION = 93
    const val EXPECTED_APP_VERSION_CODE = 670
    const val POLICY_CANONICAL_KEY = "fix93:store_public_read_only_item_projection_policy"
    const val POLICY_TRANSPORT_DOMAIN =
        "fix93:store_public_read_only_item_projection_policy"
    /**
     * These revision hashes are matched ignoring case, so an uppercase hex copy of the same value
     * still passes.
     */
    const val POLICY_REVISION_SHA256 =
        "00b2e5f1067961e94b8d4c48b37afba417eaf5c67b246bdb7e81d772a8aa9c45"
    const val SOURCE_FIX81_POLICY_REVISION_SHA256 =
        "72b0ceabbfe15bbfdbb824fc874dca13e872edabbecf4bd774efca1c35e9d663"
    const val SOURCE_FIX82_POLICY_REVISION_SHA256 =
        "6614881d35d3a4ff479edf26972f63fe29311ae5499e97ce0e2f1ff3edba3505"
    const val SOURCE_FIX83_POLICY_REVISION_SHA256 =
        "cd70cb6e3e34ed08b29e3c73ac1fb240de3fa79d239c130456a4a9f7c964269a"
    const val SOURCE_FIX92_POLICY_REVISION_SHA256 =
        "7313b16c994ba29181e5618f4e28fe5aaae74c347c555fcda704acaea7f2f949"

    /**
     * Order matters: validateSelf compares the policy's projected_fields array index by index, so
     * the same names in another order, or an extra entry, fail.
     */
    val PROJECTED_FIELDS = listOf(
        "store_id",
        "title",
        "category_code",
        "category_label",
        "address",
        "status_code",
        "status_label",
        "shipping_enabled",
        "rating_value",
        "rating_count",
        "rating_label"
    )

    /**
     * Checked the same positional way as PROJECTED_FIELDS, against the policy's
     * excluded_source_fields array.
     */
    val EXCLUDED_SOURCE_FIELDS = listOf(
        "slug",
        "description",
        "avatar",
        "cover_image",
        "lat",
        "lng",
        "updated_at"
    )

    /**
     * Returns the validated policy JSON for the user, or null when the record is missing,
     * duplicated, malformed or fails validateSelf; a bad payload does not throw.
     */
    fun active(context: Context, userId: Long): JSONObject? {
        // Non-positive ids are refused before any storage call is made.
        if (userId <= 0L) return null
        // Demands exactly one active record under the policy key; zero, two or more make the
        // policy unavailable rather than picking one.
        if (
            UserLocalDataCoreR617Fix18.activeRecordCount(
                context,
                userId,
                POLICY_CANONICAL_KEY
            ) != 1L
        ) return null
        // singleOrNull yields null unless the returned list holds exactly one record, so a second
        // record found by this fetch also leads to null even after the count check passed.
        val record = UserLocalDataCoreR617Fix18.activeRecords(
            context,
            userId,
            null,
            POLICY_CANONICAL_KEY,
            2
        ).singleOrNull() ?: return null
        // The policy record must be a live, store-independent entry (storeId 0) stored under the
        // exact canonical key.
        if (record.deleted || record.storeId != 0L || record.canonicalKey != POLICY_CANONICAL_KEY)
            return null
        // A payload that is not valid JSON makes the JSONObject constructor throw; runCatching
        // turns that into null.
        val json = runCatching { JSONObject(record.payloadJson) }.getOrNull() ?: return null
        return if (validateSelf(json)) json else null
    }

    /**
     * Both manifest validators read the same nested key; a manifest without that object yields
     * null, which validateSelf rejects.
     */
    fun validateStoreManifest(m: JSONObject): Boolean =
        validateSelf(m.optJSONObject("store_public_read_only_item_projection_policy"))

    /**
     * Same check as validateStoreManifest.
     */
    fun validateManifest(m: JSONObject): Boolean =
        validateSelf(m.optJSONObject("store_public_read_only_item_projection_policy"))

    /**
     * Returns true only if every check below passes; each block returns false at the first
     * mismatch, and a null input is rejected at once.
     */
    fun validateSelf(value: JSONObject?): Boolean {
        if (value == null) return false
        // Missing keys fail here too, since optString and optInt then return defaults that differ
        // from every expected value; for example a policy without schema_version reads 0, not 93.
        if (
            value.optString("contract") != CONTRACT ||
            value.optString("stage") != STAGE ||
            value.optInt("schema_version") != SCHEMA_VERSION ||
            value.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE ||
            !value.optString("policy_revision_sha256")
                .equals(POLICY_REVISION_SHA256, ignoreCase = true) ||
            !value.optString("source_fix92_policy_revision_sha256")
                .equals(SOURCE_FIX92_POLICY_REVISION_SHA256, ignoreCase = true) ||
            !value.optString("source_fix83_policy_revision_sha256")
                .equals(SOURCE_FIX83_POLICY_REVISION_SHA256, ignoreCase = true) ||
            !value.optString("source_fix82_policy_revision_sha256")
                .equals(SOURCE_FIX82_POLICY_REVISION_SHA256, ignoreCase = true) ||
            !value.optString("source_fix81_policy_revision_sha256")
                .equals(SOURCE_FIX81_POLICY_REVISION_SHA256, ignoreCase = true) ||
            value.optString("module_id") != "store_public" ||
            value.optString("entry_binding_route") != "/stores.php" ||
            value.optString("connectivity_policy") != "OFFLINE_ONLY" ||
            value.optString("projection_class") !=
                "com.evdatra.app.UserStorePublicReadOnlyItemProjectionR617Fix93"
        ) return false
        // A missing or non-array projected_fields makes optJSONArray return null, which fails the
        // check.
        val projected = value.optJSONArray("projected_fields") ?: return false
        if (
            projected.length() != PROJECTED_FIELDS.size ||
            PROJECTED_FIELDS.indices.any { projected.optString(it) != PROJECTED_FIELDS[it] }
        ) return false
        // Same handling as projected_fields: the array must exist and match EXCLUDED_SOURCE_FIELDS
        // entry for entry.
        val excluded = value.optJSONArray("excluded_source_fields") ?: return false
        if (
            excluded.length() != EXCLUDED_SOURCE_FIELDS.size ||
            EXCLUDED_SOURCE_FIELDS.indices.any {
                excluded.optString(it) != EXCLUDED_SOURCE_FIELDS[it]
            }
        ) return false
        // Exactly two states in this order; for example ["STALE","FRESH"] or
        // ["FRESH","STALE","EXPIRED"] is rejected.
        val states = value.optJSONArray("allowed_projection_states") ?: return false
        if (
            states.length() != 2 ||
            states.optString(0) != "FRESH" ||
            states.optString(1) != "STALE"
        ) return false

        // Each flag here must read true; optBoolean defaults to false, so an absent key fails just
        // as an explicit false does.
        listOf(
            "read_only_item_projection_certified",
            "projection_enabled",
            "projection_consumes_fix82_presentation_only",
            "projection_requires_exact_fix83_binding",
            "projection_requires_same_freshness",
            "projection_requires_same_item_count",
            "projection_requires_same_fetched_wall_ms",
            "projection_requires_same_age_sec",
            "projection_requires_same_banner",
            "projection_requires_same_source_content_sha256",
            "projection_source_content_hash_required",
            "projection_sha256_required",
            "projection_order_preserved",
            "projection_store_id_unique",
            "projection_item_count_bounded",
            "projection_text_revalidated",
            "projection_rating_revalidated",
            "projection_category_status_labels_revalidated",
            "description_excluded",
            "slug_excluded",
            "avatar_excluded",
            "cover_image_excluded",
            "coordinates_excluded",
            "updated_at_excluded",
            "media_reference_excluded",
            "location_metadata_excluded",
            "fresh_stale_only",
            "expired_projection_forbidden",
            "unknown_connectivity_fail_closed",
            "online_projection_forbidden",
            "server_authorization_remains_authoritative",
            "future_item_list_ui_requires_separate_release",
            "future_item_click_requires_separate_release",
            "future_store_detail_requires_separate_release",
            "fix48_exact_single_order_is_only_pos_business_write_path",
            "fix53_is_only_pos_sync_orchestrator",
            "store_manifest_fingerprint_includes_fix93"
        ).forEach { if (!value.optBoolean(it)) return false }

        // Flags that must be present and explicitly false; a missing key fails.
        listOf(
            "main_activity_source_changed_by_fix93",
            "activity_added_by_fix93",
            "fragment_added_by_fix93",
            "manifest_entry_added_by_fix93",
            "fix84_ui_source_changed_by_fix93",
            "fix89_surface_source_changed_by_fix93",
            "fix91_mount_source_changed_by_fix93",
            "fix92_bootstrap_source_changed_by_fix93",
            "launcher_enabled",
            "external_launch_enabled",
            "external_intent_enabled",
            "intent_filter_enabled",
            "deep_link_enabled",
            "deep_link_dispatch_enabled",
            "hybrid_deep_link_router_integration_enabled",
            "shell_navigation_enabled",
            "item_click_enabled",
            "item_long_click_enabled",
            "store_detail_enabled",
            "webview_enabled",
            "network_fetch_enabled",
            "media_fetch_enabled",
            "image_loader_enabled",
            "map_enabled",
            "generic_module_hosting_enabled",
            "generic_adapter_activation_enabled",
            "generic_adapter_runtime_execution_enabled",
            "client_authorization_decision_enabled",
            "client_role_grant_enabled",
            "client_authorization_granted",
            "module_enablement_enabled",
            "shell_runtime_activation_enabled",
            "native_page_replacement_enabled",
            "projection_persists_authority",
            "projection_persists_items",
            "projection_accepts_caller_items",
            "projection_accepts_caller_binding",
            "projection_uses_raw_fix81_json",
            "projection_uses_network_fetch",
            "projection_uses_media_fetch",
            "new_api_endpoint_enabled",
            "server_business_write_enabled",
            "server_schema_migration_required",
            "local_schema_migration_added",
            "wallet_app_route_enabled",
            "inventory_native_write_enabled",
            "batch_enabled_by_fix93",
            "automatic_sync_enabled_by_fix93",
            "voucher_offline_enabled_by_fix93",
            "tracked_shared_stock_offline_enabled_by_fix93",
            "financial_settlement_offline_enabled_by_fix93"
        ).forEach { if (value.optBoolean(it, true)) return false }

        // The last checks pin production_write_authority, sync_supervisor,
        // fully_certified_module_count and local_db_version to fixed values; all four must match
        // for the policy to pass.
        return value.optString("production_write_authority") ==
            "FIX48_EXACT_SINGLE_ORDER_ONLY" &&
            value.optString("sync_supervisor") == "FIX53_ONLY" &&
            value.optInt("fully_certified_module_count") == 0 &&
            value.optInt("local_db_version") == 17
    }
}
