/*
 * Builds the stage 127 production-release report and stores it once, with no readback check. As in
 * the earlier stages, every release, execution and permission flag is false, row counts are zero
 * and release is blocked. Unlike those stages, it records the raw options string and stamps the
 * time to the millisecond under created_at. It keys the record by a hash of the timestamp and the
 * key count rather than by a fixed id. The result is the stored payload plus local_proof_saved and
 * local_proof_key.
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

object OfflineBridgeStage127ProductionReleaseGateProbe {
  private const val DATA_TYPE = "stage127_production_release_gate_blocked"
  private const val STAGE = 127
  private const val STAGE_NAME = "OFFLINE_STAGE127_PRODUCTION_RELEASE_GATE_BLOCKED_LOCKED_OFF"

  fun run(context: Context, optionsJson: String?): JSONObject {
    val store = OfflineBridgeStore(context)
    val createdAt = nowIso()
    // Seven blocker codes, naming each earlier stage that has not run as well as the production
    // release itself.
    val blockers = JSONArray()
      .put("OWNER_GO_FALSE")
      .put("ARM_TOKEN_NOT_ISSUED")
      .put("STAGE124_SMALL_BATCH_NOT_EXECUTED")
      .put("STAGE125_LIVE_PROOF_NOT_EXECUTED")
      .put("STAGE126_LIMITED_RELEASE_NOT_EXECUTED")
      .put("PRODUCTION_RELEASE_NOT_ALLOWED")
      .put("RELEASE_BLOCKED_FINAL_NO_GO")
    // No stage presence flags appear here. A null optionsJson still yields an options_supplied
    // entry, holding empty text instead of null.
    val payload = JSONObject()
      .put("stage", STAGE)
      .put("stage_name", STAGE_NAME)
      .put("stage_range", "STAGE23_TO_STAGE127")
      .put("system_package_name", "ob127_sys.zip")
      .put("app_package_name", "ob127_app.zip")
      .put("sql_cumulative_name", "ob127_cumulative.sql")
      .put("sql_file_count", 1)
      .put("app_version_code", 447)
      .put("app_version_name", "447.0-offline-stage127-production-release-gate-blocked-locked-off-r1")
      .put("app_db_version", 80)
      .put("runtime_state", "LOCKED/OFF")
      .put("owner_go", false)
      .put("dual_control_satisfied", false)
      .put("real_arm_token_issued", false)
      .put("stage124_small_real_batch_executed", false)
      .put("stage125_live_proof_executed", false)
      .put("stage125_rollback_live_proof_executed", false)
      .put("stage125_kill_switch_live_proof_executed", false)
      .put("stage126_limited_release_allowed", false)
      .put("stage126_limited_release_started", false)
      .put("stage126_limited_release_executed", false)
      .put("stage126_delete_after_receipt_limited_release_executed", false)
      .put("production_release_requested", false)
      .put("production_release_allowed", false)
      .put("production_release_started", false)
      .put("production_release_executed", false)
      .put("release_mode", "PRODUCTION_RELEASE_GATE_BLOCKED_PROOF_ONLY")
      .put("candidate_rows", 0)
      .put("limited_release_verified_rows", 0)
      .put("receipt_ok_rows", 0)
      .put("readback_ok_rows", 0)
      .put("checksum_ok_rows", 0)
      .put("conflict_rows", 0)
      .put("pending_retry_rows", 0)
      .put("rows_selected", 0)
      .put("rows_mutated", 0)
      .put("rows_to_delete", 0)
      .put("rows_deleted", 0)
      .put("server_storage_effective_allowed", false)
      .put("actual_delete", false)
      .put("server_delete_allowed", false)
      .put("data_lfr_purge_allowed", false)
      .put("worker_execution_allowed", false)
      .put("server_mutation_allowed", false)
      .put("rollback_execution_allowed", false)
      .put("rollback_executed", false)
      .put("kill_switch_execution_allowed", false)
      .put("kill_switch_executed", false)
      .put("go_live_ready", false)
      .put("release_blocked", true)
      .put("final_no_go", true)
      .put("dry_run_only", true)
      .put("report_only", true)
      .put("blockers", blockers)
      .put("created_at", createdAt)
      .put("options_supplied", optionsJson ?: "")
    // payload.length() counts keys, which is 56 on every run, so the key varies only with
    // createdAt. Two runs in the same millisecond get the same key.
    val key = sha256("stage127|production_release_gate_blocked|${createdAt}|${payload.length()}")
    // The stored text excludes local_proof_saved and local_proof_key, which are put into the same
    // object only after this call.
    store.saveRecord(DATA_TYPE, key, payload.toString(), 0, 1, 0)
    return payload.put("local_proof_saved", true).put("local_proof_key", key)
  }

  /**
   * Adds a .SSS millisecond field, so each string is 24 characters in UTC ending with a literal Z.
   */
  private fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC")
  }.format(Date())

  /**
   * Returns the digest as 64 lowercase hex characters, two per byte.
   */
  private fun sha256(input: String): String =
    MessageDigest.getInstance("SHA-256")
      .digest(input.toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it) }
}
