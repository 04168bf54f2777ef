package com.evdatra.app

import android.content.Context
import android.webkit.JavascriptInterface
import org.json.JSONException
import org.json.JSONObject

// JavaScript-facing entry points for the stage 206 to 220 data lifecycle probes.
// Each entry point runs its probe and returns the result as a string, or a locked-off
// report if the probe fails.
class OfflineBridgeJs(private val activity: MainActivity) {
  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage206RealEvidencePayloadSchemaBindingLockedOff(optionsJson: String?): String {
    // The result is a String because the JavaScript bridge passes only primitives and strings. The
    // page parses it back into JSON. Since the probe call sits inside the try, the JSONException
    // declared above can come only from building the fallback report.
    return try {
      // The application context is passed rather than the activity, so a probe that keeps its
      // context does not keep the activity alive. optionsJson is handed over unchanged, including
      // when it is null.
      OfflineBridgeStage206RealEvidencePayloadSchemaBindingProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (emitted: Exception) {
      // Only Exception is caught, so an Error such as OutOfMemoryError still escapes to the
      // bridge. Every flag in this fallback is fixed at its locked value: runtime LOCKED/OFF, no
      // delete, no purge, release blocked, final no-go, dry run and report only. A probe that
      // fails therefore never reads as permission to clean up. When the exception carries no
      // message, "unknown" is sent instead.
      JSONObject()
        .put("ok", false)
        .put("stage", 206)
        .put("stage_name", "OFFLINE_STAGE206_REAL_EVIDENCE_PAYLOAD_SCHEMA_BINDING_LOCKED_OFF")
        .put("error", "stage206_data_lifecycle_probe_failed")
        .put("message", emitted.message ?: "unknown")
        .put("stage_range", "STAGE206_TO_STAGE210")
        .put("system_package_name", "data_lifecycle_stage206_to_stage210_sys.zip")
        .put("app_package_name", "data_lifecycle_stage206_to_stage210_app.zip")
        .put("sql_cumulative_name", "data_lifecycle_stage206_to_stage210_cumulative.sql")
        .put("app_version_code", 510)
        .put("app_db_version", 65)
        .put("runtime_state", "LOCKED/OFF")
        .put("server_cleanup_allowed", false)
        .put("actual_delete", false)
        .put("data_lfr_purge_allowed", false)
        .put("actual_purge", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("dry_run_only", true)
        .put("report_only", true)
        .toString()
    }
  }

  /**
   * This fallback has the same shape as the stage 206 one. Only the stage number, stage_name and
   * error code differ, so any change to a shared field has to be made in all five fallbacks for
   * stages 206 to 210.
   */
  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage207DeviceServerRoundtripProofCanaryLockedOff(optionsJson: String?): String {
    return try {
      OfflineBridgeStage207DeviceServerRoundtripProofCanaryProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (emitted: Exception) {
      JSONObject()
        .put("ok", false)
        .put("stage", 207)
        .put("stage_name", "OFFLINE_STAGE207_DEVICE_SERVER_ROUNDTRIP_PROOF_CANARY_LOCKED_OFF")
        .put("error", "stage207_data_lifecycle_probe_failed")
        .put("message", emitted.message ?: "unknown")
        .put("stage_range", "STAGE206_TO_STAGE210")
        .put("system_package_name", "data_lifecycle_stage206_to_stage210_sys.zip")
        .put("app_package_name", "data_lifecycle_stage206_to_stage210_app.zip")
        .put("sql_cumulative_name", "data_lifecycle_stage206_to_stage210_cumulative.sql")
        .put("app_version_code", 510)
        .put("app_db_version", 65)
        .put("runtime_state", "LOCKED/OFF")
        .put("server_cleanup_allowed", false)
        .put("actual_delete", false)
        .put("data_lfr_purge_allowed", false)
        .put("actual_purge", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("dry_run_only", true)
        .put("report_only", true)
        .toString()
    }
  }

  /**
   * The error code follows the pattern "stage<N>_data_lifecycle_probe_failed", which lets a caller
   * tell which probe failed without relying on stage_name.
   */
  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage208CleanupDryrunDiffReconLedgerLockedOff(optionsJson: String?): String {
    return try {
      OfflineBridgeStage208CleanupDryrunDiffReconLedgerProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (emitted: Exception) {
      JSONObject()
        .put("ok", false)
        .put("stage", 208)
        .put("stage_name", "OFFLINE_STAGE208_CLEANUP_DRYRUN_DIFF_RECON_LEDGER_LOCKED_OFF")
        .put("error", "stage208_data_lifecycle_probe_failed")
        .put("message", emitted.message ?: "unknown")
        .put("stage_range", "STAGE206_TO_STAGE210")
        .put("system_package_name", "data_lifecycle_stage206_to_stage210_sys.zip")
        .put("app_package_name", "data_lifecycle_stage206_to_stage210_app.zip")
        .put("sql_cumulative_name", "data_lifecycle_stage206_to_stage210_cumulative.sql")
        .put("app_version_code", 510)
        .put("app_db_version", 65)
        .put("runtime_state", "LOCKED/OFF")
        .put("server_cleanup_allowed", false)
        .put("actual_delete", false)
        .put("data_lfr_purge_allowed", false)
        .put("actual_purge", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("dry_run_only", true)
        .put("report_only", true)
        .toString()
    }
  }

  /**
   * The stage 209 fallback reports data_lfr_purge_allowed and actual_purge as false even though
   * this probe concerns purge precommit and rollback, so a failed run never implies that a purge
   * took place.
   */
  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage209LfrPurgePrecommitRollbackTombstoneLockedOff(optionsJson: String?): String {
    return try {
      OfflineBridgeStage209LfrPurgePrecommitRollbackTombstoneProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (emitted: Exception) {
      JSONObject()
        .put("ok", false)
        .put("stage", 209)
        .put("stage_name", "OFFLINE_STAGE209_LFR_PURGE_PRECOMMIT_ROLLBACK_TOMBSTONE_LOCKED_OFF")
        .put("error", "stage209_data_lifecycle_probe_failed")
        .put("message", emitted.message ?: "unknown")
        .put("stage_range", "STAGE206_TO_STAGE210")
        .put("system_package_name", "data_lifecycle_stage206_to_stage210_sys.zip")
        .put("app_package_name", "data_lifecycle_stage206_to_stage210_app.zip")
        .put("sql_cumulative_name", "data_lifecycle_stage206_to_stage210_cumulative.sql")
        .put("app_version_code", 510)
        .put("app_db_version", 65)
        .put("runtime_state", "LOCKED/OFF")
        .put("server_cleanup_allowed", false)
        .put("actual_delete", false)
        .put("data_lfr_purge_allowed", false)
        .put("actual_purge", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("dry_run_only", true)
        .put("report_only", true)
        .toString()
    }
  }

  /**
   * This entry point's name has no LockedOff suffix, yet its fallback still reports LOCKED/OFF
   * with every delete and purge flag false, just as stages 206 to 209 do.
   */
  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage210ReleaseBlockerFinalNoGoEvidenceGapSeal(optionsJson: String?): String {
    return try {
      OfflineBridgeStage210ReleaseBlockerFinalNoGoEvidenceGapSealProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (emitted: Exception) {
      JSONObject()
        .put("ok", false)
        .put("stage", 210)
        .put("stage_name", "OFFLINE_STAGE210_RELEASE_BLOCKER_FINAL_NO_GO_EVIDENCE_GAP_SEAL")
        .put("error", "stage210_data_lifecycle_probe_failed")
        .put("message", emitted.message ?: "unknown")
        .put("stage_range", "STAGE206_TO_STAGE210")
        .put("system_package_name", "data_lifecycle_stage206_to_stage210_sys.zip")
        .put("app_package_name", "data_lifecycle_stage206_to_stage210_app.zip")
        .put("sql_cumulative_name", "data_lifecycle_stage206_to_stage210_cumulative.sql")
        .put("app_version_code", 510)
        .put("app_db_version", 65)
        .put("runtime_state", "LOCKED/OFF")
        .put("server_cleanup_allowed", false)
        .put("actual_delete", false)
        .put("data_lfr_purge_allowed", false)
        .put("actual_purge", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("dry_run_only", true)
        .put("report_only", true)
        .toString()
    }
  }

  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage211EvidenceSubmissionWindowPrearmLockedOff(optionsJson: String?): String {
    return try {
      OfflineBridgeStage211EvidenceSubmissionWindowPrearmProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (emitted: Exception) {
      // From stage 211 on, the fallback leaves out stage_name, message and the three package file
      // names, and reports app_version_code 511. Script reading "message" or "stage_name" for
      // these stages gets nothing, so the cause of a failure does not reach the page.
      JSONObject()
        .put("ok", false)
        .put("stage", 211)
        .put("stage_range", "STAGE211_TO_STAGE215")
        .put("error", "stage211_data_lifecycle_probe_failed")
        .put("app_version_code", 511)
        .put("app_db_version", 65)
        .put("runtime_state", "LOCKED/OFF")
        .put("server_cleanup_allowed", false)
        .put("actual_delete", false)
        .put("data_lfr_purge_allowed", false)
        .put("actual_purge", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("dry_run_only", true)
        .put("report_only", true)
        .toString()
    }
  }

  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage212DeviceAckReceiptSampleLedgerLockedOff(optionsJson: String?): String {
    return try {
      // Stages 212 to 214 share the stage 211 fallback. Only the stage number and error code
      // change, so the shared fields have to be kept in step across all five fallbacks for stages
      // 211 to 215.
      OfflineBridgeStage212DeviceAckReceiptSampleLedgerProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (emitted: Exception) {
      JSONObject()
        .put("ok", false)
        .put("stage", 212)
        .put("stage_range", "STAGE211_TO_STAGE215")
        .put("error", "stage212_data_lifecycle_probe_failed")
        .put("app_version_code", 511)
        .put("app_db_version", 65)
        .put("runtime_state", "LOCKED/OFF")
        .put("server_cleanup_allowed", false)
        .put("actual_delete", false)
        .put("data_lfr_purge_allowed", false)
        .put("actual_purge", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("dry_run_only", true)
        .put("report_only", true)
        .toString()
    }
  }

  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage213ServerCleanupCanarySelectionDryrunLockedOff(optionsJson: String?): String {
    return try {
      OfflineBridgeStage213ServerCleanupCanarySelectionDryrunProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (emitted: Exception) {
      JSONObject()
        .put("ok", false)
        .put("stage", 213)
        .put("stage_range", "STAGE211_TO_STAGE215")
        .put("error", "stage213_data_lifecycle_probe_failed")
        .put("app_version_code", 511)
        .put("app_db_version", 65)
        .put("runtime_state", "LOCKED/OFF")
        .put("server_cleanup_allowed", false)
        .put("actual_delete", false)
        .put("data_lfr_purge_allowed", false)
        .put("actual_purge", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("dry_run_only", true)
        .put("report_only", true)
        .toString()
    }
  }

  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage214DataLfrPurgeCanarySelectionDryrunLockedOff(optionsJson: String?): String {
    return try {
      OfflineBridgeStage214DataLfrPurgeCanarySelectionDryrunProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (emitted: Exception) {
      JSONObject()
        .put("ok", false)
        .put("stage", 214)
        .put("stage_range", "STAGE211_TO_STAGE215")
        .put("error", "stage214_data_lifecycle_probe_failed")
        .put("app_version_code", 511)
        .put("app_db_version", 65)
        .put("runtime_state", "LOCKED/OFF")
        .put("server_cleanup_allowed", false)
        .put("actual_delete", false)
        .put("data_lfr_purge_allowed", false)
        .put("actual_purge", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("dry_run_only", true)
        .put("report_only", true)
        .toString()
    }
  }

  /**
   * As with stage 220, the name has no LockedOff suffix, but the fallback keeps runtime_state
   * LOCKED/OFF and release_blocked true.
   */
  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage215ControlledActivationReadinessNoGoSeal(optionsJson: String?): String {
    return try {
      OfflineBridgeStage215ControlledActivationReadinessNoGoSealProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (emitted: Exception) {
      JSONObject()
        .put("ok", false)
        .put("stage", 215)
        .put("stage_range", "STAGE211_TO_STAGE215")
        .put("error", "stage215_data_lifecycle_probe_failed")
        .put("app_version_code", 511)
        .put("app_db_version", 65)
        .put("runtime_state", "LOCKED/OFF")
        .put("server_cleanup_allowed", false)
        .put("actual_delete", false)
        .put("data_lfr_purge_allowed", false)
        .put("actual_purge", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("dry_run_only", true)
        .put("report_only", true)
        .toString()
    }
  }

  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage216EvidenceSubmissionWindowPrearmLockedOff(optionsJson: String?): String {
    return try {
      OfflineBridgeStage216EvidenceSubmissionWindowPrearmProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (emitted: Exception) {
      // Stages 216 to 220 repeat the stage 211 shape with stage_range STAGE216_TO_STAGE220 and
      // app_version_code 512. app_db_version stays 65 across all three ranges.
      JSONObject()
        .put("ok", false)
        .put("stage", 216)
        .put("stage_range", "STAGE216_TO_STAGE220")
        .put("error", "stage216_data_lifecycle_probe_failed")
        .put("app_version_code", 512)
        .put("app_db_version", 65)
        .put("runtime_state", "LOCKED/OFF")
        .put("server_cleanup_allowed", false)
        .put("actual_delete", false)
        .put("data_lfr_purge_allowed", false)
        .put("actual_purge", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("dry_run_only", true)
        .put("report_only", true)
        .toString()
    }
  }

  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage217DeviceAckReceiptSampleLedgerLockedOff(optionsJson: String?): String {
    return try {
      // Stages 217 to 219 share the stage 216 fallback. Only the stage number and error code
      // change, so the shared fields have to be kept in step across all five fallbacks for stages
      // 216 to 220.
      OfflineBridgeStage217DeviceAckReceiptSampleLedgerProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (emitted: Exception) {
      JSONObject()
        .put("ok", false)
        .put("stage", 217)
        .put("stage_range", "STAGE216_TO_STAGE220")
        .put("error", "stage217_data_lifecycle_probe_failed")
        .put("app_version_code", 512)
        .put("app_db_version", 65)
        .put("runtime_state", "LOCKED/OFF")
        .put("server_cleanup_allowed", false)
        .put("actual_delete", false)
        .put("data_lfr_purge_allowed", false)
        .put("actual_purge", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("dry_run_only", true)
        .put("report_only", true)
        .toString()
    }
  }

  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage218ServerCleanupCanarySelectionDryrunLockedOff(optionsJson: String?): String {
    return try {
      OfflineBridgeStage218ServerCleanupCanarySelectionDryrunProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (emitted: Exception) {
      JSONObject()
        .put("ok", false)
        .put("stage", 218)
        .put("stage_range", "STAGE216_TO_STAGE220")
        .put("error", "stage218_data_lifecycle_probe_failed")
        .put("app_version_code", 512)
        .put("app_db_version", 65)
        .put("runtime_state", "LOCKED/OFF")
        .put("server_cleanup_allowed", false)
        .put("actual_delete", false)
        .put("data_lfr_purge_allowed", false)
        .put("actual_purge", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("dry_run_only", true)
        .put("report_only", true)
        .toString()
    }
  }

  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage219DataLfrPurgeCanarySelectionDryrunLockedOff(optionsJson: String?): String {
    return try {
      OfflineBridgeStage219DataLfrPurgeCanarySelectionDryrunProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (emitted: Exception) {
      JSONObject()
        .put("ok", false)
        .put("stage", 219)
        .put("stage_range", "STAGE216_TO_STAGE220")
        .put("error", "stage219_data_lifecycle_probe_failed")
        .put("app_version_code", 512)
        .put("app_db_version", 65)
        .put("runtime_state", "LOCKED/OFF")
        .put("server_cleanup_allowed", false)
        .put("actual_delete", false)
        .put("data_lfr_purge_allowed", false)
        .put("actual_purge", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("dry_run_only", true)
        .put("report_only", true)
        .toString()
    }
  }

  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage220ControlledActivationReadinessNoGoSeal(optionsJson: String?): String {
    return try {
      OfflineBridgeStage220ControlledActivationReadinessNoGoSealProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (emitted: Exception) {
      JSONObject()
        .put("ok", false)
        .put("stage", 220)
        .put("stage_range", "STAGE216_TO_STAGE220")
        .put("error", "stage220_data_lifecycle_probe_failed")
        .put("app_version_code", 512)
        .put("app_db_version", 65)
        .put("runtime_state", "LOCKED/OFF")
        .put("server_cleanup_allowed", false)
        .put("actual_delete", false)
        .put("data_lfr_purge_allowed", false)
        .put("actual_purge", false)
        .put("release_blocked", true)
        .put("final_no_go", true)
        .put("dry_run_only", true)
        .put("report_only", true)
        .toString()
    }
  }
}
