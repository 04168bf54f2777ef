/*
 * Builds a per-user status view of the offline POS sync queue and decides, row by row, which sync
 * action the UI may offer. snapshot gathers a policy gate, supervisor status, a verified offline
 * payload that fixes the store scope, the sync-center policy and the queued rows, and captures one
 * clock value for all of them. For each row, resolveState reconciles local ack fields, supervisor
 * operation status and any stored verified import result into a state token and an integrity code.
 * action then combines that state with scope, head position, network, gate and retry timing into
 * an action code and a label. The items feed the Snapshot counters and a queue-health verdict
 * taken from the head row, and Snapshot.toJson serializes everything through the private per-item
 * toJson.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

object UserPosSyncCenterR617Fix61 {
    /**
     * STAGE, CONTRACT and RELEASE are used here only as fixed values in every Snapshot.toJson
     * output.
     */
    const val STAGE: String = "R617-FIX61"
    const val CONTRACT: String = "yoren.pos.sync_center.fix61.v1"
    const val RELEASE: String = "YOREN_APP_POS_SYNC_CENTER_INTEGRITY_R617_FIX61"
    /**
     * Written unchanged into every snapshot JSON, next to literal true/false flags that do not
     * depend on any input.
     */
    const val SINGLE_ORDER_WRITE_PATH: String = "FIX48_ONLY"

    /**
     * One classified queue row. state, actionCode and integrityCode come from resolveState and
     * action; canSync is true only when actionCode starts with "READY_", and uncertain is true
     * only when state is LOST_ACK.
     */
    data class Item(
        val operationUuid: String,
        val deviceSequence: Long,
        val storeId: Long,
        val offlineOrderCode: String,
        val totalMinor: Long,
        val state: String,
        val stateLabel: String,
        val attemptCount: Int,
        val lastCode: String,
        val createdWallMs: Long,
        val lastAttemptMs: Long,
        val updatedAtMs: Long,
        val nextRetryMs: Long,
        val lastAckServerEpoch: Long,
        val transportState: String,
        val ackState: String,
        val fix48Eligible: Boolean,
        val eligibilityCode: String,
        val eligibilityLabel: String,
        val canSync: Boolean,
        val isHead: Boolean,
        val retryDue: Boolean,
        val actionCode: String,
        val actionLabel: String,
        val integrityCode: String,
        val uncertain: Boolean
    )

    /**
     * Mixes persisted totals (pending, acked, total) with counts taken over the fetched items,
     * which cover at most the clamped row limit.
     */
    data class Snapshot(
        val ok: Boolean,
        val code: String,
        val networkAvailable: Boolean,
        val policyReady: Boolean,
        val syncCenterPolicyReady: Boolean,
        val single: Boolean,
        val batch: Boolean,
        val automatic: Boolean,
        val killSwitch: Boolean,
        val singleCertified: Boolean,
        val batchCertified: Boolean,
        val maxBatch: Int,
        val maxAuto: Int,
        val total: Int,
        val pending: Int,
        val sending: Int,
        val acked: Int,
        val retry: Int,
        val lostAck: Int,
        val conflict: Int,
        val permanentFail: Int,
        val authorityBlocked: Int,
        val eligibilityBlocked: Int,
        val lastSyncMs: Long,
        val lastRunMs: Long,
        val lastAttemptMs: Long,
        val nextRetryMs: Long,
        val gateVerifiedAtMs: Long,
        val gateIssuedServerEpoch: Long,
        val gateGeneration: Long,
        val gateAgeMs: Long,
        val supervisorState: String,
        val supervisorCode: String,
        val queueHealth: String,
        val headBlockerCode: String,
        val items: List<Item>
    ) {
        // Items are serialized in list order, so the JSON keeps the order of the rows that
        // snapshot fetched.
        fun toJson(): JSONObject = JSONObject()
            .put("ok", ok)
            .put("code", code)
            .put("release", RELEASE)
            .put("stage", STAGE)
            .put("contract", CONTRACT)
            .put("network_available", networkAvailable)
            .put("policy_ready", policyReady)
            .put("sync_center_policy_ready", syncCenterPolicyReady)
            .put("single_enabled", single)
            .put("batch_enabled", batch)
            .put("automatic_enabled", automatic)
            .put("auto_kill_switch_on", killSwitch)
            .put("single_certified", singleCertified)
            .put("batch_certified", batchCertified)
            .put("max_batch_orders", maxBatch)
            .put("max_auto_orders", maxAuto)
            .put("total", total)
            .put("pending", pending)
            .put("sending", sending)
            .put("acked", acked)
            .put("retry", retry)
            .put("lost_ack", lostAck)
            .put("conflict", conflict)
            .put("permanent_fail", permanentFail)
            .put("authority_blocked", authorityBlocked)
            .put("eligibility_blocked", eligibilityBlocked)
            .put("last_sync_ms", lastSyncMs)
            .put("last_run_ms", lastRunMs)
            .put("last_attempt_ms", lastAttemptMs)
            .put("next_retry_ms", nextRetryMs)
            .put("gate_verified_at_ms", gateVerifiedAtMs)
            .put("gate_issued_server_epoch", gateIssuedServerEpoch)
            .put("gate_generation", gateGeneration)
            .put("gate_age_ms", gateAgeMs)
            .put("supervisor_state", supervisorState)
            .put("supervisor_code", supervisorCode)
            .put("queue_health", queueHealth)
            .put("head_blocker_code", headBlockerCode)
            .put("single_order_write_path", SINGLE_ORDER_WRITE_PATH)
            .put("batch_write_endpoint_installed", false)
            .put("device_archive_business_authority", false)
            .put("local_data_core_runtime_authority", true)
            .put("business_payload_exposed", false)
            .put("items", JSONArray().apply { items.forEach { put(UserPosSyncCenterR617Fix61.toJson(it)) } })
    }

    /**
     * Rejects userId <= 0 with IllegalArgumentException before any store is read.
     */
    fun snapshot(context: Context, userId: Long, limit: Int = 500): Snapshot {
        if (userId <= 0L) throw IllegalArgumentException("FIX61_USER_INVALID")
        val app = context.applicationContext
        // Captured once so that retry-due, stale-sending and gate-age checks for every row use the
        // same instant.
        val now = System.currentTimeMillis()
        val gate = UserPosFinalSyncPolicyR617Fix53.gate(app, userId)
        val verification = UserPosFinalSyncPolicyR617Fix53.verification(app, userId)
        val supervisor = UserPosFinalSyncSupervisorR617Fix53.status(app)
        val a5 = PosOfflineSnapshotStoreR617A5.verifiedPayload(app)
        // Without a verified payload the policy is a not-ready Status, so the snapshot code
        // becomes FIX61_A5_PAYLOAD_REQUIRED and every row's action becomes FIX61_POLICY_NOT_READY.
        val policy = if (a5 != null) UserPosSyncCenterPolicyR617Fix61.status(
            app,
            userId,
            a5.optLong("store_id"),
            a5.optLong("sale_point_id")
        ) else UserPosSyncCenterPolicyR617Fix61.Status(
            false,
            "FIX61_A5_PAYLOAD_REQUIRED"
        )
        // Example: limit 500 with the policy not ready clamps to 200, and limit 0 clamps to 1;
        // with a ready policy the upper bound is policy.maxVisibleRows.
        val safeLimit = limit.coerceIn(1, if (policy.ready) policy.maxVisibleRows else 200)
        val rows = UserLocalDataCoreR617Fix18.posSyncCenterRows(app, userId, safeLimit)
        // The head is looked up separately from the limited rows. If it is not among them, no item
        // gets isHead and queueHealth reports HEALTHY_EMPTY.
        val head = UserLocalDataCoreR617Fix18.posFirstUnresolvedSyncCenterRow(app, userId)
        val headUuid = head?.operationUuid ?: ""
        val network = YorenLoginFirstR617Fix17.isNetworkAvailable(app)
        val items = rows.map { row ->
            val op = UserPosFinalSyncSupervisorR617Fix53.operationStatus(app, row.operationUuid)
            // Each row's envelope check decides whether it can be relabeled CAPABILITY_BLOCKED,
            // and it is also passed into action.
            val eligibility = UserPosCheckoutPolicyR617Fix58.evaluateFix48Envelope(
                app,
                userId,
                row.operationUuid,
                row.storeId
            )
            // The stale window is at least 120000 ms, so a SENDING row turns into LOST_ACK no
            // sooner than two minutes after its last attempt.
            val resolved = resolveState(app, userId, row, op, now, policy.staleSendingMs.coerceAtLeast(120_000L))
            // Any row that is not ACKED and fails the envelope check shows CAPABILITY_BLOCKED,
            // even if resolveState returned CONFLICT or LOST_ACK; integrityCode still keeps
            // resolveState's code.
            val rawState = if (resolved.first == "ACKED" || eligibility.eligible) resolved.first else "CAPABILITY_BLOCKED"
            // Takes the later of the row's epoch seconds and the operation's milliseconds.
            // Example: nextEligibleEpoch 100 gives 100000 ms; next_eligible_ms 90000 loses, so
            // localNext is 100000.
            val localNext = maxOf(row.nextEligibleEpoch * 1000L, op.optLong("next_eligible_ms", 0L))
            val isHead = row.operationUuid == headUuid
            // Scope matches only when the verified payload's store_id equals the row's store.
            val scopeMatch = a5 != null && a5.optLong("store_id") == row.storeId
            // A row with no scheduled retry (localNext 0) counts as due.
            val retryDue = localNext <= now
            val action = action(
                policyReady = policy.ready,
                scopeMatch = scopeMatch,
                network = network,
                gate = gate,
                isHead = isHead,
                review = row.userReviewRequired,
                eligible = eligibility.eligible,
                eligibilityCode = eligibility.code,
                state = rawState,
                retryDue = retryDue,
                integrityCode = resolved.second
            )
            // nextRetryMs repeats the localNext maximum, and lastCode is cut to
            // max(policy.maxLastCodeChars, 160) characters.
            Item(
                operationUuid = row.operationUuid,
                deviceSequence = row.deviceSequence,
                storeId = row.storeId,
                offlineOrderCode = row.offlineOrderCode,
                totalMinor = row.totalMinor,
                state = rawState,
                stateLabel = label(rawState),
                attemptCount = op.optInt("attempt_count", 0),
                lastCode = op.optString("last_code", row.lastAckResult).take(policy.maxLastCodeChars.coerceAtLeast(160)),
                createdWallMs = row.createdWallMs,
                lastAttemptMs = op.optLong("last_attempt_ms", 0L),
                updatedAtMs = op.optLong("updated_at_ms", 0L),
                nextRetryMs = maxOf(row.nextEligibleEpoch * 1000L, op.optLong("next_eligible_ms", 0L)),
                lastAckServerEpoch = row.lastAckServerEpoch,
                transportState = row.transportState,
                ackState = row.ackState,
                fix48Eligible = eligibility.eligible,
                eligibilityCode = eligibility.code,
                eligibilityLabel = eligibility.label,
                canSync = action.first.startsWith("READY_"),
                isHead = isHead,
                retryDue = retryDue,
                actionCode = action.first,
                actionLabel = action.second,
                integrityCode = resolved.second,
                uncertain = rawState == "LOST_ACK"
            )
        }
        // Persisted stats cover the whole queue, not just the fetched rows.
        val persisted = UserLocalDataCoreR617Fix18.posFinalSyncStats(app, userId)
        // The earliest retry still in the future among fetched items; 0 when none is pending.
        val nextRetry = items.map { it.nextRetryMs }.filter { it > now }.minOrNull() ?: 0L
        val headItem = items.firstOrNull { it.isHead }
        // Holds the head's action code only when it is not a READY_ action; it is empty when the
        // head is ready or absent.
        val blocker = headItem?.actionCode?.takeIf { !it.startsWith("READY_") }.orEmpty()
        // Terminal head states are checked before the blocker. For example, a LOST_ACK head whose
        // action is READY_EXACT_REPLAY still reports BLOCKED_LOST_ACK_RECONCILIATION, while
        // headBlockerCode stays empty.
        val queueHealth = when {
            headItem == null -> "HEALTHY_EMPTY"
            headItem.state == "LOST_ACK" -> "BLOCKED_LOST_ACK_RECONCILIATION"
            headItem.state == "CONFLICT" -> "BLOCKED_CONFLICT_REVIEW"
            headItem.state == "PERMANENT_FAIL" -> "BLOCKED_PERMANENT_FAIL"
            blocker.isBlank() -> "READY_HEAD_ACTION"
            else -> "BLOCKED_ACTION_INELIGIBLE"
        }
        // With no gate, killSwitch defaults to on, automatic is false, and the limits are 0. retry
        // and conflict take the larger of the item count and the persisted count. gateAgeMs is 0
        // without a verification time and is never negative.
        return Snapshot(
            ok = gate != null && policy.ready,
            code = when {
                // ok and the ready code both require a gate and a ready sync-center policy.
                gate != null && policy.ready -> "FIX61_SYNC_CENTER_READY"
                // When the policy is not ready its own code wins; the gate code is reported only
                // when the policy is ready but the gate is missing.
                !policy.ready -> policy.code
                else -> "FIX61_GATE_POLICY_NOT_READY"
            },
            networkAvailable = network,
            policyReady = gate != null,
            syncCenterPolicyReady = policy.ready,
            single = gate?.single == true,
            batch = gate?.batch == true,
            automatic = gate?.automatic == true && gate.killSwitch.not(),
            killSwitch = gate?.killSwitch ?: true,
            singleCertified = gate?.singleCertified ?: false,
            batchCertified = gate?.batchCertified ?: false,
            maxBatch = gate?.maxBatch ?: 0,
            maxAuto = gate?.maxAuto ?: 0,
            total = persisted.pending + persisted.acked,
            pending = persisted.pending,
            sending = countState(items, "SENDING"),
            acked = persisted.acked,
            retry = maxOf(countState(items, "RETRY_WAIT"), persisted.retryWait),
            lostAck = countState(items, "LOST_ACK"),
            conflict = maxOf(countState(items, "CONFLICT"), persisted.reviewRequired),
            permanentFail = countState(items, "PERMANENT_FAIL"),
            authorityBlocked = countState(items, "AUTHORITY_BLOCKED"),
            eligibilityBlocked = countState(items, "CAPABILITY_BLOCKED"),
            lastSyncMs = maxOf(supervisor.optLong("last_ack_ms"), supervisor.optLong("last_success_ms")),
            lastRunMs = supervisor.optLong("last_run_ms"),
            lastAttemptMs = supervisor.optLong("last_attempt_ms"),
            nextRetryMs = nextRetry,
            gateVerifiedAtMs = verification?.verifiedAtMs ?: 0L,
            gateIssuedServerEpoch = verification?.issuedServerEpoch ?: 0L,
            gateGeneration = verification?.generation ?: 0L,
            gateAgeMs = verification?.verifiedAtMs?.takeIf { it > 0L }?.let { (now - it).coerceAtLeast(0L) } ?: 0L,
            supervisorState = supervisor.optString("state", "NEVER_RUN"),
            supervisorCode = supervisor.optString("code", supervisor.optString("reason", "")),
            queueHealth = queueHealth,
            headBlockerCode = blocker,
            items = items
        )
    }

    /**
     * Returns (state, integrityCode), and the first matching check wins. The ack cross-check runs
     * first, then review, terminal rejection, uncertain results, in-flight sends, authority and
     * retry timing, with PENDING as the fallback.
     */
    private fun resolveState(
        context: Context,
        userId: Long,
        row: UserLocalDataCoreR617Fix18.PosSyncCenterRow,
        op: JSONObject,
        now: Long,
        staleMs: Long
    ): Pair<String, String> {
        // The row counts as acked locally when either syncState or ackState equals
        // SERVER_IMPORT_ACKED exactly.
        val dc = row.syncState == "SERVER_IMPORT_ACKED" || row.ackState == "SERVER_IMPORT_ACKED"
        // True when a stored verified import result exists for this operation.
        val verified = UserPosSingleOrderImportPolicyR617Fix48.verifiedResult(
            context,
            userId,
            row.operationUuid
        ) != null
        // A missing supervisor state counts as PENDING; it is uppercased so comparisons ignore
        // case.
        val local = op.optString("state", "PENDING").uppercase(Locale.ROOT)
        // Falls back to the row's last ack result when the supervisor has no last_code.
        val lastCode = op.optString("last_code", row.lastAckResult).uppercase(Locale.ROOT)
        // ACKED requires both local ack and a verified result. Either one alone yields
        // AUTHORITY_BLOCKED with a code naming which side is missing, and action treats that code
        // as an integrity review.
        if (dc && verified) return "ACKED" to "VERIFIED_FIX48_LOCAL_ACK"
        if (dc && !verified) return "AUTHORITY_BLOCKED" to "ACK_STATE_WITHOUT_FIX48_RESULT"
        if (!dc && (local == "ACKED" || verified)) return "AUTHORITY_BLOCKED" to
            "FIX48_RESULT_WITHOUT_LOCAL_DATA_CORE_ACK"
        // Conflict and review checks come before permanent failure, so a rejected row that also
        // needs review reports CONFLICT.
        if (row.userReviewRequired || local == "CONFLICT_REVIEW" || row.ackState.uppercase(Locale.ROOT).contains("CONFLICT")) {
            return "CONFLICT" to "REVIEW_REQUIRED"
        }
        if (local == "PERMANENT_FAIL" || row.ackState.uppercase(Locale.ROOT).contains("REJECTED")) {
            return "PERMANENT_FAIL" to "TERMINAL_REJECTION"
        }
        // Prefix matches on the last code flag an uncertain send result even when the supervisor
        // state is not LOST_ACK.
        if (lastCode.startsWith("FIX48_IMPORT_TRANSPORT_UNCERTAIN") || lastCode.startsWith("FIX48_IMPORT_RESPONSE_UNCERTAIN") || local == "LOST_ACK") {
            return "LOST_ACK" to "UNCERTAIN_POST_RESULT"
        }
        // Example: staleMs 120000, last attempt at 1000 and now 121000 gives a difference of
        // 120000, so the row becomes LOST_ACK. When last_attempt_ms is 0 the row stays SENDING.
        if (local == "SENDING") {
            return if (op.optLong("last_attempt_ms", 0L) > 0L && now - op.optLong("last_attempt_ms", 0L) >= staleMs) {
                "LOST_ACK" to "STALE_SENDING_RECONCILIATION"
            } else {
                "SENDING" to "ATTEMPT_IN_FLIGHT"
            }
        }
        // Any ackState containing STALE is treated as needing authority revalidation.
        if (local == "AUTHORITY_BLOCKED" || row.ackState.uppercase(Locale.ROOT).contains("STALE")) {
            return "AUTHORITY_BLOCKED" to "AUTHORITY_REVALIDATION_REQUIRED"
        }
        // A retry time still in the future forces RETRY_WAIT even when neither state names it.
        if (local == "RETRY_WAIT" || row.ackState == "SERVER_IMPORT_RETRY_WAIT" || maxOf(
                row.nextEligibleEpoch * 1000L,
                op.optLong("next_eligible_ms", 0L)
            ) > now
        ) {
            return "RETRY_WAIT" to "TRANSIENT_RETRY"
        }
        // Reached only when no earlier check matched.
        return "PENDING" to "OK"
    }

    /**
     * The first true condition wins. Policy and scope come before ack state, so an ACKED row from
     * another store shows FIX61_SCOPE_MISMATCH, and only the head row can reach a READY_ code.
     */
    private fun action(
        policyReady: Boolean,
        scopeMatch: Boolean,
        network: Boolean,
        gate: UserPosFinalSyncPolicyR617Fix53.Gate?,
        isHead: Boolean,
        review: Boolean,
        eligible: Boolean,
        eligibilityCode: String,
        state: String,
        retryDue: Boolean,
        integrityCode: String
    ): Pair<String, String> = when {
        !policyReady -> "FIX61_POLICY_NOT_READY" to "Policy FIX61 chưa sẵn sàng"
        !scopeMatch -> "FIX61_SCOPE_MISMATCH" to "Đơn không thuộc scope thiết bị hiện tại"
        state == "ACKED" -> "ALREADY_ACKED" to "Đã xác minh ACK"
        // These are the two integrity codes returned by resolveState's ack-mismatch branches.
        integrityCode in setOf("ACK_STATE_WITHOUT_FIX48_RESULT", "FIX48_RESULT_WITHOUT_LOCAL_DATA_CORE_ACK") ->
            "INTEGRITY_REVIEW_REQUIRED" to "Cần đối soát tính toàn vẹn ACK"
        // Queue order is strict: every non-head row is held back, whatever its own state.
        !isHead -> "EARLIER_UNRESOLVED_REQUIRED" to "Phải xử lý đơn trước trong hàng đợi"
        review || state == "CONFLICT" -> "CONFLICT_REVIEW_REQUIRED" to "Cần quản lý xử lý xung đột"
        state == "PERMANENT_FAIL" -> "PERMANENT_FAIL_REVIEW_REQUIRED" to "Lỗi vĩnh viễn, không tự thử lại"
        state == "SENDING" -> "ATTEMPT_IN_FLIGHT" to "Một lần gửi đang được theo dõi"
        // The eligibility code itself becomes the action code, and its label embeds at most the
        // first 80 characters of that code.
        !eligible -> eligibilityCode to "Ngoài phạm vi FIX48 · ${eligibilityCode.take(80)}"
        !network -> "NETWORK_REQUIRED" to "Cần kết nối mạng"
        // This null check lets the next branch read gate.single without a null check of its own.
        gate == null -> "FIX53_GATE_NOT_READY" to "Gate FIX53 chưa sẵn sàng"
        !gate.single -> "SINGLE_GATE_OFF" to "SINGLE đang OFF"
        // A row still waiting to retry is held even when everything else allows a send.
        !retryDue -> "RETRY_NOT_DUE" to "Chưa đến thời điểm thử lại"
        // A ready LOST_ACK head is replayed as the same order instead of being offered as a new
        // sync.
        state == "LOST_ACK" -> "READY_EXACT_REPLAY" to "Đối soát / gửi lại đúng đơn"
        else -> "READY_SINGLE_SYNC" to "Sync now"
    }

    /** Maps a state token to its display label; unknown tokens are shown as-is. */
    private fun label(state: String): String = when (state) {
        "SENDING" -> "Đang gửi"
        "PENDING" -> "Đang chờ"
        "ACKED" -> "Đã nhận ACK"
        "RETRY_WAIT" -> "Chờ thử lại"
        "LOST_ACK" -> "Mất ACK · cần đối soát"
        "CONFLICT" -> "Xung đột"
        "PERMANENT_FAIL" -> "Lỗi vĩnh viễn"
        "AUTHORITY_BLOCKED" -> "Bị chặn bởi authority"
        "CAPABILITY_BLOCKED" -> "Ngoài phạm vi FIX48"
        else -> state
    }
    /**
     * Counts only the fetched items, not the whole persisted queue.
     */
    private fun countState(items: List<Item>, state: String): Int = items.count { it.state == state }
    /**
     * Serializes one Item with snake_case keys; Snapshot.toJson calls this for each entry of its
     * items array.
     */
    private fun toJson(item: Item): JSONObject = JSONObject()
        .put("operation_uuid", item.operationUuid)
        .put("device_sequence", item.deviceSequence)
        .put("store_id", item.storeId)
        .put("offline_order_code", item.offlineOrderCode)
        .put("total_minor", item.totalMinor)
        .put("state", item.state)
        .put("state_label", item.stateLabel)
        .put("attempt_count", item.attemptCount)
        .put("last_code", item.lastCode)
        .put("created_wall_ms", item.createdWallMs)
        .put("last_attempt_ms", item.lastAttemptMs)
        .put("updated_at_ms", item.updatedAtMs)
        .put("next_retry_ms", item.nextRetryMs)
        .put("last_ack_server_epoch", item.lastAckServerEpoch)
        .put("transport_state", item.transportState)
        .put("ack_state", item.ackState)
        .put("fix48_eligible", item.fix48Eligible)
        .put("eligibility_code", item.eligibilityCode)
        .put("eligibility_label", item.eligibilityLabel)
        .put("can_sync", item.canSync)
        .put("is_head", item.isHead)
        .put("retry_due", item.retryDue)
        .put("action_code", item.actionCode)
        .put("action_label", item.actionLabel)
        .put("integrity_code", item.integrityCode)
        .put("uncertain", item.uncertain)
}
