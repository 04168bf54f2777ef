/*
 * Loads and checks a per-user policy record that says how the public store list may be shown
 * offline. active() reads the single live record for the user under the policy domain from
 * UserLocalDataCoreR617Fix18, parses its JSON payload and hands it to validateSelf().
 * validateSelf() accepts only a payload whose identifiers, limits and flags all match the
 * constants and literals held here. Both manifest checks run the same validation on a nested
 * object. Any failure yields null or false rather than a partly checked policy.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

/**
 * Holds only constants and no mutable state, so each active() call reads storage afresh.
 */
object UserStorePublicOfflinePresentationPolicyR617Fix82 {
    const val STAGE = "R617-FIX82"
    const val CONTRACT = "yoren.app.super_app.store_public_offline_presentation.fix82.v1"
    const val SCHEMA_VERSION = 82
    const val EXPECTED_APP_VERSION_CODE = 670
    /**
     * validateSelf matches the payload's policy_revision_sha256 against this ignoring case, so an
     * upper-case hex copy also passes.
     */
    const val POLICY_REVISION_SHA256 = "6614881d35d3a4ff479edf26972f63fe29311ae5499e97ce0e2f1ff3edba3505"
    const val SOURCE_FIX81_POLICY_REVISION_SHA256 = "72b0ceabbfe15bbfdbb824fc874dca13e872edabbecf4bd774efca1c35e9d663"
    /**
     * active() compares record.canonicalKey against POLICY_TRANSPORT_DOMAIN, not this constant;
     * the two currently hold the same text.
     */
    const val POLICY_CANONICAL_KEY = "fix82:store_public_offline_presentation_policy"
    const val POLICY_TRANSPORT_DOMAIN = "fix82:store_public_offline_presentation_policy"
    /**
     * 900 seconds is 15 minutes; validateSelf requires the payload to carry exactly this number.
     */
    const val FRESH_DISPLAY_TTL_SEC = 900L
    /**
     * 432000 seconds is 5 days (5 × 86400); like the other limits, the payload must state exactly
     * this value.
     */
    const val MAX_OFFLINE_REPLAY_AGE_SEC = 432000L
    const val MAX_ITEMS = 20
    const val MAX_NAME_CHARS = 120
    const val MAX_DESCRIPTION_CHARS = 240
    const val MAX_ADDRESS_CHARS = 240
    const val MAX_IMAGE_REF_CHARS = 512

    /**
     * Returns null when the user id is not positive, when storage holds zero or several live
     * records under the domain, or when the record or its payload fails the checks below;
     * otherwise it returns the parsed and validated payload.
     */
    fun active(context: Context, userId: Long): JSONObject? {
        if (userId <= 0L) return null
        if (
            com.evdatra.app.UserLocalDataCoreR617Fix18.activeRecordCount(
                context,
                userId,
                POLICY_TRANSPORT_DOMAIN
            ) != 1L
        ) return null
        // At most two records are fetched so that a duplicate makes singleOrNull() fail closed.
        val record =
            com.evdatra.app.UserLocalDataCoreR617Fix18.activeRecords(
                context,
                userId,
                null,
                POLICY_TRANSPORT_DOMAIN,
                2
            ).singleOrNull()
                ?: return null
        // The policy is user-wide, so a record bound to any store (storeId other than 0) is
        // rejected, as is one stored under a different key.
        if (
            record.deleted ||
            record.storeId != 0L ||
            record.canonicalKey != POLICY_TRANSPORT_DOMAIN
        ) return null
        // runCatching turns the JSONException from a malformed payload into null instead of
        // letting it escape to the caller.
        val parsed = runCatching { JSONObject(record.payloadJson) }.getOrNull()
        return parsed?.takeIf { validateSelf(it) }
    }

    /**
     * Both manifest validators read the same nested key and do the same check; a manifest without
     * that object yields false because optJSONObject returns null.
     */
    fun validateStoreManifest(manifest: JSONObject): Boolean =
        validateSelf(manifest.optJSONObject("store_public_offline_presentation_policy"))

    fun validateManifest(manifest: JSONObject): Boolean =
        validateSelf(manifest.optJSONObject("store_public_offline_presentation_policy"))

    fun validateSelf(p: JSONObject?): Boolean {
        if (p == null) return false
        // optString gives an empty string and optInt gives 0 for absent keys, so a missing
        // identifier never equals its expected value, for example 0 against schema version 82.
        if (p.optString("contract") != CONTRACT ||
            p.optString("stage") != STAGE ||
            p.optInt("schema_version") != SCHEMA_VERSION ||
            p.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE
        ) return false
        if (!p.optString("policy_revision_sha256")
                .equals(POLICY_REVISION_SHA256, ignoreCase = true) ||
            !p.optString("source_fix81_policy_revision_sha256")
                .equals(SOURCE_FIX81_POLICY_REVISION_SHA256, ignoreCase = true)
        ) return false
        if (p.optString("module_id") != "store_public" ||
            p.optString("entry_binding_route") != "/stores.php" ||
            p.optString("source_mode") != "VALIDATED_FIX81_REPLAY_ONLY" ||
            p.optString("connectivity_policy") != "OFFLINE_ONLY"
        ) return false
        if (p.optString("fresh_state") != "FRESH" ||
            p.optString("stale_state") != "STALE" ||
            p.optString("expired_state") != "EXPIRED"
        ) return false
        // Limits must equal the constants exactly; a payload announcing max_items 25 is rejected
        // rather than clamped. The local_db_version of 17 is a literal here, not a named constant.
        if (p.optInt("max_items") != MAX_ITEMS ||
            p.optInt("max_name_chars") != MAX_NAME_CHARS ||
            p.optInt("max_description_chars") != MAX_DESCRIPTION_CHARS ||
            p.optInt("max_address_chars") != MAX_ADDRESS_CHARS ||
            p.optInt("max_image_ref_chars") != MAX_IMAGE_REF_CHARS ||
            p.optLong("fresh_display_ttl_sec") != FRESH_DISPLAY_TTL_SEC ||
            p.optLong("max_offline_replay_age_sec") != MAX_OFFLINE_REPLAY_AGE_SEC ||
            p.optInt("local_db_version") != 17
        ) return false

        val requiredTrue = listOf(
            "offline_presentation_enabled",
            "presentation_adapter_execution_enabled",
            "validated_fix81_replay_required",
            "fresh_items_render_enabled",
            "stale_items_render_enabled",
            "expired_empty_state_only",
            "staleness_warning_required",
            "staleness_is_display_metadata_only",
            "text_sanitization_required",
            "control_character_rejection_required",
            "relative_image_path_metadata_allowed",
            "same_origin_https_image_metadata_allowed",
            "image_metadata_only",
            "location_metadata_enabled",
            "server_authorization_remains_authoritative",
            "fix48_exact_single_order_is_only_pos_business_write_path",
            "fix53_is_only_pos_sync_orchestrator"
        )
        // optBoolean defaults to false, so an absent flag fails just as an explicit false does.
        if (requiredTrue.any { !p.optBoolean(it) }) return false

        val requiredFalse = listOf(
            "expired_items_render_enabled",
            "staleness_grants_authority",
            "external_image_metadata_allowed",
            "image_fetch_enabled",
            "arbitrary_media_fetch_enabled",
            "location_metadata_is_authority",
            "location_navigation_enabled",
            "store_detail_enabled",
            "store_detail_route_enabled",
            "store_detail_fetch_enabled",
            "presentation_item_click_enabled",
            "presentation_navigation_enabled",
            "presentation_webview_enabled",
            "shell_runtime_activation_enabled",
            "shell_navigation_enabled",
            "module_click_execution_enabled",
            "module_enablement_enabled",
            "main_activity_integration_enabled",
            "hybrid_deep_link_router_integration_enabled",
            "deep_link_dispatch_enabled",
            "native_page_replacement_enabled",
            "generic_adapter_activation_enabled",
            "generic_adapter_runtime_execution_enabled",
            "client_authorization_decision_enabled",
            "client_role_grant_enabled",
            "client_authorization_granted",
            "new_business_write_api_endpoint_enabled",
            "server_business_write_enabled",
            "server_schema_migration_required",
            "local_schema_migration_added",
            "wallet_app_route_enabled",
            "inventory_native_write_enabled",
            "batch_enabled_by_fix82",
            "automatic_sync_enabled_by_fix82",
            "voucher_offline_enabled_by_fix82",
            "tracked_shared_stock_offline_enabled_by_fix82",
            "financial_settlement_offline_enabled_by_fix82"
        )
        // With the default set to true, only an explicit false passes; a payload that simply omits
        // image_fetch_enabled makes the whole policy invalid.
        if (requiredFalse.any { p.optBoolean(it, true) }) return false

        if (p.optInt("fully_certified_module_count") != 0 ||
            p.optString("production_write_authority") != "FIX48_EXACT_SINGLE_ORDER_ONLY" ||
            p.optString("sync_supervisor") != "FIX53_ONLY"
        ) return false
        // Reached only when every group above matched; each group returns at its first mismatch,
        // so a failing payload is not inspected further.
        return true
    }
}
