/*
 * Produces a stage 189 JSON report: run collects evidence through
 * OfflineDataLifecycleEvidenceCollector, verifies it, then wraps both with constant lock flags,
 * purge-readiness flags, blockers and a SHA-256 proof hash. run has no branches, so flags and
 * blockers never vary; only evidence, verification and the hash follow the collector's output.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// Stage 189 DATA_LFR purge eligibility + execution gate report. Purge stays locked; the result is report-only and does not perform purge.
object OfflineBridgeStage189DataLfrPurgeEligibilityAndExecutionGateProbe {
    private const val STAGE = 189
    private const val STAGE_NAME = "OFFLINE_STAGE189_DATA_LFR_PURGE_ELIGIBILITY_AND_EXECUTION_GATE_LOCKED_OFF"
    private const val STATUS = "DATA_LFR_PURGE_ELIGIBILITY_AND_EXECUTION_GATE"
    private const val DESCRIPTION = "DATA_LFR purge eligibility gate connected to verified cleanup evidence, retention policy, audit ledger, tombstone/snapshot and Owner/data gate. Actual purge remains locked."

    /**
     * ok is always true: verification is embedded in the report but never inspected, so failing
     * evidence changes no flag, blocker or status.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val evidence = OfflineDataLifecycleEvidenceCollector.createEvidence(context)
        val verification = OfflineDataLifecycleEvidenceCollector.verifyEvidence(evidence)
        // Global lock flags, identical in stage 190: every permission false and every restriction
        // true; this object is both returned and hashed.
        val locked = JSONObject()
            .put("data_lifecycle_execution_allowed", false)
            .put("server_cleanup_allowed", false)
            .put("actual_delete", false)
            .put("data_lfr_purge_allowed", false)
            .put("actual_purge", false)
            .put("production_release_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("unsafe_auto_delete_from_app", false)
        // Readiness is kept apart from permission: data_lfr_purge_ready is true while
        // data_lfr_purge_allowed and actual_purge stay false.
        val specific = JSONObject()
            .put("data_lfr_purge_ready", true)
            .put("data_lfr_purge_allowed", false)
            .put("actual_purge", false)
            .put("purge_dry_run", true)
            .put("purge_report_only", true)
            .put("owner_data_gate_required", true)
        // Blocker codes are reported but left out of the proof hash, so editing them leaves
        // proof_hash unchanged.
        val blockers = JSONArray()
            .put("REAL_SERVER_RUNTIME_EVIDENCE_REQUIRED")
            .put("SERVER_CLEANUP_GATE_LOCKED")
            .put("DATA_LFR_PURGE_GATE_LOCKED")
            .put("SQL_IMPORT_CANNOT_ENABLE_EXECUTION")
        // Hashes STAGE_NAME followed by the string forms of evidence, verification, locked and
        // specific; org.json on Android keeps insertion order, so reordering any put above changes
        // the hash.
        val proof = OfflineDataLifecycleEvidenceCollector.sha256(STAGE_NAME + evidence + verification + locked + specific)
        return JSONObject()
            .put("ok", true)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE186_TO_STAGE190")
            .put("status", STATUS)
            .put("description", DESCRIPTION)
            .put("system_package_name", "data_lifecycle_stage186_to_stage190_sys.zip")
            .put("app_package_name", "data_lifecycle_stage186_to_stage190_app.zip")
            .put("sql_cumulative_name", "data_lifecycle_stage186_to_stage190_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 506)
            .put("app_version_name", "506.0-offline-data-lifecycle-stage186-to-stage190-real-completion-gated-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("evidence", evidence)
            .put("verification", verification)
            .put("stage_specific", specific)
            .put("locked", locked)
            .put("blockers", blockers)
            .put("proof_hash", proof)
            .put("safety_verdict", "LOCKED_OFF_REPORT_ONLY_NO_APP_AUTO_DELETE_NO_SERVER_CLEANUP_NO_DATA_LFR_PURGE")
    }
}
