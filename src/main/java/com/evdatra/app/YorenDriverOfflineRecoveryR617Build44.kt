/*
 * Audits the locally stored driver jobs by rebuilding each job's workflow snapshot and counting
 * how many are verified, protected, pending reconciliation or waiting on evidence notes. The audit
 * reads and counts only. recover() additionally persists the result under one secure key, and
 * snapshot() prefers that stored copy. Any failure during the audit yields a minimal failure
 * object instead of an exception.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Local-only audit and recovery record for driver offline workflow records. */
object YorenDriverOfflineRecoveryR617Build44 {
    private const val LAST = "build44.driver.recovery.last"

    fun audit(context: Context): JSONObject = runCatching {
        val app = context.applicationContext
        val repository = YorenDriverOfflineRepositoryR617Build43(app)
        // The finally block closes the repository even if load throws. That exception is then
        // caught by the outer runCatching.
        val snapshot = try { repository.load() } finally { repository.close() }
        var ready = 0
        var protected = 0
        var pendingProofs = 0
        var evidencePending = 0
        val recent = JSONArray()
        // Only the first 200 jobs are evaluated, while "jobs" reports the full count. With 250
        // jobs, ready plus protected totals 200.
        snapshot.jobs.take(200).forEach { session ->
            val workflow = YorenDriverOfflineWorkflowR617Build44.snapshot(app, session, snapshot.userId, snapshot.deviceId)
            // A job counts as ready only if its chain is verified and it is bound to its source;
            // anything else is counted as protected.
            if (workflow.chainVerified && workflow.sourceBound) ready++ else protected++
            if (workflow.state == YorenDriverOfflineWorkflowPolicyR617Build44.Phase.COMPLETION_PENDING_RECONCILIATION) pendingProofs++
            val jobPendingEvidence = (0 until workflow.events.length()).count { index ->
                workflow.events.optJSONObject(index)?.optString("event_type") == "EVIDENCE_NOTE_PENDING"
            }
            evidencePending += jobPendingEvidence
            // The recent list is capped at 50 entries and skips jobs whose workflow has no events
            // yet (sequence 0).
            if (recent.length() < 50 && workflow.sequence > 0)
                recent.put(JSONObject()
                    .put("job_id", session.jobId).put("source_status", session.status)
                    .put("workflow_state", workflow.state.name).put("sequence", workflow.sequence)
                    .put("chain_verified", workflow.chainVerified).put("source_bound", workflow.sourceBound)
                    .put("pending_evidence_notes", jobPendingEvidence).put("code", workflow.code))
        }
        JSONObject()
            .put("release", "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX44_DRIVER_OFFLINE_WORKFLOW_HISTORY")
            .put("schema_version", 44)
            .put("jobs", snapshot.jobs.size).put("workflow_ready", ready)
            .put("workflow_protected", protected).put("completion_pending_reconciliation", pendingProofs)
            .put("evidence_notes_pending", evidencePending).put("recent", recent)
            .put("server_mutation", false).put("automatic_upload", false)
            .put("remote_completion", false)
            .put("recovery_mode", "VERIFY_AND_PRESERVE_LOCAL_LEDGER")
            .put("completed_wall_ms", System.currentTimeMillis())
    }.getOrElse {
        // This fallback object omits the counts and flags failure through audit_ok and code.
        JSONObject()
            .put("release", "YOREN_POS_OFFLINE_R617_FIX118_BUILD_FIX44_DRIVER_OFFLINE_WORKFLOW_HISTORY")
            .put("audit_ok", false).put("code", "BUILD44_RECOVERY_AUDIT_FAILED")
            .put("server_mutation", false).put("automatic_upload", false)
    }

    /**
     * A failure to store is ignored, and the fresh audit is still returned.
     */
    fun recover(context: Context): JSONObject = audit(context).also { audited ->
        runCatching { PosOfflineSecureDatabaseR617A3.putSecureJson(context.applicationContext, LAST, audited) }
    }

    /**
     * If the stored read throws or yields null, a new audit is run and returned, but it is not
     * stored.
     */
    fun snapshot(context: Context): JSONObject =
        runCatching { PosOfflineSecureDatabaseR617A3.readSecureJson(context.applicationContext, LAST) }.getOrNull()
            ?: audit(context)
}
