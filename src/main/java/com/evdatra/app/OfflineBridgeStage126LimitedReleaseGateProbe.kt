/*
 * Produces the stage 126 report in the same all-blocked shape as stage 125. It adds a stage125
 * presence flag, flags for the stage125 outcomes, and counts for receipt, readback, checksum,
 * conflict and retry rows, all zero. run builds the payload and hashes it. It stores the payload
 * through OfflineBridgeStore under a record id equal to the data type, reads it back and saves
 * whether the stored hash matches. The returned JSONObject is the stored payload plus ok and
 * local_readback_ok.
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

object OfflineBridgeStage126LimitedReleaseGateProbe {
  private const val STAGE = 126
  private const val STAGE_NAME = "OFFLINE_STAGE126_DELETE_AFTER_RECEIPT_LIMITED_RELEASE_GATE_BLOCKED_LOCKED_OFF"
  private const val DATA_TYPE = "stage126_limited_release_gate_blocked"

  fun run(context: Context, optionsJson: String?): JSONObject {
    val store = OfflineBridgeStore(context)
    val now = nowIso()
    // The first two entries and the last one match stage 125. The middle three name the stage 125
    // live proof, the limited release and the locked delete.
    val blockers = JSONArray()
      .put("OWNER_GO_FALSE")
      .put("ARM_TOKEN_NOT_ISSUED")
      .put("STAGE125_LIVE_PROOF_NOT_EXECUTED")
      .put("LIMITED_RELEASE_NOT_ALLOWED")
      .put("ACTUAL_DELETE_LOCKED")
      .put("RELEASE_BLOCKED_FINAL_NO_GO")
    // Only the stage presence flags and release_blocked, final_no_go, dry_run_only and report_only
    // are true. Every other boolean is false, every row count is 0, and created_at_device is the
    // one value that is not constant.
    val payload = JSONObject()
      .put("stage", STAGE)
      .put("stage_name", STAGE_NAME)
      .put("stage_range", "STAGE23_TO_STAGE126")
      .put("system_package_name", "ob126_sys.zip")
      .put("app_package_name", "ob126_app.zip")
      .put("sql_cumulative_name", "ob126_cumulative.sql")
      .put("sql_file_count", 1)
      .put("app_version_code", 446)
      .put("app_version_name", "446.0-offline-stage126-delete-after-receipt-limited-release-gate-blocked-locked-off-r1")
      .put("app_db_version", 80)
      .put("runtime_state", "LOCKED/OFF")
      .put("stage120_rc1_present", true)
      .put("stage121_owner_packet_present", true)
      .put("stage122_arm_token_gate_present", true)
      .put("stage123_zero_row_precheck_present", true)
      .put("stage124_small_real_batch_gate_present", true)
      .put("stage125_live_proof_gate_present", true)
      .put("owner_go", false)
      .put("dual_control_satisfied", false)
      .put("real_arm_token_issued", false)
      .put("stage124_small_real_batch_executed", false)
      .put("stage125_live_proof_allowed", false)
      .put("stage125_live_proof_started", false)
      .put("stage125_live_proof_executed", false)
      .put("stage125_rollback_live_proof_executed", false)
      .put("stage125_kill_switch_live_proof_executed", false)
      .put("limited_release_requested", false)
      .put("limited_release_allowed", false)
      .put("limited_release_started", false)
      .put("limited_release_executed", false)
      .put("delete_after_receipt_limited_release_allowed", false)
      .put("delete_after_receipt_limited_release_started", false)
      .put("delete_after_receipt_limited_release_executed", false)
      .put("release_mode", "LIMITED_RELEASE_GATE_BLOCKED_PROOF_ONLY")
      .put("candidate_rows", 0)
      .put("receipt_ok_rows", 0)
      .put("readback_ok_rows", 0)
      .put("checksum_ok_rows", 0)
      .put("conflict_rows", 0)
      .put("pending_retry_rows", 0)
      .put("rows_selected", 0)
      .put("rows_mutated", 0)
      .put("rows_marked_for_server_release", 0)
      .put("rows_to_delete", 0)
      .put("rows_deleted", 0)
      .put("server_storage_effective_allowed", false)
      .put("ready_for_stage127_production_release_gate", false)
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
    // The hash covers the whole serialized payload, timestamp included. A run in a later second
    // therefore gives a different hash, and so a different readback key.
    val payloadHash = sha256(payloadJson)
    val recordId = DATA_TYPE
    store.putRecord(DATA_TYPE, recordId, "stage126_limited_release_gate_v1", payloadHash, payload.toString(), "stage126_limited_release_gate", now)
    val readback = store.readOfflineRecord(DATA_TYPE, recordId)
    // A missing record, or a stored payload_hash that differs from this run's hash, gives false.
    // optString does not throw when the field is absent, and its result then cannot equal the
    // 64-character hash.
    val readbackOk = readback != null && readback.optString("payload_hash") == payloadHash
    // The prefix, record id and payload hash are joined with pipes before hashing, so the key
    // repeats whenever the payload hash repeats.
    val readbackKey = sha256("stage126_readback|$recordId|$payloadHash")
    // The status string is chosen by readbackOk, so the saved status always matches the
    // local_readback_ok returned below. Its timestamp comes from a new nowIso() call and can be a
    // second later than created_at_device.
    store.saveReadback(
      readbackKey,
      DATA_TYPE,
      recordId,
      payloadHash,
      readbackOk,
      readbackOk,
      if (readbackOk) "LOCAL_STAGE126_LIMITED_RELEASE_GATE_READBACK_OK" else "LOCAL_STAGE126_LIMITED_RELEASE_GATE_READBACK_MISS",
      nowIso()
    )
    return payload.put("ok", true).put("local_readback_ok", readbackOk)
  }

  private fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC")
  }.format(Date())

  private fun sha256(value: String): String =
    MessageDigest.getInstance("SHA-256")
      .digest(value.toByteArray(Charsets.UTF_8))
      .joinToString("") { "%02x".format(it) }
}
