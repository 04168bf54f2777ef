package com.evdatra.app

import android.webkit.JavascriptInterface
import org.json.JSONException
import org.json.JSONObject

// JavaScript-facing entry points for the offline stage probes from stage 68 to stage 80.
// Each entry point runs its probe with the application context and returns the result as
// JSON text, or a failure report if the probe throws.
class OfflineBridgeJs(private val activity: MainActivity) {
  /**
   * Page script calls this through the WebView bridge, on a bridge thread rather than the main
   * thread. This stage never reads optionsJson. It keeps the parameter so every stage entry point
   * has the same signature.
   */
  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage68LocalDbMigrationTest(optionsJson: String?): String {
    // Only Exception is caught. An Error such as OutOfMemoryError still reaches the bridge caller,
    // and no failure report is built for it.
    return try {
      // Probes get the application context, not the activity, so nothing a probe keeps holds on to
      // the activity.
      OfflineBridgeStage68MigrationProbe.run(activity.applicationContext).toString()
    } catch (e: Exception) {
      // Every flag in this failure report is a fixed literal and is not read from the probe's
      // state. A probe that threw part way still reports false here. A null exception message
      // becomes "unknown", so "message" is always a string. These puts sit outside the try, so a
      // JSONException from them reaches the caller, and the Throws annotation declares it.
      JSONObject()
        .put("ok", false)
        .put("stage", 68)
        .put("stage_name", "OFFLINE_STAGE68_LOCAL_DB_MIGRATION_TEST")
        .put("error", "stage68_local_db_migration_test_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("actual_delete", false)
        .put("server_call_performed", false)
        .put("production_delete_allowed", false)
        .put("real_canary_allowed", false)
        .put("real_arm_token_issued", false)
        .put("owner_go", false)
        .put("runtime_state", "LOCKED/OFF")
        .toString()
    }
  }

  /**
   * The options text is handed to the probe unchanged and may be null. Any parsing or defaulting
   * happens inside the probe.
   */
  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage69UserStoreOrderOfflineFlow(optionsJson: String?): String {
    return try {
      OfflineBridgeStage69OrderFlowProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (e: Exception) {
      // From this stage on the failure report also carries server_delete_called.
      JSONObject()
        .put("ok", false)
        .put("stage", 69)
        .put("stage_name", "OFFLINE_STAGE69_USER_STORE_ORDER_OFFLINE_FLOW")
        .put("error", "stage69_user_store_order_offline_flow_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("actual_delete", false)
        .put("server_call_performed", false)
        .put("server_delete_called", false)
        .put("production_delete_allowed", false)
        .put("real_canary_allowed", false)
        .put("real_arm_token_issued", false)
        .put("owner_go", false)
        .put("runtime_state", "LOCKED/OFF")
        .toString()
    }
  }

  /**
   * Each stage's failure report has its own key set. Script reading these results should check
   * that a key exists before trusting its absence as false.
   */
  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage70DriverTripOfflineFlow(optionsJson: String?): String {
    return try {
      OfflineBridgeStage70DriverTripFlowProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (e: Exception) {
      // From this stage on the failure report adds report_only, alongside dry_run_only.
      JSONObject()
        .put("ok", false)
        .put("stage", 70)
        .put("stage_name", "OFFLINE_STAGE70_DRIVER_TRIP_OFFLINE_FLOW")
        .put("error", "stage70_driver_trip_offline_flow_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("actual_delete", false)
        .put("server_call_performed", false)
        .put("server_delete_called", false)
        .put("new_trip_claim_allowed", false)
        .put("production_delete_allowed", false)
        .put("real_canary_allowed", false)
        .put("real_arm_token_issued", false)
        .put("owner_go", false)
        .put("production_release_allowed", false)
        .put("runtime_state", "LOCKED/OFF")
        .toString()
    }
  }

  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage71MessageOfflineFlow(optionsJson: String?): String {
    return try {
      OfflineBridgeStage71MessageFlowProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (e: Exception) {
      // This stage adds message_send_server_performed and ack_duplicate_created to the shared
      // false flags.
      JSONObject()
        .put("ok", false)
        .put("stage", 71)
        .put("stage_name", "OFFLINE_STAGE71_MESSAGE_OFFLINE_FLOW")
        .put("error", "stage71_message_offline_flow_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("actual_delete", false)
        .put("server_call_performed", false)
        .put("server_delete_called", false)
        .put("message_send_server_performed", false)
        .put("ack_duplicate_created", false)
        .put("production_delete_allowed", false)
        .put("real_canary_allowed", false)
        .put("real_arm_token_issued", false)
        .put("owner_go", false)
        .put("production_release_allowed", false)
        .put("runtime_state", "LOCKED/OFF")
        .toString()
    }
  }

  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage72ServerSyncProofReadbackDryRun(optionsJson: String?): String {
    return try {
      OfflineBridgeStage72ServerSyncProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (e: Exception) {
      // This report uses server_call_attempted in place of server_call_performed. It also adds
      // server_delete_allowed and server_mutation_allowed. Script matching on one key name will
      // miss the other.
      JSONObject()
        .put("ok", false)
        .put("stage", 72)
        .put("stage_name", "OFFLINE_STAGE72_SERVER_SYNC_PROOF_READBACK_DRYRUN")
        .put("error", "stage72_server_sync_proof_readback_dryrun_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("actual_delete", false)
        .put("server_call_attempted", false)
        .put("server_delete_called", false)
        .put("server_delete_allowed", false)
        .put("server_mutation_allowed", false)
        .put("production_delete_allowed", false)
        .put("real_canary_allowed", false)
        .put("real_arm_token_issued", false)
        .put("owner_go", false)
        .put("production_release_allowed", false)
        .put("runtime_state", "LOCKED/OFF")
        .toString()
    }
  }

  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage73ConflictResolverDeviceTest(optionsJson: String?): String {
    return try {
      OfflineBridgeStage73ConflictResolverProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (e: Exception) {
      // This stage goes back to server_call_performed but keeps server_delete_allowed and
      // server_mutation_allowed from stage 72.
      JSONObject()
        .put("ok", false)
        .put("stage", 73)
        .put("stage_name", "OFFLINE_STAGE73_CONFLICT_RESOLVER_DEVICE_TEST")
        .put("error", "stage73_conflict_resolver_device_test_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("actual_delete", false)
        .put("server_call_performed", false)
        .put("server_delete_called", false)
        .put("server_delete_allowed", false)
        .put("server_mutation_allowed", false)
        .put("production_delete_allowed", false)
        .put("real_canary_allowed", false)
        .put("real_arm_token_issued", false)
        .put("owner_go", false)
        .put("production_release_allowed", false)
        .put("runtime_state", "LOCKED/OFF")
        .toString()
    }
  }

  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage74ProofReadbackDbWriteReadback(optionsJson: String?): String {
    return try {
      OfflineBridgeStage74ProofReadbackDbProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (e: Exception) {
      // From here server_mutation_allowed is replaced by server_business_mutation_allowed, plus
      // business_write_allowed. server_call_attempted is used again.
      JSONObject()
        .put("ok", false)
        .put("stage", 74)
        .put("stage_name", "OFFLINE_STAGE74_PROOF_READBACK_DB_WRITE_READBACK")
        .put("error", "stage74_proof_readback_db_write_readback_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("actual_delete", false)
        .put("server_call_attempted", false)
        .put("server_delete_called", false)
        .put("server_delete_allowed", false)
        .put("server_business_mutation_allowed", false)
        .put("business_write_allowed", false)
        .put("production_delete_allowed", false)
        .put("real_canary_allowed", false)
        .put("real_arm_token_issued", false)
        .put("owner_go", false)
        .put("production_release_allowed", false)
        .put("runtime_state", "LOCKED/OFF")
        .toString()
    }
  }

  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage75AdminStorageToggleServerTransitFoundation(optionsJson: String?): String {
    return try {
      OfflineBridgeStage75StoragePolicyProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (e: Exception) {
      JSONObject()
        .put("ok", false)
        .put("stage", 75)
        .put("stage_name", "OFFLINE_STAGE75_ADMIN_STORAGE_TOGGLE_SERVER_TRANSIT_FOUNDATION")
        .put("error", "stage75_admin_storage_toggle_server_transit_foundation_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("actual_delete", false)
        .put("server_call_attempted", false)
        .put("server_delete_called", false)
        .put("server_delete_allowed", false)
        .put("server_business_mutation_allowed", false)
        .put("business_write_allowed", false)
        .put("production_delete_allowed", false)
        .put("real_canary_allowed", false)
        .put("real_arm_token_issued", false)
        .put("owner_go", false)
        .put("production_release_allowed", false)
        .put("runtime_state", "LOCKED/OFF")
        .toString()
    }
  }

  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage76ServerTransitDeleteAfterReceiptDryRun(optionsJson: String?): String {
    return try {
      OfflineBridgeStage76TransitDeleteDryRunProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (e: Exception) {
      // This stage adds delete_after_receipt_execution_requested to the stage 75 key set.
      JSONObject()
        .put("ok", false)
        .put("stage", 76)
        .put("stage_name", "OFFLINE_STAGE76_SERVER_TRANSIT_DELETE_AFTER_RECEIPT_DRYRUN")
        .put("error", "stage76_server_transit_delete_after_receipt_dryrun_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("actual_delete", false)
        .put("server_call_attempted", false)
        .put("server_delete_called", false)
        .put("server_delete_allowed", false)
        .put("delete_after_receipt_execution_requested", false)
        .put("server_business_mutation_allowed", false)
        .put("business_write_allowed", false)
        .put("production_delete_allowed", false)
        .put("real_canary_allowed", false)
        .put("real_arm_token_issued", false)
        .put("owner_go", false)
        .put("production_release_allowed", false)
        .put("runtime_state", "LOCKED/OFF")
        .toString()
    }
  }

  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage77DataLfrBridgeRuntimeTest(optionsJson: String?): String {
    return try {
      OfflineBridgeStage77DataLfrBridgeRuntimeProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (e: Exception) {
      // Five data_lfr request flags are added here, all fixed to false.
      JSONObject()
        .put("ok", false)
        .put("stage", 77)
        .put("stage_name", "OFFLINE_STAGE77_DATA_LFR_BRIDGE_RUNTIME_TEST")
        .put("error", "stage77_data_lfr_bridge_runtime_test_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("actual_delete", false)
        .put("server_call_attempted", false)
        .put("server_delete_called", false)
        .put("server_delete_allowed", false)
        .put("data_lfr_runtime_execution_requested", false)
        .put("data_lfr_purge_requested", false)
        .put("data_lfr_archive_worker_requested", false)
        .put("data_lfr_scheduler_worker_requested", false)
        .put("data_lfr_delete_after_receipt_execution_requested", false)
        .put("server_business_mutation_allowed", false)
        .put("business_write_allowed", false)
        .put("production_delete_allowed", false)
        .put("real_canary_allowed", false)
        .put("real_arm_token_issued", false)
        .put("owner_go", false)
        .put("production_release_allowed", false)
        .put("runtime_state", "LOCKED/OFF")
        .toString()
    }
  }

  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage78OwnerApprovalPacketNoArmToken(optionsJson: String?): String {
    return try {
      OfflineBridgeStage78OwnerApprovalPacketProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (e: Exception) {
      // Both the request and the issue of an arm token are reported, along with
      // owner_approval_requested.
      JSONObject()
        .put("ok", false)
        .put("stage", 78)
        .put("stage_name", "OFFLINE_STAGE78_OWNER_APPROVAL_PACKET_NO_ARM_TOKEN")
        .put("error", "stage78_owner_approval_packet_no_arm_token_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
        .put("actual_delete", false)
        .put("server_call_attempted", false)
        .put("server_delete_called", false)
        .put("server_delete_allowed", false)
        .put("server_business_mutation_allowed", false)
        .put("business_write_allowed", false)
        .put("production_delete_allowed", false)
        .put("real_canary_allowed", false)
        .put("real_arm_token_requested", false)
        .put("real_arm_token_issued", false)
        .put("owner_approval_requested", false)
        .put("owner_go", false)
        .put("production_release_allowed", false)
        .put("runtime_state", "LOCKED/OFF")
        .toString()
    }
  }

  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage79RealCanaryPreflightNoRealCanary(optionsJson: String?): String {
    return try {
      OfflineBridgeStage79RealCanaryPreflightProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (e: Exception) {
      // The real canary is reported in three steps: requested, allowed and started. All three are
      // false.
      JSONObject()
        .put("ok", false)
        .put("stage", 79)
        .put("stage_name", "OFFLINE_STAGE79_REAL_CANARY_PREFLIGHT_NO_REAL_CANARY")
        .put("error", "stage79_real_canary_preflight_no_real_canary_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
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
        .put("production_release_allowed", false)
        .put("runtime_state", "LOCKED/OFF")
        .toString()
    }
  }

  @JavascriptInterface
  @Throws(JSONException::class)
  fun runStage80ProductionReadinessPreflightNoRelease(optionsJson: String?): String {
    return try {
      OfflineBridgeStage80ProductionReadinessPreflightProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (e: Exception) {
      // This is the widest failure report. It holds the stage 79 key set plus the production
      // release steps: requested, allowed and started.
      JSONObject()
        .put("ok", false)
        .put("stage", 80)
        .put("stage_name", "OFFLINE_STAGE80_PRODUCTION_READINESS_PREFLIGHT_NO_RELEASE")
        .put("error", "stage80_production_readiness_preflight_no_release_failed")
        .put("message", e.message ?: "unknown")
        .put("dry_run_only", true)
        .put("report_only", true)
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
}
