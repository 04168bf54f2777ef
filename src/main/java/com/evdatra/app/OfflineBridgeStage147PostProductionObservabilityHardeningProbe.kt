/*
 * Builds a report-only observability snapshot from caller-supplied metric counts, hashes it
 * together with a fixed rule list into a decision key, optionally POSTs a summary to an endpoint,
 * and stores the full report locally. run parses the options and calls metricSnapshot and
 * metricRules, then derives the hash and key with sha256. It calls postJson only when
 * post_to_server is true and an endpoint is given, and finally saves the report through
 * OfflineBridgeStore under the key. Any network failure is caught and kept as text in the report,
 * so the local save still happens when the post fails.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object OfflineBridgeStage147PostProductionObservabilityHardeningProbe {
    private const val STAGE = 147
    private const val PROOF_TYPE = "stage147_post_production_observability_hardening_locked_off"
    private const val STAGE_NAME = "OFFLINE_STAGE147_POST_PRODUCTION_OBSERVABILITY_HARDENING_LOCKED_OFF"

    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Blank or malformed options fall back to an empty object, so every metric reads as 0 and
        // no post is attempted.
        val options = try {
            if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        } catch (_: Throwable) { JSONObject() }
        val snapshot = metricSnapshot(options)
        val rules = metricRules()
        // The hash input combines the snapshot, the fixed rules and the runtime label, so changing
        // any metric count changes both this hash and the key derived from it.
        val decisionHash = sha256(JSONObject().put("stage", STAGE).put("metrics", snapshot).put("rules", rules).put("runtime_state", "LOCKED/OFF").toString())
        // A second digest wraps the hash in fixed labels. The result is both the local record key
        // and the value sent to the server.
        val decisionKey = sha256("stage147|observability|$decisionHash|locked_off")
        val serverPost = options.optBoolean("post_to_server", false)
        val endpoint = options.optString("endpoint", "")
        var serverResponse: JSONObject? = null
        var networkError: String? = null
        // A blank or missing endpoint skips the post even when post_to_server is true.
        if (serverPost && endpoint.isNotBlank()) {
            try {
                // Only stage, name, snapshot and key are sent. The rules and the raw hash stay
                // local.
                val payload = JSONObject()
                    .put("stage", STAGE)
                    .put("stage_name", STAGE_NAME)
                    .put("metrics", snapshot)
                    .put("decision_key", decisionKey)
                serverResponse = postJson(endpoint, payload)
            } catch (t: Throwable) {
                // Exceptions without a message are recorded by their class name instead.
                networkError = t.message ?: t.javaClass.simpleName
            }
        }
        // Every flag here is a constant literal. Only the snapshot, hash, key, server fields,
        // error and timestamp vary between calls. Putting a null network_error removes that key,
        // so it appears only when a post failed.
        val out = JSONObject()
            .put("ok", true)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE137_TO_STAGE147")
            .put("system_package_name", "ob147_sys.zip")
            .put("app_package_name", "ob147_app.zip")
            .put("sql_cumulative_name", "ob147_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 467)
            .put("app_version_name", "467.0-offline-stage147-post-production-observability-hardening-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("observability_hardening_active", true)
            .put("evidence_snapshot_active", true)
            .put("metric_rulebook_active", true)
            .put("alert_rulebook_active", true)
            .put("drift_monitor_active", true)
            .put("slo_dashboard_ready", true)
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
            .put("metric_snapshot", snapshot)
            .put("metric_rules", rules)
            .put("observability_hash", decisionHash)
            .put("observability_key", decisionKey)
            .put("server_post_attempted", serverPost && endpoint.isNotBlank())
            .put("server_post_ok", serverResponse?.optBoolean("ok", false) ?: false)
            .put("server_response", serverResponse ?: JSONObject().put("not_posted", true))
            .put("network_error", networkError)
            .put("safety_verdict", "OBSERVABILITY_HARDENED_REPORT_ONLY_PRODUCTION_REMAINS_BLOCKED")
            .put("created_at", nowIso())
        // The record is saved before the two local_proof fields are added, so the stored copy
        // lacks them.
        store.saveRecord(PROOF_TYPE, decisionKey, out.toString(), 0, 1, 1)
        return out.put("local_proof_saved", true).put("local_proof_key", decisionKey)
    }

    /**
     * Missing or non-numeric values become 0. The last count has no matching entry in metricRules.
     */
    private fun metricSnapshot(options: JSONObject): JSONObject = JSONObject()
        .put("receipt_mismatch_count", options.optInt("receipt_mismatch_count", 0))
        .put("checksum_mismatch_count", options.optInt("checksum_mismatch_count", 0))
        .put("duplicate_count", options.optInt("duplicate_count", 0))
        .put("queue_stuck_count", options.optInt("queue_stuck_count", 0))
        .put("data_lfr_mismatch_count", options.optInt("data_lfr_mismatch_count", 0))
        .put("policy_drift_count", options.optInt("policy_drift_count", 0))
        .put("server_delete_candidate_without_receipt", options.optInt("server_delete_candidate_without_receipt", 0))

    /**
     * Thresholds are strings, and nothing here compares them against the snapshot. The rules feed
     * only the hash and the report.
     */
    private fun metricRules(): JSONArray = JSONArray()
        .put(JSONObject().put("metric", "receipt_mismatch_rate").put("threshold", "0").put("action", "AUTO_PAUSE_RECOMMENDED_LOCKED_OFF"))
        .put(JSONObject().put("metric", "checksum_mismatch_rate").put("threshold", "0").put("action", "AUTO_PAUSE_RECOMMENDED_LOCKED_OFF"))
        .put(JSONObject().put("metric", "duplicate_rate").put("threshold", "0").put("action", "AUTO_ROLLBACK_RECOMMENDED_LOCKED_OFF"))
        .put(JSONObject().put("metric", "queue_stuck_count").put("threshold", "0").put("action", "SELF_HEALING_RETRY_REPORT_ONLY"))
        .put(JSONObject().put("metric", "data_lfr_mismatch_count").put("threshold", "0").put("action", "BLOCK_DELETE_PURGE"))
        .put(JSONObject().put("metric", "policy_drift_count").put("threshold", "0").put("action", "BLOCK_PRODUCTION_RAMP"))

    private fun postJson(endpointUrl: String, payload: JSONObject): JSONObject {
        val conn = URL(endpointUrl).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        // Connect and read each allow 4.5 seconds, and run blocks its caller for the whole
        // request.
        conn.connectTimeout = 4500
        conn.readTimeout = 4500
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("X-LK24H-Offline-Stage", STAGE.toString())
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(payload.toString()) }
        val code = conn.responseCode
        // Non-2xx responses are read from the error stream. If that stream is null or reading
        // fails, the body becomes "{}", which parses to an object without "ok", so server_post_ok
        // ends up false.
        val text = try { (if (code in 200..299) conn.inputStream else conn.errorStream).bufferedReader(Charsets.UTF_8).use { it.readText() } } catch (_: Throwable) { "{}" }
        // A non-JSON body is wrapped instead of thrown. For example, a 500 with an HTML page
        // yields {"ok":false,"http_code":500,"raw":"<html>…"}.
        return try { JSONObject(text) } catch (_: Throwable) { JSONObject().put("ok", code in 200..299).put("http_code", code).put("raw", text) }
    }

    /**
     * Timestamps are formatted in UTC with a literal Z and millisecond precision. A new formatter
     * is built per call.
     */
    private fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
    /**
     * Produces a 64-character lowercase hex string, two digits per digest byte.
     */
    private fun sha256(input: String): String = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
