/*
 * Checks whether a user's locally stored item-selection admission policy, or the same policy
 * embedded in a manifest, matches one exact pinned shape, and rejects it otherwise. `active` loads
 * the user's single policy record from `UserLocalDataCoreR617Fix18` and parses its JSON payload.
 * The two manifest validators pull the nested policy object out of a manifest. All three paths end
 * in `validateSelf`, which compares every field against the constants below and fixed literals.
 * The object holds no mutable state, so calls can come in any order.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

/**
 * The constants are the exact values a policy payload must carry; changing one makes every
 * previously stored or shipped policy fail validation.
 */
object UserStorePublicReadOnlyItemSelectionAdmissionPolicyR617Fix109 {
    const val STAGE = "R617-FIX109"
    const val SCHEMA_VERSION = 109
    const val EXPECTED_APP_VERSION_CODE = 670
    const val CONTRACT =
        "yoren.app.super_app.store_public_read_only_item_selection_admission.fix109.v1"

    const val POLICY_TRANSPORT_DOMAIN =
        "fix109:store_public_read_only_item_selection_admission_policy"
    /**
     * The canonical key is the transport domain string itself, so a stored record passes `active`
     * only if its canonical key equals that domain text.
     */
    const val POLICY_CANONICAL_KEY = POLICY_TRANSPORT_DOMAIN
    /**
     * The hashes are compared case-insensitively in `validateSelf`, so the same hex in upper case
     * is also accepted.
     */
    const val POLICY_REVISION_SHA256 =
        "e918bd015e4b8e9be4599a5e9296f9b0865d1feb6eb9bd736c7f1be0eb2288de"
    const val SOURCE_FIX107_POLICY_REVISION_SHA256 =
        "3c14da03cf7c24e9140c51f26df0946ba0eb6b5bb593471983be39bca54b80d2"
    const val SOURCE_FIX108_POLICY_REVISION_SHA256 =
        "e66b501f2f32bb6d1c13f07c7115104d0eb33824de383703ff4395a66ed382a8"

    /**
     * Returns the parsed policy only when the user has exactly one usable record that passes every
     * check; any failure, including a non-positive `userId`, returns null.
     */
    fun active(context: Context, userId: Long): JSONObject? {
        // Requiring a count of exactly 1 means zero records and duplicate records both give null,
        // instead of one record being picked arbitrarily.
        if (userId <= 0L ||
            UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_TRANSPORT_DOMAIN) != 1L
        ) {
            return null
        }

        // Fetching up to 2 records and taking `singleOrNull` rechecks uniqueness: if a second
        // record shows up after the count, the result is still null.
        val record = UserLocalDataCoreR617Fix18.activeRecords(
            context = context,
            userId = userId,
            transportDomain = POLICY_TRANSPORT_DOMAIN,
            limit = 2
        ).singleOrNull() ?: return null

        // The record must be user-scoped (`storeId` 0), not deleted, and keyed by the policy key;
        // a store-bound copy of the same payload is rejected.
        if (record.deleted ||
            record.storeId != 0L ||
            record.canonicalKey != POLICY_CANONICAL_KEY
        ) {
            return null
        }

        // A malformed payload makes the `JSONObject` constructor throw, and `runCatching` turns
        // that into null instead of propagating the exception.
        return runCatching { JSONObject(record.payloadJson) }
            .getOrNull()
            ?.takeIf { validateSelf(it) }
    }

    /**
     * If the manifest lacks the policy key or holds a non-object there, `optJSONObject` gives null
     * and `validateSelf` returns false.
     */
    fun validateManifest(manifest: JSONObject): Boolean =
        validateSelf(manifest.optJSONObject("store_public_read_only_item_selection_admission_policy"))

    fun validateStoreManifest(manifest: JSONObject): Boolean =
        validateSelf(manifest.optJSONObject("store_public_read_only_item_selection_admission_policy"))

    /**
     * Every check returns false at the first mismatch, and true is reached only after all groups
     * pass in turn.
     */
    fun validateSelf(policy: JSONObject?): Boolean {
        if (policy == null) {
            return false
        }
        with(policy) {
            // `optString` yields an empty string and `optInt` yields 0 for a missing key, and none
            // of the expected values are empty or 0, so an absent field fails here.
            if (optString("contract") != CONTRACT ||
                optString("stage") != STAGE ||
                optInt("schema_version") != SCHEMA_VERSION ||
                optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE ||
                !optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256, ignoreCase = true) ||
                !optString("source_fix107_policy_revision_sha256")
                    .equals(SOURCE_FIX107_POLICY_REVISION_SHA256, ignoreCase = true) ||
                !optString("source_fix108_policy_revision_sha256")
                    .equals(SOURCE_FIX108_POLICY_REVISION_SHA256, ignoreCase = true) ||
                optString("module_id") != "store_public" ||
                optString("entry_binding_route") != "/stores.php" ||
                optString("connectivity_policy") !=
                "LOCAL_SNAPSHOT_SELECTION_ADMISSION_METADATA_ONLY" ||
                optString("stable_selection_identity") != "stores.id" ||
                optString("future_detail_route_status") !=
                "BLOCKED_PENDING_READ_ONLY_DETAIL_ADMISSION"
            ) {
                return false
            }

            // The allowed states must be exactly "FRESH" then "STALE". A reversed order or a third
            // entry is rejected.
            val allowed = optJSONArray("allowed_runtime_states") ?: return false
            if (allowed.length() != 2 ||
                allowed.optString(0) != "FRESH" ||
                allowed.optString(1) != "STALE"
            ) {
                return false
            }

            val blocked = optJSONArray("blocked_runtime_states") ?: return false
            val expectedBlocked = listOf(
                "EXPIRED",
                "UNKNOWN",
                "UNMOUNTED",
                "INVALID",
                "NO_SNAPSHOT",
                "UNAVAILABLE"
            )
            // The length check plus the per-index comparison require an exact ordered match. For
            // example, a list with "UNKNOWN" before "EXPIRED" has the right length but fails at
            // index 0.
            if (blocked.length() != expectedBlocked.size ||
                expectedBlocked.indices.any { blocked.optString(it) != expectedBlocked[it] }
            ) {
                return false
            }

            // Each of these flags must read as true. `optBoolean` defaults to false, so a missing
            // flag rejects the policy just as an explicit false does.
            val required = listOf(
                "selection_admission_certification_enabled",
                "selection_admission_consumes_fix108_selection_intent",
                "selection_admission_binds_fix108_selection_sha256",
                "selection_admission_binds_current_source_content_sha256",
                "selection_admission_binds_current_projection_sha256",
                "selection_admission_binds_current_fix107_closure_sha256",
                "selection_admission_requires_exact_selection_replay",
                "selection_admission_binds_current_user",
                "selection_admission_binds_positive_store_id",
                "selection_admission_requires_fresh_stale_only",
                "selection_admission_revalidates_current_store_membership",
                "selection_admission_is_metadata_only",
                "selection_admission_is_not_navigation_authority",
                "selection_admission_is_not_business_authority",
                "selection_admission_is_not_module_enablement",
                "selection_admission_is_not_client_authorization",
                "selection_admission_failure_grants_nothing",
                "selection_admission_never_launches_activity",
                "selection_admission_never_opens_webview",
                "selection_admission_single_evaluation_only",
                "selection_admission_certificate_ephemeral_only",
                "future_navigation_requires_separate_release",
                "future_read_only_detail_mode_requires_separate_release",
                "future_route_generation_from_admission_forbidden",
                "selection_intent_route_free_required",
                "current_fix107_closure_required",
                "current_fix108_policy_required",
                "current_local_bundle_policy_records_required",
                "current_projection_revalidation_required",
                "current_user_policy_scope_required",
                "current_user_required",
                "store_manifest_fingerprint_includes_fix109",
                "fix53_is_only_pos_sync_orchestrator",
                "fix48_exact_single_order_is_only_pos_business_write_path",
                "server_authorization_remains_authoritative"
            )
            if (required.any { !optBoolean(it) }) {
                return false
            }

            // Each flag here must be present and false. For example, a payload that omits
            // `webview_enabled` is rejected even if every other field matches.
            val forbiddenTrue = listOf(
                "surface_navigation_enabled",
                "navigation_enabled",
                "route_authority_granted",
                "deep_link_dispatch_enabled",
                "webview_enabled",
                "store_detail_enabled",
                "read_only_store_detail_mode_certified",
                "item_click_enabled",
                "item_long_click_enabled",
                "surface_click_enabled",
                "surface_long_click_enabled",
                "module_enablement_enabled",
                "client_authorization_granted",
                "client_authorization_decision_enabled",
                "client_role_grant_enabled",
                "map_enabled",
                "external_launch_enabled",
                "external_intent_enabled",
                "media_fetch_enabled",
                "image_loader_enabled",
                "network_fetch_enabled",
                "wallet_app_route_enabled",
                "native_page_replacement_enabled",
                "hybrid_deep_link_router_integration_enabled",
                "new_api_endpoint_enabled",
                "selection_admission_certificate_persisted",
                "selection_admission_certificate_contains_route",
                "selection_admission_used_as_navigation_authority",
                "local_schema_migration_added",
                "server_schema_migration_required",
                "server_business_write_enabled",
                "inventory_native_write_enabled",
                "financial_settlement_offline_enabled_by_fix109",
                "voucher_offline_enabled_by_fix109",
                "tracked_shared_stock_offline_enabled_by_fix109",
                "automatic_sync_enabled_by_fix109",
                "batch_enabled_by_fix109",
                "deep_link_enabled"
            )
            // A missing flag counts as enabled, so it must be present and false.
            if (forbiddenTrue.any { optBoolean(it, true) }) {
                return false
            }

            // `optInt` returns 0 for a missing key, so an absent `fully_certified_module_count`
            // passes this comparison. `local_db_version` must be exactly 17, and a missing value
            // (read as 0) fails.
            return optString("production_write_authority") ==
                "FIX48_EXACT_SINGLE_ORDER_ONLY" &&
                optString("sync_supervisor") == "FIX53_ONLY" &&
                optInt("fully_certified_module_count") == 0 &&
                optInt("local_db_version") == 17
        }
    }
}
