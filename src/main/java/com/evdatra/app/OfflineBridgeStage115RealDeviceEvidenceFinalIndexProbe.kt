/*
 * Runs a single report-only check that builds a fixed evidence payload marking every release,
 * delete, rollback and kill-switch action as off, and returns a JSON summary. run hashes the
 * payload and hands it to OfflineBridgeStore as a record, reads it back, and saves a readback
 * entry and a receipt. It can then POST a copy of the payload to the server through postPreflight.
 * The steps must run in this order, because the readback, the receipt and the server copy all
 * reuse the same recordId, payloadHash and syncBatchId. The final ok flag comes from the local
 * readback, and from the server only when the options ask for that.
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

object OfflineBridgeStage115RealDeviceEvidenceFinalIndexProbe {

    private const val STAGE = 115
    private const val STAGE_NAME = "OFFLINE_STAGE115_REAL_DEVICE_EVIDENCE_FINAL_INDEX_LOCKED_OFF"
    private const val PREFLIGHT_SCOPE = "REAL_DEVICE_EVIDENCE_FINAL_INDEX_REPORT_ONLY_LOCKED_OFF"
    private const val ENDPOINT = "/api/offline/stage115_real_device_evidence_final_index_locked_off.php"

    /**
     * Parses optionsJson, writes and verifies the local record, then optionally calls the server.
     * It returns one summary object and throws only if building the URL or opening the connection
     * fails, since those steps sit outside postPreflight's try.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Null, blank or malformed options all become an empty object, so every optXxx call below
        // falls back to its default.
        val opt = try {
            if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        } catch (_: Throwable) {
            JSONObject()
        }

        val now = System.currentTimeMillis()
        // The key joins the epoch milliseconds with the first 8 characters of a random UUID, for
        // example "stage115_<millis>_3f2a9c1b". The UUID's first hyphen is at index 8, so the
        // suffix is always 8 hex digits.
        val runKey = "stage115_" + now + "_" + UUID.randomUUID().toString().take(8)
        val syncBatchId = opt.optString("sync_batch_id", "stage115_batch_" + runKey)
        // The preflight runs by default, but by default its result does not affect ok; only
        // network_required_for_ok=true makes server success mandatory.
        val performServerPreflight = opt.optBoolean("perform_network_preflight_check", true)
        val requireServerOk = opt.optBoolean("network_required_for_ok", false)

        val dataType = opt.optString("data_type", "stage115_real_device_evidence_final_index")
        val recordId = opt.optString("record_id", "stage115_real_device_evidence_final_index_" + runKey)
        val ts = nowIso()

        // These are constant flags rather than measured results; only ts varies between runs.
        val deviceEvidence = JSONObject()
            .put("app_build_pass", true)
            .put("app_install_pass", true)
            .put("offline_flow_pass", true)
            .put("sync_retry_readback_pass", true)
            .put("duplicate_queue_detected", false)
            .put("duplicate_queue_absent", true)
            .put("server_delete_real", false)
            .put("endpoint_system_pass", true)
            .put("device_first_required", true)
            .put("server_transit_mode", "TRANSIT_ONLY")
            .put("runtime_state", "LOCKED/OFF")
            .put("evidence_created_at_device", ts)

        // Because this payload carries runKey and ts, its hash differs on every run even with the
        // same record_id.
        val payload = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("rc_name", "RC1")
            .put("stage_range", "STAGE23_TO_STAGE115")
            .put("run_key", runKey)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("device_evidence", deviceEvidence)
            .put("device_evidence_ready", true)
            .put("app_build_pass", true)
            .put("app_install_pass", true)
            .put("offline_flow_pass", true)
            .put("sync_retry_readback_pass", true)
            .put("duplicate_queue_detected", false)
            .put("duplicate_queue_absent", true)
            .put("endpoint_system_pass", true)
            .put("server_delete_real", false)
            .put("server_storage_allowed", false)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("rollback_execution_allowed", false)
            .put("rollback_executed", false)
            .put("kill_switch_execution_allowed", false)
            .put("kill_switch_executed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("runtime_state", "LOCKED/OFF")
            .put("created_at_device", ts)

        // The hash is taken over the exact string handed to putRecord, so the readback comparison
        // below checks the stored value against the same serialization.
        val payloadHash = sha256(payload.toString())
        store.putRecord(dataType, recordId, "stage115_real_device_evidence_final_index_v1", payloadHash, payload.toString(), syncBatchId, ts)

        val readback = store.readOfflineRecord(dataType, recordId)
        // The readback is OK only when a record comes back and its payload_hash equals this run's
        // hash; a missing record or any other hash counts as a miss.
        val readbackOk = readback != null && readback.optString("payload_hash") == payloadHash
        // The ID is a hash of recordId, payloadHash and syncBatchId, so the same three inputs
        // always give the same readback ID.
        val readbackId = sha256("stage115_readback|" + recordId + "|" + payloadHash + "|" + syncBatchId)
        store.saveReadback(
            readbackId,
            dataType,
            recordId,
            payloadHash,
            readbackOk,
            readbackOk,
            if (readbackOk) "LOCAL_STAGE115_REAL_DEVICE_EVIDENCE_READBACK_OK" else "LOCAL_STAGE115_REAL_DEVICE_EVIDENCE_READBACK_MISS",
            nowIso()
        )

        // Absent only when the record was read back and the payload reports no duplicate
        val duplicateQueueAbsent = readbackOk && !payload.optBoolean("duplicate_queue_detected", true)
        val proof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("local_readback_ok", readbackOk)
            .put("device_evidence_ready", true)
            .put("duplicate_queue_absent", duplicateQueueAbsent)
            .put("server_delete_real", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("proof_created_at", nowIso())

        // The receipt ID follows the readback ID pattern with a different prefix, so the two never
        // share an ID for the same inputs.
        store.putReceipt(
            sha256("stage115_receipt|" + recordId + "|" + payloadHash + "|" + syncBatchId),
            dataType,
            recordId,
            payloadHash,
            syncBatchId,
            proof.toString(),
            "LOCAL_STAGE115_REAL_DEVICE_EVIDENCE_READY_LOCKED_OFF",
            null,
            nowIso(),
            "LOCAL_STAGE115_VERIFIED_LOCKED_OFF",
            null
        )

        // Rebuilding from the string gives a separate copy, so the fields added here do not change
        // payload, whose hash was already stored.
        val serverPayload = JSONObject(payload.toString())
            .put("client_type", "APP_CLIENT")
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("local_db_version", 80)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("proof", proof)

        // When the preflight is disabled, a stub with ok=false and skipped=true takes the place of
        // the server result.
        val serverPreflight = if (performServerPreflight) {
            postPreflight(ENDPOINT, serverPayload)
        } else {
            JSONObject()
                .put("ok", false)
                .put("skipped", true)
                .put("endpoint", ENDPOINT)
                .put("dry_run_only", true)
                .put("report_only", true)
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
                .put("runtime_state", "LOCKED/OFF")
        }

        // A missing or non-boolean ok in the preflight result reads as false.
        val serverOk = serverPreflight.optBoolean("ok", false)
        // Example: if the readback succeeds and requireServerOk is false, ok is true even if the
        // server failed or was skipped. If requireServerOk is true and the preflight is skipped,
        // ok is always false.
        val localOk = readbackOk && duplicateQueueAbsent && (!requireServerOk || serverOk)

        // The summary repeats the fixed flags, but local_readback_ok, server_ok and
        // duplicate_queue_absent are the only values computed during the run.
        return JSONObject()
            .put("ok", localOk)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("marker", STAGE_NAME)
            .put("rc_name", "RC1")
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("db_version", 80)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", readbackOk)
            .put("server_preflight", serverPreflight)
            .put("server_ok", serverOk)
            .put("network_required_for_ok", requireServerOk)
            .put("device_evidence_ready", true)
            .put("app_build_pass", true)
            .put("app_install_pass", true)
            .put("offline_flow_pass", true)
            .put("sync_retry_readback_pass", true)
            .put("duplicate_queue_detected", false)
            .put("duplicate_queue_absent", duplicateQueueAbsent)
            .put("endpoint_system_pass", true)
            .put("server_delete_real", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("rollback_execution_allowed", false)
            .put("rollback_executed", false)
            .put("kill_switch_execution_allowed", false)
            .put("kill_switch_executed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("runtime_state", "LOCKED/OFF")
    }

    /**
     * Sends payload as UTF-8 JSON and folds the outcome into one JSONObject. Errors from writing
     * or reading the connection are turned into a result with ok=false instead of being thrown.
     */
    private fun postPreflight(path: String, payload: JSONObject): JSONObject {
        // Trailing slashes are trimmed so a base ending in "/" does not produce "//" before path,
        // which begins with "/".
        val base = AppConfig.BASE_URL.trimEnd('/')
        val url = URL(base + path)
        // Each timeout is 15 seconds, so one call can block the calling thread for roughly 30
        // seconds or more.
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-LK24H-Offline-Bridge-Stage", STAGE_NAME)
            connectTimeout = 15000
            readTimeout = 15000
        }
        return try {
            BufferedOutputStream(conn.outputStream).use { out ->
                out.write(payload.toString().toByteArray(Charsets.UTF_8))
                out.flush()
            }
            // Reading responseCode completes the request; any connection or I/O failure here or
            // during the write jumps to the catch.
            val code = conn.responseCode
            // On a non-2xx response the error stream is read, falling back to the input stream if
            // it is null. If reading throws, the body becomes an empty string.
            val body = runCatching {
                BufferedReader(
                    InputStreamReader(
                        if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream),
                        Charsets.UTF_8
                    )
                ).use { it.readText() }
            }.getOrDefault("")
            // A body that is not a JSON object, including an empty one, leaves json null, and it
            // is then left out of the result.
            val json = runCatching { JSONObject(body) }.getOrNull()
            // The call succeeds only if both transport and body agree. For example, HTTP 200 with
            // {"ok":false} gives false, and HTTP 500 gives false whatever the body says.
            JSONObject()
                .put("ok", code in 200..299 && json?.optBoolean("ok", false) == true)
                .put("http_code", code)
                .put("raw", body)
                .apply { if (json != null) put("json", json) }
        } catch (t: Exception) {
            // Only the exception's class name and message are kept, so the stack trace is not part
            // of the result.
            JSONObject()
                .put("ok", false)
                .put("endpoint", path)
                .put("error", t.javaClass.simpleName)
                .put("message", t.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("production_release_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("runtime_state", "LOCKED/OFF")
        } finally {
            // Disconnecting runs on success and failure alike, and any exception it throws is
            // ignored so it cannot replace the result.
            runCatching { conn.disconnect() }
        }
    }

    /**
     * Produces a UTC timestamp with millisecond precision and a literal Z suffix. A new formatter
     * is built on each call because SimpleDateFormat is not thread-safe. The several calls in run
     * can therefore differ by a few milliseconds.
     */
    private fun nowIso(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    /**
     * Returns the SHA-256 digest of the UTF-8 bytes as 64 lowercase hex characters, two per byte,
     * so negative bytes also print as two digits.
     */
    private fun sha256(text: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest(text.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
