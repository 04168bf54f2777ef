/*
 * Assembles a fixed status report in which every approval and execution flag is false and every
 * row count is zero, stores it as a local record and returns it. run takes a UTC timestamp from
 * nowIso and builds the requirements array and the report object. It derives a record key with
 * sha256 from the timestamp and the report's key count, and saves the serialized report through
 * OfflineBridgeStore. Only then does it add the key to the object it returns.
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

object OfflineBridgeStage132ActivationEvidenceDecisionLedgerProbe {
    private const val STAGE = 132
    private const val STAGE_NAME = "OFFLINE_STAGE132_ACTIVATION_EVIDENCE_DECISION_LEDGER_BLOCKED_LOCKED_OFF"
    private const val DATA_TYPE = "stage132_activation_evidence_decision_ledger_blocked"

    /**
     * optionsJson is never parsed. It is copied as-is into options_supplied, with null becoming an
     * empty string, so no option changes any flag.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        val ts = nowIso()
        // Thirteen entries, as the literal open_blocker_count below states. That count is typed in
        // rather than taken from this array, so editing one without the other makes them disagree.
        val requirements = JSONArray()
            .put("STAGE131_REVIEW_QUEUE_PRESENT")
            .put("EVIDENCE_REVIEW_APPROVAL_REQUIRED")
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

        val out = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE23_TO_STAGE132")
            .put("system_package_name", "ob132_sys.zip")
            .put("app_package_name", "ob132_app.zip")
            .put("sql_cumulative_name", "ob132_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 452)
            .put("app_version_name", "452.0-offline-stage132-activation-evidence-decision-ledger-blocked-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("decision_mode", "DECISION_LEDGER_METADATA_ONLY_BLOCKED")
            .put("stage131_review_queue_present", true)
            .put("evidence_review_queued", true)
            .put("evidence_review_approved", false)
            .put("decision_recorded", true)
            .put("decision_status", "BLOCKED_NOT_APPROVED")
            .put("decision_approved", false)
            .put("decision_rejected", false)
            .put("decision_pending", false)
            .put("approver_identity_present", false)
            .put("owner_go_phrase_present", false)
            .put("owner_go_hash_present", false)
            .put("owner_go_nonce_present", false)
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
            .put("open_blocker_count", 13)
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

        // out.length() is the key count, 60 here, so the hashed text reads
        // stage132|activation_evidence_decision_ledger|blocked|<timestamp>|60. The count is fixed,
        // so the key changes only with the millisecond timestamp, and two runs in the same
        // millisecond get the same key.
        val proofKey = sha256("stage132|activation_evidence_decision_ledger|blocked|$ts|${out.length()}")
        // The saved copy is serialized before local_proof_saved and local_proof_key are added, so
        // the stored record lacks both while the returned object carries them.
        store.saveRecord(DATA_TYPE, proofKey, out.toString(), 0, 1, 0)
        // Reached only if saveRecord returns; an exception from it leaves run without a result.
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
        // %02x applied to a Byte prints its unsigned value, so -1 gives ff and 10 gives 0a. The
        // 32-byte digest becomes 64 lowercase hex characters.
        return digest.digest(input.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}
