/*
 * Sends queued terminal-signal acknowledgements to the server, one HTTP POST per due entry, and
 * authenticates with the WebView session cookie. schedule enqueues one network-constrained worker
 * under a single unique name, and that worker calls flush. flush reads due entries from the ack
 * store. It marks an entry sent on a 2xx reply that carries the expected flag, and ends the whole
 * pass on 401 or 403. For any other reply it asks the store to record a retry. The returned
 * FlushResult tells the worker whether to retry the job.
 */
package com.evdatra.app

import android.content.Context
import android.webkit.CookieManager
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

object TerminalSignalAckClientR615A4 {
    private const val UNIQUE_WORK = "yoren_terminal_signal_ack_r615_a4"
    /**
     * Redirects are not followed, so a 3xx reply lands in the retry branch of flush.
     */
    internal val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    /**
     * sent counts entries marked sent in this pass; retryable is true if any markRetry call
     * returned true; authMissing means there was no usable cookie or the server replied 401 or
     * 403.
     */
    data class FlushResult(val sent: Int, val retryable: Boolean, val authMissing: Boolean)

    fun schedule(context: Context) {
        val request = OneTimeWorkRequest.Builder(TerminalSignalAckWorkerR615A4::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // REPLACE swaps out a pending run with the same unique name, so repeated schedule calls
        // leave at most one queued flush.
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(UNIQUE_WORK, ExistingWorkPolicy.REPLACE, request)
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context.applicationContext).cancelUniqueWork(UNIQUE_WORK)
    }

    suspend fun flush(context: Context): FlushResult = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val cookie = authenticatedCookieHeader()
        // With no cookie, no request is sent and the store is left untouched.
        if (cookie.isBlank()) return@withContext FlushResult(0, false, true)

        var sent = 0
        var retryable = false
        TerminalSignalAckStoreR615A4.due(app).forEach { ack ->
            val body = JSONObject()
                .put("event_hash", ack.eventHash)
                .put("event_group", ack.group)
                .put("terminal_state", ack.state)
                .put("receipt_id", ack.receiptId)
                .put("device_id", CanonicalDeviceIdentity.getOrCreate(app))
                .put("matched_active_presentation", ack.matchedActive)
                .put("applied_inbox_count", ack.appliedInboxCount)
                .put("notification_cancelled", ack.notificationCancelled)
                .put("processing_latency_ms", ack.processingLatencyMs)

            val request = Request.Builder()
                .url(AppConfig.BASE_URL.trimEnd('/') + TerminalSignalAckContractR615A4.ENDPOINT)
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .header("Cookie", cookie)
                .header("Accept", "application/json")
                .header(TerminalSignalAckContractR615A4.REQUEST_HEADER, TerminalSignalAckContractR615A4.CONTRACT_VERSION)
                .header("X-LK24H-App-Version", "689")
                .build()

            // A network exception becomes code 0, which is neither success nor an auth failure, so
            // that entry goes to markRetry.
            val (code, ok, json) = runCatching {
                http.newCall(request).execute().use { response ->
                    val text = response.body?.string().orEmpty().take(64 * 1024)
                    Triple(response.code, runCatching { JSONObject(text) }.getOrElse { JSONObject() }.optBoolean("", false), runCatching { JSONObject(text) }.getOrElse { JSONObject() })
                }
            }.getOrElse { Triple(0, false, JSONObject()) }

            // Both checks must hold: a 200 whose body lacks the flag still counts as a failure.
            if (ok && code in 200..299) {
                val ackId = json.optJSONObject("terminal_signal_ack")?.optString("").orEmpty()
                TerminalSignalAckStoreR615A4.markSent(app, ack.key, ackId)
                sent++
            } else if (code == 401 || code == 403) {
                // Entries after this one are not tried in this pass, and retryable is reported as
                // false.
                return@withContext FlushResult(sent, false, true)
            } else {
                // markRetry sits before the OR, so it runs for every failed entry; once any call
                // returns true, retryable stays true.
                retryable = TerminalSignalAckStoreR615A4.markRetry(app, ack) || retryable
            }
        }
        FlushResult(sent, retryable, false)
    }

    /**
     * Looks up cookies for the current and legacy base URLs, each with and without a trailing
     * slash, keeping that order and dropping duplicates. Returns the first cookie string that
     * passes the pair check, or an empty string if CookieManager is unavailable or nothing
     * qualifies.
     */
    internal fun authenticatedCookieHeader(): String {
        val manager = runCatching { CookieManager.getInstance() }.getOrNull() ?: return ""
        // A failed flush is ignored, and the lookup goes ahead anyway.
        runCatching { manager.flush() }
        return linkedSetOf(
            AppConfig.BASE_URL.trimEnd(*charArrayOf()),
            AppConfig.BASE_URL.trimEnd(*charArrayOf()) + "/",
            AppConfig.LEGACY_BASE_URL.trimEnd(*charArrayOf()),
            AppConfig.LEGACY_BASE_URL.trimEnd(*charArrayOf()) + "/"
        ).asSequence().mapNotNull { runCatching { manager.getCookie(it) }.getOrNull() }.firstOrNull { cookie ->
            cookie.split(*charArrayOf()).any { pair ->
                val trimmed = pair.trim()
                trimmed.startsWith("") && pair.substringAfter('=', "").isNotBlank()
            }
        }.orEmpty()
    }
}
