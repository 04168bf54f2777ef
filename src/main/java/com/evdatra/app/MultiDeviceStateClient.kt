/*
 * Sends this device's queued notification actions to the server, then pulls a snapshot of shared
 * state and applies it to the local inbox. reconcile takes the WebView session cookie for the base
 * URL and posts each due action from MultiDeviceStateStore. It then asks for a snapshot and passes
 * the read ids and receipts to NotificationInboxStore, logging counts in the coordination stores.
 * Every call goes through post, which adds the HTTP status to the reply, and through
 * BackgroundNetworkClassifier, which picks the branch. An auth failure while sending actions stops
 * the loop and skips the snapshot.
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
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class MultiDeviceStateClient(context: Context) {
    private val app = context.applicationContext
    /**
     * Redirects are turned off, so a 3xx reply reaches the classifier as its own status code
     * instead of being followed.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    /**
     * state and code describe the outcome, processed counts confirmed queued actions, and
     * appliedRemote counts local changes made from the snapshot.
     */
    data class Result(val state: String, val code: String, val processed: Int, val appliedRemote: Int)

    suspend fun reconcile(): Result = withContext(Dispatchers.IO) {
        // If reading the cookie throws, the result becomes an empty string, so the blank check
        // below skips the whole run without any network call.
        val cookie = runCatching { CookieManager.getInstance().getCookie(AppConfig.BASE_URL) }.getOrNull().orEmpty()
        if (cookie.isBlank()) return@withContext Result("SKIPPED", "NO_SESSION", 0, 0)
        var processed = 0
        var retry = false
        var authRequired = false

        for (action in MultiDeviceStateStore.due(app)) {
            val body = JSONObject()
                .put("action", action.type)
                .put("action_id", action.id)
                .put("notification_id", action.notificationId)
                .put("device_id", CanonicalDeviceIdentity.getOrCreate(app))
                .put("device_fingerprint", CanonicalDeviceIdentity.fingerprint(app))
            // The reply has no http_code when the call itself failed, so optInt gives 0 for that
            // case.
            val r = post(body, cookie)
            when (BackgroundNetworkClassifier.classify(
                httpCode = r.optInt("http_code", 0),
                ok = r.optBoolean("ok", false),
                error = r.optString("error")
            )) {
                BackgroundNetworkDisposition.SUCCESS -> {
                    MultiDeviceStateStore.confirmed(app, action.id)
                    processed++
                }
                BackgroundNetworkDisposition.AUTH_REQUIRED -> {
                    MultiDeviceStateStore.deferAuth(app, action.id)
                    AdaptiveBackgroundNetworkDiagnostics.recordAuthDeferred(app, "multi_device_state")
                    authRequired = true
                    // Stop sending queued actions once the session needs re-authentication.
                    break
                }
                // Permanent failures are handled like retryable ones: the action stays queued
                // through retry and the run reports RETRY.
                BackgroundNetworkDisposition.RETRYABLE, BackgroundNetworkDisposition.PERMANENT -> {
                    MultiDeviceStateStore.retry(app, action.id)
                    retry = true
                }
            }
        }

        var applied = 0
        // The snapshot is skipped once an action has needed re-authentication, because it would
        // use the same session cookie.
        if (!authRequired) {
            val snapshotRequest = JSONObject()
                .put("action", MultiDeviceStateContract.ACTION_SNAPSHOT)
                .put("device_id", CanonicalDeviceIdentity.getOrCreate(app))
                .put("device_fingerprint", CanonicalDeviceIdentity.fingerprint(app))
            val snap = post(snapshotRequest, cookie)
            when (BackgroundNetworkClassifier.classify(
                httpCode = snap.optInt("http_code", 0),
                ok = snap.optBoolean("ok", false),
                error = snap.optString("error")
            )) {
                BackgroundNetworkDisposition.SUCCESS -> {
                    MultiDeviceStateStore.recordSnapshot(app, snap)
                    val ids = snap.optJSONArray("read_notification_ids") ?: JSONArray()
                    // optLong gives 0 for a non-numeric entry, so the filter drops those along
                    // with negative ids, and the set removes duplicates: [5, "x", 5, -1] becomes
                    // {5}.
                    val readIds = (0 until ids.length()).map { ids.optLong(it) }
                        .filter { it > 0L }.toSet()
                    applied = NotificationInboxStore.get(app).applyServerReadNotificationIds(readIds)
                    val receipts = snap.optJSONArray("event_state_receipts") ?: JSONArray()
                    val coordinated = NotificationInboxStore.get(app).applyCoordinatedStates(receipts)
                    val authorityReceipts =
                        snap.optJSONArray("action_authority_receipts") ?: JSONArray()
                    val authorityApplied =
                        NotificationInboxStore.get(app).applyAuthorityStates(authorityReceipts)
                    var acknowledgedSignals = 0
                    var pendingSignals = 0
                    // Entries that are not objects are skipped, and negative ack counts are raised
                    // to 0 so they cannot lower the total.
                    for (index in 0 until authorityReceipts.length()) {
                        val item = authorityReceipts.optJSONObject(index) ?: continue
                        acknowledgedSignals += item.optInt("terminal_signal_ack_count", 0)
                            .coerceAtLeast(0)
                        if (item.optString("terminal_signal_delivery_state") ==
                            "PENDING_SNAPSHOT_FALLBACK"
                        ) pendingSignals++
                    }
                    // applied adds changes from read ids, event receipts and authority receipts,
                    // for example 2 + 1 + 0 = 3.
                    applied += coordinated + authorityApplied
                    // Both stores below get the same flag, which is true only when the snapshot
                    // names the expected coordination contract.
                    val contactMatches = snap.optString("event_coordination_contract") ==
                        MultiDeviceStateContract.EVENT_COORDINATION_CONTRACT
                    EventCoordinationStoreR615.recordSnapshot(
                        app,
                        receiptCount = receipts.length(),
                        applied = coordinated,
                        serverTime = snap.optString("server_time"),
                        contractMatch = contactMatches
                    )
                    EventActionAuthorityStoreR615A2.recordRemoteSnapshot(
                        app,
                        count = authorityReceipts.length(),
                        applied = authorityApplied,
                        contractMatch = contactMatches,
                        acknowledgedSignals = acknowledgedSignals,
                        pendingSignals = pendingSignals
                    )
                }
                BackgroundNetworkDisposition.AUTH_REQUIRED -> {
                    AdaptiveBackgroundNetworkDiagnostics.recordAuthDeferred(app, "multi_device_snapshot")
                    authRequired = true
                }
                BackgroundNetworkDisposition.RETRYABLE, BackgroundNetworkDisposition.PERMANENT -> {
                    retry = true
                }
            }
        }

        when {
            // RETRY takes priority over auth. If one action failed with a retryable error and a
            // later one needed auth, the result is RETRY.
            retry -> Result("RETRY", "RECONCILE_RETRY", processed, applied)
            authRequired -> Result("SKIPPED", "AUTH_REQUIRED_DEFERRED", processed, applied)
            else -> Result("SUCCEEDED", "RECONCILED", processed, applied)
        }
    }

    /**
     * Always returns a JSONObject and never throws. Network exceptions become ok=false with error
     * network_error, and a body that is not JSON becomes an empty object carrying only http_code.
     */
    private fun post(json: JSONObject, cookie: String): JSONObject {
        val request = Request.Builder()
            .url(AppConfig.BASE_URL.trimEnd('/') + MultiDeviceStateContract.ENDPOINT)
            .post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .header("Cookie", cookie)
            .header("Accept", "application/json")
            .header(MultiDeviceStateContract.REQUEST_HEADER, MultiDeviceStateContract.CONTRACT_VERSION)
            .header("X-LK24H-App-Version", "689")
            .build()
        return runCatching {
            http.newCall(request).execute().use { response ->
                val parsed = runCatching {
                    // The body is cut to 65536 characters before parsing, so a longer reply
                    // usually fails to parse and falls back to the empty object.
                    JSONObject(response.body?.string().orEmpty().take(65536))
                }.getOrDefault(JSONObject())
                parsed.also { it.put("http_code", response.code) }
            }
        }.getOrElse { JSONObject().put("ok", false).put("error", "network_error") }
    }
}
