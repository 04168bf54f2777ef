/*
 * Builds a report-only performance record for a synthetic load run from caller-supplied JSON
 * options, checks it against fixed budgets and saves it locally. run parses the options and
 * derives throughput figures. It then assembles the simulation and threshold objects, collects
 * blocker codes and hashes the result. If asked, it posts to an endpoint, and it always stores the
 * proof through OfflineBridgeStore under its profile hash. postJson, nowIso and sha256 are helpers
 * called only from run, and each call builds its own store and objects, so no state carries over
 * between calls.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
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

object OfflineBridgeStage153Performance10MDailySimulationProbe {
    private const val STAGE = 153
    private const val STAGE_NAME = "OFFLINE_STAGE153_PERFORMANCE_10M_DAILY_SIMULATION_LOCKED_OFF"
    private const val PROOF_TYPE = "stage153_performance_10m_daily_simulation_locked_off"

    /**
     * Returns the saved proof with local_proof_saved and local_proof_key added, where the key
     * equals profile_hash.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Blank or malformed options become an empty object, so every value below falls back to
        // its default instead of failing the run.
        val options = runCatching {
            if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        }.getOrDefault(JSONObject())

        val target = options.optLong("target_daily_events", 10_000_000L)
        val synthetic = options.optLong("synthetic_events", 0L)
        // The window is floored at 60 seconds, which rules out division by zero and keeps a tiny
        // window from inflating the projection.
        val seconds = maxOf(60L, options.optLong("window_seconds", 86_400L))
        // Example: 1,000,000 synthetic events over 3,600 seconds is about 277.8 per second,
        // projected to 24,000,000 per day, while a 10,000,000 target requires about 115.7 per
        // second; toLong truncates any fraction.
        val projected = ((synthetic.toDouble() / seconds.toDouble()) * 86_400.0).toLong()
        val required = target.toDouble() / 86_400.0
        val observed = synthetic.toDouble() / seconds.toDouble()

        // Missing rates default to 1.0 and missing profile flags to false, so absent evidence
        // fails its budget check instead of passing silently.
        val sim = JSONObject()
            .put("stage", STAGE)
            .put("simulation_profile", options.optString("simulation_profile", "10M_DAILY_SYNTHETIC_REPORT_ONLY"))
            .put("target_daily_events", target)
            .put("synthetic_events", synthetic)
            .put("window_seconds", seconds)
            .put("projected_daily_events", projected)
            .put("required_sustained_events_per_second", required)
            .put("observed_events_per_second", observed)
            .put("p95_ms", options.optDouble("p95_ms", 0.0))
            .put("p99_ms", options.optDouble("p99_ms", 0.0))
            .put("error_rate", options.optDouble("error_rate", 1.0))
            .put("duplicate_rate", options.optDouble("duplicate_rate", 1.0))
            .put("checksum_mismatch_rate", options.optDouble("checksum_mismatch_rate", 1.0))
            .put("receipt_mismatch_rate", options.optDouble("receipt_mismatch_rate", 1.0))
            .put("data_lfr_mismatch_rate", options.optDouble("data_lfr_mismatch_rate", 1.0))
            .put("queue_depth_max", options.optLong("queue_depth_max", 0L))
            .put("scheduler_profile_ok", options.optBoolean("scheduler_profile_ok", false))
            .put("worker_profile_ok", options.optBoolean("worker_profile_ok", false))
            .put("storage_io_profile_ok", options.optBoolean("storage_io_profile_ok", false))
            .put("db_index_profile_ok", options.optBoolean("db_index_profile_ok", false))
            .put("synthetic_load_only", true)
            .put("production_traffic_injection_allowed", false)
            .put("server_mutation_allowed", false)
            .put("actual_delete", false)

        // These limits are repeated as literals in the blocker checks below, so a budget change
        // must be made in both places to keep the report consistent.
        val thresholds = JSONObject()
            .put("target_daily_events", target)
            .put("required_sustained_events_per_second", required)
            .put("max_p95_ms", 750)
            .put("max_p99_ms", 1500)
            .put("max_error_rate", 0.001)
            .put("max_duplicate_rate", 0.0001)
            .put("max_checksum_mismatch_rate", 0.0)
            .put("max_receipt_mismatch_rate", 0.0)
            .put("max_data_lfr_mismatch_rate", 0.0)
            .put("max_queue_depth", 100_000)

        // Codes are appended in check order, and the last four are unconditional, so the array is
        // never empty whatever the inputs.
        val blockers = JSONArray()
        if (synthetic <= 0L) blockers.put("SYNTHETIC_LOAD_EVIDENCE_MISSING")
        // With no options at all, projected is 0 against the 10,000,000 default target, so this
        // fires alongside the missing-evidence code.
        if (projected < target) blockers.put("PROJECTED_DAILY_EVENTS_BELOW_10M_TARGET")
        // A latency of zero or below is treated as missing, so the check passes only for values in
        // the range (0, 750].
        if (sim.optDouble("p95_ms") <= 0.0 || sim.optDouble("p95_ms") > 750.0) blockers.put("P95_LATENCY_OUT_OF_BUDGET_OR_MISSING")
        if (sim.optDouble("p99_ms") <= 0.0 || sim.optDouble("p99_ms") > 1500.0) blockers.put("P99_LATENCY_OUT_OF_BUDGET_OR_MISSING")
        if (sim.optDouble("error_rate") > 0.001) blockers.put("ERROR_RATE_OUT_OF_BUDGET")
        if (sim.optDouble("duplicate_rate") > 0.0001) blockers.put("DUPLICATE_RATE_OUT_OF_BUDGET")
        if (sim.optDouble("checksum_mismatch_rate") > 0.0) blockers.put("CHECKSUM_MISMATCH_NOT_ZERO")
        if (sim.optDouble("receipt_mismatch_rate") > 0.0) blockers.put("RECEIPT_MISMATCH_NOT_ZERO")
        if (sim.optDouble("data_lfr_mismatch_rate") > 0.0) blockers.put("DATA_LFR_MISMATCH_NOT_ZERO")
        if (sim.optLong("queue_depth_max") > 100_000L) blockers.put("QUEUE_DEPTH_OUT_OF_BUDGET")
        if (!sim.optBoolean("scheduler_profile_ok")) blockers.put("SCHEDULER_PROFILE_NOT_VERIFIED")
        if (!sim.optBoolean("worker_profile_ok")) blockers.put("WORKER_PROFILE_NOT_VERIFIED")
        if (!sim.optBoolean("storage_io_profile_ok")) blockers.put("STORAGE_IO_PROFILE_NOT_VERIFIED")
        if (!sim.optBoolean("db_index_profile_ok")) blockers.put("DB_INDEX_PROFILE_NOT_VERIFIED")
        // These four are always added regardless of the measurements, which keeps
        // performance_status blocked in every case.
        blockers.put("CANARY_PASS_NOT_VERIFIED")
        blockers.put("OWNER_GO_MISSING")
        blockers.put("REAL_ARM_TOKEN_MISSING")
        blockers.put("TEN_M_PRODUCTION_CLAIM_LOCKED_UNTIL_REAL_TRAFFIC_PROOF")

        // profileHash chains simHash with the serialized thresholds and blockers, so a change to
        // any input, limit or blocker code changes the storage key.
        val simHash = sha256(sim.toString())
        val profileHash = sha256("stage153|$simHash|$thresholds|$blockers")
        val postToServer = options.optBoolean("post_to_server", false)
        val endpoint = options.optString("endpoint", "")
        var serverResponse: JSONObject? = null
        var networkError: String? = null
        // A post happens only when the flag is true and the endpoint is non-blank;
        // server_post_attempted repeats this same condition.
        if (postToServer && endpoint.isNotBlank()) {
            try {
                val payload = JSONObject()
                    .put("stage", STAGE)
                    .put("stage_name", STAGE_NAME)
                    .put("simulation_payload", sim)
                    .put("thresholds", thresholds)
                    .put("blockers", blockers)
                serverResponse = postJson(endpoint, payload)
            } catch (t: Throwable) {
                // Any throwable, including a malformed URL or a timeout, is caught here, so run
                // still builds and saves the proof with the message or class name recorded.
                networkError = t.message ?: t.javaClass.simpleName
            }
        }

        // ok is true even when blockers exist or the post failed; outcome detail lives in
        // blockers, server_post_ok and network_error.
        val proof = JSONObject()
            .put("ok", true)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE137_TO_STAGE153")
            .put("system_package_name", "ob153_sys.zip")
            .put("app_package_name", "ob153_app.zip")
            .put("sql_cumulative_name", "ob153_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 473)
            .put("app_version_name", "473.0-offline-stage153-performance-10m-daily-simulation-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("performance_10m_simulation_active", true)
            .put("simulation_only", true)
            .put("synthetic_load_only", true)
            .put("ten_m_daily_target", target)
            .put("ten_m_production_claim_allowed", false)
            .put("external_load_runner_allowed", false)
            .put("production_traffic_injection_allowed", false)
            .put("server_mutation_allowed", false)
            .put("owner_go", false)
            .put("real_arm_token_issued", false)
            .put("canary_pass_verified", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("rollback_execution_allowed", false)
            .put("kill_switch_execution_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("simulation_payload", sim)
            .put("thresholds", thresholds)
            .put("simulation_hash", simHash)
            .put("profile_hash", profileHash)
            .put("blockers", blockers)
            .put("performance_status", "BLOCKED_REPORT_ONLY")
            .put("recommendation", "KEEP_SYNTHETIC_REPORT_ONLY_UNTIL_OWNER_GO_REAL_TOKEN_CANARY_PASS_AND_REAL_TRAFFIC_PROOF")
            .put("server_post_attempted", postToServer && endpoint.isNotBlank())
            .put("server_post_ok", serverResponse?.optBoolean("ok", false) ?: false)
            .put("server_response", serverResponse ?: JSONObject().put("not_posted", true))
            .put("network_error", networkError)
            .put("safety_verdict", "PERFORMANCE_10M_DAILY_SIMULATION_RECORDED_REPORT_ONLY_NO_PRODUCTION_CLAIM_NO_TRAFFIC_INJECTION")
            .put("created_at", nowIso())

        // The proof is saved before local_proof_saved is added, so the stored text lacks those two
        // fields that the returned object carries.
        store.saveRecord(PROOF_TYPE, profileHash, proof.toString(), 0, 1, 1)
        return proof.put("local_proof_saved", true).put("local_proof_key", profileHash)
    }

    /**
     * Sends the payload as UTF-8 JSON and turns the reply into a JSONObject; connection and write
     * errors propagate to the caller's catch.
     */
    private fun postJson(endpointUrl: String, payload: JSONObject): JSONObject {
        val conn = (URL(endpointUrl).openConnection() as HttpURLConnection)
        conn.requestMethod = "POST"
        // Both timeouts are 4.5 seconds, which bounds how long run can block on the network.
        conn.connectTimeout = 4500
        conn.readTimeout = 4500
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("X-LK24H-Offline-Stage", STAGE.toString())
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(payload.toString()) }
        // Reading the response code completes the request; for non-2xx codes the body is then
        // taken from the error stream instead.
        val code = conn.responseCode
        // Any failure while reading the response body falls back to an empty JSON object
        val body = runCatching {
            // The error stream can be null, so checkNotNull throws and the fallback gives "{}".
            val stream = checkNotNull(if (code in 200..299) conn.inputStream else conn.errorStream)
            BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
        }.getOrDefault("{}")
        // A body that is not JSON is wrapped with ok derived from the HTTP code plus the raw text;
        // an unreadable body yields an empty object, which run reports as server_post_ok false.
        return runCatching { JSONObject(body) }.getOrElse { JSONObject().put("ok", code in 200..299).put("http_code", code).put("raw", body) }
    }

    private fun nowIso(): String {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe; the
        // result looks like 2000-01-01T00:00:00.000Z in UTC.
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        return f.format(Date())
    }

    private fun sha256(v: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(v.toByteArray(Charsets.UTF_8))
        // Each digest byte becomes two lowercase hex digits, giving a 64-character string.
        return d.joinToString("") { "%02x".format(it) }
    }
}
