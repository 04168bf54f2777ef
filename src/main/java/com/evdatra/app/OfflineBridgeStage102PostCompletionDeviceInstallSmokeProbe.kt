/*
 * Records a stage-102 smoke report on the device, checks it, and can also send it to a server.
 * run() builds the payload and hashes it with sha256. It writes the record through
 * OfflineBridgeStore, reads it back, and stores a readback row and a receipt that carries a proof
 * object. Depending on options, it then POSTs a request through postPreflight. The order matters:
 * putRecord must come before readOfflineRecord, and the payload hash links the record, readback,
 * receipt, request and returned summary. The object keeps no mutable state, since each run creates
 * its own store and values.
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

/**
 * Stateless singleton: the constants below are the only members, and every call to run builds
 * fresh objects.
 */
object OfflineBridgeStage102PostCompletionDeviceInstallSmokeProbe {

    /**
     * Path relative to AppConfig.BASE_URL; its leading slash is why postPreflight trims trailing
     * slashes from the base.
     */
    private const val ENDPOINT = "/api/offline/stage102_post_completion_device_install_smoke_locked_off.php"
    private const val PREFLIGHT_SCOPE = "POST_COMPLETION_DEVICE_INSTALL_SMOKE_REPORT_ONLY_LOCKED_OFF"
    private const val STAGE = 102
    private const val STAGE_NAME = "OFFLINE_STAGE102_POST_COMPLETION_DEVICE_INSTALL_SMOKE_LOCKED_OFF"

    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Blank, null or malformed options all become an empty JSONObject, so every opt* lookup
        // below falls back to its default and parsing never throws out of run.
        val options = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }.getOrElse { JSONObject() }

        // Takes the form "stage102_<epoch millis>_<first 8 hex chars of a random UUID>". Because
        // this value goes into the payload, the payload hash differs on every run.
        val runKey = "stage102_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}"
        // The default batch id is used only when the key is absent, and it embeds runKey, so each
        // run gets its own batch.
        val syncBatchId = options.optString("sync_batch_id", "stage102_batch_$runKey")
        // By default the network call is made, but its outcome does not affect "ok" unless
        // network_required_for_ok is true.
        val performNetwork = options.optBoolean("perform_network_preflight_check", true)
        val networkRequiredForOk = options.optBoolean(
            "network_required_for_ok",
            false
        )

        val dataType = options.optString("data_type", "stage102_post_completion_device_install_smoke_locked_off")
        val recordId = options.optString("record_id", "stage102_post_completion_device_install_smoke_locked_off_$runKey")
        // A single timestamp is shared by the snapshot, the payload and putRecord. The proof,
        // readback and receipt each take a later nowIso() call, so their times can differ.
        val createdAt = nowIso()

        // The snapshot is nested in both the payload and the request, so the payload hash also
        // covers these fields.
        val snapshot = JSONObject()
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("post_completion_device_install_smoke_status", "POST_COMPLETION_DEVICE_INSTALL_SMOKE_RECORDED_REPORT_ONLY_LOCKED_OFF")
            .put("app_version_code", 422)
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
            .put("stage102_post_completion_device_install_smoke_locked_off", true)
            .put("post_completion_device_install_smoke_ready", false)
            .put("post_completion_device_install_smoke_recorded", true)
            .put("owner_go", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("created_at_device", createdAt)

        // Everything in the payload, including snapshot, run_key and created_at_device, feeds the
        // hash computed next.
        val payload = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("snapshot", snapshot)
            .put("post_completion_device_install_smoke_ready", false)
            .put("post_completion_device_install_smoke_recorded", true)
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

        // payload.toString() runs here and again in putRecord. Nothing changes the object in
        // between, so the stored text matches the hashed text.
        val payloadHash = sha256(payload.toString())
        store.putRecord(dataType, recordId, "stage102_post_completion_device_install_smoke_locked_off_v1", payloadHash, payload.toString(), syncBatchId, createdAt)
        // The lookup uses the same dataType and recordId just written, so it only succeeds if
        // putRecord persisted the row.
        val readback = store.readOfflineRecord(dataType, recordId)
        // True only when a row comes back and its payload_hash equals the one computed here. A
        // missing row or a different hash gives false.
        val localReadbackOk = readback != null && readback.optString("payload_hash") == payloadHash

        // Deterministic key from record id, hash and batch. Since the hash changes per run, each
        // run writes a new readback key.
        val readbackKey = sha256("stage102_readback|$recordId|$payloadHash|$syncBatchId")
        // Despite its name, this holds a status label, not a digest.
        val readbackHash = if (localReadbackOk) "LOCAL_STAGE102_POST_COMPLETION_DEVICE_INSTALL_SMOKE_OK" else "LOCAL_STAGE102_POST_COMPLETION_DEVICE_INSTALL_SMOKE_MISS"
        // localReadbackOk is passed for two separate boolean parameters of saveReadback.
        store.saveReadback(readbackKey, dataType, recordId, payloadHash, localReadbackOk, localReadbackOk, readbackHash, nowIso())

        // Carries the readback result and the locked flags. It is stored as receipt text and also
        // sent inside the request.
        val proof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", localReadbackOk)
            .put("post_completion_device_install_smoke_ready", false)
            .put("post_completion_device_install_smoke_recorded", true)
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

        // The "stage102_receipt" prefix keeps this key different from readbackKey even though the
        // other inputs are the same.
        val receiptKey = sha256("stage102_receipt|$recordId|$payloadHash|$syncBatchId")
        // Stored whether or not the readback succeeded; local_readback_ok inside the proof records
        // the result.
        store.putReceipt(
            receiptKey,
            dataType,
            recordId,
            payloadHash,
            syncBatchId,
            proof.toString(),
            "LOCAL_STAGE102_POST_COMPLETION_DEVICE_INSTALL_SMOKE_PROOF_READY_LOCKED_OFF",
            null,
            nowIso(),
            "LOCAL_STAGE102_POST_COMPLETION_DEVICE_INSTALL_SMOKE_VERIFIED_LOCKED_OFF",
            null
        )

        // Wraps the snapshot, proof and hash so the server gets the same identifiers that were
        // stored locally.
        val request = JSONObject()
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
            .put("post_completion_device_install_smoke_ready", false)
            .put("post_completion_device_install_smoke_recorded", true)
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

        val serverResult = if (performNetwork) {
            postPreflight(ENDPOINT, request)
        } else {
            JSONObject()
                .put("ok", false)
                .put("skipped", true)
                .put("endpoint", ENDPOINT)
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("post_completion_device_install_smoke_recorded", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("runtime_state", "LOCKED/OFF")
        }

        val serverOk = serverResult.optBoolean("ok", false)
        // Local readback must succeed, and the server only matters when required. Example:
        // readback ok with network not required gives true whatever the server says; readback ok
        // with network required but skipped gives false.
        val ok = localReadbackOk && (!networkRequiredForOk || serverOk)
        // Returns the summary. The full server result or skip object is nested under
        // server_preflight so callers can see why server_ok is false.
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
            .put("server_preflight", serverResult)
            .put("server_ok", serverOk)
            .put("network_required_for_ok", networkRequiredForOk)
            .put("post_completion_device_install_smoke_ready", false)
            .put("post_completion_device_install_smoke_recorded", true)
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
     * Sends the request as UTF-8 JSON and turns the outcome into a JSONObject. Failures while
     * writing, reading or parsing come back as ok=false objects instead of thrown exceptions.
     */
    private fun postPreflight(endpoint: String, payload: JSONObject): JSONObject {
        // trimEnd('/') stops a base ending in "/" from producing "//api/...".
        val url = URL(AppConfig.BASE_URL.trimEnd('/') + endpoint)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-LK24H-Offline-Bridge-Stage", STAGE_NAME)
            // Each limit is 15 seconds: one for connecting, the other for each read wait.
            connectTimeout = 15000
            readTimeout = 15000
        }
        return try {
            // The body is written and the stream closed before responseCode is read, because
            // reading the code completes the exchange.
            BufferedOutputStream(connection.outputStream).use { output ->
                output.write(payload.toString().toByteArray(Charsets.UTF_8))
                output.flush()
            }
            val code = connection.responseCode
            val raw = runCatching {
                // Non-2xx replies are read from errorStream. If that is null, inputStream is
                // tried, and any throw there becomes "" through getOrDefault.
                val stream = if (code in 200..299) connection.inputStream else (connection.errorStream ?: connection.inputStream)
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            }.getOrDefault("")
            // An empty or non-JSON body gives null, so "json" is left out and ok becomes false.
            val parsed = runCatching { JSONObject(raw) }.getOrNull()
            // Both conditions are required. For example, 200 with {"ok":false} gives false, and
            // 500 with {"ok":true} also gives false.
            JSONObject()
                .put("ok", code in 200..299 && parsed?.optBoolean("ok", false) == true)
                .put("http_code", code)
                .put("raw", raw)
                .also { item -> if (parsed != null) item.put("json", parsed) }
        } catch (e: Exception) {
            // Any exception in the exchange ends up here, reporting its class simple name and
            // message ("unknown" when the message is null).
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
            // Wrapped so a failing disconnect cannot replace the value returned from try or catch.
            runCatching { connection.disconnect() }
        }
    }

    private fun nowIso(): String {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // literal 'Z' is correct only because the zone is set to UTC next.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(Date())
    }

    // Lowercase hex SHA-256 of the UTF-8 bytes.
    private fun sha256(value: String): String {
        // Each signed byte is formatted as two unsigned hex digits (0x0a gives "0a", -1 gives
        // "ff"), so the 32 bytes become 64 characters.
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
