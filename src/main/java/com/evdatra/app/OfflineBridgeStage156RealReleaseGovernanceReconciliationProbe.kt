/*
 * Builds a report-only release readiness record. Caller options are read as boolean checks, and
 * each false check becomes a blocker, with three fixed lock blockers always appended. The stage
 * identity, checks and blockers are hashed with SHA-256 into the gate matrix hash, which also keys
 * the locally saved record. If the options ask for it and give an endpoint, that same hashed
 * material is posted as JSON, and the reply or error message is folded into the payload. Every
 * execution flag in the payload is written false, and the release stays marked blocked whatever
 * the checks say.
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

/**
 * RUNTIME LOCKED: Stage156 Real Release Governance Reconciliation proof probe.
 * Report-only: every production release, delete, DATA_LFR purge, OwnerGo, token, canary,
 * rollback and kill-switch flag is reported locked off. The gate matrix can optionally be
 * posted to an endpoint given in the options, and the proof is saved locally.
 */
object OfflineBridgeStage156RealReleaseGovernanceReconciliationProbe {
    private const val STAGE = 156
    private const val STAGE_NAME = "OFFLINE_STAGE156_REAL_RELEASE_GOVERNANCE_RECONCILIATION_LOCKED_OFF"
    private const val PROOF_TYPE = "stage156_real_release_governance_reconciliation_locked_off"

    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Null, blank or malformed options all become an empty object, so every check falls back
        // to its default below.
        val options = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }.getOrDefault(JSONObject())
        // Only the first two checks default to true. The last entry inverts
        // manual_daily_watch_required, which defaults to true, so it passes only when the caller
        // sends that flag as false.
        val checks = JSONObject()
            .put("stage137_to_155_rebuilt", options.optBoolean("stage137_to_155_rebuilt", true))
            .put("stage155_stability_seal_present", options.optBoolean("stage155_stability_seal_present", true))
            .put("owner_go_explicit", options.optBoolean("owner_go_explicit", false))
            .put("owner_go_nonce_valid", options.optBoolean("owner_go_nonce_valid", false))
            .put("owner_go_phrase_valid", options.optBoolean("owner_go_phrase_valid", false))
            .put("real_arm_token_issued", options.optBoolean("real_arm_token_issued", false))
            .put("one_time_arm_token_unused", options.optBoolean("one_time_arm_token_unused", false))
            .put("canary_pass_verified", options.optBoolean("canary_pass_verified", false))
            .put("clean_metrics_verified", options.optBoolean("clean_metrics_verified", false))
            .put("receipt_readback_checksum_ok", options.optBoolean("receipt_readback_checksum_ok", false))
            .put("no_pending_retry", options.optBoolean("no_pending_retry", false))
            .put("no_conflict_hold", options.optBoolean("no_conflict_hold", false))
            .put("no_duplicate_leak", options.optBoolean("no_duplicate_leak", false))
            .put("admin_policy_allows", options.optBoolean("admin_policy_allows", false))
            .put("data_lfr_eligible", options.optBoolean("data_lfr_eligible", false))
            .put("rollback_ready", options.optBoolean("rollback_ready", false))
            .put("kill_switch_ready", options.optBoolean("kill_switch_ready", false))
            .put("audit_archive_chain_ok", options.optBoolean("audit_archive_chain_ok", false))
            .put("manual_daily_watch_required_false", !options.optBoolean("manual_daily_watch_required", true))

        // With empty options, 17 of the 19 checks are false, so the list holds 17 missing-check
        // blockers plus the 3 lock blockers, 20 in all.
        val blockers = JSONArray()
        val keys = checks.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            // For example, the key no_pending_retry becomes
            // RELEASE_GOVERNANCE_MISSING_NO_PENDING_RETRY. Locale.US keeps the uppercasing the
            // same whatever the device locale is.
            if (!checks.optBoolean(k)) blockers.put("RELEASE_GOVERNANCE_MISSING_${k.uppercase(Locale.US)}")
        }
        // These are added unconditionally, so blockers is never empty, even when every check
        // passes.
        blockers.put("PRODUCTION_RELEASE_EXECUTION_LOCKED_BY_STAGE156")
            .put("ACTUAL_DELETE_LOCKED_BY_STAGE156")
            .put("DATA_LFR_PURGE_LOCKED_BY_STAGE156")

        // The hashed material has no timestamp, so identical options give the same gate matrix
        // hash. Repeat runs therefore reuse the same local record key.
        val hashMaterial = JSONObject()
            .put("stage", STAGE).put("stage_name", STAGE_NAME).put("checks", checks).put("blockers", blockers)
            .put("release_blocked", true).put("final_no_go", true)
        val gateMatrixHash = sha256(hashMaterial.toString())
        // This packet covers only three owner and token checks, not the nonce or phrase checks.
        val ownerPacket = JSONObject().put("owner_go_explicit", checks.optBoolean("owner_go_explicit"))
            .put("real_arm_token_issued", checks.optBoolean("real_arm_token_issued"))
            .put("one_time_arm_token_unused", checks.optBoolean("one_time_arm_token_unused"))
        val ownerPacketHash = sha256(ownerPacket.toString())

        val postToServer = options.optBoolean("post_to_server", false)
        val endpoint = options.optString("endpoint", "")
        var serverResponse: JSONObject? = null
        var networkError: String? = null
        // The post happens only when the flag is true and the endpoint is non-blank. Any
        // throwable, such as a bad URL or a timeout, is caught and its message kept, so the proof
        // is still built and saved.
        if (postToServer && endpoint.isNotBlank()) {
            try {
                serverResponse = postJson(endpoint, hashMaterial)
            } catch (t: Throwable) {
                networkError = t.message ?: t.javaClass.simpleName
            }
        }

        // The top-level owner_go, real_arm_token_issued and canary_pass_verified are fixed false,
        // separate from the same-named caller values inside checks. server_post_ok is true only
        // when the reply carries ok true; with no post, server_response is a not_posted marker.
        val payload = JSONObject()
            .put("ok", true).put("stage", STAGE).put("stage_name", STAGE_NAME).put("stage_range", "STAGE137_TO_STAGE156")
            .put("system_package_name", "ob156_sys.zip")
            .put("app_package_name", "ob156_app.zip")
            .put("sql_cumulative_name", "ob156_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 476)
            .put("app_version_name", "476.0-offline-stage156-real-release-governance-reconciliation-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("release_governance_reconciliation_active", true)
            .put("release_governance_status", "RECONCILED_READINESS_LOCKED_REPORT_ONLY")
            .put("checks", checks)
            .put("blockers", blockers)
            .put("owner_packet_hash", ownerPacketHash)
            .put("gate_matrix_hash", gateMatrixHash)
            .put("full_production_automation_ready", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("data_lfr_purge_allowed", false)
            .put("server_mutation_allowed", false)
            .put("owner_go", false).put("real_arm_token_issued", false).put("canary_pass_verified", false)
            .put("rollback_execution_allowed", false).put("kill_switch_execution_allowed", false)
            .put("release_blocked", true).put("final_no_go", true)
            .put("dry_run_only", true).put("report_only", true)
            .put("server_post_attempted", postToServer && endpoint.isNotBlank())
            .put("server_post_ok", serverResponse?.optBoolean("ok", false) ?: false)
            .put("server_response", serverResponse ?: JSONObject().put("not_posted", true))
            .put("network_error", networkError)
            .put("safety_verdict", "REAL_RELEASE_GOVERNANCE_RECONCILED_REPORT_ONLY_NO_PRODUCTION_NO_DELETE_NO_PURGE")
            .put("created_at", nowIso())

        // The record is stored before the local_proof fields are added, so the saved JSON lacks
        // them and only the returned object has them.
        store.saveRecord(PROOF_TYPE, gateMatrixHash, payload.toString(), 0, 1, 1)
        return payload.put("local_proof_saved", true).put("local_proof_key", gateMatrixHash)
    }

    /**
     * Sends the payload as UTF-8 JSON with 4.5 second connect and read timeouts, and returns the
     * reply as a JSONObject. Connection or write failures propagate to the caller in run.
     */
    private fun postJson(endpointUrl: String, payload: JSONObject): JSONObject {
        val conn = URL(endpointUrl).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.connectTimeout = 4500
        conn.readTimeout = 4500
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("X-LK24H-Offline-Stage", "156")
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(payload.toString()) }
        val code = conn.responseCode
        // Unreadable or missing response bodies fall back to an empty JSON object.
        val body = runCatching {
            // Non-2xx replies are read from the error stream. If that stream is null, the !!
            // throws inside runCatching and the body becomes "{}".
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            stream!!.bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.getOrDefault("{}")
        // A body that is not a JSON object is wrapped with ok taken from the status code, plus
        // http_code and the raw text. A 2xx reply with an empty or unreadable body parses as "{}",
        // so ok is absent and run reports server_post_ok false.
        return runCatching { JSONObject(body) }.getOrElse {
            JSONObject().put("ok", code in 200..299).put("http_code", code).put("raw", body)
        }
    }

    /**
     * Each digest byte is formatted as two lowercase hex digits, giving a 64-character string.
     */
    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /**
     * Produces a UTC timestamp with milliseconds and a literal Z suffix, using a new formatter on
     * each call.
     */
    private fun nowIso(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
}
