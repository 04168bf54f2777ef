/*
 * Builds a report-only owner approval packet in which every approval, arm-token, canary, delete
 * and release flag is fixed to false. It stores the packet in OfflineBridgeStore, reads it back,
 * and records a readback row and a receipt. It can then POST the packet to the server, after which
 * it writes an outbox entry and a queue status. `run` drives the whole sequence in that order. It
 * then counts the four local rows by their keys. It folds those counts, the request flags and the
 * server reply into one `ok` verdict. The readback, receipt and outbox keys are SHA-256 hashes of
 * the record id, payload hash and batch id, so they depend only on those three values.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONObject
import java.io.BufferedOutputStream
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
 * Holds no mutable state; every call to `run` works only through the store it creates and the JSON
 * it builds.
 */
object OfflineBridgeStage78OwnerApprovalPacketProbe {
    private const val STAGE = 78
    private const val STAGE_NAME = "OFFLINE_STAGE78_OWNER_APPROVAL_PACKET_NO_ARM_TOKEN"
    private const val PACKET_SCOPE = "OWNER_APPROVAL_PACKET_REPORT_ONLY_NO_ARM_TOKEN"
    /**
     * Relative path; `postOwnerPacket` appends it to AppConfig.BASE_URL.
     */
    private const val ENDPOINT = "/api/offline/stage78_owner_approval_packet_no_arm_token.php"

    /**
     * Returns a summary whose `ok` is true only when the local rows, the request flags and the
     * server checks all pass. The option keys read are sync_batch_id,
     * perform_network_owner_packet_check, network_required_for_ok, data_type and record_id.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // Blank or unparsable options become an empty object, so every option below falls back to
        // its default.
        val options = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }.getOrDefault(JSONObject())
        // Produces something like "stage78_<millis>_3f2a9c1b": the current epoch millis plus the
        // first 8 hex characters of a random UUID.
        val runKey = "stage78_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}"
        // The default batch and record ids embed runKey, so each call without explicit ids writes
        // under new ids.
        val syncBatchId = options.optString("sync_batch_id", "stage78_batch_$runKey")
        // By default the server is contacted, but a failed or skipped call does not fail the run
        // unless network_required_for_ok is true.
        val networkCheck = options.optBoolean("perform_network_owner_packet_check", true)
        val networkRequired = options.optBoolean("network_required_for_ok", false)

        val dataType = options.optString("data_type", "stage78_owner_approval_packet_no_arm_token")
        val recordId = options.optString("record_id", "stage78_owner_packet_$runKey")
        val now = nowIso()
        // The same object is nested both in the stored payload and in the request sent to the
        // server.
        val ownerPacket = JSONObject()
            .put("packet_scope", PACKET_SCOPE)
            .put("packet_status", "OWNER_REVIEW_PACKET_BUILT_REPORT_ONLY")
            .put("owner_approval_requested", false)
            .put("owner_go", false)
            .put("real_arm_token_requested", false)
            .put("real_arm_token_issued", false)
            .put("real_arm_token_value", JSONObject.NULL)
            .put("real_canary_allowed", false)
            .put("production_release_allowed", false)
            .put("required_future_steps", "explicit_owner_signature_plus_separate_arm_token_stage_required")
            .put("created_at_device", now)
        // The record stored locally; its serialized form is what gets hashed and written.
        val payload = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("sync_batch_id", syncBatchId)
            .put("packet_scope", PACKET_SCOPE)
            .put("owner_packet", ownerPacket)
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
            .put("real_canary_allowed", false)
            .put("real_arm_token_requested", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("production_release_allowed", false)
            .put("runtime_state", "LOCKED/OFF")
            .put("created_at_device", now)

        // The hash is taken over the same serialization that is stored, so the readback comparison
        // below can match.
        val payloadHash = sha256(payload.toString())
        store.putRecord(dataType, recordId, "stage78_owner_approval_packet_no_arm_token_v1", payloadHash, payload.toString(), syncBatchId, now)

        val localReadback = store.readOfflineRecord(dataType, recordId)
        // False when the record is missing or its stored payload_hash differs from the hash just
        // computed.
        val localReadbackOk = localReadback != null && localReadback.optString("payload_hash") == payloadHash
        val readbackKey = sha256("stage78_readback|$recordId|$payloadHash|$syncBatchId")
        // The readback outcome is passed twice and also picks the status text, so a miss is still
        // recorded rather than skipped.
        store.saveReadback(readbackKey, dataType, recordId, payloadHash, localReadbackOk, localReadbackOk, if (localReadbackOk) "LOCAL_OWNER_PACKET_READBACK_OK_NO_ARM" else "LOCAL_OWNER_PACKET_READBACK_MISS", nowIso())

        // Summary of this run that is stored in the receipt and also sent inside the request.
        val proof = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("packet_scope", PACKET_SCOPE)
            .put("local_readback_ok", localReadbackOk)
            .put("owner_approval_requested", false)
            .put("owner_go", false)
            .put("real_arm_token_requested", false)
            .put("real_arm_token_issued", false)
            .put("real_canary_allowed", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("proof_created_at", nowIso())
        val receiptKey = sha256("stage78_receipt|$recordId|$payloadHash|$syncBatchId")
        store.putReceipt(receiptKey, dataType, recordId, payloadHash, syncBatchId, proof.toString(), if (localReadbackOk) "LOCAL_OWNER_PACKET_PROOF_READY_NO_ARM" else "LOCAL_OWNER_PACKET_READBACK_MISS", null, nowIso(), if (localReadbackOk) "LOCAL_READBACK_VERIFIED_NO_ARM_TOKEN" else "LOCAL_OWNER_PACKET_READBACK_MISS", null)

        // The request repeats the locked flags; `noDangerousOk` later checks them on this object,
        // not on the options.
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
            .put("packet_scope", PACKET_SCOPE)
            .put("owner_packet", ownerPacket)
            .put("proof", proof)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("server_business_mutation_allowed", false)
            .put("business_write_allowed", false)
            .put("production_delete_allowed", false)
            .put("real_canary_allowed", false)
            .put("real_arm_token_requested", false)
            .put("real_arm_token_issued", false)
            .put("owner_approval_requested", false)
            .put("owner_go", false)
            .put("production_release_allowed", false)
            .put("runtime_state", "LOCKED/OFF")

        // A skipped check reports ok=false, so the outbox and queue record it as retryable or
        // skipped.
        val serverResult = if (networkCheck) postOwnerPacket(ENDPOINT, requestPayload) else
            JSONObject().put("ok", false).put("skipped", true).put("reason", "perform_network_owner_packet_check_false").put("endpoint", ENDPOINT).put("dry_run_only", true).put("actual_delete", false).put("server_delete_allowed", false).put("real_arm_token_issued", false)

        // True only for a 2xx response, because `postOwnerPacket` sets `ok` from the HTTP code.
        val serverCallOk = serverResult.optBoolean("ok", false)
        // Missing when the call was skipped. If the body was not JSON, this holds {"raw": body},
        // so `owner_packet_recorded` reads as false either way.
        val serverJson = serverResult.optJSONObject("json") ?: JSONObject()
        val serverPacketRecorded = serverJson.optBoolean("owner_packet_recorded", false)
        // Absent keys count as false, so an empty or skipped reply passes. Only an explicit true
        // for real_arm_token_issued or owner_go fails this check.
        val serverNoArmOk = serverJson.optBoolean("real_arm_token_issued", false) == false
            && serverJson.optBoolean("owner_go", false) == false

        val outboxKey = sha256("stage78_owner_packet_outbox|$recordId|$payloadHash|$syncBatchId")
        // On failure the error text prefers `message`, then `error`, then a fixed default. A
        // skipped check has neither key and gets the default.
        store.saveRetryOutbox(outboxKey, "OWNER_APPROVAL_PACKET_REPORT_ONLY_NO_ARM", requestPayload.toString(), if (serverCallOk) "OWNER_PACKET_ACK_RECORDED_NO_ARM" else "OWNER_PACKET_RETRYABLE_OR_SKIPPED", if (serverCallOk) null else serverResult.optString("message", serverResult.optString("error", "owner_packet_not_verified")), nowIso())
        // Unlike the outbox, the queue error reads only the `error` key.
        store.putQueueStatus(dataType, recordId, payloadHash, syncBatchId, if (serverCallOk) "OWNER_PACKET_ACKED_NO_ARM" else "OWNER_PACKET_RETRYABLE_OR_SKIPPED", serverResult.toString(), if (serverCallOk) null else serverResult.optString("error", "owner_packet_not_verified"), nowIso())

        // Each count is looked up by the exact key or id written above.
        val recordRows = count(store, "SELECT COUNT(*) FROM offline_records WHERE data_type=? AND record_id=?", arrayOf(dataType, recordId))
        val receiptRows = count(store, "SELECT COUNT(*) FROM offline_receipts WHERE receipt_key=?", arrayOf(receiptKey))
        val readbackRows = count(store, "SELECT COUNT(*) FROM offline_readback_ledger WHERE readback_key=?", arrayOf(readbackKey))
        val outboxRows = count(store, "SELECT COUNT(*) FROM offline_retry_outbox WHERE outbox_key=?", arrayOf(outboxKey))

        // Requires exactly one row in each of the four tables plus a matching readback. A
        // duplicate row (count 2) fails it just as a missing row (count 0) does.
        val localProofOk = recordRows == 1 && receiptRows == 1 && readbackRows == 1 && outboxRows == 1 && localReadbackOk
        val noDangerousOk = requestPayload.optBoolean("dry_run_only")
            && requestPayload.optBoolean("report_only")
            && !requestPayload.optBoolean("actual_delete")
            && !requestPayload.optBoolean("server_delete_allowed")
            && !requestPayload.optBoolean("server_business_mutation_allowed")
            && !requestPayload.optBoolean("business_write_allowed")
            && !requestPayload.optBoolean("production_delete_allowed")
            && !requestPayload.optBoolean("real_canary_allowed")
            && !requestPayload.optBoolean("real_arm_token_requested")
            && !requestPayload.optBoolean("real_arm_token_issued")
            && !requestPayload.optBoolean("owner_approval_requested")
            && !requestPayload.optBoolean("owner_go")
            && !requestPayload.optBoolean("production_release_allowed")

        // Server failures only fail the run when the options require the network.
        val networkOk = serverCallOk || !networkRequired
        // With networkRequired false, a 500 reply or a skipped check still leaves both networkOk
        // and serverPacketOk true. With it true, the call must succeed and the reply must report
        // owner_packet_recorded.
        val serverPacketOk = serverPacketRecorded || !networkRequired
        // Worked case: the check is skipped and the network is not required. serverCallOk is
        // false, networkOk and serverPacketOk are true, serverNoArmOk is true (empty json). So
        // `ok` equals localProofOk here, since noDangerousOk passes on the fixed request flags.
        val ok = localProofOk && noDangerousOk && networkOk && serverPacketOk && serverNoArmOk

        // The raw serverResult is attached so callers can see the HTTP code or the exception
        // behind the verdict.
        return JSONObject()
            .put("ok", ok)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("marker", "OFFLINE_STAGE78_OWNER_APPROVAL_PACKET_NO_ARM_TOKEN")
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("db_version", 80)
            .put("packet_scope", PACKET_SCOPE)
            .put("local_proof_ok", localProofOk)
            .put("safe_flags_ok", noDangerousOk)
            .put("server_call_attempted", networkCheck)
            .put("server_call_succeeded", serverCallOk)
            .put("server_packet_recorded", serverPacketRecorded)
            .put("server_no_arm_ok", serverNoArmOk)
            .put("record_rows", recordRows)
            .put("receipt_rows", receiptRows)
            .put("readback_rows", readbackRows)
            .put("outbox_rows", outboxRows)
            .put("owner_approval_requested", false)
            .put("owner_go", false)
            .put("real_arm_token_requested", false)
            .put("real_arm_token_issued", false)
            .put("real_canary_allowed", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("production_release_allowed", false)
            .put("runtime_state", "LOCKED/OFF")
            .put("server_result", serverResult)
    }

    /**
     * Always returns an envelope with `ok`, `endpoint` and the locked flags. Exceptions from
     * connecting, writing or reading the status become `ok` false with `error` and `message`
     * instead of propagating.
     */
    private fun postOwnerPacket(path: String, payload: JSONObject): JSONObject {
        // Trimming trailing slashes keeps a base URL that ends in "/" from producing a double
        // slash before the path.
        val endpoint = AppConfig.BASE_URL.trimEnd('/') + path
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // Connect and read each time out after 8000 ms, and a timeout lands in the catch
                // block.
                connectTimeout = 8000
                readTimeout = 8000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("X-LK24H-Offline-Bridge-Stage", STAGE.toString())
            }
            // `use` closes the stream, which completes the request body before the status is read.
            BufferedOutputStream(connection!!.outputStream).use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            // Reading the status code waits for the server's response.
            val code = connection!!.responseCode
            val body = runCatching {
                // Error responses are read from errorStream. If that is null, the fallback
                // inputStream may throw, and runCatching then turns the body into an empty string.
                val stream = if (code in 200..299) connection!!.inputStream else (connection!!.errorStream ?: connection!!.inputStream)
                InputStreamReader(stream, Charsets.UTF_8).buffered().use { it.readText() }
            }.getOrDefault("")
            // The `json` field holds the parsed body, or {"raw": body} when the body is not a JSON
            // object, including an empty body.
            JSONObject()
                .put("ok", code in 200..299)
                .put("http_code", code)
                .put("endpoint", path)
                .put("json", runCatching { JSONObject(body) }.getOrDefault(JSONObject().put("raw", body)))
                .put("dry_run_only", true)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("real_arm_token_issued", false)
        } catch (e: Exception) {
            // The exception's simple class name goes in `error`, and its message goes in `message`
            // or defaults to "network_error".
            JSONObject()
                .put("ok", false)
                .put("endpoint", path)
                .put("error", e.javaClass.simpleName)
                .put("message", e.message ?: "network_error")
                .put("dry_run_only", true)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("real_arm_token_issued", false)
        } finally {
            // Runs on both paths; a failure to disconnect is swallowed so it cannot replace the
            // result.
            runCatching { connection?.disconnect() }
        }
    }

    /**
     * Returns the first column of the first row, or 0 when the query yields no rows; `use` closes
     * the cursor.
     */
    private fun count(store: OfflineBridgeStore, sql: String, args: Array<String>): Int {
        store.readableDatabase.rawQuery(sql, args).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
    }

    /**
     * UTC timestamp with milliseconds and a literal Z. A fresh formatter is created per call, so
     * no SimpleDateFormat instance is shared.
     */
    private fun nowIso(): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }

    /**
     * Returns 64 lowercase hex characters, two per digest byte, over the UTF-8 bytes of the input.
     */
    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
