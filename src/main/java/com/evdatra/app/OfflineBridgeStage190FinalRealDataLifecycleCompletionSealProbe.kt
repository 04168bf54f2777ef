/*
 * Produces the stage 190 completion-seal JSON report along the same path as stage 189: collect
 * evidence, verify it, attach constant lock flags, seal checks and blockers, then hash. run has no
 * branches and reads nothing from verification, so the seal outcome is constant; only evidence,
 * verification and proof_hash follow the collector's output.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// Stage 190: final real data lifecycle completion seal. It is evidence-gated and final no-go locked by default.
object OfflineBridgeStage190FinalRealDataLifecycleCompletionSealProbe {
    private const val STAGE = 190
    private const val STAGE_NAME = "OFFLINE_STAGE190_FINAL_REAL_DATA_LIFECYCLE_COMPLETION_SEAL_LOCKED_OFF"
    private const val STATUS = "FINAL_REAL_DATA_LIFECYCLE_COMPLETION_SEAL"
    private const val DESCRIPTION = "Final real data lifecycle completion seal. Seal can pass only with real evidence; default is gated report-only, final no-go locked."

    /**
     * Returns ok true on every call, even when verification reports failed evidence, so the seal
     * outcome is in completion_seal_pass rather than ok.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val evidence = OfflineDataLifecycleEvidenceCollector.createEvidence(context)
        val verification = OfflineDataLifecycleEvidenceCollector.verifyEvidence(evidence)
        // Same lock flags as stage 189: every permission false and every restriction true.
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
        // Seal readiness is true, but every individual check and completion_seal_pass are false
        // literals, so the seal never passes here whatever evidence was gathered above.
        val specific = JSONObject()
            .put("final_data_lifecycle_seal_ready", true)
            .put("app_local_storage_verified", false)
            .put("server_receipt_verified", false)
            .put("cleanup_eligibility_pass", false)
            .put("data_lfr_purge_eligibility_pass", false)
            .put("audit_chain_complete", false)
            .put("no_orphan_transit_records", false)
            .put("completion_seal_pass", false)
        // Same four blocker codes as stage 189, and likewise not part of the proof hash.
        val blockers = JSONArray()
            .put("REAL_SERVER_RUNTIME_EVIDENCE_REQUIRED")
            .put("SERVER_CLEANUP_GATE_LOCKED")
            .put("DATA_LFR_PURGE_GATE_LOCKED")
            .put("SQL_IMPORT_CANNOT_ENABLE_EXECUTION")
        // Because STAGE_NAME and specific differ from stage 189's, the two stages produce
        // different proof hashes even for identical evidence.
        val proof = OfflineDataLifecycleEvidenceCollector.sha256(STAGE_NAME + evidence + verification + locked + specific)
        // Package names, version code 506, version name and database version 80 are literals
        // shared with stage 189, not read at runtime.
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
