/*
 * Checks a manifest's orchestration-admission policy object against fixed stage, schema, contract,
 * hash and flag values. It also loads a user's stored policy record, but only when that record
 * passes the same check. validateManifest and validateStoreManifest both extract the named section
 * and pass it to validateSelf, which returns false at the first mismatch. active reads through
 * UserLocalDataCoreR617Fix18 and accepts only one active record in the policy domain that has the
 * canonical key and a zero store id.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject

/**
 * R617-FIX116 orchestration-admission policy.
 *
 * Validates the policy section of a manifest against the expected contract and
 * reads the single active stored policy record for a user.
 */
object UserStorePublicReadOnlyDetailClientBoundedNetworkExecutionOrchestrationAdmissionPolicyR617Fix116 {
    const val STAGE = "R617-FIX116"
    const val SCHEMA_VERSION = 116
    const val CONTRACT = "yoren.app.super_app.store_public_read_only_detail_client_bounded_network_execution_orchestration_admission.fix116.v1"
    const val POLICY_TRANSPORT_DOMAIN = "fix116:store_public_read_only_detail_client_bounded_network_execution_orchestration_admission_policy"
    const val POLICY_CANONICAL_KEY = "fix116:store_public_read_only_detail_client_bounded_network_execution_orchestration_admission_policy:canonical"
    /**
     * The three hash constants are matched case-insensitively in validateSelf, so upper-case hex
     * in a manifest still passes.
     */
    const val POLICY_REVISION_SHA256 = "750462a683e553aa1fbf8ef4e9e5f5c11673c3e84cdfb123af4c2bd1e5d5ed21"
    const val SOURCE_FIX115_POLICY_REVISION_SHA256 = "1efb87acc3ef05c0c8d5c42087703c63224d2a2904d188fe6dc69dfd7609bbe5"
    const val FIX115_HANDOFF_SHA256 = "ce19b38705ce1866769eb4e6f79a680b5554976eb1ef1c730c8bfeef47876ef2"
    /**
     * Matched exactly through optLong, so a policy must state 3000. A missing key reads as 0 and
     * fails.
     */
    const val ORCHESTRATION_ADMISSION_MAX_AGE_MS = 3_000L
    const val EXPECTED_APP_VERSION_CODE = 670

    fun validateManifest(manifest: JSONObject): Boolean =
        validateSelf(manifest
            .optJSONObject("store_public_read_only_detail_client_bounded_network_execution_orchestration_admission_policy"))

    fun validateStoreManifest(manifest: JSONObject): Boolean = validateManifest(manifest)

    /**
     * A null section, such as a manifest without the policy key, is rejected at once.
     */
    fun validateSelf(policy: JSONObject?): Boolean {
        if (policy == null) return false
        // optString returns an empty string for a missing key, so every identity field must be
        // present. The hashes compare ignoring case, and the other strings compare exactly.
        if (policy.optString("stage") != STAGE ||
            policy.optInt("schema_version") != SCHEMA_VERSION ||
            policy.optString("contract") != CONTRACT ||
            policy.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE ||
            !policy.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256, ignoreCase = true) ||
            !policy.optString("source_fix115_policy_revision_sha256").equals(SOURCE_FIX115_POLICY_REVISION_SHA256, ignoreCase = true) ||
            policy.optString("fix115_source_continuity") != "EXACT_CANONICAL_FIX115_HANDOFF_SHA256_VERIFIED" ||
            !policy.optString("fix115_handoff_sha256").equals(FIX115_HANDOFF_SHA256, ignoreCase = true) ||
            policy.optLong("orchestration_admission_max_age_ms") != ORCHESTRATION_ADMISSION_MAX_AGE_MS
        ) return false
        // These flags must all be true. optBoolean defaults to false, so an omitted flag fails the
        // policy.
        val requiredTrue = listOf(
            "orchestration_admission_foundation_certified",
            "server_authorization_remains_authoritative",
            "current_fix109_selection_admission_required",
            "current_fix110_detail_contract_required",
            "current_fix111_server_read_admission_required",
            "current_fix112_transport_admission_required",
            "current_fix113_network_preflight_required",
            "current_fix114_executor_admission_required",
            "current_fix115_policy_required",
            "future_headless_fix115_execution_requires_separate_release",
            "future_ui_presentation_requires_separate_release",
            "future_navigation_requires_separate_release",
            "one_shot_future_execution_consumption_required",
            "exact_cross_lineage_binding_required",
            "shared_auth_context_fingerprint_required",
            "session_fingerprint_sha256_required",
            "context_drift_cancels_orchestration",
        )
        if (requiredTrue.any { !policy.optBoolean(it) }) return false
        // Missing flags count as enabled, so each must be explicitly false.
        val requiredFalse = listOf(
            "orchestration_creates_http_call",
            "network_execution_by_fix116_enabled",
            "orchestration_calls_fix115_execute",
            "orchestration_reads_cookie_manager",
            "orchestration_constructs_http_client",
            "client_authorization_granted",
            "route_authority_granted",
            "store_detail_navigation_enabled",
            "deep_link_enabled",
            "external_intent_enabled",
            "item_click_enabled",
            "item_long_click_enabled",
            "navigation_enabled",
            "ui_network_detail_fetch_enabled",
            "business_write_authority_changed",
            "webview_enabled",
            "raw_auth_material_in_admission",
            "raw_response_in_admission",
            "local_schema_migration_added",
            "server_schema_migration_required",
            "server_business_write_enabled",
            "orchestration_admission_persisted",
            "orchestration_admission_replay_allowed",
            "parent_chain_consumed_by_fix116",
        )
        if (requiredFalse.any { policy.optBoolean(it, true) }) return false
        // Missing integers read as 0. The three certified counts therefore pass when absent, but
        // local_db_version must be explicitly 17.
        return policy.optInt("local_db_version") == 17 &&
            policy.optInt("fully_certified_module_count") == 0 &&
            policy.optInt("single_order_live_certified") == 0 &&
            policy.optInt("bounded_batch_live_certified") == 0 &&
            policy.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY" &&
            policy.optString("sync_supervisor") == "FIX53_ONLY" &&
            policy.optString("v25_provenance") == "REVIEW_REQUIRED_MANUAL_RECONCILIATION_ONLY"
    }

    /**
     * Returns null for a non-positive user id before any storage is read.
     */
    fun active(context: Context, userId: Long): JSONObject? {
        if (userId <= 0L) return null
        // The record count must be exactly one, so zero or duplicate active policy records both
        // give null.
        if (UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_TRANSPORT_DOMAIN) != 1L) return null
        // Asking for up to two records lets singleOrNull return null if more than one record
        // appears after the count check.
        val record = UserLocalDataCoreR617Fix18.activeRecords(context, userId, domain = POLICY_TRANSPORT_DOMAIN, limit = 2).singleOrNull()
            ?: return null
        // A record that is deleted, tied to a store, or stored under any other key is ignored even
        // if it sits in the policy domain.
        if (record.deleted || record.storeId != 0L || record.canonicalKey != POLICY_CANONICAL_KEY) return null
        // Unparseable payload JSON becomes null instead of throwing, and a stored policy is
        // returned only if it still passes validateSelf.
        return runCatching { JSONObject(record.payloadJson) }.getOrNull()?.takeIf { validateSelf(it) }
    }
}
