/*
 * Checks a stored JSON policy and per-store scope records for a device-local automated regression
 * suite, and decides whether a given user, store and sale point may run it. The manifest checks
 * look only at JSON shape: exact contract constants, flags that must be true, flags that must be
 * explicitly false, and a per-store table count of 0 or 1. status chains several checks and stops
 * at the first failure by throwing: the stored policy, the
 * UserPosSupportDiagnosticsPolicyR617Fix63 status, the single store scope record, the device
 * identity and the A5 snapshot payload. runCatching turns any throw into a not-ready Status whose
 * code is the sanitized exception message.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

internal object UserPosAutomatedRegressionPolicyR617Fix64 {
    const val CONTRACT = "yoren.app.local.pos_automated_regression_policy.fix64.v1"
    const val RELEASE = "YOREN_APP_POS_AUTOMATED_REGRESSION_R617_FIX64"
    const val STAGE = "R617-FIX64"
    const val SCHEMA_VERSION = 64
    /**
     * Used twice: as the key inside a manifest's tables object, and as the suffix of the per-store
     * domain that activeRows reads.
     */
    const val SCOPE_TABLE = "yoren_pos_automated_regression_policy_fix64"
    const val POLICY_TRANSPORT_DOMAIN = "pos_automated_regression_policy"
    /**
     * Resolves to "fix64:pos_automated_regression_policy"; activePolicy accepts only a row with
     * exactly this canonical key.
     */
    const val POLICY_CANONICAL_KEY = "fix64:$POLICY_TRANSPORT_DOMAIN"
    const val SUITE_DEFINITION_SHA256 = "ab02922a42bd8d7a8e51894f2ff9c58210bafd33d3e3bde992db1a3341f408a2"
    /**
     * Order matters: status compares scenario_ids position by position against this list, and
     * requires max_scenarios to equal its size, 10.
     */
    val expectedScenarios = listOf("POS_VARIANT_OPTIONS_TOTAL","OPTION_CARDINALITY_REJECT","DISCOUNT_LIMIT_REJECT","VOUCHER_SERVER_REVALIDATE","SHIPPING_SERVER_REVALIDATE","CUSTOMER_TABLE_HASH_BINDING","IMMUTABLE_ENVELOPE_REPLAY","LOST_ACK_HEAD_BARRIER","CONFLICT_TAXONOMY_MAPPING","SUPPORT_REDACTION_NO_PII")

    /**
     * maxScenarios and maxRuntimeMs stay 0 on every failure; only the ready path fills them from
     * the record.
     */
    data class Status(val ready: Boolean, val code: String, val maxScenarios: Int = 0, val maxRuntimeMs: Long = 0L)
    /**
     * Both halves must pass, and a missing policy object or stores array gives false; an empty
     * stores array still passes.
     */
    fun validateManifest(manifest: JSONObject): Boolean = validatePolicy(manifest.optJSONObject("pos_automated_regression_policy")) && validateStores(manifest.optJSONArray("stores"))
    fun validateStoreManifest(manifest: JSONObject): Boolean {
        // optLong returns 0 for a missing store_id, so an absent id fails here.
        if (manifest.optLong("store_id") <= 0L || validatePolicy(manifest.optJSONObject("pos_automated_regression_policy")).not()) return false
        // A missing tables object or key falls back to -1, so the scope table must be listed with
        // a count of 0 or 1.
        val table = manifest.optJSONObject("tables")?.optInt(SCOPE_TABLE, -1) ?: -1; return table in 0..1
    }

    fun validatePolicy(policy: JSONObject?): Boolean {
        if (policy == null) return false
        // Missing keys read as "" or 0 and fail, so every constant must be present and exact.
        if (policy.optString("contract") != CONTRACT || policy.optString("stage") != STAGE || policy.optInt("schema_version") != SCHEMA_VERSION) return false
        if (policy.optString("source_bundle") != "R617-FIX18" || policy.optString("scope_table") != SCOPE_TABLE) return false
        // optBoolean defaults to false here, so each listed flag must be present and true.
        if (listOf("exact_fix63_scope_binding_required","signed_manifest_required","atomic_bundle_commit_required","read_only","synthetic_fixture_only","deterministic_execution_required","pure_kotlin_kernel_required","local_junit_mirror_required","encrypted_local_receipt_enabled","append_only_security_audit_required","fix48_exact_single_order_is_only_business_write_path","local_data_core_runtime_authority").any { !policy.optBoolean(it) }) return false
        // The default is true here, so an absent flag counts as enabled and rejects the policy;
        // every listed flag must be explicitly false.
        if (listOf("production_business_data_read_enabled","network_enabled","server_result_upload_enabled","remote_test_trigger_enabled","automatic_provisioning_run_enabled","background_periodic_run_enabled","business_database_write_enabled","local_order_mutation_enabled","queue_mutation_enabled","retry_trigger_enabled","production_import_enabled","new_regression_api_endpoint_enabled","schema_migration_required","batch_enabled_by_fix64","automatic_sync_enabled_by_fix64","fix40_generic_executor_enabled","retired_a14_a18_production_import_client_enabled","device_archive_runtime_authority").any { policy.optBoolean(it, true) }) return false
        return policy.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY"
    }

    /** Reports ready only when the local policy, the Fix63 scope and the single exact store scope record all agree. */
    fun status(context: Context, userId: Long, storeId: Long, salePointId: Long): Status = runCatching {
        // require throws with this message, which the getOrElse below catches, so userId 0 yields
        // Status(false, "FIX64_SCOPE_INVALID").
        require(userId > 0L && storeId > 0L && salePointId > 0L) { "FIX64_SCOPE_INVALID" }
        if (!validatePolicy(activePolicy(context, userId))) error("FIX64_POLICY_NOT_READY")
        if (!UserPosSupportDiagnosticsPolicyR617Fix63.status(context, userId, storeId, salePointId).ready) error("FIX64_FIX63_SCOPE_REQUIRED")
        // activeRows already throws unless the count is 1; singleOrNull also rejects an empty or
        // longer read.
        val record = activeRows(context, userId, storeId).singleOrNull() ?: error("FIX64_EXACT_SCOPE_RECORD_REQUIRED")
        val identity = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
        val payload = PosOfflineSnapshotStoreR617A5.verifiedPayload(context) ?: error("FIX64_A5_PAYLOAD_REQUIRED")
        if (payload.optString("installation_id") != identity.installationId) error("FIX64_INSTALLATION_BINDING_MISMATCH")
        if (payload.optLong("user_id") != userId || payload.optLong("store_id") != storeId || payload.optLong("sale_point_id") != salePointId) error("FIX64_A5_SCOPE_MISMATCH")
        if (record.optLong("registered_by_user_id") != userId || record.optLong("store_id") != storeId || record.optLong("sale_point_id") != salePointId) error("FIX64_LOCAL_SCOPE_MISMATCH")
        if (record.optLong("server_device_id") <= 0L || record.optLong("server_device_id") != payload.optLong("device_id")) error("FIX64_DEVICE_BINDING_MISMATCH")
        // An active device must also report app_version_code 670 and can_use_pos; a pending device
        // passes on its status alone.
        val activeOrPending = (record.optString("device_status") == "active" && record.optInt("app_version_code") == 670 && record.optBoolean("can_use_pos")) || record.optString("device_status") == "pending"
        if (!UserPosRuntimeScopeR617Fix57.validRuntimeReadBinding(record) || !activeOrPending) error("FIX64_ACTIVE_POS_DEVICE_REQUIRED")
        if (!UserPosRuntimeScopeR617Fix57.bindingAuthorityMatches(record, "ACTIVE_APP670_DEVICE_POS_ACTOR_AND_FIX63_SCOPE", "PENDING_SHADOW_LEASE_APP670_DEVICE_POS_ACTOR_AND_FIX63_SCOPE") || record.optString("production_write_authority") != "FIX48_EXACT_SINGLE_ORDER_ONLY") error("FIX64_AUTHORITY_INVALID")
        if (!record.optBoolean("read_only") || record.optBoolean("server_business_write_enabled", true)) error("FIX64_READ_ONLY_REQUIRED")
        // Exactly 64 hex digits of either case; the suite hash comparison below also ignores case.
        if (!record.optString("authority_revision_sha256").matches(Regex("[0-9a-fA-F]{64}"))) error("FIX64_AUTHORITY_REVISION_INVALID")
        val scenarios = record.optJSONArray("scenario_ids") ?: error("FIX64_SCENARIOS_REQUIRED")
        if (scenarios.length() != expectedScenarios.size || expectedScenarios.indices.any { scenarios.optString(it) != expectedScenarios[it] }) error("FIX64_SCENARIOS_INVALID")
        if (!record.optString("suite_definition_sha256").equals(SUITE_DEFINITION_SHA256, true)) error("FIX64_SUITE_DEFINITION_HASH_INVALID")
        val fixture = record.optJSONObject("fixture_policy") ?: error("FIX64_FIXTURE_POLICY_REQUIRED")
        if (fixture.optString("revision") != "FIX64_SYNTHETIC_V1" || fixture.optString("source") != "BUILT_IN_CONSTANTS_ONLY") error("FIX64_FIXTURE_REVISION_INVALID")
        // The error code names the failing field, so an absent or true random_input gives
        // FIX64_FIXTURE_BOUNDARY_INVALID_RANDOM_INPUT.
        for (field in listOf("production_business_data_read","local_data_core_business_read","network_read","random_input","wall_clock_input","customer_field_input","order_row_input","server_row_input")) if (fixture.optBoolean(field, true)) error("FIX64_FIXTURE_BOUNDARY_INVALID_${field.uppercase()}")
        val execution = record.optJSONObject("execution_authority") ?: error("FIX64_EXECUTION_AUTHORITY_REQUIRED")
        if (execution.optString("mode") != "USER_INITIATED_DEVICE_LOCAL") error("FIX64_EXECUTION_MODE_INVALID")
        for (field in listOf("pure_kernel","junit_mirror","result_sha256_required","encrypted_local_receipt","receipt_readback_required","append_only_security_audit","suite_run_id_sha256_only_in_audit")) if (!execution.optBoolean(field)) error("FIX64_EXECUTION_RULE_MISSING_${field.uppercase()}")
        for (field in listOf("automatic_provisioning_run","background_periodic_run","server_upload","remote_trigger","business_payload_in_receipt","business_database_write","local_order_mutation","queue_mutation","retry_trigger","production_import")) if (execution.optBoolean(field, true)) error("FIX64_EXECUTION_BOUNDARY_INVALID_${field.uppercase()}")
        val maxScenarios = execution.optInt("max_scenarios"); val maxRuntime = execution.optLong("max_runtime_ms")
        // max_scenarios must be exactly 10, and max_runtime_ms must lie in 1000 to 5000 inclusive;
        // missing values read as 0 and fail.
        if (maxScenarios != expectedScenarios.size || maxRuntime !in 1000L..5000L) error("FIX64_EXECUTION_BOUND_INVALID")
        val gate = record.optJSONObject("gate_authority") ?: error("FIX64_GATE_AUTHORITY_REQUIRED")
        // The three enable flags default to true, so each must be explicitly false, while the
        // kill-switch flag must be explicitly true.
        if (gate.optString("source") != "FIX53_SIGNED_GET_ONLY" || gate.optBoolean("fix64_can_enable_single", true) || gate.optBoolean("fix64_can_enable_batch", true) || gate.optBoolean("fix64_can_enable_automatic", true) || !gate.optBoolean("auto_kill_switch_must_be_honored")) error("FIX64_GATE_AUTHORITY_INVALID")
        // The returned bounds come from the record, not from constants, though both checks above
        // pin their ranges.
        Status(true, "FIX64_AUTOMATED_REGRESSION_POLICY_READY", maxScenarios, maxRuntime)
    }.getOrElse { Status(false, sanitize(it.message ?: "FIX64_AUTOMATED_REGRESSION_POLICY_NOT_READY")) }

    /**
     * The count must be exactly 1, and limit 2 lets singleOrNull notice a second row. The row must
     * not be deleted, must have store 0 and the canonical key; payload JSON that fails to parse
     * gives null, which validatePolicy rejects.
     */
    private fun activePolicy(context: Context, userId: Long): JSONObject? { if (UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_TRANSPORT_DOMAIN) != 1L) return null; val row = UserLocalDataCoreR617Fix18.activeRecords(context, userId, domain = POLICY_TRANSPORT_DOMAIN, limit = 2).singleOrNull() ?: return null; return if (!row.deleted && row.storeId == 0L && row.canonicalKey == POLICY_CANONICAL_KEY) runCatching { JSONObject(row.payloadJson) }.getOrNull() else null }
    /**
     * The domain is per store, so storeId 5 reads
     * "store:5:yoren_pos_automated_regression_policy_fix64". Any problem throws instead of
     * returning an empty list, including a payload that fails to parse, and status catches it.
     */
    private fun activeRows(context: Context, userId: Long, storeId: Long): List<JSONObject> { val domain = "store:$storeId:$SCOPE_TABLE"; if (UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, domain) != 1L) error("FIX64_SCOPE_COUNT_INVALID"); return UserLocalDataCoreR617Fix18.activeRecords(context, userId, domain = domain, limit = 2).map { if (it.deleted || it.storeId != storeId) error("FIX64_SCOPE_RECORD_INVALID"); JSONObject(it.payloadJson) } }
    /**
     * A single null entry, non-positive store_id or count outside 0..1 rejects the whole array.
     */
    private fun validateStores(stores: JSONArray?): Boolean { if (stores == null) return false; for (index in 0 until stores.length()) { val store = stores.optJSONObject(index) ?: return false; if (store.optLong("store_id") <= 0L) return false; val count = store.optJSONObject("tables")?.optInt(SCOPE_TABLE, -1) ?: -1; if (count !in 0..1) return false }; return true }
    /**
     * Example: "fix64 scope-invalid!" becomes "FIX64_SCOPE_INVALID_", then "FIX64_SCOPE_INVALID"
     * after the trim. The code is capped at 120 characters, and a result left blank falls back to
     * the default code.
     */
    private fun sanitize(value: String): String = value.uppercase().replace(Regex("[^A-Z0-9_]"), "_").trim('_').take(120).ifBlank { "FIX64_AUTOMATED_REGRESSION_POLICY_NOT_READY" }
}
