/*
 * Turns caller options into a fixed-shape dry-run report for stages 206 to 210. runStage parses
 * the options JSON, fills in defaults and passes record type, id, payload hash and attempt to
 * buildPayloadSchemaBindingProof, which chains SHA-256 values into a proof object. That proof is
 * nested in a report whose flags are constants, so only stage, stage_name and the proof vary with
 * input, and no state carries between calls.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Offline data lifecycle, stages 206-210.
 *
 * Builds a dry-run payload/schema binding proof and reports the state of the
 * roundtrip, cleanup diff/recon, LFR purge precommit and release-blocker stages.
 * Every stage stays LOCKED/OFF: no delete, no LFR purge, no server cleanup,
 * and the report always ends in final NO-GO.
 */
object OfflineDataLifecycleStage206To210 {
    /**
     * These version constants are written into both the proof and the report, so the two always
     * carry matching values.
     */
    const val APP_VERSION_CODE = 510
    const val APP_VERSION_NAME = "510.0-offline-data-lifecycle-stage206-to-stage210-precommit-locked-r1"
    const val APP_DB_VERSION = 65
    const val STAGE_RANGE = "STAGE206_TO_STAGE210"

    /**
     * Accepted record types; any other type becomes user_related, and the list is echoed as
     * record_types in each report.
     */
    private val recordTypes = listOf("order", "trip", "message", "user_related")
    /**
     * Hashed in this order, joined by |, into schema_binding_hash, so reordering or renaming an
     * entry changes that hash.
     */
    private val requiredFields = listOf(
        "device_id",
        "user_id",
        "record_type",
        "record_id",
        "local_commit_id",
        "receipt_id",
        "readback_hash",
        "checksum",
        "idempotency_key"
    )

    /**
     * Returns 64 lowercase hex characters, two per byte, since %02x pads values below 0x10 with a
     * zero.
     */
    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun buildPayloadSchemaBindingProof(
        recordType: String,
        recordId: String,
        payloadHash: String,
        attempt: Int = 1
    ): JSONObject {
        // An unknown type such as "invoice" becomes "user_related", and the substituted type feeds
        // every hash below.
        val safeType = if (recordTypes.contains(recordType)) recordType else "user_related"
        // Keeps the first 32 hex characters and leaves out attempt, so retries of one record share
        // this commit id.
        val localCommitId = "dl206_210_" + sha256("$safeType|$recordId|$payloadHash").take(32)
        val readbackHash = sha256("readback|$safeType|$recordId|$payloadHash")
        val checksum = sha256("checksum|$safeType|$recordId|$payloadHash|$readbackHash")
        // Each value feeds the next: the idempotency key uses localCommitId plus attempt, and
        // ackToken (first 48 hex characters) uses checksum and that key; moving attempt from 1 to
        // 2 changes only the idempotency key, ackToken and sync_attempt.
        val idempotencyKey = sha256("idempotency|$localCommitId|$attempt")
        val ackToken = sha256("ack|$safeType|$recordId|$checksum|$idempotencyKey").take(48)
        return JSONObject()
            .put("device_id", "app_dryrun_device")
            .put("user_id", "0")
            .put("record_type", safeType)
            .put("record_id", recordId)
            .put("local_commit_id", localCommitId)
            .put("receipt_id", "receipt_$localCommitId")
            .put("readback_hash", readbackHash)
            .put("checksum", checksum)
            .put("idempotency_key", idempotencyKey)
            .put("ack_token", ackToken)
            .put("sync_attempt", attempt)
            .put("payload_schema_fields", JSONArray(requiredFields))
            .put("schema_binding_hash", sha256(requiredFields.joinToString("|") + "|" + safeType + "|" + checksum))
            .put("roundtrip_echo_required", true)
            .put("cleanup_diff_recon_required", true)
            .put("lfr_purge_precommit_required", true)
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
        // Null, blank or unparsable options become an empty object, so every value below takes its
        // default instead of the call failing.
        val body = try {
            if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        } catch (e: Exception) {
            JSONObject()
        }
        val recordType = body.optString("record_type", "order")
        val recordId = body.optString("record_id", "dryrun_record_$stage")
        // The default hash mixes in the stage and the raw record_type, so one record id gives
        // different proofs per stage, and an unknown type is hashed here under its original name.
        val payloadHash = body.optString("payload_hash", sha256("payload|$stage|$recordType|$recordId"))
        // A missing or non-numeric sync_attempt becomes 1.
        val proof = buildPayloadSchemaBindingProof(recordType, recordId, payloadHash, body.optInt("sync_attempt", 1))

        // Any stage outside 206 to 209, such as 5 or 211, gets the stage 210 name while the stage
        // field reports the number passed in.
        val stageName = when (stage) {
            206 -> "OFFLINE_STAGE206_REAL_EVIDENCE_PAYLOAD_SCHEMA_BINDING_LOCKED_OFF"
            207 -> "OFFLINE_STAGE207_DEVICE_SERVER_ROUNDTRIP_PROOF_CANARY_LOCKED_OFF"
            208 -> "OFFLINE_STAGE208_CLEANUP_DRYRUN_DIFF_RECON_LEDGER_LOCKED_OFF"
            209 -> "OFFLINE_STAGE209_LFR_PURGE_PRECOMMIT_ROLLBACK_TOMBSTONE_LOCKED_OFF"
            else -> "OFFLINE_STAGE210_RELEASE_BLOCKER_FINAL_NO_GO_EVIDENCE_GAP_SEAL"
        }

        // Apart from stage, stage_name and the proof, every value here is constant and does not
        // depend on the options.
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
            .put("payload_schema_binding_proof", proof)
            .put("payload_schema_binding_ready", true)
            .put("schema_accept_allowed", false)
            .put("device_server_roundtrip_canary_ready", true)
            .put("roundtrip_submit_allowed", false)
            .put("cleanup_dryrun_diff_recon_ready", true)
            .put("cleanup_execute_allowed", false)
            .put("lfr_purge_precommit_ready", true)
            .put("purge_precommit_allowed", false)
            .put("evidence_gap_release_blocker_ready", true)
            .put("all_record_types_real_evidence_seen", false)
            .put("evidence_gap_count", 4)
            .put("seal_pass", false)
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
