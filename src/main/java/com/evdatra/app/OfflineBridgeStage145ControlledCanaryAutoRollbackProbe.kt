/*
 * Builds a locked-off stage proof as JSON and stores it locally. `run` reads the options JSON,
 * builds a gate state and a prerequisite list, and hashes them into a decision hash, then a
 * decision key. It can POST a payload with the same data to a server and record the outcome. It
 * then saves the proof under the decision key through `OfflineBridgeStore` and returns it. The
 * only caller input that reaches the hashes is `requested_canary_percent`, so the key changes only
 * when that value changes.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.io.OutputStreamWriter
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object OfflineBridgeStage145ControlledCanaryAutoRollbackProbe {
    /**
     * Goes into both hash seeds and into every payload, so changing it changes every decision key.
     */
    private const val STAGE = 145
    private const val STAGE_NAME = "OFFLINE_STAGE145_CONTROLLED_CANARY_AUTO_ROLLBACK_LOCKED_OFF_OWNER_GO_REQUIRED"
    /**
     * Used as the record type when the proof is saved, with the decision key as its key.
     */
    private const val PROOF_TYPE = "stage145_controlled_canary_auto_rollback_locked_off"

    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        val now = nowIso()
        // If the options are blank or not valid JSON, an empty object is used, and every option
        // then takes its default.
        val options = runCatching {
            if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        }.getOrDefault(JSONObject())

        val g            = gateState(options)
        val prereqs      = prerequisiteEvidence()
        // The stage and the prerequisites are constants, and the gate varies only in
        // `requested_canary_percent`. So two runs that omit the option both read it as 0.0 and
        // produce the same hash.
        val seedBlob     = JSONObject().put("gate",g).put("prerequisites",prereqs).put("stage",STAGE).toString()
        val decisionHash = sha256(seedBlob)
        // Being derived only from the hash, the key repeats for repeated inputs, and that same key
        // is used to save the local record.
        val decisionKey  = sha256("stage${STAGE}|controlled_canary|${decisionHash}|locked_off")

        // Carries the same stage metadata as the proof, plus `client_claims` in place of the
        // proof's many flag fields.
        val serverPayload = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE23_TO_STAGE145")
            .put("system_package_name", "ob145_sys.zip")
            .put("app_package_name", "ob145_app.zip")
            .put("sql_cumulative_name", "ob145_cumulative.sql")
            .put("sql_file_count", 1)
            .put("baseline_stage", 144)
            .put("app_version_code", 465)
            .put("app_version_name", "465.0-offline-stage145-controlled-canary-auto-rollback-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("decision_hash", decisionHash)
            .put("decision_key", decisionKey)
            .put("gate_state", g)
            .put("prerequisites", prereqs)
            .put("client_claims", JSONObject()
                .put("canary_execution_allowed", false).put("controlled_canary_started", false)
                .put("actual_delete", false).put("server_delete_allowed", false)
                .put("data_lfr_purge_allowed", false))

        val postToServer = options.optBoolean("post_to_server", false)
        // `optString` returns the default endpoint only when `endpoint_url` is absent from the
        // options.
        val endpointUrl  = options.optString("endpoint_url",
            "https://app-server.example".trimEnd('/') +
            "/api/offline/stage145_controlled_canary_auto_rollback_locked_off.php")

        var serverResponse: JSONObject? = null
        var networkError:   String?     = null
        if (postToServer) {
            // Any exception from `postJson`, such as a timeout or a refused connection, leaves
            // `serverResponse` null and keeps only its message. The proof then reports
            // `post_failed`.
            runCatching { postJson(endpointUrl, serverPayload) }
                .onSuccess { serverResponse = it }
                .onFailure { networkError   = it.message }
        }

        // `server_post_ok` is true only when a response object was returned and its `ok` field is
        // true. For example, a 200 reply whose body is not JSON gets `ok` true from the fallback
        // in `postJson`.
        val proof = JSONObject()
            .put("ok", true)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE23_TO_STAGE145")
            .put("system_package_name", "ob145_sys.zip")
            .put("app_package_name", "ob145_app.zip")
            .put("sql_cumulative_name", "ob145_cumulative.sql")
            .put("sql_file_count", 1)
            .put("baseline_stage", 144)
            .put("app_version_code", 465)
            .put("app_version_name", "465.0-offline-stage145-controlled-canary-auto-rollback-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("gate_state", g)
            .put("prerequisites", prereqs)
            .put("decision_hash", decisionHash)
            .put("decision_key", decisionKey)
            // Owner gate — no tokens issued
            .put("owner_go", false).put("real_arm_token_issued", false)
            // Canary scope
            .put("canary_scope_only", true).put("canary_max_percent", 0.1)
            // Canary — LOCKED
            .put("canary_start_allowed", false).put("canary_execution_allowed", false)
            .put("controlled_canary_started", false).put("controlled_canary_live", false)
            // Rollback / auto-rollback design
            .put("auto_pause_ready", true).put("auto_rollback_ready", true)
            .put("auto_rollback_execution_allowed", false)
            // Delete after receipt
            .put("delete_after_receipt_controlled_ready", true)
            .put("delete_after_receipt_execution_allowed", false)
            .put("receipt_ok_required", true).put("readback_ok_required", true)
            .put("checksum_ok_required", true).put("no_pending_retry_required", true)
            .put("no_conflict_required", true).put("no_duplicate_required", true)
            .put("admin_policy_allows_required", true).put("data_lfr_eligible_required", true)
            // Server post
            .put("server_post_attempted", postToServer)
            .put("server_post_ok", serverResponse?.optBoolean("ok", false) == true)
            .put("server_response", serverResponse ?: JSONObject().put("not_posted", true).put("reason", if (postToServer) "post_failed" else "post_to_server_false"))
            .put("network_error", networkError)
            // Hard locks
            .put("rollback_ready", true).put("kill_switch_ready", true)
            .put("production_release_allowed", false).put("production_release_started", false)
            .put("production_release_executed", false).put("actual_delete", false)
            .put("server_delete_allowed", false).put("data_lfr_purge_allowed", false)
            .put("rollback_execution_allowed", false).put("kill_switch_execution_allowed", false)
            .put("rows_selected", 0).put("rows_mutated", 0).put("rows_purged", 0)
            .put("open_blocker_count", 11).put("cleared_blocker_count", 8)
            .put("release_blocked", true).put("final_no_go", true)
            .put("dry_run_only", true).put("report_only", true)
            .put("safety_verdict", "OWNER_GO_OR_TOKEN_OR_EVIDENCE_REQUIRED_LOCKED_OFF")
            .put("created_at", now)

        // The saved string is taken before the last two fields are added. So the stored record
        // lacks `local_proof_saved` and `local_proof_key`, while the returned object has them.
        store.saveRecord(PROOF_TYPE, decisionKey, proof.toString(), 0, 1, 1)
        return proof.put("local_proof_saved", true).put("local_proof_key", decisionKey)
    }

    /**
     * Every readiness flag here is fixed to false, and the ten issue codes are fixed. A
     * `requested_canary_percent` that is missing or not numeric falls back to 0.0.
     */
    private fun gateState(opts: JSONObject): JSONObject {
        val issues = JSONArray()
            .put("OWNER_GO_MISSING").put("REAL_ARM_TOKEN_MISSING")
            .put("RECEIPT_OK_REQUIRED").put("READBACK_OK_REQUIRED")
            .put("CHECKSUM_OK_REQUIRED").put("NO_PENDING_RETRY_REQUIRED")
            .put("NO_CONFLICT_REQUIRED").put("NO_DUPLICATE_REQUIRED")
            .put("ADMIN_POLICY_ALLOWS_REQUIRED").put("DATA_LFR_ELIGIBLE_REQUIRED")
        // This object is hashed by `run`, so any field added or reordered here changes the
        // decision hash and the key.
        return JSONObject()
            .put("owner_go", false).put("real_arm_token_issued", false)
            .put("arm_token_scope", "CANARY_ONLY").put("arm_token_consumed", false)
            .put("requested_canary_percent", opts.optDouble("requested_canary_percent", 0.0))
            .put("test_account_scope_only", true).put("receipt_ok", false)
            .put("readback_ok", false).put("checksum_ok", false)
            .put("no_pending_retry", false).put("no_conflict", false)
            .put("no_duplicate", false).put("admin_policy_allows", false)
            .put("data_lfr_eligible", false).put("canary_preconditions_ok", false)
            .put("issues", issues)
    }

    /**
     * Lists stages 137 through 144. Every entry has the same status except the last, which is
     * marked as still needing owner confirmation.
     */
    private fun prerequisiteEvidence(): JSONArray {
        return JSONArray()
            .put(JSONObject().put("stage",137).put("stage_key","FULL_AUTOMATION_TRACK_START").put("status","PASS_BASELINE_RETAINED"))
            .put(JSONObject().put("stage",138).put("stage_key","REAL_DEVICE_OFFLINE_CERTIFICATION_HARNESS").put("status","PASS_BASELINE_RETAINED"))
            .put(JSONObject().put("stage",139).put("stage_key","AUTOMATED_SYNC_SHADOW_MODE").put("status","PASS_BASELINE_RETAINED"))
            .put(JSONObject().put("stage",140).put("stage_key","POLICY_ENGINE_AUTOMATION").put("status","PASS_BASELINE_RETAINED"))
            .put(JSONObject().put("stage",141).put("stage_key","DATA_LFR_AUTOMATION_CONTRACT").put("status","PASS_BASELINE_RETAINED"))
            .put(JSONObject().put("stage",142).put("stage_key","SELF_HEALING_RETRY_AUTOMATION").put("status","PASS_BASELINE_RETAINED"))
            .put(JSONObject().put("stage",143).put("stage_key","ROLLBACK_KILL_SWITCH_LIVE_PROOF").put("status","PASS_BASELINE_RETAINED"))
            .put(JSONObject().put("stage",144).put("stage_key","OWNER_GO_CANARY_ARM_TOKEN").put("status","PASS_BASELINE_RETAINED_OWNER_CONFIRMATION_REQUIRED"))
    }

    /**
     * Blocks the calling thread while it connects, writes and reads. Any failure while connecting
     * or writing is thrown to the caller.
     */
    private fun postJson(endpointUrl: String, payload: JSONObject): JSONObject {
        val conn = (URL(endpointUrl).openConnection() as HttpURLConnection).apply {
            // Each timeout is 4500 ms, so a server that never answers costs about 4.5 seconds to
            // connect and up to another 4.5 seconds to read.
            requestMethod = "POST"; connectTimeout = 4500; readTimeout = 4500; doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-LK24H-Offline-Stage", "145")
        }
        // The `use` block closes the writer after the body is written, which ends the request body
        // before the response code is read.
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(payload.toString()) }
        // Reading the response code is what sends the request and waits for the reply. A
        // connection failure here throws into the caller's `runCatching`.
        val code = conn.responseCode
        // A missing stream or a read failure yields an empty JSON body
        val body = runCatching {
            // A 2xx code reads the normal stream and any other code reads the error stream. A
            // server-side error message in the body is therefore still captured.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            stream!!.bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.getOrDefault("{}")
        // A body that is not JSON is wrapped so the caller always gets an object. For example, a
        // 502 with an HTML page becomes ok=false, http_code=502, with the HTML in `raw`. The
        // fallback body "{}" parses as an empty object, which lacks `ok`.
        return runCatching { JSONObject(body) }.getOrElse {
            JSONObject().put("ok", code in 200..299).put("http_code", code).put("raw", body)
        }
    }

    private fun nowIso(): String {
        // Creates a new formatter on every call and fixes it to UTC with a literal Z, giving
        // timestamps such as 2024-01-01T00:00:00.000Z regardless of the device time zone.
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        return f.format(Date())
    }

    private fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // Formats each of the 32 digest bytes as two lowercase hex digits, giving a 64-character
        // string. Negative bytes are formatted as their unsigned value.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
