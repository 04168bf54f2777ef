/*
 * Validates manifests that carry the POS canonical runtime oracle policy, and reports whether that
 * policy is in force for one user, store and sale point. The manifest checks only read the given
 * JSON, using validatePolicy for the policy object and validateStores for each store entry. status
 * runs in a fixed order. It validates the single active policy record from
 * UserLocalDataCoreR617Fix18 and requires UserPosAdvancedModelParityPolicyR617Fix67.status to be
 * ready. It then reads the single active scope row for the store and checks it field by field
 * against the device key store descriptor and the verified snapshot payload. Each failed check
 * throws a code string, and one catch turns it into a not-ready Status.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state of its own, so status reads storage again on every call.
 */
object UserPosCanonicalRuntimeOraclePolicyR617Fix68 {
    const val CONTRACT = "yoren.app.local.pos_canonical_runtime_oracle_policy.fix68.v1"
    const val RELEASE = "YOREN_APP_POS_CANONICAL_RUNTIME_ORACLE_POLICY_R617_FIX68"
    const val STAGE = "R617-FIX68"
    /**
     * Must equal the policy's schema_version exactly, with no range accepted.
     */
    const val SCHEMA_VERSION = 68
    /**
     * Serves three roles: the expected scope_table value in the policy, the key looked up in each
     * manifest's tables object, and the suffix of the per-store transport domain.
     */
    const val SCOPE_TABLE = "yoren_pos_canonical_runtime_oracle_policy_fix68"
    const val ORACLE_PHASE = "PHASE4_READ_ONLY_CANONICAL_RUNTIME_EQUIVALENCE_ORACLE"
    /**
     * The policy record must sit under POLICY_TRANSPORT_DOMAIN with exactly this canonical key and
     * store id 0.
     */
    const val POLICY_CANONICAL_KEY = "fix68:pos_canonical_runtime_oracle_policy"
    const val POLICY_TRANSPORT_DOMAIN = "pos_canonical_runtime_oracle_policy"

    /**
     * On failure only ready and code are set, so storeId, salePointId and maximumRows stay 0. On
     * success maximumRows is 500.
     */
    data class Status(
        val ready: Boolean,
        val code: String,
        val storeId: Long = 0L,
        val salePointId: Long = 0L,
        val maximumRows: Int = 0
    )

    /**
     * A missing or non-object policy and a missing stores array both reach the validators as null,
     * and both then return false.
     */
    fun validateManifest(manifest: JSONObject): Boolean {
        val policy = manifest.optJSONObject("pos_canonical_runtime_oracle_policy")
        val stores = manifest.optJSONArray("stores")
        return validatePolicy(policy) && validateStores(stores)
    }

    /**
     * store_id must be positive. A missing tables object or table key falls back to -1, so it
     * fails like a value of 2 would, since only 0 or 1 pass.
     */
    fun validateStoreManifest(manifest: JSONObject): Boolean {
        return manifest.optLong("store_id") > 0L &&
            validatePolicy(manifest.optJSONObject("pos_canonical_runtime_oracle_policy")) &&
            (manifest.optJSONObject("tables")?.optInt(SCOPE_TABLE, -1) ?: -1) in 0..1
    }

    fun validatePolicy(policy: JSONObject?): Boolean {
        // local_authority_merge_complete defaults to true when absent, so the key must be present
        // and explicitly false.
        if (policy == null || policy.optString("contract") != CONTRACT ||
            policy.optString("stage") != STAGE || policy.optInt("schema_version") != SCHEMA_VERSION ||
            policy.optString("source_bundle") != "R617-FIX18" || policy.optString("scope_table") != SCOPE_TABLE ||
            policy.optString("oracle_phase") != ORACLE_PHASE ||
            policy.optString("oracle_trigger") != "EXPLICIT_NATIVE_USER_CONFIRMATION_ONLY" ||
            policy.optInt("maximum_model_rows") != 500 || policy.optBoolean("local_authority_merge_complete", true)
        ) {
            return false
        }
        // optBoolean defaults to false here, so every listed flag must be present and true.
        val required = listOf(
            "exact_fix67_scope_binding_required",
            "signed_manifest_required",
            "atomic_bundle_commit_required",
            "read_only",
            "fix67_verified_model_is_only_oracle_input",
            "preserved_fix66_source_extension_required",
            "independent_runtime_semantic_rebuild_required",
            "canonical_semantic_readback_required",
            "identity_equivalence_required",
            "line_variant_option_addon_equivalence_required",
            "customer_table_note_equivalence_required",
            "discount_voucher_shipping_equivalence_required",
            "totals_payment_inventory_equivalence_required",
            "trusted_ack_equivalence_required",
            "feature_count_equivalence_required",
            "section_sha256_comparison_required",
            "full_model_coverage_required",
            "zero_mismatch_required_for_cutover_eligibility",
            "hash_only_redacted_diagnostics_required",
            "protected_surface_before_after_count_required",
            "fix48_exact_single_order_is_only_business_write_path",
            "fix53_is_only_sync_orchestrator"
        )
        if (required.any { !policy.optBoolean(it) }) return false
        // These flags are read with a default of true, so each must be present and explicitly
        // false for the policy to pass.
        val forbidden = listOf(
            "server_schema_migration_required",
            "device_local_schema_upgrade_required",
            "automatic_oracle_enabled",
            "background_oracle_enabled",
            "runtime_cutover_enabled",
            "model_runtime_business_authority",
            "model_production_dispatch_eligible",
            "oracle_writes_business_data",
            "oracle_writes_diagnostics_table",
            "fix67_model_update_enabled",
            "fix67_model_delete_enabled",
            "fix66_shadow_update_enabled",
            "fix66_shadow_delete_enabled",
            "device_archive_runtime_authority",
            "fix40_generic_executor_enabled",
            "new_api_endpoint_enabled",
            "server_business_write_enabled",
            "production_capability_enabled_by_fix68",
            "batch_enabled_by_fix68",
            "automatic_sync_enabled_by_fix68"
        )
        return forbidden.all { !policy.optBoolean(it, true) } &&
            policy.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY"
    }

    /**
     * The policy is checked first, so a bad policy is reported before the parity status or any
     * stored row is read.
     */
    fun status(context: Context, userId: Long, storeId: Long, salePointId: Long): Status {
        return try {
            // require throws IllegalArgumentException carrying this message, and the catch below
            // turns it into the Status code.
            require(userId > 0L && storeId > 0L && salePointId > 0L) { "FIX68_SCOPE_INVALID" }
            // activePolicy returns null on any record problem, and validatePolicy(null) is false,
            // so every such case reports FIX68_POLICY_NOT_READY.
            check(validatePolicy(activePolicy(context, userId))) { "FIX68_POLICY_NOT_READY" }
            val fix67 = UserPosAdvancedModelParityPolicyR617Fix67.status(
                context = context,
                userId = userId,
                storeId = storeId,
                salePointId = salePointId
            )
            check(fix67.ready) { "FIX68_EXACT_FIX67_SCOPE_REQUIRED" }
            // activeRows throws FIX68_SCOPE_COUNT_INVALID when the count is not 1. singleOrNull
            // also rejects an empty or two-row result.
            val row = activeRows(context, userId, storeId).singleOrNull()
                ?: error("FIX68_EXACT_SCOPE_RECORD_REQUIRED")
            // desc and a5 are read only for the device and installation binding checks that
            // follow.
            val desc = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
            val a5 = PosOfflineSnapshotStoreR617A5.verifiedPayload(context)
                ?: error("FIX68_A5_BINDING_REQUIRED")
            check(
                row.optLong("registered_by_user_id") == userId &&
                    row.optLong("store_id") == storeId &&
                    row.optLong("sale_point_id") == salePointId
            ) { "FIX68_LOCAL_SCOPE_MISMATCH" }
            // The device id must be positive as well as equal, so a row and payload that both lack
            // device_id (0 and 0) still fail.
            check(row.optLong("server_device_id") > 0L && row.optLong("server_device_id") == a5.optLong("device_id")) {
                "FIX68_DEVICE_BINDING_MISMATCH"
            }
            check(a5.optString("installation_id") == desc.installationId) { "FIX68_INSTALLATION_BINDING_MISMATCH" }
            // An active device must run app version 670 with POS enabled; a pending device is also accepted.
            val activeApp670Pos = row.optString("device_status") == "active" &&
                row.optInt("app_version_code") == 670 &&
                row.optBoolean("can_use_pos")
            // Both the shared runtime read binding check and the active-or-pending device status
            // rule must hold.
            check(
                UserPosRuntimeScopeR617Fix57.validRuntimeReadBinding(row) &&
                    (activeApp670Pos || row.optString("device_status") == "pending")
            ) { "FIX68_ACTIVE_APP670_POS_DEVICE_REQUIRED" }
            check(
                UserPosRuntimeScopeR617Fix57.bindingAuthorityMatches(
                    row,
                    "ACTIVE_APP670_DEVICE_POS_ACTOR_AND_EXACT_FIX67_SCOPE",
                    "PENDING_SHADOW_LEASE_APP670_DEVICE_POS_ACTOR_AND_EXACT_FIX67_SCOPE"
                )
            ) { "FIX68_BINDING_AUTHORITY_INVALID" }
            // server_business_write_enabled defaults to true, so the row must state false
            // explicitly.
            check(
                row.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY" &&
                    row.optBoolean("read_only") &&
                    !row.optBoolean("server_business_write_enabled", true)
            ) { "FIX68_AUTHORITY_INVALID" }
            // Requires exactly 64 hex characters in either case. A missing value reads as an empty
            // string and fails.
            check(row.optString("oracle_revision_sha256").matches(Regex("[0-9a-fA-F]{64}"))) { "FIX68_ORACLE_REVISION_INVALID" }
            // optJSONObject yields null for a missing or non-object value, which raises the
            // required-contract code.
            val source = row.optJSONObject("oracle_source_contract") ?: error("FIX68_SOURCE_CONTRACT_REQUIRED")
            check(
                source.optString("source") == "LOCAL_DATA_CORE_FIX67_VERIFIED_CANONICAL_MODEL" &&
                    source.optString("source_table") == "pos_advanced_commit_models_fix67" &&
                    source.optInt("maximum_rows") == 500
            ) { "FIX68_SOURCE_INVALID" }
            check(
                source.optBoolean("decrypt_hash_readback_required") &&
                    source.optBoolean("preserved_fix66_source_extension_required")
            ) { "FIX68_SOURCE_PROOF_INVALID" }
            // Each mutation flag defaults to true, so the source contract must deny all three
            // explicitly.
            check(
                !source.optBoolean("source_update_allowed", true) &&
                    !source.optBoolean("source_delete_allowed", true) &&
                    !source.optBoolean("device_archive_source_allowed", true)
            ) { "FIX68_SOURCE_MUTATION_DENIED" }
            val oracle = row.optJSONObject("equivalence_oracle_contract") ?: error("FIX68_ORACLE_CONTRACT_REQUIRED")
            check(
                oracle.optString("mode") == "READ_ONLY_HASH_AND_MISMATCH_CODE_ONLY" &&
                    oracle.optBoolean("independent_source_semantic_rebuild")
            ) { "FIX68_ORACLE_MODE_INVALID" }
            val requiredSections = listOf(
                "identity",
                "lines_variant_options_addons",
                "customer_table_notes",
                "discount_voucher_shipping",
                "totals_payment_inventory",
                "trusted_ack_evidence",
                "feature_counts"
            )
            // A single missing or false section flag fails the whole check with the section code.
            check(requiredSections.all { oracle.optBoolean(it) }) { "FIX68_ORACLE_SECTION_REQUIRED" }
            check(
                oracle.optBoolean("full_model_coverage") &&
                    oracle.optBoolean("zero_mismatch_for_cutover_eligibility") &&
                    oracle.optBoolean("no_pii_output")
            ) { "FIX68_ORACLE_PROOF_INVALID" }
            check(
                !oracle.optBoolean("writes_business_data", true) &&
                    !oracle.optBoolean("writes_diagnostics_table", true) &&
                    !oracle.optBoolean("runtime_cutover_enabled", true)
            ) { "FIX68_ORACLE_AUTHORITY_INVALID" }
            // All eight named surfaces must read exactly READ_ONLY_UNCHANGED. The device archive
            // is checked separately against its own value.
            val protected = row.optJSONObject("protected_local_surfaces") ?: error("FIX68_PROTECTED_SURFACES_REQUIRED")
            check(
                listOf(
                    "fix67_models",
                    "fix66_shadow",
                    "legacy_a5_journal",
                    "outbound_envelopes",
                    "pos_offline_orders",
                    "pos_server_import_envelopes",
                    "durable_history",
                    "device_sequence_heads"
                ).all { protected.optString(it) == "READ_ONLY_UNCHANGED" }
            ) {
                "FIX68_PROTECTED_SURFACE_INVALID"
            }
            check(protected.optString("device_archive") == "NON_RUNTIME_AUTHORITY") {
                "FIX68_ARCHIVE_BOUNDARY_INVALID"
            }
            // The gate must name its source and explicitly deny all three enable flags, and the
            // kill switch flag must be true.
            val gate = row.optJSONObject("gate_authority") ?: error("FIX68_GATE_AUTHORITY_REQUIRED")
            check(
                gate.optString("source") == "FIX53_SIGNED_GET_ONLY" &&
                    !gate.optBoolean("fix68_can_enable_single", true) &&
                    !gate.optBoolean("fix68_can_enable_batch", true) &&
                    !gate.optBoolean("fix68_can_enable_automatic", true) &&
                    gate.optBoolean("auto_kill_switch_must_be_honored")
            ) {
                "FIX68_GATE_AUTHORITY_INVALID"
            }
            // This point is reached only after every check above has passed.
            Status(true, "FIX68_CANONICAL_RUNTIME_ORACLE_POLICY_READY", storeId, salePointId, 500)
        } catch (error: Throwable) {
            // Throwable also covers JSON parse errors from activeRows. A null message falls back
            // to the default code before sanitizing.
            Status(false, sanitize(error.message ?: "FIX68_POLICY_NOT_READY"))
        }
    }

    /**
     * Returns null instead of throwing, so every policy-side failure collapses into the single
     * not-ready code.
     */
    private fun activePolicy(context: Context, userId: Long): JSONObject? {
        // Zero or several active policy records both count as not ready.
        if (UserLocalDataCoreR617Fix18.activeRecordCount(
                context,
                userId,
                POLICY_TRANSPORT_DOMAIN
            ) != 1L
        ) {
            return null
        }
        // Fetching up to 2 records lets a second record make singleOrNull return null, even if the
        // count changed after the check.
        val record = UserLocalDataCoreR617Fix18.activeRecords(
            context,
            userId,
            transportDomain = POLICY_TRANSPORT_DOMAIN,
            limit = 2
        ).singleOrNull() ?: return null
        // The policy record must be global, with storeId 0, and carry the exact canonical key.
        if (record.deleted || record.storeId != 0L || record.canonicalKey != POLICY_CANONICAL_KEY) return null
        // An unparseable payload yields null rather than an exception.
        return runCatching { JSONObject(record.payloadJson) }.getOrNull()
    }

    /**
     * Unlike activePolicy, this throws, so its codes surface directly in the Status.
     */
    private fun activeRows(context: Context, userId: Long, storeId: Long): List<JSONObject> {
        // For storeId 42 the domain is "store:42:yoren_pos_canonical_runtime_oracle_policy_fix68".
        val domain = "store:$storeId:$SCOPE_TABLE"
        check(
            UserLocalDataCoreR617Fix18.activeRecordCount(
                context = context,
                userId = userId,
                transportDomain = domain
            ) == 1L
        ) { "FIX68_SCOPE_COUNT_INVALID" }
        return UserLocalDataCoreR617Fix18.activeRecords(
            context,
            userId,
            transportDomain = domain,
            limit = 2
        ).map {
            // One deleted or wrong-store record aborts the whole read with this code.
            check(!it.deleted && it.storeId == storeId) { "FIX68_SCOPE_RECORD_INVALID" }
            JSONObject(it.payloadJson)
        }
    }

    /**
     * A null array fails. An empty array passes, because no store is checked.
     */
    private fun validateStores(stores: JSONArray?): Boolean {
        if (stores == null) return false
        for (i in 0 until stores.length()) {
            val store = stores.optJSONObject(i) ?: return false
            // Applies the same store_id and table rule as validateStoreManifest to each entry, and
            // a non-object entry fails at once.
            if (store.optLong("store_id") <= 0L || (store.optJSONObject("tables")?.optInt(SCOPE_TABLE, -1) ?: -1) !in 0..1) {
                return false
            }
        }
        return true
    }

    private fun sanitize(value: String): String {
        // Example: "fix68 scope-invalid!" becomes "FIX68 SCOPE-INVALID!", then
        // "FIX68_SCOPE_INVALID_", then "FIX68_SCOPE_INVALID". The result is capped at 120
        // characters, and an all-symbol message ends blank and falls back to the default code.
        return value.uppercase().replace(Regex("[^A-Z0-9_]"), "_").trim('_').take(120)
            .ifBlank { "FIX68_POLICY_NOT_READY" }
    }
}
