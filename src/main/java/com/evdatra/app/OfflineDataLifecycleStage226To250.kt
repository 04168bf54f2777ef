/*
 * Builds a locked dry-run report for offline data lifecycle stages 226 to 250.
 * buildMegaRehearsalProof assembles a contract list for each record type plus stage metadata.
 * runStage then adds the ok flag and the caller's package name to that same object. The options
 * are never parsed, only reduced to a hash, and every cleanup, purge and release flag is a
 * constant false.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Device-side offline data lifecycle Stage226→250 MEGA chunk.
 * Reports the local commit / receipt / readback / checksum proof requirements per record type;
 * cleanup and purge stay blocked/LOCKED.
 */
object OfflineDataLifecycleStage226To250 {
    const val VERSION_CODE = 514
    const val VERSION_NAME = "514.0-offline-data-lifecycle-stage226-to-stage250-mega-rehearsal-locked-fixed-r1"
    /**
     * This has the same value as APP_DB_VERSION in the stage 221 to 225 object.
     */
    const val DB_VERSION = 65
    const val STAGE_RANGE = "STAGE226_TO_STAGE250"

    private val recordTypes = listOf("order", "trip", "message", "user_related")
    /**
     * The map holds one marker for each stage from 226 to 250, 25 entries in all. Lookups for any
     * other stage fall back inside buildMegaRehearsalProof.
     */
    val stageMarkers: Map<Int, String> = mapOf(
        226 to "OFFLINE_STAGE226_EVIDENCE_COMPLETENESS_SCORECARD_LOCKED_OFF",
        227 to "OFFLINE_STAGE227_DEVICE_LOCAL_READBACK_SAMPLE_BATCH_LOCKED_OFF",
        228 to "OFFLINE_STAGE228_SERVER_ACK_NACK_QUARANTINE_REPLAY_LOCKED_OFF",
        229 to "OFFLINE_STAGE229_TRANSIT_CLEANUP_READINESS_COHORT_LOCKED_OFF",
        230 to "OFFLINE_STAGE230_TRANSIT_CLEANUP_SHADOW_EXECUTE_PLAN_NO_DELETE",
        231 to "OFFLINE_STAGE231_DATA_LFR_RETENTION_POLICY_JOIN_DRYRUN_LOCKED_OFF",
        232 to "OFFLINE_STAGE232_DATA_LFR_PURGE_PREFLIGHT_COHORT_NO_PURGE",
        233 to "OFFLINE_STAGE233_TOMBSTONE_CATALOG_DRYRUN_LOCKED_OFF",
        234 to "OFFLINE_STAGE234_ROLLBACK_SNAPSHOT_VERIFICATION_DRYRUN_LOCKED_OFF",
        235 to "OFFLINE_STAGE235_KILL_SWITCH_INTERRUPTION_DRILL_LOCKED_OFF",
        236 to "OFFLINE_STAGE236_IDEMPOTENCY_CONFLICT_RESOLVER_QUARANTINE_LOCKED_OFF",
        237 to "OFFLINE_STAGE237_DUPLICATE_ORPHAN_LEDGER_RECONCILIATION_LOCKED_OFF",
        238 to "OFFLINE_STAGE238_CROSS_RECORD_DEPENDENCY_MAP_LOCKED_OFF",
        239 to "OFFLINE_STAGE239_DEVICE_EXPORT_IMPORT_PROOF_REHEARSAL_LOCKED_OFF",
        240 to "OFFLINE_STAGE240_SYNC_BACKLOG_PRESSURE_GUARD_LOCKED_OFF",
        241 to "OFFLINE_STAGE241_RETENTION_OVERRIDE_AUDIT_LOCKED_OFF",
        242 to "OFFLINE_STAGE242_DATA_OWNER_GATE_PACKET_LOCKED_OFF",
        243 to "OFFLINE_STAGE243_EVIDENCE_CHAIN_COMPACTOR_REHEARSAL_LOCKED_OFF",
        244 to "OFFLINE_STAGE244_SERVER_RESIDUAL_INVENTORY_REPORT_LOCKED_OFF",
        245 to "OFFLINE_STAGE245_PURGE_RESIDUAL_INVENTORY_REPORT_LOCKED_OFF",
        246 to "OFFLINE_STAGE246_EMERGENCY_RELOCK_RECOVERY_DRILL_LOCKED_OFF",
        247 to "OFFLINE_STAGE247_DATA_LIFECYCLE_GAP_DASHBOARD_API_LOCKED_OFF",
        248 to "OFFLINE_STAGE248_PRE_RELEASE_DRYRUN_CERTIFICATE_LOCKED_OFF",
        249 to "OFFLINE_STAGE249_ACTIVATION_PACKET_BUILDER_LOCKED_OFF",
        250 to "OFFLINE_STAGE250_MEGA_COMPLETION_NO_GO_SEAL_LOCKED_OFF",
    )

    fun buildMegaRehearsalProof(stage: Int, optionsJson: String?): JSONObject {
        // One contract is built per entry of recordTypes, in list order, so the array always has
        // four elements. They differ only in record_type: every requirement is true and every
        // permission is false.
        val records = JSONArray()
        recordTypes.forEach { type ->
            records.put(
                JSONObject()
                    .put("record_type", type)
                    .put("local_commit_required", true)
                    .put("receipt_required", true)
                    .put("readback_required", true)
                    .put("checksum_required", true)
                    .put("idempotency_required", true)
                    .put("duplicate_guard_required", true)
                    .put("conflict_free_required", true)
                    .put("cleanup_allowed", false)
                    .put("actual_delete", false)
                    .put("purge_allowed", false)
                    .put("actual_purge", false),
            )
        }
        return JSONObject()
            .put("stage", stage)
            .put("stage_range", STAGE_RANGE)
            .put("stage_marker", stageMarkers[stage] ?: "OFFLINE_STAGE250_MEGA_COMPLETION_NO_GO_SEAL_LOCKED_OFF")
            .put("app_version_code", VERSION_CODE)
            .put("app_version_name", VERSION_NAME)
            .put("app_db_version", DB_VERSION)
            .put("runtime_state", "LOCKED/OFF")
            .put("report_only", true)
            .put("dry_run_only", true)
            .put("record_contracts", records)
            .put("evidence_completeness", false)
            .put("server_cleanup_allowed", false)
            .put("actual_delete", false)
            .put("data_lfr_purge_allowed", false)
            .put("actual_purge", false)
            .put("production_release_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("owner_data_gate_allowed", false)
            .put("activation_packet_issued", false)
            .put("mega_completion_seal_pass", false)
            .put("kill_switch_reaction", "LOCKED_READY")
            .put("rollback_reaction", "LOCKED_READY")
            .put("options_hash", (optionsJson ?: "").hashCode().toString())
    }

    /**
     * JSONObject.put returns the same object, so the two extra fields land on the proof itself
     * rather than on a wrapper.
     */
    fun runStage(context: Context, stage: Int, optionsJson: String?): JSONObject {
        return buildMegaRehearsalProof(stage, optionsJson)
            .put("ok", true)
            .put("context_package", context.packageName)
    }
}
