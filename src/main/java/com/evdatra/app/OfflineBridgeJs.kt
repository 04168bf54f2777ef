package com.evdatra.app

import android.content.Context
import android.os.Build
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import com.dorlavio.offline.data.DataLifecycleStage1051To1100Companion
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Suppress("unused")
class OfflineBridgeJs(private val activity: MainActivity) {
    companion object {
        @JvmField
        val BASE_URL: String = AppConfig.BASE_URL
        private const val TAG = "LK24H.OfflineBridgeJs"
        /**
         * These two values are written into stored index records only when the caller's options omit
         * app_version or bridge_version. They are never sent to the server by this class.
         */
        private const val API_VERSION = "689.0-driver-native-presence-r1"
        private const val B4_VERSION = "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"
        /**
         * Defaults written into create records when the options omit app_version or bridge_version, so
         * each stored row names the build that wrote it.
         */
        const val APP_VERSION = "689.0-driver-native-presence-r1"
        const val BRIDGE_VERSION = "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"
    }

    private val store: OfflineBridgeStore by lazy { OfflineBridgeStore(activity.applicationContext) }

    private val nativeArchiveBridgeCore: NativeArchiveBridgeCore by lazy {
        NativeArchiveBridgeCore(
            activity.applicationContext,
            store,
            { stableDeviceId() },
            { activity.currentNativeArchiveTopLevelUrl() },
            { activity.currentNativeArchiveSessionToken() }
        )
    }

    private val localFirstSyncCoordinator: LocalFirstSyncCoordinator by lazy {
        LocalFirstSyncCoordinator(nativeArchiveBridgeCore)
    }

    @JvmName("offlineBridgeStore")
    private fun getStore(): OfflineBridgeStore = store

    @JvmName("nativeArchiveBridgeCoreOf")
    private fun getNativeArchiveBridgeCore(): NativeArchiveBridgeCore = nativeArchiveBridgeCore

    @JvmName("localFirstSyncCoordinatorOf")
    private fun getLocalFirstSyncCoordinator(): LocalFirstSyncCoordinator = localFirstSyncCoordinator


    private fun nowIso(): String {
        val sdf = SimpleDateFormat("", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "".format(it) }
    }

    private fun stableDeviceId(): String {
        return runCatching { activity.stableDeviceId }.getOrElse { UUID.randomUUID().toString() }
    }

    private fun postJson(path: String, payload: JSONObject): JSONObject {
        val url = URL(BASE_URL.trimEnd(*charArrayOf()) + path)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("X-LK24H-Offline-Bridge", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        try {
            val cookies = CookieManager.getInstance().getCookie(BASE_URL)
            if (!cookies.isNullOrBlank()) conn.setRequestProperty("Cookie", cookies)
        } catch (_: Exception) {}
        return try {
            BufferedOutputStream(conn.outputStream).use { it.write(payload.toString().toByteArray(Charsets.UTF_8)); it.flush() }
            val code = conn.responseCode
            // An unreadable response body is treated as empty
            val body = runCatching {
                val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            }.getOrDefault("")
            val json = runCatching { JSONObject(body) }.getOrNull()
            (json ?: JSONObject())
                .put("http_code", code)
                .put("raw", body)
                .put("", code in 200..299 && json?.optBoolean("", false) == true)
        } finally {
            runCatching { conn.disconnect() }
        }
    }

    private fun getJson(path: String): JSONObject {
        val url = URL(BASE_URL.trimEnd(*charArrayOf()) + path)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.setRequestProperty("X-LK24H-Offline-Bridge", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        try {
            val cookies = CookieManager.getInstance().getCookie(BASE_URL)
            if (!cookies.isNullOrBlank()) conn.setRequestProperty("Cookie", cookies)
        } catch (_: Exception) {}
        return try {
            val code = conn.responseCode
            // An unreadable response body is treated as empty
            val body = runCatching {
                val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            }.getOrDefault("")
            runCatching { JSONObject(body) }.getOrElse {
                JSONObject().put("", false).put("http_code", code).put("raw", body)
            }
        } finally {
            runCatching { conn.disconnect() }
        }
    }

    private fun urlEncode(value: String): String {
        return URLEncoder.encode(value, "UTF-8")
    }

    private fun httpGet(path: String): String {
        return runCatching { getJson(path).toString() }.getOrElse { JSONObject().put("", false).put("error", "http_get_failed").put("message", it.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString() }
    }

    private fun httpPost(path: String, optionsJson: String?): String {
        return runCatching {
            val payload = (if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson))
                .put("client_type", "APP_CLIENT")
                .put("device_id", stableDeviceId())
                .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
                .put("app_version", "689.0-driver-native-presence-r1")
                .put("dry_run_only", 1)
                .put("actual_delete", 0)
            postJson(path, payload).toString()
        }.getOrElse { JSONObject().put("", false).put("error", "http_post_failed").put("message", it.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString() }
    }

    private fun httpPostJson(path: String, optionsJson: String?): String {
        return httpPost(path, optionsJson)
    }

    private fun postStorageStatus(dataType: String, recordId: String, payloadHash: String, syncBatchId: String, status: String, note: String? = null): JSONObject {
        val payload = JSONObject()
            .put("client_type", "APP_CLIENT")
            .put("device_id", stableDeviceId())
            .put("data_type", dataType)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("storage_engine", "SQLITE")
            .put("local_db_version", "80")
            .put("storage_schema_version", "80")
            .put("storage_status", status)
            .put("storage_status_note", note ?: "")
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("created_at_device", nowIso())
        val res = runCatching { postJson("/api/offline/client_storage_status.php", payload) }.getOrElse { JSONObject().put("error", it.message ?: "storage_status_failed") }
        store.putQueueStatus(dataType, recordId, payloadHash, syncBatchId, status, res.toString(), if (res.optBoolean("", false)) null else res.optString("error", "storage_status_failed"), nowIso())
        return res
    }

    @JavascriptInterface
    fun getStatusJson(): String {
        return runCatching { store.statusJson().toString() }.getOrElse { "{\"ok\":false,\"error\":\"status_failed\"}" }
    }

    @JavascriptInterface
    fun runStage67RuntimeBootSmokeTest(optionsJson: String?): String {
        return try {
            OfflineBridgeStage67Probe.run(activity.applicationContext).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("", false)
                .put("stage", 67)
                .put("stage_name", "OFFLINE_STAGE67_APP_RUNTIME_BOOT_SMOKE_TEST")
                .put("error", "stage67_runtime_boot_smoke_failed")
                .put("message", error.message ?: "unknown")
                .put("dry_run_only", true)
                .put("actual_delete", false)
                .put("server_call_performed", false)
                .toString()
        }
    }

    // JavaScript-facing entry points for the offline stage probes from stage 68 to stage 80.
    // Each entry point runs its probe with the application context and returns the result as
    // JSON text, or a failure report if the probe throws.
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

    // JavaScript-facing bridge methods that store and send offline records and receipts, retry pending
    // receipts, pull and store sync data, evaluate delete dry runs, report queue status, and cache the
    // offline policy.
    @JavascriptInterface
    fun storeAndReceipt(json: String?): String {
        return try {
            val obj = JSONObject(json ?: "{}")
            val payload = obj.optJSONObject("payload") ?: JSONObject()
            val dataType = obj.optString("data_type", "unknown").take(80)
            val recordId = obj.optString("record_id", payload.optString("id", "0")).take(96)
            val recordVersion = obj.optString("record_version", payload.optString("updated_at", "v1")).take(96)
            // The default is the SHA-256 of the payload text. It is lowercased and capped at 64
            // characters, the length of a hex SHA-256.
            val payloadHash = obj.optString("payload_hash", sha256(payload.toString())).lowercase(Locale.US).take(64)
            // With no batch id given, the current time in milliseconds becomes the batch, so two
            // such calls get different batches and different receipt keys.
            val syncBatchId = obj.optString("sync_batch_id", "app_manual_v6_" + System.currentTimeMillis()).take(96)
            val storedAt = nowIso()
            // If putRecord throws, only LOCAL_WRITE_STARTED is posted, no receipt is stored, and
            // the catch returns ok false.
            postStorageStatus(dataType, recordId, payloadHash, syncBatchId, "LOCAL_WRITE_STARTED", "sqlite local write starting")
            getStore().putRecord(dataType, recordId, recordVersion, payloadHash, payload.toString(), syncBatchId, storedAt)
            postStorageStatus(dataType, recordId, payloadHash, syncBatchId, "SQLITE_WRITE_OK", "sqlite local write success")
            val deviceId = stableDeviceId()
            // The key hashes device, data type, record, payload hash, batch and the version tag.
            // Storing the same record with the same hash in the same batch gives the same key
            // again. Changing the tag string changes every key.
            val receiptKey = sha256("app|$deviceId|$dataType|$recordId|$payloadHash|$syncBatchId|LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            val proof = JSONObject()
            proof.put("user_id", obj.optLong("user_id", 0L))
            proof.put("device_id", deviceId)
            proof.put("client_type", "APP_CLIENT")
            proof.put("data_type", dataType)
            proof.put("record_id", recordId)
            proof.put("payload_hash", payloadHash)
            proof.put("record_version", recordVersion)
            proof.put("local_db_version", "80")
            proof.put("sync_batch_id", syncBatchId)
            proof.put("stored_at_device", storedAt)
            proof.put("app_version", "689.0-driver-native-presence-r1")
            proof.put("device_model", Build.MODEL ?: "")
            proof.put("proof_created_at", nowIso())
            proof.put("proof_status", "RECEIVED")
            proof.put("receipt_key", receiptKey)
            // The receipt is saved as PENDING before the send starts, so a send that never
            // finishes still leaves a PENDING row.
            getStore().putReceipt(receiptKey, dataType, recordId, payloadHash, syncBatchId, proof.toString(), "PENDING", null, storedAt)
            // The send runs on its own thread and the result below does not wait for it.
            // "local_stored" reports the SQLite write, not delivery.
            Thread(Runnable {
                try {
                    val res = postJson("/api/offline/device_receipt_v21.php", proof)
                    val status = if (res.optBoolean("ok", false)) "SENT_VERIFIED" else "SENT_REJECTED"
                    // Prefers validation.validator_status and falls back to the top-level
                    // proof_status.
                    val validationStatus = res.optJSONObject("validation")?.optString("validator_status", null) ?: res.optString("proof_status", null)
                    getStore().updateReceiptSendStatus(receiptKey, status, res.toString(), validationStatus, null, nowIso())
                    getStore().putQueueStatus(dataType, recordId, payloadHash, syncBatchId, if (res.optBoolean("ok", false)) "SQLITE_PROOF_VERIFIED" else "SQLITE_PROOF_REJECTED", res.toString(), null, nowIso())
                } catch (e: Exception) {
                    Log.w("LKOfflineBridge", "proof send failed: " + e.message)
                    getStore().updateReceiptSendStatus(receiptKey, "SEND_FAILED_RETRY_LATER", null, null, e.message ?: "send_failed", nowIso())
                    getStore().putQueueStatus(dataType, recordId, payloadHash, syncBatchId, "RETRY_QUEUED", null, e.message ?: "send_failed", nowIso())
                    // Failures of this retry request are swallowed, since the local rows already
                    // say RETRY_QUEUED.
                    try {
                        val retryReq = JSONObject()
                        retryReq.put("client_type", "APP_CLIENT")
                        retryReq.put("device_id", deviceId)
                        retryReq.put("data_type", dataType)
                        retryReq.put("record_id", recordId)
                        retryReq.put("payload_hash", payloadHash)
                        retryReq.put("sync_batch_id", syncBatchId)
                        retryReq.put("retry_reason", "APP_DEVICE_RECEIPT_SEND_FAILED")
                        retryReq.put("retry_after_seconds", 300)
                        postJson("/api/offline/sync_queue_retry.php", retryReq)
                    } catch (ignored: Throwable) {}
                }
            }, "lk24h-offline-proof-v6").start()
            JSONObject(mapOf(
                "ok" to true,
                "version" to "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1",
                "local_stored" to true,
                "receipt_key" to receiptKey,
                "dry_run_only" to true,
                "actual_delete" to false
            )).toString()
        } catch (e: Exception) {
            // Error results carry the same fixed dry_run_only and actual_delete flags as
            // successes.
            JSONObject(mapOf("ok" to false, "error" to "store_and_receipt_failed", "message" to (e.message ?: "unknown"), "dry_run_only" to true, "actual_delete" to false)).toString()
        }
    }

    @JavascriptInterface
    fun retryPendingReceipts(): String {
        return try {
            // At most 25 receipts per call, each posted as stored, on its own thread.
            val rows = getStore().pendingReceipts(25)
            val arr = JSONArray()
            for (p in rows) {
                val key = p.optString("receipt_key")
                Thread(Runnable {
                    try {
                        val res = postJson("/api/offline/device_receipt_v21.php", p)
                        val status = if (res.optBoolean("ok", false)) "SENT_VERIFIED" else "SENT_REJECTED"
                        val validationStatus = res.optJSONObject("validation")?.optString("validator_status", null) ?: res.optString("proof_status", null)
                        getStore().updateReceiptSendStatus(key, status, res.toString(), validationStatus, null, nowIso())
                    } catch (e: Exception) {
                        getStore().updateReceiptSendStatus(key, "SEND_FAILED_RETRY_LATER", null, null, e.message ?: "send_failed", nowIso())
                    }
                }, "lk24h-offline-proof-retry-v6").start()
                arr.put(key)
            }
            // queued_retry_count counts started sends, not successful ones.
            JSONObject(mapOf("ok" to true, "version" to "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1", "queued_retry_count" to rows.size, "receipts" to arr, "dry_run_only" to true, "actual_delete" to false)).toString()
        } catch (e: Exception) {
            JSONObject(mapOf("ok" to false, "error" to "retry_pending_failed", "message" to (e.message ?: "unknown"), "dry_run_only" to true, "actual_delete" to false)).toString()
        }
    }

    @JavascriptInterface
    fun pullAndStoreJson(dataType: String?, optionsJson: String?): String {
        var opt = JSONObject()
        // Malformed or null options fall back to an empty object instead of failing the call.
        try { opt = JSONObject(optionsJson ?: "{}") } catch (ignored: Throwable) {}
        return try {
            // An explicit dataType argument wins over options.data_type.
            val dt = (dataType ?: opt.optString("data_type", "store_profile")).take(80)
            val deviceId = stableDeviceId()
            val qs = mutableListOf<String>()
            qs.add("data_type=" + java.net.URLEncoder.encode(dt, "UTF-8"))
            qs.add("client_type=APP_CLIENT")
            qs.add("device_id=" + java.net.URLEncoder.encode(deviceId, "UTF-8"))
            // Sent only when given, clamped to 1..200, so 500 becomes 200 and 0 becomes 1.
            if (opt.has("limit")) qs.add("limit=" + opt.optInt("limit", 20).coerceIn(1,200))
            if (opt.optString("record_id", "").isNotBlank()) qs.add("record_id=" + java.net.URLEncoder.encode(opt.optString("record_id"), "UTF-8"))
            if (opt.optLong("since_id", 0L) > 0L) qs.add("since_id=" + opt.optLong("since_id"))
            val res = getJson("/api/offline/sync_pull_v21.php?" + qs.joinToString("&"))
            // When the pull is not ok, the server response is returned unchanged and nothing is
            // stored.
            if (!res.optBoolean("ok", false)) return res.toString()
            val batch = res.optString("sync_batch_id", "")
            val items = res.optJSONArray("items") ?: JSONArray()
            var stored = 0
            for (i in 0 until items.length()) {
                val it = items.optJSONObject(i) ?: continue
                val one = JSONObject()
                one.put("data_type", it.optString("data_type"))
                one.put("record_id", it.optString("record_id"))
                one.put("record_version", it.optString("record_version"))
                one.put("payload_hash", it.optString("payload_hash"))
                // Items get the response-level batch id. If it is empty, storeAndReceipt keeps the
                // empty value and does not generate one, because the key is present. Likewise,
                // missing item fields arrive as empty strings, not as the defaults in
                // storeAndReceipt.
                one.put("sync_batch_id", batch)
                one.put("payload", it.optJSONObject("payload") ?: JSONObject())
                // Each item starts its own send thread. A failing item is skipped without stopping
                // the loop, and only results with ok true are counted.
                val r = try { JSONObject(storeAndReceipt(one.toString())) } catch (ignored: Throwable) { null }
                if (r != null && r.optBoolean("ok", false)) stored++
            }
            // server_count includes non-object entries that were skipped, so it can exceed
            // local_stored_count even when nothing failed.
            JSONObject(mapOf("ok" to true, "version" to "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1", "sync_batch_id" to batch, "server_count" to items.length(), "local_stored_count" to stored, "dry_run_only" to true, "actual_delete" to false)).toString()
        } catch (e: Exception) {
            JSONObject(mapOf("ok" to false, "error" to "pull_and_store_failed", "message" to (e.message ?: "unknown"), "dry_run_only" to true, "actual_delete" to false)).toString()
        }
    }

    @JavascriptInterface
    fun evaluateDeleteDryRun(optionsJson: String?): String {
        var opt = JSONObject()
        try { opt = JSONObject(optionsJson ?: "{}") } catch (ignored: Throwable) {}
        return try {
            val res = postJson("/api/offline/delete_eligibility_dryrun_v4.php", opt)
            val items = res.optJSONArray("items") ?: JSONArray()
            for (i in 0 until items.length()) {
                val it = items.optJSONObject(i) ?: continue
                val key = it.optString("eligibility_key", "")
                // Rows without an eligibility_key are not stored. Missing data_type and
                // sync_batch_id fall back to the request options. Every row keeps the whole
                // response text.
                if (key.isNotBlank()) getStore().putDeleteDryRunStatus(key,
                    it.optString("data_type", opt.optString("data_type", "")),
                    it.optString("record_id", ""),
                    it.optString("payload_hash", null),
                    it.optString("sync_batch_id", opt.optString("sync_batch_id", null)),
                    it.optBoolean("would_delete", false),
                    it.optString("delete_state", null),
                    it.optString("reason_text", null),
                    res.toString(),
                    nowIso())
            }
            // The server response is returned as is, whether or not ok is true.
            res.toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "evaluate_delete_dryrun_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun queueStatusJson(optionsJson: String?): String {
        var opt = JSONObject()
        try { opt = JSONObject(optionsJson ?: "{}") } catch (ignored: Throwable) {}
        return try {
            val qs = mutableListOf<String>()
            if (opt.optString("sync_batch_id", "").isNotBlank()) qs.add("sync_batch_id=" + java.net.URLEncoder.encode(opt.optString("sync_batch_id"), "UTF-8"))
            if (opt.optString("data_type", "").isNotBlank()) qs.add("data_type=" + java.net.URLEncoder.encode(opt.optString("data_type"), "UTF-8"))
            // Sent only when given, clamped to 1..100. With no filters the URL has no query
            // string.
            if (opt.has("limit")) qs.add("limit=" + opt.optInt("limit", 30).coerceIn(1,100))
            getJson("/api/offline/sync_queue_status.php" + if(qs.isNotEmpty()) "?" + qs.joinToString("&") else "").toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "queue_status_failed").put("message", e.message ?: "unknown").toString()
        }
    }

    @JavascriptInterface
    fun refreshOfflinePolicyCache(): String {
        return try {
            val req = JSONObject()
            req.put("client_type", "APP_CLIENT")
            req.put("device_id", stableDeviceId())
            req.put("fetched_at_client", nowIso())
            req.put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            val res = postJson("/api/offline/policy_runtime_summary_v5.php", req)
            val policy = res.optJSONObject("policy")
            // Cached only when ok is true and a policy object exists. The hash falls back to the
            // SHA-256 of the policy text.
            if (res.optBoolean("ok", false) && policy != null) {
                getStore().putPolicyCache(policy.optString("policy_hash", sha256(policy.toString())), policy.optString("version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"), policy.toString(), nowIso())
            }
            res.toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "refresh_policy_cache_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun getCachedOfflinePolicy(): String {
        return try {
            getStore().latestPolicyCache().toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "cached_policy_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun appLocalManifest(optionsJson: String?): String = try {
        // Counts come from the local store before the post, and missing counts are reported as 0.
        val status = getStore().statusJson()
        // Caller options pass through to the server, but every key set below overwrites any caller
        // value of the same name. Malformed JSON or an empty string throws here and ends in the
        // error response.
        val manifest = JSONObject(optionsJson ?: "{}")
        manifest.put("client_type", "APP_CLIENT")
        manifest.put("device_id", stableDeviceId())
        manifest.put("app_version", "689.0-driver-native-presence-r1")
        manifest.put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
        manifest.put("local_db_name", "lk24h_offline_bridge_v22.db")
        manifest.put("local_db_version", "80")
        manifest.put("schema_version", "80")
        manifest.put("record_count", status.optInt("records", 0))
        manifest.put("receipt_count", status.optInt("receipts", 0))
        manifest.put("pending_receipt_count", status.optInt("receipts", 0))
        manifest.put("reported_at_device", nowIso())
        postJson("/api/offline/app_local_manifest_v6.php", manifest).toString()
    } catch (throwable: Exception) {
        JSONObject()
            .put("ok", false)
            .put("error", "app_local_manifest_failed")
            .put("message", throwable.message ?: "unknown")
            .put("dry_run_only", true)
            .put("actual_delete", false)
            .toString()
    }

    @JavascriptInterface
    fun exportOfflineData(optionsJson: String?): String = try {
        val exportedAt = nowIso()
        val bundle = getStore().exportBundleJson(exportedAt)
        val records = bundle.optJSONArray("records") ?: JSONArray()
        val receipts = bundle.optJSONArray("receipts") ?: JSONArray()
        val bundleString = bundle.toString()
        val hash = sha256(bundleString)
        // The key includes the export time, so exporting an unchanged bundle again gives a new
        // export key while payload_hash stays the same.
        val exportKey = sha256("export|${stableDeviceId()}|$hash|$exportedAt")
        // The bundle is saved locally before the server call, so if the post throws, the saved
        // export stays but the caller gets ok=false.
        getStore().saveExportBundle(exportKey, hash, bundle.toString(), records.length(), receipts.length(), exportedAt)

        val remotePayload = JSONObject(optionsJson ?: "{}")
        remotePayload.put("device_id", stableDeviceId())
        remotePayload.put("app_version", "689.0-driver-native-presence-r1")
        remotePayload.put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
        remotePayload.put("record_count", records.length())
        remotePayload.put("receipt_count", receipts.length())
        remotePayload.put("payload_hash", hash)
        remotePayload.put("requested_at_device", exportedAt)
        val remote = postJson("/api/offline/app_local_export_v6.php", remotePayload)

        // The bundle is embedded as a JSON object, not as the string that was hashed.
        JSONObject()
            .put("ok", true)
            .put("version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("export_key", exportKey)
            .put("payload_hash", hash)
            .put("bundle", bundle)
            .put("server", remote)
            .put("dry_run_only", true)
            .put("actual_delete", false)
            .toString()
    } catch (throwable: Exception) {
        JSONObject()
            .put("ok", false)
            .put("error", "export_offline_data_failed")
            .put("message", throwable.message ?: "unknown")
            .put("dry_run_only", true)
            .put("actual_delete", false)
            .toString()
    }

    @JavascriptInterface
    fun importOfflineData(importJson: String?): String = try {
        val source = JSONObject(importJson ?: "{}")
        val incomingRecords = source.optJSONArray("records") ?: JSONArray()
        var accepted = 0
        var rejected = 0
        for (i in 0 until incomingRecords.length()) {
            // Entries that are not objects are skipped and counted neither accepted nor rejected,
            // so declared_record_count can be larger than accepted plus rejected.
            val item = incomingRecords.optJSONObject(i) ?: continue
            val payload = item.optJSONObject("payload") ?: JSONObject()
            val dataType = item.optString("data_type", "unknown")
            // A missing record_id defaults to "0" and a missing data_type to "unknown", so the
            // blank check below only rejects keys that are sent as empty strings.
            val recordId = item.optString("record_id", "0")
            // A payload_hash present in the item is kept as is, even if it does not match the
            // payload; the SHA-256 of the payload is used only when the key is missing.
            val hash = item.optString("payload_hash", sha256(payload.toString()))
            // Only records with a type, an id and a SHA-256 hex hash are stored
            if (dataType.isBlank() || recordId.isBlank() || hash.length != 64) {
                rejected++
            } else {
                getStore().putRecord(dataType, recordId, item.optString("record_version", "imported"), hash, payload.toString(), item.optString("sync_batch_id", "import_v6"), nowIso())
                accepted++
            }
        }

        // The hash covers the exact input text, so the same records with different whitespace or
        // key order give a different rawHash.
        val rawImport = importJson ?: "{}"
        val rawHash = sha256(rawImport)
        // The key includes the current time, so importing the same text twice creates two ledger
        // entries, not one.
        val importKey = sha256("import|${stableDeviceId()}|$rawHash|${nowIso()}")
        getStore().saveImportLedger(importKey, rawHash, rawImport, "LOCAL_VALIDATED_METADATA_ONLY", accepted, rejected, nowIso())

        val remotePayload = JSONObject()
            .put("device_id", stableDeviceId())
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("payload_hash", rawHash)
            .put("declared_record_count", incomingRecords.length())
            .put("accepted_record_count", accepted)
            .put("rejected_record_count", rejected)
            .put("manifest", source)
            .put("imported_at_device", nowIso())
        val remote = postJson("/api/offline/app_local_import_v6.php", remotePayload)

        JSONObject()
            .put("ok", true)
            .put("version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("import_key", importKey)
            .put("accepted_record_count", accepted)
            .put("rejected_record_count", rejected)
            .put("server", remote)
            .put("server_writeback_allowed", false)
            .put("server_mutation_performed", false)
            .put("dry_run_only", true)
            .put("actual_delete", false)
            .toString()
    } catch (throwable: Exception) {
        JSONObject()
            .put("ok", false)
            .put("error", "import_offline_data_failed")
            .put("message", throwable.message ?: "unknown")
            .put("dry_run_only", true)
            .put("actual_delete", false)
            .toString()
    }

    @JavascriptInterface
    fun readOfflineRecord(optionsJson: String?): String = try {
        val opts = JSONObject(optionsJson ?: "{}")
        val dataType = opts.optString("data_type", "")
        val recordId = opts.optString("record_id", "")
        // If either key is blank, the store is not queried and the read counts as a miss.
        val local = if (dataType.isNotBlank() && recordId.isNotBlank()) getStore().readOfflineRecord(dataType, recordId) else null
        // The caller's payload_hash is used only when no local record was found; a found record's
        // own hash takes precedence.
        val payloadHash = local?.optString("payload_hash", "") ?: opts.optString("payload_hash", "")
        val readbackStatus = if (local != null) "LOCAL_READ_OK" else "LOCAL_READ_MISS"
        val readbackKey = sha256("readback|${stableDeviceId()}|$dataType|$recordId|${nowIso()}")
        getStore().saveReadback(readbackKey, dataType, recordId, payloadHash, local != null, local != null, readbackStatus, nowIso())

        val remotePayload = JSONObject()
            .put("device_id", stableDeviceId())
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("data_type", dataType)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("local_found", local != null)
            .put("read_at_device", nowIso())
        val remote = postJson("/api/offline/app_offline_readback_v6.php", remotePayload)

        JSONObject()
            .put("ok", true)
            .put("version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("readback_key", readbackKey)
            .put("readback_status", readbackStatus)
            .put("record", local)
            .put("server", remote)
            .put("dry_run_only", true)
            .put("actual_delete", false)
            .toString()
    } catch (throwable: Exception) {
        JSONObject()
            .put("ok", false)
            .put("error", "read_offline_record_failed")
            .put("message", throwable.message ?: "unknown")
            .put("dry_run_only", true)
            .put("actual_delete", false)
            .toString()
    }

    @JavascriptInterface
    fun flushRetryOutbox(optionsJson: String?): String = try {
        val operationKey = sha256("flush|${stableDeviceId()}|${nowIso()}")
        val payload = JSONObject(optionsJson ?: "{}")
        payload.put("device_id", stableDeviceId())
        payload.put("app_version", "689.0-driver-native-presence-r1")
        payload.put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
        // This keeps the caller's operation_type or sets DEVICE_RECEIPT, so it is always present
        // when the outbox row is written.
        payload.put("operation_type", payload.optString("operation_type", "DEVICE_RECEIPT"))
        payload.put("operation_status", "DRY_RUN_ONLY")
        // The outbox row is written before the post, so a network failure still leaves a
        // DRY_RUN_ONLY row behind.
        getStore().saveRetryOutbox(operationKey, payload.optString("operation_type", "UNKNOWN"), payload.toString(), "DRY_RUN_ONLY", null, nowIso())
        val remote = postJson("/api/offline/app_retry_outbox_v6.php", payload)
        JSONObject()
            .put("ok", true)
            .put("version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("outbox_key", operationKey)
            .put("server", remote)
            .put("dry_run_only", true)
            .put("actual_delete", false)
            .toString()
    } catch (throwable: Exception) {
        JSONObject()
            .put("ok", false)
            .put("error", "flush_retry_outbox_failed")
            .put("message", throwable.message ?: "unknown")
            .put("dry_run_only", true)
            .put("actual_delete", false)
            .toString()
    }

    @JavascriptInterface
    fun browserOfflineHint(): String = JSONObject()
        .put("ok", true)
        .put("version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
        .put("browser_bridge_version", "OFFLINE_STAGE7_V7")
        .put("browser_indexeddb_script", "/assets/js/offline_bridge_stage7.js")
        .put("browser_service_worker", "/assets/js/offline_bridge_sw_stage7.js")
        .put("storage_policy", "APP_CLIENT uses SQLite; WEB_BROWSER_CLIENT uses IndexedDB/Cache Storage")
        .put("dry_run_only", true)
        .put("actual_delete", false)
        .toString()

    @JavascriptInterface
    fun canaryDryRunPlan(): String = try {
        getJson("/api/offline/canary_dryrun_plan_v8.php").toString()
    } catch (throwable: Exception) {
        JSONObject().put("ok", false).put("error", "canary_plan_failed").put("message", throwable.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
    }

    @JavascriptInterface
    fun runCanaryDryRun(optionsJson: String?): String = try {
        // A null or blank string becomes an empty object here, whereas the methods that use ?:
        // "{}" fail on an empty string.
        val payload = if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        payload.put("client_type", "APP_CLIENT")
        payload.put("device_id", stableDeviceId())
        payload.put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
        // The request sends these flags as 1 and 0, while the bridge's own responses use booleans.
        payload.put("dry_run_only", 1)
        payload.put("actual_delete", 0)
        val remote = postJson("/api/offline/canary_dryrun_execute_v8.php", payload)
        // The report may be nested under "canary_dryrun". If it is not, the whole response is
        // stored as the report.
        val report = remote.optJSONObject("canary_dryrun") ?: remote
        // Without a server report_key, the key is the hash of the report text, so an identical
        // report maps to the same key.
        val reportKey = report.optString("report_key", sha256(report.toString()))
        val runKey = report.optString("run_key", "")
        // The status is taken from run_status, then from the top-level report_status, then
        // defaults to WARN.
        val status = report.optString("run_status", remote.optString("report_status", "WARN"))
        getStore().putCanaryDryRunReport(reportKey, runKey, status, report.toString(), nowIso())
        remote.toString()
    } catch (throwable: Exception) {
        JSONObject().put("ok", false).put("error", "canary_dryrun_failed").put("message", throwable.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
    }

    @JavascriptInterface
    fun latestCanaryDryRunReport(runKey: String?): String = try {
        // A missing run key is sent as an empty string, not omitted.
        val body = JSONObject().put("run_key", runKey ?: "").put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
        postJson("/api/offline/canary_dryrun_report_v8.php", body).toString()
    } catch (throwable: Exception) {
        JSONObject().put("ok", false).put("error", "canary_report_failed").put("message", throwable.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
    }

    @JavascriptInterface
    fun stage1FinalReconcile(optionsJson: String?): String = try {
        val payload = if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        payload.put("client_type", "APP_CLIENT")
        payload.put("device_id", stableDeviceId())
        payload.put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
        payload.put("dry_run_only", 1)
        payload.put("actual_delete", 0)
        val remote = postJson("/api/offline/stage1_final_reconcile_v9.php", payload)
        // The result may be nested under "result". If it is not, the whole response is treated as
        // the report.
        val report = remote.optJSONObject("result") ?: remote
        val reportKey = report.optString("report_key", sha256(report.toString()))
        val runKey = report.optString("run_key", "")
        // This lookup order is the reverse of the canary run: report_status first, then
        // run_status, then WARN, and both are read from the report.
        val status = report.optString("report_status", report.optString("run_status", "WARN"))
        getStore().putStage1FinalReport(reportKey, runKey, status, report.toString(), report.optBoolean("stage1_pass_candidate", false), report.optBoolean("next_stage_design_allowed", false), nowIso())
        remote.toString()
    } catch (throwable: Exception) {
        JSONObject().put("ok", false).put("error", "stage1_final_reconcile_failed").put("message", throwable.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
    }

    @JavascriptInterface
    fun latestStage1FinalReport(runKey: String?): String = try {
        // The run key is URL-encoded into the query string and left out completely when blank.
        val suffix = if (runKey.isNullOrBlank()) "" else "?run_key=" + URLEncoder.encode(runKey, "UTF-8")
        getJson("/api/offline/stage1_final_report_v9.php$suffix").toString()
    } catch (throwable: Exception) {
        JSONObject().put("ok", false).put("error", "stage1_final_report_failed").put("message", throwable.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
    }

    @JavascriptInterface
    fun activationReadinessStatus(): String = try {
        getJson("/api/offline/activation_readiness_status_v9.php").toString()
    } catch (throwable: Exception) {
        JSONObject().put("ok", false).put("error", "activation_readiness_status_failed").put("message", throwable.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
    }


    @JavascriptInterface
    fun stage1CompletionSeal(runKey: String?): String = try {
        val payload = JSONObject()
        // A blank run key is omitted from the body rather than sent as an empty string.
        if (!runKey.isNullOrBlank()) payload.put("run_key", runKey)
        payload.put("client_type", "APP_CLIENT")
        payload.put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
        payload.put("dry_run_only", 1)
        payload.put("actual_delete", 0)
        postJson("/api/offline/stage1_completion_seal_v9.php", payload).toString()
    } catch (throwable: Exception) {
        JSONObject().put("ok", false).put("error", "stage1_completion_seal_failed").put("message", throwable.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
    }


    @JavascriptInterface
    fun stage2CanaryPreflightPlan(): String = try {
        getJson("/api/offline/stage2_canary_preflight_plan_v10.php").toString()
    } catch (throwable: Exception) {
        JSONObject().put("ok", false).put("error", "stage2_canary_preflight_plan_failed").put("message", throwable.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
    }

    /*
     * JavaScript-facing entry points for the stage 2 canary, authority packet,
     * signature quorum, rollback kill switch, real canary readiness and canary
     * scope lock flows. Every request sent from here is marked dry-run only.
     */
    @JavascriptInterface
    fun runStage2CanaryPreflight(optionsJson: String?): String {
        return try {
            // Null or blank options become an empty object. Malformed JSON throws here and is
            // caught below, so JavaScript always gets a JSON string back and never an exception.
            val options = if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
            // These puts overwrite any same-named keys from the caller, so page script cannot
            // change the client type, device id, bridge version or the dry-run flags. The flags go
            // out as 1 and 0, while the error replies below use true and false.
            options.put("client_type", "APP_CLIENT")
            options.put("device_id", stableDeviceId())
            options.put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            options.put("dry_run_only", 1)
            options.put("actual_delete", 0)

            val response = postJson("/api/offline/stage2_canary_preflight_execute_v10.php", options)
            // Falls back to the whole response when the nested object is missing, so a report row
            // is still stored for flat or unexpected replies.
            val preflight = response.optJSONObject("preflight") ?: response
            // The sha256 default is computed even when report_key is present, because Kotlin
            // evaluates arguments first. When report_key is absent, the same serialized body
            // always gives the same key.
            val reportKey = preflight.optString("report_key", sha256(preflight.toString()))
            val runKey = preflight.optString("run_key", "")
            // Status precedence is report_status, then run_status, then BLOCKED.
            val status = preflight.optString("report_status", preflight.optString("run_status", "BLOCKED"))
            // The local store is written before the reply goes back. If this write throws, the
            // caller gets the error JSON even though the server call succeeded.
            getStore().putStage2PreflightReport(
                reportKey,
                runKey,
                status,
                preflight.toString(),
                preflight.optBoolean("ready_for_stage2_design", false),
                preflight.optBoolean("ready_for_real_canary", false),
                nowIso()
            )
            // Returns the full server response, not the unwrapped preflight object.
            response.toString()
        } catch (e: Exception) {
            // Every failure has one shape: ok false, a per-method error code, the exception
            // message or "unknown", and the dry-run flags as booleans.
            JSONObject().put("ok", false).put("error", "stage2_canary_preflight_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun latestStage2CanaryPreflightReport(runKey: String?): String {
        return try {
            // A null or blank key sends no query parameter. Otherwise the key is URL-encoded as
            // UTF-8, so reserved characters cannot split the query string.
            val query = if (runKey.isNullOrBlank()) "" else "?run_key=" + URLEncoder.encode(runKey, "UTF-8")
            getJson("/api/offline/stage2_canary_preflight_report_v10.php$query").toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "stage2_canary_preflight_report_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun stage2CanaryPreflightStatus(): String {
        return try {
            getJson("/api/offline/stage2_canary_preflight_status_v10.php").toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "stage2_canary_preflight_status_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun stage2CanaryBlueprintPlan(): String {
        return try {
            getJson("/api/offline/stage2_canary_blueprint_plan_v11.php").toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "stage2_canary_blueprint_plan_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun createStage2CanaryBlueprint(optionsJson: String?): String {
        return try {
            val options = if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
            options.put("client_type", "APP_CLIENT")
            options.put("device_id", stableDeviceId())
            options.put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            options.put("dry_run_only", 1)
            options.put("actual_delete", 0)
            val response = postJson("/api/offline/stage2_canary_blueprint_create_v11.php", options)
            val blueprint = response.optJSONObject("blueprint") ?: response
            val reportKey = blueprint.optString("report_key", sha256(blueprint.toString()))
            val blueprintKey = blueprint.optString("blueprint_key", "")
            // Status precedence is report_status, then blueprint_status, then BLUEPRINT_BLOCKED.
            val status = blueprint.optString("report_status", blueprint.optString("blueprint_status", "BLUEPRINT_BLOCKED"))
            getStore().putStage2BlueprintReport(
                reportKey,
                blueprintKey,
                status,
                blueprint.toString(),
                blueprint.optBoolean("ready_for_authority_review", false),
                blueprint.optBoolean("ready_for_real_canary", false),
                nowIso()
            )
            response.toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "stage2_canary_blueprint_create_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun latestStage2CanaryBlueprintReport(blueprintKey: String?): String {
        return try {
            val query = if (blueprintKey.isNullOrBlank()) "" else "?blueprint_key=" + URLEncoder.encode(blueprintKey, "UTF-8")
            getJson("/api/offline/stage2_canary_blueprint_report_v11.php$query").toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "stage2_canary_blueprint_report_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun stage2CanaryBlueprintStatus(): String {
        return try {
            getJson("/api/offline/stage2_canary_blueprint_status_v11.php").toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "stage2_canary_blueprint_status_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun stage2AuthorityPacketPlan(): String {
        return try {
            getJson("/api/offline/stage2_authority_packet_plan_v12.php").toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "stage2_authority_packet_plan_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun createStage2AuthorityPacket(optionsJson: String?): String {
        return try {
            val options = if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
            options.put("client_type", "APP_CLIENT")
            options.put("device_id", stableDeviceId())
            options.put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            options.put("dry_run_only", 1)
            options.put("actual_delete", 0)
            val response = postJson("/api/offline/stage2_authority_packet_create_v12.php", options)
            val packet = response.optJSONObject("authority_packet") ?: response
            val reportKey = packet.optString("report_key", sha256(packet.toString()))
            val packetKey = packet.optString("packet_key", "")
            // Status precedence is report_status, then packet_status, then
            // AUTHORITY_PACKET_BLOCKED.
            val status = packet.optString("report_status", packet.optString("packet_status", "AUTHORITY_PACKET_BLOCKED"))
            // The request key is null because a packet creation has none. The same store method
            // also records dry-run arm requests, which do fill it in.
            getStore().putStage2AuthorityReport(
                reportKey,
                packetKey,
                null,
                status,
                packet.toString(),
                packet.optBoolean("ready_for_owner_review", false),
                packet.optBoolean("ready_for_real_arm", false),
                nowIso()
            )
            response.toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "stage2_authority_packet_create_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }


    /**
     * Records a request to arm in dry-run mode only. request_mode is forced to DRYRUN_ONLY along
     * with the usual fixed fields.
     */
    @JavascriptInterface
    fun requestStage2DryrunArm(optionsJson: String?): String {
        return try {
            val options = if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
            options.put("client_type", "APP_CLIENT")
            options.put("device_id", stableDeviceId())
            options.put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            options.put("request_mode", "DRYRUN_ONLY")
            options.put("dry_run_only", 1)
            options.put("actual_delete", 0)
            val response = postJson("/api/offline/stage2_dryrun_arm_request_v12.php", options)
            val arm = response.optJSONObject("dryrun_arm_request") ?: response
            val reportKey = arm.optString("report_key", sha256(arm.toString()))
            val packetKey = arm.optString("packet_key", "")
            val requestKey = arm.optString("request_key", "")
            // With no report_status in the reply, the stored status defaults to
            // DRYRUN_ARM_REQUEST_RECORDED rather than a blocked value.
            val status = arm.optString("report_status", "DRYRUN_ARM_REQUEST_RECORDED")
            // The owner-review flag is always stored as false for arm requests. Only the real-arm
            // flag is taken from the reply, and it defaults to false.
            getStore().putStage2AuthorityReport(
                reportKey,
                packetKey,
                requestKey,
                status,
                arm.toString(),
                false,
                arm.optBoolean("ready_for_real_arm", false),
                nowIso()
            )
            response.toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "stage2_dryrun_arm_request_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun latestStage2AuthorityReport(packetKey: String?): String {
        return try {
            val query = if (packetKey.isNullOrBlank()) "" else "?packet_key=" + URLEncoder.encode(packetKey, "UTF-8")
            getJson("/api/offline/stage2_authority_packet_report_v12.php$query").toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "stage2_authority_report_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun stage2AuthorityPacketStatus(): String {
        return try {
            getJson("/api/offline/stage2_authority_packet_status_v12.php").toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "stage2_authority_status_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun stage2SignatureQuorumPlan(): String {
        return try {
            getJson("/api/offline/stage2_signature_quorum_plan_v13.php").toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "stage2_signature_quorum_plan_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun verifyStage2SignatureQuorum(optionsJson: String?): String {
        return try {
            val options = if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
            options.put("client_type", "APP_CLIENT")
            options.put("device_id", stableDeviceId())
            options.put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            options.put("dry_run_only", 1)
            options.put("actual_delete", 0)
            val response = postJson("/api/offline/stage2_signature_quorum_verify_v13.php", options)
            // The response is unwrapped from signature_quorum_verification. Verification, packet
            // and request keys default to empty strings when absent.
            val vr = response.optJSONObject("signature_quorum_verification") ?: response
            val reportKey = vr.optString("report_key", sha256(vr.toString()))
            val verificationKey = vr.optString("verification_key", "")
            val packetKey = vr.optString("packet_key", "")
            val requestKey = vr.optString("request_key", "")
            // Without report_status the stored status is BLOCKED. Unlike the earlier flows, there
            // is no second status field to fall back to.
            val status = vr.optString("report_status", "BLOCKED")
            getStore().putStage2SignatureQuorumReport(
                reportKey,
                verificationKey,
                packetKey,
                requestKey,
                status,
                vr.toString(),
                vr.optBoolean("ready_for_report_only_review", false),
                vr.optBoolean("ready_for_real_arm", false),
                nowIso()
            )
            response.toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "stage2_signature_quorum_verify_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun latestStage2SignatureQuorumReport(verificationKey: String?): String {
        return try {
            val query = if (verificationKey.isNullOrBlank()) "" else "?verification_key=" + URLEncoder.encode(verificationKey, "UTF-8")
            getJson("/api/offline/stage2_signature_quorum_report_v13.php$query").toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "stage2_signature_quorum_report_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }


    @JavascriptInterface
    fun stage2SignatureQuorumStatus(): String {
        return try {
            getJson("/api/offline/stage2_signature_quorum_status_v13.php").toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "stage2_signature_quorum_status_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

    /**
     * The rollback kill switch, real canary readiness and scope lock entry points pass straight
     * through to httpGet and httpPost. They return whatever string those helpers produce and write
     * nothing to the local store.
     */
    @JavascriptInterface
    fun stage2RollbackKillSwitchPlan(): String {
        return httpGet("/api/offline/stage2_rollback_killswitch_plan_v14.php")
    }

    @JavascriptInterface
    fun verifyStage2RollbackKillSwitch(optionsJson: String): String {
        // optionsJson is handed to httpPost as the raw string, without being parsed here.
        return httpPost("/api/offline/stage2_rollback_killswitch_verify_v14.php", optionsJson)
    }

    @JavascriptInterface
    fun latestStage2RollbackKillSwitchReport(runKey: String): String {
        // A blank run key sends no query parameter. Any other run key is passed through urlEncode
        // before being appended.
        val q = if (runKey.isBlank()) "" else "?run_key=" + urlEncode(runKey)
        return httpGet("/api/offline/stage2_rollback_killswitch_report_v14.php$q")
    }

    @JavascriptInterface
    fun stage2RollbackKillSwitchStatus(): String {
        return httpGet("/api/offline/stage2_rollback_killswitch_status_v14.php")
    }



    @JavascriptInterface
    fun stage2RealCanaryReadinessPlan(): String {
        return httpGet("/api/offline/stage2_real_canary_readiness_plan_v15.php")
    }

    @JavascriptInterface
    fun evaluateStage2RealCanaryReadiness(optionsJson: String): String {
        return httpPost("/api/offline/stage2_real_canary_readiness_evaluate_v15.php", optionsJson)
    }

    @JavascriptInterface
    fun latestStage2RealCanaryReadinessReport(runKey: String): String {
        val q = if (runKey.isBlank()) "" else "?run_key=" + urlEncode(runKey)
        return httpGet("/api/offline/stage2_real_canary_readiness_report_v15.php$q")
    }

    @JavascriptInterface
    fun stage2RealCanaryReadinessStatus(): String {
        return httpGet("/api/offline/stage2_real_canary_readiness_status_v15.php")
    }


    @JavascriptInterface
    fun stage2CanaryScopeLockPlan(): String {
        return httpGet("/api/offline/stage2_canary_scope_lock_plan_v16.php")
    }

    @JavascriptInterface
    fun evaluateStage2CanaryScopeLock(optionsJson: String): String {
        return httpPost("/api/offline/stage2_canary_scope_lock_evaluate_v16.php", optionsJson)
    }

    @JavascriptInterface
    fun latestStage2CanaryScopeLockReport(runKey: String): String {
        val q = if (runKey.isBlank()) "" else "?run_key=" + urlEncode(runKey)
        return httpGet("/api/offline/stage2_canary_scope_lock_report_v16.php$q")
    }

    // The members below hold the
    // JavaScript-facing endpoints for the stage 2 offline reports (v16 to v22), plus the
    // stage 37 and stage 38 status and readiness helpers.
    /**
     * The v16 to v19 read endpoints pass the server body through as is. Network errors follow
     * httpGet's own handling, not the try/catch wrapping used from v20 on.
     */
    @JavascriptInterface
    fun stage2CanaryScopeLockStatus(): String = httpGet("/api/offline/stage2_canary_scope_lock_status_v16.php")


    @JavascriptInterface
    fun stage2CanarySimulationPlan(): String = httpGet("/api/offline/stage2_canary_simulation_plan_v17.php")

    @JavascriptInterface
    fun executeStage2CanarySimulation(optionsJson: String): String {
        // The server body is handed back to JavaScript unchanged. The store write below is only a
        // side copy, and runCatching keeps a non-JSON body or a store failure from changing what
        // the page receives.
        val res = httpPost("/api/offline/stage2_canary_simulation_execute_v17.php", optionsJson)
        runCatching {
            val root = JSONObject(res)
            // Accepts both shapes: a report nested under "canary_simulation", or a report that is
            // itself the root object.
            val report = root.optJSONObject("canary_simulation") ?: root
            // Without a server key, the key is the SHA-256 of the report text, so storing the same
            // report twice yields the same key.
            val rk = report.optString("report_key", sha256(report.toString()))
            val runKey = report.optString("run_key", "")
            // Falls back from report_status to simulation_status, and then to a locked report-only
            // constant when both are absent.
            val status = report.optString("report_status", report.optString("simulation_status", "SIMULATED_REPORT_ONLY_LOCKED"))
            // Missing or non-boolean values count as not verified.
            val zero = report.optBoolean("zero_mutation_verified_report_only", false)
            getStore().putStage2CanarySimulationReport(rk, runKey, status, zero, report.toString(), nowIso())
        }
        return res
    }

    @JavascriptInterface
    fun latestStage2CanarySimulationReport(runKey: String): String {
        // A blank run key omits the query so the server picks its default. Encoding keeps
        // characters such as & or = in the key from adding parameters.
        val q = if (runKey.isBlank()) "" else "?run_key=" + urlEncode(runKey)
        return httpGet("/api/offline/stage2_canary_simulation_report_v17.php" + q)
    }

    @JavascriptInterface
    fun stage2CanarySimulationStatus(): String = httpGet("/api/offline/stage2_canary_simulation_status_v17.php")

    @JavascriptInterface
    fun stage2CanaryReviewPlan(): String = httpGet("/api/offline/stage2_canary_review_plan_v18.php")

    @JavascriptInterface
    fun executeStage2CanaryReview(optionsJson: String): String {
        // Same pattern as the simulation endpoint: the raw response is returned whether or not the
        // local store write succeeds.
        val res = httpPost("/api/offline/stage2_canary_review_execute_v18.php", optionsJson)
        runCatching {
            val root = JSONObject(res)
            val report = root.optJSONObject("canary_review") ?: root
            val rk = report.optString("report_key", sha256(report.toString()))
            val runKey = report.optString("run_key", "")
            val status = report.optString("report_status", "PROMOTION_BLOCKED_REPORT_ONLY")
            // An absent flag is stored as promotion not allowed.
            val allowed = report.optBoolean("promotion_allowed", false)
            getStore().putStage2CanaryReviewReport(rk, runKey, status, allowed, report.toString(), nowIso())
        }
        return res
    }

    @JavascriptInterface
    fun latestStage2CanaryReviewReport(runKey: String): String {
        val q = if (runKey.isBlank()) "" else "?run_key=" + urlEncode(runKey)
        return httpGet("/api/offline/stage2_canary_review_report_v18.php" + q)
    }

    @JavascriptInterface
    fun stage2CanaryReviewStatus(): String = httpGet("/api/offline/stage2_canary_review_status_v18.php")


    


    @JavascriptInterface
    fun stage2PromotionPrearmDossierPlan(): String {
        return httpGet("/api/offline/stage2_promotion_prearm_dossier_plan_v19.php")
    }

    @JavascriptInterface
    fun createStage2PromotionPrearmDossier(optionsJson: String?): String {
        val res = httpPost("/api/offline/stage2_promotion_prearm_dossier_create_v19.php", optionsJson)
        runCatching {
            val root = JSONObject(res)
            val report = root.optJSONObject("prearm_dossier") ?: root
            // Unlike the v17 and v18 reports, the fallback key is time-based. Identical responses
            // stored at different milliseconds get distinct keys.
            val rk = report.optString("report_key", "stage19_${System.currentTimeMillis()}")
            val runKey = report.optString("run_key", "")
            val status = report.optString("report_status", report.optString("dossier_status", "PREARM_DOSSIER_REPORT_ONLY"))
            getStore().putStage2PrearmDossierReport(rk, runKey, status, report.toString(), nowIso())
        }
        return res
    }

    @JavascriptInterface
    fun latestStage2PromotionPrearmDossierReport(runKey: String?): String {
        // Null is treated like blank here, and the key is encoded as UTF-8 directly.
        val q = if (runKey.isNullOrBlank()) "" else "?run_key=" + URLEncoder.encode(runKey, "UTF-8")
        return httpGet("/api/offline/stage2_promotion_prearm_dossier_report_v19.php" + q)
    }

    @JavascriptInterface
    fun stage2PromotionPrearmDossierStatus(): String {
        return httpGet("/api/offline/stage2_promotion_prearm_dossier_status_v19.php")
    }


    @JavascriptInterface
    fun stage2FinalNoGoFreezePlan(): String {
        // From v20 on, every call goes through postJson inside try/catch. JavaScript then always
        // gets a JSON string, either the server reply or {"ok":false,"error":...}, and never an
        // exception across the bridge.
        return try {
            postJson("/api/offline/stage2_final_nogo_freeze_plan_v20.php", JSONObject().put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")).toString()
        } catch (ex: Exception) {
            // When the exception has no message, a stage-specific code stands in so the page can
            // still tell which call failed.
            JSONObject().put("ok", false).put("error", ex.message ?: "stage20_plan_failed").toString()
        }
    }

    @JavascriptInterface
    fun createStage2FinalNoGoFreeze(optionsJson: String?): String {
        return try {
            // A null options string becomes an empty object. Malformed JSON throws and is reported
            // as ok=false. put overwrites any bridge_version or app_version the caller supplied.
            val payload = JSONObject(optionsJson ?: "{}").put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1").put("app_version", "689.0-driver-native-presence-r1")
            postJson("/api/offline/stage2_final_nogo_freeze_create_v20.php", payload).toString()
        } catch (ex: Exception) {
            JSONObject().put("ok", false).put("error", ex.message ?: "stage20_create_failed").toString()
        }
    }

    @JavascriptInterface
    fun latestStage2FinalNoGoFreezeReport(runKey: String?): String {
        return try {
            // A null run key is sent as an empty string instead of being left out.
            postJson("/api/offline/stage2_final_nogo_freeze_report_v20.php", JSONObject().put("run_key", runKey ?: "").put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")).toString()
        } catch (ex: Exception) {
            JSONObject().put("ok", false).put("error", ex.message ?: "stage20_report_failed").toString()
        }
    }

    @JavascriptInterface
    fun stage2FinalNoGoFreezeStatus(): String {
        return try {
            postJson("/api/offline/stage2_final_nogo_freeze_status_v20.php", JSONObject().put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")).toString()
        } catch (ex: Exception) {
            JSONObject().put("ok", false).put("error", ex.message ?: "stage20_status_failed").toString()
        }
    }


    @JavascriptInterface
    fun stage2OperatorHandoffPlan(): String {
        return try {
            postJson("/api/offline/stage2_operator_handoff_plan_v21.php", JSONObject().put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")).toString()
        } catch (ex: Exception) {
            JSONObject().put("ok", false).put("error", ex.message ?: "stage21_plan_failed").toString()
        }
    }

    @JavascriptInterface
    fun createStage2OperatorHandoffInventory(optionsJson: String?): String {
        return try {
            // Same payload rules as the v20 create call: null means {}, and both version fields
            // are always set by the bridge.
            val payload = JSONObject(optionsJson ?: "{}").put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1").put("app_version", "689.0-driver-native-presence-r1")
            postJson("/api/offline/stage2_operator_handoff_inventory_v21.php", payload).toString()
        } catch (ex: Exception) {
            JSONObject().put("ok", false).put("error", ex.message ?: "stage21_inventory_failed").toString()
        }
    }

    @JavascriptInterface
    fun acknowledgeStage2OperatorHandoff(optionsJson: String?): String {
        return try {
            // Same payload rules as the v20 create call.
            val payload = JSONObject(optionsJson ?: "{}").put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1").put("app_version", "689.0-driver-native-presence-r1")
            postJson("/api/offline/stage2_operator_handoff_acknowledge_v21.php", payload).toString()
        } catch (ex: Exception) {
            JSONObject().put("ok", false).put("error", ex.message ?: "stage21_ack_failed").toString()
        }
    }

    @JavascriptInterface
    fun latestStage2OperatorHandoffReport(runKey: String?): String {
        return try {
            // Same run-key rule as the v20 report call: null is sent as an empty string.
            postJson("/api/offline/stage2_operator_handoff_report_v21.php", JSONObject().put("run_key", runKey ?: "").put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")).toString()
        } catch (ex: Exception) {
            JSONObject().put("ok", false).put("error", ex.message ?: "stage21_report_failed").toString()
        }
    }

    @JavascriptInterface
    fun stage2OperatorHandoffStatus(): String {
        return try {
            postJson("/api/offline/stage2_operator_handoff_status_v21.php", JSONObject().put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")).toString()
        } catch (ex: Exception) {
            JSONObject().put("ok", false).put("error", ex.message ?: "stage21_status_failed").toString()
        }
    }


    @JavascriptInterface
    fun stage2OwnerDecisionPacketPlan(): String {
        return try {
            postJson("/api/offline/stage2_owner_decision_packet_plan_v22.php", JSONObject().put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")).toString()
        } catch (ex: Exception) {
            JSONObject().put("ok", false).put("error", ex.message ?: "stage22_plan_failed").toString()
        }
    }

    @JavascriptInterface
    fun createStage2OwnerDecisionPacket(optionsJson: String?): String {
        return try {
            // Same payload rules as the v20 create call.
            val payload = JSONObject(optionsJson ?: "{}").put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1").put("app_version", "689.0-driver-native-presence-r1")
            postJson("/api/offline/stage2_owner_decision_packet_create_v22.php", payload).toString()
        } catch (ex: Exception) {
            JSONObject().put("ok", false).put("error", ex.message ?: "stage22_create_failed").toString()
        }
    }

    @JavascriptInterface
    fun recordStage2OwnerDecision(optionsJson: String?): String {
        return try {
            // Same payload rules as the v20 create call.
            val payload = JSONObject(optionsJson ?: "{}").put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1").put("app_version", "689.0-driver-native-presence-r1")
            postJson("/api/offline/stage2_owner_decision_record_v22.php", payload).toString()
        } catch (ex: Exception) {
            JSONObject().put("ok", false).put("error", ex.message ?: "stage22_decision_failed").toString()
        }
    }

    @JavascriptInterface
    fun latestStage2OwnerDecisionPacketReport(runKey: String?): String {
        return try {
            // Same run-key rule as the v20 report call: null is sent as an empty string.
            postJson("/api/offline/stage2_owner_decision_packet_report_v22.php", JSONObject().put("run_key", runKey ?: "").put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")).toString()
        } catch (ex: Exception) {
            JSONObject().put("ok", false).put("error", ex.message ?: "stage22_report_failed").toString()
        }
    }

    @JavascriptInterface
    fun stage2OwnerDecisionPacketStatus(): String {
        return try {
            postJson("/api/offline/stage2_owner_decision_packet_status_v22.php", JSONObject().put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")).toString()
        } catch (ex: Exception) {
            JSONObject().put("ok", false).put("error", ex.message ?: "stage22_status_failed").toString()
        }
    }
    
    @JavascriptInterface
    fun initExternalEvidenceAttestationV37(): String {
        // Built locally with no network call, so it always succeeds. Every gate flag is fixed: dry
        // run and report only, no delete, and release not allowed.
        return JSONObject().apply { put("ok", true); put("version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"); put("stage", "37"); put("runtime_state", "LOCKED/OFF"); put("dry_run_only", true); put("report_only", true); put("actual_delete", false); put("release_go_allowed", false); put("release_gate_status", "NO_GO_UNTIL_EXTERNAL_EVIDENCE_ATTESTED_AND_OWNER_REVIEWED") }.toString()
    }

    @JavascriptInterface
    fun externalEvidenceAttestationStatusV37(optionsJson: String?): String {
        return httpGet("/api/offline/external_evidence_attestation_status_v37.php")
    }

    /**
     * Posts to the same endpoint as reportExternalEvidenceAttestationV37.
     */
    @JavascriptInterface
    fun createExternalEvidenceAttestationV37(optionsJson: String?): String {
        return httpPost("/api/offline/external_evidence_attestation_report_v37.php", optionsJson)
    }

    /**
     * Reads the same status endpoint as externalEvidenceAttestationStatusV37.
     */
    @JavascriptInterface
    fun listExternalEvidenceAttestationsV37(optionsJson: String?): String {
        return httpGet("/api/offline/external_evidence_attestation_status_v37.php")
    }

    @JavascriptInterface
    fun recordReleaseNoGoV37(optionsJson: String?): String {
        return httpPost("/api/offline/release_no_go_report_v37.php", optionsJson)
    }

    @JavascriptInterface
    fun reportExternalEvidenceAttestationV37(optionsJson: String?): String {
        return httpPost("/api/offline/external_evidence_attestation_report_v37.php", optionsJson)
    }

    @JavascriptInterface
    fun initPreRealCanaryReadinessDossierV38(): String {
        // Local constant like the v37 init: real canary and owner go both stay false, whatever the
        // server state.
        return JSONObject().apply { put("ok", true); put("version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"); put("stage", "38"); put("runtime_state", "LOCKED/OFF"); put("dry_run_only", true); put("report_only", true); put("actual_delete", false); put("real_canary_allowed", false); put("owner_go_for_execution", false); put("readiness_gate_status", "NO_GO_UNTIL_OWNER_APPROVAL_AND_EXTERNAL_EVIDENCE_REVIEW") }.toString()
    }

    @JavascriptInterface
    fun preRealCanaryReadinessStatusV38(optionsJson: String?): String {
        return httpGet("/api/offline/pre_real_canary_readiness_status_v38.php")
    }

    // The members below hold the JavaScript bridge
    // entry points for the stage 38 to stage 42 readiness, authorization, activation and retention
    // evidence calls. The init calls return a fixed locked-state JSON, the status and list calls fetch a
    // report over HTTP, and the create and record calls post a report and also write a record to the local store.
    @JavascriptInterface
    fun createPreRealCanaryReadinessDossierV38(optionsJson: String?): String {
        // The post is sent before the options are parsed. The server therefore gets the raw text
        // even when it is null or not valid JSON, and its reply is returned whatever happens to
        // the local write below.
        val out = httpPost("/api/offline/pre_real_canary_readiness_report_v38.php", optionsJson)
        // The try covers both parsing and the store write. Because it catches Throwable, it also
        // swallows Errors, so nothing from either step reaches the JavaScript caller.
        try {
            // A null argument is treated as an empty object. Malformed text throws here, which
            // skips only the local record.
            val obj = JSONObject(optionsJson ?: "{}")
            // The fallback key hashes the re-serialized object, not the raw argument. Inputs that
            // differ only in whitespace get the same key, and every call with no fields shares one
            // key.
            val fallbackKey = "stage38_" + sha256(obj.toString())
            val dossierKey = obj.optString("dossier_key", fallbackKey)
            val reportKey = obj.optString("report_key", "")
            // optJSONArray returns null when the field is absent or is not an array, so a string
            // or number in this field is stored as "[]".
            val missingJson = obj.optJSONArray("missing_required_items")?.toString() ?: "[]"
            getStore().putPreRealCanaryReadinessDossierV38(
                dossierKey,
                reportKey,
                obj.optString("device_id", ""),
                obj.optString("client_type", "APP_CLIENT"),
                obj.optString("app_version", "689.0-driver-native-presence-r1"),
                obj.optString("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"),
                obj.optString("readiness_status", "NO_GO_PENDING_EVIDENCE"),
                missingJson,
                obj.toString(),
                nowIso()
            )
        } catch (e: Throwable) {
            // Local dossier persistence failures are ignored; the server response is still returned.
        }
        return out
    }

    /**
     * The options are not sent. The same endpoint serves every caller no matter what it passes.
     */
    @JavascriptInterface
    fun listPreRealCanaryReadinessDossiersV38(optionsJson: String?): String =
        httpGet("/api/offline/pre_real_canary_readiness_status_v38.php")

    @JavascriptInterface
    fun recordOwnerApprovalBlockerV38(optionsJson: String?): String {
        // Unlike the create calls, this one tries the local record first. The post always follows,
        // even when parsing or the store write fails.
        try {
            val obj = JSONObject(optionsJson ?: "{}")
            // Without a blocker_key, identical options always produce the same key.
            val blockerKey = obj.optString("blocker_key", "stage38_blocker_" + sha256(obj.toString()))
            getStore().putOwnerApprovalBlockerV38(
                blockerKey,
                obj.optString("reason", "OWNER_GO_NOT_ISSUED"),
                obj.toString(),
                nowIso()
            )
        } catch (e: Throwable) {
            // Owner blocker record failures are ignored; the report is still posted.
        }
        // The raw argument is posted, not the parsed object, so a null or malformed argument is
        // forwarded as given.
        return httpPost("/api/offline/owner_approval_blocker_report_v38.php", optionsJson)
    }

    /**
     * This uses the same endpoint as the create call but writes no local record, so a report sent
     * this way is never stored on the device.
     */
    @JavascriptInterface
    fun reportPreRealCanaryReadinessDossierV38(optionsJson: String?): String =
        httpPost("/api/offline/pre_real_canary_readiness_report_v38.php", optionsJson)

    @JavascriptInterface
    fun initRealCanaryAuthorizationPreflightLockV39(): String =
        JSONObject().apply {
            put("ok", true)
            put("version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            put("stage", "39")
            put("runtime_state", "LOCKED/OFF")
            put("dry_run_only", true)
            put("report_only", true)
            put("actual_delete", false)
            put("server_delete_allowed", false)
            put("production_delete_allowed", false)
            put("real_canary_allowed", false)
            put("real_arm_token_issued", false)
            put("owner_go_for_execution", false)
            put("owner_approval_accepted", false)
            put("authorization_gate_status", "NO_GO_UNTIL_SIGNED_OWNER_PACKET_REAL_CANARY_PROJECT_OPENED")
        }.toString()

    @JavascriptInterface
    fun realCanaryAuthorizationPreflightStatusV39(optionsJson: String?): String =
        httpGet("/api/offline/real_canary_authorization_preflight_status_v39.php")

    @JavascriptInterface
    fun createRealCanaryAuthorizationPreflightLockV39(optionsJson: String?): String {
        // The ordering matches stage 38: post first, then a local write whose failure never
        // changes the returned reply.
        val out = httpPost("/api/offline/real_canary_authorization_preflight_report_v39.php", optionsJson)
        try {
            val obj = JSONObject(optionsJson ?: "{}")
            val fallbackKey = "stage39_lock_" + sha256(obj.toString())
            val lockKey = obj.optString("lock_key", fallbackKey)
            val reportKey = obj.optString("report_key", "")
            // Each array falls back to "[]" on its own, so a missing required list does not clear
            // the missing list, and the reverse holds too.
            val requiredJson = obj.optJSONArray("required_items")?.toString() ?: "[]"
            val missingJson = obj.optJSONArray("missing_required_items")?.toString() ?: "[]"
            getStore().putRealCanaryAuthorizationPreflightLockV39(
                lockKey,
                reportKey,
                obj.optString("device_id", ""),
                obj.optString("client_type", "APP_CLIENT"),
                obj.optString("app_version", "689.0-driver-native-presence-r1"),
                obj.optString("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"),
                obj.optString("lock_status", "NO_GO_LOCKED"),
                obj.optString("authorization_status", "NOT_AUTHORIZED"),
                requiredJson,
                missingJson,
                obj.toString(),
                nowIso()
            )
        } catch (e: Throwable) {
            // Local preflight lock persistence failures are ignored; the server response is still returned.
        }
        return out
    }

    @JavascriptInterface
    fun listRealCanaryAuthorizationPreflightLocksV39(optionsJson: String?): String =
        httpGet("/api/offline/real_canary_authorization_preflight_status_v39.php")

    @JavascriptInterface
    fun recordRealCanaryAuthorizationAttemptBlockV39(optionsJson: String?): String {
        try {
            val obj = JSONObject(optionsJson ?: "{}")
            // lock_key defaults to empty, so an attempt block is tied to a lock only when the
            // caller names one.
            val attemptKey = obj.optString("attempt_key", "stage39_attempt_block_" + sha256(obj.toString()))
            getStore().putRealCanaryAuthorizationAttemptBlockV39(
                attemptKey,
                obj.optString("lock_key", ""),
                obj.optString("reason", "REAL_CANARY_AUTHORIZATION_NOT_GRANTED"),
                obj.toString(),
                nowIso()
            )
        } catch (e: Throwable) {
            // Attempt blocker record failures are ignored; the report is still posted.
        }
        // This post runs whether or not the attempt block above was stored.
        return httpPost("/api/offline/real_canary_authorization_attempt_block_report_v39.php", optionsJson)
    }

    @JavascriptInterface
    fun reportRealCanaryAuthorizationPreflightLockV39(optionsJson: String?): String =
        httpPost("/api/offline/real_canary_authorization_preflight_report_v39.php", optionsJson)

    @JavascriptInterface
    fun initProductionActivationImpossibilityProofV40(): String =
        JSONObject().apply {
            // Stage 40 adds release flags to the stage 39 set. All of them are fixed false, so
            // this call cannot report an allowed release.
            put("ok", true)
            put("version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            put("stage", "40")
            put("activation_status", "IMPOSSIBLE_UNTIL_EXTERNAL_EVIDENCE_AND_OWNER_PROJECT")
            put("release_freeze_status", "ACTIVE_NO_GO")
            put("runtime_state", "LOCKED/OFF")
            put("dry_run_only", true)
            put("report_only", true)
            put("actual_delete", false)
            put("server_delete_allowed", false)
            put("production_delete_allowed", false)
            put("real_canary_allowed", false)
            put("real_arm_token_issued", false)
            put("owner_go_for_execution", false)
            put("owner_approval_accepted", false)
            put("production_release_allowed", false)
            put("release_go_allowed", false)
        }.toString()

    @JavascriptInterface
    fun productionActivationImpossibilityStatusV40(optionsJson: String?): String =
        httpGet("/api/offline/production_activation_impossibility_status_v40.php")

    @JavascriptInterface
    fun createProductionActivationImpossibilityProofV40(optionsJson: String?): String {
        val out = httpPost("/api/offline/production_activation_impossibility_report_v40.php", optionsJson)
        try {
            val obj = JSONObject(optionsJson ?: "{}")
            // Without a proof_key, repeating the same options reuses one proof key.
            val fallbackKey = "stage40_activation_impossible_" + sha256(obj.toString())
            val proofKey = obj.optString("proof_key", fallbackKey)
            val reportKey = obj.optString("report_key", "")
            // impossibility_reasons and missing_required_items are stored as separate JSON array
            // strings, each "[]" when absent or not an array.
            val reasonsJson = obj.optJSONArray("impossibility_reasons")?.toString() ?: "[]"
            val missingJson = obj.optJSONArray("missing_required_items")?.toString() ?: "[]"
            getStore().putProductionActivationImpossibilityProofV40(
                proofKey,
                reportKey,
                obj.optString("device_id", ""),
                obj.optString("client_type", "APP_CLIENT"),
                obj.optString("app_version", "689.0-driver-native-presence-r1"),
                obj.optString("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"),
                obj.optString("proof_status", "PRODUCTION_ACTIVATION_IMPOSSIBLE"),
                obj.optString("freeze_status", "RELEASE_FREEZE_ACTIVE"),
                reasonsJson,
                missingJson,
                obj.toString(),
                nowIso()
            )
        } catch (e: Throwable) {
            // Local proof persistence failures are ignored; the server response is still returned.
        }
        return out
    }

    @JavascriptInterface
    fun listProductionActivationImpossibilityProofsV40(optionsJson: String?): String =
        httpGet("/api/offline/production_activation_impossibility_status_v40.php")

    @JavascriptInterface
    fun recordReleaseFreezeV40(optionsJson: String?): String {
        try {
            val obj = JSONObject(optionsJson ?: "{}")
            // The freeze is linked to a proof only when proof_key is given, and otherwise the link
            // is an empty string.
            val freezeKey = obj.optString("freeze_key", "stage40_release_freeze_" + sha256(obj.toString()))
            getStore().putReleaseFreezeV40(
                freezeKey,
                obj.optString("proof_key", ""),
                obj.optString("reason", "PRODUCTION_ACTIVATION_IMPOSSIBILITY_PROOF_ACTIVE"),
                obj.toString(),
                nowIso()
            )
        } catch (e: Throwable) {
            // Release freeze record failures are ignored; the report is still posted.
        }
        // This post runs even when the freeze record above failed.
        return httpPost("/api/offline/release_freeze_report_v40.php", optionsJson)
    }

    @JavascriptInterface
    fun reportProductionActivationImpossibilityProofV40(optionsJson: String?): String =
        httpPost("/api/offline/production_activation_impossibility_report_v40.php", optionsJson)

    @JavascriptInterface
    fun initReleaseFreezeAuditV41(): String =
        JSONObject().apply {
            // The fields match stage 40 except for the activation status. The flags are again
            // fixed rather than read from the server.
            put("ok", true)
            put("version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            put("stage", "41")
            put("activation_status", "NOOP_IMMUTABLE_BLOCKED_BY_RELEASE_FREEZE_AUDIT")
            put("release_freeze_status", "ACTIVE_NO_GO")
            put("runtime_state", "LOCKED/OFF")
            put("dry_run_only", true)
            put("report_only", true)
            put("actual_delete", false)
            put("server_delete_allowed", false)
            put("production_delete_allowed", false)
            put("real_canary_allowed", false)
            put("real_arm_token_issued", false)
            put("owner_go_for_execution", false)
            put("owner_approval_accepted", false)
            put("production_release_allowed", false)
            put("release_go_allowed", false)
        }.toString()

    @JavascriptInterface
    fun releaseFreezeAuditStatusV41(optionsJson: String?): String =
        httpGet("/api/offline/release_freeze_audit_status_v41.php")

    @JavascriptInterface
    fun createReleaseFreezeAuditV41(optionsJson: String?): String {
        val out = httpPost("/api/offline/release_freeze_audit_report_v41.php", optionsJson)
        try {
            val obj = JSONObject(optionsJson ?: "{}")
            val fallbackKey = "stage41_release_freeze_audit_" + sha256(obj.toString())
            val auditKey = obj.optString("audit_key", fallbackKey)
            // Only no_go_reasons is kept as an array. This stage stores no missing-items list.
            val reasonsJson = obj.optJSONArray("no_go_reasons")?.toString() ?: "[]"
            getStore().putReleaseFreezeAuditV41(
                auditKey,
                obj.optString("report_key", ""),
                obj.optString("proof_key", ""),
                obj.optString("device_id", stableDeviceId()),
                obj.optString("client_type", "APP_CLIENT"),
                obj.optString("app_version", "689.0-driver-native-presence-r1"),
                obj.optString("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"),
                reasonsJson,
                obj.toString(),
                nowIso()
            )
        } catch (e: Throwable) {
            // Local audit persistence failures are ignored; the server response is still returned.
        }
        return out
    }

    @JavascriptInterface
    fun listReleaseFreezeAuditsV41(optionsJson: String?): String =
        httpGet("/api/offline/release_freeze_audit_status_v41.php")

    @JavascriptInterface
    fun recordImmutableNoopActivationV41(optionsJson: String?): String {
        try {
            val obj = JSONObject(optionsJson ?: "{}")
            // Without a noop_key, identical attempts map to a single key.
            val noopKey = obj.optString("noop_key", "stage41_immutable_noop_" + sha256(obj.toString()))
            getStore().putImmutableNoopActivationV41(
                noopKey,
                obj.optString("audit_key", ""),
                obj.optString("attempted_action", "UNKNOWN_ACTIVATION_ATTEMPT"),
                obj.toString(),
                nowIso()
            )
        } catch (e: Throwable) {
            // NOOP activation record failures are ignored; the report is still posted.
        }
        // The report is posted after the local record attempt, whatever its outcome.
        return httpPost("/api/offline/immutable_noop_activation_report_v41.php", optionsJson)
    }

    @JavascriptInterface
    fun reportReleaseFreezeAuditV41(optionsJson: String?): String =
        httpPost("/api/offline/release_freeze_audit_report_v41.php", optionsJson)

    @JavascriptInterface
    fun initLongHorizonRetentionExportEvidenceV42(): String =
        JSONObject().apply {
            // This stage describes a local-only retention and export scope alongside the same
            // fixed false flags as the earlier stages.
            put("ok", true)
            put("version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            put("stage", "42")
            put("retention_scope", "APP_LOCAL_ONLY")
            put("export_scope", "USER_INITIATED_LOCAL_EXPORT_ONLY")
            put("server_storage_status", "SERVER_STORAGE_NOT_AUTHORIZED_BY_STAGE42")
            put("activation_status", "NO_GO_RELEASE_FREEZE_ACTIVE")
            put("runtime_state", "LOCKED/OFF")
            put("dry_run_only", true)
            put("report_only", true)
            put("actual_delete", false)
            put("server_delete_allowed", false)
            put("production_delete_allowed", false)
            put("real_canary_allowed", false)
            put("real_arm_token_issued", false)
            put("owner_go_for_execution", false)
            put("owner_approval_accepted", false)
            put("production_release_allowed", false)
            put("release_go_allowed", false)
        }.toString()

    @JavascriptInterface
    fun longHorizonRetentionExportEvidenceStatusV42(optionsJson: String?): String =
        httpGet("/api/offline/long_horizon_retention_export_status_v42.php")

    @JavascriptInterface
    fun createLongHorizonRetentionExportEvidenceV42(optionsJson: String?): String {
        // Post first, then the local write, as in the earlier create calls. The store call takes
        // no array fields here, so only the full serialized object keeps any lists the caller
        // sent.
        val out = httpPost("/api/offline/long_horizon_retention_export_report_v42.php", optionsJson)
        try {
            val obj = JSONObject(optionsJson ?: "{}")
            val fallbackKey = "stage42_retention_export_" + sha256(obj.toString())
            val evidenceKey = obj.optString("evidence_key", fallbackKey)
            getStore().putLongHorizonRetentionExportEvidenceV42(
                evidenceKey,
                obj.optString("report_key", ""),
                obj.optString("audit_key", ""),
                obj.optString("device_id", stableDeviceId()),
                obj.optString("client_type", "APP_CLIENT"),
                obj.optString("app_version", "689.0-driver-native-presence-r1"),
                obj.optString("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"),
                obj.toString(),
                nowIso()
            )
        } catch (e: Throwable) {
            // Local retention/export evidence persistence failures are ignored; the server response is still returned.
        }
        return out
    }

    // The members below hold the bridge
    // endpoints for the stage 42 to 45 export, restore, integrity and observability records,
    // plus the stage 46 admin review handoff.
    @JavascriptInterface
    fun listLongHorizonRetentionExportEvidenceV42(optionsJson: String?): String =
        httpGet("/api/offline/long_horizon_retention_export_status_v42.php")


    @JavascriptInterface
    fun recordUserDataExportRequestV42(optionsJson: String?): String {
        // Local recording is best-effort; the report is sent either way.
        try {
            // A null optionsJson parses as an empty object. Malformed JSON throws here and skips
            // only the local write; the server still receives the raw optionsJson unchanged.
            val o = JSONObject(optionsJson ?: "{}")
            // The fallback key hashes the re-serialised payload, so an identical payload sent
            // again without export_key gets the same key. The sha256 runs even when export_key is
            // present, because the default argument is evaluated first.
            val key = o.optString("export_key", "stage42_user_export_" + sha256(o.toString()))
            // optJSONArray returns null when export_manifest is missing or not an array. In that
            // case the whole payload is stored as the manifest. stableDeviceId() is called even
            // when device_id is supplied.
            getStore().putUserDataExportRequestV42(key, o.optString("evidence_key", ""), o.optString("requester_client_id", ""), o.optString("device_id", stableDeviceId()), o.optString("export_type", "LOCAL_USER_DATA_EXPORT_REQUEST"), o.optJSONArray("export_manifest")?.toString() ?: o.toString(), o.optString("export_hash", ""), nowIso())
        } catch (e: Throwable) {}
        return httpPost("/api/offline/user_data_export_request_report_v42.php", optionsJson)
    }


    @JavascriptInterface
    fun recordServerStorageDisabledVerificationV42(optionsJson: String?): String {
        // The local write runs before the post, so a row can exist even if the report call then
        // throws.
        try {
            val o = JSONObject(optionsJson ?: "{}")
            val key = o.optString("verification_key", "stage42_storage_disabled_" + sha256(o.toString()))
            getStore().putServerStorageDisabledVerificationV42(key, o.optString("evidence_key", ""), o.optString("module_scope", "OFFLINE_BUSINESS"), o.toString(), nowIso())
        } catch (e: Throwable) {}
        return httpPost("/api/offline/server_storage_disabled_verification_report_v42.php", optionsJson)
    }


    @JavascriptInterface
    fun reportLongHorizonRetentionExportEvidenceV42(optionsJson: String?): String =
        httpPost("/api/offline/long_horizon_retention_export_report_v42.php", optionsJson)


    @JavascriptInterface
    fun initDisasterRecoveryExportRestoreEvidenceV43(): String = getStore().stage43StatusJson().toString()


    @JavascriptInterface
    fun disasterRecoveryExportRestoreStatusV43(optionsJson: String?): String =
        httpGet("/api/offline/disaster_recovery_export_restore_status_v43.php")


    @JavascriptInterface
    fun createDisasterRecoveryExportRestoreEvidenceV43(optionsJson: String?): String {
        // The report is posted before anything is stored, so if httpPost throws, no local row is
        // written. A local write failure never changes the returned server response.
        val res = httpPost("/api/offline/disaster_recovery_export_restore_report_v43.php", optionsJson)
        try {
            val o = JSONObject(optionsJson ?: "{}")
            val key = o.optString("evidence_key", "stage43_dr_evidence_" + sha256(o.toString()))
            // Each manifest prefers a JSON array and falls back to its *_manifest_json string, or
            // "" when both are missing. The version defaults are stored only when the payload
            // omits those fields.
            getStore().putDisasterRecoveryExportRestoreEvidenceV43(key, o.optString("recovery_key", ""), o.optString("device_id", stableDeviceId()), o.optString("client_id", ""), o.optString("client_type", "APP_CLIENT"), o.optString("app_version", "689.0-driver-native-presence-r1"), o.optString("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"), o.optJSONArray("export_manifest")?.toString() ?: o.optString("export_manifest_json", ""), o.optJSONArray("restore_manifest")?.toString() ?: o.optString("restore_manifest_json", ""), o.optString("export_hash", ""), o.optString("restore_hash", ""), o.toString(), nowIso())
        } catch (e: Throwable) {}
        return res
    }


    @JavascriptInterface
    fun listDisasterRecoveryExportRestoreEvidenceV43(optionsJson: String?): String =
        httpGet("/api/offline/disaster_recovery_export_restore_status_v43.php")


    @JavascriptInterface
    fun recordDisasterRecoveryRestoreDrillV43(optionsJson: String?): String {
        try {
            val o = JSONObject(optionsJson ?: "{}")
            val key = o.optString("drill_key", "stage43_restore_drill_" + sha256(o.toString()))
            getStore().putDisasterRecoveryRestoreDrillV43(key, o.optString("evidence_key", ""), o.optString("device_id", stableDeviceId()), o.optString("drill_type", "LOCAL_EXPORT_RESTORE_DRILL"), o.optString("source_snapshot_hash", ""), o.optString("restored_snapshot_hash", ""), o.toString(), nowIso())
        } catch (e: Throwable) {}
        return httpPost("/api/offline/disaster_recovery_restore_drill_report_v43.php", optionsJson)
    }


    @JavascriptInterface
    fun recordDataPortabilityManifestV43(optionsJson: String?): String {
        try {
            val o = JSONObject(optionsJson ?: "{}")
            val key = o.optString("manifest_key", "stage43_data_portability_" + sha256(o.toString()))
            getStore().putDataPortabilityManifestV43(key, o.optString("evidence_key", ""), o.optString("device_id", stableDeviceId()), o.optString("manifest_type", "LOCAL_DATA_PORTABILITY_MANIFEST"), o.optJSONArray("manifest")?.toString() ?: o.toString(), o.optString("manifest_hash", ""), nowIso())
        } catch (e: Throwable) {}
        return httpPost("/api/offline/data_portability_manifest_report_v43.php", optionsJson)
    }


    @JavascriptInterface
    fun reportDisasterRecoveryExportRestoreEvidenceV43(optionsJson: String?): String =
        httpPost("/api/offline/disaster_recovery_export_restore_report_v43.php", optionsJson)


    @JavascriptInterface
    fun initIntegritySelftestSchemaDriftAuditV44(): String = getStore().stage44StatusJson().toString()


    @JavascriptInterface
    fun integritySelftestSchemaDriftStatusV44(optionsJson: String?): String =
        httpGet("/api/offline/integrity_selftest_schema_drift_status_v44.php")


    @JavascriptInterface
    fun createIntegritySelftestSchemaDriftAuditV44(optionsJson: String?): String {
        // This posts to the same endpoint as reportIntegritySelftestSchemaDriftAuditV44; the only
        // difference is the local audit row written afterwards.
        val res = httpPost("/api/offline/integrity_selftest_schema_drift_report_v44.php", optionsJson)
        try {
            val o = JSONObject(optionsJson ?: "{}")
            val key = o.optString("audit_key", "stage44_integrity_audit_" + sha256(o.toString()))
            // optInt yields 0 for missing or non-numeric counts. Numeric strings such as "3" are
            // coerced to 3.
            getStore().putIntegritySelftestSchemaDriftAuditV44(key, o.optString("device_id", stableDeviceId()), o.optString("client_id", ""), o.optString("app_version", "689.0-driver-native-presence-r1"), o.optString("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"), o.optString("app_schema_hash", ""), o.optString("system_sql_hash", ""), o.optString("bridge_method_hash", ""), o.optInt("local_table_count", 0), o.optInt("expected_table_count", 0), o.optInt("drift_count", 0), o.toString(), nowIso())
        } catch (e: Throwable) {}
        // Returns the server response captured before the local write, whatever happened to that
        // write.
        return res
    }


    @JavascriptInterface
    fun listIntegritySelftestSchemaDriftAuditsV44(optionsJson: String?): String =
        httpGet("/api/offline/integrity_selftest_schema_drift_status_v44.php")


    @JavascriptInterface
    fun recordIntegritySelftestSchemaDriftItemV44(optionsJson: String?): String {
        try {
            val o = JSONObject(optionsJson ?: "{}")
            val key = o.optString("item_key", "stage44_drift_item_" + sha256(o.toString()))
            // When the payload omits drift_status and severity, the item is recorded as
            // report-only with INFO severity.
            getStore().putIntegritySelftestSchemaDriftItemV44(key, o.optString("audit_key", ""), o.optString("item_scope", "LOCAL_SCHEMA"), o.optString("item_name", ""), o.optString("expected_state", ""), o.optString("actual_state", ""), o.optString("drift_status", "NO_RUNTIME_ACTION_REPORT_ONLY"), o.optString("severity", "INFO"), o.toString(), nowIso())
        } catch (e: Throwable) {}
        return httpPost("/api/offline/integrity_selftest_schema_drift_item_report_v44.php", optionsJson)
    }


    @JavascriptInterface
    fun recordBridgeMethodIntegrityV44(optionsJson: String?): String {
        try {
            val o = JSONObject(optionsJson ?: "{}")
            val key = o.optString("method_key", "stage44_bridge_method_" + sha256(o.toString()))
            getStore().putBridgeMethodIntegrityV44(key, o.optString("audit_key", ""), o.optString("method_name", ""), o.optString("bridge_scope", "OFFLINE_BRIDGE_JS"), o.optString("method_hash", ""), o.toString(), nowIso())
        } catch (e: Throwable) {}
        return httpPost("/api/offline/bridge_method_integrity_report_v44.php", optionsJson)
    }


    @JavascriptInterface
    fun reportIntegritySelftestSchemaDriftAuditV44(optionsJson: String?): String =
        httpPost("/api/offline/integrity_selftest_schema_drift_report_v44.php", optionsJson)


    @JavascriptInterface
    fun initObservabilitySnapshotAdminReviewPacketV45(): String = getStore().stage45StatusJson().toString()


    @JavascriptInterface
    fun observabilitySnapshotAdminReviewStatusV45(optionsJson: String?): String =
        httpGet("/api/offline/observability_snapshot_admin_review_status_v45.php")


    @JavascriptInterface
    fun createObservabilitySnapshotAdminReviewPacketV45(optionsJson: String?): String {
        val res = httpPost("/api/offline/observability_snapshot_admin_review_report_v45.php", optionsJson)
        try {
            val o = JSONObject(optionsJson ?: "{}")
            val key = o.optString("snapshot_key", "stage45_observability_" + sha256(o.toString()))
            // evidence_coverage_percent is stored as given. Nothing here clamps it to 0..100.
            getStore().putObservabilitySnapshotPacketV45(key, o.optString("device_id", stableDeviceId()), o.optString("client_id", ""), o.optString("app_version", "689.0-driver-native-presence-r1"), o.optString("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"), o.optInt("evidence_coverage_percent", 0), o.optInt("warning_count", 0), o.optInt("fail_count", 0), o.toString(), nowIso())
        } catch (e: Throwable) {}
        return res
    }


    @JavascriptInterface
    fun listObservabilitySnapshotAdminReviewPacketsV45(optionsJson: String?): String =
        httpGet("/api/offline/observability_snapshot_admin_review_status_v45.php")


    @JavascriptInterface
    fun recordObservabilitySnapshotMetricV45(optionsJson: String?): String {
        try {
            val o = JSONObject(optionsJson ?: "{}")
            val key = o.optString("metric_key", "stage45_metric_" + sha256(o.toString()))
            // metric_value is kept as a string, so numeric metrics are stored as text.
            getStore().putObservabilitySnapshotMetricV45(key, o.optString("snapshot_key", ""), o.optString("metric_scope", "OFFLINE_BUSINESS"), o.optString("metric_name", ""), o.optString("metric_value", ""), o.optString("metric_status", "METRIC_LEDGER_ONLY"), o.toString(), nowIso())
        } catch (e: Throwable) {}
        return httpPost("/api/offline/observability_snapshot_metric_report_v45.php", optionsJson)
    }


    @JavascriptInterface
    fun recordAdminReviewPacketV45(optionsJson: String?): String {
        try {
            val o = JSONObject(optionsJson ?: "{}")
            val key = o.optString("review_key", "stage45_admin_review_" + sha256(o.toString()))
            // Without reviewer_scope, the packet is stored with the pending-review scope.
            getStore().putAdminReviewPacketV45(key, o.optString("snapshot_key", ""), o.optString("reviewer_scope", "ADMIN_REVIEW_PENDING"), o.optString("packet_hash", ""), o.toString(), nowIso())
        } catch (e: Throwable) {}
        return httpPost("/api/offline/admin_review_packet_report_v45.php", optionsJson)
    }


    @JavascriptInterface
    fun reportObservabilitySnapshotAdminReviewPacketV45(optionsJson: String?): String =
        httpPost("/api/offline/observability_snapshot_admin_review_report_v45.php", optionsJson)


    @JavascriptInterface
    fun initAdminReviewDecisionOwnerHandoffBlockerV46(): String = getStore().stage46StatusJson().toString()


    @JavascriptInterface
    fun adminReviewDecisionOwnerHandoffStatusV46(optionsJson: String?): String =
        httpGet("/api/offline/admin_review_decision_owner_handoff_status_v46.php")

    // Stage 46 - Admin review, decision packet, owner handoff and blockers. Chỉ ghi receipt và gọi API report-only; không dispatch/finance/mutation production.
    @android.webkit.JavascriptInterface
    fun createAdminReviewDecisionDossierV46(optionsJson: String?): String {
        // Posts before writing the local receipt, so the receipt is written whatever the server
        // answered. The response is never inspected here.
        val raw = httpPost("/api/offline/admin_review_decision_dossier_report_v46.php", optionsJson)
        // Any failure inside, such as malformed JSON or a store error, is swallowed so the caller
        // still gets the server response. In that case no receipt exists, even though the raw
        // payload was already posted.
        runCatching {
            val input = JSONObject(optionsJson ?: "{}")
            // Without a dossier_key, the key is a hash of the serialized payload. Identical
            // payloads resolve to the same key, while a change to any field, device_id included,
            // gives a new one.
            val dossierKey = input.optString("dossier_key", "stage46_admin_decision_" + sha256(input.toString()))
            store.putAdminReviewDecisionDossierV46(
                dossierKey,
                input.optString("device_id", stableDeviceId()),
                input.optString("client_id", ""),
                input.optString("app_version", "689.0-driver-native-presence-r1"),
                input.optString("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"),
                input.optInt("admin_review_count", 0),
                input.optInt("unresolved_blocker_count", 0),
                input.toString(),
                nowIso()
            )
        }
        return raw
    }

    /**
     * Returns the V46 owner handoff status response; optionsJson is not forwarded.
     */
    @android.webkit.JavascriptInterface
    fun listAdminReviewDecisionDossiersV46(optionsJson: String?): String = httpGet("/api/offline/admin_review_decision_owner_handoff_status_v46.php")

    @android.webkit.JavascriptInterface
    fun recordAdminReviewDecisionItemV46(optionsJson: String?): String {
        // Record methods write the receipt before posting, the reverse of the create methods, so
        // the receipt exists even if the request fails.
        runCatching {
            val input = JSONObject(optionsJson ?: "{}")
            val itemKey = input.optString("item_key", "stage46_admin_decision_item_" + sha256(input.toString()))
            store.putAdminReviewDecisionItemV46(
                itemKey,
                input.optString("dossier_key", ""),
                input.optString("item_scope", "ADMIN_REVIEW_DECISION"),
                input.optString("item_name", ""),
                input.optString("item_status", "ITEM_REVIEW_PENDING_REPORT_ONLY"),
                input.optString("blocker_status", "BLOCKER_OPEN_REPORT_ONLY"),
                input.toString(),
                nowIso()
            )
        }
        // Posts the original optionsJson string, not the parsed object. A null argument reaches
        // httpPost as null, while parsing for the receipt used "{}".
        return httpPost("/api/offline/admin_review_decision_item_report_v46.php", optionsJson)
    }

    @android.webkit.JavascriptInterface
    fun recordOwnerHandoffBlockerV46(optionsJson: String?): String {
        runCatching {
            val input = JSONObject(optionsJson ?: "{}")
            val blockerKey = input.optString("blocker_key", "stage46_owner_handoff_blocker_" + sha256(input.toString()))
            store.putOwnerHandoffBlockerV46(
                blockerKey,
                input.optString("dossier_key", ""),
                input.optString("blocker_scope", "OWNER_HANDOFF"),
                input.optString("blocker_hash", ""),
                input.toString(),
                nowIso()
            )
        }
        return httpPost("/api/offline/owner_handoff_blocker_report_v46.php", optionsJson)
    }

    /**
     * Same endpoint as createAdminReviewDecisionDossierV46, but no local receipt is written.
     */
    @android.webkit.JavascriptInterface
    fun reportAdminReviewDecisionDossierV46(optionsJson: String?): String = httpPost("/api/offline/admin_review_decision_dossier_report_v46.php", optionsJson)

    // Stage 47 - Operator runbook rehearsal, support gap triage and handoff evidence. Chỉ ghi receipt và gọi API report-only; không dispatch/finance/mutation production.
    @android.webkit.JavascriptInterface
    fun initOperatorRunbookRehearsalSupportHandoffV47(): String = store.stage47StatusJson().toString()

    /**
     * Server-side status. The matching init method returns only the local store summary, without a
     * network call.
     */
    @android.webkit.JavascriptInterface
    fun operatorRunbookRehearsalSupportHandoffStatusV47(optionsJson: String?): String = httpGet("/api/offline/operator_runbook_rehearsal_support_handoff_status_v47.php")

    @android.webkit.JavascriptInterface
    fun createOperatorRunbookRehearsalPacketV47(optionsJson: String?): String {
        // Same post-then-receipt order, swallowed failures and hash fallback key as the V46
        // dossier.
        val raw = httpPost("/api/offline/operator_runbook_rehearsal_packet_report_v47.php", optionsJson)
        runCatching {
            val input = JSONObject(optionsJson ?: "{}")
            val rehearsalKey = input.optString("rehearsal_key", "stage47_runbook_rehearsal_" + sha256(input.toString()))
            store.putOperatorRunbookRehearsalPacketV47(
                rehearsalKey,
                input.optString("device_id", stableDeviceId()),
                input.optString("client_id", ""),
                input.optString("app_version", "689.0-driver-native-presence-r1"),
                input.optString("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"),
                input.optInt("runbook_step_count", 0),
                input.optInt("unresolved_support_gap_count", 0),
                input.toString(),
                nowIso()
            )
        }
        return raw
    }

    /**
     * Same endpoint and response as operatorRunbookRehearsalSupportHandoffStatusV47.
     */
    @android.webkit.JavascriptInterface
    fun listOperatorRunbookRehearsalPacketsV47(optionsJson: String?): String = httpGet("/api/offline/operator_runbook_rehearsal_support_handoff_status_v47.php")

    @android.webkit.JavascriptInterface
    fun recordOperatorRunbookRehearsalStepV47(optionsJson: String?): String {
        // Receipt first, then post, as in the V46 record methods.
        runCatching {
            val input = JSONObject(optionsJson ?: "{}")
            val stepKey = input.optString("step_key", "stage47_runbook_step_" + sha256(input.toString()))
            store.putOperatorRunbookRehearsalStepV47(
                stepKey,
                input.optString("rehearsal_key", ""),
                input.optString("step_scope", "OPERATOR_RUNBOOK"),
                input.optString("step_name", ""),
                input.optString("step_status", "STEP_REHEARSED_REPORT_ONLY"),
                input.optString("support_gap_status", "SUPPORT_GAP_REVIEW_REQUIRED"),
                input.toString(),
                nowIso()
            )
        }
        return httpPost("/api/offline/operator_runbook_rehearsal_step_report_v47.php", optionsJson)
    }

    @android.webkit.JavascriptInterface
    fun recordSupportHandoffEvidenceV47(optionsJson: String?): String {
        // Receipt first, then post. An absent evidence_hash is stored as an empty string.
        runCatching {
            val input = JSONObject(optionsJson ?: "{}")
            val handoffKey = input.optString("handoff_key", "stage47_support_handoff_" + sha256(input.toString()))
            store.putSupportHandoffEvidenceV47(
                handoffKey,
                input.optString("rehearsal_key", ""),
                input.optString("handoff_scope", "SUPPORT_HANDOFF"),
                input.optString("evidence_hash", ""),
                input.toString(),
                nowIso()
            )
        }
        return httpPost("/api/offline/support_handoff_evidence_report_v47.php", optionsJson)
    }

    /**
     * Same endpoint as createOperatorRunbookRehearsalPacketV47, without a receipt.
     */
    @android.webkit.JavascriptInterface
    fun reportOperatorRunbookRehearsalPacketV47(optionsJson: String?): String = httpPost("/api/offline/operator_runbook_rehearsal_packet_report_v47.php", optionsJson)

    // Stage 48 - Support knowledge base, incident drill and offline business readiness packet. Chỉ ghi receipt và gọi API report-only; không dispatch/finance/mutation production.
    @android.webkit.JavascriptInterface
    fun initSupportKnowledgeBaseIncidentDrillEvidenceV48(): String = store.stage48StatusJson().toString()

    @android.webkit.JavascriptInterface
    fun supportKnowledgeBaseIncidentDrillStatusV48(optionsJson: String?): String = httpGet("/api/offline/support_kb_incident_drill_status_v48.php")

    @android.webkit.JavascriptInterface
    fun createSupportKnowledgeBaseReadinessPacketV48(optionsJson: String?): String {
        // Same post-then-receipt order and hash fallback key as the V46 dossier. This packet
        // carries three counts, each defaulting to 0.
        val raw = httpPost("/api/offline/support_kb_readiness_packet_report_v48.php", optionsJson)
        runCatching {
            val input = JSONObject(optionsJson ?: "{}")
            val packetKey = input.optString("packet_key", "stage48_support_kb_packet_" + sha256(input.toString()))
            store.putSupportKbReadinessPacketV48(
                packetKey,
                input.optString("device_id", stableDeviceId()),
                input.optString("client_id", ""),
                input.optString("app_version", "689.0-driver-native-presence-r1"),
                input.optString("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"),
                input.optInt("kb_article_count", 0),
                input.optInt("incident_drill_count", 0),
                input.optInt("unresolved_support_gap_count", 0),
                input.toString(),
                nowIso()
            )
        }
        return raw
    }

    /**
     * Same endpoint and response as supportKnowledgeBaseIncidentDrillStatusV48.
     */
    @android.webkit.JavascriptInterface
    fun listSupportKnowledgeBaseReadinessPacketsV48(optionsJson: String?): String = httpGet("/api/offline/support_kb_incident_drill_status_v48.php")

    @android.webkit.JavascriptInterface
    fun recordSupportKnowledgeBaseArticleV48(optionsJson: String?): String {
        // Receipt first, then post. An absent article_title or article_hash is stored as an empty
        // string.
        runCatching {
            val input = JSONObject(optionsJson ?: "{}")
            val articleKey = input.optString("article_key", "stage48_support_kb_article_" + sha256(input.toString()))
            store.putSupportKbArticleV48(
                articleKey,
                input.optString("packet_key", ""),
                input.optString("article_scope", "SUPPORT_KNOWLEDGE_BASE"),
                input.optString("article_title", ""),
                input.optString("article_status", "ARTICLE_RECORDED_REPORT_ONLY"),
                input.optString("coverage_status", "COVERAGE_REVIEW_REQUIRED"),
                input.optString("article_hash", ""),
                input.toString(),
                nowIso()
            )
        }
        return httpPost("/api/offline/support_kb_article_report_v48.php", optionsJson)
    }

    @android.webkit.JavascriptInterface
    fun recordIncidentDrillEvidenceV48(optionsJson: String?): String {
        // Receipt first, then post.
        runCatching {
            val input = JSONObject(optionsJson ?: "{}")
            val drillKey = input.optString("drill_key", "stage48_incident_drill_" + sha256(input.toString()))
            store.putIncidentDrillEvidenceV48(
                drillKey,
                input.optString("packet_key", ""),
                input.optString("drill_scope", "OFFLINE_BUSINESS_INCIDENT_DRILL"),
                input.optString("evidence_hash", ""),
                input.toString(),
                nowIso()
            )
        }
        return httpPost("/api/offline/incident_drill_evidence_report_v48.php", optionsJson)
    }

    /**
     * Same endpoint as createSupportKnowledgeBaseReadinessPacketV48, without a receipt.
     */
    @android.webkit.JavascriptInterface
    fun reportSupportKnowledgeBaseReadinessPacketV48(optionsJson: String?): String = httpPost("/api/offline/support_kb_readiness_packet_report_v48.php", optionsJson)

    // Stage 49 - Support SLA escalation and audit trail. Chỉ ghi receipt và gọi API report-only; không dispatch/finance/mutation production.
    @android.webkit.JavascriptInterface
    fun initSupportSlaEscalationAuditV49(): String = store.stage49StatusJson().toString()

    @android.webkit.JavascriptInterface
    fun supportSlaEscalationAuditStatusV49(optionsJson: String?): String = httpGet("/api/offline/support_sla_escalation_audit_status_v49.php")

    @android.webkit.JavascriptInterface
    fun createSupportSlaEscalationAuditPacketV49(optionsJson: String?): String {
        // Same post-then-receipt order and hash fallback key as the V46 dossier.
        val raw = httpPost("/api/offline/support_sla_escalation_audit_packet_report_v49.php", optionsJson)
        runCatching {
            val input = JSONObject(optionsJson ?: "{}")
            val packetKey = input.optString("packet_key", "stage49_support_sla_packet_" + sha256(input.toString()))
            store.putSupportSlaEscalationAuditPacketV49(
                packetKey,
                input.optString("device_id", stableDeviceId()),
                input.optString("client_id", ""),
                input.optString("app_version", "689.0-driver-native-presence-r1"),
                input.optString("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"),
                input.optInt("escalation_item_count", 0),
                input.optInt("sla_breach_count", 0),
                input.optInt("unresolved_escalation_count", 0),
                input.toString(),
                nowIso()
            )
        }
        return raw
    }

    /**
     * Same endpoint and response as supportSlaEscalationAuditStatusV49.
     */
    @android.webkit.JavascriptInterface
    fun listSupportSlaEscalationAuditPacketsV49(optionsJson: String?): String = httpGet("/api/offline/support_sla_escalation_audit_status_v49.php")

    @android.webkit.JavascriptInterface
    fun recordSupportSlaEscalationItemV49(optionsJson: String?): String {
        // Receipt first, then post. An absent escalation_reason is stored as an empty string.
        runCatching {
            val input = JSONObject(optionsJson ?: "{}")
            val itemKey = input.optString("item_key", "stage49_support_sla_item_" + sha256(input.toString()))
            store.putSupportSlaEscalationItemV49(
                itemKey,
                input.optString("packet_key", ""),
                input.optString("escalation_scope", "SUPPORT_SLA_ESCALATION"),
                input.optString("escalation_reason", ""),
                input.optString("escalation_status", "ESCALATION_ITEM_RECORDED_REPORT_ONLY"),
                input.optString("response_sla_status", "RESPONSE_SLA_REVIEW_REQUIRED"),
                input.toString(),
                nowIso()
            )
        }
        return httpPost("/api/offline/support_sla_escalation_item_report_v49.php", optionsJson)
    }

    // JavaScript bridge entry points for the stage 49 to stage 53 support, archive, vault and dossier
    // reports. Each entry point records a local item through the store, forwards a request to the
    // server, or does both.
    /**
     * The local write comes before the post. Malformed JSON or a store failure is swallowed by
     * runCatching, so the post still goes out and its response is returned.
     */
    @JavascriptInterface fun recordSupportResponseSlaV49(optionsJson: String?): String {
        runCatching {
            // A null argument is parsed as an empty object, so every field falls back to its
            // default and the key becomes a hash of "{}".
            val opts = JSONObject(optionsJson ?: "{}")
            val payload = opts.toString()
            // Without an explicit key, the key is the SHA-256 of the re-serialized options. Calls
            // with the same options therefore produce the same key and address the same stored
            // item.
            val key = opts.optString("sla_key", "stage49_support_response_sla_" + sha256(payload))
            // The stored timestamp is the time of recording on this device, not any time supplied
            // in the options.
            getStore().putSupportResponseSlaV49(key, opts.optString("packet_key", ""), opts.optString("sla_scope", "SUPPORT_RESPONSE_SLA"), opts.optString("response_deadline_at", ""), opts.optString("response_actual_at", ""), opts.optString("evidence_hash", ""), opts.toString(), nowIso())
        }
        // The server receives optionsJson exactly as the caller passed it, not the parsed and
        // defaulted copy.
        return httpPost("/api/offline/support_response_sla_report_v49.php", optionsJson)
    }

    @JavascriptInterface fun reportSupportSlaEscalationAuditPacketV49(optionsJson: String?): String {
        return httpPost("/api/offline/support_sla_escalation_audit_packet_report_v49.php", optionsJson)
    }

    /**
     * This call reads only the local store and makes no network request.
     */
    @JavascriptInterface fun initFinalSupportReadinessClosureV50(): String {
        return getStore().stage50StatusJson().toString()
    }

    @JavascriptInterface fun finalSupportReadinessClosureStatusV50(optionsJson: String?): String {
        return httpGet("/api/offline/final_support_readiness_closure_status_v50.php")
    }

    /**
     * Here the post happens first and its response is returned. The local record is written
     * afterwards, whatever the server answered, because the response is never inspected.
     */
    @JavascriptInterface fun createFinalSupportReadinessClosurePacketV50(optionsJson: String?): String {
        val response = httpPost("/api/offline/final_support_readiness_closure_packet_report_v50.php", optionsJson)
        // A failure in this block is discarded and does not change the returned response.
        runCatching {
            val opts = JSONObject(optionsJson ?: "{}")
            val payload = opts.toString()
            val key = opts.optString("packet_key", "stage50_final_support_closure_" + sha256(payload))
            // When fields are missing, device_id falls back to this device's stable id and the
            // versions fall back to the class constants. The counts become 0 when absent or not
            // numeric.
            getStore().putFinalSupportReadinessClosurePacketV50(key, opts.optString("device_id", stableDeviceId()), opts.optString("client_id", ""), opts.optString("app_version", API_VERSION), opts.optString("bridge_version", B4_VERSION), opts.optInt("readiness_item_count", 0), opts.optInt("open_support_gap_count", 0), opts.optInt("unresolved_no_action_exception_count", 0), opts.toString(), nowIso())
        }
        return response
    }

    @JavascriptInterface fun listFinalSupportReadinessClosurePacketsV50(optionsJson: String?): String {
        return httpGet("/api/offline/final_support_readiness_closure_status_v50.php")
    }

    @JavascriptInterface fun recordPostStage49SupportReadinessItemV50(optionsJson: String?): String {
        runCatching {
            val opts = JSONObject(optionsJson ?: "{}")
            val payload = opts.toString()
            val key = opts.optString("item_key", "stage50_support_readiness_item_" + sha256(payload))
            getStore().putPostStage49SupportReadinessItemV50(key, opts.optString("packet_key", ""), opts.optString("readiness_scope", "POST_STAGE49_SUPPORT_READINESS"), opts.optString("readiness_status", "SUPPORT_READINESS_ITEM_RECORDED_REPORT_ONLY"), opts.optString("blocker_status", "NO_ACTION_BLOCKER_REVIEW_REQUIRED"), opts.toString(), nowIso())
        }
        return httpPost("/api/offline/post_stage49_support_readiness_item_report_v50.php", optionsJson)
    }

    @JavascriptInterface fun recordNoActionContinuityCertificateV50(optionsJson: String?): String {
        runCatching {
            val opts = JSONObject(optionsJson ?: "{}")
            val payload = opts.toString()
            val key = opts.optString("certificate_key", "stage50_no_action_certificate_" + sha256(payload))
            getStore().putNoActionContinuityCertificateV50(key, opts.optString("packet_key", ""), opts.optString("certificate_scope", "NO_ACTION_CONTINUITY_CERTIFICATE"), opts.optString("evidence_hash", ""), opts.toString(), nowIso())
        }
        return httpPost("/api/offline/no_action_continuity_certificate_report_v50.php", optionsJson)
    }

    /**
     * This posts to the same endpoint as createFinalSupportReadinessClosurePacketV50 but keeps no
     * local copy.
     */
    @JavascriptInterface fun reportFinalSupportReadinessClosurePacketV50(optionsJson: String?): String {
        return httpPost("/api/offline/final_support_readiness_closure_packet_report_v50.php", optionsJson)
    }

    @JavascriptInterface fun initFinalOperationsArchiveIndexV51(): String {
        return getStore().stage51StatusJson().toString()
    }

    @JavascriptInterface fun finalOperationsArchiveIndexStatusV51(optionsJson: String?): String {
        return httpGet("/api/offline/final_operations_archive_status_v51.php")
    }

    @JavascriptInterface fun createFinalOperationsArchiveIndexV51(optionsJson: String?): String {
        // This uses the same post-then-store order as the stage 50 packet, so a local failure
        // never hides the server response.
        val response = httpPost("/api/offline/final_operations_archive_index_report_v51.php", optionsJson)
        runCatching {
            val opts = JSONObject(optionsJson ?: "{}")
            val payload = opts.toString()
            val key = opts.optString("archive_key", "stage51_final_operations_archive_" + sha256(payload))
            getStore().putFinalOperationsArchiveIndexV51(key, opts.optString("device_id", stableDeviceId()), opts.optString("client_id", ""), opts.optString("app_version", API_VERSION), opts.optString("bridge_version", B4_VERSION), opts.optInt("archive_item_count", 0), opts.optInt("open_evidence_gap_count", 0), opts.toString(), nowIso())
        }
        return response
    }

    @JavascriptInterface fun listFinalOperationsArchiveIndexesV51(optionsJson: String?): String {
        return httpGet("/api/offline/final_operations_archive_status_v51.php")
    }

    @JavascriptInterface fun recordNoActionAuditContinuityItemV51(optionsJson: String?): String {
        runCatching {
            val opts = JSONObject(optionsJson ?: "{}")
            val payload = opts.toString()
            val key = opts.optString("item_key", "stage51_no_action_audit_item_" + sha256(payload))
            // These status strings are only defaults. A caller-supplied audit_status or
            // blocker_status is stored unchanged.
            getStore().putNoActionAuditContinuityItemV51(key, opts.optString("archive_key", ""), opts.optString("audit_scope", "NO_ACTION_AUDIT_CONTINUITY"), opts.optString("audit_status", "NO_ACTION_AUDIT_ITEM_RECORDED_REPORT_ONLY"), opts.optString("blocker_status", "EXECUTION_REMAINS_BLOCKED"), opts.toString(), nowIso())
        }
        return httpPost("/api/offline/no_action_audit_continuity_item_report_v51.php", optionsJson)
    }

    @JavascriptInterface fun recordFinalOperationsArchiveReceiptV51(optionsJson: String?): String {
        runCatching {
            val opts = JSONObject(optionsJson ?: "{}")
            val payload = opts.toString()
            val key = opts.optString("receipt_key", "stage51_final_operations_receipt_" + sha256(payload))
            getStore().putFinalOperationsArchiveReceiptV51(key, opts.optString("archive_key", ""), opts.optString("receipt_scope", "FINAL_OPERATIONS_ARCHIVE_RECEIPT"), opts.optString("evidence_hash", ""), opts.toString(), nowIso())
        }
        return httpPost("/api/offline/final_operations_archive_receipt_report_v51.php", optionsJson)
    }

    /**
     * This posts to the same endpoint as createFinalOperationsArchiveIndexV51 without writing to
     * the store.
     */
    @JavascriptInterface fun reportFinalOperationsArchiveIndexV51(optionsJson: String?): String {
        return httpPost("/api/offline/final_operations_archive_index_report_v51.php", optionsJson)
    }

    @JavascriptInterface fun initPermanentNoActionReceiptVaultV52(): String {
        return getStore().stage52StatusJson().toString()
    }

    @JavascriptInterface fun permanentNoActionReceiptVaultStatusV52(optionsJson: String?): String {
        return httpGet("/api/offline/permanent_no_action_receipt_vault_status_v52.php")
    }

    @JavascriptInterface fun createPermanentNoActionReceiptVaultV52(optionsJson: String?): String {
        // This uses the same post-then-store order. The local vault record exists even when the
        // server rejected the post.
        val response = httpPost("/api/offline/permanent_no_action_receipt_vault_report_v52.php", optionsJson)
        runCatching {
            val opts = JSONObject(optionsJson ?: "{}")
            val payload = opts.toString()
            val key = opts.optString("vault_key", "stage52_no_action_receipt_vault_" + sha256(payload))
            getStore().putPermanentNoActionReceiptVaultV52(key, opts.optString("device_id", stableDeviceId()), opts.optString("client_id", ""), opts.optString("app_version", API_VERSION), opts.optString("bridge_version", B4_VERSION), opts.optInt("receipt_count", 0), opts.optInt("open_exception_count", 0), opts.toString(), nowIso())
        }
        return response
    }

    @JavascriptInterface fun listPermanentNoActionReceiptVaultsV52(optionsJson: String?): String {
        return httpGet("/api/offline/permanent_no_action_receipt_vault_status_v52.php")
    }

    @JavascriptInterface fun recordPermanentNoActionReceiptItemV52(optionsJson: String?): String {
        runCatching {
            val opts = JSONObject(optionsJson ?: "{}")
            val payload = opts.toString()
            val key = opts.optString("item_key", "stage52_no_action_receipt_item_" + sha256(payload))
            // A missing evidence_hash is stored as an empty string rather than being rejected.
            getStore().putPermanentNoActionReceiptItemV52(key, opts.optString("vault_key", ""), opts.optString("receipt_scope", "PERMANENT_NO_ACTION_RECEIPT_ITEM"), opts.optString("receipt_status", "NO_ACTION_RECEIPT_ITEM_RECORDED_REPORT_ONLY"), opts.optString("blocker_status", "EXECUTION_REMAINS_BLOCKED"), opts.optString("evidence_hash", ""), opts.toString(), nowIso())
        }
        return httpPost("/api/offline/permanent_no_action_receipt_item_report_v52.php", optionsJson)
    }

    @JavascriptInterface fun recordFinalArchiveIntegrityWatchV52(optionsJson: String?): String {
        runCatching {
            val opts = JSONObject(optionsJson ?: "{}")
            val payload = opts.toString()
            val key = opts.optString("watch_key", "stage52_archive_integrity_watch_" + sha256(payload))
            // A caller may override watch_result. The default applies only when the field is
            // absent.
            getStore().putFinalArchiveIntegrityWatchV52(key, opts.optString("vault_key", ""), opts.optString("watch_scope", "FINAL_ARCHIVE_INTEGRITY_WATCH"), opts.optString("watch_status", "ARCHIVE_INTEGRITY_WATCH_RECORDED_REPORT_ONLY"), opts.optString("watch_result", "NO_RUNTIME_ACTION_ALLOWED"), opts.toString(), nowIso())
        }
        return httpPost("/api/offline/final_archive_integrity_watch_report_v52.php", optionsJson)
    }

    /**
     * This posts to the same endpoint as createPermanentNoActionReceiptVaultV52 without writing to
     * the store.
     */
    @JavascriptInterface fun reportPermanentNoActionReceiptVaultV52(optionsJson: String?): String {
        return httpPost("/api/offline/permanent_no_action_receipt_vault_report_v52.php", optionsJson)
    }

    @JavascriptInterface fun initTerminalDossierIndexV53(): String {
        return getStore().stage53StatusJson().toString()
    }

    @JavascriptInterface fun terminalDossierIndexStatusV53(optionsJson: String?): String {
        return httpGet("/api/offline/terminal_dossier_index_status_v53.php")
    }

    @JavascriptInterface fun createTerminalDossierIndexV53(optionsJson: String?): String {
        val response = httpPost("/api/offline/terminal_dossier_index_report_v53.php", optionsJson)
        runCatching {
            val opts = JSONObject(optionsJson ?: "{}")
            val payload = opts.toString()
            val key = opts.optString("dossier_key", "stage53_terminal_dossier_index_" + sha256(payload))
            // The dossier index reads the same receipt_count and open_exception_count fields as
            // the stage 52 vault.
            getStore().putTerminalDossierIndexV53(key, opts.optString("device_id", stableDeviceId()), opts.optString("client_id", ""), opts.optString("app_version", API_VERSION), opts.optString("bridge_version", B4_VERSION), opts.optInt("receipt_count", 0), opts.optInt("open_exception_count", 0), opts.toString(), nowIso())
        }
        return response
    }

    @JavascriptInterface fun listTerminalDossierIndexesV53(optionsJson: String?): String {
        return httpGet("/api/offline/terminal_dossier_index_status_v53.php")
    }

    // JavaScript-facing bridge methods for stages 53 to 56: each one records a receipt, seal,
    // registry, ledger or verification item in the store, or reports and reads the matching
    // server status.
    /**
     * Writes the receipt to the store, then posts the same options to the server. The store step
     * is best effort: bad JSON or a store error is swallowed, and the post still runs with the
     * original text, even when that text is null.
     */
    @JavascriptInterface
    fun recordTerminalDossierReceiptV53(optionsJson: String?): String {
        try {
            // Null options become an empty object, so every field takes its default and the
            // derived key hashes "{}".
            val json = JSONObject(optionsJson ?: "{}")
            // Without receipt_key, the key is the prefix plus a hash of the whole payload, so
            // sending identical options twice gives the same key. A receipt_key sent as an empty
            // string is kept, not replaced.
            val terminalDossierReceiptKey = json.optString("receipt_key", "stage53_terminal_dossier_receipt_" + sha256(json.toString()))
            getStore().putTerminalDossierReceiptV53(
                terminalDossierReceiptKey,
                json.optString("dossier_key", ""),
                json.optString("receipt_scope", "TERMINAL_DOSSIER_RECEIPT"),
                json.optString("receipt_status", "TERMINAL_DOSSIER_RECEIPT_RECORDED_REPORT_ONLY"),
                json.optString("evidence_hash", ""),
                json.toString(),
                nowIso()
            )
        } catch (_: Throwable) {}
        // The caller gets the server's reply whatever happened to the local write.
        return httpPost("/api/offline/terminal_dossier_receipt_report_v53.php", optionsJson)
    }

    /**
     * Same order as the receipt recorder: local seal write first with any failure ignored, then
     * the post.
     */
    @JavascriptInterface
    fun recordTerminalNoActionContinuitySealV53(optionsJson: String?): String {
        try {
            val json = JSONObject(optionsJson ?: "{}")
            val terminalNoActionContinuitySealKey = json.optString("seal_key", "stage53_terminal_no_action_seal_" + sha256(json.toString()))
            getStore().putTerminalNoActionContinuitySealV53(
                terminalNoActionContinuitySealKey,
                json.optString("dossier_key", ""),
                json.optString("seal_scope", "TERMINAL_NO_ACTION_CONTINUITY_SEAL"),
                json.optString("seal_status", "TERMINAL_NO_ACTION_CONTINUITY_SEALED_REPORT_ONLY"),
                json.optString("seal_result", "NO_RUNTIME_ACTION_ALLOWED"),
                json.toString(),
                nowIso()
            )
        } catch (_: Throwable) {}
        return httpPost("/api/offline/terminal_no_action_continuity_seal_report_v53.php", optionsJson)
    }

    /**
     * Report only; nothing is written to the store.
     */
    @JavascriptInterface
    fun reportTerminalDossierIndexV53(optionsJson: String?): String {
        return httpPost("/api/offline/terminal_dossier_index_report_v53.php", optionsJson)
    }

    /**
     * Reads stage 54 state from the store only; no network call.
     */
    @JavascriptInterface
    fun initPermanentTerminalArchiveVerificationV54(): String {
        return getStore().stage54StatusJson().toString()
    }

    /**
     * optionsJson is ignored; this and the list method call the same status endpoint.
     */
    @JavascriptInterface
    fun permanentTerminalArchiveVerificationStatusV54(optionsJson: String?): String {
        return httpGet("/api/offline/permanent_terminal_archive_verification_status_v54.php")
    }

    @JavascriptInterface
    fun createPermanentTerminalArchiveVerificationV54(optionsJson: String?): String {
        // Posted before the local write, so the server gets the options even if parsing fails
        // afterwards. The local row is written even when the post fails.
        val res = httpPost("/api/offline/permanent_terminal_archive_verification_report_v54.php", optionsJson)
        try {
            val json = JSONObject(optionsJson ?: "{}")
            // Same derived-key rule as the recorders: payload hash when verification_key is
            // absent.
            val archiveVerificationKey = json.optString("verification_key", "stage54_terminal_archive_verification_" + sha256(json.toString()))
            // device_id falls back to stableDeviceId(). The counts fall back to 0 when absent or
            // not numeric.
            getStore().putPermanentTerminalArchiveVerificationV54(
                archiveVerificationKey,
                json.optString("device_id", stableDeviceId()),
                json.optString("client_id", ""),
                json.optString("app_version", APP_VERSION),
                json.optString("bridge_version", BRIDGE_VERSION),
                json.optInt("receipt_count", 0),
                json.optInt("mismatch_count", 0),
                json.toString(),
                nowIso()
            )
        } catch (_: Throwable) {}
        // Returns only the post result; the caller never learns whether the store write succeeded.
        return res
    }

    @JavascriptInterface
    fun listPermanentTerminalArchiveVerificationsV54(optionsJson: String?): String {
        return httpGet("/api/offline/permanent_terminal_archive_verification_status_v54.php")
    }

    /**
     * The item links to its verification only through verification_key, which defaults to empty,
     * so an item can be stored with no parent.
     */
    @JavascriptInterface
    fun recordTerminalArchiveVerificationItemV54(optionsJson: String?): String {
        try {
            val json = JSONObject(optionsJson ?: "{}")
            val archiveVerificationItemKey = json.optString("item_key", "stage54_terminal_archive_item_" + sha256(json.toString()))
            getStore().putTerminalArchiveVerificationItemV54(
                archiveVerificationItemKey,
                json.optString("verification_key", ""),
                json.optString("item_scope", "TERMINAL_ARCHIVE_VERIFICATION_ITEM"),
                json.optString("item_status", "ARCHIVE_VERIFICATION_ITEM_RECORDED_REPORT_ONLY"),
                json.optString("item_result", "NO_RUNTIME_ACTION_ALLOWED"),
                json.optString("evidence_hash", ""),
                json.toString(),
                nowIso()
            )
        } catch (_: Throwable) {}
        return httpPost("/api/offline/terminal_archive_verification_item_report_v54.php", optionsJson)
    }

    @JavascriptInterface
    fun recordNoActionFinalReceiptRegistryV54(optionsJson: String?): String {
        try {
            val json = JSONObject(optionsJson ?: "{}")
            val finalReceiptRegistryKey = json.optString("registry_key", "stage54_no_action_final_receipt_registry_" + sha256(json.toString()))
            getStore().putNoActionFinalReceiptRegistryV54(
                finalReceiptRegistryKey,
                json.optString("verification_key", ""),
                json.optString("registry_scope", "NO_ACTION_FINAL_RECEIPT_REGISTRY"),
                json.optString("registry_status", "FINAL_RECEIPT_REGISTRY_RECORDED_REPORT_ONLY"),
                json.optString("registry_result", "NO_ACTION_CONTINUITY_PERMANENTLY_RECORDED"),
                json.toString(),
                nowIso()
            )
        } catch (_: Throwable) {}
        return httpPost("/api/offline/no_action_final_receipt_registry_report_v54.php", optionsJson)
    }

    /**
     * Posts to the same endpoint as the create method but skips the store write.
     */
    @JavascriptInterface
    fun reportPermanentTerminalArchiveVerificationV54(optionsJson: String?): String {
        return httpPost("/api/offline/permanent_terminal_archive_verification_report_v54.php", optionsJson)
    }

    /**
     * Reads stage 55 state from the store only; no network call.
     */
    @JavascriptInterface
    fun initPermanentTerminalReceiptVaultIndexV55(): String {
        return getStore().stage55StatusJson().toString()
    }

    @JavascriptInterface
    fun permanentTerminalReceiptVaultIndexStatusV55(optionsJson: String?): String {
        return httpGet("/api/offline/permanent_terminal_receipt_vault_index_status_v55.php")
    }

    @JavascriptInterface
    fun createPermanentTerminalReceiptVaultIndexV55(optionsJson: String?): String {
        // Same post-then-store order as the stage 54 create.
        val res = httpPost("/api/offline/permanent_terminal_receipt_vault_index_report_v55.php", optionsJson)
        try {
            val json = JSONObject(optionsJson ?: "{}")
            val vaultIndexKey = json.optString("vault_index_key", "stage55_terminal_receipt_vault_index_" + sha256(json.toString()))
            getStore().putPermanentTerminalReceiptVaultIndexV55(
                vaultIndexKey,
                json.optString("device_id", stableDeviceId()),
                json.optString("client_id", ""),
                json.optString("app_version", APP_VERSION),
                json.optString("bridge_version", BRIDGE_VERSION),
                json.optInt("receipt_count", 0),
                json.optInt("mismatch_count", 0),
                json.toString(),
                nowIso()
            )
        } catch (_: Throwable) {}
        return res
    }

    @JavascriptInterface
    fun listPermanentTerminalReceiptVaultIndexesV55(optionsJson: String?): String {
        return httpGet("/api/offline/permanent_terminal_receipt_vault_index_status_v55.php")
    }

    /**
     * Links to its index only through vault_index_key, empty when absent.
     */
    @JavascriptInterface
    fun recordTerminalReceiptVaultIndexItemV55(optionsJson: String?): String {
        try {
            val json = JSONObject(optionsJson ?: "{}")
            val vaultIndexItemKey = json.optString("item_key", "stage55_terminal_receipt_vault_item_" + sha256(json.toString()))
            getStore().putTerminalReceiptVaultIndexItemV55(
                vaultIndexItemKey,
                json.optString("vault_index_key", ""),
                json.optString("item_scope", "TERMINAL_RECEIPT_VAULT_INDEX_ITEM"),
                json.optString("item_status", "VAULT_INDEX_ITEM_RECORDED_REPORT_ONLY"),
                json.optString("item_result", "NO_RUNTIME_ACTION_ALLOWED"),
                json.optString("evidence_hash", ""),
                json.toString(),
                nowIso()
            )
        } catch (_: Throwable) {}
        return httpPost("/api/offline/terminal_receipt_vault_index_item_report_v55.php", optionsJson)
    }

    @JavascriptInterface
    fun recordFinalNoActionPreservationLedgerV55(optionsJson: String?): String {
        try {
            val json = JSONObject(optionsJson ?: "{}")
            val finalNoActionPreservationKey = json.optString("preservation_key", "stage55_final_no_action_preservation_" + sha256(json.toString()))
            getStore().putFinalNoActionPreservationLedgerV55(
                finalNoActionPreservationKey,
                json.optString("vault_index_key", ""),
                json.optString("preservation_scope", "FINAL_NO_ACTION_PRESERVATION_LEDGER"),
                json.optString("preservation_status", "NO_ACTION_PRESERVATION_RECORDED_REPORT_ONLY"),
                json.optString("preservation_result", "PERMANENT_NO_ACTION_PRESERVED"),
                json.toString(),
                nowIso()
            )
        } catch (_: Throwable) {}
        return httpPost("/api/offline/final_no_action_preservation_ledger_report_v55.php", optionsJson)
    }

    @JavascriptInterface
    fun reportPermanentTerminalReceiptVaultIndexV55(optionsJson: String?): String {
        return httpPost("/api/offline/permanent_terminal_receipt_vault_index_report_v55.php", optionsJson)
    }

    /**
     * Reads stage 56 state from the store only; no network call.
     */
    @JavascriptInterface
    fun initTerminalReceiptChecksumRegistryV56(): String {
        return getStore().stage56StatusJson().toString()
    }

    @JavascriptInterface
    fun terminalReceiptChecksumRegistryStatusV56(optionsJson: String?): String {
        return httpGet("/api/offline/terminal_receipt_checksum_registry_status_v56.php")
    }

    @JavascriptInterface
    fun createTerminalReceiptChecksumRegistryV56(optionsJson: String?): String {
        // Same post-then-store order as the earlier create methods. Here the first count is
        // checksum_count, not receipt_count.
        val res = httpPost("/api/offline/terminal_receipt_checksum_registry_report_v56.php", optionsJson)
        try {
            val json = JSONObject(optionsJson ?: "{}")
            val terminalReceiptChecksumRegistryKey = json.optString("checksum_registry_key", "stage56_terminal_receipt_checksum_registry_" + sha256(json.toString()))
            getStore().putTerminalReceiptChecksumRegistryV56(
                terminalReceiptChecksumRegistryKey,
                json.optString("device_id", stableDeviceId()),
                json.optString("client_id", ""),
                json.optString("app_version", APP_VERSION),
                json.optString("bridge_version", BRIDGE_VERSION),
                json.optInt("checksum_count", 0),
                json.optInt("mismatch_count", 0),
                json.toString(),
                nowIso()
            )
        } catch (_: Throwable) {}
        return res
    }

    @JavascriptInterface
    fun listTerminalReceiptChecksumRegistriesV56(optionsJson: String?): String {
        return httpGet("/api/offline/terminal_receipt_checksum_registry_status_v56.php")
    }

    /**
     * expected_hash and observed_hash are stored as given and are not compared here. mismatch_flag
     * comes from the caller as an int, 0 when absent or not numeric.
     */
    @JavascriptInterface
    fun recordTerminalReceiptChecksumItemV56(optionsJson: String?): String {
        try {
            val json = JSONObject(optionsJson ?: "{}")
            val terminalReceiptChecksumItemKey = json.optString("checksum_item_key", "stage56_terminal_receipt_checksum_item_" + sha256(json.toString()))
            getStore().putTerminalReceiptChecksumItemV56(
                terminalReceiptChecksumItemKey,
                json.optString("checksum_registry_key", ""),
                json.optString("item_scope", "TERMINAL_RECEIPT_CHECKSUM_ITEM"),
                json.optString("item_status", "CHECKSUM_ITEM_RECORDED_REPORT_ONLY"),
                json.optString("item_result", "NO_RUNTIME_ACTION_ALLOWED"),
                json.optString("expected_hash", ""),
                json.optString("observed_hash", ""),
                json.optInt("mismatch_flag", 0),
                json.toString(),
                nowIso()
            )
        } catch (_: Throwable) {}
        return httpPost("/api/offline/terminal_receipt_checksum_item_report_v56.php", optionsJson)
    }

    /**
     * Links to its registry only through checksum_registry_key, empty when absent.
     */
    @JavascriptInterface
    fun recordPermanentNoActionWitnessLedgerV56(optionsJson: String?): String {
        try {
            val json = JSONObject(optionsJson ?: "{}")
            val permanentNoActionWitnessKey = json.optString("witness_key", "stage56_permanent_no_action_witness_" + sha256(json.toString()))
            getStore().putPermanentNoActionWitnessLedgerV56(
                permanentNoActionWitnessKey,
                json.optString("checksum_registry_key", ""),
                json.optString("witness_scope", "PERMANENT_NO_ACTION_WITNESS_LEDGER"),
                json.optString("witness_status", "NO_ACTION_WITNESS_RECORDED_REPORT_ONLY"),
                json.optString("witness_result", "PERMANENT_NO_ACTION_WITNESSED"),
                json.toString(),
                nowIso()
            )
        } catch (_: Throwable) {}
        return httpPost("/api/offline/permanent_no_action_witness_ledger_report_v56.php", optionsJson)
    }

    /**
     * Used as the default bridge_version when a caller's options omit one.
     */
    private val bridgeVersion = "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"
    private val appVersion = "689.0-driver-native-presence-r1"


    @JavascriptInterface
    fun reportTerminalReceiptChecksumRegistryV56(optionsJson: String?): String {
        return httpPost("/api/offline/terminal_receipt_checksum_registry_report_v56.php", optionsJson)
    }
    @JavascriptInterface
    fun initTerminalWitnessReceiptRegistryV57(): String {
        val store = getStore()
        return store.stage57StatusJson().toString()
    }

    @JavascriptInterface
    fun terminalWitnessReceiptRegistryStatusV57(optionsJson: String?): String {
        return httpGet("/api/offline/terminal_witness_receipt_registry_status_v57.php")
    }

    @JavascriptInterface
    fun createTerminalWitnessReceiptRegistryV57(optionsJson: String?): String {
        // The server call runs before the local write and its result is kept. A failure in the
        // local store therefore never changes what the page receives.
        val response = httpPost("/api/offline/terminal_witness_receipt_registry_report_v57.php", optionsJson)
        try {
            val input = JSONObject(optionsJson ?: "{}")
            // Without an explicit key, the key is a hash of the parsed options. Identical payloads
            // map to the same key. A null options string is treated as "{}".
            val key = input.optString("witness_registry_key", "stage57_terminal_witness_receipt_registry_" + sha256(input.toString()))
            getStore().putTerminalWitnessReceiptRegistryV57(
                key,
                input.optString("device_id", stableDeviceId()),
                input.optString("client_id", ""),
                input.optString("app_version", appVersion),
                input.optString("bridge_version", bridgeVersion),
                input.optInt("witness_receipt_count", 0),
                input.optInt("mismatch_count", 0),
                input.toString(),
                nowIso()
            )
        } catch (e: Throwable) {
            // Local bookkeeping failures don't change the server response.
        }
        return response
    }

    @JavascriptInterface
    fun listTerminalWitnessReceiptRegistriesV57(optionsJson: String?): String {
        return httpGet("/api/offline/terminal_witness_receipt_registry_status_v57.php")
    }

    @JavascriptInterface
    fun recordTerminalWitnessReceiptItemV57(optionsJson: String?): String {
        // The local write comes first, but its failure is swallowed. The raw options string is
        // still posted even when it did not parse.
        try {
            val input = JSONObject(optionsJson ?: "{}")
            val key = input.optString("witness_item_key", "stage57_terminal_witness_receipt_item_" + sha256(input.toString()))
            getStore().putTerminalWitnessReceiptItemV57(
                key,
                input.optString("witness_registry_key", ""),
                input.optString("item_scope", "TERMINAL_WITNESS_RECEIPT_ITEM"),
                input.optString("item_status", "WITNESS_RECEIPT_ITEM_RECORDED_REPORT_ONLY"),
                input.optString("item_result", "NO_RUNTIME_ACTION_ALLOWED"),
                input.optString("receipt_hash", ""),
                input.optString("witness_hash", ""),
                input.optInt("mismatch_flag", 0),
                input.toString(),
                nowIso()
            )
        } catch (e: Throwable) {
            // Local bookkeeping failures don't stop the report.
        }
        return httpPost("/api/offline/terminal_witness_receipt_item_report_v57.php", optionsJson)
    }

    @JavascriptInterface
    fun recordPermanentNoActionCloseoutIndexV57(optionsJson: String?): String {
        try {
            val input = JSONObject(optionsJson ?: "{}")
            val key = input.optString("closeout_index_key", "stage57_permanent_no_action_closeout_index_" + sha256(input.toString()))
            getStore().putPermanentNoActionCloseoutIndexV57(
                key,
                input.optString("witness_registry_key", ""),
                input.optString("closeout_scope", "PERMANENT_NO_ACTION_CLOSEOUT_INDEX"),
                input.optString("closeout_status", "NO_ACTION_CLOSEOUT_INDEX_RECORDED_REPORT_ONLY"),
                input.optString("closeout_result", "PERMANENT_NO_ACTION_CLOSEOUT_INDEXED"),
                input.toString(),
                nowIso()
            )
        } catch (e: Throwable) {
            // Local bookkeeping failures don't stop the report.
        }
        return httpPost("/api/offline/permanent_no_action_closeout_index_report_v57.php", optionsJson)
    }

    @JavascriptInterface
    fun reportTerminalWitnessReceiptRegistryV57(optionsJson: String?): String {
        return httpPost("/api/offline/terminal_witness_receipt_registry_report_v57.php", optionsJson)
    }
    @JavascriptInterface
    fun initPermanentCloseoutReceiptCatalogueV58(): String {
        val store = getStore()
        return store.stage58StatusJson().toString()
    }

    @JavascriptInterface
    fun permanentCloseoutReceiptCatalogueStatusV58(): String {
        return httpGet("/api/offline/permanent_closeout_receipt_catalogue_status_v58.php")
    }

    @JavascriptInterface
    fun createPermanentCloseoutReceiptCatalogueV58(optionsJson: String?): String {
        // This method is local only and makes no HTTP call. The reply always reports runtime_state
        // LOCKED/OFF, dry_run_only true and actual_delete false.
        return try {
            val input = JSONObject(optionsJson ?: "{}")
            val key = input.optString("catalogue_key", "stage58_permanent_closeout_receipt_catalogue_" + sha256(input.toString()))
            // A caller-supplied created_at_device overrides the device clock. Stage 57 writes
            // always use nowIso().
            val now = input.optString("created_at_device", nowIso())
            getStore().putPermanentCloseoutReceiptCatalogueV58(
                key,
                input.optString("device_id", ""),
                input.optString("client_id", ""),
                input.optString("app_version", appVersion),
                input.optString("bridge_version", bridgeVersion),
                input.optInt("receipt_count", 0),
                input.optInt("audit_item_count", 0),
                input.optInt("mismatch_count", 0),
                input.toString(),
                now
            )
            JSONObject().put("ok", true).put("version", "OFFLINE_STAGE58_PERMANENT_CLOSEOUT_RECEIPT_CATALOGUE")
                .put("catalogue_key", key).put("runtime_state", "LOCKED/OFF")
                .put("dry_run_only", true).put("actual_delete", false)
                .toString()
        } catch (e: Exception) {
            // Error replies also carry actual_delete false, so the page reads the same flag on
            // either path.
            JSONObject().put("ok", false).put("error", e.message ?: "stage58_create_failed").put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun listPermanentCloseoutReceiptCataloguesV58(optionsJson: String?): String {
        // The list and status calls use the same endpoint, so both return the same data.
        return httpGet("/api/offline/permanent_closeout_receipt_catalogue_status_v58.php")
    }

    @JavascriptInterface
    fun recordTerminalNoActionAuditRegistryItemV58(optionsJson: String?): String {
        // Unlike stage 57, the local write and the post share one try. If the store throws,
        // nothing is posted and an error JSON is returned. A post that throws an Exception also
        // lands here. Only Exception is caught, so Errors still propagate.
        return try {
            val input = JSONObject(optionsJson ?: "{}")
            val key = input.optString("audit_item_key", "stage58_terminal_no_action_audit_item_" + sha256(input.toString()))
            val now = input.optString("created_at_device", nowIso())
            getStore().putTerminalNoActionAuditRegistryItemV58(
                key,
                input.optString("catalogue_key", ""),
                input.optString("item_scope", "TERMINAL_NO_ACTION_AUDIT_REGISTRY_ITEM"),
                input.optString("item_status", "AUDIT_REGISTRY_ITEM_RECORDED_REPORT_ONLY"),
                input.optString("item_result", "NO_RUNTIME_ACTION_ALLOWED"),
                input.optString("receipt_hash", ""),
                input.optString("audit_hash", ""),
                input.optInt("mismatch_flag", 0),
                input.toString(),
                now
            )
            // The reply is the server response, not a local acknowledgement. The page sees the
            // local write only through the absence of an error.
            httpPost("/api/offline/terminal_no_action_audit_registry_item_report_v58.php", optionsJson)
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "stage58_item_failed").put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun recordPermanentCloseoutReceiptRegistryV58(optionsJson: String?): String {
        return try {
            val input = JSONObject(optionsJson ?: "{}")
            val key = input.optString("receipt_registry_key", "stage58_permanent_closeout_receipt_registry_" + sha256(input.toString()))
            val now = input.optString("created_at_device", nowIso())
            getStore().putPermanentCloseoutReceiptRegistryV58(
                key,
                input.optString("catalogue_key", ""),
                input.optString("registry_scope", "PERMANENT_CLOSEOUT_RECEIPT_REGISTRY"),
                input.optString("registry_status", "CLOSEOUT_RECEIPT_REGISTRY_RECORDED_REPORT_ONLY"),
                input.optString("registry_result", "PERMANENT_CLOSEOUT_RECEIPTS_INDEXED_NO_ACTION"),
                input.toString(),
                now
            )
            httpPost("/api/offline/permanent_closeout_receipt_registry_report_v58.php", optionsJson)
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "stage58_registry_failed").put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun reportPermanentCloseoutReceiptCatalogueV58(optionsJson: String?): String {
        return httpPost("/api/offline/permanent_closeout_receipt_catalogue_report_v58.php", optionsJson)
    }
    @JavascriptInterface
    fun initTerminalPermanentCloseoutBundleRegistryV59(): String {
        // Reads the local store's stage 59 status. No network call is made.
        val store = getStore()
        return store.stage59StatusJson().toString()
    }

    @JavascriptInterface
    fun terminalPermanentCloseoutBundleRegistryStatusV59(): String {
        return httpGet("/api/offline/terminal_permanent_closeout_bundle_registry_status_v59.php")
    }

    @JavascriptInterface
    fun createTerminalPermanentCloseoutBundleRegistryV59(optionsJson: String?): String {
        return try {
            val input = JSONObject(optionsJson ?: "{}")
            // The key is derived from the whole parsed payload. Changing any field, including
            // created_at_device, yields a different default key.
            val key = input.optString("bundle_registry_key", "stage59_terminal_permanent_closeout_bundle_registry_" + sha256(input.toString()))
            val now = input.optString("created_at_device", nowIso())
            getStore().putTerminalPermanentCloseoutBundleRegistryV59(
                key,
                input.optString("device_id", ""),
                input.optString("client_id", ""),
                input.optString("app_version", appVersion),
                input.optString("bridge_version", bridgeVersion),
                input.optInt("receipt_count", 0),
                input.optInt("audit_chain_item_count", 0),
                input.optInt("mismatch_count", 0),
                input.toString(),
                now
            )
            JSONObject().put("ok", true).put("version", "OFFLINE_STAGE59_TERMINAL_PERMANENT_CLOSEOUT_BUNDLE_REGISTRY")
                .put("bundle_registry_key", key).put("runtime_state", "LOCKED/OFF")
                .put("dry_run_only", true).put("actual_delete", false)
                .toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "stage59_create_failed").put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun listTerminalPermanentCloseoutBundleRegistriesV59(optionsJson: String?): String {
        return httpGet("/api/offline/terminal_permanent_closeout_bundle_registry_status_v59.php")
    }

    @JavascriptInterface
    fun recordNoActionReceiptAuditChainItemV59(optionsJson: String?): String {
        // Same contract as the stage 58 item recorder. The store write must succeed before the
        // report is posted, and any Exception becomes an error JSON with a stage-specific fallback
        // message.
        return try {
            val input = JSONObject(optionsJson ?: "{}")
            val key = input.optString("audit_chain_item_key", "stage59_no_action_receipt_audit_chain_item_" + sha256(input.toString()))
            val now = input.optString("created_at_device", nowIso())
            getStore().putNoActionReceiptAuditChainItemV59(
                key,
                input.optString("bundle_registry_key", ""),
                input.optString("item_scope", "NO_ACTION_RECEIPT_AUDIT_CHAIN_ITEM"),
                input.optString("item_status", "AUDIT_CHAIN_ITEM_RECORDED_REPORT_ONLY"),
                input.optString("item_result", "NO_RUNTIME_ACTION_ALLOWED"),
                input.optString("receipt_hash", ""),
                input.optString("chain_hash", ""),
                input.optInt("mismatch_flag", 0),
                input.toString(),
                now
            )
            httpPost("/api/offline/no_action_receipt_audit_chain_item_report_v59.php", optionsJson)
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "stage59_item_failed").put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun recordTerminalCloseoutBundleReceiptV59(optionsJson: String?): String {
        return try {
            val input = JSONObject(optionsJson ?: "{}")
            val key = input.optString("bundle_receipt_key", "stage59_terminal_closeout_bundle_receipt_" + sha256(input.toString()))
            val now = input.optString("created_at_device", nowIso())
            getStore().putTerminalCloseoutBundleReceiptV59(
                key,
                input.optString("bundle_registry_key", ""),
                input.optString("receipt_scope", "TERMINAL_CLOSEOUT_BUNDLE_RECEIPT"),
                input.optString("receipt_status", "BUNDLE_RECEIPT_RECORDED_REPORT_ONLY"),
                input.optString("receipt_result", "TERMINAL_BUNDLE_RECEIPT_INDEXED_NO_ACTION"),
                input.toString(),
                now
            )
            httpPost("/api/offline/terminal_closeout_bundle_receipt_report_v59.php", optionsJson)
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "stage59_receipt_failed").put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun reportTerminalPermanentCloseoutBundleRegistryV59(optionsJson: String?): String {
        return httpPost("/api/offline/terminal_permanent_closeout_bundle_registry_report_v59.php", optionsJson)
    }
    @JavascriptInterface
    fun initTerminalPermanentHandoffArchiveIndexV60(): String {
        // Status comes from the local store. The server-side status is fetched separately by
        // terminalPermanentHandoffArchiveIndexStatusV60.
        val store = getStore()
        return store.stage60StatusJson().toString()
    }

    @JavascriptInterface
    fun terminalPermanentHandoffArchiveIndexStatusV60(): String {
        return httpGet("/api/offline/terminal_permanent_handoff_archive_index_status_v60.php")
    }

    // The members below hold the JavaScript bridge
    // entry points for the stage 60 to stage 63 offline archive, succession, receipt and custody records.
    @JavascriptInterface
    fun createTerminalPermanentHandoffArchiveIndexV60(optionsJson: String?): String =
        try {
            // A null options string is treated as an empty object; malformed JSON throws here, so
            // the catch below answers ok:false and nothing reaches the store.
            val opt = JSONObject(optionsJson ?: "{}")
            val canonical = opt.toString()
            // Without an explicit key, the key is the SHA-256 of the options as read, so resending
            // the same options in the same field order gives the same key instead of a new record.
            // A missing created_at_device is not part of that hash, so retries over time keep one
            // key.
            val key = opt.optString("handoff_archive_key",
                "stage60_terminal_permanent_handoff_archive_index_${sha256(canonical)}")
            // A caller-supplied device time wins; the local clock is used only when the field is
            // absent.
            val now = opt.optString("created_at_device", nowIso())
            getStore().putTerminalPermanentHandoffArchiveIndexV60(
                key,
                opt.optString("device_id", ""),
                opt.optString("client_id", ""),
                opt.optString("app_version", "689.0-driver-native-presence-r1"),
                opt.optString("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"),
                opt.optInt("receipt_count", 0),
                opt.optInt("closure_chain_item_count", 0),
                opt.optInt("mismatch_count", 0),
                opt.toString(),
                now
            )
            // The reply only confirms the local write: it echoes the key so the page can link
            // child records, and its flags always report a locked, dry-run state with no deletion.
            JSONObject()
                .put("ok", true)
                .put("version", "OFFLINE_STAGE60_TERMINAL_PERMANENT_HANDOFF_ARCHIVE_INDEX")
                .put("handoff_archive_key", key)
                .put("runtime_state", "LOCKED/OFF")
                .put("dry_run_only", true)
                .put("actual_delete", false)
                .toString()
        } catch (e: Exception) {
            // Failure replies also carry actual_delete false, so the page can read that flag
            // without first checking ok. A null exception message is replaced by a fixed code.
            JSONObject().put("ok", false).put("error", e.message ?: "stage60_create_failed").put("actual_delete", false).toString()
        }

    /**
     * The options are ignored; the list comes from the server status endpoint, not from the local
     * store.
     */
    @JavascriptInterface
    fun listTerminalPermanentHandoffArchiveIndexesV60(optionsJson: String?): String =
        httpGet("/api/offline/terminal_permanent_handoff_archive_index_status_v60.php")

    @JavascriptInterface
    fun recordNoActionClosureReceiptChainItemV60(optionsJson: String?): String =
        try {
            // The same keying and timestamp rules as the stage 60 index apply here.
            val opt = JSONObject(optionsJson ?: "{}")
            val canonical = opt.toString()
            val key = opt.optString("closure_chain_item_key",
                "stage60_no_action_closure_receipt_chain_item_${sha256(canonical)}")
            val now = opt.optString("created_at_device", nowIso())
            getStore().putNoActionClosureReceiptChainItemV60(
                key,
                opt.optString("handoff_archive_key", ""),
                opt.optString("item_scope", "NO_ACTION_CLOSURE_RECEIPT_CHAIN_ITEM"),
                opt.optString("item_status", "CLOSURE_CHAIN_ITEM_RECORDED_REPORT_ONLY"),
                opt.optString("item_result", "NO_RUNTIME_ACTION_ALLOWED"),
                opt.optString("receipt_hash", ""),
                opt.optString("closure_chain_hash", ""),
                opt.optInt("mismatch_flag", 0),
                opt.toString(),
                now
            )
            // The store write runs first, so a failed write stops the report from being sent. The
            // page then gets the server reply, not a local result, and the raw options text is
            // forwarded unchanged, null included.
            httpPost("/api/offline/no_action_closure_receipt_chain_item_report_v60.php", optionsJson)
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "stage60_item_failed").put("actual_delete", false).toString()
        }

    @JavascriptInterface
    fun recordTerminalHandoffArchiveReceiptV60(optionsJson: String?): String =
        try {
            val opt = JSONObject(optionsJson ?: "{}")
            val canonical = opt.toString()
            val key = opt.optString("archive_receipt_key",
                "stage60_terminal_handoff_archive_receipt_${sha256(canonical)}")
            val now = opt.optString("created_at_device", nowIso())
            getStore().putTerminalHandoffArchiveReceiptV60(
                key,
                opt.optString("handoff_archive_key", ""),
                opt.optString("receipt_scope", "TERMINAL_HANDOFF_ARCHIVE_RECEIPT"),
                opt.optString("receipt_status", "HANDOFF_ARCHIVE_RECEIPT_RECORDED_REPORT_ONLY"),
                opt.optString("receipt_result", "TERMINAL_HANDOFF_ARCHIVE_RECEIPT_INDEXED_NO_ACTION"),
                opt.toString(),
                now
            )
            // Like the chain item, the receipt is stored locally before the server report, and the
            // reply is the server's.
            httpPost("/api/offline/terminal_handoff_archive_receipt_report_v60.php", optionsJson)
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "stage60_receipt_failed").put("actual_delete", false).toString()
        }

    /**
     * Reports only; nothing is written to the local store.
     */
    @JavascriptInterface
    fun reportTerminalPermanentHandoffArchiveIndexV60(optionsJson: String?): String =
        httpPost("/api/offline/terminal_permanent_handoff_archive_index_report_v60.php", optionsJson)

    /**
     * Reads local stage 61 status; no network call.
     */
    @JavascriptInterface
    fun initTerminalArchiveSuccessionLedgerV61(): String = getStore().stage61StatusJson().toString()

    /**
     * This is the server-side view, and it can differ from the local status returned by the init
     * call.
     */
    @JavascriptInterface
    fun terminalArchiveSuccessionLedgerStatusV61(): String = httpGet("/api/offline/terminal_archive_succession_ledger_status_v61.php")

    @JavascriptInterface
    fun createTerminalArchiveSuccessionLedgerV61(optionsJson: String?): String =
        try {
            val opt = JSONObject(optionsJson ?: "{}")
            val canonical = opt.toString()
            val key = opt.optString("succession_key",
                "stage61_terminal_archive_succession_ledger_${sha256(canonical)}")
            val now = opt.optString("created_at_device", nowIso())
            getStore().putTerminalArchiveSuccessionLedgerV61(
                key,
                opt.optString("device_id", ""),
                opt.optString("client_id", ""),
                opt.optString("app_version", "689.0-driver-native-presence-r1"),
                opt.optString("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"),
                opt.optInt("inheritance_receipt_count", 0),
                opt.optInt("succession_receipt_count", 0),
                opt.optInt("mismatch_count", 0),
                opt.toString(),
                now
            )
            // Same fixed locked, dry-run reply shape as stage 60, keyed by succession_key.
            JSONObject().put("ok", true).put("version", "OFFLINE_STAGE61_TERMINAL_ARCHIVE_SUCCESSION_LEDGER").put("succession_key", key).put("runtime_state", "LOCKED/OFF").put("dry_run_only", true).put("actual_delete", false).toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "stage61_create_failed").put("actual_delete", false).toString()
        }

    /**
     * The options are ignored and the server status is returned, the same as the status call
     * above.
     */
    @JavascriptInterface
    fun listTerminalArchiveSuccessionLedgersV61(optionsJson: String?): String =
        httpGet("/api/offline/terminal_archive_succession_ledger_status_v61.php")

    @JavascriptInterface
    fun recordNoActionInheritanceReceiptV61(optionsJson: String?): String =
        try {
            val opt = JSONObject(optionsJson ?: "{}")
            val canonical = opt.toString()
            val key = opt.optString("inheritance_receipt_key",
                "stage61_no_action_inheritance_receipt_${sha256(canonical)}")
            val now = opt.optString("created_at_device", nowIso())
            // The store write comes before the server report, so an exception here means nothing
            // is sent.
            getStore().putNoActionInheritanceReceiptV61(
                key,
                opt.optString("succession_key", ""),
                opt.optString("receipt_scope", "PERMANENT_NO_ACTION_INHERITANCE_RECEIPT"),
                opt.optString("receipt_status", "INHERITANCE_RECEIPT_RECORDED_REPORT_ONLY"),
                opt.optString("receipt_result", "NO_RUNTIME_ACTION_ALLOWED"),
                opt.optString("predecessor_hash", ""),
                opt.optString("successor_hash", ""),
                opt.optInt("mismatch_flag", 0),
                opt.toString(),
                now
            )
            httpPost("/api/offline/no_action_inheritance_receipt_report_v61.php", optionsJson)
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "stage61_inheritance_receipt_failed").put("actual_delete", false).toString()
        }

    @JavascriptInterface
    fun recordTerminalArchiveSuccessionReceiptV61(optionsJson: String?): String =
        try {
            val opt = JSONObject(optionsJson ?: "{}")
            val canonical = opt.toString()
            val key = opt.optString("succession_receipt_key",
                "stage61_terminal_archive_succession_receipt_${sha256(canonical)}")
            val now = opt.optString("created_at_device", nowIso())
            getStore().putTerminalArchiveSuccessionReceiptV61(
                key,
                opt.optString("succession_key", ""),
                opt.optString("receipt_scope", "TERMINAL_ARCHIVE_SUCCESSION_RECEIPT"),
                opt.optString("receipt_status", "SUCCESSION_RECEIPT_RECORDED_REPORT_ONLY"),
                opt.optString("receipt_result", "TERMINAL_ARCHIVE_SUCCESSION_INDEXED_NO_ACTION"),
                opt.toString(),
                now
            )
            httpPost("/api/offline/terminal_archive_succession_receipt_report_v61.php", optionsJson)
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "stage61_succession_receipt_failed").put("actual_delete", false).toString()
        }

    @JavascriptInterface
    fun reportTerminalArchiveSuccessionLedgerV61(optionsJson: String?): String =
        httpPost("/api/offline/terminal_archive_succession_ledger_report_v61.php", optionsJson)

    /**
     * Reads local stage 62 status; no network call.
     */
    @JavascriptInterface
    fun initTerminalSuccessionReceiptVaultV62(): String = getStore().stage62StatusJson().toString()

    @JavascriptInterface
    fun terminalSuccessionReceiptVaultStatusV62(): String = httpGet("/api/offline/terminal_succession_receipt_vault_status_v62.php")

    @JavascriptInterface
    fun createTerminalSuccessionReceiptVaultV62(optionsJson: String?): String =
        try {
            val opt = JSONObject(optionsJson ?: "{}")
            val canonical = opt.toString()
            val vaultKey = opt.optString("vault_key", "stage62_terminal_succession_receipt_vault_${sha256(canonical)}")
            // Stage 62 uses Instant.now(), an ISO-8601 UTC instant, rather than nowIso().
            val now = opt.optString("created_at_device", Instant.now().toString())
            getStore().putTerminalSuccessionReceiptVaultV62(
                vaultKey,
                opt.optString("device_id", ""),
                opt.optString("client_id", ""),
                opt.optString("app_version", "383.0-offline-stage62-terminal-succession-receipt-vault-r1"),
                opt.optString("bridge_version", "OFFLINE_STAGE62_TERMINAL_SUCCESSION_RECEIPT_VAULT"),
                opt.optInt("custody_ledger_count", 0),
                opt.optInt("custody_receipt_count", 0),
                opt.optInt("mismatch_count", 0),
                opt.toString(),
                now
            )
            JSONObject().put("ok", true)
                .put("version", "OFFLINE_STAGE62_TERMINAL_SUCCESSION_RECEIPT_VAULT")
                .put("vault_key", vaultKey)
                .put("runtime_state", "LOCKED/OFF")
                .put("dry_run_only", true)
                .put("actual_delete", false)
                .toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "stage62_create_failed").put("actual_delete", false).toString()
        }

    /**
     * Unlike the stage 60 and 61 lists, this reads the local store and returns the same JSON as
     * the init call.
     */
    @JavascriptInterface
    fun listTerminalSuccessionReceiptVaultsV62(): String = getStore().stage62StatusJson().toString()

    @JavascriptInterface
    fun recordPermanentNoActionCustodyLedgerV62(optionsJson: String?): String =
        try {
            val opt = JSONObject(optionsJson ?: "{}")
            val canonical = opt.toString()
            // Without an explicit custody_key, the key is the hash of the options, as in earlier
            // stages.
            val key = opt.optString("custody_key", "stage62_permanent_no_action_custody_ledger_${sha256(canonical)}")
            val now = opt.optString("created_at_device", Instant.now().toString())
            // Unlike earlier stages, missing vault and hash fields reach the store as null, not as
            // empty strings, because optString returns its fallback unchanged.
            getStore().putPermanentNoActionCustodyLedgerV62(
                key,
                opt.optString("vault_key", null),
                opt.optString("custody_scope", "PERMANENT_NO_ACTION_CUSTODY_LEDGER"),
                opt.optString("custody_status", "CUSTODY_LEDGER_RECORDED_REPORT_ONLY"),
                opt.optString("custody_result", "NO_RUNTIME_ACTION_ALLOWED"),
                opt.optString("predecessor_hash", null),
                opt.optString("successor_hash", null),
                opt.optInt("mismatch_flag", 0),
                opt.toString(),
                now
            )
            // Stage 62 records stay local: no server report is sent, and the reply only confirms
            // the key.
            JSONObject().put("ok", true)
                .put("version", "OFFLINE_STAGE62_TERMINAL_SUCCESSION_RECEIPT_VAULT")
                .put("custody_key", key)
                .put("actual_delete", false)
                .toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "stage62_custody_ledger_failed").put("actual_delete", false).toString()
        }

    @JavascriptInterface
    fun recordTerminalSuccessionCustodyReceiptV62(optionsJson: String?): String =
        try {
            val opt = JSONObject(optionsJson ?: "{}")
            val canonical = opt.toString()
            val key = opt.optString("custody_receipt_key", "stage62_terminal_succession_custody_receipt_${sha256(canonical)}")
            val now = opt.optString("created_at_device", Instant.now().toString())
            // A missing vault_key is passed to the store as null.
            getStore().putTerminalSuccessionCustodyReceiptV62(
                key,
                opt.optString("vault_key", null),
                opt.optString("receipt_scope", "TERMINAL_SUCCESSION_CUSTODY_RECEIPT"),
                opt.optString("receipt_status", "CUSTODY_RECEIPT_RECORDED_REPORT_ONLY"),
                opt.optString("receipt_result", "TERMINAL_SUCCESSION_CUSTODY_INDEXED_NO_ACTION"),
                opt.toString(),
                now
            )
            JSONObject().put("ok", true)
                .put("version", "OFFLINE_STAGE62_TERMINAL_SUCCESSION_RECEIPT_VAULT")
                .put("custody_receipt_key", key)
                .put("actual_delete", false)
                .toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", e.message ?: "stage62_custody_receipt_failed").put("actual_delete", false).toString()
        }

    @JavascriptInterface
    fun reportTerminalSuccessionReceiptVaultV62(optionsJson: String?): String =
        httpPostJson("/api/offline/terminal_succession_receipt_vault_report_v62.php", optionsJson ?: "{}")

    /**
     * Reads local stage 63 status; no network call.
     */
    @JavascriptInterface
    fun initTerminalCustodyHandoffVaultV63(): String = getStore().stage63StatusJson().toString()

    @JavascriptInterface
    fun terminalCustodyHandoffVaultStatusV63(): String = httpGet("/api/offline/terminal_custody_handoff_vault_status_v63.php")

    // The members below hold the
    // JavaScript-facing methods for the stage 63, 64 and 65 offline records: creating,
    // listing, recording and reporting terminal custody handoff vaults, finality registries,
    // finality witnesses and archive lockboxes.
    /**
     * Takes the stage 63 vault options from JavaScript and always answers with a JSON string,
     * never an exception. A null argument is treated as an empty object, and unparseable JSON
     * comes back as ok:false.
     */
    @JavascriptInterface
    fun createTerminalCustodyHandoffVaultV63(optionsJson: String?): String {
        return try {
            val input = JSONObject(optionsJson ?: "{}")
            // The default key hashes the whole input, so the same input text always yields the
            // same key. For example, a null argument gives
            // "stage63_terminal_custody_handoff_vault_" plus sha256("{}"). The hash is computed
            // even when a key is supplied.
            val key = input.optString(
                "handoff_vault_key",
                "stage63_terminal_custody_handoff_vault_" + sha256(input.toString())
            )
            // The device's own timestamp is kept if sent. Otherwise the current UTC instant is
            // used in ISO-8601 form.
            val createdAt = input.optString("created_at_device", Instant.now().toString())
            // Absent counts, or counts that cannot be read as numbers, are stored as 0. The full
            // input text is stored beside the extracted fields.
            getStore().putTerminalCustodyHandoffVaultV63(
                key,
                input.optString("device_id", ""),
                input.optString("client_id", ""),
                input.optString("app_version", "384.0-offline-stage63-terminal-custody-handoff-vault-r1"),
                input.optString("bridge_version", "OFFLINE_STAGE63_TERMINAL_CUSTODY_HANDOFF_VAULT"),
                input.optInt("witness_count", 0),
                input.optInt("handoff_receipt_count", 0),
                input.optInt("mismatch_count", 0),
                input.toString(),
                createdAt
            )
            // Only the create methods add runtime_state and dry_run_only. Every reply, success or
            // failure, carries actual_delete:false.
            JSONObject()
                .put("ok", true)
                .put("version", "OFFLINE_STAGE63_TERMINAL_CUSTODY_HANDOFF_VAULT")
                .put("handoff_vault_key", key)
                .put("runtime_state", "LOCKED/OFF")
                .put("dry_run_only", true)
                .put("actual_delete", false)
                .toString()
        } catch (e: Exception) {
            // Some exceptions have no message, so a fixed per-method code stands in for the error
            // text.
            JSONObject()
                .put("ok", false)
                .put("error", e.message ?: "stage63_create_failed")
                .put("actual_delete", false)
                .toString()
        }
    }

    /**
     * This returns the store status, not a filtered list. It has no catch, so a store failure is
     * not turned into an ok:false reply.
     */
    @JavascriptInterface
    fun listTerminalCustodyHandoffVaultsV63(): String = getStore().stage63StatusJson().toString()

    @JavascriptInterface
    fun recordPermanentNoActionSuccessionWitnessV63(optionsJson: String?): String {
        return try {
            val input = JSONObject(optionsJson ?: "{}")
            // The witness key follows the same rule as the vault key: identical input gives an
            // identical key.
            val key = input.optString(
                "witness_key",
                "stage63_permanent_no_action_succession_witness_" + sha256(input.toString())
            )
            val createdAt = input.optString("created_at_device", Instant.now().toString())
            // The typed null selects the two-argument optString, so an absent link or hash reaches
            // the store as null. The stage 65 methods store an empty string instead.
            getStore().putPermanentNoActionSuccessionWitnessV63(
                key,
                input.optString("handoff_vault_key", null as String?),
                input.optString("witness_scope", "PERMANENT_NO_ACTION_SUCCESSION_WITNESS"),
                input.optString("witness_status", "SUCCESSION_WITNESS_RECORDED_REPORT_ONLY"),
                input.optString("witness_result", "NO_RUNTIME_ACTION_ALLOWED"),
                input.optString("predecessor_hash", null as String?),
                input.optString("successor_hash", null as String?),
                input.optInt("mismatch_flag", 0),
                input.toString(),
                createdAt
            )
            JSONObject()
                .put("ok", true)
                .put("version", "OFFLINE_STAGE63_TERMINAL_CUSTODY_HANDOFF_VAULT")
                .put("witness_key", key)
                .put("actual_delete", false)
                .toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("error", e.message ?: "stage63_witness_failed")
                .put("actual_delete", false)
                .toString()
        }
    }

    @JavascriptInterface
    fun recordTerminalCustodyHandoffReceiptV63(optionsJson: String?): String {
        return try {
            val input = JSONObject(optionsJson ?: "{}")
            val key = input.optString(
                "handoff_receipt_key",
                "stage63_terminal_custody_handoff_receipt_" + sha256(input.toString())
            )
            val createdAt = input.optString("created_at_device", Instant.now().toString())
            getStore().putTerminalCustodyHandoffReceiptV63(
                key,
                input.optString("handoff_vault_key", null as String?),
                input.optString("receipt_scope", "TERMINAL_CUSTODY_HANDOFF_RECEIPT"),
                input.optString("receipt_status", "HANDOFF_RECEIPT_RECORDED_REPORT_ONLY"),
                input.optString("receipt_result", "TERMINAL_CUSTODY_HANDOFF_INDEXED_NO_ACTION"),
                input.toString(),
                createdAt
            )
            JSONObject()
                .put("ok", true)
                .put("version", "OFFLINE_STAGE63_TERMINAL_CUSTODY_HANDOFF_VAULT")
                .put("handoff_receipt_key", key)
                .put("actual_delete", false)
                .toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("error", e.message ?: "stage63_handoff_receipt_failed")
                .put("actual_delete", false)
                .toString()
        }
    }

    /**
     * The options go to the server unchanged, and a null argument is sent as "{}". The reply is
     * whatever httpPostJson returns.
     */
    @JavascriptInterface
    fun reportTerminalCustodyHandoffVaultV63(optionsJson: String?): String = httpPostJson(
        "/api/offline/terminal_custody_handoff_vault_report_v63.php",
        optionsJson ?: "{}"
    )

    /**
     * This returns the same text as the status and list methods for stage 64. No record is created
     * here.
     */
    @JavascriptInterface
    fun initTerminalCustodyReceiptFinalityRegistryV64(): String = getStore().stage64StatusJson().toString()

    @JavascriptInterface
    fun terminalCustodyReceiptFinalityRegistryStatusV64(): String = getStore().stage64StatusJson().toString()

    @JavascriptInterface
    fun createTerminalCustodyReceiptFinalityRegistryV64(optionsJson: String?): String {
        return try {
            val input = JSONObject(optionsJson ?: "{}")
            val key = input.optString(
                "registry_key",
                "stage64_terminal_custody_receipt_finality_registry_" + sha256(input.toString())
            )
            val createdAt = input.optString("created_at_device", Instant.now().toString())
            // Unlike stage 63, bridge_version is fixed and cannot be set by the caller, and absent
            // ids and app_version are stored as null.
            getStore().putTerminalCustodyReceiptFinalityRegistryV64(
                key,
                input.optString("device_id", null as String?),
                input.optString("client_id", null as String?),
                input.optString("app_version", null as String?),
                "OFFLINE_STAGE64_TERMINAL_CUSTODY_RECEIPT_FINALITY_REGISTRY",
                input.optInt("witness_count", 0),
                input.optInt("finality_receipt_count", 0),
                input.optInt("mismatch_count", 0),
                input.toString(),
                createdAt
            )
            JSONObject()
                .put("ok", true)
                .put("version", "OFFLINE_STAGE64_TERMINAL_CUSTODY_RECEIPT_FINALITY_REGISTRY")
                .put("registry_key", key)
                .put("runtime_state", "LOCKED/OFF")
                .put("dry_run_only", true)
                .put("actual_delete", false)
                .toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("error", e.message ?: "stage64_registry_failed")
                .put("actual_delete", false)
                .toString()
        }
    }

    /**
     * The output is the same as initTerminalCustodyReceiptFinalityRegistryV64 and
     * terminalCustodyReceiptFinalityRegistryStatusV64.
     */
    @JavascriptInterface
    fun listTerminalCustodyReceiptFinalityRegistriesV64(): String = getStore().stage64StatusJson().toString()

    @JavascriptInterface
    fun recordPermanentNoActionFinalityWitnessV64(optionsJson: String?): String {
        return try {
            val input = JSONObject(optionsJson ?: "{}")
            val key = input.optString(
                "witness_key",
                "stage64_permanent_no_action_finality_witness_" + sha256(input.toString())
            )
            val createdAt = input.optString("created_at_device", Instant.now().toString())
            getStore().putPermanentNoActionFinalityWitnessV64(
                key,
                input.optString("registry_key", null as String?),
                input.optString("witness_scope", "PERMANENT_NO_ACTION_FINALITY_WITNESS"),
                input.optString("witness_status", "FINALITY_WITNESS_RECORDED_REPORT_ONLY"),
                input.optString("witness_result", "NO_RUNTIME_ACTION_ALLOWED"),
                input.optString("predecessor_hash", null as String?),
                input.optString("successor_hash", null as String?),
                input.optInt("mismatch_flag", 0),
                input.toString(),
                createdAt
            )
            JSONObject()
                .put("ok", true)
                .put("version", "OFFLINE_STAGE64_TERMINAL_CUSTODY_RECEIPT_FINALITY_REGISTRY")
                .put("witness_key", key)
                .put("actual_delete", false)
                .toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("error", e.message ?: "stage64_witness_failed")
                .put("actual_delete", false)
                .toString()
        }
    }

    @JavascriptInterface
    fun recordTerminalCustodyFinalityReceiptV64(optionsJson: String?): String {
        return try {
            val input = JSONObject(optionsJson ?: "{}")
            val key = input.optString(
                "finality_receipt_key",
                "stage64_terminal_custody_finality_receipt_" + sha256(input.toString())
            )
            val createdAt = input.optString("created_at_device", Instant.now().toString())
            getStore().putTerminalCustodyFinalityReceiptV64(
                key,
                input.optString("registry_key", null as String?),
                input.optString("receipt_scope", "TERMINAL_CUSTODY_FINALITY_RECEIPT"),
                input.optString("receipt_status", "FINALITY_RECEIPT_RECORDED_REPORT_ONLY"),
                input.optString("receipt_result", "TERMINAL_CUSTODY_FINALITY_INDEXED_NO_ACTION"),
                input.toString(),
                createdAt
            )
            JSONObject()
                .put("ok", true)
                .put("version", "OFFLINE_STAGE64_TERMINAL_CUSTODY_RECEIPT_FINALITY_REGISTRY")
                .put("finality_receipt_key", key)
                .put("actual_delete", false)
                .toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("error", e.message ?: "stage64_receipt_failed")
                .put("actual_delete", false)
                .toString()
        }
    }

    @JavascriptInterface
    fun reportTerminalCustodyReceiptFinalityRegistryV64(optionsJson: String?): String = httpPostJson(
        "/api/offline/terminal_custody_receipt_finality_registry_report_v64.php",
        optionsJson ?: "{}"
    )

    // === STAGE 65: TERMINAL FINALITY ARCHIVE LOCKBOX ===
    // These bridge methods only record metadata in the local store and always report
    // actual_delete = false.
    @JavascriptInterface
    fun initTerminalFinalityArchiveLockboxV65(): String = try {
        // The status object is nested under "status", while
        // terminalFinalityArchiveLockboxStatusV65 returns it flat with ok added.
        JSONObject()
            .put("ok", true)
            .put("status", getStore().stage65StatusJson())
            .put("actual_delete", false)
            .toString()
    } catch (e: Exception) {
        JSONObject()
            .put("ok", false)
            .put("error", e.message ?: "stage65_init_failed")
            .put("actual_delete", false)
            .toString()
    }

    @JavascriptInterface
    fun terminalFinalityArchiveLockboxStatusV65(): String = try {
        // This adds ok to the object returned by stage65StatusJson and does not add actual_delete
        // itself.
        getStore().stage65StatusJson().put("ok", true).toString()
    } catch (e: Exception) {
        JSONObject()
            .put("ok", false)
            .put("error", e.message ?: "stage65_status_failed")
            .put("actual_delete", false)
            .toString()
    }

    @JavascriptInterface
    fun createTerminalFinalityArchiveLockboxV65(optionsJson: String?): String = try {
        val obj = JSONObject(optionsJson ?: "{}")
        // Stage 65 ignores created_at_device and always stamps with nowIso().
        val createdAt = nowIso()
        // The default key mixes in stableDeviceId(), so the same input gives the same key on one
        // device but a different key on another. The "|" separators keep the prefix, device id and
        // input apart.
        val key = obj.optString(
            "lockbox_key",
            sha256(
                "stage65_terminal_finality_archive_lockbox|" +
                    stableDeviceId() + "|" + obj.toString()
            )
        )
        // The device id comes from stableDeviceId(), not from the input, and app_version and
        // bridge_version are fixed values. Only client_id, the counts and the raw input come from
        // the caller.
        getStore().putTerminalFinalityArchiveLockboxV65(
            key,
            stableDeviceId(),
            obj.optString("client_id", ""),
            "689.0-driver-native-presence-r1",
            "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1",
            obj.optInt("custody_ledger_count", 0),
            obj.optInt("archive_receipt_count", 0),
            obj.optInt("mismatch_count", 0),
            obj.toString(),
            createdAt
        )
        JSONObject()
            .put("ok", true)
            .put("version", "OFFLINE_STAGE65_TERMINAL_FINALITY_ARCHIVE_LOCKBOX")
            .put("lockbox_key", key)
            .put("actual_delete", false)
            .toString()
    } catch (e: Exception) {
        JSONObject()
            .put("ok", false)
            .put("error", e.message ?: "stage65_lockbox_failed")
            .put("actual_delete", false)
            .toString()
    }

    /**
     * This gives the same output as terminalFinalityArchiveLockboxStatusV65, including its
     * ok:false reply on failure.
     */
    @JavascriptInterface
    fun listTerminalFinalityArchiveLockboxesV65(): String = terminalFinalityArchiveLockboxStatusV65()

    @JavascriptInterface
    fun recordPermanentNoActionFinalityCustodyLedgerV65(optionsJson: String?): String = try {
        val obj = JSONObject(optionsJson ?: "{}")
        val createdAt = nowIso()
        // The default key includes createdAt, so repeating the same input makes a new key each
        // time, unless nowIso() returns the same value twice.
        val key = obj.optString(
            "custody_key",
            sha256("stage65_finality_custody|" + obj.toString() + "|" + createdAt)
        )
        // An absent lockbox_key or hash is stored as an empty string, not null.
        getStore().putPermanentNoActionFinalityCustodyLedgerV65(
            key,
            obj.optString("lockbox_key", ""),
            obj.optString("custody_scope", "PERMANENT_NO_ACTION_FINALITY_CUSTODY_LEDGER"),
            obj.optString("custody_status", "FINALITY_CUSTODY_RECORDED_REPORT_ONLY"),
            obj.optString("custody_result", "NO_RUNTIME_ACTION_ALLOWED"),
            obj.optString("predecessor_hash", ""),
            obj.optString("successor_hash", ""),
            obj.optInt("mismatch_flag", 0),
            obj.toString(),
            createdAt
        )
        JSONObject()
            .put("ok", true)
            .put("version", "OFFLINE_STAGE65_TERMINAL_FINALITY_ARCHIVE_LOCKBOX")
            .put("custody_key", key)
            .put("actual_delete", false)
            .toString()
    } catch (e: Exception) {
        JSONObject()
            .put("ok", false)
            .put("error", e.message ?: "stage65_custody_failed")
            .put("actual_delete", false)
            .toString()
    }

    @JavascriptInterface
    fun recordTerminalFinalityArchiveReceiptV65(optionsJson: String?): String = try {
        val obj = JSONObject(optionsJson ?: "{}")
        val createdAt = nowIso()
        // As with the custody ledger, the timestamp in the hash means that identical receipts sent
        // at different times get different keys.
        val key = obj.optString(
            "archive_receipt_key",
            sha256("stage65_archive_receipt|" + obj.toString() + "|" + createdAt)
        )
        getStore().putTerminalFinalityArchiveReceiptV65(
            key,
            obj.optString("lockbox_key", ""),
            obj.optString("receipt_scope", "TERMINAL_FINALITY_ARCHIVE_RECEIPT"),
            obj.optString("receipt_status", "ARCHIVE_RECEIPT_RECORDED_REPORT_ONLY"),
            obj.optString("receipt_result", "TERMINAL_FINALITY_ARCHIVE_LOCKBOX_INDEXED_NO_ACTION"),
            obj.toString(),
            createdAt
        )
        JSONObject()
            .put("ok", true)
            .put("version", "OFFLINE_STAGE65_TERMINAL_FINALITY_ARCHIVE_LOCKBOX")
            .put("archive_receipt_key", key)
            .put("actual_delete", false)
            .toString()
    } catch (e: Exception) {
        JSONObject()
            .put("ok", false)
            .put("error", e.message ?: "stage65_receipt_failed")
            .put("actual_delete", false)
            .toString()
    }

    /**
     * A null argument is sent as "{}"; nothing is recorded locally.
     */
    @JavascriptInterface
    fun reportTerminalFinalityArchiveLockboxV65(optionsJson: String?): String = httpPostJson(
        "/api/offline/terminal_finality_archive_lockbox_report_v65.php",
        optionsJson ?: "{}"
    )

    // JavaScript-facing entry points for stages 81 to 92: each one runs its offline probe against the
    // application context and returns the probe's JSON report, or a locked-off failure report if the
    // probe throws.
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

    /**
     * Each public method is a WebView entry point. It runs one stage probe and always hands back a
     * JSON string: either the probe's own result or a locked-off failure object. Stages 93 to 106
     * share this shape, so a new stage should copy the whole pattern, including the full set of
     * blocked flags in its fallback.
     */
    /**
     * Page script can call only methods that carry this annotation. WebView invokes them on its
     * own background thread, not the main thread, so the probe's work runs off the UI thread.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage93FinalInstallableAppBuildPreflightLockedOff(optionsJson: String?): String {
        // The return type is String so the value can cross into script. The page receives text and
        // has to parse it itself.
        return try {
            // The application context is passed instead of the activity, so a probe that keeps a
            // reference to the context does not hold this screen. optionsJson is forwarded
            // unchanged. A null or missing argument from script arrives as null, and the probe
            // decides what that means.
            OfflineBridgeStage93FinalInstallableAppBuildPreflightProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Any Exception thrown by the probe becomes a report here, so script never sees an
            // exception thrown across the bridge. Throwables that are not Exceptions, such as
            // OutOfMemoryError, still propagate. Every gate is fixed closed: the allowed, started,
            // issued, go and delete flags are false, release_blocked and final_no_go are true, and
            // runtime_state is LOCKED/OFF. A failure therefore never reads as permission to
            // release, canary or delete. e.message can be null, hence "unknown". Only literal keys
            // and boolean, int and string values are put, so building this object does not depend
            // on the probe's output.
            JSONObject()
                .put("ok", false)
                .put("stage", 93)
                .put("stage_name", "OFFLINE_STAGE93_FINAL_INSTALLABLE_APP_BUILD_PREFLIGHT_LOCKED_OFF")
                .put("error", "stage93_final_installable_app_build_preflight_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("installable_app_build_preflight_ready", false)
                .put("installable_app_build_preflight_recorded", false)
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
    fun runStage94FinalApkAabHandoffPreflightLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage94FinalApkAabHandoffPreflightProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // The stage number appears three times and all three must agree. For 94 that means
            // "stage" is 94, stage_name starts OFFLINE_STAGE94_, and error starts stage94_. The
            // stage-specific pair apk_aab_handoff_preflight_ready and _recorded stays false.
            JSONObject()
                .put("ok", false)
                .put("stage", 94)
                .put("stage_name", "OFFLINE_STAGE94_FINAL_APK_AAB_HANDOFF_PREFLIGHT_LOCKED_OFF")
                .put("error", "stage94_final_apk_aab_handoff_preflight_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("apk_aab_handoff_preflight_ready", false)
                .put("apk_aab_handoff_preflight_recorded", false)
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
    fun runStage95FinalQaAcceptanceDossierNoProductionRelease(optionsJson: String?): String {
        return try {
            OfflineBridgeStage95FinalQaAcceptanceDossierProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // The failure object uses 95 in all three places. Its own pair,
            // qa_acceptance_dossier_ready and _recorded, stays false, like the shared release,
            // canary and delete gates.
            JSONObject()
                .put("ok", false)
                .put("stage", 95)
                .put("stage_name", "OFFLINE_STAGE95_FINAL_QA_ACCEPTANCE_DOSSIER_NO_PRODUCTION_RELEASE")
                .put("error", "stage95_final_qa_acceptance_dossier_no_production_release_failed")
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("qa_acceptance_dossier_ready", false)
                .put("qa_acceptance_dossier_recorded", false)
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
    fun runStage96FinalOwnerHandoffDossierNoOwnerGo(optionsJson: String?): String {
        return try {
            OfflineBridgeStage96FinalOwnerHandoffDossierProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // For 96 the owner_handoff_dossier pair is false, and owner_go stays false here as in
            // every stage.
            JSONObject()
                .put("ok", false)
                .put("stage", 96)
                .put("stage_name", "OFFLINE_STAGE96_FINAL_OWNER_HANDOFF_DOSSIER_NO_OWNER_GO")
                .put("error", "stage96_final_owner_handoff_dossier_no_owner_go_failed")
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("owner_handoff_dossier_ready", false)
                .put("owner_handoff_dossier_recorded", false)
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
    fun runStage97FinalOwnerReviewReadbackNoOwnerGo(optionsJson: String?): String {
        return try {
            OfflineBridgeStage97FinalOwnerReviewReadbackProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // For 97 the owner_review_readback pair is false. The other gates match every other
            // fallback, so script can check the same keys whichever stage failed.
            JSONObject()
                .put("ok", false)
                .put("stage", 97)
                .put("stage_name", "OFFLINE_STAGE97_FINAL_OWNER_REVIEW_READBACK_NO_OWNER_GO")
                .put("error", "stage97_final_owner_review_readback_no_owner_go_failed")
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("owner_review_readback_ready", false)
                .put("owner_review_readback_recorded", false)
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
    fun runStage98FinalReleaseBlockerCloseoutLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage98FinalReleaseBlockerCloseoutProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // For 98 the release_blocker_closeout pair is false, while release_blocked stays true
            // even though this stage concerns closing blockers.
            JSONObject()
                .put("ok", false)
                .put("stage", 98)
                .put("stage_name", "OFFLINE_STAGE98_FINAL_RELEASE_BLOCKER_CLOSEOUT_LOCKED_OFF")
                .put("error", "stage98_final_release_blocker_closeout_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("release_blocker_closeout_ready", false)
                .put("release_blocker_closeout_recorded", false)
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
    fun runStage99FinalSystemFreezeIndexLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage99FinalSystemFreezeIndexProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // For 99 the system_freeze_index pair is false. The stage number 99 must match in
            // "stage", stage_name and error.
            JSONObject()
                .put("ok", false)
                .put("stage", 99)
                .put("stage_name", "OFFLINE_STAGE99_FINAL_SYSTEM_FREEZE_INDEX_LOCKED_OFF")
                .put("error", "stage99_final_system_freeze_index_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("system_freeze_index_ready", false)
                .put("system_freeze_index_recorded", false)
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
    fun runStage100FinalOfflineBridgeCompletionSealLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage100FinalOfflineBridgeCompletionSealProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // For 100 the offline_bridge_completion_seal pair is false. A failed seal still
            // reports runtime_state LOCKED/OFF.
            JSONObject()
                .put("ok", false)
                .put("stage", 100)
                .put("stage_name", "OFFLINE_STAGE100_FINAL_OFFLINE_BRIDGE_COMPLETION_SEAL_LOCKED_OFF")
                .put("error", "stage100_final_offline_bridge_completion_seal_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("offline_bridge_completion_seal_ready", false)
                .put("offline_bridge_completion_seal_recorded", false)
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
    fun runStage101PostCompletionInstallAuditLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage101PostCompletionInstallAuditProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Stage 101 opens the post-completion checks. Its post_completion_install_audit pair
            // is false, and every release gate stays closed as before.
            JSONObject()
                .put("ok", false)
                .put("stage", 101)
                .put("stage_name", "OFFLINE_STAGE101_POST_COMPLETION_INSTALL_AUDIT_LOCKED_OFF")
                .put("error", "stage101_post_completion_install_audit_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("post_completion_install_audit_ready", false)
                .put("post_completion_install_audit_recorded", false)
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
    fun runStage102PostCompletionDeviceInstallSmokeLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage102PostCompletionDeviceInstallSmokeProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // For 102 the post_completion_device_install_smoke pair is false. The number 102 must
            // agree across all three fields.
            JSONObject()
                .put("ok", false)
                .put("stage", 102)
                .put("stage_name", "OFFLINE_STAGE102_POST_COMPLETION_DEVICE_INSTALL_SMOKE_LOCKED_OFF")
                .put("error", "stage102_post_completion_device_install_smoke_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("post_completion_device_install_smoke_ready", false)
                .put("post_completion_device_install_smoke_recorded", false)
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
    fun runStage103PostCompletionSyncLoopSmokeLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage103PostCompletionSyncLoopSmokeProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // For 103 the post_completion_sync_loop_smoke pair is false. The shared gates are
            // unchanged.
            JSONObject()
                .put("ok", false)
                .put("stage", 103)
                .put("stage_name", "OFFLINE_STAGE103_POST_COMPLETION_SYNC_LOOP_SMOKE_LOCKED_OFF")
                .put("error", "stage103_post_completion_sync_loop_smoke_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("post_completion_sync_loop_smoke_ready", false)
                .put("post_completion_sync_loop_smoke_recorded", false)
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
    fun runStage104PostCompletionOfflineQueueSmokeLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage104PostCompletionOfflineQueueSmokeProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // For 104 the post_completion_offline_queue_smoke pair is false. dry_run_only and
            // report_only stay true.
            JSONObject()
                .put("ok", false)
                .put("stage", 104)
                .put("stage_name", "OFFLINE_STAGE104_POST_COMPLETION_OFFLINE_QUEUE_SMOKE_LOCKED_OFF")
                .put("error", "stage104_post_completion_offline_queue_smoke_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("post_completion_offline_queue_smoke_ready", false)
                .put("post_completion_offline_queue_smoke_recorded", false)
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
    fun runStage105PostCompletionReceiptReadbackSmokeLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage105PostCompletionReceiptReadbackSmokeProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // For 105 the post_completion_receipt_readback_smoke pair is false. The shared gates
            // are unchanged.
            JSONObject()
                .put("ok", false)
                .put("stage", 105)
                .put("stage_name", "OFFLINE_STAGE105_POST_COMPLETION_RECEIPT_READBACK_SMOKE_LOCKED_OFF")
                .put("error", "stage105_post_completion_receipt_readback_smoke_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("post_completion_receipt_readback_smoke_ready", false)
                .put("post_completion_receipt_readback_smoke_recorded", false)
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
    fun runStage106PostCompletionServerTransitSmokeLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage106PostCompletionServerTransitSmokeProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // For 106 the post_completion_server_transit_smoke pair is false.
            // server_delete_allowed stays false, like actual_delete.
            JSONObject()
                .put("ok", false)
                .put("stage", 106)
                .put("stage_name", "OFFLINE_STAGE106_POST_COMPLETION_SERVER_TRANSIT_SMOKE_LOCKED_OFF")
                .put("error", "stage106_post_completion_server_transit_smoke_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("post_completion_server_transit_smoke_ready", false)
                .put("post_completion_server_transit_smoke_recorded", false)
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
     * Exposes the offline stage probes to the page's JavaScript. Each entry point runs its probe and
     * returns the probe's JSON report, or a locked-off failure report if the probe throws.
     */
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

    // JavaScript-facing entry points for the stage 119 to stage 127 offline probes. Each entry runs its
    // probe on the given options and returns the result as JSON, or a locked-off failure report if the
    // probe throws.
    /**
     * The method name is the name page script calls on the injected bridge object, so renaming it
     * breaks script callers. WebView runs bridge calls on its own background thread, not the main
     * thread.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage126DeleteAfterReceiptLimitedReleaseGateBlockedLockedOff(optionsJson: String?): String {
        // Any Exception from the probe becomes the fixed report below instead of reaching the
        // page. Error subclasses are not caught. optionsJson is null when script passes null or
        // leaves out the argument, and it is passed on unchanged.
        return try {
            // The application context is passed, not the activity, so the probe cannot keep the
            // activity alive. The result crosses the bridge as a JSON string, and script has to
            // parse it.
            OfflineBridgeStage126LimitedReleaseGateProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // This builder is outside the try, so a JSONException from put would reach the bridge.
            // @Throws declares that exception for Java callers. Every value is a literal: allow
            // and executed flags are false, row counts are zero, and release_blocked, final_no_go,
            // dry_run_only and report_only are true. A failed probe therefore still reports the
            // locked-off state. The message falls back to "unknown" because org.json drops a key
            // whose value is null.
            JSONObject()
                .put("ok", false)
                .put("stage", 126)
                .put("stage_name", "OFFLINE_STAGE126_DELETE_AFTER_RECEIPT_LIMITED_RELEASE_GATE_BLOCKED_LOCKED_OFF")
                .put("error", "stage126_limited_release_gate_blocked_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE126")
                .put("system_package_name", "ob126_sys.zip")
                .put("app_package_name", "ob126_app.zip")
                .put("sql_cumulative_name", "ob126_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 446)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("stage125_live_proof_executed", false)
                .put("limited_release_allowed", false)
                .put("limited_release_started", false)
                .put("limited_release_executed", false)
                .put("delete_after_receipt_limited_release_allowed", false)
                .put("delete_after_receipt_limited_release_executed", false)
                .put("release_mode", "LIMITED_RELEASE_GATE_BLOCKED_PROOF_ONLY")
                .put("candidate_rows", 0)
                .put("receipt_ok_rows", 0)
                .put("readback_ok_rows", 0)
                .put("checksum_ok_rows", 0)
                .put("rows_selected", 0)
                .put("rows_mutated", 0)
                .put("rows_to_delete", 0)
                .put("rows_deleted", 0)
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
                .toString()
        }
    }

    /**
     * This entry follows the same bridge rules as the stage 126 entry: the script-visible name,
     * the background thread, and a null optionsJson passed through.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage127ProductionReleaseGateBlockedLockedOff(optionsJson: String?): String {
        // A failure here yields only the literal report below. None of its fields come from the
        // probe.
        return try {
            // The application context keeps the probe from holding the activity.
            OfflineBridgeStage127ProductionReleaseGateProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // The version fields follow stage plus 320, so 127 gives app_version_code 447.
            // app_db_version stays 65, as in every other stage here. stage_range always starts at
            // STAGE23 and ends at this entry's stage. Unlike stage 126, this report has
            // go_live_ready and no receipt, readback or checksum counters.
            JSONObject()
                .put("ok", false)
                .put("stage", 127)
                .put("stage_name", "OFFLINE_STAGE127_PRODUCTION_RELEASE_GATE_BLOCKED_LOCKED_OFF")
                .put("error", "stage127_production_release_gate_blocked_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE127")
                .put("system_package_name", "ob127_sys.zip")
                .put("app_package_name", "ob127_app.zip")
                .put("sql_cumulative_name", "ob127_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 447)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("stage126_limited_release_executed", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("production_release_executed", false)
                .put("release_mode", "PRODUCTION_RELEASE_GATE_BLOCKED_PROOF_ONLY")
                .put("candidate_rows", 0)
                .put("rows_selected", 0)
                .put("rows_mutated", 0)
                .put("rows_to_delete", 0)
                .put("rows_deleted", 0)
                .put("go_live_ready", false)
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
                .toString()
        }
    }


    /**
     * Entries are not in stage order. Order does not matter, because script finds each method by
     * name.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage125RollbackKillSwitchLiveProofGateBlockedLockedOff(optionsJson: String?): String {
        // Probe exceptions are reported as stage 125 with the literal fields below.
        return try {
            OfflineBridgeStage125LiveProofGateProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // 125 plus 320 gives app_version_code 445. This is the only report with rows_restored
            // and rows_quarantined, both fixed at 0.
            JSONObject()
                .put("ok", false)
                .put("stage", 125)
                .put("stage_name", "OFFLINE_STAGE125_ROLLBACK_KILL_SWITCH_LIVE_PROOF_GATE_BLOCKED_LOCKED_OFF")
                .put("error", "stage125_live_proof_gate_blocked_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE125")
                .put("system_package_name", "ob125_sys.zip")
                .put("app_package_name", "ob125_app.zip")
                .put("sql_cumulative_name", "ob125_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 445)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("stage124_small_real_batch_executed", false)
                .put("live_proof_allowed", false)
                .put("live_proof_started", false)
                .put("live_proof_executed", false)
                .put("rollback_live_proof_allowed", false)
                .put("rollback_live_proof_executed", false)
                .put("kill_switch_live_proof_allowed", false)
                .put("kill_switch_live_proof_executed", false)
                .put("proof_mode", "LIVE_PROOF_GATE_BLOCKED_PRECHECK_ONLY")
                .put("candidate_rows", 0)
                .put("rows_selected", 0)
                .put("rows_mutated", 0)
                .put("rows_restored", 0)
                .put("rows_quarantined", 0)
                .put("rows_to_delete", 0)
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
                .toString()
        }
    }

    /**
     * Same contract as the other entries: the name is what script calls, and optionsJson may be
     * null.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage124SmallRealBatchGateBlockedLockedOff(optionsJson: String?): String {
        // Only Exception is turned into the report. An Error propagates to the bridge.
        return try {
            OfflineBridgeStage124SmallRealBatchGateProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // 124 plus 320 gives 444. The package and SQL names use the same ob<stage> pattern,
            // here ob124_sys.zip, ob124_app.zip and ob124_cumulative.sql.
            JSONObject()
                .put("ok", false)
                .put("stage", 124)
                .put("stage_name", "OFFLINE_STAGE124_SMALL_REAL_BATCH_GATE_BLOCKED_LOCKED_OFF")
                .put("error", "stage124_small_real_batch_gate_blocked_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE124")
                .put("system_package_name", "ob124_sys.zip")
                .put("app_package_name", "ob124_app.zip")
                .put("sql_cumulative_name", "ob124_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 444)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("stage123_controlled_canary_started", false)
                .put("small_real_batch_allowed", false)
                .put("small_real_batch_started", false)
                .put("small_real_batch_executed", false)
                .put("batch_mode", "GATE_BLOCKED_PRECHECK_ONLY")
                .put("candidate_rows", 0)
                .put("rows_selected", 0)
                .put("rows_mutated", 0)
                .put("rows_to_delete", 0)
                .put("ready_for_stage125_live_proof", false)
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
                .toString()
        }
    }

    /**
     * The stage 123 entry uses the same name-based bridge contract as the others.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage123ControlledCanaryZeroRowPrecheckLockedOff(optionsJson: String?): String {
        // A probe failure returns the literal report below as a string, not a thrown error.
        return try {
            OfflineBridgeStage123ControlledCanaryZeroRowProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // 123 plus 320 gives 443. This report has no owner_go field, unlike stages 121, 122
            // and 124 to 127.
            JSONObject()
                .put("ok", false)
                .put("stage", 123)
                .put("stage_name", "OFFLINE_STAGE123_CONTROLLED_CANARY_ZERO_ROW_PRECHECK_LOCKED_OFF")
                .put("error", "stage123_controlled_canary_zero_row_precheck_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE123")
                .put("system_package_name", "ob123_sys.zip")
                .put("app_package_name", "ob123_app.zip")
                .put("sql_cumulative_name", "ob123_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 443)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("real_arm_token_issued", false)
                .put("controlled_canary_allowed", false)
                .put("controlled_canary_started", false)
                .put("canary_mode", "ZERO_ROW_PRECHECK_ONLY")
                .put("candidate_rows", 0)
                .put("rows_selected", 0)
                .put("rows_mutated", 0)
                .put("rows_to_delete", 0)
                .put("ready_for_stage124_small_real_batch", false)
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
                .toString()
        }
    }

    /**
     * The stage 122 entry. Script calls it by this exact name.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage122ArmTokenIssueGateNotIssuedLockedOff(optionsJson: String?): String {
        // Any Exception from the probe is caught and reported with ok false.
        return try {
            OfflineBridgeStage122ArmTokenIssueGateProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // 122 plus 320 gives 442. token_value_never_generated is the one token field set to
            // true. The presence flags for token material and hash are false.
            JSONObject()
                .put("ok", false)
                .put("stage", 122)
                .put("stage_name", "OFFLINE_STAGE122_ARM_TOKEN_ISSUE_GATE_NOT_ISSUED_LOCKED_OFF")
                .put("error", "stage122_arm_token_issue_gate_not_issued_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE122")
                .put("system_package_name", "ob122_sys.zip")
                .put("app_package_name", "ob122_app.zip")
                .put("sql_cumulative_name", "ob122_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 442)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("owner_go", false)
                .put("dual_control_satisfied", false)
                .put("arm_token_issue_allowed", false)
                .put("arm_token_material_present", false)
                .put("arm_token_hash_present", false)
                .put("real_arm_token_issued", false)
                .put("token_value_never_generated", true)
                .put("token_status", "NOT_ISSUED_LOCKED_OFF")
                .put("ready_for_stage123_controlled_canary", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("real_canary_allowed", false)
                .put("real_canary_started", false)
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
                .toString()
        }
    }

    /**
     * The stage 121 entry, with the same bridge contract.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage121OwnerGoPacketPrepLockedOff(optionsJson: String?): String {
        // The probe gets the application context, and its exception message goes into "message".
        return try {
            OfflineBridgeStage121OwnerGoPacketPrepProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // 121 plus 320 gives 441. Besides the fixed true flags shared by every report, this
            // one also sets owner_packet_created and owner_review_required to true.
            JSONObject()
                .put("ok", false)
                .put("stage", 121)
                .put("stage_name", "OFFLINE_STAGE121_OWNER_GO_PACKET_PREP_LOCKED_OFF")
                .put("error", "stage121_owner_go_packet_prep_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE121")
                .put("system_package_name", "ob121_sys.zip")
                .put("app_package_name", "ob121_app.zip")
                .put("sql_cumulative_name", "ob121_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 441)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("owner_packet_created", true)
                .put("owner_review_required", true)
                .put("owner_go", false)
                .put("owner_go_phrase_present", false)
                .put("owner_go_hash_present", false)
                .put("owner_go_nonce_present", false)
                .put("dual_control_satisfied", false)
                .put("ready_for_stage122_arm_token_issue", false)
                .put("arm_token_issue_allowed", false)
                .put("real_arm_token_issued", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("real_canary_allowed", false)
                .put("real_canary_started", false)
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
                .toString()
        }
    }

    /**
     * The stage 120 entry. Its name is part of the script-visible interface.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage120FinalRc1PackageLockedOff(optionsJson: String?): String {
        // A probe exception yields the literal report below.
        return try {
            OfflineBridgeStage120FinalRc1PackageProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // 120 plus 320 gives 440, the lowest version code in this class. It is the only report
            // with rc_name, rc1_complete and ready_for_owner_review, and the last two are true.
            JSONObject()
                .put("ok", false)
                .put("stage", 120)
                .put("stage_name", "OFFLINE_STAGE120_FINAL_RC1_PACKAGE_LOCKED_OFF")
                .put("error", "stage120_final_rc1_package_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("rc_name", "RC1")
                .put("stage_range", "STAGE23_TO_STAGE120")
                .put("system_package_name", "ob120_sys.zip")
                .put("app_package_name", "ob120_app.zip")
                .put("sql_cumulative_name", "ob120_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 440)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("rc1_complete", true)
                .put("ready_for_owner_review", true)
                .put("ready_for_real_release_branch", false)
                .put("next_stage_requires_explicit_confirmation", true)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("real_canary_allowed", false)
                .put("real_canary_started", false)
                .put("real_arm_token_issued", false)
                .put("owner_go", false)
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
                .toString()
        }
    }

    /**
     * The stage 119 entry, exposed to script by this name like the others.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage119DataLfrHandshakeFinalLockedOff(optionsJson: String?): String {
        // Only Exception is caught here, as in every entry.
        return try {
            // The application context is passed, as in every other stage.
            OfflineBridgeStage119DataLfrHandshakeFinalProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Unlike every later stage, this report has no stage_range, package names or version
            // fields. It carries data_lfr_bridge_mode READ_ONLY_PROOF, with blocked true and
            // eligible false.
            JSONObject()
                .put("ok", false)
                .put("stage", 119)
                .put("stage_name", "OFFLINE_STAGE119_DATA_LFR_HANDSHAKE_FINAL_LOCKED_OFF")
                .put("error", "stage119_data_lfr_handshake_final_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("data_lfr_bridge_mode", "READ_ONLY_PROOF")
                .put("candidate_ledger_connected", false)
                .put("admin_storage_policy_connected", false)
                .put("policy_confirmed", false)
                .put("eligible", false)
                .put("blocked", true)
                .put("reason", "LOCKED_OFF_NO_DATA_LFR_PURGE")
                .put("data_lfr_purge_allowed", false)
                .put("worker_execution_allowed", false)
                .put("server_mutation_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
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

    /**
     * JavaScript-facing stage entry points. Each one runs its probe against the application context
     * and returns the JSON result, or a fixed failure summary if the probe throws.
     */
    /**
     * Only methods carrying this annotation can be called from page script through the WebView.
     * The returned String reaches JavaScript as a plain string, so the page has to parse it as
     * JSON. The WebView calls these methods on its own bridge thread, not on the main thread.
     */
    @JavascriptInterface
    fun runStage128PostProductionGateBlockerClosureIndexLockedOff(optionsJson: String?): String {
        // The try is an expression, so any Exception from the probe still yields a JSON string for
        // the page. Errors such as OutOfMemoryError are not Exceptions and propagate out of this
        // method.
        return try {
            // optionsJson is passed through unchanged, including null, and is never parsed here.
            // The probe receives the application context, which outlives the activity, so it holds
            // no reference to the activity.
            OfflineBridgeStage128GateBlockerClosureIndexProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Fallback report built from constants. Only message comes from the failure, and it
            // becomes "unknown" when the exception has no message. None of the probe's partial
            // output survives, so the flags state this stage's fixed expectations, not what was
            // observed. ok is the only field that marks the failure, so callers must check it
            // before trusting the rest. app_version_code is 320 plus the stage number (128 gives
            // 448). stage_range always ends at the current stage, and app_db_version is 65 in
            // every stage here.
            JSONObject()
                .put("ok", false)
                .put("stage", 128)
                .put("stage_name", "OFFLINE_STAGE128_POST_PRODUCTION_GATE_BLOCKER_CLOSURE_INDEX_LOCKED_OFF")
                .put("error", "stage128_gate_blocker_closure_index_locked_off_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE128")
                .put("system_package_name", "ob128_sys.zip")
                .put("app_package_name", "ob128_app.zip")
                .put("sql_cumulative_name", "ob128_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 448)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("production_release_executed", false)
                .put("open_blocker_count", 12)
                .put("cleared_blocker_count", 0)
                .put("rows_mutated", 0)
                .put("rows_purged", 0)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("server_mutation_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * Same contract as stage 128, with activation_allowed added to the fallback.
     * open_blocker_count is still 12.
     */
    @JavascriptInterface
    fun runStage129FinalLockedOffContinuationSealNoActivation(optionsJson: String?): String {
        return try {
            OfflineBridgeStage129ContinuationSealProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Version code 449 is 320 + 129, and stage_range widens to STAGE23_TO_STAGE129.
            JSONObject()
                .put("ok", false)
                .put("stage", 129)
                .put("stage_name", "OFFLINE_STAGE129_FINAL_LOCKED_OFF_CONTINUATION_SEAL_NO_ACTIVATION")
                .put("error", "stage129_locked_off_continuation_seal_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE129")
                .put("system_package_name", "ob129_sys.zip")
                .put("app_package_name", "ob129_app.zip")
                .put("sql_cumulative_name", "ob129_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 449)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("activation_allowed", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("production_release_executed", false)
                .put("open_blocker_count", 12)
                .put("cleared_blocker_count", 0)
                .put("rows_mutated", 0)
                .put("rows_purged", 0)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("server_mutation_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * The fallback reports the activation request as received but not accepted. It says this even
     * when the probe threw before handling any request.
     */
    @JavascriptInterface
    fun runStage130ActivationRequestIntakeBlockedLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage130ActivationRequestIntakeProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Version code 450 is 320 + 130. open_blocker_count stays 12, as in stages 128 and
            // 129.
            JSONObject()
                .put("ok", false)
                .put("stage", 130)
                .put("stage_name", "OFFLINE_STAGE130_ACTIVATION_REQUEST_INTAKE_BLOCKED_LOCKED_OFF")
                .put("error", "stage130_activation_request_intake_blocked_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE130")
                .put("system_package_name", "ob130_sys.zip")
                .put("app_package_name", "ob130_app.zip")
                .put("sql_cumulative_name", "ob130_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 450)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("activation_request_received", true)
                .put("activation_request_accepted", false)
                .put("activation_allowed", false)
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("production_release_executed", false)
                .put("open_blocker_count", 12)
                .put("cleared_blocker_count", 0)
                .put("rows_mutated", 0)
                .put("rows_purged", 0)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("server_mutation_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * The fallback marks evidence as received and queued but neither accepted nor approved. These
     * are fixed values, whatever the probe reached before failing.
     */
    @JavascriptInterface
    fun runStage131ActivationEvidenceReviewQueueBlockedLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage131ActivationEvidenceReviewQueueProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Version code 451 is 320 + 131. This is the last stage whose fallback reports 12 open
            // blockers.
            JSONObject()
                .put("ok", false)
                .put("stage", 131)
                .put("stage_name", "OFFLINE_STAGE131_ACTIVATION_EVIDENCE_REVIEW_QUEUE_BLOCKED_LOCKED_OFF")
                .put("error", "stage131_activation_evidence_review_queue_blocked_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE131")
                .put("system_package_name", "ob131_sys.zip")
                .put("app_package_name", "ob131_app.zip")
                .put("sql_cumulative_name", "ob131_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 451)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("evidence_received", true)
                .put("evidence_review_queued", true)
                .put("evidence_review_accepted", false)
                .put("evidence_review_approved", false)
                .put("activation_allowed", false)
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("production_release_executed", false)
                .put("open_blocker_count", 12)
                .put("cleared_blocker_count", 0)
                .put("rows_mutated", 0)
                .put("rows_purged", 0)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("server_mutation_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * From this stage on, the fallback's open_blocker_count rises by one per stage: 13 here, 14 at
     * 133, up to 17 at 136. cleared_blocker_count stays 0 throughout.
     */
    @JavascriptInterface
    fun runStage132ActivationEvidenceDecisionLedgerBlockedLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage132ActivationEvidenceDecisionLedgerProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // decision_status BLOCKED_NOT_APPROVED and decision_approved false describe the same
            // outcome. Keep the two in step if either changes.
            JSONObject()
                .put("ok", false)
                .put("stage", 132)
                .put("stage_name", "OFFLINE_STAGE132_ACTIVATION_EVIDENCE_DECISION_LEDGER_BLOCKED_LOCKED_OFF")
                .put("error", "stage132_activation_evidence_decision_ledger_blocked_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE132")
                .put("system_package_name", "ob132_sys.zip")
                .put("app_package_name", "ob132_app.zip")
                .put("sql_cumulative_name", "ob132_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 452)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("decision_status", "BLOCKED_NOT_APPROVED")
                .put("decision_approved", false)
                .put("activation_allowed", false)
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("production_release_executed", false)
                .put("open_blocker_count", 13)
                .put("cleared_blocker_count", 0)
                .put("rows_mutated", 0)
                .put("rows_purged", 0)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("server_mutation_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * The fallback records a metadata-only recheck that neither approves nor reopens the decision.
     * The status after the recheck is still BLOCKED_NOT_APPROVED.
     */
    @JavascriptInterface
    fun runStage133ActivationDecisionRecheckLedgerBlockedLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage133ActivationDecisionRecheckLedgerProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Version code 453 is 320 + 133, with 14 open blockers.
            JSONObject()
                .put("ok", false)
                .put("stage", 133)
                .put("stage_name", "OFFLINE_STAGE133_ACTIVATION_DECISION_RECHECK_LEDGER_BLOCKED_LOCKED_OFF")
                .put("error", "stage133_activation_decision_recheck_ledger_blocked_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE133")
                .put("system_package_name", "ob133_sys.zip")
                .put("app_package_name", "ob133_app.zip")
                .put("sql_cumulative_name", "ob133_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 453)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("recheck_mode", "RECHECK_LEDGER_METADATA_ONLY_BLOCKED")
                .put("decision_recheck_approved", false)
                .put("decision_reopened", false)
                .put("decision_status_after_recheck", "BLOCKED_NOT_APPROVED")
                .put("activation_allowed", false)
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("production_release_executed", false)
                .put("open_blocker_count", 14)
                .put("cleared_blocker_count", 0)
                .put("rows_mutated", 0)
                .put("rows_purged", 0)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("server_mutation_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * The fallback names a metadata-only governance freeze. It reports the freeze as not approved
     * and the decision as not reopened.
     */
    @JavascriptInterface
    fun runStage134ActivationGovernanceFreezeLedgerBlockedLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage134ActivationGovernanceFreezeLedgerProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Version code 454 is 320 + 134, with 15 open blockers.
            JSONObject()
                .put("ok", false)
                .put("stage", 134)
                .put("stage_name", "OFFLINE_STAGE134_ACTIVATION_GOVERNANCE_FREEZE_LEDGER_BLOCKED_LOCKED_OFF")
                .put("error", "stage134_activation_governance_freeze_ledger_blocked_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE134")
                .put("system_package_name", "ob134_sys.zip")
                .put("app_package_name", "ob134_app.zip")
                .put("sql_cumulative_name", "ob134_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 454)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("governance_mode", "GOVERNANCE_FREEZE_METADATA_ONLY_BLOCKED")
                .put("governance_freeze_approved", false)
                .put("decision_reopened", false)
                .put("decision_status_after_freeze", "BLOCKED_NOT_APPROVED")
                .put("activation_allowed", false)
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("production_release_executed", false)
                .put("open_blocker_count", 15)
                .put("cleared_blocker_count", 0)
                .put("rows_mutated", 0)
                .put("rows_purged", 0)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("server_mutation_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * The fallback reports the audit seal as not approved. The decision status after the seal
     * stays BLOCKED_NOT_APPROVED.
     */
    @JavascriptInterface
    fun runStage135ActivationGovernanceAuditSealBlockedLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage135ActivationGovernanceAuditSealProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Version code 455 is 320 + 135, with 16 open blockers.
            JSONObject()
                .put("ok", false)
                .put("stage", 135)
                .put("stage_name", "OFFLINE_STAGE135_ACTIVATION_GOVERNANCE_AUDIT_SEAL_BLOCKED_LOCKED_OFF")
                .put("error", "stage135_activation_governance_audit_seal_blocked_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE135")
                .put("system_package_name", "ob135_sys.zip")
                .put("app_package_name", "ob135_app.zip")
                .put("sql_cumulative_name", "ob135_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 455)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("governance_mode", "GOVERNANCE_AUDIT_SEAL_METADATA_ONLY_BLOCKED")
                .put("audit_seal_approved", false)
                .put("decision_reopened", false)
                .put("decision_status_after_audit_seal", "BLOCKED_NOT_APPROVED")
                .put("activation_allowed", false)
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("production_release_executed", false)
                .put("open_blocker_count", 16)
                .put("cleared_blocker_count", 0)
                .put("rows_mutated", 0)
                .put("rows_purged", 0)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("server_mutation_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * The fallback reports the immutable archive as not approved. The decision stays blocked and
     * not reopened.
     */
    @JavascriptInterface
    fun runStage136ActivationGovernanceImmutableArchiveBlockedLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage136ActivationGovernanceImmutableArchiveProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Version code 456 is 320 + 136, with 17 open blockers. That is the highest count in
            // this class.
            JSONObject()
                .put("ok", false)
                .put("stage", 136)
                .put("stage_name", "OFFLINE_STAGE136_ACTIVATION_GOVERNANCE_IMMUTABLE_ARCHIVE_BLOCKED_LOCKED_OFF")
                .put("error", "stage136_activation_governance_immutable_archive_blocked_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE136")
                .put("system_package_name", "ob136_sys.zip")
                .put("app_package_name", "ob136_app.zip")
                .put("sql_cumulative_name", "ob136_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 456)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("archive_mode", "GOVERNANCE_IMMUTABLE_ARCHIVE_METADATA_ONLY_BLOCKED")
                .put("immutable_archive_approved", false)
                .put("decision_reopened", false)
                .put("decision_status_after_archive", "BLOCKED_NOT_APPROVED")
                .put("activation_allowed", false)
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("production_release_executed", false)
                .put("open_blocker_count", 17)
                .put("cleared_blocker_count", 0)
                .put("rows_mutated", 0)
                .put("rows_purged", 0)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("server_mutation_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * This fallback has a different key set from the earlier stages. It adds baseline_stage 136
     * and the rollback and kill-switch execution flags. It drops open_blocker_count,
     * cleared_blocker_count and server_mutation_allowed, so a caller reading those keys must
     * handle their absence.
     */
    @JavascriptInterface
    fun runStage137FullAutomationTrackStartLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage137FullAutomationTrackStartProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // automation_track_started is true in this fallback even though the probe failed.
            // Version code 457 is 320 + 137.
            JSONObject()
                .put("ok", false)
                .put("stage", 137)
                .put("stage_name", "OFFLINE_STAGE137_FULL_AUTOMATION_TRACK_START_LOCKED_OFF")
                .put("error", "stage137_full_automation_track_start_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE23_TO_STAGE137")
                .put("system_package_name", "ob137_sys.zip")
                .put("app_package_name", "ob137_app.zip")
                .put("sql_cumulative_name", "ob137_cumulative.sql")
                .put("sql_file_count", 1)
                .put("baseline_stage", 136)
                .put("app_version_code", 457)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("automation_track_mode", "FULL_AUTOMATION_TRACK_START_METADATA_ONLY_LOCKED_OFF")
                .put("automation_track_started", true)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("production_release_executed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("rollback_execution_allowed", false)
                .put("kill_switch_execution_allowed", false)
                .put("rows_mutated", 0)
                .put("rows_purged", 0)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    // JavaScript-facing entry points for stages 138 to 148.
    // Each entry point runs its stage probe against the application context and returns the probe's JSON report,
    // or a locked-off fallback report if the probe fails.
    /**
     * Page script calls this through the WebView bridge, which runs it on a background thread
     * rather than the main thread. Only Exception is caught, so an Error thrown by the probe is
     * not turned into a report. The fallback values are constants, not read from the device.
     * Whatever fails, every release, delete, purge, owner and token flag reads false, and
     * dry_run_only and report_only read true, so an error path never reports permission. A null
     * exception message becomes "unknown". app_version_code is stage + 320 (138 gives 458), and
     * baseline_stage is stage - 1 (137). app_db_version stays 65 for every stage.
     */
    @JavascriptInterface
    fun runStage138RealDeviceOfflineCertificationLockedOff(optionsJson: String?): String = try { OfflineBridgeStage138RealDeviceOfflineCertificationProbe.run(activity.applicationContext, optionsJson).toString() } catch (e: Exception) { org.json.JSONObject().put("ok", false).put("stage", 138).put("stage_name", "OFFLINE_STAGE138_REAL_DEVICE_OFFLINE_CERTIFICATION_LOCKED_OFF").put("error", "stage138_real_device_offline_certification_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE23_TO_STAGE138").put("system_package_name", "ob138_sys.zip").put("app_package_name", "ob138_app.zip").put("sql_cumulative_name", "ob138_cumulative.sql").put("sql_file_count", 1).put("baseline_stage", 137).put("app_version_code", 458).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("certification_mode", "REAL_DEVICE_OFFLINE_CERTIFICATION_EVIDENCE_LEDGER_LOCKED_OFF").put("production_sync_blocked", true).put("production_release_allowed", false).put("production_release_started", false).put("production_release_executed", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("owner_go", false).put("real_arm_token_issued", false).put("rollback_execution_allowed", false).put("kill_switch_execution_allowed", false).put("rows_mutated", 0).put("rows_purged", 0).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString() }
    /**
     * In this fallback, auto_sync_shadow_active is true while auto_sync_active is false, so the
     * shadow path is reported as report only with no business mutation.
     */
    @JavascriptInterface
    fun runStage139AutomatedSyncShadowModeLockedOff(optionsJson: String?): String = try { OfflineBridgeStage139AutomatedSyncShadowModeProbe.run(activity.applicationContext, optionsJson).toString() } catch (e: Exception) { org.json.JSONObject().put("ok", false).put("stage", 139).put("stage_name", "OFFLINE_STAGE139_AUTOMATED_SYNC_SHADOW_MODE_LOCKED_OFF").put("error", "stage139_automated_sync_shadow_mode_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE23_TO_STAGE139").put("system_package_name", "ob139_sys.zip").put("app_package_name", "ob139_app.zip").put("sql_cumulative_name", "ob139_cumulative.sql").put("sql_file_count", 1).put("baseline_stage", 138).put("app_version_code", 459).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("shadow_mode", "AUTOMATED_SYNC_SHADOW_REPORT_ONLY_NO_BUSINESS_MUTATION").put("auto_sync_shadow_active", true).put("auto_sync_active", false).put("server_receive_payload_shadow_ready", true).put("production_release_allowed", false).put("production_release_started", false).put("production_release_executed", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("owner_go", false).put("real_arm_token_issued", false).put("rollback_execution_allowed", false).put("kill_switch_execution_allowed", false).put("rows_mutated", 0).put("rows_purged", 0).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString() }
    /**
     * optionsJson is passed through unchanged, including null, and any parsing is left to the
     * probe.
     */
    @JavascriptInterface
    fun runStage140PolicyEngineAutomationLockedOff(optionsJson: String?): String = try { OfflineBridgeStage140PolicyEngineAutomationProbe.run(activity.applicationContext, optionsJson).toString() } catch (e: Exception) { org.json.JSONObject().put("ok", false).put("stage", 140).put("stage_name", "OFFLINE_STAGE140_POLICY_ENGINE_AUTOMATION_LOCKED_OFF").put("error", "stage140_policy_engine_automation_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE23_TO_STAGE140").put("system_package_name", "ob140_sys.zip").put("app_package_name", "ob140_app.zip").put("sql_cumulative_name", "ob140_cumulative.sql").put("sql_file_count", 1).put("baseline_stage", 139).put("app_version_code", 460).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("policy_engine_active", true).put("admin_policy_engine_active", true).put("server_policy_engine_active", true).put("app_bridge_policy_engine_active", true).put("production_release_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("owner_go", false).put("real_arm_token_issued", false).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString() }
    /**
     * The Data LFR contract, candidate and classification steps read active, while
     * data_lfr_purge_allowed, server_delete_allowed and actual_delete stay false.
     */
    @JavascriptInterface
    fun runStage141DataLfrAutomationContractLockedOff(optionsJson: String?): String = try { OfflineBridgeStage141DataLfrAutomationContractProbe.run(activity.applicationContext, optionsJson).toString() } catch (e: Exception) { org.json.JSONObject().put("ok", false).put("stage", 141).put("stage_name", "OFFLINE_STAGE141_DATA_LFR_AUTOMATION_CONTRACT_LOCKED_OFF").put("error", "stage141_data_lfr_automation_contract_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE23_TO_STAGE141").put("system_package_name", "ob141_sys.zip").put("app_package_name", "ob141_app.zip").put("sql_cumulative_name", "ob141_cumulative.sql").put("sql_file_count", 1).put("baseline_stage", 140).put("app_version_code", 461).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("data_lfr_contract_active", true).put("offline_bridge_candidate_generation_active", true).put("data_lfr_candidate_receive_active", true).put("data_lfr_classification_active", true).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("owner_go", false).put("real_arm_token_issued", false).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString() }
    /**
     * The nine guard and detector flags are fixed true in this fallback and are not copied from
     * whatever the probe had reached before it threw.
     */
    @JavascriptInterface
    fun runStage142SelfHealingRetryAutomationLockedOff(optionsJson: String?): String = try { OfflineBridgeStage142SelfHealingRetryAutomationProbe.run(activity.applicationContext, optionsJson).toString() } catch (e: Exception) { org.json.JSONObject().put("ok", false).put("stage", 142).put("stage_name", "OFFLINE_STAGE142_SELF_HEALING_RETRY_AUTOMATION_LOCKED_OFF").put("error", "stage142_self_healing_retry_automation_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE23_TO_STAGE142").put("system_package_name", "ob142_sys.zip").put("app_package_name", "ob142_app.zip").put("sql_cumulative_name", "ob142_cumulative.sql").put("sql_file_count", 1).put("baseline_stage", 141).put("app_version_code", 462).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("self_healing_active", true).put("auto_retry_active", true).put("backoff_active", true).put("idempotency_guard_active", true).put("duplicate_prevention_active", true).put("conflict_hold_active", true).put("stuck_queue_detector_active", true).put("checksum_mismatch_detector_active", true).put("receipt_mismatch_detector_active", true).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("owner_go", false).put("real_arm_token_issued", false).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString() }
    /**
     * Readiness and execution are reported separately. rollback_ready and kill_switch_ready are
     * true while both execution_allowed flags are false. production_user_impact_count is fixed at
     * 0.
     */
    @JavascriptInterface
    fun runStage143RollbackKillSwitchLiveProofLockedOff(optionsJson: String?): String = try { OfflineBridgeStage143RollbackKillSwitchLiveProofProbe.run(activity.applicationContext, optionsJson).toString() } catch (e: Exception) { org.json.JSONObject().put("ok", false).put("stage", 143).put("stage_name", "OFFLINE_STAGE143_ROLLBACK_KILL_SWITCH_LIVE_PROOF_LOCKED_OFF").put("error", "stage143_rollback_kill_switch_live_proof_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE23_TO_STAGE143").put("system_package_name", "ob143_sys.zip").put("app_package_name", "ob143_app.zip").put("sql_cumulative_name", "ob143_cumulative.sql").put("sql_file_count", 1).put("baseline_stage", 142).put("app_version_code", 463).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("rollback_ready", true).put("kill_switch_ready", true).put("rollback_execution_allowed", false).put("kill_switch_execution_allowed", false).put("production_user_impact_count", 0).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("owner_go", false).put("real_arm_token_issued", false).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString() }
    /**
     * The arm token is described but never issued. arm_token_status names owner confirmation as
     * the missing step, owner_go and real_arm_token_issued are false, and the token scope is
     * CANARY_ONLY with full_production_allowed false.
     */
    @JavascriptInterface
    fun runStage144OwnerGoCanaryArmTokenLockedOff(optionsJson: String?): String = try { OfflineBridgeStage144OwnerGoCanaryArmTokenProbe.run(activity.applicationContext, optionsJson).toString() } catch (e: Exception) { org.json.JSONObject().put("ok", false).put("stage", 144).put("stage_name", "OFFLINE_STAGE144_OWNER_GO_CANARY_ARM_TOKEN_LOCKED_OFF").put("error", "stage144_owner_go_canary_arm_token_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE23_TO_STAGE144").put("system_package_name", "ob144_sys.zip").put("app_package_name", "ob144_app.zip").put("sql_cumulative_name", "ob144_cumulative.sql").put("sql_file_count", 1).put("baseline_stage", 143).put("app_version_code", 464).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("owner_go_packet_ready", true).put("owner_confirmation_required", true).put("owner_go", false).put("canary_scope_only", true).put("canary_arm_token_ready", true).put("arm_token_one_time", true).put("arm_token_scope", "CANARY_ONLY").put("arm_token_status", "NOT_ISSUED_OWNER_CONFIRMATION_REQUIRED").put("real_arm_token_issued", false).put("full_production_allowed", false).put("production_release_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString() }
    /**
     * canary_start_allowed, canary_execution_allowed and controlled_canary_started are all false,
     * together with owner_go false, matching the OWNER_GO_REQUIRED suffix in stage_name. Only the
     * pause and rollback readiness flags read true.
     */
    @JavascriptInterface
    fun runStage145ControlledCanaryAutoRollbackLockedOff(optionsJson: String?): String = try { OfflineBridgeStage145ControlledCanaryAutoRollbackProbe.run(activity.applicationContext, optionsJson).toString() } catch (e: Exception) { org.json.JSONObject().put("ok", false).put("stage", 145).put("stage_name", "OFFLINE_STAGE145_CONTROLLED_CANARY_AUTO_ROLLBACK_LOCKED_OFF_OWNER_GO_REQUIRED").put("error", "stage145_controlled_canary_auto_rollback_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE23_TO_STAGE145").put("system_package_name", "ob145_sys.zip").put("app_package_name", "ob145_app.zip").put("sql_cumulative_name", "ob145_cumulative.sql").put("sql_file_count", 1).put("baseline_stage", 144).put("app_version_code", 465).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("owner_go", false).put("real_arm_token_issued", false).put("canary_scope_only", true).put("canary_start_allowed", false).put("canary_execution_allowed", false).put("controlled_canary_started", false).put("auto_pause_ready", true).put("auto_rollback_ready", true).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString() }
    /**
     * From this stage on, stage_range starts at STAGE137 instead of STAGE23. The component flags
     * all read true, but full_production_automation_ready stays false alongside
     * canary_pass_verified false, which matches the CANARY_PASS_REQUIRED suffix in stage_name.
     * auto_sync_active is true here but false in the stage 139 fallback, so consumers should not
     * expect it to hold one value across stages.
     */
    @JavascriptInterface
    fun runStage146FullProductionAutomationCompletionSealLockedOff(optionsJson: String?): String = try { OfflineBridgeStage146FullProductionAutomationCompletionSealProbe.run(activity.applicationContext, optionsJson).toString() } catch (e: Exception) { org.json.JSONObject().put("ok", false).put("stage", 146).put("stage_name", "OFFLINE_STAGE146_FULL_PRODUCTION_AUTOMATION_COMPLETION_SEAL_LOCKED_OFF_CANARY_PASS_REQUIRED").put("error", "stage146_full_production_automation_completion_seal_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE137_TO_STAGE146").put("system_package_name", "ob146_sys.zip").put("app_package_name", "ob146_app.zip").put("sql_cumulative_name", "ob146_cumulative.sql").put("sql_file_count", 1).put("baseline_stage", 145).put("app_version_code", 466).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("completion_seal_created", true).put("offline_first_active", true).put("auto_sync_active", true).put("auto_retry_active", true).put("idempotency_guard_active", true).put("receipt_readback_checksum_active", true).put("admin_policy_engine_active", true).put("server_transit_policy_enforced", true).put("data_lfr_contract_active", true).put("self_healing_active", true).put("rollback_ready", true).put("kill_switch_ready", true).put("full_production_automation_ready", false).put("owner_go", false).put("real_arm_token_issued", false).put("canary_pass_verified", false).put("ramp_execution_allowed", false).put("production_release_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString() }
    /**
     * Unlike the 138 to 146 fallbacks, this one and the stage 148 one carry no baseline_stage key,
     * so JSON readers have to treat that key as optional. app_version_code still follows stage +
     * 320 (147 gives 467).
     */
    @JavascriptInterface
    fun runStage147PostProductionObservabilityHardeningLockedOff(optionsJson: String?): String = try { OfflineBridgeStage147PostProductionObservabilityHardeningProbe.run(activity.applicationContext, optionsJson).toString() } catch (e: Exception) { org.json.JSONObject().put("ok", false).put("stage", 147).put("stage_name", "OFFLINE_STAGE147_POST_PRODUCTION_OBSERVABILITY_HARDENING_LOCKED_OFF").put("error", "stage147_post_production_observability_hardening_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE137_TO_STAGE147").put("system_package_name", "ob147_sys.zip").put("app_package_name", "ob147_app.zip").put("sql_cumulative_name", "ob147_cumulative.sql").put("sql_file_count", 1).put("app_version_code", 467).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("observability_hardening_active", true).put("production_release_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString() }
    /**
     * ten_m_production_claim_allowed and external_alert_delivery_allowed are false, so this report
     * covers local alerting only.
     */
    @JavascriptInterface
    fun runStage148LargeScaleMetricsAndAlertAutomationLockedOff(optionsJson: String?): String = try { OfflineBridgeStage148LargeScaleMetricsAndAlertAutomationProbe.run(activity.applicationContext, optionsJson).toString() } catch (e: Exception) { org.json.JSONObject().put("ok", false).put("stage", 148).put("stage_name", "OFFLINE_STAGE148_LARGE_SCALE_METRICS_AND_ALERT_AUTOMATION_LOCKED_OFF").put("error", "stage148_large_scale_metrics_alert_automation_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE137_TO_STAGE148").put("system_package_name", "ob148_sys.zip").put("app_package_name", "ob148_app.zip").put("sql_cumulative_name", "ob148_cumulative.sql").put("sql_file_count", 1).put("app_version_code", 468).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("large_scale_metrics_active", true).put("local_alert_automation_active", true).put("ten_m_production_claim_allowed", false).put("external_alert_delivery_allowed", false).put("production_release_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString() }

    // JavaScript-callable bridge methods that run the offline stage probes and return their JSON
    // reports. When a probe throws, a locked-off fallback report is returned instead.
    @JavascriptInterface
    fun runStage149DeviceStorageHealthAndExportImportProofLockedOff(optionsJson: String?): String {
        // On success the probe's own report is returned through its toString. The fields listed in
        // the catch appear only on failure, so success reports are shaped by the probe alone.
        return try {
            // The application context is passed, not the activity, so a probe that keeps it cannot
            // hold this MainActivity alive. optionsJson is handed over unchanged, including null.
            OfflineBridgeStage149DeviceStorageHealthAndExportImportProofProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for a probe that threw. ok is false, runtime_state is LOCKED/OFF, and every
            // allow flag is false, so a failure never reads as permissive. The message falls back
            // to "unknown" because JSONObject.put with a null value removes the key instead of
            // storing it. Only Exception is caught, so an Error such as OutOfMemoryError still
            // leaves the bridge.
            JSONObject().put("ok", false).put("stage", 149).put("stage_name", "OFFLINE_STAGE149_DEVICE_STORAGE_HEALTH_AND_EXPORT_IMPORT_PROOF_LOCKED_OFF").put("error", "stage149_device_storage_health_export_import_proof_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE137_TO_STAGE149").put("system_package_name", "ob149_sys.zip").put("app_package_name", "ob149_app.zip").put("sql_cumulative_name", "ob149_cumulative.sql").put("sql_file_count", 1).put("app_version_code", 469).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("device_storage_health_active", true).put("export_import_proof_active", true).put("server_writeback_allowed", false).put("admin_registration_writeback_only", true).put("production_release_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString()
        }
    }

    @JavascriptInterface
    fun runStage150MultiDeviceConflictResolutionLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage150MultiDeviceConflictResolutionProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Fallback numbers track the stage. app_version_code is 320 plus the stage (150 gives
            // 470), stage_range runs from STAGE137 up to this stage, and the package and SQL names
            // use the ob150 prefix. app_db_version stays 65 in every fallback here, and
            // sql_file_count stays 1. Keep these in step when a stage is added.
            JSONObject().put("ok", false).put("stage", 150).put("stage_name", "OFFLINE_STAGE150_MULTI_DEVICE_CONFLICT_RESOLUTION_LOCKED_OFF").put("error", "stage150_multi_device_conflict_resolution_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE137_TO_STAGE150").put("system_package_name", "ob150_sys.zip").put("app_package_name", "ob150_app.zip").put("sql_cumulative_name", "ob150_cumulative.sql").put("sql_file_count", 1).put("app_version_code", 470).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("multi_device_conflict_resolution_active", true).put("deterministic_conflict_hold_active", true).put("server_overwrite_allowed", false).put("production_release_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString()
        }
    }

        @JavascriptInterface
    fun runStage151DataLfrPurgeEvidenceReconciliationLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage151DataLfrPurgeEvidenceReconciliationProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // sql_cumulative_name and stage_range both span stages 137 to 151, yet sql_file_count
            // is 1: the cumulative SQL is one file.
            JSONObject().put("ok", false).put("stage", 151).put("stage_name", "OFFLINE_STAGE151_DATA_LFR_PURGE_EVIDENCE_RECONCILIATION_LOCKED_OFF").put("error", "stage151_data_lfr_purge_evidence_reconciliation_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE137_TO_STAGE151").put("system_package_name", "ob151_sys.zip").put("app_package_name", "ob151_app.zip").put("sql_cumulative_name", "ob151_cumulative.sql").put("sql_file_count", 1).put("app_version_code", 471).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("purge_evidence_reconciliation_active", true).put("purge_execution_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("production_release_allowed", false).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString()
        }
    }

    @JavascriptInterface
    fun runStage152LongTermAuditArchiveChainLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage152LongTermAuditArchiveChainProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Archive delivery and archive purge are reported as not allowed. The hash-chain and
            // tamper-evidence flags are still reported true when the probe itself failed.
            JSONObject().put("ok", false).put("stage", 152).put("stage_name", "OFFLINE_STAGE152_LONG_TERM_AUDIT_ARCHIVE_CHAIN_LOCKED_OFF").put("error", "stage152_long_term_audit_archive_chain_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE137_TO_STAGE152").put("system_package_name", "ob152_sys.zip").put("app_package_name", "ob152_app.zip").put("sql_cumulative_name", "ob152_cumulative.sql").put("sql_file_count", 1).put("app_version_code", 472).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("audit_archive_chain_active", true).put("hash_chain_active", true).put("tamper_evidence_active", true).put("archive_retention_policy_active", true).put("external_archive_delivery_allowed", false).put("archive_purge_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("production_release_allowed", false).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString()
        }
    }

    @JavascriptInterface
    fun runStage153Performance10MDailySimulationLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage153Performance10MDailySimulationProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Stage 153 gives app_version_code 473. simulation_only and synthetic_load_only are
            // true and ten_m_production_claim_allowed is false, so a failed simulation report
            // makes no claim of real load.
            JSONObject().put("ok", false).put("stage", 153).put("stage_name", "OFFLINE_STAGE153_PERFORMANCE_10M_DAILY_SIMULATION_LOCKED_OFF").put("error", "stage153_performance_10m_daily_simulation_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE137_TO_STAGE153").put("system_package_name", "ob153_sys.zip").put("app_package_name", "ob153_app.zip").put("sql_cumulative_name", "ob153_cumulative.sql").put("sql_file_count", 1).put("app_version_code", 473).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("performance_10m_simulation_active", true).put("simulation_only", true).put("synthetic_load_only", true).put("ten_m_production_claim_allowed", false).put("production_traffic_injection_allowed", false).put("server_mutation_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("production_release_allowed", false).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString()
        }
    }

    @JavascriptInterface
    fun runStage154AdminZeroDailyWorkVerificationLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage154AdminZeroDailyWorkVerificationProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("stage", 154).put("stage_name", "OFFLINE_STAGE154_ADMIN_ZERO_DAILY_WORK_VERIFICATION_LOCKED_OFF").put("error", "stage154_admin_zero_daily_work_verification_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE137_TO_STAGE154").put("system_package_name", "ob154_sys.zip").put("app_package_name", "ob154_app.zip").put("sql_cumulative_name", "ob154_cumulative.sql").put("sql_file_count", 1).put("app_version_code", 474).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("admin_zero_daily_work_verification_active", true).put("admin_daily_manual_work", false).put("manual_daily_watch_required", false).put("production_release_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString()
        }
    }

    @JavascriptInterface
    fun runStage155FinalPostProductionStabilitySealLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage155FinalPostProductionStabilitySealProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // owner_go and real_arm_token_issued first appear in this fallback. They stay false in
            // the fallback of every later stage.
            JSONObject().put("ok", false).put("stage", 155).put("stage_name", "OFFLINE_STAGE155_FINAL_POST_PRODUCTION_STABILITY_SEAL_LOCKED_OFF").put("error", "stage155_final_post_production_stability_seal_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE137_TO_STAGE155").put("system_package_name", "ob155_sys.zip").put("app_package_name", "ob155_app.zip").put("sql_cumulative_name", "ob155_cumulative.sql").put("sql_file_count", 1).put("app_version_code", 475).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("final_post_production_stability_seal_active", true).put("full_production_automation_ready", false).put("production_release_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("owner_go", false).put("real_arm_token_issued", false).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString()
        }
    }

    @JavascriptInterface
    fun runStage156RealReleaseGovernanceReconciliationLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage156RealReleaseGovernanceReconciliationProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // canary_pass_verified first appears in this fallback and stays false in every later
            // stage here.
            JSONObject().put("ok", false).put("stage", 156).put("stage_name", "OFFLINE_STAGE156_REAL_RELEASE_GOVERNANCE_RECONCILIATION_LOCKED_OFF").put("error", "stage156_real_release_governance_reconciliation_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE137_TO_STAGE156").put("system_package_name", "ob156_sys.zip").put("app_package_name", "ob156_app.zip").put("sql_cumulative_name", "ob156_cumulative.sql").put("sql_file_count", 1).put("app_version_code", 476).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("release_governance_reconciliation_active", true).put("full_production_automation_ready", false).put("production_release_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("owner_go", false).put("real_arm_token_issued", false).put("canary_pass_verified", false).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString()
        }
    }

    @JavascriptInterface
    fun runStage157ActivationPreflightFreezeEvidencePackLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage157ActivationPreflightFreezeEvidencePackProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("stage", 157).put("stage_name", "OFFLINE_STAGE157_ACTIVATION_PREFLIGHT_FREEZE_AND_EVIDENCE_PACK_LOCKED_OFF").put("error", "stage157_activation_preflight_freeze_evidence_pack_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE137_TO_STAGE157").put("system_package_name", "ob157_sys.zip").put("app_package_name", "ob157_app.zip").put("sql_cumulative_name", "ob157_cumulative.sql").put("sql_file_count", 1).put("app_version_code", 477).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("activation_preflight_freeze_active", true).put("full_production_automation_ready", false).put("production_release_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("owner_go", false).put("real_arm_token_issued", false).put("canary_pass_verified", false).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString()
        }
    }

    @JavascriptInterface
    fun runStage158RealActivationDryRunRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage158RealActivationDryRunRehearsalProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("stage", 158).put("stage_name", "OFFLINE_STAGE158_REAL_ACTIVATION_DRY_RUN_REHEARSAL_LOCKED_OFF").put("error", "stage158_real_activation_dry_run_rehearsal_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE137_TO_STAGE158").put("system_package_name", "ob158_sys.zip").put("app_package_name", "ob158_app.zip").put("sql_cumulative_name", "ob158_cumulative.sql").put("sql_file_count", 1).put("app_version_code", 478).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("real_activation_dry_run_rehearsal_active", true).put("full_production_automation_ready", false).put("production_release_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("owner_go", false).put("real_arm_token_issued", false).put("canary_pass_verified", false).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString()
        }
    }

    @JavascriptInterface
    fun runStage159OwnerActivationPacketFinalReviewLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage159OwnerActivationPacketFinalReviewProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("stage", 159).put("stage_name", "OFFLINE_STAGE159_OWNER_ACTIVATION_PACKET_FINAL_REVIEW_LOCKED_OFF").put("error", "stage159_owner_activation_packet_final_review_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE137_TO_STAGE159").put("system_package_name", "ob159_sys.zip").put("app_package_name", "ob159_app.zip").put("sql_cumulative_name", "ob159_cumulative.sql").put("sql_file_count", 1).put("app_version_code", 479).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("owner_activation_packet_final_review_active", true).put("full_production_automation_ready", false).put("production_release_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("owner_go", false).put("real_arm_token_issued", false).put("canary_pass_verified", false).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString()
        }
    }

    @JavascriptInterface
    fun runStage160CanaryStartReadinessFinalGateLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage160CanaryStartReadinessFinalGateProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Last stage in this class: range STAGE137_TO_STAGE160, version 480.
            // canary_start_allowed and canary_execution_allowed are false here even though the
            // stage name is a start gate.
            JSONObject().put("ok", false).put("stage", 160).put("stage_name", "OFFLINE_STAGE160_CANARY_START_READINESS_FINAL_GATE_LOCKED_OFF").put("error", "stage160_canary_start_readiness_final_gate_failed").put("message", e.message ?: "unknown").put("stage_range", "STAGE137_TO_STAGE160").put("system_package_name", "ob160_sys.zip").put("app_package_name", "ob160_app.zip").put("sql_cumulative_name", "ob160_cumulative.sql").put("sql_file_count", 1).put("app_version_code", 480).put("app_db_version", 65).put("runtime_state", "LOCKED/OFF").put("canary_start_readiness_final_gate_active", true).put("canary_start_allowed", false).put("canary_execution_allowed", false).put("full_production_automation_ready", false).put("production_release_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("owner_go", false).put("real_arm_token_issued", false).put("canary_pass_verified", false).put("release_blocked", true).put("final_no_go", true).put("dry_run_only", true).put("report_only", true).toString()
        }
    }

    // JavaScript-callable entry points that run the offline stage probes and return a JSON
    // report, or an error report if the probe fails.
    /**
     * Only methods with this annotation can be called from page script. WebView invokes them on
     * its own bridge thread, not the main thread, so nothing here may touch views directly.
     */
    @JavascriptInterface
    fun runStage161ControlledCanaryTokenIssuanceLockLockedOff(optionsJson: String?): String {
        // try is used as an expression, so the probe's report and the fallback both come back as
        // the single String the bridge can pass to script.
        return try {
            // The probe gets the application context, not the activity, so whatever it keeps
            // cannot hold the activity alive. optionsJson is passed through unchanged, null
            // included. This class neither parses it nor supplies defaults.
            OfflineBridgeStage161ControlledCanaryTokenIssuanceLockProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // If the probe throws any Exception, this fallback still gives script a JSON string
            // with ok=false, so no exception crosses the bridge. Errors such as OutOfMemoryError
            // are not caught. Every *_allowed, *_issued, *_verified and actual_delete flag is
            // fixed to false, and release_blocked and final_no_go are fixed to true. A failed
            // probe therefore never reads as permission to proceed. message falls back to
            // "unknown" when the exception has none.
            JSONObject()
                .put("ok", false)
                .put("stage", 161)
                .put("stage_name", "OFFLINE_STAGE161_CONTROLLED_CANARY_TOKEN_ISSUANCE_LOCK_LOCKED_OFF")
                .put("error", "stage161_controlled_canary_token_issuance_lock_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE137_TO_STAGE161")
                .put("system_package_name", "ob161_sys.zip")
                .put("app_package_name", "ob161_app.zip")
                .put("sql_cumulative_name", "ob161_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 481)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("controlled_canary_token_issuance_lock_active", true)
                .put("real_arm_token_issued", false)
                .put("canary_execution_allowed", false)
                .put("production_release_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    @JavascriptInterface
    fun runStage162CanaryTokenEscrowAndAuditProofLockedOff(optionsJson: String?): String {
        return try {
            // Same shape as stage 161. Only the probe object, the stage constants and the
            // stage-specific flags change.
            OfflineBridgeStage162CanaryTokenEscrowAndAuditProofProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // The fallback constants move in step with the stage number. stage_range always starts
            // at 137 and ends at this stage. app_version_code is the stage plus 320, so 162 gives
            // 482. Package and SQL names use the ob<stage> prefix. sql_file_count stays 1, and
            // app_db_version stays 65 for every stage from 161 to 171. A new stage must change all
            // of these together with the method name and the probe object it calls.
            JSONObject()
                .put("ok", false)
                .put("stage", 162)
                .put("stage_name", "OFFLINE_STAGE162_CANARY_TOKEN_ESCROW_AND_AUDIT_PROOF_LOCKED_OFF")
                .put("error", "stage162_canary_token_escrow_audit_proof_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE137_TO_STAGE162")
                .put("system_package_name", "ob162_sys.zip")
                .put("app_package_name", "ob162_app.zip")
                .put("sql_cumulative_name", "ob162_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 482)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("canary_token_escrow_and_audit_proof_active", true)
                .put("token_plaintext_persisted", false)
                .put("escrow_release_allowed", false)
                .put("real_arm_token_issued", false)
                .put("canary_execution_allowed", false)
                .put("production_release_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    @JavascriptInterface
    fun runStage163CanaryTokenReleaseDryRunReconciliationLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage163CanaryTokenReleaseDryRunReconciliationProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 163)
                .put("stage_name", "OFFLINE_STAGE163_CANARY_TOKEN_RELEASE_DRY_RUN_RECONCILIATION_LOCKED_OFF")
                .put("error", "stage163_canary_token_release_dry_run_reconciliation_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE137_TO_STAGE163")
                .put("system_package_name", "ob163_sys.zip")
                .put("app_package_name", "ob163_app.zip")
                .put("sql_cumulative_name", "ob163_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 483)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("canary_token_release_dry_run_reconciliation_active", true)
                .put("escrow_release_allowed", false)
                .put("real_arm_token_issued", false)
                .put("canary_execution_allowed", false)
                .put("production_release_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    @JavascriptInterface
    fun runStage164CanaryReleaseWindowAndAbortLockLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage164CanaryReleaseWindowAndAbortLockProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // stage_name is written by hand, not derived from the method name. Here it lacks the
            // "LOCK" word the method name carries, so copy each string exactly rather than
            // building it from the function name.
            JSONObject()
                .put("ok", false)
                .put("stage", 164)
                .put("stage_name", "OFFLINE_STAGE164_CANARY_RELEASE_WINDOW_AND_ABORT_LOCKED_OFF")
                .put("error", "stage164_canary_release_window_abort_lock_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE137_TO_STAGE164")
                .put("system_package_name", "ob164_sys.zip")
                .put("app_package_name", "ob164_app.zip")
                .put("sql_cumulative_name", "ob164_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 484)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("canary_release_window_and_abort_lock_active", true)
                .put("canary_window_open_allowed", false)
                .put("canary_execution_allowed", false)
                .put("auto_abort_execution_allowed", false)
                .put("real_arm_token_issued", false)
                .put("production_release_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    @JavascriptInterface
    fun runStage165CanaryEvidenceReplayAndExitCriteriaLockLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage165CanaryEvidenceReplayAndExitCriteriaLockProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // canary_pass_verified first appears at this stage and stays false in every later
            // fallback.
            JSONObject()
                .put("ok", false)
                .put("stage", 165)
                .put("stage_name", "OFFLINE_STAGE165_CANARY_EVIDENCE_REPLAY_AND_EXIT_CRITERIA_LOCKED_OFF")
                .put("error", "stage165_canary_evidence_replay_exit_criteria_lock_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE137_TO_STAGE165")
                .put("system_package_name", "ob165_sys.zip")
                .put("app_package_name", "ob165_app.zip")
                .put("sql_cumulative_name", "ob165_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 485)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("canary_evidence_replay_and_exit_criteria_lock_active", true)
                .put("canary_pass_verified", false)
                .put("canary_exit_allowed", false)
                .put("rollback_execution_allowed", false)
                .put("real_arm_token_issued", false)
                .put("canary_execution_allowed", false)
                .put("production_release_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    @JavascriptInterface
    fun runStage166CanaryExitDecisionDossierLockLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage166CanaryExitDecisionDossierLockProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // The key set changes here: abort_execution_allowed and promote_to_production_allowed
            // appear, while real_arm_token_issued and canary_execution_allowed are left out.
            JSONObject()
                .put("ok", false)
                .put("stage", 166)
                .put("stage_name", "OFFLINE_STAGE166_CANARY_EXIT_DECISION_DOSSIER_LOCKED_OFF")
                .put("error", "stage166_canary_exit_decision_dossier_lock_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE137_TO_STAGE166")
                .put("system_package_name", "ob166_sys.zip")
                .put("app_package_name", "ob166_app.zip")
                .put("sql_cumulative_name", "ob166_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 486)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("canary_exit_decision_dossier_lock_active", true)
                .put("canary_exit_decision_allowed", false)
                .put("canary_pass_verified", false)
                .put("promote_to_production_allowed", false)
                .put("rollback_execution_allowed", false)
                .put("abort_execution_allowed", false)
                .put("production_release_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    @JavascriptInterface
    fun runStage167PostCanaryPromotionPrecheckLockLockedOff(optionsJson: String?): String {
        return try {
            // This fallback adds promotion_precheck_allowed but, unlike stages 161 to 165, drops
            // real_arm_token_issued and canary_execution_allowed.
            OfflineBridgeStage167PostCanaryPromotionPrecheckLockProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 167)
                .put("stage_name", "OFFLINE_STAGE167_POST_CANARY_PROMOTION_PRECHECK_LOCKED_OFF")
                .put("error", "stage167_post_canary_promotion_precheck_lock_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE137_TO_STAGE167")
                .put("system_package_name", "ob167_sys.zip")
                .put("app_package_name", "ob167_app.zip")
                .put("sql_cumulative_name", "ob167_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 487)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("post_canary_promotion_precheck_lock_active", true)
                .put("promotion_precheck_allowed", false)
                .put("promote_to_production_allowed", false)
                .put("canary_pass_verified", false)
                .put("production_release_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    @JavascriptInterface
    fun runStage168ProductionPromotionOwnerFinalLockLockedOff(optionsJson: String?): String {
        return try {
            // owner_final_approval_allowed and production_promotion_allowed are specific to this
            // stage and are always false in this report.
            OfflineBridgeStage168ProductionPromotionOwnerFinalLockProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 168)
                .put("stage_name", "OFFLINE_STAGE168_PRODUCTION_PROMOTION_OWNER_FINAL_LOCKED_OFF")
                .put("error", "stage168_production_promotion_owner_final_lock_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE137_TO_STAGE168")
                .put("system_package_name", "ob168_sys.zip")
                .put("app_package_name", "ob168_app.zip")
                .put("sql_cumulative_name", "ob168_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 488)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("production_promotion_owner_final_lock_active", true)
                .put("owner_final_approval_allowed", false)
                .put("production_promotion_allowed", false)
                .put("promote_to_production_allowed", false)
                .put("canary_pass_verified", false)
                .put("production_release_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    @JavascriptInterface
    fun runStage169ProductionReleaseFinalNoGoSealLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage169ProductionReleaseFinalNoGoSealProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // This fallback leaves out real_arm_token_issued and canary_execution_allowed, which
            // several earlier stages include. The key set differs from stage to stage, so script
            // that reads a failure report must handle missing keys.
            JSONObject()
                .put("ok", false)
                .put("stage", 169)
                .put("stage_name", "OFFLINE_STAGE169_PRODUCTION_RELEASE_FINAL_NO_GO_SEAL_LOCKED_OFF")
                .put("error", "stage169_production_release_final_no_go_seal_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE137_TO_STAGE169")
                .put("system_package_name", "ob169_sys.zip")
                .put("app_package_name", "ob169_app.zip")
                .put("sql_cumulative_name", "ob169_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 489)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("production_release_final_no_go_seal_active", true)
                .put("production_release_allowed", false)
                .put("production_runtime_enabled", false)
                .put("canary_pass_verified", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    @JavascriptInterface
    fun runStage170FinalActivationBoundaryHandoffLockLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage170FinalActivationBoundaryHandoffLockProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Unlike the earlier fallbacks, this one reports technical_readiness_handoff_ready,
            // activation_boundary_closed and owner_activation_required as true even though the
            // probe failed. Only the allow, issued and verified flags stay false.
            JSONObject()
                .put("ok", false)
                .put("stage", 170)
                .put("stage_name", "OFFLINE_STAGE170_FINAL_ACTIVATION_BOUNDARY_AND_HANDOFF_LOCKED_OFF")
                .put("error", "stage170_final_activation_boundary_handoff_lock_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE137_TO_STAGE170")
                .put("system_package_name", "ob170_sys.zip")
                .put("app_package_name", "ob170_app.zip")
                .put("sql_cumulative_name", "ob170_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 490)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("final_activation_boundary_and_handoff_lock_active", true)
                .put("technical_readiness_handoff_ready", true)
                .put("activation_boundary_closed", true)
                .put("owner_activation_required", true)
                .put("real_arm_token_issued", false)
                .put("canary_execution_allowed", false)
                .put("canary_pass_verified", false)
                .put("production_release_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    @JavascriptInterface
    fun runStage171OwnerRealActivationRequestIntakeLockedOff(optionsJson: String?): String {
        return try {
            // This is the last stage in the class. Adding stage 172 means a new annotated method
            // with its own probe, and a fallback whose stage_range ends at 172 and whose
            // app_version_code is 492.
            OfflineBridgeStage171OwnerRealActivationRequestIntakeProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // The owner requirements (phrase, signature, nonce) are reported as true, while
            // owner_real_activation_request_received and owner_go stay false. This fallback
            // therefore never reports a request as received or approved.
            JSONObject()
                .put("ok", false)
                .put("stage", 171)
                .put("stage_name", "OFFLINE_STAGE171_OWNER_REAL_ACTIVATION_REQUEST_INTAKE_LOCKED_OFF")
                .put("error", "stage171_owner_real_activation_request_intake_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE137_TO_STAGE171")
                .put("system_package_name", "ob171_sys.zip")
                .put("app_package_name", "ob171_app.zip")
                .put("sql_cumulative_name", "ob171_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 491)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("owner_real_activation_request_intake_active", true)
                .put("request_intake_ledger_ready", true)
                .put("explicit_owner_phrase_required", true)
                .put("owner_signature_required", true)
                .put("owner_nonce_required", true)
                .put("owner_real_activation_request_received", false)
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("canary_execution_allowed", false)
                .put("canary_pass_verified", false)
                .put("production_release_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    // JavaScript-facing bridge: each stage method runs its probe and, if the probe fails,
    // returns a locked-off fallback report as a JSON string.
    /**
     * Exposed to page JavaScript through the WebView bridge. Calls arrive on a WebView background
     * thread, not the main thread, so the probe runs there too. The report comes back as a JSON
     * string because the bridge passes strings and primitives, not JSONObject.
     */
    @JavascriptInterface
    fun runStage172OwnerSignatureAndArmTokenPreissueLockLockedOff(optionsJson: String?): String {
        // Only Exception is caught. An Error thrown by the probe still escapes to the bridge, and
        // no JSON report is returned.
        try {
            // The application context is passed rather than the activity, so the probe gets a
            // context that is not bound to the activity lifecycle. optionsJson is forwarded
            // unchanged, including null when the page passes nothing.
            return OfflineBridgeStage172OwnerSignatureAndArmTokenPreissueLockProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // This fallback report is built when the probe throws. Every allowed, verified, issued
            // and go flag is false, and release_blocked and final_no_go are true, so a failure can
            // never read as permission to proceed. Any key added here must keep that rule. The
            // ready and active flags stay true, so a failed probe still shows the lock in place.
            return JSONObject()
                .put("ok", false)
                .put("stage", 172)
                .put("stage_name", "OFFLINE_STAGE172_OWNER_SIGNATURE_AND_ARM_TOKEN_PREISSUE_LOCKED_OFF")
                .put("error", "stage172_owner_signature_and_arm_token_preissue_lock_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE137_TO_STAGE172")
                .put("system_package_name", "ob172_sys.zip")
                .put("app_package_name", "ob172_app.zip")
                .put("sql_cumulative_name", "ob172_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 492)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("owner_signature_and_arm_token_preissue_lock_active", true)
                .put("signature_preissue_status", "SIGNATURE_PREISSUE_LOCKED_REPORT_ONLY")
                .put("owner_signature_validation_ready", true)
                .put("arm_token_preissue_ready", true)
                .put("owner_real_activation_request_verified", false)
                .put("owner_signature_verified", false)
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("canary_execution_allowed", false)
                .put("production_release_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * Stage 173 wrapper. Its fallback requires a canary-only scope, a TTL and one-time use for the
     * token, yet real_arm_token_issue_allowed and real_arm_token_issued both stay false.
     */
    @JavascriptInterface
    fun runStage173RealArmTokenIssueCanaryOnlyLockLockedOff(optionsJson: String?): String {
        try {
            return OfflineBridgeStage173RealArmTokenIssueCanaryOnlyLockProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // For stages 172 to 176, app_version_code is the stage number plus 320; for example,
            // 173 + 320 = 493. app_db_version stays at 65 for every stage. stage_range always
            // starts at STAGE137 and ends at this stage.
            return JSONObject()
                .put("ok", false)
                .put("stage", 173)
                .put("stage_name", "OFFLINE_STAGE173_REAL_ARM_TOKEN_ISSUE_CANARY_ONLY_LOCKED_OFF")
                .put("error", "stage173_real_arm_token_issue_canary_only_lock_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE137_TO_STAGE173")
                .put("system_package_name", "ob173_sys.zip")
                .put("app_package_name", "ob173_app.zip")
                .put("sql_cumulative_name", "ob173_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 493)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("real_arm_token_issue_canary_only_lock_active", true)
                .put("token_issue_status", "REAL_ARM_TOKEN_ISSUE_LOCKED_REPORT_ONLY")
                .put("arm_token_issue_gate_ready", true)
                .put("token_scope_canary_only_required", true)
                .put("token_ttl_required", true)
                .put("token_one_time_use_required", true)
                .put("owner_real_activation_request_verified", false)
                .put("owner_signature_verified", false)
                .put("owner_go", false)
                .put("real_arm_token_issue_allowed", false)
                .put("real_arm_token_issued", false)
                .put("canary_execution_allowed", false)
                .put("production_release_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * Stage 174 wrapper. It follows the same pattern: the probe report on success, or a fixed
     * locked-off report on any Exception.
     */
    @JavascriptInterface
    fun runStage174ControlledCanaryStartDryRunToRuntimeGateLockedOff(optionsJson: String?): String {
        try {
            return OfflineBridgeStage174ControlledCanaryStartDryRunToRuntimeGateProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // canary_cohort_percent_max is put as the string "0.1", not a number. Page code
            // reading it gets text and has to parse it before any numeric comparison. The start
            // gate reports ready while canary_start_allowed stays false.
            return JSONObject()
                .put("ok", false)
                .put("stage", 174)
                .put("stage_name", "OFFLINE_STAGE174_CONTROLLED_CANARY_START_DRY_RUN_TO_RUNTIME_GATE_LOCKED_OFF")
                .put("error", "stage174_controlled_canary_start_gate_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE137_TO_STAGE174")
                .put("system_package_name", "ob174_sys.zip")
                .put("app_package_name", "ob174_app.zip")
                .put("sql_cumulative_name", "ob174_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 494)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("controlled_canary_start_dry_run_to_runtime_gate_active", true)
                .put("canary_start_gate_status", "CANARY_START_GATE_LOCKED_REPORT_ONLY")
                .put("canary_start_gate_ready", true)
                .put("canary_cohort_percent_max", "0.1")
                .put("runtime_evidence_required", true)
                .put("receipt_required", true)
                .put("readback_required", true)
                .put("checksum_required", true)
                .put("auto_abort_ready", true)
                .put("rollback_ready", true)
                .put("kill_switch_ready", true)
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("canary_start_allowed", false)
                .put("canary_execution_allowed", false)
                .put("production_release_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * Stage 175 wrapper. Its fallback lists each kind of runtime evidence as required.
     * runtime_evidence_verified, canary_runtime_verified and canary_pass_verified stay false, so
     * nothing counts as verified on failure.
     */
    @JavascriptInterface
    fun runStage175CanaryRuntimeEvidenceVerificationLockLockedOff(optionsJson: String?): String {
        try {
            return OfflineBridgeStage175CanaryRuntimeEvidenceVerificationLockProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // The message is e.message, or "unknown" when the exception has none. The exception
            // type is not included in the report.
            return JSONObject()
                .put("ok", false)
                .put("stage", 175)
                .put("stage_name", "OFFLINE_STAGE175_CANARY_RUNTIME_EVIDENCE_VERIFICATION_LOCK_LOCKED_OFF")
                .put("error", "stage175_canary_runtime_evidence_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE137_TO_STAGE175")
                .put("system_package_name", "ob175_sys.zip")
                .put("app_package_name", "ob175_app.zip")
                .put("sql_cumulative_name", "ob175_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 495)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("canary_runtime_evidence_verification_lock_active", true)
                .put("runtime_evidence_status", "RUNTIME_EVIDENCE_VERIFICATION_LOCKED_REPORT_ONLY")
                .put("runtime_evidence_verifier_ready", true)
                .put("receipt_evidence_required", true)
                .put("readback_evidence_required", true)
                .put("checksum_evidence_required", true)
                .put("idempotency_evidence_required", true)
                .put("retry_backoff_evidence_required", true)
                .put("duplicate_guard_evidence_required", true)
                .put("rollback_reaction_evidence_required", true)
                .put("kill_switch_reaction_evidence_required", true)
                .put("runtime_evidence_verified", false)
                .put("canary_runtime_verified", false)
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("canary_execution_allowed", false)
                .put("canary_pass_verified", false)
                .put("production_release_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * Stage 176 wrapper. Its fallback marks the decision engine, abort criteria, auto-abort,
     * rollback and kill switch as ready. canary_pass_eligible, canary_pass_claim_allowed and
     * auto_abort_executed stay false, so a failure reports neither a pass nor an abort.
     */
    @JavascriptInterface
    fun runStage176CanaryPassOrAutoAbortDecisionLockLockedOff(optionsJson: String?): String {
        try {
            return OfflineBridgeStage176CanaryPassOrAutoAbortDecisionLockProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Beyond the stage 175 evidence set, this stage also requires runtime_evidence_clean
            // and an error budget.
            return JSONObject()
                .put("ok", false)
                .put("stage", 176)
                .put("stage_name", "OFFLINE_STAGE176_CANARY_PASS_OR_AUTO_ABORT_DECISION_LOCK_LOCKED_OFF")
                .put("error", "stage176_canary_pass_or_auto_abort_decision_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE137_TO_STAGE176")
                .put("system_package_name", "ob176_sys.zip")
                .put("app_package_name", "ob176_app.zip")
                .put("sql_cumulative_name", "ob176_cumulative.sql")
                .put("sql_file_count", 1)
                .put("app_version_code", 496)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("canary_pass_or_auto_abort_decision_lock_active", true)
                .put("canary_decision_status", "CANARY_PASS_OR_AUTO_ABORT_DECISION_LOCKED_REPORT_ONLY")
                .put("canary_decision_engine_ready", true)
                .put("runtime_evidence_required", true)
                .put("runtime_evidence_clean_required", true)
                .put("receipt_evidence_required", true)
                .put("readback_evidence_required", true)
                .put("checksum_evidence_required", true)
                .put("idempotency_evidence_required", true)
                .put("error_budget_required", true)
                .put("abort_criteria_ready", true)
                .put("auto_abort_ready", true)
                .put("rollback_ready", true)
                .put("kill_switch_ready", true)
                .put("canary_pass_eligible", false)
                .put("canary_pass_verified", false)
                .put("canary_pass_claim_allowed", false)
                .put("auto_abort_executed", false)
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("canary_execution_allowed", false)
                .put("production_release_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    @JavascriptInterface
    fun runStage177OwnerRealGoInputAndSignatureVerifyLockedOff(optionsJson: String?): String {
        try {
            return OfflineBridgeStage177OwnerRealGoInputAndSignatureVerifyProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // From stage 177 on, all five stages share one bundle: stage_range
            // STAGE177_TO_STAGE185, the same package and SQL names, and version code 505. These
            // fallbacks omit sql_file_count and every stage-specific readiness flag. They carry
            // only the common locked-off flags, so page code must not expect those keys.
            return JSONObject()
                .put("ok", false)
                .put("stage", 177)
                .put("stage_name", "OFFLINE_STAGE177_OWNER_REAL_GO_INPUT_AND_SIGNATURE_VERIFY_LOCKED_OFF")
                .put("error", "stage177_owner_real_go_input_and_signature_verify_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE177_TO_STAGE185")
                .put("system_package_name", "ob177_to_ob185_real_activation_completion_sys.zip")
                .put("app_package_name", "ob177_to_ob185_real_activation_completion_app.zip")
                .put("sql_cumulative_name", "ob177_to_ob185_cumulative.sql")
                .put("app_version_code", 505)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("canary_execution_allowed", false)
                .put("production_release_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * Stage 178 wrapper. It shares the stage 177 bundle fields and version code 505.
     */
    @JavascriptInterface
    fun runStage178RealArmTokenIssueCanaryOnlyLockedOff(optionsJson: String?): String {
        try {
            return OfflineBridgeStage178RealArmTokenIssueCanaryOnlyProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // A failed token issue still reports real_arm_token_issued as false.
            return JSONObject()
                .put("ok", false)
                .put("stage", 178)
                .put("stage_name", "OFFLINE_STAGE178_REAL_ARM_TOKEN_ISSUE_CANARY_ONLY_LOCKED_OFF")
                .put("error", "stage178_real_arm_token_issue_canary_only_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE177_TO_STAGE185")
                .put("system_package_name", "ob177_to_ob185_real_activation_completion_sys.zip")
                .put("app_package_name", "ob177_to_ob185_real_activation_completion_app.zip")
                .put("sql_cumulative_name", "ob177_to_ob185_cumulative.sql")
                .put("app_version_code", 505)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("canary_execution_allowed", false)
                .put("production_release_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    @JavascriptInterface
    fun runStage179ControlledCanaryExecution01PercentLockedOff(optionsJson: String?): String {
        try {
            // The method name writes 0.1 percent as "01Percent", while stage_name and error spell
            // the same value "0_1_PERCENT".
            return OfflineBridgeStage179ControlledCanaryExecution01PercentProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // The fallback gives no cohort percentage; canary_execution_allowed stays false.
            return JSONObject()
                .put("ok", false)
                .put("stage", 179)
                .put("stage_name", "OFFLINE_STAGE179_CONTROLLED_CANARY_EXECUTION_0_1_PERCENT_LOCKED_OFF")
                .put("error", "stage179_controlled_canary_execution_0_1_percent_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE177_TO_STAGE185")
                .put("system_package_name", "ob177_to_ob185_real_activation_completion_sys.zip")
                .put("app_package_name", "ob177_to_ob185_real_activation_completion_app.zip")
                .put("sql_cumulative_name", "ob177_to_ob185_cumulative.sql")
                .put("app_version_code", 505)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("canary_execution_allowed", false)
                .put("production_release_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * Stage 180 wrapper. It shares the stage 177 bundle fields and version code 505.
     */
    @JavascriptInterface
    fun runStage180RealCanaryEvidenceCollectAndVerifyLockedOff(optionsJson: String?): String {
        try {
            return OfflineBridgeStage180RealCanaryEvidenceCollectAndVerifyProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // The collect-and-verify failure carries no evidence flags; only the common locked-off
            // flags are reported.
            return JSONObject()
                .put("ok", false)
                .put("stage", 180)
                .put("stage_name", "OFFLINE_STAGE180_REAL_CANARY_EVIDENCE_COLLECT_AND_VERIFY_LOCKED_OFF")
                .put("error", "stage180_real_canary_evidence_collect_and_verify_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE177_TO_STAGE185")
                .put("system_package_name", "ob177_to_ob185_real_activation_completion_sys.zip")
                .put("app_package_name", "ob177_to_ob185_real_activation_completion_app.zip")
                .put("sql_cumulative_name", "ob177_to_ob185_cumulative.sql")
                .put("app_version_code", 505)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("canary_execution_allowed", false)
                .put("production_release_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    /**
     * Stage 181 wrapper. It shares the stage 177 bundle fields and version code 505.
     */
    @JavascriptInterface
    fun runStage181CanaryPassOrAbortRealDecisionLockedOff(optionsJson: String?): String {
        try {
            return OfflineBridgeStage181CanaryPassOrAbortRealDecisionProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Even on a failed real decision, the report claims neither a pass nor an abort. It
            // carries only the blocked release and no-go flags.
            return JSONObject()
                .put("ok", false)
                .put("stage", 181)
                .put("stage_name", "OFFLINE_STAGE181_CANARY_PASS_OR_ABORT_REAL_DECISION_LOCKED_OFF")
                .put("error", "stage181_canary_pass_or_abort_real_decision_failed")
                .put("message", e.message ?: "unknown")
                .put("stage_range", "STAGE177_TO_STAGE185")
                .put("system_package_name", "ob177_to_ob185_real_activation_completion_sys.zip")
                .put("app_package_name", "ob177_to_ob185_real_activation_completion_app.zip")
                .put("sql_cumulative_name", "ob177_to_ob185_cumulative.sql")
                .put("app_version_code", 505)
                .put("app_db_version", 65)
                .put("runtime_state", "LOCKED/OFF")
                .put("owner_go", false)
                .put("real_arm_token_issued", false)
                .put("canary_execution_allowed", false)
                .put("production_release_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
                .put("dry_run_only", true)
                .put("report_only", true)
                .toString()
        }
    }

    // JavaScript-callable entry points for the offline bridge stages. Each one runs its stage probe and
    // returns the result as JSON, or a locked-off error report if the probe throws.
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage182LimitedProductionRampGatedLockedOff(optionsJson: String?): String = try {
        // The probe gets the application context rather than the activity, so a probe that keeps
        // the context does not keep the activity alive. optionsJson is passed on unchanged,
        // including null when the page sends null or nothing.
        OfflineBridgeStage182LimitedProductionRampGatedProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (error: Exception) {
        // Only Exception is caught, so an Error still goes back through the bridge. The fallback
        // is built from literals and never reads probe output. The page always gets ok false,
        // every permission flag false, and release_blocked and final_no_go true, so a failed run
        // reads as blocked. A null exception message is reported as "unknown".
        JSONObject()
            .put("ok", false)
            .put("stage", 182)
            .put("stage_name", "OFFLINE_STAGE182_LIMITED_PRODUCTION_RAMP_GATED_LOCKED_OFF")
            .put("error", "stage182_limited_production_ramp_gated_failed")
            .put("message", error.message ?: "unknown")
            .put("stage_range", "STAGE177_TO_STAGE185")
            .put("system_package_name", "ob177_to_ob185_real_activation_completion_sys.zip")
            .put("app_package_name", "ob177_to_ob185_real_activation_completion_app.zip")
            .put("sql_cumulative_name", "ob177_to_ob185_cumulative.sql")
            .put("app_version_code", 505)
            .put("app_db_version", 65)
            .put("runtime_state", "LOCKED/OFF")
            .put("owner_go", false)
            .put("real_arm_token_issued", false)
            .put("canary_execution_allowed", false)
            .put("production_release_allowed", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .toString()
    }


    /**
     * Same contract as stage 182; only the probe and the stage-specific fields differ.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage183DeleteAfterReceiptControlledEnableLockedOff(optionsJson: String?): String = try {
        OfflineBridgeStage183DeleteAfterReceiptControlledEnableProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (error: Exception) {
        // Apart from stage, stage_name and error, these fields repeat stage 182's: range
        // STAGE177_TO_STAGE185, app_version_code 505, app_db_version 65. A change to this group's
        // names or versions has to be made in all four of its methods.
        JSONObject()
            .put("ok", false)
            .put("stage", 183)
            .put("stage_name", "OFFLINE_STAGE183_DELETE_AFTER_RECEIPT_CONTROLLED_ENABLE_LOCKED_OFF")
            .put("error", "stage183_delete_after_receipt_controlled_enable_failed")
            .put("message", error.message ?: "unknown")
            .put("stage_range", "STAGE177_TO_STAGE185")
            .put("system_package_name", "ob177_to_ob185_real_activation_completion_sys.zip")
            .put("app_package_name", "ob177_to_ob185_real_activation_completion_app.zip")
            .put("sql_cumulative_name", "ob177_to_ob185_cumulative.sql")
            .put("app_version_code", 505)
            .put("app_db_version", 65)
            .put("runtime_state", "LOCKED/OFF")
            .put("owner_go", false)
            .put("real_arm_token_issued", false)
            .put("canary_execution_allowed", false)
            .put("production_release_allowed", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .toString()
    }


    /**
     * Same contract as stage 182.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage184DataLfrControlledPurgeEnableLockedOff(optionsJson: String?): String = try {
        OfflineBridgeStage184DataLfrControlledPurgeEnableProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (error: Exception) {
        // Group fields match stages 182, 183 and 185; keep the four copies in step.
        JSONObject()
            .put("ok", false)
            .put("stage", 184)
            .put("stage_name", "OFFLINE_STAGE184_DATA_LFR_CONTROLLED_PURGE_ENABLE_LOCKED_OFF")
            .put("error", "stage184_data_lfr_controlled_purge_enable_failed")
            .put("message", error.message ?: "unknown")
            .put("stage_range", "STAGE177_TO_STAGE185")
            .put("system_package_name", "ob177_to_ob185_real_activation_completion_sys.zip")
            .put("app_package_name", "ob177_to_ob185_real_activation_completion_app.zip")
            .put("sql_cumulative_name", "ob177_to_ob185_cumulative.sql")
            .put("app_version_code", 505)
            .put("app_db_version", 65)
            .put("runtime_state", "LOCKED/OFF")
            .put("owner_go", false)
            .put("real_arm_token_issued", false)
            .put("canary_execution_allowed", false)
            .put("production_release_allowed", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .toString()
    }


    /**
     * Same contract as stage 182.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage185FullRealProductionCompletionSealLockedOff(optionsJson: String?): String = try {
        OfflineBridgeStage185FullRealProductionCompletionSealProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (error: Exception) {
        // Last of the STAGE177_TO_STAGE185 group; its group fields match the other three.
        JSONObject()
            .put("ok", false)
            .put("stage", 185)
            .put("stage_name", "OFFLINE_STAGE185_FULL_REAL_PRODUCTION_COMPLETION_SEAL_LOCKED_OFF")
            .put("error", "stage185_full_real_production_completion_seal_failed")
            .put("message", error.message ?: "unknown")
            .put("stage_range", "STAGE177_TO_STAGE185")
            .put("system_package_name", "ob177_to_ob185_real_activation_completion_sys.zip")
            .put("app_package_name", "ob177_to_ob185_real_activation_completion_app.zip")
            .put("sql_cumulative_name", "ob177_to_ob185_cumulative.sql")
            .put("app_version_code", 505)
            .put("app_db_version", 65)
            .put("runtime_state", "LOCKED/OFF")
            .put("owner_go", false)
            .put("real_arm_token_issued", false)
            .put("canary_execution_allowed", false)
            .put("production_release_allowed", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .toString()
    }


    /**
     * First method of the STAGE186_TO_STAGE190 group, with the same try-or-fallback contract.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage186DataLifecycleOrchestratorPrecheckLockedOff(optionsJson: String?): String = try {
        OfflineBridgeStage186DataLifecycleOrchestratorPrecheckProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (error: Exception) {
        // This group's fallback has app_version_code 506 and a different flag set.
        // server_cleanup_allowed and actual_purge appear, while owner_go, real_arm_token_issued,
        // canary_execution_allowed, production_release_allowed, server_delete_allowed and the
        // version-505 names do not. A page that reads those keys must handle their absence from
        // stage 186 onward. From here the error code follows the form
        // stageNNN_data_lifecycle_probe_failed instead of a stage-specific phrase.
        JSONObject().put("ok", false).put("stage", 186).put("stage_name", "OFFLINE_STAGE186_DATA_LIFECYCLE_ORCHESTRATOR_PRECHECK_LOCKED_OFF")
            .put("error", "stage186_data_lifecycle_probe_failed").put("message", error.message ?: "unknown")
            .put("stage_range", "STAGE186_TO_STAGE190")
            .put("system_package_name", "data_lifecycle_stage186_to_stage190_sys.zip")
            .put("app_package_name", "data_lifecycle_stage186_to_stage190_app.zip")
            .put("sql_cumulative_name", "data_lifecycle_stage186_to_stage190_cumulative.sql")
            .put("app_version_code", 506)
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

    /**
     * Same contract as stage 186.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage187AppLocalCommitReceiptReadbackChecksumProofLockedOff(optionsJson: String?): String = try {
        OfflineBridgeStage187AppLocalCommitReceiptReadbackChecksumProofProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (error: Exception) {
        // Group fields match stage 186; only stage, stage_name and error differ.
        JSONObject().put("ok", false).put("stage", 187).put("stage_name", "OFFLINE_STAGE187_APP_LOCAL_COMMIT_RECEIPT_READBACK_CHECKSUM_PROOF_LOCKED_OFF")
            .put("error", "stage187_data_lifecycle_probe_failed").put("message", error.message ?: "unknown")
            .put("stage_range", "STAGE186_TO_STAGE190")
            .put("system_package_name", "data_lifecycle_stage186_to_stage190_sys.zip")
            .put("app_package_name", "data_lifecycle_stage186_to_stage190_app.zip")
            .put("sql_cumulative_name", "data_lifecycle_stage186_to_stage190_cumulative.sql")
            .put("app_version_code", 506)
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

    /**
     * Same contract as stage 186.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage188ServerTransitCleanupEligibilityLockedOff(optionsJson: String?): String = try {
        OfflineBridgeStage188ServerTransitCleanupEligibilityProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (error: Exception) {
        // Group fields match stage 186; keep the five copies of this group in step.
        JSONObject().put("ok", false).put("stage", 188).put("stage_name", "OFFLINE_STAGE188_SERVER_TRANSIT_CLEANUP_ELIGIBILITY_LOCKED_OFF")
            .put("error", "stage188_data_lifecycle_probe_failed").put("message", error.message ?: "unknown")
            .put("stage_range", "STAGE186_TO_STAGE190")
            .put("system_package_name", "data_lifecycle_stage186_to_stage190_sys.zip")
            .put("app_package_name", "data_lifecycle_stage186_to_stage190_app.zip")
            .put("sql_cumulative_name", "data_lifecycle_stage186_to_stage190_cumulative.sql")
            .put("app_version_code", 506)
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

    /**
     * Same contract as stage 186.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage189DataLfrPurgeEligibilityAndExecutionGateLockedOff(optionsJson: String?): String = try {
        OfflineBridgeStage189DataLfrPurgeEligibilityAndExecutionGateProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (error: Exception) {
        // Group fields match stage 186.
        JSONObject().put("ok", false).put("stage", 189).put("stage_name", "OFFLINE_STAGE189_DATA_LFR_PURGE_ELIGIBILITY_AND_EXECUTION_GATE_LOCKED_OFF")
            .put("error", "stage189_data_lifecycle_probe_failed").put("message", error.message ?: "unknown")
            .put("stage_range", "STAGE186_TO_STAGE190")
            .put("system_package_name", "data_lifecycle_stage186_to_stage190_sys.zip")
            .put("app_package_name", "data_lifecycle_stage186_to_stage190_app.zip")
            .put("sql_cumulative_name", "data_lifecycle_stage186_to_stage190_cumulative.sql")
            .put("app_version_code", 506)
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

    /**
     * Same contract as stage 186.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage190FinalRealDataLifecycleCompletionSealLockedOff(optionsJson: String?): String = try {
        OfflineBridgeStage190FinalRealDataLifecycleCompletionSealProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (error: Exception) {
        // Last of the STAGE186_TO_STAGE190 group; its group fields match stage 186.
        JSONObject().put("ok", false).put("stage", 190).put("stage_name", "OFFLINE_STAGE190_FINAL_REAL_DATA_LIFECYCLE_COMPLETION_SEAL_LOCKED_OFF")
            .put("error", "stage190_data_lifecycle_probe_failed").put("message", error.message ?: "unknown")
            .put("stage_range", "STAGE186_TO_STAGE190")
            .put("system_package_name", "data_lifecycle_stage186_to_stage190_sys.zip")
            .put("app_package_name", "data_lifecycle_stage186_to_stage190_app.zip")
            .put("sql_cumulative_name", "data_lifecycle_stage186_to_stage190_cumulative.sql")
            .put("app_version_code", 506)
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

    /**
     * First method of the STAGE191_TO_STAGE195 group, with the same try-or-fallback contract.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage191RecordTypeEvidenceContractRoutingIndexLockedOff(optionsJson: String?): String = try {
        OfflineBridgeStage191RecordTypeEvidenceContractRoutingIndexProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (error: Exception) {
        // Same flag set as stages 186 to 190, but with app_version_code 507 and this group's own
        // package and SQL names. app_db_version stays 65 in every group.
        JSONObject().put("ok", false).put("stage", 191).put("stage_name", "OFFLINE_STAGE191_RECORD_TYPE_EVIDENCE_CONTRACT_ROUTING_INDEX_LOCKED_OFF")
            .put("error", "stage191_data_lifecycle_probe_failed").put("message", error.message ?: "unknown")
            .put("stage_range", "STAGE191_TO_STAGE195")
            .put("system_package_name", "data_lifecycle_stage191_to_stage195_sys.zip")
            .put("app_package_name", "data_lifecycle_stage191_to_stage195_app.zip")
            .put("sql_cumulative_name", "data_lifecycle_stage191_to_stage195_cumulative.sql")
            .put("app_version_code", 507)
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

    /**
     * Same contract as stage 191.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage192AppBatchEvidenceQueueRetryBackoffDryrunLockedOff(optionsJson: String?): String = try {
        OfflineBridgeStage192AppBatchEvidenceQueueRetryBackoffDryrunProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (error: Exception) {
        // Group fields match stage 191; only stage, stage_name and error differ.
        JSONObject().put("ok", false).put("stage", 192).put("stage_name", "OFFLINE_STAGE192_APP_BATCH_EVIDENCE_QUEUE_RETRY_BACKOFF_DRYRUN_LOCKED_OFF")
            .put("error", "stage192_data_lifecycle_probe_failed").put("message", error.message ?: "unknown")
            .put("stage_range", "STAGE191_TO_STAGE195")
            .put("system_package_name", "data_lifecycle_stage191_to_stage195_sys.zip")
            .put("app_package_name", "data_lifecycle_stage191_to_stage195_app.zip")
            .put("sql_cumulative_name", "data_lifecycle_stage191_to_stage195_cumulative.sql")
            .put("app_version_code", 507)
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

    /**
     * Same contract as stage 191.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage193ServerEvidenceVerifyAckDryrunLedgerLockedOff(optionsJson: String?): String = try {
        OfflineBridgeStage193ServerEvidenceVerifyAckDryrunLedgerProbe.run(activity.applicationContext, optionsJson).toString()
    } catch (error: Exception) {
        // Group fields match stage 191; a change to this group's names or versions must be made in
        // each of its methods.
        JSONObject().put("ok", false).put("stage", 193).put("stage_name", "OFFLINE_STAGE193_SERVER_EVIDENCE_VERIFY_ACK_DRYRUN_LEDGER_LOCKED_OFF")
            .put("error", "stage193_data_lifecycle_probe_failed").put("message", error.message ?: "unknown")
            .put("stage_range", "STAGE191_TO_STAGE195")
            .put("system_package_name", "data_lifecycle_stage191_to_stage195_sys.zip")
            .put("app_package_name", "data_lifecycle_stage191_to_stage195_app.zip")
            .put("sql_cumulative_name", "data_lifecycle_stage191_to_stage195_cumulative.sql")
            .put("app_version_code", 507)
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

    // JavaScript-callable bridge methods for stages 194 to 205. Each one runs a probe
    // against the application context and returns its JSON, or a fallback JSON
    // report when the probe fails.
    /**
     * Page script can reach only methods that carry this annotation. WebView calls them on its own
     * bridge thread, not the main thread, so the probe must not touch views directly. The result
     * reaches JavaScript as a plain string, and the page has to parse it.
     */
    @JavascriptInterface
    fun runStage194TransitCleanupPlanOrphanReconDryrunLockedOff(optionsJson: String?): String {
        // Only Exception is caught, so an Error such as OutOfMemoryError still escapes to the
        // bridge. Any ordinary probe failure comes back as a parseable JSON string rather than a
        // thrown exception.
        return try {
            // The probe gets the application context, not the activity, so it holds nothing tied
            // to the activity's lifecycle. optionsJson is passed through as given, null included.
            // The probe alone decides what an absent or malformed value means.
            OfflineBridgeStage194TransitCleanupPlanOrphanReconDryrunProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            // This fallback repeats the success report's keys so the page reads one shape either
            // way, and "ok" false tells them apart. Every allow flag is fixed false and every
            // block, dry-run and report-only flag true, so a failed probe never reports cleanup,
            // delete or purge as permitted. A null exception message becomes "unknown" so the
            // field is always a string.
            JSONObject()
                .put("ok", false)
                .put("stage", 194)
                .put("stage_name", "OFFLINE_STAGE194_TRANSIT_CLEANUP_PLAN_ORPHAN_RECON_DRYRUN_LOCKED_OFF")
                .put("error", "stage194_data_lifecycle_probe_failed")
                .put("message", error.message ?: "unknown")
                .put("stage_range", "STAGE191_TO_STAGE195")
                .put("system_package_name", "data_lifecycle_stage191_to_stage195_sys.zip")
                .put("app_package_name", "data_lifecycle_stage191_to_stage195_app.zip")
                .put("sql_cumulative_name", "data_lifecycle_stage191_to_stage195_cumulative.sql")
                .put("app_version_code", 507)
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
    fun runStage195DataLfrRetentionReconciliationHandoffSealLockedOff(optionsJson: String?): String {
        return try {
            // Stage 195 follows the same pattern as stage 194. The probe's own report is returned
            // unchanged on success, and only a thrown exception leads to the fixed fallback.
            OfflineBridgeStage195DataLfrRetentionReconciliationHandoffSealProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            // Stage 195 shares its stage range, all three file names and version code 507 with
            // stage 194. A change to one fallback must be made to the other.
            JSONObject()
                .put("ok", false)
                .put("stage", 195)
                .put("stage_name", "OFFLINE_STAGE195_DATA_LFR_RETENTION_RECONCILIATION_HANDOFF_SEAL_LOCKED_OFF")
                .put("error", "stage195_data_lifecycle_probe_failed")
                .put("message", error.message ?: "unknown")
                .put("stage_range", "STAGE191_TO_STAGE195")
                .put("system_package_name", "data_lifecycle_stage191_to_stage195_sys.zip")
                .put("app_package_name", "data_lifecycle_stage191_to_stage195_app.zip")
                .put("sql_cumulative_name", "data_lifecycle_stage191_to_stage195_cumulative.sql")
                .put("app_version_code", 507)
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
    fun runStage196RealRecordEvidenceProbeMatrixLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage196RealRecordEvidenceProbeMatrixProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            // Stage 196 opens the STAGE196_TO_STAGE200 set at version code 508. The fallbacks for
            // stages 197 to 200 repeat the same range and file names, so edit all five together.
            JSONObject()
                .put("ok", false)
                .put("stage", 196)
                .put("stage_name", "OFFLINE_STAGE196_REAL_RECORD_EVIDENCE_PROBE_MATRIX_LOCKED_OFF")
                .put("error", "stage196_data_lifecycle_probe_failed")
                .put("message", error.message ?: "unknown")
                .put("stage_range", "STAGE196_TO_STAGE200")
                .put("system_package_name", "data_lifecycle_stage196_to_stage200_sys.zip")
                .put("app_package_name", "data_lifecycle_stage196_to_stage200_app.zip")
                .put("sql_cumulative_name", "data_lifecycle_stage196_to_stage200_cumulative.sql")
                .put("app_version_code", 508)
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
    fun runStage197DeviceLocalStoreReadbackCanaryQueueLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage197DeviceLocalStoreReadbackCanaryQueueProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            // The stage number appears three times: in "stage", in "stage_name" and in the "error"
            // code (stage197_data_lifecycle_probe_failed). When copying this block for a new
            // stage, change all three together.
            JSONObject()
                .put("ok", false)
                .put("stage", 197)
                .put("stage_name", "OFFLINE_STAGE197_DEVICE_LOCAL_STORE_READBACK_CANARY_QUEUE_LOCKED_OFF")
                .put("error", "stage197_data_lifecycle_probe_failed")
                .put("message", error.message ?: "unknown")
                .put("stage_range", "STAGE196_TO_STAGE200")
                .put("system_package_name", "data_lifecycle_stage196_to_stage200_sys.zip")
                .put("app_package_name", "data_lifecycle_stage196_to_stage200_app.zip")
                .put("sql_cumulative_name", "data_lifecycle_stage196_to_stage200_cumulative.sql")
                .put("app_version_code", 508)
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
    fun runStage198ServerEvidenceCohortAckRetryLedgerLockedOff(optionsJson: String?): String {
        return try {
            // A probe's success report is passed to the page untouched. The page should not assume
            // the fixed flags of the fallback also appear, with the same values, on success.
            OfflineBridgeStage198ServerEvidenceCohortAckRetryLedgerProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 198)
                .put("stage_name", "OFFLINE_STAGE198_SERVER_EVIDENCE_COHORT_ACK_RETRY_LEDGER_LOCKED_OFF")
                .put("error", "stage198_data_lifecycle_probe_failed")
                .put("message", error.message ?: "unknown")
                .put("stage_range", "STAGE196_TO_STAGE200")
                .put("system_package_name", "data_lifecycle_stage196_to_stage200_sys.zip")
                .put("app_package_name", "data_lifecycle_stage196_to_stage200_app.zip")
                .put("sql_cumulative_name", "data_lifecycle_stage196_to_stage200_cumulative.sql")
                .put("app_version_code", 508)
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
    fun runStage199CleanupPurgeShadowRollbackTombstonePlanLockedOff(optionsJson: String?): String {
        return try {
            // The file names in the fallback are fixed strings. They stay the same even if the
            // probe could not find or open those files.
            OfflineBridgeStage199CleanupPurgeShadowRollbackTombstonePlanProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 199)
                .put("stage_name", "OFFLINE_STAGE199_CLEANUP_PURGE_SHADOW_ROLLBACK_TOMBSTONE_PLAN_LOCKED_OFF")
                .put("error", "stage199_data_lifecycle_probe_failed")
                .put("message", error.message ?: "unknown")
                .put("stage_range", "STAGE196_TO_STAGE200")
                .put("system_package_name", "data_lifecycle_stage196_to_stage200_sys.zip")
                .put("app_package_name", "data_lifecycle_stage196_to_stage200_app.zip")
                .put("sql_cumulative_name", "data_lifecycle_stage196_to_stage200_cumulative.sql")
                .put("app_version_code", 508)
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
    fun runStage200DataLifecycleRuntimeReadinessSealLockedNoGo(optionsJson: String?): String {
        return try {
            OfflineBridgeStage200DataLifecycleRuntimeReadinessSealLockedNoGoProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            // The method and stage_name say NO_GO, yet runtime_state stays "LOCKED/OFF" as in
            // every other stage. Here the no-go is carried by final_no_go and release_blocked, not
            // by runtime_state.
            JSONObject()
                .put("ok", false)
                .put("stage", 200)
                .put("stage_name", "OFFLINE_STAGE200_DATA_LIFECYCLE_RUNTIME_READINESS_SEAL_LOCKED_NO_GO")
                .put("error", "stage200_data_lifecycle_probe_failed")
                .put("message", error.message ?: "unknown")
                .put("stage_range", "STAGE196_TO_STAGE200")
                .put("system_package_name", "data_lifecycle_stage196_to_stage200_sys.zip")
                .put("app_package_name", "data_lifecycle_stage196_to_stage200_app.zip")
                .put("sql_cumulative_name", "data_lifecycle_stage196_to_stage200_cumulative.sql")
                .put("app_version_code", 508)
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
    fun runStage201RealEvidenceCapturePipelinePrearmLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage201RealEvidenceCapturePipelinePrearmProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            // Stage 201 opens the STAGE201_TO_STAGE205 set, whose file names carry FIXED_R1, at
            // version code 509. app_db_version stays 65 in all three sets, so a database version
            // change touches every fallback in this class.
            JSONObject()
                .put("ok", false)
                .put("stage", 201)
                .put("stage_name", "OFFLINE_STAGE201_REAL_EVIDENCE_CAPTURE_PIPELINE_PREARM_LOCKED_OFF")
                .put("error", "stage201_data_lifecycle_probe_failed")
                .put("message", error.message ?: "unknown")
                .put("stage_range", "STAGE201_TO_STAGE205")
                .put("system_package_name", "data_lifecycle_stage201_to_stage205_FIXED_R1_sys.zip")
                .put("app_package_name", "data_lifecycle_stage201_to_stage205_FIXED_R1_app.zip")
                .put("sql_cumulative_name", "data_lifecycle_stage201_to_stage205_FIXED_R1_cumulative.sql")
                .put("app_version_code", 509)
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
    fun runStage202DeviceAckTokenServerReceiptPairingLockedOff(optionsJson: String?): String {
        return try {
            // The fallback puts can't throw. Every key is a non-null literal and every value is a
            // string, int or boolean. JSONObject.put rejects only null names and non-finite
            // doubles.
            OfflineBridgeStage202DeviceAckTokenServerReceiptPairingProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 202)
                .put("stage_name", "OFFLINE_STAGE202_DEVICE_ACK_TOKEN_SERVER_RECEIPT_PAIRING_LOCKED_OFF")
                .put("error", "stage202_data_lifecycle_probe_failed")
                .put("message", error.message ?: "unknown")
                .put("stage_range", "STAGE201_TO_STAGE205")
                .put("system_package_name", "data_lifecycle_stage201_to_stage205_FIXED_R1_sys.zip")
                .put("app_package_name", "data_lifecycle_stage201_to_stage205_FIXED_R1_app.zip")
                .put("sql_cumulative_name", "data_lifecycle_stage201_to_stage205_FIXED_R1_cumulative.sql")
                .put("app_version_code", 509)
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
    fun runStage203CleanupIntentQuarantineConflictReviewLockedOff(optionsJson: String?): String {
        return try {
            // The fallback carries no detail of which probe step failed beyond the exception
            // message. The "error" code names only the stage.
            OfflineBridgeStage203CleanupIntentQuarantineConflictReviewProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 203)
                .put("stage_name", "OFFLINE_STAGE203_CLEANUP_INTENT_QUARANTINE_CONFLICT_REVIEW_LOCKED_OFF")
                .put("error", "stage203_data_lifecycle_probe_failed")
                .put("message", error.message ?: "unknown")
                .put("stage_range", "STAGE201_TO_STAGE205")
                .put("system_package_name", "data_lifecycle_stage201_to_stage205_FIXED_R1_sys.zip")
                .put("app_package_name", "data_lifecycle_stage201_to_stage205_FIXED_R1_app.zip")
                .put("sql_cumulative_name", "data_lifecycle_stage201_to_stage205_FIXED_R1_cumulative.sql")
                .put("app_version_code", 509)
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
    fun runStage204DataLfrPurgeCandidateShadowBatchLockedOff(optionsJson: String?): String {
        return try {
            // Even for a stage named for purge candidates, the fallback keeps
            // data_lfr_purge_allowed and actual_purge false. A failed probe cannot be read as a
            // purge going ahead.
            OfflineBridgeStage204DataLfrPurgeCandidateShadowBatchProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 204)
                .put("stage_name", "OFFLINE_STAGE204_DATA_LFR_PURGE_CANDIDATE_SHADOW_BATCH_LOCKED_OFF")
                .put("error", "stage204_data_lifecycle_probe_failed")
                .put("message", error.message ?: "unknown")
                .put("stage_range", "STAGE201_TO_STAGE205")
                .put("system_package_name", "data_lifecycle_stage201_to_stage205_FIXED_R1_sys.zip")
                .put("app_package_name", "data_lifecycle_stage201_to_stage205_FIXED_R1_app.zip")
                .put("sql_cumulative_name", "data_lifecycle_stage201_to_stage205_FIXED_R1_cumulative.sql")
                .put("app_version_code", 509)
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
    fun runStage205OwnerDataGatePrearmKillSwitchDrillLockedNoGo(optionsJson: String?): String {
        return try {
            OfflineBridgeStage205OwnerDataGatePrearmKillSwitchDrillProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            // As with stage 200, the NO_GO in the name is not reflected in runtime_state, which
            // stays "LOCKED/OFF". final_no_go and release_blocked carry it.
            JSONObject()
                .put("ok", false)
                .put("stage", 205)
                .put("stage_name", "OFFLINE_STAGE205_OWNER_DATA_GATE_PREARM_KILL_SWITCH_DRILL_LOCKED_NO_GO")
                .put("error", "stage205_data_lifecycle_probe_failed")
                .put("message", error.message ?: "unknown")
                .put("stage_range", "STAGE201_TO_STAGE205")
                .put("system_package_name", "data_lifecycle_stage201_to_stage205_FIXED_R1_sys.zip")
                .put("app_package_name", "data_lifecycle_stage201_to_stage205_FIXED_R1_app.zip")
                .put("sql_cumulative_name", "data_lifecycle_stage201_to_stage205_FIXED_R1_cumulative.sql")
                .put("app_version_code", 509)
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

    // JavaScript-facing entry points for the stage 206 to 220 data lifecycle probes.
    // Each entry point runs its probe and returns the result as a string, or a locked-off
    // report if the probe fails.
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

    // JavaScript-callable entry points that run the stage 221 to 238 data lifecycle probes
    // and return their JSON reports, or a locked-off failure report if a probe throws.
    // The class holds the activity used to reach the application context.
    /**
     * Callable from page JavaScript through the WebView bridge. WebView runs such calls on its own
     * background thread, not the main thread, so the probe runs off the UI thread. The return type
     * is String because only primitives and strings cross the bridge. Every stage method below
     * follows the same pattern: run the probe, or return a fixed failure report.
     */
    @android.webkit.JavascriptInterface
    fun runStage221EvidenceCompletenessGateMatrixLockedOff(optionsJson: String?): String {
        // Only Exception is caught. An Error thrown inside the probe, such as OutOfMemoryError, is
        // not turned into a report and reaches the bridge caller unchanged. For anything caught,
        // the caller gets ok false and a fixed error code. The exception's type and message are
        // not copied into the report.
        return try {
            // optionsJson may be null and is passed through unchanged, so the probe decides how a
            // null or malformed options string is treated. The probe gets the application context,
            // not the activity, so it never receives the activity itself.
            OfflineBridgeStage221EvidenceCompletenessGateMatrixProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            // Every value in this fallback is a literal. JSONObject.put only rejects a null name
            // or a non-finite number, so building this report cannot itself throw and the bridge
            // call always returns a string. The lifecycle flags are pinned to their locked
            // positions: cleanup, delete and purge are not allowed and did not happen, release is
            // blocked, the verdict is final no-go, and the run is dry-run and report-only. A
            // failed probe therefore never reads as a go. The same key set is used by every
            // method, so a script can read any failure with one shape.
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 221)
                .put("stage_range", "STAGE221_TO_STAGE225")
                .put("error", "stage221_data_lifecycle_probe_failed")
                .put("app_version_code", 513)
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
     * Stage 222 bridge entry. It follows the stage 221 pattern and falls back under the same
     * STAGE221_TO_STAGE225 range and app version code 513.
     */
    @android.webkit.JavascriptInterface
    fun runStage222ServerCleanupExecutionRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage222ServerCleanupExecutionRehearsalProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            // Only "stage" and "error" differ from the stage 221 fallback. The error code is built
            // as "stage" plus the number plus "_data_lifecycle_probe_failed", e.g.
            // stage222_data_lifecycle_probe_failed.
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 222)
                .put("stage_range", "STAGE221_TO_STAGE225")
                .put("error", "stage222_data_lifecycle_probe_failed")
                .put("app_version_code", 513)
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
     * Stage 223 bridge entry, still in the 221 to 225 group with version code 513.
     */
    @android.webkit.JavascriptInterface
    fun runStage223DataLfrPurgeExecutionRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage223DataLfrPurgeExecutionRehearsalProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 223)
                .put("stage_range", "STAGE221_TO_STAGE225")
                .put("error", "stage223_data_lifecycle_probe_failed")
                .put("app_version_code", 513)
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
     * Stage 224 bridge entry, still in the 221 to 225 group with version code 513.
     */
    @android.webkit.JavascriptInterface
    fun runStage224RollbackKillswitchRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage224RollbackKillswitchRehearsalProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 224)
                .put("stage_range", "STAGE221_TO_STAGE225")
                .put("error", "stage224_data_lifecycle_probe_failed")
                .put("app_version_code", 513)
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
     * Stage 225 bridge entry, the last in the 221 to 225 group. Its failure report is the last one
     * to carry app version code 513.
     */
    @android.webkit.JavascriptInterface
    fun runStage225PreproductionNoGoSealLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage225PreproductionNoGoSealProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 225)
                .put("stage_range", "STAGE221_TO_STAGE225")
                .put("error", "stage225_data_lifecycle_probe_failed")
                .put("app_version_code", 513)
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
     * From stage 226 on, failure reports switch to stage_range STAGE226_TO_STAGE250 and
     * app_version_code 514. app_db_version stays 65 in both groups, so a script can tell the two
     * groups apart by range or version code but not by database version.
     */
    @android.webkit.JavascriptInterface
    fun runStage226DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            // From here the probe classes share the DataLifecycleProbe naming while the bridge
            // methods keep the MegaRehearsal name. A script calls the bridge name, so renaming a
            // method here changes what the page must call.
            OfflineBridgeStage226DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            // Same locked flags as the earlier group. Only stage, stage_range, error and
            // app_version_code differ from the stage 221 fallback.
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 226)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage226_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Stage 227 bridge entry in the 226 to 250 group, version code 514.
     */
    @android.webkit.JavascriptInterface
    fun runStage227DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage227DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 227)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage227_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Stage 228 bridge entry in the 226 to 250 group, version code 514.
     */
    @android.webkit.JavascriptInterface
    fun runStage228DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage228DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 228)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage228_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Stage 229 bridge entry in the 226 to 250 group, version code 514.
     */
    @android.webkit.JavascriptInterface
    fun runStage229DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage229DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 229)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage229_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Stage 230 bridge entry in the 226 to 250 group, version code 514.
     */
    @android.webkit.JavascriptInterface
    fun runStage230DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage230DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 230)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage230_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Stage 231 bridge entry in the 226 to 250 group, version code 514.
     */
    @android.webkit.JavascriptInterface
    fun runStage231DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage231DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 231)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage231_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Stage 232 bridge entry in the 226 to 250 group, version code 514.
     */
    @android.webkit.JavascriptInterface
    fun runStage232DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage232DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 232)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage232_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Stage 233 bridge entry in the 226 to 250 group, version code 514.
     */
    @android.webkit.JavascriptInterface
    fun runStage233DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage233DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 233)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage233_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Stage 234 bridge entry in the 226 to 250 group, version code 514.
     */
    @android.webkit.JavascriptInterface
    fun runStage234DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage234DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 234)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage234_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Stage 235 bridge entry in the 226 to 250 group, version code 514.
     */
    @android.webkit.JavascriptInterface
    fun runStage235DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage235DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 235)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage235_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Stage 236 bridge entry in the 226 to 250 group, version code 514.
     */
    @android.webkit.JavascriptInterface
    fun runStage236DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage236DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 236)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage236_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Stage 237 bridge entry in the 226 to 250 group, version code 514.
     */
    @android.webkit.JavascriptInterface
    fun runStage237DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage237DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 237)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage237_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Stage 238 bridge entry, the highest stage exposed here. Its failure report still names the
     * STAGE226_TO_STAGE250 range, so the range string does not mark which stages have entries.
     */
    @android.webkit.JavascriptInterface
    fun runStage238DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            // The probe result's toString is the whole success payload. The bridge adds no fields
            // of its own on success, so ok, stage and the flags come only from the probe.
            OfflineBridgeStage238DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (exc: Exception) {
            org.json.JSONObject()
                .put("ok", false)
                .put("stage", 238)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage238_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * JavaScript-facing data lifecycle stage probe entry points. Each one runs its data
     * lifecycle probe with the application context and returns the result as text, or a
     * fixed locked-off report if the probe fails.
     */
    /**
     * Page scripts call this by its exact method name, so renaming it breaks every script that
     * uses it. WebView runs bridge methods on its own background thread, not the main thread, and
     * passes only primitives and strings across, so the result goes back as JSON text.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage239DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        // Only Exception is caught, so an Error thrown by the probe still reaches the bridge. The
        // caught exception is dropped, and the page only ever sees this stage's fixed error code,
        // never the cause.
        return try {
            // optionsJson is passed through unchanged, including null. The probe gets the
            // application context rather than the activity, so it holds no reference to the
            // activity.
            OfflineBridgeStage239DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            // This fallback is built outside the try, so a JSONException from these puts would
            // reach the caller. The Throws annotation declares that. Every flag here is fixed
            // whatever the options held: delete and purge are false, and release_blocked,
            // final_no_go, dry_run_only and report_only are true. Stages 239 to 250 share the
            // range STAGE226_TO_STAGE250 and app_version_code 514.
            JSONObject()
                .put("ok", false)
                .put("stage", 239)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage239_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Same contract as stage 239. Only the probe, the stage number and the error code change, here
     * 240 and stage240_data_lifecycle_probe_failed.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage240DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage240DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            // Same fixed report as stage 239, with stage 240 in the same 226 to 250 range and
            // version code 514.
            JSONObject()
                .put("ok", false)
                .put("stage", 240)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage240_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Same contract as stage 239, calling the stage 241 probe and reporting stage 241 on failure.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage241DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage241DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 241)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage241_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Same contract as stage 239, calling the stage 242 probe and reporting stage 242 on failure.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage242DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage242DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 242)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage242_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Same contract as stage 239, calling the stage 243 probe and reporting stage 243 on failure.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage243DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage243DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 243)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage243_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Same contract as stage 239, calling the stage 244 probe and reporting stage 244 on failure.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage244DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage244DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 244)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage244_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Same contract as stage 239, calling the stage 245 probe and reporting stage 245 on failure.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage245DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage245DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 245)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage245_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Same contract as stage 239, calling the stage 246 probe and reporting stage 246 on failure.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage246DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage246DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 246)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage246_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Same contract as stage 239, calling the stage 247 probe and reporting stage 247 on failure.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage247DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage247DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 247)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage247_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Same contract as stage 239, calling the stage 248 probe and reporting stage 248 on failure.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage248DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage248DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 248)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage248_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * Same contract as stage 239, calling the stage 249 probe and reporting stage 249 on failure.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage249DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage249DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 249)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage249_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * This is the last of the MegaRehearsal entry points. Stage 250 is the top of the
     * STAGE226_TO_STAGE250 range named in its fallback.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage250DataLifecycleMegaRehearsalLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage250DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 250)
                .put("stage_range", "STAGE226_TO_STAGE250")
                .put("error", "stage250_data_lifecycle_probe_failed")
                .put("app_version_code", 514)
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
     * This is the first ProductionReadiness entry point. Its method name differs in that word as
     * well as the stage number, so scripts must use it exactly. The error handling matches the
     * earlier stages: any Exception from the probe yields the fixed report below.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage251DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage251DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            // Stages 251 to 256 report the range STAGE251_TO_STAGE300 and app_version_code 515
            // instead of 514. app_db_version stays 65 and every lifecycle flag keeps the same
            // locked-off value as the earlier stages.
            JSONObject()
                .put("ok", false)
                .put("stage", 251)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage251_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Same contract as stage 251, calling the stage 252 probe. Its fallback uses the 251 to 300
     * range and version code 515.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage252DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage252DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 252)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage252_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Same contract as stage 251, calling the stage 253 probe and reporting stage 253 on failure.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage253DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage253DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 253)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage253_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Same contract as stage 251, calling the stage 254 probe and reporting stage 254 on failure.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage254DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage254DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 254)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage254_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Same contract as stage 251, calling the stage 255 probe and reporting stage 255 on failure.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage255DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage255DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 255)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage255_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Same contract as stage 251, calling the stage 256 probe and reporting stage 256 on failure.
     * This is the last entry point on the bridge, so a script naming any other stage finds no such
     * method.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage256DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage256DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (error: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 256)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage256_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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

    // Each stage bridge method runs its data lifecycle probe and returns the JSON result.
    // If the probe fails, it returns a failure report that keeps every action locked off.
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage257DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        // Only Exception is caught. An Error thrown by the probe, such as OutOfMemoryError, is not
        // turned into the fallback JSON.
        return try {
            // The application context is passed, not the activity, so the probe never holds the
            // Activity instance. optionsJson is forwarded unchanged, including null. Whatever run
            // returns reaches the page through toString().
            OfflineBridgeStage257DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // This fallback is built only from constant keys and values, so put cannot fail here.
            // Every allowed or actual flag is false, and release_blocked, final_no_go,
            // dry_run_only and report_only are true, so a failed probe is always reported as
            // locked off and never as permitted. The exception itself is dropped: the page sees
            // only ok false and the fixed error code.
            JSONObject()
                .put("ok", false)
                .put("stage", 257)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage257_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Stage 258 wrapper. The same rules as stage 257 apply. The number 258 in the method name,
     * probe class, stage field and error code must all agree.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage258DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage258DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // app_version_code 515 and app_db_version 65 are literals repeated in all eighteen
            // fallbacks, stages 257 to 274. A change to either value has to be made in each one to
            // keep failure reports consistent.
            JSONObject()
                .put("ok", false)
                .put("stage", 258)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage258_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Stage 259 wrapper. The stage field and error code below must carry 259 to match this name
     * and its probe.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage259DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage259DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // The fallback matches stage 257 except for the stage number, so the locked-off flags
            // stay identical across stages.
            JSONObject()
                .put("ok", false)
                .put("stage", 259)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage259_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Stage 260 wrapper. The stage field and error code below must carry 260.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage260DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage260DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // Only the stage number differs from the other fallbacks. The flags stay locked off.
            JSONObject()
                .put("ok", false)
                .put("stage", 260)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage260_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Stage 261 wrapper. The stage field and error code below must carry 261.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage261DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage261DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 261)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage261_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Stage 262 wrapper. The stage field and error code below must carry 262.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage262DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage262DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 262)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage262_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Stage 263 wrapper. The stage field and error code below must carry 263.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage263DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage263DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 263)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage263_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Stage 264 wrapper. The stage field and error code below must carry 264.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage264DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage264DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 264)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage264_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Stage 265 wrapper. The stage field and error code below must carry 265.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage265DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage265DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 265)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage265_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Stage 266 wrapper. The stage field and error code below must carry 266.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage266DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage266DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 266)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage266_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Stage 267 wrapper. The stage field and error code below must carry 267.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage267DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage267DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 267)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage267_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Stage 268 wrapper. The stage field and error code below must carry 268.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage268DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage268DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 268)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage268_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Stage 269 wrapper. The stage field and error code below must carry 269.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage269DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage269DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 269)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage269_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Stage 270 wrapper. The stage field and error code below must carry 270.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage270DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage270DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 270)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage270_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Stage 271 wrapper. The stage field and error code below must carry 271.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage271DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage271DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 271)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage271_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Stage 272 wrapper. The stage field and error code below must carry 272.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage272DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage272DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 272)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage272_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Stage 273 wrapper. The stage field and error code below must carry 273.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage273DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage273DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 273)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage273_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Stage 274 wrapper, the last one here, although stage_range still names STAGE251_TO_STAGE300.
     * The stage field and error code below must carry 274.
     */
    @Throws(JSONException::class)
    @JavascriptInterface
    fun runStage274DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage274DataLifecycleProbe.run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // stage_range is the same literal in every fallback. Only stage and error vary, so a
            // caller can tell the stages apart only by those two fields.
            JSONObject()
                .put("ok", false)
                .put("stage", 274)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage274_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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

    // JavaScript-facing entry points for the stage 275 to 292 data lifecycle probes. Each
    // entry point runs its probe against the application context and returns the result
    // as a string, or a fixed locked-off report if the probe throws.
    /**
     * Exposed to page JavaScript by the WebView under this method name, so renaming it breaks
     * every page script that calls it. The WebView calls these methods on its own bridge thread,
     * not the main thread, so a probe must not touch views directly. A plain String is returned
     * because that crosses the bridge as a JS string; the page has to JSON.parse it itself.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage275DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        // Only Exception is caught. An Error such as OutOfMemoryError still propagates into the
        // bridge call. Nothing from the exception, including its message, reaches the returned
        // JSON, so the page only ever sees the fixed stage error code.
        return try {
            // Passing the application context rather than the activity keeps the probe from
            // holding on to an activity that may be destroyed while the call runs. optionsJson is
            // handed over unchanged, including null when the page omits the argument, so the probe
            // decides what a missing or malformed options string means.
            OfflineBridgeStage275DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // This fallback is built fresh on each failure and carries only constants: ok false,
            // plus every cleanup and purge flag false and every blocking flag true. A failed probe
            // can therefore never read as permission to delete or purge. The only fields that
            // differ between stages are "stage" and the "error" code, which must match the
            // method's own number. The @Throws covers these put calls, which stay outside the try.
            JSONObject()
                .put("ok", false)
                .put("stage", 275)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage275_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Same contract as stage 275: the probe result on success, the fixed locked-off report on
     * failure.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage276DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        // Exception only; Errors still reach the bridge.
        return try {
            OfflineBridgeStage276DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 276. Stage number and error code must both say 276.
            JSONObject()
                .put("ok", false)
                .put("stage", 276)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage276_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Stage 277 entry point; it has the same shape as the others.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage277DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage277DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 277. The version fields are literals, so they do not follow the
            // running build.
            JSONObject()
                .put("ok", false)
                .put("stage", 277)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage277_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Stage 278 entry point.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage278DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage278DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 278. Stage number and error code must both say 278.
            JSONObject()
                .put("ok", false)
                .put("stage", 278)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage278_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Stage 279 entry point.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage279DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage279DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 279.
            JSONObject()
                .put("ok", false)
                .put("stage", 279)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage279_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Stage 280 entry point.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage280DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage280DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 280.
            JSONObject()
                .put("ok", false)
                .put("stage", 280)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage280_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Stage 281 entry point.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage281DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage281DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 281.
            JSONObject()
                .put("ok", false)
                .put("stage", 281)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage281_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Stage 282 entry point.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage282DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage282DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 282.
            JSONObject()
                .put("ok", false)
                .put("stage", 282)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage282_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Stage 283 entry point.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage283DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage283DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 283.
            JSONObject()
                .put("ok", false)
                .put("stage", 283)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage283_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Stage 284 entry point.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage284DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage284DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 284.
            JSONObject()
                .put("ok", false)
                .put("stage", 284)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage284_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Stage 285 entry point.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage285DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage285DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 285.
            JSONObject()
                .put("ok", false)
                .put("stage", 285)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage285_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Stage 286 entry point.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage286DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage286DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 286.
            JSONObject()
                .put("ok", false)
                .put("stage", 286)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage286_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Stage 287 entry point.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage287DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage287DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 287.
            JSONObject()
                .put("ok", false)
                .put("stage", 287)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage287_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Stage 288 entry point.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage288DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage288DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 288.
            JSONObject()
                .put("ok", false)
                .put("stage", 288)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage288_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Stage 289 entry point.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage289DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage289DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 289.
            JSONObject()
                .put("ok", false)
                .put("stage", 289)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage289_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Stage 290 entry point.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage290DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage290DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 290.
            JSONObject()
                .put("ok", false)
                .put("stage", 290)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage290_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Stage 291 entry point.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage291DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage291DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 291.
            JSONObject()
                .put("ok", false)
                .put("stage", 291)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage291_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Last entry point in this class. Stages 293 to 300 of the stated range have no method here,
     * so a page call to one of them is undefined on the JS side rather than returning a report.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun runStage292DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage292DataLifecycleProbe.run(activity.getApplicationContext(), optionsJson).toString()
        } catch (e: Exception) {
            // Fallback for stage 292. "stage_range" reports the full 251 to 300 span even though
            // this class only covers 275 to 292.
            JSONObject()
                .put("ok", false)
                .put("stage", 292)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage292_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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

    // The members below hold the JavaScript bridge
    // entry points for data lifecycle probes, final admin sync, and native archive
    // operations.
    /**
     * Called from page JavaScript on the WebView bridge thread, not the main thread. It returns a
     * JSON string because the bridge hands back only primitives and strings.
     */
    @JavascriptInterface
    fun runStage293DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            // The application context is passed, so the probe is given no reference to the
            // activity.
            OfflineBridgeStage293DataLifecycleProbe
                .run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            // When the probe throws, the reply sets every lifecycle flag to its locked value: no
            // delete, no purge, release blocked, dry-run and report only. A failing probe
            // therefore can never be read by the page as permission to clean up. The exception
            // text is dropped and only the fixed error code is returned. The version fields are
            // literals, not read from the running build.
            JSONObject()
                .put("ok", false)
                .put("stage", 293)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage293_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Same contract as stage 293. Only the stage number and error code differ in the fallback.
     */
    @JavascriptInterface
    fun runStage294DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage294DataLifecycleProbe
                .run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 294)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage294_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Same contract as stage 293. Only the stage number and error code differ in the fallback.
     */
    @JavascriptInterface
    fun runStage295DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage295DataLifecycleProbe
                .run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 295)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage295_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Same contract as stage 293. Only the stage number and error code differ in the fallback.
     */
    @JavascriptInterface
    fun runStage296DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage296DataLifecycleProbe
                .run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 296)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage296_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Same contract as stage 293. Only the stage number and error code differ in the fallback.
     */
    @JavascriptInterface
    fun runStage297DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage297DataLifecycleProbe
                .run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 297)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage297_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Same contract as stage 293. Only the stage number and error code differ in the fallback.
     */
    @JavascriptInterface
    fun runStage298DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage298DataLifecycleProbe
                .run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 298)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage298_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Same contract as stage 293. Only the stage number and error code differ in the fallback.
     */
    @JavascriptInterface
    fun runStage299DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage299DataLifecycleProbe
                .run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 299)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage299_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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
     * Same contract as stage 293. Only the stage number and error code differ in the fallback.
     */
    @JavascriptInterface
    fun runStage300DataLifecycleProductionReadinessLockedOff(optionsJson: String?): String {
        return try {
            OfflineBridgeStage300DataLifecycleProbe
                .run(activity.applicationContext, optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage", 300)
                .put("stage_range", "STAGE251_TO_STAGE300")
                .put("error", "stage300_data_lifecycle_probe_failed")
                .put("app_version_code", 515)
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

    // Stages 1051-1100 JavaScript surface: status and companion probe.
    @JavascriptInterface
    fun dataLifecycleStage1051To1100Status(): String {
        // Takes no options, so the only failure path is the companion itself throwing. The
        // fallback keeps delete, purge and production release all false.
        return try {
            DataLifecycleStage1051To1100Companion.status().toString()
        } catch (e: Exception) {
            // Uses stage_start and stage_end instead of the stage_range string the stage 293-300
            // fallbacks use. A caller reading both families must handle both shapes.
            JSONObject()
                .put("ok", false)
                .put("stage_start", 1051)
                .put("stage_end", 1100)
                .put("error", "stage1051_to_1100_status_failed")
                .put("actual_delete", false)
                .put("actual_purge", false)
                .put("production_release_allowed", false)
                .toString()
        }
    }

    @JavascriptInterface
    fun dataLifecycleStage1051To1100CanaryCompanionProbe(optionsJson: String?): String {
        return try {
            // The options string is passed on unparsed, null included. Any Exception from the
            // companion yields the fixed failure reply below.
            DataLifecycleStage1051To1100Companion.companionProbe(optionsJson).toString()
        } catch (e: Exception) {
            JSONObject()
                .put("ok", false)
                .put("stage_start", 1051)
                .put("stage_end", 1100)
                .put("error", "stage1051_to_1100_companion_probe_failed")
                .put("actual_delete", false)
                .put("actual_purge", false)
                .put("production_release_allowed", false)
                .toString()
        }
    }

    @JavascriptInterface
    fun getFinalAppAdminSyncStatus(): String {
        // runCatching catches every Throwable, not only Exception as the stage probes do. The
        // reply carries the throwable's own message, and the fixed code is used only when that
        // message is null.
        return runCatching { getStore().getFinalAppAdminSyncMonitoringStatus().toString() }
            .getOrElse { error ->
                JSONObject()
                    .put("ok", false)
                    .put("error", error.message ?: "final_sync_status_error")
                    .toString()
            }
    }

    /**
     * Builds a constant reply without touching the store. ok is always true, so a successful call
     * shows only that the bridge answers, not any real sync state.
     */
    @JavascriptInterface
    fun runStage1801To1820FinalAppAdminSyncSmoke(): String {
        // These version values (545 and 77) are literals separate from the 515 and 65 in the stage
        // 293-300 fallbacks.
        return JSONObject()
            .put("ok", true)
            .put("stage_range", "1801_to_1820")
            .put("release", "DATA_LIFECYCLE_STAGE1801_TO_STAGE1820_FINAL_APP_ADMIN_SYNC_MONITORING")
            .put(
                "system_version",
                "564.0-offline-data-lifecycle-stage1801-to-stage1820-final-app-admin-sync-monitoring-r1"
            )
            .put("runtime_state", "FINAL_APP_ADMIN_SYNC_MONITORING_ACTIVE")
            .put("app_version_code", 545)
            .put("app_version_name", "545.0-workmanager-task-engine-b4-r1")
            .put("db_version", 77)
            .put("device_first_storage_enforced", true)
            .put("delete_after_app_receipt_enforced", true)
            .put("final_completion_go", true)
            .put("final_automation_seal", true)
            .put("global_actual_delete", false)
            .put("global_actual_purge", false)
            .put("bulk_purge_allowed", false)
            .put("unsafe_cleanup_allowed", false)
            .toString()
    }

    /**
     * The nine checks are positional, so JavaScript must pass them in exactly this order. Nothing
     * is caught here, so an exception from the store reaches the bridge instead of coming back as
     * JSON with ok false.
     */
    @JavascriptInterface
    fun canAcknowledgeFinalServerTransitCleanup(
        appReceived: Boolean,
        localCommitOk: Boolean,
        readbackOk: Boolean,
        checksumOk: Boolean,
        idempotencyOk: Boolean,
        noConflict: Boolean,
        notInDispute: Boolean,
        rollbackSnapshotReady: Boolean,
        killSwitchReady: Boolean
    ): String {
        return getStore().canAcknowledgeFinalServerTransitCleanup(
            appReceived,
            localCommitOk,
            readbackOk,
            checksumOk,
            idempotencyOk,
            noConflict,
            notInDispute,
            rollbackSnapshotReady,
            killSwitchReady
        ).toString()
    }

    /**
     * The archive calls from here on forward the raw request string, null included, and catch
     * nothing. Validation and any error JSON come only from the core.
     */
    @JavascriptInterface
    fun saveCanonicalRecord(requestJson: String?): String {
        return getNativeArchiveBridgeCore().saveCanonicalRecord(requestJson)
    }

    @JavascriptInterface
    fun saveFullPage(requestJson: String?): String {
        return getNativeArchiveBridgeCore().saveFullPage(requestJson)
    }

    @JavascriptInterface
    fun readCanonicalRecord(requestJson: String?): String {
        return getNativeArchiveBridgeCore().readCanonicalRecord(requestJson)
    }

    @JavascriptInterface
    fun readFullPage(requestJson: String?): String {
        return getNativeArchiveBridgeCore().readFullPage(requestJson)
    }

    @JavascriptInterface
    fun verifyCanonicalRecord(requestJson: String?): String {
        return getNativeArchiveBridgeCore().verifyCanonicalRecord(requestJson)
    }

    @JavascriptInterface
    fun listCanonicalRecords(requestJson: String?): String {
        return getNativeArchiveBridgeCore().listCanonicalRecords(requestJson)
    }

    /**
     * Like the other archive calls, an exception from the core is not turned into a JSON reply
     * here.
     */
    @JavascriptInterface
    fun deleteLocalRecord(requestJson: String?): String {
        return getNativeArchiveBridgeCore().deleteLocalRecord(requestJson)
    }

    @JavascriptInterface
    fun setLocalState(requestJson: String?): String {
        return getNativeArchiveBridgeCore().setLocalState(requestJson)
    }

    @JavascriptInterface
    fun getLocalState(requestJson: String?): String {
        return getNativeArchiveBridgeCore().getLocalState(requestJson)
    }

    /**
     * Reconcile and restore are separate calls running in opposite directions between IndexedDB
     * and native storage. The page chooses which one runs.
     */
    @JavascriptInterface
    fun reconcileIndexedDbToNative(requestJson: String?): String {
        return getNativeArchiveBridgeCore().reconcileIndexedDbToNative(requestJson)
    }

    @JavascriptInterface
    fun restoreNativeToIndexedDb(requestJson: String?): String {
        return getNativeArchiveBridgeCore().restoreNativeToIndexedDb(requestJson)
    }

    @JavascriptInterface
    fun exportArchive(requestJson: String?): String {
        return getNativeArchiveBridgeCore().exportArchive(requestJson)
    }

    @JavascriptInterface
    fun importArchive(requestJson: String?): String {
        return getNativeArchiveBridgeCore().importArchive(requestJson)
    }

    @JavascriptInterface
    fun getStorageHealth(requestJson: String?): String {
        return getNativeArchiveBridgeCore().getStorageHealth(requestJson)
    }

    @JavascriptInterface
    fun getDeviceId(requestJson: String?): String {
        return getNativeArchiveBridgeCore().getDeviceId(requestJson)
    }

    /**
     * From here the calls go to MainActivity on the bridge thread. Any view work they need has to
     * be moved to the main thread by the activity.
     */
    @JavascriptInterface
    fun getBackupProviderCapabilitiesBuild35(requestJson: String?): String {
        return activity.getBackupProviderCapabilitiesBuild35(requestJson)
    }

    @JavascriptInterface
    fun beginGoogleDriveBackupBuild35(requestJson: String?): String {
        return activity.beginGoogleDriveBackupBuild35(requestJson)
    }

    @JavascriptInterface
    fun getRestoreCertificationCapabilitiesBuild36(requestJson: String?): String {
        return activity.getRestoreCertificationCapabilitiesBuild36(requestJson)
    }

    @JavascriptInterface
    fun beginGoogleDriveRestoreDiscoveryBuild36(requestJson: String?): String {
        return activity.beginGoogleDriveRestoreDiscoveryBuild36(requestJson)
    }

    @JavascriptInterface
    fun beginGoogleDriveRestoreCertificationBuild36(requestJson: String?): String {
        return activity.beginGoogleDriveRestoreCertificationBuild36(requestJson)
    }

    @JavascriptInterface
    fun getNativeArchiveR9Capabilities(requestJson: String?): String {
        return activity.getNativeArchiveR9Capabilities(requestJson)
    }

    @JavascriptInterface
    fun beginNativeArchiveR9Export(requestJson: String?): String {
        return activity.beginNativeArchiveR9Export(requestJson)
    }

    @JavascriptInterface
    fun beginNativeArchiveR9Import(requestJson: String?): String {
        return activity.beginNativeArchiveR9Import(requestJson)
    }

    @JavascriptInterface
    fun getCanonicalArchiveR12Capabilities(requestJson: String?): String {
        return activity.getCanonicalArchiveR12Capabilities(requestJson)
    }

    @JavascriptInterface
    fun beginCanonicalArchiveR12Export(requestJson: String?): String {
        return activity.beginCanonicalArchiveR12Export(requestJson)
    }

    /**
     * The R12 export is split into begin, append, commit and cancel bridge calls. These bridge
     * methods hold no state between them; each call goes straight to the activity.
     */
    @JavascriptInterface
    fun appendCanonicalArchiveR12ExportChunk(requestJson: String?): String {
        return activity.appendCanonicalArchiveR12ExportChunk(requestJson)
    }

    @JavascriptInterface
    fun commitCanonicalArchiveR12Export(requestJson: String?): String {
        return activity.commitCanonicalArchiveR12Export(requestJson)
    }

    @JavascriptInterface
    fun cancelCanonicalArchiveR12Export(requestJson: String?): String {
        return activity.cancelCanonicalArchiveR12Export(requestJson)
    }

    @JavascriptInterface
    fun getDeviceArchiveAutomationCapabilitiesR15(requestJson: String?): String {
        return activity.getDeviceArchiveAutomationCapabilitiesR15(requestJson)
    }

    @JavascriptInterface
    fun saveDeviceArchiveAutomationPolicyR15(requestJson: String?): String {
        return activity.saveDeviceArchiveAutomationPolicyR15(requestJson)
    }

    @JavascriptInterface
    fun chooseDeviceArchiveAutomationTargetR15(requestJson: String?): String {
        return activity.chooseDeviceArchiveAutomationTargetR15(requestJson)
    }

    @JavascriptInterface
    fun runDeviceArchiveAutomationNowR15(requestJson: String?): String {
        return activity.runDeviceArchiveAutomationNowR15(requestJson)
    }

    @JavascriptInterface
    fun pauseDeviceArchiveAutomationR15(requestJson: String?): String {
        return activity.pauseDeviceArchiveAutomationR15(requestJson)
    }

    /**
     * The R8 and unsuffixed retention proof entry points are both exposed and forward to different
     * core methods.
     */
    @JavascriptInterface
    fun createRetentionProofR8(requestJson: String?): String {
        return getNativeArchiveBridgeCore().createRetentionProofR8(requestJson)
    }

    @JavascriptInterface
    fun createRetentionProof(requestJson: String?): String {
        return getNativeArchiveBridgeCore().createRetentionProof(requestJson)
    }

    @JavascriptInterface
    fun recordRetentionProofServerResult(requestJson: String?): String {
        return getNativeArchiveBridgeCore().recordRetentionProofServerResult(requestJson)
    }

    @JavascriptInterface
    fun runArchiveMaintenance(requestJson: String?): String {
        return getNativeArchiveBridgeCore().runArchiveMaintenance(requestJson)
    }

    @JavascriptInterface
    fun runArchiveFinalSelfCheck(requestJson: String?): String {
        return getNativeArchiveBridgeCore().runArchiveFinalSelfCheck(requestJson)
    }

    @JavascriptInterface
    fun getArchiveReadiness(requestJson: String?): String {
        return getNativeArchiveBridgeCore().getArchiveReadiness(requestJson)
    }

    /**
     * Local-first sync goes to its own coordinator rather than to the archive core, and nothing is
     * caught here either.
     */
    @JavascriptInterface
    fun localFirstSnapshot(requestJson: String?): String {
        return getLocalFirstSyncCoordinator().localSnapshot(requestJson)
    }

    @JavascriptInterface
    fun applyLocalFirstServerEnvelope(requestJson: String?): String {
        return getLocalFirstSyncCoordinator().applyServerEnvelope(requestJson)
    }
}
