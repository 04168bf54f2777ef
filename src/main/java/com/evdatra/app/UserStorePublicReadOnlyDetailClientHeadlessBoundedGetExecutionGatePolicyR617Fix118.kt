/*
 * Checks a JSON policy for the headless bounded GET execution gate against the constants on this
 * object, and loads the single stored copy for a user. Both manifest entry points read the same
 * nested key and defer to validateSelf. validateSelf requires exact stage, schema, contract and
 * hash values, a list of flags that must be true, and a list that must be false. active accepts
 * one non-deleted canonical record with storeId 0 from the policy's domain and returns its parsed
 * payload only when validateSelf passes.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

object UserStorePublicReadOnlyDetailClientHeadlessBoundedGetExecutionGatePolicyR617Fix118 {
    const val STAGE = "R617-FIX118"
    const val SCHEMA_VERSION = 118
    const val CONTRACT = "yoren.app.super_app.store_public_read_only_detail_client_headless_bounded_get_execution_gate.fix118.v1"
    const val POLICY_TRANSPORT_DOMAIN = "fix118:store_public_read_only_detail_client_headless_bounded_get_execution_gate_policy"
    /**
     * Resolves to the transport domain followed by ":canonical"; active requires stored records to
     * carry exactly this key.
     */
    const val POLICY_CANONICAL_KEY = "$POLICY_TRANSPORT_DOMAIN:canonical"
    const val POLICY_REVISION_SHA256 = "8316cd83245e7ef1d8d3238a3421254b9f8554a4873975343efca6cfe095a54f"
    const val SOURCE_FIX117_POLICY_REVISION_SHA256 = "6a49f108eac8904f0e210551c6772f0ed4969f49c5b5b060c45a6f3785e01ba6"
    const val FIX117_HANDOFF_SHA256 = "ea89209bfcd7bb2b0851e9582f51f9a401fbfcb5a99af6674913b133bf436a10"
    const val EXPECTED_APP_VERSION_CODE = 670

    /**
     * Both entry points return the same result for the same manifest; a missing or non-object
     * entry becomes null and fails.
     */
    fun validateManifest(m: JSONObject): Boolean = validateSelf(
        m.optJSONObject("store_public_read_only_detail_client_headless_bounded_get_execution_gate_policy"),
    )

    fun validateStoreManifest(m: JSONObject): Boolean = validateSelf(
        m.optJSONObject("store_public_read_only_detail_client_headless_bounded_get_execution_gate_policy"),
    )

    fun validateSelf(x: JSONObject?): Boolean {
        // The three digests are matched with ignoreCase. A missing string field reads as an empty
        // string and fails against these non-empty constants, and the outcome policy must match
        // character for character.
        if (x == null || x.optString("stage") != STAGE || x.optInt("schema_version") != SCHEMA_VERSION ||
            x.optString("contract") != CONTRACT ||
            x.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE ||
            !x.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256, true) ||
            !x.optString("source_fix117_policy_revision_sha256")
                .equals(SOURCE_FIX117_POLICY_REVISION_SHA256, true) ||
            x.optString("fix117_source_continuity") != "EXACT_CANONICAL_FIX117_HANDOFF_SHA256_VERIFIED" ||
            !x.optString("fix117_handoff_sha256").equals(FIX117_HANDOFF_SHA256, true) ||
            x.optString("ambiguous_outcome_policy") !=
            "TERMINAL_NO_RETRY_DISCARD_CHAIN_REQUIRE_FRESH_FIX109_TO_FIX117_CHAIN"
        ) return false

        // A flag absent from the JSON reads as false here, so each listed flag must be present and
        // set to true.
        listOf(
            "current_fix117_headless_consumption_admission_required",
            "exact_fix117_admission_sha_epoch_binding_required",
            "one_shot_fix117_consumption_required",
            "fix117_parent_consumed_by_fix118",
            "current_fix114_executor_admission_required",
            "current_fix115_policy_required",
            "auth_material_resolution_delegated_to_fix115",
            "session_fingerprint_revalidated_immediately_before_execution",
            "shared_auth_context_fingerprint_required",
            "fix115_executor_invocation_required",
            "server_authorization_remains_authoritative",
            "verified_fix112_payload_only_returned",
            "headless_bounded_get_execution_gate_certified",
            "http_execution_by_fix118_enabled",
            "network_execution_by_fix118_enabled",
            "network_outcome_ambiguous_no_retry_required",
            "future_ui_presentation_requires_separate_release",
            "future_navigation_requires_separate_release",
        ).forEach { if (!x.optBoolean(it)) return false }

        // With a default of true, a missing flag counts as set and rejects the policy; only an
        // explicit false passes.
        listOf(
            "fix112_parent_directly_consumed_by_fix118",
            "fix114_parent_directly_consumed_by_fix118",
            "implicit_retry_enabled",
            "headless_execution_result_persisted",
            "headless_execution_result_replay_allowed",
            "raw_auth_material_resolved_by_fix118",
            "raw_auth_material_in_fix118_result",
            "raw_response_in_fix118_result",
            "route_authority_granted",
            "client_authorization_granted",
            "business_write_authority_changed",
            "navigation_enabled",
            "item_click_enabled",
            "item_long_click_enabled",
            "ui_network_detail_fetch_enabled",
            "store_detail_navigation_enabled",
            "deep_link_enabled",
            "external_intent_enabled",
            "webview_enabled",
            "server_business_write_enabled",
            "server_schema_migration_required",
            "local_schema_migration_added",
        ).forEach { if (x.optBoolean(it, true)) return false }

        // Missing count fields read as 0 and pass. local_db_version must equal 17, and the three
        // authority and provenance strings must match exactly.
        return x.optInt("local_db_version") == 17 &&
            x.optInt("fully_certified_module_count") == 0 &&
            x.optInt("single_order_live_certified") == 0 &&
            x.optInt("bounded_batch_live_certified") == 0 &&
            x.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY" &&
            x.optString("sync_supervisor") == "FIX53_ONLY" &&
            x.optString("v25_provenance") ==
            "REVIEW_REQUIRED_MANUAL_RECONCILIATION_ONLY"
    }

    fun active(context: Context, userId: Long): JSONObject? {
        if (userId <= 0) return null
        // The count must be exactly 1. Checking it first returns null for zero or several records
        // before any records are fetched.
        if (UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_TRANSPORT_DOMAIN) != 1L) return null
        // singleOrNull still returns null if the fetch yields zero records or more than one.
        val r = UserLocalDataCoreR617Fix18.activeRecords(context, userId, null, POLICY_TRANSPORT_DOMAIN, 2)
            .singleOrNull() ?: return null
        // Deleted records, records with a storeId other than 0, and records with a non-canonical
        // key return null.
        if (r.deleted || r.storeId != 0L || r.canonicalKey != POLICY_CANONICAL_KEY) return null
        // Unparseable payload JSON becomes null through runCatching, and a payload that fails
        // validateSelf is dropped as well.
        return runCatching { JSONObject(r.payloadJson) }.getOrNull()?.takeIf(::validateSelf)
    }
}
