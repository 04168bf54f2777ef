/*
 * Runs a one-shot, report-only probe that records a fixed set of locked-off status flags on the
 * device and confirms they can be read back. run builds a payload, hashes its serialized text with
 * SHA-256, stores it through OfflineBridgeStore, reads it back to compare hashes, then saves a
 * readback entry and a receipt. That one hash ties the stored record, the readback operation key
 * and the receipt key together. Optionally, run POSTs a request built from the same data to a
 * server endpoint. It returns a summary JSON whose ok depends on the local readback and, only if
 * the caller asks, on the server answer.
 */
package com.evdatra.app

import android.content.Context
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONObject

object OfflineBridgeStage111PostCompletionCanarySmokeProbe {

    private const val STAGE = 111
    private const val STAGE_NAME = "OFFLINE_STAGE111_POST_COMPLETION_CANARY_SMOKE_LOCKED_OFF"
    private const val PREFLIGHT_SCOPE = "POST_COMPLETION_CANARY_SMOKE_REPORT_ONLY_LOCKED_OFF"
    /**
     * Only a path; postPreflight appends it to AppConfig.BASE_URL to form the full URL.
     */
    private const val ENDPOINT = "/api/offline/stage111_post_completion_canary_smoke_locked_off.php"

    /**
     * Every option falls back to its default, so an empty or absent options string runs the probe
     * with ok decided by the local readback alone. Network and store calls happen on the calling
     * thread, so the call can block for as long as the HTTP timeouts allow.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Malformed options text is treated as no options rather than thrown, so a bad caller
        // string still produces a run.
        val options = runCatching {
            if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        }.getOrDefault(JSONObject())

        val now = System.currentTimeMillis()
        // Shaped like "stage111_<epoch millis>_<first 8 UUID chars>", so each call gets a fresh
        // key. The default record id and sync batch id are built from it, which means repeated
        // runs create new records unless the caller passes record_id.
        val runKey = "stage111_${now}_${UUID.randomUUID().toString().take(8)}"
        val syncBatchId = options.optString("sync_batch_id", "stage111_batch_$runKey")
        // The network check defaults to on, while requiring it for ok defaults to off. By default
        // a failed or unreachable server therefore still leaves ok true when the local readback
        // matched.
        val performNetworkCheck = options.optBoolean("perform_network_preflight_check", true)
        val networkRequiredForOk = options.optBoolean("network_required_for_ok", false)

        val dataType = options.optString("data_type", "stage111_post_completion_canary_smoke_locked_off")
        val recordId = options.optString("record_id", "stage111_post_completion_canary_smoke_locked_off_$runKey")
        // A single timestamp is shared by the snapshot, the payload and the stored record. Later
        // nowIso calls read the clock again and can be slightly later.
        val createdAt = nowIso()

        // All values are constants except created_at_device. The snapshot is nested in both the
        // payload and the request, so any key changed here also changes payloadHash.
        val localSnapshot = JSONObject()
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("post_completion_canary_smoke_status", "POST_COMPLETION_CANARY_SMOKE_RECORDED_REPORT_ONLY_LOCKED_OFF")
            .put("app_version_code", 431)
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
            .put("stage111_post_completion_canary_smoke_locked_off", true)
            .put("post_completion_canary_smoke_ready", false)
            .put("post_completion_canary_smoke_recorded", true)
            .put("canary_readonly", true)
            .put("canary_start_allowed", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("created_at_device", createdAt)

        // The serialized text of this object is both what gets hashed and what gets stored.
        // Because it contains runKey and createdAt, payloadHash differs on every run unless those
        // inputs repeat.
        val payload = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("snapshot", localSnapshot)
            .put("post_completion_canary_smoke_ready", false)
            .put("post_completion_canary_smoke_recorded", true)
            .put("canary_readonly", true)
            .put("canary_start_allowed", false)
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
            .put("created_at_device", createdAt)

        // The same payload.toString() text is passed to putRecord below, so the hash kept with the
        // record matches the stored body.
        val payloadHash = sha256(payload.toString())

        // The record must be written before the readback below, which looks it up by the same
        // dataType and recordId.
        store.putRecord(
            dataType,
            recordId,
            "stage111_post_completion_canary_smoke_locked_off_v1",
            payloadHash,
            payload.toString(),
            syncBatchId,
            createdAt,
        )

        val localReadback = store.readOfflineRecord(dataType, recordId)
        // False when the store returns no row, or when the row's payload_hash differs from the
        // hash just computed.
        val localReadbackOk = localReadback != null && localReadback.optString("payload_hash") == payloadHash

        // Deterministic from record id, hash and batch id, so rerunning with identical inputs
        // gives the same key. The "stage111_readback" prefix keeps it distinct from the receipt
        // key built from the same three values.
        val operationKey = sha256("stage111_readback|$recordId|$payloadHash|$syncBatchId")
        // No server is contacted here, so localExists and hashMatched both carry the local
        // readback result.
        store.saveReadback(
            operationKey,
            dataType,
            recordId,
            payloadHash,
            localReadbackOk,
            localReadbackOk,
            if (localReadbackOk) "LOCAL_STAGE111_POST_COMPLETION_CANARY_SMOKE_OK" else "LOCAL_STAGE111_POST_COMPLETION_CANARY_SMOKE_MISS",
            nowIso(),
        )

        // The proof is stored with the receipt and also sent inside the request. It carries
        // local_readback_ok, so a failed readback stays visible there. proof_created_at comes from
        // a new clock read and can follow createdAt.
        val proof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", localReadbackOk)
            .put("post_completion_canary_smoke_ready", false)
            .put("post_completion_canary_smoke_recorded", true)
            .put("canary_readonly", true)
            .put("canary_start_allowed", false)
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

        // Uses the same inputs as operationKey but a different prefix, e.g.
        // "stage111_receipt|id|hash|batch" versus "stage111_readback|id|hash|batch", so the two
        // hashes differ.
        val receiptKey = sha256("stage111_receipt|$recordId|$payloadHash|$syncBatchId")
        // Written whether the readback succeeded or not; the outcome is recorded only through the
        // proof's local_readback_ok.
        store.putReceipt(
            receiptKey,
            dataType,
            recordId,
            payloadHash,
            syncBatchId,
            proof.toString(),
            "LOCAL_STAGE111_POST_COMPLETION_CANARY_SMOKE_PROOF_READY_LOCKED_OFF",
            null,
            nowIso(),
            "LOCAL_STAGE111_POST_COMPLETION_CANARY_SMOKE_VERIFIED_LOCKED_OFF",
            null,
        )

        // Used only when the network check runs. It nests the snapshot and the proof as objects,
        // and app_version and local_db_version repeat the literals used in the returned summary.
        val requestPayload = JSONObject()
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
            .put("snapshot", localSnapshot)
            .put("proof", proof)
            .put("post_completion_canary_smoke_ready", false)
            .put("post_completion_canary_smoke_recorded", true)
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

        // When the check is off, a stub with ok false and skipped true takes the place of a server
        // answer. Combined with network_required_for_ok true, this makes resultOk false whatever
        // the local readback gave.
        val serverPreflight = if (performNetworkCheck) {
            postPreflight(ENDPOINT, requestPayload)
        } else {
            JSONObject()
                .put("ok", false)
                .put("skipped", true)
                .put("endpoint", ENDPOINT)
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("post_completion_canary_smoke_recorded", false)
                .put("canary_readonly", true)
                .put("canary_start_allowed", false)
                .put("real_arm_token_issued", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("runtime_state", "LOCKED/OFF")
        }

        // A missing ok key, as in the exception result from postPreflight, counts as false.
        val serverOk = serverPreflight.optBoolean("ok", false)
        // Worked cases: local true and network not required gives true whatever the server said.
        // Local true, required, and server false gives false. Local false always gives false.
        val resultOk = localReadbackOk && (!networkRequiredForOk || serverOk)

        // The summary nests the full serverPreflight object, so callers can inspect http_code,
        // raw, json or error details next to the booleans.
        return JSONObject()
            .put("ok", resultOk)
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
            .put("local_readback_ok", localReadbackOk)
            .put("server_preflight", serverPreflight)
            .put("server_ok", serverOk)
            .put("network_required_for_ok", networkRequiredForOk)
            .put("post_completion_canary_smoke_ready", false)
            .put("post_completion_canary_smoke_recorded", true)
            .put("canary_readonly", true)
            .put("canary_start_allowed", false)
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
     * Never throws for network or HTTP failures. Every outcome becomes a JSONObject with an ok
     * flag, and a 2xx status alone is not enough for ok to be true.
     */
    private fun postPreflight(path: String, payload: JSONObject): JSONObject {
        // Trimming avoids a double slash: a base ending in "/" plus a path starting with "/" still
        // joins with a single separator.
        val url = AppConfig.BASE_URL.trimEnd('/') + path
        val connection = URL(url).openConnection() as HttpURLConnection

        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("X-LK24H-Offline-Bridge-Stage", STAGE_NAME)
        // Connect and read each allow 15 s, so a stalled server can hold the caller for about 30 s
        // plus the write time.
        connection.connectTimeout = 15000
        connection.readTimeout = 15000

        return try {
            // Writing the body opens the connection; any connect or write failure jumps to the
            // catch block.
            BufferedOutputStream(connection.outputStream).use { output ->
                output.write(payload.toString().toByteArray(Charsets.UTF_8))
                output.flush()
            }

            val statusCode = connection.responseCode
            val body = runCatching {
                // Error statuses read errorStream, falling back to inputStream when it is null.
                // HttpURLConnection can throw from inputStream on error statuses, and runCatching
                // turns any read failure into an empty body.
                val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream ?: connection.inputStream
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            }.getOrDefault("")

            // An empty or non-JSON body yields null, which later keeps ok false and leaves out the
            // json key.
            val json = runCatching { JSONObject(body) }.getOrNull()

            // Both must hold: a 2xx status and the server's own ok true. For example, 200 with
            // {"ok":false} gives false, and 500 with {"ok":true} also gives false.
            JSONObject()
                .put("ok", statusCode in 200..299 && json?.optBoolean("ok", false) == true)
                .put("http_code", statusCode)
                .put("raw", body)
                .apply {
                    // raw is always included, but the parsed json is added only when parsing
                    // succeeded.
                    if (json != null) put("json", json)
                }
        } catch (e: Exception) {
            // Network failures are reported in the result instead of thrown.
            JSONObject()
                .put("ok", false)
                .put("endpoint", path)
                .put("error", e.javaClass.simpleName)
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("production_release_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("runtime_state", "LOCKED/OFF")
        } finally {
            // Runs on both success and failure. runCatching stops a disconnect error from
            // replacing the result already computed.
            runCatching { connection.disconnect() }
        }
    }

    /**
     * Produces UTC time with millisecond precision and a literal Z suffix. A new formatter is
     * built per call because SimpleDateFormat instances are not thread-safe.
     */
    private fun nowIso(): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(Date())
    }

    /**
     * Returns 64 lowercase hex characters. "%02x" on a negative Byte prints its unsigned value, so
     * -1 becomes "ff" and 10 becomes "0a".
     */
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(value.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { byte -> "%02x".format(byte) }
    }
}
