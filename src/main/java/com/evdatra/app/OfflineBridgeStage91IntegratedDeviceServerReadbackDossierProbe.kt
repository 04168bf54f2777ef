/*
 * Records a report-only dossier whose flags are all hard-coded to a locked, not-released state,
 * then checks that the local store returns it unchanged. A single run writes the payload through
 * OfflineBridgeStore, reads it back, and compares the stored hash with the hash of the JSON it
 * wrote. It then saves a readback entry and a receipt that carries a proof object, optionally
 * POSTs a combined payload to the server, and returns a summary. The SHA-256 of the payload string
 * ties the record, readback, receipt and server body together, so these steps must follow one
 * another in this order. Options only choose identifiers, the batch and how the network is used;
 * they never change any flag.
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

import kotlin.text.Charsets

import org.json.JSONObject

/**
 * Stage 91 — Integrated Device Server Readback Dossier / Locked OFF.
 *
 * Report-only integrated dossier. It does not delete rows, does not enable real canary,
 * does not release production, and keeps rollback/kill switch non-execution evidence.
 */
object OfflineBridgeStage91IntegratedDeviceServerReadbackDossierProbe {
    /**
     * Relative path that postPreflight appends to AppConfig.BASE_URL after trimming its trailing
     * slashes.
     */
    private const val ENDPOINT = "/api/offline/stage91_integrated_device_server_readback_dossier_locked_off.php"
    private const val STAGE = 91
    /**
     * Used as stage_name, as the summary marker, as the snapshot's latest_stage_marker and as the
     * value of the stage request header.
     */
    private const val STAGE_NAME = "OFFLINE_STAGE91_INTEGRATED_DEVICE_SERVER_READBACK_DOSSIER_LOCKED_OFF"
    private const val PREFLIGHT_SCOPE = "INTEGRATED_DEVICE_SERVER_READBACK_DOSSIER_REPORT_ONLY_LOCKED_OFF"

    /**
     * Never throws on bad options; storage or hashing failures are not caught here, while network
     * failures are turned into JSON by postPreflight. The result's ok depends on the local
     * readback and, only when network_required_for_ok is set, on the server answer.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // A null, blank or malformed options string becomes an empty object, so every optX call
        // below falls back to its default.
        val req = try { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) } catch (_: Throwable) { JSONObject() }
        // The millisecond timestamp plus the first 8 characters of a random UUID make each run's
        // key distinct. The default batch and record ids below embed it, so repeated runs never
        // reuse a record id unless the caller passes one.
        val runKey = "stage91_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}"
        val syncBatchId = req.optString("sync_batch_id", "stage91_batch_$runKey")
        // Defaults to true, so the server is contacted unless the caller opts out.
        val performNetworkPreflight = req.optBoolean("perform_network_preflight_check", true)
        // Defaults to false, so a failed or skipped server call does not by itself make the run
        // fail.
        val networkRequiredForOk = req.optBoolean("network_required_for_ok", false)
        val dataType = req.optString("data_type", "stage91_integrated_device_server_readback_dossier_locked_off")
        val recordId = req.optString("record_id", "stage91_integrated_device_server_readback_dossier_$runKey")

        // One timestamp is shared by the snapshot and the payload so both carry the same
        // created_at_device. The later nowIso() calls take fresh times.
        val now = nowIso()
        // Snapshot of fixed markers and booleans about earlier stages; nothing here is computed.
        // It is embedded in both the local payload and the server body.
        val snapshot = JSONObject()
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("snapshot_status", "INTEGRATED_DEVICE_SERVER_READBACK_DOSSIER_RECORDED_REPORT_ONLY_LOCKED_OFF")
            .put("app_version_code", 411)
            .put("local_db_version", 80)
            .put("offline_bridge_schema_marker", "OFFLINE_STAGE65_TERMINAL_FINALITY_ARCHIVE_LOCKBOX")
            .put("latest_stage_marker", STAGE_NAME)
            .put("stage66_compile_baseline_present", true)
            .put("stage67_runtime_smoke_present", true)
            .put("stage68_local_db_migration_present", true)
            .put("stage69_order_flow_present", true)
            .put("stage70_driver_trip_flow_present", true)
            .put("stage71_message_flow_present", true)
            .put("stage72_sync_dryrun_present", true)
            .put("stage73_conflict_resolver_present", true)
            .put("stage74_proof_readback_db_write_scope", "SERVER_PROOF_TABLE_ONLY")
            .put("stage75_storage_policy_device_first", true)
            .put("stage76_delete_after_receipt_dryrun_only", true)
            .put("stage77_data_lfr_readonly_proof_only", true)
            .put("stage78_owner_packet_no_arm_token", true)
            .put("stage79_real_canary_preflight_no_real_canary", true)
            .put("stage80_production_preflight_no_release", true)
            .put("stage81_release_blocker_final_nogo", true)
            .put("stage82_owner_go_no_owner_go", true)
            .put("stage83_arm_token_not_issued", true)
            .put("stage84_dual_control_unsatisfied", true)
            .put("stage85_canary_zero_row_only", true)
            .put("stage86_rollback_no_execution", true)
            .put("stage87_kill_switch_no_execution", true)
            .put("stage88_final_safety_seal_locked_off", true)
            .put("stage89_final_readiness_snapshot_no_release", true)
            .put("stage91_integrated_device_server_readback_dossier_locked_off", true)
            .put("integrated_device_server_readback_dossier_ready", false)
            .put("production_readiness_claim", "INTEGRATED_DOSSIER_LOCKED_OFF_NOT_READY_FOR_RELEASE")
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("created_at_device", now)

        // The record stored locally. Because it includes runKey and the current time, its JSON
        // text, and so its hash, differ on every run.
        val payload = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("snapshot", snapshot)
            .put("integrated_device_server_readback_dossier_ready", false)
            .put("integrated_device_server_readback_dossier_recorded", true)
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
            .put("controlled_canary_zero_row_only", true)
            .put("candidate_rows", 0)
            .put("canary_rows", 0)
            .put("affected_rows", 0)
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

        // The hash is taken over the exact string passed to putRecord, so the readback comparison
        // below checks the stored hash against the same serialized text.
        val payloadHash = sha256(payload.toString())
        store.putRecord(dataType, recordId, "stage91_integrated_device_server_readback_dossier_v1", payloadHash, payload.toString(), syncBatchId, now)
        // Read-after-write. It must come after putRecord, otherwise the lookup returns null and
        // the check fails.
        val readback = store.readOfflineRecord(dataType, recordId)
        // Passes only when a row exists and its payload_hash field equals the hash just computed;
        // a missing row or a differing hash both give false.
        val localReadbackOk = readback != null && readback.optString("payload_hash") == payloadHash
        // Derived only from record id, hash and batch, so the same record and payload always map
        // to the same readback id.
        val readbackId = sha256("stage91_readback|$recordId|$payloadHash|$syncBatchId")
        // The status text is chosen by the readback result: an OK marker on a match, a MISS marker
        // otherwise.
        store.saveReadback(
            readbackId,
            dataType,
            recordId,
            payloadHash,
            localReadbackOk,
            localReadbackOk,
            if (localReadbackOk) "LOCAL_STAGE91_INTEGRATED_DEVICE_SERVER_READBACK_DOSSIER_READBACK_OK" else "LOCAL_STAGE91_INTEGRATED_DEVICE_SERVER_READBACK_DOSSIER_READBACK_MISS",
            nowIso()
        )

        // The proof repeats the identifiers and the readback result with the same locked flags. It
        // is stored in the receipt as a string and sent to the server as a nested object.
        val proof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", localReadbackOk)
            .put("integrated_device_server_readback_dossier_ready", false)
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

        // Uses the same inputs as the readback id but a different prefix, so the receipt and
        // readback ids never collide for one record.
        val receiptId = sha256("stage91_receipt|$recordId|$payloadHash|$syncBatchId")
        // The receipt is written whatever the readback result; only its final status string
        // changes, to VERIFIED or MISS.
        store.putReceipt(
            receiptId,
            dataType,
            recordId,
            payloadHash,
            syncBatchId,
            proof.toString(),
            "LOCAL_STAGE91_INTEGRATED_DEVICE_SERVER_READBACK_DOSSIER_PROOF_READY_LOCKED_OFF",
            null,
            nowIso(),
            if (localReadbackOk) "LOCAL_STAGE91_INTEGRATED_DEVICE_SERVER_READBACK_DOSSIER_READBACK_VERIFIED_LOCKED_OFF" else "LOCAL_STAGE91_INTEGRATED_DEVICE_SERVER_READBACK_DOSSIER_READBACK_MISS",
            null
        )

        // Server body: identifiers, hash, snapshot and proof plus the locked flags. The raw local
        // payload string itself is not sent.
        val serverPayload = JSONObject()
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
            .put("integrated_device_server_readback_dossier_ready", false)
            .put("integrated_device_server_readback_dossier_recorded", true)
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
            .put("controlled_canary_zero_row_only", true)
            .put("candidate_rows", 0)
            .put("canary_rows", 0)
            .put("affected_rows", 0)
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

        // The .put chain belongs to the else branch only, so a skipped call yields ok=false with
        // skipped=true, and a performed call returns whatever postPreflight built.
        val server = if (performNetworkPreflight) postPreflight(ENDPOINT, serverPayload) else JSONObject()
            .put("ok", false)
            .put("skipped", true)
            .put("endpoint", ENDPOINT)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("integrated_device_server_readback_dossier_recorded", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("runtime_state", "LOCKED/OFF")

        // A missing ok key counts as false, so both the skipped object and any failure object give
        // serverOk=false.
        val serverOk = server.optBoolean("ok", false)
        // Example: readback matches, the network is not required and the server is down gives
        // ok=true. With network_required_for_ok=true the same run gives ok=false. A readback miss
        // always gives false.
        val ok = localReadbackOk && (!networkRequiredForOk || serverOk)

        // The summary nests the full server result under server_preflight, so callers can see
        // http_code, raw text or error details.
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
            .put("server_preflight", server)
            .put("server_ok", serverOk)
            .put("network_required_for_ok", networkRequiredForOk)
            .put("integrated_device_server_readback_dossier_ready", false)
            .put("integrated_device_server_readback_dossier_recorded", true)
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
     * Always returns a JSON object. HTTP errors and Exception-type failures are captured in it
     * instead of being thrown.
     */
    private fun postPreflight(endpoint: String, payload: JSONObject): JSONObject {
        val base = AppConfig.BASE_URL.trimEnd('/')
        // The connection is opened here, outside the try, so a malformed URL or an open failure
        // propagates to run() instead of being reported as JSON.
        val connection = (URL(base + endpoint).openConnection() as HttpURLConnection)
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("X-LK24H-Offline-Bridge-Stage", STAGE_NAME)
        // Each timeout is 15 seconds, for connect and for read.
        connection.connectTimeout = 15000
        connection.readTimeout = 15000
        return try {
            // Writing the body opens the connection, so connect failures surface here and reach
            // the catch below.
            BufferedOutputStream(connection.outputStream).use { out -> out.write(payload.toString().toByteArray(Charsets.UTF_8)); out.flush() }
            val code = connection.responseCode
            val text = try {
                // Non-2xx responses are read from errorStream. If that is null, inputStream is
                // tried, which for an error code may throw; the catch then turns the body into an
                // empty string.
                val stream = if (code in 200..299) connection.inputStream else connection.errorStream ?: connection.inputStream
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            } catch (_: Throwable) { "" }
            // A body that is empty or not a JSON object gives null instead of failing the call.
            val json = try { JSONObject(text) } catch (_: Throwable) { null }
            // Both conditions must hold: status 2xx and a JSON body with ok=true. Example: HTTP
            // 200 with {"ok":false} gives ok=false, and HTTP 500 with {"ok":true} also gives
            // ok=false. raw keeps the text even when it was not JSON.
            JSONObject().put("ok", code in 200..299 && json?.optBoolean("ok", false) == true).put("http_code", code).put("raw", text).apply { if (json != null) put("json", json) }
        } catch (e: Exception) {
            // Only Exception subclasses are caught. The object records the exception's simple
            // class name and its message, or "unknown" when the message is null.
            JSONObject().put("ok", false).put("endpoint", endpoint).put("error", e.javaClass.simpleName).put("message", e.message ?: "unknown").put("dry_run_only", true).put("report_only", true).put("production_release_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("runtime_state", "LOCKED/OFF")
        } finally {
            // Wrapped so a failure while disconnecting cannot replace the result already being
            // returned.
            runCatching { connection.disconnect() }
        }
    }

    /**
     * UTC timestamp with millisecond precision, e.g. 2024-01-02T03:04:05.678Z.
     */
    private fun nowIso(): String {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe. The US locale
        // keeps the digits ASCII.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        // The quoted Z is only a literal, so it is accurate only because the zone is forced to UTC
        // here.
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }

    /**
     * Hashes the UTF-8 bytes of the string, so equal strings always give equal hashes.
     */
    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, negative bytes included, giving a
        // 64-character string for the 32-byte digest.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
