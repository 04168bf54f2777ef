/*
 * Builds a fixed, report-only completion seal for stages 137 through 146, optionally posts it to a
 * server, stores it locally and returns it. run is the entry point and does all the work in order:
 * it parses the options, builds the gate and stage list, hashes them into a decision key, sends
 * the optional POST and saves the proof. Every production, release, delete, rollback and
 * kill-switch permission is hard-coded to false, so nothing in the options can unlock them. The
 * only option values read are requested_ramp_percent, post_to_server and endpoint_url.
 */
package com.evdatra.app

import android.content.Context
import java.io.BufferedReader
import java.io.InputStream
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

/**
 * STAGE146 — FULL PRODUCTION AUTOMATION COMPLETION SEAL / LOCKED-OFF.
 *
 * Mục tiêu:
 * - Chốt Stage137→146 thành một gate hoàn thành mới.
 * - Không tạo full production start/release/ramp, không actual delete, không rollback thật, không kill-switch thật.
 * - Định nghĩa PASS chỉ ở mức readiness seal. Production vẫn bị block 100% nếu thiếu owner GO, arm token,
 *   canary pass, canary clean metrics, receipt/readback/checksum/no-pending/no-conflict/no-duplicate/admin/LFR đủ điều kiện.
 */
object OfflineBridgeStage146FullProductionAutomationCompletionSealProbe {
    private const val STAGE = 146
    private const val STAGE_NAME = "OFFLINE_STAGE146_FULL_PRODUCTION_AUTOMATION_COMPLETION_SEAL_LOCKED_OFF_CANARY_PASS_REQUIRED"
    private const val PROOF_TYPE = "stage146_full_production_automation_completion_seal_locked_off"

    /**
     * Returns the same proof object it saves, plus two extra keys. Nothing here changes rows; all
     * row counts are fixed at zero.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        val createdAt = nowIso()
        // A null, blank or malformed options string becomes an empty object, so every opt call
        // below falls back to its default.
        val options = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }.getOrDefault(JSONObject())
        val gate = gateState(options)
        val summary = stageSummary()
        // Apart from requested_ramp_percent inside the gate, every input to this hash is a
        // constant, so that option is the only thing that can change the hash between runs.
        val decisionHash = sha256(JSONObject().put("stage", STAGE).put("gate", gate).put("stages", summary).toString())
        // The decision key wraps the hash in a fixed stage146 prefix and locked_off suffix, and it
        // becomes the local record key, so runs with the same inputs share one key.
        val decisionKey = sha256("stage146|completion_seal|$decisionHash|locked_off")

        // This payload is built even when nothing is posted. It repeats the proof's identity
        // fields, and client_claims declares every destructive permission false.
        val serverPayload = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE137_TO_STAGE146")
            .put("system_package_name", "ob146_sys.zip")
            .put("app_package_name", "ob146_app.zip")
            .put("sql_cumulative_name", "ob146_cumulative.sql")
            .put("sql_file_count", 1)
            .put("baseline_stage", 145)
            .put("app_version_code", 466)
            .put("app_version_name", "466.0-offline-stage146-full-production-automation-completion-seal-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("completion_seal_created", true)
            .put("decision_hash", decisionHash)
            .put("decision_key", decisionKey)
            .put("gate_state", gate)
            .put("stage_summary", summary)
            .put("client_claims", JSONObject()
                .put("full_production_start_allowed", false)
                .put("ramp_execution_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false))

        // Both values stay null unless a post is tried; a thrown exception leaves the response
        // null and records only its message.
        var serverResponse: JSONObject? = null
        var serverError: String? = null
        // Posting is opt-in; a missing or non-boolean post_to_server means no network call.
        val postToServer = options.optBoolean("post_to_server", false)
        val endpoint = options.optString(
            "endpoint_url",
            "https://offline-bridge.example".trimEnd('/') + "/api/offline/stage146_full_production_automation_completion_seal_locked_off.php"
        )
        // Any failure while connecting or writing is caught here, so run still saves and returns a
        // proof when the network fails.
        if (postToServer) {
            val result = runCatching { postJson(endpoint, serverPayload) }
            serverResponse = result.getOrNull()
            serverError = result.exceptionOrNull()?.message
        }

        // Apart from the gate, hashes, timestamp and server fields, every value is a constant:
        // readiness flags are true, while owner_go, canary, arm-token and all release or execution
        // flags stay false. The ramp steps are listed but ramp_execution_allowed is false.
        val proof = JSONObject()
            .put("ok", true)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE137_TO_STAGE146")
            .put("system_package_name", "ob146_sys.zip")
            .put("app_package_name", "ob146_app.zip")
            .put("sql_cumulative_name", "ob146_cumulative.sql")
            .put("sql_file_count", 1)
            .put("baseline_stage", 145)
            .put("app_version_code", 466)
            .put("app_version_name", "466.0-offline-stage146-full-production-automation-completion-seal-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("completion_seal_created", true)
            .put("completion_seal_type", "READINESS_SEAL_BLOCKED_UNTIL_OWNER_GO_CANARY_PASS")
            .put("offline_first_active", true)
            .put("auto_sync_active", true)
            .put("auto_retry_active", true)
            .put("idempotency_guard_active", true)
            .put("receipt_readback_checksum_active", true)
            .put("admin_policy_engine_active", true)
            .put("server_transit_policy_enforced", true)
            .put("delete_after_receipt_controlled", true)
            .put("data_lfr_contract_active", true)
            .put("self_healing_active", true)
            .put("rollback_ready", true)
            .put("kill_switch_ready", true)
            .put("full_production_automation_ready", false)
            .put("admin_daily_manual_work", false)
            .put("ramp_plan_defined", true)
            .put("ramp_steps", JSONArray(listOf(1, 5, 10, 25, 50, 100)))
            .put("ramp_execution_allowed", false)
            .put("owner_go", false)
            .put("real_arm_token_issued", false)
            .put("canary_pass_verified", false)
            .put("canary_metrics_clean", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("production_release_executed", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("rollback_execution_allowed", false)
            .put("kill_switch_execution_allowed", false)
            .put("rows_selected", 0)
            .put("rows_mutated", 0)
            .put("rows_purged", 0)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("gate_state", gate)
            .put("stage_summary", summary)
            .put("decision_hash", decisionHash)
            .put("decision_key", decisionKey)
            .put("server_post_attempted", postToServer)
            .put("server_post_ok", serverResponse?.optBoolean("ok", false) ?: false)
            .put("server_response", serverResponse ?: JSONObject().put("not_posted", true).put("reason", if (postToServer) "post_failed" else "post_to_server_false"))
            .put("network_error", serverError)
            .put("safety_verdict", "COMPLETION_READINESS_SEALED_BUT_FULL_PRODUCTION_BLOCKED_UNTIL_OWNER_GO_CANARY_PASS_AND_CLEAN_METRICS")
            .put("created_at", createdAt)

        // The body is serialized before local_proof_saved and local_proof_key are added, so the
        // stored record lacks those two keys and the returned object has them.
        val localBody = proof.toString()
        store.saveRecord(PROOF_TYPE, decisionKey, localBody, 0, 1, 1)
        return proof.put("local_proof_saved", true).put("local_proof_key", decisionKey)
    }

    /**
     * Only requested_ramp_percent comes from the options, read as a double with 0.0 as the
     * default. All four approval flags and full_production_preconditions_ok are fixed to false,
     * and all twelve issue codes are always listed, so the gate can never report itself as clear.
     */
    private fun gateState(options: JSONObject): JSONObject {
        val issues = JSONArray()
            .put("OWNER_GO_MISSING")
            .put("REAL_ARM_TOKEN_MISSING")
            .put("CANARY_PASS_NOT_VERIFIED")
            .put("CANARY_METRICS_CLEAN_REQUIRED")
            .put("RECEIPT_OK_REQUIRED")
            .put("READBACK_OK_REQUIRED")
            .put("CHECKSUM_OK_REQUIRED")
            .put("NO_PENDING_RETRY_REQUIRED")
            .put("NO_CONFLICT_REQUIRED")
            .put("NO_DUPLICATE_REQUIRED")
            .put("ADMIN_POLICY_ALLOWS_REQUIRED")
            .put("DATA_LFR_ELIGIBLE_REQUIRED")
        return JSONObject()
            .put("owner_go", false)
            .put("real_arm_token_issued", false)
            .put("canary_pass_verified", false)
            .put("canary_metrics_clean", false)
            .put("requested_ramp_percent", options.optDouble("requested_ramp_percent", 0.0))
            .put("full_production_preconditions_ok", false)
            .put("issues", issues)
    }

    /**
     * Fixed list of ten entries: stages 137 to 143 are DONE, 144 and 145 are DONE_LOCKED and 146
     * is READINESS_SEALED_LOCKED. It is part of the decision hash input.
     */
    private fun stageSummary(): JSONArray = JSONArray()
        .put(JSONObject().put("stage", 137).put("status", "DONE").put("key", "FULL_AUTOMATION_TRACK_START"))
        .put(JSONObject().put("stage", 138).put("status", "DONE").put("key", "REAL_DEVICE_OFFLINE_CERTIFICATION"))
        .put(JSONObject().put("stage", 139).put("status", "DONE").put("key", "AUTOMATED_SYNC_SHADOW_MODE"))
        .put(JSONObject().put("stage", 140).put("status", "DONE").put("key", "POLICY_ENGINE_AUTOMATION"))
        .put(JSONObject().put("stage", 141).put("status", "DONE").put("key", "DATA_LFR_AUTOMATION_CONTRACT"))
        .put(JSONObject().put("stage", 142).put("status", "DONE").put("key", "SELF_HEALING_RETRY_AUTOMATION"))
        .put(JSONObject().put("stage", 143).put("status", "DONE").put("key", "ROLLBACK_KILL_SWITCH_LIVE_PROOF"))
        .put(JSONObject().put("stage", 144).put("status", "DONE_LOCKED").put("key", "OWNER_GO_CANARY_ARM_TOKEN"))
        .put(JSONObject().put("stage", 145).put("status", "DONE_LOCKED").put("key", "CONTROLLED_CANARY_AUTO_ROLLBACK"))
        .put(JSONObject().put("stage", 146).put("status", "READINESS_SEALED_LOCKED").put("key", "FULL_PRODUCTION_AUTOMATION_COMPLETION_SEAL"))

    /**
     * Sends the payload as a UTF-8 JSON POST and always returns a JSON object for any HTTP status.
     * Exceptions from connecting or writing propagate to the runCatching in run.
     */
    private fun postJson(endpointUrl: String, payload: JSONObject): JSONObject {
        val conn = URL(endpointUrl).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        // Each timeout is 4.5 seconds, so one stalled phase fails fast and becomes a network error
        // in run.
        conn.connectTimeout = 4500
        conn.readTimeout = 4500
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("X-LK24H-Offline-Stage", "146")
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
            writer.write(payload.toString())
        }
        // Reading the response code completes the request, and its value picks the stream below.
        val code = conn.responseCode
        // Unreadable or missing response body falls back to an empty JSON object
        val body = runCatching {
            // Statuses 200 to 299 read the normal stream and all others the error stream; if that
            // stream is null or cannot be read, the fallback body is "{}", which yields an empty
            // object and so server_post_ok false.
            val stream: InputStream = if (code in 200..299) conn.inputStream else conn.errorStream
            BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
        }.getOrDefault("{}")
        // A body that is not a JSON object is wrapped instead: for example, a 502 with an HTML
        // page gives ok false, http_code 502 and the page text under raw.
        return runCatching { JSONObject(body) }.getOrElse {
            JSONObject().put("ok", code in 200..299).put("http_code", code).put("raw", body)
        }
    }

    /**
     * UTC timestamp with milliseconds and a literal Z suffix; a new formatter is built for each
     * call.
     */
    private fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date())

    /**
     * Lowercase hex of the SHA-256 digest: each byte becomes two digits, so the result is always
     * 64 characters.
     */
    private fun sha256(input: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
