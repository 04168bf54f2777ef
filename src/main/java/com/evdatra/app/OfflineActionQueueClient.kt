/*
 * Sends each due item in the offline action queue to the server with the WebView session cookie
 * and records each outcome in OfflineActionQueueStore. drain() reads the due items, stops early if
 * the queue is empty or there is no session, and finalizes unsupported action types without any
 * request. It marks an attempt on each remaining item and posts a JSON body whose idempotency key
 * is the action id. It sorts each response into confirmed, expired, failed, auth-deferred or
 * retry, and sums the counts into a DrainResult and a journal entry.
 */
package com.evdatra.app

import android.content.Context
import android.webkit.CookieManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

class OfflineActionQueueClient(context: Context) {
    /**
     * Items rejected for their action type add to failed but not to processed, so 3 items with one
     * unsafe and two confirmed give processed 2, confirmed 2, failed 1.
     */
    data class DrainResult(
        val state: String,
        val code: String,
        val processed: Int,
        val confirmed: Int,
        val retry: Int,
        val failed: Int,
        val authDeferred: Int
    )

    private val app = context.applicationContext
    /**
     * Because redirects are not followed, a 3xx reply reaches the last fallback branch and is
     * retried as INVALID_RESPONSE.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    /**
     * Runs on the IO dispatcher because the store calls and OkHttp's execute() are blocking.
     */
    suspend fun drain(): DrainResult = withContext(Dispatchers.IO) {
        val items = OfflineActionQueueStore.due(app)
        if (items.isEmpty()) return@withContext DrainResult("SUCCEEDED", "QUEUE_EMPTY", 0, 0, 0, 0, 0)
        val base = AppConfig.BASE_URL.trimEnd('/')
        val cookie = runCatching { CookieManager.getInstance().getCookie(base) }.getOrNull().orEmpty().trim()
        // Without a cookie, no item is marked in the store, and every due item is reported under
        // authDeferred.
        if (cookie.isBlank()) return@withContext DrainResult("SKIPPED", "NO_SESSION", 0, 0, 0, 0, items.size)
        var confirmed = 0
        var retry = 0
        var failed = 0
        var authDeferred = 0
        var processed = 0
        for (item in items) {
            // Unsupported types are finalized before markAttempt and are not counted in processed.
            if (item.actionType !in OfflineActionQueueContract.SAFE_ACTION_TYPES) {
                OfflineActionQueueStore.markFinal(app, item.actionId, "FAILED", "UNSAFE_ACTION_TYPE")
                failed++
                continue
            }
            processed++
            OfflineActionQueueStore.markAttempt(app, item.actionId)
            val body = JSONObject()
                .put("contract_version", "LK24H_OFFLINE_ACTION_QUEUE_CONTRACT_V1")
                .put("action_id", item.actionId)
                .put("action_type", item.actionType)
                .put("account_scope_hash", item.accountScopeHash)
                .put("entity_hash", item.entityHash)
                .put("state", item.state)
                .put("payload_hash", item.payloadHash)
                .put("created_at_ms", item.createdAtMs)
                .put("expires_at_ms", item.expiresAtMs)
                .put("attempt", item.attempts + 1)
                .put("device_id", CanonicalDeviceIdentity.getOrCreate(app))
                .put("device_fingerprint", CanonicalDeviceIdentity.fingerprint(app))
            // The idempotency key is the action id, so a retried action carries the same key each
            // time.
            val request = Request.Builder()
                .url("$base/api/app_offline_action.php")
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .header("Cookie", cookie)
                .header("Accept", "application/json")
                .header("X-Requested-With", "com.evdatra.app")
                .header("X-LK24H-Offline-Action-Queue", "LK24H_OFFLINE_ACTION_QUEUE_CONTRACT_V1")
                .header("X-LK24H-App-Version", "689")
                .header("X-LK24H-Device-ID", CanonicalDeviceIdentity.getOrCreate(app))
                .header("X-Idempotency-Key", item.actionId)
                .build()
            try {
                client.newCall(request).execute().use { response ->
                    val text = response.body?.string().orEmpty().take(16 * 1024)
                    val payload = runCatching { JSONObject(text) }.getOrNull()
                    // A 2xx reply without "ok": true fails this test and is not caught by any
                    // later status set, so it is retried as INVALID_RESPONSE.
                    if (response.isSuccessful && payload?.optBoolean("ok") == true) {
                        val receiptId = payload.optString("receipt_id")
                        OfflineActionQueueStore.markConfirmed(app, item.actionId, receiptId)
                        if (item.actionType == "notification_state") {
                            IncomingDiagnosticsStoreR678.recordReceiptConfirmed(app, item.actionId, receiptId)
                        }
                        confirmed++
                    } else if (response.code == 410 || payload?.optString("error") == "action_expired") {
                        OfflineActionQueueStore.markFinal(app, item.actionId, "EXPIRED", "ACTION_EXPIRED")
                        failed++
                    } else {
                        // With no parsable payload, a 503 reply yields "HTTP_503".
                        val error = payload?.optString("error", "HTTP_" + response.code) ?: "HTTP_" + response.code
                        // Rejected requests fail for good, auth errors wait for a session, transient errors retry
                        if (response.code in setOf(400, 405, 409, 422)) {
                            OfflineActionQueueStore.markFinal(app, item.actionId, "FAILED", error)
                            failed++
                        } else if (response.code in setOf(401, 403)) {
                            OfflineActionQueueStore.markAuthDeferred(app, item.actionId)
                            AdaptiveBackgroundNetworkDiagnostics.recordAuthDeferred(app, "offline_action_queue")
                            authDeferred++
                        } else if (response.code in setOf(408, 425, 429) || response.code >= 500) {
                            OfflineActionQueueStore.markRetry(app, item.actionId, error)
                            retry++
                        } else {
                            // Codes outside every set, such as 404, are retried with a fixed
                            // reason.
                            OfflineActionQueueStore.markRetry(app, item.actionId, "INVALID_RESPONSE")
                            retry++
                        }
                    }
                }
            } catch (_: IOException) {
                // Any IOException, including a timeout, leaves the item for retry.
                OfflineActionQueueStore.markRetry(app, item.actionId, "NETWORK_ERROR")
                retry++
            } catch (_: Throwable) {
                OfflineActionQueueStore.markRetry(app, item.actionId, "CLIENT_ERROR")
                retry++
            }
        }
        // Retry outranks auth deferral, and final failures alone still give SUCCEEDED, so 2 failed
        // and 0 retry give SUCCEEDED and QUEUE_DRAINED.
        val finalState = when {
            retry > 0 -> "RETRY"
            authDeferred > 0 -> "SKIPPED"
            else -> "SUCCEEDED"
        }
        val finalCode = when {
            retry > 0 -> "QUEUE_RETRY_PENDING"
            authDeferred > 0 -> "AUTH_REQUIRED_DEFERRED"
            else -> "QUEUE_DRAINED"
        }
        // The journal gets the same five counts that the returned DrainResult holds.
        ProductionObservabilityJournal.record(app, "offline_action_queue", finalState, "DRAIN_COMPLETE", detail = JSONObject()
            .put("processed", processed).put("confirmed", confirmed).put("retry", retry).put("failed", failed).put("auth_deferred", authDeferred))
        DrainResult(finalState, finalCode, processed, confirmed, retry, failed, authDeferred)
    }
}
