/*
 * Builds a fixed, report-only stage 135 status record in which every activation, release and
 * deletion flag is false, saves it through OfflineBridgeStore and returns it. run fills the
 * payload and stamps it with nowIso. It then hashes the stage tag, the timestamp and the key count
 * into a storage key with sha256, and saves before adding the two proof fields, so the stored text
 * lacks those fields while the returned object has them.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object OfflineBridgeStage135ActivationGovernanceAuditSealProbe {
  private const val STAGE = 135
  private const val STAGE_NAME = "OFFLINE_STAGE135_ACTIVATION_GOVERNANCE_AUDIT_SEAL_BLOCKED_LOCKED_OFF"
  private const val DATA_TYPE = "stage135_activation_governance_audit_seal_blocked"

  fun run(context: Context, optionsJson: String?): JSONObject {
    val store = OfflineBridgeStore(context)
    val now = nowIso()
    // Sixteen entries, matching the literal open_blocker_count of 16 below. Nothing derives one
    // from the other, so editing this list leaves that count as it is.
    val requirements = JSONArray()
      .put("STAGE134_FREEZE_LEDGER_PRESENT")
      .put("GOVERNANCE_AUDIT_SEAL_REVIEW_REQUIRED")
      .put("AUDIT_SEAL_APPROVAL_REQUIRED")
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
      .put("DATA_LFR_PURGE_STILL_LOCKED")

    // Only created_at and options_supplied vary between calls. 59 keys are put here, and that
    // count becomes part of the hashed key text.
    val payload = JSONObject()
      .put("stage", STAGE)
      .put("stage_name", STAGE_NAME)
      .put("stage_range", "STAGE23_TO_STAGE135")
      .put("system_package_name", "ob135_sys.zip")
      .put("app_package_name", "ob135_app.zip")
      .put("sql_cumulative_name", "ob135_cumulative.sql")
      .put("sql_file_count", 1)
      .put("app_version_code", 455)
      .put("app_version_name", "455.0-offline-stage135-activation-governance-audit-seal-blocked-locked-off-r1")
      .put("app_db_version", 80)
      .put("runtime_state", "LOCKED/OFF")
      .put("governance_mode", "GOVERNANCE_AUDIT_SEAL_METADATA_ONLY_BLOCKED")
      .put("stage134_freeze_ledger_present", true)
      .put("stage134_governance_freeze_approved", false)
      .put("audit_seal_requested", true)
      .put("audit_seal_recorded", true)
      .put("audit_seal_accepted", false)
      .put("audit_seal_approved", false)
      .put("decision_reopened", false)
      .put("decision_status_after_audit_seal", "BLOCKED_NOT_APPROVED")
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
      .put("open_blocker_count", 16)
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
      .put("created_at", now)
      .put("options_supplied", optionsJson ?: "")

    // length() is 59 here because the proof fields come later. The hash input therefore differs
    // between runs only by the millisecond timestamp, so two runs in the same millisecond get the
    // same key.
    val key = sha256("stage135|activation_governance_audit_seal|blocked|$now|${payload.length()}")
    store.saveRecord(DATA_TYPE, key, payload.toString(), 0, 1, 0)
    payload.put("local_proof_saved", true)
    payload.put("local_proof_key", key)
    return payload
  }

  /**
   * Makes a fresh formatter on each call. The quoted 'Z' is a literal, correct only because the
   * zone is forced to UTC, and the output keeps milliseconds.
   */
  private fun nowIso(): String {
    val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    fmt.timeZone = TimeZone.getTimeZone("UTC")
    return fmt.format(Date())
  }

  /**
   * Each of the 32 digest bytes, negative ones included, prints as two lowercase hex digits, so
   * the key is always 64 characters.
   */
  private fun sha256(input: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
    return bytes.joinToString("") { "%02x".format(it) }
  }
}
