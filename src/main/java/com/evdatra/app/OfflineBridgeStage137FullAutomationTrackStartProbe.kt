/*
 * Records the start of a locked-off automation track at stage 137 and stores the record locally.
 * The record lists the nine later stages 138 to 146 as blocked and not started, alongside a
 * requirement list, literal stage 136 baseline results and every execution flag false. The flow
 * matches the earlier stage probes: build the payload, hash a fixed tag with the timestamp and key
 * count via sha256, save the JSON text, then add the proof fields to the returned object only.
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

object OfflineBridgeStage137FullAutomationTrackStartProbe {
  private const val STAGE = 137
  private const val STAGE_NAME = "OFFLINE_STAGE137_FULL_AUTOMATION_TRACK_START_LOCKED_OFF"
  private const val DATA_TYPE = "stage137_full_automation_track_start_locked_off"

  fun run(context: Context, optionsJson: String?): JSONObject {
    val store = OfflineBridgeStore(context)
    val now = nowIso()
    // Nine literal entries for stages 138 to 146, each with blocked set to true. Stage 144 alone
    // carries a status noting that owner confirmation is required. Nothing here is read from
    // stored records.
    val remaining = JSONArray()
      .put(JSONObject().put("stage", 138).put("stage_key", "REAL_DEVICE_OFFLINE_CERTIFICATION").put("status", "REQUIRED_NOT_STARTED").put("blocked", true))
      .put(JSONObject().put("stage", 139).put("stage_key", "AUTOMATED_SYNC_SHADOW_MODE").put("status", "REQUIRED_NOT_STARTED").put("blocked", true))
      .put(JSONObject().put("stage", 140).put("stage_key", "POLICY_ENGINE_AUTOMATION").put("status", "REQUIRED_NOT_STARTED").put("blocked", true))
      .put(JSONObject().put("stage", 141).put("stage_key", "DATA_LFR_AUTOMATION_CONTRACT").put("status", "REQUIRED_NOT_STARTED").put("blocked", true))
      .put(JSONObject().put("stage", 142).put("stage_key", "SELF_HEALING_RETRY_AUTOMATION").put("status", "REQUIRED_NOT_STARTED").put("blocked", true))
      .put(JSONObject().put("stage", 143).put("stage_key", "ROLLBACK_KILL_SWITCH_LIVE_PROOF").put("status", "REQUIRED_NOT_STARTED").put("blocked", true))
      .put(JSONObject().put("stage", 144).put("stage_key", "OWNER_GO_CANARY_ARM_TOKEN").put("status", "REQUIRED_NOT_STARTED_OWNER_CONFIRMATION_REQUIRED").put("blocked", true))
      .put(JSONObject().put("stage", 145).put("stage_key", "CONTROLLED_CANARY_AUTO_ROLLBACK").put("status", "REQUIRED_NOT_STARTED").put("blocked", true))
      .put(JSONObject().put("stage", 146).put("stage_key", "FULL_PRODUCTION_AUTOMATION_COMPLETION_SEAL").put("status", "REQUIRED_NOT_STARTED").put("blocked", true))

    // Sixteen entries: four baseline and ledger items, nine stage requirements mirroring the
    // remaining list, and three still-blocked items. open_blocker_count below is the literal 16,
    // not derived from this array.
    val requirements = JSONArray()
      .put("STAGE136_FIXED_R2_BASELINE_CONFIRMED")
      .put("APP_OB136_FIX3_BUILD_PASS_RECORDED")
      .put("SQL_PREFLIGHT_INSERT_COUNTS_OK_CONFIRMED")
      .put("AUTOMATION_TRACK_LEDGER_CREATED")
      .put("REAL_DEVICE_OFFLINE_CERTIFICATION_REQUIRED_STAGE138")
      .put("AUTOMATED_SYNC_SHADOW_REQUIRED_STAGE139")
      .put("POLICY_ENGINE_AUTOMATION_REQUIRED_STAGE140")
      .put("DATA_LFR_AUTOMATION_CONTRACT_REQUIRED_STAGE141")
      .put("SELF_HEALING_RETRY_REQUIRED_STAGE142")
      .put("ROLLBACK_KILL_SWITCH_LIVE_PROOF_REQUIRED_STAGE143")
      .put("OWNER_GO_CANARY_ARM_TOKEN_REQUIRED_STAGE144")
      .put("CONTROLLED_CANARY_AUTO_ROLLBACK_REQUIRED_STAGE145")
      .put("FULL_PRODUCTION_AUTOMATION_COMPLETION_SEAL_REQUIRED_STAGE146")
      .put("PRODUCTION_RELEASE_STILL_BLOCKED")
      .put("ACTUAL_DELETE_STILL_BLOCKED")
      .put("DATA_LFR_PURGE_STILL_BLOCKED")

    // 60 keys are put here, one more than the stage 135 and 136 payloads, and only created_at and
    // options_supplied vary per call.
    val payload = JSONObject()
      .put("stage", STAGE)
      .put("stage_name", STAGE_NAME)
      .put("stage_range", "STAGE23_TO_STAGE137")
      .put("system_package_name", "ob137_sys.zip")
      .put("app_package_name", "ob137_app.zip")
      .put("sql_cumulative_name", "ob137_cumulative.sql")
      .put("sql_file_count", 1)
      .put("baseline_stage", 136)
      .put("baseline_system_package_name", "ob136_fix2_sys.zip")
      .put("baseline_app_package_name", "ob136_fix3_app.zip")
      .put("baseline_sql_cumulative_name", "ob136_cumulative.sql")
      .put("stage136_fixed_r2_pass", true)
      .put("stage136_vps_checker", "PASS=23 WARN=0 FAIL=0")
      .put("stage136_sql_preflight", "SQL_PREFLIGHT_INSERT_COUNTS_OK checked=97")
      .put("stage136_sql_import", "SQL_IMPORTED_STAGE136_CUMULATIVE")
      .put("stage136_db_runtime_table_exists", true)
      .put("app_ob136_fix3_build_pass_recorded", true)
      .put("app_version_code", 457)
      .put("app_version_name", "457.0-offline-stage137-full-automation-track-start-locked-off-r1")
      .put("app_db_version", 80)
      .put("runtime_state", "LOCKED/OFF")
      .put("automation_track_mode", "FULL_AUTOMATION_TRACK_START_METADATA_ONLY_LOCKED_OFF")
      .put("automation_track_started", true)
      .put("automation_track_ledger_created", true)
      .put("automation_track_checklist_created", true)
      .put("remaining_track_stages", remaining)
      .put("real_device_certification_passed", false)
      .put("sync_shadow_mode_passed", false)
      .put("policy_engine_automation_passed", false)
      .put("data_lfr_contract_passed", false)
      .put("self_healing_retry_passed", false)
      .put("rollback_ready", false)
      .put("kill_switch_ready", false)
      .put("owner_go", false)
      .put("real_arm_token_issued", false)
      .put("controlled_canary_started", false)
      .put("full_production_automation_ready", false)
      .put("production_release_allowed", false)
      .put("production_release_started", false)
      .put("production_release_executed", false)
      .put("actual_delete", false)
      .put("server_delete_allowed", false)
      .put("data_lfr_purge_allowed", false)
      .put("worker_execution_allowed", false)
      .put("scheduler_execution_allowed", false)
      .put("server_mutation_allowed", false)
      .put("rollback_execution_allowed", false)
      .put("kill_switch_execution_allowed", false)
      .put("rows_selected", 0)
      .put("rows_mutated", 0)
      .put("rows_purged", 0)
      .put("open_blocker_count", 16)
      .put("cleared_blocker_count", 0)
      .put("release_blocked", true)
      .put("final_no_go", true)
      .put("dry_run_only", true)
      .put("report_only", true)
      .put("requirements", requirements)
      .put("created_at", now)
      .put("options_supplied", optionsJson ?: "")

    // payload.length() is 60 here since the proof fields are not yet present. The hash therefore
    // changes only with the millisecond timestamp, and two calls in the same millisecond produce
    // the same key.
    val key = sha256("stage137|full_automation_track_start|locked_off|$now|${payload.length()}")
    store.saveRecord(DATA_TYPE, key, payload.toString(), 0, 1, 0)
    // Added after saveRecord, so these fields are returned to the caller but absent from the
    // stored payload text.
    payload.put("local_proof_saved", true)
    payload.put("local_proof_key", key)
    return payload
  }

  /**
   * Makes a fresh formatter per call. Forcing UTC is what makes the literal 'Z' accurate, and the
   * pattern keeps millisecond precision.
   */
  private fun nowIso(): String {
    val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
    fmt.timeZone = TimeZone.getTimeZone("UTC")
    return fmt.format(Date())
  }

  /**
   * Each digest byte, including negative ones, formats as two lowercase hex digits, so the result
   * is always 64 characters long.
   */
  private fun sha256(input: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
    return bytes.joinToString("") { "%02x".format(it) }
  }
}
