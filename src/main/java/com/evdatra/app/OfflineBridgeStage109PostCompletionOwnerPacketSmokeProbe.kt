/*
 * Runs a one-shot local smoke check: it builds a locked-off snapshot and record payload and stores
 * the record in OfflineBridgeStore under the SHA-256 of its JSON text. It then reads the record
 * back to confirm the stored hash and logs a readback row and a proof receipt. Last, it can POST
 * everything to a server endpoint. The run key, record id, hash and sync batch id tie the record,
 * readback, receipt and network payload together. Storing must come before the readback, and the
 * hash must be computed before either. The returned report's ok mixes the local result with the
 * server result only when the caller asks for that.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject
import java.io.BufferedOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * A stateless singleton: every value it needs comes from the options, the clock, a random UUID or
 * the constants below.
 */
object OfflineBridgeStage109PostCompletionOwnerPacketSmokeProbe {
    private const val STAGE = 109
    private const val STAGE_NAME = "OFFLINE_STAGE109_POST_COMPLETION_OWNER_PACKET_SMOKE_LOCKED_OFF"
    private const val PREFLIGHT_SCOPE = "POST_COMPLETION_OWNER_PACKET_SMOKE_REPORT_ONLY_LOCKED_OFF"
    /**
     * A relative path that starts with a slash; postPreflight appends it to AppConfig.BASE_URL.
     */
    private const val ENDPOINT = "/api/offline/stage109_post_completion_owner_packet_smoke_locked_off.php"

    /**
     * Returns a JSON report and never throws for bad options. When posting is enabled it does
     * synchronous network I/O with 15-second connect and read timeouts.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Null, blank or malformed options all become an empty object, so every opt call below
        // falls back to its default.
        val opts = runCatching {
            if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        }.getOrDefault(JSONObject())

        val now = System.currentTimeMillis()
        // The key is "stage109_", the current epoch milliseconds, an underscore and the first 8
        // characters of a random UUID (the hex group before its first dash). Two runs in the same
        // millisecond still get different keys.
        val runKey = "stage109_${now}_${UUID.randomUUID().toString().take(8)}"
        // The default applies only when the key is absent. A caller-supplied value is used as
        // given, even if it is empty.
        val syncBatchId = opts.optString("sync_batch_id", "stage109_batch_$runKey")
        // Posting is on unless the caller passes false.
        val shouldPostServer = opts.optBoolean("perform_network_preflight_check", true)
        // When false (the default), the server outcome is reported but cannot change the top-level
        // ok.
        val failOnServerSelfReportedFalse = opts.optBoolean("network_required_for_ok", false)

        val dataType = opts.optString("data_type", "stage109_post_completion_owner_packet_smoke_locked_off")
        val recordId = opts.optString("record_id", "stage109_post_completion_owner_packet_smoke_locked_off_$runKey")
        // One device timestamp shared by the snapshot, the record payload and the stored record
        val createdAt = nowIso()

        // The same snapshot object is embedded in both the stored record payload and the network
        // payload.
        val smokeSnapshot = JSONObject()
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("post_completion_owner_packet_smoke_status", "POST_COMPLETION_OWNER_PACKET_SMOKE_RECORDED_REPORT_ONLY_LOCKED_OFF")
            .put("app_version_code", 429)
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
            .put("stage109_post_completion_owner_packet_smoke_locked_off", true)
            .put("post_completion_owner_packet_smoke_ready", false)
            .put("post_completion_owner_packet_smoke_recorded", true)
            .put("owner_packet_readonly", true)
            .put("owner_packet_mutation_allowed", false)
            .put("owner_go", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("created_at_device", createdAt)

        // Because this payload carries runKey and createdAt, its hash differs on every run, even
        // when the caller fixes record_id and sync_batch_id.
        val recordPayload = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("snapshot", smokeSnapshot)
            .put("post_completion_owner_packet_smoke_ready", false)
            .put("post_completion_owner_packet_smoke_recorded", true)
            .put("owner_packet_readonly", true)
            .put("owner_packet_mutation_allowed", false)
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

        // The payload is not changed between this line and putRecord, so the hashed text and the
        // stored text are the same serialization.
        val hash = sha256(recordPayload.toString())
        // The record is stored under the data type and record id. The later lookup uses that same
        // pair, so both values must stay identical between the write and the read.
        store.putRecord(
            dataType,
            recordId,
            "stage109_post_completion_owner_packet_smoke_locked_off_v1",
            hash,
            recordPayload.toString(),
            syncBatchId,
            createdAt
        )

        // A missing record (null) or a payload_hash that differs from the freshly computed hash
        // both make the local check fail.
        val readback = store.readOfflineRecord(dataType, recordId)
        val localReadbackOk = readback != null && readback.optString("payload_hash") == hash

        // The id is derived from record, hash and batch rather than being random. The same triple
        // always maps to the same readback id, and the per-run hash keeps ids distinct across
        // runs.
        val readbackValidationId = sha256("stage109_readback|$recordId|$hash|$syncBatchId")
        // The single readback result fills both boolean arguments, and it also selects the OK or
        // MISS status text.
        store.saveReadback(
            readbackValidationId,
            dataType,
            recordId,
            hash,
            localReadbackOk,
            localReadbackOk,
            if (localReadbackOk) "LOCAL_STAGE109_POST_COMPLETION_OWNER_PACKET_SMOKE_OK" else "LOCAL_STAGE109_POST_COMPLETION_OWNER_PACKET_SMOKE_MISS",
            nowIso()
        )

        // The proof repeats the identifiers and the local result with the locked-off flags. It is
        // stored as the receipt body and also sent to the server.
        val proof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", hash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", localReadbackOk)
            .put("post_completion_owner_packet_smoke_ready", false)
            .put("post_completion_owner_packet_smoke_recorded", true)
            .put("owner_packet_readonly", true)
            .put("owner_packet_mutation_allowed", false)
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

        // The key follows the same recipe as the readback id but with a different prefix, so a
        // receipt key and a readback id for the same record never coincide.
        val receiptKey = sha256("stage109_receipt|$recordId|$hash|$syncBatchId")
        // The receipt is written whatever the readback result was. Its status strings are fixed
        // and do not reflect localReadbackOk.
        store.putReceipt(
            receiptKey,
            dataType,
            recordId,
            hash,
            syncBatchId,
            proof.toString(),
            "LOCAL_STAGE109_POST_COMPLETION_OWNER_PACKET_SMOKE_PROOF_READY_LOCKED_OFF",
            null,
            nowIso(),
            "LOCAL_STAGE109_POST_COMPLETION_OWNER_PACKET_SMOKE_VERIFIED_LOCKED_OFF",
            null
        )

        // The network payload carries the full snapshot and proof, so the server sees everything
        // that was stored locally except the raw record text.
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
            .put("payload_hash", hash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("snapshot", smokeSnapshot)
            .put("proof", proof)
            .put("post_completion_owner_packet_smoke_ready", false)
            .put("post_completion_owner_packet_smoke_recorded", true)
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

        // A skipped post reports ok false. If the caller also set network_required_for_ok, the
        // whole run then reports ok false even when the local readback succeeded.
        val serverResult = if (shouldPostServer) {
            postPreflight(ENDPOINT, preflightPayload)
        } else {
            JSONObject()
                .put("ok", false)
                .put("skipped", true)
                .put("endpoint", ENDPOINT)
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("post_completion_owner_packet_smoke_recorded", false)
                .put("owner_packet_readonly", true)
                .put("owner_packet_mutation_allowed", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("runtime_state", "LOCKED/OFF")
        }

        // A missing or non-boolean ok in the server result counts as false.
        val serverOk = serverResult.optBoolean("ok", false)

        // The overall ok is the local readback result, additionally ANDed with serverOk only when
        // required. For example, a successful readback with a failed post gives true by default,
        // but false when network_required_for_ok is true.
        return JSONObject()
            .put("ok", localReadbackOk && (!failOnServerSelfReportedFalse || serverOk))
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("marker", STAGE_NAME)
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("db_version", 80)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", hash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", localReadbackOk)
            .put("server_preflight", serverResult)
            .put("server_ok", serverOk)
            .put("network_required_for_ok", failOnServerSelfReportedFalse)
            .put("post_completion_owner_packet_smoke_ready", false)
            .put("post_completion_owner_packet_smoke_recorded", true)
            .put("owner_packet_readonly", true)
            .put("owner_packet_mutation_allowed", false)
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
     * Never throws for network failures: each path returns a JSON result, and the connection is
     * always released.
     */
    private fun postPreflight(endpoint: String, payload: JSONObject): JSONObject {
        // Trimming trailing slashes avoids a double slash, because the endpoint already begins
        // with one.
        val url = URL(AppConfig.BASE_URL.trimEnd('/') + endpoint)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-LK24H-Offline-Bridge-Stage", STAGE_NAME)
            connectTimeout = 15000
            readTimeout = 15000
        }
        return try {
            // Opening the output stream starts the connection. An unreachable host or a timeout
            // surfaces here and lands in the catch below.
            BufferedOutputStream(conn.outputStream).use {
                it.write(payload.toString().toByteArray(Charsets.UTF_8))
                it.flush()
            }
            // Reading the status code waits for the server response, bounded by the read timeout.
            val code = conn.responseCode
            // A failed read yields an empty body instead of an error result
            val body = runCatching {
                // Non-2xx responses are read from the error stream. If that is null, the input
                // stream is used; it normally throws for error codes, and runCatching turns that
                // into an empty body.
                val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
                stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            }.getOrDefault("")
            // A body that is not a JSON object yields null, and then no json field is added.
            val json = runCatching { JSONObject(body) }.getOrNull()
            // Server success needs both a 2xx status and a JSON body whose ok is true. For
            // example, a 200 response with a plain-text body reports ok false.
            JSONObject()
                .put("ok", code in 200..299 && json?.optBoolean("ok", false) == true)
                .put("http_code", code)
                .put("raw", body)
                .apply { json?.let { put("json", it) } }
        } catch (e: Exception) {
            // The failure result keeps only the exception class name and its message, with
            // "unknown" when the message is null.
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
            // Disconnect runs on every path, and any error it raises is ignored so it cannot
            // replace the result being returned.
            runCatching { conn.disconnect() }
        }
    }

    /**
     * A new formatter is built on each call, because SimpleDateFormat is not thread-safe.
     */
    private fun nowIso(): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        // Forcing UTC is what makes the literal Z suffix correct. The output has millisecond
        // precision.
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }

    /**
     * Returns lowercase hex: the 32 digest bytes become 64 characters. The "%02x" format renders
     * negative bytes as two unsigned hex digits.
     */
    private fun sha256(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(text.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
