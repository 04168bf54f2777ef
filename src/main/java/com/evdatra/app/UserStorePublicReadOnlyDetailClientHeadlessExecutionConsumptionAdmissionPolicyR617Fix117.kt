/*
 * Accepts or rejects a policy JSON object by comparing it field by field with the constants below,
 * and loads the one stored policy record for a user. validateSelf holds every check and returns
 * true only when all of them pass. active reads a record through UserLocalDataCoreR617Fix18,
 * filters it by count, flags and key, and returns the parsed payload only if validateSelf accepts
 * it, so stored data gets the same checks as manifest data.
 */
package com.evdatra.app

import android.content.Context

import org.json.JSONObject

/**
 * FIX117 headless execution consumption admission policy: validates the policy
 * manifest and loads the single active stored policy for a user.
 */
object UserStorePublicReadOnlyDetailClientHeadlessExecutionConsumptionAdmissionPolicyR617Fix117 {
    const val STAGE = "R617-FIX117"
    const val CONTRACT = "yoren.app.super_app.store_public_read_only_detail_client_headless_execution_consumption_admission.fix117.v1"
    const val SCHEMA_VERSION = 117
    const val EXPECTED_APP_VERSION_CODE = 670

    /**
     * Hash strings are only matched as text against the policy's fields, ignoring case; nothing
     * here recomputes them.
     */
    const val FIX116_HANDOFF_SHA256 = "6fe4ad160f8d3af66d5008d3932fc357dd034c70bc9611601734b5746c73a7fe"
    const val SOURCE_FIX116_POLICY_REVISION_SHA256 = "750462a683e553aa1fbf8ef4e9e5f5c11673c3e84cdfb123af4c2bd1e5d5ed21"
    /**
     * Must equal the policy's headless_consumption_admission_max_age_ms exactly; validateSelf
     * compares the number and measures no elapsed time.
     */
    const val HEADLESS_CONSUMPTION_ADMISSION_MAX_AGE_MS = 2_000L

    const val POLICY_TRANSPORT_DOMAIN = "fix117:store_public_read_only_detail_client_headless_execution_consumption_admission_policy"
    const val POLICY_CANONICAL_KEY = "$POLICY_TRANSPORT_DOMAIN:canonical"

    const val POLICY_REVISION_SHA256 = "6a49f108eac8904f0e210551c6772f0ed4969f49c5b5b060c45a6f3785e01ba6"


    /**
     * Both manifest entry points read the same key and behave identically; a missing or non-object
     * value becomes null and fails.
     */
    fun validateManifest(m: JSONObject): Boolean = validateSelf(m.optJSONObject("store_public_read_only_detail_client_headless_execution_consumption_admission_policy"))
    fun validateStoreManifest(m: JSONObject): Boolean = validateSelf(m.optJSONObject("store_public_read_only_detail_client_headless_execution_consumption_admission_policy"))
    fun validateSelf(x: JSONObject?): Boolean {
        if (x == null) return false
        // optString and optInt give "" and 0 for absent keys, so a missing stage, contract,
        // schema_version or app version code fails here.
        if (x.optString("stage") != STAGE || x.optInt("schema_version") != SCHEMA_VERSION || x.optString("contract") != CONTRACT || x.optInt("expected_app_version_code") != EXPECTED_APP_VERSION_CODE) return false
        if (!x.optString("policy_revision_sha256").equals(POLICY_REVISION_SHA256, true)) return false
        if (!x.optString("source_fix116_policy_revision_sha256").equals(SOURCE_FIX116_POLICY_REVISION_SHA256, true)) return false
        if (x.optString("fix116_source_continuity") != "EXACT_CANONICAL_FIX116_HANDOFF_SHA256_VERIFIED" || !x.optString("fix116_handoff_sha256").equals(FIX116_HANDOFF_SHA256, true)) return false
        if (x.optLong("headless_consumption_admission_max_age_ms") != HEADLESS_CONSUMPTION_ADMISSION_MAX_AGE_MS) return false
        // Each listed flag must be present and true, since optBoolean defaults to false.
        val trues = listOf("current_fix114_executor_admission_required", "current_fix115_policy_required", "current_fix116_orchestration_admission_required", "exact_fix116_admission_sha_epoch_binding_required", "session_fingerprint_sha256_required", "shared_auth_context_fingerprint_required", "one_shot_future_bounded_get_execution_consumption_required", "context_drift_cancels_headless_consumption", "future_bounded_get_execution_requires_separate_release", "headless_consumption_admission_foundation_certified", "future_navigation_requires_separate_release", "future_ui_presentation_requires_separate_release", "orchestration_parent_consumed_by_fix117", "server_authorization_remains_authoritative"); for (k in trues) if (!x.optBoolean(k)) return false
        // With a default of true, an absent flag is rejected, so each key must be written out
        // explicitly as false.
        val falses = listOf("headless_consumption_admission_persisted", "headless_consumption_admission_replay_allowed", "fix114_parent_consumed_by_fix117", "fix112_parent_consumed_by_fix117", "fix115_execution_invoked", "http_client_constructed", "http_call_created", "network_execution_by_fix117_enabled", "ui_network_detail_fetch_enabled", "item_click_enabled", "item_long_click_enabled", "navigation_enabled", "store_detail_navigation_enabled", "deep_link_enabled", "external_intent_enabled", "webview_enabled", "route_authority_granted", "client_authorization_granted", "raw_auth_material_in_admission", "raw_response_in_admission", "server_business_write_enabled", "server_schema_migration_required", "local_schema_migration_added", "business_write_authority_changed"); for (k in falses) if (x.optBoolean(k, true)) return false
        // optInt returns 0 for a missing key, so the three count fields pass when absent, while
        // local_db_version must be 17 and the three strings must match exactly.
        return x.optInt("local_db_version") == 17 && x.optInt("fully_certified_module_count") == 0 && x.optInt("single_order_live_certified") == 0 && x.optInt("bounded_batch_live_certified") == 0 && x.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY" && x.optString("sync_supervisor") == "FIX53_ONLY" && x.optString("v25_provenance") == "REVIEW_REQUIRED_MANUAL_RECONCILIATION_ONLY"
    }
    fun active(context: Context, userId: Long): JSONObject? {
        // A user id of zero or below, or any count other than 1 for this domain, yields null
        // before any record is fetched.
        if (userId <= 0L || UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_TRANSPORT_DOMAIN) != 1L) return null
        // Asking for up to 2 records lets singleOrNull return null when a second one comes back,
        // rather than picking one.
        val r = UserLocalDataCoreR617Fix18.activeRecords(context, userId, transportDomain = POLICY_TRANSPORT_DOMAIN, limit = 2).singleOrNull() ?: return null
        // The record must not be deleted, must have storeId 0 and must carry exactly
        // POLICY_CANONICAL_KEY.
        if (r.deleted || r.storeId != 0L || r.canonicalKey != POLICY_CANONICAL_KEY) return null
        // Malformed payload JSON is caught by runCatching and gives null, as does a parsed object
        // that validateSelf rejects.
        return runCatching { JSONObject(r.payloadJson) }.getOrNull()?.takeIf(::validateSelf)
    }
}
