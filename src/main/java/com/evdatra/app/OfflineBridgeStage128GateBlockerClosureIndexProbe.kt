/*
 * Builds a fixed, report-only status record for stage 128 and saves it locally through
 * OfflineBridgeStore. run fills a JSON object almost entirely from constants: every gate flag is
 * false, every row counter is zero, release_blocked and final_no_go are true, and twelve blocker
 * codes are listed as open. Only created_at and the caller's options string change between calls.
 * The timestamp and the object's key count are hashed into the record key. The JSON is saved under
 * that key and returned with the key attached.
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

object OfflineBridgeStage128GateBlockerClosureIndexProbe {
    /**
     * Written to the output as "stage". The key prefix in run spells out "stage128" as its own
     * literal, so a renumbering must change both.
     */
    private const val STAGE = 128
    private const val STAGE_NAME = "OFFLINE_STAGE128_POST_PRODUCTION_GATE_BLOCKER_CLOSURE_INDEX_LOCKED_OFF"
    /**
     * Record type handed to saveRecord, which keeps this stage's records apart from those of other
     * stages.
     */
    private const val DATA_TYPE = "stage128_gate_blocker_closure_index"

    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Read once, so that created_at and the hashed key carry the same millisecond.
        val now = nowIso()
        // Twelve codes. open_blocker_count is hard-coded to 12 and cleared_blocker_count to 0, so
        // any change to this list needs those two counts edited by hand.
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
        // A null optionsJson is stored as an empty string. Non-null text is copied verbatim and
        // never parsed, so options cannot change any flag or count.
        val out = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE23_TO_STAGE128")
            .put("system_package_name", "ob128_sys.zip")
            .put("app_package_name", "ob128_app.zip")
            .put("sql_cumulative_name", "ob128_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 448)
            .put("app_version_name", "448.0-offline-stage128-post-production-gate-blocker-closure-index-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("closure_mode", "POST_PRODUCTION_GATE_BLOCKER_CLOSURE_INDEX_ONLY")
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
        // out.length() counts top-level keys. Every key here is fixed, so the count is always 44,
        // and the hash input varies only with the timestamp. Two runs in the same millisecond
        // produce the same key.
        val key = sha256("stage128|gate_blocker_closure_index|$now|${out.length()}")
        // The JSON is serialized before the two local_proof fields are added. The stored copy
        // therefore has 44 keys, while the returned object has 46.
        store.saveRecord(DATA_TYPE, key, out.toString(), 0, 1, 0)
        // Set as soon as saveRecord returns, without reading its result. If saveRecord throws, the
        // exception leaves run and nothing is returned.
        out.put("local_proof_saved", true)
        out.put("local_proof_key", key)
        return out
    }

    private fun nowIso(): String {
        // A fresh formatter is built on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII, and the UTC zone makes the literal Z accurate. The
        // result is always 24 characters.
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(Date())
    }

    private fun sha256(input: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // Each of the 32 digest bytes becomes two lowercase hex digits, giving a 64-character key.
        // Byte 15 formats as "0f", and byte -1 as "ff".
        return d.joinToString("") { "%02x".format(it) }
    }
}
