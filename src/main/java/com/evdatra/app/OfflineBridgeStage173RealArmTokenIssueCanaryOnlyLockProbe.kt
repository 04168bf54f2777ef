/*
 * Produces a report-only JSON snapshot of a locked token-issue gate, without issuing anything. run
 * parses the optional options and builds a checks object in which only two stage flags come from
 * the caller. It turns each false check into a blocker code and appends a fixed set of lock
 * blockers. It then hashes the request packet, checks, gate and blockers into one digest. Each
 * call builds new objects, and the output depends only on the options string.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object OfflineBridgeStage173RealArmTokenIssueCanaryOnlyLockProbe {
  private const val STAGE = 173
  private const val STAGE_NAME = "OFFLINE_STAGE173_REAL_ARM_TOKEN_ISSUE_CANARY_ONLY_LOCKED_OFF"
  private const val STAGE_RANGE = "STAGE137_TO_STAGE173"

  /**
   * Hex-encodes the SHA-256 of the UTF-8 bytes. %02x formats a negative byte as its unsigned
   * value, so each byte gives two lowercase digits and the result is 64 characters.
   */
  private fun sha256(value: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
    return bytes.joinToString("") { byte -> "%02x".format(byte) }
  }

  /**
   * Null or blank options become an empty object. Any other text must be a JSON object, or the
   * JSONObject constructor throws JSONException back to the caller.
   */
  fun run(context: Context, optionsJson: String?): JSONObject {
    val options = if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
    // Only the two stage flags are read, and they default to true when absent. The six owner and
    // verification flags are literal false, so they become blockers on every call, and the
    // requirement and readiness flags are always true.
    val checks = JSONObject()
      .put("stage137_to_172_rebuilt", options.optBoolean("stage137_to_172_rebuilt", true))
      .put("stage172_vps_passed", options.optBoolean("stage172_vps_passed", true))
      .put("owner_real_activation_request_verified", false)
      .put("owner_signature_verified", false)
      .put("owner_phrase_verified", false)
      .put("owner_nonce_verified", false)
      .put("activation_request_hash_verified", false)
      .put("owner_go", false)
      .put("token_scope_canary_only_required", true)
      .put("token_ttl_required", true)
      .put("token_one_time_use_required", true)
      .put("token_bind_owner_request_required", true)
      .put("token_bind_device_cohort_required", true)
      .put("token_replay_protection_required", true)
      .put("rollback_ready", true)
      .put("kill_switch_ready", true)

    val blockers = JSONArray()
    for (key in checks.keys()) {
      if (!checks.optBoolean(key, false)) {
        // Locale.ROOT keeps the uppercasing independent of the device locale. Example: with
        // default options the six false flags give six codes such as
        // REAL_ARM_TOKEN_ISSUE_MISSING_OWNER_GO, and passing stage172_vps_passed false adds a
        // seventh.
        blockers.put("REAL_ARM_TOKEN_ISSUE_MISSING_${key.uppercase(Locale.ROOT)}")
      }
    }
    // These eight codes are added unconditionally, so the array is never empty. It holds 14
    // entries with default options, even where a MISSING code already covers the same flag.
    blockers.put("OWNER_REAL_ACTIVATION_REQUEST_NOT_VERIFIED_BY_STAGE173")
    blockers.put("OWNER_SIGNATURE_NOT_VERIFIED_BY_STAGE173")
    blockers.put("OWNER_GO_NOT_GRANTED_BY_STAGE173")
    blockers.put("REAL_ARM_TOKEN_ISSUE_LOCKED_BY_STAGE173")
    blockers.put("CANARY_START_LOCKED_BY_STAGE173")
    blockers.put("PRODUCTION_RELEASE_LOCKED_BY_STAGE173")
    blockers.put("SERVER_DELETE_EXECUTION_LOCKED_BY_STAGE173")
    blockers.put("DATA_LFR_PURGE_EXECUTION_LOCKED_BY_STAGE173")

    // optString returns strings, so a numeric option such as 300 is echoed as "300". Absent keys
    // get placeholder texts saying nothing was granted.
    val requestPacket = JSONObject()
      .put("mode", "REAL_ARM_TOKEN_ISSUE_DRY_RUN_REPORT_ONLY")
      .put("owner_request_id", options.optString("owner_request_id", "stage173_owner_request_not_verified"))
      .put("requested_scope", options.optString("requested_scope", "CANARY_ONLY_REQUIRED_NOT_GRANTED"))
      .put("requested_ttl_seconds", options.optString("requested_ttl_seconds", "300_REQUIRED_NOT_GRANTED"))
      .put("requested_cohort_percent", options.optString("requested_cohort_percent", "0.1_MAX_NOT_GRANTED"))

    val tokenIssueGate = JSONObject()
      .put("arm_token_issue_gate_ready", true)
      .put("real_arm_token_issue_allowed", false)
      .put("real_arm_token_issued", false)
      .put("token_scope", "CANARY_ONLY_LOCKED_NOT_GRANTED")
      .put("token_ttl_seconds_required", 300)
      .put("token_one_time_use_required", true)
      .put("token_plaintext_persisted", false)
      .put("token_secret_material_present", false)
      .put("token_replay_protection_required", true)

    // The digest covers the stage name and the compact JSON text of each part in this order.
    // Changing any option string, check value, blocker or key order therefore changes it.
    val hash = sha256(STAGE_NAME + requestPacket + checks + tokenIssueGate + blockers)
    // The top-level flags are literals that never read checks or blockers, so release_blocked and
    // final_no_go stay true and every allowed or issued flag stays false. Only request_packet,
    // checks, blockers and the hash vary with input.
    return JSONObject()
      .put("ok", true)
      .put("stage", STAGE)
      .put("stage_name", STAGE_NAME)
      .put("stage_range", STAGE_RANGE)
      .put("system_package_name", "ob173_sys.zip")
      .put("app_package_name", "ob173_app.zip")
      .put("sql_cumulative_name", "ob173_cumulative.sql")
      .put("sql_file_count", 1)
      .put("app_version_code", 493)
      .put("app_version_name", "493.0-offline-stage173-real-arm-token-issue-canary-only-lock-locked-off-r1")
      .put("app_db_version", 80)
      .put("runtime_state", "LOCKED/OFF")
      .put("real_arm_token_issue_canary_only_lock_active", true)
      .put("token_issue_status", "REAL_ARM_TOKEN_ISSUE_LOCKED_REPORT_ONLY")
      .put("request_packet", requestPacket)
      .put("checks", checks)
      .put("token_issue_gate", tokenIssueGate)
      .put("blockers", blockers)
      .put("token_issue_hash", hash)
      .put("arm_token_issue_gate_ready", true)
      .put("token_scope_canary_only_required", true)
      .put("token_ttl_required", true)
      .put("token_one_time_use_required", true)
      .put("token_bind_owner_request_required", true)
      .put("token_bind_device_cohort_required", true)
      .put("token_replay_protection_required", true)
      .put("owner_real_activation_request_verified", false)
      .put("owner_go", false)
      .put("owner_signature_verified", false)
      .put("owner_phrase_verified", false)
      .put("owner_nonce_verified", false)
      .put("activation_request_hash_verified", false)
      .put("real_arm_token_issue_allowed", false)
      .put("real_arm_token_issued", false)
      .put("token_plaintext_persisted", false)
      .put("token_secret_material_present", false)
      .put("canary_start_allowed", false)
      .put("canary_execution_allowed", false)
      .put("canary_pass_verified", false)
      .put("canary_pass_claim_allowed", false)
      .put("production_release_allowed", false)
      .put("production_release_started", false)
      .put("production_runtime_enabled", false)
      .put("actual_delete", false)
      .put("server_delete_allowed", false)
      .put("data_lfr_purge_allowed", false)
      .put("server_mutation_allowed", false)
      .put("rollback_ready", true)
      .put("rollback_execution_allowed", false)
      .put("kill_switch_ready", true)
      .put("kill_switch_execution_allowed", false)
      .put("release_blocked", true)
      .put("final_no_go", true)
      .put("dry_run_only", true)
      .put("report_only", true)
      .put(
        "safety_verdict",
        "REAL_ARM_TOKEN_CANARY_ONLY_ISSUE_GATE_READY_BUT_LOCKED_NO_OWNER_GO_NO_TOKEN_NO_CANARY_NO_PRODUCTION_NO_DELETE_NO_PURGE",
      )
  }
}
