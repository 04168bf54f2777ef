/*
 * Produces stage 131's record of activation evidence that is queued for review but blocked, and
 * saves it locally before returning it. run builds the whole report from literals.
 * evidence_received and evidence_review_queued are true, while review acceptance, approval,
 * activation and release are false, row counters are zero and twelve blockers stay open. Apart
 * from created_at and the echoed options string, the output is identical on every call. The
 * storage key is a SHA-256 of the stage prefix, the timestamp and the key count. The stored record
 * and the returned object differ only by the two proof fields added after saving.
 */
package com.evdatra.app

import android.content.Context

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

object OfflineBridgeStage131ActivationEvidenceReviewQueueProbe {
    /**
     * Output as "stage". The literal "stage131" inside the key input duplicates it and must change
     * with it.
     */
    private const val STAGE = 131
    private const val STAGE_NAME = "OFFLINE_STAGE131_ACTIVATION_EVIDENCE_REVIEW_QUEUE_BLOCKED_LOCKED_OFF"
    /**
     * Type string under which saveRecord stores each record from this stage.
     */
    private const val DATA_TYPE = "stage131_activation_evidence_review_queue_blocked"

    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // A single read, so created_at and the key hash cannot disagree.
        val now = nowIso()
        // open_blocker_count is typed as 12 rather than counted from this array, so edits here
        // need a matching edit there.
        val blockers = JSONArray()
            .put("OWNER_GO_FALSE")
            .put("DUAL_CONTROL_UNSATISFIED")
            .put("ARM_TOKEN_NOT_ISSUED")
            .put("CONTROLLED_CANARY_NOT_STARTED")
            .put("SMALL_REAL_BATCH_NOT_EXECUTED")
            .put("ROLLBACK_LIVE_PROOF_NOT_EXECUTED")
            .put("KILL_SWITCH_LIVE_PROOF_NOT_EXECUTED")
            .put("LIMITED_RELEASE_NOT_EXECUTED")
            .put("PRODUCTION_RELEASE_NOT_ALLOWED")
            .put("SERVER_MUTATION_BLOCKED")
            .put("DATA_LFR_PURGE_BLOCKED")
            .put("FINAL_NO_GO_TRUE")
        // evidence_review_queued is a constant true. The only storage call in run is the
        // saveRecord below. optionsJson is copied into options_supplied verbatim, or as "" when
        // null, and never parsed.
        val out = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE23_TO_STAGE131")
            .put("system_package_name", "ob131_sys.zip")
            .put("app_package_name", "ob131_app.zip")
            .put("sql_cumulative_name", "ob131_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 451)
            .put("app_version_name", "451.0-offline-stage131-activation-evidence-review-queue-blocked-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("review_mode", "EVIDENCE_QUEUE_METADATA_ONLY_BLOCKED")
            .put("evidence_received", true)
            .put("evidence_review_queued", true)
            .put("evidence_review_accepted", false)
            .put("evidence_review_approved", false)
            .put("activation_request_accepted", false)
            .put("activation_allowed", false)
            .put("activation_executed", false)
            .put("owner_go", false)
            .put("dual_control_satisfied", false)
            .put("real_arm_token_issued", false)
            .put("controlled_canary_started", false)
            .put("small_real_batch_executed", false)
            .put("rollback_live_proof_executed", false)
            .put("kill_switch_live_proof_executed", false)
            .put("limited_release_executed", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("production_release_executed", false)
            .put("ready_for_real_branch", false)
            .put("open_blocker_count", 12)
            .put("cleared_blocker_count", 0)
            .put("rows_selected", 0)
            .put("rows_mutated", 0)
            .put("rows_to_purge", 0)
            .put("rows_purged", 0)
            .put("go_live_ready", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("worker_execution_allowed", false)
            .put("server_mutation_allowed", false)
            .put("rollback_execution_allowed", false)
            .put("kill_switch_execution_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("blockers", blockers)
            .put("created_at", now)
            .put("options_supplied", optionsJson ?: "")
        // All 52 keys are fixed, so out.length() is always 52, and the hash changes only with the
        // millisecond timestamp. Records created within one millisecond get the same key.
        val key = sha256("stage131|activation_evidence_review_queue|blocked|$now|${out.length()}")
        // Serialized with 52 keys. The two proof fields are appended afterwards, so the returned
        // object has 54 keys and the stored copy does not contain its own key.
        store.saveRecord(DATA_TYPE, key, out.toString(), 0, 1, 0)
        // Set without checking what saveRecord returned. Any exception it raises propagates, so
        // run never returns a record that claims a save which did not complete.
        out.put("local_proof_saved", true)
        out.put("local_proof_key", key)
        return out
    }

    private fun nowIso(): String {
        // A new SimpleDateFormat per call keeps it unshared, since the class is not thread-safe.
        // US locale and UTC zone give a 24-character stamp ending in a literal Z.
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(Date())
    }

    private fun sha256(input: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // Maps the 32 digest bytes to 64 lowercase hex characters. Byte -1 becomes "ff" and byte 1
        // becomes "01", so leading zeros are kept.
        return d.joinToString("") { "%02x".format(it) }
    }
}
