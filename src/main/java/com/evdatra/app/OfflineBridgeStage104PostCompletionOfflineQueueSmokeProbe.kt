/*
 * Runs one local smoke test of the offline queue and can optionally report it to the server. It
 * writes a flag-heavy JSON record through OfflineBridgeStore, reads it back and checks the stored
 * hash, then saves a readback entry and a receipt derived from that hash. After that it may POST a
 * summary to a fixed endpoint. Every step shares the run key, record id, payload hash and sync
 * batch id built at the start, so they have to be computed before the store calls. The returned
 * JSON merges the local result and the server result into one "ok" value.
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
 * Stateless singleton: every call to run builds its own identifiers, timestamps and HTTP
 * connection, so runs share nothing except the persistent store.
 */
object OfflineBridgeStage104PostCompletionOfflineQueueSmokeProbe {
    private const val STAGE = 104
    private const val STAGE_NAME = "OFFLINE_STAGE104_POST_COMPLETION_OFFLINE_QUEUE_SMOKE_LOCKED_OFF"
    private const val PREFLIGHT_SCOPE = "POST_COMPLETION_OFFLINE_QUEUE_SMOKE_REPORT_ONLY_LOCKED_OFF"
    /**
     * Relative path that postPreflight joins onto AppConfig.BASE_URL; it must begin with a slash
     * because the base URL has its trailing slashes stripped.
     */
    private const val ENDPOINT = "/api/offline/stage104_post_completion_offline_queue_smoke_locked_off.php"

    /**
     * Performs the write, readback, receipt and optional network steps in that order and returns a
     * summary. The receipt and the server payload both embed values that only exist after the
     * record is written and hashed.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Null, blank or malformed options all become an empty object, so every option below falls
        // back to its default and bad input never aborts the run.
        val options = runCatching {
            if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        }.getOrElse { JSONObject() }

        val now = System.currentTimeMillis()
        val randomId = UUID.randomUUID().toString()
        // Example: at millis 1000 with a UUID starting "a1b2c3d4-…", the key is
        // "stage104_1000_a1b2c3d4", and it feeds the default batch id and record id.
        val runKey = "stage104_${now}_${randomId.take(8)}"
        val syncBatchId = options.optString("sync_batch_id", "stage104_batch_$runKey")
        val doNetworkPreflight = options.optBoolean("perform_network_preflight_check", true)
        // Defaults to false, so a skipped or failed server call does not by itself make the
        // overall result fail.
        val networkRequired = options.optBoolean("network_required_for_ok", false)
        val dataType = options.optString("data_type", "stage104_post_completion_offline_queue_smoke_locked_off")
        val businessRecordId = options.optString("record_id", "stage104_post_completion_offline_queue_smoke_locked_off_$runKey")
        val createdAt = nowIso()

        // Status flags and device metadata, nested unchanged in both the stored payload and the
        // server payload.
        val snapshot = JSONObject()
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("post_completion_offline_queue_smoke_status", "POST_COMPLETION_OFFLINE_QUEUE_SMOKE_RECORDED_REPORT_ONLY_LOCKED_OFF")
            .put("app_version_code", 424)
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
            .put("post_completion_offline_queue_smoke_ready", false)
            .put("post_completion_offline_queue_smoke_recorded", true)
            .put("owner_go", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("created_at_device", createdAt)

        // This is the record body that gets stored. It includes runKey and createdAt, so the hash
        // below differs on every run even when the options are the same.
        val payload = JSONObject()
            .put("id", businessRecordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("snapshot", snapshot)
            .put("post_completion_offline_queue_smoke_ready", false)
            .put("post_completion_offline_queue_smoke_recorded", true)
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

        val payloadText = payload.toString()
        // The hash covers this exact serialized text, and the readback check, the readback key,
        // the receipt key and the proof all depend on it.
        val payloadHash = sha256(payloadText)

        // Stores the payload under dataType and businessRecordId along with a fixed schema tag,
        // the hash, the batch id and the creation time.
        store.putRecord(
            dataType,
            businessRecordId,
            "stage104_post_completion_offline_queue_smoke_locked_off_v1",
            payloadHash,
            payload.toString(),
            syncBatchId,
            createdAt
        )

        val localReadback = store.readOfflineRecord(dataType, businessRecordId)
        // Passes only if a record comes back and its stored payload_hash equals the hash just
        // computed. A missing record, or one that holds a different hash, gives false.
        val localReadbackOk = localReadback != null && localReadback.optString("payload_hash") == payloadHash
        // Deterministic key built from the record id, hash and batch id, so repeating the same
        // triple always produces the same readback key.
        val readbackKey = sha256("stage104_readback|$businessRecordId|$payloadHash|$syncBatchId")
        // The readback outcome is recorded whether it passed or failed, and the status string
        // names which.
        store.saveReadback(
            readbackKey,
            dataType,
            businessRecordId,
            payloadHash,
            localReadbackOk,
            localReadbackOk,
            if (localReadbackOk) "LOCAL_STAGE104_POST_COMPLETION_OFFLINE_QUEUE_SMOKE_OK" else "LOCAL_STAGE104_POST_COMPLETION_OFFLINE_QUEUE_SMOKE_MISS",
            nowIso()
        )

        // Compact evidence of this run, stored as receipt text and also sent to the server. It
        // carries the local readback result but none of the server's answer.
        val proof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("record_id", businessRecordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", localReadbackOk)
            .put("post_completion_offline_queue_smoke_ready", false)
            .put("post_completion_offline_queue_smoke_recorded", true)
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

        // Uses the same inputs as the readback key with a different prefix, so the two keys never
        // collide for a given record.
        val receiptKey = sha256("stage104_receipt|$businessRecordId|$payloadHash|$syncBatchId")
        store.putReceipt(
            receiptKey,
            dataType,
            businessRecordId,
            payloadHash,
            syncBatchId,
            proof.toString(),
            "LOCAL_STAGE104_POST_COMPLETION_OFFLINE_QUEUE_SMOKE_PROOF_READY_LOCKED_OFF",
            null,
            nowIso(),
            "LOCAL_STAGE104_POST_COMPLETION_OFFLINE_QUEUE_SMOKE_VERIFIED_LOCKED_OFF",
            null
        )

        // Wraps the snapshot and proof together with client and version identifiers and the data
        // type, which the stored payload does not include.
        val serverPayload = JSONObject()
            .put("client_type", "APP_CLIENT")
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("local_db_version", 80)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("data_type", dataType)
            .put("record_id", businessRecordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("snapshot", snapshot)
            .put("proof", proof)
            .put("post_completion_offline_queue_smoke_ready", false)
            .put("post_completion_offline_queue_smoke_recorded", true)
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

        // When the preflight is disabled, a placeholder with ok=false and skipped=true stands in
        // for the server result, so the report always has a server_preflight object.
        val serverResult = if (doNetworkPreflight) {
            postPreflight(ENDPOINT, serverPayload)
        } else {
            JSONObject()
                .put("ok", false)
                .put("skipped", true)
                .put("endpoint", ENDPOINT)
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("post_completion_offline_queue_smoke_recorded", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("runtime_state", "LOCKED/OFF")
        }

        val serverOk = serverResult.optBoolean("ok", false)
        // Example: a readback that passes with a skipped server call gives ok=true unless
        // network_required_for_ok is true, in which case ok=false. A readback that fails always
        // gives ok=false.
        val ok = localReadbackOk && (!networkRequired || serverOk)

        // The server result is embedded whole under server_preflight, so callers can see the HTTP
        // code, the raw body or the exception details.
        return JSONObject()
            .put("ok", ok)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("marker", STAGE_NAME)
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("db_version", 80)
            .put("run_key", runKey)
            .put("record_id", businessRecordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", localReadbackOk)
            .put("server_preflight", serverResult)
            .put("server_ok", serverOk)
            .put("network_required_for_ok", networkRequired)
            .put("post_completion_offline_queue_smoke_ready", false)
            .put("post_completion_offline_queue_smoke_recorded", true)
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
     * Sends the payload as a UTF-8 JSON POST and turns the outcome into a JSON result. Exceptions
     * thrown inside the try block become an ok=false object and are not rethrown.
     */
    private fun postPreflight(endpoint: String, payload: JSONObject): JSONObject {
        val base = AppConfig.BASE_URL.trimEnd('/')
        val url = URL(base + endpoint)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-LK24H-Offline-Bridge-Stage", STAGE_NAME)
            // Both timeouts are 15 seconds, so an unresponsive server can hold the caller for up
            // to about 30 seconds in total.
            connectTimeout = 15000
            readTimeout = 15000
        }

        return try {
            // Opening the output stream connects to the server, so connection failures surface
            // here and reach the catch block below.
            BufferedOutputStream(connection.outputStream).use { stream ->
                stream.write(payload.toString().toByteArray(Charsets.UTF_8))
                stream.flush()
            }

            val code = connection.responseCode
            val text = runCatching {
                // Non-2xx responses are read from errorStream and fall back to inputStream if
                // errorStream is null. If that read throws, runCatching turns the body into an
                // empty string.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream ?: connection.inputStream
                stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            }.getOrDefault("")

            // A body that is not a JSON object, or is empty, yields null here rather than an
            // exception.
            val json = runCatching { JSONObject(text) }.getOrNull()
            JSONObject()
                .put("ok", code in 200..299 && json?.optBoolean("ok", false) == true)
                .put("http_code", code)
                .put("raw", text)
                .also { result ->
                    if (json != null) result.put("json", json)
                }
        } catch (e: Exception) {
            // Records the exception's class name and message, using "unknown" when the message is
            // null, together with the endpoint so the failure can be traced.
            JSONObject()
                .put("ok", false)
                .put("endpoint", endpoint)
                .put("error", e.javaClass.simpleName)
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("production_release_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("runtime_state", "LOCKED/OFF")
        } finally {
            // Runs on success and on failure alike, and runCatching stops an error during
            // disconnect from replacing the result that is being returned.
            runCatching { connection.disconnect() }
        }
    }

    /**
     * Formats the current time in UTC with milliseconds and a literal Z suffix. A new formatter is
     * built on each call because SimpleDateFormat is not thread-safe.
     */
    private fun nowIso(): String {
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        df.timeZone = TimeZone.getTimeZone("UTC")
        return df.format(Date())
    }

    /**
     * Returns the SHA-256 of the UTF-8 bytes as lowercase hex, two characters per byte and 64
     * characters in total.
     */
    private fun sha256(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(text.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
