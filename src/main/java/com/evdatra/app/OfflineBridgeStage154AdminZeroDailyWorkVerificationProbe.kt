/*
 * Turns caller-supplied JSON options into a report-only verification record. Counters and flags
 * become a coverage map and a list of blocker codes. The inputs are hashed, the result is
 * optionally posted to an endpoint, and it is then saved locally under its hash. run drives the
 * whole path and calls postJson, sha256 and nowIso as helpers. Production, delete and purge are
 * reported as disallowed by fixed values, whatever the input.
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
import kotlin.text.Charsets
import kotlin.io.use

object OfflineBridgeStage154AdminZeroDailyWorkVerificationProbe {
    private const val STAGE = 154
    private const val STAGE_NAME = "OFFLINE_STAGE154_ADMIN_ZERO_DAILY_WORK_VERIFICATION_LOCKED_OFF"
    private const val PROOF_TYPE = "stage154_admin_zero_daily_work_verification_locked_off"

    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Null, blank or malformed options all fall back to an empty object, so every later read
        // gets its default.
        val options = try { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) } catch (_: Throwable) { JSONObject() }
        val manualActions = options.optInt("manual_actions_last_24h", 0)
        val pendingCritical = options.optInt("unresolved_critical_alerts", 0)
        val unresolvedBlockers = options.optInt("unresolved_blockers", 0)
        // A missing age defaults to 999999, so it fails the 60-minute check. That yields both a
        // false dashboard_evidence coverage entry and the stale-evidence blocker.
        val evidenceAgeMinutes = options.optInt("dashboard_evidence_age_minutes", 999999)
        // Five entries are fixed true and the rest default to false, so with empty options eleven
        // coverage entries fail and each becomes a blocker.
        val coverage = JSONObject()
            .put("offline_first", true)
            .put("auto_sync_shadow", true)
            .put("auto_retry_self_healing", true)
            .put("admin_policy_engine", true)
            .put("data_lfr_contract", true)
            .put("observability", options.optBoolean("observability_ok", false))
            .put("alert_routes", options.optBoolean("alert_routes_ok", false))
            .put("dashboard_evidence", evidenceAgeMinutes <= 60)
            .put("scheduler_ticks", options.optBoolean("scheduler_ticks_ok", false))
            .put("worker_heartbeat", options.optBoolean("worker_heartbeat_ok", false))
            .put("queue_health", options.optBoolean("queue_health_ok", false))
            .put("device_evidence", options.optBoolean("device_evidence_ok", false))
            .put("data_lfr_evidence", options.optBoolean("data_lfr_evidence_ok", false))
            .put("policy_evidence", options.optBoolean("policy_evidence_ok", false))
            .put("rollback_ready", options.optBoolean("rollback_ready", false))
            .put("kill_switch_ready", options.optBoolean("kill_switch_ready", false))
        val blockers = JSONArray()
        // Only positive counts block, so zero or negative values pass these checks.
        if (manualActions > 0) blockers.put("MANUAL_ACTIONS_DETECTED_LAST_24H")
        if (pendingCritical > 0) blockers.put("UNRESOLVED_CRITICAL_ALERTS_PRESENT")
        if (unresolvedBlockers > 0) blockers.put("UNRESOLVED_BLOCKERS_PRESENT")
        if (evidenceAgeMinutes > 60) blockers.put("DASHBOARD_EVIDENCE_STALE_OVER_60_MINUTES")
        val keys = coverage.keys()
        // Each false coverage entry becomes a blocker named from its uppercased key, e.g.
        // queue_health gives COVERAGE_MISSING_QUEUE_HEALTH. Blocker order feeds verificationHash,
        // so reordering these checks changes the saved key.
        while (keys.hasNext()) { val k = keys.next(); if (!coverage.optBoolean(k)) blockers.put("COVERAGE_MISSING_${k.uppercase(Locale.US)}") }
        if (options.optBoolean("owner_exception_open", false)) blockers.put("OWNER_EXCEPTION_OPEN")
        if (options.optBoolean("incident_exception_open", false)) blockers.put("INCIDENT_EXCEPTION_OPEN")
        if (options.optBoolean("canary_exception_open", false)) blockers.put("CANARY_EXCEPTION_OPEN")
        // These three blockers are always present while production stays locked
        blockers.put("OWNER_GO_MISSING").put("REAL_ARM_TOKEN_MISSING").put("PRODUCTION_EXECUTION_LOCKED")
        // Only the numeric inputs and coverage go into this payload. The exception flags and
        // blockers reach the hashes only through the second hash below.
        val verificationPayload = JSONObject()
            .put("stage", STAGE)
            .put("manual_actions_last_24h", manualActions)
            .put("unresolved_critical_alerts", pendingCritical)
            .put("unresolved_blockers", unresolvedBlockers)
            .put("dashboard_evidence_age_minutes", evidenceAgeMinutes)
            .put("coverage", coverage)
        val payloadHash = sha256(verificationPayload.toString())
        // The hash covers "stage154|", the payload hash, "|" and the blockers' JSON text.
        // Identical inputs therefore give the same key, and that key names the local record.
        val verificationHash = sha256("stage154|$payloadHash|${blockers}")
        val postToServer = options.optBoolean("post_to_server", false)
        val endpoint = options.optString("endpoint", "")
        var server: JSONObject? = null
        var networkError: String? = null
        // Posting needs both the flag and a non-blank endpoint. Any exception is caught and its
        // message, or else its class name, goes into networkError, so run still builds and saves
        // the result.
        if (postToServer && endpoint.isNotBlank()) {
            try {
                val payload = JSONObject().put("stage", STAGE).put("stage_name", STAGE_NAME).put("verification_payload", verificationPayload).put("coverage", coverage).put("blockers", blockers)
                server = postJson(endpoint, payload)
            } catch (t: Throwable) { networkError = t.message ?: t.javaClass.simpleName }
        }
        // The status is READY only when blockers has exactly three entries, the three lock
        // blockers always added. For example, zero counts, evidence at most 60 minutes old, every
        // coverage flag true and no exception open.
        val result = JSONObject()
            .put("ok", true)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE137_TO_STAGE154")
            .put("system_package_name", "ob154_sys.zip")
            .put("app_package_name", "ob154_app.zip")
            .put("sql_cumulative_name", "ob154_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 474)
            .put("app_version_name", "474.0-offline-stage154-admin-zero-daily-work-verification-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("admin_zero_daily_work_verification_active", true)
            .put("admin_daily_manual_work", false)
            .put("manual_daily_watch_required", false)
            .put("dashboard_evidence_required", true)
            .put("evidence_freshness_required", true)
            .put("alert_ack_policy_active", true)
            .put("exception_only_manual_work", true)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("server_mutation_allowed", false)
            .put("owner_go", false)
            .put("real_arm_token_issued", false)
            .put("canary_pass_verified", false)
            .put("rollback_execution_allowed", false)
            .put("kill_switch_execution_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("verification_payload", verificationPayload)
            .put("coverage", coverage)
            .put("payload_hash", payloadHash)
            .put("verification_hash", verificationHash)
            .put("blockers", blockers)
            .put("zero_daily_work_status", if (blockers.length() == 3) "READY_REPORT_ONLY_BUT_PRODUCTION_STILL_LOCKED" else "BLOCKED_REPORT_ONLY")
            .put("manual_work_exceptions", JSONArray().put("OWNER_GO").put("CANARY_APPROVAL").put("INCIDENT_RESPONSE"))
            .put("server_post_attempted", postToServer && endpoint.isNotBlank())
            .put("server_post_ok", server?.optBoolean("ok", false) ?: false)
            .put("server_response", server ?: JSONObject().put("not_posted", true))
            .put("network_error", networkError)
            .put("safety_verdict", "ADMIN_ZERO_DAILY_WORK_VERIFICATION_RECORDED_REPORT_ONLY_NO_PRODUCTION_NO_DELETE_NO_PURGE")
            .put("created_at", nowIso())
        // Saving comes after the optional post, so the stored record includes the server response
        // or the error. The two local_proof fields are added only after serialization, so the
        // stored copy lacks them.
        store.saveRecord(PROOF_TYPE, verificationHash, result.toString(), 0, 1, 1)
        return result.put("local_proof_saved", true).put("local_proof_key", verificationHash)
    }

    /**
     * Sends the payload as UTF-8 JSON with a stage header and 4500 ms connect and read timeouts.
     * Connection or write failures propagate to run's catch.
     */
    private fun postJson(endpointUrl: String, payload: JSONObject): JSONObject {
        val connection = URL(endpointUrl).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 4500
        connection.readTimeout = 4500
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("X-LK24H-Offline-Stage", STAGE.toString())
        OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(payload.toString()) }
        val code = connection.responseCode
        // On a 2xx code the input stream is read, otherwise the error stream. A read failure
        // yields "{}", which parses to an object without "ok", so server_post_ok ends up false.
        val body = try { (if (code in 200..299) connection.inputStream else connection.errorStream).bufferedReader(Charsets.UTF_8).use { it.readText() } } catch (_: Throwable) { "{}" }
        // A non-JSON body is wrapped with ok true only for 2xx, plus the code and raw text. For
        // example, an HTML 500 page gives ok false, http_code 500 and the page text as raw.
        return try { JSONObject(body) } catch (_: Throwable) { JSONObject().put("ok", code in 200..299).put("http_code", code).put("raw", body) }
    }

    /**
     * The formatter is set to UTC, so the literal Z suffix matches the actual zone. Output
     * includes milliseconds.
     */
    private fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
    /**
     * Each digest byte becomes two lowercase hex digits, giving a 64-character string.
     */
    private fun sha256(input: String): String = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
