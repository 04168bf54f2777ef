/*
 * Produces dry-run JSON reports for stages 196 to 200 of an offline data lifecycle without reading
 * or writing any store. runStage turns optional options JSON into a record type, id, payload hash
 * and attempt, and passes them to buildRuntimeProbeMatrix. That method chains SHA-256 digests into
 * commit, readback, checksum, idempotency, cohort and shadow keys. The probe is nested in a report
 * whose other values are constants apart from the stage number and name. The object holds no
 * mutable state, so equal inputs give equal output.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

/**
 * Stage 196->200 data lifecycle contract.
 * Locked OFF. No network sync. No server cleanup. No DATA LFR purge. No delete.
 */
object OfflineDataLifecycleStage196To200 {
    /**
     * These constants are written into both the probe matrix and every stage report, so either one
     * identifies the build that produced it.
     */
    const val STAGE_RANGE = "STAGE196_TO_STAGE200"
    const val APP_VERSION_CODE = 508
    const val APP_VERSION_NAME = "508.0-offline-data-lifecycle-stage196-to-stage200-runtime-readiness-locked-r1"
    const val APP_DB_VERSION = 65

    /**
     * Allow-list of record types; the probe reports any other type as user_related, and the list
     * is echoed as record_types.
     */
    private val recordTypes = listOf("order", "trip", "message", "user_related")

    /**
     * Hex-encodes the digest with two lowercase characters per byte, giving 64 characters;
     * toByteArray encodes the input as UTF-8.
     */
    private fun sha256(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun buildRuntimeProbeMatrix(recordType: String, recordId: String, payloadHash: String, attempt: Int = 1): JSONObject {
        // An unknown type such as "invoice" becomes "user_related", so the same id under either
        // type yields identical keys.
        val safeType = if (recordTypes.contains(recordType)) recordType else "user_related"
        // 42 characters: the 10-character prefix plus the first 32 hex digits. It does not depend
        // on attempt.
        val localCommitId = "dl196_200_" + sha256(safeType + "|" + recordId + "|" + payloadHash).take(32)
        val readbackHash = sha256("readback|" + safeType + "|" + recordId + "|" + payloadHash)
        // Feeding the readback hash into the checksum makes any change to type, id or payload
        // alter both values.
        val checksum = sha256("checksum|" + safeType + "|" + recordId + "|" + payloadHash + "|" + readbackHash)
        // Only this key and the cohort key built from it vary with attempt; moving from attempt 1
        // to 2 leaves local_commit_id, readback_hash, checksum and shadow_plan_key unchanged.
        val idem = sha256("idempotency|" + localCommitId + "|" + attempt)
        val cohort = sha256("cohort|" + safeType + "|" + idem).take(40)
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
        val options = try {
            // Null, blank or malformed options all become an empty object, so every lookup below
            // uses its default instead of throwing.
            if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        } catch (e: Exception) {
            JSONObject()
        }
        val recordType = options.optString("record_type", "order")
        val recordId = options.optString("record_id", "dryrun_record_" + stage)
        // The default hash uses the raw record type from before the allow-list mapping; for stage
        // 197 with no options it hashes "payload|197|order|dryrun_record_197".
        val payloadHash = options.optString("payload_hash", sha256("payload|" + stage + "|" + recordType + "|" + recordId))
        val probe = buildRuntimeProbeMatrix(recordType, recordId, payloadHash, options.optInt("sync_attempt", 1))
        // Every stage other than 196 to 199, including numbers outside the range, gets the stage
        // 200 name.
        val stageName = when (stage) {
            196 -> "OFFLINE_STAGE196_REAL_RECORD_EVIDENCE_PROBE_MATRIX_LOCKED_OFF"
            197 -> "OFFLINE_STAGE197_DEVICE_LOCAL_STORE_READBACK_CANARY_QUEUE_LOCKED_OFF"
            198 -> "OFFLINE_STAGE198_SERVER_EVIDENCE_COHORT_ACK_RETRY_LEDGER_LOCKED_OFF"
            199 -> "OFFLINE_STAGE199_CLEANUP_PURGE_SHADOW_ROLLBACK_TOMBSTONE_PLAN_LOCKED_OFF"
            else -> "OFFLINE_STAGE200_DATA_LIFECYCLE_RUNTIME_READINESS_SEAL_LOCKED_NO_GO"
        }
        // The readiness seal is reported ready but not passed, and release stays blocked with
        // final_no_go set whatever the input.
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
            .put("runtime_probe_matrix", probe)
            .put("record_evidence_probe_matrix_ready", true)
            .put("device_local_store_canary_queue_ready", true)
            .put("local_readback_canary_ready", true)
            .put("checksum_proof_ready", true)
            .put("idempotency_key_generator_ready", true)
            .put("duplicate_guard_ready", true)
            .put("server_evidence_cohort_ledger_ready", true)
            .put("ack_nack_retry_quarantine_ready", true)
            .put("shadow_cleanup_plan_ready", true)
            .put("shadow_purge_plan_ready", true)
            .put("rollback_snapshot_required", true)
            .put("tombstone_required", true)
            .put("runtime_readiness_seal_ready", true)
            .put("runtime_readiness_seal_pass", false)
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
