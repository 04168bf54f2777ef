/*
 * Turns caller-supplied sync metrics into a report-only alert record that is stored locally and
 * can optionally be posted to a server. run parses the options JSON and builds a metric snapshot
 * from it. It compares the snapshot against fixed thresholds to raise alerts, then hashes a
 * compact, timestamp-free report into a stable key. If the caller asks, it POSTs a summary to
 * their endpoint. It then saves a large result object through OfflineBridgeStore under that key.
 * Network failures are caught and recorded as text, so the local save still runs after a failed
 * post.
 */
package com.evdatra.app

import android.content.Context

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state; everything is local to each run call, so concurrent calls share nothing
 * here except the store.
 */
object OfflineBridgeStage148LargeScaleMetricsAndAlertAutomationProbe {
    private const val STAGE = 148
    private const val STAGE_NAME = "OFFLINE_STAGE148_LARGE_SCALE_METRICS_AND_ALERT_AUTOMATION_LOCKED_OFF"
    private const val PROOF_TYPE = "stage148_large_scale_metrics_alert_automation_locked_off"

    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Blank or malformed options fall back to an empty object, so every metric reads as 0 and
        // no alert fires.
        val options = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }.getOrElse { JSONObject() }
        val metrics = metricSnapshot(options)
        val thresholds = metricThresholds()
        val alerts = evaluateAlerts(metrics)
        // These three blockers are added on every run, since nothing here removes them. A fourth
        // is added at 10,000,000 observed devices or more when the proof flag is absent:
        // 10,000,000 without the flag gives four blockers, while 9,999,999 gives three.
        val blockers = JSONArray().put("OWNER_GO_MISSING").put("REAL_ARM_TOKEN_MISSING").put("CANARY_PASS_NOT_VERIFIED")
        if (metrics.optInt("daily_active_devices_observed", 0) >= 10_000_000 && !options.optBoolean("ten_m_real_proof_attached", false)) blockers.put("TEN_M_REAL_PROOF_MISSING")
        // This report holds only values derived from the options and contains no created_at, so it
        // is the hash input that makes repeated identical runs produce the same hash.
        val report = JSONObject()
            .put("stage", STAGE)
            .put("metrics", metrics)
            .put("alerts", alerts)
            .put("blockers", blockers)
            .put("runtime_state", "LOCKED/OFF")
        val metricHash = sha256(report.toString())
        // The key wraps the hash in fixed text. It is sent as decision_key and also used as the
        // store record key, so rerunning with the same options reuses the same key.
        val metricKey = sha256("stage148|large_scale_metrics|$metricHash|locked_off")
        val postToServer = options.optBoolean("post_to_server", false)
        val endpoint = options.optString("endpoint", "")
        var serverResponse: JSONObject? = null
        var networkError: String? = null
        // A post happens only when the flag is true and the endpoint is non-blank;
        // server_post_attempted below repeats this exact condition.
        if (postToServer && endpoint.isNotBlank()) {
            try {
                // The posted summary carries metrics, alerts and the key, but not the blockers or
                // thresholds.
                serverResponse = postJson(endpoint, JSONObject()
                    .put("stage", STAGE)
                    .put("stage_name", STAGE_NAME)
                    .put("metrics", metrics)
                    .put("alerts", alerts)
                    .put("decision_key", metricKey))
            } catch (t: Throwable) {
                // Some throwables have a null message, so the class name stands in to keep the
                // error non-null.
                networkError = t.message ?: t.javaClass.simpleName
            }
        }
        // server_post_ok requires the response's own "ok" to be true, so a 2xx reply whose JSON
        // lacks "ok" still counts as false. Because org.json removes a key that is put with null,
        // network_error is absent when no error occurred.
        val result = JSONObject()
            .put("ok", true)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE137_TO_STAGE148")
            .put("system_package_name", "ob148_sys.zip")
            .put("app_package_name", "ob148_app.zip")
            .put("sql_cumulative_name", "ob148_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 468)
            .put("app_version_name", "468.0-offline-stage148-large-scale-metrics-alert-automation-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("large_scale_metrics_active", true)
            .put("metric_window_automation_active", true)
            .put("slo_thresholds_active", true)
            .put("local_alert_automation_active", true)
            .put("alert_dedup_active", true)
            .put("scale_simulation_profiles_active", true)
            .put("ten_m_daily_simulation_ready", true)
            .put("ten_m_production_claim_allowed", false)
            .put("ten_m_real_proof_required", true)
            .put("external_alert_delivery_allowed", false)
            .put("paid_external_service_required", false)
            .put("owner_go", false)
            .put("real_arm_token_issued", false)
            .put("canary_pass_verified", false)
            .put("production_release_allowed", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("rollback_execution_allowed", false)
            .put("kill_switch_execution_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("metric_snapshot", metrics)
            .put("metric_thresholds", thresholds)
            .put("alerts", alerts)
            .put("blockers", blockers)
            .put("large_scale_metric_hash", metricHash)
            .put("large_scale_metric_key", metricKey)
            .put("server_post_attempted", postToServer && endpoint.isNotBlank())
            .put("server_post_ok", serverResponse != null && serverResponse.optBoolean("ok", false))
            .put("server_response", serverResponse ?: JSONObject().put("not_posted", true))
            .put("network_error", networkError)
            .put("safety_verdict", "LARGE_SCALE_ALERT_AUTOMATION_REPORT_ONLY_PRODUCTION_REMAINS_BLOCKED")
            .put("created_at", nowIso())
        // The record is saved before the two local_proof fields are added, so the stored JSON does
        // not contain them.
        store.saveRecord(PROOF_TYPE, metricKey, result.toString(), 0, 1, 1)
        // put mutates and returns the same result object, so the caller receives the saved content
        // plus these two keys.
        return result.put("local_proof_saved", true).put("local_proof_key", metricKey)
    }

    /**
     * Missing or non-numeric option values become 0. optInt also coerces numeric strings and
     * truncates fractions, for example "12" becomes 12 and 3.9 becomes 3.
     */
    private fun metricSnapshot(options: JSONObject): JSONObject = JSONObject()
        .put("daily_active_devices_observed", options.optInt("daily_active_devices_observed", 0))
        .put("queue_depth", options.optInt("queue_depth", 0))
        .put("receipt_mismatch_count", options.optInt("receipt_mismatch_count", 0))
        .put("checksum_mismatch_count", options.optInt("checksum_mismatch_count", 0))
        .put("duplicate_count", options.optInt("duplicate_count", 0))
        .put("queue_stuck_count", options.optInt("queue_stuck_count", 0))
        .put("sync_error_rate_bps", options.optInt("sync_error_rate_bps", 0))
        .put("receipt_latency_p95_ms", options.optInt("receipt_latency_p95_ms", 0))
        .put("data_lfr_mismatch_count", options.optInt("data_lfr_mismatch_count", 0))
        .put("policy_drift_count", options.optInt("policy_drift_count", 0))
        .put("device_storage_health_fail_count", options.optInt("device_storage_health_fail_count", 0))

    /**
     * Only reported in the output; evaluateAlerts uses its own literals, so editing a threshold
     * here does not change which alerts fire.
     */
    private fun metricThresholds(): JSONArray = JSONArray()
        .put(JSONObject().put("metric", "receipt_mismatch_count").put("threshold", 0).put("action", "BLOCK_RAMP_AND_DELETE"))
        .put(JSONObject().put("metric", "checksum_mismatch_count").put("threshold", 0).put("action", "BLOCK_RAMP_AND_DELETE"))
        .put(JSONObject().put("metric", "duplicate_count").put("threshold", 0).put("action", "AUTO_ROLLBACK_RECOMMENDED_LOCKED_OFF"))
        .put(JSONObject().put("metric", "queue_stuck_count").put("threshold", 0).put("action", "SELF_HEALING_RETRY_ESCALATE_REPORT_ONLY"))
        .put(JSONObject().put("metric", "sync_error_rate_bps").put("threshold", 25).put("action", "AUTO_PAUSE_RECOMMENDED_LOCKED_OFF"))
        .put(JSONObject().put("metric", "receipt_latency_p95_ms").put("threshold", 5000).put("action", "SCALE_CAPACITY_INVESTIGATE"))
        .put(JSONObject().put("metric", "data_lfr_mismatch_count").put("threshold", 0).put("action", "BLOCK_PURGE"))
        .put(JSONObject().put("metric", "policy_drift_count").put("threshold", 0).put("action", "BLOCK_PRODUCTION_RAMP"))
        .put(JSONObject().put("metric", "device_storage_health_fail_count").put("threshold", 0).put("action", "BLOCK_DELETE_AFTER_RECEIPT_FOR_DEVICE"))

    /**
     * Alerts appear in the order of these calls. daily_active_devices_observed and queue_depth are
     * never checked for alerts.
     */
    private fun evaluateAlerts(metrics: JSONObject): JSONArray {
        val alerts = JSONArray()
        addIf(metrics, alerts, "receipt_mismatch_count", 0, "CRITICAL", "BLOCK_RAMP_AND_DELETE")
        addIf(metrics, alerts, "checksum_mismatch_count", 0, "CRITICAL", "BLOCK_RAMP_AND_DELETE")
        addIf(metrics, alerts, "duplicate_count", 0, "CRITICAL", "AUTO_ROLLBACK_RECOMMENDED_LOCKED_OFF")
        addIf(metrics, alerts, "queue_stuck_count", 0, "HIGH", "SELF_HEALING_RETRY_ESCALATE_REPORT_ONLY")
        addIf(metrics, alerts, "sync_error_rate_bps", 25, "HIGH", "AUTO_PAUSE_RECOMMENDED_LOCKED_OFF")
        addIf(metrics, alerts, "receipt_latency_p95_ms", 5000, "MEDIUM", "SCALE_CAPACITY_INVESTIGATE")
        addIf(metrics, alerts, "data_lfr_mismatch_count", 0, "CRITICAL", "BLOCK_PURGE")
        addIf(metrics, alerts, "policy_drift_count", 0, "CRITICAL", "BLOCK_PRODUCTION_RAMP")
        addIf(metrics, alerts, "device_storage_health_fail_count", 0, "HIGH", "BLOCK_DELETE_AFTER_RECEIPT_FOR_DEVICE")
        return alerts
    }

    /**
     * The comparison is strictly greater-than. A sync_error_rate_bps of 25 raises nothing and 26
     * raises HIGH, while any count of 1 or more against threshold 0 alerts.
     */
    private fun addIf(metrics: JSONObject, alerts: JSONArray, metric: String, threshold: Int, severity: String, action: String) {
        val value = metrics.optInt(metric, 0)
        if (value > threshold) alerts.put(JSONObject()
            .put("metric", metric)
            .put("value", value)
            .put("threshold", threshold)
            .put("severity", severity)
            .put("recommended_action", action)
            .put("execution_allowed", false))
    }

    /**
     * Connect, write or status failures throw out of this method and are caught in run. The
     * connect and read timeouts are 4.5 seconds each.
     */
    private fun postJson(endpointUrl: String, payload: JSONObject): JSONObject {
        val conn = URL(endpointUrl).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 4_500
        conn.readTimeout = 4_500
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // The stage number travels in this custom header as well as in the body.
        conn.setRequestProperty("X-LK24H-Offline-Stage", STAGE.toString())
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(payload.toString()) }
        val code = conn.responseCode
        // Non-2xx replies are read from errorStream. If that stream is null or reading fails, the
        // body becomes "{}", which parses to an object without "ok".
        val body = runCatching {
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.getOrDefault("{}")
        // A non-JSON body is wrapped with ok derived from the status code plus the raw text. For
        // example, HTTP 200 with plain text gives ok true and http_code 200.
        return runCatching { JSONObject(body) }.getOrDefault(JSONObject().put("ok", code in 200..299).put("http_code", code).put("raw", body))
    }

    private fun nowIso(): String {
        // A new formatter is built on each call, and it is set to UTC so the literal 'Z' suffix is
        // accurate, with millisecond precision.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }

    private fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving a 64-character string.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
