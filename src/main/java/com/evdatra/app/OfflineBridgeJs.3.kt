package com.evdatra.app

import android.os.Build
import android.util.Log
import android.webkit.JavascriptInterface
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// JavaScript-facing bridge methods that store and send offline records and receipts, retry pending
// receipts, pull and store sync data, evaluate delete dry runs, report queue status, and cache the
// offline policy.
class OfflineBridgeJs {
    companion object

    @JavascriptInterface
    fun storeAndReceipt(json: String?): String {
        return try {
            val obj = JSONObject(json ?: "{}")
            val payload = obj.optJSONObject("payload") ?: JSONObject()
            val dataType = obj.optString("data_type", "unknown").take(80)
            val recordId = obj.optString("record_id", payload.optString("id", "0")).take(96)
            val recordVersion = obj.optString("record_version", payload.optString("updated_at", "v1")).take(96)
            // The default is the SHA-256 of the payload text. It is lowercased and capped at 64
            // characters, the length of a hex SHA-256.
            val payloadHash = obj.optString("payload_hash", sha256(payload.toString())).lowercase(Locale.US).take(64)
            // With no batch id given, the current time in milliseconds becomes the batch, so two
            // such calls get different batches and different receipt keys.
            val syncBatchId = obj.optString("sync_batch_id", "app_manual_v6_" + System.currentTimeMillis()).take(96)
            val storedAt = nowIso()
            // If putRecord throws, only LOCAL_WRITE_STARTED is posted, no receipt is stored, and
            // the catch returns ok false.
            postStorageStatus(dataType, recordId, payloadHash, syncBatchId, "LOCAL_WRITE_STARTED", "sqlite local write starting")
            getStore().putRecord(dataType, recordId, recordVersion, payloadHash, payload.toString(), syncBatchId, storedAt)
            postStorageStatus(dataType, recordId, payloadHash, syncBatchId, "SQLITE_WRITE_OK", "sqlite local write success")
            val deviceId = stableDeviceId()
            // The key hashes device, data type, record, payload hash, batch and the version tag.
            // Storing the same record with the same hash in the same batch gives the same key
            // again. Changing the tag string changes every key.
            val receiptKey = sha256("app|$deviceId|$dataType|$recordId|$payloadHash|$syncBatchId|LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            val proof = JSONObject()
            proof.put("user_id", obj.optLong("user_id", 0L))
            proof.put("device_id", deviceId)
            proof.put("client_type", "APP_CLIENT")
            proof.put("data_type", dataType)
            proof.put("record_id", recordId)
            proof.put("payload_hash", payloadHash)
            proof.put("record_version", recordVersion)
            proof.put("local_db_version", "80")
            proof.put("sync_batch_id", syncBatchId)
            proof.put("stored_at_device", storedAt)
            proof.put("app_version", "689.0-driver-native-presence-r1")
            proof.put("device_model", Build.MODEL ?: "")
            proof.put("proof_created_at", nowIso())
            proof.put("proof_status", "RECEIVED")
            proof.put("receipt_key", receiptKey)
            // The receipt is saved as PENDING before the send starts, so a send that never
            // finishes still leaves a PENDING row.
            getStore().putReceipt(receiptKey, dataType, recordId, payloadHash, syncBatchId, proof.toString(), "PENDING", null, storedAt)
            // The send runs on its own thread and the result below does not wait for it.
            // "local_stored" reports the SQLite write, not delivery.
            Thread(Runnable {
                try {
                    val res = postJson("/api/offline/device_receipt_v21.php", proof)
                    val status = if (res.optBoolean("ok", false)) "SENT_VERIFIED" else "SENT_REJECTED"
                    // Prefers validation.validator_status and falls back to the top-level
                    // proof_status.
                    val validationStatus = res.optJSONObject("validation")?.optString("validator_status", null) ?: res.optString("proof_status", null)
                    getStore().updateReceiptSendStatus(receiptKey, status, res.toString(), validationStatus, null, nowIso())
                    getStore().putQueueStatus(dataType, recordId, payloadHash, syncBatchId, if (res.optBoolean("ok", false)) "SQLITE_PROOF_VERIFIED" else "SQLITE_PROOF_REJECTED", res.toString(), null, nowIso())
                } catch (e: Exception) {
                    Log.w("LKOfflineBridge", "proof send failed: " + e.message)
                    getStore().updateReceiptSendStatus(receiptKey, "SEND_FAILED_RETRY_LATER", null, null, e.message ?: "send_failed", nowIso())
                    getStore().putQueueStatus(dataType, recordId, payloadHash, syncBatchId, "RETRY_QUEUED", null, e.message ?: "send_failed", nowIso())
                    // Failures of this retry request are swallowed, since the local rows already
                    // say RETRY_QUEUED.
                    try {
                        val retryReq = JSONObject()
                        retryReq.put("client_type", "APP_CLIENT")
                        retryReq.put("device_id", deviceId)
                        retryReq.put("data_type", dataType)
                        retryReq.put("record_id", recordId)
                        retryReq.put("payload_hash", payloadHash)
                        retryReq.put("sync_batch_id", syncBatchId)
                        retryReq.put("retry_reason", "APP_DEVICE_RECEIPT_SEND_FAILED")
                        retryReq.put("retry_after_seconds", 300)
                        postJson("/api/offline/sync_queue_retry.php", retryReq)
                    } catch (ignored: Throwable) {}
                }
            }, "lk24h-offline-proof-v6").start()
            JSONObject(mapOf(
                "ok" to true,
                "version" to "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1",
                "local_stored" to true,
                "receipt_key" to receiptKey,
                "dry_run_only" to true,
                "actual_delete" to false
            )).toString()
        } catch (e: Exception) {
            // Error results carry the same fixed dry_run_only and actual_delete flags as
            // successes.
            JSONObject(mapOf("ok" to false, "error" to "store_and_receipt_failed", "message" to (e.message ?: "unknown"), "dry_run_only" to true, "actual_delete" to false)).toString()
        }
    }

    @JavascriptInterface
    fun retryPendingReceipts(): String {
        return try {
            // At most 25 receipts per call, each posted as stored, on its own thread.
            val rows = getStore().pendingReceipts(25)
            val arr = JSONArray()
            for (p in rows) {
                val key = p.optString("receipt_key")
                Thread(Runnable {
                    try {
                        val res = postJson("/api/offline/device_receipt_v21.php", p)
                        val status = if (res.optBoolean("ok", false)) "SENT_VERIFIED" else "SENT_REJECTED"
                        val validationStatus = res.optJSONObject("validation")?.optString("validator_status", null) ?: res.optString("proof_status", null)
                        getStore().updateReceiptSendStatus(key, status, res.toString(), validationStatus, null, nowIso())
                    } catch (e: Exception) {
                        getStore().updateReceiptSendStatus(key, "SEND_FAILED_RETRY_LATER", null, null, e.message ?: "send_failed", nowIso())
                    }
                }, "lk24h-offline-proof-retry-v6").start()
                arr.put(key)
            }
            // queued_retry_count counts started sends, not successful ones.
            JSONObject(mapOf("ok" to true, "version" to "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1", "queued_retry_count" to rows.size, "receipts" to arr, "dry_run_only" to true, "actual_delete" to false)).toString()
        } catch (e: Exception) {
            JSONObject(mapOf("ok" to false, "error" to "retry_pending_failed", "message" to (e.message ?: "unknown"), "dry_run_only" to true, "actual_delete" to false)).toString()
        }
    }

    @JavascriptInterface
    fun pullAndStoreJson(dataType: String?, optionsJson: String?): String {
        var opt = JSONObject()
        // Malformed or null options fall back to an empty object instead of failing the call.
        try { opt = JSONObject(optionsJson ?: "{}") } catch (ignored: Throwable) {}
        return try {
            // An explicit dataType argument wins over options.data_type.
            val dt = (dataType ?: opt.optString("data_type", "store_profile")).take(80)
            val deviceId = stableDeviceId()
            val qs = mutableListOf<String>()
            qs.add("data_type=" + java.net.URLEncoder.encode(dt, "UTF-8"))
            qs.add("client_type=APP_CLIENT")
            qs.add("device_id=" + java.net.URLEncoder.encode(deviceId, "UTF-8"))
            // Sent only when given, clamped to 1..200, so 500 becomes 200 and 0 becomes 1.
            if (opt.has("limit")) qs.add("limit=" + opt.optInt("limit", 20).coerceIn(1,200))
            if (opt.optString("record_id", "").isNotBlank()) qs.add("record_id=" + java.net.URLEncoder.encode(opt.optString("record_id"), "UTF-8"))
            if (opt.optLong("since_id", 0L) > 0L) qs.add("since_id=" + opt.optLong("since_id"))
            val res = getJson("/api/offline/sync_pull_v21.php?" + qs.joinToString("&"))
            // When the pull is not ok, the server response is returned unchanged and nothing is
            // stored.
            if (!res.optBoolean("ok", false)) return res.toString()
            val batch = res.optString("sync_batch_id", "")
            val items = res.optJSONArray("items") ?: JSONArray()
            var stored = 0
            for (i in 0 until items.length()) {
                val it = items.optJSONObject(i) ?: continue
                val one = JSONObject()
                one.put("data_type", it.optString("data_type"))
                one.put("record_id", it.optString("record_id"))
                one.put("record_version", it.optString("record_version"))
                one.put("payload_hash", it.optString("payload_hash"))
                // Items get the response-level batch id. If it is empty, storeAndReceipt keeps the
                // empty value and does not generate one, because the key is present. Likewise,
                // missing item fields arrive as empty strings, not as the defaults in
                // storeAndReceipt.
                one.put("sync_batch_id", batch)
                one.put("payload", it.optJSONObject("payload") ?: JSONObject())
                // Each item starts its own send thread. A failing item is skipped without stopping
                // the loop, and only results with ok true are counted.
                val r = try { JSONObject(storeAndReceipt(one.toString())) } catch (ignored: Throwable) { null }
                if (r != null && r.optBoolean("ok", false)) stored++
            }
            // server_count includes non-object entries that were skipped, so it can exceed
            // local_stored_count even when nothing failed.
            JSONObject(mapOf("ok" to true, "version" to "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1", "sync_batch_id" to batch, "server_count" to items.length(), "local_stored_count" to stored, "dry_run_only" to true, "actual_delete" to false)).toString()
        } catch (e: Exception) {
            JSONObject(mapOf("ok" to false, "error" to "pull_and_store_failed", "message" to (e.message ?: "unknown"), "dry_run_only" to true, "actual_delete" to false)).toString()
        }
    }

    @JavascriptInterface
    fun evaluateDeleteDryRun(optionsJson: String?): String {
        var opt = JSONObject()
        try { opt = JSONObject(optionsJson ?: "{}") } catch (ignored: Throwable) {}
        return try {
            val res = postJson("/api/offline/delete_eligibility_dryrun_v4.php", opt)
            val items = res.optJSONArray("items") ?: JSONArray()
            for (i in 0 until items.length()) {
                val it = items.optJSONObject(i) ?: continue
                val key = it.optString("eligibility_key", "")
                // Rows without an eligibility_key are not stored. Missing data_type and
                // sync_batch_id fall back to the request options. Every row keeps the whole
                // response text.
                if (key.isNotBlank()) getStore().putDeleteDryRunStatus(key,
                    it.optString("data_type", opt.optString("data_type", "")),
                    it.optString("record_id", ""),
                    it.optString("payload_hash", null),
                    it.optString("sync_batch_id", opt.optString("sync_batch_id", null)),
                    it.optBoolean("would_delete", false),
                    it.optString("delete_state", null),
                    it.optString("reason_text", null),
                    res.toString(),
                    nowIso())
            }
            // The server response is returned as is, whether or not ok is true.
            res.toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "evaluate_delete_dryrun_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun queueStatusJson(optionsJson: String?): String {
        var opt = JSONObject()
        try { opt = JSONObject(optionsJson ?: "{}") } catch (ignored: Throwable) {}
        return try {
            val qs = mutableListOf<String>()
            if (opt.optString("sync_batch_id", "").isNotBlank()) qs.add("sync_batch_id=" + java.net.URLEncoder.encode(opt.optString("sync_batch_id"), "UTF-8"))
            if (opt.optString("data_type", "").isNotBlank()) qs.add("data_type=" + java.net.URLEncoder.encode(opt.optString("data_type"), "UTF-8"))
            // Sent only when given, clamped to 1..100. With no filters the URL has no query
            // string.
            if (opt.has("limit")) qs.add("limit=" + opt.optInt("limit", 30).coerceIn(1,100))
            getJson("/api/offline/sync_queue_status.php" + if(qs.isNotEmpty()) "?" + qs.joinToString("&") else "").toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "queue_status_failed").put("message", e.message ?: "unknown").toString()
        }
    }

    @JavascriptInterface
    fun refreshOfflinePolicyCache(): String {
        return try {
            val req = JSONObject()
            req.put("client_type", "APP_CLIENT")
            req.put("device_id", stableDeviceId())
            req.put("fetched_at_client", nowIso())
            req.put("bridge_version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1")
            val res = postJson("/api/offline/policy_runtime_summary_v5.php", req)
            val policy = res.optJSONObject("policy")
            // Cached only when ok is true and a policy object exists. The hash falls back to the
            // SHA-256 of the policy text.
            if (res.optBoolean("ok", false) && policy != null) {
                getStore().putPolicyCache(policy.optString("policy_hash", sha256(policy.toString())), policy.optString("version", "LK24H_WORKMANAGER_TASK_ENGINE_B4_R1"), policy.toString(), nowIso())
            }
            res.toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "refresh_policy_cache_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

    @JavascriptInterface
    fun getCachedOfflinePolicy(): String {
        return try {
            getStore().latestPolicyCache().toString()
        } catch (e: Exception) {
            JSONObject().put("ok", false).put("error", "cached_policy_failed").put("message", e.message ?: "unknown").put("dry_run_only", true).put("actual_delete", false).toString()
        }
    }

}
