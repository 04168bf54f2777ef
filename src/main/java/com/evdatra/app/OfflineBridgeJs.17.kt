package com.evdatra.app

import android.content.Context
import android.webkit.JavascriptInterface
import org.json.JSONException
import org.json.JSONObject

/**
 * Exposes the offline stage probes to the page's JavaScript. Each entry point runs its probe and
 * returns the probe's JSON report, or a locked-off failure report if the probe throws.
 */
class OfflineBridgeJs(private val activity: MainActivity) {
  /**
   * Called from the page's JavaScript on the WebView bridge thread, not the main thread. Only
   * primitives and strings cross the bridge, so the report is returned as JSON text built with
   * toString.
   */
  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage107PostCompletionDataLfrBridgeSmokeLockedOff(optionsJson: String?): String {
    // Exception is caught, not Throwable, so an Error such as running out of memory still escapes
    // to the bridge. Any probe exception becomes a report with "ok" false rather than a failure on
    // the JavaScript side.
    return try {
      // The probe gets the application context, so it holds nothing tied to this activity's
      // lifetime. optionsJson is handed over unchanged, including null when the page passes none.
      OfflineBridgeStage107PostCompletionDataLfrBridgeSmokeProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (e: Exception) {
      // In the fallback, every allow, start, issue and delete flag is false, and release_blocked
      // and final_no_go are true, so a failed probe never reads as a go. Keep that rule when
      // adding keys here or to later stages. "unknown" stands in for a missing message because
      // JSONObject.put with a null value removes the key, and the page would then get no "message"
      // field at all.
      JSONObject()
        .put("ok", false)
        .put("stage", 107)
        .put("stage_name", "OFFLINE_STAGE107_POST_COMPLETION_DATA_LFR_BRIDGE_SMOKE_LOCKED_OFF")
        .put("error", "stage107_post_completion_data_lfr_bridge_smoke_locked_off_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("post_completion_data_lfr_bridge_smoke_ready", false)
        .put("post_completion_data_lfr_bridge_smoke_recorded", false)
        .put("data_lfr_bridge_readonly", true)
        .put("data_lfr_execution_allowed", false)
        .put("production_release_allowed", false)
        .put("production_release_started", false)
        .put("real_canary_allowed", false)
        .put("real_canary_started", false)
        .put("real_arm_token_issued", false)
        .put("owner_go", false)
        .put("actual_delete", false)
        .put("server_delete_allowed", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("runtime_state", "LOCKED/OFF")
        .toString()
    }
  }

  /**
   * This has the same contract as the stage 107 entry point: the probe's report on success, and a
   * locked-off failure report on any exception.
   */
  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage108PostCompletionAdminPolicySmokeLockedOff(optionsJson: String?): String {
    return try {
      OfflineBridgeStage108PostCompletionAdminPolicySmokeProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (e: Exception) {
      // The admin policy is reported as read-only with mutation disallowed, so a failed smoke run
      // cannot be taken as permission to change policy.
      JSONObject()
        .put("ok", false)
        .put("stage", 108)
        .put("stage_name", "OFFLINE_STAGE108_POST_COMPLETION_ADMIN_POLICY_SMOKE_LOCKED_OFF")
        .put("error", "stage108_post_completion_admin_policy_smoke_locked_off_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("post_completion_admin_policy_smoke_ready", false)
        .put("post_completion_admin_policy_smoke_recorded", false)
        .put("admin_policy_readonly", true)
        .put("admin_policy_mutation_allowed", false)
        .put("production_release_allowed", false)
        .put("production_release_started", false)
        .put("real_canary_allowed", false)
        .put("real_canary_started", false)
        .put("real_arm_token_issued", false)
        .put("owner_go", false)
        .put("actual_delete", false)
        .put("server_delete_allowed", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("runtime_state", "LOCKED/OFF")
        .toString()
    }
  }

  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage109PostCompletionOwnerPacketSmokeLockedOff(optionsJson: String?): String {
    return try {
      OfflineBridgeStage109PostCompletionOwnerPacketSmokeProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (e: Exception) {
      // The owner packet is reported as read-only and not mutable, and owner_go stays false.
      JSONObject()
        .put("ok", false)
        .put("stage", 109)
        .put("stage_name", "OFFLINE_STAGE109_POST_COMPLETION_OWNER_PACKET_SMOKE_LOCKED_OFF")
        .put("error", "stage109_post_completion_owner_packet_smoke_locked_off_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("post_completion_owner_packet_smoke_ready", false)
        .put("post_completion_owner_packet_smoke_recorded", false)
        .put("owner_packet_readonly", true)
        .put("owner_packet_mutation_allowed", false)
        .put("production_release_allowed", false)
        .put("production_release_started", false)
        .put("real_canary_allowed", false)
        .put("real_canary_started", false)
        .put("real_arm_token_issued", false)
        .put("owner_go", false)
        .put("actual_delete", false)
        .put("server_delete_allowed", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("runtime_state", "LOCKED/OFF")
        .toString()
    }
  }

  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage110PostCompletionArmTokenSmokeLockedOff(optionsJson: String?): String {
    return try {
      OfflineBridgeStage110PostCompletionArmTokenSmokeProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (e: Exception) {
      // Stage 110 adds real_arm_token_requested, so a failed run reports the arm token as neither
      // requested nor issued.
      JSONObject()
        .put("ok", false)
        .put("stage", 110)
        .put("stage_name", "OFFLINE_STAGE110_POST_COMPLETION_ARM_TOKEN_SMOKE_LOCKED_OFF")
        .put("error", "stage110_post_completion_arm_token_smoke_locked_off_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("post_completion_arm_token_smoke_ready", false)
        .put("post_completion_arm_token_smoke_recorded", false)
        .put("arm_token_readonly", true)
        .put("arm_token_issue_allowed", false)
        .put("real_arm_token_requested", false)
        .put("real_arm_token_issued", false)
        .put("production_release_allowed", false)
        .put("production_release_started", false)
        .put("real_canary_allowed", false)
        .put("real_canary_started", false)
        .put("owner_go", false)
        .put("actual_delete", false)
        .put("server_delete_allowed", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("runtime_state", "LOCKED/OFF")
        .toString()
    }
  }

  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage111PostCompletionCanarySmokeLockedOff(optionsJson: String?): String {
    return try {
      OfflineBridgeStage111PostCompletionCanarySmokeProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (e: Exception) {
      // Stage 111 reports the real canary as not requested, not allowed and not started, in line
      // with canary_start_allowed being false.
      JSONObject()
        .put("ok", false)
        .put("stage", 111)
        .put("stage_name", "OFFLINE_STAGE111_POST_COMPLETION_CANARY_SMOKE_LOCKED_OFF")
        .put("error", "stage111_post_completion_canary_smoke_locked_off_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("post_completion_canary_smoke_ready", false)
        .put("post_completion_canary_smoke_recorded", false)
        .put("canary_readonly", true)
        .put("canary_start_allowed", false)
        .put("real_canary_requested", false)
        .put("real_canary_allowed", false)
        .put("real_canary_started", false)
        .put("real_arm_token_issued", false)
        .put("production_release_allowed", false)
        .put("production_release_started", false)
        .put("owner_go", false)
        .put("actual_delete", false)
        .put("server_delete_allowed", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("runtime_state", "LOCKED/OFF")
        .toString()
    }
  }

  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage112PostCompletionRollbackSmokeLockedOff(optionsJson: String?): String {
    return try {
      OfflineBridgeStage112PostCompletionRollbackSmokeProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (e: Exception) {
      // The rollback smoke is marked read-only with execution disallowed. The canary request flag
      // carried over from stage 111 stays false.
      JSONObject()
        .put("ok", false)
        .put("stage", 112)
        .put("stage_name", "OFFLINE_STAGE112_POST_COMPLETION_ROLLBACK_SMOKE_LOCKED_OFF")
        .put("error", "stage112_post_completion_rollback_smoke_locked_off_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("post_completion_rollback_smoke_ready", false)
        .put("post_completion_rollback_smoke_recorded", false)
        .put("rollback_smoke_readonly", true)
        .put("rollback_smoke_execution_allowed", false)
        .put("real_canary_requested", false)
        .put("real_canary_allowed", false)
        .put("real_canary_started", false)
        .put("real_arm_token_issued", false)
        .put("production_release_allowed", false)
        .put("production_release_started", false)
        .put("owner_go", false)
        .put("actual_delete", false)
        .put("server_delete_allowed", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("runtime_state", "LOCKED/OFF")
        .toString()
    }
  }

  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage113PostCompletionKillSwitchSmokeLockedOff(optionsJson: String?): String {
    return try {
      OfflineBridgeStage113PostCompletionKillSwitchSmokeProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (e: Exception) {
      // Stage 113 adds the rollback and kill-switch flags, all false, so a failed smoke shows
      // neither as allowed or executed. Every later fallback repeats these four flags.
      JSONObject()
        .put("ok", false)
        .put("stage", 113)
        .put("stage_name", "OFFLINE_STAGE113_POST_COMPLETION_KILL_SWITCH_SMOKE_LOCKED_OFF")
        .put("error", "stage113_post_completion_kill_switch_smoke_locked_off_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("post_completion_kill_switch_smoke_ready", false)
        .put("post_completion_kill_switch_smoke_recorded", false)
        .put("kill_switch_smoke_readonly", true)
        .put("kill_switch_smoke_execution_allowed", false)
        .put("rollback_execution_allowed", false)
        .put("rollback_executed", false)
        .put("kill_switch_execution_allowed", false)
        .put("kill_switch_executed", false)
        .put("real_canary_requested", false)
        .put("real_canary_allowed", false)
        .put("real_canary_started", false)
        .put("real_arm_token_issued", false)
        .put("production_release_allowed", false)
        .put("production_release_started", false)
        .put("owner_go", false)
        .put("actual_delete", false)
        .put("server_delete_allowed", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("runtime_state", "LOCKED/OFF")
        .toString()
    }
  }

  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage114FinalReleaseCandidateRc1LockedOff(optionsJson: String?): String {
    return try {
      OfflineBridgeStage114FinalReleaseCandidateRc1LockedOffProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (e: Exception) {
      // Stage 114 reports the stage manifest and the evidence index as not ready. A failure
      // therefore cannot stand as a complete release-candidate record.
      JSONObject()
        .put("ok", false)
        .put("stage", 114)
        .put("stage_name", "OFFLINE_STAGE114_FINAL_RELEASE_CANDIDATE_RC1_LOCKED_OFF")
        .put("error", "stage114_final_release_candidate_rc1_locked_off_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("stage_manifest_ready", false)
        .put("evidence_index_ready", false)
        .put("production_release_allowed", false)
        .put("production_release_started", false)
        .put("real_canary_allowed", false)
        .put("real_canary_started", false)
        .put("real_arm_token_issued", false)
        .put("owner_go", false)
        .put("actual_delete", false)
        .put("server_delete_allowed", false)
        .put("rollback_execution_allowed", false)
        .put("rollback_executed", false)
        .put("kill_switch_execution_allowed", false)
        .put("kill_switch_executed", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("runtime_state", "LOCKED/OFF")
        .toString()
    }
  }

  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage115RealDeviceEvidenceFinalIndexLockedOff(optionsJson: String?): String {
    return try {
      OfflineBridgeStage115RealDeviceEvidenceFinalIndexProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (e: Exception) {
      // Stage 115 assumes the worst case. duplicate_queue_detected is true, duplicate_queue_absent
      // is false, and every build, install, flow, sync and endpoint pass flag is false. A thrown
      // probe therefore never reads as passing device evidence.
      JSONObject()
        .put("ok", false)
        .put("stage", 115)
        .put("stage_name", "OFFLINE_STAGE115_REAL_DEVICE_EVIDENCE_FINAL_INDEX_LOCKED_OFF")
        .put("error", "stage115_real_device_evidence_final_index_locked_off_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("device_evidence_ready", false)
        .put("app_build_pass", false)
        .put("app_install_pass", false)
        .put("offline_flow_pass", false)
        .put("sync_retry_readback_pass", false)
        .put("duplicate_queue_detected", true)
        .put("duplicate_queue_absent", false)
        .put("endpoint_system_pass", false)
        .put("server_delete_real", false)
        .put("production_release_allowed", false)
        .put("production_release_started", false)
        .put("real_canary_allowed", false)
        .put("real_canary_started", false)
        .put("real_arm_token_issued", false)
        .put("owner_go", false)
        .put("actual_delete", false)
        .put("server_delete_allowed", false)
        .put("rollback_execution_allowed", false)
        .put("rollback_executed", false)
        .put("kill_switch_execution_allowed", false)
        .put("kill_switch_executed", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("runtime_state", "LOCKED/OFF")
        .toString()
    }
  }

  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage116DuplicateRetryIdempotencyFinalHardeningLockedOff(optionsJson: String?): String {
    return try {
      OfflineBridgeStage116DuplicateRetryIdempotencyFinalHardeningProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (e: Exception) {
      // Stage 116 likewise reports a duplicate as detected and marks retry_safe, idempotency_pass,
      // queue_lock_acquired and replay_blocked as false. A failed run never claims idempotency or
      // a held queue lock.
      JSONObject()
        .put("ok", false)
        .put("stage", 116)
        .put("stage_name", "OFFLINE_STAGE116_DUPLICATE_RETRY_IDEMPOTENCY_FINAL_HARDENING_LOCKED_OFF")
        .put("error", "stage116_duplicate_retry_idempotency_final_hardening_locked_off_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("duplicate_detected", true)
        .put("retry_safe", false)
        .put("idempotency_pass", false)
        .put("queue_lock_acquired", false)
        .put("replay_blocked", false)
        .put("server_mutation_performed", false)
        .put("server_delete_real", false)
        .put("production_release_allowed", false)
        .put("production_release_started", false)
        .put("real_canary_allowed", false)
        .put("real_canary_started", false)
        .put("real_arm_token_issued", false)
        .put("owner_go", false)
        .put("actual_delete", false)
        .put("server_delete_allowed", false)
        .put("rollback_execution_allowed", false)
        .put("rollback_executed", false)
        .put("kill_switch_execution_allowed", false)
        .put("kill_switch_executed", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("runtime_state", "LOCKED/OFF")
        .toString()
    }
  }

  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage117ServerTransitDeleteCandidateLedgerNoDeleteLockedOff(optionsJson: String?): String {
    return try {
      OfflineBridgeStage117ServerTransitDeleteCandidateLedgerNoDeleteProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (e: Exception) {
      // Stage 117 leads with the delete flags, all false, including would_delete and
      // delete_executed. Here dry_run_only and report_only come last, unlike in earlier stages, so
      // readers of these reports should look keys up by name rather than by position.
      JSONObject()
        .put("ok", false)
        .put("stage", 117)
        .put("stage_name", "OFFLINE_STAGE117_SERVER_TRANSIT_DELETE_CANDIDATE_LEDGER_NO_DELETE_LOCKED_OFF")
        .put("error", "stage117_server_transit_delete_candidate_ledger_no_delete_locked_off_failed")
        .put("message", e.message ?: "unknown")
        .put("would_delete", false)
        .put("actual_delete", false)
        .put("server_delete_allowed", false)
        .put("delete_executed", false)
        .put("server_mutation_performed", false)
        .put("production_release_allowed", false)
        .put("production_release_started", false)
        .put("real_canary_allowed", false)
        .put("real_canary_started", false)
        .put("real_arm_token_issued", false)
        .put("owner_go", false)
        .put("rollback_execution_allowed", false)
        .put("rollback_executed", false)
        .put("kill_switch_execution_allowed", false)
        .put("kill_switch_executed", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("runtime_state", "LOCKED/OFF")
        .put("dry_run_only", true)
        .put("report_only", true)
        .toString()
    }
  }

  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage118AdminStoragePolicyFinalUiLockedOff(optionsJson: String?): String {
    return try {
      OfflineBridgeStage118AdminStoragePolicyFinalUiProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (e: Exception) {
      // Stage 118 still reports the storage defaults on failure: device-first storage and
      // server_mode "TRANSIT_ONLY". The driver, store and message policies are marked not ready,
      // and server storage is not allowed.
      JSONObject()
        .put("ok", false)
        .put("stage", 118)
        .put("stage_name", "OFFLINE_STAGE118_ADMIN_STORAGE_POLICY_FINAL_UI_LOCKED_OFF")
        .put("error", "stage118_admin_storage_policy_final_ui_locked_off_failed")
        .put("message", e.message ?: "unknown")
        .put("default_device_first", true)
        .put("server_mode", "TRANSIT_ONLY")
        .put("driver_policy_ready", false)
        .put("store_policy_ready", false)
        .put("message_policy_ready", false)
        .put("effective_server_storage_allowed", false)
        .put("production_release_allowed", false)
        .put("production_release_started", false)
        .put("real_canary_allowed", false)
        .put("real_canary_started", false)
        .put("real_arm_token_issued", false)
        .put("owner_go", false)
        .put("actual_delete", false)
        .put("server_delete_allowed", false)
        .put("rollback_execution_allowed", false)
        .put("rollback_executed", false)
        .put("kill_switch_execution_allowed", false)
        .put("kill_switch_executed", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("runtime_state", "LOCKED/OFF")
        .put("dry_run_only", true)
        .put("report_only", true)
        .toString()
    }
  }
}
