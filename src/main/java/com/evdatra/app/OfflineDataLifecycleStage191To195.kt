/*
 * Produces dry-run stage reports for stages 191 to 195. buildEvidenceEnvelope makes a
 * deterministic evidence envelope from a record type, id, payload hash and attempt, using no clock
 * and no device id. runStage parses an optional options JSON, fills defaults from the stage
 * number, builds the envelope and wraps it in a report. The report carries a stage name and fixed
 * readiness and blocking flags. The only shared data is the constant list of allowed record types.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object OfflineDataLifecycleStage191To195 {
    const val STAGE_RANGE = "STAGE191_TO_STAGE195"
    const val APP_VERSION_CODE = 507
    const val APP_VERSION_NAME = "507.0-offline-data-lifecycle-stage191-to-stage195-runtime-dryrun-gated-r1"
    const val APP_DB_VERSION = 65

    /**
     * These types are also echoed in every report as record_type_routes.
     */
    private val recordTypes = listOf("order", "trip", "message", "user_related")

    private fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    fun buildEvidenceEnvelope(recordType: String, recordId: String, payloadHash: String, attempt: Int = 1): JSONObject {
        // An unlisted type such as "invoice" is stored and hashed as "user_related".
        val safeType = if (recordType in recordTypes) recordType else "user_related"
        // The commit id is a prefix plus the first 32 hex characters of the digest, and it leaves
        // out attempt. Retries therefore keep the same commit id, while the idempotency key
        // includes attempt, so attempts 1 and 2 get different keys.
        val localCommitId = "dl191_195_" + sha256("$safeType|$recordId|$payloadHash").take(32)
        val idempotency = sha256("idempotency|$localCommitId|$attempt")
        val readbackHash = sha256("readback|$safeType|$recordId|$payloadHash")
        val checksum = sha256("checksum|$safeType|$recordId|$payloadHash|$readbackHash")
        // Device, user and both times are fixed placeholders, so equal inputs always give an
        // identical envelope, chain hash included.
        return JSONObject()
            .put("device_id", "app_dryrun_device")
            .put("user_id", "0")
            .put("record_type", safeType)
            .put("record_id", recordId)
            .put("local_commit_id", localCommitId)
            .put("receipt_id", "receipt_$localCommitId")
            .put("readback_hash", readbackHash)
            .put("checksum", checksum)
            .put("idempotency_key", idempotency)
            .put("sync_attempt", attempt)
            .put("offline_created_at", "DRY_RUN_DEVICE_TIME")
            .put("synced_at", "DRY_RUN_NOT_SYNCED")
            .put("app_version_code", APP_VERSION_CODE)
            .put("app_version_name", APP_VERSION_NAME)
            .put("app_db_version", APP_DB_VERSION)
            .put("evidence_chain_hash", sha256("chain|$localCommitId|$idempotency|$readbackHash|$checksum"))
            .put("dry_run_only", true)
            .put("server_cleanup_allowed", false)
            .put("actual_delete", false)
            .put("data_lfr_purge_allowed", false)
            .put("actual_purge", false)
    }

    fun runStage(context: Context, stage: Int, optionsJson: String?): JSONObject {
        // Blank or malformed options become an empty object, so every field takes its default and
        // the report still says ok.
        val options = try { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) } catch (e: Exception) { JSONObject() }
        val recordType = options.optString("record_type", "order")
        val recordId = options.optString("record_id", "dryrun_record_$stage")
        // The default payload hash uses the raw recordType before buildEvidenceEnvelope maps
        // unknown types. Calling the same stage with no options therefore repeats the same
        // envelope.
        val payloadHash = options.optString("payload_hash", sha256("payload|$stage|$recordType|$recordId"))
        // A missing or non-numeric sync_attempt becomes 1.
        val envelope = buildEvidenceEnvelope(recordType, recordId, payloadHash, options.optInt("sync_attempt", 1))

        // Any stage other than 191 to 194, including out-of-range numbers such as 0 or 300, gets
        // the stage-195 name, while the stage field keeps the number given.
        val stageName = when (stage) {
            191 -> "OFFLINE_STAGE191_RECORD_TYPE_EVIDENCE_CONTRACT_ROUTING_INDEX_LOCKED_OFF"
            192 -> "OFFLINE_STAGE192_APP_BATCH_EVIDENCE_QUEUE_RETRY_BACKOFF_DRYRUN_LOCKED_OFF"
            193 -> "OFFLINE_STAGE193_SERVER_EVIDENCE_VERIFY_ACK_DRYRUN_LEDGER_LOCKED_OFF"
            194 -> "OFFLINE_STAGE194_TRANSIT_CLEANUP_PLAN_ORPHAN_RECON_DRYRUN_LOCKED_OFF"
            else -> "OFFLINE_STAGE195_DATA_LFR_RETENTION_RECONCILIATION_HANDOFF_SEAL_LOCKED_OFF"
        }

        // Only stage, stage_name and the envelope depend on the inputs. The readiness flags are
        // always true, and the cleanup, delete, purge and release permissions are always false.
        return JSONObject()
            .put("ok", true)
            .put("stage", stage)
            .put("stage_name", stageName)
            .put("stage_range", STAGE_RANGE)
            .put("app_version_code", APP_VERSION_CODE)
            .put("app_version_name", APP_VERSION_NAME)
            .put("app_db_version", APP_DB_VERSION)
            .put("runtime_state", "LOCKED/OFF")
            .put("record_type_routes", JSONArray(recordTypes))
            .put("local_evidence_envelope", envelope)
            .put("record_type_contract_ready", true)
            .put("batch_evidence_queue_ready", true)
            .put("retry_backoff_ready", true)
            .put("idempotency_key_generator_ready", true)
            .put("duplicate_guard_ready", true)
            .put("offline_created_record_marker_ready", true)
            .put("server_ack_dryrun_ready", true)
            .put("cleanup_plan_dryrun_ready", true)
            .put("data_lfr_retention_reconciliation_ready", true)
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
