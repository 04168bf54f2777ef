/*
 * Writes a constant stage 129 "locked off" seal record to local storage and returns it. run
 * assembles a JSON report in which every permission, activation and release flag is false, every
 * row counter is zero, and twelve blockers stay open. Compared with stage 128 it adds
 * activation_allowed and ready_for_real_branch, both false. created_at and the options echo are
 * the only inputs that vary. A SHA-256 of the stage prefix, the time and the key count names the
 * stored record, and that name is returned in the result.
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

object OfflineBridgeStage129ContinuationSealProbe {
    /**
     * Emitted as "stage". The literal "stage129" in the key input repeats this number and has to
     * be kept in step with it.
     */
    private const val STAGE = 129
    private const val STAGE_NAME = "OFFLINE_STAGE129_FINAL_LOCKED_OFF_CONTINUATION_SEAL_NO_ACTIVATION"
    /**
     * Type label passed to saveRecord for every record this stage writes.
     */
    private const val DATA_TYPE = "stage129_locked_off_continuation_seal"

    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // One timestamp serves both created_at and the key hash, so the two always agree.
        val now = nowIso()
        // open_blocker_count below is a literal 12 that matches the length of this list. Nothing
        // computes it from the array.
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
        // optionsJson is only echoed back, with null stored as "". No field depends on it, so
        // every call yields the same flags.
        val out = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE23_TO_STAGE129")
            .put("system_package_name", "ob129_sys.zip")
            .put("app_package_name", "ob129_app.zip")
            .put("sql_cumulative_name", "ob129_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 449)
            .put("app_version_name", "449.0-offline-stage129-final-locked-off-continuation-seal-no-activation-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("continuation_mode", "NO_ACTIVATION_CONTINUATION_SEAL")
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
            .put("activation_allowed", false)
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
        // With a fixed set of 46 keys, out.length() is always 46. Only the millisecond timestamp
        // makes keys differ, and calls within one millisecond collide.
        val key = sha256("stage129|locked_off_continuation_seal|$now|${out.length()}")
        // Saves the 46-key form. local_proof_saved and local_proof_key are added only afterwards,
        // so they appear in the returned object (48 keys) but not in the stored JSON.
        store.saveRecord(DATA_TYPE, key, out.toString(), 0, 1, 0)
        // Reported true whenever saveRecord completes without an exception; its return value is
        // ignored.
        out.put("local_proof_saved", true)
        out.put("local_proof_key", key)
        return out
    }

    private fun nowIso(): String {
        // A new instance on every call keeps the non-thread-safe SimpleDateFormat unshared. The
        // UTC zone and US locale give a 24-character timestamp whose trailing Z is a literal.
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(Date())
    }

    private fun sha256(input: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // Turns 32 digest bytes into 64 lowercase hex characters. A negative byte such as -1
        // prints as "ff", and 10 as "0a".
        return d.joinToString("") { "%02x".format(it) }
    }
}
