/*
 * Builds a stage 144 report in which the owner go-ahead for a canary arm token is checked but
 * never granted, and no token is issued. run parses the caller's options and checks the
 * owner-confirmation fields. It combines the result with a fixed list of prerequisite evidence and
 * hashes that pair into the packet hash, from which the record key and a token fingerprint are
 * derived. It can then POST a payload to a server. It merges the outcome into a larger report of
 * mostly fixed flags, saves that report through OfflineBridgeStore under the packet key and
 * returns it. The object holds no state between calls; each run rebuilds everything.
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

/**
 * Stateless entry point; each call to run does the whole flow of parsing, hashing, optional POST,
 * local save and return.
 */
object OfflineBridgeStage144OwnerGoCanaryArmTokenProbe {
    /**
     * Sent both as the payload's stage field and as the X-LK24H-Offline-Stage request header in
     * postJson.
     */
    private const val STAGE = 144
    private const val STAGE_NAME = "OFFLINE_STAGE144_OWNER_GO_CANARY_ARM_TOKEN_LOCKED_OFF"
    private const val PROOF_TYPE = "stage144_owner_go_canary_arm_token_locked_off"
    /**
     * Compared with owner_confirmation_phrase by exact, case-sensitive string equality with no
     * trimming, so a trailing space already counts as invalid.
     */
    private const val OWNER_REQUIRED_PHRASE = "LK24H_OWNER_APPROVE_STAGE144_CANARY_ARM_TOKEN"

    /**
     * Returns the same report that was saved, plus the two local_proof fields. Network failures
     * are caught here, but any exception thrown by the store constructor or saveRecord leaves run.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        val now = nowIso()
        // Malformed JSON is treated like absent options, so the run still completes, with all
        // three owner issues reported and no server post.
        val options = try {
            if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        } catch (_: Throwable) {
            JSONObject()
        }
        val ownerConfirmation = assessOwnerConfirmation(options)
        // The evidence list is constant, so packetHash changes only when the owner-confirmation
        // object changes.
        val prerequisites = prerequisiteEvidence()
        // The hash covers only the confirmation and the prerequisites, not the timestamp. Calling
        // twice with identical options therefore gives the same packetHash, packetKey and
        // fingerprint.
        val packetHash = sha256(
            JSONObject()
                .put("confirmation", ownerConfirmation)
                .put("prerequisites", prerequisites)
                .toString()
        )
        // Used twice: as the key for the saved record and as local_proof_key in the returned
        // report.
        val packetKey = sha256(
            "stage144|owner_go_packet|${packetHash}|locked_off"
        )
        // Derived only from a fixed string and packetHash; no token value exists behind it.
        val tokenFingerprint = sha256(
            "stage144|token_not_issued|canary_only|${packetHash}"
        )

        // The body sent to the server. It is a subset of the report and has no created_at, so
        // identical options post an identical body.
        val payload = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE23_TO_STAGE144")
            .put("system_package_name", "ob144_sys.zip")
            .put("app_package_name", "ob144_app.zip")
            .put("sql_cumulative_name", "ob144_cumulative.sql")
            .put("sql_file_count", 1)
            .put("baseline_stage", 143)
            .put("app_version_code", 464)
            .put("app_version_name", "464.0-offline-stage144-owner-go-canary-arm-token-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("owner_confirmation", ownerConfirmation)
            .put("prerequisites", prerequisites)
            .put("packet_hash", packetHash)
            .put("packet_key", packetKey)
            .put(
                "client_claims",
                JSONObject()
                    .put("owner_go_packet_ready", true)
                    .put("owner_go", false)
                    .put("real_arm_token_issued", false)
                    .put("canary_scope_only", true)
                    .put("full_production_allowed", false)
                    .put("actual_delete", false)
                    .put("server_delete_allowed", false)
                    .put("data_lfr_purge_allowed", false)
            )

        // Off unless the caller passes post_to_server true, so by default run makes no network
        // call.
        val postToServer = options.optBoolean("post_to_server", false)
        // The default applies only when endpoint_url is missing. The trimEnd runs on a constant,
        // so the default always joins with a single slash.
        val endpointUrl = options.optString(
            "endpoint_url",
            "https://app-server.example".trimEnd('/') +
                "/api/offline/stage144_owner_go_canary_arm_token_locked_off.php"
        )
        var serverResponse: JSONObject? = null
        var networkError: String? = null
        if (postToServer) {
            try {
                serverResponse = postJson(endpointUrl, payload)
            } catch (t: Throwable) {
                // t.message may be null, so the exception class name stands in. With no error,
                // network_error is absent from the report.
                networkError = t.message ?: t.javaClass.name
            }
        }

        // Assembled whether or not the post ran or failed. Everything except the confirmation,
        // hashes, post outcome and timestamp is a literal.
        val report = JSONObject()
            .put("ok", true)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE23_TO_STAGE144")
            .put("system_package_name", "ob144_sys.zip")
            .put("app_package_name", "ob144_app.zip")
            .put("sql_cumulative_name", "ob144_cumulative.sql")
            .put("sql_file_count", 1)
            .put("baseline_stage", 143)
            .put("app_version_code", 464)
            .put("app_version_name", "464.0-offline-stage144-owner-go-canary-arm-token-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("owner_go_packet_ready", true)
            .put("owner_confirmation_required", true)
            .put("owner_confirmation", ownerConfirmation)
            .put("prerequisites", prerequisites)
            .put("owner_go", false)
            .put("owner_go_verified", false)
            .put("canary_scope_only", true)
            .put("canary_arm_token_ready", true)
            .put("arm_token_one_time", true)
            .put("arm_token_scope", "CANARY_ONLY")
            .put("arm_token_status", "NOT_ISSUED_OWNER_CONFIRMATION_REQUIRED")
            .put("real_arm_token_issued", false)
            .put("arm_token_fingerprint", tokenFingerprint)
            .put("packet_hash", packetHash)
            .put("packet_key", packetKey)
            .put("server_post_attempted", postToServer)
            .put("server_post_ok", serverResponse?.optBoolean("ok", false) ?: false)
            .put(
                "server_response",
                serverResponse ?: JSONObject()
                    .put("not_posted", true)
                    .put("reason", if (postToServer) "post_failed" else "post_to_server_false")
            )
            .put("network_error", networkError)
            .put("rollback_ready", true)
            .put("kill_switch_ready", true)
            .put("controlled_canary_started", false)
            .put("full_production_allowed", false)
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
            .put("rows_selected", prerequisites.length())
            .put("rows_mutated", 0)
            .put("rows_purged", 0)
            .put("open_blocker_count", 9)
            .put("cleared_blocker_count", 7)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("safety_verdict", "OWNER_CONFIRMATION_REQUIRED_LOCKED_OFF")
            .put("owner_required_phrase", OWNER_REQUIRED_PHRASE)
            .put("created_at", now)

        // Saved before the local_proof fields are added, so the stored copy lacks them. The save
        // happens whatever the post outcome was.
        store.saveRecord(PROOF_TYPE, packetKey, report.toString(), 0, 1, 1)
        // put returns the same object, so the caller gets the saved report with two extra keys.
        return report.put("local_proof_saved", true).put("local_proof_key", packetKey)
    }

    /**
     * Collects one issue per failed check, from none to three. For example, explicit confirmation
     * true and owner_id "x" with no phrase gives the single issue
     * OWNER_REQUIRED_PHRASE_MISSING_OR_INVALID.
     */
    private fun assessOwnerConfirmation(options: JSONObject): JSONObject {
        val hasExplicit = options.optBoolean("owner_explicit_confirmation", false)
        val phrase = options.optString("owner_confirmation_phrase", "")
        val ownerId = options.optString("owner_id", "")
        val blockers = JSONArray()
        if (!hasExplicit) blockers.put("OWNER_EXPLICIT_CONFIRMATION_MISSING")
        if (phrase != OWNER_REQUIRED_PHRASE) blockers.put("OWNER_REQUIRED_PHRASE_MISSING_OR_INVALID")
        // isBlank means an owner_id of only whitespace counts as missing.
        if (ownerId.isBlank()) blockers.put("OWNER_ID_MISSING")
        // owner_confirmed is hard-coded false, so even input that passes all three checks does not
        // confirm the owner.
        return JSONObject()
            .put("owner_id", ownerId)
            .put("owner_explicit_confirmation", hasExplicit)
            .put("owner_phrase_ok", phrase == OWNER_REQUIRED_PHRASE)
            .put("owner_present", ownerId.isNotBlank())
            .put("owner_confirmed", false)
            .put("issues", blockers)
    }

    /**
     * Nine fixed entries. Stage 143 appears three times and only stage_key tells those entries
     * apart, so code looking entries up by stage alone would find three matches.
     */
    private fun prerequisiteEvidence(): JSONArray {
        return JSONArray()
            .put(
                JSONObject()
                    .put("stage", 137)
                    .put("stage_key", "FULL_AUTOMATION_TRACK_START")
                    .put("evidence_status", "PASS_BASELINE_RETAINED")
                    .put("required", true)
            )
            .put(
                JSONObject()
                    .put("stage", 138)
                    .put("stage_key", "REAL_DEVICE_OFFLINE_CERTIFICATION_HARNESS")
                    .put("evidence_status", "PASS_BASELINE_RETAINED")
                    .put("required", true)
            )
            .put(
                JSONObject()
                    .put("stage", 139)
                    .put("stage_key", "AUTOMATED_SYNC_SHADOW_MODE")
                    .put("evidence_status", "PASS_BASELINE_RETAINED")
                    .put("required", true)
            )
            .put(
                JSONObject()
                    .put("stage", 140)
                    .put("stage_key", "POLICY_ENGINE_AUTOMATION")
                    .put("evidence_status", "PASS_BASELINE_RETAINED")
                    .put("required", true)
            )
            .put(
                JSONObject()
                    .put("stage", 141)
                    .put("stage_key", "DATA_LFR_AUTOMATION_CONTRACT")
                    .put("evidence_status", "PASS_BASELINE_RETAINED")
                    .put("required", true)
            )
            .put(
                JSONObject()
                    .put("stage", 142)
                    .put("stage_key", "SELF_HEALING_RETRY_AUTOMATION")
                    .put("evidence_status", "PASS_BASELINE_RETAINED")
                    .put("required", true)
            )
            .put(
                JSONObject()
                    .put("stage", 143)
                    .put("stage_key", "ROLLBACK_KILL_SWITCH_LIVE_PROOF")
                    .put("evidence_status", "PASS_BASELINE_RETAINED")
                    .put("required", true)
            )
            .put(
                JSONObject()
                    .put("stage", 143)
                    .put("stage_key", "ROLLBACK_READY")
                    .put("evidence_status", "READY")
                    .put("required", true)
            )
            .put(
                JSONObject()
                    .put("stage", 143)
                    .put("stage_key", "KILL_SWITCH_READY")
                    .put("evidence_status", "READY")
                    .put("required", true)
            )
    }

    /**
     * Exceptions from opening, writing or reading the status are not caught here; they reach run,
     * which records them as network_error.
     */
    private fun postJson(endpointUrl: String, payload: JSONObject): JSONObject {
        val conn = URL(endpointUrl).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        // Both limits are in milliseconds, so a stalled connect or read fails after about 4.5
        // seconds each.
        conn.connectTimeout = 4500
        conn.readTimeout = 4500
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("X-LK24H-Offline-Stage", STAGE.toString())
        // The writer is closed before responseCode is read, so the full body is flushed before the
        // status is awaited.
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { writer ->
            writer.write(payload.toString())
        }
        val code = conn.responseCode
        // Unreadable response bodies fall back to an empty JSON object.
        val body = try {
            // errorStream can be null for a non-2xx reply. The !! then throws inside this try, and
            // the body becomes "{}".
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            BufferedReader(InputStreamReader(stream!!, Charsets.UTF_8)).use { reader ->
                reader.readText()
            }
        } catch (_: Throwable) {
            "{}"
        }
        // A body that is not a JSON object, such as plain text or a JSON array, is wrapped
        // instead. Its ok value then comes from the status code alone.
        return try {
            JSONObject(body)
        } catch (_: Throwable) {
            JSONObject().put("ok", code in 200..299).put("http_code", code).put("raw", body)
        }
    }

    /**
     * A fresh formatter per call avoids sharing SimpleDateFormat across threads. Setting UTC makes
     * the literal Z suffix accurate.
     */
    private fun nowIso(): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(Date())
    }

    /**
     * Produces 64 lowercase hex characters. %02x on a negative Byte formats it as unsigned, so the
     * byte -1 becomes ff.
     */
    private fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
