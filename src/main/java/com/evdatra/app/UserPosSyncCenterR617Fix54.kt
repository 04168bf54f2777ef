/*
 * Builds a read-only picture of one user's offline POS orders and their server sync progress, for
 * a sync-center view. `snapshot` loads the policy gate, the supervisor status, the local rows and
 * the head operation. It then turns each row into an `Item`: `state` derives a status, eligibility
 * may override it, and the code decides whether the item may sync now. Totals mix persisted
 * statistics with counts over the mapped items. `Snapshot.toJson` and `Item.toJson` serialize the
 * result, adding constant flags.
 */
package com.evdatra.app

import android.content.Context
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object UserPosSyncCenterR617Fix54 {
    const val STAGE = "R617-FIX54"
    const val RELEASE = "YOREN_APP_POS_PROFESSIONAL_SYNC_CENTER_R617_FIX54"
    const val CONTRACT = "yoren.pos.sync_center.fix54.v1"
    const val SINGLE_ORDER_WRITE_PATH = "FIX48_ONLY"
    /**
     * Two minutes. A SENDING operation whose last attempt is at least this old is reported as
     * LOST_ACK: a last attempt at 1_000_000 with now at 1_120_000 differs by exactly 120_000, so
     * it counts as lost.
     */
    private const val STALE_SENDING_MS = 2 * 60L * 1000L

    /**
     * One row per local operation. `state` and `stateLabel` are computed by `snapshot`, and
     * `canSync` is true only when every condition there holds.
     */
    data class Item(
        val operationUuid: String, val deviceSequence: Long, val storeId: Long, val offlineOrderCode: String,
        val totalMinor: Long, val state: String, val stateLabel: String, val attemptCount: Int,
        val lastCode: String, val createdWallMs: Long, val lastAttemptMs: Long, val updatedAtMs: Long,
        val nextRetryMs: Long, val lastAckServerEpoch: Long, val transportState: String,
        val ackState: String, val fix48Eligible: Boolean, val eligibilityCode: String,
        val eligibilityLabel: String,
        val canSync: Boolean, val isHead: Boolean)

    /**
     * When the policy gate is null, gate-derived flags and limits fall back to false or 0, except
     * `killSwitch`, which falls back to true.
     */
    data class Snapshot(val ok: Boolean, val code: String, val networkAvailable: Boolean, val policyReady: Boolean,
        val single: Boolean, val batch: Boolean, val automatic: Boolean, val killSwitch: Boolean,
        val singleCertified: Boolean, val batchCertified: Boolean, val maxBatch: Int, val maxAuto: Int,
        val total: Int, val pending: Int, val sending: Int, val acked: Int, val retry: Int, val lostAck: Int,
        val conflict: Int, val permanentFail: Int, val authorityBlocked: Int,
        val eligibilityBlocked: Int, val lastSyncMs: Long, val nextRetryMs: Long,
        val supervisorState: String, val supervisorCode: String, val items: List<Item>) {
        /**
         * Writes snake_case keys and appends the release, stage and contract constants plus fixed
         * booleans not held in any field; items are written in list order through `Item.toJson`.
         */
        fun toJson(): JSONObject = JSONObject()
            .put("ok", ok)
            .put("code", code)
            .put("release", RELEASE)
            .put("stage", STAGE)
            .put("contract", CONTRACT)
            .put("network_available", networkAvailable)
            .put("policy_ready", policyReady)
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
            .put("next_retry_ms", nextRetryMs)
            .put("supervisor_state", supervisorState)
            .put("supervisor_code", supervisorCode)
            .put("single_order_write_path", SINGLE_ORDER_WRITE_PATH)
            .put("batch_write_endpoint_installed", false)
            .put("device_archive_business_authority", false)
            .put("local_data_core_runtime_authority", true)
            .put("items", JSONArray().also { a -> items.forEach { a.put(it.toJson()) } })
    }

    /**
     * Throws IllegalArgumentException for a non-positive user id; `limit` caps only the rows
     * turned into items, not the persisted totals.
     */
    fun snapshot(context: Context, userId: Long, limit: Int = 200): Snapshot {
        require(userId > 0) { "FIX54_USER_INVALID" }
        val c = context.applicationContext
        val now = System.currentTimeMillis()
        val gate = UserPosFinalSyncPolicyR617Fix53.gate(c, userId)
        val supervisor = UserPosFinalSyncSupervisorR617Fix53.status(c)
        val rows = UserLocalDataCoreR617Fix18.posSyncCenterRows(c, userId, limit)
        // Only the first unresolved operation can be the head, so `canSync` lets at most the
        // matching row send, which keeps orders going out one at a time.
        val head = UserLocalDataCoreR617Fix18.posFirstUnresolvedSyncCenterRow(c, userId)?.operationUuid ?: ""
        val network = YorenLoginFirstR617Fix17.isNetworkAvailable(c)
        val items = rows.map { row ->
            val op = UserPosFinalSyncSupervisorR617Fix53.operationStatus(c, row.operationUuid)
            val eligibility = UserPosCheckoutPolicyR617Fix58.evaluateFix48Envelope(c, userId, row.operationUuid, row.storeId)
            val rawState = state(row, op, now)
            // ACKED stands whatever the eligibility result; any other state of an ineligible
            // operation becomes CAPABILITY_BLOCKED and so drops out of the other state counts.
            val state = if (rawState == "ACKED" || eligibility.eligible) rawState else "CAPABILITY_BLOCKED"
            // The row stores seconds and the supervisor stores milliseconds; the later time wins,
            // e.g. row 1_700_000 s gives 1_700_000_000 ms, which loses to a supervisor value of
            // 1_700_000_500.
            val nextRetry = maxOf(row.nextEligibleEpoch * 1000L, op.optLong("next_eligible_ms", 0L))
            val isHead = row.operationUuid == head
            // ACKED, SENDING, CONFLICT, PERMANENT_FAIL and CAPABILITY_BLOCKED items can never
            // sync; the allowed states also need network, single-order policy, head position, no
            // pending user review and an elapsed retry time.
            val canSync = eligibility.eligible && network &&
                gate?.single == true && isHead && !row.userReviewRequired &&
                state in setOf("PENDING", "RETRY_WAIT", "LOST_ACK", "AUTHORITY_BLOCKED") &&
                nextRetry <= now
            // The last code falls back to the row's last ack result and is cut to 160 characters.
            Item(
                row.operationUuid, row.deviceSequence, row.storeId, row.offlineOrderCode, row.totalMinor,
                state, label(state), op.optInt("attempt_count", 0), op.optString("last_code", row.lastAckResult).take(160),
                row.createdWallMs, op.optLong("last_attempt_ms", 0L), op.optLong("updated_at_ms", 0L),
                nextRetry, row.lastAckServerEpoch,
                row.transportState, row.ackState, eligibility.eligible, eligibility.code, eligibility.label, canSync, isHead)
        }
        val authorityBlocked = "AUTHORITY_BLOCKED"
        // Earliest retry time still in the future, or 0 when none is: for [0, now+5000, now+2000]
        // this gives now+2000.
        val nextRetry = items.map { it.nextRetryMs }.filter { it > now }.minOrNull() ?: 0L
        val persisted = UserLocalDataCoreR617Fix18.posFinalSyncStats(c, userId)
        // Pending and acked come only from persisted statistics, while retry and conflict take the
        // larger of the persisted value and the item count, since the item list may be capped by
        // `limit`.
        val pending = persisted.pending
        val acked = persisted.acked
        val retry = maxOf(countState(items, "RETRY_WAIT"), persisted.retryWait)
        val conflict = maxOf(countState(items, "CONFLICT"), persisted.reviewRequired)
        // Total is persisted pending plus acked, not the item count. Automatic sync is reported
        // only when a gate exists, enables it and its kill switch is off. The supervisor code
        // falls back to its reason field.
        return Snapshot(gate != null, if (gate != null) "FIX54_SYNC_CENTER_READY" else "FIX54_POLICY_NOT_READY",
            network, gate != null, gate?.single == true, gate?.batch == true, gate != null && gate.automatic && !gate.killSwitch,
            gate?.killSwitch ?: true, gate?.singleCertified == true, gate?.batchCertified == true,
            gate?.maxBatch ?: 0, gate?.maxAuto ?: 0, pending + acked, pending, countState(items, "SENDING"), acked, retry,
            countState(items, "LOST_ACK"), conflict, countState(items, "PERMANENT_FAIL"),
            countState(items, authorityBlocked), countState(items, "CAPABILITY_BLOCKED"),
            supervisor.optLong("updated_at_ms", 0L), nextRetry,
            supervisor.optString("state", "NEVER_RUN"), supervisor.optString("code", supervisor.optString("reason", "")),
            items)
    }

    private fun countState(items: List<Item>, name: String): Int = items.count { it.state == name }

    // Derives the sync-center state from the local row and the supervisor's per-operation status.
    private fun state(row: UserLocalDataCoreR617Fix18.PosSyncCenterRow, op: JSONObject, now: Long): String {
        // A server import ack on either the sync state or the ack state wins over every supervisor
        // status.
        if (row.syncState == "SERVER_IMPORT_ACKED" || row.ackState == "SERVER_IMPORT_ACKED") return "ACKED"
        val local = op.optString("state", "PENDING").uppercase(Locale.ROOT)
        val last = op.optString("last_code", row.lastAckResult).uppercase(Locale.ROOT)
        val ack = row.ackState.uppercase(Locale.ROOT)
        // Branches are tried in order and the first match wins. A row needing user review is
        // CONFLICT even while SENDING, and a timeout-like last code outranks AUTHORITY_BLOCKED and
        // RETRY_WAIT.
        return when {
            row.userReviewRequired || local == "CONFLICT_REVIEW" || ack.contains("CONFLICT") -> "CONFLICT"
            local == "PERMANENT_FAIL" || ack.contains("REJECTED") -> "PERMANENT_FAIL"
            // With no recorded attempt time, the operation stays SENDING however long it has been
            // in that state.
            local == "SENDING" -> if (op.optLong("last_attempt_ms", 0L) > 0L &&
                now - op.optLong("last_attempt_ms", 0L) >= STALE_SENDING_MS) "LOST_ACK" else "SENDING"
            last.contains("LOST_ACK") || last.contains("UNCERTAIN") || last.contains("TIMEOUT") || last.contains("HTTP_0") -> "LOST_ACK"
            local == "AUTHORITY_BLOCKED" || ack.contains("STALE") -> "AUTHORITY_BLOCKED"
            // A future next-eligible time, checked the same way as in `snapshot`, also yields
            // RETRY_WAIT; only when every earlier test fails is the operation PENDING.
            local == "RETRY_WAIT" || row.ackState == "SERVER_IMPORT_RETRY_WAIT" ||
                maxOf(row.nextEligibleEpoch * 1000L, op.optLong("next_eligible_ms", 0L)) > now -> "RETRY_WAIT"
            else -> "PENDING"
        }
    }

    /**
     * Maps each state to its display label; an unknown state is returned unchanged as its own
     * label.
     */
    private fun label(state: String): String = when (state) {
        "ACKED" -> "Đã nhận ACK"
        "SENDING" -> "Đang gửi"
        "RETRY_WAIT" -> "Chờ thử lại"
        "LOST_ACK" -> "Mất ACK · cần đối soát"
        "CONFLICT" -> "Xung đột"
        "PERMANENT_FAIL" -> "Lỗi vĩnh viễn"
        "AUTHORITY_BLOCKED" -> "Bị chặn bởi authority"
        "CAPABILITY_BLOCKED" -> "Ngoài phạm vi FIX48"
        "PENDING" -> "Đang chờ"
        else -> state
    }

    /**
     * Private extension, so items are serialized only through this object's `Snapshot.toJson`;
     * each field maps to one snake_case key.
     */
    private fun Item.toJson(): JSONObject = JSONObject()
        .put("operation_uuid", operationUuid)
        .put("device_sequence", deviceSequence)
        .put("store_id", storeId)
        .put("offline_order_code", offlineOrderCode)
        .put("total_minor", totalMinor)
        .put("state", state)
        .put("state_label", stateLabel)
        .put("attempt_count", attemptCount)
        .put("last_code", lastCode)
        .put("created_wall_ms", createdWallMs)
        .put("last_attempt_ms", lastAttemptMs)
        .put("updated_at_ms", updatedAtMs)
        .put("next_retry_ms", nextRetryMs)
        .put("last_ack_server_epoch", lastAckServerEpoch)
        .put("transport_state", transportState)
        .put("ack_state", ackState)
        .put("fix48_eligible", fix48Eligible)
        .put("eligibility_code", eligibilityCode)
        .put("eligibility_label", eligibilityLabel)
        .put("can_sync", canSync)
        .put("is_head", isHead)

}
