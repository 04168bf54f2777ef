/*
 * Reports a canary-start gate that stays locked, as JSON only, and starts nothing. run reads the
 * optional options and fills a checks map in which just the two prior-stage flags are
 * caller-controlled. It emits a blocker for each false check plus a fixed set of lock blockers. It
 * then records a hash over the stage name, request packet, checks, gate and blockers, and keeps no
 * state between calls.
 */
package com.evdatra.app

import android.content.Context
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object OfflineBridgeStage174ControlledCanaryStartDryRunToRuntimeGateProbe {
  private const val STAGE = 174
  private const val STAGE_NAME = "OFFLINE_STAGE174_CONTROLLED_CANARY_START_DRY_RUN_TO_RUNTIME_GATE_LOCKED_OFF"
  private const val STAGE_RANGE = "STAGE137_TO_STAGE174"

  /**
   * Returns the lowercase hex SHA-256 of the UTF-8 text: two digits per byte, 64 characters in
   * total.
   */
  private fun sha256(value: String): String {
    val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
    return bytes.joinToString("") { byte -> "%02x".format(byte) }
  }

  /**
   * Null or blank optionsJson yields an empty object. Non-blank text that is not a JSON object
   * makes the constructor throw JSONException, which run does not catch.
   */
  fun run(context: Context, optionsJson: String?): JSONObject {
    val options = if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
    // Only stage137_to_173_rebuilt and stage173_vps_passed are read, and they default to true when
    // missing. owner_real_activation_request_verified, owner_signature_verified, owner_go and
    // real_arm_token_issued are literal false, so these four always appear as blockers.
    val checks = JSONObject()
      .put("stage137_to_173_rebuilt", options.optBoolean("stage137_to_173_rebuilt", true))
      .put("stage173_vps_passed", options.optBoolean("stage173_vps_passed", true))
      .put("owner_real_activation_request_verified", false)
      .put("owner_signature_verified", false)
      .put("owner_go", false)
      .put("real_arm_token_issued", false)
      .put("token_scope_canary_only_required", true)
      .put("token_ttl_required", true)
      .put("token_one_time_use_required", true)
      .put("token_replay_protection_required", true)
      .put("canary_cohort_bound_required", true)
      .put("runtime_evidence_required", true)
      .put("receipt_required", true)
      .put("readback_required", true)
      .put("checksum_required", true)
      .put("idempotency_guard_required", true)
      .put("auto_abort_ready", true)
      .put("rollback_ready", true)
      .put("kill_switch_ready", true)

    val blockers = JSONArray()
    for (key in checks.keys()) {
      if (!checks.optBoolean(key, false)) {
        // Locale.ROOT keeps the codes stable across device locales. Example: passing
        // stage173_vps_passed false adds CONTROLLED_CANARY_START_MISSING_STAGE173_VPS_PASSED,
        // making five codes from this loop instead of four.
        blockers.put("CONTROLLED_CANARY_START_MISSING_${key.uppercase(Locale.ROOT)}")
      }
    }
    // The eight lock codes follow unconditionally, so with default options the array holds 4 + 8 =
    // 12 entries and is never empty.
    blockers.put("OWNER_REAL_ACTIVATION_REQUEST_NOT_VERIFIED_BY_STAGE174")
    blockers.put("OWNER_SIGNATURE_NOT_VERIFIED_BY_STAGE174")
    blockers.put("OWNER_GO_NOT_GRANTED_BY_STAGE174")
    blockers.put("REAL_ARM_TOKEN_NOT_ISSUED_BY_STAGE174")
    blockers.put("CONTROLLED_CANARY_START_LOCKED_BY_STAGE174")
    blockers.put("PRODUCTION_RELEASE_LOCKED_BY_STAGE174")
    blockers.put("SERVER_DELETE_EXECUTION_LOCKED_BY_STAGE174")
    blockers.put("DATA_LFR_PURGE_EXECUTION_LOCKED_BY_STAGE174")

    // Caller values are echoed as strings via optString, and absent keys get placeholder texts.
    // token_audit_hash is only copied into the packet and the hash input.
    val requestPacket = JSONObject()
      .put("mode", "CONTROLLED_CANARY_START_DRY_RUN_TO_RUNTIME_GATE_REPORT_ONLY")
      .put("owner_request_id", options.optString("owner_request_id", "stage174_owner_request_not_verified"))
      .put("token_audit_hash", options.optString("token_audit_hash", "stage174_token_not_issued"))
      .put("requested_cohort_percent", options.optString("requested_cohort_percent", "0.1_MAX_NOT_GRANTED"))
      .put("requested_scope", options.optString("requested_scope", "CANARY_ONLY_REQUIRED_NOT_GRANTED"))

    // All gate values are literals. canary_cohort_percent_max is stored as the string "0.1", not a
    // number, and the readiness flags are true while start, execution and the runtime window stay
    // false.
    val canaryGate = JSONObject()
      .put("canary_start_gate_ready", true)
      .put("canary_start_allowed", false)
      .put("canary_execution_allowed", false)
      .put("controlled_canary_started", false)
      .put("controlled_canary_live", false)
      .put("canary_cohort_percent_max", "0.1")
      .put("canary_scope", "CANARY_ONLY_LOCKED_NOT_STARTED")
      .put("runtime_window_open", false)
      .put("runtime_evidence_required", true)
      .put("receipt_required", true)
      .put("readback_required", true)
      .put("checksum_required", true)
      .put("idempotency_guard_required", true)
      .put("auto_abort_ready", true)
      .put("rollback_ready", true)
      .put("kill_switch_ready", true)

    // The digest input is the stage name followed by each part's compact JSON text. Any change to
    // an option string, check value, blocker or key order gives a different hash.
    val hash = sha256(STAGE_NAME + requestPacket + checks + canaryGate + blockers)
    // The returned flags are literals that ignore checks and blockers: ok, release_blocked and
    // final_no_go are always true, and every start, allow or live flag is false. Only
    // request_packet, checks, blockers and canary_start_gate_hash depend on input.
    return JSONObject()
      .put("ok", true)
      .put("stage", STAGE)
      .put("stage_name", STAGE_NAME)
      .put("stage_range", STAGE_RANGE)
      .put("system_package_name", "ob174_sys.zip")
      .put("app_package_name", "ob174_app.zip")
      .put("sql_cumulative_name", "ob174_cumulative.sql")
      .put("sql_file_count", 1)
      .put("app_version_code", 494)
      .put("app_version_name", "494.0-offline-stage174-controlled-canary-start-dry-run-runtime-gate-locked-off-r1")
      .put("app_db_version", 80)
      .put("runtime_state", "LOCKED/OFF")
      .put("controlled_canary_start_dry_run_to_runtime_gate_active", true)
      .put("canary_start_gate_status", "CANARY_START_GATE_LOCKED_REPORT_ONLY")
      .put("request_packet", requestPacket)
      .put("checks", checks)
      .put("canary_start_gate", canaryGate)
      .put("blockers", blockers)
      .put("canary_start_gate_hash", hash)
      .put("canary_start_gate_ready", true)
      .put("canary_cohort_percent_max", "0.1")
      .put("canary_cohort_bound_required", true)
      .put("token_scope_canary_only_required", true)
      .put("token_ttl_required", true)
      .put("token_one_time_use_required", true)
      .put("token_replay_protection_required", true)
      .put("runtime_evidence_required", true)
      .put("receipt_required", true)
      .put("readback_required", true)
      .put("checksum_required", true)
      .put("idempotency_guard_required", true)
      .put("auto_abort_ready", true)
      .put("rollback_ready", true)
      .put("kill_switch_ready", true)
      .put("owner_real_activation_request_verified", false)
      .put("owner_signature_verified", false)
      .put("owner_go", false)
      .put("real_arm_token_issued", false)
      .put("canary_start_allowed", false)
      .put("canary_execution_allowed", false)
      .put("controlled_canary_started", false)
      .put("controlled_canary_live", false)
      .put("canary_pass_verified", false)
      .put("canary_pass_claim_allowed", false)
      .put("production_release_allowed", false)
      .put("production_release_started", false)
      .put("production_runtime_enabled", false)
      .put("actual_delete", false)
      .put("server_delete_allowed", false)
      .put("data_lfr_purge_allowed", false)
      .put("server_mutation_allowed", false)
      .put("rollback_execution_allowed", false)
      .put("kill_switch_execution_allowed", false)
      .put("release_blocked", true)
      .put("final_no_go", true)
      .put("dry_run_only", true)
      .put("report_only", true)
      .put(
        "safety_verdict",
        "CONTROLLED_CANARY_START_GATE_READY_BUT_LOCKED_NO_OWNER_GO_NO_TOKEN_NO_CANARY_NO_PRODUCTION_NO_DELETE_NO_PURGE",
      )
  }
}
