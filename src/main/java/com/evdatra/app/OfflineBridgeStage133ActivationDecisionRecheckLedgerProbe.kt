/*
 * Produces a locked, all-false report for a recheck of the earlier decision, persists it and
 * returns it. Control runs in one pass through run: nowIso stamps the time, and the requirements
 * array and report object are filled with literals. sha256 then turns the timestamp and key count
 * into a record key, OfflineBridgeStore saves the serialized report under DATA_TYPE, and the key
 * is appended to the returned object. Nothing is read back from the store, so the earlier stage's
 * status is written here as a literal rather than looked up.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

object OfflineBridgeStage133ActivationDecisionRecheckLedgerProbe {
    private const val STAGE = 133
    private const val STAGE_NAME = "OFFLINE_STAGE133_ACTIVATION_DECISION_RECHECK_LEDGER_BLOCKED_LOCKED_OFF"
    /**
     * Record type passed to saveRecord; the other stage probes pass different strings.
     */
    private const val DATA_TYPE = "stage133_activation_decision_recheck_ledger_blocked"

    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        val ts = nowIso()
        // Fourteen entries, matching the literal open_blocker_count of 14 below, which is not
        // derived from this array.
        val requirements = JSONArray()
            .put("STAGE132_DECISION_LEDGER_PRESENT")
            .put("DECISION_RECHECK_REVIEW_REQUIRED")
            .put("DECISION_REOPEN_APPROVAL_REQUIRED")
            .put("OWNER_GO_REQUIRED")
            .put("OWNER_PHRASE_REQUIRED")
            .put("OWNER_HASH_REQUIRED")
            .put("OWNER_NONCE_REQUIRED")
            .put("DUAL_CONTROL_REQUIRED")
            .put("ARM_TOKEN_REQUIRED")
            .put("ZERO_ROW_CANARY_REQUIRED")
            .put("SMALL_REAL_BATCH_REQUIRED")
            .put("ROLLBACK_LIVE_PROOF_REQUIRED")
            .put("KILL_SWITCH_LIVE_PROOF_REQUIRED")
            .put("LIMITED_RELEASE_REQUIRED")

        // decision_status_after_recheck stays BLOCKED_NOT_APPROVED like stage132_decision_status.
        // With decision_recheck_accepted and decision_reopened both literal false, no path in run
        // alters it.
        val out = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE23_TO_STAGE133")
            .put("system_package_name", "ob133_sys.zip")
            .put("app_package_name", "ob133_app.zip")
            .put("sql_cumulative_name", "ob133_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 453)
            .put("app_version_name", "453.0-offline-stage133-activation-decision-recheck-ledger-blocked-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("recheck_mode", "RECHECK_LEDGER_METADATA_ONLY_BLOCKED")
            .put("stage132_decision_ledger_present", true)
            .put("stage132_decision_status", "BLOCKED_NOT_APPROVED")
            .put("decision_recheck_requested", true)
            .put("decision_recheck_recorded", true)
            .put("decision_recheck_accepted", false)
            .put("decision_recheck_approved", false)
            .put("decision_reopened", false)
            .put("decision_status_after_recheck", "BLOCKED_NOT_APPROVED")
            .put("activation_request_accepted", false)
            .put("activation_allowed", false)
            .put("activation_executed", false)
            .put("owner_go", false)
            .put("owner_go_phrase_present", false)
            .put("owner_go_hash_present", false)
            .put("owner_go_nonce_present", false)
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
            .put("open_blocker_count", 14)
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
            .put("requirements", requirements)
            .put("created_at", ts)
            .put("options_supplied", optionsJson ?: "")

        // This report has 59 keys, one fewer than stage 132's, so the hashed text ends in |59.
        // With the prefix and count constant, only the timestamp separates the keys of different
        // runs.
        val proofKey = sha256("stage133|activation_decision_recheck_ledger|blocked|$ts|${out.length()}")
        // Serialized before the local_proof fields exist, so they are neither saved nor counted in
        // the key.
        store.saveRecord(DATA_TYPE, proofKey, out.toString(), 0, 1, 0)
        out.put("local_proof_saved", true)
        out.put("local_proof_key", proofKey)
        return out
    }

    /**
     * Builds a fresh formatter on each call. Locale.US keeps the digits ASCII on any device
     * locale, and the result has the shape yyyy-MM-ddTHH:mm:ss.SSSZ.
     */
    private fun nowIso(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        // The Z in the pattern is a literal, so this line is what makes it true; without it, local
        // time would be printed with a Z suffix.
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    private fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(input.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}
