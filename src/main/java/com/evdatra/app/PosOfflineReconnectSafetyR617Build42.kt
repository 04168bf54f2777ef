/*
 * Decides, on each reconnect, whether the offline POS may open the online web surface and whether
 * a manual single-order sync is allowed. revalidate gathers inputs (stored user id, local identity
 * check, FIX48 refresh and retention, FIX53 gate, per-row sync counts), passes them to
 * PosOfflineReconnectSafetyPolicyR617Build42.decide, and persist stores the outcome as evidence
 * under one key plus an event. The automatic upload workers are cancelled on every revalidation
 * and every blocked upload. snapshot reads back the last stored evidence.
 */
package com.evdatra.app

import android.content.Context
import androidx.work.WorkManager
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

object PosOfflineReconnectSafetyR617Build42 {
    const val RELEASE = "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX42_POS_OFFLINE_RECONNECT_RECONCILIATION_SAFETY"
    const val SCHEMA_VERSION = 42

    /**
     * Single secure-storage key that persist overwrites on each run and snapshot reads, so only
     * the latest decision is kept.
     */
    private const val EVIDENCE_KEY = "build42.pos.reconnect.last"
    /**
     * Serialises revalidate: a second caller suspends until the first has persisted, so two runs
     * never interleave their reads and writes.
     */
    private val revalidateLock = Mutex()

    /**
     * Fields mirror the policy Decision; evidence is the same JSON object handed to secure
     * storage.
     */
    data class Result(
        val onlineWebAllowed: Boolean,
        val code: String,
        val manualSingleOrderSyncEligible: Boolean,
        val evidence: JSONObject
    )

    suspend fun revalidate(
        context: Context,
        validatedNetwork: Boolean,
        authenticatedSession: Boolean
    ): Result = revalidateLock.withLock {
        val app = context.applicationContext
        // Runs before any check, so the workers are cancelled even on the early return for a
        // missing user.
        retireAutomaticUploadWorkers(app)
        // A missing preference reads as 0, so both absent and non-positive ids take the no-user
        // path below.
        val userId = app.getSharedPreferences("lk24h_prefs", Context.MODE_PRIVATE).getLong("retention_user_id", 0L)
        if (userId <= 0L) {
            // With no user, every gate is false and both counts are zero, leaving the outcome to
            // network and session alone.
            val decision = PosOfflineReconnectSafetyPolicyR617Build42.decide(
                PosOfflineReconnectSafetyPolicyR617Build42.Input(
                    validatedNetwork = validatedNetwork,
                    authenticatedSession = authenticatedSession,
                    fix48PolicyVerified = false,
                    retentionCode = "UNKNOWN",
                    serverSyncAllowedBySignedRetention = false,
                    fix53PolicyVerified = false,
                    fix53SingleOrderGate = false,
                    localIdentityOk = false,
                    conflictReviewCount = 0,
                    uncertainLostAckCount = 0
                )
            )
            return persist(app, decision, JSONObject().put("user_id_present", false))
        }
        // A failed recovery becomes null and shows up only as build41_recovery_completed = false
        // in the metadata.
        val build41Recovery = runCatching { PosOfflineCrashRecoveryR617Build41.recover(app) }.getOrNull()
        // An exception is turned into an identity result whose ok is false, which the decision
        // reads as a failed identity check.
        val identity = runCatching { PosOfflineMultiDeviceHardeningR617A23.localIdentityIntegrity(app) }
            .getOrElse { JSONObject().put("ok", false).put("code", "BUILD42_LOCAL_IDENTITY_EXCEPTION") }
        // The refresh runs only with both a validated network and an authenticated session;
        // otherwise a not-ok result with a skip code is used.
        var fix48 = if (validatedNetwork && authenticatedSession) {
            runCatching { UserPosSingleOrderImportPolicyR617Fix48.refresh(app) }
                .getOrElse { UserPosSingleOrderImportPolicyR617Fix48.Result(false, "BUILD42_FIX48_REFRESH_EXCEPTION") }
        } else UserPosSingleOrderImportPolicyR617Fix48.Result(false, "BUILD42_FIX48_REFRESH_SKIPPED")
        val retention = UserPosSingleOrderImportPolicyR617Fix48.adminRetentionStatus(app, userId)
        // A null status or a blank code both become "UNKNOWN".
        var retentionCode = retention?.optString("retention_code").orEmpty().ifBlank { "UNKNOWN" }
        val fix48RetentionAllowed = UserPosSingleOrderImportPolicyR617Fix48.serverSyncAllowed(app, userId)
        var fix53Verified = false
        var singleEligible = false
        var fix53Code = "BUILD42_FIX53_NOT_REQUIRED"
        // FIX53 is consulted only when signed retention already allows server sync and the network
        // and session are valid; otherwise both gate flags stay false.
        if (fix48RetentionAllowed && validatedNetwork && authenticatedSession) {
            val refresh = runCatching { UserPosFinalSyncPolicyR617Fix53.refresh(app) }.getOrNull()
            fix53Code = refresh?.code ?: "BUILD42_FIX53_REFRESH_EXCEPTION"
            val snapshot = UserPosFinalSyncPolicyR617Fix53.gate(app, userId)
            // Verified needs both a successful refresh and a non-null gate snapshot; a refresh
            // exception leaves the code ending in _EXCEPTION and verified false.
            fix53Verified = refresh?.ok == true && snapshot != null
            singleEligible = snapshot?.single == true
        }
        // Passes 500 as the row argument; if reading fails, the list is empty and all three counts
        // stay zero.
        val syncRows = runCatching { UserLocalDataCoreR617Fix18.posSyncCenterRows(app, userId, 500) }.getOrElse { emptyList() }
        var pending = 0
        var conflict = 0
        var lostAck = 0
        // One row can add to all three counts. Example: syncState "LOCAL_PENDING" with status
        // state "conflict_review" gives pending 1 (not acked) and conflict 1, because the state is
        // upper-cased before the comparison.
        syncRows.forEach { row ->
            if (row.syncState != "SERVER_IMPORT_ACKED") pending += 1
            val status = runCatching { UserPosFinalSyncSupervisorR617Fix53.operationStatus(app, row.operationUuid) }.getOrNull()
            val state = status?.optString("state").orEmpty().uppercase()
            if (row.userReviewRequired || state == "CONFLICT_REVIEW" || row.ackState == "SERVER_IMPORT_CONFLICT_REVIEW") conflict += 1
            // A lost acknowledgement and an uncertain server result are counted together.
            if (state == "LOST_ACK" || status?.optBoolean("uncertain_result", false) == true) lostAck += 1
        }
        // FIX48 counts as verified only when the refresh succeeded and a retention status exists.
        val decision = PosOfflineReconnectSafetyPolicyR617Build42.decide(
            PosOfflineReconnectSafetyPolicyR617Build42.Input(
                validatedNetwork = validatedNetwork,
                authenticatedSession = authenticatedSession,
                fix48PolicyVerified = fix48.ok && retention != null,
                retentionCode = retentionCode,
                serverSyncAllowedBySignedRetention = fix48RetentionAllowed,
                fix53PolicyVerified = fix53Verified,
                fix53SingleOrderGate = singleEligible,
                localIdentityOk = identity.optBoolean("ok", false),
                conflictReviewCount = conflict,
                uncertainLostAckCount = lostAck
            )
        )
        // Records every input passed to decide plus pending_local_orders, which is stored but not
        // given to the policy.
        val evidenceMeta = JSONObject()
            .put("user_id_present", true)
            .put("fix48_code", fix48.code)
            .put("fix48_policy_verified", fix48.ok && retention != null)
            .put("retention_code", retentionCode)
            .put("server_sync_allowed_by_signed_retention", fix48RetentionAllowed)
            .put("fix53_code", fix53Code)
            .put("fix53_policy_verified", fix53Verified)
            .put("fix53_single_order_gate", singleEligible)
            .put("local_identity_ok", identity.optBoolean("ok", false))
            .put("pending_local_orders", pending)
            .put("conflict_review_count", conflict)
            .put("uncertain_lost_ack_count", lostAck)
            .put("build41_recovery_completed", build41Recovery != null)
        // The value of withLock, so it is returned after persistence while the lock is still held.
        persist(app, decision, evidenceMeta)
    }

    /**
     * When nothing has been stored yet, returns a minimal object with state NEVER_RUN instead of
     * null.
     */
    fun snapshot(context: Context): JSONObject = PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, EVIDENCE_KEY)
        ?: JSONObject().put("release", RELEASE).put("state", "NEVER_RUN")

    /** What an upload run that Build42 refuses reports instead of an operation id. */
    const val msgReady = "BUILD42_POS_UPLOAD_MANUAL_FIX48_SINGLE_ORDER_ONLY"

    /**
     * Refuses a FIX53 upload run: the upload workers are retired, the refusal is recorded without
     * business data, and the run reports [message] (first 80 characters) as where it stopped.
     */
    fun blockAutomaticUpload(context: Context, message: String): UserPosFinalSyncSupervisorR617Fix53.Summary {
        // Workers are cancelled before the refusal is recorded, so they are retired even if
        // recording throws.
        retireAutomaticUploadWorkers(context)
        runCatching {
            // A failure to record the event is swallowed and does not stop the refusal.
            PosOfflineSecureDatabaseR617A3.recordEvent(context.applicationContext, "BUILD42_POS_UPLOAD_BLOCKED", JSONObject().put("message", message.take(80)).put("business_payload_present", false))
        }
        // The message, cut to 80 characters, fills the slot that normally holds an operation id.
        return UserPosFinalSyncSupervisorR617Fix53.Summary(false, "BUILD42_AUTOMATIC_UPLOAD_BLOCKED", stoppedOperationUuid = message.take(80))
    }

    fun retireAutomaticUploadWorkers(context: Context) {
        val app = context.applicationContext
        val manager = WorkManager.getInstance(app)
        // Each cancel is wrapped on its own, so a failure on one name still lets the remaining
        // names be cancelled.
        listOf("yoren_pos_fix53_sync_once", "yoren_pos_fix53_sync_periodic", "yoren_pos_offline_a20_now", "yoren_pos_offline_a20_periodic").forEach { runCatching { manager.cancelUniqueWork(it) } }
        runCatching {
            PosOfflineSecureDatabaseR617A3.recordEvent(app, "BUILD42_AUTO_POS_SYNC_RETIRED", JSONObject().put("automatic_sync_allowed", false).put("network_return_is_upload_authority", false).put("business_payload_present", false))
        }
    }

    private fun persist(app: Context, d: PosOfflineReconnectSafetyPolicyR617Build42.Decision, meta: JSONObject): Result {
        val evidence = JSONObject()
            .put("release", RELEASE)
            .put("schema_version", SCHEMA_VERSION)
            .put("code", d.code)
            .put("surface_state", d.surfaceState.name)
            .put("online_web_allowed", d.onlineWebAllowed)
            .put("retention_class", d.retentionClass.name)
            .put("manual_single_order_sync_eligible", d.manualSingleOrderSyncEligible)
            .put("automatic_sync_allowed", false)
            .put("network_return_is_upload_authority", false)
            .put("server_business_write_allowed_by_build42", false)
            .put("automatic_workers_retired", true)
            .put("conflict_review_required", d.conflictReviewRequired)
            .put("metadata", meta)
            .put("recorded_wall_ms", System.currentTimeMillis())
        // A storage failure is swallowed: the caller still gets a Result carrying this evidence,
        // but snapshot would then return the earlier stored evidence.
        runCatching { PosOfflineSecureDatabaseR617A3.putSecureJson(app, EVIDENCE_KEY, evidence) }
        runCatching { PosOfflineSecureDatabaseR617A3.recordEvent(app, "BUILD42_RECONNECT_REVALIDATED", JSONObject().put("code", d.code).put("online_web_allowed", d.onlineWebAllowed).put("manual_single_order_sync_eligible", d.manualSingleOrderSyncEligible).put("automatic_sync_allowed", false).put("business_payload_present", false)) }
        // Built from the same decision as the stored evidence, so the returned flags and the
        // persisted JSON agree.
        return Result(d.onlineWebAllowed, d.code, d.manualSingleOrderSyncEligible, evidence)
    }
}
