/*
 * Records one locally stored, hashed dossier snapshot for stage 96 and optionally reports it to a
 * server endpoint. run builds a fixed snapshot and payload, hashes the serialized payload, writes
 * it through OfflineBridgeStore, then reads it back to confirm the stored hash matches. It saves a
 * readback row and a receipt row whose ids are derived from the record id, the hash and the batch
 * id, and then posts a request that embeds the snapshot and proof. The returned JSON merges the
 * local readback result with the server result, and a server failure affects "ok" only when the
 * caller asks for it. Every release, canary, delete and owner-go flag is a hard-coded false or
 * blocked value.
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
 * Holds no mutable state, so each run call is independent apart from what it writes to the store
 * and sends to the network.
 */
object OfflineBridgeStage96FinalOwnerHandoffDossierProbe {
    private const val STAGE = 96
    private const val STAGE_NAME = "OFFLINE_STAGE96_FINAL_OWNER_HANDOFF_DOSSIER_NO_OWNER_GO"
    private const val ENDPOINT = "/api/offline/stage96_final_owner_handoff_dossier_no_owner_go.php"
    private const val PREFLIGHT_SCOPE = "FINAL_OWNER_HANDOFF_DOSSIER_REPORT_ONLY_NO_OWNER_GO"

    /**
     * Steps run in a fixed order: store the record, read it back, save the readback, save the
     * receipt, then do the optional network call. The receipt and the request both depend on the
     * readback result, so this order must stay as it is.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Null, blank or malformed options all fall back to an empty object, so every opt* call
        // below returns its default instead of throwing.
        val options = try {
            if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        } catch (_: Throwable) {
            JSONObject()
        }

        val nowMs = System.currentTimeMillis()
        // Combines the wall-clock millis with the first 8 characters of a random UUID, for example
        // "stage96_1700000000000_3f2a9c1e", so two runs in the same millisecond still get
        // different keys.
        val runKey = "stage96_" + nowMs + "_" + UUID.randomUUID().toString().take(8)
        // When the caller gives no batch id, the run key is reused, so the default batch id
        // differs for every run.
        val syncBatchId = options.optString("sync_batch_id", "stage96_batch_" + runKey)
        val performNetworkCheck = options.optBoolean("perform_network_preflight_check", true)
        // Defaults to false, which means a failed or skipped server call does not make the overall
        // result fail.
        val networkRequiredForOk = options.optBoolean("network_required_for_ok", false)

        val dataType = options.optString("data_type", "stage96_final_owner_handoff_dossier_no_owner_go")
        val recordId = options.optString("record_id", "stage96_final_owner_handoff_dossier_no_owner_go_" + runKey)
        val createdAt = nowIso()

        // All values are constants except created_at_device, so two runs differ in the snapshot
        // only by timestamp.
        val snapshot = JSONObject()
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("owner_handoff_dossier_status", "FINAL_OWNER_HANDOFF_DOSSIER_RECORDED_REPORT_ONLY_NO_OWNER_GO")
            .put("app_version_code", 416)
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
            .put("stage91_integrated_device_server_readback_dossier_locked_off", true)
            .put("stage92_app_system_final_evidence_index_locked_off", true)
            .put("stage93_final_installable_app_build_preflight_locked_off", true)
            .put("stage94_final_apk_aab_handoff_preflight_locked_off", true)
            .put("stage96_final_owner_handoff_dossier_no_owner_go", true)
            .put("owner_handoff_dossier_ready", false)
            .put("owner_handoff_claim", "FINAL_OWNER_HANDOFF_DOSSIER_RECORDED_NO_OWNER_GO")
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("created_at_device", createdAt)

        // This object is what gets stored and hashed. Its id matches the recordId passed to the
        // store, which lets the readback lookup find it.
        val payloadObj = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("snapshot", snapshot)
            .put("owner_handoff_dossier_ready", false)
            .put("owner_handoff_dossier_recorded", true)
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

        val payloadJson = payloadObj.toString()
        // The hash is taken from this exact serialized string, and it becomes the key material for
        // the readback and receipt ids below.
        val payloadHash = sha256(payloadJson)

        // Stores under the (dataType, recordId) pair, which is the same pair used for the readback
        // lookup on the next line.
        store.putRecord(dataType, recordId, "stage96_final_owner_handoff_dossier_no_owner_go_v1", payloadHash, payloadObj.toString(), syncBatchId, createdAt)
        val localReadback = store.readOfflineRecord(dataType, recordId)
        // Readback counts as OK only when the row exists and its stored payload_hash equals the
        // freshly computed hash. A missing row or a different hash both produce false.
        val localReadbackOk = localReadback != null && localReadback.optString("payload_hash") == payloadHash

        // Derived deterministically, so repeating the same record id, hash and batch id yields the
        // same readback id.
        val readbackId = sha256("stage96_readback|" + recordId + "|" + payloadHash + "|" + syncBatchId)
        // The readback result is passed in two argument positions, and the status text switches
        // between OK and MISS on that same boolean.
        store.saveReadback(
            readbackId,
            dataType,
            recordId,
            payloadHash,
            localReadbackOk,
            localReadbackOk,
            if (localReadbackOk) "LOCAL_STAGE96_FINAL_OWNER_HANDOFF_DOSSIER_READBACK_OK" else "LOCAL_STAGE96_FINAL_OWNER_HANDOFF_DOSSIER_READBACK_MISS",
            nowIso()
        )

        // Holds a compact summary that is stored with the receipt and also embedded in the server
        // request.
        val proof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", localReadbackOk)
            .put("owner_handoff_dossier_ready", false)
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
        // readback ids for one record never coincide.
        val receiptId = sha256("stage96_receipt|" + recordId + "|" + payloadHash + "|" + syncBatchId)
        store.putReceipt(
            receiptId,
            dataType,
            recordId,
            payloadHash,
            syncBatchId,
            proof.toString(),
            "LOCAL_STAGE96_FINAL_OWNER_HANDOFF_DOSSIER_PROOF_READY_NO_OWNER_GO",
            null,
            nowIso(),
            if (localReadbackOk) "LOCAL_STAGE96_FINAL_OWNER_HANDOFF_DOSSIER_READBACK_VERIFIED_NO_OWNER_GO" else "LOCAL_STAGE96_FINAL_OWNER_HANDOFF_DOSSIER_READBACK_MISS",
            null
        )

        // Carries the snapshot and proof objects as nested JSON, plus the same hash and batch id,
        // so the server sees what was stored locally.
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
            .put("owner_handoff_dossier_ready", false)
            .put("owner_handoff_dossier_recorded", true)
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

        // When the check is disabled, a synthetic result with ok=false and skipped=true is used
        // instead, so serverOk below is always false in that case.
        val server = if (performNetworkCheck) {
            postPreflight(ENDPOINT, requestPayload)
        } else {
            JSONObject()
                .put("ok", false)
                .put("skipped", true)
                .put("endpoint", ENDPOINT)
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("owner_handoff_dossier_recorded", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("runtime_state", "LOCKED/OFF")
        }

        val serverOk = server.optBoolean("ok", false)
        // For example, a readback of true with a server result of false gives true when
        // network_required_for_ok is false, and false when it is true. A failed readback always
        // gives false.
        val finalOk = localReadbackOk && (!networkRequiredForOk || serverOk)

        // Returns the full server result under server_preflight alongside the derived server_ok,
        // so callers can inspect http_code, raw text or error details.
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
            .put("server_preflight", server)
            .put("server_ok", serverOk)
            .put("network_required_for_ok", networkRequiredForOk)
            .put("owner_handoff_dossier_ready", false)
            .put("owner_handoff_dossier_recorded", true)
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
     * Always returns a JSON object: either a parsed-response summary or an error summary. It only
     * throws if building the connection fails before the try block.
     */
    private fun postPreflight(path: String, payload: JSONObject): JSONObject {
        // Trimming trailing slashes keeps the join to a single slash, since every path here starts
        // with "/".
        val base = AppConfig.BASE_URL.trimEnd('/')
        val urlText = base + path
        val conn = URL(urlText).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("X-LK24H-Offline-Bridge-Stage", STAGE_NAME)
        // Connecting and reading each wait up to 15 seconds, so a stalled server can hold this
        // call for roughly 30 seconds.
        conn.connectTimeout = 15000
        conn.readTimeout = 15000

        return try {
            // use closes the stream even if the write fails, and that failure lands in the outer
            // catch.
            BufferedOutputStream(conn.outputStream).use { out ->
                out.write(payload.toString().toByteArray(Charsets.UTF_8))
                out.flush()
            }

            // Reading responseCode finishes the request and blocks until the server answers or the
            // read timeout expires.
            val code = conn.responseCode
            // Any failure while opening or reading the response body yields an empty body.
            val text = try {
                // Non-2xx responses are read from errorStream, and inputStream is tried only when
                // errorStream is null.
                val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
                stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } catch (_: Throwable) {
                ""
            }

            // An empty or non-JSON body leaves json as null, which forces ok to false but still
            // keeps the raw text.
            val json = try {
                JSONObject(text)
            } catch (_: Throwable) {
                null
            }

            // A 200 response whose body is {"ok":false}, or has no "ok" key, still yields
            // ok=false. All three conditions must hold.
            val result = JSONObject()
                .put("ok", code in 200..299 && json != null && json.optBoolean("ok", false))
                .put("http_code", code)
                .put("raw", text)

            if (json != null) {
                result.put("json", json)
            }

            result
        } catch (e: Exception) {
            // Network, timeout and write errors end up here, reporting the exception class name
            // and message instead of throwing.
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
            // Runs on every path, and runCatching stops a disconnect error from replacing the
            // result being returned.
            runCatching { conn.disconnect() }
        }
    }

    /**
     * A new formatter is built on each call, so no SimpleDateFormat instance is shared between
     * threads. The literal 'Z' is accurate only because the zone is set to UTC.
     */
    private fun nowIso(): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }

    private fun sha256(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(text.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, with negative bytes formatted as unsigned,
        // giving a 64-character string.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
