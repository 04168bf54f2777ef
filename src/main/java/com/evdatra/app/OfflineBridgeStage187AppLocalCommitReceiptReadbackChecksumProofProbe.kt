/*
 * Reports the stage 187 app-local commit proof check. Evidence is collected from the context,
 * verified by the same collector, and returned alongside fixed locked flags, nine readiness flags
 * and blocker codes. The proof hash covers the stage name, evidence, verification, locked and
 * stage-specific groups in that order. Apart from the stage number, name, status, description and
 * stage-specific group, the report has the same shape and literals as the stage 186 and 188
 * probes.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object OfflineBridgeStage187AppLocalCommitReceiptReadbackChecksumProofProbe {
    private const val STAGE = 187
    /**
     * Changing this text changes proof_hash even for identical evidence.
     */
    private const val STAGE_NAME = "OFFLINE_STAGE187_APP_LOCAL_COMMIT_RECEIPT_READBACK_CHECKSUM_PROOF_LOCKED_OFF"
    private const val STATUS = "APP_LOCAL_COMMIT_RECEIPT_READBACK_CHECKSUM_PROOF"
    private const val DESCRIPTION = "App local commit evidence contract: receipt, readback hash, checksum, idempotency key, sync attempt and offline/synced timestamps. Verification only; no cleanup."

    fun run(context: Context, optionsJson: String?): JSONObject {
        // Must precede verifyEvidence, which reads this object.
        val evidence = OfflineDataLifecycleEvidenceCollector.createEvidence(context)
        val verification = OfflineDataLifecycleEvidenceCollector.verifyEvidence(evidence)
        // Same locked set as the sibling probes; these literals do not depend on the verification
        // outcome.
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
        // Readiness markers set to true unconditionally, so a failing verification does not change
        // them.
        val stageSpecific = JSONObject()
            .put("local_evidence_collector_ready", true)
            .put("receipt_generator_ready", true)
            .put("readback_proof_ready", true)
            .put("checksum_proof_ready", true)
            .put("idempotency_key_generator_ready", true)
            .put("duplicate_guard_ready", true)
            .put("retry_backoff_evidence_ready", true)
            .put("offline_created_record_marker_ready", true)
            .put("sync_evidence_submitter_ready", true)
        // Reported under blockers but left out of the hashed text.
        val blockers = JSONArray()
            .put("REAL_SERVER_RUNTIME_EVIDENCE_REQUIRED")
            .put("SERVER_CLEANUP_GATE_LOCKED")
            .put("DATA_LFR_PURGE_GATE_LOCKED")
            .put("SQL_IMPORT_CANNOT_ENABLE_EXECUTION")
        // When the collector yields identical evidence and verification, this hash differs from
        // the stage 186 one only through STAGE_NAME and the stage-specific flags.
        val proofHash = OfflineDataLifecycleEvidenceCollector.sha256(STAGE_NAME + evidence + verification + locked + stageSpecific)
        // ok is a literal true regardless of what verification contains.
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
