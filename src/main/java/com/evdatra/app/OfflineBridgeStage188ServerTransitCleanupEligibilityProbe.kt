/*
 * Reports stage 188 server transit cleanup eligibility. Like its sibling probes, it collects and
 * verifies lifecycle evidence, then returns it with fixed locked flags, a stage-specific group and
 * blocker codes, fingerprinted by the collector's sha256. The stage-specific group states
 * eligibility as a literal false and marks a rollback snapshot and kill switch as required, so no
 * delete is enabled whatever the evidence shows.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object OfflineBridgeStage188ServerTransitCleanupEligibilityProbe {
    private const val STAGE = 188
    private const val STAGE_NAME = "OFFLINE_STAGE188_SERVER_TRANSIT_CLEANUP_ELIGIBILITY_LOCKED_OFF"
    private const val STATUS = "SERVER_TRANSIT_CLEANUP_ELIGIBILITY"
    private const val DESCRIPTION = "Server transit cleanup eligibility guard. Marks candidates only when evidence is complete, rollback snapshot and kill-switch are ready. Actual deletion remains locked."

    fun run(context: Context, optionsJson: String?): JSONObject {
        // Input to verifyEvidence on the next line, so it must be created first.
        val evidence = OfflineDataLifecycleEvidenceCollector.createEvidence(context)
        val verification = OfflineDataLifecycleEvidenceCollector.verifyEvidence(evidence)
        // Cleanup and delete stay false both here and in the stage-specific group.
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
        // server_cleanup_eligible is the literal false, not computed from verification.
        // actual_delete repeats the locked value inside this group, so both places must be edited
        // together.
        val stageSpecific = JSONObject()
            .put("server_cleanup_eligibility_engine_ready", true)
            .put("server_cleanup_eligible", false)
            .put("delete_after_receipt_gated", true)
            .put("actual_delete", false)
            .put("rollback_snapshot_required", true)
            .put("kill_switch_required", true)
        // Not included in the hashed text.
        val blockers = JSONArray()
            .put("REAL_SERVER_RUNTIME_EVIDENCE_REQUIRED")
            .put("SERVER_CLEANUP_GATE_LOCKED")
            .put("DATA_LFR_PURGE_GATE_LOCKED")
            .put("SQL_IMPORT_CANNOT_ENABLE_EXECUTION")
        // Concatenates in the order name, evidence, verification, locked, stage-specific; any
        // change in those string forms changes proof_hash.
        val proofHash = OfflineDataLifecycleEvidenceCollector.sha256(STAGE_NAME + evidence + verification + locked + stageSpecific)
        // Only evidence, verification and the hash derived from them can vary between calls; every
        // other field is a literal.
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
            .put("stage_specific", stageSpecific)
            .put("locked", locked)
            .put("blockers", blockers)
            .put("proof_hash", proofHash)
            .put("safety_verdict", "LOCKED_OFF_REPORT_ONLY_NO_APP_AUTO_DELETE_NO_SERVER_CLEANUP_NO_DATA_LFR_PURGE")
    }
}
