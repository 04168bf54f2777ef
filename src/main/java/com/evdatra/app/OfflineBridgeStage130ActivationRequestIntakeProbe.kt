/*
 * Records that an activation request has been received and is blocked at stage 130, then stores
 * and returns that record. run builds a JSON object from constants. activation_request_received is
 * true while acceptance, activation, release and every execution flag are false, and twelve
 * blockers remain open. The request itself is not inspected: optionsJson is only copied into
 * options_supplied. The current UTC time and the key count are hashed into the record key. The
 * record is saved under that key and returned with the key and a saved flag.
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

object OfflineBridgeStage130ActivationRequestIntakeProbe {
    /**
     * Echoed as "stage". The key input repeats "stage130" literally, so both places must stay
     * aligned.
     */
    private const val STAGE = 130
    private const val STAGE_NAME = "OFFLINE_STAGE130_ACTIVATION_REQUEST_INTAKE_BLOCKED_LOCKED_OFF"
    /**
     * Record type under which saveRecord files this stage's output.
     */
    private const val DATA_TYPE = "stage130_activation_request_intake_blocked"

    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Shared by created_at and the key hash, so the stored time and the key derive from one
        // instant.
        val now = nowIso()
        // The twelve entries must match the literal open_blocker_count of 12.
        // cleared_blocker_count stays 0 because nothing here removes an entry.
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
        // activation_request_received is true even when optionsJson is null, and
        // activation_request_accepted is always false. No branch reads the options, and a null is
        // stored as "".
        val out = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE23_TO_STAGE130")
            .put("system_package_name", "ob130_sys.zip")
            .put("app_package_name", "ob130_app.zip")
            .put("sql_cumulative_name", "ob130_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 450)
            .put("app_version_name", "450.0-offline-stage130-activation-request-intake-blocked-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("intake_mode", "REQUEST_METADATA_ONLY_BLOCKED")
            .put("activation_request_received", true)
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
        // The key count is fixed at 49, so only the timestamp varies the hash, and two calls in
        // the same millisecond yield identical keys. The extra "blocked" segment keeps this prefix
        // distinct from one that lacks it.
        val key = sha256("stage130|activation_request_intake|blocked|$now|${out.length()}")
        // The stored JSON is taken before the proof fields are appended. It has 49 keys, while the
        // returned object has 51.
        store.saveRecord(DATA_TYPE, key, out.toString(), 0, 1, 0)
        // Not derived from saveRecord's result. It is set only because the call returned; a thrown
        // exception propagates out of run instead.
        out.put("local_proof_saved", true)
        out.put("local_proof_key", key)
        return out
    }

    private fun nowIso(): String {
        // Built per call because SimpleDateFormat is not thread-safe. UTC plus the literal Z,
        // formatted in Locale.US, gives a fixed 24-character string.
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(Date())
    }

    private fun sha256(input: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so the 32-byte digest yields 64 characters.
        // For example, byte -16 prints as "f0" and 7 as "07".
        return d.joinToString("") { "%02x".format(it) }
    }
}
