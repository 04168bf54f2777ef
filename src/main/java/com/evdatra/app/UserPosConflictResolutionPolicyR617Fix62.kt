/*
 * Checks a locally stored policy for resolving point-of-sale sync conflicts and decides whether
 * one user, store and sale point may use it. The manifest validators test only JSON shape and
 * flags. status() reads the single active policy record and the single store-scoped row from
 * UserLocalDataCoreR617Fix18. It cross-checks them against the Fix61 status, the device key
 * descriptor and the verified A5 snapshot payload, then checks the row's taxonomy, error mapping,
 * draft rules and gate rules. Every require, check or error inside status becomes a not-ready
 * Status whose code is the sanitized failure message, and nothing is cached between calls.
 */
package com.evdatra.app

import android.content.Context
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object UserPosConflictResolutionPolicyR617Fix62 {
    const val STAGE = "R617-FIX62"
    const val RELEASE = "YOREN_APP_POS_CONFLICT_RESOLUTION_CENTER_R617_FIX62"
    const val SCHEMA_VERSION = 62
    const val CONTRACT = "yoren.app.local.pos_conflict_resolution_policy.fix62.v1"
    const val POLICY_TRANSPORT_DOMAIN = "pos_conflict_resolution_policy"
    const val POLICY_CANONICAL_KEY = "fix62:pos_conflict_resolution_policy"
    const val SCOPE_TABLE = "yoren_pos_conflict_resolution_policy_fix62"

    /**
     * Order matters here because status compares each conflict's action list position by position.
     * On success this map is returned as the actions. The eight keys include UNKNOWN, which has no
     * code in the seven-entry public error mapping that status checks.
     */
    val expectedTaxonomy: LinkedHashMap<String, List<String>> = linkedMapOf(
        "PRICE_CHANGED" to listOf("REPRICE_ON_SERVER_REQUIRED", "CANCEL_LOCAL_INTENT"),
        "PRODUCT_ARCHIVED" to listOf("REMOVE_PRODUCT_AND_REBUILD_REQUIRED", "CANCEL_LOCAL_INTENT"),
        "STOCK_MODE_CHANGED" to listOf("ONLINE_CHECKOUT_REQUIRED", "CANCEL_LOCAL_INTENT"),
        "STORE_PERMISSION_CHANGED" to listOf("REFRESH_ACCESS_REQUIRED"),
        "DUPLICATE" to listOf("VERIFY_EXISTING_ORDER_REQUIRED"),
        "DEVICE_USER_REVOKED" to listOf("REPROVISION_DEVICE_REQUIRED"),
        "CATALOG_CHANGED" to listOf("REFRESH_CATALOG_AND_REBUILD_REQUIRED"),
        "UNKNOWN" to listOf("SUPPORT_REVIEW_REQUIRED")
    )

    /**
     * ready is true only when every check in status passed. On failure only code is set, and the
     * other fields keep their defaults of false, an empty string and an empty map.
     */
    data class Status(
        val ready: Boolean,
        val code: String,
        val canRecordManagerDraft: Boolean = false,
        val roleCode: String = "",
        val actions: Map<String, List<String>> = emptyMap()
    )

    /**
     * Both parts must pass, so a manifest without a stores array is rejected even when its policy
     * is valid.
     */
    fun validateManifest(manifest: JSONObject): Boolean {
        return validatePolicy(manifest.optJSONObject("pos_conflict_resolution_policy")) &&
            validateStores(manifest.optJSONArray("stores"))
    }

    /**
     * A missing tables object or a missing scope-table key yields -1 and fails. Only a count of 0
     * or 1 is accepted.
     */
    fun validateStoreManifest(manifest: JSONObject): Boolean {
        if (manifest.optLong("store_id") <= 0L ||
            !validatePolicy(manifest.optJSONObject("pos_conflict_resolution_policy"))
        ) {
            return false
        }
        val count = manifest.optJSONObject("tables")
            ?.optInt(SCOPE_TABLE, -1) ?: -1
        return count in 0..1
    }

    /**
     * optString returns an empty string and optInt returns 0 for absent keys, so a policy missing
     * any of these fields is rejected.
     */
    fun validatePolicy(policy: JSONObject?): Boolean {
        if (policy == null ||
            policy.optString("contract") != CONTRACT ||
            policy.optString("stage") != STAGE ||
            policy.optInt("schema_version") != SCHEMA_VERSION ||
            policy.optString("source_bundle") != "R617-FIX18" ||
            policy.optString("scope_table") != SCOPE_TABLE
        ) return false
        // Each flag must be present and true; optBoolean defaults to false, so an absent key
        // rejects the policy.
        if (listOf(
                "exact_fix61_scope_binding_required",
                "signed_manifest_required",
                "atomic_bundle_commit_required",
                "read_only",
                "local_data_core_runtime_authority",
                "encrypted_local_resolution_draft_enabled",
                "append_only_security_audit_required",
                "manager_actor_binding_required",
                "current_conflict_fingerprint_required",
                "fix48_exact_single_order_is_only_business_write_path"
            ).any { !policy.optBoolean(it) }
        ) return false
        // These flags must be present and explicitly false: the default of true makes an absent
        // key count as enabled.
        if (listOf(
                "device_archive_runtime_authority",
                "server_resolution_apply_enabled",
                "local_order_mutation_enabled",
                "queue_skip_enabled",
                "retry_unblock_enabled",
                "new_conflict_write_endpoint_enabled",
                "schema_migration_required",
                "production_import_enabled_by_fix62",
                "batch_enabled_by_fix62",
                "automatic_sync_enabled_by_fix62",
                "fix40_generic_executor_enabled",
                "retired_a14_a18_production_import_client_enabled"
            ).any { policy.optBoolean(it, true) }
        ) return false
        return policy.optString("production_write_authority") ==
            "FIX48_EXACT_SINGLE_ORDER_ONLY"
    }

    /**
     * The checks run in a fixed order, and the first failing one decides the returned code. For
     * example, storeId 0 makes require throw with message FIX62_SCOPE_INVALID, which getOrElse
     * turns into Status(false, "FIX62_SCOPE_INVALID").
     */
    fun status(
        context: Context,
        userId: Long,
        storeId: Long,
        salePointId: Long
    ): Status {
        return runCatching {
            require(
                userId > 0L &&
                    storeId > 0L &&
                    salePointId > 0L
            ) { "FIX62_SCOPE_INVALID" }
            val policy = activePolicy(context, userId)
            check(
                validatePolicy(policy)
            ) { "FIX62_POLICY_NOT_READY" }
            // Fix61 must report ready before the scope row is read. Its own failure code is not
            // passed on and is replaced by FIX62_FIX61_SCOPE_REQUIRED.
            val fix61 = UserPosSyncCenterPolicyR617Fix61.status(
                context,
                userId,
                storeId,
                salePointId
            )
            check(fix61.ready) {
                "FIX62_FIX61_SCOPE_REQUIRED"
            }
            val rows = activeRows(context, userId, storeId)
            // activeRows has already required an active count of exactly 1. singleOrNull also
            // rejects the case where the fetch, capped at 2, returns zero or two rows.
            val row = rows.singleOrNull() ?: error(
                "FIX62_EXACT_SCOPE_RECORD_REQUIRED"
            )
            val deviceDescriptor = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
            val payload = PosOfflineSnapshotStoreR617A5
                .verifiedPayload(context) ?: error(
                    "FIX62_A5_PAYLOAD_REQUIRED"
                )
            // The snapshot must come from this installation: its installation_id must equal the
            // one in the local device key descriptor.
            check(payload.optString("installation_id") == deviceDescriptor.installationId) {
                "FIX62_INSTALLATION_BINDING_MISMATCH"
            }
            check(
                payload.optLong("user_id") == userId &&
                    payload.optLong("store_id") == storeId &&
                    payload.optLong("sale_point_id") == salePointId
            ) {
                "FIX62_A5_SCOPE_MISMATCH"
            }
            check(
                row.optLong("registered_by_user_id") == userId &&
                    row.optLong("store_id") == storeId &&
                    row.optLong("sale_point_id") == salePointId
            ) {
                "FIX62_LOCAL_SCOPE_MISMATCH"
            }
            // A device id of 0 or less fails even if the payload carries the same value.
            check(
                row.optLong("server_device_id") > 0L &&
                    row.optLong("server_device_id") == payload.optLong("device_id")
            ) {
                "FIX62_DEVICE_BINDING_MISMATCH"
            }
            // An active device is accepted only with app_version_code 670 and can_use_pos true. A
            // pending device skips those two checks, but both states still need a valid Fix57
            // runtime read binding.
            val localAppVersionAccepted = row.optString("device_status") == "active" &&
                row.optInt("app_version_code") == 670 &&
                row.optBoolean("can_use_pos")
            check(
                UserPosRuntimeScopeR617Fix57.validRuntimeReadBinding(row) &&
                    (
                        localAppVersionAccepted ||
                            row.optString("device_status") == "pending"
                        )
            ) {
                "FIX62_ACTIVE_POS_DEVICE_REQUIRED"
            }
            check(
                UserPosRuntimeScopeR617Fix57.bindingAuthorityMatches(
                    row,
                    "ACTIVE_APP670_DEVICE_POS_ACTOR_AND_FIX61_SCOPE",
                    "PENDING_SHADOW_LEASE_APP670_DEVICE_POS_ACTOR_AND_FIX61_SCOPE"
                ) &&
                    row.optString("production_write_authority") ==
                    "FIX48_EXACT_SINGLE_ORDER_ONLY"
            ) {
                "FIX62_AUTHORITY_INVALID"
            }
            // server_business_write_enabled defaults to true when absent, so the row must state
            // false explicitly.
            check(
                row.optBoolean("read_only") &&
                    !row.optBoolean("server_business_write_enabled", true)
            ) {
                "FIX62_READ_ONLY_REQUIRED"
            }
            val authorityRevision = row.optString("authority_revision_sha256")
            // The value must be exactly 64 hex characters in either case. A 63-character value or
            // one containing a non-hex character fails.
            check(authorityRevision.matches(Regex("[0-9a-fA-F]{64}"))) {
                "FIX62_AUTHORITY_REVISION_INVALID"
            }
            val taxonomy = row.optJSONObject("conflict_taxonomy") ?: error(
                "FIX62_TAXONOMY_REQUIRED"
            )
            // Each array must match in length, content and order. A PRICE_CHANGED array of
            // ["CANCEL_LOCAL_INTENT", "REPRICE_ON_SERVER_REQUIRED"] fails even though it holds the
            // right members.
            expectedTaxonomy.forEach { (conflict, allowed) ->
                val actions = taxonomy.optJSONArray(conflict) ?: error(
                    "FIX62_TAXONOMY_${conflict}_MISSING"
                )
                check(
                    actions.length() == allowed.size &&
                        allowed.indices.all { index ->
                            actions.optString(index) == allowed[index]
                        }
                ) { "FIX62_TAXONOMY_${conflict}_INVALID" }
            }
            // Every expected key has already been found, so an equal key count means the row has
            // no extra conflict keys.
            val exactTaxonomy = taxonomy.length() == expectedTaxonomy.size
            check(exactTaxonomy) { "FIX62_TAXONOMY_NOT_EXACT" }
            val mapping = row.optJSONObject(
                "public_error_mapping"
            ) ?: error("FIX62_ERROR_MAPPING_REQUIRED")
            val expectedCodes = mapOf(
                "FIX48_CONFLICT_PRICE_CHANGED" to "PRICE_CHANGED",
                "FIX48_CONFLICT_PRODUCT_ARCHIVED" to "PRODUCT_ARCHIVED",
                "FIX48_CONFLICT_STOCK_MODE_CHANGED" to "STOCK_MODE_CHANGED",
                "FIX48_CONFLICT_STORE_PERMISSION_CHANGED" to "STORE_PERMISSION_CHANGED",
                "FIX48_CONFLICT_DUPLICATE" to "DUPLICATE",
                "FIX48_CONFLICT_DEVICE_USER_REVOKED" to "DEVICE_USER_REVOKED",
                "FIX48_CONFLICT_CATALOG_CHANGED" to "CATALOG_CHANGED"
            )
            // All seven codes must map to the listed conflicts, and the equal length check rules
            // out any extra code.
            val exactErrorMapping = mapping.length() == expectedCodes.size &&
                expectedCodes.all { (code, conflict) ->
                    mapping.optString(code) == conflict
                }
            check(exactErrorMapping) { "FIX62_ERROR_MAPPING_INVALID" }
            val draftAuthority = row.optJSONObject("resolution_draft_authority")
                ?: error("FIX62_DRAFT_AUTHORITY_REQUIRED")
            check(
                draftAuthority.optString("storage") ==
                    "ENCRYPTED_DEVICE_LOCAL_ONLY" &&
                    draftAuthority.optString("state") == "PENDING_SERVER_REVALIDATION"
            ) { "FIX62_DRAFT_STORAGE_INVALID" }
            // Each rule must be true. The error code adds the upper-cased rule name, for example
            // FIX62_DRAFT_RULE_MISSING_APPEND_ONLY_SECURITY_AUDIT.
            listOf(
                "append_only_security_audit",
                "manager_actor_binding_required",
                "operation_uuid_sha256_only_in_audit",
                "current_conflict_fingerprint_required",
                "supersedes_previous_draft_by_hash"
            ).forEach { rule ->
                check(draftAuthority.optBoolean(rule)) {
                    "FIX62_DRAFT_RULE_MISSING_${rule.uppercase(Locale.ROOT)}"
                }
            }
            // Each boundary must be present and false; an absent key counts as true and fails.
            listOf(
                "business_payload_in_audit",
                "execution_enabled",
                "server_apply_enabled",
                "local_order_mutation_enabled",
                "queue_skip_enabled",
                "retry_unblock_enabled",
                "production_import_enabled"
            ).forEach { boundary ->
                check(!draftAuthority.optBoolean(boundary, true)) {
                    "FIX62_DRAFT_BOUNDARY_INVALID_${boundary.uppercase(Locale.ROOT)}"
                }
            }
            val gateAuthority = row.optJSONObject(
                "gate_authority"
            ) ?: error("FIX62_GATE_AUTHORITY_REQUIRED")
            // The three fix62_can_enable flags must be explicitly false, while
            // auto_kill_switch_must_be_honored must be explicitly true.
            check(
                gateAuthority.optString("source") == "FIX53_SIGNED_GET_ONLY" &&
                    !gateAuthority.optBoolean("fix62_can_enable_single", true) &&
                    !gateAuthority.optBoolean("fix62_can_enable_batch", true) &&
                    !gateAuthority.optBoolean("fix62_can_enable_automatic", true) &&
                    gateAuthority.optBoolean("auto_kill_switch_must_be_honored")
            ) { "FIX62_GATE_AUTHORITY_INVALID" }
            // actions is the constant expectedTaxonomy rather than the row's copy, which the row
            // has already been shown to match. canRecordManagerDraft is false when the key is
            // absent.
            Status(
                true,
                "FIX62_CONFLICT_RESOLUTION_POLICY_READY",
                canRecordManagerDraft = row.optBoolean("can_record_manager_resolution_draft"),
                roleCode = row.optString("role_code"),
                actions = expectedTaxonomy
            )
        }.getOrElse { error ->
            Status(
                false,
                sanitize(error.message ?: "FIX62_CONFLICT_RESOLUTION_POLICY_NOT_READY")
            )
        }
    }

    /**
     * Returns null unless exactly one record is active. The fetch is capped at 2 so that
     * singleOrNull can still detect a second record.
     */
    private fun activePolicy(context: Context, userId: Long): JSONObject? {
        if (UserLocalDataCoreR617Fix18.activeRecordCount(
                context,
                userId,
                POLICY_TRANSPORT_DOMAIN
            ) != 1L
        ) {
            return null
        }
        val records = UserLocalDataCoreR617Fix18.activeRecords(
            context,
            userId,
            transportDomain = POLICY_TRANSPORT_DOMAIN,
            limit = 2
        )
        val record = records.singleOrNull() ?: return null
        // The policy must be a global record with storeId 0, not deleted, and under the fixed
        // canonical key. A payload that fails to parse gives null, which validatePolicy rejects.
        return record.takeIf {
            !it.deleted &&
                it.storeId == 0L &&
                it.canonicalKey == POLICY_CANONICAL_KEY
        }?.let { runCatching { JSONObject(it.payloadJson) }.getOrNull() }
    }

    private fun activeRows(context: Context, userId: Long, storeId: Long): List<JSONObject> {
        // For example, storeId 42 gives the domain
        // store:42:yoren_pos_conflict_resolution_policy_fix62.
        val domain = "store:$storeId:$SCOPE_TABLE"
        check(
            UserLocalDataCoreR617Fix18.activeRecordCount(
                context,
                userId,
                domain
            ) == 1L
        ) { "FIX62_SCOPE_COUNT_INVALID" }
        val records = UserLocalDataCoreR617Fix18.activeRecords(
            context,
            userId,
            transportDomain = domain,
            limit = 2
        )
        // A deleted record or one from another store throws. So does a payload that isn't valid
        // JSON, and status catches all of these.
        return records.map { record ->
            check(!record.deleted && record.storeId == storeId) {
                "FIX62_SCOPE_RECORD_INVALID"
            }
            JSONObject(record.payloadJson)
        }
    }

    /**
     * An empty array passes because the loop never runs. A non-object entry, a non-positive
     * store_id or a scope-table count outside 0..1 fails the whole array.
     */
    private fun validateStores(stores: JSONArray?): Boolean {
        if (stores == null) return false
        for (index in 0 until stores.length()) {
            val store = stores.optJSONObject(index) ?: return false
            if (store.optLong("store_id") <= 0L) return false
            val count = store.optJSONObject("tables")
                ?.optInt(SCOPE_TABLE, -1) ?: -1
            if (count !in 0..1) return false
        }
        return true
    }

    /**
     * Upper-cases the message, turns every character other than A-Z, 0-9 and underscore into an
     * underscore, trims underscores from both ends and caps the result at 120 characters. A
     * message made only of symbols becomes blank and gets the default code.
     */
    private fun sanitize(value: String): String {
        val code = value.uppercase(Locale.ROOT)
            .replace(Regex("[^A-Z0-9_]"), "_")
            .trim('_')
            .take(120)
        return code.ifBlank { "FIX62_CONFLICT_RESOLUTION_POLICY_NOT_READY" }
    }
}
