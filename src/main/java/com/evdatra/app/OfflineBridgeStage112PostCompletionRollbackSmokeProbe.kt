/*
 * Runs one report-only pass that writes a JSON record of fixed flag values to local storage
 * through OfflineBridgeStore, reads it back to confirm the stored hash, and then saves a readback
 * entry and a receipt that carries a proof object. It can then POST the snapshot and proof to a
 * server endpoint, and it folds every outcome into the JSON object it returns. The payload hash is
 * computed once, before anything is stored, and the readback check, the receipt key and the
 * outgoing request all reuse it. Per run, only the timestamps, the random run key and the caller's
 * options vary.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Holds no mutable state, so each call to run is independent of earlier calls apart from what the
 * store keeps.
 */
object OfflineBridgeStage112PostCompletionRollbackSmokeProbe {

    private const val STAGE = 112
    private const val STAGE_NAME = "OFFLINE_STAGE112_POST_COMPLETION_ROLLBACK_SMOKE_LOCKED_OFF"
    private const val PREFLIGHT_SCOPE = "POST_COMPLETION_ROLLBACK_SMOKE_REPORT_ONLY_LOCKED_OFF"
    /**
     * A relative path that postPreflight appends to AppConfig.BASE_URL. It is also echoed in the
     * skipped and error results.
     */
    private const val ENDPOINT = "/api/offline/stage112_post_completion_rollback_smoke_locked_off.php"

    /**
     * A null, blank or malformed options string becomes an empty JSONObject, so every optString
     * and optBoolean below falls back to its default.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        val options = try {
            if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        } catch (_: Throwable) {
            JSONObject()
        }

        val startedAt = System.currentTimeMillis()
        // For example, a startedAt of 1234 gives "stage112_1234_" plus the first eight characters
        // of a random UUID, which are the hex digits before its first hyphen. Two runs in the same
        // millisecond therefore still get different keys.
        val runKey = "stage112_${startedAt}_${UUID.randomUUID().toString().take(8)}"
        // The default batch id is built from runKey, so it changes every run unless the caller
        // pins sync_batch_id.
        val syncBatchId = options.optString("sync_batch_id", "stage112_batch_$runKey")
        val performNetworkCheck = options.optBoolean("perform_network_preflight_check", true)
        // This defaults to false, so a failed or skipped server call does not by itself make the
        // result not ok.
        val networkRequiredForOk = options.optBoolean("network_required_for_ok", false)

        val dataType = options.optString("data_type", "stage112_post_completion_rollback_smoke_locked_off")
        // The record id also embeds runKey by default, so repeated runs write separate records
        // unless the caller supplies record_id.
        val recordId = options.optString("record_id", "stage112_post_completion_rollback_smoke_locked_off_$runKey")
        // This one timestamp is shared by the snapshot, the payload and putRecord. The readback,
        // proof and receipt steps call nowIso() again, so their times can be slightly later.
        val now = nowIso()

        // A fixed set of values nested inside both the stored payload and the server request. Only
        // created_at_device varies between runs.
        val snapshot = JSONObject()
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("post_completion_rollback_smoke_status", "POST_COMPLETION_ROLLBACK_SMOKE_RECORDED_REPORT_ONLY_LOCKED_OFF")
            .put("app_version_code", 432)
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
            .put("stage112_post_completion_rollback_smoke_locked_off", true)
            .put("post_completion_rollback_smoke_ready", false)
            .put("post_completion_rollback_smoke_recorded", true)
            .put("rollback_smoke_readonly", true)
            .put("rollback_smoke_execution_allowed", false)
            .put("real_arm_token_issued", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("created_at_device", now)

        // The record body. Because it contains runKey and the timestamp, its hash differs on every
        // run.
        val payload = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("snapshot", snapshot)
            .put("post_completion_rollback_smoke_ready", false)
            .put("post_completion_rollback_smoke_recorded", true)
            .put("rollback_smoke_readonly", true)
            .put("rollback_smoke_execution_allowed", false)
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
            .put("created_at_device", now)

        // The hash is taken over the exact serialized text that is stored next, so the stored body
        // and its hash correspond.
        val payloadHash = payload.toString().sha256()
        // Stores the record under dataType and recordId, together with a schema label, the hash,
        // the serialized payload, the batch id and the creation time.
        store.putRecord(
            dataType,
            recordId,
            "stage112_post_completion_rollback_smoke_locked_off_v1",
            payloadHash,
            payload.toString(),
            syncBatchId,
            now
        )

        // localReadbackOk is true only when a record comes back and its payload_hash field equals
        // the hash just computed. A missing record or a different hash gives false.
        val localReadback = store.readOfflineRecord(dataType, recordId)
        val localReadbackOk = localReadback != null && localReadback.optString("payload_hash") == payloadHash
        // The key is a deterministic hash of recordId, payloadHash and syncBatchId joined with
        // pipes, so the same three inputs always produce the same key.
        val readbackHash = "stage112_readback|$recordId|$payloadHash|$syncBatchId".sha256()
        // The readback result is passed in two positions, and the status string is chosen from it:
        // OK when the hash matched, MISS otherwise.
        store.saveReadback(
            readbackHash,
            dataType,
            recordId,
            payloadHash,
            localReadbackOk,
            localReadbackOk,
            if (localReadbackOk) "LOCAL_STAGE112_POST_COMPLETION_ROLLBACK_SMOKE_OK" else "LOCAL_STAGE112_POST_COMPLETION_ROLLBACK_SMOKE_MISS",
            nowIso()
        )

        // Summarizes the local step, including whether the readback matched. It is stored as text
        // inside the receipt and sent as an object in the request.
        val proof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", localReadbackOk)
            .put("post_completion_rollback_smoke_ready", false)
            .put("post_completion_rollback_smoke_recorded", true)
            .put("rollback_smoke_readonly", true)
            .put("rollback_smoke_execution_allowed", false)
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

        // The receipt key is built from the same three values as the readback key but with a
        // different prefix, so the two keys never coincide for one run.
        store.putReceipt(
            "stage112_receipt|$recordId|$payloadHash|$syncBatchId".sha256(),
            dataType,
            recordId,
            payloadHash,
            syncBatchId,
            proof.toString(),
            "LOCAL_STAGE112_POST_COMPLETION_ROLLBACK_SMOKE_PROOF_READY_LOCKED_OFF",
            null,
            nowIso(),
            "LOCAL_STAGE112_POST_COMPLETION_ROLLBACK_SMOKE_VERIFIED_LOCKED_OFF",
            null
        )

        // The body sent to the server. It carries payloadHash, batch id, snapshot and proof, so
        // the server side sees the same identifiers that were stored locally.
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
            .put("snapshot", snapshot)
            .put("proof", proof)
            .put("post_completion_rollback_smoke_ready", false)
            .put("post_completion_rollback_smoke_recorded", true)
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

        // The network call happens only when the option is true, which is the default. Otherwise a
        // synthetic result with ok false and skipped true stands in, so serverOk is false whenever
        // the check is skipped.
        val serverPreflight = if (performNetworkCheck) {
            postPreflight(ENDPOINT, requestPayload)
        } else {
            JSONObject()
                .put("ok", false)
                .put("skipped", true)
                .put("endpoint", ENDPOINT)
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("post_completion_rollback_smoke_recorded", false)
                .put("rollback_smoke_readonly", true)
                .put("rollback_smoke_execution_allowed", false)
                .put("real_arm_token_issued", false)
                .put("real_arm_token_issued", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("runtime_state", "LOCKED/OFF")
        }

        val serverOk = serverPreflight.optBoolean("ok", false)
        // A failed readback always gives false. For example, with the readback matched and the
        // server failing, ok is true by default but false when network_required_for_ok is true.
        val ok = localReadbackOk && (!networkRequiredForOk || serverOk)

        // Returns the whole server result nested inside, including any raw response body,
        // alongside the local outcome.
        return JSONObject()
            .put("ok", ok)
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
            .put("post_completion_rollback_smoke_ready", false)
            .put("post_completion_rollback_smoke_recorded", true)
            .put("rollback_smoke_readonly", true)
            .put("rollback_smoke_execution_allowed", false)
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
     * Returns a JSON summary of one POST. trimEnd strips trailing slashes from the base, so a base
     * ending in "/" joined with a path starting with "/" yields a single slash.
     */
    private fun postPreflight(path: String, payload: JSONObject): JSONObject {
        val base = AppConfig.BASE_URL.trimEnd('/')
        val endpoint = base + path
        // The URL is built and the connection opened before the try below, so an exception here
        // propagates out of postPreflight and out of run.
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-LK24H-Offline-Bridge-Stage", STAGE_NAME)
            // Fifteen seconds each for connecting and for reading; a timeout surfaces as an
            // exception handled by the catch.
            connectTimeout = 15000
            readTimeout = 15000
        }

        return try {
            // Closing the writer via use also closes the output stream, which completes the
            // request body before the response code is read.
            connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                writer.write(payload.toString())
            }
            // Reading responseCode sends the request and waits for the status line. Connection
            // failures thrown here go to the catch block.
            val code = connection.responseCode
            // An unreadable response body is reported as empty rather than as a failure
            val raw = runCatching {
                // For a non-2xx code the error stream is preferred, falling back to the input
                // stream when it is null. If that fallback throws, runCatching turns it into an
                // empty body.
                val stream = if (code in 200..299) connection.inputStream else (connection.errorStream ?: connection.inputStream)
                stream.bufferedReader(Charsets.UTF_8).use { reader -> reader.readText() }
            }.getOrDefault("")
            // An empty or non-object body yields null, and no json field is added.
            val json = runCatching { JSONObject(raw) }.getOrNull()
            // ok needs both a 2xx code and an "ok": true field in the body. For example, 200 with
            // {"ok":false} gives false, and 500 with {"ok":true} also gives false.
            JSONObject()
                .put("ok", code in 200..299 && json?.optBoolean("ok", false) == true)
                .put("http_code", code)
                .put("raw", raw)
                .apply { if (json != null) put("json", json) }
        } catch (e: Exception) {
            // Only the exception's class name and message are reported, and the message falls back
            // to "unknown" when it is null.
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
            // Runs after both the success and the error branch. Any exception from disconnect is
            // swallowed so it cannot replace the result.
            runCatching { connection.disconnect() }
        }
    }

    /**
     * A new formatter is built on every call. The zone is set to UTC to match the literal Z
     * suffix, and timestamps have millisecond precision.
     */
    private fun nowIso(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())

    /**
     * Hashes the UTF-8 bytes and formats each byte as two lowercase hex digits, so every result is
     * 64 characters long.
     */
    private fun String.sha256(): String =
        MessageDigest.getInstance("SHA-256")
            .digest(toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
