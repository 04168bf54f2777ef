/*
 * Records a locked-off smoke-test report on the device, checks it by reading it back, and can
 * optionally report it to a server. run builds a snapshot and a payload, hashes the payload's JSON
 * text, and stores both through OfflineBridgeStore. It then reads the record back to set localOk,
 * and saves a readback entry and a receipt keyed by hashes of the record id, payload hash and sync
 * batch. The steps must run in this order, because each later step uses the hash and localOk from
 * the earlier ones. The POST to the server is optional, and its result only affects the final ok
 * when the caller asks for that.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject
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

/**
 * Stateless singleton; every call to run creates its own store, keys and timestamps, so separate
 * runs share nothing held in memory.
 */
object OfflineBridgeStage103PostCompletionSyncLoopSmokeProbe {
    private const val STAGE = 103
    private const val PREFLIGHT_SCOPE = "POST_COMPLETION_SYNC_LOOP_SMOKE_REPORT_ONLY_LOCKED_OFF"
    private const val STAGE_NAME = "OFFLINE_STAGE103_POST_COMPLETION_SYNC_LOOP_SMOKE_LOCKED_OFF"
    /**
     * Relative path that postPreflight appends to AppConfig.BASE_URL.
     */
    private const val ENDPOINT = "/api/offline/stage103_post_completion_sync_loop_smoke_locked_off.php"

    /**
     * Returns a summary JSON whose ok depends on the local readback and, only if
     * network_required_for_ok is set, on the server reply.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // A null, blank or malformed options string falls back to an empty object, so every option
        // below takes its default instead of throwing.
        val options = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }.getOrDefault(JSONObject())
        val now = System.currentTimeMillis()
        // Unique per call, for example "stage103_<millis>_" plus the first eight characters of a
        // random UUID string; the default batch id and record id are built from it.
        val runKey = "stage103_${now}_${UUID.randomUUID().toString().take(8)}"
        val sync = options.optString("sync_batch_id", "stage103_batch_${runKey}")
        val autoCheck = options.optBoolean("perform_network_preflight_check", true)
        // Despite the name, this flag makes a successful server reply a requirement for the
        // overall ok.
        val fail = options.optBoolean("network_required_for_ok", false)
        // The default id includes runKey, so repeated runs write new records; a caller-supplied id
        // reuses the same key in the store.
        val recordId = options.optString("record_id", "stage103_post_completion_sync_loop_smoke_locked_off_${runKey}")
        val createdAt = nowIso()
        val snapshot = JSONObject()
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("post_completion_sync_loop_smoke_status", "POST_COMPLETION_SYNC_LOOP_SMOKE_RECORDED_REPORT_ONLY_LOCKED_OFF")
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
            .put("stage103_post_completion_sync_loop_smoke_locked_off", true)
            .put("post_completion_sync_loop_smoke_ready", false)
            .put("post_completion_sync_loop_smoke_recorded", true)
            .put("owner_go", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("created_at_device", createdAt)
        // The payload embeds the snapshot and is the object whose text is hashed and stored, so
        // any field added here changes payloadHash.
        val payload = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("sync_batch_id", sync)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("snapshot", snapshot)
            .put("post_completion_sync_loop_smoke_ready", false)
            .put("post_completion_sync_loop_smoke_recorded", true)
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
        // The hash is taken over the same JSON text that is stored on the next line; payload is
        // not changed in between, so the stored text and the hash stay in step.
        val payloadHash = sha256(payload.toString())
        val canonicalPayloadJson = payload.toString()
        // The data type is part of every store key below, so a caller override moves the record,
        // the readback and the receipt together.
        val dataType = options.optString("data_type", "stage103_post_completion_sync_loop_smoke_locked_off")
        store.putRecord(
            dataType,
            recordId,
            "stage103_post_completion_sync_loop_smoke_locked_off_v1",
            payloadHash,
            canonicalPayloadJson,
            sync,
            createdAt
        )

        // Reading the record back confirms that the write actually landed; a missing record or a
        // hash mismatch sets localOk to false rather than throwing.
        val current = store.readOfflineRecord(dataType, recordId)
        val localOk = current != null && current.optString("payload_hash") == payloadHash
        // Deterministic: the same record id, payload hash and batch always give the same readback
        // id.
        val readback = sha256("stage103_readback|$recordId|$payloadHash|$sync")
        // localOk is passed in both flag positions, and the status string is chosen from it, so a
        // miss is recorded instead of being skipped.
        store.saveReadback(
            readback,
            dataType,
            recordId,
            payloadHash,
            localOk,
            localOk,
            if (localOk) "LOCAL_STAGE103_POST_COMPLETION_SYNC_LOOP_SMOKE_OK" else "LOCAL_STAGE103_POST_COMPLETION_SYNC_LOOP_SMOKE_MISS",
            nowIso()
        )

        // The proof repeats the identifiers and the locked-off flags, and records whether the
        // local readback succeeded.
        val proof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", sync)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", localOk)
            .put("post_completion_sync_loop_smoke_ready", false)
            .put("post_completion_sync_loop_smoke_recorded", true)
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

        // Built like the readback id but with a different prefix, so the receipt and readback ids
        // for the same record never coincide.
        val receiptId = sha256("stage103_receipt|$recordId|$payloadHash|$sync")
        store.putReceipt(
            receiptId,
            dataType,
            recordId,
            payloadHash,
            sync,
            proof.toString(),
            "LOCAL_STAGE103_POST_COMPLETION_SYNC_LOOP_SMOKE_PROOF_READY_LOCKED_OFF",
            null,
            nowIso(),
            "LOCAL_STAGE103_POST_COMPLETION_SYNC_LOOP_SMOKE_VERIFIED_LOCKED_OFF",
            null
        )

        // The request body carries both the snapshot and the proof, so the server receives the
        // same payloadHash that was stored locally.
        val body = JSONObject()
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
            .put("sync_batch_id", sync)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("snapshot", snapshot)
            .put("proof", proof)
            .put("post_completion_sync_loop_smoke_ready", false)
            .put("post_completion_sync_loop_smoke_recorded", true)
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

        // When the check is disabled, a local result marked skipped with ok false is used in place
        // of the network call.
        val server = if (autoCheck) postPreflight(ENDPOINT, body) else JSONObject()
            .put("ok", false)
            .put("skipped", true)
            .put("endpoint", ENDPOINT)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("post_completion_sync_loop_smoke_recorded", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("runtime_state", "LOCKED/OFF")

        val serverOk = server.optBoolean("ok", false)
        // Example: localOk true and fail false gives true whatever the server says; fail true with
        // the check skipped always gives false, since serverOk is then false.
        val ok = localOk && (!fail || serverOk)
        // The server result is embedded as it is, so callers can inspect http_code, raw or error
        // details.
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
            .put("sync_batch_id", sync)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", localOk)
            .put("server_preflight", server)
            .put("server_ok", serverOk)
            .put("network_required_for_ok", fail)
            .put("post_completion_sync_loop_smoke_ready", false)
            .put("post_completion_sync_loop_smoke_recorded", true)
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
     * Never throws from the request itself; exceptions become a JSON result with ok false.
     */
    private fun postPreflight(path: String, payload: JSONObject): JSONObject {
        // Trimming the trailing slash avoids a double slash, because path starts with '/'.
        val target = AppConfig.BASE_URL.trimEnd('/') + path
        val connection = URL(target).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("X-LK24H-Offline-Bridge-Stage", STAGE_NAME)
        // 15-second connect and read limits stop a stalled server from blocking the caller for
        // long.
        connection.connectTimeout = 15000
        connection.readTimeout = 15000
        return try {
            BufferedOutputStream(connection.outputStream).use {
                it.write(payload.toString().toByteArray(Charsets.UTF_8))
                it.flush()
            }
            // Reading responseCode completes the request; a non-2xx code does not throw here.
            val code = connection.responseCode
            // Error bodies come from errorStream, with inputStream as the fallback when that is
            // null; any read failure yields an empty string instead of aborting.
            val raw = runCatching {
                BufferedReader(
                    InputStreamReader(
                        if (code in 200..299) connection.inputStream else connection.errorStream ?: connection.inputStream,
                        Charsets.UTF_8
                    )
                ).use { it.readText() }
            }.getOrDefault("")
            // A non-JSON or empty body gives null rather than an exception.
            val json = runCatching { JSONObject(raw) }.getOrNull()
            // Success needs both a 2xx code and a body with "ok": true; for example, 200 with
            // {"ok":false} or 200 with plain text both give false.
            JSONObject()
                .put("ok", code in 200..299 && json?.optBoolean("ok", false) == true)
                .put("http_code", code)
                .put("raw", raw)
                .apply { if (json != null) put("json", json) }
        } catch (error: Exception) {
            // Covers failures while connecting, writing or reading the code, and reports the
            // exception's simple class name and message.
            JSONObject()
                .put("ok", false)
                .put("endpoint", path)
                .put("error", error.javaClass.simpleName)
                .put("message", error.message ?: "unknown")
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("production_release_allowed", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("runtime_state", "LOCKED/OFF")
        } finally {
            // Wrapped so that a failure while disconnecting cannot replace the result already
            // returned.
            runCatching { connection.disconnect() }
        }
    }

    /**
     * A new formatter is made on each call; the zone is set to UTC so that the literal 'Z' suffix
     * is accurate.
     */
    private fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date())

    /**
     * Each digest byte becomes two lowercase hex digits, giving a 64-character string.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
}
