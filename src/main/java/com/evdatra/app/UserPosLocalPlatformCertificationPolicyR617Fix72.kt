/*
 * Decides whether this device may treat a stored certification policy and a per-store scope record
 * as ready, by comparing them to fixed expected values. validateManifest and validateStoreManifest
 * check incoming JSON manifests and share validatePolicy. status() runs its steps in order: it
 * checks the ids, then the single active policy record, then the Fix71 recovery status. It then
 * loads the single store-scoped row and the A5 verified payload and checks the row field by field.
 * Any failed require, check or error throws, and the catch turns the message into a sanitized code
 * on a not-ready Status.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object UserPosLocalPlatformCertificationPolicyR617Fix72 {
    const val CONTRACT = "yoren.app.local.pos_local_platform_certification.fix72.v1"
    const val STAGE = "R617-FIX72"
    const val SCHEMA_VERSION = 72
    const val RELEASE = "YOREN_APP_POS_LOCAL_PLATFORM_CERTIFICATION_R617_FIX72"
    const val POLICY_TRANSPORT_DOMAIN = "pos_local_platform_certification"
    /**
     * Evaluates to "fix72:pos_local_platform_certification", and activePolicy accepts only a
     * record carrying exactly this key.
     */
    const val POLICY_CANONICAL_KEY = "fix72:$POLICY_TRANSPORT_DOMAIN"
    /**
     * Serves both as the key under a manifest's "tables" object and as the suffix of the per-store
     * domain used by activeRows.
     */
    const val SCOPE_TABLE = "yoren_pos_local_platform_certification_fix72"
    const val FREEZE_PHASE = "PHASE8_LOCAL_PLATFORM_FINAL_SOURCE_DETERMINISTIC_CERTIFICATION_FREEZE"
    const val CURRENT_AUTHORITY = "ENCRYPTED_A5_JOURNAL"
    const val CANDIDATE_AUTHORITY = "LOCAL_DATA_CORE_FIX67_VERIFIED_CANONICAL_MODEL"
    const val CUTOVER_SURFACE = "POS_LOCAL_ORDER_HISTORY_DISPLAY_ONLY"

    /**
     * A failed status fills only ready and code, so the ids stay 0 and the revision and evidence
     * strings stay empty.
     */
    data class Status(
        val ready: Boolean,
        val code: String,
        val storeId: Long = 0L,
        val salePointId: Long = 0L,
        val certificationRevisionSha256: String = "",
        val deviceEvidenceStatus: String = ""
    )

    fun validateManifest(manifest: JSONObject): Boolean {
        return validatePolicy(manifest.optJSONObject("pos_local_platform_certification")) &&
            validateStores(manifest.optJSONArray("stores"))
    }

    fun validateStoreManifest(manifest: JSONObject): Boolean {
        // The -1 default means a missing table entry fails. A missing "tables" object yields null,
        // and null is never in 0..1.
        return manifest.optLong("store_id") > 0L &&
            validatePolicy(manifest.optJSONObject("pos_local_platform_certification")) &&
            manifest.optJSONObject("tables")?.optInt(SCOPE_TABLE, -1) in 0..1
    }

    fun validatePolicy(policy: JSONObject?): Boolean {
        if (policy == null ||
            policy.optString("contract") != CONTRACT ||
            policy.optString("stage") != STAGE ||
            policy.optInt("schema_version") != SCHEMA_VERSION ||
            policy.optString("source_bundle") != "R617-FIX18" ||
            policy.optString("scope_table") != SCOPE_TABLE ||
            policy.optString("freeze_phase") != FREEZE_PHASE ||
            policy.optString("current_runtime_authority") != CURRENT_AUTHORITY ||
            policy.optString("candidate_runtime_authority") != CANDIDATE_AUTHORITY ||
            policy.optString("cutover_surface") != CUTOVER_SURFACE
        ) return false
        // optBoolean defaults to false, so each of these flags must be present and explicitly
        // true.
        listOf(
            "signed_manifest_required", "atomic_bundle_commit_required", "read_only",
            "fix68_oracle_preserved", "fix69_shadow_preserved", "fix70_display_cutover_preserved",
            "fix71_recovery_preserved", "source_deterministic_certification_required",
            "device_runtime_evidence_separate", "device_evidence_must_not_be_fabricated",
            "fix48_exact_single_order_is_only_business_write_path",
            "fix53_is_only_sync_orchestrator", "auto_kill_switch_must_be_honored"
        ).forEach { if (!policy.optBoolean(it)) return false }
        // The default here is true, so a missing key counts as enabled and rejects the policy.
        // Only an explicit false passes.
        listOf(
            "fix72_local_schema_migration_added", "server_schema_migration_required",
            "new_api_endpoint_enabled", "server_business_write_enabled",
            "automatic_cutover_enabled", "local_authority_merge_complete",
            "production_gate_change_enabled", "production_certification_change_enabled",
            "batch_enabled_by_fix72", "automatic_sync_enabled_by_fix72",
            "voucher_production_import_enabled", "tracked_shared_stock_offline_enabled"
        ).forEach { if (policy.optBoolean(it, true)) return false }
        return policy.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY" &&
            policy.optString("device_evidence_status") == "NOT_VERIFIED_BY_SOURCE_GATE"
    }

    fun status(context: Context, userId: Long, storeId: Long, salePointId: Long): Status = try {
        // require, check and error all throw with the given message, and the catch below reuses
        // that message as the status code.
        require(userId > 0 && storeId > 0 && salePointId > 0) { "FIX72_SCOPE_INVALID" }
        check(validatePolicy(activePolicy(context, userId))) { "FIX72_POLICY_NOT_READY" }
        val recovery = UserPosRuntimeRecoveryPolicyR617Fix71.status(context, userId, storeId, salePointId)
        check(recovery.ready) { "FIX72_FIX71_POLICY_REQUIRED" }
        // activeRows already demands a count of one, and singleOrNull additionally rejects a
        // record list of any other length.
        val row = activeRows(context, userId, storeId).singleOrNull() ?: error("FIX72_EXACT_SCOPE_RECORD_REQUIRED")
        val a5 = PosOfflineSnapshotStoreR617A5.verifiedPayload(context) ?: error("FIX72_A5_BINDING_REQUIRED")
        check(row.optLong("registered_by_user_id") == userId &&
            row.optLong("store_id") == storeId &&
            row.optLong("sale_point_id") == salePointId
        ) { "FIX72_SCOPE_MISMATCH" }
        // Ties the scope record to the offline snapshot: the row's device id must be positive and
        // equal the A5 payload's device_id.
        check(row.optLong("server_device_id") > 0L &&
            row.optLong("server_device_id") == a5.optLong("device_id")
        ) { "FIX72_DEVICE_BINDING_MISMATCH" }
        // The runtime read binding is required for both active and pending devices
        check(
            UserPosRuntimeScopeR617Fix57.validRuntimeReadBinding(row) &&
                ((row.optString("device_status") == "active" &&
                    row.optInt("app_version_code") == 670 && row.optBoolean("can_use_pos")) ||
                    row.optString("device_status") == "pending")
        ) { "FIX72_ACTIVE_APP670_DEVICE_REQUIRED" }
        check(row.optString("current_runtime_authority") == CURRENT_AUTHORITY &&
            row.optString("candidate_runtime_authority") == CANDIDATE_AUTHORITY &&
            row.optString("cutover_surface") == CUTOVER_SURFACE
        ) { "FIX72_RUNTIME_AUTHORITY_INVALID" }
        // server_business_write_enabled defaults to true, so the row must state false explicitly.
        check(row.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY" &&
            row.optBoolean("read_only") && !row.optBoolean("server_business_write_enabled", true)
        ) { "FIX72_WRITE_AUTHORITY_INVALID" }
        // Lowercasing first lets uppercase hex pass, and the value returned in Status is the
        // lowercased form. Sixty-four hex characters match a SHA-256 digest.
        val revision = row.optString("certification_revision_sha256").lowercase()
        check(Regex("[0-9a-f]{64}").matches(revision)) { "FIX72_REVISION_INVALID" }
        val matrix = row.optJSONObject("certification_matrix") ?: error("FIX72_MATRIX_REQUIRED")
        // A failing entry names itself in the code, for example "network_flap_retry" gives
        // "FIX72_MATRIX_NETWORK_FLAP_RETRY_INVALID".
        listOf(
            "online_baseline", "offline_baseline", "online_to_offline", "offline_to_online_reconnect",
            "network_flap_retry", "process_kill_restart_contract", "device_reboot_recovery_contract",
            "clock_change_5day_authority", "large_history_pagination", "duplicate_retry_idempotency",
            "lost_ack_recovery", "logout_login_scope_transition", "receipt_order_success_print_continuity",
            "fix69_shadow_rules", "fix70_cutover_immediate_rollback", "fix71_recovery_fallback",
            "no_write_authority_expansion", "no_batch_auto_activation"
        ).forEach { key ->
            check(matrix.optString(key) == "SOURCE_DETERMINISTIC_CERTIFIED") {
                "FIX72_MATRIX_${key.uppercase()}_INVALID"
            }
        }
        check(row.optString("device_evidence_status") == "NOT_VERIFIED_BY_SOURCE_GATE") {
            "FIX72_DEVICE_EVIDENCE_STATUS_INVALID"
        }
        Status(true, "FIX72_LOCAL_PLATFORM_SOURCE_FREEZE_READY", storeId, salePointId, revision, "NOT_VERIFIED_BY_SOURCE_GATE")
    } catch (error: Throwable) {
        // A throwable without a message falls back to the generic not-ready code.
        Status(false, sanitize(error.message ?: "FIX72_POLICY_NOT_READY"))
    }

    private fun activePolicy(context: Context, userId: Long): JSONObject? {
        // The count must be exactly 1 before fetching. The fetch limit of 2 makes any extra record
        // turn singleOrNull into null.
        if (UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, POLICY_TRANSPORT_DOMAIN) != 1L) return null
        val record = UserLocalDataCoreR617Fix18
            .activeRecords(context, userId, null, POLICY_TRANSPORT_DOMAIN, 2)
            .singleOrNull() ?: return null
        // The record must be undeleted, carry the canonical key and have storeId 0. Unparsable
        // JSON becomes null, which validatePolicy then rejects.
        return record.takeIf { !it.deleted && it.canonicalKey == POLICY_CANONICAL_KEY && it.storeId == 0L }
            ?.runCatching { JSONObject(payloadJson) }?.getOrNull()
    }

    private fun activeRows(context: Context, userId: Long, storeId: Long): List<JSONObject> {
        // For storeId 5 this is "store:5:yoren_pos_local_platform_certification_fix72".
        val domain = "store:$storeId:$SCOPE_TABLE"
        check(UserLocalDataCoreR617Fix18.activeRecordCount(context, userId, domain) == 1L) {
            "FIX72_SCOPE_COUNT_INVALID"
        }
        return UserLocalDataCoreR617Fix18.activeRecords(context, userId, null, domain, 2).map { record ->
            check(!record.deleted && record.storeId == storeId)
            // A malformed payload throws from the JSONObject constructor, and status() reports
            // that exception's sanitized message.
            JSONObject(record.payloadJson)
        }
    }

    /**
     * A missing array fails, but an empty array passes because all() is true when there are no
     * elements.
     */
    private fun validateStores(stores: JSONArray?): Boolean {
        if (stores == null) return false
        return (0 until stores.length()).all { index ->
            val store = stores.optJSONObject(index) ?: return@all false
            store.optLong("store_id") > 0L &&
                store.optJSONObject("tables")?.optInt(SCOPE_TABLE, -1) in 0..1
        }
    }

    /**
     * Uppercases the text, replaces anything outside A-Z, 0-9 and underscore, trims edge
     * underscores and caps it at 120 characters. An input that reduces to nothing falls back to
     * the generic code.
     */
    private fun sanitize(value: String): String = value.uppercase()
        .replace(Regex("[^A-Z0-9_]"), "_")
        .trim('_')
        .take(120)
        .ifBlank { "FIX72_POLICY_NOT_READY" }
}
