/*
 * Runs one report-only smoke pass: it builds a locked-off payload, stores it on the device through
 * OfflineBridgeStore, checks the stored hash by reading it back, records a local receipt, and can
 * POST a summary to a server endpoint. The steps run strictly in order: parse options, build the
 * snapshot and payload, hash and store, check and save the readback, store the proof receipt, run
 * the network preflight, then merge everything into one result. The SHA-256 of the payload JSON
 * ties the stored record, readback, receipt and server request together. All release, delete,
 * canary and approval flags are written as fixed literals and are never computed.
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
 * Holds only constants and no mutable fields, so everything a call needs is created inside run,
 * and separate calls share nothing through this object.
 */
object OfflineBridgeStage106PostCompletionServerTransitSmokeProbe {
    private const val STAGE = 106
    private const val STAGE_NAME = "OFFLINE_STAGE106_POST_COMPLETION_SERVER_TRANSIT_SMOKE_LOCKED_OFF"
    private const val PREFLIGHT_SCOPE = "POST_COMPLETION_SERVER_TRANSIT_SMOKE_REPORT_ONLY_LOCKED_OFF"
    /**
     * Appended directly to the trimmed AppConfig.BASE_URL in postPreflight, so it must begin with
     * a slash.
     */
    private const val ENDPOINT = "/api/offline/stage106_post_completion_server_transit_smoke_locked_off.php"

    /**
     * Never throws on bad options. The returned ok depends on the local readback, and on the
     * server reply only when network_required_for_ok is set.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Null, blank or malformed option text all become an empty object, so every optX call
        // below falls back to its default.
        val options = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }.getOrElse { JSONObject() }
        val now = System.currentTimeMillis()
        // Shaped like "stage106_<millis>_<8 UUID chars>". The UUID part keeps two runs in the same
        // millisecond apart, and the default batch and record ids are built from this key.
        val runKey = "stage106_${now}_${UUID.randomUUID().toString().take(8)}"
        val syncBatchId = options.optString("sync_batch_id", "stage106_batch_$runKey")
        // The network preflight is on by default, but its result does not affect ok unless the
        // next option is true.
        val performNetworkCheck = options.optBoolean("perform_network_preflight_check", true)
        val networkRequiredForOk = options.optBoolean("network_required_for_ok", false)
        val dataType = options.optString("data_type", "stage106_post_completion_server_transit_smoke_locked_off")
        val recordId = options.optString("record_id", "stage106_post_completion_server_transit_smoke_locked_off_${runKey}")
        // Taken once and shared by the snapshot, the payload and the stored record so they carry
        // the same time. The later timestamps call nowIso again and may differ.
        val createdAt = nowIso()

        // Nested inside the hashed payload and sent again in the request, so the server sees the
        // same snapshot the hash covers.
        val snapshot = JSONObject()
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("post_completion_server_transit_smoke_status", "POST_COMPLETION_SERVER_TRANSIT_SMOKE_RECORDED_REPORT_ONLY_LOCKED_OFF")
            .put("app_version_code", 426)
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
            .put("post_completion_server_transit_smoke_ready", false)
            .put("post_completion_server_transit_smoke_recorded", true)
            .put("owner_go", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("created_at_device", createdAt)

        val payload = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("snapshot", snapshot)
            .put("post_completion_server_transit_smoke_ready", false)
            .put("post_completion_server_transit_smoke_recorded", true)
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

        // The hash covers this exact serialization. Changing the payload after this line would
        // make the stored hash stop matching its content.
        val payloadJson = payload.toString()
        val payloadHash = sha256(payloadJson)
        store.putRecord(dataType, recordId, "stage106_post_completion_server_transit_smoke_locked_off_v1", payloadHash, payload.toString(), syncBatchId, createdAt)
        // False when the record is missing, which gives null and a null comparison, or when its
        // stored payload_hash differs from the one just computed.
        val readbackOk = store.readOfflineRecord(dataType, recordId)?.optString("payload_hash") == payloadHash
        // Deterministic in record id, hash and batch id. A caller who passes a fixed record_id and
        // sync_batch_id and gets the same payload hash gets the same readback key.
        val readbackKey = sha256("stage106_readback|$recordId|$payloadHash|$syncBatchId")
        val readbackStatus = if (readbackOk) "LOCAL_STAGE106_POST_COMPLETION_SERVER_TRANSIT_SMOKE_OK" else "LOCAL_STAGE106_POST_COMPLETION_SERVER_TRANSIT_SMOKE_MISS"
        // The status string mirrors readbackOk, so a failed readback is still saved as a MISS row
        // rather than skipped.
        store.saveReadback(readbackKey, dataType, recordId, payloadHash, readbackOk, readbackOk, readbackStatus, nowIso())

        // Summarizes the stored record and the readback outcome. It is saved as the receipt body
        // and also nested in the server request.
        val proof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", readbackOk)
            .put("post_completion_server_transit_smoke_ready", false)
            .put("post_completion_server_transit_smoke_recorded", true)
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
        // The prefix differs from the readback key's prefix, so the receipt and readback keys
        // differ even when the record, hash and batch are the same.
        val receiptKey = sha256("stage106_receipt|$recordId|$payloadHash|$syncBatchId")
        store.putReceipt(receiptKey, dataType, recordId, payloadHash, syncBatchId, proof.toString(), "LOCAL_STAGE106_POST_COMPLETION_SERVER_TRANSIT_SMOKE_PROOF_READY_LOCKED_OFF", null, nowIso(), "LOCAL_STAGE106_POST_COMPLETION_SERVER_TRANSIT_SMOKE_VERIFIED_LOCKED_OFF", null)

        // The server gets the snapshot, the proof and the payload hash, but not the stored payload
        // string itself.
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
            .put("post_completion_server_transit_smoke_ready", false)
            .put("post_completion_server_transit_smoke_recorded", true)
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

        // When the check is disabled, a local object with ok false and skipped true is used
        // instead, so server_ok in the result is false without any network call.
        val preflight = if (performNetworkCheck) postPreflight(ENDPOINT, requestPayload) else JSONObject().put("ok", false).put("skipped", true).put("endpoint", ENDPOINT).put("dry_run_only", true).put("report_only", true).put("post_completion_server_transit_smoke_recorded", false).put("production_release_allowed", false).put("production_release_started", false).put("actual_delete", false).put("server_delete_allowed", false).put("runtime_state", "LOCKED/OFF")
        val preflightOk = preflight.optBoolean("ok", false)
        // Examples: readback true with the server down gives ok true by default, but false when
        // network_required_for_ok is true. A readback false always gives false.
        val ok = readbackOk && (!networkRequiredForOk || preflightOk)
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
            .put("local_readback_ok", readbackOk)
            .put("server_preflight", preflight)
            .put("server_ok", preflightOk)
            .put("network_required_for_ok", networkRequiredForOk)
            .put("post_completion_server_transit_smoke_ready", false)
            .put("post_completion_server_transit_smoke_recorded", true)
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
     * Blocks the calling thread for the request. Every failure, from connect through reading the
     * response code, is turned into an ok-false object instead of propagating.
     */
    private fun postPreflight(path: String, payload: JSONObject): JSONObject {
        val base = AppConfig.BASE_URL.trimEnd('/')
        val conn = (URL(base + path).openConnection() as HttpURLConnection)
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("X-LK24H-Offline-Bridge-Stage", STAGE_NAME)
        // Connect and read each get 15 seconds, so a dead server can hold run for up to about 30
        // seconds.
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        return try {
            // Opening the output stream starts the connection, so connection errors surface here
            // and land in the catch block.
            BufferedOutputStream(conn.outputStream).use { it.write(payload.toString().toByteArray(Charsets.UTF_8)); it.flush() }
            // Reading the response code sends the request and waits for the status line.
            val code = conn.responseCode
            // For non-2xx codes errorStream is read, with inputStream as the fallback when it is
            // null. That fallback usually throws for error codes, and runCatching turns the throw
            // into an empty body.
            val body = runCatching {
                (if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)).bufferedReader(Charsets.UTF_8).use { it.readText() }
            }.getOrDefault("")
            // An empty or non-JSON body yields null, which forces ok false below, while the raw
            // text is still returned.
            val json = runCatching { JSONObject(body) }.getOrNull()
            // ok needs both a 2xx status and a JSON body whose own ok is true. For example, a 200
            // reply with {"ok":false} gives ok false with http_code 200.
            JSONObject().put("ok", code in 200..299 && json?.optBoolean("ok", false) == true).put("http_code", code).put("raw", body).also { if (json != null) it.put("json", json) }
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("endpoint", path).put("error", e.javaClass.simpleName).put("message", e.message ?: "unknown").put("dry_run_only", true).put("report_only", true).put("production_release_allowed", false).put("actual_delete", false).put("server_delete_allowed", false).put("runtime_state", "LOCKED/OFF")
        } finally { runCatching { conn.disconnect() } }
    }

    /**
     * Creates a new SimpleDateFormat on each call, because that class is not thread-safe. The
     * output is UTC with milliseconds and a literal Z suffix.
     */
    private fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
    /**
     * Formats each byte as two lowercase hex digits, including negative bytes, which Formatter
     * treats as 8-bit unsigned values, so every digest is 64 characters.
     */
    private fun sha256(input: String): String = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
