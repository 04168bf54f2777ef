/*
 * Produces the stage 136 counterpart of the audit seal record, marking an immutable archive as
 * requested and recorded but neither accepted nor approved, with all execution flags false. run
 * builds the requirement list and payload, derives a sha256 key from a fixed tag, the UTC
 * timestamp and the payload's key count, and writes the JSON text under its own DATA_TYPE. Only
 * after the save does it attach local_proof_saved and local_proof_key to the object it returns.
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

object OfflineBridgeStage136ActivationGovernanceImmutableArchiveProbe {
  private const val STAGE = 136
  private const val STAGE_NAME = "OFFLINE_STAGE136_ACTIVATION_GOVERNANCE_IMMUTABLE_ARCHIVE_BLOCKED_LOCKED_OFF"
  private const val DATA_TYPE = "stage136_activation_governance_immutable_archive_blocked"

  fun run(context: Context, optionsJson: String?): JSONObject {
    val store = OfflineBridgeStore(context)
    val now = nowIso()
    // Seventeen entries: stage 135's sixteen with the first three renamed, plus
    // ACTIVATION_REMAINS_NO_GO. The literal open_blocker_count of 17 below is not computed from
    // this array, so the two change independently.
    val requirements = JSONArray()
      .put("STAGE135_AUDIT_SEAL_PRESENT")
      .put("IMMUTABLE_ARCHIVE_REVIEW_REQUIRED")
      .put("ARCHIVE_APPROVAL_REQUIRED")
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
      .put("ACTIVATION_REMAINS_NO_GO")

    // Apart from created_at and options_supplied every value is a literal, and the 59 keys put
    // here feed the hash through payload.length().
    val payload = JSONObject()
      .put("stage", STAGE)
      .put("stage_name", STAGE_NAME)
      .put("stage_range", "STAGE23_TO_STAGE136")
      .put("system_package_name", "ob136_sys.zip")
      .put("app_package_name", "ob136_app.zip")
      .put("sql_cumulative_name", "ob136_cumulative.sql")
      .put("sql_file_count", 1)
      .put("app_version_code", 456)
      .put("app_version_name", "456.0-offline-stage136-activation-governance-immutable-archive-blocked-locked-off-r1")
      .put("app_db_version", 80)
      .put("runtime_state", "LOCKED/OFF")
      .put("archive_mode", "GOVERNANCE_IMMUTABLE_ARCHIVE_METADATA_ONLY_BLOCKED")
      .put("stage135_audit_seal_present", true)
      .put("stage135_audit_seal_approved", false)
      .put("immutable_archive_requested", true)
      .put("immutable_archive_recorded", true)
      .put("immutable_archive_accepted", false)
      .put("immutable_archive_approved", false)
      .put("decision_reopened", false)
      .put("decision_status_after_archive", "BLOCKED_NOT_APPROVED")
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
      .put("open_blocker_count", 17)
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

    // Hash input is the fixed tag, the timestamp and 59, so only the timestamp varies. Calls
    // within one millisecond yield identical keys.
    val key = sha256("stage136|activation_governance_immutable_archive|blocked|$now|${payload.length()}")
    store.saveRecord(DATA_TYPE, key, payload.toString(), 0, 1, 0)
    // Set after saveRecord, so these two fields exist only in the returned object, not in the
    // saved JSON.
    payload.put("local_proof_saved", true)
    payload.put("local_proof_key", key)
    return payload
  }

  /**
   * Uses a new UTC formatter per call; the 'Z' suffix is literal text and holds only because the
   * zone is set to UTC.
   */
  private fun nowIso(): String {
    val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    fmt.timeZone = TimeZone.getTimeZone("UTC")
    return fmt.format(Date())
  }

  /**
   * Hex-encodes the UTF-8 digest with two lowercase digits per byte, giving 64 characters for
   * SHA-256's 32 bytes.
   */
  private fun sha256(input: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
    return bytes.joinToString("") { "%02x".format(it) }
  }
}
