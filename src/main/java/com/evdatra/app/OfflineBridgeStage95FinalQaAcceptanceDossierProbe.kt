/*
 * Records a final QA acceptance dossier on the device, checks it by reading it back, stores a
 * receipt and can report it to a server, then returns a summary. run builds a snapshot and a
 * payload, hashes the payload text and stores it through OfflineBridgeStore. It then reads the
 * record back, saves the read-back result, builds a proof and stores it as a receipt. Last,
 * postPreflight may send everything to the server. The order matters: the hash must exist before
 * the write, because the read-back and both derived ids depend on it. Every release, canary,
 * deletion and rollback flag is a fixed literal, so only ids, hash, timestamps, the read-back
 * result and the server reply change between runs.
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
 * Stateless singleton: each run call builds its own store, ids and JSON objects, and no field
 * holds data between calls.
 */
object OfflineBridgeStage95FinalQaAcceptanceDossierProbe {
    private const val STAGE = 95
    /**
     * Also sent as the X-LK24H-Offline-Bridge-Stage request header and echoed as "marker" in the
     * result.
     */
    private const val STAGE_NAME = "OFFLINE_STAGE95_FINAL_QA_ACCEPTANCE_DOSSIER_NO_PRODUCTION_RELEASE"
    private const val PREFLIGHT_SCOPE = "FINAL_QA_ACCEPTANCE_DOSSIER_REPORT_ONLY_NO_PRODUCTION_RELEASE"
    /**
     * Relative path that postPreflight appends to AppConfig.BASE_URL; it also goes into the
     * skipped and error results as "endpoint".
     */
    private const val ENDPOINT = "/api/offline/stage95_final_qa_acceptance_dossier_no_production_release.php"

    /**
     * Returns a summary whose "ok" depends on the local read-back and, only when the caller asks
     * for it, on the server reply. Local writes happen before any network work, so they are kept
     * even when the POST fails.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Null, blank or malformed options all become an empty object, so every optX call below
        // falls back to its default instead of throwing.
        val options = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }.getOrDefault(JSONObject())
        val now = System.currentTimeMillis()
        // Built from the current millis plus the first 8 characters of a random UUID, giving
        // "stage95_<millis>_<8 hex chars>". The default batch id and record id reuse it, so a run
        // without options gets fresh ids.
        val runKey = "stage95_${now}_${UUID.randomUUID().toString().take(8)}"
        val syncBatchId = options.optString("sync_batch_id", "stage95_batch_$runKey")
        val performNetworkPreflight = options.optBoolean("perform_network_preflight_check", true)
        val networkRequiredForOk = options.optBoolean("network_required_for_ok", false)
        val dataType = options.optString("data_type", "stage95_final_qa_acceptance_dossier_no_production_release")
        val recordId = options.optString("record_id", "stage95_final_qa_acceptance_dossier_no_production_release_$runKey")
        // Computed once and put into both snapshot and payload, so the two carry the same
        // timestamp. The later nowIso calls each take a new time.
        val createdAt = nowIso()

        // Only created_at_device varies here. Every other entry is a constant marker or flag, and
        // the same object is embedded again in requestPayload.
        val snapshot = JSONObject()
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("qa_acceptance_dossier_status", "FINAL_QA_ACCEPTANCE_DOSSIER_RECORDED_REPORT_ONLY_NO_PRODUCTION_RELEASE")
            .put("app_version_code", 415)
            .put("local_db_version", 80)
            .put("offline_bridge_schema_marker", "OFFLINE_STAGE65_TERMINAL_FINALITY_ARCHIVE_LOCKBOX")
            .put("latest_stage_marker", "OFFLINE_STAGE95_FINAL_QA_ACCEPTANCE_DOSSIER_NO_PRODUCTION_RELEASE")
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
            .put("stage91_integrated_device_server_readback_dossier_locked_off", true)
            .put("stage92_app_system_final_evidence_index_locked_off", true)
            .put("stage93_final_installable_app_build_preflight_locked_off", true)
            .put("stage94_final_apk_aab_handoff_preflight_locked_off", true)
            .put("stage95_final_qa_acceptance_dossier_no_production_release", true)
            .put("qa_acceptance_dossier_ready", false)
            .put("qa_acceptance_claim", "FINAL_QA_ACCEPTANCE_DOSSIER_RECORDED_NO_PRODUCTION_RELEASE")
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
            .put("qa_acceptance_dossier_ready", false)
            .put("qa_acceptance_dossier_recorded", true)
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
            .put("created_at_device", createdAt)

        // The hash is taken over exactly the string that is stored. run_key and created_at_device
        // are inside the payload, so the hash changes on every run, even when record_id and
        // sync_batch_id are fixed by the caller.
        val payloadHash = sha256(payload.toString())
        val stored = payload.toString()
        store.putRecord(dataType, recordId, "stage95_final_qa_acceptance_dossier_no_production_release_v1", payloadHash, stored, syncBatchId, createdAt)
        // Read the record back and confirm the stored hash matches what was written
        val localReadback = store.readOfflineRecord(dataType, recordId)
        // A missing record gives null and so false. A found record passes only if its payload_hash
        // text equals the hash just computed.
        val localReadbackOk = localReadback != null && localReadback.optString("payload_hash") == payloadHash
        // Derived from record id, hash and batch, so the same inputs always give the same id. The
        // "stage95_readback|" prefix keeps it apart from receiptId, which is built from the same
        // three values.
        val readbackId = sha256("stage95_readback|$recordId|$payloadHash|$syncBatchId")
        // The same read-back flag fills both boolean arguments, and the status text is chosen by
        // it: OK when the hash matched, MISS otherwise.
        store.saveReadback(
            readbackId,
            dataType,
            recordId,
            payloadHash,
            localReadbackOk,
            localReadbackOk,
            if (localReadbackOk) "LOCAL_STAGE95_FINAL_QA_ACCEPTANCE_DOSSIER_READBACK_OK" else "LOCAL_STAGE95_FINAL_QA_ACCEPTANCE_DOSSIER_READBACK_MISS",
            nowIso()
        )

        // A compact proof of this run that ties the record id and hash to the read-back outcome.
        // It is stored as the receipt body and also nested in requestPayload.
        val proof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", localReadbackOk)
            .put("qa_acceptance_dossier_ready", false)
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
        // Same inputs as readbackId but with a "stage95_receipt|" prefix, so one run's receipt and
        // read-back ids never share a hash input.
        val receiptId = sha256("stage95_receipt|$recordId|$payloadHash|$syncBatchId")
        // The proof goes in as its JSON text. The status argument after the timestamp repeats the
        // read-back outcome as VERIFIED or MISS.
        store.putReceipt(
            receiptId,
            dataType,
            recordId,
            payloadHash,
            syncBatchId,
            proof.toString(),
            "LOCAL_STAGE95_FINAL_QA_ACCEPTANCE_DOSSIER_PROOF_READY_NO_PRODUCTION_RELEASE",
            null,
            nowIso(),
            if (localReadbackOk) "LOCAL_STAGE95_FINAL_QA_ACCEPTANCE_DOSSIER_READBACK_VERIFIED_NO_PRODUCTION_RELEASE" else "LOCAL_STAGE95_FINAL_QA_ACCEPTANCE_DOSSIER_READBACK_MISS",
            null
        )

        // Carries the full snapshot and proof objects plus the repeated flags, so the server
        // receives everything the device recorded for this run.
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
            .put("qa_acceptance_dossier_ready", false)
            .put("qa_acceptance_dossier_recorded", true)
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

        // When perform_network_preflight_check is false, no request is made and a stand-alone
        // result with ok=false and skipped=true takes its place.
        val serverResult = if (performNetworkPreflight) {
            postPreflight(ENDPOINT, requestPayload)
        } else {
            JSONObject()
                .put("ok", false)
                .put("skipped", true)
                .put("endpoint", ENDPOINT)
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("qa_acceptance_dossier_recorded", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("runtime_state", "LOCKED/OFF")
        }
        // Missing or non-boolean "ok" reads as false, which covers both the skipped result and the
        // exception result from postPreflight.
        val serverOk = serverResult.optBoolean("ok", false)
        // The server result only affects the outcome when the caller requires the network check
        val finalOk = localReadbackOk && (!networkRequiredForOk || serverOk)
        // The whole server result goes under "server_preflight", so callers can inspect http_code,
        // raw body or error details next to the merged "ok".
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
            .put("server_preflight", serverResult)
            .put("server_ok", serverOk)
            .put("network_required_for_ok", networkRequiredForOk)
            .put("qa_acceptance_dossier_ready", false)
            .put("qa_acceptance_dossier_recorded", true)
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
     * Sends the payload as UTF-8 JSON and collapses the reply into one result. Failures during the
     * exchange become an ok=false object instead of propagating.
     */
    private fun postPreflight(path: String, payload: JSONObject): JSONObject {
        // Trailing slashes are trimmed because path starts with "/". A base ending in "/" would
        // otherwise produce "//api/..." in the URL.
        val base = AppConfig.BASE_URL.trimEnd('/')
        val url = URL("$base$path")
        val conn = (url.openConnection() as HttpURLConnection)
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("X-LK24H-Offline-Bridge-Stage", STAGE_NAME)
        // Both connecting and each read wait at most 15 seconds; a timeout lands in the catch
        // below.
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        return try {
            // Writing to outputStream opens the connection. use closes the stream before
            // responseCode is read, so the request body is complete first.
            BufferedOutputStream(conn.outputStream).use { os ->
                os.write(payload.toString().toByteArray(Charsets.UTF_8))
                os.flush()
            }
            val code = conn.responseCode
            val body = runCatching {
                // A 2xx code reads the normal stream. Any other code reads errorStream, falling
                // back to inputStream when there is none. Any read failure leaves the body as "".
                val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            }.getOrDefault("")
            // An empty or non-JSON body gives null instead of throwing, and a null here makes the
            // result's "ok" false.
            val json = runCatching { JSONObject(body) }.getOrNull()
            // Both conditions are needed: a 200 reply with {"ok":false} gives false, and a 500
            // reply with {"ok":true} also gives false. The raw text is always kept, but "json" is
            // added only when parsing worked.
            JSONObject()
                .put("ok", code in 200..299 && json?.optBoolean("ok", false) == true)
                .put("http_code", code)
                .put("raw", body)
                .also { result -> if (json != null) result.put("json", json) }
        } catch (error: Exception) {
            // Records only the exception class name and message, and falls back to "unknown" when
            // the message is null.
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
            // Runs on success and on failure. runCatching keeps an exception from disconnect from
            // replacing the returned result.
            runCatching { conn.disconnect() }
        }
    }

    private fun nowIso(): String {
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        // The literal 'Z' in the pattern is correct only because the zone is set to UTC here.
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    private fun sha256(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits; negative bytes are formatted as their
        // unsigned value. The result is therefore always 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
