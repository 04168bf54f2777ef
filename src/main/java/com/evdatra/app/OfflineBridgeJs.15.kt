package com.evdatra.app

import android.webkit.JavascriptInterface
import org.json.JSONException
import org.json.JSONObject

// JavaScript-facing entry points for stages 81 to 92: each one runs its offline probe against the
// application context and returns the probe's JSON report, or a locked-off failure report if the
// probe throws.
class OfflineBridgeJs(private val activity: MainActivity) {
  /**
   * Page script can call this through the WebView bridge. The platform runs it on a WebView
   * background thread, not the main thread, and the returned String reaches JavaScript as a
   * string.
   */
  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage81ReleaseBlockerMatrixFinalNoGo(optionsJson: String?): String {
    // The try covers both the probe run and its toString, so a failure in either one returns the
    // fallback report instead of throwing into the page. Only Exception is caught; an Error from
    // the probe still propagates.
    return try {
      // The probe receives the application context, which outlives this activity. The options
      // string is passed through unchanged, including null.
      OfflineBridgeStage81ReleaseBlockerMatrixProbe
        .run(activity.applicationContext, optionsJson)
        .toString()
    } catch (e: Exception) {
      // This fallback report keeps ok false, release_blocked and final_no_go true, runtime_state
      // LOCKED/OFF, and every requested, allowed, started, issued or called flag false, so a
      // failed probe still reads as a refusal. A throwable with a null message is reported as
      // "unknown". The put calls sit outside the try, so a JSONException raised here leaves the
      // method, as the Throws annotation declares.
      JSONObject()
        .put("ok", false)
        .put("stage", 81)
        .put("stage_name", "OFFLINE_STAGE81_RELEASE_BLOCKER_MATRIX_FINAL_NOGO")
        .put("error", "stage81_release_blocker_matrix_final_nogo_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("actual_delete", false)
        .put("server_call_attempted", false)
        .put("server_delete_called", false)
        .put("server_delete_allowed", false)
        .put("server_business_mutation_allowed", false)
        .put("business_write_allowed", false)
        .put("production_delete_allowed", false)
        .put("real_canary_requested", false)
        .put("real_canary_allowed", false)
        .put("real_canary_started", false)
        .put("real_arm_token_requested", false)
        .put("real_arm_token_issued", false)
        .put("owner_go", false)
        .put("production_release_requested", false)
        .put("production_release_allowed", false)
        .put("production_release_started", false)
        .put("runtime_state", "LOCKED/OFF")
        .toString()
    }
  }

  /**
   * This follows the same shape as stage 81: the probe report on success and a locked-off report
   * on any Exception.
   */
  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage82OwnerGoReadinessDossierNoOwnerGo(optionsJson: String?): String {
    return try {
      OfflineBridgeStage82OwnerGoReadinessDossierProbe
        .run(activity.applicationContext, optionsJson)
        .toString()
    } catch (e: Exception) {
      // Compared with stage 81, this adds owner_go_ready false next to owner_go false.
      JSONObject()
        .put("ok", false)
        .put("stage", 82)
        .put("stage_name", "OFFLINE_STAGE82_OWNER_GO_READINESS_DOSSIER_NO_OWNER_GO")
        .put("error", "stage82_owner_go_readiness_dossier_no_owner_go_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("owner_go_ready", false)
        .put("owner_go", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("actual_delete", false)
        .put("server_call_attempted", false)
        .put("server_delete_called", false)
        .put("server_delete_allowed", false)
        .put("server_business_mutation_allowed", false)
        .put("business_write_allowed", false)
        .put("production_delete_allowed", false)
        .put("real_canary_requested", false)
        .put("real_canary_allowed", false)
        .put("real_canary_started", false)
        .put("real_arm_token_requested", false)
        .put("real_arm_token_issued", false)
        .put("production_release_requested", false)
        .put("production_release_allowed", false)
        .put("production_release_started", false)
        .put("runtime_state", "LOCKED/OFF")
        .toString()
    }
  }

  /**
   * This follows the stage 81 shape for the arm token preflight probe.
   */
  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage83ArmTokenPreflightDossierNotIssued(optionsJson: String?): String {
    return try {
      OfflineBridgeStage83ArmTokenPreflightDossierProbe
        .run(activity.applicationContext, optionsJson)
        .toString()
    } catch (e: Exception) {
      // This adds arm_token_preflight_ready false. The real arm token flags stay false whether or
      // not the preflight data could be read.
      JSONObject()
        .put("ok", false)
        .put("stage", 83)
        .put("stage_name", "OFFLINE_STAGE83_ARM_TOKEN_PREFLIGHT_DOSSIER_NOT_ISSUED")
        .put("error", "stage83_arm_token_preflight_dossier_not_issued_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("arm_token_preflight_ready", false)
        .put("real_arm_token_requested", false)
        .put("real_arm_token_issued", false)
        .put("owner_go_ready", false)
        .put("owner_go", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("actual_delete", false)
        .put("server_call_attempted", false)
        .put("server_delete_called", false)
        .put("server_delete_allowed", false)
        .put("server_business_mutation_allowed", false)
        .put("business_write_allowed", false)
        .put("production_delete_allowed", false)
        .put("real_canary_requested", false)
        .put("real_canary_allowed", false)
        .put("real_canary_started", false)
        .put("production_release_requested", false)
        .put("production_release_allowed", false)
        .put("production_release_started", false)
        .put("runtime_state", "LOCKED/OFF")
        .toString()
    }
  }

  /**
   * This follows the stage 81 shape for the dual control preflight probe.
   */
  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage84DualControlPreflightDossierUnsatisfied(optionsJson: String?): String {
    return try {
      OfflineBridgeStage84DualControlPreflightDossierProbe
        .run(activity.applicationContext, optionsJson)
        .toString()
    } catch (e: Exception) {
      // Both signatures are reported absent and dual_control_satisfied is false, so a failed read
      // never counts as a satisfied dual control.
      JSONObject()
        .put("ok", false)
        .put("stage", 84)
        .put("stage_name", "OFFLINE_STAGE84_DUAL_CONTROL_PREFLIGHT_DOSSIER_UNSATISFIED")
        .put("error", "stage84_dual_control_preflight_dossier_unsatisfied_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("dual_control_preflight_ready", false)
        .put("dual_control_satisfied", false)
        .put("owner_signature_present", false)
        .put("operator_signature_present", false)
        .put("real_arm_token_requested", false)
        .put("real_arm_token_issued", false)
        .put("owner_go_ready", false)
        .put("owner_go", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("actual_delete", false)
        .put("server_call_attempted", false)
        .put("server_delete_called", false)
        .put("server_delete_allowed", false)
        .put("server_business_mutation_allowed", false)
        .put("business_write_allowed", false)
        .put("production_delete_allowed", false)
        .put("real_canary_requested", false)
        .put("real_canary_allowed", false)
        .put("real_canary_started", false)
        .put("production_release_requested", false)
        .put("production_release_allowed", false)
        .put("production_release_started", false)
        .put("runtime_state", "LOCKED/OFF")
        .toString()
    }
  }

  /**
   * This follows the stage 81 shape for the zero-row canary preflight probe.
   */
  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage85ControlledCanaryZeroRowPreflightNoRealCanary(optionsJson: String?): String {
    return try {
      OfflineBridgeStage85ControlledCanaryZeroRowPreflightProbe
        .run(activity.applicationContext, optionsJson)
        .toString()
    } catch (e: Exception) {
      // From this stage on, row counts appear and are fixed at 0, with
      // controlled_canary_zero_row_only true. This report drops the business write, server
      // mutation, production delete and release requested or started keys that stages 81 to 84
      // include, so JavaScript reading those keys here finds them missing.
      JSONObject()
        .put("ok", false)
        .put("stage", 85)
        .put("stage_name", "OFFLINE_STAGE85_CONTROLLED_CANARY_ZERO_ROW_PREFLIGHT_NO_REAL_CANARY")
        .put("error", "stage85_controlled_canary_zero_row_preflight_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("controlled_canary_preflight_ready", false)
        .put("controlled_canary_zero_row_only", true)
        .put("candidate_rows", 0)
        .put("canary_rows", 0)
        .put("affected_rows", 0)
        .put("real_canary_requested", false)
        .put("real_canary_allowed", false)
        .put("real_canary_started", false)
        .put("real_arm_token_issued", false)
        .put("owner_go", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("actual_delete", false)
        .put("server_call_attempted", false)
        .put("server_delete_called", false)
        .put("server_delete_allowed", false)
        .put("production_release_allowed", false)
        .put("runtime_state", "LOCKED/OFF")
        .toString()
    }
  }

  /**
   * This follows the stage 85 shape for the canary rollback preflight probe.
   */
  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage86CanaryRollbackPreflightNoRealRollback(optionsJson: String?): String {
    return try {
      OfflineBridgeStage86CanaryRollbackPreflightProbe
        .run(activity.applicationContext, optionsJson)
        .toString()
    } catch (e: Exception) {
      // This adds the rollback plan and execution flags, all false, and rollback row counts of 0
      // next to the stage 85 zero-row fields.
      JSONObject()
        .put("ok", false)
        .put("stage", 86)
        .put("stage_name", "OFFLINE_STAGE86_CANARY_ROLLBACK_PREFLIGHT_NO_REAL_ROLLBACK_EXECUTION")
        .put("error", "stage86_canary_rollback_preflight_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("canary_rollback_preflight_ready", false)
        .put("canary_rollback_plan_ready", false)
        .put("rollback_execution_allowed", false)
        .put("rollback_executed", false)
        .put("rollback_rows", 0)
        .put("rollback_target_rows", 0)
        .put("controlled_canary_zero_row_only", true)
        .put("candidate_rows", 0)
        .put("canary_rows", 0)
        .put("affected_rows", 0)
        .put("real_canary_requested", false)
        .put("real_canary_allowed", false)
        .put("real_canary_started", false)
        .put("real_arm_token_issued", false)
        .put("owner_go", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("actual_delete", false)
        .put("server_call_attempted", false)
        .put("server_delete_called", false)
        .put("server_delete_allowed", false)
        .put("production_release_allowed", false)
        .put("runtime_state", "LOCKED/OFF")
        .toString()
    }
  }

  /**
   * This follows the stage 85 shape for the kill switch preflight probe.
   */
  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage87KillSwitchPreflightNoRealKillSwitch(optionsJson: String?): String {
    return try {
      OfflineBridgeStage87KillSwitchPreflightProbe
        .run(activity.applicationContext, optionsJson)
        .toString()
    } catch (e: Exception) {
      // This adds kill switch plan and execution flags, all false, and kill switch row counts of
      // 0. A failed probe reports that no kill switch ran, not that one is available.
      JSONObject()
        .put("ok", false)
        .put("stage", 87)
        .put("stage_name", "OFFLINE_STAGE87_KILL_SWITCH_PREFLIGHT_NO_REAL_KILL_SWITCH_EXECUTION")
        .put("error", "stage87_kill_switch_preflight_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("kill_switch_preflight_ready", false)
        .put("kill_switch_plan_ready", false)
        .put("kill_switch_execution_allowed", false)
        .put("kill_switch_executed", false)
        .put("kill_switch_rows", 0)
        .put("kill_switch_target_rows", 0)
        .put("controlled_canary_zero_row_only", true)
        .put("candidate_rows", 0)
        .put("canary_rows", 0)
        .put("affected_rows", 0)
        .put("real_canary_requested", false)
        .put("real_canary_allowed", false)
        .put("real_canary_started", false)
        .put("real_arm_token_issued", false)
        .put("owner_go", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("actual_delete", false)
        .put("server_call_attempted", false)
        .put("server_delete_called", false)
        .put("server_delete_allowed", false)
        .put("production_release_allowed", false)
        .put("runtime_state", "LOCKED/OFF")
        .toString()
    }
  }

  /**
   * This follows the stage 85 shape for the final safety seal probe.
   */
  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage88FinalSafetySealLockedOff(optionsJson: String?): String {
    return try {
      OfflineBridgeStage88FinalSafetySealProbe
        .run(activity.applicationContext, optionsJson)
        .toString()
    } catch (e: Exception) {
      // This adds the seal ready, plan and execution flags, all false, and seal row counts of 0.
      // The report does not claim the seal was applied.
      JSONObject()
        .put("ok", false)
        .put("stage", 88)
        .put("stage_name", "OFFLINE_STAGE88_FINAL_SAFETY_SEAL_LOCKED_OFF")
        .put("error", "stage88_final_safety_seal_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("final_safety_seal_ready", false)
        .put("final_safety_seal_plan_ready", false)
        .put("final_safety_seal_execution_allowed", false)
        .put("final_safety_seal_executed", false)
        .put("final_safety_seal_rows", 0)
        .put("final_safety_seal_target_rows", 0)
        .put("controlled_canary_zero_row_only", true)
        .put("candidate_rows", 0)
        .put("canary_rows", 0)
        .put("affected_rows", 0)
        .put("real_canary_requested", false)
        .put("real_canary_allowed", false)
        .put("real_canary_started", false)
        .put("real_arm_token_issued", false)
        .put("owner_go", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("actual_delete", false)
        .put("server_call_attempted", false)
        .put("server_delete_called", false)
        .put("server_delete_allowed", false)
        .put("production_release_allowed", false)
        .put("runtime_state", "LOCKED/OFF")
        .toString()
    }
  }

  /**
   * This follows the stage 81 shape for the final readiness snapshot probe.
   */
  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage89FinalReadinessSnapshotNoProductionRelease(optionsJson: String?): String {
    return try {
      OfflineBridgeStage89FinalReadinessSnapshotProbe
        .run(activity.applicationContext, optionsJson)
        .toString()
    } catch (e: Exception) {
      // From this stage on, the fallback uses a shorter key set: there are no row counts, and no
      // server_call_attempted, server_delete_called or business write keys. The snapshot is
      // reported as neither ready nor recorded.
      JSONObject()
        .put("ok", false)
        .put("stage", 89)
        .put("stage_name", "OFFLINE_STAGE89_FINAL_READINESS_SNAPSHOT_NO_PRODUCTION_RELEASE")
        .put("error", "stage89_final_readiness_snapshot_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("final_readiness_snapshot_ready", false)
        .put("final_readiness_snapshot_recorded", false)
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
   * This follows the stage 89 shape for the complete runtime dossier probe.
   */
  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage90CompleteRuntimeDossierLockedOff(optionsJson: String?): String {
    return try {
      OfflineBridgeStage90CompleteRuntimeDossierProbe
        .run(activity.applicationContext, optionsJson)
        .toString()
    } catch (e: Exception) {
      // This uses the same key set as stage 89, with the dossier reported as neither ready nor
      // recorded.
      JSONObject()
        .put("ok", false)
        .put("stage", 90)
        .put("stage_name", "OFFLINE_STAGE90_COMPLETE_OFFLINE_BRIDGE_RUNTIME_DOSSIER_LOCKED_OFF")
        .put("error", "stage90_complete_runtime_dossier_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("complete_runtime_dossier_ready", false)
        .put("complete_runtime_dossier_recorded", false)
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
   * This follows the stage 89 shape for the device and server readback dossier probe.
   */
  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage91IntegratedDeviceServerReadbackDossierLockedOff(optionsJson: String?): String {
    return try {
      OfflineBridgeStage91IntegratedDeviceServerReadbackDossierProbe
        .run(activity.applicationContext, optionsJson)
        .toString()
    } catch (e: Exception) {
      // This uses the same key set as stage 89. Nothing here touches the server, so
      // server_delete_allowed false is a fixed value and not a readback result.
      JSONObject()
        .put("ok", false)
        .put("stage", 91)
        .put("stage_name", "OFFLINE_STAGE91_INTEGRATED_DEVICE_SERVER_READBACK_DOSSIER_LOCKED_OFF")
        .put("error", "stage91_integrated_device_server_readback_dossier_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("integrated_device_server_readback_dossier_ready", false)
        .put("integrated_device_server_readback_dossier_recorded", false)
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
   * This follows the stage 89 shape for the final evidence index probe, the last stage this bridge
   * exposes.
   */
  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage92AppSystemFinalEvidenceIndexLockedOff(optionsJson: String?): String {
    return try {
      OfflineBridgeStage92AppSystemFinalEvidenceIndexProbe
        .run(activity.applicationContext, optionsJson)
        .toString()
    } catch (e: Exception) {
      // This uses the same key set as stage 89, with the evidence index reported as neither ready
      // nor recorded.
      JSONObject()
        .put("ok", false)
        .put("stage", 92)
        .put("stage_name", "OFFLINE_STAGE92_APP_SYSTEM_FINAL_EVIDENCE_INDEX_LOCKED_OFF")
        .put("error", "stage92_app_system_final_evidence_index_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("app_system_final_evidence_index_ready", false)
        .put("app_system_final_evidence_index_recorded", false)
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
}
