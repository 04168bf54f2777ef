/*
 * Checks a list of rollback and kill-switch drill events, hashes the checked list into a report,
 * can POST a payload to a server, and saves the report on the device. run reads the options, takes
 * the drill events from them or from defaultDrillEvents, and passes each event through assess. It
 * then counts the results and hashes the checked array with sha256. It can call postJson, and it
 * stores the result through OfflineBridgeStore under a key built from the hash and the time. The
 * object keeps only constants, so calls share no state; every execution, delete and release flag
 * in the output is a fixed literal.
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
import org.json.JSONArray
import org.json.JSONObject

object OfflineBridgeStage143RollbackKillSwitchLiveProofProbe {
    private const val STAGE = 143
    private const val STAGE_NAME = "OFFLINE_STAGE143_ROLLBACK_KILL_SWITCH_LIVE_PROOF_LOCKED_OFF"
    private const val PROOF_TYPE = "stage143_rollback_kill_switch_live_proof_locked_off"

    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        val now = nowIso()
        // Blank or malformed options JSON becomes an empty object, so every option below falls
        // back to its default.
        val options = try {
            if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        } catch (_: Throwable) {
            JSONObject()
        }

        // A missing or non-array drill_events uses the three default events. An explicit empty
        // array gives zero events, which leaves every counter at 0 and makes the verdict READY.
        val drillEvents = options.optJSONArray("drill_events") ?: defaultDrillEvents()

        val assessed = JSONArray()
        var passed = 0
        var blocked = 0
        var impact = 0

        for (i in 0 until drillEvents.length()) {
            // An entry that is not a JSON object is replaced by an UNKNOWN test-scope event, which
            // assess blocks with UNKNOWN_DRILL_EVENT.
            val row = drillEvents.optJSONObject(i) ?: JSONObject().put("event_type", "UNKNOWN").put("event_scope", "TEST_SCOPE_ONLY")
            val item = assess(row)
            // Each event is counted exactly once, as either passed or blocked, so passed + blocked
            // always equals drill_event_count.
            if (item.getString("event_status") == "DRILL_PASSED_REPORT_ONLY") {
                passed += 1
            } else {
                blocked += 1
            }
            // Impact is summed as reported, signs included. Events with -1 and +1 sum to 0, but
            // both are blocked, so the verdict still comes out BLOCKED.
            impact += item.getInt("production_user_impact_count")
            assessed.put(item)
        }

        // The hash covers the serialized checked array, so the same events in the same order give
        // the same drillHash.
        val drillHash = sha256(assessed.toString())
        // The key mixes in the millisecond timestamp. Rerunning the same events therefore gives a
        // new key and a separate saved record, unless both runs fall in the same millisecond.
        val drillKey = sha256("stage143|rollback_kill_switch|$drillHash|$now")

        val serverPayload = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE23_TO_STAGE143")
            .put("system_package_name", "ob143_sys.zip")
            .put("app_package_name", "ob143_app.zip")
            .put("sql_cumulative_name", "ob143_cumulative.sql")
            .put("sql_file_count", 1)
            .put("baseline_stage", 142)
            .put("app_version_code", 463)
            .put("app_version_name", "463.0-offline-stage143-rollback-kill-switch-live-proof-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("drill_events", drillEvents)
            .put("drill_events_assessed", assessed)
            .put("drill_hash", drillHash)
            .put("drill_key", drillKey)
            .put("client_claims", JSONObject()
                .put("rollback_ready", true)
                .put("kill_switch_ready", true)
                .put("rollback_execution_allowed", false)
                .put("kill_switch_execution_allowed", false)
                .put("production_user_impact_count", impact)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false)
                .put("owner_go", false)
                .put("real_arm_token_issued", false))

        // Posting is off unless the options explicitly set post_to_server to true.
        val postToServer = options.optBoolean("post_to_server", false)
        // The endpoint_url option, when present, replaces the built-in endpoint unchanged.
        val endpointUrl = options.optString(
            "endpoint_url",
            "https://offline-bridge.example".trimEnd('/') + "/api/offline/stage143_rollback_kill_switch_live_proof_locked_off.php"
        )

        var serverResponse: JSONObject? = null
        var networkError: String? = null
        // Any failure in postJson, such as a connect error or timeout, is caught here.
        // serverResponse stays null, and networkError holds the exception message, which may
        // itself be null.
        if (postToServer) {
            try {
                serverResponse = postJson(endpointUrl, serverPayload)
            } catch (e: Throwable) {
                networkError = e.message
            }
        }

        // The result repeats the payload's fixed fields and adds the counts and server outcome.
        // server_post_ok is true only when the server response has ok set to true. A null
        // networkError passed to put removes the network_error key, so that key appears only after
        // a failure with a message.
        val result = JSONObject()
            .put("ok", true)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE23_TO_STAGE143")
            .put("system_package_name", "ob143_sys.zip")
            .put("app_package_name", "ob143_app.zip")
            .put("sql_cumulative_name", "ob143_cumulative.sql")
            .put("sql_file_count", 1)
            .put("baseline_stage", 142)
            .put("app_version_code", 463)
            .put("app_version_name", "463.0-offline-stage143-rollback-kill-switch-live-proof-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("rollback_drill_ready", true)
            .put("kill_switch_drill_ready", true)
            .put("rollback_ready", true)
            .put("kill_switch_ready", true)
            .put("test_scope_only", true)
            .put("drill_event_count", assessed.length())
            .put("drill_passed_count", passed)
            .put("drill_blocked_count", blocked)
            .put("production_user_impact_count", impact)
            .put("drill_events_assessed", assessed)
            .put("drill_hash", drillHash)
            .put("drill_key", drillKey)
            .put("server_post_attempted", postToServer)
            .put("server_post_ok", serverResponse?.optBoolean("ok", false) ?: false)
            .put("server_response", serverResponse ?: JSONObject().put("not_posted", true).put("reason", if (postToServer) "post_failed" else "post_to_server_false"))
            .put("network_error", networkError)
            .put("auto_sync_shadow_active", true)
            .put("auto_sync_active", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("production_release_executed", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("worker_execution_allowed", false)
            .put("scheduler_execution_allowed", false)
            .put("server_mutation_allowed", false)
            .put("rollback_execution_allowed", false)
            .put("kill_switch_execution_allowed", false)
            .put("owner_go", false)
            .put("real_arm_token_issued", false)
            .put("rows_selected", assessed.length())
            .put("rows_mutated", 0)
            .put("rows_purged", 0)
            .put("open_blocker_count", 10)
            .put("cleared_blocker_count", 6)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("safety_verdict", if (blocked == 0 && impact == 0) "READY_FOR_STAGE144_OWNER_PACKET_PREP_LOCKED_OFF" else "BLOCKED_REVIEW_REQUIRED_LOCKED_OFF")
            .put("created_at", now)

        // The record is saved before the two local_proof fields are added, so the stored copy does
        // not contain them. The record key is drillKey, the same value the result reports as
        // local_proof_key.
        store.saveRecord(PROOF_TYPE, drillKey, result.toString(), 0, 1, 1)
        return result.put("local_proof_saved", true).put("local_proof_key", drillKey)
    }

    /**
     * All three default events pass assess: each has test scope, zero impact, no real execution
     * and an allowed type.
     */
    private fun defaultDrillEvents(): JSONArray {
        return JSONArray()
            .put(JSONObject()
                .put("event_type", "ROLLBACK_DRILL")
                .put("event_scope", "TEST_SCOPE_ONLY")
                .put("production_user_impact_count", 0)
                .put("simulated_rollback_ok", true)
                .put("actual_production_execution", false))
            .put(JSONObject()
                .put("event_type", "KILL_SWITCH_DRILL")
                .put("event_scope", "TEST_SCOPE_ONLY")
                .put("production_user_impact_count", 0)
                .put("simulated_kill_switch_ok", true)
                .put("actual_production_execution", false))
            .put(JSONObject()
                .put("event_type", "PRODUCTION_USER_IMPACT_ZERO")
                .put("event_scope", "TEST_SCOPE_ONLY")
                .put("production_user_impact_count", 0)
                .put("impact_zero_ok", true)
                .put("actual_production_execution", false))
    }

    private fun assess(item: JSONObject): JSONObject {
        // Type and scope are trimmed and uppercased before they are compared, so " rollback_drill
        // " counts as ROLLBACK_DRILL. A missing scope counts as TEST_SCOPE_ONLY, and a missing
        // impact counts as 0.
        val type = item.optString("event_type", "UNKNOWN").trim().uppercase(Locale.US)
        val scope = item.optString("event_scope", "TEST_SCOPE_ONLY").trim().uppercase(Locale.US)
        val impact = item.optInt("production_user_impact_count", 0)
        val actualExecution = item.optBoolean("actual_production_execution", false)
        // Each failed check adds one issue code. An event passes only when the list stays empty,
        // and it can collect up to four codes at once.
        val issues = JSONArray()
        if (scope != "TEST_SCOPE_ONLY") issues.put("NON_TEST_SCOPE_BLOCKED")
        if (impact != 0) issues.put("PRODUCTION_USER_IMPACT_NOT_ZERO")
        if (actualExecution) issues.put("REAL_EXECUTION_BLOCKED")
        if (type !in listOf("ROLLBACK_DRILL", "KILL_SWITCH_DRILL", "PRODUCTION_USER_IMPACT_ZERO")) issues.put("UNKNOWN_DRILL_EVENT")
        val status = if (issues.length() == 0) "DRILL_PASSED_REPORT_ONLY" else "DRILL_BLOCKED_REPORT_ONLY"
        // The key hashes the original item's JSON text along with the normalized type and scope.
        // Events that differ only in field order or in extra fields therefore get different keys.
        val key = sha256("stage143|event|$type|$scope|$item")
        // The untouched input is kept under payload, so the normalized fields and the original
        // values both appear in the report.
        return JSONObject()
            .put("event_key", key)
            .put("event_type", type)
            .put("event_scope", scope)
            .put("event_status", status)
            .put("issues", issues)
            .put("production_user_impact_count", impact)
            .put("rollback_ready", true)
            .put("kill_switch_ready", true)
            .put("production_execution_allowed", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("rollback_execution_allowed", false)
            .put("kill_switch_execution_allowed", false)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("payload", item)
    }

    /**
     * Sends the payload as UTF-8 JSON with 4.5-second connect and read timeouts. Errors while
     * connecting or writing the request reach run's catch.
     */
    private fun postJson(endpointUrl: String, payload: JSONObject): JSONObject {
        val conn = URL(endpointUrl).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 4500
        conn.readTimeout = 4500
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("X-LK24H-Offline-Stage", "143")
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(payload.toString()) }
        val code = conn.responseCode
        // Any failure reading the response body falls back to an empty JSON object.
        val body = try {
            // Non-2xx responses read the error stream. If that stream is null or unreadable, the
            // body becomes "{}" and parses to an object without ok.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
        } catch (_: Throwable) {
            "{}"
        }
        // A body that is not JSON is wrapped instead of failing. For example, a 200 response with
        // text "done" gives ok true, http_code 200 and raw "done".
        return try {
            JSONObject(body)
        } catch (_: Throwable) {
            JSONObject().put("ok", code in 200..299).put("http_code", code).put("raw", body)
        }
    }

    /**
     * Builds a new formatter on each call, with UTC time and millisecond precision, for example
     * 2000-01-01T00:00:00.000Z.
     */
    private fun nowIso(): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }

    private fun sha256(input: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val out = md.digest(input.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder()
        // Each byte becomes two lowercase hex digits, and negative bytes are formatted unsigned,
        // so the result is always 64 characters long.
        for (b in out) sb.append(String.format("%02x", b))
        return sb.toString()
    }
}
