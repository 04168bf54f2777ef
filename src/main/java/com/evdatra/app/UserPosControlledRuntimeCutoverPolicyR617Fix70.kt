/*
 * Decides whether a read-only local order-history display cutover is allowed for one user, store
 * and sale point, and reports the result as a Status instead of throwing. The manifest validators
 * check structure only, and validatePolicy compares a policy object field by field against fixed
 * constants and required boolean flags. status loads the single active policy record and the
 * single scope row from the local data core, then runs its checks in a fixed order. The first
 * check that fails supplies the not-ready code.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

object UserPosControlledRuntimeCutoverPolicyR617Fix70 {
    /**
     * These values are compared exactly against stored policy and row fields, so changing any of
     * them rejects every policy and row written with the old value.
     */
    const val CONTRACT = "yoren.app.local.pos_controlled_runtime_cutover_policy.fix70.v1"
    const val SCHEMA_VERSION = 70
    const val RELEASE = "YOREN_APP_POS_CONTROLLED_RUNTIME_CUTOVER_POLICY_R617_FIX70"
    const val STAGE = "R617-FIX70"
    const val SCOPE_TABLE = "yoren_pos_controlled_runtime_cutover_policy_fix70"
    const val POLICY_TRANSPORT_DOMAIN = "pos_controlled_runtime_cutover_policy"
    const val POLICY_CANONICAL_KEY = "fix70:pos_controlled_runtime_cutover_policy"
    const val RUNTIME_PHASE = "PHASE6_CONTROLLED_LOCAL_DISPLAY_READ_CUTOVER"
    const val CUTOVER_SURFACE = "POS_LOCAL_ORDER_HISTORY_DISPLAY_ONLY"
    const val CURRENT_AUTHORITY = "ENCRYPTED_A5_JOURNAL"
    const val CANDIDATE_AUTHORITY = "LOCAL_DATA_CORE_FIX67_VERIFIED_CANONICAL_MODEL"

    /**
     * On failure only ready and code are set, and the remaining fields keep their zero or empty
     * defaults.
     */
    data class Status(
        val ready: Boolean,
        val code: String,
        val storeId: Long = 0L,
        val salePointId: Long = 0L,
        val maximumCutoverRows: Int = 0,
        val maxShadowEvidenceAgeMs: Long = 0L,
        val cutoverRevisionSha256: String = ""
    )

    /**
     * The manifest passes only if it has both a valid policy object and a stores array; an empty
     * stores array passes because all() over no items is true.
     */
    fun validateManifest(manifest: JSONObject): Boolean = validatePolicy(manifest.optJSONObject("pos_controlled_runtime_cutover_policy")) &&
        validateStores(manifest.optJSONArray("stores"))

    /**
     * A missing tables object or missing scope-table key yields -1, which falls outside 0..1 and
     * rejects the manifest.
     */
    fun validateStoreManifest(manifest: JSONObject): Boolean = manifest.optLong("store_id") > 0L &&
        validatePolicy(manifest.optJSONObject("pos_controlled_runtime_cutover_policy")) &&
        (manifest.optJSONObject("tables")?.optInt(SCOPE_TABLE, -1) ?: -1).let { it in 0..1 }

    /**
     * Returns false for a null policy and for any field that differs from the expected constant,
     * including the fixed bounds of 20 rows and 600000 ms.
     */
    fun validatePolicy(policy: JSONObject?): Boolean {
        if (policy == null || policy.optString("contract") != CONTRACT || policy.optString("stage") != STAGE || policy.optInt("schema_version") != SCHEMA_VERSION) return false
        if (policy.optString("source_bundle") != "R617-FIX18" || policy.optString("scope_table") != SCOPE_TABLE) return false
        if (policy.optString("runtime_phase") != RUNTIME_PHASE || policy.optString("cutover_surface") != CUTOVER_SURFACE) return false
        if (policy.optString("current_runtime_authority") != CURRENT_AUTHORITY || policy.optString("candidate_runtime_authority") != CANDIDATE_AUTHORITY) return false
        if (policy.optString("local_selector_default") != "A5" || policy.optInt("maximum_cutover_rows") != 20 ||
            policy.optLong("maximum_shadow_evidence_age_ms") != 600_000L
        ) return false
        // optBoolean defaults to false, so each of these flags must be present and true; an absent
        // flag rejects the policy.
        listOf(
            "exact_fix69_scope_binding_required", "signed_manifest_required",
            "atomic_bundle_commit_required", "read_only", "manual_local_opt_in_only",
            "current_authority_default_required", "fix69_zero_mismatch_evidence_required",
            "current_set_exact_reverification_required", "cryptographically_verified_a5_required",
            "exact_model_coverage_required", "payload_hash_uuid_sequence_binding_required",
            "lossless_source_extension_required", "returned_shape_exact_a5_compatible_required",
            "immediate_rollback_on_any_failure", "rollback_persists_a5_selector", "transactional_consumers_excluded",
            "sync_consumers_excluded", "reconciliation_consumers_excluded", "tender_consumers_excluded",
            "production_dispatch_excluded", "no_business_data_mutation",
            "fix48_exact_single_order_is_only_business_write_path", "fix53_is_only_sync_orchestrator",
        ).forEach { if (!policy.optBoolean(it)) return false }
        // The default here is true, so each of these flags must be present and explicitly false;
        // omitting one rejects the policy.
        listOf(
            "server_schema_migration_required", "device_local_schema_upgrade_required", "background_worker_enabled",
            "network_cutover_control_enabled", "automatic_cutover_enabled", "local_authority_merge_complete",
            "model_production_dispatch_eligible", "candidate_business_write_enabled", "candidate_outbound_queue_creation_enabled",
            "candidate_import_envelope_creation_enabled", "fix40_generic_executor_enabled", "new_api_endpoint_enabled",
            "server_business_write_enabled", "production_gate_change_enabled",
            "production_certification_change_enabled", "batch_enabled_by_fix70", "automatic_sync_enabled_by_fix70",
        ).forEach { if (policy.optBoolean(it, true)) return false }
        return policy.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY"
    }

    /**
     * require and check throw exceptions whose messages become the Status code through getOrElse,
     * so the order of checks decides which code a caller sees when several conditions fail.
     */
    fun status(context: Context, userId: Long, storeId: Long, salePointId: Long): Status = runCatching {
        require(userId > 0L && storeId > 0L && salePointId > 0L) { "FIX70_SCOPE_INVALID" }
        check(validatePolicy(activePolicy(context, userId))) { "FIX70_POLICY_NOT_READY" }
        // The Fix69 status for the same scope must already be ready before any scope row is read.
        check(UserPosShadowDualReadPolicyR617Fix69.status(context, userId, storeId, salePointId).ready) { "FIX70_EXACT_FIX69_SCOPE_REQUIRED" }
        // activeRows throws unless exactly one active record exists, so singleOrNull here only
        // guards against an empty list.
        val row = activeRows(context, userId, storeId).singleOrNull()
            ?: throw IllegalStateException("FIX70_EXACT_SCOPE_RECORD_REQUIRED")
        val verifiedPayload = PosOfflineSnapshotStoreR617A5.verifiedPayload(context)
            ?: throw IllegalStateException("FIX70_A5_BINDING_REQUIRED")
        val installation = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
        check(
            row.optLong("registered_by_user_id") == userId &&
                row.optLong("store_id") == storeId &&
                row.optLong("sale_point_id") == salePointId
        ) { "FIX70_LOCAL_SCOPE_MISMATCH" }
        check(
            row.optLong("server_device_id") > 0L &&
                row.optLong("server_device_id") == verifiedPayload.optLong("device_id")
        ) { "FIX70_DEVICE_BINDING_MISMATCH" }
        check(verifiedPayload.optString("installation_id") == installation.installationId) {
            "FIX70_INSTALLATION_BINDING_MISMATCH"
        }
        // A pending device skips the version and can_use_pos test, but it still needs a valid
        // runtime read binding at the next check.
        val activeRuntime = row.optString("device_status") == "active" &&
            row.optInt("app_version_code") == 670 &&
            row.optBoolean("can_use_pos")
        check(UserPosRuntimeScopeR617Fix57.validRuntimeReadBinding(row) &&
            (activeRuntime || row.optString("device_status") == "pending")
        ) { "FIX70_ACTIVE_APP670_POS_DEVICE_REQUIRED" }
        // Two authority labels are accepted, one naming an active device and one naming a pending
        // shadow lease.
        check(
            UserPosRuntimeScopeR617Fix57.bindingAuthorityMatches(
                row,
                "ACTIVE_APP670_DEVICE_POS_ACTOR_AND_EXACT_FIX69_SCOPE",
                "PENDING_SHADOW_LEASE_APP670_DEVICE_POS_ACTOR_AND_EXACT_FIX69_SCOPE",
            )
        ) { "FIX70_BINDING_AUTHORITY_INVALID" }
        check(
            row.optString("cutover_surface") == CUTOVER_SURFACE &&
                row.optString("current_runtime_authority") == CURRENT_AUTHORITY &&
                row.optString("candidate_runtime_authority") == CANDIDATE_AUTHORITY
        ) { "FIX70_RUNTIME_SOURCE_INVALID" }
        // The write flag defaults to true when absent, so the row must state it explicitly as
        // false.
        check(
            row.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY" &&
                row.optBoolean("read_only") &&
                !row.optBoolean("server_business_write_enabled", true)
        ) { "FIX70_AUTHORITY_INVALID" }
        // The hash is lowercased before matching, so a 64-character uppercase hex value is
        // accepted and returned in lowercase.
        val revision = row.optString("cutover_revision_sha256").lowercase(Locale.ROOT)
        check(Regex("[0-9a-f]{64}").matches(revision)) { "FIX70_CUTOVER_REVISION_INVALID" }
        val selector = row.optJSONObject("selector_contract") ?: throw IllegalStateException("FIX70_SELECTOR_CONTRACT_REQUIRED")
        check(selector.optString("default_source") == CURRENT_AUTHORITY &&
            selector.optString("candidate_source") == CANDIDATE_AUTHORITY
        ) { "FIX70_SELECTOR_SOURCE_INVALID" }
        check(
            selector.optBoolean("manual_local_opt_in_only") &&
                selector.optBoolean("no_remote_enable") &&
                selector.optBoolean("scope_bound_persistence")
        ) { "FIX70_SELECTOR_AUTHORITY_INVALID" }
        // The selector bounds must equal the same fixed values the policy requires.
        check(selector.optInt("maximum_cutover_rows") == 20 &&
            selector.optLong("maximum_shadow_evidence_age_ms") == 600_000L
        ) { "FIX70_SELECTOR_BOUNDS_INVALID" }
        val preconditions = row.optJSONObject("preconditions") ?: throw IllegalStateException("FIX70_PRECONDITIONS_REQUIRED")
        check(
            preconditions.optBoolean("signed_fix70_policy") &&
                preconditions.optBoolean("fix69_zero_mismatch_zero_missing") &&
                preconditions.optBoolean("recent_fix69_observation")
        ) { "FIX70_PRECONDITION_POLICY_INVALID" }
        check(
            preconditions.optBoolean("current_set_exact_model_coverage") &&
                preconditions.optBoolean("current_set_exact_a5_shape_reverification") &&
                preconditions.optBoolean("cryptographically_verified_a5")
        ) { "FIX70_PRECONDITION_PARITY_INVALID" }
        val rollback = row.optJSONObject("rollback_contract") ?: throw IllegalStateException("FIX70_ROLLBACK_CONTRACT_REQUIRED")
        check(
            rollback.optString("fallback_source") == CURRENT_AUTHORITY &&
                rollback.optBoolean("immediate_on_any_failure") &&
                rollback.optBoolean("persist_selector_to_a5")
        ) { "FIX70_ROLLBACK_INVALID" }
        check(rollback.optBoolean("no_data_migration_required") &&
            rollback.optBoolean("no_business_data_mutation")
        ) { "FIX70_ROLLBACK_MUTATION_INVALID" }
        val consumers = row.optJSONObject("excluded_consumers") ?: throw IllegalStateException("FIX70_EXCLUDED_CONSUMERS_REQUIRED")
        // Every listed consumer must be flagged true, and all of them share one failure code.
        listOf("sync", "import", "reconciliation", "tender", "retention", "certification", "production_dispatch")
            .forEach { check(consumers.optBoolean(it)) { "FIX70_EXCLUDED_CONSUMER_INVALID" } }
        val gateAuthority = row.optJSONObject("gate_authority")
            ?: throw IllegalStateException("FIX70_GATE_AUTHORITY_REQUIRED")
        // Each enable flag defaults to true, so a missing key fails the check the same way a true
        // value would.
        check(
            gateAuthority.optString("source") == "FIX53_SIGNED_GET_ONLY" &&
                !gateAuthority.optBoolean("fix70_can_enable_single", true) &&
                !gateAuthority.optBoolean("fix70_can_enable_batch", true) &&
                !gateAuthority.optBoolean("fix70_can_enable_automatic", true) &&
                gateAuthority.optBoolean("auto_kill_switch_must_be_honored")
        ) { "FIX70_GATE_AUTHORITY_INVALID" }
        // The row and millisecond bounds are filled in from fixed values, not read from the row.
        Status(true, "FIX70_CONTROLLED_CUTOVER_POLICY_READY", storeId, salePointId, 20, 600_000L, revision)
    }.getOrElse { Status(false, sanitize(it.message ?: "FIX70_POLICY_NOT_READY")) }

    /**
     * Returns null unless exactly one active record exists in the policy domain, so a missing or
     * duplicated policy counts as not ready.
     */
    private fun activePolicy(context: Context, userId: Long): JSONObject? {
        if (UserLocalDataCoreR617Fix18.activeRecordCount(
                context,
                userId,
                POLICY_TRANSPORT_DOMAIN,
            ) != 1L
        ) return null
        // The fetch limit is 2, so a second record would still appear and make singleOrNull fail.
        val records = UserLocalDataCoreR617Fix18.activeRecords(
            context,
            userId,
            null,
            POLICY_TRANSPORT_DOMAIN,
            2,
        )
        val record = records.singleOrNull() ?: return null
        // The policy must be global (store id 0) and stored under the fixed canonical key.
        if (record.deleted || record.storeId != 0L || record.canonicalKey != POLICY_CANONICAL_KEY) return null
        // A payload that is not valid JSON yields null instead of throwing.
        return runCatching { JSONObject(record.payloadJson) }.getOrNull()
    }

    /**
     * The domain is built per store; for example, storeId 7 gives
     * "store:7:yoren_pos_controlled_runtime_cutover_policy_fix70".
     */
    private fun activeRows(context: Context, userId: Long, storeId: Long): List<JSONObject> {
        val domain = "store:$storeId:$SCOPE_TABLE"
        val count = UserLocalDataCoreR617Fix18.activeRecordCount(
            context,
            userId,
            domain,
        )
        // Unlike activePolicy, this path throws, so status reports FIX70_SCOPE_COUNT_INVALID
        // rather than a generic code.
        check(count == 1L) { "FIX70_SCOPE_COUNT_INVALID" }
        val records = UserLocalDataCoreR617Fix18.activeRecords(
            context,
            userId,
            null,
            domain,
            2,
        )
        // A deleted record or a store id mismatch throws. A malformed payload throws a
        // JSONException, which the runCatching in status also converts into a code.
        return records.map { record ->
            check(!record.deleted && record.storeId == storeId) { "FIX70_SCOPE_RECORD_INVALID" }
            JSONObject(record.payloadJson)
        }
    }

    /**
     * A null array, or any element that is not a JSON object, rejects the whole list.
     */
    private fun validateStores(stores: JSONArray?): Boolean = stores != null && (0 until stores.length()).all {
        val item = stores.optJSONObject(it) ?: return@all false
        item.optLong("store_id") > 0L &&
            (item.optJSONObject("tables")?.optInt(SCOPE_TABLE, -1) ?: -1) in 0..1
    }

    /**
     * Reduces an exception message to an uppercase code. For example, "bad value: x" becomes
     * "BAD_VALUE__X". Leading and trailing underscores are trimmed and the result is capped at 120
     * characters.
     */
    private fun sanitize(value: String): String = value.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9_]"), "_").trim('_').take(120).ifBlank { "FIX70_POLICY_NOT_READY" }
}
