/*
 * Builds a report-only readiness snapshot, stores it in the offline bridge store, and checks it by
 * reading it back. It then records a readback entry and a receipt, may post the whole bundle to a
 * server endpoint, and returns a summary JSON. Data moves from the options JSON to identifiers,
 * then to a snapshot nested in the payload, whose SHA-256 keys the stored record, readback and
 * receipt, and finally to a request body carrying both snapshot and proof. Every release, canary,
 * deletion and arm-token flag is a fixed literal, so no option changes them. putRecord must run
 * before readOfflineRecord, because the readback compares the stored hash with the one just
 * computed.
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
 * Holds no mutable state. Each call to run builds fresh run keys and timestamps, so repeated runs
 * write separate records unless the caller supplies the same record_id in the options.
 */
object OfflineBridgeStage89FinalReadinessSnapshotProbe {
    private const val STAGE = 89
    private const val STAGE_NAME = "OFFLINE_STAGE89_FINAL_READINESS_SNAPSHOT_NO_PRODUCTION_RELEASE"
    private const val PREFLIGHT_SCOPE = "FINAL_READINESS_SNAPSHOT_REPORT_ONLY_NO_PRODUCTION_RELEASE"
    /**
     * Relative path that postPreflight appends to AppConfig.BASE_URL after trailing slashes are
     * trimmed from the base, so a base ending in "/" does not produce a double slash.
     */
    private const val ENDPOINT = "/api/offline/stage89_final_readiness_snapshot_no_production_release.php"

    /**
     * Returns a summary whose ok flag is true only when the local readback matched the computed
     * hash and, if network_required_for_ok is set, the server also answered ok. The server answer
     * is nested unchanged under server_preflight for the caller to inspect.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Null, blank and unparseable option text all fall back to an empty object, so every
        // option below takes its default instead of throwing.
        val options = runCatching {
            if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        }.getOrDefault(JSONObject())

        val now = System.currentTimeMillis()
        // If now is 1234, the key looks like "stage89_1234_" followed by the first 8 characters of
        // a random UUID. The UUID prefix keeps two runs in the same millisecond apart.
        val runKey = "stage89_${now}_${UUID.randomUUID().toString().take(8)}"
        // A present value, even an empty string, replaces the default, so the batch id is only
        // derived from the run key when the option is absent.
        val syncBatchId = options.optString("sync_batch_id", "stage89_batch_$runKey")
        // By default the server is contacted but its answer does not decide ok. A network failure
        // with a good local readback therefore still returns ok true.
        val performNetworkPreflightCheck = options.optBoolean("perform_network_preflight_check", true)
        val networkRequiredForOk = options.optBoolean("network_required_for_ok", false)

        val dataType = options.optString(
            "data_type",
            "stage89_final_readiness_snapshot_no_production_release"
        )
        val recordId = options.optString(
            "record_id",
            "stage89_final_readiness_snapshot_$runKey"
        )

        // Captured once so the snapshot and the payload carry the same timestamp. Later nowIso
        // calls for the readback, proof and receipt each take their own time.
        val deviceCreatedAt = nowIso()

        val preflightScope = PREFLIGHT_SCOPE

        val finalReadinessSnapshotSummary = "FINAL_READINESS_SNAPSHOT_RECORDED_REPORT_ONLY_NO_PRODUCTION_RELEASE"

        // Every field is a literal except the scope, stage marker and timestamp. The same object
        // is nested in the hashed payload and sent again in the request body.
        val snapshot = JSONObject()
            .put("preflight_scope", preflightScope)
            .put("snapshot_status", finalReadinessSnapshotSummary)
            .put("app_version_code", 409)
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
            .put("final_readiness_snapshot_ready", false)
            .put("production_readiness_claim", "NOT_READY_FOR_PRODUCTION_RELEASE")
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("created_at_device", deviceCreatedAt)

        // Record body whose serialized text is hashed and stored. It includes the run key and
        // timestamp, so its hash differs on every run even with identical options.
        val payload = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", preflightScope)
            .put("snapshot", snapshot)
            .put("final_readiness_snapshot_ready", false)
            .put("final_readiness_snapshot_recorded", true)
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
            .put("created_at_device", deviceCreatedAt)

        val payloadJson = payload.toString()
        val payloadHash = sha256(payloadJson)

        // Stores the record under the data type and record id, passing the hash computed above
        // together with the serialized payload, the batch id and the device timestamp.
        store.putRecord(
            dataType,
            recordId,
            "stage89_final_readiness_snapshot_v1",
            payloadHash,
            payload.toString(),
            syncBatchId,
            deviceCreatedAt
        )

        // A null readback and a stored payload_hash that differs from the one just computed both
        // count as a miss, which later forces ok to false.
        val localReadback = store.readOfflineRecord(dataType, recordId)
        val localReadbackOk = localReadback != null && localReadback.optString("payload_hash") == payloadHash

        // Deterministic key: the same record id, hash and batch always give the same key. The
        // pipes keep adjacent fields from running together.
        val readbackKey = sha256("stage89_readback|$recordId|$payloadHash|$syncBatchId")
        // Both boolean arguments and the status text follow the readback result, and the entry
        // gets its own fresh timestamp.
        store.saveReadback(
            readbackKey,
            dataType,
            recordId,
            payloadHash,
            localReadbackOk,
            localReadbackOk,
            if (localReadbackOk) {
                "LOCAL_STAGE89_FINAL_READINESS_SNAPSHOT_READBACK_OK"
            } else {
                "LOCAL_STAGE89_FINAL_READINESS_SNAPSHOT_READBACK_MISS"
            },
            nowIso()
        )

        // This proof is stored as the receipt's proofJson and is also sent inside the request
        // payload.
        val proof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", preflightScope)
            .put("local_readback_ok", localReadbackOk)
            .put("final_readiness_snapshot_ready", false)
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

        // Uses a different prefix from the readback key, so the receipt and readback keys differ
        // even for identical record, hash and batch values.
        val receiptKey = sha256("stage89_receipt|$recordId|$payloadHash|$syncBatchId")
        // The second status string depends on the readback result, while the first is fixed. The
        // two null arguments are passed through as given.
        store.putReceipt(
            receiptKey,
            dataType,
            recordId,
            payloadHash,
            syncBatchId,
            proof.toString(),
            "LOCAL_STAGE89_FINAL_READINESS_SNAPSHOT_PROOF_READY_NO_RELEASE",
            null,
            nowIso(),
            if (localReadbackOk) "LOCAL_STAGE89_FINAL_READINESS_SNAPSHOT_READBACK_VERIFIED_NO_RELEASE" else "LOCAL_STAGE89_FINAL_READINESS_SNAPSHOT_READBACK_MISS",
            null
        )

        // Request body sent to the server. It repeats the payload flags and adds the proof, but
        // the payload_hash it carries is the hash of the stored payload, not of this body.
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
            .put("preflight_scope", preflightScope)
            .put("snapshot", snapshot)
            .put("proof", proof)
            .put("final_readiness_snapshot_ready", false)
            .put("final_readiness_snapshot_recorded", true)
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

        // With the check disabled, a synthetic result stands in, with ok false and skipped true.
        // This only affects the final ok flag when the network is required.
        val serverPreflight = if (performNetworkPreflightCheck) {
            postPreflight(ENDPOINT, requestPayload)
        } else {
            JSONObject()
                .put("ok", false)
                .put("skipped", true)
                .put("endpoint", ENDPOINT)
                .put("dry_run_only", true)
                .put("report_only", true)
                .put("final_readiness_snapshot_recorded", false)
                .put("production_release_allowed", false)
                .put("production_release_started", false)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("runtime_state", "LOCKED/OFF")
        }

        val serverPreflightOk = serverPreflight.optBoolean("ok", false)
        // Worked cases: a good readback with the network not required gives true even if the
        // server failed. A good readback with the network required and the server failing gives
        // false. A readback miss gives false regardless.
        val ok = localReadbackOk && (!networkRequiredForOk || serverPreflightOk)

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
            .put("preflight_scope", preflightScope)
            .put("local_readback_ok", localReadbackOk)
            .put("server_preflight", serverPreflight)
            .put("server_ok", serverPreflightOk)
            .put("network_required_for_ok", networkRequiredForOk)
            .put("final_readiness_snapshot_ready", false)
            .put("final_readiness_snapshot_recorded", true)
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
     * Sends the JSON body with 15-second connect and read timeouts. ok is true only for an HTTP
     * 2xx status whose body parses as JSON with ok true. Exceptions thrown while writing or
     * reading become a result carrying the error class name and message.
     */
    private fun postPreflight(path: String, payload: JSONObject): JSONObject {
        val base = AppConfig.BASE_URL.trimEnd('/')
        val url = URL(base + path)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-LK24H-Offline-Bridge-Stage", STAGE_NAME)
            connectTimeout = 15000
            readTimeout = 15000
        }

        return try {
            // The stream is closed after the write. Reading responseCode afterwards completes the
            // exchange and fetches the status.
            BufferedOutputStream(connection.outputStream).use { output ->
                output.write(payload.toString().toByteArray(Charsets.UTF_8))
                output.flush()
            }

            val statusCode = connection.responseCode
            // An unreadable response body is reported as empty text.
            val rawText = runCatching {
                // A 2xx status reads the normal stream. Any other status reads errorStream,
                // falling back to inputStream when errorStream is null. For example, a 500 with a
                // JSON body is still read, but ok stays false.
                val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream ?: connection.inputStream
                stream!!.bufferedReader(Charsets.UTF_8).use { it.readText() }
            }.getOrDefault("")
            // A body that is not a JSON object leaves parsed null, so ok is false and no json key
            // is added.
            val parsed = runCatching { JSONObject(rawText) }.getOrNull()

            JSONObject()
                .put("ok", statusCode in 200..299 && parsed?.optBoolean("ok", false) == true)
                .put("http_code", statusCode)
                .put("raw", rawText)
                .apply {
                    // The parsed body is attached only when parsing succeeded. The raw text is
                    // always present, possibly empty.
                    if (parsed != null) put("json", parsed)
                }
        } catch (error: Exception) {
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
            // Wrapped so an exception from disconnect cannot replace the result already chosen by
            // the try or catch branch.
            runCatching { connection.disconnect() }
        }
    }

    /**
     * Builds a new formatter on each call because SimpleDateFormat is not thread-safe. UTC plus a
     * literal Z gives text shaped like yyyy-MM-ddTHH:mm:ss.SSSZ, and Locale.US keeps the digits
     * ASCII.
     */
    private fun nowIso(): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }

    /**
     * Returns 64 lowercase hex characters, two per digest byte. A byte of -1 formats as "ff" and a
     * byte of 10 formats as "0a".
     */
    private fun sha256(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(text.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { byte -> "%02x".format(byte) }
    }
}
