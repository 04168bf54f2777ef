/*
 * Runs one report-only probe that records a fixed set of locked-off flags on the device and
 * optionally reports them to a server. The flow is: options, then run identifiers, then a snapshot
 * nested in a payload, then a SHA-256 hash of the serialized payload, then a store write and a
 * readback by data type and record id. After that it builds a readback row, a local proof, a
 * receipt and a preflight body, makes an optional POST, and returns a summary. That one payload
 * hash ties together the stored record, the readback and receipt keys, the proof and the server
 * body. The readback check only works because putRecord runs before readOfflineRecord.
 */
package com.evdatra.app

import android.content.Context
import java.io.BufferedOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONObject

/**
 * Holds no mutable state, so every run call builds fresh identifiers, hashes and JSON objects, and
 * concurrent calls share nothing but the constants.
 */
object OfflineBridgeStage113PostCompletionKillSwitchSmokeProbe {

    private const val STAGE = 113
    private const val STAGE_NAME = "OFFLINE_STAGE113_POST_COMPLETION_KILL_SWITCH_SMOKE_LOCKED_OFF"
    private const val PREFLIGHT_SCOPE = "POST_COMPLETION_KILL_SWITCH_SMOKE_REPORT_ONLY_LOCKED_OFF"
    /**
     * A path, not a full URL; postPreflight appends it to AppConfig.BASE_URL after trimming
     * trailing slashes from the base.
     */
    private const val ENDPOINT = "/api/offline/stage113_post_completion_kill_switch_smoke_locked_off.php"

    /**
     * Blocks the calling thread for the store calls and, when the network check is on, for up to
     * two 15-second waits. On the Android main thread the network attempt fails and is reported
     * through postPreflight's catch block rather than thrown.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Null, blank or malformed options all fall back to an empty object, so a string like
        // "{bad" gives the same defaults as passing nothing.
        val options = runCatching {
            if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        }.getOrDefault(JSONObject())

        val now = System.currentTimeMillis()
        // For a millisecond clock value T, the key is "stage113_T_" followed by the first 8
        // characters of a random UUID, which are the hex digits before its first hyphen. Two runs
        // in the same millisecond therefore still differ.
        val runKey = "stage113_${now}_${UUID.randomUUID().toString().take(8)}"
        // When the caller gives no batch id, it is derived from runKey, so each run gets its own
        // batch.
        val syncBatchId = options.optString("sync_batch_id", "stage113_batch_$runKey")

        // By default the server is contacted, but its answer does not affect the overall ok; see
        // the overallOk computation below.
        val performNetworkCheck = options.optBoolean("perform_network_preflight_check", true)
        val networkRequiredForOk = options.optBoolean("network_required_for_ok", false)

        val dataType = options.optString("data_type", "stage113_post_completion_kill_switch_smoke_locked_off")
        val recordId = options.optString("record_id", "stage113_post_completion_kill_switch_smoke_locked_off_$runKey")
        // This one timestamp is shared by the snapshot and the payload. The later nowIso calls for
        // the readback, proof and receipt each take their own, slightly later, time.
        val createdAtDevice = nowIso()

        // All values are constants except created_at_device, so two snapshots built in the same
        // millisecond are identical.
        val preflightSnapshot = JSONObject()
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("post_completion_kill_switch_smoke_status", "POST_COMPLETION_KILL_SWITCH_SMOKE_RECORDED_REPORT_ONLY_LOCKED_OFF")
            .put("app_version_code", 433)
            .put("local_db_version", 80)
            .put("offline_bridge_schema_marker", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("latest_stage_marker", STAGE_NAME)
            .put("stage93_final_installable_app_build_preflight_locked_off", true)
            .put("stage94_final_apk_aab_handoff_preflight_locked_off", true)
            .put("stage95_final_qa_acceptance_dossier_no_production_release", true)
            .put("stage96_final_owner_handoff_dossier_no_owner_go", true)
            .put("stage99_final_system_freeze_index_locked_off", true)
            .put("stage100_final_offline_bridge_completion_seal_locked_off", true)
            .put("stage101_post_completion_install_audit_locked_off", true)
            .put("stage103_post_completion_sync_loop_smoke_locked_off", true)
            .put("stage104_post_completion_offline_queue_smoke_locked_off", true)
            .put("stage105_post_completion_receipt_readback_smoke_locked_off", true)
            .put("stage106_post_completion_server_transit_smoke_locked_off", true)
            .put("stage113_post_completion_kill_switch_smoke_locked_off", true)
            .put("post_completion_kill_switch_smoke_ready", false)
            .put("post_completion_kill_switch_smoke_recorded", true)
            .put("kill_switch_smoke_readonly", true)
            .put("kill_switch_smoke_execution_allowed", false)
            .put("real_arm_token_issued", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("created_at_device", createdAtDevice)

        // The snapshot is nested here, and id, run_key and created_at_device change per run, so
        // payloadHash differs on every run.
        val sourcePayload = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("snapshot", preflightSnapshot)
            .put("post_completion_kill_switch_smoke_ready", false)
            .put("post_completion_kill_switch_smoke_recorded", true)
            .put("kill_switch_smoke_readonly", true)
            .put("kill_switch_smoke_execution_allowed", false)
            .put("real_arm_token_issued", false)
            .put("real_arm_token_issued", false)
            .put("device_first_required", true)
            .put("server_transit_mode", "TRANSIT_ONLY")
            .put("server_storage_allowed", false)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("server_business_mutation_allowed", false)
            .put("business_write_allowed", false)
            .put("production_delete_allowed", false)
            .put("rollback_execution_allowed", false)
            .put("rollback_executed", false)
            .put("kill_switch_execution_allowed", false)
            .put("kill_switch_executed", false)
            .put("dual_control_satisfied", false)
            .put("real_arm_token_requested", false)
            .put("real_arm_token_issued", false)
            .put("owner_go_ready", false)
            .put("owner_go", false)
            .put("real_canary_requested", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("production_release_requested", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("runtime_state", "LOCKED/OFF")
            .put("created_at_device", createdAtDevice)

        // The same string is both hashed and stored, so the stored payload_hash matches the stored
        // JSON text exactly.
        val payloadJson = sourcePayload.toString()
        val payloadHash = sha256(payloadJson)

        // Must come before readOfflineRecord below; the readback only proves anything if it reads
        // what this call wrote.
        store.putRecord(
            dataType,
            recordId,
            "stage113_post_completion_kill_switch_smoke_locked_off_v1",
            payloadHash,
            payloadJson,
            syncBatchId,
            createdAtDevice
        )

        val localRecord = store.readOfflineRecord(dataType, recordId)
        // False both when no record comes back and when the stored payload_hash differs from the
        // hash computed here.
        val localOk = localRecord != null && localRecord.optString("payload_hash") == payloadHash

        // Deterministic: the same record id, hash and batch id always give the same 64-character
        // key. The prefix keeps it distinct from receiptKey, which is built from the same three
        // values.
        val readbackKey = sha256("stage113_readback|$recordId|$payloadHash|$syncBatchId")
        // localExists and hashMatched both take localOk, so a record found with a different hash is
        // saved as not existing.
        store.saveReadback(
            readbackKey,
            dataType,
            recordId,
            payloadHash,
            localOk,
            localOk,
            if (localOk) "LOCAL_STAGE113_POST_COMPLETION_KILL_SWITCH_SMOKE_OK" else "LOCAL_STAGE113_POST_COMPLETION_KILL_SWITCH_SMOKE_MISS",
            nowIso()
        )

        // Repeats the identifiers and the readback result so the proof can be checked without the
        // payload. proof_created_at is taken after the readback, so it is never earlier than
        // createdAtDevice.
        val localProof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", localOk)
            .put("post_completion_kill_switch_smoke_ready", false)
            .put("post_completion_kill_switch_smoke_recorded", true)
            .put("kill_switch_smoke_readonly", true)
            .put("kill_switch_smoke_execution_allowed", false)
            .put("real_arm_token_issued", false)
            .put("real_arm_token_issued", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("proof_created_at", nowIso())

        // Differs from readbackKey only in its "stage113_receipt" prefix, so the two keys never
        // collide for one record.
        val receiptKey = sha256("stage113_receipt|$recordId|$payloadHash|$syncBatchId")
        // proofJson carries the serialized local proof, and serverResponse stays null because
        // no server reply is involved at this step.
        store.putReceipt(
            receiptKey,
            dataType,
            recordId,
            payloadHash,
            syncBatchId,
            localProof.toString(),
            "LOCAL_STAGE113_POST_COMPLETION_KILL_SWITCH_SMOKE_PROOF_READY_LOCKED_OFF",
            null,
            nowIso(),
            "LOCAL_STAGE113_POST_COMPLETION_KILL_SWITCH_SMOKE_VERIFIED_LOCKED_OFF",
            null
        )

        // Sends the snapshot and the proof as nested objects, along with the same hash and batch
        // id that the receipt stores, so the server can match them to the local rows.
        val preflightBody = JSONObject()
            .put("client_type", "APP_CLIENT")
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("local_db_version", 80)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("data_type", dataType)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("snapshot", preflightSnapshot)
            .put("proof", localProof)
            .put("post_completion_kill_switch_smoke_ready", false)
            .put("post_completion_kill_switch_smoke_recorded", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("server_business_mutation_allowed", false)
            .put("business_write_allowed", false)
            .put("production_delete_allowed", false)
            .put("rollback_execution_allowed", false)
            .put("rollback_executed", false)
            .put("kill_switch_execution_allowed", false)
            .put("kill_switch_executed", false)
            .put("dual_control_satisfied", false)
            .put("real_arm_token_requested", false)
            .put("real_arm_token_issued", false)
            .put("owner_go_ready", false)
            .put("owner_go", false)
            .put("real_canary_requested", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("production_release_requested", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("runtime_state", "LOCKED/OFF")

        // When the check is disabled, no connection is opened and a synthetic result is used. Its
        // ok is false, so serverOk is false on this path.
        val serverPreflight = if (performNetworkCheck) {
            postPreflight(ENDPOINT, preflightBody)
        } else {
            JSONObject()
                .put("ok", false)
                .put("skipped", true)
                .put("endpoint", ENDPOINT)
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("post_completion_kill_switch_smoke_recorded", false)
                .put("kill_switch_smoke_readonly", true)
                .put("kill_switch_smoke_execution_allowed", false)
                .put("real_arm_token_issued", false)
                .put("real_arm_token_issued", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("runtime_state", "LOCKED/OFF")
        }

        val serverOk = serverPreflight.optBoolean("ok", false)
        // Local readback must pass in all cases. For example, localOk true with
        // networkRequiredForOk false gives true even if the server is down; with
        // networkRequiredForOk true and a failed POST it gives false; localOk false always gives
        // false.
        val overallOk = localOk && (!networkRequiredForOk || serverOk)

        // The server result is embedded whole, so a caller can read http_code, raw and error
        // details from server_preflight.
        return JSONObject()
            .put("ok", overallOk)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("marker", STAGE_NAME)
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("db_version", 80)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", localOk)
            .put("server_preflight", serverPreflight)
            .put("server_ok", serverOk)
            .put("network_required_for_ok", networkRequiredForOk)
            .put("post_completion_kill_switch_smoke_ready", false)
            .put("post_completion_kill_switch_smoke_recorded", true)
            .put("kill_switch_smoke_readonly", true)
            .put("kill_switch_smoke_execution_allowed", false)
            .put("real_arm_token_issued", false)
            .put("real_arm_token_issued", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("runtime_state", "LOCKED/OFF")
    }

    /**
     * Returns a JSON result in every case instead of throwing: response failures are folded into
     * ok false, and any exception becomes an error object.
     */
    private fun postPreflight(path: String, body: JSONObject): JSONObject {
        // Trimming stops a base that ends in "/" from producing a double slash, because ENDPOINT
        // itself starts with "/".
        val base = AppConfig.BASE_URL.trimEnd('/')
        val url = URL(base + path)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("X-LK24H-Offline-Bridge-Stage", STAGE_NAME)
        // Each limit is 15000 ms, so a stalled server costs at most about 15 s to connect plus 15
        // s per read.
        connection.connectTimeout = 15000
        connection.readTimeout = 15000

        return try {
            // The use block closes the stream before responseCode is read; the body is sent as
            // UTF-8 bytes to match the declared charset.
            BufferedOutputStream(connection.outputStream).use { output ->
                output.write(body.toString().toByteArray(Charsets.UTF_8))
                output.flush()
            }

            // Waits for the status line, and throws into the catch block if the connection fails.
            val code = connection.responseCode
            val text = runCatching {
                // For non-2xx codes the error stream is tried first. If it is null the input
                // stream is used, which can itself throw; runCatching then turns the body into "".
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream ?: connection.inputStream
                stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            }.getOrDefault("")

            // An empty or non-JSON body gives null here, which makes ok false below and leaves out
            // the "json" key.
            val parsed = runCatching { JSONObject(text) }.getOrNull()

            // Both the HTTP status and the server's own flag must agree. For example, 200 with
            // {"ok":true} gives true, 200 with {"ok":false} gives false, and 500 gives false
            // whatever the body says.
            JSONObject()
                .put("ok", code in 200..299 && parsed?.optBoolean("ok", false) == true)
                .put("http_code", code)
                .put("raw", text)
                .also { result ->
                    if (parsed != null) {
                        result.put("json", parsed)
                    }
                }
        } catch (error: Exception) {
            // Catches malformed URLs, timeouts, refused connections and main-thread network errors
            // alike, reporting only the exception's class name and message.
            JSONObject()
                .put("ok", false)
                .put("endpoint", path)
                .put("error", error.javaClass.simpleName)
                .put("message", error.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("production_release_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("runtime_state", "LOCKED/OFF")
        } finally {
            // Runs on both the success and the failure path. It is wrapped so a failure here
            // cannot replace the result already being returned.
            runCatching { connection.disconnect() }
        }
    }

    /**
     * Produces 64 lowercase hex characters; "%02x" formats a negative byte such as -1 as "ff" and
     * pads small values, for example 10 becomes "0a".
     */
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { byte -> "%02x".format(byte) }
    }

    private fun nowIso(): String {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII, and the literal 'Z' is only correct because the zone
        // is set to UTC on the next line.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }
}
