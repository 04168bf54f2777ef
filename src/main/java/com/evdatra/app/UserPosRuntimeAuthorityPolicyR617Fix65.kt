/*
 * Decides whether one user's POS sale point may run under a locally stored runtime authority
 * policy, and reports the result as a Status. The two manifest validators check incoming manifest
 * JSON against validatePolicy and the per-store row counts. status reads the single active policy
 * record and the single active store-scoped binding from UserLocalDataCoreR617Fix18 and requires
 * Fix64 to be ready for the same scope. It then matches the binding against the verified A5
 * snapshot and the device descriptor, and checks many fixed strings and flags in the binding. Each
 * failed check throws, and the first failure's message becomes the sanitized Status code.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object UserPosRuntimeAuthorityPolicyR617Fix65 {
    const val STAGE = "R617-FIX65"
    const val RELEASE = "YOREN_APP_POS_RUNTIME_AUTHORITY_R617_FIX65"
    const val CONTRACT =
        "yoren.app.local.pos_runtime_authority_policy.fix65.v1"
    const val SCOPE_TABLE =
        "yoren_pos_runtime_authority_policy_fix65"
    const val POLICY_CANONICAL_KEY =
        "fix65:pos_runtime_authority_policy"
    const val POLICY_TRANSPORT_DOMAIN =
        "pos_runtime_authority_policy"
    const val MIGRATION_PHASE =
        "PHASE1_PRODUCTION_PATH_QUARANTINE"
    const val SCHEMA_VERSION = 65

    /**
     * ready is true only on the full success path. A failure Status keeps an empty migrationPhase
     * and both flags false, so callers should check ready before reading the rest.
     */
    data class Status(
        val ready: Boolean,
        val code: String,
        val migrationPhase: String = "",
        val localAuthorityMergeComplete: Boolean = false,
        val legacyPendingPreserved: Boolean = false
    )

    /**
     * Both parts must pass, and the stores array is checked only when the policy passes. A missing
     * key gives null, which both validators reject.
     */
    fun validateManifest(manifest: JSONObject): Boolean {
        return validatePolicy(
            manifest.optJSONObject("pos_runtime_authority_policy")
        ) && validateStores(manifest.optJSONArray("stores"))
    }

    fun validateStoreManifest(manifest: JSONObject): Boolean {
        if (manifest.optLong("store_id") <= 0L || !validatePolicy(
                manifest.optJSONObject("pos_runtime_authority_policy")
            )
        ) {
            return false
        }
        // The -1 default makes a missing tables object or missing key fail the 0..1 range. For
        // example, a count of 2 fails and a count of 0 passes.
        val rows = manifest.optJSONObject("tables")
            ?.optInt(SCOPE_TABLE, -1) ?: -1
        return rows in 0..1
    }

    fun status(
        context: Context,
        userId: Long,
        storeId: Long,
        salePointId: Long
    ): Status {
        // Every exception thrown inside, including those from the store helpers and JSON parsing,
        // becomes a not-ready Status carrying the exception's message.
        return runCatching {
            // Scope ids must be positive. Because this runs first, no storage is read for a bad
            // scope. It also means a missing id field read as 0 below can never match.
            if (userId <= 0L || storeId <= 0L || salePointId <= 0L) {
                throw IllegalArgumentException(
                    "FIX65_SCOPE_INVALID"
                )
            }
            // activePolicy returns null on any count, shape or parse problem, and validatePolicy
            // rejects null, so all of those cases share the FIX65_POLICY_NOT_READY code.
            val policy = activePolicy(context, userId)
            if (!validatePolicy(policy)) {
                throw IllegalStateException(
                    "FIX65_POLICY_NOT_READY"
                )
            }
            val fix64 = UserPosAutomatedRegressionPolicyR617Fix64
                .status(context, userId, storeId, salePointId)
            if (!fix64.ready) {
                throw IllegalStateException(
                    "FIX65_FIX64_SCOPE_REQUIRED"
                )
            }
            // activeRows already throws unless the store reports exactly one active record.
            // singleOrNull additionally rejects a returned list that does not hold exactly one
            // row.
            val binding = activeRows(context, userId, storeId).singleOrNull()
                ?: throw IllegalStateException(
                    "FIX65_EXACT_SCOPE_RECORD_REQUIRED"
                )
            val installation = PosOfflineDeviceKeyStoreR617A2
                .descriptor(context)
            val bundle = PosOfflineSnapshotStoreR617A5
                .verifiedPayload(context)
                ?: throw IllegalStateException(
                    "FIX65_A5_PAYLOAD_REQUIRED"
                )
            if (bundle.optString("installation_id") !=
                installation.installationId
            ) {
                throw IllegalStateException(
                    "FIX65_INSTALLATION_BINDING_MISMATCH"
                )
            }
            // optLong returns 0 for an absent field. Since every id was checked to be positive, a
            // snapshot missing any of these fields fails here.
            if (bundle.optLong("user_id") != userId ||
                bundle.optLong("store_id") != storeId ||
                bundle.optLong("sale_point_id") != salePointId
            ) {
                throw IllegalStateException(
                    "FIX65_A5_SCOPE_MISMATCH"
                )
            }
            // The binding's user is read from registered_by_user_id, not user_id.
            if (binding.optLong("registered_by_user_id") != userId ||
                binding.optLong("store_id") != storeId ||
                binding.optLong("sale_point_id") != salePointId
            ) {
                throw IllegalStateException(
                    "FIX65_LOCAL_SCOPE_MISMATCH"
                )
            }
            // The device id must be positive and equal the snapshot's device_id. This ties the
            // local binding to the same device the A5 payload names.
            val boundDevice = binding.optLong("server_device_id")
            if (boundDevice <= 0L || boundDevice !=
                bundle.optLong("device_id")
            ) {
                throw IllegalStateException(
                    "FIX65_DEVICE_BINDING_MISMATCH"
                )
            }
            // All three conditions are needed for activeAuthority. The next check also accepts
            // device_status "pending" without them. For example, a pending binding with
            // can_use_pos false gets past that check as long as validRuntimeReadBinding holds.
            val activeAuthority = binding.optString("device_status") ==
                "active" &&
                binding.optInt("app_version_code") == 670 &&
                binding.optBoolean("can_use_pos")
            if (!UserPosRuntimeScopeR617Fix57.validRuntimeReadBinding(binding) ||
                !(activeAuthority ||
                    binding.optString("device_status") == "pending")
            ) {
                throw IllegalStateException(
                    "FIX65_ACTIVE_POS_DEVICE_REQUIRED"
                )
            }
            // The decision is left to UserPosRuntimeScopeR617Fix57 with these two label strings;
            // its boolean alone decides this failure code.
            if (!UserPosRuntimeScopeR617Fix57.bindingAuthorityMatches(
                    binding,
                    "ACTIVE_APP670_DEVICE_POS_ACTOR_AND_FIX64_SCOPE",
                    "PENDING_SHADOW_LEASE_APP670_DEVICE_POS_ACTOR_AND_FIX64_SCOPE"
                )
            ) {
                throw IllegalStateException(
                    "FIX65_BINDING_AUTHORITY_INVALID"
                )
            }
            // read_only defaults to false and so must be present and true.
            // server_business_write_enabled defaults to true and so must be present and false.
            if (binding.optString("production_write_authority") !=
                "FIX48_EXACT_SINGLE_ORDER_ONLY" ||
                !binding.optBoolean("read_only") ||
                binding.optBoolean("server_business_write_enabled", true)
            ) {
                throw IllegalStateException(
                    "FIX65_AUTHORITY_INVALID"
                )
            }
            // matches needs the whole string to be exactly 64 hex characters in either case. A 63-
            // or 65-character value fails.
            if (!Regex("""[0-9a-fA-F]{64}""").matches(
                    binding.optString("authority_revision_sha256")
                )
            ) {
                throw IllegalStateException(
                    "FIX65_AUTHORITY_REVISION_INVALID"
                )
            }

            // Each map entry is compared to one exact string. A missing key reads as an empty
            // string, which matches none of the expected values.
            val map = binding.optJSONObject("authority_map")
                ?: throw IllegalStateException(
                    "FIX65_AUTHORITY_MAP_REQUIRED"
                )
            if (map.optString("catalog_read") !=
                "LOCAL_DATA_CORE_FIX18_FIX57"
            ) {
                throw IllegalStateException(
                    "FIX65_CATALOG_AUTHORITY_INVALID"
                )
            }
            if (map.optString("simple_local_order_commit") !=
                "LOCAL_DATA_CORE_FIX31"
            ) {
                throw IllegalStateException(
                    "FIX65_LOCAL_COMMIT_AUTHORITY_INVALID"
                )
            }
            if (map.optString("local_history") !=
                "LOCAL_DATA_CORE_FIX33" ||
                map.optString("immutable_import_envelope") !=
                "LOCAL_DATA_CORE_FIX34"
            ) {
                throw IllegalStateException(
                    "FIX65_LOCAL_DATA_CORE_AUTHORITY_INVALID"
                )
            }
            if (map.optString("production_single_order") !=
                "FIX48_EXACT_SINGLE_ORDER_ONLY" ||
                map.optString("sync_orchestrator") !=
                "FIX53_FINAL_SYNC_SUPERVISOR"
            ) {
                throw IllegalStateException(
                    "FIX65_PRODUCTION_AUTHORITY_INVALID"
                )
            }
            if (map.optString("advanced_local_journal") !=
                "A5_RETENTION_UNTIL_LOSSLESS_MIGRATION"
            ) {
                throw IllegalStateException(
                    "FIX65_LEGACY_RETENTION_AUTHORITY_INVALID"
                )
            }
            if (map.optString("archive_backup") !=
                "DEVICE_ARCHIVE_NON_RUNTIME_AUTHORITY"
            ) {
                throw IllegalStateException(
                    "FIX65_ARCHIVE_BOUNDARY_INVALID"
                )
            }

            // Every listed legacy client, scheduler and replay entry must carry its exact state
            // string. Any other value, or an absent key, fails the matching check.
            val quarantine = binding.optJSONObject("legacy_quarantine")
                ?: throw IllegalStateException(
                    "FIX65_LEGACY_QUARANTINE_REQUIRED"
                )
            if (quarantine.optString("a14_network_client") !=
                "TOMBSTONED_APP670" ||
                quarantine.optString("a18_network_client") !=
                "TOMBSTONED_APP670"
            ) {
                throw IllegalStateException(
                    "FIX65_LEGACY_CLIENT_QUARANTINE_INVALID"
                )
            }
            if (quarantine.optString("a19_scheduler") !=
                "CANCELLED_APP670" ||
                quarantine.optString("a20_scheduler") !=
                "CANCELLED_APP670" ||
                quarantine.optString("a31_live_replay") !=
                "DISABLED_APP670"
            ) {
                throw IllegalStateException(
                    "FIX65_LEGACY_EXECUTION_QUARANTINE_INVALID"
                )
            }
            // Both preserved flags must be present and true. The deleted and automatic-migration
            // flags default to true, so they must be present and explicitly false.
            if (!quarantine.optBoolean("legacy_local_history_preserved") ||
                !quarantine.optBoolean("legacy_pending_orders_preserved") ||
                quarantine.optBoolean("legacy_business_rows_deleted", true) ||
                quarantine.optBoolean("automatic_data_migration", true)
            ) {
                throw IllegalStateException(
                    "FIX65_LEGACY_DATA_PRESERVATION_INVALID"
                )
            }
            val migration = binding.optJSONObject("migration_contract")
                ?: throw IllegalStateException(
                    "FIX65_MIGRATION_CONTRACT_REQUIRED"
                )
            // The phase must equal MIGRATION_PHASE, and the merge flag must be present and false.
            // These are the values the success Status reports.
            if (migration.optString("phase") != MIGRATION_PHASE ||
                migration.optBoolean("local_authority_merge_complete", true)
            ) {
                throw IllegalStateException(
                    "FIX65_MIGRATION_PHASE_INVALID"
                )
            }
            // Both allowed flags default to true, so each must be written as false in the record.
            if (migration.optString("next_required_phase") !=
                "LOSSLESS_ADVANCED_LOCAL_JOURNAL_MIGRATION" ||
                migration.optBoolean("dual_production_write_path_allowed", true) ||
                migration.optBoolean("production_dispatch_from_a5_allowed", true)
            ) {
                throw IllegalStateException(
                    "FIX65_MIGRATION_BOUNDARY_INVALID"
                )
            }
            // The three enable flags must be explicitly false, and the kill-switch flag must be
            // explicitly true. Any absent key fails.
            val gates = binding.optJSONObject("gate_authority")
                ?: throw IllegalStateException(
                    "FIX65_GATE_AUTHORITY_REQUIRED"
                )
            if (gates.optString("source") != "FIX53_SIGNED_GET_ONLY" ||
                gates.optBoolean("fix65_can_enable_single", true) ||
                gates.optBoolean("fix65_can_enable_batch", true) ||
                gates.optBoolean("fix65_can_enable_automatic", true) ||
                !gates.optBoolean("auto_kill_switch_must_be_honored")
            ) {
                throw IllegalStateException(
                    "FIX65_GATE_AUTHORITY_INVALID"
                )
            }
            // The phase and flag values here are fixed constants that restate what the checks
            // above required.
            Status(
                ready = true,
                code = "FIX65_RUNTIME_AUTHORITY_READY",
                migrationPhase = MIGRATION_PHASE,
                localAuthorityMergeComplete = false,
                legacyPendingPreserved = true
            )
        }.getOrElse {
            // A null message falls back to the default code. Otherwise the message is sanitized,
            // so "FIX65_SCOPE_INVALID" passes unchanged, while a JSON parse message becomes an
            // uppercase underscore code of at most 120 characters.
            Status(
                ready = false,
                code = sanitize(
                    it.message ?: "FIX65_RUNTIME_AUTHORITY_NOT_READY"
                )
            )
        }
    }

    /**
     * Returns the parsed user-wide policy payload, or null on any problem. The count must be
     * exactly 1, and a read limited to 2 lets singleOrNull also catch a second row if the count
     * and listing disagree.
     */
    private fun activePolicy(
        context: Context,
        userId: Long
    ): JSONObject? {
        if (UserLocalDataCoreR617Fix18.activeRecordCount(
                context,
                userId,
                POLICY_TRANSPORT_DOMAIN
            ) != 1L
        ) {
            return null
        }
        val rows = UserLocalDataCoreR617Fix18.activeRecords(
            context = context,
            userId = userId,
            domain = POLICY_TRANSPORT_DOMAIN,
            limit = 2
        )
        val record = rows.singleOrNull() ?: return null
        // The record must not be deleted, must have storeId 0 so it is not tied to a store, and
        // must carry the fixed canonical key.
        if (record.deleted ||
            record.storeId != 0L ||
            record.canonicalKey != POLICY_CANONICAL_KEY
        ) {
            return null
        }
        // A malformed payload gives null here instead of throwing.
        return runCatching {
            JSONObject(record.payloadJson)
        }.getOrNull()
    }

    private fun activeRows(
        context: Context,
        userId: Long,
        storeId: Long
    ): List<JSONObject> {
        // The domain is built from the store id. For example, store 12 gives
        // "store:12:yoren_pos_runtime_authority_policy_fix65".
        val domain = "store:$storeId:$SCOPE_TABLE"
        if (UserLocalDataCoreR617Fix18.activeRecordCount(
                context,
                userId,
                domain
            ) != 1L
        ) {
            throw IllegalStateException(
                "FIX65_SCOPE_COUNT_INVALID"
            )
        }
        // The read is limited to 2 rows so the caller can detect more than one. Each row must not
        // be deleted and must belong to this store. Parse errors propagate, and status turns them
        // into a code derived from the parse message.
        return UserLocalDataCoreR617Fix18.activeRecords(
            context = context,
            userId = userId,
            domain = domain,
            limit = 2
        ).map { record ->
            if (record.deleted || record.storeId != storeId) {
                throw IllegalStateException(
                    "FIX65_SCOPE_RECORD_INVALID"
                )
            }
            JSONObject(record.payloadJson)
        }
    }

    /**
     * A null array fails, but an empty array passes because the loop never runs. Each entry must
     * be an object with a positive store_id and a scope-table count of 0 or 1.
     */
    private fun validateStores(stores: JSONArray?): Boolean {
        if (stores == null) return false
        for (position in 0 until stores.length()) {
            val item = stores.optJSONObject(position) ?: return false
            if (item.optLong("store_id") <= 0L) return false
            val rows = item.optJSONObject("tables")
                ?.optInt(SCOPE_TABLE, -1) ?: -1
            if (rows !in 0..1) return false
        }
        return true
    }

    /**
     * Also called by status on the stored policy, so manifests and runtime apply the same rules.
     */
    fun validatePolicy(policy: JSONObject?): Boolean {
        if (policy == null) return false
        if (policy.optString("contract") != CONTRACT ||
            policy.optString("stage") != STAGE ||
            policy.optInt("schema_version") != SCHEMA_VERSION
        ) {
            return false
        }
        if (policy.optString("source_bundle") != "R617-FIX18" ||
            policy.optString("scope_table") != SCOPE_TABLE
        ) {
            return false
        }
        if (policy.optString("migration_phase") != MIGRATION_PHASE ||
            policy.optBoolean("local_authority_merge_complete", true)
        ) {
            return false
        }
        val required = listOf(
            "exact_fix64_scope_binding_required",
            "signed_manifest_required",
            "atomic_bundle_commit_required",
            "read_only",
            "lossless_local_migration_required",
            "legacy_a5_advanced_local_journal_temporarily_retained",
            "local_data_core_runtime_authority",
            "fix48_exact_single_order_is_only_business_write_path",
            "fix53_is_only_sync_orchestrator"
        )
        // optBoolean defaults to false, so each required key must be present and true.
        if (required.any { key -> !policy.optBoolean(key) }) {
            return false
        }
        val forbidden = listOf(
            "legacy_local_history_delete_enabled",
            "legacy_pending_order_delete_enabled",
            "legacy_a5_advanced_local_journal_production_import_enabled",
            "legacy_a14_a18_network_client_enabled",
            "legacy_a19_a20_scheduler_enabled",
            "legacy_a31_live_replay_enabled",
            "device_archive_runtime_authority",
            "fix40_generic_executor_enabled",
            "new_api_endpoint_enabled",
            "schema_migration_required",
            "server_business_write_enabled",
            "production_capability_enabled_by_fix65",
            "batch_enabled_by_fix65",
            "automatic_sync_enabled_by_fix65"
        )
        // The default here is true, so leaving out a forbidden key rejects the policy just as
        // setting it true would.
        if (forbidden.any { key -> policy.optBoolean(key, true) }) {
            return false
        }
        return policy.optString("production_write_authority") ==
            "FIX48_EXACT_SINGLE_ORDER_ONLY"
    }

    /**
     * Uppercasing first keeps lowercase letters as letters rather than underscores. Trimming runs
     * before the 120-character cut, so a cut can still end in an underscore. Example: "bad scope!"
     * becomes "BAD_SCOPE_" and then "BAD_SCOPE". A message made only of punctuation trims to blank
     * and gets the default code.
     */
    private fun sanitize(value: String): String {
        return value.uppercase()
            .replace(Regex("""[^A-Z0-9_]"""), "_")
            .trim('_')
            .take(120)
            .ifBlank { "FIX65_RUNTIME_AUTHORITY_NOT_READY" }
    }
}
