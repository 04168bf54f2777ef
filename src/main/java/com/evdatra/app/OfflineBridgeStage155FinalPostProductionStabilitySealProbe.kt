/*
 * Builds a report-only stability seal from caller-supplied options. It turns sixteen readiness
 * criteria into flags and lists each false one as a blocker, next to three lock blockers that are
 * always added. The payload is hashed with SHA-256, and that hash is chained into a seal hash. The
 * seal hash is the key under which the full report is saved through OfflineBridgeStore. Posting
 * the payload to a server happens only when post_to_server is true and an endpoint is given, and a
 * network failure is recorded in the report rather than thrown.
 */
package com.evdatra.app

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

object OfflineBridgeStage155FinalPostProductionStabilitySealProbe {
  private const val STAGE = 155
  private const val STAGE_NAME = "OFFLINE_STAGE155_FINAL_POST_PRODUCTION_STABILITY_SEAL_LOCKED_OFF"
  private const val PROOF_TYPE = "stage155_final_post_production_stability_seal_locked_off"

  fun run(context: Context, optionsJson: String?): JSONObject {
    val store = OfflineBridgeStore(context)
    // Blank or malformed options fall back to an empty object, so every criterion defaults to
    // false and both day counts to 0.
    val options = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }.getOrDefault(JSONObject())
    // Day counts act only as thresholds: 30 or more sets the matching 30-day criterion, while 29
    // leaves incident_free_30d false.
    val incidentFreeDays = options.optInt("incident_free_days", 0)
    val cleanMetricDays = options.optInt("clean_metric_days", 0)
    val criteria = JSONObject()
      .put("observability_ok", options.optBoolean("observability_ok", false))
      .put("alerts_clean", options.optBoolean("alerts_clean", false))
      .put("queue_healthy", options.optBoolean("queue_healthy", false))
      .put("conflict_hold_healthy", options.optBoolean("conflict_hold_healthy", false))
      .put("data_lfr_reconciled", options.optBoolean("data_lfr_reconciled", false))
      .put("audit_archive_healthy", options.optBoolean("audit_archive_healthy", false))
      .put("export_import_proof_ok", options.optBoolean("export_import_proof_ok", false))
      .put("performance_profile_ok", options.optBoolean("performance_profile_ok", false))
      .put("admin_zero_daily_work_ok", options.optBoolean("admin_zero_daily_work_ok", false))
      .put("rollback_ready", options.optBoolean("rollback_ready", false))
      .put("kill_switch_ready", options.optBoolean("kill_switch_ready", false))
      .put("incident_free_30d", incidentFreeDays >= 30)
      .put("clean_metric_30d", cleanMetricDays >= 30)
      .put("canary_pass_verified", options.optBoolean("canary_pass_verified", false))
      .put("owner_go", options.optBoolean("owner_go", false))
      .put("real_arm_token_issued", options.optBoolean("real_arm_token_issued", false))
    val blockers = JSONArray()
    // Each false criterion yields a blocker named after its upper-cased key, so alerts_clean
    // becomes CRITERIA_MISSING_ALERTS_CLEAN.
    criteria.keys().forEach { key ->
      if (!criteria.optBoolean(key)) blockers.put("CRITERIA_MISSING_${key.uppercase(Locale.US)}")
    }
    // These three blockers are appended whatever the criteria say, so the blocker list is never
    // empty even when all sixteen criteria pass.
    blockers.put("PRODUCTION_EXECUTION_LOCKED")
      .put("ACTUAL_DELETE_LOCKED")
      .put("DATA_LFR_PURGE_LOCKED")
    val payload = JSONObject().put("stage", STAGE).put("stage_name", STAGE_NAME).put("incident_free_days", incidentFreeDays).put("clean_metric_days", cleanMetricDays).put("criteria", criteria).put("blockers", blockers)
    // created_at is not part of the payload, so the same options give the same payload hash and,
    // through it, the same seal hash and storage key.
    val payloadHash = sha256(payload.toString())
    val sealHash = sha256("stage155|$payloadHash|$blockers")
    val postToServer = options.optBoolean("post_to_server", false)
    val endpoint = options.optString("endpoint", "")
    var response: JSONObject? = null
    var error: String? = null
    // Failures stay inside runCatching: response remains null, and error holds the exception
    // message, or its class name when the message is null.
    if (postToServer && endpoint.isNotBlank()) runCatching { response = postJson(endpoint, payload) }.onFailure { error = it.message ?: it.javaClass.simpleName }
    // server_post_ok is true only when a server response exists and has ok set to true; without a
    // post, server_response is a placeholder object marked not_posted.
    val data = JSONObject()
      .put("ok", true).put("stage", STAGE).put("stage_name", STAGE_NAME).put("stage_range", "STAGE137_TO_STAGE155")
      .put("system_package_name", "ob155_sys.zip").put("app_package_name", "ob155_app.zip").put("sql_cumulative_name", "ob155_cumulative.sql").put("sql_file_count", 1)
      .put("app_version_code", 475).put("app_version_name", "475.0-offline-stage155-final-post-production-stability-seal-locked-off-r1").put("app_db_version", 80)
      .put("runtime_state", "LOCKED/OFF").put("final_post_production_stability_seal_active", true).put("stability_seal_status", "SEALED_READINESS_LOCKED_REPORT_ONLY")
      .put("full_production_automation_ready", false).put("admin_daily_manual_work", false).put("manual_daily_watch_required", false).put("production_release_allowed", false).put("production_release_started", false)
      .put("actual_delete", false).put("server_delete_allowed", false).put("data_lfr_purge_allowed", false).put("server_mutation_allowed", false).put("owner_go", false).put("real_arm_token_issued", false)
      .put("canary_pass_verified", false).put("rollback_execution_allowed", false).put("kill_switch_execution_allowed", false).put("release_blocked", true).put("final_no_go", true)
      .put("dry_run_only", true).put("report_only", true).put("incident_free_days", incidentFreeDays).put("clean_metric_days", cleanMetricDays)
      .put("criteria", criteria).put("blockers", blockers).put("payload_hash", payloadHash).put("stability_seal_hash", sealHash)
      .put("server_post_attempted", postToServer && endpoint.isNotBlank()).put("server_post_ok", response?.optBoolean("ok", false) ?: false)
      .put("server_response", response ?: JSONObject().put("not_posted", true)).put("network_error", error)
      .put("safety_verdict", "FINAL_POST_PRODUCTION_STABILITY_SEAL_RECORDED_REPORT_ONLY_NO_PRODUCTION_NO_DELETE_NO_PURGE")
      .put("created_at", nowIso())
    // The seal hash doubles as the record key, tying the stored report to its inputs.
    store.saveRecord(PROOF_TYPE, sealHash, data.toString(), 0, 1, 1)
    // These two fields are added after saving, so the stored copy does not contain them.
    return data.put("local_proof_saved", true).put("local_proof_key", sealHash)
  }

  private fun postJson(endpointUrl: String, payload: JSONObject): JSONObject {
    val connection = URL(endpointUrl).openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.connectTimeout = 4500
    connection.readTimeout = 4500
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
    connection.setRequestProperty("X-LK24H-Offline-Stage", STAGE.toString())
    OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(payload.toString()) }
    // Reading responseCode sends the request. The body then comes from the input stream for 2xx
    // codes and from the error stream otherwise.
    val code = connection.responseCode
    // Any read failure, such as a missing error stream, turns the body into an empty JSON object.
    val raw = runCatching { BufferedReader(InputStreamReader(if (code in 200..299) connection.inputStream else connection.errorStream, Charsets.UTF_8)).use { it.readText() } }.getOrDefault("{}")
    // A non-JSON body is wrapped together with the HTTP status.
    return runCatching { JSONObject(raw) }.getOrElse { JSONObject().put("ok", code in 200..299).put("http_code", code).put("raw", raw) }
  }

  /**
   * Formats the current time in UTC with millisecond precision and a literal Z suffix.
   */
  private fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
  /**
   * Returns the digest as 64 lowercase hex characters, two per byte.
   */
  private fun sha256(input: String): String = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
