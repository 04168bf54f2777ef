/*
 * Runs one dry-run probe of offline sync. It builds a payload record, writes the record and its
 * queue status to the local offline store, reads the record back, and saves a readback entry, a
 * proof receipt and a retry-outbox entry. It can also post the proof to a server endpoint, then
 * counts the stored rows to build a report. run drives these steps in order, and postDryRun,
 * count, nowIso and sha256 are its helpers. The row keys are hashes built from the data type,
 * record id, payload hash and batch id, so the count queries at the end can find the rows written
 * in this run.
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

object OfflineBridgeStage72ServerSyncProbe {
    private const val STAGE = 72
    private const val STAGE_NAME = "OFFLINE_STAGE72_SERVER_SYNC_PROOF_READBACK_DRYRUN"
    private const val ENDPOINT = "/api/offline/stage72_sync_proof_readback_dryrun.php"

    /**
     * Returns a report object and does not throw for a failed server call, because postDryRun
     * turns those failures into a response with ok false.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // A null, blank or malformed options string becomes an empty object, so every later opt
        // call falls back to its default.
        val options = runCatching {
            if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        }.getOrDefault(JSONObject())

        val now = nowIso()
        // Joins the current milliseconds with the first 8 characters of a random UUID, so the
        // default record and batch ids differ on every call.
        val suffix = "${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}"
        val runKey = "stage72_$suffix"
        val dataType = options.optString("data_type", "stage72_sync_probe")
        val recordId = options.optString("record_id", "stage72_record_$runKey")
        val syncBatchId = options.optString("sync_batch_id", "stage72_sync_batch_$runKey")
        // The network step runs unless options turn it off, and by default a failed or skipped
        // server call does not stop the report from being ok.
        val performNetworkDryRun = options.optBoolean("perform_network_dry_run", true)
        val networkRequiredForOk = options.optBoolean("network_required_for_ok", false)

        val payloadObj = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("data_type", dataType)
            .put("sync_batch_id", syncBatchId)
            .put("local_status", "LOCAL_READY_FOR_SERVER_SYNC_DRY_RUN")
            .put("stored_at_device", now)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("server_mutation_allowed", false)
            .put("production_delete_allowed", false)

        val payloadJson = payloadObj.toString()
        // The hash covers the exact serialized string. That string includes run_key and
        // stored_at_device, so the hash changes every run even when the caller passes fixed ids.
        val payloadHash = sha256(payloadJson)

        // The record and its queue status must be written before the readback below, or
        // readOfflineRecord would find nothing.
        store.putRecord(dataType, recordId, "stage72_server_sync_dryrun_v1", payloadHash, payloadJson, syncBatchId, now)
        store.putQueueStatus(dataType, recordId, payloadHash, syncBatchId, "SERVER_SYNC_DRYRUN_LOCAL_PREPARED", null, null, now)

        val local = store.readOfflineRecord(dataType, recordId)
        // False when no record is found or when its stored payload_hash differs from the one just
        // computed.
        val localReadbackOk = local != null && local.optString("payload_hash", "") == payloadHash
        // Only one of the four key prefixes (readback, receipt, outbox) appears here. The
        // different prefixes keep the keys from colliding although they hash the same fields.
        val readbackKey = sha256("stage72_readback|$dataType|$recordId|$payloadHash|$syncBatchId")
        store.saveReadback(readbackKey, dataType, recordId, payloadHash, localReadbackOk, localReadbackOk, if (localReadbackOk) "LOCAL_READBACK_OK" else "LOCAL_READBACK_MISS", nowIso())

        // The proof repeats the record identity and the local readback result. It is stored as the
        // receipt body and also sent nested inside the server request.
        val proof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("data_type", dataType)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("proof_type", "SERVER_SYNC_PROOF_READBACK_DRYRUN")
            .put("local_readback_ok", localReadbackOk)
            .put("server_endpoint", ENDPOINT)
            .put("proof_created_at_device", nowIso())
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("server_mutation_allowed", false)
            .put("production_delete_allowed", false)

        val proofJson = proof.toString()
        val receiptKey = sha256("stage72_receipt|$dataType|$recordId|$payloadHash|$syncBatchId")
        store.putReceipt(
            receiptKey,
            dataType,
            recordId,
            payloadHash,
            syncBatchId,
            proofJson,
            "LOCAL_PROOF_READY_FOR_SERVER_DRYRUN",
            null,
            nowIso(),
            if (localReadbackOk) "LOCAL_READBACK_VERIFIED" else "LOCAL_READBACK_MISS",
            null
        )

        // The proof is put in as a JSON object rather than a string, so the server receives it as
        // nested JSON.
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
            .put("proof", proof)
            .put("readback_requested", true)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("server_mutation_allowed", false)
            .put("real_canary_allowed", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("production_release_allowed", false)
            .put("runtime_state", "LOCKED/OFF")

        // When the network step is off, a local response with ok false stands in.
        // serverCallSucceeded is then false, and the outbox and queue record the retryable or
        // skipped state.
        val serverResponse = if (performNetworkDryRun) {
            postDryRun(ENDPOINT, requestPayload)
        } else {
            JSONObject()
                .put("ok", false)
                .put("skipped", true)
                .put("reason", "perform_network_dry_run_false")
                .put("endpoint", ENDPOINT)
                .put("dry_run_only", true)
                .put("actual_delete", false)
        }

        // Reflects only the option, not whether a connection was actually opened.
        val serverCallAttempted = performNetworkDryRun
        val serverCallSucceeded = serverResponse.optBoolean("ok", false)
        val outboxKey = sha256("stage72_outbox|$dataType|$recordId|$payloadHash|$syncBatchId")
        // The error text prefers message, then error, then a default. An exception from postDryRun
        // supplies message, while an HTTP reply has neither key at the top level and gets the
        // default.
        store.saveRetryOutbox(
            outboxKey,
            "SERVER_SYNC_PROOF_READBACK_DRYRUN",
            requestPayload.toString(),
            if (serverCallSucceeded) "SERVER_DRYRUN_ACK_RECORDED" else "SERVER_DRYRUN_RETRYABLE_OR_SKIPPED",
            if (serverCallSucceeded) null else serverResponse.optString("message", serverResponse.optString("error", "server_dryrun_not_verified")),
            nowIso()
        )

        // Writes the status after the server step and stores the full server response text.
        store.putQueueStatus(
            dataType,
            recordId,
            payloadHash,
            syncBatchId,
            if (serverCallSucceeded) "SERVER_SYNC_DRYRUN_ENDPOINT_ACKED" else "SERVER_SYNC_DRYRUN_ENDPOINT_RETRYABLE_OR_SKIPPED",
            serverResponse.toString(),
            if (serverCallSucceeded) null else serverResponse.optString("error", "server_dryrun_not_verified"),
            nowIso()
        )

        // Each count must be exactly 1 for the local proof to pass, so both a missing row (0) and
        // a duplicate (2) fail it.
        val recordCount = count(store, "SELECT COUNT(*) FROM offline_records WHERE data_type=? AND record_id=?", arrayOf(dataType, recordId))
        val receiptCount = count(store, "SELECT COUNT(*) FROM offline_receipts WHERE receipt_key=?", arrayOf(receiptKey))
        val readbackCount = count(store, "SELECT COUNT(*) FROM offline_readback_ledger WHERE readback_key=?", arrayOf(readbackKey))
        val outboxCount = count(store, "SELECT COUNT(*) FROM offline_retry_outbox WHERE outbox_key=?", arrayOf(outboxKey))

        val localProofOk = recordCount == 1 && receiptCount == 1 && readbackCount == 1 && outboxCount == 1 && localReadbackOk
        // Rechecks the flags on the request payload as it was sent, not on the stored record.
        val dryRunFlagsOk = requestPayload.optBoolean("dry_run_only") && !requestPayload.optBoolean("actual_delete") && !requestPayload.optBoolean("server_delete_allowed") && !requestPayload.optBoolean("server_mutation_allowed")
        // For example, with network_required_for_ok false the server result is ignored. With it
        // true and the network step skipped, ok is false even when all local checks pass.
        val ok = localProofOk && dryRunFlagsOk && (!networkRequiredForOk || serverCallSucceeded)

        // The server response is nested in full, so callers can inspect the HTTP code, the raw
        // body and the parsed JSON.
        return JSONObject()
            .put("ok", ok)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("db_version", 80)
            .put("run_key", runKey)
            .put("data_type", dataType)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("server_endpoint", ENDPOINT)
            .put("local_record_written_ok", recordCount == 1)
            .put("local_readback_ok", localReadbackOk)
            .put("local_proof_receipt_ok", receiptCount == 1)
            .put("local_readback_ledger_ok", readbackCount == 1)
            .put("outbox_retry_guard_ok", outboxCount == 1)
            .put("server_call_attempted", serverCallAttempted)
            .put("server_call_succeeded", serverCallSucceeded)
            .put("server_dryrun_response", serverResponse)
            .put("network_required_for_ok", networkRequiredForOk)
            .put("server_delete_called", false)
            .put("server_delete_allowed", false)
            .put("server_mutation_allowed", false)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("actual_delete", false)
            .put("production_delete_allowed", false)
            .put("real_canary_allowed", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("production_release_allowed", false)
            .put("runtime_state", "LOCKED/OFF")
    }

    private fun postDryRun(path: String, payload: JSONObject): JSONObject {
        // Trimming the trailing slash from the base keeps the result to a single slash before a
        // path that starts with one.
        val url = URL(AppConfig.BASE_URL.trimEnd('/') + path)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("X-LK24H-Offline-Stage", STAGE_NAME)
        conn.setRequestProperty("X-LK24H-Dry-Run-Only", "1")
        conn.connectTimeout = 15000
        // Both the connect and the read wait up to 15 seconds. A timeout throws and ends up in the
        // catch branch below.
        conn.readTimeout = 15000

        return try {
            BufferedOutputStream(conn.outputStream).use {
                it.write(payload.toString().toByteArray(Charsets.UTF_8))
                it.flush()
            }
            // Reading responseCode completes the request and returns the HTTP status.
            val code = conn.responseCode
            // A body that cannot be read is treated as empty
            val text = runCatching {
                // Non-2xx replies are read from errorStream. If that is null, inputStream throws
                // for an error status and runCatching returns an empty body.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream ?: conn.inputStream
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            }.getOrDefault("")
            // A body that is not JSON gives null. ok then needs both a 2xx status and "ok": true
            // in the body, so 200 with {"ok":false} and 500 with {"ok":true} both give false.
            val json = runCatching { JSONObject(text) }.getOrNull()
            JSONObject()
                .put("ok", code in 200..299 && json?.optBoolean("ok", false) == true)
                .put("http_code", code)
                .put("endpoint", path)
                .put("dry_run_only", true)
                .put("actual_delete", false)
                .put("raw", text.take(4096))
                .put("json", json ?: JSONObject())
        } catch (e: Exception) {
            // Any exception from writing, connecting or reading becomes this result, which carries
            // error and message keys for the outbox.
            JSONObject()
                .put("ok", false)
                .put("endpoint", path)
                .put("error", "stage72_server_dryrun_call_failed")
                .put("message", e.message ?: "unknown")
                .put("dry_run_only", true)
                .put("actual_delete", false)
        } finally {
            // Runs on both branches. runCatching discards any error from disconnect so it cannot
            // replace the result.
            runCatching { conn.disconnect() }
        }
    }

    /**
     * Returns the first column of the first row, or 0 when the query returns no rows. use closes
     * the cursor on every path.
     */
    private fun count(store: OfflineBridgeStore, sql: String, args: Array<String>): Int {
        store.readableDatabase.rawQuery(sql, args).use { c ->
            return if (c.moveToFirst()) c.getInt(0) else 0
        }
    }

    private fun nowIso(): String {
        // A new formatter is made on each call. Its zone is set to UTC to match the literal Z
        // suffix, and it keeps milliseconds.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }

    private fun sha256(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so a negative byte such as -1 becomes "ff"
        // and the result is always 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
