/*
 * Produces a report-only activation preflight record that cannot authorize release, delete or
 * purge. run turns caller options into boolean checks and turns each failed check into a blocker.
 * It builds an evidence object, hashes it, then chains that hash into a freeze hash. It can
 * optionally POST the evidence through postJson, then saves the full response locally under the
 * freeze hash. The only state it touches is the local store; the evidence hash must exist before
 * the freeze hash, and the record is saved before the local_proof fields are added.
 */
package com.evdatra.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

object OfflineBridgeStage157ActivationPreflightFreezeEvidencePackProbe {

    private const val STAGE = 157
    private const val STAGE_NAME =
        "OFFLINE_STAGE157_ACTIVATION_PREFLIGHT_FREEZE_AND_EVIDENCE_PACK_LOCKED_OFF"
    private const val PROOF_TYPE =
        "stage157_activation_preflight_freeze_evidence_pack_locked_off"

    /**
     * With no options, the eight checks that default to true pass and the nine that default to
     * false fail. That gives nine missing-check blockers plus the three fixed locks, twelve
     * blockers in all.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        val options = try {
            // Null, blank or malformed JSON all become an empty object, so every check silently
            // takes its listed default instead of failing the call.
            if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        } catch (e: Throwable) {
            JSONObject()
        }

        // optBoolean returns the default shown when a key is absent, so callers only need to send
        // the checks they want to override.
        val checks = JSONObject()
            .put("stage137_to_156_rebuilt", options.optBoolean("stage137_to_156_rebuilt", true))
            .put("stage156_governance_reconciled", options.optBoolean("stage156_governance_reconciled", true))
            .put("stage155_stability_seal_present", options.optBoolean("stage155_stability_seal_present", true))
            .put("evidence_pack_created", options.optBoolean("evidence_pack_created", true))
            .put("evidence_pack_hash_present", options.optBoolean("evidence_pack_hash_present", true))
            .put("preflight_snapshot_frozen", options.optBoolean("preflight_snapshot_frozen", true))
            .put("sql_preflight_passed", options.optBoolean("sql_preflight_passed", true))
            .put("app_static_checker_passed", options.optBoolean("app_static_checker_passed", true))
            .put("vps_checker_passed", options.optBoolean("vps_checker_passed", false))
            .put("owner_go_explicit", options.optBoolean("owner_go_explicit", false))
            .put("real_arm_token_issued", options.optBoolean("real_arm_token_issued", false))
            .put("one_time_arm_token_unused", options.optBoolean("one_time_arm_token_unused", false))
            .put("canary_pass_verified", options.optBoolean("canary_pass_verified", false))
            .put("clean_metrics_verified", options.optBoolean("clean_metrics_verified", false))
            .put("data_lfr_eligible", options.optBoolean("data_lfr_eligible", false))
            .put("rollback_ready", options.optBoolean("rollback_ready", false))
            .put("kill_switch_ready", options.optBoolean("kill_switch_ready", false))

        // Every failed check becomes a blocker, followed by the fixed stage locks.
        val blockers = JSONArray()
        // A false check such as vps_checker_passed becomes
        // ACTIVATION_PREFLIGHT_MISSING_VPS_CHECKER_PASSED. Locale.US keeps the uppercase mapping
        // independent of the device locale.
        for (key in checks.keys()) {
            if (!checks.optBoolean(key)) blockers.put("ACTIVATION_PREFLIGHT_MISSING_${key.uppercase(Locale.US)}")
        }
        // These three locks are appended whatever the checks say, so the blockers array is never
        // empty.
        blockers.put("PRODUCTION_RELEASE_EXECUTION_LOCKED_BY_STAGE157")
            .put("SERVER_DELETE_LOCKED_BY_STAGE157")
            .put("DATA_LFR_PURGE_LOCKED_BY_STAGE157")

        // This object is both the hashed content and the POST payload. It holds no timestamp, so
        // its hash depends only on the checks, the blockers and the fixed fields.
        val evidence = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE137_TO_STAGE157")
            .put("checks", checks)
            .put("blockers", blockers)
            .put("runtime_state", "LOCKED/OFF")
            .put("production_release_allowed", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
        val evidenceHash = sha256(evidence.toString())
        // Because the freeze hash embeds the evidence hash, flipping any single check changes both
        // hashes and therefore the local record key.
        val freezeHash = sha256("stage157|$evidenceHash|LOCKED/OFF|NO_PRODUCTION_NO_DELETE_NO_PURGE")

        val postToServer = options.optBoolean("post_to_server", false)
        val endpoint = options.optString("endpoint", "")
        var networkError: String? = null
        var serverResponse: JSONObject? = null
        // A request is made only when the flag is set and an endpoint is given. Any exception is
        // recorded as its message, or its class name when the message is null, and the run still
        // completes with ok true.
        if (postToServer && endpoint.isNotBlank()) {
            try {
                serverResponse = postJson(endpoint, evidence)
            } catch (t: Throwable) {
                networkError = t.message ?: t.javaClass.simpleName
            }
        }

        // Most release and delete flags here are constants and do not follow the checks.
        // server_post_ok is true only if the server body itself carries ok true.
        val response = JSONObject()
            .put("ok", true)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE137_TO_STAGE157")
            .put("system_package_name", "ob157_sys.zip")
            .put("app_package_name", "ob157_app.zip")
            .put("sql_cumulative_name", "ob157_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 477)
            .put("app_version_name", "477.0-offline-stage157-activation-preflight-freeze-evidence-pack-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("activation_preflight_freeze_active", true)
            .put("preflight_freeze_status", "FROZEN_LOCKED_REPORT_ONLY")
            .put("evidence_pack_status", "FROZEN_READINESS_LOCKED_REPORT_ONLY")
            .put("checks", checks)
            .put("blockers", blockers)
            .put("evidence_pack_hash", evidenceHash)
            .put("preflight_freeze_hash", freezeHash)
            .put("full_production_automation_ready", false)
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
            .put("server_post_attempted", postToServer && endpoint.isNotBlank())
            .put("server_post_ok", serverResponse?.optBoolean("ok", false) ?: false)
            .put("server_response", serverResponse ?: JSONObject().put("not_posted", true))
            .put("network_error", networkError)
            .put("safety_verdict", "ACTIVATION_PREFLIGHT_FROZEN_REPORT_ONLY_NO_PRODUCTION_NO_DELETE_NO_PURGE")
            .put("created_at", nowIso())

        // The record is saved before the two local_proof fields are added, so the stored JSON
        // lacks them while the returned object has them.
        store.saveRecord(PROOF_TYPE, freezeHash, response.toString(), 0, 1, 1)
        response.put("local_proof_saved", true)
        response.put("local_proof_key", freezeHash)
        return response
    }

    private fun postJson(endpointUrl: String, payload: JSONObject): JSONObject {
        // Both timeouts are 4.5 seconds. Connection or read failures throw to the caller in run.
        val conn = (URL(endpointUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 4500
            readTimeout = 4500
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-LK24H-Offline-Stage", "157")
        }
        // The body is written and its stream closed before responseCode is read, which completes
        // the request.
        conn.outputStream.use { it.writer(Charsets.UTF_8).use { w -> w.write(payload.toString()) } }
        val code = conn.responseCode
        // Unreadable bodies fall back to "{}"; non-JSON bodies are wrapped with the HTTP code.
        val body = runCatching {
            (if (code in 200..299) conn.inputStream else conn.errorStream)
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
        }.getOrDefault("{}")
        // A non-JSON reply, such as plain text with code 502, becomes ok false, http_code 502 and
        // raw holding the text. A missing error stream falls back to "{}", which parses as an
        // empty object.
        return runCatching { JSONObject(body) }.getOrDefault(JSONObject().put("ok", code in 200..299).put("http_code", code).put("raw", body))
    }

    private fun nowIso(): String {
        // A new formatter is built on each call, and the fixed UTC zone makes the literal Z suffix
        // correct.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }

    /**
     * Each digest byte is formatted as two lowercase hex digits, giving a 64-character string.
     */
    private fun sha256(input: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
