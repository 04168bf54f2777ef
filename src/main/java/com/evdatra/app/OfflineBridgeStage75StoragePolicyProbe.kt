/*
 * Builds a fixed storage-policy snapshot for five modules, saves it on the device through
 * OfflineBridgeStore, optionally posts it to a server endpoint, and returns a JSON report of the
 * outcome. run does the steps in a set order: it writes the record, reads it back to check the
 * hash, saves a readback and a receipt, calls or skips the server, then saves an outbox entry and
 * a queue status. It then counts the receipt and outbox rows to check that they exist. Each store
 * key is a SHA-256 of the record id, payload hash and batch id, so the records of one run stay
 * linked. The object keeps no state between calls, and postPolicy, countRows, nowIso and sha256
 * are private helpers of run.
 */
package com.evdatra.app

import android.content.Context
import org.json.JSONArray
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

object OfflineBridgeStage75StoragePolicyProbe {
    private const val STAGE = 75
    private const val STAGE_NAME = "OFFLINE_STAGE75_ADMIN_STORAGE_TOGGLE_SERVER_TRANSIT_FOUNDATION"
    private const val ENDPOINT = "/api/offline/stage75_storage_policy.php"

    /**
     * Returns a report whose ok field needs three things: a verified local readback, exactly one
     * matching receipt row and outbox row, and the fixed safety flags. When
     * network_required_for_ok is true, the server must also confirm the policy.
     */
    fun run(context: Context, optionsJson: String?): JSONObject {
        val store = OfflineBridgeStore(context)
        // A blank, null or malformed options string falls back to an empty object, so every flag
        // read below takes its default.
        val options = try {
            if (optionsJson.isNullOrBlank()) JSONObject() else JSONObject(optionsJson)
        } catch (_: Throwable) {
            JSONObject()
        }

        val createdAt = System.currentTimeMillis()
        // For a createdAt of 1234, the key is "stage75_1234_" followed by the first 8 characters
        // of a random UUID. Each run therefore gets a new key, record id and payload hash.
        val runKey = "stage75_${createdAt}_${UUID.randomUUID().toString().take(8)}"
        // Callers may pass their own batch id, which then takes part in every derived key below.
        val syncBatchId = options.optString("sync_batch_id", "stage75_batch_$runKey")
        // Defaults: the server call runs, its result does not affect ok, and a policy write is
        // requested.
        val performServerCheck = options.optBoolean("perform_network_policy_check", true)
        val requireServerOk = options.optBoolean("network_required_for_ok", false)
        val policyWriteRequested = options.optBoolean("policy_write_requested", true)

        val modules = JSONArray()
        // Every module gets the same fixed flags. The same array is reused in both the local
        // payload and the request payload.
        listOf("driver", "store", "order", "trip", "message").forEach { moduleName ->
            modules.put(
                JSONObject()
                    .put("module_name", moduleName)
                    .put("device_storage_required", true)
                    .put("server_storage_allowed", false)
                    .put("server_transit_mode", "TRANSIT_ONLY")
                    .put("delete_after_receipt_allowed", false)
                    .put("actual_delete", false)
                    .put("production_delete_allowed", false)
                    .put("real_canary_allowed", false)
                    .put("owner_go", false)
                    .put("policy_status", "FOUNDATION_REPORT_ONLY")
            )
        }

        val localPolicyId = "stage75_policy_snapshot_$runKey"
        // One timestamp serves both the payload's created_at_device and the stored record, so the
        // two agree.
        val now = nowIso()
        val localPayload = JSONObject()
            .put("id", localPolicyId)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("sync_batch_id", syncBatchId)
            .put("policy_write_requested", policyWriteRequested)
            .put("policy_write_scope", "ADMIN_STORAGE_POLICY_TABLE_ONLY")
            .put("server_transit_mode", "TRANSIT_ONLY")
            .put("device_first_required", true)
            .put("server_storage_default_allowed", false)
            .put("delete_after_receipt_allowed", false)
            .put("module_policies", modules)
            .put("created_at_device", now)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("business_write_allowed", false)
            .put("production_delete_allowed", false)
            .put("real_canary_allowed", false)
            .put("owner_go", false)
            .put("production_release_allowed", false)
            .put("runtime_state", "LOCKED/OFF")

        // The hash covers the exact serialized payload being stored. Because the payload holds the
        // run key and timestamp, the hash changes on every run.
        val payloadHash = sha256(localPayload.toString())
        store.putRecord(
            "stage75_admin_storage_policy",
            localPolicyId,
            "stage75_admin_storage_policy_foundation_v1",
            payloadHash,
            localPayload.toString(),
            syncBatchId,
            now
        )

        // A missing record or a differing stored hash makes the readback fail. That failure then
        // flows into the receipt status, localPolicyOk and the final ok.
        val localReadback = store.readOfflineRecord("stage75_admin_storage_policy", localPolicyId)
        val localReadbackOk = localReadback != null && localReadback.optString("payload_hash") == payloadHash
        // The prefix keeps readback keys distinct from the receipt and outbox keys, which hash the
        // same three values.
        val readbackKey = sha256("stage75_readback|$localPolicyId|$payloadHash|$syncBatchId")
        store.saveReadback(
            readbackKey,
            "stage75_admin_storage_policy",
            localPolicyId,
            payloadHash,
            localReadbackOk,
            localReadbackOk,
            if (localReadbackOk) "LOCAL_POLICY_READBACK_OK" else "LOCAL_POLICY_READBACK_MISS",
            nowIso()
        )

        // The request carries the local policy plus client and version metadata, and is stored in
        // full with the receipt and outbox entries.
        val requestPayload = JSONObject()
            .put("client_type", "APP_CLIENT")
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("local_db_version", 80)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("run_key", runKey)
            .put("data_type", "stage75_admin_storage_policy")
            .put("record_id", localPolicyId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("policy_write_requested", policyWriteRequested)
            .put("policy_write_scope", "ADMIN_STORAGE_POLICY_TABLE_ONLY")
            .put("policy_mode", "FOUNDATION_REPORT_ONLY")
            .put("server_transit_mode", "TRANSIT_ONLY")
            .put("device_first_required", true)
            .put("server_storage_default_allowed", false)
            .put("delete_after_receipt_allowed", false)
            .put("module_policies", modules)
            .put("dry_run_only", true)
            .put("report_only", true)
            .put("actual_delete", false)
            .put("server_delete_allowed", false)
            .put("server_business_mutation_allowed", false)
            .put("business_write_allowed", false)
            .put("production_delete_allowed", false)
            .put("real_canary_allowed", false)
            .put("real_arm_token_issued", false)
            .put("owner_go", false)
            .put("production_release_allowed", false)
            .put("runtime_state", "LOCKED/OFF")

        val receiptKey = sha256("stage75_receipt|$localPolicyId|$payloadHash|$syncBatchId")
        store.putReceipt(
            receiptKey,
            "stage75_admin_storage_policy",
            localPolicyId,
            payloadHash,
            syncBatchId,
            requestPayload.toString(),
            "LOCAL_POLICY_FOUNDATION_READY",
            null,
            nowIso(),
            if (localReadbackOk) "LOCAL_READBACK_VERIFIED" else "LOCAL_POLICY_READBACK_MISS",
            null
        )

        // When the check is disabled, a skipped result is built locally with the same ok and
        // endpoint fields, so the steps below read it the same way.
        val server = if (performServerCheck) {
            postPolicy(ENDPOINT, requestPayload)
        } else {
            JSONObject()
                .put("ok", false)
                .put("skipped", true)
                .put("reason", "perform_network_policy_check_false")
                .put("endpoint", ENDPOINT)
                .put("policy_write_requested", policyWriteRequested)
                .put("dry_run_only", true)
                .put("actual_delete", false)
        }

        val serverOk = server.optBoolean("ok", false)
        // All server verdicts come from the nested json object. A missing object, or a non-JSON
        // body wrapped under raw, leaves every flag false and the digest empty.
        val serverJson = server.optJSONObject("json") ?: JSONObject()
        val policyFoundationOk = serverJson.optBoolean("policy_foundation_ok", false)
        val policyReadbackOk = serverJson.optBoolean("policy_readback_ok", false)
        val policyWriteOk = serverJson.optBoolean("policy_write_ok", false)
        val policyDigest = serverJson.optString("policy_digest", "")

        val outboxKey = sha256("stage75_policy_outbox|$localPolicyId|$payloadHash|$syncBatchId")
        // The error text prefers message, then error, then a default. A network exception has
        // both, so its message is used, while a non-2xx reply has neither and gets the default.
        val retryStatus = if (serverOk) "SERVER_POLICY_FOUNDATION_ACK_RECORDED" else "SERVER_POLICY_FOUNDATION_RETRYABLE_OR_SKIPPED"
        store.saveRetryOutbox(
            outboxKey,
            "ADMIN_STORAGE_POLICY_FOUNDATION",
            requestPayload.toString(),
            retryStatus,
            if (serverOk) null else server.optString("message", server.optString("error", "server_policy_not_verified")),
            nowIso()
        )

        // Unlike the outbox entry, the queue status keeps the whole server result and takes only
        // the error field, so a network failure records the exception class name here.
        store.putQueueStatus(
            "stage75_admin_storage_policy",
            localPolicyId,
            payloadHash,
            syncBatchId,
            if (serverOk) "SERVER_POLICY_FOUNDATION_ACKED" else "SERVER_POLICY_FOUNDATION_RETRYABLE_OR_SKIPPED",
            server.toString(),
            if (serverOk) null else server.optString("error", "server_policy_not_verified"),
            nowIso()
        )

        // Exactly one row is expected for each key; zero rows or duplicate rows both make the
        // local check fail.
        val localPolicyOk = localReadbackOk
            && countRows(store, "SELECT COUNT(*) FROM offline_receipts WHERE receipt_key=?", receiptKey) == 1
            && countRows(store, "SELECT COUNT(*) FROM offline_retry_outbox WHERE outbox_key=?", outboxKey) == 1

        // These flags are read back from requestPayload, which this method filled with fixed
        // values. In practice, ok depends on localPolicyOk and the server clause.
        val dryRunOnly = requestPayload.optBoolean("dry_run_only")
        val actualDeleteAllowed = requestPayload.optBoolean("actual_delete")
        val serverDeleteAllowed = requestPayload.optBoolean("server_delete_allowed")
        val businessWriteAllowed = requestPayload.optBoolean("server_business_mutation_allowed") || requestPayload.optBoolean("business_write_allowed")
        val realCanaryAllowed = requestPayload.optBoolean("real_canary_allowed")
        val realArmTokenIssued = requestPayload.optBoolean("real_arm_token_issued")
        val ownerGo = requestPayload.optBoolean("owner_go")
        val productionReleaseAllowed = requestPayload.optBoolean("production_release_allowed")

        // With network_required_for_ok false, the last clause always passes. When it is true and a
        // write is requested, serverOk, policy_foundation_ok, policy_readback_ok and
        // policy_write_ok must all be true, so one false among them fails ok.
        val ok = localPolicyOk
            && dryRunOnly
            && requestPayload.optBoolean("report_only")
            && !actualDeleteAllowed
            && !serverDeleteAllowed
            && !businessWriteAllowed
            && !requestPayload.optBoolean("production_delete_allowed")
            && !realCanaryAllowed
            && !realArmTokenIssued
            && !ownerGo
            && !productionReleaseAllowed
            && (!requireServerOk || (serverOk && policyFoundationOk && policyReadbackOk && (!policyWriteRequested || policyWriteOk)))

        // server_call_attempted echoes the option, not whether a connection was made. A failed
        // connection shows up as server_call_succeeded false together with the error in
        // server_response.
        return JSONObject()
            .put("ok", ok)
            .put("stage", STAGE)
            .put("stage_name", STAGE_NAME)
            .put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            .put("app_version", "689.0-driver-native-presence-r1")
            .put("db_version", 80)
            .put("run_key", runKey)
            .put("record_id", localPolicyId)
            .put("payload_hash", payloadHash)
            .put("sync_batch_id", syncBatchId)
            .put("server_endpoint", ENDPOINT)
            .put("local_policy_snapshot_ok", localReadbackOk)
            .put("local_policy_receipt_ok", localPolicyOk)
            .put("server_call_attempted", performServerCheck)
            .put("server_call_succeeded", serverOk)
            .put("server_policy_foundation_ok", policyFoundationOk)
            .put("server_policy_write_ok", policyWriteOk)
            .put("server_policy_readback_ok", policyReadbackOk)
            .put("policy_digest", policyDigest)
            .put("server_response", server)
            .put("network_required_for_ok", requireServerOk)
            .put("policy_write_scope", "ADMIN_STORAGE_POLICY_TABLE_ONLY")
            .put("server_transit_mode", "TRANSIT_ONLY")
            .put("device_first_required", true)
            .put("server_storage_default_allowed", false)
            .put("delete_after_receipt_allowed", false)
            .put("server_delete_called", false)
            .put("server_delete_allowed", false)
            .put("server_business_mutation_allowed", false)
            .put("business_write_allowed", false)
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

    /**
     * Never throws for network or HTTP failures and always returns an object with ok, endpoint and
     * the dry-run flags. The connection is closed on every path.
     */
    private fun postPolicy(path: String, payload: JSONObject): JSONObject {
        // Trimming trailing slashes from the base avoids a double slash, because the path already
        // starts with one.
        val url = URL(AppConfig.BASE_URL.trimEnd('/') + path)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-LK24H-Offline-Stage", STAGE_NAME)
            setRequestProperty("X-LK24H-Dry-Run-Only", "1")
            // Connecting and reading each time out after 15 seconds, and either timeout lands in
            // the outer catch.
            connectTimeout = 15000
            readTimeout = 15000
        }
        return try {
            // The body goes out before responseCode is read, because reading the code sends the
            // request.
            BufferedOutputStream(conn.outputStream).use { out ->
                out.write(payload.toString().toByteArray(Charsets.UTF_8))
                out.flush()
            }
            val code = conn.responseCode
            // Any failure while opening or reading the response stream yields an empty body
            val body = try {
                // For non-2xx codes the error stream is preferred, with the input stream as a
                // fallback when no error stream exists.
                val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
                BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            } catch (_: Throwable) {
                ""
            }
            // An empty or non-JSON body is wrapped as raw, so the json field is always an object
            // for callers to read.
            val parsed = try {
                JSONObject(body)
            } catch (_: Throwable) {
                JSONObject().put("raw", body)
            }
            JSONObject()
                .put("ok", code in 200..299)
                .put("http_code", code)
                .put("endpoint", path)
                .put("json", parsed)
                .put("dry_run_only", true)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
        } catch (e: Exception) {
            // Failures while connecting, writing or getting the status code end up here, reporting
            // the exception's simple class name and its message, or network_error when the message
            // is null.
            JSONObject()
                .put("ok", false)
                .put("endpoint", path)
                .put("error", e.javaClass.simpleName)
                .put("message", e.message ?: "network_error")
                .put("dry_run_only", true)
                .put("actual_delete", false)
                .put("server_delete_allowed", false)
        } finally {
            // Any error from disconnect is swallowed so it cannot replace the result being
            // returned.
            runCatching { conn.disconnect() }
        }
    }

    /**
     * Returns the first column of the first row, or 0 when the query yields no row. The cursor is
     * closed by use even on the early return.
     */
    private fun countRows(store: OfflineBridgeStore, sql: String, key: String): Int {
        val db = store.readableDatabase
        db.rawQuery(sql, arrayOf(key)).use { c -> return if (c.moveToFirst()) c.getInt(0) else 0 }
    }

    /**
     * A fresh formatter per call avoids sharing a SimpleDateFormat between threads. The pattern
     * prints a literal Z, so the time zone must be set to UTC for that Z to be accurate.
     */
    private fun nowIso(): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date())
    }

    private fun sha256(text: String): String {
        // The result is always 64 lowercase hex characters, two for each of the 32 digest bytes.
        val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }
}
