/*
 * Checks whether a read-only projection into an advanced canonical model may run for one user,
 * store and sale point, using JSON held in the local data core. Manifest checks look only at the
 * embedded policy object and each store's table count. status() first confirms that exactly one
 * global policy record exists and passes validatePolicy(). It then requires a ready result from
 * the FIX66 shadow policy and exactly one scope record for the store, and walks that record's
 * nested contracts. The first failed rule ends the walk, and its message becomes the code of a
 * not-ready Status.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * R617-FIX67 Local Data Core policy for the advanced model parity projection.
 *
 * It only validates that an exact, ready FIX66 shadow scope and its local scope record allow a deterministic,
 * read-only projection into the Phase 3 advanced canonical model.
 */
object UserPosAdvancedModelParityPolicyR617Fix67 {
    const val STAGE = "R617-FIX67"
    const val RELEASE = "YOREN_APP_POS_ADVANCED_MODEL_PARITY_POLICY_R617_FIX67"
    const val CONTRACT = "yoren.app.local.pos_advanced_model_parity_policy.fix67.v1"
    const val POLICY_TRANSPORT_DOMAIN = "pos_advanced_model_parity_policy"
    const val POLICY_CANONICAL_KEY = "fix67:pos_advanced_model_parity_policy"
    /**
     * The table name has three uses: the exact value of the policy's scope_table, the key under a
     * manifest's tables object, and the suffix of the store-specific domain built in activeRows().
     */
    const val SCOPE_TABLE = "yoren_pos_advanced_model_parity_policy_fix67"
    const val SCHEMA_VERSION = 67
    const val PROJECTION_PHASE = "PHASE3_CANONICAL_ADVANCED_MODEL_PARITY_PROOF"

    /**
     * A not-ready Status carries only its code, so storeId, salePointId and maximumRows stay 0.
     * The ready result in status() fills all three, with maximumRows set to 500.
     */
    data class Status(
        val ready: Boolean,
        val code: String,
        val storeId: Long = 0L,
        val salePointId: Long = 0L,
        val maximumRows: Int = 0
    )

    /**
     * Both halves must pass. An empty stores array passes, because all() over no indices is true.
     */
    fun validateManifest(manifest: JSONObject): Boolean =
        validatePolicy(manifest.optJSONObject("pos_advanced_model_parity_policy")) &&
            validateStores(manifest.optJSONArray("stores"))

    fun validateStoreManifest(manifest: JSONObject): Boolean {
        /**
         * A missing or zero store_id reads as 0L and fails the positive check.
         */
        if (manifest.optLong("store_id") <= 0L || !validatePolicy(manifest.optJSONObject("pos_advanced_model_parity_policy"))) return false
        val tables = manifest.optJSONObject("tables") ?: return false
        /**
         * The table entry must be 0 or 1. A missing key yields the -1 default and fails, as does
         * any other count such as 2.
         */
        return tables.optInt(SCOPE_TABLE, -1).let { it in 0..1 }
    }

    fun validatePolicy(policy: JSONObject?): Boolean {
        if (policy == null) return false
        // Every listed value must match exactly. local_authority_merge_complete defaults to true,
        // so the policy must contain it explicitly as false.
        if (policy.optString("contract") != CONTRACT || policy.optString("stage") != STAGE ||
            policy.optInt("schema_version") != SCHEMA_VERSION || policy.optString("source_bundle") != "R617-FIX18" ||
            policy.optString("scope_table") != SCOPE_TABLE ||
            policy.optString("projection_phase") != PROJECTION_PHASE ||
            policy.optString("projection_trigger") != "EXPLICIT_NATIVE_USER_CONFIRMATION_ONLY" ||
            policy.optInt("maximum_source_rows") != 500 || policy.optBoolean("local_authority_merge_complete", true)
        ) return false
        // These flags use optBoolean's false default, so each must be present and true. A missing
        // key rejects the policy.
        listOf(
            "exact_fix66_scope_binding_required", "signed_manifest_required", "atomic_bundle_commit_required",
            "read_only", "device_local_schema_upgrade_required", "fix66_authenticated_shadow_is_only_source",
            "deterministic_projection_required", "full_source_extension_required", "unknown_field_preservation_required",
            "feature_manifest_hash_required", "encrypted_at_rest_required", "transaction_required",
            "idempotent_exact_replay_required", "post_commit_decrypt_hash_readback_required",
            "variant_option_addon_parity_required", "discount_voucher_shipping_parity_required",
            "customer_table_notes_parity_required", "totals_payment_inventory_parity_required",
            "trusted_ack_evidence_parity_required", "fix48_exact_single_order_is_only_business_write_path",
            "fix53_is_only_sync_orchestrator"
        ).forEach { if (!policy.optBoolean(it)) return false }
        // These flags default to true, so a missing key counts as enabled. Each must appear
        // explicitly as false.
        listOf(
            "server_schema_migration_required", "automatic_projection_enabled", "background_projection_enabled",
            "runtime_cutover_enabled", "model_runtime_business_authority", "model_production_dispatch_eligible",
            "model_outbound_queue_creation_enabled", "model_import_envelope_creation_enabled",
            "model_runtime_order_creation_enabled", "model_durable_history_mutation_enabled", "fix66_shadow_update_enabled",
            "fix66_shadow_delete_enabled", "device_archive_runtime_authority", "fix40_generic_executor_enabled",
            "new_api_endpoint_enabled", "server_business_write_enabled", "production_capability_enabled_by_fix67",
            "batch_enabled_by_fix67", "automatic_sync_enabled_by_fix67"
        ).forEach { if (policy.optBoolean(it, true)) return false }
        return policy.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY"
    }

    /**
     * require, check and error all throw inside runCatching, so the order of checks decides which
     * code is reported. For example, userId 0 gives Status(false, "FIX67_SCOPE_INVALID") before
     * any storage is read.
     */
    fun status(context: Context, userId: Long, storeId: Long, salePointId: Long): Status = runCatching {
        require(userId > 0L && storeId > 0L && salePointId > 0L) { "FIX67_SCOPE_INVALID" }
        check(validatePolicy(activePolicy(context, userId))) { "FIX67_POLICY_NOT_READY" }
        // The FIX66 result is checked before the scope row, so a store without a ready shadow
        // reports the FIX66 code even if its own record is also bad.
        val shadow = UserPosLosslessShadowMigrationPolicyR617Fix66.status(context, userId, storeId, salePointId)
        check(shadow.ready) { "FIX67_EXACT_FIX66_SCOPE_REQUIRED" }
        // activeRows() already throws unless the active count is exactly 1; singleOrNull() also
        // turns an empty list into the record-required code.
        val row = activeRows(context, userId, storeId).singleOrNull() ?: error("FIX67_EXACT_SCOPE_RECORD_REQUIRED")
        // The descriptor is read here but used only at the A5 binding check, where its
        // installationId must equal the payload's installation_id.
        val descriptor = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
        check(row.optLong("registered_by_user_id") == userId && row.optLong("store_id") == storeId &&
            row.optLong("sale_point_id") == salePointId
        ) { "FIX67_LOCAL_SCOPE_MISMATCH" }
        // An active device must report app_version_code 670 and can_use_pos. A pending status is
        // accepted without these two conditions.
        val activePosDevice = row.optString("device_status") == "active" && row.optInt("app_version_code") == 670 && row.optBoolean("can_use_pos")
        val pendingPosDevice = row.optString("device_status") == "pending"
        check(row.optLong("server_device_id") > 0L && UserPosRuntimeScopeR617Fix57.validRuntimeReadBinding(row) &&
            (activePosDevice || pendingPosDevice)
        ) { "FIX67_ACTIVE_APP670_POS_DEVICE_REQUIRED" }
        // The A5 payload ties the row to this installation and to the row's server_device_id. A
        // null payload stops with the binding-required code.
        val binding = PosOfflineSnapshotStoreR617A5.verifiedPayload(context) ?: error("FIX67_A5_BINDING_REQUIRED")
        check(binding.optString("installation_id") == descriptor.installationId &&
            binding.optLong("device_id") == row.optLong("server_device_id")
        ) { "FIX67_DEVICE_BINDING_MISMATCH" }
        check(
            UserPosRuntimeScopeR617Fix57.bindingAuthorityMatches(
                row,
                "ACTIVE_APP670_DEVICE_POS_ACTOR_AND_EXACT_FIX66_SCOPE",
                "PENDING_SHADOW_LEASE_APP670_DEVICE_POS_ACTOR_AND_EXACT_FIX66_SCOPE"
            )
        ) { "FIX67_BINDING_AUTHORITY_INVALID" }
        check(
            row.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY" &&
                row.optBoolean("read_only") && !row.optBoolean("server_business_write_enabled", true)
        ) { "FIX67_AUTHORITY_INVALID" }
        // The revision must be exactly 64 hex characters in either case. matches() checks the
        // whole string, so 63 characters or a trailing space fails.
        val revision = row.optString("projection_revision_sha256")
        check(Regex("[0-9a-fA-F]{64}").matches(revision)) { "FIX67_PROJECTION_REVISION_INVALID" }
        val source = row.optJSONObject("source_contract") ?: error("FIX67_SOURCE_CONTRACT_REQUIRED")
        check(
            source.optString("source") == "LOCAL_DATA_CORE_FIX66_AUTHENTICATED_SHADOW" &&
                source.optString("source_table") == "pos_legacy_journal_shadow_fix66" &&
                source.optInt("maximum_rows") == 500
        ) { "FIX67_SOURCE_INVALID" }
        check(source.optBoolean("decrypt_hash_readback_required") && source.optBoolean("exact_fix66_scope_required")) {
            "FIX67_SOURCE_PROOF_INVALID"
        }
        // Each mutation flag defaults to true when absent, so the source contract must deny all
        // three explicitly.
        check(
            !source.optBoolean("source_update_allowed", true) &&
                !source.optBoolean("source_delete_allowed", true) &&
                !source.optBoolean("device_archive_source_allowed", true)
        ) { "FIX67_SOURCE_MUTATION_DENIED" }
        val model = row.optJSONObject("canonical_model_contract") ?: error("FIX67_MODEL_CONTRACT_REQUIRED")
        check(
            model.optString("target") == "LOCAL_DATA_CORE_FIX18_DEDICATED_FIX67_ADVANCED_MODEL" &&
                model.optBoolean("append_only") && model.optBoolean("deterministic_projection")
        ) { "FIX67_MODEL_TARGET_INVALID" }
        check(
            model.optBoolean("idempotent_exact_replay") && model.optBoolean("uuid_payload_conflict_fails_closed") &&
                model.optBoolean("encrypted_at_rest") && model.optBoolean("transactional_insert") &&
                model.optBoolean("post_commit_decrypt_hash_readback")
        ) { "FIX67_MODEL_INTEGRITY_INVALID" }
        check(
            model.optBoolean("full_source_record_extension") && model.optBoolean("full_source_payload_extension") &&
                model.optBoolean("unknown_fields_preserved")
        ) { "FIX67_MODEL_LOSSLESS_INVALID" }
        // As with the other authority flags, every model key must be present and false. Omitting
        // one counts as allowing it.
        check(
            !model.optBoolean("runtime_business_authority", true) &&
                !model.optBoolean("production_dispatch_eligible", true) &&
                !model.optBoolean("creates_outbound_envelope", true) &&
                !model.optBoolean("creates_import_envelope", true) &&
                !model.optBoolean("creates_runtime_order", true) &&
                !model.optBoolean("mutates_durable_history", true)
        ) { "FIX67_MODEL_AUTHORITY_INVALID" }
        val parity = row.optJSONObject("parity_contract") ?: error("FIX67_PARITY_CONTRACT_REQUIRED")
        // Each feature key must be present and true. Every missing key reports the same code, so
        // the code does not name the failing key.
        listOf(
            "variant_option_addon_custom_line_note", "discount", "voucher_intent", "shipping_fulfillment_intent",
            "customer_table_order_note", "totals_payment_inventory_flags", "trusted_ack_evidence",
            "section_sha256_required", "feature_manifest_sha256_required", "full_source_payload_sha256_required",
            "lossless_parity_required"
        ).forEach { if (!parity.optBoolean(it)) error("FIX67_PARITY_FEATURE_REQUIRED") }
        val projection = row.optJSONObject("projection_contract") ?: error("FIX67_PROJECTION_CONTRACT_REQUIRED")
        check(
            projection.optString("phase") == PROJECTION_PHASE &&
                projection.optString("trigger") == "EXPLICIT_NATIVE_USER_CONFIRMATION_ONLY"
        ) { "FIX67_PROJECTION_PHASE_INVALID" }
        // These mode flags must be explicitly false. Absent keys fail through the true default.
        check(
            !projection.optBoolean("automatic", true) && !projection.optBoolean("background", true) &&
                !projection.optBoolean("runtime_cutover_enabled", true) &&
                !projection.optBoolean("local_authority_merge_complete", true)
        ) { "FIX67_PROJECTION_MODE_INVALID" }
        val surfaces = row.optJSONObject("protected_local_surfaces") ?: error("FIX67_PROTECTED_SURFACES_REQUIRED")
        check(
            surfaces.optString("fix66_shadow") == "READ_ONLY_PRESERVED" &&
                surfaces.optString("legacy_a5_journal") == "READ_ONLY_PRESERVED"
        ) { "FIX67_SOURCE_SURFACE_NOT_PROTECTED" }
        // Each runtime surface must be declared exactly UNCHANGED. A missing key gives an empty
        // string and fails.
        check(
            surfaces.optString("outbound_envelopes") == "UNCHANGED" &&
                surfaces.optString("pos_offline_orders") == "UNCHANGED" &&
                surfaces.optString("pos_server_import_envelopes") == "UNCHANGED" &&
                surfaces.optString("durable_history") == "UNCHANGED" &&
                surfaces.optString("device_sequence_heads") == "UNCHANGED"
        ) { "FIX67_RUNTIME_SURFACE_NOT_PROTECTED" }
        check(surfaces.optString("device_archive") == "NON_RUNTIME_AUTHORITY") { "FIX67_ARCHIVE_BOUNDARY_INVALID" }
        // The gate source must match exactly. The three enable flags must be explicitly false and
        // the kill-switch flag explicitly true.
        val gates = row.optJSONObject("gate_authority") ?: error("FIX67_GATE_AUTHORITY_REQUIRED")
        check(
            gates.optString("source") == "FIX53_SIGNED_GET_ONLY" &&
                !gates.optBoolean("fix67_can_enable_single", true) &&
                !gates.optBoolean("fix67_can_enable_batch", true) &&
                !gates.optBoolean("fix67_can_enable_automatic", true) &&
                gates.optBoolean("auto_kill_switch_must_be_honored")
        ) { "FIX67_GATE_AUTHORITY_INVALID" }
        // The 500 in the result matches the maximum_rows value the source contract was required to
        // carry.
        Status(true, "FIX67_ADVANCED_MODEL_PARITY_POLICY_READY", storeId, salePointId, 500)
    }.getOrElse { Status(false, sanitize(it.message ?: "FIX67_POLICY_NOT_READY")) }

    /**
     * The policy is read only when the domain holds exactly one active record. limit = 2 lets
     * singleOrNull() detect a second record appearing between the count and the read.
     */
    private fun activePolicy(context: Context, userId: Long): JSONObject? {
        if (UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_TRANSPORT_DOMAIN) != 1L) return null
        val record = UserLocalDataCoreR617Fix18.activeRecords(context, userId, domain = POLICY_TRANSPORT_DOMAIN, limit = 2).singleOrNull() ?: return null
        // The policy must be a live global record (storeId 0) under the fixed canonical key.
        // Unparseable JSON yields null, which validatePolicy() rejects.
        return if (!record.deleted && record.storeId == 0L && record.canonicalKey == POLICY_CANONICAL_KEY) {
            try { JSONObject(record.payloadJson) } catch (_: Throwable) { null }
        } else null
    }

    private fun activeRows(context: Context, userId: Long, storeId: Long): List<JSONObject> {
        // The domain is per store. For example, storeId 42 gives
        // "store:42:yoren_pos_advanced_model_parity_policy_fix67".
        val domain = "store:${storeId}:$SCOPE_TABLE"
        if (UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, domain) != 1L) error("FIX67_SCOPE_COUNT_INVALID")
        return UserLocalDataCoreR617Fix18.activeRecords(context, userId, domain = domain, limit = 2).map {
            // A deleted record or one stored under another store aborts. A JSONObject parse
            // failure also throws here, and status() reports it through sanitize().
            if (it.deleted || it.storeId != storeId) error("FIX67_SCOPE_RECORD_INVALID")
            JSONObject(it.payloadJson)
        }
    }

    private fun validateStores(stores: JSONArray?): Boolean =
        stores != null && (0 until stores.length()).all { index ->
            val store = stores.optJSONObject(index) ?: return@all false
            store.optLong("store_id") > 0L && (store.optJSONObject("tables")?.optInt(SCOPE_TABLE, -1) ?: -1) in 0..1
        }

    /**
     * Messages become upper-case codes: anything other than A–Z, 0–9 and underscore becomes an
     * underscore, edge underscores are trimmed, and the result is cut to 120 characters. For
     * example, "fix67 scope!" becomes "FIX67_SCOPE". A blank result falls back to the generic
     * code.
     */
    private fun sanitize(value: String): String =
        value.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9_]"), "_").trim('_').take(120)
            .ifBlank { "FIX67_POLICY_NOT_READY" }
}
