/*
 * Decides whether a local lossless shadow-copy migration phase is ready for a user, store and sale
 * point, and checks manifest JSON against the same policy. `status` takes the single active policy
 * record from the `UserLocalDataCoreR617Fix18` store and checks it with `validatePolicy`. It then
 * requires a ready Fix65 runtime status and loads the one scope record for the store. That record
 * is checked against the verified A5 payload, the device key's installation id and a long series
 * of nested contract flags. Each check throws a coded message, and one catch turns any failure
 * into a sanitized not-ready `Status`.
 */
package com.evdatra.app

import android.content.Context
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object UserPosLosslessShadowMigrationPolicyR617Fix66 {
    /**
     * `validatePolicy` compares these constants for exact equality, and `SCOPE_TABLE` is also the
     * manifest table key and part of the per-store transport domain in `activeRows`.
     */
    const val CONTRACT = "yoren.app.local.pos_lossless_shadow_migration_policy.fix66.v1"
    const val MIGRATION_PHASE = "PHASE2_LOSSLESS_ADVANCED_JOURNAL_SHADOW_COPY"
    const val RELEASE = "YOREN_APP_POS_LOSSLESS_SHADOW_MIGRATION_R617_FIX66"
    const val SCOPE_TABLE = "yoren_pos_lossless_shadow_migration_policy_fix66"
    const val SCHEMA_VERSION = 66
    const val STAGE = "R617-FIX66"
    /**
     * `activePolicy` finds the single user-wide policy record through these two values, and that
     * record must carry storeId 0.
     */
    const val POLICY_TRANSPORT_DOMAIN = "pos_lossless_shadow_migration_policy"
    const val POLICY_CANONICAL_KEY = "fix66:pos_lossless_shadow_migration_policy"

    /**
     * A not-ready result carries only the sanitized code, so its ids and `maximumRows` stay at 0;
     * a ready result reports 500 rows.
     */
    data class Status(
        val ready: Boolean,
        val code: String,
        val storeId: Long = 0L,
        val salePointId: Long = 0L,
        val maximumRows: Int = 0,
    )

    /**
     * An empty stores array passes, because `validateStores` has no entry to reject, but a missing
     * array or policy fails.
     */
    fun validateManifest(manifest: JSONObject): Boolean =
        validatePolicy(manifest.optJSONObject("pos_lossless_shadow_migration_policy")) &&
            validateStores(manifest.optJSONArray("stores"))

    /**
     * A missing store_id reads as 0 and fails. A missing tables object makes the count null, which
     * is not in 0..1, so it also fails.
     */
    fun validateStoreManifest(manifest: JSONObject): Boolean {
        if (manifest.optLong("store_id") <= 0L) return false
        if (!validatePolicy(manifest.optJSONObject("pos_lossless_shadow_migration_policy"))) return false
        return manifest.optJSONObject("tables")?.optInt(SCOPE_TABLE, -1) in 0..1
    }

    fun validatePolicy(policy: JSONObject?): Boolean {
        policy ?: return false
        // Absent strings read as empty and absent ints as 0, so each key must be present with the
        // exact value. `local_authority_merge_complete` defaults to true, so it must be present
        // and explicitly false.
        if (policy.optString("contract") != CONTRACT ||
            policy.optString("stage") != STAGE ||
            policy.optInt("schema_version") != SCHEMA_VERSION ||
            policy.optString("source_bundle") != "R617-FIX18" ||
            policy.optString("scope_table") != SCOPE_TABLE ||
            policy.optString("migration_phase") != MIGRATION_PHASE ||
            policy.optString("migration_trigger") != "EXPLICIT_NATIVE_USER_CONFIRMATION_ONLY" ||
            policy.optInt("maximum_source_rows") != 500 ||
            policy.optBoolean("local_authority_merge_complete", true)
        ) return false
        // `optBoolean` defaults to false here, so each of these flags must be present and true.
        val required = listOf(
            "exact_fix65_scope_binding_required",
            "signed_manifest_required",
            "atomic_bundle_commit_required",
            "read_only",
            "device_local_schema_upgrade_required",
            "copy_only",
            "idempotent_insert_required",
            "source_fingerprint_required",
            "source_signature_verification_required",
            "trusted_ack_verification_required",
            "transaction_required",
            "post_commit_readback_required",
            "fix48_exact_single_order_is_only_business_write_path",
            "fix53_is_only_sync_orchestrator",
        )
        // A single absent or false required flag rejects the whole policy.
        if (required.any { !policy.optBoolean(it) }) return false
        // These flags are read with a default of true, so each must be present and literally
        // false; a policy that omits `batch_enabled_by_fix66` is rejected.
        val forbiddenFalse = listOf(
            "server_schema_migration_required",
            "legacy_source_delete_enabled",
            "legacy_source_update_enabled",
            "automatic_migration_enabled",
            "background_migration_enabled",
            "runtime_cutover_enabled",
            "shadow_runtime_business_authority",
            "shadow_production_dispatch_eligible",
            "shadow_outbound_queue_creation_enabled",
            "shadow_import_envelope_creation_enabled",
            "device_archive_runtime_authority",
            "fix40_generic_executor_enabled",
            "new_api_endpoint_enabled",
            "server_business_write_enabled",
            "production_capability_enabled_by_fix66",
            "batch_enabled_by_fix66",
            "automatic_sync_enabled_by_fix66",
        )
        if (forbiddenFalse.any { policy.optBoolean(it, true) }) return false
        // This is the last policy check, applied only after every flag list has passed.
        return policy.optString("production_write_authority") ==
            "FIX48_EXACT_SINGLE_ORDER_ONLY"
    }

    /** Checks the active policy and the exact scope record; any failure becomes a sanitized not-ready code. */
    fun status(
        context: Context,
        userId: Long,
        storeId: Long,
        salePointId: Long,
    ): Status {
        // Every step below throws through `require` or `error` with a code string as the message,
        // and the catch at the end turns that message into the returned code.
        return try {
            require(userId > 0L && storeId > 0L && salePointId > 0L) { "FIX66_SCOPE_INVALID" }
            // A missing policy and an invalid policy produce the same code, so callers cannot tell
            // the two apart.
            val policy = activePolicy(context, userId)
                ?: error("FIX66_POLICY_NOT_READY")
            if (!validatePolicy(policy)) error("FIX66_POLICY_NOT_READY")
            // Fix65 readiness is checked before this object's own scope record is read, so a scope
            // that Fix65 rejects never reaches the record checks.
            val runtime = UserPosRuntimeAuthorityPolicyR617Fix65.status(
                context,
                userId,
                storeId,
                salePointId,
            )
            if (!runtime.ready) error("FIX66_EXACT_FIX65_SCOPE_REQUIRED")
            // `activeRows` throws its own codes on a wrong count or a bad record. `singleOrNull`
            // covers a fetched list of zero or two rows even when the count was 1.
            val row = activeRows(context, userId, storeId).singleOrNull()
                ?: error("FIX66_EXACT_SCOPE_RECORD_REQUIRED")
            // The verified A5 payload must belong to this installation and to the same user, store
            // and sale point as the request.
            val a5 = PosOfflineSnapshotStoreR617A5.verifiedPayload(context)
                ?: error("FIX66_A5_PAYLOAD_REQUIRED")
            val key = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
            if (a5.optString("installation_id") != key.installationId) {
                error("FIX66_INSTALLATION_BINDING_MISMATCH")
            }
            if (a5.optLong("user_id") != userId ||
                a5.optLong("store_id") != storeId ||
                a5.optLong("sale_point_id") != salePointId
            ) {
                error("FIX66_A5_SCOPE_MISMATCH")
            }
            if (row.optLong("registered_by_user_id") != userId ||
                row.optLong("store_id") != storeId ||
                row.optLong("sale_point_id") != salePointId
            ) {
                error("FIX66_LOCAL_SCOPE_MISMATCH")
            }
            // A missing `server_device_id` reads as 0 and is rejected by the positivity test
            // before any comparison with the A5 `device_id`.
            if (
                row.optLong("server_device_id") <= 0L ||
                row.optLong("server_device_id") != a5.optLong("device_id")
            ) {
                error("FIX66_DEVICE_BINDING_MISMATCH")
            }
            // A device counts as active only with status active, app version code 670 and
            // `can_use_pos` set.
            val deviceActive = row.optString("device_status") == "active" &&
                row.optInt("app_version_code") == 670 &&
                row.optBoolean("can_use_pos")
            // A pending device passes this check without the active criteria, but every row must
            // still satisfy `validRuntimeReadBinding`.
            if (
                !UserPosRuntimeScopeR617Fix57.validRuntimeReadBinding(row) ||
                (!deviceActive && row.optString("device_status") != "pending")
            ) {
                error("FIX66_ACTIVE_APP670_POS_DEVICE_REQUIRED")
            }
            // The binding authority may be either of the two labels given, one naming an active
            // device and one a pending shadow lease.
            if (
                !UserPosRuntimeScopeR617Fix57.bindingAuthorityMatches(
                    row,
                    "ACTIVE_APP670_DEVICE_POS_ACTOR_AND_FIX65_SCOPE",
                    "PENDING_SHADOW_LEASE_APP670_DEVICE_POS_ACTOR_AND_FIX65_SCOPE",
                )
            ) {
                error("FIX66_BINDING_AUTHORITY_INVALID")
            }
            // `server_business_write_enabled` defaults to true, so the row must state it as false
            // explicitly.
            if (row.optString("production_write_authority") != "FIX48_EXACT_SINGLE_ORDER_ONLY" ||
                !row.optBoolean("read_only") ||
                row.optBoolean("server_business_write_enabled", true)
            ) {
                error("FIX66_AUTHORITY_INVALID")
            }
            val revision = row.optString("migration_revision_sha256")
            // `matches` needs the whole string to be 64 hex digits, so an empty or 63-character
            // revision fails.
            if (!REVISION_REGEX.matches(revision)) error("FIX66_MIGRATION_REVISION_INVALID")
            val source = row.optJSONObject("source_contract")
                ?: error("FIX66_SOURCE_CONTRACT_REQUIRED")
            // The 500-row source limit must match the policy's `maximum_source_rows` and the
            // `maximumRows` returned on success.
            if (source.optString("database") != "A5_A18_ENCRYPTED_LOCAL_JOURNAL" ||
                source.optInt("maximum_rows") != 500
            ) {
                error("FIX66_SOURCE_LIMIT_INVALID")
            }
            if (
                !source.optBoolean("cryptographic_verification_required") ||
                !source.optBoolean("trusted_ack_or_pending_required") ||
                !source.optBoolean("source_fingerprint_before_after_required")
            ) {
                error("FIX66_SOURCE_PROOF_INVALID")
            }
            // With true as the default, a source contract that omits either flag is treated as
            // allowing mutation and is denied.
            if (source.optBoolean("delete_allowed", true) ||
                source.optBoolean("update_allowed", true)
            ) {
                error("FIX66_SOURCE_MUTATION_DENIED")
            }
            val shadow = row.optJSONObject("shadow_contract")
                ?: error("FIX66_SHADOW_CONTRACT_REQUIRED")
            if (
                shadow.optString("target") !=
                "LOCAL_DATA_CORE_FIX18_DEDICATED_FIX66_SHADOW" ||
                !shadow.optBoolean("copy_only") ||
                !shadow.optBoolean("idempotent_exact_replay")
            ) {
                error("FIX66_SHADOW_TARGET_INVALID")
            }
            if (
                !shadow.optBoolean("uuid_payload_conflict_fails_closed") ||
                !shadow.optBoolean("encrypted_at_rest") ||
                !shadow.optBoolean("transactional_insert") ||
                !shadow.optBoolean("post_commit_readback")
            ) {
                error("FIX66_SHADOW_INTEGRITY_INVALID")
            }
            // Each shadow authority flag must be present and false; any omission fails closed.
            if (
                shadow.optBoolean("runtime_business_authority", true) ||
                shadow.optBoolean("production_dispatch_eligible", true) ||
                shadow.optBoolean("creates_outbound_envelope", true) ||
                shadow.optBoolean("creates_import_envelope", true) ||
                shadow.optBoolean("creates_runtime_order", true)
            ) {
                error("FIX66_SHADOW_AUTHORITY_INVALID")
            }
            val migration = row.optJSONObject("migration_contract")
                ?: error("FIX66_MIGRATION_CONTRACT_REQUIRED")
            if (
                migration.optString("phase") != MIGRATION_PHASE ||
                migration.optString("trigger") !=
                "EXPLICIT_NATIVE_USER_CONFIRMATION_ONLY"
            ) {
                error("FIX66_MIGRATION_PHASE_INVALID")
            }
            // As with the other negative flags, each absent key counts as true and rejects the
            // row.
            if (
                migration.optBoolean("automatic", true) ||
                migration.optBoolean("background", true) ||
                migration.optBoolean("runtime_cutover_enabled", true) ||
                migration.optBoolean("local_authority_merge_complete", true)
            ) {
                error("FIX66_MIGRATION_MODE_INVALID")
            }
            if (
                migration.optString("next_required_phase") !=
                "CANONICAL_ADVANCED_COMMIT_MODEL_AND_PARITY_PROOF"
            ) {
                error("FIX66_NEXT_PHASE_INVALID")
            }
            // Each protected surface must carry its exact marker string; any other value,
            // including a missing one, fails with a surface-specific code.
            val protectedSurfaces = row.optJSONObject("protected_local_surfaces")
                ?: error("FIX66_PROTECTED_SURFACES_REQUIRED")
            if (protectedSurfaces.optString("legacy_a5_journal") != "READ_ONLY_PRESERVED" ||
                protectedSurfaces.optString("outbound_envelopes") != "UNCHANGED"
            ) {
                error("FIX66_SOURCE_OR_OUTBOUND_NOT_PROTECTED")
            }
            if (
                protectedSurfaces.optString("pos_offline_orders") != "UNCHANGED" ||
                protectedSurfaces.optString("pos_server_import_envelopes") != "UNCHANGED" ||
                protectedSurfaces.optString("durable_history") != "UNCHANGED"
            ) {
                error("FIX66_BUSINESS_SURFACE_NOT_PROTECTED")
            }
            if (protectedSurfaces.optString("device_archive") != "NON_RUNTIME_AUTHORITY") {
                error("FIX66_ARCHIVE_BOUNDARY_INVALID")
            }
            val gateAuthority = row.optJSONObject("gate_authority")
                ?: error("FIX66_GATE_AUTHORITY_REQUIRED")
            // Gating must come from the Fix53 source string. The Fix66 enable flags must be
            // explicitly false, and honoring the kill switch must be explicitly true.
            if (
                gateAuthority.optString("source") != "FIX53_SIGNED_GET_ONLY" ||
                gateAuthority.optBoolean("fix66_can_enable_single", true) ||
                gateAuthority.optBoolean("fix66_can_enable_batch", true) ||
                gateAuthority.optBoolean("fix66_can_enable_automatic", true) ||
                !gateAuthority.optBoolean("auto_kill_switch_must_be_honored")
            ) {
                error("FIX66_GATE_AUTHORITY_INVALID")
            }
            // Reached only after every check above has passed.
            Status(
                ready = true,
                code = "FIX66_LOSSLESS_SHADOW_POLICY_READY",
                storeId = storeId,
                salePointId = salePointId,
                maximumRows = 500,
            )
        } catch (error: Throwable) {
            // Catching `Throwable` also covers exceptions from called code, such as a
            // `JSONException` from parsing a malformed scope payload. A null message falls back to
            // the default code.
            Status(
                ready = false,
                code = sanitize(error.message ?: "FIX66_POLICY_NOT_READY"),
            )
        }
    }

    /**
     * Returns null instead of throwing, so `status` reports any policy problem under one code.
     */
    private fun activePolicy(
        context: Context,
        ownerUserId: Long,
    ): JSONObject? {
        // The count must be exactly 1 before the records are fetched.
        if (
            UserLocalDataCoreR617Fix18.activeRecordCount(
                context = context,
                userId = ownerUserId,
                transportDomain = POLICY_TRANSPORT_DOMAIN,
            ) != 1L
        ) {
            return null
        }
        // The limit of 2 lets a duplicate surface, so `singleOrNull` returns null rather than
        // picking one row.
        val rows = UserLocalDataCoreR617Fix18.activeRecords(
            context = context,
            userId = ownerUserId,
            transportDomain = POLICY_TRANSPORT_DOMAIN,
            limit = 2,
        )
        val row = rows.singleOrNull() ?: return null
        // The policy must be live, not tied to a store, and stored under the canonical key.
        if (
            row.deleted ||
            row.storeId != 0L ||
            row.canonicalKey != POLICY_CANONICAL_KEY
        ) return null
        // A malformed payload yields null here instead of an exception.
        return runCatching { JSONObject(row.payloadJson) }.getOrNull()
    }

    private fun activeRows(
        context: Context,
        ownerUserId: Long,
        storeId: Long,
    ): List<JSONObject> {
        // For storeId 42 this is "store:42:yoren_pos_lossless_shadow_migration_policy_fix66".
        val domain = "store:$storeId:$SCOPE_TABLE"
        // Any count other than 1 throws, and `status` reports it as `FIX66_SCOPE_COUNT_INVALID`.
        if (
            UserLocalDataCoreR617Fix18.activeRecordCount(
                context = context,
                userId = ownerUserId,
                transportDomain = domain,
            ) != 1L
        ) {
            error("FIX66_SCOPE_COUNT_INVALID")
        }
        // Deleted rows or rows from another store throw. The JSON parse is unguarded, so bad
        // payload text propagates to the catch in `status`.
        return UserLocalDataCoreR617Fix18.activeRecords(
            context = context,
            userId = ownerUserId,
            transportDomain = domain,
            limit = 2,
        ).map { row ->
            if (row.deleted || row.storeId != storeId) {
                error("FIX66_SCOPE_RECORD_INVALID")
            }
            JSONObject(row.payloadJson)
        }
    }

    /**
     * Every entry must be an object with a positive store_id and a scope-table count of 0 or 1; a
     * missing tables object yields -1 and fails.
     */
    private fun validateStores(stores: JSONArray?): Boolean {
        stores ?: return false
        for (index in 0 until stores.length()) {
            val row = stores.optJSONObject(index) ?: return false
            if (row.optLong("store_id") <= 0L) return false
            val count = row.optJSONObject("tables")?.optInt(SCOPE_TABLE, -1) ?: -1
            if (count !in 0..1) return false
        }
        return true
    }

    /**
     * "Failed: x-y" becomes "FAILED: X-Y", then "FAILED__X_Y" after replacement. Trimming drops
     * only leading and trailing underscores, and a blank result falls back to the default code.
     */
    private fun sanitize(value: String): String =
        value.uppercase(Locale.ROOT)
            .replace(Regex("[^A-Z0-9_]"), "_")
            .trim('_')
            .take(120)
            .ifBlank { "FIX66_POLICY_NOT_READY" }

    /**
     * Any 64-character hex digest is accepted, in either letter case.
     */
    private val REVISION_REGEX = Regex("[0-9a-fA-F]{64}")
}
