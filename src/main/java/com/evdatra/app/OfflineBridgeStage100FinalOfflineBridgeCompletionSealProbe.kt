/*
 * Builds a fixed, report-only stage 100 record, saves it through OfflineBridgeStore, reads it back
 * to confirm the saved hash, then logs a readback entry and a receipt. It can also POST the whole
 * bundle to a server endpoint, and it returns a summary JSON. run drives every step in a set
 * order, because the readback needs the record to be written first and the receipt needs the
 * readback result. sha256 supplies the payload hash and the keys derived from it, nowIso supplies
 * UTC timestamps, and postPreflight handles the single network call. The status flags are literal
 * constants; per run, only the keys, hash, timestamps and the ok results change.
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
import java.util.UUID
import org.json.JSONObject

/**
 * A stateless singleton, so each run call stands alone and nothing carries over between calls
 * apart from what the store keeps.
 */
object OfflineBridgeStage100FinalOfflineBridgeCompletionSealProbe {
    private const val STAGE = 100
    private const val STAGE_NAME = "OFFLINE_STAGE100_FINAL_OFFLINE_BRIDGE_COMPLETION_SEAL_LOCKED_OFF"
    /**
     * A relative path that starts with a slash; postPreflight joins it to the base URL.
     */
    private const val ENDPOINT = "/api/offline/stage100_final_offline_bridge_completion_seal_locked_off.php"
    private const val PREFLIGHT_SCOPE = "FINAL_OFFLINE_BRIDGE_COMPLETION_SEAL_REPORT_ONLY_LOCKED_OFF"

    /**
     * Blocks for the network call when the check is enabled. On Android's main thread the platform
     * rejects that call, and the catch in postPreflight turns the rejection into an ok=false
     * result instead of a crash.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Null, blank or malformed options such as "not json" give an empty object, so every
        // default below applies.
        val options = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }.getOrNull() ?: JSONObject()
        val now = System.currentTimeMillis()
        // Gives a key like "stage100_<millis>_<first 8 UUID chars>", so two runs in the same
        // millisecond still differ.
        val runKey = "stage100_" + now + "_" + UUID.randomUUID().toString().take(8)
        // A supplied value, even an empty string, is used as given; the default applies only when
        // the key is absent.
        val syncBatchId = options.optString("sync_batch_id", "stage100_batch_" + runKey)
        val performNetworkCheck = options.optBoolean("perform_network_preflight_check", true)
        // Defaults to false, so a device with no connection can still report ok on a local
        // readback alone.
        val networkRequiredForOk = options.optBoolean("network_required_for_ok", false)
        val dataType = options.optString("data_type", "stage100_final_offline_bridge_completion_seal_locked_off")
        val recordId = options.optString("record_id", "stage100_final_offline_bridge_completion_seal_locked_off_" + runKey)
        // One timestamp is shared by the snapshot and the payload; later nowIso calls record their
        // own times.
        val createdAt = nowIso()

        // Constant apart from createdAt; it is nested in both the stored payload and the request
        // payload.
        val snapshot = JSONObject()
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("offline_bridge_completion_seal_status", "FINAL_OFFLINE_BRIDGE_COMPLETION_SEAL_RECORDED_REPORT_ONLY_LOCKED_OFF")
            .put("app_version_code", 420)
            .put("local_db_version", 80)
            .put("offline_bridge_schema_marker", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("latest_stage_marker", STAGE_NAME)
            .put("stage93_final_installable_app_build_preflight_locked_off", true)
            .put("stage94_final_apk_aab_handoff_preflight_locked_off", true)
            .put("stage95_final_qa_acceptance_dossier_no_production_release", true)
            .put("stage96_final_owner_handoff_dossier_no_owner_go", true)
            .put("stage99_final_system_freeze_index_locked_off", true)
            .put("stage100_final_offline_bridge_completion_seal_locked_off", true)
            .put("offline_bridge_completion_seal_ready", false)
            .put("offline_bridge_completion_seal_recorded", true)
            .put("owner_go", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("created_at_device", createdAt)

        // Includes runKey and createdAt, so its hash changes on every run even when record_id is
        // fixed by the options.
        val payload = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("snapshot", snapshot)
            .put("offline_bridge_completion_seal_ready", false)
            .put("offline_bridge_completion_seal_recorded", true)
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

        // The hash covers the same string that is stored next, so the stored body and the hash
        // stay in step.
        val payloadHash = sha256(payload.toString())
        store.putRecord(dataType, recordId, "stage100_final_offline_bridge_completion_seal_locked_off_v1", payloadHash, payload.toString(), syncBatchId, createdAt)

        // The check compares the stored payload_hash column with the computed hash; it does not
        // rehash the stored body. A null readback counts as a miss.
        val localReadback = store.readOfflineRecord(dataType, recordId)
        val localReadbackOk = localReadback != null && localReadback.optString("payload_hash") == payloadHash
        // Deterministic: the same record id, hash and batch always give the same key. The
        // "stage100_readback" prefix separates it from the receipt id built from the same three
        // values.
        val readbackKey = sha256("stage100_readback|" + recordId + "|" + payloadHash + "|" + syncBatchId)
        // The boolean is passed twice and also picks the OK or MISS status string.
        store.saveReadback(readbackKey, dataType, recordId, payloadHash, localReadbackOk, localReadbackOk, if (localReadbackOk) "LOCAL_STAGE100_FINAL_OFFLINE_BRIDGE_COMPLETION_SEAL_OK" else "LOCAL_STAGE100_FINAL_OFFLINE_BRIDGE_COMPLETION_SEAL_MISS", nowIso())

        // Summarises the local result for the receipt and the server request; proof_created_at
        // comes from a fresh clock read.
        val proof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", localReadbackOk)
            .put("offline_bridge_completion_seal_ready", false)
            .put("offline_bridge_completion_seal_recorded", true)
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

        // Same inputs as the readback key but with a different prefix, so the two digests differ.
        val receiptId = sha256("stage100_receipt|" + recordId + "|" + payloadHash + "|" + syncBatchId)
        // The proof is stored as a serialized string; the two nulls and the two status strings go
        // into positional slots defined by OfflineBridgeStore.
        store.putReceipt(receiptId, dataType, recordId, payloadHash, syncBatchId, proof.toString(), "LOCAL_STAGE100_FINAL_OFFLINE_BRIDGE_COMPLETION_SEAL_PROOF_READY_LOCKED_OFF", null, nowIso(), "LOCAL_STAGE100_FINAL_OFFLINE_BRIDGE_COMPLETION_SEAL_VERIFIED_LOCKED_OFF", null)

        // Carries the full snapshot and proof as nested objects, so the server receives everything
        // stored locally plus the local verdict.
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
            .put("offline_bridge_completion_seal_ready", false)
            .put("offline_bridge_completion_seal_recorded", true)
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

        // When skipped, a stub with ok=false stands in, so serverOk is false and finalOk rests on
        // local readback unless the network is required.
        val serverPreflight = if (performNetworkCheck) {
            postPreflight(ENDPOINT, requestPayload)
        } else {
            JSONObject()
                .put("ok", false)
                .put("skipped", true)
                .put("endpoint", ENDPOINT)
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("offline_bridge_completion_seal_recorded", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("runtime_state", "LOCKED/OFF")
        }

        val serverOk = serverPreflight.optBoolean("ok", false)
        // Local readback must succeed. The server result counts only when required: readback ok
        // with the server failing gives true if not required and false if required.
        val finalOk = localReadbackOk && (!networkRequiredForOk || serverOk)

        // Apart from ok, local_readback_ok, server_ok, server_preflight and the ids, every flag
        // here is a constant.
        return JSONObject()
            .put("ok", finalOk)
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
            .put("offline_bridge_completion_seal_ready", false)
            .put("offline_bridge_completion_seal_recorded", true)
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
     * Sends one JSON POST and folds every outcome into a JSONObject without throwing. ok needs
     * both a 2xx status and a body whose own "ok" is true, so a 200 with {"ok":false} or any 500
     * gives false.
     */
    private fun postPreflight(endpoint: String, payload: JSONObject): JSONObject {
        // trimEnd stops a base URL ending in "/" from producing a double slash before the
        // endpoint.
        val url = URL(AppConfig.BASE_URL.trimEnd('/') + endpoint)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-LK24H-Offline-Bridge-Stage", STAGE_NAME)
            // Connect and read each wait up to 15 s, so a stalled server can hold run for about 30
            // s.
            connectTimeout = 15_000
            readTimeout = 15_000
        }
        return try {
            // Opening the output stream starts the connection, so DNS, connect and timeout
            // failures surface here and land in the catch.
            connection.outputStream.buffered().use {
                it.write(payload.toString().toByteArray(Charsets.UTF_8))
                it.flush()
            }
            // Reading the status code waits for the response headers.
            val code = connection.responseCode
            // Non-2xx replies read errorStream. If that is null, the fallback to inputStream
            // throws for an error status, and runCatching turns the failure into an empty body.
            val text = runCatching {
                (if (code in 200..299) connection.inputStream else connection.errorStream ?: connection.inputStream)
                    .bufferedReader(Charsets.UTF_8).use { it.readText() }
            }.getOrDefault("")
            // A non-JSON or empty body leaves json null, which forces ok=false, while raw still
            // keeps the text for diagnosis.
            val json = runCatching { JSONObject(text) }.getOrNull()
            JSONObject().put("ok", code in 200..299 && (json?.optBoolean("ok", false) == true)).put("http_code", code).put("raw", text).apply { if (json != null) put("json", json) }
        } catch (e: Exception) {
            // Reports the exception's simple class name, and "unknown" when it has no message.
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
            // Runs on every path, including the catch, and is wrapped so a failing disconnect
            // cannot replace the result.
            runCatching { connection.disconnect() }
        }
    }

    /**
     * A new formatter on each call avoids sharing SimpleDateFormat, which is not thread-safe. The
     * time zone is set to UTC so that the literal 'Z' suffix is accurate.
     */
    private fun nowIso(): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(Date())
    }

    /**
     * Returns lowercase hex: each of the 32 digest bytes becomes two digits, with a negative byte
     * such as -1 formatted as "ff", for 64 characters in total.
     */
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString(separator = "") { "%02x".format(it) }
    }
}
