/*
 * Produces the dry-run report for stages 211 to 215. runStage parses the options JSON with
 * defaults and passes record type, id and attempt to buildControlledActivationRehearsalProof,
 * which chains SHA-256 values from a prefixed commit id into a proof object. The report wraps that
 * proof with constant flags, so only stage, stage_name and the proof depend on input, and nothing
 * carries between calls.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Offline data lifecycle, stages 211-215.
 *
 * Builds a dry-run controlled-activation rehearsal proof. No ACK is accepted,
 * no server delete or data/LFR purge runs, and every stage remains LOCKED/OFF
 * with the report ending in NO-GO.
 */
object OfflineDataLifecycleStage211To215 {
    const val APP_VERSION_CODE = 511
    const val APP_VERSION_NAME = "511.0-offline-data-lifecycle-stage211-to-stage215-controlled-activation-rehearsal-locked-r1"
    const val APP_DB_VERSION = 65
    const val STAGE_RANGE = "STAGE211_TO_STAGE215"
    /**
     * Accepted record types; others become user_related, and the list is echoed in each report as
     * record_types.
     */
    private val recordTypes = listOf("order", "trip", "message", "user_related")

    /**
     * Hex-encodes the SHA-256 of the UTF-8 text as 64 lowercase characters.
     */
    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun buildControlledActivationRehearsalProof(
        recordType: String,
        recordId: String,
        attempt: Int = 1
    ): JSONObject {
        // An unknown type such as "invoice" is replaced by "user_related" before any hashing.
        val safeType = if (recordType in recordTypes) recordType else "user_related"
        // Attempt is part of the commit id here, so changing sync_attempt from 1 to 2 changes the
        // commit id and with it every later hash.
        val localCommitId = "dl211_215_" + sha256("$safeType|$recordId|$attempt").take(32)
        // The readback hash covers the dl211_215_ prefix too, so the same record and attempt hash
        // differently than in the stage 216 to 220 proof.
        val readbackHash = sha256("readback|$localCommitId")
        val checksum = sha256("checksum|$safeType|$recordId|$readbackHash")
        // The token keeps only the first 48 hex characters of its hash.
        val ackToken = sha256("ack|$localCommitId|$checksum").take(48)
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
            .put("evidence_submission_window_prearm", true)
            .put("ack_receipt_sample_required", true)
            .put("cleanup_canary_selection_required", true)
            .put("lfr_purge_canary_selection_required", true)
            .put("controlled_activation_readiness_required", true)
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
        // Null, blank or malformed options yield an empty object, so all values below fall back to
        // defaults.
        val body = try {
            if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        } catch (e: Exception) {
            JSONObject()
        }
        val recordType = body.optString("record_type", "order")
        // The default record id embeds the stage, so option-less runs of stages 211 and 212 hash
        // different records; a missing or non-numeric sync_attempt becomes 1.
        val recordId = body.optString("record_id", "dryrun_record_$stage")
        val proof = buildControlledActivationRehearsalProof(recordType, recordId, body.optInt("sync_attempt", 1))
        // Stages other than 211 to 214, including out-of-range numbers, get the stage 215 name
        // while the stage field keeps the number passed in.
        val stageName = when (stage) {
            211 -> "OFFLINE_STAGE211_EVIDENCE_SUBMISSION_WINDOW_PREARM_LOCKED_OFF"
            212 -> "OFFLINE_STAGE212_DEVICE_ACK_RECEIPT_SAMPLE_LEDGER_LOCKED_OFF"
            213 -> "OFFLINE_STAGE213_SERVER_CLEANUP_CANARY_SELECTION_DRYRUN_LOCKED_OFF"
            214 -> "OFFLINE_STAGE214_DATA_LFR_PURGE_CANARY_SELECTION_DRYRUN_LOCKED_OFF"
            else -> "OFFLINE_STAGE215_CONTROLLED_ACTIVATION_READINESS_NO_GO_SEAL"
        }
        // Only stage, stage_name and the nested proof vary; every flag below is a fixed value.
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
            .put("controlled_activation_rehearsal_proof", proof)
            .put("evidence_submission_window_ready", true)
            .put("window_execution_allowed", false)
            .put("ack_receipt_sample_ledger_ready", true)
            .put("sample_ack_accept_allowed", false)
            .put("cleanup_canary_selection_ready", true)
            .put("cleanup_canary_execute_allowed", false)
            .put("lfr_purge_canary_selection_ready", true)
            .put("purge_canary_execute_allowed", false)
            .put("controlled_activation_readiness_ready", true)
            .put("real_evidence_coverage_pass", false)
            .put("owner_data_gate_allowed", false)
            .put("controlled_activation_allowed", false)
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
