/*
 * Records a fixed, locked-off report on the device, checks that it was stored, and can optionally
 * post the same report to a server endpoint. run builds a snapshot, wraps it in a payload, hashes
 * the serialized payload and hands it to OfflineBridgeStore. It then reads the record back, and
 * the readback and receipt calls carry the hash comparison that reads show. Next it builds a
 * request that carries the snapshot, the proof and the hash and sends it through postPreflight.
 * The two outcomes are merged into one result object. Every release, delete, canary and arm-token
 * flag in these objects is a hard-coded literal, and no option changes it.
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

import kotlin.text.Charsets

import org.json.JSONObject

/**
 * Stateless singleton: each run call builds its own store, keys and JSON objects, so calls share
 * nothing except what OfflineBridgeStore persists.
 */
object OfflineBridgeStage90CompleteRuntimeDossierProbe {
    private const val STAGE = 90
    /**
     * Also used as the value of the stage header in postPreflight and as both stage_name and
     * marker in the result.
     */
    private const val STAGE_NAME = "OFFLINE_STAGE90_COMPLETE_OFFLINE_BRIDGE_RUNTIME_DOSSIER_LOCKED_OFF"
    /**
     * Starts with a slash, which is why postPreflight trims trailing slashes from the base URL
     * before joining the two.
     */
    private const val ENDPOINT = "/api/offline/stage90_complete_runtime_dossier_locked_off.php"
    private const val PREFLIGHT_SCOPE = "COMPLETE_OFFLINE_BRIDGE_RUNTIME_DOSSIER_REPORT_ONLY_LOCKED_OFF"

    /**
     * Runs in this order: store the record, read it back, save the readback, save the receipt,
     * then make the network call. The network call blocks for up to the connection timeouts.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // A null, blank or malformed options string becomes an empty object, so every option below
        // falls back to its default instead of throwing.
        val options = runCatching { optionsJson?.takeIf { it.isNotBlank() }?.let { JSONObject(it) } ?: JSONObject() }.getOrDefault(JSONObject())

        val startedAt = System.currentTimeMillis()
        // The millisecond start time is joined with the first 8 characters of a random UUID. For
        // example, a start time of 1700000000000 gives something like
        // "stage90_1700000000000_3f2a9c1b", so two runs in the same millisecond still get
        // different keys.
        val runKey = "stage90_${startedAt}_${UUID.randomUUID().toString().take(8)}"
        // The default embeds runKey, giving "stage90_batch_stage90_..."; a caller-supplied value
        // is used as is.
        val syncBatchId = options.optString("sync_batch_id", "stage90_batch_$runKey")
        val performNetworkCheck = options.optBoolean("perform_network_preflight_check", true)
        // Defaults to false, so by default a failed or skipped server call does not make the
        // overall result fail.
        val networkRequiredForOk = options.optBoolean("network_required_for_ok", false)
        val dataType = options.optString("data_type", "stage90_complete_runtime_dossier_locked_off")
        val recordId = options.optString(
            "record_id",
            "stage90_complete_runtime_dossier_${runKey}"
        )

        // A single timestamp is shared by the snapshot and the payload. The readback, proof and
        // receipt timestamps come from later nowIso calls and can differ by milliseconds.
        val now = nowIso()
        // The same snapshot instance is embedded in both the stored payload and the request body,
        // so both carry identical contents.
        val snapshot = JSONObject()
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("snapshot_status", "COMPLETE_RUNTIME_DOSSIER_RECORDED_REPORT_ONLY_LOCKED_OFF")
            .put("app_version_code", 410)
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
            .put("stage90_complete_runtime_dossier_locked_off", true)
            .put("complete_runtime_dossier_ready", false)
            .put("production_readiness_claim", "COMPLETE_DOSSIER_LOCKED_OFF_NOT_READY_FOR_RELEASE")
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("created_at_device", now)

        val payload = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("snapshot", snapshot)
            .put("complete_runtime_dossier_ready", false)
            .put("complete_runtime_dossier_recorded", true)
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

        // The exact string that is hashed is also the string stored. The payload contains runKey
        // and the timestamp, so the hash changes on every run, even when the caller fixes
        // record_id and sync_batch_id.
        val payloadJson = payload.toString()
        val payloadHash = sha256(payloadJson)
        store.putRecord(dataType, recordId, "stage90_complete_runtime_dossier_v1", payloadHash, payloadJson, syncBatchId, now)

        // A missing record gives null, which makes localReadbackOk false. A record that exists is
        // accepted only if its stored payload_hash equals the hash just computed.
        val readback = store.readOfflineRecord(dataType, recordId)
        val localReadbackOk = readback != null && readback.optString("payload_hash") == payloadHash
        // Derived only from record, hash and batch, so identical inputs always give the same id.
        // The "stage90_readback" prefix keeps it distinct from receiptId, which is built from the
        // same three values.
        val readbackId = sha256("stage90_readback|$recordId|$payloadHash|$syncBatchId")
        store.saveReadback(
            readbackId,
            dataType,
            recordId,
            payloadHash,
            localReadbackOk,
            localReadbackOk,
            if (localReadbackOk) "LOCAL_STAGE90_COMPLETE_RUNTIME_DOSSIER_READBACK_OK" else "LOCAL_STAGE90_COMPLETE_RUNTIME_DOSSIER_READBACK_MISS",
            nowIso()
        )

        // A compact summary of this run that is stored as the receipt body and also sent inside
        // the request. It records local_readback_ok, so the server can see the outcome of the
        // local check.
        val proof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", localReadbackOk)
            .put("complete_runtime_dossier_ready", false)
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

        // Same inputs as readbackId but a different prefix, so the two hashes never collide for
        // one run.
        val receiptId = sha256("stage90_receipt|$recordId|$payloadHash|$syncBatchId")
        store.putReceipt(
            receiptId,
            dataType,
            recordId,
            payloadHash,
            syncBatchId,
            proof.toString(),
            "LOCAL_STAGE90_COMPLETE_RUNTIME_DOSSIER_PROOF_READY_LOCKED_OFF",
            null,
            nowIso(),
            if (localReadbackOk) "LOCAL_STAGE90_COMPLETE_RUNTIME_DOSSIER_READBACK_VERIFIED_LOCKED_OFF" else "LOCAL_STAGE90_COMPLETE_RUNTIME_DOSSIER_READBACK_MISS",
            null
        )

        // Carries only the payload hash, not the stored payload string, together with the snapshot
        // and proof objects.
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
            .put("complete_runtime_dossier_ready", false)
            .put("complete_runtime_dossier_recorded", true)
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

        val networkResult = if (performNetworkCheck) {
            postPreflight(ENDPOINT, requestPayload)
        } else {
            JSONObject()
                .put("ok", false)
                .put("skipped", true)
                .put("endpoint", ENDPOINT)
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("complete_runtime_dossier_recorded", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("runtime_state", "LOCKED/OFF")
        }

        val networkOk = networkResult.optBoolean("ok", false)
        // Example: readback succeeds and the server call fails. The result is ok true when
        // network_required_for_ok is false, and ok false when it is true. A failed readback gives
        // false in both cases.
        val ok = localReadbackOk && (!networkRequiredForOk || networkOk)

        // server_preflight holds the whole network result: the HTTP outcome, the exception details
        // or the skipped marker.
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
            .put("server_preflight", networkResult)
            .put("server_ok", networkOk)
            .put("network_required_for_ok", networkRequiredForOk)
            .put("complete_runtime_dossier_ready", false)
            .put("complete_runtime_dossier_recorded", true)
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
     * Returns a result object instead of throwing for any exception inside the try. Its ok field
     * is true only for a 2xx status whose body parses as JSON with ok set to true.
     */
    private fun postPreflight(path: String, payload: JSONObject): JSONObject {
        val base = AppConfig.BASE_URL.trimEnd('/')
        // Building the URL and opening the connection happen before the try block.
        val connection = URL("$base$path").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("X-LK24H-Offline-Bridge-Stage", STAGE_NAME)
        // Connect and read each wait up to 15 seconds, so a slow server can block the calling
        // thread for about 30 seconds.
        connection.connectTimeout = 15000
        connection.readTimeout = 15000

        return try {
            // Writing the body is what starts the request, so network failures usually show up
            // here and reach the catch branch.
            connection.outputStream.buffered().use { os ->
                os.write(payload.toString().toByteArray(Charsets.UTF_8))
                os.flush()
            }
            val code = connection.responseCode
            val body = runCatching {
                // Non-2xx responses are read from the error stream when one exists. If the
                // fallback input stream throws, runCatching turns the body into an empty string.
                val stream = if (code in 200..299) connection.inputStream else (connection.errorStream ?: connection.inputStream)
                stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            }.getOrDefault("")
            // An empty or non-JSON body parses to null, so the result has no json key and ok is
            // false.
            val json = runCatching { JSONObject(body) }.getOrNull()
            // Examples: 200 with {"ok":true} gives ok true; 200 with {"ok":false} or plain text
            // gives ok false; 500 with {"ok":true} gives ok false because the status fails.
            JSONObject()
                .put("ok", code in 200..299 && json?.optBoolean("ok", false) == true)
                .put("http_code", code)
                .put("raw", body)
                .apply { if (json != null) put("json", json) }
        } catch (e: Exception) {
            // Only the exception class name and message are kept, and a null message becomes
            // "unknown". There is no http_code in this branch.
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
            // Runs on both the success and exception paths. Any error from disconnect is swallowed
            // so it cannot replace the returned result.
            runCatching { connection.disconnect() }
        }
    }

    /**
     * Builds a new formatter on each call, because SimpleDateFormat is not thread-safe. Times are
     * in UTC with millisecond precision, a literal Z suffix and US-locale digits.
     */
    private fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date())

    /**
     * Produces 64 lowercase hex characters. Each byte is formatted as two digits, and Java's
     * formatter treats negative bytes as unsigned, so -1 becomes "ff".
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { "%02x".format(it) }
}
