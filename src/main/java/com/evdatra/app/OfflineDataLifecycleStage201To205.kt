/*
 * Builds dry-run prearm reports for stages 201 to 205 using the same derivation chain as the stage
 * 196 to 200 object, but with its own commit-id prefix and version constants. runStage parses the
 * options, defaults missing values, and nests the result of buildRealEvidencePrearmEnvelope under
 * real_evidence_capture_pipeline. Because the prefix is part of local_commit_id, a record hashed
 * here gets a different commit id, idempotency key and cohort key than in stages 196 to 200. Its
 * readback hash, checksum and shadow key are identical in both objects.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/**
 * Stage 201->205 real-evidence capture prearm contract.
 * Locked OFF. No network sync. No server cleanup. No DATA LFR purge. No delete/tombstone execution.
 */
object OfflineDataLifecycleStage201To205 {
    /**
     * Version 509 and the stage range label are echoed in the envelope and every report; the
     * database version is the same 65 as the previous stage group.
     */
    const val STAGE_RANGE = "STAGE201_TO_STAGE205"
    const val APP_VERSION_CODE = 509
    const val APP_VERSION_NAME = "509.0-offline-data-lifecycle-stage201-to-stage205-real-evidence-prearm-locked-fixed-r1"
    const val APP_DB_VERSION = 65

    /**
     * Types outside this list are mapped to user_related inside the envelope; the report still
     * lists all four.
     */
    private val recordTypes = listOf("order", "trip", "message", "user_related")

    /**
     * Returns 64 lowercase hex characters for any input, including an empty string.
     */
    private fun sha256(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun buildRealEvidencePrearmEnvelope(recordType: String, recordId: String, payloadHash: String, attempt: Int = 1): JSONObject {
        // The mapped type is used in every hash below, so "trip" keeps its own keys while any
        // unlisted type shares the user_related ones.
        val safeType = if (recordTypes.contains(recordType)) recordType else "user_related"
        // "dl201_205_" is 10 characters, so the id is 42 characters; this prefix is why
        // commit-derived keys differ from the 196 to 200 group.
        val localCommitId = "dl201_205_" + sha256(safeType + "|" + recordId + "|" + payloadHash).take(32)
        val readbackHash = sha256("readback|" + safeType + "|" + recordId + "|" + payloadHash)
        val checksum = sha256("checksum|" + safeType + "|" + recordId + "|" + payloadHash + "|" + readbackHash)
        // Attempt enters the chain only here; the cohort key inherits that dependency, while the
        // shadow key, built from the checksum, stays stable across retries.
        val idem = sha256("idempotency|" + localCommitId + "|" + attempt)
        val cohort = sha256("cohort|" + safeType + "|" + idem).take(40)
        // The shadow and cohort keys keep the first 40 of the 64 hex characters.
        val shadow = sha256("shadow|" + safeType + "|" + recordId + "|" + checksum).take(40)
        return JSONObject()
            .put("device_id", "app_dryrun_device")
            .put("user_id", "0")
            .put("record_type", safeType)
            .put("record_id", recordId)
            .put("local_commit_id", localCommitId)
            .put("receipt_id", "receipt_" + localCommitId)
            .put("readback_hash", readbackHash)
            .put("checksum", checksum)
            .put("idempotency_key", idem)
            .put("sync_attempt", attempt)
            .put("cohort_key", cohort)
            .put("shadow_plan_key", shadow)
            .put("local_commit_required", true)
            .put("receipt_required", true)
            .put("readback_required", true)
            .put("checksum_required", true)
            .put("idempotency_required", true)
            .put("duplicate_guard_required", true)
            .put("rollback_snapshot_required", true)
            .put("tombstone_required", true)
            .put("offline_created_at", "DRY_RUN_DEVICE_TIME")
            .put("synced_at", "DRY_RUN_NOT_SYNCED")
            .put("app_version_code", APP_VERSION_CODE)
            .put("app_version_name", APP_VERSION_NAME)
            .put("app_db_version", APP_DB_VERSION)
            .put("dry_run_only", true)
            .put("server_cleanup_allowed", false)
            .put("actual_delete", false)
            .put("data_lfr_purge_allowed", false)
            .put("actual_purge", false)
    }

    fun runStage(context: Context, stage: Int, optionsJson: String?): JSONObject {
        // Any parsing failure is swallowed into an empty object, so a bad options string yields
        // the same report as no options at all.
        val options = try {
            if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        } catch (e: Exception) {
            JSONObject()
        }
        val recordType = options.optString("record_type", "order")
        // Without options, stage 203 uses record id "dryrun_record_203" and type "order", and
        // hashes "payload|203|order|dryrun_record_203" as the payload.
        val recordId = options.optString("record_id", "dryrun_record_" + stage)
        val payloadHash = options.optString("payload_hash", sha256("payload|" + stage + "|" + recordType + "|" + recordId))
        // optInt also accepts a numeric string such as "3"; a value it cannot convert falls back
        // to attempt 1.
        val envelope = buildRealEvidencePrearmEnvelope(recordType, recordId, payloadHash, options.optInt("sync_attempt", 1))
        // Stages 201 to 204 have explicit names; 205 and every other number, even 0, fall through
        // to the stage 205 name.
        val stageName = when (stage) {
            201 -> "OFFLINE_STAGE201_REAL_EVIDENCE_CAPTURE_PIPELINE_PREARM_LOCKED_OFF"
            202 -> "OFFLINE_STAGE202_DEVICE_ACK_TOKEN_SERVER_RECEIPT_PAIRING_LOCKED_OFF"
            203 -> "OFFLINE_STAGE203_CLEANUP_INTENT_QUARANTINE_CONFLICT_REVIEW_LOCKED_OFF"
            204 -> "OFFLINE_STAGE204_DATA_LFR_PURGE_CANDIDATE_SHADOW_BATCH_LOCKED_OFF"
            else -> "OFFLINE_STAGE205_OWNER_DATA_GATE_PREARM_KILL_SWITCH_DRILL_LOCKED_NO_GO"
        }
        // The owner gate seal is reported ready but not passed, and the delete, purge, cleanup and
        // release flags stay false for every input.
        return JSONObject()
            .put("ok", true)
            .put("stage", stage)
            .put("stage_name", stageName)
            .put("stage_range", STAGE_RANGE)
            .put("app_version_code", APP_VERSION_CODE)
            .put("app_version_name", APP_VERSION_NAME)
            .put("app_db_version", APP_DB_VERSION)
            .put("runtime_state", "LOCKED/OFF")
            .put("record_types", JSONArray(recordTypes))
            .put("real_evidence_capture_pipeline", envelope)
            .put("real_evidence_capture_pipeline_ready", true)
            .put("device_local_store_canary_queue_ready", true)
            .put("ack_receipt_pairing_ready", true)
            .put("checksum_pairing_proof_ready", true)
            .put("idempotency_key_generator_ready", true)
            .put("duplicate_guard_ready", true)
            .put("cleanup_intent_review_ready", true)
            .put("ack_nack_quarantine_review_ready", true)
            .put("cleanup_intent_shadow_plan_ready", true)
            .put("lfr_purge_shadow_batch_ready", true)
            .put("rollback_snapshot_required", true)
            .put("tombstone_required", true)
            .put("owner_gate_killswitch_seal_ready", true)
            .put("owner_gate_killswitch_seal_pass", false)
            .put("kill_switch_reaction_proof_ready", true)
            .put("rollback_reaction_proof_ready", true)
            .put("server_cleanup_allowed", false)
            .put("actual_delete", false)
            .put("data_lfr_purge_allowed", false)
            .put("actual_purge", false)
            .put("production_release_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
    }
}
