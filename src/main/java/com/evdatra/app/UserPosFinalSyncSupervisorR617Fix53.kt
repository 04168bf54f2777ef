/*
 * Supervises a per-user queue of point-of-sale sync operations and keeps one shared status record
 * in the secure store. schedule, the two manual runs and the automatic cycle never call runCycle.
 * They hand off to the offline reconnect safety object to retire or block automatic upload, and
 * schedule and the automatic cycle overwrite the status record. runCycle holds the upload path: it
 * checks the sync policy, the network, a verified offline payload and sync-center readiness, then
 * keeps head-of-line order while sending each eligible operation through the import policy. Each
 * attempt saves a SENDING state and an intent event before the call, then an outcome event and a
 * final state after it.
 */
package com.evdatra.app

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object UserPosFinalSyncSupervisorR617Fix53 {

    /**
     * Per-operation state is stored under this prefix plus the operation uuid exactly as passed;
     * only operationStatus trims and lowercases the uuid before the lookup.
     */
    private const val OP_RECORD_PREFIX = "fix53.sync.op."
    /**
     * Key of the single status record; schedule, runAutomaticCycle and recordSummary overwrite it,
     * and status reads it.
     */
    const val STATUS_RECORD = "fix53.pos.final.sync.status"
    private const val UNIQUE_ONCE = "yoren_pos_fix53_sync_once"
    private const val UNIQUE_PERIODIC = "yoren_pos_fix53_sync_periodic"

    /**
     * Result of a run; ok is true only for the local-only retention case, an empty queue or a
     * completed cycle, and stoppedOperationUuid names the operation that halted a run.
     */
    data class Summary(
        val ok: Boolean,
        val code: String,
        val attempted: Int = 0,
        val acked: Int = 0,
        val replayed: Int = 0,
        val pending: Int = 0,
        val stoppedOperationUuid: String = ""
    )

    /**
     * Returns null when server sync may proceed, otherwise a reason code; a failed policy refresh
     * has its own code appended, so it reports differently from a refusal.
     */
    suspend fun refreshBuild26ServerSyncGate(app: Context, uid: Long): String? {
        val refresh = UserPosSingleOrderImportPolicyR617Fix48.refresh(app)
        if (!refresh.ok) return "BUILD26_FIX48_POLICY_${refresh.code}"
        if (!UserPosSingleOrderImportPolicyR617Fix48.serverSyncAllowed(app, uid)) {
            return "BUILD26_ADMIN_RETENTION_LOCAL_ONLY"
        }
        return null
    }

    /**
     * Retires the automatic upload workers, then replaces the whole status record with a fixed
     * retired state; reason is cut to 80 characters.
     */
    fun schedule(context: Context, reason: String = "policy_refresh", replace: Boolean = false) {
        val app = context.applicationContext
        PosOfflineReconnectSafetyR617Build42.retireAutomaticUploadWorkers(app)
        val status = JSONObject()
            .put("state", "AUTO_SYNC_RETIRED_BUILD42")
            .put("reason", reason.take(80))
            .put("automatic_sync_allowed", false)
            .put("updated_at_ms", System.currentTimeMillis())
        recordStatus(app, status)
    }

    fun enqueueOnReconnect(context: Context) {
        schedule(context, reason = "offline_order_committed", replace = false)
    }

    /**
     * Returns whatever the safety object's blockAutomaticUpload produces.
     */
    suspend fun runManualBatch(context: Context, requested: Int = 5): Summary = withContext(Dispatchers.IO) {
        PosOfflineReconnectSafetyR617Build42.blockAutomaticUpload(context, PosOfflineReconnectSafetyR617Build42.msgReady)
    }

    suspend fun runManualSingle(context: Context, operationUuid: String): Summary = withContext(Dispatchers.IO) {
        PosOfflineReconnectSafetyR617Build42.blockAutomaticUpload(context, PosOfflineReconnectSafetyR617Build42.msgReady)
    }

    /**
     * Retires workers and records a blocked status before returning ok = false, so status readers
     * see the block even though nothing was sent.
     */
    suspend fun runAutomaticCycle(context: Context): Summary = withContext(Dispatchers.IO) {
        val msg = PosOfflineReconnectSafetyR617Build42.msgReady
        PosOfflineReconnectSafetyR617Build42.retireAutomaticUploadWorkers(context)
        recordStatus(context, JSONObject().put("state", "AUTOMATIC_UPLOAD_BLOCKED").put("code", "BUILD42_AUTOMATIC_UPLOAD_BLOCKED").put("updated_at_ms", System.currentTimeMillis()))
        Summary(false, "BUILD42_AUTOMATIC_UPLOAD_BLOCKED", stoppedOperationUuid = msg.take(80))
    }

    /**
     * Stops at the first failed operation, so later operations are never sent past a failure; gate
     * supplies only the retry base and maximum for backoff.
     */
    internal suspend fun runCycle(
        app: Context,
        uid: Long,
        limit: Int,
        mode: String,
        gate: UserPosFinalSyncPolicyR617Fix53.Gate
    ): Summary {
        // Local-only retention counts as success and reports the pending count; the early returns
        // before the head check write no summary, so the status record keeps its previous run.
        if (!UserPosSingleOrderImportPolicyR617Fix48.serverSyncAllowed(app, uid)) {
            val pending = UserLocalDataCoreR617Fix18.posFinalSyncStats(app, uid).pending
            return Summary(true, "BUILD26_ADMIN_RETENTION_LOCAL_ONLY", pending = pending)
        }
        if (!YorenLoginFirstR617Fix17.isNetworkAvailable(app)) {
            return Summary(false, "FIX53_NETWORK_REQUIRED")
        }
        // store_id and sale_point_id are read with optLong, so an absent key reaches the policy
        // check as 0.
        val offlineGate = PosOfflineSnapshotStoreR617A5.verifiedPayload(app)
            ?: return Summary(false, "FIX61_A5_PAYLOAD_REQUIRED")
        val storeId = offlineGate.optLong("store_id")
        val currentSavePoint = offlineGate.optLong("sale_point_id")
        val syncPolicy = UserPosSyncCenterPolicyR617Fix61.status(app, uid, storeId, currentSavePoint)
        if (!syncPolicy.ready) {
            return Summary(false, "FIX61_POLICY_${syncPolicy.code}")
        }
        // Used both to select the eligible operations and for the empty-queue stats, so both use
        // the same clock reading.
        var nowSeconds = System.currentTimeMillis() / 1000L
        // The oldest unresolved operation blocks the queue until it is resolved or its retry is due.
        val head = UserLocalDataCoreR617Fix18.posFirstUnresolvedSyncCenterRow(app, uid)
        if (head != null) {
            // An operation with no stored record reads as PENDING, and the state is uppercased
            // before comparison.
            val headState = opState(app, head.operationUuid)
            val headCode = headState.optString("state", "PENDING").uppercase()
            val requiresReview = head.userReviewRequired ||
                headCode == "CONFLICT_REVIEW" ||
                headCode == "PERMANENT_FAIL"
            if (requiresReview) {
                // Either the row's review flag or a CONFLICT_REVIEW state yields the conflict
                // code; only a PERMANENT_FAIL state without the flag yields the permanent-fail
                // code.
                val code = if (headCode == "CONFLICT_REVIEW" || head.userReviewRequired) {
                    "FIX54_HEAD_OF_LINE_CONFLICT"
                } else {
                    "FIX54_HEAD_OF_LINE_PERMANENT_FAIL"
                }
                val summary = Summary(
                    false,
                    code,
                    pending = UserLocalDataCoreR617Fix18.posFinalSyncStats(app, uid).pending,
                    stoppedOperationUuid = head.operationUuid
                )
                recordSummary(app, mode, summary)
                return summary
            }
            // The row keeps seconds and the op record keeps milliseconds, so the row value is
            // scaled and the later one wins; for example, 1000 s becomes 1,000,000 ms, and against
            // 1,000,500 ms the retry is at 1,000,500.
            val headRetryAt = maxOf(head.nextEligibleEpoch * 1000L, headState.optLong("next_eligible_ms", 0L))
            if (headRetryAt > System.currentTimeMillis()) {
                val summary = Summary(
                    false,
                    "FIX54_HEAD_OF_LINE_RETRY_NOT_DUE",
                    pending = UserLocalDataCoreR617Fix18.posFinalSyncStats(app, uid).pending,
                    stoppedOperationUuid = head.operationUuid
                )
                recordSummary(app, mode, summary)
                return summary
            }
        }
        val ops = UserLocalDataCoreR617Fix18.posPendingImportOperationUuids(
            app, uid, nowSeconds, limit
        )
        // If a head exists but the eligible list is empty or starts with another uuid, the run
        // stops here rather than sending out of order; so QUEUE_EMPTY below is reached only when
        // there is no head.
        if (head != null && ops.firstOrNull() != head.operationUuid) {
            val summary = Summary(
                false,
                "FIX54_HEAD_OF_LINE_NOT_ELIGIBLE",
                pending = UserLocalDataCoreR617Fix18.posFinalSyncStats(app, uid).pending,
                stoppedOperationUuid = head.operationUuid
            )
            recordSummary(app, mode, summary)
            return summary
        }
        if (ops.isEmpty()) {
            val stats = UserLocalDataCoreR617Fix18.posFinalSyncStats(app, uid, nowSeconds)
            val summary = Summary(true, "FIX53_QUEUE_EMPTY", pending = stats.pending)
            recordSummary(app, mode, summary)
            return summary
        }
        var attempted = 0
        var acked = 0
        var replayed = 0
        // Operations whose stored retry time is still ahead are skipped without being counted as
        // attempted.
        for (operation in ops) {
            val state = opState(app, operation)
            val now = System.currentTimeMillis()
            if (state.optLong("next_eligible_ms", 0L) > now) continue
            attempted++
            val attemptId = beginAttempt(app, state, operation, mode, now)
            // Any mode other than the two named ones goes to the manual import.
            val result = when (mode) {
                "AUTO_SYNC" ->
                    UserPosSingleOrderImportPolicyR617Fix48.runAuthorizedAutomation(app, operation)
                "MANUAL_BATCH" ->
                    UserPosSingleOrderImportPolicyR617Fix48.runAuthorizedBatch(app, operation)
                else ->
                    UserPosSingleOrderImportPolicyR617Fix48.runManual(app, operation)
            }
            if (!result.ok) {
                val classification = classify(result.code)
                // beginAttempt already incremented attempt_count on this same object, so it is at
                // least 1 here.
                val attemptCount = state.optInt("attempt_count", 1)
                // Exponential backoff, at most six doublings and capped by the gate's maximum.
                val backoffSeconds = if (classification == "RETRY_WAIT" || classification == "LOST_ACK") {
                    // The shift is clamped to 0..6; with base 5 and max 300, attempt 3 gives 5 * 4
                    // = 20 s, while attempt 10 gives 5 * 64 = 320, capped to 300.
                    minOf(gate.retryMaxSeconds.toLong(), gate.retryBaseSeconds * (1L shl (attemptCount - 1).coerceIn(0, 6)))
                } else {
                    // Classifications other than RETRY_WAIT and LOST_ACK get no delay, and
                    // next_eligible_ms is stored as 0.
                    0L
                }
                recordAttemptOutcome(app, attemptId, operation, classification, result.code, false)
                // The in-memory state from beginAttempt is updated and saved again, replacing
                // SENDING with the classification.
                state.put("state", classification)
                    .put("last_code", result.code)
                    .put("uncertain_result", classification == "LOST_ACK")
                    .put("attempt_outcome_durable", true)
                    .put("next_eligible_ms", if (backoffSeconds > 0L) System.currentTimeMillis() + backoffSeconds * 1000L else 0L)
                    .put("updated_at_ms", System.currentTimeMillis())
                saveOpState(app, operation, state)
                val stats = UserLocalDataCoreR617Fix18.posFinalSyncStats(app, uid)
                // Positional fields: the counts are those reached before this failure, and the
                // failing operation is recorded as the stopping point.
                val summary = Summary(
                    false,
                    "FIX53_STOP_${classification}_${mode}",
                    attempted,
                    acked,
                    replayed,
                    stats.pending,
                    operation
                )
                recordSummary(app, mode, summary)
                return summary
            }
            acked++
            if (result.replay) replayed++
            recordAttemptOutcome(app, attemptId, operation, "ACKED", result.code, result.replay)
            // An ack clears the retry time and the uncertainty flag and stores the returned order
            // identifiers.
            state.put("state", "ACKED")
                .put("last_code", result.code)
                .put("order_id", result.orderId)
                .put("order_code", result.orderCode)
                .put("next_eligible_ms", 0L)
                .put("uncertain_result", false)
                .put("terminal_ack_verified", true)
                .put("attempt_outcome_durable", true)
                .put("last_ack_ms", System.currentTimeMillis())
                .put("updated_at_ms", System.currentTimeMillis())
            saveOpState(app, operation, state)
        }
        val stats = UserLocalDataCoreR617Fix18.posFinalSyncStats(app, uid)
        // Complete even when some operations were skipped as not yet due; pending reports what is
        // left.
        val summary = Summary(true, "FIX53_CYCLE_COMPLETE", attempted, acked, replayed, stats.pending)
        recordSummary(app, mode, summary)
        return summary
    }

    /**
     * Checks run in order and the first match wins: a TRANSPORT_UNCERTAIN code that also contains
     * CONFLICT becomes LOST_ACK, and a code with both INVALID and CONFLICT becomes
     * CONFLICT_REVIEW; anything unmatched becomes RETRY_WAIT.
     */
    internal fun classify(code: String): String {
        val normalized = code.uppercase()
        return when {
            normalized.startsWith("FIX48_IMPORT_TRANSPORT_UNCERTAIN") ||
            normalized.startsWith("FIX48_IMPORT_RESPONSE_UNCERTAIN") -> "LOST_ACK"
            normalized.contains("CONFLICT") -> "CONFLICT_REVIEW"
            normalized.contains("ADMIN_RETENTION_LOCAL_ONLY") ||
                normalized.contains("AUTH_REQUIRED") ||
                normalized.contains("POLICY_NOT_READY") ||
                normalized.contains("EVIDENCE") ||
                normalized.contains("ELIGIBILITY") ||
                normalized.contains("STALE") ||
                normalized.contains("EXPIRED") -> "AUTHORITY_BLOCKED"
            normalized.contains("INVALID") ||
                normalized.contains("FORBIDDEN") ||
                normalized.contains("MISMATCH") -> "PERMANENT_FAIL"
            else -> "RETRY_WAIT"
        }
    }

    fun status(context: Context): JSONObject {
        val app = context.applicationContext
        // When no record exists, a new NEVER_RUN object is returned and is not saved.
        return PosOfflineSecureDatabaseR617A3.readSecureJson(app, STATUS_RECORD) ?: JSONObject().put("state", "NEVER_RUN")
    }

    fun operationStatus(context: Context, operationUuid: String): JSONObject {
        val app = context.applicationContext
        // The state is re-parsed from its text into a new JSONObject, so callers get a separate
        // copy.
        return JSONObject(opState(app, operationUuid.trim().lowercase()).toString())
    }

    /**
     * A missing record yields a PENDING default with attempt_count 0, which is kept only once
     * saveOpState is called.
     */
    private fun opState(context: Context, op: String): JSONObject {
        val app = context.applicationContext
        return PosOfflineSecureDatabaseR617A3.readSecureJson(app, OP_RECORD_PREFIX + op)
            ?: JSONObject().put("operation_uuid", op).put("state", "PENDING").put("attempt_count", 0)
    }

    private fun saveOpState(context: Context, op: String, state: JSONObject) {
        val app = context.applicationContext
        PosOfflineSecureDatabaseR617A3.putSecureJson(app, OP_RECORD_PREFIX + op, state)
    }

    /**
     * Returns a new lowercase attempt id that links this intent event to the later outcome event;
     * the events carry a SHA-256 of the uuid rather than the uuid itself.
     */
    private fun beginAttempt(
        context: Context,
        state: JSONObject,
        operationUuid: String,
        mode: String,
        now: Long
    ): String {
        val attemptId = UUID.randomUUID().toString().lowercase()
        val priorState = state.optString("state", "PENDING").uppercase()
        PosOfflineSecureDatabaseR617A3.recordEvent(
            context.applicationContext,
            "FIX61_SYNC_ATTEMPT_INTENT",
            JSONObject()
                .put("attempt_id", attemptId)
                .put("operation_uuid_sha256", operationHash(operationUuid))
                .put("mode", mode.take(40))
                .put("prior_state", priorState.take(40))
                .put("contains_business_payload", false)
                .put("business_write_path", "FIX48_ONLY")
                .put("intent_recorded_at_ms", now)
        )
        state.put("state", "SENDING")
            .put("mode", mode)
            .put("attempt_id", attemptId)
            .put("attempt_count", state.optInt("attempt_count", 0) + 1)
            .put("last_attempt_ms", now)
            .put("operation_uuid", operationUuid)
            .put("lost_ack_reconciliation", priorState == "LOST_ACK" || state.optBoolean("uncertain_result"))
            .put("attempt_intent_durable", true)
            .put("attempt_outcome_durable", false)
            .put("business_write_path", "FIX48_ONLY")
            .put("updated_at_ms", now)
        saveOpState(context, operationUuid, state)
        return attemptId
    }

    private fun recordAttemptOutcome(
        context: Context,
        attemptId: String,
        operationUuid: String,
        outcome: String,
        code: String,
        replay: Boolean
    ) {
        // The result code is cut to 160 characters and the outcome to 40 before the event is
        // written.
        PosOfflineSecureDatabaseR617A3.recordEvent(
            context.applicationContext,
            "FIX61_SYNC_ATTEMPT_OUTCOME",
            JSONObject()
                .put("attempt_id", attemptId)
                .put("operation_uuid_sha256", operationHash(operationUuid))
                .put("outcome", outcome.take(40))
                .put("result_code", code.take(160))
                .put("exact_replay", replay)
                .put("contains_business_payload", false)
                .put("business_write_path", "FIX48_ONLY")
                .put("outcome_recorded_at_ms", System.currentTimeMillis())
        )
    }

    /**
     * The uuid is lowercased first, so differently cased copies of one uuid give the same hash.
     */
    private fun operationHash(operationUuid: String): String {
        return UserCanonicalPreprocessorR617Fix25.sha256(
            operationUuid.lowercase().toByteArray(Charsets.UTF_8)
        )
    }

    private fun recordSummary(context: Context, mode: String, summary: Summary) {
        // The previous status is read so timestamps carry forward; a run with no acks keeps the
        // earlier last_ack_ms, and a missing record gives 0 through optLong.
        val old = status(context)
        val now = System.currentTimeMillis()
        val status = JSONObject()
            .put("state", if (summary.ok) "IDLE" else "PAUSED")
            .put("mode", mode)
            .put("code", summary.code)
            .put("attempted", summary.attempted)
            .put("acked", summary.acked)
            .put("replayed", summary.replayed)
            .put("pending", summary.pending)
            .put("stopped_operation_uuid", summary.stoppedOperationUuid)
            .put("last_run_ms", now)
            .put("last_attempt_ms", if (summary.attempted > 0) now else old.optLong("last_attempt_ms"))
            .put("last_success_ms", if (summary.ok && summary.acked > 0) now else old.optLong("last_success_ms"))
            .put("last_ack_ms", if (summary.acked > 0) now else old.optLong("last_ack_ms"))
            .put("updated_at_ms", now)
        recordStatus(context, status)
    }

    private fun recordStatus(context: Context, status: JSONObject) {
        val app = context.applicationContext
        PosOfflineSecureDatabaseR617A3.putSecureJson(app, STATUS_RECORD, status)
    }

    internal fun userId(context: Context): Long =
        context.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE).getLong("retention_user_id", 0L)
}
