/*
 * Decides whether the shadow dual-read policy is ready for one user, store and sale point.
 * validateManifest and validateStoreManifest check incoming manifest JSON. status checks the
 * stored policy record and the single per-store scope record against fixed contract values. Both
 * records are read through UserLocalDataCoreR617Fix18. status also requires a ready Fix68 status,
 * and requires a verified A5 payload and the A2 signing descriptor to agree with the scope row.
 * Checks run in a fixed order and stop at the first failure, whose message becomes the returned
 * code. Nothing here writes state.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object UserPosShadowDualReadPolicyR617Fix69 {
    const val STAGE = "R617-FIX69"
    const val RELEASE = "YOREN_APP_POS_SHADOW_DUAL_READ_POLICY_R617_FIX69"
    const val CONTRACT = "yoren.app.local.pos_shadow_dual_read_policy.fix69.v1"
    const val SCHEMA_VERSION = 69
    const val SCOPE_TABLE = "yoren_pos_shadow_dual_read_policy_fix69"
    const val POLICY_CANONICAL_KEY = "fix69:pos_shadow_dual_read_policy"
    const val POLICY_TRANSPORT_DOMAIN = "pos_shadow_dual_read_policy"
    const val RUNTIME_PHASE = "PHASE5_BOUNDED_SHADOW_DUAL_READ_RUNTIME"

    /**
     * Result of status. On failure only ready and code are set and the bounds stay 0, so callers
     * should read the bounds only when ready is true.
     */
    data class Status(
        val ready: Boolean,
        val code: String,
        val storeId: Long = 0L,
        val salePointId: Long = 0L,
        val maximumRuntimeRows: Int = 0,
        val minimumIntervalMs: Long = 0L
    )

    /**
     * Both the policy object and the stores array must be present. An empty stores array passes,
     * because the loop in validateStores runs zero times.
     */
    fun validateManifest(manifest: JSONObject): Boolean =
        validatePolicy(manifest.optJSONObject("pos_shadow_dual_read_policy")) &&
            validateStores(manifest.optJSONArray("stores"))

    /**
     * store_id must be positive. The scope table entry under "tables" must be 0 or 1, and a
     * missing "tables" object or key reads as -1, which fails.
     */
    fun validateStoreManifest(manifest: JSONObject): Boolean {
        val table = manifest.optJSONObject("tables")
        return manifest.optLong("store_id") > 0L &&
            validatePolicy(manifest.optJSONObject("pos_shadow_dual_read_policy")) &&
            (table?.optInt(SCOPE_TABLE, -1) ?: -1) in 0..1
    }

    /**
     * Every check throws with a code message. Catching Throwable means failures raised inside the
     * called helpers, such as JSON parsing in activeRows, also end as a not-ready Status instead
     * of propagating.
     */
    fun status(context: Context, userId: Long, storeId: Long, salePointId: Long): Status {
        return try {
            require(userId > 0L && storeId > 0L && salePointId > 0L) { "FIX69_SCOPE_INVALID" }
            check(validatePolicy(activePolicy(context, userId))) { "FIX69_POLICY_NOT_READY" }
            val fix68 = UserPosCanonicalRuntimeOraclePolicyR617Fix68.status(
                context,
                userId,
                storeId,
                salePointId
            )
            check(fix68.ready) { "FIX69_EXACT_FIX68_SCOPE_REQUIRED" }
            // activeRows already throws unless the count is exactly one. singleOrNull also fails
            // the call if the fetch returns zero rows or several.
            val row = activeRows(context, userId, storeId).singleOrNull()
                ?: error("FIX69_EXACT_SCOPE_RECORD_REQUIRED")
            val a5 = PosOfflineSnapshotStoreR617A5.verifiedPayload(context)
                ?: error("FIX69_A5_BINDING_REQUIRED")
            val signingDescriptor = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
            // optLong returns 0 for a missing field, and all three inputs were required to be
            // positive, so a row missing any scope field cannot match.
            val scopeMatches = row.optLong("registered_by_user_id") == userId &&
                row.optLong("store_id") == storeId &&
                row.optLong("sale_point_id") == salePointId
            check(scopeMatches) { "FIX69_LOCAL_SCOPE_MISMATCH" }
            val boundDeviceId = row.optLong("server_device_id")
            // The positive check stops two missing ids, both read as 0, from counting as a match.
            check(boundDeviceId > 0L && boundDeviceId == a5.optLong("device_id")) {
                "FIX69_DEVICE_BINDING_MISMATCH"
            }
            check(a5.optString("installation_id") == signingDescriptor.installationId) {
                "FIX69_INSTALLATION_BINDING_MISMATCH"
            }
            // activeDevice needs status "active", version code exactly 670 and can_use_pos. A
            // "pending" row skips these three but must still pass validRuntimeReadBinding.
            val activeDevice = row.optString("device_status") == "active" &&
                row.optInt("app_version_code") == 670 &&
                row.optBoolean("can_use_pos")
            check(
                UserPosRuntimeScopeR617Fix57.validRuntimeReadBinding(row) &&
                    (activeDevice || row.optString("device_status") == "pending")
            ) { "FIX69_ACTIVE_APP670_POS_DEVICE_REQUIRED" }
            // The row is checked with two authority labels: one for an active device and one for a
            // pending shadow lease.
            check(
                UserPosRuntimeScopeR617Fix57.bindingAuthorityMatches(
                    row,
                    "ACTIVE_APP670_DEVICE_POS_ACTOR_AND_EXACT_FIX68_SCOPE",
                    "PENDING_SHADOW_LEASE_APP670_DEVICE_POS_ACTOR_AND_EXACT_FIX68_SCOPE"
                )
            ) { "FIX69_BINDING_AUTHORITY_INVALID" }
            check(
                row.optString("current_runtime_authority") == "ENCRYPTED_A5_JOURNAL" &&
                    row.optString("shadow_runtime_source") ==
                        "LOCAL_DATA_CORE_FIX67_VERIFIED_CANONICAL_MODEL"
            ) { "FIX69_RUNTIME_SOURCE_INVALID" }
            // read_only defaults to false, so it must be explicitly true.
            // server_business_write_enabled defaults to true, so a missing key counts as enabled
            // and fails.
            check(
                row.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY" &&
                    row.optBoolean("read_only") &&
                    !row.optBoolean("server_business_write_enabled", true)
            ) { "FIX69_AUTHORITY_INVALID" }
            val shadowProof = row.optString("shadow_revision_sha256")
            // matches needs the whole string to be exactly 64 hex characters, in either case. For
            // example, 63 characters or a "0x" prefix fails.
            check(Regex("[0-9a-fA-F]{64}").matches(shadowProof)) { "FIX69_SHADOW_REVISION_INVALID" }
            val dualRead = row.optJSONObject("dual_read_contract") ?: error("FIX69_DUAL_READ_CONTRACT_REQUIRED")
            // These are the same exact bounds that validatePolicy demands and that the ready
            // Status reports.
            check(
                dualRead.optString("trigger") == "AUTHORITATIVE_A5_JOURNAL_READ_BEST_EFFORT" &&
                    dualRead.optInt("maximum_runtime_rows") == 8 &&
                    dualRead.optLong("minimum_observation_interval_ms") == 30000L
            ) { "FIX69_DUAL_READ_BOUNDS_INVALID" }
            check(
                dualRead.optBoolean("authoritative_result_returned_unchanged") &&
                    dualRead.optBoolean("shadow_result_non_authoritative") &&
                    dualRead.optBoolean("failure_is_observation_only")
            ) { "FIX69_DUAL_READ_AUTHORITY_INVALID" }
            check(
                dualRead.optBoolean("payload_hash_uuid_sequence_binding") &&
                    dualRead.optBoolean("process_memory_only_summary") &&
                    dualRead.optBoolean("no_pii_output")
            ) { "FIX69_DUAL_READ_PROOF_INVALID" }
            // With a default of true, each of these three keys must be present and explicitly
            // false.
            check(
                !dualRead.optBoolean("writes_business_data", true) &&
                    !dualRead.optBoolean("writes_diagnostics_table", true) &&
                    !dualRead.optBoolean("runtime_cutover_enabled", true)
            ) { "FIX69_DUAL_READ_MUTATION_INVALID" }
            // The rollback mode must match exactly, and both rollback flags must be true.
            val rollback = row.optJSONObject("rollback_contract") ?: error("FIX69_ROLLBACK_CONTRACT_REQUIRED")
            check(
                rollback.optString("mode") ==
                    "REMOVE_OR_DISABLE_FIX69_POLICY_NO_DATA_MIGRATION" &&
                    rollback.optBoolean("no_local_schema_rollback_required") &&
                    rollback.optBoolean("current_authority_unchanged")
            ) { "FIX69_ROLLBACK_INVALID" }
            // The source must match exactly. The three enable flags must be present and false, and
            // the kill-switch flag must be true.
            val gate = row.optJSONObject("gate_authority") ?: error("FIX69_GATE_AUTHORITY_REQUIRED")
            check(
                gate.optString("source") == "FIX53_SIGNED_GET_ONLY" &&
                    !gate.optBoolean("fix69_can_enable_single", true) &&
                    !gate.optBoolean("fix69_can_enable_batch", true) &&
                    !gate.optBoolean("fix69_can_enable_automatic", true) &&
                    gate.optBoolean("auto_kill_switch_must_be_honored")
            ) { "FIX69_GATE_AUTHORITY_INVALID" }
            // The bounds are constants rather than values read from the row. The checks above
            // guarantee the row holds the same values.
            Status(
                ready = true,
                code = "FIX69_SHADOW_DUAL_READ_POLICY_READY",
                storeId = storeId,
                salePointId = salePointId,
                maximumRuntimeRows = 8,
                minimumIntervalMs = 30_000L
            )
        } catch (error: Throwable) {
            // sanitize keeps codes such as "FIX69_SCOPE_INVALID" unchanged. Any other message
            // becomes uppercase underscore text, for example "bad value" becomes "BAD_VALUE".
            Status(false, sanitize(error.message ?: "FIX69_POLICY_NOT_READY"))
        }
    }

    /**
     * Returns null unless exactly one active record exists in the policy domain. That record must
     * not be deleted, must be global (store 0), must carry the policy key and must parse as JSON.
     * status turns a null here into FIX69_POLICY_NOT_READY.
     */
    private fun activePolicy(context: Context, userId: Long): JSONObject? {
        if (
            UserLocalDataCoreR617Fix18.activeRecordCount(
                context,
                userId,
                POLICY_TRANSPORT_DOMAIN
            ) != 1L
        ) return null
        // singleOrNull yields null if the fetch returns no record or more than one, even after the
        // count check passed.
        val record = UserLocalDataCoreR617Fix18.activeRecords(
            context,
            userId,
            null,
            POLICY_TRANSPORT_DOMAIN,
            2
        ).singleOrNull() ?: return null
        if (
            record.deleted ||
            record.storeId != 0L ||
            record.canonicalKey != POLICY_CANONICAL_KEY
        ) return null
        // Malformed payload JSON gives null instead of throwing.
        return runCatching { JSONObject(record.payloadJson) }.getOrNull()
    }

    /**
     * Returns false for null. Otherwise the identity strings, schema version, trigger and both
     * bounds must equal their fixed values exactly.
     */
    fun validatePolicy(policy: JSONObject?): Boolean {
        policy ?: return false
        if (
            policy.optString("contract") != CONTRACT ||
            policy.optString("stage") != STAGE ||
            policy.optInt("schema_version") != SCHEMA_VERSION ||
            policy.optString("source_bundle") != "R617-FIX18" ||
            policy.optString("scope_table") != SCOPE_TABLE ||
            policy.optString("runtime_phase") != RUNTIME_PHASE ||
            policy.optString("runtime_trigger") != "AUTHORITATIVE_A5_JOURNAL_READ_BEST_EFFORT" ||
            policy.optInt("maximum_runtime_rows") != 8 ||
            policy.optLong("minimum_observation_interval_ms") != 30_000L
        ) return false
        // optBoolean defaults to false, so each required flag must be present and true.
        listOf(
            "exact_fix68_scope_binding_required",
            "signed_manifest_required",
            "atomic_bundle_commit_required",
            "read_only",
            "authoritative_a5_journal_result_must_be_returned_unchanged",
            "shadow_fix67_model_non_authoritative",
            "shadow_failure_must_not_change_current_read_result",
            "cryptographically_verified_a5_required",
            "payload_hash_uuid_sequence_binding_required",
            "fix68_semantic_equivalence_reused",
            "latest_rows_bounded_sampling_required",
            "process_memory_only_summary_required",
            "hash_only_redacted_diagnostics_required",
            "zero_mismatch_required_for_future_cutover_eligibility",
            "policy_absence_disables_shadow_observation",
            "rollback_is_disable_without_data_migration",
            "fix48_exact_single_order_is_only_business_write_path",
            "fix53_is_only_sync_orchestrator"
        ).forEach { key -> if (!policy.optBoolean(key)) return false }
        // The default of true means a missing key fails as well, so each prohibited capability
        // must be present and explicitly false.
        listOf(
            "server_schema_migration_required",
            "device_local_schema_upgrade_required",
            "background_worker_enabled",
            "network_observer_enabled",
            "runtime_cutover_enabled",
            "local_authority_merge_complete",
            "model_runtime_business_authority",
            "model_production_dispatch_eligible",
            "shadow_writes_business_data",
            "shadow_writes_diagnostics_table",
            "shadow_updates_fix67_model",
            "shadow_updates_fix66_shadow",
            "device_archive_runtime_authority",
            "fix40_generic_executor_enabled",
            "new_api_endpoint_enabled",
            "server_business_write_enabled",
            "production_capability_enabled_by_fix69",
            "batch_enabled_by_fix69",
            "automatic_sync_enabled_by_fix69"
        ).forEach { key -> if (policy.optBoolean(key, true)) return false }
        // These are the same three authority strings that status checks on the scope row.
        return policy.optString("current_runtime_authority") == "ENCRYPTED_A5_JOURNAL" &&
            policy.optString("shadow_runtime_source") ==
                "LOCAL_DATA_CORE_FIX67_VERIFIED_CANONICAL_MODEL" &&
            policy.optString("production_write_authority") ==
                "FIX48_EXACT_SINGLE_ORDER_ONLY"
    }

    /**
     * Reads the scope rows for one store. It throws rather than returning an empty list, and
     * status converts that throw into a code.
     */
    private fun activeRows(
        context: Context,
        userId: Long,
        storeId: Long
    ): List<JSONObject> {
        // For example, storeId 42 gives "store:42:yoren_pos_shadow_dual_read_policy_fix69", so
        // each store has its own domain.
        val transportDomain = "store:$storeId:$SCOPE_TABLE"
        check(
            UserLocalDataCoreR617Fix18.activeRecordCount(
                context,
                userId,
                transportDomain
            ) == 1L
        ) { "FIX69_SCOPE_COUNT_INVALID" }
        // Each record must not be deleted and must belong to the requested store. The JSONObject
        // constructor throws on malformed payloads, and status catches that.
        return UserLocalDataCoreR617Fix18.activeRecords(
            context,
            userId,
            null,
            transportDomain,
            2
        ).map { record ->
            check(!record.deleted && record.storeId == storeId) { "FIX69_SCOPE_RECORD_INVALID" }
            JSONObject(record.payloadJson)
        }
    }

    /**
     * Fails on a null array, on any element that is not an object, on a store_id that is not
     * positive, or on a scope table flag outside 0..1.
     */
    private fun validateStores(array: JSONArray?): Boolean {
        array ?: return false
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: return false
            if (item.optLong("store_id") <= 0L) return false
            val table = item.optJSONObject("tables")
            if ((table?.optInt(SCOPE_TABLE, -1) ?: -1) !in 0..1) return false
        }
        return true
    }

    /**
     * Uppercases the message, replaces every character outside A-Z, 0-9 and underscore with an
     * underscore, trims edge underscores and caps the length at 120. For example, "  " becomes
     * "__", then empty after trimming, so the fallback code is used.
     */
    private fun sanitize(value: String): String = value.uppercase().replace(Regex("[^A-Z0-9_]"), "_")
        .trim('_').take(120).ifBlank { "FIX69_POLICY_NOT_READY" }
}
