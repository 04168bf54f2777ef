/*
 * Records one locked-off smoke-check run on the device and reports on it as JSON. `run` builds a
 * payload of fixed flags and hashes its serialized text with SHA-256. It stores the payload
 * through `OfflineBridgeStore`, reads it back by type and id, and saves a readback entry and a
 * receipt. If enabled, it then POSTs a preflight report to the server. The steps must stay in this
 * order: the store must be written before it is read back, the readback result goes into the
 * proof, and the proof is nested in the preflight body. The object keeps no mutable state, and
 * each call makes a fresh run key.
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

object OfflineBridgeStage107PostCompletionDataLfrBridgeSmokeProbe {
    private const val STAGE = 107
    private const val STAGE_NAME = "OFFLINE_STAGE107_POST_COMPLETION_DATA_LFR_BRIDGE_SMOKE_LOCKED_OFF"
    private const val PREFLIGHT_SCOPE = "POST_COMPLETION_DATA_LFR_BRIDGE_SMOKE_REPORT_ONLY_LOCKED_OFF"
    /**
     * Path only; `postPreflight` appends it to `AppConfig.BASE_URL`, so it must start with a
     * slash.
     */
    private const val ENDPOINT = "/api/offline/stage107_post_completion_data_lfr_bridge_smoke_locked_off.php"

    /**
     * Recognised option keys are `sync_batch_id`, `perform_network_preflight_check` (default
     * true), `network_required_for_ok` (default false), `record_id` and `data_type`. A key present
     * in the options, even with an empty string, is used as given.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Null, blank or unparsable options all turn into an empty object, so bad input falls back
        // to every default instead of throwing.
        val options = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }.getOrElse { JSONObject() }
        // Joins the current epoch milliseconds with the first 8 characters of a random UUID,
        // giving the form `stage107_<millis>_<8 chars>`. Two runs in the same millisecond still
        // differ.
        val runKey = "stage107_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}"
        // The default batch id embeds `runKey`, so separate runs only share a batch when the
        // caller passes the same `sync_batch_id`.
        val syncBatchId = options.optString("sync_batch_id", "stage107_batch_$runKey")
        val performNetworkCheck = options.optBoolean("perform_network_preflight_check", true)
        val networkRequiredForOk = options.optBoolean("network_required_for_ok", false)

        val recordId = options.optString("record_id", "stage107_post_completion_data_lfr_bridge_smoke_locked_off_$runKey")
        val dataType = options.optString("data_type", "stage107_post_completion_data_lfr_bridge_smoke_locked_off")
        // Captured once so the snapshot, the payload's `created_at_device` and the stored record's
        // timestamp all match. Later steps call `nowIso` again and get later times.
        val now = nowIso()
        val snapshot = buildSnapshot(now)
        // Every flag here is a constant. Between runs only `id`, `run_key`, `sync_batch_id` and
        // the timestamps change, so two payloads hash the same only if these match.
        val payload = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("snapshot", snapshot)
            .put("post_completion_data_lfr_bridge_smoke_ready", false)
            .put("post_completion_data_lfr_bridge_smoke_recorded", true)
            .put("data_lfr_bridge_readonly", true)
            .put("data_lfr_execution_allowed", false)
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

        // The hash is taken over this exact string, which is also the one stored. Re-serializing
        // the payload before storing could change the text and break the readback comparison
        // below.
        val payloadJson = payload.toString()
        val payloadHash = sha256(payloadJson)
        // Stores the record under `dataType` and `recordId` with the fixed label
        // "stage107_post_completion_data_lfr_bridge_smoke_locked_off_v1", the hash, the JSON text,
        // the batch id and the shared timestamp.
        store.putRecord(
            dataType,
            recordId,
            "stage107_post_completion_data_lfr_bridge_smoke_locked_off_v1",
            payloadHash,
            payloadJson,
            syncBatchId,
            now
        )

        // `localReadbackOk` is true only when a record comes back and its `payload_hash` field
        // equals the hash just computed. A missing record, or one holding a different hash, gives
        // false.
        val local = store.readOfflineRecord(dataType, recordId)
        val localReadbackOk = local != null && local.optString("payload_hash") == payloadHash
        // The readback key is the SHA-256 of a pipe-joined string of record id, hash and batch id,
        // so the same three values always give the same key. The boolean is passed for two
        // arguments, and the status text switches between OK and MISS.
        store.saveReadback(
            sha256("stage107_readback|$recordId|$payloadHash|$syncBatchId"),
            dataType,
            recordId,
            payloadHash,
            localReadbackOk,
            localReadbackOk,
            if (localReadbackOk) "LOCAL_STAGE107_POST_COMPLETION_DATA_LFR_BRIDGE_SMOKE_OK" else "LOCAL_STAGE107_POST_COMPLETION_DATA_LFR_BRIDGE_SMOKE_MISS",
            nowIso()
        )

        // Built after readback so it can carry `local_readback_ok`. The same proof is stored as
        // the receipt body and nested in the preflight payload.
        val proof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", localReadbackOk)
            .put("post_completion_data_lfr_bridge_smoke_ready", false)
            .put("post_completion_data_lfr_bridge_smoke_recorded", true)
            .put("data_lfr_bridge_readonly", true)
            .put("data_lfr_execution_allowed", false)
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

        // The receipt is written whether local readback passed or not, and leaves the server
        // response and last error empty.
        store.putReceipt(
            sha256("stage107_receipt|$recordId|$payloadHash|$syncBatchId"),
            dataType,
            recordId,
            payloadHash,
            syncBatchId,
            proof.toString(),
            "LOCAL_STAGE107_POST_COMPLETION_DATA_LFR_BRIDGE_SMOKE_PROOF_READY_LOCKED_OFF",
            null,
            nowIso(),
            "LOCAL_STAGE107_POST_COMPLETION_DATA_LFR_BRIDGE_SMOKE_VERIFIED_LOCKED_OFF",
            null
        )

        // Repeats the snapshot and proof so that one request body carries the record identity, the
        // hash, the readback result and every locked flag.
        val preflightPayload = JSONObject()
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
            .put("post_completion_data_lfr_bridge_smoke_ready", false)
            .put("post_completion_data_lfr_bridge_smoke_recorded", true)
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

        // With the check turned off, no request is sent. The local result has `ok` set to false
        // and `skipped` set to true, so `serverOk` below is false.
        val serverPreflight = if (performNetworkCheck) {
            postPreflight(ENDPOINT, preflightPayload)
        } else {
            JSONObject()
                .put("ok", false)
                .put("skipped", true)
                .put("endpoint", ENDPOINT)
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("post_completion_data_lfr_bridge_smoke_recorded", false)
                .put("data_lfr_bridge_readonly", true)
                .put("data_lfr_execution_allowed", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("runtime_state", "LOCKED/OFF")
        }
        // A missing `ok` key in the server result counts as false.
        val serverOk = serverPreflight.optBoolean("ok", false)
        // The server result only counts when the caller asks for it.
        val ok = localReadbackOk && (!networkRequiredForOk || serverOk)

        // Worked cases for `ok`: readback true with `network_required_for_ok` false gives true
        // even when the server failed or was skipped. Readback true, required true and server
        // false gives false. Readback false gives false in every case.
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
            .put("post_completion_data_lfr_bridge_smoke_ready", false)
            .put("post_completion_data_lfr_bridge_smoke_recorded", true)
            .put("data_lfr_bridge_readonly", true)
            .put("data_lfr_execution_allowed", false)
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
     * Builds a fixed set of stage markers and locked flags plus the given timestamp. `run` calls
     * it once and places the same object in both the stored payload and the preflight body.
     */
    private fun buildSnapshot(createdAtDevice: String): JSONObject {
        return JSONObject()
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("post_completion_data_lfr_bridge_smoke_status", "POST_COMPLETION_DATA_LFR_BRIDGE_SMOKE_RECORDED_REPORT_ONLY_LOCKED_OFF")
            .put("app_version_code", 427)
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
            .put("stage107_post_completion_data_lfr_bridge_smoke_locked_off", true)
            .put("post_completion_data_lfr_bridge_smoke_ready", false)
            .put("post_completion_data_lfr_bridge_smoke_recorded", true)
            .put("data_lfr_bridge_readonly", true)
            .put("data_lfr_execution_allowed", false)
            .put("owner_go", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("created_at_device", createdAtDevice)
    }

    /**
     * Sends the payload as UTF-8 JSON and returns a result object. `ok` is true only when the HTTP
     * code is 2xx and the body parses as JSON whose own `ok` is true. For example, 200 with
     * `{"ok":false}` gives false, and 500 with `{"ok":true}` also gives false.
     */
    private fun postPreflight(endpoint: String, payload: JSONObject): JSONObject {
        // Dropping trailing slashes avoids a double slash, because `ENDPOINT` begins with one. A
        // base of "host/" becomes "host" + "/api/...".
        val base = AppConfig.BASE_URL.trimEnd('/')
        val url = URL(base + endpoint)
        // Built outside the `try`, so an exception from `URL` or `openConnection` reaches the
        // caller of `run` rather than the error result below.
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-LK24H-Offline-Bridge-Stage", STAGE_NAME)
            // Both timeouts are in milliseconds, 15 seconds each. A timeout throws and ends up in
            // the `catch` branch.
            connectTimeout = 15000
            readTimeout = 15000
        }
        return try {
            // Writing the body is where the connection is made, so connect failures surface here
            // and are caught. `use` closes the stream after flushing.
            BufferedOutputStream(connection.outputStream).use { out ->
                out.write(payload.toString().toByteArray(Charsets.UTF_8))
                out.flush()
            }
            // Reading the code waits for the response; non-2xx codes do not throw here.
            val code = connection.responseCode
            val raw = runCatching {
                // Error responses are read from `errorStream`, falling back to `inputStream` when
                // that is null. Any read failure leaves `raw` as an empty string rather than
                // failing the call.
                val stream = if (code in 200..299) connection.inputStream else (connection.errorStream ?: connection.inputStream)
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            }.getOrDefault("")
            // An empty or non-JSON body gives null, so no `json` key is added and `ok` is false.
            val json = runCatching { JSONObject(raw) }.getOrNull()
            JSONObject()
                .put("ok", code in 200..299 && json?.optBoolean("ok", false) == true)
                .put("http_code", code)
                .put("raw", raw)
                .apply { if (json != null) put("json", json) }
        } catch (e: Exception) {
            // Any exception while sending or receiving becomes a result with `ok` false, the
            // exception's simple class name, and its message or "unknown".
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
            // Runs on every path, and `runCatching` keeps a failing disconnect from replacing the
            // value already returned.
            runCatching { connection.disconnect() }
        }
    }

    /**
     * A new formatter each call means no instance is shared across threads. The zone is set to UTC
     * to match the literal Z suffix, giving the form `yyyy-MM-ddTHH:mm:ss.SSSZ`.
     */
    private fun nowIso(): String {
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date())
    }

    private fun sha256(value: String): String {
        // Hashes the UTF-8 bytes, so the same text always yields the same 32-byte digest on any
        // device.
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, with negative bytes printed unsigned, giving
        // a 64-character string.
        return digest.joinToString("") { byte -> "%02x".format(byte) }
    }
}
