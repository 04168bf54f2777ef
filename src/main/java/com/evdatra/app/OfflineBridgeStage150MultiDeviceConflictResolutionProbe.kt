/*
 * Compares a local and a remote version of one record, classifies any conflict between them and
 * packages the result as a locked, report-only proof. `run` reads options, builds and hashes the
 * two payloads, picks a conflict type and hold policy, and then derives a proof hash and a
 * conflict key from that state. If asked, it posts the state to an endpoint through `postJson`. It
 * always saves the full result in `OfflineBridgeStore` under the conflict key before returning it.
 * `sha256` supplies every hash and key, and `nowIso` supplies the timestamp.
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

object OfflineBridgeStage150MultiDeviceConflictResolutionProbe {
    private const val STAGE = 150
    private const val STAGE_NAME = "OFFLINE_STAGE150_MULTI_DEVICE_CONFLICT_RESOLUTION_LOCKED_OFF"
    private const val PROOF_TYPE = "stage150_multi_device_conflict_resolution_locked_off"

    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Options that are null, blank or not valid JSON become an empty object, so every `opt*`
        // default below applies; for example, `"{bad"` yields scope `order` and revisions 2 and 1.
        val options = try { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) } catch (_: Throwable) { JSONObject() }
        val now = nowIso()
        val scope = options.optString("data_scope", "order")
        val recordKey = options.optString("record_key", "stage150_sample_record")
        val localDeviceId = options.optString("local_device_id", "local-device")
        val remoteDeviceId = options.optString("remote_device_id", "remote-device")
        // The two payloads always differ in their `source` field, so their hashes differ even when
        // every option matches; `same_hash` can only become true through
        // `force_duplicate_same_hash`.
        val localPayload = JSONObject().put("record_key", recordKey).put("source", "local_device").put("revision", options.optInt("local_revision", 2)).put("amount", options.optInt("local_amount", 100))
        val remotePayload = JSONObject().put("record_key", recordKey).put("source", "remote_device").put("revision", options.optInt("remote_revision", 1)).put("amount", options.optInt("remote_amount", 90))
        val forceSame = options.optBoolean("force_duplicate_same_hash", false)
        val localHash = sha256(localPayload.toString())
        val remoteHash = if (forceSame) localHash else sha256(remotePayload.toString())
        val sameHash = localHash == remoteHash
        // Branch order decides the type. A shared hash wins first. Then scope `trip` with a
        // non-blank `state_transition` gives `STATE_TRANSITION_DIVERGENCE`, and scope `driver`
        // with a non-blank `status_timestamp_divergence` gives `STATUS_TIMESTAMP_DIVERGENCE`. Any
        // other case, such as scope `order`, falls to `SAME_RECORD_DIFFERENT_PAYLOAD`.
        val conflictType = when {
            sameHash -> "DUPLICATE_PAYLOAD_SAME_HASH"
            scope == "trip" && options.optString("state_transition", "").isNotBlank() -> "STATE_TRANSITION_DIVERGENCE"
            scope == "driver" && options.optString("status_timestamp_divergence", "").isNotBlank() -> "STATUS_TIMESTAMP_DIVERGENCE"
            else -> "SAME_RECORD_DIFFERENT_PAYLOAD"
        }
        // The first `when` branch fires whenever the hashes match, so this equals `sameHash`; any
        // differing payload therefore needs user confirmation and a hold.
        val autoMergeAllowed = sameHash && conflictType == "DUPLICATE_PAYLOAD_SAME_HASH"
        val userConfirmationRequired = !autoMergeAllowed
        // Device ids enter the vector clock only as SHA-256 hashes, and the revisions are read
        // again with the same defaults the payloads used.
        val vectorClock = JSONObject()
            .put("scope", scope)
            .put("record_key", recordKey)
            .put("local_device_id_hash", sha256(localDeviceId))
            .put("remote_device_id_hash", sha256(remoteDeviceId))
            .put("local_revision", options.optInt("local_revision", 2))
            .put("remote_revision", options.optInt("remote_revision", 1))
            .put("base_payload_hash", options.optString("base_payload_hash", ""))
        val state = JSONObject()
            .put("scope", scope)
            .put("record_key", recordKey)
            .put("local_payload_hash", localHash)
            .put("remote_payload_hash", remoteHash)
            .put("same_hash", sameHash)
            .put("conflict_detected", !sameHash)
            .put("conflict_type", conflictType)
            .put("resolution_policy", if (autoMergeAllowed) "IDEMPOTENT_DEDUP_METADATA_ONLY_REPORT_ONLY" else "CONFLICT_HOLD_USER_CONFIRM_REPORT_ONLY")
            .put("suggested_winner", if (autoMergeAllowed) "DUPLICATE_METADATA_MERGE_REPORT_ONLY" else "HOLD")
            .put("hold_required", !autoMergeAllowed)
            .put("auto_merge_allowed", autoMergeAllowed)
            .put("server_overwrite_allowed", false)
            .put("user_confirmation_required", userConfirmationRequired)
            .put("admin_review_required", scope == "trip")
            .put("conflict_resolved", false)
            .put("vector_clock", vectorClock)
        // The hold blocker is added only for differing hashes, while the other three are always
        // present, so the list has three or four entries.
        val blockers = JSONArray()
        if (!sameHash) blockers.put("DIFFERENT_PAYLOAD_HASH_CONFLICT_HOLD")
        blockers.put("OWNER_GO_MISSING")
        blockers.put("REAL_ARM_TOKEN_MISSING")
        blockers.put("CANARY_PASS_NOT_VERIFIED")
        // The proof hash covers the stage, the whole state and the blockers, and the conflict key
        // is derived from it. Any change in options that alters the state therefore yields a new
        // storage key at the save below.
        val proofHash = sha256(JSONObject().put("stage", STAGE).put("state", state).put("blockers", blockers).put("runtime_state", "LOCKED/OFF").toString())
        val conflictKey = sha256("stage$STAGE|conflict|$recordKey|$proofHash")
        val postToServer = options.optBoolean("post_to_server", false)
        val endpoint = options.optString("endpoint", "")
        var serverResponse: JSONObject? = null
        var networkError: String? = null
        // A post is tried only when the flag is set and the endpoint is non-blank. A failure is
        // recorded as its message or class name, and the run still returns `ok` true and saves the
        // proof.
        if (postToServer && endpoint.isNotBlank()) {
            try {
                val body = JSONObject().put("stage", STAGE).put("stage_name", STAGE_NAME).put("conflict_state", state).put("conflict_key", conflictKey)
                serverResponse = postJson(endpoint, body)
            } catch (e: Throwable) {
                networkError = e.message ?: e.javaClass.simpleName
            }
        }
        // Most flags here are fixed constants; only the conflict fields, the server fields, the
        // vector key and `created_at` vary between runs.
        val out = JSONObject()
            .put("ok", true)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("stage_range", "STAGE137_TO_STAGE150")
            .put("system_package_name", "ob150_sys.zip")
            .put("app_package_name", "ob150_app.zip")
            .put("sql_cumulative_name", "ob150_cumulative.sql")
            .put("sql_file_count", 1)
            .put("app_version_code", 470)
            .put("app_version_name", "470.0-offline-stage150-multi-device-conflict-resolution-locked-off-r1")
            .put("app_db_version", 80)
            .put("runtime_state", "LOCKED/OFF")
            .put("multi_device_conflict_resolution_active", true)
            .put("vector_clock_ledger_active", true)
            .put("deterministic_conflict_hold_active", true)
            .put("duplicate_metadata_merge_rules_active", true)
            .put("server_overwrite_allowed", false)
            .put("auto_merge_allowed_default", false)
            .put("user_confirmation_required_default", true)
            .put("conflict_hold_queue_active", true)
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
            .put("conflict_key", conflictKey)
            .put("conflict_hash", proofHash)
            .put("vector_key", sha256("stage$STAGE|vector|$recordKey|$localDeviceId|$remoteDeviceId"))
            .put("conflict_state", state)
            .put("blockers", blockers)
            .put("server_post_attempted", postToServer && endpoint.isNotBlank())
            .put("server_post_ok", serverResponse?.optBoolean("ok", false) ?: false)
            .put("server_response", serverResponse ?: JSONObject().put("not_posted", true))
            .put("network_error", networkError)
            .put("safety_verdict", "MULTI_DEVICE_CONFLICT_RESOLUTION_REPORT_ONLY_PRODUCTION_REMAINS_BLOCKED")
            .put("created_at", now)
        // The record is stored before `local_proof_saved` and `local_proof_key` are added, so the
        // saved JSON lacks those two fields.
        store.saveRecord(PROOF_TYPE, conflictKey, out.toString(), 0, 1, 1)
        return out.put("local_proof_saved", true).put("local_proof_key", conflictKey)
    }

    /**
     * Sends the payload as UTF-8 JSON with 4.5-second connect and read timeouts and a stage
     * header, then turns the reply into a JSONObject whatever its status.
     */
    private fun postJson(endpointUrl: String, payload: JSONObject): JSONObject {
        val conn = (URL(endpointUrl).openConnection() as HttpURLConnection)
        conn.requestMethod = "POST"
        conn.connectTimeout = 4500
        conn.readTimeout = 4500
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("X-LK24H-Offline-Stage", STAGE.toString())
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(payload.toString()) }
        val code = conn.responseCode
        // Any failure while reading the response body falls back to an empty JSON object
        val body = try {
            // Non-2xx replies are read from the error stream. If that stream is null, `!!` throws
            // and the body becomes `{}`, which parses to an empty object, so `server_post_ok` ends
            // up false.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            BufferedReader(InputStreamReader(stream!!, Charsets.UTF_8)).use { it.readText() }
        } catch (_: Throwable) { "{}" }
        // A body that is not JSON is wrapped instead, with `ok` set from the status range; for
        // example, a 502 HTML page gives `ok` false, `http_code` 502 and the text under `raw`.
        return try { JSONObject(body) } catch (_: Throwable) { JSONObject().put("ok", code in 200..299).put("http_code", code).put("raw", body) }
    }

    private fun nowIso(): String {
        // A new formatter is built on each call, and the time is written in UTC with milliseconds
        // and a literal `Z`.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    private fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(input.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so every hash is 64 characters long.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
