/*
 * Builds a fixed stage 125 report and stores it locally, then checks that it can be read back. In
 * the report every permission, start and execution flag is false, every row count is zero and
 * release is marked blocked. run builds the blocker list and the payload, hashes the serialized
 * payload with SHA-256 and writes it through OfflineBridgeStore. It then reads the record back by
 * the same type and id and saves the result of the hash comparison before returning. Apart from
 * created_at_device, every payload value is a constant.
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

object OfflineBridgeStage125LiveProofGateProbe {
  private const val STAGE = 125
  private const val STAGE_NAME = "OFFLINE_STAGE125_ROLLBACK_KILL_SWITCH_LIVE_PROOF_GATE_BLOCKED_LOCKED_OFF"
  private const val DATA_TYPE = "stage125_live_proof_gate_blocked"

  /**
   * The returned object is the same JSONObject that was hashed and stored. ok and
   * local_readback_ok are added only after storage, so they appear in the result but not in the
   * stored copy or its hash.
   */
  fun run(context: Context, optionsJson: String?): JSONObject {
    val store = OfflineBridgeStore(context)
    val now = nowIso()
    // Six blocker codes in fixed order. The array sits inside the payload, so changing any entry
    // or the order changes the hash.
    val blockers = JSONArray()
      .put("OWNER_GO_FALSE")
      .put("ARM_TOKEN_NOT_ISSUED")
      .put("STAGE124_SMALL_REAL_BATCH_NOT_EXECUTED")
      .put("ROLLBACK_LIVE_PROOF_NOT_ALLOWED")
      .put("KILL_SWITCH_LIVE_PROOF_NOT_ALLOWED")
      .put("RELEASE_BLOCKED_FINAL_NO_GO")
    val payload = JSONObject()
      .put("stage", STAGE)
      .put("stage_name", STAGE_NAME)
      .put("stage_range", "STAGE23_TO_STAGE125")
      .put("system_package_name", "ob125_sys.zip")
      .put("app_package_name", "ob125_app.zip")
      .put("sql_cumulative_name", "ob125_cumulative.sql")
      .put("sql_file_count", 1)
      .put("app_version_code", 445)
      .put("app_version_name", "445.0-offline-stage125-rollback-kill-switch-live-proof-gate-blocked-locked-off-r1")
      .put("app_db_version", 80)
      .put("runtime_state", "LOCKED/OFF")
      .put("stage120_rc1_present", true)
      .put("stage121_owner_packet_present", true)
      .put("stage122_arm_token_gate_present", true)
      .put("stage123_zero_row_precheck_present", true)
      .put("stage124_small_real_batch_gate_present", true)
      .put("owner_go", false)
      .put("dual_control_satisfied", false)
      .put("real_arm_token_issued", false)
      .put("stage123_controlled_canary_started", false)
      .put("stage124_small_real_batch_started", false)
      .put("stage124_small_real_batch_executed", false)
      .put("stage124_ready_for_live_proof", false)
      .put("live_proof_requested", false)
      .put("live_proof_allowed", false)
      .put("live_proof_started", false)
      .put("live_proof_executed", false)
      .put("rollback_live_proof_allowed", false)
      .put("rollback_live_proof_started", false)
      .put("rollback_live_proof_executed", false)
      .put("kill_switch_live_proof_allowed", false)
      .put("kill_switch_live_proof_started", false)
      .put("kill_switch_live_proof_executed", false)
      .put("proof_mode", "LIVE_PROOF_GATE_BLOCKED_PRECHECK_ONLY")
      .put("candidate_rows", 0)
      .put("rows_selected", 0)
      .put("rows_mutated", 0)
      .put("rows_restored", 0)
      .put("rows_quarantined", 0)
      .put("rows_to_delete", 0)
      .put("rollback_ready", false)
      .put("kill_switch_ready", false)
      .put("ready_for_stage126_limited_release", false)
      .put("production_release_allowed", false)
      .put("production_release_started", false)
      .put("actual_delete", false)
      .put("server_delete_allowed", false)
      .put("data_lfr_purge_allowed", false)
      .put("worker_execution_allowed", false)
      .put("server_mutation_allowed", false)
      .put("rollback_execution_allowed", false)
      .put("rollback_executed", false)
      .put("kill_switch_execution_allowed", false)
      .put("kill_switch_executed", false)
      .put("release_blocked", true)
      .put("final_no_go", true)
      .put("dry_run_only", true)
      .put("report_only", true)
      .put("blockers", blockers)
      .put("created_at_device", now)

    val payloadJson = payload.toString()
    // Only created_at_device varies, and it has one-second resolution, so two runs within the same
    // second produce the same hash.
    val payloadHash = sha256(payloadJson)
    val recordId = DATA_TYPE
    // The record id is the constant data type, so every run targets one record. The second
    // toString() equals payloadJson because nothing is put into the payload in between, which
    // keeps the stored text and the stored hash consistent.
    store.putRecord(DATA_TYPE, recordId, "stage125_live_proof_gate_v1", payloadHash, payload.toString(), "stage125_live_proof_gate", now)
    val readback = store.readOfflineRecord(DATA_TYPE, recordId)
    // True only when a record is returned and its payload_hash equals the hash just computed; a
    // null read gives false.
    val readbackOk = readback != null && readback.optString("payload_hash") == payloadHash
    val readbackKey = sha256("stage125_readback|$recordId|$payloadHash")
    store.saveReadback(
      readbackKey,
      DATA_TYPE,
      recordId,
      payloadHash,
      readbackOk,
      readbackOk,
      if (readbackOk) "LOCAL_STAGE125_LIVE_PROOF_GATE_READBACK_OK" else "LOCAL_STAGE125_LIVE_PROOF_GATE_READBACK_MISS",
      nowIso()
    )
    return payload.put("ok", true).put("local_readback_ok", readbackOk)
  }

  /**
   * Gives UTC time at second precision with a literal Z suffix, always 20 characters long; a new
   * formatter is built on each call.
   */
  private fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC")
  }.format(Date())

  /**
   * Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters. A negative
   * byte formats as its unsigned value, so -1 becomes ff.
   */
  private fun sha256(value: String): String =
    MessageDigest.getInstance("SHA-256")
      .digest(value.toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it) }
}
