/*
 * Decides whether a POS sync center may treat its local policy and per-store scope record as
 * ready. validateManifest and validateStoreManifest check incoming manifests against the fixed
 * policy values and per-store table revisions. status reads the single active policy record and
 * then requires UserPosCommercialIntentPolicyR617Fix60 to report ready. It then checks the one
 * scope record for the store against the device key descriptor and the verified snapshot, and
 * against a long list of exact flag values. Each failing require, check or error throws; status
 * catches it and returns a not-ready Status whose code is the sanitized exception message.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state, so every status call reads storage again.
 */
object UserPosSyncCenterPolicyR617Fix61 {
    const val STAGE = "R617-FIX61"
    const val RELEASE = "YOREN_APP_POS_SYNC_CENTER_INTEGRITY_R617_FIX61"
    const val CONTRACT = "yoren.app.local.pos_sync_center_policy.fix61.v1"
    const val SCOPE_TABLE = "yoren_pos_sync_center_policy_fix61"
    const val SCHEMA_VERSION = 61
    const val POLICY_TRANSPORT_DOMAIN = "pos_sync_center_policy"
    const val POLICY_CANONICAL_KEY = "fix61:pos_sync_center_policy"

    /**
     * Nine names whose count and order must match the projection's states array exactly.
     */
    private val states = listOf(
        "PENDING", "SENDING", "ACKED", "RETRY_WAIT", "LOST_ACK",
        "CONFLICT", "PERMANENT_FAIL", "AUTHORITY_BLOCKED", "CAPABILITY_BLOCKED"
    )

    fun validateManifest(manifest: JSONObject): Boolean {
        // A missing policy object or stores array comes back as null, so that side fails and the
        // whole result is false.
        return validatePolicy(manifest.optJSONObject("pos_sync_center_policy")) && validateStores(manifest.optJSONArray("stores"))
    }

    fun validateStoreManifest(manifest: JSONObject): Boolean {
        if (manifest.optLong("store_id", 0L) <= 0L) return false
        if (!validatePolicy(manifest.optJSONObject("pos_sync_center_policy"))) return false
        // A missing tables object or key gives -1, so revision 2 or absent both fail and only 0 or
        // 1 pass.
        val revision = manifest.optJSONObject("tables")?.optInt(SCOPE_TABLE, -1) ?: -1
        return revision in 0..1
    }

    fun validatePolicy(policy: JSONObject?): Boolean {
        if (policy == null) return false
        if (policy.optString("contract") != CONTRACT) return false
        if (policy.optString("stage") != STAGE || policy.optInt("schema_version") != SCHEMA_VERSION) return false
        if (policy.optString("source_bundle") != "R617-FIX18" || policy.optString("scope_table") != SCOPE_TABLE) return false
        val trueKeys = listOf(
            "exact_fix60_scope_binding_required",
            "signed_manifest_required",
            "atomic_bundle_commit_required",
            "read_only",
            "local_data_core_runtime_authority",
            "fix53_signed_get_policy_is_gate_authority",
            "fix61_must_not_override_fix53_gates",
            "fix48_exact_single_order_is_only_business_write_path",
            "head_of_line_barrier_required",
            "stop_on_first_uncertain_result",
            "lost_ack_exact_same_operation_replay_required",
            "attempt_intent_must_be_durable_before_network",
            "attempt_outcome_must_be_durable_after_network"
        )
        // optBoolean defaults to false here, so every listed key must be present and true.
        if (trueKeys.any { !policy.optBoolean(it) }) return false
        val falseKeys = listOf(
            "device_archive_runtime_authority",
            "server_business_write_enabled",
            "schema_migration_required",
            "new_sync_write_endpoint_enabled",
            "batch_write_endpoint_enabled",
            "automatic_sync_enabled_by_fix61",
            "fix40_generic_executor_enabled",
            "retired_a14_a18_production_import_client_enabled"
        )
        // The default of true makes a missing key fail, so every listed key must be present and
        // explicitly false.
        if (falseKeys.any { policy.optBoolean(it, true) }) return false
        return policy.optString("production_write_authority") == "FIX48_EXACT_SINGLE_ORDER_ONLY"
    }

    fun status(
        context: Context,
        userId: Long,
        storeId: Long,
        salePointId: Long
    ): Status {
        // require, check and error all throw with the quoted string as the message, and the catch
        // below turns that message into the returned code.
        return try {
            require(userId > 0L && storeId > 0L && salePointId > 0L) { "FIX61_SCOPE_INVALID" }
            // activePolicy returns null when the record is absent, duplicated or unparseable, and
            // validatePolicy(null) is false.
            check(validatePolicy(activePolicy(context, userId))) { "FIX61_POLICY_NOT_READY" }
            val intentStatus = UserPosCommercialIntentPolicyR617Fix60
                .status(context, userId, storeId, salePointId)
            check(intentStatus.ready) { "FIX61_FIX60_SCOPE_REQUIRED" }

            // activeRows has already enforced a count of 1, and singleOrNull also rejects an empty
            // or multi-item list from the fetch.
            val row = activeRows(context, userId, storeId).singleOrNull()
                ?: error("FIX61_EXACT_SCOPE_RECORD_REQUIRED")
            val descriptor = PosOfflineDeviceKeyStoreR617A2.descriptor(context)
            val snapshot = PosOfflineSnapshotStoreR617A5.verifiedPayload(context)
                ?: error("FIX61_A5_PAYLOAD_REQUIRED")
            check(snapshot.optString("installation_id") == descriptor.installationId) {
                "FIX61_INSTALLATION_BINDING_MISMATCH"
            }
            check(
                snapshot.optLong("user_id") == userId &&
                    snapshot.optLong("store_id") == storeId &&
                    snapshot.optLong("sale_point_id") == salePointId
            ) { "FIX61_A5_SCOPE_MISMATCH" }

            check(
                row.optLong("registered_by_user_id") == userId &&
                    row.optLong("store_id") == storeId &&
                    row.optLong("sale_point_id") == salePointId
            ) { "FIX61_LOCAL_SCOPE_MISMATCH" }
            // A device id of 0 fails even when the snapshot also has 0, because a positive id is
            // required first.
            check(
                row.optLong("server_device_id") > 0L &&
                    row.optLong("server_device_id") == snapshot.optLong("device_id")
            ) { "FIX61_DEVICE_BINDING_MISMATCH" }
            // An active device also needs app version code 670 and can_use_pos, while a pending
            // device passes without those two fields.
            val deviceReady = (
                row.optString("device_status") == "active" &&
                    row.optInt("app_version_code") == 670 &&
                    row.optBoolean("can_use_pos")
                ) || row.optString("device_status") == "pending"
            check(UserPosRuntimeScopeR617Fix57.validRuntimeReadBinding(row) && deviceReady) {
                "FIX61_ACTIVE_POS_DEVICE_REQUIRED"
            }
            check(
                UserPosRuntimeScopeR617Fix57.bindingAuthorityMatches(
                    row,
                    "ACTIVE_APP670_DEVICE_POS_ACTOR_AND_FIX60_SCOPE",
                    "PENDING_SHADOW_LEASE_APP670_DEVICE_POS_ACTOR_AND_FIX60_SCOPE"
                ) &&
                    row.optBoolean("read_only") &&
                    !row.optBoolean("server_business_write_enabled", true)
            ) { "FIX61_AUTHORITY_INVALID" }
            val revision = row.optString("authority_revision_sha256")
            // matches needs the whole string to fit, so it must be exactly 64 hex digits in either
            // case.
            check(revision.matches(Regex("[0-9a-fA-F]{64}"))) { "FIX61_AUTHORITY_REVISION_INVALID" }

            val projection = row.optJSONObject("projection") ?: error("FIX61_PROJECTION_REQUIRED")
            val projectedStates = projection.optJSONArray("states") ?: JSONArray()
            // The comparison depends on order: swapping SENDING and ACKED fails, and a missing
            // array compares length 0 against 9.
            check(projectedStates.length() == states.size && states.indices.all {
                projectedStates.optString(it) == states[it]
            }) { "FIX61_STATE_MODEL_INVALID" }
            val maxRows = projection.optInt("max_visible_rows")
            val staleSeconds = projection.optInt("stale_sending_seconds")
            val maxCodeChars = projection.optInt("max_last_code_chars")
            // These are exact values, not upper bounds, so a projection allowing 400 rows is
            // rejected too.
            check(
                maxRows == 500 &&
                    staleSeconds == 120 &&
                    maxCodeChars == 160
            ) { "FIX61_PROJECTION_LIMIT_INVALID" }
            check(
                projection.optBoolean("metadata_only") &&
                    !projection.optBoolean("business_payload_exposed", true) &&
                    projection.optBoolean("local_data_core_is_runtime_authority") &&
                    !projection.optBoolean("device_archive_is_runtime_authority", true)
            ) { "FIX61_PROJECTION_AUTHORITY_INVALID" }

            val actions = row.optJSONObject("manual_action_authority")
                ?: error("FIX61_ACTION_AUTHORITY_REQUIRED")
            listOf(
                "fix53_signed_get_refresh_required_before_attempt",
                "fix48_immutable_envelope_eligibility_required",
                "exact_head_operation_only",
                "retry_due_required",
                "network_required",
                "user_review_blocks_retry",
                "conflict_and_permanent_fail_block_retry",
                "single_action_calls_fix48_exactly_once",
                "batch_ui_may_follow_fix53_signed_gate_only",
                "automatic_ui_may_follow_fix53_signed_gate_and_kill_switch_only"
            ).forEach { key ->
                check(actions.optBoolean(key)) { "FIX61_ACTION_RULE_MISSING_${key.uppercase()}" }
            }
            check(!actions.optBoolean("force_skip_or_reorder_allowed", true)) {
                "FIX61_FORCE_SKIP_MUST_BE_OFF"
            }

            val lostAck = row.optJSONObject("lost_ack_authority")
                ?: error("FIX61_LOST_ACK_AUTHORITY_REQUIRED")
            val uncertainCodes = lostAck.optJSONArray("uncertain_code_prefixes") ?: JSONArray()
            // Exactly two prefixes are accepted, in this order, and any extra entry fails.
            check(uncertainCodes.length() == 2 &&
                uncertainCodes.optString(0) == "FIX48_IMPORT_TRANSPORT_UNCERTAIN" &&
                uncertainCodes.optString(1) == "FIX48_IMPORT_RESPONSE_UNCERTAIN"
            ) { "FIX61_UNCERTAIN_CODE_AUTHORITY_INVALID" }
            listOf(
                "exponential_backoff_required",
                "same_operation_before_later_sequence",
                "same_consumed_token_reuse_when_valid",
                "exact_server_replay_required",
                "new_order_on_replay_forbidden"
            ).forEach { key ->
                check(lostAck.optBoolean(key)) { "FIX61_LOST_ACK_RULE_MISSING_${key.uppercase()}" }
            }
            check(lostAck.optString("state") == "LOST_ACK") { "FIX61_LOST_ACK_STATE_INVALID" }

            val audit = row.optJSONObject("audit") ?: error("FIX61_AUDIT_REQUIRED")
            check(
                audit.optString("storage") == "ENCRYPTED_DEVICE_SECURITY_EVENT_LEDGER" &&
                    !audit.optBoolean("contains_business_payload", true) &&
                    audit.optBoolean("attempt_intent_before_network") &&
                    audit.optBoolean("attempt_outcome_after_network") &&
                    audit.optBoolean("attempt_id_required") &&
                    audit.optBoolean("operation_uuid_sha256_only") &&
                    audit.optBoolean("terminal_ack_receipt_verification_required")
            ) { "FIX61_AUDIT_AUTHORITY_INVALID" }
            val gates = row.optJSONObject("gate_authority") ?: error("FIX61_GATE_AUTHORITY_REQUIRED")
            check(
                gates.optString("source") == "FIX53_SIGNED_GET_ONLY" &&
                    !gates.optBoolean("fix61_can_enable_single", true) &&
                    !gates.optBoolean("fix61_can_enable_batch", true) &&
                    !gates.optBoolean("fix61_can_enable_automatic", true) &&
                    gates.optBoolean("auto_kill_switch_must_be_honored") &&
                    gates.optBoolean("live_certification_progression_must_be_honored")
            ) { "FIX61_GATE_AUTHORITY_INVALID" }
            val production = row.optJSONObject("production_capabilities")
                ?: error("FIX61_PRODUCTION_BOUNDARY_REQUIRED")
            check(
                production.optBoolean("fix48_simple_single_order_path") &&
                    !production.optBoolean("new_sync_write_endpoint", true) &&
                    !production.optBoolean("batch_write_endpoint", true) &&
                    !production.optBoolean("generic_executor", true) &&
                    !production.optBoolean("a14_a18_legacy_import", true) &&
                    !production.optBoolean("voucher_import", true) &&
                    !production.optBoolean("shipping_import", true) &&
                    !production.optBoolean("tracked_shared_stock_import", true)
            ) { "FIX61_PRODUCTION_BOUNDARY_INVALID" }

            // Once the checks pass the limits can only be 500, 120 and 160, so staleSendingMs is
            // 120 * 1000L = 120000.
            Status(
                ready = true,
                code = "FIX61_SYNC_CENTER_POLICY_READY",
                maxVisibleRows = maxRows,
                staleSendingMs = staleSeconds * 1000L,
                maxLastCodeChars = maxCodeChars,
                secureAttemptAudit = true
            )
        } catch (error: Throwable) {
            // Throwable also catches JSON parse failures and exceptions from the called stores; a
            // null message falls back to the generic not-ready code.
            Status(ready = false, code = sanitize(error.message ?: "FIX61_SYNC_CENTER_POLICY_NOT_READY"))
        }
    }

    /**
     * Returns null unless the domain holds exactly one active record that is not deleted, has
     * store id 0 and has the expected canonical key.
     */
    private fun activePolicy(context: Context, currentUserId: Long): JSONObject? {
        if (UserLocalDataCoreR617Fix18.activeRecordCount(
                context,
                currentUserId,
                POLICY_TRANSPORT_DOMAIN
            ) != 1L
        ) return null
        val record = UserLocalDataCoreR617Fix18.activeRecords(
            context,
            currentUserId,
            null,
            POLICY_TRANSPORT_DOMAIN,
            2
        ).singleOrNull() ?: return null
        if (
            record.deleted ||
            record.storeId != 0L ||
            record.canonicalKey != POLICY_CANONICAL_KEY
        ) return null
        // A malformed payload gives null instead of throwing, so status reports
        // FIX61_POLICY_NOT_READY.
        return runCatching { JSONObject(record.payloadJson) }.getOrNull()
    }

    private fun activeRows(
        context: Context,
        currentUserId: Long,
        storeId: Long
    ): List<JSONObject> {
        // Per-store domain, e.g. storeId 42 gives "store:42:yoren_pos_sync_center_policy_fix61".
        val domain = "store:$storeId:$SCOPE_TABLE"
        check(UserLocalDataCoreR617Fix18.activeRecordCount(
            context,
            currentUserId,
            domain
        ) == 1L) { "FIX61_SCOPE_COUNT_INVALID" }
        // Each record must be live and belong to the requested store; a bad payload throws
        // JSONException, which status turns into its code.
        return UserLocalDataCoreR617Fix18
            .activeRecords(context, currentUserId, null, domain, 2)
            .map { record ->
                check(!record.deleted && record.storeId == storeId) { "FIX61_SCOPE_RECORD_INVALID" }
                JSONObject(record.payloadJson)
            }
    }

    private fun validateStores(stores: JSONArray?): Boolean {
        stores ?: return false
        // An empty array passes, so a manifest with no stores is valid when its policy is.
        for (i in 0 until stores.length()) {
            // Any entry that is not an object makes the whole list invalid.
            val store = stores.optJSONObject(i) ?: return false
            if (store.optLong("store_id", 0L) <= 0L) return false
            val revision = store.optJSONObject("tables")
                ?.optInt(SCOPE_TABLE, -1) ?: -1
            if (revision !in 0..1) return false
        }
        return true
    }

    private fun sanitize(value: String): String {
        // Uppercases the text and turns every other character into an underscore, e.g. "Bad key-x"
        // becomes "BAD_KEY_X". Leading and trailing underscores are then trimmed and the result is
        // cut to 120 characters.
        return value.uppercase()
            .replace(Regex("[^A-Z0-9_]"), "_")
            .trim('_')
            .take(120)
            .ifBlank { "FIX61_SYNC_CENTER_POLICY_NOT_READY" }
    }

    /**
     * A not-ready result carries only ready and code; the other fields keep their zero or false
     * defaults.
     */
    data class Status(
        val ready: Boolean,
        val code: String,
        val maxVisibleRows: Int = 0,
        val staleSendingMs: Long = 0L,
        val maxLastCodeChars: Int = 0,
        val secureAttemptAudit: Boolean = false
    )
}
