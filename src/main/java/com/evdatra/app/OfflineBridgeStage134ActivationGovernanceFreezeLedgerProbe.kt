/*
 * Writes a locked governance-freeze report to local storage and hands the same object back, with
 * every permission and execution flag false and every row count zero. run gets the time from
 * nowIso and fills the requirements array and report object from literals. It hashes the timestamp
 * and key count with sha256 into a record key, has OfflineBridgeStore save the serialized report,
 * and then marks the returned object with that key. Calls are independent: each run makes one
 * saveRecord call and reads nothing back.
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

object OfflineBridgeStage134ActivationGovernanceFreezeLedgerProbe {
    private const val STAGE = 134
    private const val STAGE_NAME = "OFFLINE_STAGE134_ACTIVATION_GOVERNANCE_FREEZE_LEDGER_BLOCKED_LOCKED_OFF"
    private const val DATA_TYPE = "stage134_activation_governance_freeze_ledger_blocked"

    /**
     * Returns a new JSONObject on each call. The caller can modify it without affecting the saved
     * text, which was already serialized.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Taken once so that created_at and the hashed text share the same instant; two separate
        // calls could straddle a millisecond.
        val ts = nowIso()
        // Fifteen entries. The last, PRODUCTION_RELEASE_APPROVAL_REQUIRED, is the one not in stage
        // 133's list, and open_blocker_count below is typed as 15 to match.
        val requirements = JSONArray()
            .put("STAGE133_RECHECK_LEDGER_PRESENT")
            .put("GOVERNANCE_FREEZE_REVIEW_REQUIRED")
            .put("FREEZE_APPROVAL_REQUIRED")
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
            .put("PRODUCTION_RELEASE_APPROVAL_REQUIRED")

        // governance_freeze_requested and governance_freeze_recorded are true while accepted and
        // approved are false, so the report shows a freeze request logged but not granted.
        // decision_status_after_freeze carries the stage 133 status through unchanged.
        val out = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE23_TO_STAGE134")
            .put("system_package_name", "ob134_sys.zip")
            .put("app_package_name", "ob134_app.zip")
            .put("sql_cumulative_name", "ob134_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 454)
            .put("app_version_name", "454.0-offline-stage134-activation-governance-freeze-ledger-blocked-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("governance_mode", "GOVERNANCE_FREEZE_METADATA_ONLY_BLOCKED")
            .put("stage133_recheck_ledger_present", true)
            .put("stage133_decision_status_after_recheck", "BLOCKED_NOT_APPROVED")
            .put("governance_freeze_requested", true)
            .put("governance_freeze_recorded", true)
            .put("governance_freeze_accepted", false)
            .put("governance_freeze_approved", false)
            .put("decision_reopened", false)
            .put("decision_status_after_freeze", "BLOCKED_NOT_APPROVED")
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
            .put("open_blocker_count", 15)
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

        // With 59 keys, the hashed text is
        // stage134|activation_governance_freeze_ledger|blocked|<timestamp>|59. The stage prefix
        // keeps it distinct from stage 133's text, which also ends in |59, even at the same
        // timestamp.
        val proofKey = sha256("stage134|activation_governance_freeze_ledger|blocked|$ts|${out.length()}")
        // If this throws, the exception leaves run and the returned object never gains
        // local_proof_saved.
        store.saveRecord(DATA_TYPE, proofKey, out.toString(), 0, 1, 0)
        out.put("local_proof_saved", true)
        out.put("local_proof_key", proofKey)
        return out
    }

    private fun nowIso(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    private fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Hex-encodes the digest two characters per byte, keeping the leading zero (byte 5 becomes
        // 05), which gives a 64-character key.
        return digest.digest(input.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}
