/*
 * Builds a report-only JSON proof for stages 251 to 300 in which every cleanup, delete, purge and
 * release flag is a fixed false literal. runStage delegates to buildProductionReadinessProof and
 * adds two keys of its own, so callers get the same fixed body plus ok and the package name. The
 * only inputs that change the output are the stage number, which selects a marker, and the options
 * text, which is only hashed. Nothing here parses options or touches storage.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object OfflineDataLifecycleStage251To300 {
    /**
     * Range label written into every proof; it does not limit which stage numbers are accepted.
     */
    const val STAGE_RANGE = "STAGE251_TO_STAGE300"
    /**
     * VERSION_CODE, VERSION_NAME and DB_VERSION are copied as they are into each proof as
     * app_version_code, app_version_name and app_db_version.
     */
    const val VERSION_CODE = 515
    const val VERSION_NAME = "515.0-offline-data-lifecycle-stage251-to-stage300-production-readiness-rehearsal-locked-r1"
    const val DB_VERSION = 65

    /**
     * One marker for each stage from 251 to 300, fifty entries in all. The proof looks the stage
     * up here and uses the stage 300 marker when the key is absent.
     */
    val stageMarkers = mapOf(
        251 to "OFFLINE_STAGE251_REAL_EVIDENCE_INGESTION_CONTRACT_LOCKED_OFF",
        252 to "OFFLINE_STAGE252_DEVICE_LOCAL_PROOF_NORMALIZER_LOCKED_OFF",
        253 to "OFFLINE_STAGE253_SERVER_RECEIPT_VERIFIER_MATRIX_LOCKED_OFF",
        254 to "OFFLINE_STAGE254_READBACK_CHECKSUM_MISMATCH_QUARANTINE_LOCKED_OFF",
        255 to "OFFLINE_STAGE255_IDEMPOTENCY_WINDOW_ENFORCER_LOCKED_OFF",
        256 to "OFFLINE_STAGE256_DUPLICATE_CONFLICT_ESCALATION_LEDGER_LOCKED_OFF",
        257 to "OFFLINE_STAGE257_OFFLINE_CREATED_RECORD_AGE_BUCKET_LOCKED_OFF",
        258 to "OFFLINE_STAGE258_SYNC_ATTEMPT_RETRY_BACKOFF_LEDGER_LOCKED_OFF",
        259 to "OFFLINE_STAGE259_SERVER_TRANSIT_CANDIDATE_LOCK_MATRIX_LOCKED_OFF",
        260 to "OFFLINE_STAGE260_SERVER_CLEANUP_PREEXECUTION_WITNESS_LOCKED_OFF",
        261 to "OFFLINE_STAGE261_CLEANUP_SNAPSHOT_BINDING_LOCKED_OFF",
        262 to "OFFLINE_STAGE262_CLEANUP_DEPENDENCY_BLOCKER_MAP_LOCKED_OFF",
        263 to "OFFLINE_STAGE263_MESSENGER_DELETE_AFTER_RECEIPT_REHEARSAL_LOCKED_OFF",
        264 to "OFFLINE_STAGE264_ORDER_DATA_LIFECYCLE_REHEARSAL_LOCKED_OFF",
        265 to "OFFLINE_STAGE265_TRIP_DATA_LIFECYCLE_REHEARSAL_LOCKED_OFF",
        266 to "OFFLINE_STAGE266_USER_RELATED_DATA_LIFECYCLE_REHEARSAL_LOCKED_OFF",
        267 to "OFFLINE_STAGE267_DATA_LFR_POLICY_BINDING_MATRIX_LOCKED_OFF",
        268 to "OFFLINE_STAGE268_DATA_LFR_RETENTION_EXCEPTION_LEDGER_LOCKED_OFF",
        269 to "OFFLINE_STAGE269_PURGE_TOMBSTONE_PREWRITE_REHEARSAL_LOCKED_OFF",
        270 to "OFFLINE_STAGE270_PURGE_ROLLBACK_WITNESS_LOCKED_OFF",
        271 to "OFFLINE_STAGE271_PURGE_KILLSWITCH_INTERRUPTION_LOCKED_OFF",
        272 to "OFFLINE_STAGE272_SERVER_RESIDUAL_ZERO_TARGET_AUDIT_LOCKED_OFF",
        273 to "OFFLINE_STAGE273_PURGE_RESIDUAL_ZERO_TARGET_AUDIT_LOCKED_OFF",
        274 to "OFFLINE_STAGE274_ORPHAN_TRANSIT_RECONCILIATION_MATRIX_LOCKED_OFF",
        275 to "OFFLINE_STAGE275_EVIDENCE_HASH_CHAIN_CONTINUITY_LOCKED_OFF",
        276 to "OFFLINE_STAGE276_EVIDENCE_COMPACTION_NO_DELETE_REHEARSAL_LOCKED_OFF",
        277 to "OFFLINE_STAGE277_DEVICE_EXPORT_IMPORT_OWNERSHIP_LEDGER_LOCKED_OFF",
        278 to "OFFLINE_STAGE278_APP_REINSTALL_RESTORE_EVIDENCE_LEDGER_LOCKED_OFF",
        279 to "OFFLINE_STAGE279_MULTI_DEVICE_CONFLICT_REHEARSAL_LOCKED_OFF",
        280 to "OFFLINE_STAGE280_SYNC_BACKLOG_DRAIN_CERTIFICATE_LOCKED_OFF",
        281 to "OFFLINE_STAGE281_EVIDENCE_COVERAGE_THRESHOLD_GATE_LOCKED_OFF",
        282 to "OFFLINE_STAGE282_CLEANUP_COVERAGE_THRESHOLD_GATE_LOCKED_OFF",
        283 to "OFFLINE_STAGE283_PURGE_COVERAGE_THRESHOLD_GATE_LOCKED_OFF",
        284 to "OFFLINE_STAGE284_ROLLBACK_COVERAGE_THRESHOLD_GATE_LOCKED_OFF",
        285 to "OFFLINE_STAGE285_KILLSWITCH_COVERAGE_THRESHOLD_GATE_LOCKED_OFF",
        286 to "OFFLINE_STAGE286_DATA_OWNER_PACKET_COMPLETENESS_LOCKED_OFF",
        287 to "OFFLINE_STAGE287_ACTIVATION_NONCE_PACKET_REHEARSAL_LOCKED_OFF",
        288 to "OFFLINE_STAGE288_ONE_TIME_ARM_TOKEN_DRYRUN_LOCKED_OFF",
        289 to "OFFLINE_STAGE289_LIMITED_CANARY_SCOPE_BUILDER_LOCKED_OFF",
        290 to "OFFLINE_STAGE290_CANARY_ABORT_ROLLBACK_DRILL_LOCKED_OFF",
        291 to "OFFLINE_STAGE291_POST_CANARY_AUDIT_RECONCILIATION_LOCKED_OFF",
        292 to "OFFLINE_STAGE292_PRODUCTION_PRECHECK_EVIDENCE_PACKET_LOCKED_OFF",
        293 to "OFFLINE_STAGE293_FINAL_DATA_LIFECYCLE_DOSSIER_LOCKED_OFF",
        294 to "OFFLINE_STAGE294_RELEASE_BLOCKER_ROOT_CAUSE_LEDGER_LOCKED_OFF",
        295 to "OFFLINE_STAGE295_SERVER_RETENTION_CLEANROOM_REHEARSAL_LOCKED_OFF",
        296 to "OFFLINE_STAGE296_DATA_LFR_CLEANROOM_REHEARSAL_LOCKED_OFF",
        297 to "OFFLINE_STAGE297_END_TO_END_DEVICE_FIRST_TRACE_LOCKED_OFF",
        298 to "OFFLINE_STAGE298_OPERATOR_RUNBOOK_DRYRUN_LOCKED_OFF",
        299 to "OFFLINE_STAGE299_OWNER_APPROVAL_PACKET_NOT_ISSUED_LOCKED_OFF",
        300 to "OFFLINE_STAGE300_PRODUCTION_READINESS_MEGA_NO_GO_SEAL_LOCKED_OFF"
    )

    /**
     * Each entry produces one contract in record_contracts, in this order. Adding a type adds
     * another contract with the same fixed flags.
     */
    private val recordTypes = listOf("order", "trip", "message", "user_related")

    /**
     * Returns a new object on each call. The stage is written as given and is never validated, and
     * optionsJson is not parsed, only hashed. For example, stage 263 gets the STAGE263 messenger
     * marker, while stage 301 or 0 still reports its own number but carries the stage 300 marker.
     */
    fun buildProductionReadinessProof(stage: Int, optionsJson: String?): JSONObject {
        val records = JSONArray()
        // Every contract marks all proof checks as required and sets every cleanup, delete, purge
        // and release flag to false, whatever the record type.
        for (type in recordTypes) {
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
                    .put("actual_purge", false)
                    .put("production_release_allowed", false)
            )
        }
        // The chain works because JSONObject.put returns the same object. options_hash is
        // String.hashCode of the options text, with null treated as an empty string. Null and
        // empty options therefore give the same value, equal texts always match, and distinct
        // texts can share a 32-bit value.
        return JSONObject()
            .put("stage", stage)
            .put("stage_range", STAGE_RANGE)
            .put("stage_marker", stageMarkers[stage] ?: "OFFLINE_STAGE300_PRODUCTION_READINESS_MEGA_NO_GO_SEAL_LOCKED_OFF")
            .put("app_version_code", VERSION_CODE)
            .put("app_version_name", VERSION_NAME)
            .put("app_db_version", DB_VERSION)
            .put("runtime_state", "LOCKED/OFF")
            .put("report_only", true)
            .put("dry_run_only", true)
            .put("record_contracts", records)
            .put("evidence_ingestion", "LOCKED_REHEARSAL")
            .put("device_local_proof", "LOCKED_REHEARSAL")
            .put("readback_checksum", "LOCKED_REHEARSAL")
            .put("idempotency_window", "LOCKED_REHEARSAL")
            .put("server_cleanup_allowed", false)
            .put("actual_delete", false)
            .put("data_lfr_purge_allowed", false)
            .put("actual_purge", false)
            .put("production_release_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("owner_data_gate_allowed", false)
            .put("owner_approval_issued", false)
            .put("activation_packet_issued", false)
            .put("production_readiness_seal_pass", false)
            .put("kill_switch_reaction", "LOCKED_READY")
            .put("rollback_reaction", "LOCKED_READY")
            .put("options_hash", (optionsJson ?: "").hashCode().toString())
    }

    /**
     * Adds ok and context_package to the proof. The context is read only for its package name, and
     * no stage work is done beyond building the proof.
     */
    fun runStage(context: Context, stage: Int, optionsJson: String?): JSONObject {
        return buildProductionReadinessProof(stage, optionsJson)
            .put("ok", true)
            .put("context_package", context.packageName)
    }
}
