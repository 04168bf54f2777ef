/*
 * Builds a fixed, report-only stage 94 preflight record on the device, stores it and checks it
 * locally, and can also post it to a server endpoint, returning a summary JSON. run hashes the
 * payload's JSON text and writes it through OfflineBridgeStore. It then reads the record back to
 * compare hashes and saves a readback entry and a receipt, each keyed by its own SHA-256 digest.
 * Only after these local writes does it build the remote payload and, unless the options turn it
 * off, call postPreflight. The readiness, release, canary, delete and arm-token flags are literals
 * here, so the values that change from run to run are identifiers, timestamps, hashes, the two
 * network options and the ok results.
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
 * Holds only constants. Each run call creates its own store instance, timestamps, formatters and
 * connection, so the object keeps no state between calls.
 */
object OfflineBridgeStage94FinalApkAabHandoffPreflightProbe {
    /**
     * Written as "stage" into the payload, the proof, the remote payload and the returned summary.
     */
    private const val STAGE = 94
    /**
     * Also reused as latest_stage_marker, as the summary's marker, and as the value of the
     * X-LK24H-Offline-Bridge-Stage request header.
     */
    private const val STAGE_NAME = "OFFLINE_STAGE94_FINAL_APK_AAB_HANDOFF_PREFLIGHT_LOCKED_OFF"
    /**
     * A path that postPreflight appends to AppConfig.BASE_URL. It is echoed as "endpoint" when the
     * network check is skipped.
     */
    private const val ENDPOINT = "/api/offline/stage94_final_apk_aab_handoff_preflight_locked_off.php"
    /**
     * Repeated in the snapshot, payload, proof, remote payload and summary, so a server or reader
     * can match them by scope.
     */
    private const val PREFLIGHT_SCOPE = "FINAL_APK_AAB_HANDOFF_PREFLIGHT_REPORT_ONLY_LOCKED_OFF"

    /**
     * When the network check is enabled, this blocks on HTTP I/O for up to about 15 seconds to
     * connect and 15 seconds to read, so callers should run it off the main thread.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Null, blank or unparsable options all become an empty object, so every opt default below
        // applies. For example "{bad" behaves exactly like no options.
        val options = try { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) } catch (_: Throwable) { JSONObject() }
        // Used only to make runKey unique. The stored timestamps come from nowIso.
        val now = System.currentTimeMillis()
        // Shape is "stage94_<epoch millis>_<first 8 characters of a random UUID>", that is, the
        // hex digits before the UUID's first dash.
        val runKey = "stage94_${now}_${UUID.randomUUID().toString().take(8)}"
        // The default applies only when the key is absent. A caller-supplied value, even an empty
        // string, is used as is and feeds the readback and receipt keys.
        val syncBatchId = options.optString("sync_batch_id", "stage94_batch_$runKey")
        // Defaults to true, so the server call happens unless the caller passes false.
        val performNetworkCheck = options.optBoolean("perform_network_preflight_check", true)
        // Defaults to false, so by default a failed or skipped server call does not make the
        // summary's ok false.
        val networkRequiredForOk = options.optBoolean("network_required_for_ok", false)
        val dataType = options.optString("data_type", "stage94_final_apk_aab_handoff_preflight_locked_off")
        val recordId = options.optString("record_id", "stage94_final_apk_aab_handoff_preflight_locked_off_$runKey")
        // Taken once and shared by the snapshot, the payload and putRecord. The readback, proof
        // and receipt call nowIso again, so their times can be slightly later.
        val createdAt = nowIso()

        // The same snapshot instance is embedded in both payload and remotePayload. Apart from
        // latest_stage_marker and created_at_device, every value is a literal.
        val finalSnapshot = JSONObject()
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("handoff_preflight_status", "FINAL_APK_AAB_HANDOFF_PREFLIGHT_RECORDED_REPORT_ONLY_LOCKED_OFF")
            .put("app_version_code", 414)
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
            .put("apk_aab_handoff_preflight_ready", false)
            .put("production_readiness_claim", "FINAL_APK_AAB_HANDOFF_PREFLIGHT_LOCKED_OFF_NOT_READY_FOR_RELEASE")
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("created_at_device", createdAt)

        // This object is what gets hashed and stored locally. Its id is recordId, the same value
        // used as the store's record key.
        val payload = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("snapshot", finalSnapshot)
            .put("apk_aab_handoff_preflight_ready", false)
            .put("apk_aab_handoff_preflight_recorded", true)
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

        // The hash covers this exact serialized text, which is also what gets stored. Any change
        // to payload after this line would make the stored text and the stored hash disagree.
        val payloadHash = sha256(payload.toString())
        // A fixed tag passed to putRecord as the record's sync status.
        val localSyncStatus = "stage94_stage94_final_apk_aab_handoff_preflight_locked_off_v1"
        // Must run before readOfflineRecord below, because the readback check is only meaningful
        // after this write.
        store.putRecord(
            dataType,
            recordId,
            localSyncStatus,
            payloadHash,
            payload.toString(),
            syncBatchId,
            createdAt
        )
        // Can be null when the store has no record for this dataType and recordId.
        val localReadback = store.readOfflineRecord(dataType, recordId)
        // True only if a record comes back and its payload_hash equals the hash just computed. A
        // missing record, or a missing field (optString gives ""), counts as a miss.
        val localReadbackOk = localReadback != null && localReadback.optString("payload_hash") == payloadHash
        // Deterministic: the same recordId, hash and batch always give the same key. The pipes
        // keep the fields apart in the digest input.
        val readbackKey = sha256("stage94_readback|$recordId|$payloadHash|$syncBatchId")
        // The status string is chosen only from the local comparison. Nothing from the server
        // takes part in it.
        val readbackStatus = if (localReadbackOk) "LOCAL_STAGE94_STAGE94_FINAL_APK_AAB_HANDOFF_PREFLIGHT_LOCKED_OFF_READBACK_OK" else "LOCAL_STAGE94_STAGE94_FINAL_APK_AAB_HANDOFF_PREFLIGHT_LOCKED_OFF_READBACK_MISS"
        // No server call has happened yet, so hashMatched only mirrors the local result.
        store.saveReadback(
            readbackKey,
            dataType,
            recordId,
            payloadHash,
            localReadbackOk,
            localReadbackOk,
            readbackStatus,
            nowIso()
        )

        // Summarises the local result for the receipt and the remote payload. proof_created_at is
        // a fresh timestamp, separate from createdAt.
        val localProof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", localReadbackOk)
            .put("apk_aab_handoff_preflight_ready", false)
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
        // Built from the same fields as readbackKey but with a different prefix, so for the same
        // record the receipt and readback keys differ.
        val receiptKey = sha256("stage94_receipt|$recordId|$payloadHash|$syncBatchId")
        // The receipt is built entirely on the device, from localProof. There is no server
        // response and no last error.
        store.putReceipt(
            receiptKey,
            dataType,
            recordId,
            payloadHash,
            syncBatchId,
            localProof.toString(),
            "LOCAL_STAGE94_STAGE94_FINAL_APK_AAB_HANDOFF_PREFLIGHT_LOCKED_OFF_PROOF_READY_LOCKED_OFF",
            null,
            nowIso(),
            if (localReadbackOk) "LOCAL_STAGE94_STAGE94_FINAL_APK_AAB_HANDOFF_PREFLIGHT_LOCKED_OFF_READBACK_VERIFIED_LOCKED_OFF" else "LOCAL_STAGE94_STAGE94_FINAL_APK_AAB_HANDOFF_PREFLIGHT_LOCKED_OFF_READBACK_MISS",
            null
        )

        // Built after every local write, so a network failure cannot undo or block the stored
        // record. It carries payloadHash, the snapshot and the proof, but not the stored payload
        // text itself.
        val remotePayload = JSONObject()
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
            .put("snapshot", finalSnapshot)
            .put("proof", localProof)
            .put("apk_aab_handoff_preflight_ready", false)
            .put("apk_aab_handoff_preflight_recorded", true)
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

        // Any failure inside postPreflight comes back as a JSON result rather than an exception,
        // except for URL construction.
        val serverPreflight = if (performNetworkCheck) {
            postPreflight(ENDPOINT, remotePayload)
        } else {
            JSONObject()
                .put("ok", false)
                .put("skipped", true)
                .put("endpoint", ENDPOINT)
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("apk_aab_handoff_preflight_recorded", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("runtime_state", "LOCKED/OFF")
        }
        // False when the check was skipped, failed, returned a non-2xx code, or returned a body
        // without "ok": true.
        val serverOk = serverPreflight.optBoolean("ok", false)
        // Example: if the readback is ok and network_required_for_ok is false, the summary is ok
        // even if the server call failed. If the caller requires the network but disables the
        // check, ok is false. A readback miss makes ok false in every case.
        val overallOk = localReadbackOk && (!networkRequiredForOk || serverOk)

        // Includes the whole serverPreflight object, so callers can inspect http_code, raw, json
        // or error details.
        return JSONObject()
            .put("ok", overallOk)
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
            .put("apk_aab_handoff_preflight_ready", false)
            .put("apk_aab_handoff_preflight_recorded", true)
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
     * Posts the payload as UTF-8 JSON and wraps the outcome in a JSONObject. Exceptions thrown
     * after the connection is created are turned into an error result, and the connection is
     * disconnected in every case.
     */
    private fun postPreflight(path: String, payload: JSONObject): JSONObject {
        // Trimming matters because path starts with "/". A base ending in "/" would otherwise
        // produce a "//api/..." URL.
        val base = AppConfig.BASE_URL.trimEnd('/')
        // The URL and the connection are created before the try, so a malformed BASE_URL or an
        // openConnection failure propagates out of run instead of becoming an error result.
        val url = URL(base + path)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-LK24H-Offline-Bridge-Stage", STAGE_NAME)
            // Both timeouts are 15 seconds, so the worst case is about 15 seconds to connect plus
            // 15 seconds waiting for data.
            connectTimeout = 15000
            readTimeout = 15000
        }
        return try {
            // Getting outputStream opens the connection. use closes the stream after the write and
            // flush, which completes the request body.
            BufferedOutputStream(connection.outputStream).use {
                it.write(payload.toString().toByteArray(Charsets.UTF_8))
                it.flush()
            }
            // Blocks until the status line arrives. A network failure here jumps to the catch
            // block.
            val code = connection.responseCode
            val body = try {
                // Non-2xx responses read errorStream, falling back to inputStream when it is null.
                // That fallback usually throws for error codes, which is caught and gives an empty
                // body.
                val stream = if (code in 200..299) connection.inputStream else (connection.errorStream ?: connection.inputStream)
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            } catch (_: Throwable) { "" }
            // An empty or non-JSON body gives null, which makes ok false below.
            val json = try { JSONObject(body) } catch (_: Throwable) { null }
            // ok needs both a 2xx code and a JSON body with "ok": true. For example, 200 with
            // {"ok":false} is false, and 500 with {"ok":true} is false. raw is always included;
            // json only when parsing worked.
            JSONObject().put("ok", code in 200..299 && json?.optBoolean("ok", false) == true).put("http_code", code).put("raw", body).also { if (json != null) it.put("json", json) }
        } catch (e: Exception) {
            // The error result carries the exception's simple class name and message but no
            // http_code, so callers can tell a transport failure from an HTTP error.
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
        } finally { runCatching { connection.disconnect() } }
    }

    /**
     * Creates a new formatter per call, because SimpleDateFormat instances are not thread-safe.
     * The output is UTC milliseconds with a literal "Z", for example shape
     * yyyy-MM-ddTHH:mm:ss.SSSZ.
     */
    private fun nowIso(): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date())
    }

    /**
     * Returns 64 lowercase hex characters. Formatting a negative Byte with %02x gives its unsigned
     * two-digit value, so every byte contributes exactly two characters.
     */
    private fun sha256(s: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        val bytes = md.digest(s.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
