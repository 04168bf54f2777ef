/*
 * Builds dry-run JSON reports for offline data lifecycle stages 221 to 225. runStage reads caller
 * options and passes them to buildExecutionRehearsalProof, which chains SHA-256 digests so that
 * each identifier depends on the one before it. runStage then wraps that proof with stage
 * metadata. Every cleanup, purge and release permission is a hard-coded false, and only the stage
 * number, the stage name and the proof fields vary between calls.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/**
 * Device-side offline data lifecycle Stage221→225.
 * Stores no raw payload here; emits SHA-256 proofs for execution rehearsal handoff only.
 */
object OfflineDataLifecycleStage221To225 {
    /**
     * These version values are copied into both the proof and the stage report.
     */
    const val APP_VERSION_CODE = 513
    const val APP_VERSION_NAME = "513.0-offline-data-lifecycle-stage221-to-stage225-execution-rehearsal-locked-r1"
    const val APP_DB_VERSION = 65
    const val STAGE_RANGE = "STAGE221_TO_STAGE225"

    /**
     * This list is used to normalise the incoming record type and is also reported as a JSON
     * array.
     */
    private val recordTypes = listOf("order", "trip", "message", "user_related")

    /**
     * Returns lowercase hex with two characters per byte, so the result is always 64 characters
     * long. The take calls below cut prefixes from this fixed length.
     */
    private fun sha256(input: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    fun buildExecutionRehearsalProof(
        recordType: String,
        recordId: String,
        attempt: Int = 1,
    ): JSONObject {
        // Unknown record types fall back to the generic user-related bucket
        val safeType = if (recordTypes.contains(recordType)) recordType else "user_related"
        // The id is the prefix plus the first 32 hex characters, 42 characters in all. Any change
        // to type, id or attempt changes it, and because every later value hashes this id, all of
        // them change too.
        val localCommitId = "dl221_225_" + sha256("$safeType|$recordId|$attempt").take(32)
        val readbackHash = sha256("readback|$localCommitId")
        val checksum = sha256("checksum|$safeType|$recordId|$readbackHash")
        // This is cut to 48 hex characters, while the idempotency key below keeps all 64.
        val ackToken = sha256("ack|$localCommitId|$checksum").take(48)
        // The identity fields and lifecycle flags are constants and the hashes are deterministic,
        // so repeating a call with the same arguments yields an identical object.
        return JSONObject()
            .put("device_id", "app_dryrun_device")
            .put("user_id", "0")
            .put("record_type", safeType)
            .put("record_id", recordId)
            .put("local_commit_id", localCommitId)
            .put("receipt_id", "receipt_$localCommitId")
            .put("readback_hash", readbackHash)
            .put("checksum", checksum)
            .put("idempotency_key", sha256("idem|$localCommitId|$attempt"))
            .put("ack_token", ackToken)
            .put("sync_attempt", attempt)
            .put("evidence_completeness_prearm", true)
            .put("cleanup_execution_rehearsal_required", true)
            .put("purge_execution_rehearsal_selection_required", true)
            .put("rollback_killswitch_rehearsal_selection_required", true)
            .put("preproduction_no_go_readiness_required", true)
            .put("kill_switch_reaction_proof_ready", true)
            .put("rollback_reaction_proof_ready", true)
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
        val opts = try {
            // Null, blank or unparseable options all become an empty object, so each field below
            // takes its default instead of the call failing.
            if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        } catch (e: Exception) {
            JSONObject()
        }
        val recordType = opts.optString("record_type", "order")
        // With no options, stage 222 gives type order, id dryrun_record_222 and attempt 1. A
        // non-numeric sync_attempt also falls back to 1.
        val recordId = opts.optString("record_id", "dryrun_record_$stage")
        val proof = buildExecutionRehearsalProof(
            recordType = recordType,
            recordId = recordId,
            attempt = opts.optInt("sync_attempt", 1),
        )
        // Stages 221 to 224 have their own names. Any other number gets the stage 225 name, while
        // the stage field still echoes the number that was passed in.
        val stageName = when (stage) {
            221 -> "OFFLINE_STAGE221_EVIDENCE_COMPLETENESS_GATE_MATRIX_LOCKED_OFF"
            222 -> "OFFLINE_STAGE222_SERVER_CLEANUP_EXECUTION_REHEARSAL_LOCKED_OFF"
            223 -> "OFFLINE_STAGE223_DATA_LFR_PURGE_EXECUTION_REHEARSAL_LOCKED_OFF"
            224 -> "OFFLINE_STAGE224_ROLLBACK_KILLSWITCH_REHEARSAL_LOCKED_OFF"
            else -> "OFFLINE_STAGE225_PREPRODUCTION_DATA_LIFECYCLE_NO_GO_SEAL_LOCKED_OFF"
        }
        // Readiness flags are true, while every execution, cleanup, purge and release permission
        // is false and the release is marked blocked. None of these flags depend on the options.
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
            .put("preproduction_no_go_rehearsal_proof", proof)
            .put("evidence_completeness_ready", true)
            .put("window_execution_allowed", false)
            .put("cleanup_execution_rehearsal_ledger_ready", true)
            .put("sample_ack_accept_allowed", false)
            .put("purge_execution_rehearsal_selection_ready", true)
            .put("purge_execution_rehearsal_execute_allowed", false)
            .put("rollback_killswitch_rehearsal_selection_ready", true)
            .put("purge_canary_execute_allowed", false)
            .put("preproduction_no_go_readiness_ready", true)
            .put("real_evidence_completeness_pass", false)
            .put("owner_data_gate_allowed", false)
            .put("preproduction_no_go_allowed", false)
            .put("seal_pass", false)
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
