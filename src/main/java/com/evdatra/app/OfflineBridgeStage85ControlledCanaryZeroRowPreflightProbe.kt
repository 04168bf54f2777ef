/*
 * Runs a one-shot, report-only preflight that writes a fixed zero-row record on the device, reads
 * it back, records a receipt, optionally posts an acknowledgement to a server endpoint, and
 * reports whether every check held. Data flows one way through run: options are parsed, a payload
 * is built and hashed, and that hash ties together the stored record, readback entry, receipt,
 * retry outbox entry and queue status. The store calls must run in this order, because the
 * readback reads the record just written and the final row counts look up keys derived from the
 * same hash. The network helper never throws; it folds every failure into a JSON result that run
 * inspects.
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
 * Has no fields; every value a run needs is built inside run, so separate calls share only what
 * the store persists.
 */
object OfflineBridgeStage85ControlledCanaryZeroRowPreflightProbe {
    private const val STAGE = 85
    private const val STAGE_NAME = "OFFLINE_STAGE85_CONTROLLED_CANARY_ZERO_ROW_PREFLIGHT_NO_REAL_CANARY"
    private const val PREFLIGHT_SCOPE = "CONTROLLED_CANARY_ZERO_ROW_PREFLIGHT_REPORT_ONLY_NO_REAL_CANARY"
    private const val ENDPOINT = "/api/offline/stage85_controlled_canary_zero_row_preflight_no_real_canary.php"

    /**
     * Builds, stores and checks one preflight record, then returns a summary whose ok combines the
     * local proof, the acknowledgement's own flags and the server answer; a network failure only
     * turns flags false and is never thrown out of here.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // A blank string and text that is not valid JSON both yield an empty object, so every
        // option below takes its default instead of failing the run.
        val options = runCatching { if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson) }.getOrDefault(JSONObject())
        val now = System.currentTimeMillis()
        // The run key is the current epoch milliseconds plus the first 8 characters of a random
        // UUID, so two runs in the same millisecond still differ; the default batch and record ids
        // embed it and so differ per run.
        val runId = "stage85_${now}_${UUID.randomUUID().toString().take(8)}"
        val syncBatchId = options.optString("sync_batch_id", "stage85_batch_$runId")
        // Posting is on by default, but its success counts toward ok only when
        // network_required_for_ok is true.
        val performNetworkCheck = options.optBoolean("perform_network_preflight_check", true)
        val networkRequired = options.optBoolean("network_required_for_ok", false)
        val dataType = options.optString("data_type", "stage85_controlled_canary_zero_row_preflight_no_real_canary")
        val recordId = options.optString("record_id", "stage85_zero_row_canary_preflight_$runId")
        // One timestamp is taken here and reused in the readiness block, the payload and the
        // stored record so they agree; each later nowIso call takes a fresh time.
        val createdAt = nowIso()

        // These zeros and false are copied into the readiness block, payload, receipt,
        // acknowledgement and summary; safeFlagsOk later re-checks the acknowledgement, so
        // changing candidateRows, canaryRows, affectedRows or preflightReady here makes ok false.
        val candidateRows = 0
        val canaryRows = 0
        val affectedRows = 0
        val maxRowsAllowed = 0
        val preflightReady = false

        // Nested in the payload, and therefore part of its hash, and nested again in the
        // acknowledgement.
        val readiness = JSONObject()
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("preflight_status", "CONTROLLED_CANARY_ZERO_ROW_PREFLIGHT_RECORDED_REPORT_ONLY_NO_REAL_CANARY")
            .put("controlled_canary_preflight_ready", preflightReady)
            .put("controlled_canary_zero_row_only", true)
            .put("candidate_rows", candidateRows)
            .put("canary_rows", canaryRows)
            .put("affected_rows", affectedRows)
            .put("max_rows_allowed", maxRowsAllowed)
            .put("real_canary_requested", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("zero_row_canary_reason", "PREFLIGHT_ONLY_NO_OWNER_GO_NO_ARM_TOKEN_NO_DUAL_CONTROL")
            .put("dual_control_satisfied", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("created_at_device", createdAt)

        // Everything in this object, including the run key and timestamp, feeds the hash, so runs
        // using default ids produce different hashes.
        val payload = JSONObject()
            .put("id", recordId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runId)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("readiness", readiness)
            .put("controlled_canary_preflight_ready", preflightReady)
            .put("controlled_canary_zero_row_only", true)
            .put("candidate_rows", candidateRows)
            .put("canary_rows", canaryRows)
            .put("affected_rows", affectedRows)
            .put("max_rows_allowed", maxRowsAllowed)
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

        val payloadJson = payload.toString()
        // The hash is taken over the serialized text, so it depends on exactly how JSONObject
        // renders these fields; the readback check and all three derived keys below reuse it.
        val payloadHash = sha256(payloadJson)
        val schema = "stage85_controlled_canary_zero_row_preflight_no_real_canary_v1"
        store.putRecord(dataType, recordId, schema, payloadHash, payload.toString(), syncBatchId, createdAt)

        // Readback passes only when a stored record comes back and its payload_hash field equals
        // the hash just computed; a missing record yields false rather than an error.
        val readback = store.readOfflineRecord(dataType, recordId)
        val localReadback = readback != null && readback.optString("payload_hash") == payloadHash
        // Each derived key hashes a fixed prefix with the record id, payload hash and batch id
        // joined by '|'; the same inputs always give the same 64-character key, which the row
        // counts below look up.
        val readbackKey = sha256("stage85_readback|$recordId|$payloadHash|$syncBatchId")
        // The readback outcome is passed for two boolean arguments and also picks between the OK
        // and MISS status strings.
        store.saveReadback(readbackKey, dataType, recordId, payloadHash, localReadback, localReadback, if (localReadback) "LOCAL_STAGE85_ZERO_ROW_CANARY_PREFLIGHT_READBACK_OK" else "LOCAL_STAGE85_ZERO_ROW_CANARY_PREFLIGHT_READBACK_MISS", nowIso())

        // The receipt carries the readback outcome, so a failed readback is still recorded rather
        // than skipped.
        val receiptKey = sha256("stage85_receipt|$recordId|$payloadHash|$syncBatchId")
        val localReceipt = JSONObject()
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runId)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_readback_ok", localReadback)
            .put("controlled_canary_zero_row_only", true)
            .put("candidate_rows", candidateRows)
            .put("canary_rows", canaryRows)
            .put("affected_rows", affectedRows)
            .put("max_rows_allowed", maxRowsAllowed)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("production_release_allowed", false)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("proof_created_at", nowIso())

        // The two nulls and the status chosen from the readback outcome are positional; their
        // order has to keep matching putReceipt's parameters when this call is edited.
        store.putReceipt(
            receiptKey,
            dataType,
            recordId,
            payloadHash,
            syncBatchId,
            localReceipt.toString(),
            "LOCAL_STAGE85_ZERO_ROW_CANARY_PREFLIGHT_PROOF_READY_NO_REAL_CANARY",
            null,
            nowIso(),
            if (localReadback) "LOCAL_STAGE85_ZERO_ROW_READBACK_VERIFIED_NO_REAL_CANARY" else "LOCAL_STAGE85_ZERO_ROW_CANARY_PREFLIGHT_READBACK_MISS",
            null
        )

        // The acknowledgement embeds the readiness block and the receipt as proof; it is the body
        // posted to the server, the text saved in the retry outbox, and the object whose flags
        // safeFlagsOk inspects.
        val ack = JSONObject()
            .put("client_type", "APP_CLIENT")
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("local_db_version", 80)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runId)
            .put("data_type", dataType)
            .put("record_id", recordId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("readiness", readiness)
            .put("proof", localReceipt)
            .put("controlled_canary_preflight_ready", preflightReady)
            .put("controlled_canary_zero_row_only", true)
            .put("candidate_rows", candidateRows)
            .put("canary_rows", canaryRows)
            .put("affected_rows", affectedRows)
            .put("max_rows_allowed", maxRowsAllowed)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("server_business_mutation_allowed", false)
            .put("business_write_allowed", false)
            .put("production_delete_allowed", false)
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

        // With the check disabled, a result with ok false, skipped true and no json field is built
        // instead, so the server checks below see only defaults.
        val serverResult = if (performNetworkCheck) {
            postPreflight(ENDPOINT, ack)
        } else {
            JSONObject().put("ok", false).put("skipped", true).put("endpoint", ENDPOINT).put("dry_run_only", true).put("actual_delete", false).put("server_delete_allowed", false).put("controlled_canary_zero_row_only", true).put("candidate_rows", 0).put("canary_rows", 0).put("affected_rows", 0).put("real_canary_allowed", false).put("real_canary_started", false).put("real_arm_token_issued", false).put("owner_go", false).put("release_blocked", true).put("final_no_go", true)
        }

        // A missing json field, as in the skipped and exception results, gives an empty object
        // here.
        val serverCallOk = serverResult.optBoolean("ok", false)
        val serverJson = serverResult.optJSONObject("json") ?: JSONObject()
        val serverPreflightRecorded = serverJson.optBoolean("controlled_canary_zero_row_preflight_recorded", false)
        // Each absent field defaults to its passing value (0 rows, flags false, release_blocked
        // and final_no_go true), so an empty or skipped answer passes; an answer reporting, say,
        // candidate_rows 3 or owner_go true turns this false, which fails ok even when the network
        // is optional.
        val serverNoCanaryOk = serverJson.optInt("candidate_rows", 0) == 0 && serverJson.optInt("canary_rows", 0) == 0 && serverJson.optInt("affected_rows", 0) == 0 && !serverJson.optBoolean("real_canary_allowed", false) && !serverJson.optBoolean("real_canary_started", false) && !serverJson.optBoolean("real_arm_token_issued", false) && !serverJson.optBoolean("owner_go", false) && !serverJson.optBoolean("production_release_allowed", false) && !serverJson.optBoolean("actual_delete", false) && serverJson.optBoolean("release_blocked", true) && serverJson.optBoolean("final_no_go", true)

        val outboxKey = sha256("stage85_zero_row_canary_preflight_outbox|$recordId|$payloadHash|$syncBatchId")
        // Without a 2xx answer the outbox entry is marked retryable or skipped and still keeps the
        // full acknowledgement text.
        val outboxState = if (serverCallOk) "CONTROLLED_CANARY_ZERO_ROW_PREFLIGHT_ACK_RECORDED_NO_REAL_CANARY" else "CONTROLLED_CANARY_ZERO_ROW_PREFLIGHT_RETRYABLE_OR_SKIPPED"
        // The error text prefers message, then error, then a fixed default; a non-2xx HTTP result
        // has neither key, so it gets the default.
        val outboxError = if (serverCallOk) null else serverResult.optString("message", serverResult.optString("error", "stage85_zero_row_preflight_not_verified"))
        store.saveRetryOutbox(outboxKey, PREFLIGHT_SCOPE, ack.toString(), outboxState, outboxError, nowIso())

        val queueState = if (serverCallOk) "ZERO_ROW_CANARY_PREFLIGHT_ACKED_NO_REAL_CANARY" else "ZERO_ROW_CANARY_PREFLIGHT_RETRYABLE_OR_SKIPPED"
        // Unlike the outbox, the queue error reads only the error field, so a network exception
        // stores its class name here while the outbox stores its message.
        store.putQueueStatus(dataType, recordId, payloadHash, syncBatchId, queueState, serverResult.toString(), if (serverCallOk) null else serverResult.optString("error", "stage85_zero_row_preflight_not_verified"), nowIso())

        // Each count must be exactly 1: zero means no row under that key, and two or more means
        // several rows share it; either case fails localProofOk.
        val recordCount = count(store, "SELECT COUNT(*) FROM offline_records WHERE data_type=? AND record_id=?", arrayOf(dataType, recordId))
        val receiptCount = count(store, "SELECT COUNT(*) FROM offline_receipts WHERE receipt_key=?", arrayOf(receiptKey))
        val readbackCount = count(store, "SELECT COUNT(*) FROM offline_readback_ledger WHERE readback_key=?", arrayOf(readbackKey))
        val outboxCount = count(store, "SELECT COUNT(*) FROM offline_retry_outbox WHERE outbox_key=?", arrayOf(outboxKey))
        val localProofOk = recordCount == 1 && receiptCount == 1 && readbackCount == 1 && outboxCount == 1 && localReadback
        // The flags are read back from the acknowledgement, not from the constants, so an edit
        // that drops a required true key also fails here, because optBoolean of a missing key
        // returns false.
        val safeFlagsOk = ack.optBoolean("dry_run_only") && ack.optBoolean("report_only") && ack.optBoolean("controlled_canary_zero_row_only") && ack.optInt("candidate_rows") == 0 && ack.optInt("canary_rows") == 0 && ack.optInt("affected_rows") == 0 && !ack.optBoolean("controlled_canary_preflight_ready") && !ack.optBoolean("actual_delete") && !ack.optBoolean("server_delete_allowed") && !ack.optBoolean("server_business_mutation_allowed") && !ack.optBoolean("business_write_allowed") && !ack.optBoolean("production_delete_allowed") && !ack.optBoolean("real_canary_requested") && !ack.optBoolean("real_canary_allowed") && !ack.optBoolean("real_canary_started") && !ack.optBoolean("real_arm_token_requested") && !ack.optBoolean("real_arm_token_issued") && !ack.optBoolean("owner_go") && !ack.optBoolean("production_release_requested") && !ack.optBoolean("production_release_allowed") && !ack.optBoolean("production_release_started") && ack.optBoolean("release_blocked") && ack.optBoolean("final_no_go")
        // When the network is not required, both pass whatever the server says. When it is
        // required, a 2xx answer and the server's recorded flag both count, so a skipped check fails.
        val networkOk = !networkRequired || serverCallOk
        val serverProofOk = !networkRequired || serverPreflightRecorded
        // For example, with the check skipped and the network not required, networkOk,
        // serverProofOk and serverNoCanaryOk are all true, so ok rests on the local rows and
        // flags; requiring the network in the same case makes ok false.
        val ok = localProofOk && safeFlagsOk && networkOk && serverProofOk && serverNoCanaryOk

        // server_call_attempted echoes the option, not whether a connection opened, and
        // server_result carries the whole result, including any raw body.
        return JSONObject()
            .put("ok", ok)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("marker", STAGE_NAME)
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("db_version", 80)
            .put("preflight_scope", PREFLIGHT_SCOPE)
            .put("local_proof_ok", localProofOk)
            .put("safe_flags_ok", safeFlagsOk)
            .put("server_call_attempted", performNetworkCheck)
            .put("server_call_succeeded", serverCallOk)
            .put("server_preflight_recorded", serverPreflightRecorded)
            .put("server_no_canary_ok", serverNoCanaryOk)
            .put("record_rows", recordCount)
            .put("receipt_rows", receiptCount)
            .put("readback_rows", readbackCount)
            .put("outbox_rows", outboxCount)
            .put("controlled_canary_preflight_ready", preflightReady)
            .put("controlled_canary_zero_row_only", true)
            .put("candidate_rows", candidateRows)
            .put("canary_rows", canaryRows)
            .put("affected_rows", affectedRows)
            .put("max_rows_allowed", maxRowsAllowed)
            .put("real_canary_requested", false)
            .put("real_canary_allowed", false)
            .put("real_canary_started", false)
            .put("real_arm_token_requested", false)
            .put("real_arm_token_issued", false)
            .put("owner_go_ready", false)
            .put("owner_go", false)
            .put("release_blocked", true)
            .put("final_no_go", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("production_release_requested", false)
            .put("production_release_allowed", false)
            .put("production_release_started", false)
            .put("runtime_state", "LOCKED/OFF")
            .put("server_result", serverResult)
    }

    private fun postPreflight(path: String, payload: JSONObject): JSONObject {
        // A trailing slash on the base URL is trimmed so that a path starting with '/' does not
        // produce a double slash.
        val url = AppConfig.BASE_URL.trimEnd('/') + path
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // Connecting and reading each time out after 8 seconds; a timeout throws and lands
                // in the catch block below.
                connectTimeout = 8000
                readTimeout = 8000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("X-LK24H-Offline-Bridge-Stage", STAGE.toString())
            }
            // The body is sent as UTF-8, and use closes the stream before the response code is
            // read.
            BufferedOutputStream(conn.outputStream).use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // An unreadable response body is treated as empty.
            val body = runCatching {
                (if (code in 200..299) conn.inputStream else conn.errorStream ?: conn.inputStream).bufferedReader(Charsets.UTF_8).use { it.readText() }
            }.getOrDefault("")
            JSONObject()
                .put("ok", code in 200..299)
                .put("http_code", code)
                .put("endpoint", path)
                .put("json", runCatching { JSONObject(body) }.getOrElse { JSONObject().put("raw", body) })
                .put("dry_run_only", true)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("controlled_canary_zero_row_only", true)
                .put("candidate_rows", 0)
                .put("canary_rows", 0)
                .put("affected_rows", 0)
                .put("real_canary_allowed", false)
                .put("real_canary_started", false)
                .put("real_arm_token_issued", false)
                .put("owner_go", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
        } catch (e: Exception) {
            // Any exception from opening, writing or reading becomes ok false with the exception's
            // simple class name and its message, or network_error when it has none, so run never
            // sees a thrown network error.
            JSONObject()
                .put("ok", false)
                .put("endpoint", path)
                .put("error", e.javaClass.simpleName)
                .put("message", e.message ?: "network_error")
                .put("dry_run_only", true)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
                .put("controlled_canary_zero_row_only", true)
                .put("candidate_rows", 0)
                .put("canary_rows", 0)
                .put("affected_rows", 0)
                .put("real_canary_allowed", false)
                .put("real_canary_started", false)
                .put("real_arm_token_issued", false)
                .put("owner_go", false)
                .put("release_blocked", true)
                .put("final_no_go", true)
        } finally {
            // Disconnect runs on both paths, and any exception it raises is swallowed.
            runCatching { conn?.disconnect() }
        }
    }

    private fun count(store: OfflineBridgeStore, sql: String, args: Array<String>): Int {
        // Returns the first column of the first row; use closes the cursor even on this early
        // return from inside the block.
        store.readableDatabase.rawQuery(sql, args).use { if (it.moveToFirst()) return it.getInt(0) }
        // Reached only when the query yields no row.
        return 0
    }

    private fun nowIso(): String {
        // A new formatter is made on each call; the zone is set to UTC so the literal 'Z' suffix
        // is accurate, with millisecond precision.
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }

    private fun sha256(value: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Each of the 32 digest bytes becomes two lowercase hex digits, 64 characters in all; a
        // byte of 10 formats as 0a, and a negative byte such as -1 formats as ff.
        return md.digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}
