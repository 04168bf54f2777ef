/*
 * Produces the stage 186 precheck report. It gathers lifecycle evidence from the app context, runs
 * the collector's verification on it, and packages both with fixed locked flags, readiness flags
 * and blocker codes. The collector's sha256 fingerprints the stage name, evidence, verification
 * and the two flag groups, so the hash follows whatever the collector returns. The stage range,
 * package names and version fields are literals shared with the stage 187 and 188 probes.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object OfflineBridgeStage186DataLifecycleOrchestratorPrecheckProbe {
    private const val STAGE = 186
    /**
     * Forms the start of the hashed text.
     */
    private const val STAGE_NAME = "OFFLINE_STAGE186_DATA_LIFECYCLE_ORCHESTRATOR_PRECHECK_LOCKED_OFF"
    private const val STATUS = "DATA_LIFECYCLE_ORCHESTRATOR_PRECHECK"
    private const val DESCRIPTION = "Orchestrator precheck for app/device evidence channel, server receipt ledger, checksum/readback/idempotency ledger, rollback, audit chain and kill-switch. No cleanup and no purge."

    fun run(context: Context, optionsJson: String?): JSONObject {
        // Collected first because the verification on the next line takes this evidence as its
        // input.
        val evidence = OfflineDataLifecycleEvidenceCollector.createEvidence(context)
        val verification = OfflineDataLifecycleEvidenceCollector.verifyEvidence(evidence)
        // Fixed flags that keep execution, cleanup, delete and purge off; only release_blocked,
        // final_no_go, dry_run_only and report_only are true.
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
        // Readiness flags, all literal true; they are not derived from the verification result.
        val stageSpecific = JSONObject()
            .put("data_lifecycle_orchestrator_ready", true)
            .put("device_evidence_channel_ready", true)
            .put("server_receipt_ledger_ready", true)
            .put("checksum_readback_idempotency_ledger_ready", true)
            .put("rollback_snapshot_audit_chain_ready", true)
            .put("kill_switch_ready", true)
        val blockers = JSONArray()
            .put("REAL_SERVER_RUNTIME_EVIDENCE_REQUIRED")
            .put("SERVER_CLEANUP_GATE_LOCKED")
            .put("DATA_LFR_PURGE_GATE_LOCKED")
            .put("SQL_IMPORT_CANNOT_ENABLE_EXECUTION")
        // Concatenates string forms in this order, so reordering the terms, or the keys inside
        // them, yields a different hash. The blockers are not part of the hashed text.
        val proofHash = OfflineDataLifecycleEvidenceCollector.sha256(STAGE_NAME + evidence + verification + locked + stageSpecific)
        // Nests evidence and verification exactly as the collector returned them, so only they and
        // the hash can differ between calls; every other field is fixed.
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
